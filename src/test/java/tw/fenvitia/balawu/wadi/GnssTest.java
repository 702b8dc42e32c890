/*
 * Drives the GNSS screen under Robolectric by feeding it fake location fixes and fake satellite
 * status reports, then reading back its text and background colours. A fix's accuracy decides the
 * colour of the current-position line, and each satellite's C/N0 puts it in the strong, middle or
 * weak band. The satellite helper builds a whole status report and hands it to every registered
 * callback before idling the main looper, so each call replaces the previous set of satellites.
 * The tests also check the menu toggles, the location settings shortcut and the close-down when
 * permission is missing.
 */
package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import tw.fenvitia.balawu.TestKit;

/** Gnss as tool.callGnss opens it (no extras). */
public class GnssTest extends TestKit {
    @Before
    public void grant() {
        // Granted before every test because the screen finishes at start without fine location;
        // the permission test denies it again after this runs.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    static String text(Gnss g, int id) {
        return ((TextView) g.findViewById(id)).getText().toString();
    }

    static int background(Gnss g, int id) {
        // Casts to ColorDrawable, so the view must have a plain colour background; any other
        // drawable throws ClassCastException.
        return ((ColorDrawable) g.findViewById(id).getBackground()).getColor();
    }

    /** Satellites {constellation, C/N0} as the GNSS status callback receives them; the first on L1. */
    static void satellites(float[]... sats) {
        // Each row is {constellation, C/N0}; its index plus one becomes the svid, which is the
        // number in brackets in the detail text.
        GnssStatus.Builder b = new GnssStatus.Builder();
        for (int i = 0; i < sats.length; i++) {
            // Elevation 45 and azimuth 180 are fixed, and only the first satellite gets a carrier
            // frequency: 1575420000 Hz shows as 1575.42MHz and the others show the no-frequency
            // text.
            b.addSatellite((int) sats[i][0], i + 1, sats[i][1], 45, 180, true, true, true, i == 0, 1575420000f, false, 0);
        }
        // The shadow passes the status to the registered callbacks, and idle() runs the main
        // looper so the screen has redrawn before any assertion.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).sendGnssStatus(b.build());
        idle();
    }

    static void menu(Gnss g, int id) {
        // Reads the item from the menu the activity keeps, so the options menu must already have
        // been created.
        g.onOptionsItemSelected(g.curMenu.findItem(id));
        idle();
    }

    @Test
    public void currentFix() {
        Gnss g = start(Gnss.class);
        Location l = gpsLocation(24.5, 121.2, 1200, 8);
        fix(l);
        // Formatted in the default time zone, matching how the screen prints the fix time after
        // the coordinates.
        String time = new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date(l.getTime()));
        assertEquals(" GPS:24.50000,121.20000 ±8米 " + time, text(g, R.id.txtHere));
        // Within the default accuracy limit 8 m keeps the dark colour, and a 25 m fix turns the
        // line red.
        assertEquals(g.getResources().getColor(R.color.colorPrimaryDark), background(g, R.id.txtHere));
        fix(24.6, 121.2, 1200, 25);
        assertEquals(Color.RED, background(g, R.id.txtHere));
    }

    /** The warning follows the accuracy limit of the settings (LOCATION_ACCURACY_RANGE). */
    @Test
    public void accuracyLimitComesFromTheSettings() {
        prefs().edit().putInt("LOCATION_ACCURACY_RANGE", 50).commit();
        Gnss g = start(Gnss.class);
        fix(24.5, 121.2, 1200, 30);
        // With the limit raised to 50, a 30 m fix stays within it and keeps the normal colour.
        assertEquals(g.getResources().getColor(R.color.colorPrimaryDark), background(g, R.id.txtHere));
    }

    @Test
    public void satelliteCountsAndDetails() {
        Gnss g = start(Gnss.class);
        satellites(new float[]{GnssStatus.CONSTELLATION_GPS, 35}, new float[]{GnssStatus.CONSTELLATION_BEIDOU, 25},
                new float[]{GnssStatus.CONSTELLATION_GALILEO, 12}, new float[]{GnssStatus.CONSTELLATION_GLONASS, 0});
        // The total is 4 although the GLONASS entry has C/N0 0, which puts it in no band and
        // leaves it out of the detail list.
        assertEquals("4", text(g, R.id.txtAll));
        assertEquals("1", text(g, R.id.txtStrong));
        assertEquals("1", text(g, R.id.txtMiddle));
        assertEquals("1", text(g, R.id.txtWeak));
        for (int id : new int[]{R.id.txtGPS, R.id.txtChina, R.id.txtEurope, R.id.txtRussia}) {
            assertEquals("1", text(g, id));
        }
        // The detail groups satellites by band, each as name(svid): C/N0, elevation, azimuth and
        // frequency.
        assertEquals("=== 強(C/N0>30) ===\nGPS(1): 35.0dBHz, E:45°, A:180°, 1575.42MHz\n"
                + "=== 中(C/N0>20) ===\n北斗(2): 25.0dBHz, E:45°, A:180°, 無頻率\n"
                + "=== 弱(C/N0<20) ===\n歐洲(3): 12.0dBHz, E:45°, A:180°, 無頻率\n", text(g, R.id.txtDetail));
    }

    /** Strong from C/N0 30, middle from 20, weak above 0; 7 strong light the strong label, 4 to 6 the middle one. */
    @Test
    public void satelliteStrengthThresholds() {
        Gnss g = start(Gnss.class);
        float gps = GnssStatus.CONSTELLATION_GPS;
        satellites(new float[]{gps, 30}, new float[]{gps, 29.9f}, new float[]{gps, 20}, new float[]{gps, 19.9f},
                new float[]{gps, 0.1f}, new float[]{gps, 0});
        // Traced: 30 is strong, 29.9 and 20 are middle, 19.9 and 0.1 are weak, and 0 counts in no
        // band.
        assertEquals("1", text(g, R.id.txtStrong));
        assertEquals("2", text(g, R.id.txtMiddle));
        assertEquals("2", text(g, R.id.txtWeak));
        // With a single strong satellite the weak label is the one highlighted.
        assertEquals(Color.MAGENTA, background(g, R.id.lblWeak));

        float[][] strong = new float[7][];
        // Every row is the same array object, which is harmless because nothing writes to it.
        java.util.Arrays.fill(strong, new float[]{gps, 40});
        // Four strong satellites move the highlight to the middle label and return the weak label
        // to the normal colour.
        satellites(java.util.Arrays.copyOf(strong, 4));
        assertEquals(Color.MAGENTA, background(g, R.id.lblMiddle));
        assertEquals(g.getResources().getColor(R.color.colorPrimaryDark), background(g, R.id.lblWeak));
        satellites(strong);
        assertEquals(Color.MAGENTA, background(g, R.id.lblStrong));
        assertEquals(g.getResources().getColor(R.color.colorPrimaryDark), background(g, R.id.lblMiddle));
    }

    @Test
    public void toggleSatelliteTracking() {
        Gnss g = start(Gnss.class);
        String before = text(g, R.id.txtAll);
        menu(g, R.id.satelliteListener);
        // The first press stops tracking, so the next status report must leave the total
        // unchanged.
        assertEquals("停止 追蹤衛星狀態", ShadowToast.getTextOfLatestToast());
        satellites(new float[]{GnssStatus.CONSTELLATION_GPS, 35});
        assertEquals(before, text(g, R.id.txtAll));
        menu(g, R.id.satelliteListener);
        // A second press registers the callback again, and the next report is counted.
        assertEquals("啟動 追蹤衛星狀態", ShadowToast.getTextOfLatestToast());
        satellites(new float[]{GnssStatus.CONSTELLATION_GPS, 35});
        assertEquals("1", text(g, R.id.txtAll));
    }

    @Test
    public void keepTheScreenOn() {
        Gnss g = start(Gnss.class);
        menu(g, R.id.btnAlwaysOnOFF);
        assertTrue((g.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("螢幕恆亮", ShadowToast.getTextOfLatestToast());
        menu(g, R.id.btnAlwaysOnOFF);
        // Pressing again clears the keep-screen-on flag, so the item toggles.
        assertEquals(0, g.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void locationSettings() {
        Gnss g = start(Gnss.class);
        menu(g, R.id.setupGps);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next(g).getAction());
    }

    @Test
    public void closesWithoutLocationPermission() {
        // Overrides the grant made before the test, so the activity sees the permission as denied.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Gnss g = start(Gnss.class);
        assertTrue(g.isFinishing());
        assertEquals("未取得定位權限, 無法使用!!", ShadowToast.getTextOfLatestToast());
    }
}
