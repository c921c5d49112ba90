/*
 * Holds one activity-feed entry (a spot created or updated, a photo added or a check-in), built
 * from a server JSON object or from a Parcel. The JSON constructor copies recognised keys into
 * fields and derives a compact elapsed-time label. Only after all keys are read does it build a
 * colored event label from the spot name, target and change. writeToParcel and the Parcel
 * constructor must share one field order. The JSON source, photo URL, time label and event label
 * are not part of that format, so they are absent on an unparcelled copy.
 */
package iwa.mobile.android.spotdigger.models;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import iwa.mobile.android.spotdigger.Functions.SpotDiggerFunctions;

import java.util.Calendar;
import java.util.Iterator;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotFeedData implements Parcelable {
    private String userID;
    private String spotID;
    private String photoID;
    /**
     * Stays 0.0 when the JSON has no latitude key; the same holds for longitude.
     */
    private double latitude;
    private double longitude;
    private String userName;
    private String spotName;
    /**
     * Parsed by SportCategory.fromString from JSON and parcelled as an int code through its
     * toInteger and fromInteger.
     */
    private SportCategory spotCategory;
    private SpotType spotKind;
    /**
     * Raw spot_type text, separate from spotKind, which holds the parsed spot_kind value.
     */
    private String spotType;
    private java.util.Date time;
    /**
     * Compact label such as 5h, computed once in the JSON constructor against the current clock.
     */
    private String timePastString;
    /**
     * A target of spot, photo or checkin selects the event label; any other value gives an empty
     * one.
     */
    private String target;
    /**
     * Compared case-insensitively with create in generateEventSpannable; any other value on a spot
     * target means Updated.
     */
    private String change;
    private String photoURL;
    /**
     * The exact JSON the entry was built from. Only getDebug reads it here, and it stays null
     * after unparcelling.
     */
    public JSONObject dataJSON;
    private String  facebookPicUrl = null;

    /**
     * Colored event label built by generateEventSpannable; null when the spot name is blank.
     */
    private Spannable eventSpannable = null;

    /**
     * Reads in the order writeToParcel writes. The two enums come back through their integer
     * codes, so the code mapping in SportCategory and SpotType must match on both ends.
     */
    public SpotFeedData(Parcel parcel) {
        this.userID = parcel.readString();
        this.spotID = parcel.readString();
        this.photoID = parcel.readString();
        this.facebookPicUrl = parcel.readString();
        this.latitude = parcel.readDouble();
        this.longitude = parcel.readDouble();
        this.userName = parcel.readString();
        this.spotName = parcel.readString();
        this.spotCategory = SportCategory.fromInteger(parcel.readInt());
        this.spotKind = SpotType.fromInteger(parcel.readInt());
        this.spotType = parcel.readString();
        // readValue returns Object, so the cast restores the Date written by writeValue.
        this.time = (java.util.Date) parcel.readValue(java.util.Date.class.getClassLoader());
        this.target = parcel.readString();
        this.change = parcel.readString();
    }

    /**
     * Keys match case-insensitively and unknown ones are ignored. A JSONException, for instance
     * from a latitude that is not a number, ends the loop and also skips generateEventSpannable,
     * so getEvent returns null. The exception is only printed.
     */
    public SpotFeedData(JSONObject object) {
        this.dataJSON = object;

        try {
            Iterator<String> dataIter = object.keys();

            while (dataIter.hasNext()) {
                String key = dataIter.next();

                if (key.equalsIgnoreCase("user_id")) {
                    if (object.get(key) != null) {
                        this.setUserID(object.getString(key));
                    }
                }
                else if (key.equalsIgnoreCase("spot_id")) {
                    if (object.get(key) != null) {
                        this.setSpotID(object.getString(key));
                    }
                }
                else if (key.equalsIgnoreCase("photo_id")) {
                    if (object.get(key) != null) {
                        this.setPhotoID(object.getString(key));
                    }
                }
                else if (key.equalsIgnoreCase("facebook_picture_url")) {
                    if (object.get(key) != null) {
                        this.facebookPicUrl =  object.getString(key);
                    }
                }
                else if (key.equalsIgnoreCase("latitude")) {
                    if (object.get(key) != null) {
                        this.setLatitude(object.getDouble(key));
                    }
                }
                else if (key.equalsIgnoreCase("longitude")) {
                    if (object.get(key) != null) {
                        this.setLongitude(object.getDouble(key));
                    }
                }
                else if (key.equalsIgnoreCase("user_name")) {
                    if (object.get(key) != null) {
                        this.setUserName(object.getString(key));
                    }
                }
                else if (key.equalsIgnoreCase("spot_name")) {
                    if (object.get(key) != null) {
                        this.setSpotName(object.getString(key));
                    }
                }
                else if (key.equalsIgnoreCase("spot_category")) {
                    if (object.get(key) != null) {
                        this.setSpotCategory(SportCategory.fromString(object.getString(key)));
                    }
                }
                else if (key.equalsIgnoreCase("spot_kind")) {
                    if (object.get(key) != null) {
                        this.setSpotKind(SpotType.fromString(object.getString(key)));
                    }
                }
                else if (key.equalsIgnoreCase("spot_type")) {
                    if (object.get(key) != null) {
                        this.setSpotType(object.getString(key));
                    }
                }
                else if (key.equalsIgnoreCase("time")) {
                    if (object.get(key) != null) {
                        java.util.Date eventDate;
                        String dateString = object.getString(key);
                        eventDate = SpotDiggerFunctions.getDateFromString(dateString);
                        this.setTime(eventDate);

                        eventDate = this.getTime();

                        // Uses the same elapsed-minute arithmetic as check-ins: milliseconds
                        // become minutes, are truncated, then are integer-divided into hours and
                        // days. Example: 200 minutes gives 3 hours and 0 days, so the label is 3h;
                        // 4,400 minutes gives 73 hours and 3 days, so the label is 3d.
                        Double diffInMin = ((Calendar.getInstance().getTime().getTime() - eventDate.getTime()) / (60 * 1000.0));
                        int minuteDiff = diffInMin.intValue();
                        int hourDiff = minuteDiff / 60;
                        int dayDiff = hourDiff / 24;

                        if (dayDiff > 1) {
                            this.timePastString = dayDiff + "d";
                        } else if (dayDiff == 1) {
                            this.timePastString = "1d";
                        } else if (hourDiff >= 1) {
                            if (hourDiff == 1) {
                                this.timePastString = String.format("1h");
                            } else {
                                this.timePastString = String.format("%dh", hourDiff);
                            }
                        } else if (minuteDiff > 0) {
                            this.timePastString = String.format("%dmin", minuteDiff);
                        } else {
                            // Under one minute, or a time in the future, still reads 1min rather
                            // than zero.
                            this.timePastString = "1min";
                        }
                    }
                }
                else if (key.equalsIgnoreCase("target")) {
                    if (object.get(key) != null) {
                        this.setTarget(object.getString(key));
                    }
                }
                else if (key.equalsIgnoreCase("change")) {
                    if (object.get(key) != null) {
                        this.setChange(object.getString(key));
                    }
                }
                else if (key.equalsIgnoreCase("photo_url")) {
                    this.photoURL = object.getString(key);
                }
            }

            // Runs after the loop because the label depends on spot_name, target and change, which
            // can arrive in any key order.
            this.generateEventSpannable();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forces https by plain text replacement. A URL that is already https is returned unchanged,
     * and a missing one gives null.
     */
    public String getUserPictureFullUrl() {
        return this.facebookPicUrl != null ? this.facebookPicUrl.replace("http://", "https://") : null;
    }

    public String getTimePastString() {
        return timePastString;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getSpotID() {
        return spotID;
    }

    public void setSpotID(String spotID) {
        this.spotID = spotID;
    }

    public String getPhotoID() {
        return photoID;
    }

    public void setPhotoID(String photoID) {
        this.photoID = photoID;
    }

    /**
     * Set only from photo_url in JSON; not parcelled.
     */
    public String getPhotoURL() {
        return photoURL;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getSpotName() {
        return spotName;
    }

    public void setSpotName(String spotName) {
        this.spotName = spotName;
    }

    public SportCategory getSpotCategory() {
        return spotCategory;
    }

    public void setSpotCategory(SportCategory spotCategory) {
        this.spotCategory = spotCategory;
    }

    public SpotType getSpotKind() {
        return spotKind;
    }

    public void setSpotKind(SpotType spotKind) {
        this.spotKind = spotKind;
    }

    public String getSpotType() {
        return spotType;
    }

    public void setSpotType(String spotType) {
        this.spotType = spotType;
    }

    public java.util.Date getTime() {
        return time;
    }

    public void setTime(java.util.Date time) {
        this.time = time;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getChange() {
        return change;
    }

    public void setChange(String change) {
        this.change = change;
    }

    /**
     * Builds the event label from target and change, matching case-insensitively. A spot target
     * gives New Spot when change is create and Updated otherwise; photo gives New Photo, checkin
     * gives Checked in, and any other target ends with an empty label. The whole text is colored
     * because the description and the full string are the same.
     */
    private void generateEventSpannable() {
        // A missing or blank spot name yields no label at all, whatever the target.
        if (this.spotName == null || this.spotName.trim().equals("")) {
            this.eventSpannable = null;
        } else {
            WordUtils.capitalizeFully(this.spotName);
            String eventDescription = "";
            String eventFullString = "";

            if (this.spotType != null && !this.spotType.trim().equals("")) {
                String.format(", %s", this.spotType);
            }

            if ("spot".equalsIgnoreCase(this.target)) {
                if("create".equalsIgnoreCase(this.change)) {
                    eventDescription = "New Spot";
                    eventFullString = eventDescription;
                } else {
                    eventDescription = "Updated";
                    eventFullString = eventDescription;
                }
            } else if ("photo".equalsIgnoreCase(this.target)) {
                eventDescription = "New Photo";
                eventFullString = eventDescription;
            } else if ("checkin".equalsIgnoreCase(this.target)) {
                eventDescription = "Checked in";
                eventFullString = eventDescription;
            } else {
                this.eventSpannable = null;
            }

            this.eventSpannable = new SpannableString(eventFullString);
            // The span runs from 0 to the description's length with exclusive ends, so text
            // inserted at either boundary would not take the color.
            this.eventSpannable.setSpan(new ForegroundColorSpan(Color.rgb(118, 27, 64)), 0, eventDescription.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Null when the spot name was blank, when the entry came from a Parcel, or when parsing threw.
     */
    public Spannable getEvent() {
        return this.eventSpannable;
    }

    // START DEFINE PARCEABLE METHODS
    public static final Parcelable.Creator<SpotFeedData> CREATOR
            = new Parcelable.Creator<SpotFeedData>() {
        // Android looks up this static field to rebuild entries; createFromParcel delegates to the
        // Parcel constructor.
        public SpotFeedData createFromParcel(Parcel in) {
            return new SpotFeedData(in);
        }

        public SpotFeedData[] newArray(int size) {
            return new SpotFeedData[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * The order here is the Parcel format; the enums are written as integer codes.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userID);
        dest.writeString(this.spotID);
        dest.writeString(this.photoID);
        dest.writeString(this.facebookPicUrl);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.userName);
        dest.writeString(this.spotName);
        dest.writeInt(SportCategory.toInteger(this.spotCategory));
        dest.writeInt(SpotType.toInteger(this.spotKind));
        dest.writeString(this.spotType);
        // Written as a value, so an item without a time comes back without one.
        dest.writeValue(this.time);
        dest.writeString(this.target);
        dest.writeString(this.change);
    }
    // END DEFINE PARCEABLE METHODS

    public String getDebug()  {
        // After unparcelling, dataJSON is null, so this returns the fallback text.
        return (this.dataJSON != null) ? this.dataJSON.toString() : "data json is null";
    }
}
