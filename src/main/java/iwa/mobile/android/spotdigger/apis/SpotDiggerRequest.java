/*
 * Wraps the backend's REST calls for spots, photos, favourites, ratings, reports, check-ins and
 * the event feed behind one object per caller. Each request method formats a URL with
 * defaultLocale and hands it to RunRequest or RunFormRequest. It then wraps the shared response
 * field in a SpotDiggerRequestResult, checks its status and, for lists, parses the body with the
 * parsing helpers. Both runners first cancel whatever this instance started before. They then
 * either execute the request on the calling thread or, once setSpotDiggerAsyncParam has supplied a
 * parameter, start a SpotDiggerAsyncBackendCall and leave response null. The response, the pending
 * request objects and the async task live in fields, so overlapping calls on one instance would
 * share them.
 */
package iwa.mobile.android.spotdigger.apis;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;

import fi.fenrotec.android.location_service.GoogleServicesLocationProvider;

import iwa.mobile.android.spotdigger.Functions.HelperFunctions;
import iwa.mobile.android.spotdigger.Functions.SpotDiggerFunctions;
import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;
import iwa.mobile.android.spotdigger.facebook.FBData;
import iwa.mobile.android.spotdigger.facebook.FBUtility;
import iwa.mobile.android.spotdigger.models.SkatePark;
import iwa.mobile.android.spotdigger.models.SkateShop;
import iwa.mobile.android.spotdigger.models.SkateStreet;
import iwa.mobile.android.spotdigger.models.SnowResort;
import iwa.mobile.android.spotdigger.models.SnowShop;
import iwa.mobile.android.spotdigger.models.SnowStreet;
import iwa.mobile.android.spotdigger.models.SportCategory;
import iwa.mobile.android.spotdigger.models.Spot;
import iwa.mobile.android.spotdigger.models.SpotCheckInData;
import iwa.mobile.android.spotdigger.models.SpotFeedData;
import iwa.mobile.android.spotdigger.models.SpotGroup;
import iwa.mobile.android.spotdigger.models.SpotType;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotDiggerRequest {

    /**
     * The application context is kept rather than the one passed in, so an Activity handed to the
     * constructor is not held by this object. It supplies auth tokens, resource strings and the
     * context for the timeout toast.
     */
    private Context applicationContext;
    /**
     * Task started by the last asynchronous request. While it is non-null, CancelRequest cancels
     * it instead of aborting the blocking requests, and each new async call replaces it.
     */
    private SpotDiggerAsyncBackendCall asyncBackend;
    /**
     * The last blocking POST, GET and DELETE are kept after they finish. CancelRequest, which both
     * runners call first, can then abort one still in flight and null its field.
     */
    private HttpPost postRequest = null;
    private HttpGet getRequest = null;
    private HttpDelete deleteRequest = null;
    /**
     * When non-null, both runners hand requests to SpotDiggerAsyncBackendCall instead of executing
     * them. It stays in force for every later call until it is reset with null.
     */
    private SpotDiggerAsyncParam asyncParam = null;
    /**
     * Response of the last blocking request, read by each request method right after its runner
     * returns. It is null after a failure, a timeout or any async start.
     */
    private HttpResponse response = null;
    /**
     * Locale for every String.format call here. Locale.US writes %f with a dot and six decimals,
     * for example 4.5 as 4.500000, which is the form the coordinates, rating and distance take in
     * the URLs.
     */
    private Locale defaultLocale = Locale.US;
    
    public SpotDiggerRequest(Context myApplicationContext) {
        applicationContext = myApplicationContext.getApplicationContext();
    }
    
    /**
     * Affects only requests formatted after the call. A locale with a comma decimal separator
     * would write latitude 60.1699 as 60,169900 in the query string.
     */
    public void setDefaultLocale(Locale myDefaultLocale) {
    	defaultLocale = myDefaultLocale;
    }
    
    /**
     * Aborts whatever this instance last started: the async task while one is kept, else the
     * blocking requests. A cancelled task is dropped, so a later cancel reaches the blocking ones.
     */
    public void CancelRequest() {
        if (asyncBackend == null) {
            if (postRequest != null) {
                postRequest.abort();
                postRequest = null;
            }
            
            if (getRequest != null) {
                getRequest.abort();
                getRequest = null;
            }

            if (deleteRequest != null) {
                deleteRequest.abort();
                deleteRequest = null;
            }
        } else {
            asyncBackend.cancel(true);
            asyncBackend = null;
        }
    }
    
    /**
     * Switches this instance to asynchronous mode for all later requests. With it set, request
     * methods build their results from a null response, and the task's outcome is not part of
     * their return value.
     */
    public void setSpotDiggerAsyncParam(SpotDiggerAsyncParam param) {
        asyncParam = param;
    }
    
    /**
     * Overload for requests without a JSON body: a POST with no entity, a GET or a DELETE.
     */
    private void RunRequest(String path, HttpMethod method)
    {
        RunRequest(path,method,null);
    }
    
    /**
     * Runs one request synchronously or starts it asynchronously, leaving the outcome in response.
     * sendData, when given, becomes a UTF-8 JSON body on POST only. GET and DELETE send no body in
     * the blocking branch even if it is set, though the async parameter object still receives it.
     */
    private void RunRequest(String path, HttpMethod method, String sendData) {
        // Cancelling first means at most one request per instance is tracked: starting a new call
        // aborts this object's previous blocking request or async task.
        CancelRequest();
        
        // Fresh parameters and a fresh DefaultHttpClient for each call, so timeouts are read from
        // the application constants every time and no client is shared between calls.
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, SpotDiggerApplication.CONNECTION_TIMEOUT); // timeout 45 seconds
        HttpConnectionParams.setSoTimeout(httpParameters, SpotDiggerApplication.SOCKET_TIMEOUT); // timeout 45 seconds
        
        HttpClient httpclient = new DefaultHttpClient(httpParameters);

        try {
            // Blocking branch: execute runs on the calling thread until the response arrives or a
            // timeout fires. Callers on Android therefore have to be off the main thread.
            if(asyncParam == null) {
                // Cleared so a call that fails leaves no earlier call's response for the caller.
                response = null;
                if(method == HttpMethod.POST) {
                    postRequest = new HttpPost(path);
                    postRequest.addHeader("Accept", "application/json");
                    // Content-Type is declared only when a body follows, so body-less POSTs such
                    // as login and rating carry just the Accept header.
                    if(sendData != null) {
                        postRequest.addHeader("Content-Type","application/json");
                        // "UTF8" is a charset alias Java accepts. An UnsupportedEncodingException
                        // would fall to the generic catch below and leave response null.
                        postRequest.setEntity(new ByteArrayEntity(sendData.getBytes("UTF8")));
                    }
                    response = httpclient.execute(postRequest);
                }
                else if(method == HttpMethod.GET) {
                    getRequest = new HttpGet(path);
                    getRequest.addHeader("Accept", "application/json");
                    response = httpclient.execute(getRequest);
                }
                else
                {
                	// Any method other than POST and GET is sent as a DELETE.
                	deleteRequest = new HttpDelete(path);
                	deleteRequest.addHeader("Accept", "application/json");
                	response =httpclient.execute(deleteRequest);
                }
            } else {
                // The four-argument constructor is used only when there is a body, so the task
                // receives the same path, method and body that the blocking branch would send.
                SpotDiggerRequestParam requestParam = null;
                response = null;
                if(sendData == null)
                {
                    requestParam = new SpotDiggerRequestParam(path, method, asyncParam);
                }
                else
                {
                    requestParam = new SpotDiggerRequestParam(path, method,sendData, asyncParam);
                }
                
                // A new task is created per call and kept in asyncBackend, so the next runner call
                // or CancelRequest can cancel it with interruption.
                asyncBackend = new SpotDiggerAsyncBackendCall(requestParam);
                asyncBackend.execute();
            }
        } catch(SocketTimeoutException |  ConnectTimeoutException ex) {
            // A connect or read timeout shows the timeout warning with a duration argument of
            // 3000. The caller gets no exception, and response stays null.
            SpotDiggerApplication.showErrorToast(
                    applicationContext, 
                    applicationContext.getString(R.string.connection_timeout_warning), 
                    3000);
        } catch(Exception e) {
            // All other failures are printed and swallowed, including a URL that HttpPost, HttpGet
            // or HttpDelete cannot parse. The caller sees a null response.
            e.printStackTrace();
        }
    }

    /**
     * Form counterpart of RunRequest, with the same cancellation, timeouts, branching and error
     * handling. A POST body here is a multipart entity built from parts, and GET and DELETE ignore
     * parts in the blocking branch.
     */
    private void RunFormRequest(String path, HttpMethod method, HashMap<String,Object> parts) {
        CancelRequest();   
        
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, SpotDiggerApplication.CONNECTION_TIMEOUT); // timeout 45 seconds
        HttpConnectionParams.setSoTimeout(httpParameters, SpotDiggerApplication.SOCKET_TIMEOUT); // timeout 45 seconds
        
        HttpClient httpclient = new DefaultHttpClient(httpParameters);

        try {
            if(asyncParam == null) {
                // Cleared so a call that fails leaves no earlier call's response for the caller.
                response = null;
                if(method == HttpMethod.POST) {
                    postRequest = new HttpPost(path);
                    postRequest.addHeader("Accept", "application/json");

                    if (parts != null) {
                        // A null map sends a POST with no entity at all, while an empty map still
                        // sends a multipart entity with no parts.
                        postRequest.setEntity(createMultipartEntity(parts));
                    }

                    response = httpclient.execute(postRequest);
                }
                else if(method == HttpMethod.GET) {
                    getRequest = new HttpGet(path);
                    getRequest.addHeader("Accept", "application/json");
                    response = httpclient.execute(getRequest);
                }
                else {
                	// As in RunRequest, anything other than POST and GET goes out as a DELETE.
                	deleteRequest = new HttpDelete(path);
                	deleteRequest.addHeader("Accept", "application/json");
                	response = httpclient.execute(deleteRequest);
                }
            } else {
                SpotDiggerRequestParam requestParam = null;
                response = null;
                // As in RunRequest, the constructor that takes parts is chosen only when there are
                // parts to send.
                if (parts == null) {
                    requestParam = new SpotDiggerRequestParam(path, method, asyncParam);   
                } else {
                    requestParam = new SpotDiggerRequestParam(path, method, parts, asyncParam);
                }
                
                asyncBackend = new SpotDiggerAsyncBackendCall(requestParam);
                asyncBackend.execute();
            }
        } catch (SocketTimeoutException |  ConnectTimeoutException ex) {
            // Same handling as RunRequest: a timeout shows the warning toast and other failures
            // are printed. In both cases response stays null.
            SpotDiggerApplication.showErrorToast(
                    applicationContext, 
                    applicationContext.getString(R.string.connection_timeout_warning), 
                    3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds the multipart body of a form POST. SpotDiggerAsyncBackendCall builds its form POSTs
     * here too, so both paths send the same parts.
     */
    static MultipartEntity createMultipartEntity(HashMap<String,Object> parts) throws UnsupportedEncodingException {
        MultipartEntity entity = new MultipartEntity();

        // Parts are added in HashMap iteration order, which is unspecified. The order of parts in
        // the body therefore does not follow insertion order, and numbered photo keys may come out
        // of sequence.
        for(String key : parts.keySet())
        {
            // The value is looked up by key again in each branch, and its runtime type decides the
            // kind of part.
            if(parts.get(key) instanceof String)
            {
                entity.addPart(key, new StringBody((String)parts.get(key),Charset.forName("UTF-8")));
            }
            else if(parts.get(key) instanceof byte[])
            {
                // Raw bytes become a binary part whose file name is the key itself, so the key
                // photos[p1][data] gives a file named photos[p1][data].
                entity.addPart(key, new ByteArrayBody((byte[])parts.get(key),key));
            }
            else if(parts.get(key) instanceof JSONObject)
            {
                // A JSONObject is serialised with toString and labelled application/json in UTF-8,
                // so a nested object travels as a single JSON text part.
                StringBody sb =  new StringBody(parts.get(key).toString(), "application/json",Charset.forName("UTF-8"));
                entity.addPart(key, sb);
            }
            else
            {
                // Any other type, such as a boxed number, is sent as its toString text through the
                // constructor without the explicit UTF-8 charset used in the branches above.
                entity.addPart(key, new StringBody(parts.get(key).toString()));
            }
        }

        return entity;
    }
    
    /**
     * Device location for requests that take no coordinates from the caller. The provider's result
     * goes through HelperFunctions.ensureNonNullness before latitude and longitude are read.
     */
    private String getLocationParameter()
    {
        Location location = GoogleServicesLocationProvider.getLocation();
        location = HelperFunctions.ensureNonNullness(location);
        return getLocationParameter(location.getLatitude(), location.getLongitude());
    }
    
    private String getLocationParameter(double lat, double lon)
    {
        // With Locale.US, lat 60.1699 and lon 24.9384 give latitude=60.169900&longitude=24.938400.
        // %f always prints six decimals, so finer precision is rounded away.
        return String.format(defaultLocale, "latitude=%f&longitude=%f", lat, lon);
    }
    
    private String getSkipParameter(int skip)
    {
        // Page window for the list endpoints: limit is the fixed page size N from SPOTLISTFETCH
        // and skip is the caller's offset, so skip=40 yields limit=N&skip=40.
        return String.format(defaultLocale, "limit=%d&skip=%d", SpotDiggerApplication.SPOTLISTFETCH, skip);
    }
    
    private String getBoundingParameter(double topLeftLat, double topLeftLon, double bottomRightLat, double bottomRightLon)
    {
        // Parameters map by position. Every caller passes minLat, minLng, maxLat, maxLng, so top
        // receives the minimum latitude and bottom the maximum. For example, 60.10, 24.80, 60.25,
        // 25.10 gives top=60.100000&left=24.800000&bottom=60.250000&right=25.100000.
        return String.format(defaultLocale, "top=%f&left=%f&bottom=%f&right=%f", topLeftLat, topLeftLon, bottomRightLat, bottomRightLon);
    }
    
    private String getLimitParameter()
    {
        // Result cap for the map-area queries, taken from SEARCHLIMIT and sent without a skip
        // parameter.
        return String.format(defaultLocale, "limit=%d", SpotDiggerApplication.SEARCHLIMIT);
    }
    
    public SpotDiggerRequestResult loginWithFacebookAccessToken(String fb_access_token) {
        // The token is inserted into the query as given, without URL encoding, after the base URL
        // from SpotDiggerApplication.Backend.
        String request = String.format(defaultLocale, "%s/api/login/?access_token=%s",SpotDiggerApplication.Backend,fb_access_token);

        // POST with no body; the token travels only in the query string.
        RunRequest(request,HttpMethod.POST);

        // The raw result is returned unchecked, so the caller has to inspect its status itself,
        // unlike the boolean methods below.
        SpotDiggerRequestResult loginResult = new SpotDiggerRequestResult(response);
        
        return loginResult;
    }

    public SpotDiggerRequestResult loginWithTwitterAccessToken(String twitter_access_token) {
        // Same endpoint and parameter name as the Facebook login; only the token passed in
        // differs, so the request itself does not say which service issued it.
        String request = String.format(defaultLocale, "%s/api/login/?access_token=%s",SpotDiggerApplication.Backend,twitter_access_token);

        RunRequest(request,HttpMethod.POST);

        SpotDiggerRequestResult loginResult = new SpotDiggerRequestResult(response);

        return loginResult;
    }

    /**
     * Creates a spot together with its photos in one multipart POST. It returns the same Spot
     * object with the ID from the response set through setIDByCreateResult, or null when that call
     * yields no ID.
     */
    public Spot createSpotFromObject(Spot spot, ArrayList<Bitmap> imgs) {
        String request = String.format(defaultLocale, "%s/api/spots/create", SpotDiggerApplication.Backend);

        HashMap<String,Object> postDic = new HashMap<String,Object>();

        // The spot JSON and the auth token are parts of the form, not query parameters.
        // createMultipartEntity encodes each one by its runtime type.
        postDic.put("spot", spot.ToCreateSpotJson());
        postDic.put("auth_token", FBUtility.getFacebookAuthToken(applicationContext));

        // Photo keys are numbered from 1 in list order, so three bitmaps give photos[p1][data],
        // photos[p2][data] and photos[p3][data]. An empty list sends only the spot and the token.
        int cnt = 1;
        for(Bitmap img : imgs) {
            byte[] imgData = null;

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Images are sent at full size and JPEG quality 100 with no scaling, unlike in
            // uploadSpotPhotosByObject, so bodies here can be much larger.
            img.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            imgData = bos.toByteArray();
            String fileName = String.format(defaultLocale, "photos[p%d][data]",cnt++);
            postDic.put(fileName, imgData);
        }

        RunFormRequest(request,HttpMethod.POST,postDic);

        SpotDiggerRequestResult createResult = new SpotDiggerRequestResult(response);
        // The returned ID alone decides success; no other detail of createResult is looked at
        // here.
        String spotID = spot.setIDByCreateResult(createResult);
        if(spotID == null) {
            spot = null;
        }
        return spot;
    }

    /**
     * Deletes by ID with the token in the query. Only status 200 counts as success, so another 2xx
     * status such as 204 returns false.
     */
    public boolean DeleteSpotByID(String spotID) {
        String request = String.format(defaultLocale, "%s/api/spots/%s/?auth_token=%s", SpotDiggerApplication.Backend, spotID, FBUtility.getFacebookAuthToken(applicationContext));
        RunRequest(request, HttpMethod.DELETE);

        SpotDiggerRequestResult deleteResult = new SpotDiggerRequestResult(response);

        return deleteResult.GetStatus() == 200;
    }

    /**
     * Posts the spot's JSON as the request body. The URL holds only the spot ID and no auth token.
     */
    public boolean UpdateSpotInformation(Spot spot)
    {
        String request = String.format(defaultLocale, "%s/api/spots/%s", SpotDiggerApplication.Backend, spot.getSpotID());
        // ToJson is given the application context, and RunRequest labels the body application/json
        // because it is non-null.
        RunRequest(request, HttpMethod.POST, spot.ToJson(applicationContext));

        SpotDiggerRequestResult updateResult = new SpotDiggerRequestResult(response);

        return updateResult.GetStatus() == 200;
    }

    /**
     * Adds photos to an existing spot. Each bitmap is rescaled to a width of 600 pixels, keeping
     * its aspect ratio, and compressed at JPEG_QUALITY. Success means status 200.
     */
    public boolean uploadSpotPhotosByObject(Spot spot, ArrayList<Bitmap> imgs)
    {
        String request = String.format(defaultLocale, "%s/api/spots/%s/photos/?auth_token=%s", SpotDiggerApplication.Backend,spot.getSpotID(), FBUtility.getFacebookAuthToken(applicationContext));
        HashMap<String,Object> postDic = new HashMap<String,Object>();

        int cnt = 1;
        for(Bitmap img : imgs) {
            int width = img.getWidth();
            int height = img.getHeight();
            // The height-to-width ratio drives the new height: 1200x900 gives koef 0.75 and
            // 600x450, and 800x1600 gives 2.0 and 600x1200. Smaller images are enlarged, so
            // 300x200 becomes 600x400.
            float koef = (float)height / (float)width;
            int newW = 600;
            // The cast truncates: 1000x333 gives koef 0.333 and a height of 199 rather than 199.8.
            int newH = (int) ((float)newW * koef);

            // The final argument turns on filtering while the bitmap is scaled.
            Bitmap scaledBmp = Bitmap.createScaledBitmap(img, newW, newH, true);

            byte[] imgData = null;

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            scaledBmp.compress(Bitmap.CompressFormat.JPEG, SpotDiggerApplication.JPEG_QUALITY, bos);
            imgData = bos.toByteArray();
            // Keys follow the same photos[pN][data] numbering as createSpotFromObject, starting
            // again at 1 on each call.
            String fileName = String.format(defaultLocale, "photos[p%d][data]",cnt++);
            postDic.put(fileName, imgData);
        }

        RunFormRequest(request,HttpMethod.POST,postDic);

        SpotDiggerRequestResult uploadResult = new SpotDiggerRequestResult(response);

        return uploadResult.GetStatus() == 200;
    }
    
    public boolean rateSpotFromSpotID(String spotID, double rating)
    {
        // The rating goes into the query with %f, so 4.5 is sent as rating=4.500000 under
        // Locale.US.
        String request = String.format(defaultLocale, "%s/api/spots/%s/ratings/?auth_token=%s&rating=%f", SpotDiggerApplication.Backend,spotID, FBUtility.getFacebookAuthToken(applicationContext), rating);
        RunRequest(request, HttpMethod.POST);

        SpotDiggerRequestResult ratingResult = new SpotDiggerRequestResult(response);

        return ratingResult.GetStatus() == 200;
    }
    
    /**
     * Fetches one spot and builds the subclass matching its category and kind. Returns null on any
     * status other than 200 and on a category that is neither skate nor snow. It also returns null
     * when spot_category or spot_kind is missing or the body is not JSON, since the JSONException
     * is swallowed.
     */
    public Spot getSpotByID(String spotID)
    {
        String request = String.format(defaultLocale, "%s/api/spots/%s/?%s", SpotDiggerApplication.Backend,spotID, getLocationParameter());
        // The token is added only while the Facebook session is valid, so the spot can also be
        // requested without it. The check goes through initFacebookIfNecessary, whose result
        // supplies the session.
        if (FBUtility.initFacebookIfNecessary(applicationContext).facebook.isSessionValid()) {
        	request = request.concat(String.format(defaultLocale, "&auth_token=%s", FBUtility.getFacebookAuthToken(applicationContext)));
        }
                
        RunRequest(request, HttpMethod.GET);
        
        SpotDiggerRequestResult getResult = new SpotDiggerRequestResult(response);
        
        Spot spot = null;
        
        String spotData = getResult.GetData();
        // The body is parsed here only to pick the class; each subclass constructor then receives
        // the full body text again.
        if (getResult.GetStatus() == 200) {
            try {
                JSONObject json = new JSONObject(spotData);
                
                SportCategory category = SportCategory.fromString(json
                        .getString("spot_category"));
                SpotType type = SpotType.fromString(json
                        .getString("spot_kind"));
                // Any kind other than park/resort or shop falls through to the street class, so an
                // unrecognised spot_kind still yields a street spot.
                if (category == SportCategory.SPOT_SKATE) {
                    if (type == SpotType.SPOT_TYPE_PARK_RESORT) {
                        spot = new SkatePark(getResult.GetData());
                    } else if (type == SpotType.SPOT_TYPE_SHOP) {
                        spot = new SkateShop(getResult.GetData());
                    } else {
                        spot = new SkateStreet(getResult.GetData());
                    }
                }
                else if (category == SportCategory.SPOT_SNOW) {
                    if (type == SpotType.SPOT_TYPE_PARK_RESORT) {
                        spot = new SnowResort(getResult.GetData());
                    } else if (type == SpotType.SPOT_TYPE_SHOP) {
                        spot = new SnowShop(getResult.GetData());
                    } else {
                        spot = new SnowStreet(getResult.GetData());
                    }
                }

            } catch (JSONException e) {}
        }
        
        return spot;
    }
    
    /**
     * Turns a {"spots": [...]} body into a mixed list of SpotGroup objects and Spot subclasses.
     * Entries without a usable id, and spots built without a location, are skipped. The try
     * encloses the whole loop, so the first malformed entry ends parsing and the items collected
     * before it are still returned. A body that is not JSON or lacks spots gives an empty list.
     */
    public ArrayList<Object> createSpotArrayFromSpotArrayData(String data)
    {
        ArrayList<Object> resultArray = new ArrayList<Object>();
        try
        {
            JSONObject dict = new JSONObject(data);
            JSONArray array = dict.getJSONArray("spots");
            for (int i = 0; i < array.length(); ++i) 
            {
                JSONObject currentDict = array.getJSONObject(i);
                
                if (currentDict == null)
                {
                    continue;
                }
                
                if(currentDict.toString().trim().equals(""))
                {
                    continue;
                }
                
                // An entry with group true becomes a SpotGroup and bypasses the id, category and
                // location checks; a missing group flag counts as false.
                if(currentDict.has("group") && currentDict.getBoolean("group")) {
                    SpotGroup spotGroup = new SpotGroup(currentDict.toString());
                    resultArray.add(spotGroup);
                }
                else {
                    String spotID = currentDict.getString("id");
                    // A missing id key throws and ends the whole loop, whereas an id failing
                    // checkIfStringNotEmpty only skips this entry.
                    if (!SpotDiggerFunctions.checkIfStringNotEmpty(spotID))
                    {
                        continue;
                    }
                    
                    // Categories other than skate and snow add nothing. spot_kind is read only
                    // inside a known category, so a missing kind ends the loop only there.
                    SportCategory category = SportCategory.fromString(currentDict.getString("spot_category"));
                    if(category == SportCategory.SPOT_SKATE) 
                    {
                        SpotType type = SpotType.fromString(currentDict.getString("spot_kind"));
                        if(type == SpotType.SPOT_TYPE_PARK_RESORT)
                        {
                            SkatePark park = new SkatePark(currentDict.toString());
                            // Spots whose getLocation is null are dropped, so every Spot in the
                            // result has a non-null location; SpotGroup entries are not checked.
                            if (park.getLocation() != null)
                            	resultArray.add(park);
                        }
                        else if(type == SpotType.SPOT_TYPE_SHOP)
                        {
                            SkateShop shop = new SkateShop(currentDict.toString());
                            if (shop.getLocation() != null)
                            	resultArray.add(shop);
                        }
                        else
                        {
                            SkateStreet street = new SkateStreet(currentDict.toString());
                            if (street.getLocation() != null)
                            	resultArray.add(street);
                        }
                    }
                    else if(category == SportCategory.SPOT_SNOW)
                    {
                        SpotType type = SpotType.fromString(currentDict.getString("spot_kind"));
                        if(type == SpotType.SPOT_TYPE_PARK_RESORT)
                        {
                            SnowResort resort = new SnowResort(currentDict.toString());
                            if (resort.getLocation() != null)
                            	resultArray.add(resort);
                        }
                        else if(type == SpotType.SPOT_TYPE_SHOP)
                        {
                            SnowShop shop = new SnowShop(currentDict.toString());
                            if (shop.getLocation() != null)
                            	resultArray.add(shop);
                        }
                        else
                        {
                            SnowStreet street = new SnowStreet(currentDict.toString());
                            if (street.getLocation() != null)
                            	resultArray.add(street);
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Any exception, not only a JSONException, is printed and swallowed here.
            e.printStackTrace();
        }
        
        return resultArray;
    }

    /**
     * Pages through spots near lat/lng, with optional filters for kind, category, bounding box,
     * sort order and name. Returns null when the status is not 200, and otherwise the parsed list,
     * which may be empty.
     */
    public ArrayList<Object> getAllListSpotsOfKind(String ofKind, String category, Double minLat, Double minLng, Double maxLat, Double maxLng, int skip, String sorting, String sortingDirect, double lat, double lng, FBData fbData, String searchString) {

        // The base query always carries the caller's coordinates and the page window, for example
        // /api/spots/?latitude=60.169900&longitude=24.938400&limit=N&skip=20. Each later filter is
        // appended with &.
        String request = String.format(defaultLocale, "%s/api/spots/?%s&%s", SpotDiggerApplication.Backend, getLocationParameter(lat, lng), getSkipParameter(skip));

        // only filter by kind when one is given
        if (ofKind != null) {
            // ofKind, category and the sort values are inserted without encoding, unlike the
            // search text below.
            request = request.concat(String.format(defaultLocale, "&spot_kind=%s", ofKind));
        }

        if (category != null) {
            request = request.concat(String.format(defaultLocale, "&spot_category=%s", category));
        }        

        // Authentication is optional here: the token is read through fbData's context and added
        // only while the session is valid.
        if (fbData.facebook.isSessionValid()) {
        	request = request.concat(String.format(defaultLocale, "&auth_token=%s", FBUtility.getFacebookAuthToken(fbData.applicationContext)));
        }

        // if bounding box has been provided by the caller, then use it in constraining
        // the spot result to be inside the mapbox
        if (minLat != null && minLng != null && maxLat != null && maxLng != null) {
            // All four corners must be non-null; if any one is missing, neither the box nor
            // nocluster=true is sent.
            request = request.concat(String.format(defaultLocale, "&%s&nocluster=true", getBoundingParameter(minLat, minLng, maxLat, maxLng)));
        }

        if (sorting != null) {
            request = request.concat(String.format(defaultLocale, "&sort=%s", sorting));
        }
        
        if(sortingDirect != null) {
            request = request.concat(String.format(defaultLocale, "&sort_direction=%s", sortingDirect));
        }
        
        if (searchString != null) {
            try {
                // The name is URL-encoded as UTF-8, so "ski park" is sent as name=ski+park. If
                // encoding throws, the name filter is left out and the request still runs.
                String fixed_query = URLEncoder.encode(searchString, "utf-8");
                request = request.concat(String.format(defaultLocale, "&name=%s", fixed_query));                
            } catch (Exception ex) { ex.printStackTrace(); }
        }

        RunRequest(request, HttpMethod.GET);
        SpotDiggerRequestResult getResult = new SpotDiggerRequestResult(response);
        ArrayList<Object> result = null;
        // Null signals a failed request, while an empty list means the body parsed to no usable
        // spots.
        if (getResult.GetStatus() == 200) {
            result = createSpotArrayFromSpotArrayData(getResult.GetData());
        }
        
        return result;
    }

    /**
     * Same query as getAllListSpotsOfKind, with recent=true added right after the page window;
     * filters, auth and parsing are identical.
     */
    public ArrayList<Object> getAllListNewSpotsOfKind(String ofKind, String category, Double minLat, Double minLng, Double maxLat, Double maxLng, int skip, String sorting, String sortingDirect, double lat, double lng, FBData fbData, String searchString) {

        String request = String.format(defaultLocale, "%s/api/spots/?%s&%s&recent=true", SpotDiggerApplication.Backend, getLocationParameter(lat, lng), getSkipParameter(skip));

        // only filter by kind when one is given
        if (ofKind != null) {
            request = request.concat(String.format(defaultLocale, "&spot_kind=%s", ofKind));
        }

        if (category != null) {
            request = request.concat(String.format(defaultLocale, "&spot_category=%s", category));
        }        

        if (fbData.facebook.isSessionValid()) {
        	request = request.concat(String.format(defaultLocale, "&auth_token=%s", FBUtility.getFacebookAuthToken(fbData.applicationContext)));
        }

        // if bounding box has been provided by the caller, then use it in constraining
        // the spot result to be inside the mapbox
        if (minLat != null && minLng != null && maxLat != null && maxLng != null) {
            request = request.concat(String.format(defaultLocale, "&%s&nocluster=true", getBoundingParameter(minLat, minLng, maxLat, maxLng)));
        }

        if (sorting != null) {
            request = request.concat(String.format(defaultLocale, "&sort=%s", sorting));
        }

        if(sortingDirect != null) {
            request = request.concat(String.format(defaultLocale, "&sort_direction=%s", sortingDirect));
        }
        
        if (searchString != null) {
            try {
                String fixed_query = URLEncoder.encode(searchString, "utf-8");
                request = request.concat(String.format(defaultLocale, "&name=%s", fixed_query));                
            } catch (Exception ex) { ex.printStackTrace(); }
        }

        RunRequest(request, HttpMethod.GET);
        SpotDiggerRequestResult getResult = new SpotDiggerRequestResult(response);
        ArrayList<Object> result = null;
        if (getResult.GetStatus() == 200) {
            result = createSpotArrayFromSpotArrayData(getResult.GetData());
        }

        return result;
    }
    
    /**
     * Lists the current user's spots under /api/me/spots. The auth token is always sent, taken
     * from this instance's context, and there is no name filter.
     */
    public ArrayList<Object> getAllListUserSpotsOfKind(String ofKind, String category, Double minLat, Double minLng, Double maxLat, Double maxLng, int skip, String sorting, String sortingDirect, double lat, double lng)
    {
        String request = String.format(defaultLocale, "%s/api/me/spots/?auth_token=%s&%s&%s", SpotDiggerApplication.Backend, FBUtility.getFacebookAuthToken(applicationContext), getLocationParameter(lat, lng), getSkipParameter(skip));

        // only filter by kind when one is given
        if (ofKind != null) {
            request = request.concat(String.format(defaultLocale, "&spot_kind=%s", ofKind));
        }

        if (category != null) {
            request = request.concat(String.format(defaultLocale, "&spot_category=%s", category));
        }

        // if bounding box has been provided by the caller, then use it in constraining
        // the spot result to be inside the mapbox
        if (minLat != null && minLng != null && maxLat != null && maxLng != null) {
            request = request.concat(String.format(defaultLocale, "&%s&nocluster=true", getBoundingParameter(minLat, minLng, maxLat, maxLng)));
        }

        if (sorting != null) {
            request = request.concat(String.format(defaultLocale, "&sort=%s", sorting));
        }
        
        if(sortingDirect != null) {
            request = request.concat(String.format(defaultLocale, "&sort_direction=%s", sortingDirect));
        }

        RunRequest(request, HttpMethod.GET);
        SpotDiggerRequestResult getResult = new SpotDiggerRequestResult(response);
        ArrayList<Object> result = null;
        if (getResult.GetStatus() == 200) {
            result = createSpotArrayFromSpotArrayData(getResult.GetData());
        }
        return result;
    }
    
    /**
     * Same request as getAllListUserSpotsOfKind, plus the optional UTF-8 encoded name filter.
     */
    public ArrayList<Object> getAllListUserSpotsSortingOfKind(String ofKind, String category, Double minLat, Double minLng, Double maxLat, Double maxLng, int skip, String sorting, String sortingDirect, double lat, double lng, String searchString)
    {
        String request = String.format(defaultLocale, "%s/api/me/spots/?auth_token=%s&%s&%s", SpotDiggerApplication.Backend, FBUtility.getFacebookAuthToken(applicationContext), getLocationParameter(lat, lng), getSkipParameter(skip));

        // only filter by kind when one is given
        if (ofKind != null) {
            request = request.concat(String.format(defaultLocale, "&spot_kind=%s", ofKind));
        }

        if (category != null) {
            request = request.concat(String.format(defaultLocale, "&spot_category=%s", category));
        }

        // if bounding box has been provided by the caller, then use it in constraining
        // the spot result to be inside the mapbox
        if (minLat != null && minLng != null && maxLat != null && maxLng != null) {
            request = request.concat(String.format(defaultLocale, "&%s&nocluster=true", getBoundingParameter(minLat, minLng, maxLat, maxLng)));
        }

        if (sorting != null) {
            request = request.concat(String.format(defaultLocale, "&sort=%s", sorting));
        }
        
        if(sortingDirect != null) {
            request = request.concat(String.format(defaultLocale, "&sort_direction=%s", sortingDirect));
        }
        
        if (searchString != null) {
            try {
                String fixed_query = URLEncoder.encode(searchString, "utf-8");
                request = request.concat(String.format(defaultLocale, "&name=%s", fixed_query));                
            } catch (Exception ex) { ex.printStackTrace(); }
        }


        RunRequest(request, HttpMethod.GET);
        SpotDiggerRequestResult getResult = new SpotDiggerRequestResult(response);
        ArrayList<Object> result = null;
        if (getResult.GetStatus() == 200) {
            result = createSpotArrayFromSpotArrayData(getResult.GetData());
        }

        return result;
    }
    
    /**
     * Favourites counterpart of getAllListUserSpotsSortingOfKind, with identical parameters and
     * parsing but querying /api/me/favorites.
     */
    public ArrayList<Object> getListUserFavoriteSpotsOfKind(String ofKind, String category, Double minLat, Double minLng, Double maxLat, Double maxLng, int skip, String sorting, String sortingDirect, double lat, double lng, String searchString)
    {
        String request = String.format(defaultLocale, "%s/api/me/favorites/?auth_token=%s&%s&%s", SpotDiggerApplication.Backend, FBUtility.getFacebookAuthToken(applicationContext), getLocationParameter(lat, lng), getSkipParameter(skip));

        // only filter by kind when one is given
        if (ofKind != null) {
            request = request.concat(String.format(defaultLocale, "&spot_kind=%s", ofKind));
        }

        if (category != null) {
            request = request.concat(String.format(defaultLocale, "&spot_category=%s", category));
        }

        // if bounding box has been provided by the caller, then use it in constraining
        // the spot result to be inside the mapbox
        if (minLat != null && minLng != null && maxLat != null && maxLng != null) {
            request = request.concat(String.format(defaultLocale, "&%s&nocluster=true", getBoundingParameter(minLat, minLng, maxLat, maxLng)));
        }

        if (sorting != null) {
            request = request.concat(String.format(defaultLocale, "&sort=%s", sorting));
        }
        
        if(sortingDirect != null) {
            request = request.concat(String.format(defaultLocale, "&sort_direction=%s", sortingDirect));
        }
        
        if (searchString != null) {
            try {
                String fixed_query = URLEncoder.encode(searchString, "utf-8");
                request = request.concat(String.format(defaultLocale, "&name=%s", fixed_query));                
            } catch (Exception ex) { ex.printStackTrace(); }
        }


        RunRequest(request, HttpMethod.GET);
        SpotDiggerRequestResult getResult = new SpotDiggerRequestResult(response);
        ArrayList<Object> result = null;
        if (getResult.GetStatus() == 200) {
            result = createSpotArrayFromSpotArrayData(getResult.GetData());
        }

        return result;
    }


    /**
     * Map-area query: the location comes from the device rather than from the caller, the result
     * count is capped by SEARCHLIMIT, and the bounding box is always sent. The token is added only
     * for a valid Facebook session.
     */
    public ArrayList<Object> getAllNearbySpotsOfKind(String ofKind, String category, double minLat, double minLng, double maxLat, double maxLng, boolean clustering, FBData fbData) {

        // The resulting shape is
        // /api/spots/?latitude=..&longitude=..&limit=N&top=..&left=..&bottom=..&right=.., followed
        // by the optional filters.
        String request = String.format(defaultLocale, "%s/api/spots/?%s&%s&%s", SpotDiggerApplication.Backend, getLocationParameter(), getLimitParameter(), getBoundingParameter(minLat, minLng, maxLat, maxLng));

        // only filter by kind when one is given
        if (ofKind != null) {
            request = request.concat(String.format(defaultLocale, "&spot_kind=%s", ofKind));
        }

        if (category != null) {
            request = request.concat(String.format(defaultLocale, "&spot_category=%s", category));
        }        

        if (fbData.facebook.isSessionValid()) {
        	request = request.concat(String.format(defaultLocale, "&auth_token=%s", FBUtility.getFacebookAuthToken(fbData.applicationContext)));
        }


        // nocluster=true is added only when clustering is off. With clustering on, the parameter
        // is left out entirely.
        if (!clustering) {
            request = request.concat(String.format(defaultLocale, "&nocluster=true"));
        }


        RunRequest(request, HttpMethod.GET);
        SpotDiggerRequestResult getResult = new SpotDiggerRequestResult(response);
        ArrayList<Object> result = null;
        if (getResult.GetStatus() == 200) {
            result = createSpotArrayFromSpotArrayData(getResult.GetData());
        }

        return result;
    }

    /**
     * Recent-spots variant of getAllNearbySpotsOfKind, with recent=true appended after the
     * bounding box.
     */
    public ArrayList<Object> getAllNewNearbySpotsOfKind(String ofKind, String category, double minLat, double minLng, double maxLat, double maxLng, boolean clustering, FBData fbData) {

        String request = String.format(defaultLocale, "%s/api/spots/?%s&%s&%s&recent=true", SpotDiggerApplication.Backend, getLocationParameter(), getLimitParameter(), getBoundingParameter(minLat, minLng, maxLat, maxLng));

        // only filter by kind when one is given
        if (ofKind != null) {
            request = request.concat(String.format(defaultLocale, "&spot_kind=%s", ofKind));
        }

        if (category != null) {
            request = request.concat(String.format(defaultLocale, "&spot_category=%s", category));
        }        

        if (fbData.facebook.isSessionValid()) {
        	request = request.concat(String.format(defaultLocale, "&auth_token=%s", FBUtility.getFacebookAuthToken(fbData.applicationContext)));
        }


        // nocluster=true is appended unconditionally here, so this request never asks for
        // clustered results.
        request = request.concat(String.format(defaultLocale, "&nocluster=true"));


        RunRequest(request, HttpMethod.GET);
        SpotDiggerRequestResult getResult = new SpotDiggerRequestResult(response);
        ArrayList<Object> result = null;
        if (getResult.GetStatus() == 200) {
            result = createSpotArrayFromSpotArrayData(getResult.GetData());
        }

        return result;
    }
    
    /**
     * Map-area query with an added distance filter around the device location.
     */
    public ArrayList<Object> getAllNearbySpotsWithinDistance(double distanceInkm, String ofKind, String category, double minLat, double minLng, double maxLat, double maxLng, boolean clustering, FBData fbData) {
        // distanceInkm goes in with %f, so 5 km is sent as distance=5.000000 under Locale.US,
        // placed between the location and the limit.
        String request = String.format(defaultLocale, "%s/api/spots/?%s&distance=%f&%s&%s", SpotDiggerApplication.Backend, getLocationParameter(), distanceInkm, getLimitParameter(), getBoundingParameter(minLat, minLng, maxLat, maxLng));

        // only filter by kind when one is given
        if (ofKind != null) {
            request = request.concat(String.format(defaultLocale, "&spot_kind=%s", ofKind));
        }

        if (category != null) {
            request = request.concat(String.format(defaultLocale, "&spot_category=%s", category));
        }        

        if (fbData.facebook.isSessionValid()) {
        	request = request.concat(String.format(defaultLocale, "&auth_token=%s", FBUtility.getFacebookAuthToken(fbData.applicationContext)));
        }


        // As in the recent variant, nocluster=true is always appended.
        request = request.concat(String.format(defaultLocale, "&nocluster=true"));


        RunRequest(request, HttpMethod.GET);
        SpotDiggerRequestResult getResult = new SpotDiggerRequestResult(response);
        ArrayList<Object> result = null;
        if (getResult.GetStatus() == 200) {
            result = createSpotArrayFromSpotArrayData(getResult.GetData());
        }

        return result;
    }
    
    
    /**
     * Lists the current user's spots inside the bounding box. The token is always sent, the device
     * location is used, the count is capped by SEARCHLIMIT, and nocluster=true is always appended.
     */
    public ArrayList<Object> getAllUserSpotsOfKind(String ofKind, String category, double minLat, double minLng, double maxLat, double maxLng, boolean clustering)
    {
        String request = String.format(defaultLocale, "%s/api/me/spots/?auth_token=%s&%s&%s&%s", SpotDiggerApplication.Backend, FBUtility.getFacebookAuthToken(applicationContext), getLocationParameter(), getLimitParameter(), getBoundingParameter(minLat, minLng, maxLat, maxLng));
        // only filter by kind when one is given
        if (ofKind != null) {
            request = request.concat(String.format(defaultLocale, "&spot_kind=%s", ofKind));
        }

        if (category != null) {
            request = request.concat(String.format(defaultLocale, "&spot_category=%s", category));
        }

        request = request.concat(String.format(defaultLocale, "&nocluster=true"));

        RunRequest(request, HttpMethod.GET);
        SpotDiggerRequestResult getResult = new SpotDiggerRequestResult(response);
        ArrayList<Object> result = null;
        if (getResult.GetStatus() == 200) {
            result = createSpotArrayFromSpotArrayData(getResult.GetData());
        }

        return result;
    }
    
    /**
     * Builds the same URL as getAllUserSpotsOfKind, with no sort or name parameter.
     */
    public ArrayList<Object> getAllUserSpotsSortingOfKind(String ofKind, String category, double minLat, double minLng, double maxLat, double maxLng, boolean clustering)
    {
        String request = String.format(defaultLocale, "%s/api/me/spots/?auth_token=%s&%s&%s&%s", SpotDiggerApplication.Backend, FBUtility.getFacebookAuthToken(applicationContext), getLocationParameter(), getLimitParameter(), getBoundingParameter(minLat, minLng, maxLat, maxLng));
        // only filter by kind when one is given
        if (ofKind != null) {
            request = request.concat(String.format(defaultLocale, "&spot_kind=%s", ofKind));
        }

        if (category != null) {
            request = request.concat(String.format(defaultLocale, "&spot_category=%s", category));
        }

        request = request.concat(String.format(defaultLocale, "&nocluster=true"));

        RunRequest(request, HttpMethod.GET);
        SpotDiggerRequestResult getResult = new SpotDiggerRequestResult(response);
        ArrayList<Object> result = null;
        if (getResult.GetStatus() == 200) {
            result = createSpotArrayFromSpotArrayData(getResult.GetData());
        }

        return result;
    }
    
    /**
     * Favourites counterpart of getAllUserSpotsOfKind, querying /api/me/favorites with the same
     * parameters.
     */
    public ArrayList<Object> getUserFavoriteSpotsOfKind(String ofKind, String category, double minLat, double minLng, double maxLat, double maxLng, boolean clustering)
    {
        String request = String.format(defaultLocale, "%s/api/me/favorites/?auth_token=%s&%s&%s&%s", SpotDiggerApplication.Backend, FBUtility.getFacebookAuthToken(applicationContext), getLocationParameter(), getLimitParameter(), getBoundingParameter(minLat, minLng, maxLat, maxLng));
        // only filter by kind when one is given
        if (ofKind != null) {
            request = request.concat(String.format(defaultLocale, "&spot_kind=%s", ofKind));
        }

        if (category != null) {
            request = request.concat(String.format(defaultLocale, "&spot_category=%s", category));
        }

        request = request.concat(String.format(defaultLocale, "&nocluster=true"));

        RunRequest(request, HttpMethod.GET);
        SpotDiggerRequestResult getResult = new SpotDiggerRequestResult(response);
        ArrayList<Object> result = null;
        if (getResult.GetStatus() == 200) {
            result = createSpotArrayFromSpotArrayData(getResult.GetData());
        }

        return result;
    }
    
    /**
     * Adds a favourite with a body-less POST; success means status 200.
     */
    public boolean addUserFavoriteSpotByID(String spotID)
    {
        String request = String.format(defaultLocale, "%s/api/me/favorites/%s/?auth_token=%s", SpotDiggerApplication.Backend, spotID, FBUtility.getFacebookAuthToken(applicationContext));
        
        RunRequest(request, HttpMethod.POST);
        
        SpotDiggerRequestResult addingResult = new SpotDiggerRequestResult(response);
        
        return addingResult.GetStatus() == 200;
    }

    public boolean addUseLikePhototByID(String spotID, String photoID)
    {
        // Built by concatenation instead of String.format, so defaultLocale plays no part, and
        // unlike the other paths there is no slash before the query string. The IDs are inserted
        // as given.
        String request = SpotDiggerApplication.Backend + "/api/spots/" + spotID + "/photos/" + photoID + "?auth_token=" + FBUtility.getFacebookAuthToken(applicationContext);

        RunRequest(request, HttpMethod.POST);

        SpotDiggerRequestResult addingResult = new SpotDiggerRequestResult(response);

        return addingResult.GetStatus() == 200;
    }
    
    /**
     * Removal is also a POST to the same path as adding, told apart only by remove=1, not an HTTP
     * DELETE.
     */
    public boolean removeUserFavoriteSpotByID(String spotID)
    {
        String request = String.format(defaultLocale, "%s/api/me/favorites/%s/?auth_token=%s&remove=1", SpotDiggerApplication.Backend, spotID, FBUtility.getFacebookAuthToken(applicationContext));
        
        RunRequest(request, HttpMethod.POST);
        
        SpotDiggerRequestResult removingResult = new SpotDiggerRequestResult(response);
        
        return removingResult.GetStatus() == 200;
    }
    
    /**
     * Files a report through a multipart form rather than query parameters. The spot ID and reason
     * are String values, so they travel as UTF-8 text parts.
     */
    public boolean reportSpotWithID(String spotID, String reason) {
        String request = String.format(defaultLocale, "%s/api/reports/create",SpotDiggerApplication.Backend);
        
        HashMap<String,Object> parts = new HashMap<String,Object>();
        
        parts.put("auth_token", FBUtility.getFacebookAuthToken(applicationContext));
        parts.put("spot_id", spotID);
        parts.put("reason",reason);
        
        RunFormRequest(request, HttpMethod.POST, parts);
        
        SpotDiggerRequestResult addingResult = new SpotDiggerRequestResult(response);
        
        return addingResult.GetStatus() == 200;
    }
    
    /**
     * The argument order puts photoId first, yet the path puts the spot before the photo:
     * /api/spots/{spotId}/photos/{photoId}/.
     */
    public boolean deletePhotoWithId(String photoId, String spotId) {
        String request = String.format(defaultLocale, "%s/api/spots/%s/photos/%s/?auth_token=%s", SpotDiggerApplication.Backend, spotId, photoId, FBUtility.getFacebookAuthToken(applicationContext));
        RunRequest(request, HttpMethod.DELETE);
        SpotDiggerRequestResult deletingResult = new SpotDiggerRequestResult(response);
        return deletingResult.GetStatus() == 200;
    }
    
    /**
     * Checks in with the device's current location in the query; success means status 200.
     */
    public boolean checkInSpotByID(String spotID) {
        String request = String.format(defaultLocale, "%s/api/spots/%s/checkins/?auth_token=%s&%s",SpotDiggerApplication.Backend,spotID, FBUtility.getFacebookAuthToken(applicationContext), getLocationParameter());

        RunRequest(request, HttpMethod.POST);

        SpotDiggerRequestResult checkInResult = new SpotDiggerRequestResult(response);
        
        return checkInResult.GetStatus() == 200;
    }
    
    /**
     * Reads check-ins from the same URL the check-in POST uses, with a GET and the device
     * location. Returns null on a non-200 status, and otherwise the parsed list.
     */
    public ArrayList<SpotCheckInData> getSpotCheckInDataByID(String spotID) {
        String request = String.format(defaultLocale, "%s/api/spots/%s/checkins/?auth_token=%s&%s", SpotDiggerApplication.Backend, spotID, FBUtility.getFacebookAuthToken(applicationContext), getLocationParameter());

        RunRequest(request, HttpMethod.GET);

        SpotDiggerRequestResult checkInResult = new SpotDiggerRequestResult(response);
        
        ArrayList<SpotCheckInData> res = null;
        
        if (checkInResult.GetStatus() == 200) {
            res = createSpotCheckInArrayFromSpotCheckInArrayData(checkInResult.GetData());
        }
        
        return res;
    }
    
    /**
     * Parses {"checkins": [...]} into SpotCheckInData objects in array order. A JSONException
     * stops the loop and returns what was built so far; a body without checkins returns an empty
     * list.
     */
    public ArrayList<SpotCheckInData> createSpotCheckInArrayFromSpotCheckInArrayData(String spotCheckInArrayData)
    {
        ArrayList<SpotCheckInData> resultArray = new ArrayList<SpotCheckInData>();
        try
        {
            JSONObject dict = new JSONObject(spotCheckInArrayData);
            JSONArray array = dict.getJSONArray("checkins");
            for (int i = 0; i < array.length(); ++i) 
            {
                JSONObject currentDict = array.getJSONObject(i);
                
                SpotCheckInData data = new SpotCheckInData(currentDict);
                
                resultArray.add(data);
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
        
        return resultArray;
    }

    /**
     * Loads the event feed for one category in pages of 10. When prevSkip is positive, skip is
     * ignored and everything from the start up to prevSkip plus one page is requested at once. The
     * token is always appended.
     */
    public ArrayList<SpotFeedData> getFeedData(String category, int skip, int prevSkip) {
        String request = String.format(defaultLocale, "%s/api/events/?spot_category=%s&limit=%d&skip=%d", SpotDiggerApplication.Backend, category, 10, skip);

        // reload everything up to the previous page in one request
        if (prevSkip > 0) {
            // For example, prevSkip=20 sends limit=30&skip=0, whereas prevSkip=0 with skip=20
            // sends limit=10&skip=20.
            request = String.format(defaultLocale, "%s/api/events/?spot_category=%s&limit=%d&skip=%d", SpotDiggerApplication.Backend, category, prevSkip + 10, 0);

        }

        // Appended by concatenation after the format, so the token follows the paging parameters
        // without encoding.
        request += "&auth_token=" + FBUtility.getFacebookAuthToken(applicationContext);

        RunRequest(request, HttpMethod.GET);

        SpotDiggerRequestResult feedResult = new SpotDiggerRequestResult(response);

        ArrayList<SpotFeedData> res = null;

        // Returns null on a non-200 status, and an empty list when the body has no parsable
        // events.
        if (feedResult.GetStatus() == 200) {
            res = createSpotFeedArrayFromSpotFeedArrayData(feedResult.GetData());
        }

        return res;
    }

    /**
     * Follows the same shape as the check-in parser, reading the events array into SpotFeedData
     * objects in order. It keeps whatever was built before a JSONException.
     */
    public ArrayList<SpotFeedData> createSpotFeedArrayFromSpotFeedArrayData(String spotFeedArrayData)
    {
        ArrayList<SpotFeedData> resultArray = new ArrayList<SpotFeedData>();
        try
        {
            JSONObject dict = new JSONObject(spotFeedArrayData);
            JSONArray array = dict.getJSONArray("events");
            for (int i = 0; i < array.length(); ++i)
            {
                JSONObject currentDict = array.getJSONObject(i);

                SpotFeedData data = new SpotFeedData(currentDict);

                resultArray.add(data);
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        return resultArray;
    }
    
}
