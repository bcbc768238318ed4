/*
 * One location fix as the app stores and uploads it: the fields copied from an Android Location
 * plus a row id, a sent flag and the method that produced it. json builds the upload payload. The
 * Parcel constructor and writeToParcel pass the object between components, and BY_TIME orders
 * fixes chronologically.
 */
package gr.ixnonia.android.brevetgps;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationDB implements Parcelable {
    /**
     * Stays 0 unless set elsewhere; neither the Location constructor nor json touches it.
     */
    long id;
    double latitude;
    double longitude;
    double accuracy;
    double altitude;
    float bearing;
    float speed;
    String provider;
    /**
     * Milliseconds since the epoch, as Location.getTime reports it.
     */
    long time;
    boolean transmitted;
    String method;

    public LocationDB() {}

    /**
     * accuracy arrives as a float and is widened to double.
     */
    public LocationDB(Location location, String method, boolean transmitted) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.accuracy = location.getAccuracy();
        this.altitude = location.getAltitude();
        this.bearing = location.getBearing();
        this.speed = location.getSpeed();
        this.provider = location.getProvider();
        this.time = location.getTime();
        this.method = method;
        this.transmitted = transmitted;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later value.
     */
    protected LocationDB(Parcel in) {
        id = in.readLong();
        latitude = in.readDouble();
        longitude = in.readDouble();
        accuracy = in.readDouble();
        altitude = in.readDouble();
        bearing = in.readFloat();
        speed = in.readFloat();
        provider = in.readString();
        time = in.readLong();
        // The boolean travels as a single byte: 1 for true, 0 for false.
        transmitted = in.readByte() != 0;
        method = in.readString();
    }

    /**
     * Leaves out id and transmitted, so the payload carries only the fix and its method.
     */
    public JSONObject json() throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("latitude", this.latitude);
        jObj.put("longitude", this.longitude);
        jObj.put("accuracy", this.accuracy);
        jObj.put("altitude", this.altitude);
        jObj.put("bearing", this.bearing);
        jObj.put("speed", this.speed);
        jObj.put("provider", this.provider);
        jObj.put("time", this.time);
        jObj.put("method", this.method);
        return jObj;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(accuracy);
        dest.writeDouble(altitude);
        dest.writeFloat(bearing);
        dest.writeFloat(speed);
        dest.writeString(provider);
        dest.writeLong(time);
        dest.writeByte((byte) (transmitted ? 1 : 0));
        dest.writeString(method);
    }

    public static final Parcelable.Creator<LocationDB> CREATOR = new Parcelable.Creator<LocationDB>() {
        @Override
        public LocationDB createFromParcel(Parcel in) {
            return new LocationDB(in);
        }

        @Override
        public LocationDB[] newArray(int size) {
            return new LocationDB[size];
        }
    };

    /**
     * Sorts by ascending time. Long.compare avoids the overflow that a subtraction cast to int
     * could hit. Example: times 1000 and 2000 give a negative result, so the 1000 fix sorts first.
     */
    public static final Comparator<LocationDB> BY_TIME = new Comparator<LocationDB>() {
        @Override
        public int compare(LocationDB a, LocationDB b) {
            return Long.compare(a.time, b.time);
        }
    };

}
