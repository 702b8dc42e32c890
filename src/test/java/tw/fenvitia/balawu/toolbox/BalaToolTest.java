/*
 * Unit tests of BalaTool's helpers for coordinates, distance, time, pasted text, preferences and
 * file names, each run on a fresh BalaTool built on the Robolectric application. The datum tests
 * read results from public fields (twd97X/Y, twd67X/Y, retLat/retLon). Each conversion call
 * overwrites those fields, so every assertion has to follow the call that set them. setUp pins the
 * default zone to Asia/Taipei (UTC+8), and restoreZone puts the JVM's own zone back, because later
 * tests in the same JVM share the default.
 */
package tw.fenvitia.balawu.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mapsforge.core.model.LatLong;

import tw.fenvitia.balawu.TestKit;

public class BalaToolTest extends TestKit {
    /**
     * Captured when the instance is built, before setUp changes the default, so restoreZone can
     * put back whatever zone the JVM had.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private BalaTool tool;

    @Before
    public void setUp() {
        // Local times in the assertions are UTC+8, so 01:02:03 UTC shows as 09:02:03; without this
        // the time tests would depend on the host's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
        tool = new BalaTool(app());
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Yushan main peak and Taipei 101, WGS84 -> TWD97 TM2 (references from PROJ, EPSG:4326 ->
     * EPSG:3826) and back, as GpsTran chains them; TWD67 against the 7-parameter datum shift
     * (the affine shift the map grid also uses is good to a few metres), and 67 -> 97 back.
     */
    @Test
    public void taiwanDatumsAtKnownPoints() {
        // wgs2twd97 returns the text rounded to whole metres and also leaves the unrounded metres
        // in twd97X/twd97Y, which the next two lines check to within 1 m.
        assertEquals("TWD97: 245628, 2596330", tool.wgs2twd97(23.4700, 120.9572));
        assertEquals(245627.81, tool.twd97X, 1);
        assertEquals(2596329.81, tool.twd97Y, 1);
        // calWGS2TWD97 fills the same fields without building any text.
        tool.calWGS2TWD97(25.0340, 121.5645);
        assertEquals(306965.53, tool.twd97X, 1);
        assertEquals(2769662.22, tool.twd97Y, 1);

        // The inverse of the projection above, so the result must come back to the input within
        // 1e-5 degrees, about a metre.
        tool.twd97toWgs84(306965.53, 2769662.22);
        assertEquals(25.0340, tool.retLat, 1e-5);
        assertEquals(121.5645, tool.retLon, 1e-5);

        // At this point TWD97 to TWD67 moves about 829 m west (245627.81 to 244798.7) and 206 m
        // north, checked to within 5 m.
        tool.twd97totwd67(245627.81, 2596329.81);
        assertEquals(244798.7, tool.twd67X, 5);
        assertEquals(2596536.2, tool.twd67Y, 5);
        // The round trip 97 -> 67 -> 97 -> WGS84 chains the datum shift with the projection, so
        // the tolerances widen to 2 m and 3e-5 degrees.
        tool.twd67totwd97(tool.twd67X, tool.twd67Y);
        assertEquals(245627.81, tool.twd97X, 2);
        assertEquals(2596329.81, tool.twd97Y, 2);
        tool.twd97toWgs84(tool.twd97X, tool.twd97Y);
        assertEquals(23.4700, tool.retLat, 3e-5);
        assertEquals(120.9572, tool.retLon, 3e-5);
    }

    /** Ellipsoid distances in metres and initial bearings 0..360 (references from PROJ's geod). */
    @Test
    public void distanceAndBearing() {
        // One degree of longitude along the equator, and due east is a bearing of 90.
        assertEquals(111319.49, tool.calDistance(0, 0, 0, 1), 0.5);
        assertEquals(90, tool.calBearing(0, 0, 0, 1), 0.01);
        assertEquals(183881.39, tool.calDistance(25.0340, 121.5645, 23.4700, 120.9572), 1);
        // Taipei to Yushan heads south-southwest at 199.72. The reverse bearing, 19.47, is not
        // exactly 180 off, because initial bearings on the ellipsoid differ at each end.
        assertEquals(199.72, tool.calBearing(25.0340, 121.5645, 23.4700, 120.9572), 0.01);
        assertEquals(19.47, tool.calBearing(23.4700, 120.9572, 25.0340, 121.5645), 0.01);
    }

    /** Stored UTC (19 chars, GPX Z/millis/offset forms too) <-> shown local time, and the "" / null callers test. */
    @Test
    public void timeFormatsBothWays() {
        assertEquals("2024-05-01 09:02:03", tool.UTC2Local("2024-05-01T01:02:03"));
        assertEquals("2024-05-01 09:02:03", tool.UTC2Local("2024-05-01T01:02:03Z"));
        // The offset is honoured: 01:02:03 at +02:00 is 23:02:03 UTC the day before, shown as
        // 07:02:03 in Taipei, and the milliseconds are dropped.
        assertEquals("2024-05-01 07:02:03", tool.UTC2Local("2024-05-01T01:02:03.250+02:00"));
        assertEquals("", tool.UTC2Local(""));
        // Text that is not a time comes back unchanged instead of failing.
        assertEquals("無時間", tool.UTC2Local("無時間"));
        assertEquals("2024-05-01T01:02:03", tool.local2UTC("2024-05-01 09:02:03"));

        Date d = tool.string2Date("2024-05-01 09:02:03");
        assertEquals("2024-05-01T01:02:03", tool.Date2UTC(d));
        assertEquals("2024-05-01 09:02:03", tool.Date2String(d));
        assertEquals("2024-05-01", tool.date2StringDate(d));
        assertEquals("2024.05.01 09:02:03", tool.longTime2DotString(d.getTime()));
        // string2Date also reads the dotted form. The Z form gives the same instant as 09:02:03
        // Taipei, so here the Z string is taken as local time.
        assertEquals(d, tool.string2Date("2024.05.01 09:02:03"));
        assertEquals(d, tool.string2Date("2024-05-01T09:02:03Z"));
        assertNull(tool.string2Date(""));
        // Month 13 and day 45 give null, so parsing is not lenient.
        assertNull(tool.string2Date("2024-13-45 00:00:00"));
        assertEquals("", tool.Date2UTC(null));
        assertEquals("", tool.Date2String(null));

        // 01:00 to 02:30 is 90 minutes, which is 5,400,000 ms, even with a Z form and a bare form
        // mixed.
        assertEquals(5400000, tool.calTimeRange("2024-05-01T01:00:00Z", "2024-05-01T02:30:00"));
        // An empty start gives 0 instead of throwing.
        assertEquals(0, tool.calTimeRange("", "2024-05-01T02:30:00"));
        // 90061 s is 25 h 1 min 1 s, and the hours do not wrap at 24.
        assertEquals("25:01:01", tool.second2HHMMSS(90061));
        // Only the digit count is checked, since the value depends on the current clock.
        assertTrue(tool.getCurrentFullDateTime_N().matches("\\d{14}"));
    }

    /** The text pasted into GpsTran: the app's own share messages and answer lines, links, plain pairs. */
    @Test
    public void string2LatLongForms() {
        // Every form encodes 23.47 N, 120.9572 E. For example, 23º28'12.0" is 23 + 28/60 + 12/3600
        // = 23.47, 57.432' is 0.9572, and longitude-first text is accepted too.
        String[] forms = {
                "與您分享此座標:\n緯度: 23.470000\n經度: 120.957200\nTWD97: 245628, 2596330\n",
                "緯度: " + tool.dd2ddmmss(23.47) + "\n經度: " + tool.dd2ddmmss(120.9572) + "\n高度: 3952.0公尺\n",
                tool.dd2ddmmss(23.47, 120.9572),
                "23º28'12.0\"N, 120º57'25.9\"E",
                "23º28.200'N, 120º57.432'E",
                "120°57'25.9\"E 23°28'12.0\"N",
                "請點選以下連結,開啟座標地圖:\n https://maps.google.com/?q=23.470000,120.957200",
                "geo:23.47,120.9572?q=23.47,120.9572",
                "https://www.google.com/maps/@23.47,120.9572,15z",
                "23.47, 120.9572",
        };
        for (String s : forms) {
            LatLong ll = tool.string2LatLong(s);
            // The input string is the failure message, so a failing form names itself.
            assertEquals(s, 23.47, ll.latitude, 1e-4);
            assertEquals(s, 120.9572, ll.longitude, 1e-4);
        }
        LatLong south = tool.string2LatLong("-33.856800,151.215300");
        assertEquals(-33.8568, south.latitude, 1e-6);
        assertEquals(151.2153, south.longitude, 1e-6);
        // Negative values survive dd2ddmmss followed by string2LatLong, so southern and western
        // signs are kept.
        LatLong west = tool.string2LatLong(tool.dd2ddmmss(-33.8568, -70.5));
        assertEquals(-33.8568, west.latitude, 1e-4);
        assertEquals(-70.5, west.longitude, 1e-4);
        // Latitude 95.5 and longitude 200.25 are out of range, so no point is returned.
        assertNull(tool.string2LatLong("座標 95.5, 200.25"));
    }

    /** A double setting (END_LAT, INATURA_MIN_LAT...) is read back with getFloat. */
    @Test
    public void doublePreferenceReadsAsFloat() {
        // saveCookies is given a double here, yet getFloat reads it back without error, so it is
        // stored as a float and only about 7 significant digits survive.
        tool.saveCookies("END_LAT", 23.4700d);
        assertEquals(23.47f, prefs().getFloat("END_LAT", 0), 1e-6);
    }

    /** Export targets under ROOT/wadi/<sub>/, and time-stamped names as BackupJob and GpxExporter build them. */
    @Test
    public void changeFilenameAndNewFilename() {
        // The sub-folder may be nested, as in kmz/trip, and changeFilename creates it, as the next
        // assertion checks.
        File doc = tool.changeFilename("doc", "kmz/trip", "kml");
        assertEquals(new File(ROOT, "wadi/kmz/trip/doc.kml"), doc);
        assertTrue(doc.getParentFile().isDirectory());
        // The '/' and ':' in the name do not become path parts, and an empty sub-folder puts the
        // file straight under wadi.
        File csv = tool.changeFilename("a/b:c", "", "csv");
        assertEquals(new File(ROOT, "wadi"), csv.getParentFile());
        assertTrue(csv.getName().endsWith(".csv") && !csv.getName().contains("/") && !csv.getName().contains(":"));
        // An empty extension keeps the name as given, with no dot added.
        assertEquals(new File(ROOT, "wadi/backup/DB.1.db"), tool.changeFilename("DB.1.db", "backup", ""));
        // An empty name gives null instead of a file.
        assertNull(tool.changeFilename("", "gpx", "gpx"));

        // newFilename builds prefix + 14 digits + an optional .ext; with an empty folder the
        // result is just that name.
        assertTrue(tool.newFilename("", "DB.", "db").matches("DB\\.\\d{14}\\.db"));
        assertTrue(tool.newFilename("", "wadi-cctv-", "").matches("wadi-cctv-\\d{14}"));
        String model = new File(ROOT, "wadi/kmz/trip/files").getPath();
        // With a folder, the result is that path plus a separator plus the name, so stripping them
        // must leave only the stamped name.
        String img = tool.newFilename(model, "wadi-3-", "png");
        assertTrue(img, img.replace(model + File.separator, "").matches("wadi-3-\\d{14}\\.png"));
    }
}
