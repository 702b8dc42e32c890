/*
 * A single position with elevation, a time string, a type label that defaults to TRKPT, and a
 * path. Every constructor and setter that takes coordinates clamps them through setLatLon, and a
 * null string argument keeps the field's current value. Helpers turn the position into a mapsforge
 * LatLong or a fixed-format text pair.
 */
package tw.fenvitia.balawu.toolbox;

import org.mapsforge.core.model.LatLong;

import java.util.Locale;

public class GpxPoint {
	public double lat = 0;
	public double lon = 0;
	public double ele = 0;
	public String time = "";

	public String type = "TRKPT";
	public String path = "";
	/**
	 * GpxTrack.rdp sets this to true on interior points that lie within tolerance of a simplified
	 * segment. The point stays in the list.
	 */
	public boolean isPassEle = false;

	public GpxPoint() {

	}

	public GpxPoint(double mLat, double mLon) {
		setLatLon( mLat, mLon);
		ele = 0;
	}

	public GpxPoint(double mLat, double mLon, double mEle, String mTime) {
		setLatLon(mLat, mLon);
		ele = mEle;
		setTime(mTime);
	}

	public GpxPoint(double mLat, double mLon, double mEle, String mTime,
					String _type,
					String _path) {
		setLatLon(mLat, mLon);
		ele = mEle;
		setTime(mTime);
		if (_type != null)
			type = _type;
		if (_path != null)
			path = _path;
	}

	public void setValue(double mLat, double mLon, double mEle, String mTime) {
		setLatLon(mLat, mLon);
		ele = mEle;
		setTime(mTime);
	}

	/**
	 * Clamps instead of wrapping: longitude 190 becomes 180, not -170, and latitude -95 becomes
	 * -90.
	 */
	public void setLatLon(double mLat, double mLon) {
		lat = Math.max(-90, mLat);
		lat = Math.min(90, lat);
		lon = Math.max(-180, mLon);
		lon = Math.min(180, lon);
	}

	public void setTime(String mTime) {
		if (mTime != null)
			time = mTime;
	}

	public LatLong getLatLong() {
		return new LatLong(lat, lon);
	}

	public String getStringLatLong() {
		// Six decimals with a dot as decimal mark, e.g. "24.250000,121.500000".
		return String.format(Locale.US, "%.6f,%.6f", lat, lon);
	}

}
