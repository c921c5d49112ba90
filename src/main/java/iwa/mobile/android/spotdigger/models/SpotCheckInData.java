/*
 * Builds one check-in record either from a server JSON object or from a Parcel, and writes it back
 * to a Parcel so it can pass between Android components. The JSON constructor copies the keys it
 * recognises into fields. It also turns the creation time into a ready-made relative label, so the
 * label reflects the clock at parse time and is not recomputed later. The Parcel constructor and
 * writeToParcel must keep the same field order, and CREATOR routes unparcelling through that
 * constructor.
 */
package iwa.mobile.android.spotdigger.models;

import android.os.Parcel;
import android.os.Parcelable;

import iwa.mobile.android.spotdigger.Functions.SpotDiggerFunctions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SpotCheckInData implements Parcelable {
    private String userID;
    private String userName;
    private String comment;
    private java.util.Date createdDate;
    /**
     * Display text computed once from createdDate in the JSON constructor; setCreatedDate does not
     * update it.
     */
    private String timePastString;
    /**
     * Raw picture URL as received; callers read it through getUserPictureFullUrl, which rewrites
     * it to https.
     */
    private String  facebookPicUrl = null;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either side alone
     * shifts every later value. The date travels as epoch milliseconds.
     */
    public SpotCheckInData(Parcel parcel) {
        this.userID = parcel.readString();
        this.userName = parcel.readString();
        this.comment = parcel.readString();
        this.createdDate = new java.util.Date(parcel.readLong());
        this.timePastString = parcel.readString();
        this.facebookPicUrl = parcel.readString();
    }

    /**
     * Keys are matched case-insensitively and unknown keys are ignored. A JSONException ends the
     * loop, leaving the fields read so far set and the rest at their defaults. The exception is
     * only printed, so the object is still created.
     */
    public SpotCheckInData(JSONObject object) {
        try {
            Iterator<String> dataIter = object.keys();

            while (dataIter.hasNext()) {
                String key = dataIter.next();

                if (key.equalsIgnoreCase("user_id")) {
                    if (object.get(key) != null) {
                        this.setUserID(object.getString(key));
                    }
                }
                else if (key.equalsIgnoreCase("user_name")) {
                    if (object.get(key) != null) {
                        this.setUserName(object.getString(key));
                    }
                }
                else if (key.equalsIgnoreCase("facebook_picture_url")) {
                    if (object.get(key) != null) {
                        this.facebookPicUrl =  object.getString(key);
                    }
                }
                else if (key.equalsIgnoreCase("comment")) {
                    if (object.get(key) != null) {
                        this.setComment(object.getString(key));
                    }
                }
                else if (key.equalsIgnoreCase("created_at")) {
                    if (object.get(key) != null) {
                        java.util.Date checkInDate;
                        String dateString = object.getString(key);
                        checkInDate = SpotDiggerFunctions.getDateFromString(dateString);
                        this.setCreatedDate(checkInDate);

                        checkInDate = this.getCreatedDate();

                        // Elapsed whole minutes are the milliseconds between now and the check-in
                        // divided by 60,000 and truncated by intValue; hours and days are then
                        // integer divisions of that. Example: 1,500 minutes gives 25 hours and 1
                        // day, so the label is Yesterday; 150 minutes gives 2 hours and the label
                        // 2 hours ago.
                        Double diffInMin = ((Calendar.getInstance().getTime().getTime() - checkInDate.getTime()) / (60 * 1000.0));
                        int minuteDiff = diffInMin.intValue();
                        int hourDiff = minuteDiff / 60;
                        int dayDiff = hourDiff / 24;

                        // More than one full day shows the locale's short date instead of an
                        // elapsed count; for example 3,000 minutes is 50 hours, which is 2 days.
                        if (dayDiff > 1) {
                            DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
                            this.timePastString = String.format("%s", df.format(checkInDate));
                        } else if (dayDiff == 1) {
                            this.timePastString = "Yesterday";
                        } else if (hourDiff >= 1) {
                            if (hourDiff == 1) {
                                this.timePastString = String.format("An hour ago");
                            } else {
                                this.timePastString = String.format("%d hours ago", hourDiff);
                            }
                        } else if (minuteDiff > 0) {
                            this.timePastString = String.format("%d minutes ago", minuteDiff);
                        } else {
                            this.timePastString = "Less than a minute ago";
                        }
                    }
                }
            }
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

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public java.util.Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(java.util.Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getTimePastString() {
        return timePastString;
    }

    public void setTimePastString(String timePastString) {
        this.timePastString = timePastString;
    }

    // START DEFINE PARCEABLE METHODS
    public static final Parcelable.Creator<SpotCheckInData> CREATOR
            = new Parcelable.Creator<SpotCheckInData>() {
        // CREATOR is the static field Android looks up to rebuild instances; createFromParcel
        // delegates to the Parcel constructor.
        public SpotCheckInData createFromParcel(Parcel in) {
            return new SpotCheckInData(in);
        }

        public SpotCheckInData[] newArray(int size) {
            return new SpotCheckInData[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * Field order here defines the Parcel format read by the Parcel constructor. createdDate is
     * written as its millisecond time, so it must be set before parcelling.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userID);
        dest.writeString(this.userName);
        dest.writeString(this.comment);
        dest.writeLong(this.createdDate.getTime());
        dest.writeString(this.timePastString);
        dest.writeString(this.facebookPicUrl);
    }
    // END DEFINE PARCEABLE METHODS
}
