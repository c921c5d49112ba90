/*
 * Collects static helpers for the app. It works out the distance from the device's current fix to
 * a coordinate and formats it in the unit stored in default shared preferences. It converts a
 * Location to a microdegree GeoPoint. It sends comments and likes to the backend as POSTs, each on
 * its own thread, reporting through SendCommentCallback, and reads an HTTP response body as text
 * using the charset from its Content-Type. It also keeps a queue of spots whose locality names a
 * single background worker fills in one at a time; the queue and its running flag are static state
 * guarded by the one-permit semaphore locSem.
 */
package iwa.mobile.android.spotdigger.Functions;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ParseException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.maps.GeoPoint;

import fi.fenrotec.android.location_service.GoogleServicesLocationProvider;

import iwa.mobile.android.spotdigger.SpotDiggerApplication;
import iwa.mobile.android.spotdigger.facebook.FBUtility;
import iwa.mobile.android.spotdigger.models.Spot;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HelperFunctions {
    /**
     * Sentinel returned by getDistanceFromLocation when there is no fix; callers test for it with
     * == before using the value as a distance.
     */
    public static double ERROR = -666;

    /**
     * Measures in km from the given point to the location provider's current fix, returning ERROR
     * instead of a distance when the provider has none.
     */
    public static double getDistanceFromLocation(double lat, double lon) {
        Location loc = GoogleServicesLocationProvider.getLocation();
        if (loc != null)
            return getDistanceFromLatLonInKm(lat, lon, loc.getLatitude(), loc.getLongitude());
        return ERROR;
    }

    /**
     * Returns "" when there is no fix, otherwise the distance rounded to one decimal with a unit
     * suffix. For 12.34 km with unit "km" the result is "12.3km"; with "mile" the value becomes
     * 7.6677 and the result is "7.7ml".
     */
    public static String getDistanceString(double lat, double lon) {
        String ret = "";
        double dist = getDistanceFromLocation(lat, lon);
        if (dist == ERROR)
            return ret;
        
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(SpotDiggerApplication.currentApp.getApplicationContext());
        // A missing preference defaults to km, and any value other than mile or miles (compared
        // case-insensitively) also falls through to kilometres.
        String unit = SP.getString("distanceOptions", "km");

        if (unit.equalsIgnoreCase("mile") || unit.equalsIgnoreCase("miles"))
        {
        	dist = dist * 0.621371; // Convert to miles
        	// new BigDecimal(double) keeps the exact binary value, so a distance that prints as
        	// x.x5 rounds according to its true binary digits, not as a decimal tie under
        	// half-even.
        	BigDecimal bd = new BigDecimal(dist);
            bd = bd.setScale(1, RoundingMode.HALF_EVEN);
            ret = bd.doubleValue() + "ml";
          }
        else
        {
        	BigDecimal bd = new BigDecimal(dist);
            bd = bd.setScale(1, RoundingMode.HALF_EVEN);
            ret = bd.doubleValue() + "km";
        }   
        return ret;
    }

    /**
     * Haversine great-circle distance on a sphere of radius 6371 km, with inputs in degrees. Two
     * points one degree of latitude apart on the same meridian give dLat = 0.017453 rad, a =
     * sin²(0.0087266) ≈ 7.615e-5, c ≈ 0.017453 and d ≈ 111.2 km.
     */
    public static double getDistanceFromLatLonInKm(double lat1, double lon1, double lat2, double lon2) {
        double R = 6371; // Radius of the earth in km
        double dLat = deg2rad(lat2 - lat1); // deg2rad below
        double dLon = deg2rad(lon2 - lon1);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.sin(dLon/2) * Math.sin(dLon/2); 
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a)); 
        double d = R * c; // Distance in km
        return d;
    }

    static double deg2rad(double deg) {
        return deg * (Math.PI/180);
    }
    
	/**
	 * Given null, returns a new Location with provider name "none" and fixed coordinates, so
	 * callers always get an object to read; a non-null argument is returned unchanged.
	 */
	public static Location ensureNonNullness(Location location) {
		if (location == null){
			location = new Location("none");
			location.setLatitude(33.94352);
			location.setLongitude(-118.40867);
		}
		return location;
	}

    /**
     * GeoPoint takes integer microdegrees, and the int cast truncates toward zero, so 12.5°
     * becomes 12500000 and -0.0000015° becomes -1 rather than -2. The argument must not be null,
     * since both getters are called on it.
     */
    public static GeoPoint convertToGeoPoint(Location location) {
		return new GeoPoint((int) (location.getLatitude() * 1e6),
							(int) (location.getLongitude() * 1e6));
	}
	
	/**
	 * Each sendCommentFor method builds a resource URL under SpotDiggerApplication.Backend,
	 * appends the Facebook auth token as a query parameter and hands the URL to sendComment, so
	 * the request runs off the calling thread.
	 */
	public static void sendCommentForSpot(String comment, String spotID,  Context context, SendCommentCallback callback){
		String url = SpotDiggerApplication.Backend + "/api/spots/" + spotID + "/comment/"+"?auth_token="+FBUtility.getFacebookAuthToken(context);       
        sendComment(url,comment, callback);
	}
	
	public static void sendCommentForCheckin(String comment, String checkinID,  Context context, SendCommentCallback callback){
		String url = SpotDiggerApplication.Backend + "/api/checkins/" + checkinID + "/comment/"+"?auth_token="+FBUtility.getFacebookAuthToken(context);
        sendComment(url,comment, callback);
	}
	
	public static void sendCommentForImage(String comment, String spotID, String photoID,  Context context, SendCommentCallback callback){
		String url = SpotDiggerApplication.Backend + "/api/spots/" + spotID + "/photos/"+photoID+"/comment/"+"?auth_token="+FBUtility.getFacebookAuthToken(context);
        sendComment(url,comment, callback);
	}
	
	
	/**
	 * Results of the background POSTs. Both methods are called on the worker thread, not the
	 * caller's, so any UI work inside them has to be posted to the main thread.
	 */
	public interface SendCommentCallback {
		void Success();

		void Error(String message, int statusCode);
	}

	/**
	 * Returns at once; a new thread posts the comment as a single form field named comment.
	 * Success is reported as soon as execute returns, whatever HTTP status came back, and the
	 * response is not read. Each caught exception becomes Error with status 10 and the exception's
	 * class name as the message.
	 */
	public static void sendComment(final String url, final String comment, final SendCommentCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpPost httppost = new HttpPost(url);
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("comment", comment));

				try {
					// UTF-8, named in the Content-Type, so any character of the comment arrives as
					// typed.
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

					// Create a new HttpClient and Post Header
					HttpClient httpclient = new DefaultHttpClient();
					// Execute HTTP Post Request
					httpclient.execute(httppost);
					
					callback.Success();

				}
				catch (UnsupportedEncodingException e) {
					callback.Error("UnsupportedEncodingException", 10);
					e.printStackTrace();
				}
				catch (ClientProtocolException e) {
					callback.Error("ClientProtocolException", 10);
					e.printStackTrace();
				}
				catch (IOException e) {
					callback.Error("IOException", 10);
					e.printStackTrace();
				}
				
			}
		}).start();

	}
	
	/**
	 * Wraps _getResponseBody so callers get null instead of an exception when reading fails; on
	 * IOException it consumes the entity's content to release its stream. A response without an
	 * entity still throws IllegalArgumentException, which is not caught here.
	 */
	public static String getResponseBody(HttpResponse response) {
		String response_text = null;
		HttpEntity entity = null;
		try {
			entity = response.getEntity();
			response_text = _getResponseBody(entity);
		}
		catch (ParseException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			if (entity != null) {
				try {
					entity.consumeContent();
				}
				catch (IOException e1) {}
			}
		}
		return response_text;
	}

    /**
     * Posts an empty form body to the spot's favorites URL on a new thread, with the same Success
     * and Error rules as sendComment.
     */
    public static void sendLikeForSpot(final String SpotId, Context applicationContext,final SendCommentCallback callback) {
        final String url = SpotDiggerApplication.Backend + "/api/me/favorites/" + SpotId+ "/"+"?auth_token="+FBUtility.getFacebookAuthToken(applicationContext);
        
        new Thread(new Runnable() {
			@Override
			public void run() {
				HttpPost httppost = new HttpPost(url);
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

				try {
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					// Create a new HttpClient and Post Header
					HttpClient httpclient = new DefaultHttpClient();
					// Execute HTTP Post Request
					httpclient.execute(httppost);
                    callback.Success();

				}
				catch (UnsupportedEncodingException e) {
					callback.Error("UnsupportedEncodingException", 10);
					e.printStackTrace();
				}
				catch (ClientProtocolException e) {
					callback.Error("ClientProtocolException", 10);
					e.printStackTrace();
				}
				catch (IOException e) {
					callback.Error("IOException", 10);
					e.printStackTrace();
				}
				
			}
		}).start();

    }
    /**
     * Same pattern as sendLikeForSpot, posting to the checkin's like URL.
     */
    public static void sendLikeForCheckin(final String CheckinId, Context applicationContext,final SendCommentCallback callback) {
        final String url = SpotDiggerApplication.Backend + "/api/checkins/" + CheckinId+ "/like/"+"?auth_token="+FBUtility.getFacebookAuthToken(applicationContext);
        
        new Thread(new Runnable() {
			@Override
			public void run() {
				HttpPost httppost = new HttpPost(url);
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

				try {
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					// Create a new HttpClient and Post Header
					HttpClient httpclient = new DefaultHttpClient();
					// Execute HTTP Post Request
					httpclient.execute(httppost);
                    callback.Success();

				}
				catch (UnsupportedEncodingException e) {
					callback.Error("UnsupportedEncodingException", 10);
					e.printStackTrace();
				}
				catch (ClientProtocolException e) {
					callback.Error("ClientProtocolException", 10);
					e.printStackTrace();
				}
				catch (IOException e) {
					callback.Error("IOException", 10);
					e.printStackTrace();
				}
				
			}
		}).start();

    }
    
    
    /**
     * Same pattern as sendLikeForSpot, posting to the photo's like_photo URL under its spot.
     */
    public static void sendLikeForImage(String spotID,String imageID, Context applicationContext,final SendCommentCallback callback) {
        final String url = SpotDiggerApplication.Backend + "/api/spots/"+spotID+"/photos/"+imageID+"/like_photo/"+"?auth_token="+FBUtility.getFacebookAuthToken(applicationContext);
        
        new Thread(new Runnable() {
			@Override
			public void run() {
				HttpPost httppost = new HttpPost(url);
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

				try {
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					// Create a new HttpClient and Post Header
					HttpClient httpclient = new DefaultHttpClient();
					// Execute HTTP Post Request
					httpclient.execute(httppost);
                    callback.Success();

				}
				catch (UnsupportedEncodingException e) {
					callback.Error("UnsupportedEncodingException", 10);
					e.printStackTrace();
				}
				catch (ClientProtocolException e) {
					callback.Error("ClientProtocolException", 10);
					e.printStackTrace();
				}
				catch (IOException e) {
					callback.Error("IOException", 10);
					e.printStackTrace();
				}
				
			}
		}).start();

    }



	/**
	 * Reads the whole entity into a String in 1024-char chunks. A null content stream gives "", an
	 * unknown length (-1) passes the size check, and a body with no charset parameter is decoded
	 * as ISO-8859-1. An unknown charset name makes the InputStreamReader constructor throw
	 * UnsupportedEncodingException, which is an IOException.
	 */
	public static String _getResponseBody(final HttpEntity entity) throws IOException, ParseException {
		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}

		InputStream instream = entity.getContent();
		if (instream == null) {
			return "";
		}

		long llen = entity.getContentLength();

		if (llen > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
		}
		String charset = getContentCharSet(entity);
		if (charset == null) {
			charset = "ISO-8859-1";
		}
		InputStreamReader reader = new InputStreamReader(instream, charset);
		StringBuilder buffer = new StringBuilder();
		try {

			char[] tmp = new char[1024];
			int l;
			while ((l = reader.read(tmp)) != -1) {
				buffer.append(tmp, 0, l);
			}
		}
		finally {
			// Closing the reader also closes the entity's stream, whether the read loop finished
			// or threw.
			reader.close();
		}
		return buffer.toString();
	}

    /**
     * Returns the charset parameter of the first element of the Content-Type header, so
     * "text/html; charset=UTF-8" gives "UTF-8". Returns null when the header, its elements or that
     * parameter are absent.
     */
    public static String getContentCharSet(final HttpEntity entity) throws ParseException {
		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}

		String charset = null;
		if (entity.getContentType() != null) {
			HeaderElement values[] = entity.getContentType().getElements();
			if (values.length > 0) {
				NameValuePair param = values[0].getParameterByName("charset");
				if (param != null) {
					charset = param.getValue();
				}
			}
		}
		return charset;
	}

    /**
     * Spots waiting for their locality. The Vector is created on the first add and is read or
     * changed only while locSem's permit is held.
     */
    public static Vector<Spot> localityQueue;

    /**
     * Holds a single permit, so it works as a mutex over localityQueue and lrunning.
     */
    public static Semaphore locSem = new Semaphore(1);
    
    /**
     * True while a worker thread is draining the queue; because it is checked and set under
     * locSem, concurrent adds start only one worker.
     */
    static boolean lrunning = false;

    /**
     * Appends a spot and starts a worker if none is running. Each time the worker wakes, after 100
     * ms, it takes the lock, resolves the head spot's locality through
     * SpotDiggerApplication.getLocationName and removes that spot, so it handles one spot per
     * wake-up. The lookup runs while the lock is held, so adders block until it ends. Three spots
     * added together take three sleeps, plus a fourth that finds the queue empty.
     */
    public static void addToLocalityQueue(Spot spot) throws InterruptedException {

	locSem.acquire();
	if (localityQueue == null)
	    localityQueue = new Vector<Spot>();
	localityQueue.add(spot);
	if (!lrunning) {
	    Runnable locThread = new Runnable() {

		@Override
		public void run() {
		    boolean stop = false;
		    while (!stop) {
			try {
			    Thread.sleep(100);
			    locSem.acquire();
			} catch (InterruptedException e) {
			    e.printStackTrace();
			}

			if (localityQueue.size() > 0) {
			    Spot todo = localityQueue.elementAt(0);
			    todo.setLocality(SpotDiggerApplication.getLocationName(todo.getLatitude(), todo.getLongitude()));
			    localityQueue.remove(0);
			} else {
			    stop = true;
			    // Cleared in the same lock hold that found the queue empty, so that any later add
			    // starts a new worker.
			    lrunning = false;
			}
			locSem.release();
		    }

		    try {
			locSem.acquire();
		    } catch (InterruptedException e) {
			e.printStackTrace();
		    }
		    Log.d("loc", "locality queue empty ");
		    locSem.release();
		}
	    };
	    // Set before the thread starts and while the lock is still held, so the next add to get
	    // the lock sees that a worker already exists.
	    lrunning = true;
	    new Thread(locThread).start();
	}
	locSem.release();
    }
}
