/*
 * Checks the coordinate converter between WGS84 decimal degrees, degrees-minutes-seconds, TWD97
 * and TWD67 grid values, with the input mode chosen by buttons and the conversion run from the
 * menu. A conversion writes every output field, so one input can be checked through all the
 * others, and TWD67 can be typed in and converted back to the same point. The tests also cover the
 * text parser for pasted coordinates, the refusal of out-of-range input and the results the screen
 * returns as a centre, a target or a new marker. The last tests cover sharing and map, weather,
 * sunrise and wind intents and the clear action.
 */
package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import tw.fenvitia.balawu.TestKit;

/**
 * GpsTran as IamHere, Dashboard and EditLatLon start it (LAT/LON, request 220). The TWD97 figures
 * are the TM2 zone 121 projection (EPSG:3826) of each point as PROJ computes it; TWD67 is checked
 * against the usual main-island offset from TWD97 (about -828 m east, +207 m north).
 */
public class GpsTranTest extends TestKit {
    private static GpsTran open(double lat, double lon) {
        // Starts the activity as its callers do, with LAT and LON as double extras.
        return start(GpsTran.class, "LAT", lat, "LON", lon);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void put(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static double num(Activity a, int id) {
        // Throws NumberFormatException on an empty field, so use it only where a value is
        // expected.
        return Double.parseDouble(text(a, id));
    }

    @Test
    public void decimalDegreesToDmsTwd97AndTwd67() {
        GpsTran g = open(23.4697, 120.9570); // Yushan main peak
        assertEquals("23.469700,120.957000", text(g, R.id.txtAnsDD));
        // Traced: 0.4697 × 60 = 28.182 minutes and 0.957 × 60 = 57.42 minutes.
        assertEquals("23º28.182'N, 120º57.420'E", text(g, R.id.lblAnsDDMM));
        // Traced: 0.182 × 60 = 10.92 seconds shown as 10.9, and 0.42 × 60 = 25.2 seconds.
        assertEquals("23º28'10.9\"N, 120º57'25.2\"E", text(g, R.id.lblAnsDDMMSS));
        assertEquals("TWD97: 245607, 2596297", text(g, R.id.txtAnsTwd97)); // PROJ: 245607.371, 2596296.590
        // TWD67 is only held within 3 m of the fixed offset because the real shift varies across
        // the island.
        assertEquals(245607 - 828, num(g, R.id.txtTwd67X), 3);
        assertEquals(2596297 + 207, num(g, R.id.txtTwd67Y), 3);
        // The TWD67 answer line is built from the two TWD67 fields as the screen shows them.
        assertEquals("TWD67: " + text(g, R.id.txtTwd67X) + ", " + text(g, R.id.txtTwd67Y), text(g, R.id.txtAnsTwd67));
    }

    /** The origin of the zone's northing on the central meridian: 24°N 121°E is (250000, 2655023.125). */
    @Test
    public void dmsInputOnTheCentralMeridian() {
        GpsTran g = open(0, 0);
        // Empty seconds fields count as zero, so degrees and minutes alone make a valid point.
        put(g, R.id.txtLatDD, "24");
        put(g, R.id.txtLatMM, "0");
        put(g, R.id.txtLonDD, "121");
        shadowOf(g).clickMenuItem(R.id.transLocation);
        assertEquals("24.000000,121.000000", text(g, R.id.txtAnsDD));
        // 121°E is the zone's central meridian, so the easting is the false easting 250000
        // exactly.
        assertEquals("TWD97: 250000, 2655023", text(g, R.id.txtAnsTwd97));
        put(g, R.id.txtLatDD, "25");
        put(g, R.id.txtLatMM, "10");
        // Traced: 10' 14.88" = 0.166667 + 0.004133 = 0.1708°, and 33' 7.92" = 0.55 + 0.0022 =
        // 0.5522° for the longitude.
        put(g, R.id.txtLatSS, "14.88");
        put(g, R.id.txtLonDD, "121");
        put(g, R.id.txtLonMM, "33");
        put(g, R.id.txtLonSS, "7.92");
        shadowOf(g).clickMenuItem(R.id.transLocation);
        assertEquals("25.170800,121.552200", text(g, R.id.txtAnsDD));
        assertEquals("TWD97: 305662, 2784810", text(g, R.id.txtAnsTwd97)); // PROJ: 305662.317, 2784809.983
    }

    /** A minus on the degrees holds for the minutes and seconds too: São Paulo. */
    @Test
    public void negativeDmsInput() {
        GpsTran g = open(0, 0);
        put(g, R.id.txtLatDD, "-23");
        put(g, R.id.txtLatMM, "33");
        put(g, R.id.txtLatSS, "0");
        put(g, R.id.txtLonDD, "-46");
        put(g, R.id.txtLonMM, "37");
        put(g, R.id.txtLonSS, "48");
        shadowOf(g).clickMenuItem(R.id.transLocation);
        // Traced: 23 + 33/60 = 23.55 and 46 + 37/60 + 48/3600 = 46.63, each then made negative by
        // the sign on the degrees.
        assertEquals("-23.550000,-46.630000", text(g, R.id.txtAnsDD));
    }

    /** Minutes or seconds of 60 and a latitude of 90 are refused, and nothing is shown. */
    @Test
    public void refusesSixtyMinutesAndPoles() {
        GpsTran g = open(24, 121);
        put(g, R.id.txtLatMM, "60");
        shadowOf(g).clickMenuItem(R.id.transLocation);
        assertEquals("分 或 秒 不能大於60!!", ShadowToast.getTextOfLatestToast());
        // After a refusal the decimal answer is empty rather than keeping an old value.
        assertEquals("", text(g, R.id.txtAnsDD));
        // The minutes are emptied so that only the pole latitude makes this second input invalid.
        put(g, R.id.txtLatMM, "");
        put(g, R.id.txtLatDD, "90");
        shadowOf(g).clickMenuItem(R.id.transLocation);
        assertEquals("緯度必需大於-90或小於90!!", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(g, R.id.txtAnsTwd97));
    }

    @Test
    public void twd97ToWgs84() {
        GpsTran g = open(0, 0);
        // Switches the form to TWD97 input, so the conversion reads the grid fields instead of the
        // degree fields.
        g.findViewById(R.id.btnTWD97).performClick();
        put(g, R.id.txtTwd97X, "305662");
        put(g, R.id.txtTwd97Y, "2784810");
        shadowOf(g).clickMenuItem(R.id.transLocation);
        // The inverse conversion writes back into the degree input fields, correct to within 1e-5
        // degree.
        assertEquals(25.1708, num(g, R.id.txtLatDD), 1e-5);
        assertEquals(121.5522, num(g, R.id.txtLonDD), 1e-5);
        assertEquals("TWD97: 305662, 2784810", text(g, R.id.txtAnsTwd97));
    }

    /** TWD67 in, through TWD97, back to the same point. */
    @Test
    public void twd67ToTwd97AndWgs84() {
        GpsTran g = open(25.1708, 121.5522);
        // The TWD67 values computed at opening become the input of a round trip back to the
        // starting point.
        String x67 = text(g, R.id.txtTwd67X), y67 = text(g, R.id.txtTwd67Y);
        assertEquals(305662 - 828, Double.parseDouble(x67), 3);
        assertEquals(2784810 + 207, Double.parseDouble(y67), 3);
        g.findViewById(R.id.btnTWD67).performClick();
        // Clears every field so that the later TWD97 and WGS84 values can only come from the TWD67
        // input.
        shadowOf(g).clickMenuItem(R.id.clearText);
        put(g, R.id.txtTwd67X, x67);
        put(g, R.id.txtTwd67Y, y67);
        shadowOf(g).clickMenuItem(R.id.transLocation);
        // Going back through TWD97 is allowed 1 m of error and WGS84 is allowed 2e-5 degree.
        assertEquals(305662, num(g, R.id.txtTwd97X), 1);
        assertEquals(2784810, num(g, R.id.txtTwd97Y), 1);
        assertEquals(25.1708, num(g, R.id.txtLatDD), 2e-5);
        assertEquals(121.5522, num(g, R.id.txtLonDD), 2e-5);
    }

    /** Each form of pasted coordinates the parser takes, and one it cannot read. */
    @Test
    public void coordinatesFromPastedText() {
        GpsTran g = open(0, 0);
        EditText paste = g.findViewById(R.id.textInputMessage);
        String[][] forms = {
                {"25.1708,121.5522", "25.170800", "121.552200"},
                {"在 25.1708 121.5522 集合", "25.170800", "121.552200"},
                {"geo:25.1708,121.5522?z=15", "25.170800", "121.552200"},
                {"https://maps.google.com/?q=25.1708,121.5522", "25.170800", "121.552200"},
                {"https://www.google.com/maps/@25.1708,121.5522,15z", "25.170800", "121.552200"},
                {"25°10'14.9\"N 121°33'07.9\"E", "25.170806", "121.552194"},
                {"N 23°28'12\" E 120°57'25.92\"", "23.470000", "120.957200"},
                {"緯度: 23.4697\n經度: 120.9570", "23.469700", "120.957000"},
        };
        for (String[] f : forms) {
            paste.setText(f[0]);
            ((ViewGroup) paste.getParent()).getChildAt(1).performClick();
            assertEquals(f[0], "解析座標:\n緯度=" + f[1] + "\n經度=" + f[2], ShadowToast.getTextOfLatestToast());
            assertEquals(f[0], f[1] + "," + f[2], text(g, R.id.txtAnsDD));
        }
        // Only one number is present, so no latitude and longitude pair can be read.
        paste.setText("座標 25.1708 東經");
        ((ViewGroup) paste.getParent()).getChildAt(1).performClick();
        assertEquals("座標解析失敗!!\n座標 25.1708 東經", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void returnPointAsCentreOrTarget() {
        GpsTran g = open(23.4697, 120.9570);
        shadowOf(g).clickMenuItem(R.id.setCenter);
        type("玉山");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        Intent r = shadowOf(g).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(g).getResultCode());
        assertEquals("SET_CENTER", r.getStringExtra("ACTION"));
        assertEquals("玉山", r.getStringExtra("SELECT_NAME"));
        assertEquals(23.4697, r.getDoubleExtra("SELECT_LAT", 0), 1e-9);
        assertEquals(120.957, r.getDoubleExtra("SELECT_LON", 0), 1e-9);
        // Returning a centre passes the point back in the result only and stores no target in
        // preferences.
        assertFalse(prefs().contains("END_NAME"));

        GpsTran t = open(23.4697, 120.9570);
        shadowOf(t).clickMenuItem(R.id.setTarget);
        type("目標");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("SELECTOK", shadowOf(t).getResultIntent().getStringExtra("ACTION"));
        // Setting a target stores the name and point in preferences, the latitude as a float.
        assertEquals("目標", prefs().getString("END_NAME", ""));
        assertEquals(23.4697f, prefs().getFloat("END_LAT", 0), 1e-6);

        // Started with no extras, the point is 0,0, which is refused with a toast and leaves the
        // screen open.
        GpsTran z = start(GpsTran.class);
        shadowOf(z).clickMenuItem(R.id.setTarget);
        assertEquals("緯度/經度不可均為0", ShadowToast.getTextOfLatestToast());
        assertFalse(z.isFinishing());
    }

    /** 217 adds the marker and stays; 218 also returns the point as the centre. */
    @Test
    public void addAsMarkerWithHgtElevation() throws Exception {
        // Writes an elevation tile for the 23N 120E square filled with 3952, so the looked-up
        // height is known.
        writeHgt("N23E120.hgt", 3952);
        GpsTran g = open(23.4697, 120.9570);
        shadowOf(g).clickMenuItem(R.id.addDBmarker);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(g).getNextStartedActivityForResult();
        assertEquals(217, started.requestCode);
        Intent add = started.intent;
        assertEquals("GPSTRAN", add.getStringExtra("CALL_FROM"));
        assertEquals("INSERT", add.getStringExtra("ACTION"));
        assertEquals("座標轉換", add.getStringExtra("TYPE"));
        // The marker editor is given the height looked up from the tile at the point.
        assertEquals(3952, add.getDoubleExtra("ELE", 0), 0);
        assertEquals(23.4697, add.getDoubleExtra("LAT", 0), 1e-9);

        shadowOf(g).clickMenuItem(R.id.addDBmarkerAndSetCenter);
        Intent add2 = shadowOf(g).getNextStartedActivityForResult().intent;
        // Runs the real marker editor on the intent passed to it, so the saved row reflects what
        // it was given.
        EditLatLon e = Robolectric.buildActivity(EditLatLon.class, add2).setup().get();
        ((EditText) e.findViewById(R.id.txtName)).setText("玉山主峰");
        e.doSave(null);
        assertEquals("玉山主峰|座標轉換|3952", queryString("SELECT NAME||'|'||TYPE||'|'||ELE FROM MARKER"));
        assertFalse(g.isFinishing());
        shadowOf(g).receiveResult(add2, Activity.RESULT_OK, shadowOf(e).getResultIntent());
        // Only after the editor's result comes back does the screen finish and return the point as
        // the centre.
        assertTrue(g.isFinishing());
        assertEquals("SET_CENTER", shadowOf(g).getResultIntent().getStringExtra("ACTION"));
        assertEquals("玉山主峰", shadowOf(g).getResultIntent().getStringExtra("SELECT_NAME"));
    }

    @Test
    public void shareMapWeatherSunriseAndWindy() {
        GpsTran g = open(23.4697, 120.9570);
        shadowOf(g).clickMenuItem(R.id.sendThis);
        // The share intent is wrapped in a chooser, so the text sits on the inner intent.
        String msg = next(g).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(msg, msg.contains("緯度: 23.469700\n經度: 120.957000\n"));
        shadowOf(g).clickMenuItem(R.id.mapThis);
        // The map link uses the same 6-decimal coordinates for both the location and the query.
        assertEquals("geo:23.469700,120.957000?q=23.469700,120.957000", next(g).getData().toString());
        shadowOf(g).clickMenuItem(R.id.openWeather);
        Intent w = next(g);
        assertEquals(OpenWeather.class.getName(), w.getComponent().getClassName());
        assertEquals(23.4697, w.getDoubleExtra("LAT", 0), 1e-9);
        shadowOf(g).clickMenuItem(R.id.sunriseSunset);
        Intent s = next(g);
        assertEquals(SunriseSunset.class.getName(), s.getComponent().getClassName());
        assertEquals(120.957, s.getDoubleExtra("LON", 0), 1e-9);
        shadowOf(g).clickMenuItem(R.id.windyHere);
        // The wind page address uses the point with 4 decimals and a fixed zoom of 15.
        assertEquals("https://www.windy.com/?23.4697,120.9570,15", next(g).getStringExtra("URI"));
    }

    @Test
    public void clearTheForm() {
        GpsTran g = open(23.4697, 120.9570);
        shadowOf(g).clickMenuItem(R.id.clearText);
        for (int id : new int[]{R.id.txtLatDD, R.id.txtLonDD, R.id.txtAnsDD, R.id.lblAnsDDMMSS, R.id.txtTwd97X,
                R.id.txtTwd67Y, R.id.txtAnsTwd97, R.id.txtAnsTwd67}) {
            // Inputs, decimal and DMS answers and the grid fields are all emptied together.
            assertEquals("", text(g, id));
        }
    }
}
