/*
 * Parses weather JSON responses into public fields that callers read after a parse call.
 * getWeatherCurrent fills current conditions, getWeatherOnecall fills current conditions plus
 * newline-joined hourly and daily text lists, and getWeatherForecast builds the 3-hour list. Each
 * list line comes from getOneTime, which shares lastMMDD across the calls of one loop to insert a
 * date header whenever the day changes; each loop clears lastMMDD first. Timestamps are seconds,
 * turned into Dates and formatted with SimpleDateFormat's default time zone.
 */
package tw.fenvitia.balawu.toolbox;

import android.graphics.Bitmap;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Weather {

    public double lat, lon;
    /**
     * Stored as the response gives it; the date strings in this class use SimpleDateFormat's
     * default time zone instead.
     */
    public int timeZone;
    /**
     * Unix times in seconds; they are multiplied by 1000L, a long, before building a Date, since
     * e.g. 1,700,000,000 × 1000 exceeds the int range.
     */
    public int curDay, curSunrise, curSunset;
    public String strSunrise="", strSunSet="";
    public String curDesc="", curIcon="";
    public float curTemp, tempMin, tempMax;
    public int curHumidity, curPressure, curVisibility;
    /**
     * Rain in mm over the last hour; 0 when the response has no rain object.
     */
    public float cur1hRain=0;
    public Bitmap bmpCurIcon;

    public float curUvi;

    /**
     * Newline-joined text lists: hourly and daily are built by getWeatherOnecall, 3-hour by
     * getWeatherForecast.
     */
    public String lstHour="", lstDaily="", lst3Hour="";

    /**
     * getOneTime slices characters 5–10 and 11–16 of text built from this pattern, so changing it
     * shifts those slices.
     */
    static final String DATE_FORMAT_NORMAL = "yyyy-MM-dd HH:mm:ss";

    /**
     * Indexed by Date.getDay(), 0 for Sunday through 6 for Saturday.
     */
    String[] lstWeekDay = {
            "日", "一", "二", "三", "四", "五", "六"
    };

    /**
     * Month/day of the entry last written by getOneTime; each list loop clears it so its first
     * entry gets a date header.
     */
    String lastMMDD="";
    @Override
    public String toString() {
        String strOut=String.format("{lat=%.5f, lon=%.5f},{sunrise=%d,sunset=%d},{sunrise=%s,sunset=%s}", lat, lon, curSunrise, curSunset, strSunrise, strSunSet) +
                String.format(",{desciption=%s, icon=%s}", curDesc, curIcon)
                ;

        return strOut;
    }


    /**
     * Fields are assigned in order, so on a JSONException those set before the failing key keep
     * their new values; the exception is rethrown to the caller.
     */
    public void getWeatherCurrent(String strResult) throws JSONException {
        try {
            JSONObject rootObj = new JSONObject(strResult);

            timeZone = getInt("timezone", rootObj);

            JSONObject prjObj=getObject("coord", rootObj);
            lat = getFloat("lat", prjObj);
            lon = getFloat("lon", prjObj);

            curDay = getInt("dt", rootObj);

            prjObj=getObject("sys", rootObj);
            curSunrise = getInt("sunrise", prjObj);
            curSunset = getInt("sunset", prjObj);
            Date dateSunrise = new Date(1000L * curSunrise);
            strSunrise = Date2String(dateSunrise);
            Date dateSunset = new Date(1000L * curSunset);
            strSunSet = Date2String(dateSunset);

            JSONArray dayArray=rootObj.getJSONArray("weather");
            prjObj = dayArray.getJSONObject(0);
            curDesc = getString("description", prjObj);
            curIcon = getString("icon", prjObj);

            prjObj = getObject("main", rootObj);
            curTemp = getFloat("temp", prjObj);
            tempMin = getFloat("temp_min", prjObj);
            tempMax = getFloat("temp_max", prjObj);
            curHumidity = getInt("humidity", prjObj);
            curPressure = getInt("pressure", prjObj);

            curVisibility = getInt("visibility", rootObj);

            // optString returns an empty string for an absent key, so a non-empty result means a
            // rain entry exists.
            if (rootObj.optString("rain") != null && rootObj.optString("rain").length()>0) {
                cur1hRain = getFloat("1h", rootObj.getJSONObject("rain"));
            }
            else
                cur1hRain = 0;
        }
        catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Reads the current block first, then the hourly and daily arrays; a JSONException is rethrown
     * after the fields before it were set.
     */
    public void getWeatherOnecall(String strResult) throws JSONException {
        try {
            JSONObject rootObj = new JSONObject(strResult);

            timeZone = getInt("timezone_offset", rootObj);

            lat = getFloat("lat", rootObj);
            lon = getFloat("lon", rootObj);

            JSONObject prjObj = getObject("current", rootObj);
            curDay = getInt("dt", prjObj);
            curTemp = getFloat("temp", prjObj);
            // Without a sunrise key a placeholder string is stored and curSunrise keeps its
            // previous value.
            if (prjObj.optString("sunrise") != null && prjObj.optString("sunrise").length()>0) {
                curSunrise = getInt("sunrise", prjObj);
                Date dateSunrise = new Date(1000L * curSunrise);
                // Dashes become slashes, so "yyyy-MM-dd HH:mm:ss" text becomes "yyyy/MM/dd
                // HH:mm:ss".
                strSunrise = Date2String(dateSunrise).replace("-", "/");
            }
            else
                strSunrise = "0000/00/00 00:00:00";

            if (prjObj.optString("sunset") != null && prjObj.optString("sunset").length()>0) {
                curSunset = getInt("sunset", prjObj);
                Date dateSunset = new Date(1000L * curSunset);
                strSunSet = Date2String(dateSunset).replace("-", "/");
            }
            else
                strSunSet = "0000/00/00 00:00:00";

            curUvi = getFloat("uvi", prjObj);
            curVisibility = getInt("visibility", prjObj);
            curHumidity = getInt("humidity", prjObj);
            curPressure = getInt("pressure", prjObj);
            JSONArray weatherArray=prjObj.getJSONArray("weather");
            JSONObject weatherObj = weatherArray.getJSONObject(0);
            curIcon = getString("icon", weatherObj);
            curDesc = getString("description", weatherObj);

            if (prjObj.optString("rain") != null && prjObj.optString("rain").length()>0) {
                cur1hRain = getFloat("1h", prjObj.getJSONObject("rain"));
            }
            else
                cur1hRain = 0;

            JSONArray hourlyArray=rootObj.getJSONArray("hourly");
            lstHour="";
            lastMMDD="";
            for (int i=0; i<hourlyArray.length(); i++) {
                JSONObject itemObj = hourlyArray.getJSONObject(i);

                lstHour += getOneTime(itemObj, "HOUR");
                // A newline goes only between entries, none after the last.
                if (i < hourlyArray.length()-1) lstHour += "\n";
            }

            JSONArray dailyArray=rootObj.getJSONArray("daily");
            lstDaily="";
            lastMMDD="";
            for (int i=0; i<dailyArray.length(); i++) {
                JSONObject itemObj = dailyArray.getJSONObject(i);

                lstDaily += getOneTime(itemObj, "DAY");
                if (i<dailyArray.length()-1) lstDaily += "\n";
            }

        }
        catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Only lst3Hour and lastMMDD change here; the current-condition fields are left as they were.
     */
    public void getWeatherForecast(String strResult) throws JSONException {
        try {
            JSONObject rootObj = new JSONObject(strResult);

            JSONArray dailyArray=rootObj.getJSONArray("list");
            lst3Hour="";
            lastMMDD="";
            for (int i=0; i<dailyArray.length(); i++) {
                JSONObject itemObj = dailyArray.getJSONObject(i);

                lst3Hour+=getOneTime(itemObj, "3HOUR");
                if (i<dailyArray.length()-1) lst3Hour += "\n";
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * kind is "HOUR", "3HOUR" or anything else, which is treated as daily; hourly and 3-hour lines
     * get a date header when their month/day differs from lastMMDD, then lastMMDD is updated.
     */
    private String getOneTime(JSONObject itemObj, String kind) throws JSONException {
        String strOut="";

        JSONObject prjObj = itemObj;

        Date dateDaily = new Date(1000L * getInt("dt", prjObj));
        String strDaily=Date2String(dateDaily).replace("-", "/");
        // For text shaped "yyyy/MM/dd HH:mm:ss", substring(5, 10) is "MM/dd" and substring(11, 16)
        // is "HH:mm".
        String mmdd = strDaily.substring(5, 10);
        String hhmm = "";
        float daily_temp=0;
        float daily_tempMin=0, daily_tempMax=0;

        if (kind.equals("HOUR")) {
            hhmm = strDaily.substring(11, 16);
            daily_temp = getFloat("temp", prjObj);
        }
        else if (kind.equals("3HOUR")) {
            hhmm = strDaily.substring(11, 16);
            JSONObject mainObj = prjObj.getJSONObject("main");
            daily_temp = getFloat("temp", mainObj);
        }
        else {
            // Daily lines show the month/day where the other kinds show the time.
            hhmm = strDaily.substring(5, 10);
            JSONObject tempObj = prjObj.getJSONObject("temp");
            daily_tempMin = getFloat("min", tempObj);
            daily_tempMax = getFloat("max", tempObj);
        }

        JSONArray arrayObj=prjObj.getJSONArray("weather");
        JSONObject weatherObj = arrayObj.getJSONObject(0);
        String daily_icon = getString("icon", weatherObj);
        String daily_desc = getString("description", weatherObj);

        if (kind.equals("HOUR")) {
            float daily_rain = 0;
            // Hourly rain is the "1h" entry of a rain object, 3-hour rain the "3h" entry, while
            // the daily "rain" key holds the amount directly.
            if (prjObj.optString("rain") != null && prjObj.optString("rain").length() > 0) {
                daily_rain = getFloat("1h", prjObj.getJSONObject("rain"));
            }

            String str2 = "";
            // A header is added for the first entry and whenever the day changes, e.g. entries at
            // 23:00 and then 00:00 of the next day put a header before the second.
            if (lastMMDD.length() == 0 || !mmdd.equals(lastMMDD)) {
                str2 = String.format("==== %s(%s) ====\n", mmdd, lstWeekDay[dateDaily.getDay()]);
            }

            // %.0f rounds the temperature to whole degrees; the rain amount is appended with one
            // decimal only when it is positive.
            if (daily_rain > 0)
                strOut = str2 + String.format("%s %.0fºC %s(%.1fmm)", hhmm, daily_temp, daily_desc, daily_rain);
            else
                strOut = str2 + String.format("%s %.0fºC %s", hhmm, daily_temp, daily_desc);
        }
        else if (kind.equals("3HOUR")) {
            float daily_rain = 0;
            if (prjObj.optString("rain") != null && prjObj.optString("rain").length() > 0) {
                daily_rain = getFloat("3h", prjObj.getJSONObject("rain"));
            }

            String str2 = "";
            if (lastMMDD.length() == 0 || !mmdd.equals(lastMMDD)) {
                str2 = String.format("==== %s(%s) ====\n", mmdd, lstWeekDay[dateDaily.getDay()]);
            }

            if (daily_rain > 0)
                strOut = str2 + String.format("%s %.0fºC %s(%.1fmm)", hhmm, daily_temp, daily_desc, daily_rain);
            else
                strOut = str2 + String.format("%s %.0fºC %s", hhmm, daily_temp, daily_desc);
        }
        else {
            float daily_rain = 0;
            if (prjObj.optString("rain") != null && prjObj.optString("rain").length() > 0) {
                daily_rain = getFloat("rain", prjObj);
            }

            String str2 = hhmm;

            if (daily_rain>0)
                strOut = String.format("%s(%s) %.0fºC~%.0fºC %s(%.1fmm)", str2, lstWeekDay[dateDaily.getDay()], daily_tempMin, daily_tempMax, daily_desc, daily_rain);
            else
                strOut = String.format("%s(%s) %.0fºC~%.0fºC  %s", str2, lstWeekDay[dateDaily.getDay()], daily_tempMin, daily_tempMax, daily_desc);
        }

        // Updated for every kind, including the daily lines, which do not read it.
        lastMMDD=mmdd;

        return strOut;
    }

    private static JSONObject getObject(String tagName, JSONObject jObj) throws JSONException {
        return jObj.getJSONObject(tagName);
    }

    private static String getString(String tagName, JSONObject jObj) throws JSONException {
        return jObj.getString(tagName);
    }

    private static float getFloat(String tagName, JSONObject jObj) throws JSONException {
        // The double from JSON is narrowed to float.
        return (float) jObj.getDouble(tagName);
    }

    private static int getInt(String tagName, JSONObject jObj) throws JSONException {
        return jObj.getInt(tagName);
    }

    private String Date2String(Date date) {
        if (date == null) return "";

        // A new formatter is created on each call, so no formatter instance is shared between
        // calls.
        SimpleDateFormat dtformat = new SimpleDateFormat( DATE_FORMAT_NORMAL );
        return dtformat.format(date);
    }

}
