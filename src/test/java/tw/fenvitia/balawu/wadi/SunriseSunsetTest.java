/*
 * Checks the sunrise and sunset screen, whose table is one text block: a zone heading, a column
 * header, then one row per day. The device zone is fixed to Taipei before each test and restored
 * afterwards. A local HTTP server records the zone lookups the screen makes for its point, and the
 * Gazetteer shadow answers place searches. open() waits until the point's zone has come back,
 * while start() alone tests the table drawn at once in the device zone. One test then checks a
 * single computed row against published times, allowing one minute either way.
 */
package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mapsforge.core.model.LatLong;
import org.robolectric.annotation.Config;

import tw.fenvitia.balawu.TestKit;
import tw.fenvitia.balawu.stubs.StandInServer;

/** SunriseSunset: the day table, the point's time zone from the stand-in GeoNames API, place lookup, settings. */
@Config(shadows = TestKit.Gazetteer.class)
public class SunriseSunsetTest extends TestKit {
    /**
     * TIME is two-digit hours and minutes. ROW is a dotted year, month and day, one weekday
     * character in parentheses, then sunrise and sunset, each separated by two spaces. With both
     * twilight options on, a row carries four more TIME columns.
     */
    static final String TIME = "\\d\\d:\\d\\d", ROW = "\\d{4}\\.\\d\\d\\.\\d\\d\\(.\\)  " + TIME + "  " + TIME;
    TimeZone device;
    SunriseSunset s;

    @Before
    public void taiwanDevice() throws Exception {
        // The device zone is saved so the After method can restore it, since TimeZone.setDefault
        // changes the zone for the whole JVM.
        device = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
        // The recorded requests are cleared so that index 0 is this test's first lookup.
        StandInServer.start();
        StandInServer.requests().clear();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(device);
    }

    String text(int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    /** As tool.callSunriseSunset starts it; waits for the point's zone to come back. */
    SunriseSunset open(double lat, double lon) throws InterruptedException {
        s = start(SunriseSunset.class, "LAT", lat, "LON", lon);
        // The zone label turns to the local marker only after the lookup has returned, so tests
        // that open this way can read the point's zone at once.
        await(() -> text(R.id.txtTimeZoneType).equals("當地"));
        return s;
    }

    @Test
    public void drawsTheDayTable() {
        // Without waiting for the lookup, the table is drawn in the device zone.
        s = start(SunriseSunset.class, "LAT", 25.0478, "LON", 121.5170);
        String[] lines = text(R.id.txtStatus).split("\n");
        assertEquals(" 日　　　 期　　日出　 日落　曙始　 暮終　海曙始 海暮終", lines[1]);
        // Two heading lines plus 31 day rows are expected when no day count is stored.
        assertEquals(2 + 31, lines.length);
        for (int i = 2; i < lines.length; i++) assertTrue(lines[i], lines[i].matches(ROW + "  " + TIME + "  " + TIME + "  " + TIME + "  " + TIME));
    }

    /** The point's zone from GeoNames (stand-in): shown as 當地, kept in QUERY_TIMEZONE, and the table redrawn in it. */
    @Test
    public void looksUpThePointsTimeZone() throws Exception {
        open(35.6812, 139.7671);
        // The lookup sends the latitude and longitude with six decimals each.
        assertEquals("GET http://api.geonames.org/timezoneJSON?lat=35.681200&lng=139.767100&username=YOUR_GEONAMES_USERNAME",
                StandInServer.requests().get(0));
        assertEquals("Asia/Tokyo", text(R.id.txtLocalTimeZone));
        assertEquals("Asia/Tokyo", prefs().getString("QUERY_TIMEZONE", ""));
        // The reply's zone is shown, stored in QUERY_TIMEZONE and used as the table heading.
        assertTrue(text(R.id.txtStatus).startsWith("●依據時區：Asia/Tokyo\n"));
    }

    /** 搜尋 with a place name: the geocoder's point, its name, and its zone. */
    @Test
    public void looksAPlaceUp() throws Exception {
        open(35.6812, 139.7671);
        shadowOf(s).clickMenuItem(R.id.btnSearch);
        type("玉山");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // The geocoder's point is shown with six decimals, and the place name is followed by its
        // district in parentheses.
        assertEquals("23.470000,120.957200", text(R.id.txtLatLon));
        assertEquals("玉山(信義鄉)", text(R.id.txtAddress));
        // The new point triggers its own zone lookup, so the test waits until the label changes.
        await(() -> text(R.id.txtLocalTimeZone).equals("Asia/Taipei"));
        assertTrue(StandInServer.requests().contains(
                "GET http://api.geonames.org/timezoneJSON?lat=23.470000&lng=120.957200&username=YOUR_GEONAMES_USERNAME"));
    }

    /** A tap on a zone draws the table in it: the device's (Taipei) or the point's (Tokyo, an hour later). */
    @Test
    public void switchesTheTimeZone() throws Exception {
        open(35.6812, 139.7671);
        String tokyo = text(R.id.txtStatus).split("\n")[2];
        // whichClicked is called directly with the zone view, and the chosen zone's text turns
        // yellow.
        s.whichClicked(s.findViewById(R.id.txtCurTimeZone));
        String taipei = text(R.id.txtStatus).split("\n")[2];
        assertTrue(text(R.id.txtStatus).startsWith("●依據時區：Asia/Taipei\n"));
        assertEquals(Color.YELLOW, ((TextView) s.findViewById(R.id.txtCurTimeZone)).getCurrentTextColor());
        // Tokyo is one hour ahead of Taipei, so the same sunrise reads 60 minutes later in Tokyo
        // time.
        assertEquals(60, minutes(tokyo.substring(15, 20)) - minutes(taipei.substring(15, 20)));
        s.whichClicked(s.findViewById(R.id.txtLocalTimeZone));
        assertEquals(tokyo, text(R.id.txtStatus).split("\n")[2]);
    }

    /**
     * Converts an HH:MM string to minutes after midnight, for example 05:04 gives 5*60+4=304.
     */
    static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
    }

    /** The twilight columns go on and off (kept in the settings), and the day count is set in its dialog. */
    @Test
    public void twilightColumnsAndNumberOfDays() {
        s = start(SunriseSunset.class, "LAT", 25.0478, "LON", 121.5170);
        // Each menu item flips its column from on to off. Reading with a default of true shows
        // that false was stored, and the row then matches the plain ROW with no twilight columns.
        shadowOf(s).clickMenuItem(R.id.useCivilTwilight);
        shadowOf(s).clickMenuItem(R.id.useNaticalTwilight);
        assertFalse(prefs().getBoolean("USE_CIVIL_TWILIGHT", true));
        assertFalse(prefs().getBoolean("USE_NATICAL_TWILIGHT", true));
        assertTrue(text(R.id.txtStatus).split("\n")[2].matches(ROW));
        shadowOf(s).clickMenuItem(R.id.btnDate);
        // The minimum-value label sets the day count to the dialog's lowest value, 1, which leaves
        // two heading lines and one row.
        latestDialog().findViewById(R.id.txtMinValue).performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, prefs().getInt("SUNRISE_SUNSET_QUERY_DAYS", 0));
        assertEquals(3, text(R.id.txtStatus).split("\n").length);
    }

    @Test
    public void sharesAndOpensWindyAndTheWeather() throws Exception {
        open(25.0478, 121.5170);
        shadowOf(s).clickMenuItem(R.id.btnShare);
        // Sharing goes through a chooser, so the text sits inside the wrapped EXTRA_INTENT. It
        // begins with the point, the place, the local zone and the table heading.
        String shared = next(s).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("座標：25.047800,121.517000\n臺北車站(中正區)\n當地：Asia/Taipei\n\n●依據時區：Asia/Taipei\n"));
        shadowOf(s).clickMenuItem(R.id.btnWindy);
        // The Windy page receives the point with four decimals and zoom 15 through the URI extra.
        assertEquals("https://www.windy.com/?25.0478,121.5170,15", next(s).getStringExtra("URI"));
        shadowOf(s).clickMenuItem(R.id.btnOpenWeahter);
        Intent weather = next(s);
        assertEquals(OpenWeather.class.getName(), weather.getComponent().getClassName());
        assertEquals(25.0478, weather.getDoubleExtra("LAT", 0), 1e-9);
    }

    /** Taipei 101 on 2024-06-21: sunrise 05:04 and sunset 18:46, civil twilight 04:38 to 19:12 (NOAA solar calculator). */
    @Test
    public void rowOfAKnownPlaceAndDateIsWithinAMinute() {
        s = start(SunriseSunset.class, "LAT", 25.0330, "LON", 121.5654);
        Calendar day = Calendar.getInstance();
        day.set(2024, Calendar.JUNE, 21, 12, 0);
        // Noon local time keeps the requested day the same in any zone near Taipei. The row is
        // built for the given point, day and zone name.
        String row = s.getSunriseSunset(new LatLong(25.0330, 121.5654), day, "Asia/Taipei");
        assertTrue(row, row.startsWith("2024.06.21(五)  "));
        // Split on whitespace, t[0] is the date and t[1] to t[4] are sunrise, sunset, civil dawn
        // and civil dusk, each compared to the published minute with a tolerance of 1.
        String[] t = row.trim().split("\\s+");
        int[] published = {5 * 60 + 4, 18 * 60 + 46, 4 * 60 + 38, 19 * 60 + 12};
        for (int i = 0; i < published.length; i++) assertEquals(t[i + 1], published[i], minutes(t[i + 1]), 1);
    }
}
