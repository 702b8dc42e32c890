/*
 * Thin wrappers over org.json getters that throw JSONException when a key is missing or its value
 * cannot be converted, plus a date formatter.
 */
package tw.fenvitia.balawu.toolbox;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONtool {

	static final String DATE_FORMAT_NORMAL = "yyyy-MM-dd HH:mm:ss";

	public JSONObject getObject(String key, JSONObject jsonObject) throws JSONException {
		return jsonObject.getJSONObject(key);
	}

	public String getString(String key, JSONObject jsonObject) throws JSONException {
		return jsonObject.getString(key);
	}

	public float getFloat(String key, JSONObject jsonObject) throws JSONException {
		// Reads the value as a double and narrows it, so any precision beyond float is lost.
		return (float) jsonObject.getDouble(key);
	}

	public int getInt(String key, JSONObject jsonObject) throws JSONException {
		return jsonObject.getInt(key);
	}

	/**
	 * A null date gives an empty string. Otherwise SimpleDateFormat uses the default locale and
	 * time zone.
	 */
	public String Date2String(Date date) {
		if (date == null)
			return "";
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NORMAL);
		return sdf.format(date);
	}
}
