/*
 * Abstract spot model that can be filled from a server JSON object, copied from another spot, or
 * restored from a Parcel, and that fetches its logo, photos and check-in history on demand.
 * Parsing walks every top-level key, keeps the known ones in fields and leaves the rest in
 * optionalDetail for the subclass's parseOptionalDetail. The subclass also supplies pin drawables,
 * edit sections and addOptionalDetail for the JSON sent back to the server. Photo downloading
 * depends on photoArray, photos, owners and photoTask sharing one index space: downloadPhotos pads
 * the lists, each background task fills one slot, and removePhotoAtIndex shrinks owners, photos
 * and photoArray under the object's lock. writeToParcel and the Parcel constructor must write and
 * read the same fields in the same order.
 */
package iwa.mobile.android.spotdigger.models;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import iwa.mobile.android.spotdigger.Functions.HelperFunctions;
import iwa.mobile.android.spotdigger.Functions.SpotDiggerFunctions;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;
import iwa.mobile.android.spotdigger.apis.SpotDiggerAsyncParam;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequest;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequestListener;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequestResult;
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationRatingView;
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationSection;
import iwa.mobile.android.spotdigger.facebook.FBUtility;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Spot extends Marker implements Parcelable 
{
	/**
	 * Parsed form of the filtered JSON the spot was built from; stays null for spots made another
	 * way or when parsing failed.
	 */
	public JSONObject JSON;
	/**
	 * The filtered JSON text handed to the parser, kept as it was received after null keys were
	 * removed.
	 */
	public String sourceJSON;
	/**
	 * Holds only the most recently started photo task, so that is the only one cancelDownloadPhoto
	 * can reach.
	 */
	private AsyncTask<Void, Void, Void> downloadPhotoAsync = null;
	/**
	 * The check-in request in flight, if any; each new download cancels the previous one before
	 * replacing it.
	 */
	private SpotDiggerRequest checkInRequest = null;

	private String spotID = null;
	private double rating;
	private String otherInfo = null;
	
	/**
	 * After downloadPhotos has padded it, there is one slot per photoArray entry, and a null slot
	 * has not been filled yet.
	 */
	private ArrayList<SpotPhoto> photos = null;
	/**
	 * Stays null until a latest_comments key is parsed, because initializeData does not create it,
	 * so getComments can return null.
	 */
	private ArrayList<JSONObject> comments = null;
	/**
	 * Filled from the objects in the ratings array, merged key by key.
	 */
	private HashMap<String, String> userRating = null;
	private ArrayList<SpotCheckInData> recentCheckIns = null;
	private ArrayList<SpotTopCheckInData> topCheckIns = null;
	
	private SpotType spotType = null;
	private SportCategory sportCategory = null;
		
	private double distance;
	private Bitmap logo = null;
	/**
	 * Keys the parser does not claim for a field, stored as text for the subclass to interpret.
	 */
	private HashMap<String, String> optionalDetail = null;
	
	private boolean isFavorite;
	private String createdByUserID = null;
	private String createdBy = null;
	/**
	 * After downloadPhotos, each index holds the uploader ID of the photo at the same index in
	 * photos; the download tasks fill it.
	 */
	private ArrayList<String> owners = null;
	private boolean canCheckIn;
	private int checkInCount;
	private String checkInFail = null;
	private Date createdDate = null;
	private boolean isEditable = false;
	private boolean isDeletable = false;
	
	private SpotPhotoEventListener spotPhotoListener = null;
	private SpotCheckInEventListener spotCheckInListener = null;
	
	/**
	 * Display names for the like summary, each stored with a leading space by setWhoLikeThis.
	 */
	private ArrayList<String> likeList = null;
	private int favoriteCount = 0;
	
	/**
	 * Raw photo descriptions from the server; their order defines the index that photos, owners
	 * and photoTask follow.
	 */
	private JSONArray photoArray = null;
	private String logoUrl = null;
	/**
	 * Cached result of the last successful check-in download, reused while its size matches
	 * checkInCount.
	 */
	private ArrayList<SpotCheckInData> allCheckInData = null;
	
	/**
	 * True at an index once a download task for that photo has been started, so doDownloadPhotos
	 * never starts a second task for the same photo.
	 */
	private ArrayList<Boolean> photoTask = null;
	
	/**
	 * Package-private; a null value at the end of parsing can queue the spot for a locality
	 * lookup.
	 */
	String locality = null;
	
    //Constructors
    public Spot()
    {
    	// The collections must exist before anything adds to them.
    	initializeData();
    	
    	// A locally made spot gets the current time, so isSpotNew and writeToParcel have a date to
    	// work with.
    	setCreatedDate(Calendar.getInstance().getTime());
    	setName("");
    	// A new spot starts with a rating of 1.
    	setRating(1);
    }
    
    public Spot(Parcel in)
    {
    	// Marker reads its own fields first, matching super.writeToParcel in writeToParcel.
    	super(in);

    	try
    	{
    		//Initialize Data
        	initializeData();

        	this.spotID = in.readString();
        	this.rating = in.readDouble();
        	this.otherInfo = in.readString();
        	
        	in.readMap(this.userRating, null);

        	in.readTypedList(recentCheckIns, SpotCheckInData.CREATOR);
        	in.readTypedList(topCheckIns, SpotTopCheckInData.CREATOR);

        	// The enums travel as integers through toInteger and fromInteger.
        	this.spotType = SpotType.fromInteger(in.readInt());
        	this.sportCategory = SportCategory.fromInteger(in.readInt());

        	this.distance = in.readDouble();
        	
        	this.logo = (Bitmap) in.readValue(Bitmap.class.getClassLoader());
        	
        	in.readMap(optionalDetail, null);
        	
        	// Booleans were written with writeValue, so they come back boxed and are unboxed by
        	// the cast.
        	this.isFavorite = (Boolean) in.readValue(Boolean.class.getClassLoader());
        	this.createdBy = in.readString(); 
        	this.createdByUserID = in.readString();
        	in.readStringList(this.owners);
        	this.canCheckIn = (Boolean) in.readValue(Boolean.class.getClassLoader());
        	this.checkInCount = in.readInt();
        	this.checkInFail = in.readString();
        	this.createdDate = new Date(in.readLong());
        	this.isEditable = (Boolean) in.readValue(Boolean.class.getClassLoader());
        	this.isDeletable = (Boolean) in.readValue(Boolean.class.getClassLoader());
        	
        	// A null string stands for no photo array. A JSONException from parsing it lands in
        	// the catch, and logoUrl, favoriteCount and likeList keep their defaults.
        	String pArray = in.readString();
        	if (pArray != null)
        		this.photoArray = new JSONArray(pArray);
        	
        	this.logoUrl = in.readString();
        	
        	this.favoriteCount = in.readInt();
        	in.readStringList(likeList);
    	}
    	catch (JSONException e)
    	{
    		e.printStackTrace();
    	}
    }
    
    public Spot(Spot spot)
    {
    	// The lists the source spot does not hand over, such as photoTask, start empty.
    	initializeData();
    	// The setters store the source's own references, so the copy and the source share their
    	// photos, owners, check-in lists and maps; comments and likeList are shared the same way.
    	// photoArray, logoUrl and locality are not copied, so the copy's totalPhotos counts the
    	// shared photos list.
    	this.setSpotID(spot.getSpotID());
    	this.setName(spot.getName());
    	this.setRating(spot.getRating());
    	this.setOtherInfo(spot.getOtherInfo());
    	this.setPhotos(spot.getPhotos());
    	this.setSpotType(spot.getSpotKind());
    	this.setSportCategory(spot.getSportCategory());
    	this.setLocation(spot.getLatitude(), spot.getLongitude());
    	this.setDistance(spot.getDistance());
    	this.setLogo(spot.getLogo());
    	this.setOptionalDetail(spot.getOptionalDetail());
    	this.setFavorite(spot.isFavorite());
    	this.setCreatedBy(spot.getCreatedBy());
    	this.setCreatedByUserID(spot.getCreatedByUserID());
    	this.setOwners(spot.getOwners());
    	this.setUserRating(spot.getUserRating());
    	this.setRecentCheckIns(spot.getRecentCheckIns());
    	this.setTopCheckIns(spot.getTopCheckIns());
    	this.setCanCheckIn(spot.isCanCheckIn());
    	this.setCheckInCount(spot.getCheckInCount());
    	this.setCheckInFail(spot.getCheckInFail());
    	this.setCreatedDate(spot.getCreatedDate());
    	// Assigned directly because these flags have no setters.
    	this.isEditable = spot.isEditable();
    	this.isDeletable = spot.isDeletable();
    	this.comments = spot.getComments();
    	this.likeList = spot.likeList;
    	this.setFavoriteCount(spot.getFavoriteCount());
    	
    	// The subclass copies its own attributes last, once the shared ones are in place.
    	this.initOptionalAttributesWithSpot(spot);
    }
    
    public Spot (String jsonString)
    {
    	// Null-valued keys are removed first, so no branch of the parser sees a JSON null; for
    	// example {"name":null,"id":"7"} is parsed as {"id":"7"}.
    	String s = filterNULLfromJSON(jsonString);
    	
    	try {
			// JSON is assigned again inside jsonStringInitialization. When s is "", both parses
			// fail, and only the collections and sourceJSON get set.
			JSON = new JSONObject (s);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	// Must come before parsing, which writes into userRating, optionalDetail and likeList.
    	initializeData();
    	jsonStringInitialization(s);
    }

    /** Removes all top-level keys with null values; returns "" if the string is not a JSON object. */
    public static String filterNULLfromJSON(String jsonString)
    {
    	String ret = "";
    	
    	try {
            final JSONObject obj = new JSONObject(jsonString);
            // Keys are gathered in a first pass and removed in a second, so obj is never modified
            // while its key iterator is running.
            final Vector<String> nullKeys = new Vector<String>();
            for (final Iterator<String> keys=obj.keys(); keys.hasNext();) {
                final String key = keys.next();
                if (obj.isNull(key)) {
                    nullKeys.add(key);
                }
            }
            for (int i=0; i<nullKeys.size(); i++) {
                obj.remove(nullKeys.elementAt(i));
            }
            ret = obj.toString();
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    	
    	// Returns "" on a parse failure, which the String constructor then also fails to parse as
    	// an object.
    	return ret;
	}
    public String getLogoUrl() {
		return logoUrl;
	}

	public String getSpotID()
    {
    	return spotID;
    }
    
        public void setSpotID(String spotID)
        {
            this.spotID = spotID;
        }

        public double getRating()
        {
            return rating;
        }

        public void setRating(double rating)
        {
            this.rating = rating;
        }

    	public String getOtherInfo()
    	{
    		return otherInfo;
    	}
    	
    	public void setOtherInfo(String otherInfo)
    	{
    		this.otherInfo = otherInfo;
    	}
    	
	public ArrayList<SpotPhoto> getPhotos()
	{
		return photos;
	}
	
	public ArrayList<JSONObject> getComments()
	{
		return comments;
	}

    public void setPhotos(ArrayList<SpotPhoto> photos)
    {
    	this.photos = photos;
    }
    
    public HashMap<String, String> getUserRating()
    {
    	return userRating;
    }
    
    public void setUserRating(HashMap<String, String> userRating)
    {
    	this.userRating = userRating;
    }
    
    public ArrayList<SpotCheckInData> getRecentCheckIns()
    {
    	return recentCheckIns;
    }
    
    public void setRecentCheckIns(ArrayList<SpotCheckInData> recentCheckIns)
    {
    	this.recentCheckIns = recentCheckIns;
    }
    
    public ArrayList<SpotTopCheckInData> getTopCheckIns()
    {
    	return topCheckIns;
    }
    
    public void setTopCheckIns(ArrayList<SpotTopCheckInData> topCheckIns)
    {
    	this.topCheckIns = topCheckIns;
    }
    
    abstract public String getSpotTypeString();
    abstract public Drawable getSpotPinDrawable();
    abstract public Drawable getSpotCreatePinDrawable();
    abstract public ArrayList<SpotInformationSection> getSpotInformationSections(android.content.Context context);
    abstract public ArrayList<SpotInformationSection> getSpotEditSections(android.content.Context context);
    abstract public void processEditData(ArrayList<SpotInformationSection> arrayList, SpotInformationRatingView ratingView);
    abstract public void parseOptionalDetail(HashMap<String, String> optionalDetail);
    abstract public void addOptionalDetail(JSONObject json);
    abstract public void initOptionalAttributesWithSpot(Spot spot);
    abstract public Drawable getSpotSelectedPinDrawable();
    abstract public int getSpotIconDrawable();
	
    public SpotType getSpotKind()
    {
    	return spotType;
    }
    
    public void setSpotType(SpotType spotType)
    {
    	this.spotType = spotType;
    }

    public SportCategory getSportCategory()
    {
    	return sportCategory;
    }
    
    public void setSportCategory(SportCategory sportCategory)
    {
    	this.sportCategory = sportCategory;
    }

    public double getDistance()
    {
    	return distance;
    }
    
    public void setDistance(double distance)
    {
    	this.distance = distance;
    }
    
    public Bitmap getLogo()
    {
    	return logo;
    }
    
    public void setLogo(Bitmap logo)
    {
    	this.logo = logo;
    }
    
    public HashMap<String, String> getOptionalDetail()
    {
    	return optionalDetail;
    }
    
    public void setOptionalDetail(HashMap<String, String> optionalDetail)
    {
    	this.optionalDetail = optionalDetail;
    }
    
    public boolean isFavorite()
    {
    	return isFavorite;
    }
    
    public void setFavorite(boolean isFavorite)
    {
    	this.isFavorite = isFavorite;
    }
    
    public String getCreatedBy()
    {
    	return createdBy;
    }
    
    public void setCreatedBy(String createdBy)
    {
    	this.createdBy = createdBy;
    }
    
    public String getCreatedByUserID()
    {
    	return createdByUserID;
    }
    
    public void setCreatedByUserID(String createdByUserID)
    {
    	this.createdByUserID = createdByUserID;
    }
    
    public ArrayList<String> getOwners()
    {
    	return owners;
    }
    
    public void setOwners(ArrayList<String> owners)
    {
    	this.owners = owners;
    }
    
    public boolean isCanCheckIn()
    {
    	return canCheckIn;
    }
    
    public void setCanCheckIn(boolean canCheckIn)
    {
    	this.canCheckIn = canCheckIn;
    }
    
    public boolean isAlreadyCheckedIn()
    {
    	// True only when checkInFail, once trimmed, equals checkin_duplicate ignoring case; for
    	// example " CHECKIN_DUPLICATE " counts, while null or any other failure reason does not.
    	return (checkInFail != null && !checkInFail.trim().equals("") && checkInFail.trim().equalsIgnoreCase("checkin_duplicate"));
    }
    
    public int getCheckInCount()
    {
    	return checkInCount;
    }
    
    public void setCheckInCount(int checkInCount)
    {
    	this.checkInCount = checkInCount;
    }
    
    public String getCheckInFail()
    {
    	return checkInFail;
    }
    
    public void setCheckInFail(String checkInFail)
    {
    	this.checkInFail = checkInFail;
    }
    
    public Date getCreatedDate()
    {
    	return createdDate;
    }
    
    public void setCreatedDate(Date createdDate)
    {
    	this.createdDate = createdDate;
    }
    
    public boolean isEditable()
    {
    	return isEditable;
    }
    
    public boolean isDeletable()
    {
    	return isDeletable;
    }
    
    public void setSpotPhotoEventListener(SpotPhotoEventListener listener)
    {
    	this.spotPhotoListener = listener;
    }
    
    public void setSpotCheckInListener(SpotCheckInEventListener spotCheckInListener)
    {
    	this.spotCheckInListener = spotCheckInListener;
    }
    
    public String getWhoLikeThis()
	{
    	// Works on a copy, so the "You" entry never enters likeList itself.
    	ArrayList<String> tempLike = new ArrayList<String>(likeList);
    	
    	if (isFavorite)
    		tempLike.add(0, "You");
    	String whoLikeThis = SpotDiggerFunctions.arrayToCommaSeparateString(tempLike);
    	
    	// Likes not covered by the named users. Example: likeList holds two names, isFavorite is
    	// true and favoriteCount is 5, so otherCount = 5 - 2 - 1 = 2 and the text ends " + 2
    	// others". A count of 1 gives "other", and 0 or less adds nothing.
    	int otherCount = favoriteCount - likeList.size() - (isFavorite ? 1 : 0);
    	
    	// The pattern groups thousands using the default locale's separator, so 1234 prints as
    	// 1,234 in an English locale.
    	DecimalFormat format = new DecimalFormat("#,##0");
    	
    	String s = otherCount > 0
    			? String.format(" + %s %s", format.format(otherCount), otherCount == 1 ? "other" : "others")
    			: "";
    	
		// trim removes the leading space that the first stored name carries.
		return String.format("%s%s", whoLikeThis.trim(), s);
	}
    
    public void setWhoLikeThis(JSONArray whoLikeThisArray)
    {
		try
		{
			// The list is cleared first, so each call replaces the previous names instead of
			// adding to them.
			likeList.clear();
			
			for (int i = 0; i < whoLikeThisArray.length(); i++)
			{
				JSONObject likeObject = whoLikeThisArray.getJSONObject(i);
				
				// Entries without user_name are skipped. A malformed entry throws, which ends the
				// loop and keeps only the names read before it.
				if (likeObject.has("user_name"))
				{
					final String userName = likeObject.getString("user_name");
					// For example "jANE doe" is stored as " Jane Doe", with the leading space that
					// getWhoLikeThis relies on when joining.
					likeList.add(" " + WordUtils.capitalizeFully(userName));
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
    }
    
    public int getFavoriteCount()
	{
		return favoriteCount;
	}

	public void setFavoriteCount(int favoriteCount)
	{
		this.favoriteCount = favoriteCount;
	}
	
	//Private Methods
    private void initializeData()
    {
    	// Gives each collection a fresh empty instance. comments is not created here, and the
    	// download code later pads photos, owners and photoTask.
    	this.photos = new ArrayList<SpotPhoto>();
    	this.owners = new ArrayList<String>();
    	this.photoTask = new ArrayList<Boolean>();

    	this.userRating = new HashMap<String, String>();

    	this.recentCheckIns = new ArrayList<SpotCheckInData>();
    	this.topCheckIns = new ArrayList<SpotTopCheckInData>();

    	this.optionalDetail = new HashMap<String, String>();
    	
    	this.likeList = new ArrayList<String>();
    }
    
    /**
     * Dispatches every top-level key to exactly one branch of the else-if chain. Each branch is
     * chosen when SpotDiggerFunctions.CheckForKeyAndValueInDictionary accepts the current key for
     * that field name, and keys no branch takes go to optionalDetail.
     */
    private void jsonStringInitialization(String jsonString) 
    {
    	try
    	{
    		sourceJSON = jsonString;
    		final JSONObject data = new JSONObject(jsonString);
    		JSON = data;
    		
    		try {
    			// getString throws when locality is missing, which leaves it null; a null locality
    			// can later put the spot in the locality queue.
    			this.locality = data.getString("locality");
    		} catch (Exception e) {
    			this.locality = null;
    		}
    		
    		// Latitude and longitude are only collected here, because the location is applied
    		// once, after every key has been seen.
    		boolean isHasLat = false;
    		boolean isHasLong = false;
    		double lat = 0;
    		double lon = 0;
    		
    		final Iterator<String> dataIter = data.keys();
    		while (dataIter.hasNext())
    		{
                String key = dataIter.next();
                if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(data, key, "id"))
                {
                	setSpotID(data.getString(key));
                }
                else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(data, key, "name"))
                {
                	setName(data.getString(key));
                }
                else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(data, key, "rating"))
                {
                	setRating(data.getDouble(key));
                }
                else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(data, key, "other_info"))
                {
                	setOtherInfo(data.getString(key));
                }
                else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(data, key, "photos"))
                {
                	// Photos themselves are fetched later by downloadPhotos()
                	this.photoArray = data.getJSONArray(key);
                }
                
                else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(data, key, "logo_url"))
                {
                	logoUrl = data.getString(key);
                }
                else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(data, key, "spot_kind"))
                {
                	setSpotKindByString(data.getString(key));
                }
                else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(data, key, "spot_category"))
                {
                	setSportCategoryByString(data.getString(key));
                }
                else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(data, key, "latitude"))
                {
                	isHasLat = true;
                	lat = data.getDouble(key);
                }
                else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(data, key, "longitude"))
                {
                	isHasLong = true;
                	lon = data.getDouble(key);
                }
                else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(data, key, "distance"))
                {
                	setDistance(data.getDouble(key));
                }
                else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(data, key, "is_favorite"))
                {
                	// The value may arrive as a string or as a boolean, so it goes through
                	// GetBoolValueFromResponse instead of getBoolean.
                	isFavorite = SpotDiggerFunctions.GetBoolValueFromResponse(data.get(key));
                }
                else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(data, key, "user_name"))
                {
                	setCreatedBy(data.getString(key));
                }
                else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(data, key, "user_id"))
                {
                	setCreatedByUserID(data.getString(key));
                }
                else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(data, key, "ratings"))
                {
                	// Each array element must be an object, and its pairs are merged into
                	// userRating. When the same key appears in two elements, the later one wins.
                	JSONArray userRatingArray = data.getJSONArray(key);
                	for (int i = 0; i < userRatingArray.length(); i++)
                	{
                		JSONObject dict = userRatingArray.getJSONObject(i);
                		final Iterator<String> dictIter = dict.keys();
                		
                		while (dictIter.hasNext())
                		{
                            String ukey = dictIter.next();
                            userRating.put(ukey, dict.getString(ukey));
                		}
                	}
                }
                else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(data, key, "latest_comments"))
                {
                	final JSONArray commentArray = data.getJSONArray(key);
                	// Each time the key is seen, a new list replaces any earlier one; elements
                	// that are not objects are skipped without notice.
                	this.comments = new ArrayList<JSONObject> ();
                	for (int i = 0; i < commentArray.length(); i++){
	                	try {
	                		this.comments.add(commentArray.getJSONObject(i));
						} catch (Exception e) {
						}
                	}
                }
                else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(data, key, "can_checkin"))
                {
                	// String forms such as "true" go through GetBoolValueFromResponse, and
                	// anything else goes through getBoolean, whose JSONException on a non-boolean
                	// ends the whole parse.
                	if (data.get(key) instanceof String)
                		setCanCheckIn(SpotDiggerFunctions.GetBoolValueFromResponse(data.get(key))); 
					else
						setCanCheckIn(data.getBoolean(key)); 
                }
                else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(data, key, "checkin_count"))
                {
                	setCheckInCount(data.getInt(key));
                }
                else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(data, key, "checkin_fail"))
                {
                	setCheckInFail(data.getString(key));
                }
                else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(data, key, "created_at"))
                {
                	setCreatedDate(SpotDiggerFunctions.getDateFromString(data.getString(key)));
                }
                else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(data, key, "editable"))
                {
                	if (data.get(key) instanceof String)
                		isEditable = SpotDiggerFunctions.GetBoolValueFromResponse(data.get(key));	
                	else
                		isEditable = data.getBoolean(key);
                }
                else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(data, key, "deletable"))
                {
	            	if (data.get(key) instanceof String)
	            		isDeletable = SpotDiggerFunctions.GetBoolValueFromResponse(data.get(key));
	            	else
	            		isDeletable = data.getBoolean(key);
                }
                else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(data, key, "favorite_recent_users"))
    			{
    				// The value is read as text and parsed again, so both a real array and its
    				// string form are accepted.
    				JSONArray whoLikeThisArray = new JSONArray(data.getString(key));
    				setWhoLikeThis(whoLikeThisArray);
    			}
                else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(data, key, "favorite_by_count"))
    			{
                	setFavoriteCount(data.getInt(key));
    			}
                else
                {
                	// Leftover values are stored with getString, so numbers and nested arrays are
                	// kept as their JSON text.
                	this.optionalDetail.put(key, data.getString(key));
                }
            }
            
			// Both coordinates are needed. Example: a spot with only latitude gets the location
			// (NaN, NaN).
			if (isHasLat && isHasLong)
				setLocation(lat, lon);
			else
				setLocation(Double.NaN, Double.NaN);
            
            // Spots with no locality from the server are queued only while the application's
            // localitySearchSpammer flag is on.
            if (this.locality == null && SpotDiggerApplication.localitySearchSpammer) {
	            try {
	            	HelperFunctions.addToLocalityQueue(this);
				} catch (InterruptedException e) {
					e.printStackTrace();}
            }
            
			// The subclass reads its own keys only after the loop, so it sees every leftover key
			// at once.
			parseOptionalDetail(this.optionalDetail);
        }
        catch(JSONException e)
        {
        	// A JSONException from any key lands here, so the remaining keys, the location and
        	// parseOptionalDetail are all skipped.
        	e.printStackTrace();
        }
    }
    
    public int totalPhotos()
	{
		// photoArray wins over photos. Example: a parsed spot with 3 photo entries reports 3 even
		// before any photo has downloaded; a spot without photoArray reports photos.size().
		int c = 0;
		
    	if (this.photoArray != null)
    	{
			c = this.photoArray.length();
    	}
		else if (this.photos != null)
		{
			c = this.photos.size();
		}
    	
    	return c; 
	}
	
	public JSONArray getPhotosJSON()
	{
		return this.photoArray;
	}
	
	public boolean isHasLogo()
	{
		return (logoUrl != null);
	}
	
	/**
	 * Fetches on the calling thread. The listener hears only when a bitmap was obtained, and a
	 * failed fetch leaves the logo unchanged.
	 */
	public void downloadLogo()
	{
		if (logoUrl != null) {doDownloadLogo();}
 	}
	
	private void doDownloadLogo()
	{
		Bitmap image = SpotDiggerFunctions.getBitmapFromURL(logoUrl);

		if (image != null)
		{
			setLogo(image);
			if (this.spotPhotoListener != null) {this.spotPhotoListener.onDownloadLogoFinish();}
		}
	}
	
	public void downloadPhotos()
	{
		if (this.photoArray != null)
		{
			// Appends one null or false entry per photoArray item to photos, photoTask and owners.
			// Example: with 3 entries and an empty photos list, each list grows to 3. Equal sizes
			// mean the padding was already done.
			if (photos.size() != this.photoArray.length())
			{
				for (int i = 0; i < this.photoArray.length(); i++)
				{
					photos.add(null);
					photoTask.add(false);
					owners.add(null);
				}
			}
			
			doDownloadPhotos();
		}
	}
	
	private void doDownloadPhotos()
	{
		// Each index takes one of three paths: an empty slot with no task gets a new task; a
		// filled slot is reported to the listener at once; an empty slot whose task is running is
		// left alone.
		for (int cnt = 0; cnt < this.photoArray.length(); cnt++)
		{
			final int count = cnt;

			if (photos.get(count) == null && !photoTask.get(count))
			{
				downloadPhotoAsync = new AsyncTask<Void, Void, Void>()
				{
					private int currentIndex;
					private SpotPhoto photo;
					
					@Override
					protected Void doInBackground(Void... params)
					{
						try
						{
							// Only the starting guess; inside the lock the index is searched
							// again, in case an earlier photo was removed meanwhile.
							currentIndex = count;
							JSONObject photoData = photoArray.getJSONObject(currentIndex);
							String photoID = photoData.getString("id");
							String photoURL = photoData.getString("mobile_url");
							String uploadedUserID = null;
							String uploadedUserName = null;
							
							// Uploader details are read before the slot is filled, so they are
							// ready for the photo object afterwards.
							if (photoData.has("user_id") && photoData.get("user_id") != null)
								uploadedUserID = photoData.getString("user_id");
							if (photoData.has("user_name") && photoData.get("user_name") != null)
								uploadedUserName = photoData.getString("user_name");
							
							photo = new SpotPhoto (photoID, photoURL);
							
							if (photo != null)
							{
								// The slot is filled from the background thread. The listener
								// hears of it in onPostExecute on the UI thread. A photo removed
								// meanwhile shifts the lists, so the slot is found again by this
								// photo's entry, under the lock that removePhotoAtIndex holds.
								synchronized (Spot.this)
								{
									currentIndex = -1;
									// Matching by identity works because removePhotoAtIndex copies
									// the same JSONObject instances into its new array. A photo no
									// longer present leaves currentIndex at -1.
									for (int i = 0; i < photoArray.length(); i++)
										if (photoArray.opt(i) == photoData)
											currentIndex = i;
									if (currentIndex >= 0)
										photos.set(currentIndex, photo);
									
									// push the uploader's ID to the owner list
									if (currentIndex >= 0 && photoData.has("user_id") && photoData.get("user_id") != null)
										owners.set(currentIndex, photoData.getString("user_id"));
								}
								// These optional attributes are set on the photo after it is
								// already in the list.
								if (photoData.has("mobile_hq_url"))
								{
									final String fullscreenUrl = photoData.getString("mobile_hq_url");
									photo.setFullscreenUrl(fullscreenUrl);
								}
								
								if (uploadedUserID != null)
									photo.setUploadUserID(uploadedUserID);
								
								if (uploadedUserName != null)
									photo.setUploadUserName(uploadedUserName);
								
								if (photoData.has("deletable"))
								{
									if (photoData.get("deletable") instanceof String)
										photo.setDeletable(SpotDiggerFunctions.GetBoolValueFromResponse(photoData.get("deletable")));
									else
										photo.setDeletable(photoData.getBoolean("deletable"));
								}
							}
						}
						catch (JSONException e)
						{
							// A JSON error leaves the slot null while photoTask stays true, so
							// later calls neither start a new task nor report this photo.
							e.printStackTrace();
						}
						return null;
					}
					
					@Override
					protected void onPostExecute (Void result)
						{
						// A photo removed while it downloaded has no slot to report.
						if (spotPhotoListener != null && currentIndex >= 0)
							{
							spotPhotoListener.onDownloadPhotosFinish(currentIndex, photo);
						   }
					  
					  super.onPostExecute(result);
						}
					};	
					
				downloadPhotoAsync.execute();
				// Marked on the calling thread right after execute, which stops the next
				// downloadPhotos call from starting a duplicate task.
				photoTask.set(count, true);
			}
			else if (photos.get(count) != null)
			{
				// Already filled slots are replayed, so calling downloadPhotos again reports every
				// finished photo to the current listener.
				if (spotPhotoListener != null)
					spotPhotoListener.onDownloadPhotosFinish(count, photos.get(count));
			}
		}
	}
	
	public void cancelDownloadPhoto()
	{
		// Only the last started task is cancelled; earlier tasks keep running.
		if (downloadPhotoAsync != null && !downloadPhotoAsync.isCancelled())
			downloadPhotoAsync.cancel(true);
	}
	
	public AsyncTask<Void, Void, Void> downloadLogo(final SpotLogoEventListener listener, final int targetSize)
	{
		// Returns a task that has not been started, or null when there is no logo URL, so the
		// caller has to execute it. The listener is called even when decoding failed, with a null
		// bitmap.
		AsyncTask<Void, Void, Void> returnTask = null;
		
		if (logoUrl != null)
		{
			returnTask = new AsyncTask<Void, Void, Void>()
			{
				private Bitmap photo;
				
				@Override
				protected Void doInBackground(Void... params)
				{
					try
					{
						photo = SpotDiggerFunctions.decodeSampledBitmapFromURL(logoUrl, targetSize);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result)
				{
					if (listener != null) {listener.onDownloadLogoFinish(getSpotID(), photo);}
				}
			};
		}
		
		return returnTask;
	}
	
	public void doDownloadCheckInData(Activity activity)
	{
		// Nothing happens without a check-in listener.
		if (this.spotCheckInListener != null)
		{
			// Served from the cache when it matches the current count. Example: checkInCount is 4
			// and 4 items are cached, so the callback fires at once with no request.
			if (allCheckInData != null && allCheckInData.size() == getCheckInCount())
			{
				this.spotCheckInListener.onCheckInDataDownloadFinished(allCheckInData);
			}
			else
			{
				// Cancels any earlier request, so only the newest one reports back.
				if (checkInRequest != null)
					checkInRequest.CancelRequest();
				
				SpotDiggerRequestListener listener = new SpotDiggerRequestListener()
				{
					public void onRequestFinish(SpotDiggerRequestResult result)
					{
						if (result.GetStatus() == 200)
						{
							// Reads the checkInRequest field when the callback runs, which is the
							// request built below.
							allCheckInData = checkInRequest.createSpotCheckInArrayFromSpotCheckInArrayData(result.GetData());
							spotCheckInListener.onCheckInDataDownloadFinished(allCheckInData);
						}
						else
						{
							spotCheckInListener.onCheckInDataDownloadFailed();
						}
					}

					// The remaining callbacks do nothing, so only onRequestFinish reaches
					// spotCheckInListener; a status other than 200 is reported as a failure.
					public void doInBackground(SpotDiggerRequestResult result) 
					{

					}

					public void onAuthenticationNeeded(Activity activity) 
					{

					}
					
					public void onConnectionTimeout(Activity activity) 
					{

					}
					
					public void onNoInternetOrLocation(Activity activity) 
					{

					}

					public void onBackendErrorCode500(Activity activity) 
					{

					}

					public void onClientErrorCode422(Activity activity) 
					{

					}
					
					public void onClientUpdateNeeded(Activity activity) 
					{

					}
				};
				
				SpotDiggerAsyncParam asyncParam = new SpotDiggerAsyncParam(activity, listener, null);
				
				checkInRequest = new SpotDiggerRequest(activity);
				checkInRequest.setSpotDiggerAsyncParam(asyncParam);
				checkInRequest.getSpotCheckInDataByID(this.getSpotID());
			}
		}
	}
	
	public void cancelDownloadCheckInData()
	{
		if (checkInRequest != null)
			checkInRequest.CancelRequest();
	}
	
	public String ToJson(Context context)
	{
		String jsonString = null;
		
		try
		{
			// Builds {"auth_token": ..., "spot": {...}}, with latitude and longitude nested under
			// location. A JSONException makes the method return null.
			JSONObject obj = new JSONObject();
			obj.put("spot_kind", getSpotKindString());
			obj.put("spot_category", getSportCategoryString());
			obj.put("name", getName());
			
			JSONObject location = new JSONObject();
			location.put("latitude", getLatitude());
			location.put("longitude", getLongitude());
			obj.put("location", location);
			
			obj.put("rating", getRating());
			// org.json's put with a null value removes the key, so a null otherInfo is left out of
			// the output.
			obj.put("other_info", getOtherInfo());
			
			addOptionalDetail(obj);
			
			JSONObject authObject = new JSONObject();
			authObject.put("auth_token", FBUtility.getFacebookAuthToken(context));			
			authObject.put("spot", obj);
			
			jsonString = authObject.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return jsonString;
	}
	
	public JSONObject ToCreateSpotJson()
	{
		JSONObject obj = null;
		
		try
		{
			// Same spot object as ToJson but without the auth wrapper, and with locality added;
			// null fields such as a missing locality are omitted by put.
			obj = new JSONObject();
			obj.put("spot_kind", getSpotKindString());
			obj.put("spot_category", getSportCategoryString());
			obj.put("name", getName());
			
			JSONObject location = new JSONObject();
			location.put("latitude", getLatitude());
			location.put("longitude", getLongitude());
			obj.put("location", location);
			
			obj.put("rating", getRating());
			obj.put("other_info", getOtherInfo());
			obj.put("locality", locality);
			
			addOptionalDetail(obj);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			obj = null;
		}
		
		return obj;
	}
	
	public String setIDByCreateResult(SpotDiggerRequestResult result)
	{
		String returnID = null;
		
		// Only a 200 response is read. Its body must be an object with an id, which becomes this
		// spot's ID; otherwise the result is null and the ID is unchanged.
		if (result.GetStatus() == 200)
		{
			try
			{
				JSONObject jobject = new JSONObject(result.GetData());
				setSpotID(jobject.getString("id"));
				returnID = getSpotID();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		return returnID;
	}
	
	public String getSpotKindString()
	{
		// The kind string depends on both the type and the category.
		return SpotType.toString(getSpotKind(), getSportCategory());
	}
	
	public String getSportCategoryString()
	{
		return SportCategory.toString(getSportCategory());
	}
	
	public void setSpotKindByString(String spotKindString)
	{
		// A null string leaves the current type unchanged.
		if (spotKindString != null)
			setSpotType(SpotType.fromString(spotKindString));
	}
	
	public void setSportCategoryByString(String spotCategoryString)
	{
		if(spotCategoryString != null)
			setSportCategory(SportCategory.fromString(spotCategoryString));
	}
	
	public ArrayList<Bitmap> getBitmapPhotos()
	{
		// Unfilled slots are skipped, so an index here does not match the same index in photos.
		ArrayList<Bitmap> returnArray = new ArrayList<Bitmap>();
		
		for (SpotPhoto spotPhoto : photos)
		{
			if (spotPhoto != null && spotPhoto.getPhoto() != null)
				returnArray.add(spotPhoto.getPhoto());
		}
		
		return returnArray;
	}
	
	/**
	 * Removes the same index from owners, photos and photoArray together, so that the index
	 * alignment between them holds. Synchronized with the download tasks that fill those slots.
	 */
	public synchronized void removePhotoAtIndex(int index)
	{
		try
		{
			// An index outside owners throws IndexOutOfBoundsException, which the JSONException
			// catch does not handle.
			owners.remove(index);
			photos.remove(index);
			// The rebuilt array holds the same JSONObject instances, which the download tasks find
			// again by identity.
			JSONArray tempArray = new JSONArray();
			for (int i = 0; i < photoArray.length(); i++)
			{
				if (i != index)
					tempArray.put(photoArray.getJSONObject(i));
			}
			
			photoArray = tempArray;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public String getWhoUploadPhoto(Bitmap photo)
	{
		String uploadUserName = null;
		
		for (SpotPhoto spotPhoto : photos)
		{
			// Matches by bitmap reference, not by content. Falls back to the spot's creator when
			// the photo has no uploader name, and returns null when nothing matches.
			if (spotPhoto != null && spotPhoto.getPhoto() == photo)
			{
				if (spotPhoto.getUploadUserName() != null)
					uploadUserName = spotPhoto.getUploadUserName();
				else if (getCreatedBy() != null)
					uploadUserName = getCreatedBy();
				
				break;
			}
		}
		
		return uploadUserName;
	}
	
	/** A spot counts as new for 14 days after it was created. */
	public boolean isSpotNew()
	{
		boolean spotNew = false;
		
		if (createdDate != null)
		{
			Date currentDate = Calendar.getInstance().getTime();
			long diffInMS = currentDate.getTime() - createdDate.getTime();
			// Whole days are found by integer division, which rounds down. Example: 36 hours gives
			// 2160 minutes, 36 hours and 1 day. A creation date in the future gives a negative
			// difference, which also counts as new.
			int minsDiff = (int) (diffInMS / (60.0 * 1000));
			int hoursDiff = minsDiff / 60;
			int daysDiff = hoursDiff / 24;
			if (daysDiff < SpotDiggerApplication.NEW_LIMIT_DAY)
				spotNew = true;
		}
		
		return spotNew;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Field order must match the Parcel constructor exactly. createdDate.getTime() needs a
		// date to be set, which the default constructor and the copy of a dated spot provide.
		super.writeToParcel(dest, flags);
		
		dest.writeString(spotID);
		dest.writeDouble(rating);
		dest.writeString(otherInfo);
		dest.writeMap(userRating);
		dest.writeTypedList(this.recentCheckIns);
		dest.writeTypedList(this.topCheckIns);
		
		dest.writeInt(SpotType.toInteger(spotType));
		dest.writeInt(SportCategory.toInteger(sportCategory));
		dest.writeDouble(distance);
		// The logo bitmap is written with writeValue and read back with readValue under Bitmap's
		// class loader.
		dest.writeValue(logo);
		dest.writeMap(optionalDetail);
		dest.writeValue(isFavorite);
		dest.writeString(createdBy);
		dest.writeString(createdByUserID);
		dest.writeStringList(owners);
		dest.writeValue(canCheckIn);
		dest.writeInt(checkInCount);
		dest.writeString(checkInFail);
		dest.writeLong(createdDate.getTime());
		dest.writeValue(isEditable);
		dest.writeValue(isDeletable);
		
		// Always written so the reader stays aligned; null when there are no photos
		dest.writeString(photoArray != null ? photoArray.toString() : null);
		
		dest.writeString(logoUrl);
		
		dest.writeInt(favoriteCount);
		dest.writeStringList(likeList);
	}
	
	public HashMap<String, String> getFlurryMap()
	{
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("spotid", getSpotID());
		// Any category other than SPOT_SKATE, including null, is recorded as snow.
		map.put("type", getSportCategory() == SportCategory.SPOT_SKATE ? "skate" : "snow");
		
		return map;
	}
	
	public String getLocality() 
	{
		return locality;
	}

	public void setLocality(String locality) 
	{
		this.locality = locality;
	}
}
