/*
 * Holds one position fix with its quality data (DOPs, satellite counts, fix and status strings),
 * gives a great-circle distance to another fix, and passes between Android components as a
 * Parcelable. Speed is stored in km/h, converted from the knots given to SetSpeed. The default
 * constructor sets out-of-range coordinates and DOPs of 9999, so an unfilled object is not
 * mistaken for a real fix. writeToParcel and the Parcel constructor must keep the same field
 * order, because a Parcel is read back in sequence with no field names.
 */
package com.garneria.trackingcore.messaging;

import android.os.Parcel;
import android.os.Parcelable;

public class Location implements Parcelable {
	private float altitude;
	private float course;
	private float hdop;
	private double latitude;
	private double longitude;
	/**
	 * Held in km/h: SetSpeed converts its knot input, and GetSpeed returns the stored value as is.
	 */
	private float speed;
	private String timeStamp;
	private float vdop;
	private short satsInFix;
	private String fixQuality;
	private String fixSelection;
	private String fixType;
	private float pdop;
	private String status;
	private String mode;
	private String magneticVariation;
	private short satsInView;
	/**
	 * Set only through SetRealTimeStamp, the copy constructor or a parcel; the default constructor
	 * leaves it at 0, and toString leaves it out.
	 */
	private long realTimeStamp;
	private boolean valid;

	public float GetCourse() {
		return this.course;
	}

	public void SetCourse(float course) {
		this.course = course;
	}

	/**
	 * Divides the stored km/h by 3.6; for example 18.52 km/h gives about 5.14 m/s.
	 */
	public float GetSpeedMS() {
		// converts km/h to meters/second
		return speed * 1000 / 3600;
	}

	public float GetSpeed() {
		return this.speed;
	}

	public void SetSpeed(float speed) {
		// Multiplies by 1.852 to turn knots into km/h, so SetSpeed(10) stores 18.52 and GetSpeed
		// later returns 18.52, not 10.
		this.speed = 1.852f * speed;
	}

	public String GetTimeStamp() {
		return timeStamp;
	}

	public void SetTimeStamp(String time) {
		timeStamp = time;
	}

	public long GetRealTimeStamp() {
		return realTimeStamp;
	}

	public void SetRealTimeStamp(long date) {
		realTimeStamp = date;
	}

	public double GetLatitude() {
		return this.latitude;
	}

	public void SetLatitude(double lat) {
		this.latitude = lat;
	}

	public double GetLongitude() {
		return this.longitude;
	}

	public void SetLongitude(double lon) {
		this.longitude = lon;
	}

	public float GetAltitude() {
		return this.altitude;
	}

	public void SetAltitude(float alt) {
		this.altitude = alt;
	}

	public float GetHDOP() {
		return this.hdop;
	}

	public void SetHDOP(float hdop) {
		this.hdop = hdop;
	}

	public float GetVDOP() {
		return this.vdop;
	}

	public void SetVDOP(float vdop) {
		this.vdop = vdop;
	}

	public short GetSatsInFix() {
		return this.satsInFix;
	}

	public void SetSatsInFix(short fix) {
		this.satsInFix = fix;
	}

	public String GetFixQuality() {
		return this.fixQuality;
	}

	public void SetFixQuality(String quality) {
		this.fixQuality = quality;
	}

	public String GetFixSelection() {
		return this.fixSelection;
	}

	public void SetFixSelection(String selection) {
		this.fixSelection = selection;
	}

	public String GetFixType() {
		return this.fixType;
	}

	public void SetFixType(String type) {
		this.fixType = type;
	}

	public float GetPDOP() {
		return this.pdop;
	}

	public void SetPDOP(float pdop) {
		this.pdop = pdop;
	}

	public String GetStatus() {
		return this.status;
	}

	public void SetStatus(String stat) {
		this.status = stat;
	}

	public String GetMode() {
		return this.mode;
	}

	public void SetMode(String mode) {
		this.mode = mode;
	}

	public String GetMagneticVariation() {
		return this.magneticVariation;
	}

	public void SetMagneticVariation(String variation) {
		this.magneticVariation = variation;
	}

	public short GetSatsInView() {
		return this.satsInView;
	}

	public void SetSatsInView(short count) {
		this.satsInView = count;
	}

	public boolean GetValid() {
		return this.valid;
	}

	public void SetValid(boolean valid) {
		this.valid = valid;
	}

	/**
	 * Reads only the latitude and longitude of both fixes, so altitude makes no difference; pos
	 * must not be null because its fields are read directly.
	 */
	public double DistanceFrom(Location pos) {
		// great-circle distance (spherical law of cosines), in meters

		double lat1 = this.latitude;
		double lon1 = this.longitude;
		double lat2 = pos.latitude;
		double lon2 = pos.longitude;
		double theta = lon1 - lon2;

		double dist;

		// This is the cosine of the central angle between the points, with theta as the longitude
		// difference. Rounding can take it just above 1 for equal points, which acos can't take.
		dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2))
				+ Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2))
				* Math.cos(deg2rad(theta));
		dist = Math.acos(Math.min(dist, 1));
		// Turns the central angle into degrees. At 60 nautical miles per degree and 1.1515 statute
		// miles per nautical mile, the next line gives statute miles.
		dist = rad2deg(dist);
		// One degree of arc therefore comes to 60 × 1.1515 × 1.609344 × 1000 ≈ 111,189 m after the
		// conversion below.
		dist = dist * 60 * 1.1515;

		// miles-> kilometer => 1 mile = 1.609344 km

		return (dist * (1.609344)) * 1000; // meters
	}

	private double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	private double rad2deg(double rad) {
		return (rad / Math.PI * 180.0);
	}

	/**
	 * Latitude 91 and longitude 181 lie outside ±90 and ±180, and the DOPs start at 9999 rather
	 * than 0. Empty strings keep the String getters from returning null, and realTimeStamp stays
	 * 0.
	 */
	public Location() {
		altitude = 0;
		course = 0;
		hdop = 9999;
		latitude = 91;
		longitude = 181;
		speed = 0;
		timeStamp = "";
		vdop = 9999;
		satsInFix = 0;
		fixQuality = "";
		fixSelection = "";
		fixType = "";
		pdop = 9999;
		status = "";
		mode = "";
		magneticVariation = "";
		satsInView = 0;
		valid = false;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. The shorts arrive as ints and
	 * are narrowed back, and any nonzero int gives valid = true.
	 */
	public Location(Parcel source) {
		course = source.readFloat();
		speed = source.readFloat();
		altitude = source.readFloat();
		hdop = source.readFloat();
		vdop = source.readFloat();
		pdop = source.readFloat();
		latitude = source.readDouble();
		longitude = source.readDouble();
		timeStamp = source.readString();
		fixQuality = source.readString();
		fixSelection = source.readString();
		fixType = source.readString();
		status = source.readString();
		mode = source.readString();
		magneticVariation = source.readString();
		realTimeStamp = source.readLong();
		satsInFix = (short) source.readInt();
		satsInView = (short) source.readInt();
		valid = source.readInt() != 0;
	}

	/**
	 * Copies every field one by one, including realTimeStamp; the String fields refer to the same
	 * immutable String objects.
	 */
	public Location(Location orig) {
		altitude = orig.altitude;
		course = orig.course;
		hdop = orig.hdop;
		latitude = orig.latitude;
		longitude = orig.longitude;
		speed = orig.speed;
		timeStamp = orig.timeStamp;
		vdop = orig.vdop;
		satsInFix = orig.satsInFix;
		fixQuality = orig.fixQuality;
		fixSelection = orig.fixSelection;
		fixType = orig.fixType;
		pdop = orig.pdop;
		status = orig.status;
		mode = orig.mode;
		magneticVariation = orig.magneticVariation;
		satsInView = orig.satsInView;
		realTimeStamp = orig.realTimeStamp;
		valid = orig.valid;
	}

	/**
	 * Starts with Object's default class@hash text, then adds one CRLF and tab-indented line per
	 * field; realTimeStamp is not printed.
	 */
	public String toString() {
		return super.toString() + "\r\n\tTime(Local): " + timeStamp
				+ "\r\n\tValid: " + valid + "\r\n\tLat: " + latitude
				+ "\r\n\tLon: " + longitude + "\r\n\tSpd: " + speed
				+ "\r\n\tHdg: " + course + "\r\n\tAlt: " + altitude
				+ "\r\n\tHDOP: " + hdop + "\r\n\tVDOP: " + vdop
				+ "\r\n\tSats In Fix: " + satsInFix + "\r\n\tSats In View: "
				+ satsInView + "\r\n\tFix Quality: " + fixQuality
				+ "\r\n\tFix Selection: " + fixSelection + "\r\n\tFix Type: "
				+ fixType + "\r\n\tPDOP: " + pdop + "\r\n\tStatus: " + status
				+ "\r\n\tMode: " + mode + "\r\n\tMagnetic Variation: "
				+ magneticVariation;
	}

	/** Parcelable methods **/
	public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
		// The Android framework calls this through the static CREATOR field to rebuild a Location,
		// which it does with the Parcel constructor.
		public Location createFromParcel(Parcel in) {
			return new Location(in);
		}

		// Only allocates the array; its slots stay null.
		public Location[] newArray(int size) {
			return new Location[size];
		}
	};

	/**
	 * 0 reports that the written contents hold no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the floats, doubles and strings, then the long, then the shorts widened to ints and
	 * valid as 1 or 0. The Parcel constructor must mirror any change here, and flags is not used.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(course);
		dest.writeFloat(speed);
		dest.writeFloat(altitude);
		dest.writeFloat(hdop);
		dest.writeFloat(vdop);
		dest.writeFloat(pdop);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(timeStamp);
		dest.writeString(fixQuality);
		dest.writeString(fixSelection);
		dest.writeString(fixType);
		dest.writeString(status);
		dest.writeString(mode);
		dest.writeString(magneticVariation);
		dest.writeLong(realTimeStamp);
		dest.writeInt(satsInFix);
		dest.writeInt(satsInView);
		dest.writeInt(valid ? 1 : 0);
	}

}
