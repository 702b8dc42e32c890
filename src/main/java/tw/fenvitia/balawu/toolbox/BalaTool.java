/*
 * Gathers the app's shared helpers into one instance class that each screen builds around a
 * Context. The helpers cover preferences, string and date parsing, WGS84 to Taiwan TWD97/TWD67
 * grid math, reading coordinates from pasted text, files and content Uris, bitmap and text
 * rendering, toasts and dialogs, intents to other screens and apps, GPX/KML DOM reading and marker
 * symbol lookup. Most methods stand alone. The shared state is mContext, which Android calls
 * resolve each time they run; WADI_PATH, the export root that iniWADI_PATH or setWADI_PATH may
 * replace; and the public datum fields, which the conversion methods fill and callers read
 * straight afterwards, so one instance must not run two conversions at the same time. Dates pass
 * between the stored UTC text and local display text through one lenient parser. Symbol lookups
 * accept either MyConstant's code list or its Chinese name list.
 */
package tw.fenvitia.balawu.toolbox;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.mapsforge.core.model.LatLong;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import tw.fenvitia.balawu.wadi.ChooseFile;
import tw.fenvitia.balawu.wadi.FileChooser;
import tw.fenvitia.balawu.wadi.Gnss;
import tw.fenvitia.balawu.wadi.GpsTran;
import tw.fenvitia.balawu.wadi.OpenWeather;
import tw.fenvitia.balawu.wadi.PictureViewer;
import tw.fenvitia.balawu.wadi.Poster;
import tw.fenvitia.balawu.wadi.R;
import tw.fenvitia.balawu.wadi.SunriseSunset;
import tw.fenvitia.balawu.wadi.TextEditor;
import tw.fenvitia.balawu.wadi.WebViewer;

/**
 * Every piece of instance state is a plain mutable field with no locking, so an instance that runs
 * conversions or changes WADI_PATH belongs to one thread at a time.
 */
public class BalaTool {
    // 0. context and public fields ------------------------------------------------------------
    // Most screens create this in a field initializer, before attachBaseContext: the constructors
    // only keep the context; preferences, resources and services are looked up at call time.
    public Context mContext;
    /**
     * An alias for ARGB_8888, the config that keeps an alpha channel; the drawing methods below
     * pass ARGB_8888 directly, so both name the same config.
     */
    public static final Bitmap.Config BITMAP_TRANSPARENT = Bitmap.Config.ARGB_8888;
    /**
     * Read once, when the instance is built, from the primary external storage; the default
     * WADI_PATH and the move target in moveFromSAF2ROOT are both built on it.
     */
    private final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * The default always ends with a separator, and getHillShadingPath and
     * saveBitmap2WadiIndicator append to it directly, so any replacement passed to setWADI_PATH
     * must end with a separator too.
     */
    public String WADI_PATH = ROOT + File.separator + "wadi" + File.separator;
    // datum results, read by the callers right after each conversion
    public double twd97X, twd97Y, twd67X, twd67Y, retLat, retLon;
    public HostnameVerifier hnv = HttpsURLConnection.getDefaultHostnameVerifier();
    /**
     * Built from the same context; isEmptyString, string2Double, isNumeric and checkLatLon(double,
     * double) all delegate to it, so their rules for null, blanks and ranges are the ones it
     * applies.
     */
    private final GeoCoderUtil geo;

    /**
     * Only stores the context and builds geo; preferences, resources and services are looked up
     * later, so the object may be built before the context is usable, as long as nothing is called
     * before then.
     */
    public BalaTool(Context context) {
        mContext = context;
        geo = new GeoCoderUtil(context);
    }

    /**
     * Leaves mContext null, so only the methods that never touch the context work; showMessage
     * only logs in that case.
     */
    public BalaTool() {
        this(null);
    }

    // 1. preferences (default SharedPreferences, written with commit) -------------------------
    private SharedPreferences prefs() {
        // Looked up on every call, so a context attached after construction is still used.
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public void saveCookies(String key, String value) {
        // Every saveCookies overload writes with commit, so the value is on disk when the call
        // returns; called on the main thread, that is disk I/O.
        prefs().edit().putString(key, value).commit();
    }

    public void saveCookies(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }

    public void saveCookies(String key, int value) {
        prefs().edit().putInt(key, value).commit();
    }

    public void saveCookies(String key, float value) {
        prefs().edit().putFloat(key, value).commit();
    }

    // stored as a float: every reader uses getFloat
    public void saveCookies(String key, double value) {
        // Float keeps about seven significant digits: a stored 121.123456789 reads back as about
        // 121.12346.
        prefs().edit().putFloat(key, (float) value).commit();
    }

    public String readCookies(String key, String def) {
        // SharedPreferences throws ClassCastException when the key holds a value of another type,
        // so a key must always be written with the same overload it is read with.
        return prefs().getString(key, def);
    }

    public int readCookies(String key, int def) {
        return prefs().getInt(key, def);
    }

    public void removeCookies(String key) {
        prefs().edit().remove(key).commit();
    }

    // Dashboard restores the end point only while SHOW_CURRENT_END_MARKER is true
    public void saveEndPosition(String name, double lat, double lon) {
        // All four keys go through one editor and one commit, so the name, the coordinates and the
        // flag are stored together.
        prefs().edit().putString("END_NAME", name)
                .putFloat("END_LAT", (float) lat)
                .putFloat("END_LON", (float) lon)
                .putBoolean("SHOW_CURRENT_END_MARKER", true)
                .commit();
    }

    public String getCookieFileChooser() {
        // A new SafUtils is made on each call, and its readCookies must run before FILE_CHOOSER
        // holds the stored setting.
        SafUtils saf = new SafUtils(mContext);
        saf.readCookies();
        return saf.FILE_CHOOSER;
    }

    // the saved folder only if it is a readable, non-empty directory
    public String getHillShadingPath() {
        String def = WADI_PATH + "hgt";
        // The stored folder is checked on every call; when it fails the check, the default
        // WADI_PATH/hgt is returned without being checked itself.
        String s = prefs().getString("HILL_SHADING_PATH", def);
        File f = new File(s);
        File[] list = f.listFiles();
        // Both f.isDirectory() and list != null are needed: a folder that cannot be listed gives
        // null, and a folder with no entries gives length 0; either one falls back to the default.
        return (f.isDirectory() && f.canRead() && list != null && list.length > 0) ? s : def;
    }

    // 2. strings and numbers ------------------------------------------------------------------
    public boolean isEmptyString(String s) {
        return geo.isEmptyString(s);
    }

    public boolean isNotEmptyString(String s) {
        return !isEmptyString(s);
    }

    public String checkNullString(String s) {
        return s == null ? "" : s;
    }

    public double string2Double(String s) {
        return geo.string2Double(s);
    }

    /**
     * Integers parse directly, e.g. " 42 " gives 42. Other text goes through string2Double and the
     * cast cuts toward zero: "3.7" gives 3 and "-3.7" gives -3. A null s fails trim(), and that
     * exception leads to the same fallback.
     */
    public int string2Integer(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return (int) string2Double(s);
        }
    }

    public boolean isNumeric(String s) {
        return geo.isNumeric(s);
    }

    // "23.50000" -> "23.5", "1.00" -> "1"
    public String trimTailZero(double value, String format) {
        // String.format here uses the default locale, so the zero trimming runs only when the text
        // it makes contains a '.'.
        String s = String.format(format, value);
        // The contains(".") test keeps whole numbers such as "100" from losing their zeros; with a
        // dot, "23.50000" loses its trailing zeros and then the bare dot.
        if (s.contains(".")) s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
        return s;
    }

    // text between the first begin and the next end; "" when either is missing
    public String getSubString(String src, String begin, String end) {
        if (src == null) return "";
        int i = src.indexOf(begin);
        if (i < 0) return "";
        i += begin.length();
        // The search for end starts after begin, so begin and end may be the same marker:
        // getSubString("a'b'c", "'", "'") gives "b".
        int j = src.indexOf(end, i);
        return j < 0 ? "" : src.substring(i, j);
    }

    // the result is used both as a file name and as raw XML text: swap in full-width forms
    public String replaceSpecialChar(String s) {
        if (s == null) return "";
        // The two strings pair up by index, so a character added to one needs its counterpart at
        // the same place in the other.
        String from = "&<>\"'\\/:*?|", to = "＆＜＞＂＇＼／：＊？｜";
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            int i = from.indexOf(c);
            // A mapped character is replaced; any other character below a space (tab, CR, LF and
            // the other control characters) is dropped, so the result holds no line breaks.
            if (i >= 0) sb.append(to.charAt(i));
            else if (c >= ' ') sb.append(c);
        }
        return sb.toString();
    }

    // base name of the KMZ work directory
    public String trimFilename(String name) {
        if (name == null) return "";
        // Only one extension is removed, case-insensitively: " Trip.GPX " gives "Trip", while
        // "a.gpx.kml" gives "a.gpx".
        return name.trim().replaceAll("(?i)\\.(gpx|kml|kmz)$", "").trim();
    }

    private static final Pattern SHEET_ID = Pattern.compile("/spreadsheets/d/([A-Za-z0-9_-]+)");

    public String trimGoogleSheetId(String s) {
        if (s == null) return null;
        Matcher m = SHEET_ID.matcher(s);
        // The ID is the path segment after /spreadsheets/d/ in a sheet link, e.g.
        // ".../spreadsheets/d/Ab_1-x/edit" gives "Ab_1-x"; text without that segment, such as a
        // bare ID, comes back unchanged.
        return m.find() ? m.group(1) : s;
    }

    public String html2Plaintext(String html) {
        if (html == null) return "";
        // Html.fromHtml does not lay out table tags, so row ends become breaks and cell ends
        // become spaces beforehand; without this, the text of adjacent cells would run together.
        html = html.replaceAll("(?i)</tr>", "<br>").replaceAll("(?i)</t[dh]>", " ");
        // From Android N the flag form is used; older versions only have the one-argument form.
        CharSequence text = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html);
        return text.toString().trim();
    }

    public String removeSpaceCRLF(String s) {
        // Only the two ends are trimmed; line breaks and spaces inside the text stay.
        return s == null ? "" : s.trim();
    }

    // trimmed non-blank items, null when none remain
    public String[] removeSpaceStringArray(String[] a) {
        if (a == null) return null;
        List<String> l = new ArrayList<>();
        for (String s : a) {
            if (s != null && s.trim().length() > 0) l.add(s.trim());
        }
        // {" a ", "", null, "b"} gives {"a", "b"}, while {" "} gives null rather than an empty
        // array, so callers must test for null.
        return l.isEmpty() ? null : l.toArray(new String[0]);
    }

    public int getListStringIndex(String value, String[] list) {
        if (value == null || list == null) return -1;
        for (int i = 0; i < list.length; i++) {
            // Exact, case-sensitive match, first index wins; null entries never match because
            // value.equals(null) is false.
            if (value.equals(list[i])) return i;
        }
        return -1;
    }

    public String getMapObjectString(Map<String, Object> map, String key) {
        if (map == null) return "";
        Object o = map.get(key);
        return o == null ? "" : o.toString();
    }

    // 3. dates and times: stored UTC yyyy-MM-dd'T'HH:mm:ss, shown local yyyy-MM-dd HH:mm:ss ----
    private static final String FMT_UTC = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Groups: 1 year, 2 month, 3 day, 4 hour, 5 minute, 6 second, 7 fraction, 8 zone. The date may
     * use '-', '/' or '.' and one-digit parts; the time follows a 'T' or spaces and may omit
     * seconds; the zone is Z, ±hh, ±hhmm or ±hh:mm.
     */
    private static final Pattern TIME = Pattern.compile(
            "(\\d{4})[-/.](\\d{1,2})[-/.](\\d{1,2})(?:[T ]+(\\d{1,2}):(\\d{2})(?::(\\d{2}))?(?:[.,](\\d+))?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    private String format(Date d, String pattern, TimeZone zone) {
        // A new SimpleDateFormat is built per call because the class is not thread-safe; Locale.US
        // keeps the digits ASCII in any device locale.
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(zone);
        return f.format(d);
    }

    // Lenient date-time parse. With useZone a Z or ±hh:mm suffix is honoured, otherwise ignored;
    // times without a zone are read in defZone. null when s holds no valid date.
    private Date parseTime(String s, TimeZone defZone, boolean useZone) {
        if (s == null) return null;
        Matcher m = TIME.matcher(s.trim());
        // lookingAt anchors the match at the start but allows trailing text, so a time followed by
        // other words still parses, while leading text makes the parse fail.
        if (!m.lookingAt()) return null;
        TimeZone zone = defZone;
        String z = m.group(8);
        // "Z" maps to UTC; any other suffix becomes a custom ID such as "GMT+08:00", "GMT+0800" or
        // "GMT+08", each a form TimeZone accepts.
        if (useZone && z != null) zone = TimeZone.getTimeZone(z.equals("Z") ? "UTC" : "GMT" + z);
        Calendar c = Calendar.getInstance(zone);
        // clear() zeroes every field, so parts the text leaves out, such as the milliseconds, are
        // 0 rather than taken from the current time.
        c.clear();
        // A strict Calendar rejects a month of 13 or a day of 32 when getTime computes the date,
        // instead of rolling over into the next month; the exception is caught below.
        c.setLenient(false);
        try {
            // Calendar months start at 0, hence the minus one.
            c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                    m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
                    m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
                    m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
            // The fraction is padded and cut to three digits: ".5" gives "500" or 500 ms, ".05"
            // gives "050" or 50 ms, and ".123456" gives 123 ms.
            if (m.group(7) != null) c.set(Calendar.MILLISECOND, Integer.parseInt((m.group(7) + "00").substring(0, 3)));
            return c.getTime();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private Date parseUTC(String s) {
        // Times without a zone are read as UTC, and a zone suffix is honoured.
        return parseTime(s, TimeZone.getTimeZone("UTC"), true);
    }

    // GPX/KML time to the stored 19-character UTC form; unparsable text is kept as it is
    private String normalizeUTC(String s) {
        if (isEmptyString(s)) return "";
        Date d = parseUTC(s);
        // A time with a zone, e.g. 10:00:00+08:00, is stored as 02:00:00 of the same or the
        // previous day, so stored track times share one zone.
        return d == null ? s.trim() : Date2UTC(d);
    }

    public String Date2String(Date d) {
        // The local display format is JSONtool's; genTrackInformation relies on its first 16
        // characters being a date and time to the minute.
        return new JSONtool().Date2String(d);
    }

    public String date2StringDate(Date d) {
        return d == null ? "" : format(d, "yyyy-MM-dd", TimeZone.getDefault());
    }

    public String Date2UTC(Date d) {
        // The stored form has no zone suffix, and parseUTC reads such text as UTC, so Date2UTC and
        // UTC2Date round-trip to the second.
        return d == null ? "" : format(d, FMT_UTC, TimeZone.getTimeZone("UTC"));
    }

    public Date UTC2Date(String utc) {
        return parseUTC(utc);
    }

    // never null: "" for empty input, the input itself when it cannot be parsed
    public String UTC2Local(String utc) {
        if (isEmptyString(utc)) return "";
        Date d = parseUTC(utc);
        return d == null ? utc : Date2String(d);
    }

    public String local2UTC(String local) {
        if (isEmptyString(local)) return "";
        Date d = parseTime(local, TimeZone.getDefault(), false);
        // The text is read in the device zone and any suffix is ignored: 10:00:00 on a UTC+8
        // device becomes 02:00:00 UTC; unparsable text comes back unchanged.
        return d == null ? local : Date2UTC(d);
    }

    // read as local time (a zone suffix is ignored); null when unparsable
    public Date string2Date(String s) {
        return parseTime(s, TimeZone.getDefault(), false);
    }

    public Date getCurrentDate() {
        return new Date();
    }

    public String getSystemStringDate() {
        return Date2String(new Date());
    }

    public String getCurrentFullDateTime() {
        return Date2String(new Date());
    }

    public String getCurrentFullDateTime_N() {
        // The 14-digit local stamp that newFilename puts into names; Locale.US keeps the digits
        // ASCII.
        return format(new Date(), "yyyyMMddHHmmss", TimeZone.getDefault());
    }

    public String getCurrentUTCtime() {
        return Date2UTC(new Date());
    }

    public String longTime2DotString(long millis) {
        // Epoch milliseconds, shown in the device zone with dots between the date parts.
        return format(new Date(millis), "yyyy.MM.dd HH:mm:ss", TimeZone.getDefault());
    }

    // hours are not wrapped at 24
    public String second2HHMMSS(long seconds) {
        // 90061 s gives 25 h, 1 min, 1 s, so the result is "25:01:01".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    // milliseconds from t1 to t2, 0 when either cannot be parsed
    public long calTimeRange(String t1, String t2) {
        Date d1 = parseUTC(t1), d2 = parseUTC(t2);
        // The result is signed: a t2 earlier than t1 gives a negative value, so the argument order
        // matters.
        return (d1 == null || d2 == null) ? 0 : d2.getTime() - d1.getTime();
    }

    // 4. geo math and Taiwan datums -----------------------------------------------------------
    // metres on the WGS84 ellipsoid
    public double calDistance(double lat1, double lon1, double lat2, double lon2) {
        float[] r = new float[1];
        // With a one-element array, distanceBetween fills only r[0], the distance in metres.
        Location.distanceBetween(lat1, lon1, lat2, lon2, r);
        return r[0];
    }

    // initial bearing, degrees clockwise from north, 0..360
    public double calBearing(double lat1, double lon1, double lat2, double lon2) {
        float[] r = new float[2];
        // With two elements it also fills r[1], the initial bearing in -180..180; adding 360 and
        // taking the remainder maps -90 to 270 and leaves 45 as 45.
        Location.distanceBetween(lat1, lon1, lat2, lon2, r);
        return (r[1] + 360) % 360;
    }

    public LatLong calTargetPos(double lat, double lon, double distance, double bearing) {
        // mapsforge's destinationPoint takes the distance in metres and the bearing in degrees, so
        // a bearing of 90 moves the point east.
        return new LatLong(lat, lon).destinationPoint(distance, (float) bearing);
    }

    // WadiTool.isLatLon is the same test, but a WadiTool opens the database when created
    public boolean isLatLon(double lat, double lon) {
        // The bounds are inclusive, so the poles and ±180 pass; NaN fails every comparison and is
        // rejected.
        return lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180;
    }

    // "" when valid, otherwise the message to show
    public String checkLatLon(double lat, double lon) {
        return geo.checkLatLon(lat, lon);
    }

    public String checkLatLon(String lat, String lon) {
        String msg = "";
        if (!isNumeric(lat)) msg += "緯度必需為數字!!\n";
        if (!isNumeric(lon)) msg += "經度必需為數字!!\n";
        // Both non-numeric messages are gathered before any range test, so the user sees both at
        // once; the range test runs only when both fields are numbers.
        return msg.length() > 0 ? msg : checkLatLon(string2Double(lat), string2Double(lon));
    }

    public double checkLat(String s) {
        // Clamps rather than rejects: "95" gives 90 and "-100" gives -90.
        return Math.max(-90, Math.min(90, string2Double(s)));
    }

    public double checkLon(String s) {
        return Math.max(-180, Math.min(180, string2Double(s)));
    }

    // signed D°M'S.s"
    public String dd2ddmmss(double deg) {
        // Rounding once to whole tenths keeps seconds from showing 60.0: 23.9999999 gives t =
        // 864000, which is 24°00'00.0". Likewise 121.5 gives t = 4374000, so 121 degrees, 18000 /
        // 600 = 30 minutes and 0.0 seconds.
        long t = Math.round(Math.abs(deg) * 36000);  // tenths of a second
        return String.format(Locale.US, "%s%d°%02d'%04.1f\"", deg < 0 ? "-" : "", t / 36000, (t % 36000) / 600, (t % 600) / 10.0);
    }

    public String dd2ddmmss(double lat, double lon) {
        // Each part is formatted from its absolute value, so the sign moves into the letter: -33.5
        // gives 33°30'00.0" followed by S.
        return dd2ddmmss(Math.abs(lat)) + (lat < 0 ? "S" : "N") + ", " + dd2ddmmss(Math.abs(lon)) + (lon < 0 ? "W" : "E");
    }

    public String latLong2String(LatLong ll) {
        // Six decimals, a comma with no space between them, and Locale.US so the decimal mark is
        // always '.'.
        return ll == null ? "" : String.format(Locale.US, "%.6f,%.6f", ll.latitude, ll.longitude);
    }

    // one coordinate value: decimal degrees or D°M'S", with an optional hemisphere letter
    private static final String DMS_VALUE = "[NSEW]?\\s*[-+]?\\d+(?:\\.\\d+)?(?:\\s*[°º度]\\s*(?:\\d+(?:\\.\\d+)?\\s*['′’分]\\s*(?:\\d+(?:\\.\\d+)?\\s*(?:\"|″|”|''|秒))?)?)?\\s*[NSEW]?";
    /**
     * Group 1 captures only the value, in decimal or D°M'S form and with its hemisphere letter,
     * and parseCoord reads that group.
     */
    private static final Pattern LABEL_LAT = Pattern.compile("緯度\\s*[:：]?\\s*(" + DMS_VALUE + ")");
    private static final Pattern LABEL_LON = Pattern.compile("經度\\s*[:：]?\\s*(" + DMS_VALUE + ")");
    // a hemisphere letter before the value bars one after it (\1 matches only with none before)
    private static final Pattern DMS = Pattern.compile("(?:[NSEW]|())\\s*[-+]?\\d+(?:\\.\\d+)?\\s*[°º度]\\s*(?:\\d+(?:\\.\\d+)?\\s*['′’分]\\s*(?:\\d+(?:\\.\\d+)?\\s*(?:\"|″|”|''|秒))?)?\\s*(?:\\1[NSEW])?");
    private static final Pattern DECIMAL_PAIR = Pattern.compile(
            "(?<![\\d.])([-+]?\\d{1,2}\\.\\d+)\\s*(?:,|，|%2C|\\s)\\s*([-+]?\\d{1,3}\\.\\d+)(?![\\d.])");
    /**
     * Unsigned on purpose: the sign comes from parseCoord's check for '-', S or W.
     */
    private static final Pattern NUMBER = Pattern.compile("\\d+(?:\\.\\d+)?");

    // degrees + minutes/60 + seconds/3600, negative for '-', S or W
    private double parseCoord(String s) {
        Matcher m = NUMBER.matcher(s);
        double v = 0, div = 1;
        // At most three numbers are read, each divided by 60 more than the one before:
        // "23°30'36\"" gives 23 + 30/60 + 36/3600 = 23.51.
        for (int i = 0; i < 3 && m.find(); i++, div *= 60) v += Double.parseDouble(m.group()) / div;
        // The letter or minus sign may appear anywhere in the value: "S33.5" and "33.5S" both give
        // -33.5.
        return (s.contains("-") || s.contains("S") || s.contains("W")) ? -v : v;
    }

    private LatLong validLatLong(double lat, double lon) {
        // null rather than an exception, so each parsing stage in string2LatLong can fall through
        // to the next.
        return isLatLon(lat, lon) ? new LatLong(lat, lon) : null;
    }

    // coordinates in pasted text: 緯度/經度 labels, a D°M'S" pair, or a decimal "lat,lon" pair
    // (plain, geo:, ?q= or @ links); null when none is found
    public LatLong string2LatLong(String text) {
        if (isEmptyString(text)) return null;
        Matcher mLat = LABEL_LAT.matcher(text), mLon = LABEL_LON.matcher(text);
        // The two labels are searched for independently, so their order in the text does not
        // matter, and both must be present.
        if (mLat.find() && mLon.find()) {
            LatLong ll = validLatLong(parseCoord(mLat.group(1)), parseCoord(mLon.group(1)));
            if (ll != null) return ll;
        }
        Matcher m = DMS.matcher(text);
        List<String> dms = new ArrayList<>();
        while (dms.size() < 2 && m.find()) dms.add(m.group());
        if (dms.size() == 2) {
            // A pair is swapped when the first value carries E or W or the second carries N or S:
            // "121°30'E 23°30'N" gives latitude 23.5 and longitude 121.5. Without letters, the
            // pair is read as latitude then longitude.
            boolean swap = dms.get(0).matches("(?s).*[EW].*") || dms.get(1).matches("(?s).*[NS].*");
            LatLong ll = swap ? validLatLong(parseCoord(dms.get(1)), parseCoord(dms.get(0)))
                    : validLatLong(parseCoord(dms.get(0)), parseCoord(dms.get(1)));
            if (ll != null) return ll;
        }
        m = DECIMAL_PAIR.matcher(text);
        // Pairs are tried in text order until one lies in range: in "95.1,10.2 ... 23.5,121.5" the
        // first fails isLatLon and the second is returned.
        while (m.find()) {
            LatLong ll = validLatLong(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)));
            if (ll != null) return ll;
        }
        return null;
    }

    public String distanceFormat(double metres) {
        // Below 1000 m the value is rounded to whole metres; from 1000 on it becomes kilometres,
        // so 1234 m shows as 1.23 with the kilometre unit. String.format here uses the default
        // locale.
        return metres < 1000 ? String.format("%.0f 公尺", metres) : String.format("%.2f 公里", metres / 1000);
    }

    public float getDeclination(double lat, double lon, double alt) {
        // Declination in degrees, positive east, for the current time, the given position and the
        // altitude in metres.
        return new GeomagneticField((float) lat, (float) lon, (float) alt, System.currentTimeMillis()).getDeclination();
    }

    // TWD97 TM2: WGS84 ellipsoid, central meridian 121°E, k0 0.9999, false easting 250000 m.
    // The same series and TWD67 shift as mapsforge/WadiGridLayer (whose copies cannot be reached
    // without a GraphicFactory), so GpsTran agrees with the map grid.
    private static final double TM_A = 6378137.0, TM_B = 6356752.3142451, TM_LON0 = Math.toRadians(121),
            TM_K0 = 0.9999, TM_DX = 250000, TM_ESQ = 1 - (TM_B * TM_B) / (TM_A * TM_A),
            TM_E1SQ = TM_ESQ / ((TM_B * TM_B) / (TM_A * TM_A));

    // fills twd97X/Y and twd67X/Y
    public void calWGS2TWD97(double lat, double lon) {
        // Forward transverse Mercator series: v is the prime-vertical radius of curvature, t is
        // tan²φ, ll is e'²cos²φ, aa is the longitude offset times cosφ, and mm is the meridian
        // arc.
        double phi = Math.toRadians(lat), esq = TM_ESQ, e1sq = TM_E1SQ;
        double v = TM_A / Math.sqrt(1 - Math.pow(Math.sin(phi), 2) * esq);
        double t = Math.pow(Math.tan(phi), 2);
        double ll = Math.pow(Math.cos(phi), 2) * e1sq;
        // The longitude is first wrapped into -180..180: 481 gives 481 - floor(661/360)*360 = 121,
        // which lies on the central meridian.
        double aa = (Math.toRadians(lon - Math.floor((lon + 180) / 360) * 360) - TM_LON0) * Math.cos(phi);
        // Meridian arc length from the equator to φ, as a series in e², scaled by the semi-major
        // axis.
        double mm = ((1 - esq / 4 - Math.pow(esq, 2) * 3 / 64 - Math.pow(esq, 3) * 5 / 256) * phi
                - (esq * 3 / 8 + Math.pow(esq, 2) * 3 / 32 + Math.pow(esq, 3) * 45 / 1024) * Math.sin(phi * 2)
                + (Math.pow(esq, 2) * 15 / 256 + Math.pow(esq, 3) * 45 / 1024) * Math.sin(phi * 4)
                - Math.pow(esq, 3) * 35 / 3072 * Math.sin(phi * 6)) * TM_A;
        // Easting is the false easting plus the scaled series in aa: on the central meridian aa is
        // 0, so twd97X is exactly 250000.
        twd97X = TM_DX + v * TM_K0 * (aa + (1 - t + ll) * Math.pow(aa, 3) / 6
                + (5 - 18 * t + Math.pow(t, 2) + 72 * ll - e1sq * 58) * Math.pow(aa, 5) / 120);
        // Northing has no false northing: at the equator mm and tanφ are both 0, so twd97Y is 0.
        twd97Y = (mm + v * Math.tan(phi) * (Math.pow(aa, 2) / 2
                + (5 - t + 9 * ll + Math.pow(ll, 2) * 4) * Math.pow(aa, 4) / 24
                + (61 - t * 58 + Math.pow(t, 2) + ll * 600 - e1sq * 330) * Math.pow(aa, 6) / 720)) * TM_K0;
        // TWD67 is derived from the unrounded TWD97 values, so after this call all four projected
        // fields describe the same point.
        twd97totwd67(twd97X, twd97Y);
    }

    // inverse TM2: fills retLat/retLon (degrees); twd97X/Y keep the input
    public void twd97toWgs84(double x, double y) {
        // The inputs are stored first, so twd97X/Y describe the queried point along with
        // retLat/retLon.
        twd97X = x;
        twd97Y = y;
        double esq = TM_ESQ, e1sq = TM_E1SQ;
        // Removes the false easting from x and the scale factor from y before the inverse series.
        double x2 = x - TM_DX, y2 = y / TM_K0;
        // First approximation of the footpoint latitude, i.e. the rectifying latitude for the arc
        // length y2.
        double lat1 = y2 / ((1 - esq / 4 - Math.pow(esq, 2) * 3 / 64 - Math.pow(esq, 3) * 5 / 256) * TM_A);
        double e1 = (1 - Math.sqrt(1 - esq)) / (Math.sqrt(1 - esq) + 1);
        // Series from the rectifying latitude to the footpoint latitude phi1, using e1 from the
        // line above.
        double phi1 = lat1 + (e1 * 3 / 2 - Math.pow(e1, 3) * 27 / 32) * Math.sin(2 * lat1)
                + (Math.pow(e1, 2) * 21 / 16 - Math.pow(e1, 4) * 55 / 32) * Math.sin(4 * lat1)
                + (Math.pow(e1, 3) * 151 / 96) * Math.sin(6 * lat1)
                + (Math.pow(e1, 4) * 1097 / 512) * Math.sin(8 * lat1);
        double ll = Math.pow(Math.cos(phi1), 2) * e1sq;
        double tt = Math.pow(Math.tan(phi1), 2);
        double ro = (1 - esq) * TM_A / Math.pow(1 - Math.pow(Math.sin(phi1), 2) * esq, 1.5);
        double nn = TM_A / Math.sqrt(1 - esq * Math.pow(Math.sin(phi1), 2));
        // dd is the scaled easting offset; at x = 250000 it is 0, so retLon comes out as exactly
        // 121.
        double dd = x2 / (nn * TM_K0);
        double fact1 = nn * Math.tan(phi1) / ro;
        double fact2 = Math.pow(dd, 2) / 2;
        double fact3 = (tt * 3 + 5 + 10 * ll - Math.pow(ll, 2) * 4 - 9 * e1sq) * Math.pow(dd, 4) / 24;
        double fact4 = (90 * tt + 61 + 298 * ll + Math.pow(tt, 2) * 45 - Math.pow(ll, 2) * 3 - 252 * e1sq) * Math.pow(dd, 6) / 720;
        double lof = dd - (tt * 2 + 1 + ll) * Math.pow(dd, 3) / 6
                + (5 - ll * 2 + 28 * tt - Math.pow(ll, 2) * 3 + e1sq * 8 + Math.pow(tt, 2) * 24) * Math.pow(dd, 5) / 120;
        // The footpoint latitude minus the series correction, in degrees; fact2 to fact4 are the
        // dd², dd⁴ and dd⁶ terms.
        retLat = Math.toDegrees(phi1 - fact1 * (fact2 - fact3 + fact4));
        retLon = Math.toDegrees(lof / Math.cos(phi1) + TM_LON0);
    }

    // affine TWD97 -> TWD67 in projected metres (rounded up); fills twd67X/Y
    public String twd97totwd67(double x, double y) {
        // With x 250000 and y 2600000: 250000 - 807.8 - 3.8725 - 16.9546 = 249171.37, rounded up
        // to 249172; in the same way y comes to 2600206.70, rounded up to 2600207.
        twd67X = Math.ceil(x - 807.8 - x * 0.00001549 - y * 0.000006521);
        twd67Y = Math.ceil(y + 248.6 - y * 0.00001549 - x * 0.000006521);
        // Returns the label text and also fills twd67X/Y, so callers may use either.
        return String.format(Locale.US, "TWD67: %.0f, %.0f", twd67X, twd67Y);
    }

    // inverse shift (rounded down); fills twd97X/Y, twd67X/Y keep the input
    public void twd67totwd97(double x, double y) {
        twd67X = x;
        twd67Y = y;
        // Rounds down to whole metres, using the same coefficients with the signs reversed.
        twd97X = Math.floor(x + 807.8 + x * 0.00001549 + y * 0.000006521);
        twd97Y = Math.floor(y - 248.6 + y * 0.00001549 + x * 0.000006521);
    }

    public String wgs2twd97(double lat, double lon) {
        // Fills all four projected fields, then formats only the TWD97 pair.
        calWGS2TWD97(lat, lon);
        return String.format(Locale.US, "TWD97: %.0f, %.0f", twd97X, twd97Y);
    }

    public String wgs2twd67(double lat, double lon) {
        // TWD67 exists only as a shift of TWD97, so the full forward projection runs first.
        calWGS2TWD97(lat, lon);
        return String.format(Locale.US, "TWD67: %.0f, %.0f", twd67X, twd67Y);
    }

    public String getSecondDatum(String datum, double lat, double lon) {
        // The setting value must equal "TWD67" or "TWD97" exactly; any other value, including
        // shareLocation's default, gives "", which callers treat as no second datum.
        if ("TWD67".equals(datum)) return wgs2twd67(lat, lon);
        if ("TWD97".equals(datum)) return wgs2twd97(lat, lon);
        return "";
    }

    // Elevation smoothing, a first-order low-pass. The factor is the weight of a new reading:
    // 1 (no smoothing) for short tracks, down to 0.2 for long ones.
    public double calEleFilter(double pointCount) {
        // 50 points give 10/50 = 0.2, 20 points give 0.5, and 1000 points give 0.01, which is
        // raised to the 0.2 floor.
        return pointCount <= 10 ? 1.0 : Math.max(0.2, 10.0 / pointCount);
    }

    // index is the 1-based point number: the first points are averaged until 1/index drops to factor
    public double eleLowPassFilter(double ele, double prev, double index, double count, double factor) {
        // With factor 0.2: point 1 gives k = 1, so the first reading is taken whole; point 2 gives
        // 0.5, an average; point 4 gives 0.25; from point 6 on, 1/6 is below 0.2 and k stays 0.2.
        // An index of 0 or less uses the factor directly.
        double k = index > 0 ? Math.max(factor, 1.0 / index) : factor;
        // min(1, k) keeps a factor above 1 from overshooting the new reading.
        return prev + Math.min(1.0, k) * (ele - prev);
    }

    public double eleLowPassFilter(double ele, double prev) {
        // Fixed weight of 0.2: prev 100 and ele 110 give 102.
        return prev + 0.2 * (ele - prev);
    }

    // 5. files, folders, SAF and URIs ---------------------------------------------------------
    // the temp-folder root: ROOT/wadi/ below Android 11, the app files dir from 11 on (SafUtils' rule)
    public void iniWADI_PATH() {
        SafUtils saf = new SafUtils(mContext);
        // SafUtils chooses the folder; addFileSeparator then restores the trailing separator that
        // the path concatenations in this class depend on.
        saf.iniWADI_PATH();
        WADI_PATH = addFileSeparator(saf.WADI_PATH);
    }

    public void setWADI_PATH(String path) {
        // Stored exactly as given; null is ignored, so the previous path stays.
        if (path != null) WADI_PATH = path;
    }

    public String getROOT_SAF() {
        // The app-private files folder; moveFromSAF2ROOT uses it as the prefix that marks a file
        // to be moved out.
        return mContext.getFilesDir().getAbsolutePath();
    }

    // root of the removable (or built-in) storage volume, null when there is none
    public static String getStoragePath(Context c, boolean removable) {
        if (c == null) return null;
        StorageManager sm = (StorageManager) c.getSystemService(Context.STORAGE_SERVICE);
        if (sm == null) return null;
        try {
            // From Android R the public StorageVolume API gives the directory, and only mounted
            // volumes count.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                for (StorageVolume v : sm.getStorageVolumes()) {
                    if (v.isRemovable() == removable && Environment.MEDIA_MOUNTED.equals(v.getState())
                            && v.getDirectory() != null) return v.getDirectory().getAbsolutePath();
                }
            } else {
                // Before R, the hidden getVolumeList, isRemovable and getPath are called by
                // reflection; any failure, including a missing method, is caught below and gives
                // null.
                Object[] volumes = (Object[]) sm.getClass().getMethod("getVolumeList").invoke(sm);
                for (Object v : volumes) {
                    if ((Boolean) v.getClass().getMethod("isRemovable").invoke(v) == removable)
                        return (String) v.getClass().getMethod("getPath").invoke(v);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // removable volume without a Context: a readable folder under /storage other than emulated/self
    public static String getStoragePath11() {
        // listFiles gives no fixed order, so with two removable volumes either one may be
        // returned.
        File[] list = new File("/storage").listFiles();
        if (list == null) return null;
        for (File f : list) {
            String n = f.getName();
            if (n.equals("emulated") || n.equals("self")) continue;
            if (f.isDirectory() && f.canRead()) return f.getAbsolutePath();
        }
        return null;
    }

    // the real file behind a file:, documents-provider or media content Uri; null if unknown
    public static File getFileFromUri(Uri uri, Context c) {
        if (uri == null) return null;
        String path = null;
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            path = uri.getPath();
        } else if (c != null && DocumentsContract.isDocumentUri(c, uri)) {
            String id = DocumentsContract.getDocumentId(uri);
            // The limit of 2 keeps colons inside the path: "primary:Download/a:b.gpx" gives
            // "primary" and "Download/a:b.gpx".
            String[] part = id.split(":", 2);
            switch (String.valueOf(uri.getAuthority())) {
                case "com.android.externalstorage.documents":
                    if (part.length == 2) {
                        // The volume ID "primary" maps to the primary external storage, and any
                        // other ID to /storage/<id>.
                        path = ("primary".equalsIgnoreCase(part[0]) ?
                                Environment.getExternalStorageDirectory().getAbsolutePath() : "/storage/" + part[0])
                                + File.separator + part[1];
                    }
                    break;
                case "com.android.providers.downloads.documents":
                    // A "raw:" ID carries the file path itself after its four-character prefix;
                    // any other download ID is looked up through the _data column.
                    path = id.startsWith("raw:") ? id.substring(4) : queryData(c, uri, null, null);
                    break;
                case "com.android.providers.media.documents":
                    if (part.length == 2) {
                        // Media IDs such as "image:42" pick the matching table and select row _id
                        // 42; any other type falls back to the Files table.
                        Uri base = part[0].equals("image") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                                : part[0].equals("video") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                                : part[0].equals("audio") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                                : MediaStore.Files.getContentUri("external");
                        path = queryData(c, base, "_id=?", new String[]{part[1]});
                    }
                    break;
                default:
                    path = queryData(c, uri, null, null);
            }
        } else if (c != null && "content".equalsIgnoreCase(uri.getScheme())) {
            path = queryData(c, uri, null, null);
        }
        // An empty result is treated as unknown, so callers only get a File with a path.
        return (path == null || path.length() < 1) ? null : new File(path);
    }

    private static String queryData(Context c, Uri uri, String selection, String[] args) {
        // Asks for the _data column; a provider without it gives index -1 and null, and
        // try-with-resources closes the cursor in every case.
        try (Cursor cursor = c.getContentResolver().query(uri, new String[]{"_data"}, selection, args, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int i = cursor.getColumnIndex("_data");
                if (i >= 0) return cursor.getString(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static boolean copyStream(InputStream in, OutputStream out) {
        // Takes ownership of both streams and closes them even when the copy fails; read returns
        // -1 at the end of the stream, which ends the loop.
        try (InputStream i = in; OutputStream o = out) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = i.read(buf)) > 0) o.write(buf, 0, n);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean copyFileFromUri(Uri src, String destPath) {
        try {
            File dest = new File(destPath);
            if (dest.getParentFile() != null) dest.getParentFile().mkdirs();
            // Any failure, including an Uri that cannot be opened, ends in the catch below and
            // gives false.
            return copyStream(mContext.getContentResolver().openInputStream(src), new FileOutputStream(dest));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // rename, or copy and delete across volumes
    private boolean moveFile(File src, File dest) {
        if (dest.getParentFile() != null) dest.getParentFile().mkdirs();
        // renameTo fails between volumes, e.g. from the SD card to internal storage; the copy then
        // runs, and the source is deleted only after a complete copy, with the result of that
        // delete returned.
        if (src.renameTo(dest)) return true;
        try {
            if (!copyStream(new FileInputStream(src), new FileOutputStream(dest))) return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return src.delete();
    }

    // an export written under the app files dir goes to ROOT/wadi/<same relative path>
    public boolean moveFromSAF2ROOT(String path) {
        if (isEmptyString(path) || mContext == null) return false;
        String saf = getROOT_SAF();
        // The test includes the separator, so a sibling folder whose name merely starts the same
        // way is not taken: saf/exports/a.gpx moves to ROOT/wadi/exports/a.gpx.
        if (!path.startsWith(saf + File.separator)) return false;
        File src = new File(path), dest = new File(ROOT + File.separator + "wadi" + path.substring(saf.length()));
        if (!src.isFile()) return false;
        // An existing target is removed first so the rename in moveFile can succeed.
        if (dest.exists()) dest.delete();
        return moveFile(src, dest);
    }

    public String addFileSeparator(String path) {
        if (path == null) path = "";
        // null becomes "", which yields the separator alone.
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    // true when the directory exists afterwards; clean empties an existing one first
    public boolean makeDirectory(String path, boolean clean) {
        if (isEmptyString(path)) return false;
        File f = new File(path);
        // The clean step runs only on a folder that already exists; its contents are deleted while
        // the folder itself stays.
        if (f.isDirectory() && clean) {
            File[] list = f.listFiles();
            if (list != null) for (File c : list) deleteWholeDirectory(c);
        }
        if (!f.exists()) f.mkdirs();
        return f.isDirectory();
    }

    public boolean makeWholeDirectory(String path) {
        // mkdirs returns false when the folder already exists, unlike makeDirectory, which returns
        // true in that case.
        return new File(path).mkdirs();
    }

    public boolean createSubDirectory(String parent, String name) {
        return new SafUtils(mContext).createSubDirectory(parent, name);
    }

    public boolean deleteFile(String path) {
        if (isEmptyString(path)) return false;
        File f = new File(path);
        if (f.exists()) f.delete();
        // Also true when nothing existed at the path.
        return !f.exists();
    }

    // recursive; a plain file is deleted too
    public boolean deleteWholeDirectory(File f) {
        if (f == null) return false;
        File[] list = f.listFiles();
        // Children go first because File.delete refuses a non-empty folder; the result is also
        // true when the entry was already gone.
        if (list != null) for (File c : list) deleteWholeDirectory(c);
        return f.delete() || !f.exists();
    }

    public boolean deleteWholeDirectory(String path) {
        return !isEmptyString(path) && deleteWholeDirectory(new File(path));
    }

    public boolean copyFile(String src, String destDir, String newName) {
        if (isEmptyString(src) || isEmptyString(destDir) || isEmptyString(newName)) return false;
        File in = new File(src), out = new File(addFileSeparator(destDir) + newName);
        if (!in.isFile()) return false;
        // Copying a file onto itself would empty it when the output stream opens, so the same path
        // counts as done without copying.
        if (in.getAbsolutePath().equals(out.getAbsolutePath())) return true;
        // getParentFile is never null here because the path is built from destDir plus a name.
        out.getParentFile().mkdirs();
        try {
            return copyStream(new FileInputStream(in), new FileOutputStream(out));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean copyFile2OtherPath(String src, String destDir) {
        return copyFile(src, destDir, new File(src).getName());
    }

    // moves src into destDir under getNotExistFilePath's name (the same name when it is free)
    public boolean movePath(String src, String destDir) {
        if (isEmptyString(src) || isEmptyString(destDir)) return false;
        File in = new File(src);
        if (!in.exists()) return false;
        // A name already taken in destDir gets a number suffix, so an existing file there is never
        // overwritten.
        File out = new File(getNotExistFilePath(destDir, in.getName()));
        if (in.getAbsolutePath().equals(out.getAbsolutePath())) return true;
        return moveFile(in, out);
    }

    // dir/name when free, else the first free dir/name(n).ext
    public String getNotExistFilePath(String dir, String name) {
        String path = addFileSeparator(dir) + name;
        int dot = name.lastIndexOf('.');
        // The split is at the last dot, and only past the first character: "a.b.gpx" gives
        // "a.b(1).gpx", while ".hidden" has no extension and gives ".hidden(1)".
        String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        // With a.gpx and a(1).gpx both present, the result is a(2).gpx; after 999 tries the last
        // candidate is returned even if it exists.
        for (int i = 1; i < 1000 && new File(path).exists(); i++) {
            path = addFileSeparator(dir) + base + "(" + i + ")" + ext;
        }
        return path;
    }

    public boolean renameFile(String fullPath, String newName) {
        return new SafUtils(mContext).renameFile(fullPath, newName);
    }

    // prefix + yyyyMMddHHmmss stamp (+ "." + ext), under dir when dir is given
    public String newFilename(String dir, String prefix, String ext) {
        // Prefix "trk_" with ext "gpx" gives trk_ followed by the 14-digit stamp and ".gpx"; two
        // calls within the same second give the same name.
        String name = prefix + getCurrentFullDateTime_N() + (isEmptyString(ext) ? "" : "." + ext);
        return isEmptyString(dir) ? name : addFileSeparator(dir) + name;
    }

    // export target WADI_PATH/subDir/title.ext (the folder is created); null for an empty title
    public File changeFilename(String title, String subDir, String ext) {
        if (isEmptyString(title)) return null;
        File dir = new File(isEmptyString(subDir) ? WADI_PATH : addFileSeparator(WADI_PATH) + subDir);
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        // The title is made file-safe, so characters that paths or XML cannot hold become their
        // full-width forms.
        return new File(dir, replaceSpecialChar(title) + (isEmptyString(ext) ? "" : "." + ext));
    }

    public File newOrCreateNewFile(String path) {
        File f = new File(path);
        // An existing file is returned untouched; a failed createNewFile, e.g. when another
        // process created it first, gives null.
        if (f.exists()) return f;
        try {
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            return f.createNewFile() ? f : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public File path2File(String path) {
        if (isEmptyString(path)) return null;
        File f = new File(path);
        return f.isFile() ? f : null;
    }

    public boolean isFileExists(String path) {
        return !isEmptyString(path) && new File(path).exists();
    }

    private boolean endsWithAny(String name, String... exts) {
        if (isEmptyString(name)) return false;
        String s = name.toLowerCase(Locale.US);
        for (String e : exts) {
            if (s.endsWith(e)) return true;
        }
        return false;
    }

    public boolean isGpxFile(String name) {
        return endsWithAny(name, ".gpx", ".kml", ".kmz");
    }

    public boolean isPictureFile(String name) {
        return endsWithAny(name, ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp");
    }

    public boolean isMapFile(String name) {
        return endsWithAny(name, ".map", ".mbtiles");
    }

    public boolean isLayerFile(String name) {
        return endsWithAny(name, ".layer");
    }

    // full paths of the files in dir ending with ext and containing search; null when none.
    // The last argument is false at the only call site; its meaning is not known.
    public List<String> getFileList(String dir, String ext, String search, boolean flag) {
        File[] files = new File(dir).listFiles();
        if (files == null) return null;
        List<String> list = new ArrayList<>();
        for (File f : files) {
            String n = f.getName();
            if (f.isFile() && (isEmptyString(ext) || endsWithAny(n, ext.toLowerCase(Locale.US)))
                    && (isEmptyString(search) || n.contains(search))) list.add(f.getAbsolutePath());
        }
        Collections.sort(list);
        return list.isEmpty() ? null : list;
    }

    // regular files under the entries, counted recursively
    public int getFileListCounts(File[] files) {
        if (files == null) return 0;
        int n = 0;
        for (File f : files) n += f.isDirectory() ? getFileListCounts(f.listFiles()) : 1;
        return n;
    }

    public String readTextFile2String(String path) {
        if (!isFileExists(path)) return "";
        try (FileInputStream in = new FileInputStream(path)) {
            // The array is sized from the file length, and the loop repeats because read may
            // return fewer bytes than asked; if the file shrinks meanwhile, only the bytes read
            // are decoded. The bytes are always decoded as UTF-8.
            byte[] data = new byte[(int) new File(path).length()];
            int off = 0, n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) off += n;
            return new String(data, 0, off, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public boolean saveText2File(String text, String path) {
        File f = new File(path);
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            // Overwrites any existing file; null text gives an empty file.
            out.write((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public BufferedWriter getBufferedWriter(String path, String charSet) throws Exception {
        // Delegates to SafUtils and lets its exceptions reach the caller.
        return new SafUtils(mContext).getBufferedWriter(path, charSet);
    }

    // works with the application context and from worker threads
    public void scanFile(String path) {
        if (mContext == null || isEmptyString(path)) return;
        // The scan runs asynchronously with no callback, so the file may not be indexed yet when
        // this returns.
        MediaScannerConnection.scanFile(mContext, new String[]{path}, null, null);
    }

    // 6. bitmaps, colours, drawing, EXIF ----------------------------------------------------

    public Bitmap resource2Bitmap(int resId) {
        // decodeResource gives null for vector and XML drawables, which are then drawn instead.
        Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), resId);
        if (bmp != null) return bmp;
        // vector drawable: draw it into a bitmap
        Drawable drawable = ContextCompat.getDrawable(mContext, resId);
        if (drawable == null) return null;
        // Shape drawables may report an intrinsic size of -1, so each side is at least 1 px.
        bmp = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }

    public Bitmap rotateResource(int resId, int degree, float scale) {
        Bitmap bmp = resource2Bitmap(resId);
        if (bmp == null) return null;
        Matrix matrix = new Matrix();
        // Rotation comes before scaling, and createBitmap fits the output to the transformed
        // bounds, so nothing is clipped: a 20x40 image at 90 degrees and scale 0.5 becomes 20x10.
        matrix.postRotate(degree);
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }

    /**
     * A file path or a "content:" Uri string, decoded and scaled to fit maxW x maxH (enlarging
     * too), keeping the aspect ratio when isKeepRatio. null when it cannot be decoded.
     */
    public Bitmap UriString2Bitmap(String pathOrUri, int maxW, int maxH, boolean isKeepRatio) {
        if (isEmptyString(pathOrUri)) return null;
        if (pathOrUri.startsWith("content:")) return Uri2Bitmap(Uri.parse(pathOrUri), maxW, maxH, isKeepRatio);
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The first decode reads only the size, so inSampleSize can be chosen before any
            // pixels are held in memory.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pathOrUri, opt);
            if (opt.outWidth <= 0 || opt.outHeight <= 0) return null;
            opt.inSampleSize = getSampleSize(opt.outWidth, opt.outHeight, maxW, maxH);
            opt.inJustDecodeBounds = false;
            // OutOfMemoryError is caught too, so a very large picture gives null instead of ending
            // the app.
            return fitBitmap(BitmapFactory.decodeFile(pathOrUri, opt), maxW, maxH, isKeepRatio);
        } catch (Exception | OutOfMemoryError e) {
            Log.e("BalaTool.UriString2Bitmap", pathOrUri + ": " + e);
            return null;
        }
    }

    public Bitmap Uri2Bitmap(Uri uri, int maxW, int maxH, boolean isKeepRatio) {
        if (uri == null) return null;
        try {
            ContentResolver cr = mContext.getContentResolver();
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            InputStream in = cr.openInputStream(uri);
            if (in == null) return null;
            BitmapFactory.decodeStream(in, null, opt);
            // The bounds pass consumes the stream, so it is closed and the Uri opened again for
            // the pixel decode.
            in.close();
            if (opt.outWidth <= 0 || opt.outHeight <= 0) return null;
            opt.inSampleSize = getSampleSize(opt.outWidth, opt.outHeight, maxW, maxH);
            opt.inJustDecodeBounds = false;
            in = cr.openInputStream(uri);
            Bitmap bmp;
            try {
                bmp = BitmapFactory.decodeStream(in, null, opt);
            } finally {
                in.close();
            }
            return fitBitmap(bmp, maxW, maxH, isKeepRatio);
        } catch (Exception | OutOfMemoryError e) {
            Log.e("BalaTool.Uri2Bitmap", uri + ": " + e);
            return null;
        }
    }

    // largest power of 2 that still leaves the decoded picture at least maxW x maxH
    private int getSampleSize(int w, int h, int maxW, int maxH) {
        int sample = 1;
        if (maxW <= 0 || maxH <= 0) return sample;
        while (w / (sample * 2) >= maxW && h / (sample * 2) >= maxH) sample *= 2;
        return sample;
    }

    private Bitmap fitBitmap(Bitmap bmp, int maxW, int maxH, boolean isKeepRatio) {
        if (bmp == null || maxW <= 0 || maxH <= 0) return bmp;
        int w = maxW, h = maxH;
        if (isKeepRatio) {
            // The smaller ratio makes the whole picture fit: 2000x1500 into 1000x1000 gives
            // min(0.5, 0.667) = 0.5, i.e. 1000x750. Without isKeepRatio it is stretched to
            // 1000x1000.
            float ratio = Math.min((float) maxW / bmp.getWidth(), (float) maxH / bmp.getHeight());
            w = Math.max(1, Math.round(bmp.getWidth() * ratio));
            h = Math.max(1, Math.round(bmp.getHeight() * ratio));
        }
        if (w == bmp.getWidth() && h == bmp.getHeight()) return bmp;
        Bitmap out = Bitmap.createScaledBitmap(bmp, w, h, true);
        // createScaledBitmap may hand back the same object; the decoded input is recycled only
        // when a new bitmap replaced it.
        if (out != bmp) bmp.recycle();
        return out;
    }

    /** {width, height} of a picture file; null when it is not a decodable file (e.g. a content: string). */
    public int[] getPictureSize(String path) {
        // decodeFile needs a real path, so content: strings are refused here;
        // getPictureSizeWithUri handles Uris.
        if (isEmptyString(path) || path.startsWith("content:")) return null;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt);
        if (opt.outWidth <= 0 || opt.outHeight <= 0) return null;
        return new int[]{opt.outWidth, opt.outHeight};
    }

    public int[] getPictureSizeWithUri(Uri uri) {
        if (uri == null) return null;
        try {
            InputStream in = mContext.getContentResolver().openInputStream(uri);
            if (in == null) return null;
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            // A bounds-only decode reads the header without allocating pixels.
            BitmapFactory.decodeStream(in, null, opt);
            in.close();
            if (opt.outWidth <= 0 || opt.outHeight <= 0) return null;
            return new int[]{opt.outWidth, opt.outHeight};
        } catch (Exception e) {
            return null;
        }
    }

    // EXIF of a file path or a content: Uri string (streams need API 24)
    private ExifInterface getExif(String pathOrUri) throws IOException {
        if (isEmptyString(pathOrUri)) return null;
        if (!pathOrUri.startsWith("content:")) return new ExifInterface(pathOrUri);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return null;
        InputStream in = mContext.getContentResolver().openInputStream(Uri.parse(pathOrUri));
        if (in == null) return null;
        try {
            return new ExifInterface(in);
        } finally {
            in.close();
        }
    }

    /** EXIF shooting time as local "yyyy-MM-dd HH:mm:ss"; "" when absent or unreadable. */
    public String getPictureDate(String pathOrUri) {
        try {
            ExifInterface exif = getExif(pathOrUri);
            if (exif == null) return "";
            String exifDate = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            // Falls back to TAG_DATETIME when the original time is missing or shorter than the 19
            // characters of "yyyy:MM:dd HH:mm:ss".
            if (isEmptyString(exifDate) || exifDate.trim().length() < 19)
                exifDate = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (isEmptyString(exifDate) || exifDate.trim().length() < 19) return "";
            // EXIF times carry no zone; parsing and formatting both use the default zone, so the
            // wall-clock time is copied unchanged, with only the separators altered.
            SimpleDateFormat exifFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
            exifFormat.setLenient(false);
            Date date = exifFormat.parse(exifDate.trim().substring(0, 19));
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        } catch (Exception e) {
            return "";
        }
    }

    public LatLong getPictureLatLong(String pathOrUri) {
        try {
            ExifInterface exif = getExif(pathOrUri);
            float[] latLon = new float[2];
            // getLatLong returns false when the GPS tags are absent, which gives null.
            if (exif == null || !exif.getLatLong(latLon)) return null;
            return new LatLong(latLon[0], latLon[1]);
        } catch (Exception e) {
            return null;
        }
    }

    /** EXIF GPS altitude in metres; without one, the elevation of pos from the hgt files. */
    public double getPictureAltitude(String pathOrUri, LatLong pos) {
        try {
            ExifInterface exif = getExif(pathOrUri);
            // The tag is checked first because getAltitude returns the default 0 when it is
            // missing, which would look like sea level.
            if (exif != null && exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) != null)
                return exif.getAltitude(0);
        } catch (Exception e) {
            Log.e("BalaTool.getPictureAltitude", pathOrUri + ": " + e);
        }
        if (pos == null) return 0;
        // Falls back to the terrain files in the folder chosen by getHillShadingPath.
        return new HgtFile(mContext).getElevation(getHillShadingPath(), pos, 0);
    }

    public Bitmap changeBitmapSize(Bitmap bitmap, float ratio) {
        // 100x50 at ratio 0.333 gives 33x17 (16.65 rounds up); each side is at least 1 px.
        int w = Math.max(1, Math.round(bitmap.getWidth() * ratio));
        int h = Math.max(1, Math.round(bitmap.getHeight() * ratio));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    // same as MBTileLayer.changeBitmapSize
    public Bitmap changeBitmapSize(Bitmap bitmap, int w, int h) {
        // Filtering is off, so the scaling uses nearest neighbour and pixel edges stay hard.
        return Bitmap.createScaledBitmap(bitmap, w, h, false);
    }

    /** Paints the opaque pixels of src with color (the shape keeps its alpha). */
    public Bitmap changeBitmapColor(Bitmap src, int color) {
        if (src == null) return null;
        Bitmap bmp = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_IN keeps the source alpha and replaces the colour, so a half-transparent edge pixel
        // stays half-transparent in the new colour.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(bmp).drawBitmap(src, 0, 0, paint);
        return bmp;
    }

    public int changeColorAlpha(int color, int alpha) {
        // 0xFF336699 with alpha 128 gives 0x80336699; alpha is masked to 8 bits first.
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    public int shiftColor(int color, int delta) {
        // Each channel is clamped: red 230 with delta 40 gives 255, and a negative delta stops at
        // 0.
        int r = Math.max(0, Math.min(255, Color.red(color) + delta));
        int g = Math.max(0, Math.min(255, Color.green(color) + delta));
        int b = Math.max(0, Math.min(255, Color.blue(color) + delta));
        return Color.argb(Color.alpha(color), r, g, b);
    }

    /** Contrasting colour for a text colour: black behind light text, white behind dark text. */
    public int backgroudColor(int textColor) {
        // Rec. 601 luma weights: yellow (255, 255, 0) gives 226.5, so the background is black.
        double luminance = 0.299 * Color.red(textColor) + 0.587 * Color.green(textColor) + 0.114 * Color.blue(textColor);
        return luminance >= 128 ? Color.BLACK : Color.WHITE;
    }

    /** Hex "aarrggbb" (also unpadded, as Integer.toHexString writes it, or "#...") to a colour; white when unparsable. */
    public int hex2Color(String hex) {
        try {
            // Parsed as a long and cast, so an 8-digit value with a high alpha such as "ff0000ff"
            // keeps its alpha; a short "ff" gives 0x000000ff, a fully transparent blue.
            return (int) Long.parseLong(hex.trim().replace("#", ""), 16);
        } catch (Exception e) {
            return Color.WHITE;
        }
    }

    /** Swaps red and blue, keeping alpha: Android aarrggbb <-> KML aabbggrr. */
    public int RGB2BGR(int color) {
        // 0xFF112233 gives 0xFF332211; alpha and green stay in place.
        return (color & 0xFF00FF00) | ((color & 0xFF) << 16) | ((color >> 16) & 0xFF);
    }

    public String convert2KMLColor(int color) {
        // Eight lower-case hex digits: opaque red 0xFFFF0000 gives "ff0000ff".
        return String.format("%08x", RGB2BGR(color));
    }

    public void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }

    /** Lays the view out at exactly w x h (also off-screen views) and draws it into a bitmap. */
    public Bitmap loadBitmapFromView(View view, int w, int h) {
        if (view == null || w <= 0 || h <= 0) return null;
        try {
            // EXACTLY specs force the size; a view must be measured and laid out before draw, or
            // an off-screen view draws nothing.
            view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, w, h);
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bmp));
            return bmp;
        } catch (Exception | OutOfMemoryError e) {
            Log.e("BalaTool.loadBitmapFromView", e.toString());
            return null;
        }
    }

    /** "H": b to the right of a; "V": b below a. Each is centred across the other direction. */
    public Bitmap mergeBitmap(Bitmap a, Bitmap b, String direction) {
        if (a == null) return b;
        if (b == null) return a;
        boolean isH = "H".equals(direction);
        // "H" with a 10x20 and a 30x10 bitmap gives 40x20, with b drawn at x 10 and y 5; any
        // direction other than "H" stacks vertically.
        int w = isH ? a.getWidth() + b.getWidth() : Math.max(a.getWidth(), b.getWidth());
        int h = isH ? Math.max(a.getHeight(), b.getHeight()) : a.getHeight() + b.getHeight();
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        if (isH) {
            canvas.drawBitmap(a, 0, (h - a.getHeight()) / 2f, null);
            canvas.drawBitmap(b, a.getWidth(), (h - b.getHeight()) / 2f, null);
        } else {
            canvas.drawBitmap(a, (w - a.getWidth()) / 2f, 0, null);
            canvas.drawBitmap(b, (w - b.getWidth()) / 2f, a.getHeight(), null);
        }
        return bmp;
    }

    private TextPaint newTextPaint(int textSize, int textColor, boolean isBold) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTypeface(isBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return paint;
    }

    // lines stacked and centred on a background of bgColor with bgAlpha, padded by padding px
    private Bitmap drawTextLines(String[] lines, int textSize, int textColor, int bgColor, int bgAlpha, boolean isBold, int padding) {
        Paint paint = newTextPaint(textSize, textColor, isBold);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Font ascent is negative, so descent - ascent is the full line height and padding -
        // ascent is the first baseline.
        int lineHeight = (int) Math.ceil(fm.descent - fm.ascent);
        // Starts at 1 so a list of empty lines still gives a bitmap at least 1 px wide.
        float maxWidth = 1;
        for (String line : lines) maxWidth = Math.max(maxWidth, paint.measureText(line));
        int w = (int) Math.ceil(maxWidth) + padding * 2;
        int h = lineHeight * lines.length + padding * 2;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // bgAlpha 0 leaves the bitmap transparent, which is what the one-line drawText passes.
        canvas.drawColor(changeColorAlpha(bgColor, bgAlpha));
        for (int i = 0; i < lines.length; i++)
            canvas.drawText(lines[i], (w - paint.measureText(lines[i])) / 2, padding + lineHeight * i - fm.ascent, paint);
        return bmp;
    }

    /** One line of text on a transparent background. */
    public Bitmap drawText(String text, int textColor, int textSize, boolean isBold) {
        if (isEmptyString(text)) return null;
        return drawTextLines(new String[]{text}, textSize, textColor, 0, 0, isBold, 0);
    }

    /** One line of text as a label: background bgColor with bgAlpha, padding px around the text. */
    public Bitmap drawText(String text, int textSize, int textColor, int bgColor, int bgAlpha, boolean isBold, int padding) {
        if (isEmptyString(text)) return null;
        return drawTextLines(new String[]{text}, textSize, textColor, bgColor, bgAlpha, isBold, padding);
    }

    /** Items separated by "｜" drawn as a list, one line each (empty items skipped). */
    public Bitmap drawTextList(String text, int textSize, int textColor, int bgColor, int bgAlpha, boolean isBold, int padding) {
        if (isEmptyString(text)) return null;
        List<String> lines = new ArrayList<>();
        // Splits on the full-width vertical bar, the form replaceSpecialChar gives '|'.
        for (String item : text.split("｜")) if (item.trim().length() > 0) lines.add(item.trim());
        if (lines.size() < 1) return null;
        return drawTextLines(lines.toArray(new String[0]), textSize, textColor, bgColor, bgAlpha, isBold, padding);
    }

    /** Text wrapped (and split at line feeds) to at most maxWidth px, as a label with padding 4. */
    public Bitmap drawTextLF(String text, int textSize, int maxWidth, int textColor, int bgColor, int bgAlpha, boolean isBold) {
        if (isEmptyString(text)) return null;
        int padding = 4;
        TextPaint paint = newTextPaint(textSize, textColor, isBold);
        // The first layout, at the full width minus padding, only finds how the text wraps and how
        // wide each line is.
        StaticLayout layout = new StaticLayout(text, paint, Math.max(1, maxWidth - padding * 2), Layout.Alignment.ALIGN_CENTER, 1.0f, 0f, false);
        float lineWidth = 1;
        for (int i = 0; i < layout.getLineCount(); i++) lineWidth = Math.max(lineWidth, layout.getLineWidth(i));
        // lay out again at the widest line, so the bitmap is no wider than the text
        layout = new StaticLayout(text, paint, (int) Math.ceil(lineWidth), Layout.Alignment.ALIGN_CENTER, 1.0f, 0f, false);
        Bitmap bmp = Bitmap.createBitmap(layout.getWidth() + padding * 2, layout.getHeight() + padding * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(changeColorAlpha(bgColor, bgAlpha));
        canvas.translate(padding, padding);
        layout.draw(canvas);
        return bmp;
    }

    /** The icon followed by the text label. */
    public Bitmap drawTextAndBmp(Bitmap icon, String text, int textSize, int textColor, int bgColor, int bgAlpha, boolean isBold) {
        return mergeBitmap(icon, drawText(text, textSize, textColor, bgColor, bgAlpha, isBold, 4), "H");
    }

    /** Outlined text: an outline of strokeColor (with strokeAlpha) under the text in textColor. */
    public Bitmap drawTextStroke(String text, int textColor, int textSize, boolean isBold, int strokeColor, int strokeAlpha) {
        if (isEmptyString(text)) return null;
        // Text size 40 gives a 4 px stroke and 4 px padding; small text still gets at least 2 px.
        float strokeWidth = Math.max(2, textSize / 10f);
        int padding = (int) Math.ceil(strokeWidth);
        Paint paint = newTextPaint(textSize, textColor, isBold);
        Paint stroke = newTextPaint(textSize, strokeColor, isBold);
        stroke.setAlpha(strokeAlpha);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(strokeWidth);
        stroke.setStrokeJoin(Paint.Join.ROUND);
        Paint.FontMetrics fm = paint.getFontMetrics();
        int w = (int) Math.ceil(paint.measureText(text)) + padding * 2;
        int h = (int) Math.ceil(fm.descent - fm.ascent) + padding * 2;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // The outline is drawn first so the fill covers its inner half and the text stays
        // readable.
        canvas.drawText(text, padding, padding - fm.ascent, stroke);
        canvas.drawText(text, padding, padding - fm.ascent, paint);
        return bmp;
    }

    /** The segment on a transparent bitmap just large enough for it (e.g. 2 x 100). */
    public Bitmap drawLine(int x0, int y0, int x1, int y1, int color, int lineWidth) {
        // From (0,50) to (100,50) at width 2: w = 100, h = 2, offX = 0, offY = 1 - 50 = -49, so
        // the line runs along y 1, the middle of the 2 px bitmap.
        int w = Math.max(1, Math.max(Math.abs(x1 - x0), lineWidth));
        int h = Math.max(1, Math.max(Math.abs(y1 - y0), lineWidth));
        float offX = (w - Math.abs(x1 - x0)) / 2f - Math.min(x0, x1);
        float offY = (h - Math.abs(y1 - y0)) / 2f - Math.min(y0, y1);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStrokeWidth(lineWidth);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(bmp).drawLine(x0 + offX, y0 + offY, x1 + offX, y1 + offY, paint);
        return bmp;
    }

    /**
     * Track statistics: 7 items, each a label line (wordSize*1.2) over a value line (wordSize), on
     * a transparent bitmap wordSize*9+40 wide, the size TrackUtils.getChartAndDesc reserves.
     * isTPE and wordF: every caller passes false and 0, and they change nothing here.
     */
    public Bitmap genTrackInformation(int wordSize, int wordColor, double distance, double minEle, double maxEle,
                                      double upEle, double downEle, Date minDate, Date maxDate, long totalTimes,
                                      boolean isTPE, int wordF) {
        String strMin = Date2String(minDate), strMax = Date2String(maxDate);
        String[][] items = {
                {"總距離", String.format("%.2f 公里", distance / 1000.0)},
                {"總時間", second2HHMMSS(totalTimes / 1000)},
                {"開始時間", strMin.length() >= 16 ? strMin.substring(0, 16) : strMin},
                {"結束時間", strMax.length() >= 16 ? strMax.substring(0, 16) : strMax},
                {"海拔範圍", String.format("%.0f~%.0f 公尺", minEle, maxEle)},
                {"總爬升", String.format("%.0f 公尺", upEle)},
                {"總下降", String.format("%.0f 公尺", downEle)},
        };
        int labelSize = (int) (wordSize * 1.2);
        int gap = 12;
        int w = wordSize * 9 + 40;
        // With wordSize 30: (36 + 12) * 7 = 336, plus (30 + 12) * 7 = 294, plus 24 and 5, gives
        // 659 px; the drawing loop ends its last value line at baseline 642.
        int h = (int) ((wordSize * 1.2 + gap) * 7) + (wordSize + gap) * 7 + gap * 2 + 5;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint label = newTextPaint(labelSize, wordColor, true);
        Paint value = newTextPaint(wordSize, wordColor, false);
        float y = gap;
        for (String[] item : items) {
            // Each item adds the label size, draws the label, then adds gap plus value size for
            // the value baseline, and a gap after it.
            y += labelSize;
            canvas.drawText(item[0], 0, y, label);
            y += gap + wordSize;
            canvas.drawText(item[1], 0, y, value);
            y += gap;
        }
        return bmp;
    }

    /** Compresses to fullPath (PNG, or JPEG for .jpg/.jpeg), creating the folder. */
    public boolean saveBitmap2File(Bitmap bitmap, String fullPath, int quality) {
        if (bitmap == null || isEmptyString(fullPath)) return false;
        String lower = fullPath.toLowerCase();
        // Only .jpg and .jpeg give JPEG; anything else is PNG, which is lossless, so quality has
        // no effect there.
        Bitmap.CompressFormat format = (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) ?
                Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        File file = new File(fullPath);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            Log.e("BalaTool.saveBitmap2File", fullPath + ": " + e);
            return false;
        }
    }

    /** Saves as Pictures/wadi/<name>.<ext> (name made file-safe), overwriting; null on failure. */
    public File saveBitmap2Picture(Bitmap bitmap, String name, String ext, int quality) {
        if (bitmap == null) return null;
        // A fixed folder under the primary storage, independent of WADI_PATH.
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pictures/wadi";
        File file = new File(dir, replaceSpecialChar(name) + "." + ext);
        if (!saveBitmap2File(bitmap, file.getAbsolutePath(), quality)) return null;
        scanFile(file.getAbsolutePath());
        return file;
    }

    /**
     * The compass image as the custom location icon WADI_PATH/userdef/indicator.png: sizePx square,
     * drawn with alpha, an outer ring (lineWidth, lineMargin from the edge, lineColor) and a heading
     * line at the top (dirLineWidth, dirLineLength, dirLineColor); width or length 0 draws none.
     */
    public void saveBitmap2WadiIndicator(Bitmap bitmap, int sizePx, int alpha, int lineWidth, int lineMargin, int lineColor,
                                         int dirLineWidth, int dirLineLength, int dirLineColor) {
        if (bitmap == null || sizePx < 1) return;
        Bitmap bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(alpha);
        // The source is scaled into the square with the given alpha; FILTER_BITMAP_FLAG smooths
        // the scaling.
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, sizePx, sizePx), paint);
        float center = sizePx / 2f;
        if (lineWidth > 0) {
            Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(lineWidth);
            ring.setColor(lineColor);
            // The stroke is centred on its radius, so half the width is subtracted: size 100,
            // margin 4 and width 6 give 50 - 4 - 3 = 43, whose outer edge lies 4 px inside the
            // edge.
            float radius = center - lineMargin - lineWidth / 2f;
            if (radius > 0) canvas.drawCircle(center, center, radius, ring);
        }
        if (dirLineWidth > 0 && dirLineLength > 0) {
            Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
            line.setStrokeWidth(dirLineWidth);
            line.setColor(dirLineColor);
            // A vertical line on the centre column, from lineMargin down by dirLineLength, marks
            // the heading at the top.
            canvas.drawLine(center, lineMargin, center, lineMargin + dirLineLength, line);
        }
        String path = WADI_PATH + "userdef/indicator.png";
        if (saveBitmap2File(bmp, path, 100)) showMessage("蛙弟定位圖已存檔:\n" + path);
        else showMessage("存檔失敗: " + path);
    }

    /** One-page PDF: the title above the bitmap. */
    public void savePdfFile(String path, Bitmap bitmap, String title) {
        if (bitmap == null || isEmptyString(path)) {
            showMessage("無圖表可存檔");
            return;
        }
        // Width 1200 gives text size 30 and a 60 px title band; narrow charts still get size 12.
        int textSize = Math.max(12, bitmap.getWidth() / 40);
        int titleHeight = isEmptyString(title) ? 0 : textSize * 2;
        PdfDocument document = new PdfDocument();
        try {
            PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(
                    bitmap.getWidth(), bitmap.getHeight() + titleHeight, 1).create());
            Canvas canvas = page.getCanvas();
            canvas.drawColor(Color.WHITE);
            if (titleHeight > 0) {
                Paint paint = newTextPaint(textSize, Color.BLACK, true);
                Paint.FontMetrics fm = paint.getFontMetrics();
                canvas.drawText(title, (bitmap.getWidth() - paint.measureText(title)) / 2,
                        titleHeight / 2f - (fm.ascent + fm.descent) / 2, paint);
            }
            canvas.drawBitmap(bitmap, 0, titleHeight, null);
            document.finishPage(page);
            File file = new File(path);
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                document.writeTo(out);
            }
            scanFile(path);
            showMessage("存檔完成:\n" + path);
        } catch (IOException | RuntimeException e) {
            Log.e("BalaTool.savePdfFile", path + ": " + e);
            showMessage("存檔失敗: " + path);
        } finally {
            // The document is closed on every path, including write failures.
            document.close();
        }
    }

    // 7. dialogs, messages, UI modes, permissions -------------------------------------------

    public void showMessage(String msg) {
        showMessage(msg, Toast.LENGTH_SHORT);
    }

    /** Toast on the main looper (callers include worker threads); only logged without a context. */
    public void showMessage(String msg, final int duration) {
        final String text = (msg == null) ? "" : msg;
        if (mContext == null) {
            Log.e("BalaTool.showMessage", "mContext is null: " + text);
            return;
        }
        // A Toast must be shown from a looper thread, so calls from workers are posted to the main
        // looper.
        if (Looper.myLooper() == Looper.getMainLooper())
            Toast.makeText(mContext, text, duration).show();
        else
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(mContext, text, duration).show());
    }

    /** AlertDialog with an OK button; msg is HTML ("\n" becomes a break). Without a live Activity: a Toast. */
    public void showDialogMessage(final String title, String msg) {
        final String html = ((msg == null) ? "" : msg).replace("\n", "<br />");
        // A dialog needs a live Activity window; a non-Activity context or a finishing Activity
        // gets a Toast instead.
        if (!(mContext instanceof Activity) || ((Activity) mContext).isFinishing()) {
            // The Toast shows only the plain text of the HTML message, with the title on its own
            // line.
            showMessage((isEmptyString(title) ? "" : title + "\n") + Html.fromHtml(html).toString());
            return;
        }
        Runnable show = () -> new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(Html.fromHtml(html))
                .setIcon(R.drawable.ic_wadi_green)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
        if (Looper.myLooper() == Looper.getMainLooper()) show.run();
        else new Handler(Looper.getMainLooper()).post(show);
    }

    /**
     * Returns the builder unshown, so the caller can add buttons before calling show.
     */
    public AlertDialog.Builder buildDailog(Context context, String title, String msg) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(msg);
    }

    public void showFileInformation(String path) {
        File file = new File(path == null ? "" : path);
        if (!file.exists()) {
            showMessage("檔案不存在: " + path);
            return;
        }
        String msg = "名稱: " + file.getName() + "\n"
                + "目錄: " + file.getParent() + "\n"
                + (file.isDirectory() ? "類型: 資料夾\n" : String.format("大小: %,d bytes\n", file.length()))
                + "修改時間: " + Date2String(new Date(file.lastModified()));
        showDialogMessage("檔案資訊", msg);
    }

    public void changeMenuItemColor(MenuItem item, int color) {
        if (item == null || item.getIcon() == null) return;
        // mutate() gives this item its own drawable state, so the tint does not spread to other
        // uses of the same icon.
        Drawable icon = item.getIcon().mutate();
        icon.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        item.setIcon(icon);
    }

    /**
     * The Activity in mContext: content view, its toolbar as the action bar, with the up button.
     * isFullScreen hides the status bar (every caller passes false).
     */
    public void setNormalMode(int layoutId, int toolbarId, boolean isFullScreen) {
        // mContext must be an AppCompatActivity; any other context throws ClassCastException here.
        AppCompatActivity activity = (AppCompatActivity) mContext;
        if (isFullScreen) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.setContentView(layoutId);
        Toolbar toolbar = activity.findViewById(toolbarId);
        // Without the toolbar the theme's own action bar, if any, still gets the up button below.
        if (toolbar != null) activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /** As setNormalMode, with translucent status and navigation bars; the layout keeps clear of them. */
    public void setTranslucentMode(int layoutId, int toolbarId, boolean isFullScreen) {
        Window window = ((Activity) mContext).getWindow();
        // The flags are set before setContentView so the first layout already sees translucent
        // bars.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setNormalMode(layoutId, toolbarId, isFullScreen);
        ViewGroup content = ((Activity) mContext).findViewById(android.R.id.content);
        // The first child of the content view is set to fit system windows, so the layout is
        // padded clear of the bars.
        if (content != null && content.getChildCount() > 0) content.getChildAt(0).setFitsSystemWindows(true);
    }

    public void setDecorFitsSystemWindows(boolean isFits) {
        // false lets the content draw behind the system bars; setSystemBarAndNavigationBar then
        // pads it.
        WindowCompat.setDecorFitsSystemWindows(((Activity) mContext).getWindow(), isFits);
    }

    /** Edge-to-edge: pads root by the system bars and shows them with dark icons. */
    public void setSystemBarAndNavigationBar(View root, WindowInsetsControllerCompat controller) {
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // The insets are consumed, so child views do not apply the same padding again.
            return WindowInsetsCompat.CONSUMED;
        });
        controller.show(WindowInsetsCompat.Type.systemBars());
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);
    }

    public String getResouceString(int resId) {
        return mContext.getString(resId);
    }

    // same as WorldMap.copyToClipboard
    public void copy2Clipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text label", text);
        clipboard.setPrimaryClip(clip);
    }

    // same as GPSservice.hasFineLocationPermission
    public boolean hasFineLocationPermission() {
        // Before Android M permissions are granted at install, so the check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        return true;
    }

    public int getPermissionStatus(String permission) {
        // Returns PERMISSION_GRANTED or PERMISSION_DENIED.
        return ContextCompat.checkSelfPermission(mContext, permission);
    }

    public boolean isAllowAccessExternalStorge() {
        // Both read and write must be granted.
        return getPermissionStatus(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && getPermissionStatus(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /** From Android 11: "允許存取所有檔案"; before that, the storage permissions. */
    public boolean isAllowManageExternalStorage() {
        // From Android R this checks the all-files access grant rather than the two storage
        // permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return Environment.isExternalStorageManager();
        return isAllowAccessExternalStorge();
    }

    // 8. intents to other screens and apps ---------------------------------------------------

    public void callOpenWeather(double lat, double lon) {
        Intent intent = new Intent(mContext, OpenWeather.class);
        // LAT and LON go as double extras, which the target screens read.
        intent.putExtra("LAT", lat);
        intent.putExtra("LON", lon);
        mContext.startActivity(intent);
    }

    public void callSunriseSunset(double lat, double lon) {
        Intent intent = new Intent(mContext, SunriseSunset.class);
        intent.putExtra("LAT", lat);
        intent.putExtra("LON", lon);
        mContext.startActivity(intent);
    }

    // as Dashboard.gotoGPSTrans, without a result
    public void gotoGPSTrans(double lat, double lon) {
        Intent intent = new Intent(mContext, GpsTran.class);
        intent.putExtra("LAT", lat);
        intent.putExtra("LON", lon);
        mContext.startActivity(intent);
    }

    public void callGnss() {
        mContext.startActivity(new Intent(mContext, Gnss.class));
    }

    /** Poster with the caller's name, elevation line (none for 0 = unknown), remark and the current time. */
    public void callPoster(String callFrom, String name, double ele, String remark) {
        Intent intent = new Intent(mContext, Poster.class);
        intent.putExtra("CALL_FROM", callFrom);
        intent.putExtra("POSTER_NAME", name);
        // An elevation of 0 is taken as unknown, so the poster gets an empty second line.
        intent.putExtra("POSTER_LINE2", ele == 0 ? "" : String.format("海拔 %.0f公尺", ele));
        intent.putExtra("POSTER_REMARK", remark);
        intent.putExtra("POSTER_TIME", getSystemStringDate());
        mContext.startActivity(intent);
    }

    /** PictureViewer on FILE_PATH ("" = browse); a content: Uri is turned into its file path when possible. */
    public void callPictureViewer(String path) {
        String filePath = (path == null) ? "" : path;
        if (filePath.startsWith("content:")) {
            // A content: Uri that can be resolved is passed on as a file path; one that cannot
            // stays as the Uri string.
            File file = getFileFromUri(Uri.parse(filePath), mContext);
            if (file != null) filePath = file.getAbsolutePath();
        }
        Intent intent = new Intent(mContext, PictureViewer.class);
        intent.putExtra("FILE_PATH", filePath);
        mContext.startActivity(intent);
    }

    public void callTextEditor(String path) {
        Intent intent = new Intent(mContext, TextEditor.class);
        intent.putExtra("FILE_PATH", path);
        mContext.startActivity(intent);
    }

    // content Uri of a file through the app's FileProvider (authority <package>.fileprovider)
    private Uri getFileProviderUri(File file) {
        // The authority must match the provider declared in the manifest, and FileProvider throws
        // IllegalArgumentException for a file outside its configured paths.
        return FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", file);
    }

    public void callPDFreader(String path) {
        File file = new File(path);
        if (!file.exists()) {
            showMessage("檔案不存在: " + path);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getFileProviderUri(file), "application/pdf");
        // Without this grant the viewing app cannot read the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showMessage("找不到可開啟PDF的應用程式");
        }
    }

    public void callShareFile(String path) {
        File file = new File(path == null ? "" : path);
        if (!file.exists()) {
            showMessage("檔案不存在: " + path);
            return;
        }
        String ext = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType == null ? "*/*" : mimeType);
        intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
        intent.putExtra(Intent.EXTRA_STREAM, getFileProviderUri(file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mContext.startActivity(Intent.createChooser(intent, "請選擇分享方式"));
    }

    // as GpsTran.sendMessage
    public void callShareMessage(String message) {
        callShareMessage(message, "座標分享");
    }

    // the map's auto-send: HttpSendAsync is package-private. Characters a URL cannot hold (Chinese
    // names in the query) go out %-encoded in UTF-8, as Android's HTTP client sends them.
    public void sendHttpAsync(String url, String station) {
        // Uri.encode leaves the listed reserved characters and '%' as they are and percent-encodes
        // the rest, so existing escapes are not encoded twice, while a space becomes %20.
        new HttpSendAsync(Uri.encode(url, ":/?#[]@!$&'()*+,;=%"), station).execute();
    }

    public void callShareMessage(String message, String subject) {
        // Empty messages are never shared.
        if (isEmptyString(message)) return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        mContext.startActivity(Intent.createChooser(intent, "請選擇分享方式"));
    }

    /** Shares a point as text: name, WGS84, the second datum, elevation, local time, remark, extra and the map link. */
    public void shareLocation(String name, double lat, double lon, double ele, String utcTime, String remark, String extra) {
        String msg = "與您分享此座標:\n";
        if (isNotEmptyString(name)) msg += "名稱: " + name + "\n";
        msg += String.format("緯度: %.6f\n經度: %.6f\n", lat, lon);
        // The default setting value matches neither datum, so no datum line is added until the
        // user picks one.
        String datum = getSecondDatum(readCookies("SECOND_DATUM_SYSTEM", "不需要"), lat, lon);
        if (isNotEmptyString(datum)) msg += datum + "\n";
        // An elevation of exactly 0 is omitted as unknown.
        if (ele != 0) msg += String.format("高度: %.1f公尺\n", ele);
        if (isNotEmptyString(utcTime)) msg += "時間: " + UTC2Local(utcTime) + "\n";
        if (isNotEmptyString(remark)) msg += "備註: " + remark + "\n";
        if (isNotEmptyString(extra)) msg += extra + "\n";
        msg += "\n請點選以下連結,開啟座標地圖:\n " + getGoogleUri(lat, lon);
        callShareMessage(msg);
    }

    public void callWebBrowser(String url) {
        if (isEmptyString(url)) return;
        try {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            showMessage("找不到可開啟的應用程式");
        }
    }

    /** The YouTube app when installed, otherwise the browser. */
    public void callYoutube(String url) {
        if (isEmptyString(url)) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // setPackage limits the intent to that app; when it is not installed,
        // ActivityNotFoundException sends the URL to the browser.
        intent.setPackage("com.google.android.youtube");
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            callWebBrowser(url);
        }
    }

    /** windy.com at lat/lon in WebViewer: the map ("一般") or the point forecast ("氣象圖"), zoom WINDY_MAP_LEVEL. */
    public void callWindy(double lat, double lon) {
        String infoType = readCookies("WINDY_INFO_TYPE", "一般");
        int level = readCookies("WINDY_MAP_LEVEL", 15);
        // The first form centres the map at lat, lon and level; the second also puts the point
        // into the path, which selects the point forecast.
        String url = infoType.equals("一般") ?
                String.format("https://www.windy.com/?%.4f,%.4f,%d", lat, lon, level) :
                String.format("https://www.windy.com/%.4f/%.4f?%.4f,%.4f,%d", lat, lon, lat, lon, level);
        Intent intent = new Intent(mContext, WebViewer.class);
        intent.putExtra("NAME", "Windy " + infoType);
        intent.putExtra("URI", url);
        intent.putExtra("REMARK", String.format("座標: %.6f, %.6f", lat, lon));
        intent.putExtra("TYPE", "Windy天氣");
        mContext.startActivity(intent);
    }

    /** A map app on geo:lat,lon; the Google Maps page when no app takes it. */
    public void openGoogleMap(double lat, double lon) {
        // The q= part asks the map app to drop a pin at the point, not just to centre there.
        Uri uri = Uri.parse(String.format("geo:%.6f,%.6f?q=%.6f,%.6f", lat, lon, lat, lon));
        try {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            callWebBrowser(getGoogleUri(lat, lon));
        }
    }

    // no '&': WadiDBHelper puts it unencoded into a query
    public String getGoogleUri(double lat, double lon) {
        return String.format("https://maps.google.com/?q=%.6f,%.6f", lat, lon);
    }

    /** "n123" -> node/123, "w.." -> way, "r.." -> relation; "" otherwise. */
    public String getOSMuri(String osmId) {
        // The type letter is case-insensitive and the rest must be digits: " W987 " gives way/987,
        // while "n12a" gives "".
        if (osmId == null || !osmId.trim().matches("[nwrNWR]\\d+")) return "";
        String id = osmId.trim();
        String type;
        switch (Character.toLowerCase(id.charAt(0))) {
            case 'n': type = "node"; break;
            case 'w': type = "way"; break;
            default: type = "relation"; break;
        }
        return "https://www.openstreetmap.org/" + type + "/" + id.substring(1);
    }

    /**
     * "SINGLE": ChooseFile; otherwise FileChooser, which itself opens the system picker when the
     * FILE_CHOOSER setting is "SYSTEM" (unless the caller adds USE_CHOOSER "TREE").
     */
    public Intent getIntentFileChooser(Context context, String chooser) {
        // Any other value, including null, gives FileChooser.
        if ("SINGLE".equals(chooser)) return new Intent(context, ChooseFile.class);
        return new Intent(context, FileChooser.class);
    }

    // same extras as GpsTran.sendResultOK
    public Intent sendResultOK(String action, String name, double lat, double lon) {
        Intent intent = new Intent();
        // A null action becomes the text "NULL", so the receiver always finds the extra.
        intent.putExtra("ACTION", (action == null) ? "NULL" : action);
        intent.putExtra("SELECT_NAME", name);
        intent.putExtra("SELECT_LAT", lat);
        intent.putExtra("SELECT_LON", lon);
        return intent;
    }

    // 9. network, logging, version ------------------------------------------------------------
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isNetWorkAvailable() {
        return isNetworkAvailable();
    }

    // The maker's usage-log service is not part of this project: the record is only logged,
    // nothing leaves the device.
    public void upload2UseLog(String user, String feature, double lat, double lon, double ele, String remark) {
        // Locale.US keeps the coordinates with a '.' decimal mark in the logged line.
        Log.i("upload2UseLog", String.format(Locale.US, "%s|%s|%.6f|%.6f|%.0f|%s", user, feature, lat, lon, ele, remark));
    }

    public String getWadiVersion(Context c) {
        // Built with an empty second argument only to read the version.
        return new SDwriter(c, "").getWadiVersion();
    }

    // 10. GPX/XML helpers (DOM, not namespace aware) ------------------------------------------
    private Element childElement(Element e, String tag) {
        if (e == null) return null;
        // Only direct children are searched, unlike getElementsByTagName, and names are compared
        // in full, so a prefixed "gpx:name" does not match "name".
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tag)) return (Element) n;
        }
        return null;
    }

    // trimmed text of the direct child element tag, else def
    public String getXmlNodeValue(Element e, String tag, String def) {
        Element c = childElement(e, tag);
        // getTextContent joins the text of all nested nodes, so markup inside the element is
        // flattened.
        String s = c == null ? "" : c.getTextContent().trim();
        return s.length() > 0 ? s : def;
    }

    public String getXmlChildNodeValue(Element e, String def) {
        String s = e == null ? "" : e.getTextContent().trim();
        return s.length() > 0 ? s : def;
    }

    // the child nodes of the first descendant element tag, null when there is none
    public NodeList getChildNodeList(Element e, String tag) {
        // getElementsByTagName searches all descendants in document order and keeps the first
        // match.
        NodeList nl = e.getElementsByTagName(tag);
        return nl.getLength() > 0 ? nl.item(0).getChildNodes() : null;
    }

    public boolean isAncestorEquals(Node n, String nodeName) {
        // The search starts at the parent, so n itself is never matched: a name element inside a
        // trk element gives true for "trk".
        for (Node p = n == null ? null : n.getParentNode(); p != null; p = p.getParentNode()) {
            if (nodeName.equals(p.getNodeName())) return true;
        }
        return false;
    }

    // trkpt/rtept/wpt position; the time is normalised to the stored UTC form
    public GpxPoint getXmlPoint(Element pt) {
        // ele defaults to "0" when absent; a missing lat or lon attribute reads as "", which goes
        // through string2Double like any other text.
        return new GpxPoint(string2Double(pt.getAttribute("lat")), string2Double(pt.getAttribute("lon")),
                string2Double(getXmlNodeValue(pt, "ele", "0")), normalizeUTC(getXmlNodeValue(pt, "time", "")));
    }

    // as getXmlPoint, plus name, desc (or cmt), sym (Garmin names back to codes) and a local picture link
    public GpxMarker getXmlMarker(Element wpt) {
        GpxPoint p = getXmlPoint(wpt);
        // desc wins; cmt is used only when desc is missing or blank.
        String remark = getXmlNodeValue(wpt, "desc", getXmlNodeValue(wpt, "cmt", ""));
        String sym = getXmlNodeValue(wpt, "sym", "MARKER");
        // Garmin names map back to codes case-insensitively; an unknown sym is kept as written.
        for (String[] g : GARMIN_SYMBOL) {
            if (g[1].equalsIgnoreCase(sym)) {
                sym = g[0];
                break;
            }
        }
        Element link = childElement(wpt, "link");
        String href = link == null ? "" : link.getAttribute("href");
        // Only local picture paths are kept; a link containing "://" is a web address and is
        // dropped.
        String picPath = (isPictureFile(href) && !href.contains("://")) ? href : "";
        return new GpxMarker(p.lat, p.lon, p.ele, p.time, getXmlNodeValue(wpt, "name", ""), remark, sym, picPath);
    }

    // GPX 1.1 metadata/name, GPX 1.0 name, KML Document/name, else def
    public String getGpxMetaName(Element root, String def) {
        // Tried in the order GPX 1.1, GPX 1.0, then KML; childElement returns null for a missing
        // container, and getXmlNodeValue then gives "".
        String s = getXmlNodeValue(childElement(root, "metadata"), "name", "");
        if (s.length() < 1) s = getXmlNodeValue(root, "name", "");
        if (s.length() < 1) s = getXmlNodeValue(childElement(root, "Document"), "name", "");
        return s.length() > 0 ? s : def;
    }

    public String addXMLtag(String tag, String value) {
        return addXMLtag(tag, value, "", "");
    }

    public String addXMLtag(String tag, String value, String indent, String eol) {
        // The value goes in verbatim; text that may hold '&' or '<' must pass through
        // replaceSpecialChar first.
        return indent + "<" + tag + ">" + value + "</" + tag + ">" + eol;
    }

    // 11. symbols and markers: MyConstant.lstMarkerSymbolName codes, lstMarkerSymbolChinese names.
    // Markers hold either (GpxWpt stores the Chinese name), so every lookup accepts both.
    private static final String[][] GARMIN_SYMBOL = {
            {"PEAK", "Summit"}, {"SURVEYPOINT", "Flag, Red"}, {"CAMPGROUND", "Campground"},
            {"ACCOMMODATION", "Lodging"}, {"TRAILHEAD", "Trail Head"}, {"CAMERA", "Scenic Area"},
            {"INFORMATION", "Information"}, {"TOILETS", "Restroom"}, {"WATER", "Drinking Water"},
            {"PHONE", "Telephone"}, {"REST", "Picnic Area"}, {"MILESTONE", "Mile Marker"},
            {"BUS", "Ground Transportation"}, {"DANGER", "Medical Facility"}, {"FOOD", "Restaurant"}};
    /**
     * Entries end in ',' as getMarkerShowType writes them, and getListMarkerChecked compares the
     * whole setting to this text with equals.
     */
    private static final String SHOW_PRESET = "PEAK,SURVEYPOINT,REST,CAMPGROUND,";

    private int symbolIndex(String symbol) {
        // Codes are tried first, then Chinese names; the same index joins the two lists.
        int i = getListStringIndex(symbol, MyConstant.lstMarkerSymbolName);
        return i >= 0 ? i : getListStringIndex(symbol, MyConstant.lstMarkerSymbolChinese);
    }

    private String symbolCode(String symbol) {
        int i = symbolIndex(symbol);
        // An unknown symbol passes through unchanged and null becomes "".
        return i >= 0 ? MyConstant.lstMarkerSymbolName[i] : (symbol == null ? "" : symbol);
    }

    public String getSymbolDisplayName(String symbol) {
        if (symbol == null) return "";
        int i = getListStringIndex(symbol, MyConstant.lstMarkerSymbolName);
        // Only codes are translated; a Chinese name or an unknown text comes back as it is.
        return i >= 0 ? MyConstant.lstMarkerSymbolChinese[i] : symbol;
    }

    public String getSymbolGarminName(String symbol) {
        String code = symbolCode(symbol);
        for (String[] g : GARMIN_SYMBOL) {
            if (g[0].equals(code)) return g[1];
        }
        // Without a Garmin mapping the original argument is returned, not the resolved code.
        return symbol;
    }

    // index into the symbol lists and lstKMLurl; an unknown symbol gives 0, the plain marker
    public int getSymbolIndex(String symbol) {
        return Math.max(0, symbolIndex(symbol));
    }

    // drawable sym_<code> when the resources have one, else the red marker
    public int getSymbolIcon(String symbol) {
        String code = symbolCode(symbol).toLowerCase(Locale.US);
        // getIdentifier needs a valid resource name, so a code with any other character, such as
        // an unknown Chinese name, skips the lookup and gets the red marker.
        int id = code.matches("[a-z0-9_]+") ?
                mContext.getResources().getIdentifier("sym_" + code, "drawable", mContext.getPackageName()) : 0;
        return id != 0 ? id : R.drawable.ic_marker_red;
    }

    // KML icon href back to a symbol code, by URL or by file name
    public String getSymbolFromIcon(String href) {
        if (isEmptyString(href)) return "MARKER";
        // The part after the last '/', or the whole href when it holds none.
        String name = href.substring(href.lastIndexOf('/') + 1);
        for (int i = 0; i < MyConstant.lstKMLurl.length && i < MyConstant.lstMarkerSymbolName.length; i++) {
            // The stored URLs have '&' escaped for XML, so they are unescaped before comparing
            // with a parsed href.
            String url = MyConstant.lstKMLurl[i].replace("&amp;", "&");
            if (url.equals(href) || url.substring(url.lastIndexOf('/') + 1).equals(name))
                return MyConstant.lstMarkerSymbolName[i];
        }
        return "MARKER";
    }

    // [0] hide plain markers, [1] the preset list, [2..] one entry per symbol
    public String[] getListMarkerName() {
        String[] names = new String[MyConstant.lstMarkerSymbolChinese.length + 2];
        names[0] = "無標示";
        names[1] = "選定顯示";
        // The symbol names start at index 2, after the two fixed entries.
        System.arraycopy(MyConstant.lstMarkerSymbolChinese, 0, names, 2, names.length - 2);
        return names;
    }

    public boolean[] getListMarkerChecked(String showType) {
        if (showType == null) showType = "";
        boolean[] checked = new boolean[MyConstant.lstMarkerSymbolName.length + 2];
        // Entries 0 and 1 are set only by an exact match of the setting.
        checked[0] = showType.equals("NONE_MARKER");
        checked[1] = showType.equals(SHOW_PRESET);
        for (int i = 2; i < checked.length; i++) {
            // "ALL" checks every symbol; otherwise each code followed by ',' is looked for, so one
            // code cannot match inside another that merely ends the same way.
            checked[i] = showType.equals("ALL") || showType.contains(MyConstant.lstMarkerSymbolName[i - 2] + ",");
        }
        return checked;
    }

    // every entry ends with "," (matched with contains(symbol + ","))
    public String getMarkerShowType(boolean[] checked) {
        StringBuilder sb = new StringBuilder();
        // Bounded by both lengths, so a checked array of a different size cannot run past the
        // symbol list.
        for (int i = 2; i < checked.length && i - 2 < MyConstant.lstMarkerSymbolName.length; i++) {
            if (checked[i]) sb.append(MyConstant.lstMarkerSymbolName[i - 2]).append(",");
        }
        return sb.toString();
    }

    // true when any symbol entry is checked
    public boolean getMarkerShowCount(boolean[] checked) {
        // Entries 0 and 1 are the fixed choices and do not count.
        for (int i = 2; i < checked.length; i++) {
            if (checked[i]) return true;
        }
        return false;
    }

    // the rules of GpxExporter's marker filter
    public boolean isMarkerShow(String showType, String symbol) {
        // An empty setting shows nothing. "NONE_MARKER" shows everything except plain markers. The
        // symbol is resolved to its code first, so markers stored under their Chinese name match
        // too.
        if (isEmptyString(showType)) return false;
        if (showType.equals("ALL")) return true;
        String code = symbolCode(symbol);
        if (showType.equals("NONE_MARKER")) return !code.equals("MARKER");
        return showType.contains(code + ",");
    }

    public int getCurrentLocationMarkerIndex(String name) {
        // The index within the marker_current_location resource array, or -1 when the name is
        // absent.
        return getListStringIndex(name, mContext.getResources().getStringArray(R.array.marker_current_location));
    }
}
