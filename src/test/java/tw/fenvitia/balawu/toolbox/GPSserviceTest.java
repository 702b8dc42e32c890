/*
 * Drives the location service through start commands carrying the extras the map screen sends. It
 * checks the listener and wake lock on the shadowed managers and the broadcasts the service sends.
 * The controller field keeps one service instance for the whole of a test, so a later command sees
 * the listener, wake lock and settings an earlier command left behind. Fixes are fed in through
 * the shadow location manager, and results are read back from the broadcasts filtered by the
 * service's action.
 */
package tw.fenvitia.balawu.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import tw.fenvitia.balawu.TestKit;
import tw.fenvitia.balawu.wadi.MapActivity;

/** GPSservice as MapActivity.startGpsService starts it. */
public class GPSserviceTest extends TestKit {
    /**
     * Null until the first send; built and created once, then reused so every later command in the
     * same test reaches that same instance.
     */
    ServiceController<GPSservice> service;

    @Before
    public void grant() {
        // Fine location is granted before each test; the tests expect the service to register a
        // GPS listener when it starts.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    static LocationManager lm() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The extras MapActivity.startGpsService sends (not recording). */
    static Intent command(boolean start) {
        // The recording ids are -1 and the accuracy limit is 20; INTEVAL_SECONDS of 5 is what the
        // first test expects to see as a 5000 ms request interval.
        return new Intent(app(), GPSservice.class).putExtra("IS_RECORDING", false).putExtra("mode", start)
                .putExtra("CURRENT_RECORD_GPX_ID", -1).putExtra("CURRENT_RECORD_TRK_ID", -1)
                .putExtra("LOCATION_ACCURACY_RANGE", 20).putExtra("INTEVAL_SECONDS", 5)
                .putExtra("INTEVAL_DISTANCE", 5).putExtra("ELE_FROM", "GPS");
    }

    GPSservice send(Intent intent) {
        // On the first call the service is built with this intent and created; every call then
        // delivers the intent as a start command with flags 0 and start id 1, and idles before
        // returning the running instance.
        if (service == null) service = Robolectric.buildService(GPSservice.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
        idle();
        return service.get();
    }

    /** The "wadigps" broadcasts sent so far. */
    static List<Intent> broadcasts() {
        List<Intent> out = new ArrayList<>();
        // Robolectric records every broadcast the application sent; only those with the service's
        // action are kept, in the order they were sent.
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if (GPSservice.GPS_FILTER.equals(i.getAction())) out.add(i);
        }
        return out;
    }

    static Intent lastBroadcast() {
        List<Intent> b = broadcasts();
        // Throws IndexOutOfBoundsException when nothing has been sent, so a missing broadcast
        // fails the test at this point.
        return b.get(b.size() - 1);
    }

    @Test
    public void startAndStopTheUpdatesWithTheWakeLock() {
        send(command(true));
        assertEquals(1, shadowOf(lm()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(5000, shadowOf(lm()).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The stop command, mode false, must remove every listener on every provider and release
        // the wake lock taken at start.
        send(command(false));
        assertTrue(shadowOf(lm()).getLocationUpdateListeners().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void foregroundNotificationWhileRecordingOpensTheMap() {
        // IS_RECORDING true, with record id 3 and track id 1, is expected to put the service in
        // the foreground.
        GPSservice s = send(command(true).putExtra("IS_RECORDING", true).putExtra("CURRENT_RECORD_GPX_ID", 3)
                .putExtra("CURRENT_RECORD_TRK_ID", 1));
        // The foreground notification's tap intent is expected to target MapActivity.
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("蛙弟記錄軌跡中...", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MapActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        send(command(true));                           // recording stopped: back from the foreground
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    /** The best last-known fix goes out at once, not held to the accuracy limit. */
    @Test
    public void firstLastKnownFixIsBroadcast() {
        // The last-known fix has accuracy 50, far worse than the limit of 20, yet it is still
        // expected to go out as LOCATION_CHANGED.
        shadowOf(lm()).setLastKnownLocation(LocationManager.GPS_PROVIDER, gpsLocation(24.5, 121.2, 1200, 50));
        send(command(true));
        Intent b = lastBroadcast();
        // The broadcast is addressed to the app's own package.
        assertEquals(app().getPackageName(), b.getPackage());
        assertEquals("LOCATION_CHANGED", b.getStringExtra("ACTION"));
        assertEquals(24.5, b.getDoubleExtra("Lat", 0), 1e-9);
        assertEquals(121.2, b.getDoubleExtra("Long", 0), 1e-9);
        assertEquals(50, b.getFloatExtra("Accuracy", 0), 0);
        assertEquals("gps", b.getStringExtra("Provider"));
    }

    /** A live fix worse than LOCATION_ACCURACY_RANGE is sent as OUT_OF_ACCURACY; with ELE_FROM=HGT the
     *  altitude of an accepted fix comes from the .hgt tile. */
    @Test
    public void accuracyFilterAndElevationFromHgt() throws Exception {
        // The tile covering this fix's degree square is written with the value 777.
        writeHgt("N24E121.hgt", 777);
        send(command(true).putExtra("ELE_FROM", "HGT"));
        // With no last-known fix, the start command sends nothing.
        assertTrue(broadcasts().isEmpty());
        // Accuracy 35 exceeds the limit of 20, so the fix goes out as OUT_OF_ACCURACY and keeps
        // its own GPS altitude of 1200 rather than the tile's value.
        fix(24.5, 121.2, 1200, 35);
        assertEquals("OUT_OF_ACCURACY", lastBroadcast().getStringExtra("ACTION"));
        assertEquals(1200, lastBroadcast().getDoubleExtra("Altitude", 0), 0);
        // Accuracy of exactly 20 is accepted, so the limit is inclusive; the altitude of the
        // accepted fix is replaced by 777 from the tile.
        fix(24.6, 121.2, 1200, 20);
        assertEquals("LOCATION_CHANGED", lastBroadcast().getStringExtra("ACTION"));
        assertEquals(777, lastBroadcast().getDoubleExtra("Altitude", 0), 0);

        send(command(true));                           // ELE_FROM=GPS
        // The new command reaches the same instance and switches the elevation source back, so an
        // accepted fix keeps its GPS altitude of 1200.
        fix(24.7, 121.2, 1200, 5);
        assertEquals(1200, lastBroadcast().getDoubleExtra("Altitude", 0), 0);
    }
}
