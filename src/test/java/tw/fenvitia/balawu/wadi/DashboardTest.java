/*
 * Robolectric tests that start the Dashboard screen, feed it GPS fixes, GNSS status and compass
 * angles, and check the text, colours and checkboxes it shows. Menu items, the map button and the
 * history text are clicked, and the activity the screen then starts is read back with its request
 * code, target class and extras. Dialog buttons are pressed through helpers inherited from
 * TestKit, and shared preferences are read afterwards to see what the screen stored. The local
 * helpers idle the main looper after a click, so that work the screen posted has run before
 * anything is asserted.
 */
package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import tw.fenvitia.balawu.TestKit;

/** Dashboard as MapActivity starts it: no extras in DASHBOARD (or MENU) start mode, CALL_FROM=MAP from the map. */
public class DashboardTest extends TestKit {
    /**
     * Runs before each test. With location and storage granted, the permission checkboxes start
     * checked; a test that needs a missing permission calls denyPermissions after this.
     */
    @Before
    public void grant() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // commit writes synchronously, so the mode is stored before start builds the activity and
        // reads it.
        prefs().edit().putString("START_MODE", "DASHBOARD").commit();
    }

    /**
     * Its shadow is used to push GNSS status and to switch providers on and off.
     */
    static LocationManager lm() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Expects a plain colour background; any other drawable fails the cast.
     */
    static int background(Activity a, int id) {
        return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
    }

    /**
     * Idles first so that a startActivityForResult posted by the click has run. The shadow hands
     * each started intent out once, so a later call returns the next one or null, and tests use
     * null to show that nothing was started.
     */
    static ShadowActivity.IntentForResult nextForResult(Activity a) {
        idle();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /**
     * clickMenuItem goes through the activity's menu handling as a user tap would.
     */
    static void menu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        idle();
    }

    @Test
    public void liveFixShowsPositionSpeedAltitudeAccuracyBearingAndHistory() {
        Dashboard d = start(Dashboard.class);
        // The arguments are latitude, longitude, altitude and accuracy, as the assertions below
        // show: altitude 1200 and accuracy 8.
        Location l = gpsLocation(24.5, 121.2, 1200, 8);
        l.setSpeed(5);                         // 18 km/h
        l.setBearing(45.7f);                   // shown, as there is no compass sensor
        fix(l);
        // Coordinates are printed with six decimals, so 24.5 becomes 24.500000.
        assertEquals("緯度: 24.500000\n經度: 121.200000\n來源: GPS", text(d, R.id.lblLoction));
        assertEquals("18", text(d, R.id.txtSpeed));
        assertEquals("1200", text(d, R.id.txtLine2));
        assertEquals("8", text(d, R.id.txtAccuracy));
        // A bearing of 45.7 is shown as 45, so the fraction is cut off, not rounded.
        assertEquals("方向: 45", text(d, R.id.lblDegree));
        // The newest history line starts with the fix time as MM.dd HH:mm:ss, then the provider,
        // coordinates, ±accuracy, altitude and speed. startsWith leaves any text after that line
        // unchecked.
        assertTrue(text(d, R.id.txtAnyInfo).startsWith(new java.text.SimpleDateFormat("MM.dd HH:mm:ss")
                .format(new Date(l.getTime())) + " GPS:[24.500000,121.200000],±8米,H1200米,18KM/h\n"));
        // Accuracy 8 is within the range of 20, so the location text stays black.
        assertEquals(Color.BLACK, ((TextView) d.findViewById(R.id.lblLoction)).getCurrentTextColor());

        fix(24.6, 121.2, 1200, 35);      // worse than LOCATION_ACCURACY_RANGE (20): painted red
        assertEquals(Color.RED, ((TextView) d.findViewById(R.id.lblLoction)).getCurrentTextColor());
        // The accuracy title's background turns red together with the location text.
        assertEquals(Color.RED, background(d, R.id.titleAccuracy));
    }

    /**
     * Builds one GPS satellite per value, with svid 1 to n, the given C/N0, elevation 30 and
     * azimuth 90. usedInFix is false for every satellite, so the used count the screen shows comes
     * from C/N0 and not from this flag.
     */
    static GnssStatus satellites(float... cn0) {
        GnssStatus.Builder b = new GnssStatus.Builder();
        for (int i = 0; i < cn0.length; i++) {
            b.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, cn0[i], 30, 90, true, true, false, false, 0, false, 0);
        }
        return b.build();
    }

    /** used = C/N0 38 or more, good = 10 or more, of all visible. */
    @Test
    public void satelliteCountsUsedGoodTotalByCn0Thresholds() {
        Dashboard d = start(Dashboard.class);
        // Worked example: of 0, 9.9, 10, 37.9, 38 and 45, two are 38 or more, four are 10 or more,
        // and six are visible, giving 2/4/6. The pairs 9.9/10 and 37.9/38 show that both
        // thresholds count equal values.
        shadowOf(lm()).sendGnssStatus(satellites(0f, 9.9f, 10f, 37.9f, 38f, 45f));
        idle();
        assertEquals("衛星: 2/4/6", text(d, R.id.lblSatellite));
    }

    @Test
    public void compassHeadingIsShown() throws Exception {
        // With compass sensors present, the label reads the compass heading as 角度 instead of the
        // GPS bearing as 方向.
        addCompassSensors();
        Dashboard d = start(Dashboard.class);
        // Moved back by 6 s so the 5 s throttle no longer holds the first heading.
        d.lastAngleChangeTime = new Date(System.currentTimeMillis() - 6000);
        // A heading of 120.5 is shown as 120.
        heading(120.5);
        assertEquals("角度: 120", text(d, R.id.lblDegree));
    }

    /** The angle the compass sensor path hands on (CompassListener's listener). */
    static void turn(Dashboard d, int degree) {
        // Calls the listener directly and skips sensor events, so each test sets the exact angle;
        // the method name is used as it stands.
        d.compass.sensorChangeListener.onAnglaChanged(degree);
    }

    /** A heading is shown only after DirectionChange_TIME (5) seconds and a turn of DirectionChange_DEGRESS (5). */
    @Test
    public void headingThrottleHoldsEarlyAndSmallTurns() {
        addCompassSensors();
        Dashboard d = start(Dashboard.class);
        turn(d, 90);                                 // under 5 s after the screen opened: held
        // Nothing has been shown yet, so the label keeps its lblOtherInfor text.
        assertEquals(d.getString(R.string.lblOtherInfor), text(d, R.id.lblDegree));
        // Moved back 5 s; by the time turn runs, at least that much time has passed.
        d.lastAngleChangeTime = new Date(System.currentTimeMillis() - 5000);
        turn(d, 90);
        assertEquals("角度: 90", text(d, R.id.lblDegree));
        // Showing 90 reset the time, so this turn comes too soon even though it is 90 degrees.
        turn(d, 180);                                // at once: held
        assertEquals("角度: 90", text(d, R.id.lblDegree));
        // Moved back 6 s so that only the angle rule decides the next two turns.
        d.lastAngleChangeTime = new Date(System.currentTimeMillis() - 6000);
        turn(d, 94);                                 // 4 degrees: held
        assertEquals("角度: 90", text(d, R.id.lblDegree));
        // A turn of exactly 5 degrees is shown, so the angle threshold counts equal values.
        turn(d, 95);
        assertEquals("角度: 95", text(d, R.id.lblDegree));
    }

    @Test
    public void permissionAndProviderStatus() {
        Dashboard d = start(Dashboard.class);
        assertTrue(((CheckBox) d.findViewById(R.id.isLocationAllowed)).isChecked());
        assertTrue(((CheckBox) d.findViewById(R.id.isStorageAllowed)).isChecked());
        assertTrue(((CheckBox) d.findViewById(R.id.isGPSOK)).isChecked());
        // Only the GPS checkbox is expected checked; the network one stays unchecked here.
        assertFalse(((CheckBox) d.findViewById(R.id.isNetworkOK)).isChecked());
        // When nothing is missing, the screen opens no warning dialog.
        assertNull(latestDialog());
    }

    @Test
    public void withoutLocationPermissionItIsRequested() {
        // Denying after the @Before grant overrides it for this test only.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Dashboard d = start(Dashboard.class);
        assertFalse(((CheckBox) d.findViewById(R.id.isLocationAllowed)).isChecked());
        // contains is used because the request may hold more permissions; the next test pins down
        // the exact list.
        assertTrue(java.util.Arrays.asList(shadowOf(d).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    /** From Android 11 a request that holds background location is ignored: fine goes with coarse. */
    @Test
    public void locationRequestLeavesBackgroundOut() {
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Dashboard d = start(Dashboard.class);
        // Exactly fine then coarse, in that order, and no background location.
        assertEquals(java.util.Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                java.util.Arrays.asList(shadowOf(d).getLastRequestedPermission().requestedPermissions));
    }

    /** Without an end point (0,0) a fix shows no distance. */
    @Test
    public void noDistanceWithoutAnEndPoint() {
        // The preferences hold no end point, so there is nothing to measure to.
        Dashboard d = start(Dashboard.class);
        fix(24.5, 121.2, 100, 5);
        assertEquals("", text(d, R.id.txtDistance));
    }

    @Test
    public void alertWhenGpsIsOff() {
        // Switched off before start, because the screen checks the provider while it opens.
        shadowOf(lm()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Dashboard d = start(Dashboard.class);
        assertEquals("尚未開啟GPS定位功能\n\n請開啟手機定位功能才能運作\n", dialogMessage());
        // The title of the method section is painted red as well as the dialog being shown.
        assertEquals(Color.RED, background(d, R.id.txtTitleMethod));
        assertFalse(((CheckBox) d.findViewById(R.id.isGPSOK)).isChecked());
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // next reads a plain startActivity, not one started for a result.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next(d).getAction());
    }

    /**
     * Builds a result with the three extras the screen reads from the marker list: SELECT_NAME,
     * SELECT_LAT and SELECT_LON.
     */
    static Intent endResult(String name, double lat, double lon) {
        return new Intent().putExtra("SELECT_NAME", name).putExtra("SELECT_LAT", lat).putExtra("SELECT_LON", lon);
    }

    @Test
    public void endPointFromDBMarkerItsDistanceAndClearing() {
        Dashboard d = start(Dashboard.class);
        fix(24.5, 121.2, 100, 5);
        menu(d, R.id.dbMarker);
        ShadowActivity.IntentForResult r = nextForResult(d);
        // Request code 110 is what ties the returned result to the end-point handling.
        assertEquals(110, r.requestCode);
        assertEquals(DBMarker.class.getName(), r.intent.getComponent().getClassName());
        assertEquals("OPEN", r.intent.getStringExtra("ACTION"));
        // The current fix is passed to DBMarker as LAT and LON.
        assertEquals(24.5, r.intent.getDoubleExtra("LAT", 0), 1e-9);
        assertEquals(121.2, r.intent.getDoubleExtra("LON", 0), 1e-9);

        shadowOf(d).receiveResult(r.intent, Activity.RESULT_OK, endResult("山頂", 24.6, 121.3));
        assertEquals("終點: 山頂", text(d, R.id.txtTitleEnd));
        assertEquals("緯度: 24.600000\n經度: 121.300000", text(d, R.id.lblEndDesc));
        // Worked example: 0.1° of latitude is about 11.1 km, and 0.1° of longitude at about 24.5°
        // N is about 10.1 km, so the straight-line distance is about 15.0 km.
        assertEquals(15.0, Double.parseDouble(text(d, R.id.txtDistance)), 0.1);   // km

        // Clearing restores the bare title and blanks both the description and the distance.
        menu(d, R.id.clearEndLocation);
        assertEquals("終點", text(d, R.id.txtTitleEnd));
        assertEquals("", text(d, R.id.lblEndDesc));
        assertEquals("", text(d, R.id.txtDistance));
    }

    @Test
    public void savedEndPointIsShownAtStart() {
        // The end point is stored as floats; SHOW_CURRENT_END_MARKER makes the screen load it and
        // show its section at start.
        prefs().edit().putBoolean("SHOW_CURRENT_END_MARKER", true).putString("END_NAME", "山頂")
                .putFloat("END_LAT", 24.6f).putFloat("END_LON", 121.3f).commit();
        Dashboard d = start(Dashboard.class);
        assertEquals(View.VISIBLE, d.findViewById(R.id.layoutEndLocation).getVisibility());
        assertEquals("終點: 山頂", text(d, R.id.txtTitleEnd));
        fix(24.5, 121.2, 100, 5);
        // The tolerance of 0.1 km also absorbs the rounding of the float coordinates.
        assertEquals(15.0, Double.parseDouble(text(d, R.id.txtDistance)), 0.1);
    }

    /** A result with an empty name, a zero, or a latitude/longitude at 90/180 or beyond is refused. */
    @Test
    public void endPointValidationRejectsBadResults() {
        Dashboard d = start(Dashboard.class);
        menu(d, R.id.dbMarker);
        Intent request = nextForResult(d).intent;
        // Each result breaks one rule: an empty name, a latitude of zero, a latitude of 90 and a
        // longitude of 180.
        Intent[] bad = {endResult("", 24.6, 121.3), endResult("x", 0, 121.3), endResult("x", 90, 121.3),
                endResult("x", 24.6, 180)};
        // The same request intent is reused for every result, and the title stays bare after each,
        // so a refused result changes nothing.
        for (Intent result : bad) {
            shadowOf(d).receiveResult(request, Activity.RESULT_OK, result);
            assertEquals("回傳資料有誤", ShadowToast.getTextOfLatestToast());
            assertEquals("終點", text(d, R.id.txtTitleEnd));
        }
        // -95 does not get the first toast; a second coordinate check refuses it with its own
        // message, and the title stays bare.
        shadowOf(d).receiveResult(request, Activity.RESULT_OK, endResult("x", -95, 121.3));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("終點位置座標有錯誤!!"));
        assertEquals("終點", text(d, R.id.txtTitleEnd));
    }

    @Test
    public void addCurrentLocationAsMarker() {
        Dashboard d = start(Dashboard.class);
        fix(24.5, 121.2, 1200, 5);
        menu(d, R.id.addNewMarker);
        ShadowActivity.IntentForResult r = nextForResult(d);
        // Request 210 opens EditLatLon in INSERT mode and passes the fix together with its
        // altitude as ELE.
        assertEquals(210, r.requestCode);
        assertEquals(EditLatLon.class.getName(), r.intent.getComponent().getClassName());
        assertEquals("DASHBOARD", r.intent.getStringExtra("CALL_FROM"));
        assertEquals("INSERT", r.intent.getStringExtra("ACTION"));
        assertEquals(24.5, r.intent.getDoubleExtra("LAT", 0), 1e-9);
        assertEquals(121.2, r.intent.getDoubleExtra("LON", 0), 1e-9);
        assertEquals(1200, r.intent.getDoubleExtra("ELE", 0), 1e-9);
        // TYPE and SYMBOL are fixed values for a marker made from the current position.
        assertEquals("我的座標", r.intent.getStringExtra("TYPE"));
        assertEquals("MARKER", r.intent.getStringExtra("SYMBOL"));
    }

    /**
     * Shared by the sharing tests, which all use a GPS fix at 24.5, 121.2. The accuracy must match
     * exactly, and TIME > 0 only checks that a fix time was passed.
     */
    static void assertIamHere(ShadowActivity.IntentForResult r, float accuracy) {
        assertEquals(222, r.requestCode);
        assertEquals(IamHere.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(24.5, r.intent.getDoubleExtra("LAT", 0), 1e-9);
        assertEquals(121.2, r.intent.getDoubleExtra("LON", 0), 1e-9);
        assertEquals("GPS", r.intent.getStringExtra("PROVIDER"));
        assertEquals(accuracy, r.intent.getFloatExtra("ACCURACY", 0), 0);
        assertTrue(r.intent.getLongExtra("TIME", 0) > 0);
    }

    @Test
    public void sendMyLocation() {
        Dashboard d = start(Dashboard.class);
        fix(24.5, 121.2, 1200, 8);
        menu(d, R.id.sendHere);
        // Accuracy 8 is within 20, so the location is sent without asking first.
        assertIamHere(nextForResult(d), 8);
    }

    @Test
    public void sendMyLocationAsksOnPoorFixAndRefusesWithoutFix() {
        Dashboard d = start(Dashboard.class);
        menu(d, R.id.sendHere);
        // Before any fix there is nothing to share, and the screen opens a dialog rather than
        // starting IamHere.
        assertEquals("無目前座標可分享!!", dialogMessage());
        assertNull(nextForResult(d));

        fix(24.5, 121.2, 1200, 35);
        menu(d, R.id.sendHere);
        // An accuracy of 35 is above 20, so the screen asks first and shows the accuracy with one
        // decimal.
        assertTrue(dialogMessage().startsWith("目前定位誤差為 35.0公尺"));
        // Nothing is started until the user confirms.
        assertNull(nextForResult(d));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertIamHere(nextForResult(d), 35);
    }

    /**
     * Taps the floating map button and lets its posted work run.
     */
    static void fab(Activity d) {
        d.findViewById(R.id.fabMap).performClick();
        idle();
    }

    @Test
    public void switchToMapWithOfflineMapPresent() throws Exception {
        // Only the existence of the file is checked here; the path is stored as MAP_PATH so the
        // offline map counts as present.
        File map = write(wadi("map/test.map"), "x");
        prefs().edit().putString("MAP_PATH", map.getPath()).commit();
        Dashboard d = start(Dashboard.class);
        fix(24.5, 121.2, 100, 5);
        fab(d);
        ShadowActivity.IntentForResult r = nextForResult(d);
        // Request 130 starts MapActivity with the current fix as HERE_LAT and HERE_LON.
        assertEquals(130, r.requestCode);
        assertEquals(MapActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(24.5, r.intent.getDoubleExtra("HERE_LAT", 0), 1e-9);
        assertEquals(121.2, r.intent.getDoubleExtra("HERE_LON", 0), 1e-9);
        // A default of -1 shows that END_LAT is sent, as 0, when no end point is set.
        assertEquals(0, r.intent.getDoubleExtra("END_LAT", -1), 0);
        assertEquals("DASHBOARD", r.intent.getStringExtra("CALL_FROM"));
        // Each switch to the map adds one to COUNTER_SWAP_MAP.
        assertEquals(1, prefs().getInt("COUNTER_SWAP_MAP", 0));
    }

    @Test
    public void switchToMapWithoutOfflineMapOffersDownload() {
        Dashboard d = start(Dashboard.class);
        fab(d);
        // With no MAP_PATH stored, the prompt names the default map file under ROOT/wadi/map.
        assertTrue(dialogMessage().startsWith("蛙弟找不到這份離線地圖:\n" + ROOT.getAbsolutePath()
                + "/wadi/map/MOI_OSM_Taiwan_TOPO_Rudy.map\n"));
        clickButton(DialogInterface.BUTTON_NEGATIVE);   // 下載
        ShadowActivity.IntentForResult r = nextForResult(d);
        assertEquals(870, r.requestCode);
        assertEquals(DownloadActivity.class.getName(), r.intent.getComponent().getClassName());
        // Request 870 asks DownloadActivity to offer its automatic download.
        assertTrue(r.intent.getBooleanExtra("IS_AUTO_DOWNLOAD", false));
    }

    @Test
    public void switchToOnlineMapChecksTheNetwork() {
        prefs().edit().putString("MAP_SOURCE", "ON_LINE").commit();
        Dashboard d = start(Dashboard.class);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // null network info means there is no active connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        fab(d);
        assertTrue(dialogMessage().startsWith("目前沒有可用的網路!!"));
        clickButton(DialogInterface.BUTTON_POSITIVE);   // 離線地圖: none there, so the map-file prompt
        // Choosing the offline map stores OFF_LINE before it looks for the map file.
        assertEquals("OFF_LINE", prefs().getString("MAP_SOURCE", ""));
        assertTrue(dialogMessage().startsWith("蛙弟找不到這份離線地圖"));

        // A connected Wi-Fi network is installed before the neutral button of the latest dialog is
        // pressed.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        clickButton(DialogInterface.BUTTON_NEUTRAL);    // 線上地圖
        assertEquals("ON_LINE", prefs().getString("MAP_SOURCE", ""));
        assertEquals(MapActivity.class.getName(), nextForResult(d).intent.getComponent().getClassName());
    }

    @Test
    public void fifthSwitchOffersMapModeAndReturnsModeChanged() {
        // A stored count of 4 makes this tap the fifth.
        prefs().edit().putInt("COUNTER_SWAP_MAP", 4).commit();
        Dashboard d = start(Dashboard.class);
        fab(d);
        assertTrue(dialogMessage().startsWith("您已第5次要切換到地圖模式"));
        // While the question is open, no map is started.
        assertNull(nextForResult(d));
        clickButton(DialogInterface.BUTTON_POSITIVE);   // 好
        assertTrue(d.isFinishing());
        // The result tells the caller that the start mode changed.
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        assertEquals("CHANGED", shadowOf(d).getResultIntent().getStringExtra("MODE"));
        assertEquals("MAP", prefs().getString("START_MODE", ""));
        // The count is reset to 0; the default of -5 shows that the 0 was actually stored.
        assertEquals(0, prefs().getInt("COUNTER_SWAP_MAP", -5));
    }

    @Test
    public void openedFromTheMapHidesTheMapButton() {
        // Coming from the map, the button that switches to the map is hidden.
        Dashboard d = start(Dashboard.class, "CALL_FROM", "MAP");
        assertEquals(View.GONE, d.findViewById(R.id.fabMap).getVisibility());
    }

    /**
     * For menu items where only the target screen and its request code matter.
     */
    static void assertOpens(Activity d, int menuId, Class<?> screen, int requestCode) {
        menu(d, menuId);
        ShadowActivity.IntentForResult r = nextForResult(d);
        assertEquals(requestCode, r.requestCode);
        assertEquals(screen.getName(), r.intent.getComponent().getClassName());
    }

    @Test
    public void menuTools() {
        Dashboard d = start(Dashboard.class);
        // Several of the tools below need a fix and refuse without one.
        fix(24.5, 121.2, 100, 5);
        menu(d, R.id.openWeather);
        Intent i = next(d);
        assertEquals(OpenWeather.class.getName(), i.getComponent().getClassName());
        assertEquals(24.5, i.getDoubleExtra("LAT", 0), 1e-9);
        menu(d, R.id.windyHere);
        i = next(d);
        assertEquals(WebViewer.class.getName(), i.getComponent().getClassName());
        // The Windy link carries the position with four decimals.
        assertTrue(i.getStringExtra("URI").startsWith("https://www.windy.com/?24.5000,121.2000,"));
        menu(d, R.id.gnss);
        assertEquals(Gnss.class.getName(), next(d).getComponent().getClassName());
        menu(d, R.id.gpsTrans);
        ShadowActivity.IntentForResult r = nextForResult(d);
        // The coordinate tool is opened for a result with code 220 and gets the current fix.
        assertEquals(220, r.requestCode);
        assertEquals(121.2, r.intent.getDoubleExtra("LON", 0), 1e-9);
        menu(d, R.id.gpxSummary);
        r = nextForResult(d);
        assertEquals(GpxSummary.class.getName(), r.intent.getComponent().getClassName());
        assertEquals("DASHBOARD", r.intent.getStringExtra("GPX_FROM"));
        assertOpens(d, R.id.checkList, CheckList.class, 850);
        assertOpens(d, R.id.downloadActivity, DownloadActivity.class, 870);
        assertOpens(d, R.id.moreSetting, SetupActivity.class, 890);
        // A view click, not a menu item; nextForResult idles before reading the started activity.
        d.findViewById(R.id.recCompass).performClick();
        r = nextForResult(d);
        assertEquals(810, r.requestCode);
        assertEquals(CompassActivity.class.getName(), r.intent.getComponent().getClassName());
        menu(d, R.id.pictureView);
        i = next(d);
        assertEquals(PictureViewer.class.getName(), i.getComponent().getClassName());
        // The picture viewer opens with an empty FILE_PATH.
        assertEquals("", i.getStringExtra("FILE_PATH"));
        menu(d, R.id.textEditor);
        assertEquals(TextEditor.class.getName(), next(d).getComponent().getClassName());
        menu(d, R.id.sunriseSunset);
        i = next(d);
        assertEquals(SunriseSunset.class.getName(), i.getComponent().getClassName());
        assertEquals(121.2, i.getDoubleExtra("LON", 0), 1e-9);
        menu(d, R.id.mapHere);
        // The geo URI repeats the six-decimal position in the path and in the query.
        assertEquals("geo:24.500000,121.200000?q=24.500000,121.200000", next(d).getData().toString());
        menu(d, R.id.finishApp);
        assertTrue(d.isFinishing());
    }

    /** Weather, Windy, sunrise and map-here need a fix received since the screen was last resumed. */
    @Test
    public void locationToolsRefuseWithoutFix() {
        Dashboard d = start(Dashboard.class);
        // No fix has arrived since start, so each of the four tools opens the same dialog.
        for (int id : new int[]{R.id.openWeather, R.id.windyHere, R.id.sunriseSunset, R.id.mapHere}) {
            menu(d, id);
            assertEquals("無目前座標可定位!!", dialogMessage());
            // next is null, so no tool screen was started.
            assertNull(next(d));
        }
    }

    @Test
    public void createsTheWadiFolder() {
        // Mounted storage lets the screen create its folder under ROOT while it opens.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        start(Dashboard.class);
        assertTrue(new File(ROOT, "wadi").isDirectory());
    }

    @Test
    public void shareTheHistoryText() {
        Dashboard d = start(Dashboard.class);
        d.findViewById(R.id.txtAnyInfo).performClick();
        // With no fix there is no history, so a toast is shown and nothing is started.
        assertEquals("無定位記錄可傳送!!", ShadowToast.getTextOfLatestToast());
        assertNull(nextForResult(d));
        fix(24.5, 121.2, 1200, 8);
        d.findViewById(R.id.txtAnyInfo).performClick();
        // Once a fix exists, tapping the history shares it like the send menu item, through
        // request 222.
        assertIamHere(nextForResult(d), 8);
    }
}
