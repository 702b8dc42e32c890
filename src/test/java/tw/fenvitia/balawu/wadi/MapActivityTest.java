/*
 * Tests the main map screen against a small offline map written before each test. open starts the
 * screen through its lifecycle and records the controller so that @After can tear each one down.
 * Helpers pick layers of one type from the map, read private mapsforge fields by reflection, run
 * the GPS service the map last started, and feed back activity results. The tests check which
 * screen comes first under each start mode, how the base, overlay and MBTiles layers are built
 * from preferences, how a fix moves the marker and the centre, and the grid, scale bar, menu and
 * window settings.
 */
package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.rendertheme.ExternalRenderTheme;
import org.mapsforge.map.rendertheme.internal.MapsforgeThemes;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import tw.fenvitia.balawu.TestKit;
import tw.fenvitia.balawu.mapsforge.MBTileLayer;
import tw.fenvitia.balawu.mapsforge.MapScaleBarImpl;
import tw.fenvitia.balawu.mapsforge.WadiGridLayer;
import tw.fenvitia.balawu.stubs.StandInServer;
import tw.fenvitia.balawu.toolbox.GPSservice;

/** MapActivity, the launcher: start modes, base map, overlay, location, grid, scale bar, menu. */
public class MapActivityTest extends TestKit {
    /**
     * Centre of the sample map; with no other position, the map opens here.
     */
    static final double LAT = 25.0478, LON = 121.5170;
    /**
     * Controllers of every map opened in a test, so closeStarted can end them all.
     */
    static final List<ActivityController<MapActivity>> started = new ArrayList<>();

    @Before
    public void sampleMap() throws Exception {
        sampleMapAndPermission();
    }

    @After
    public void closeMaps() {
        // Without this, maps opened in one test would keep mapsforge threads running into the
        // next.
        closeStarted();
    }

    static void sampleMapAndPermission() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Location permission plus a map file at the default map path, centred on LAT and LON.
        writeMap(wadi("map/MOI_OSM_Taiwan_TOPO_Rudy.map"), LAT, LON, "中山南路");
    }

    /** Ends the map screens (and so mapsforge's threads) that a test started. */
    static void closeStarted() {
        // pause, stop, destroy in that order, the same sequence the system uses to close an
        // activity.
        for (ActivityController<MapActivity> c : started) c.pause().stop().destroy();
        started.clear();
    }

    /** Starts MapActivity as the launcher does (or with the extras given). */
    static MapActivity open(Object... extras) {
        // setup runs create, start and resume; idle then lets the posted work finish before the
        // test looks.
        ActivityController<MapActivity> c = controller(MapActivity.class, extras).setup();
        started.add(c);
        idle();
        return c.get();
    }

    static <T> List<T> layers(MapActivity map, Class<T> kind) {
        List<T> found = new ArrayList<>();
        // Walks the layer manager's layers in drawing order, so index 0 is the lowest layer of
        // that type.
        for (Layer layer : map.mapView.getLayerManager().getLayers()) {
            if (kind.isInstance(layer)) found.add(kind.cast(layer));
        }
        return found;
    }

    /** A private field of a mapsforge object (declared in its class or a superclass). */
    static Object field(Object o, String name) throws ReflectiveOperationException {
        // Climbs from the object's class toward Object until a class declares the field; at Object
        // a missing field is rethrown.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c == Object.class) throw e;
            }
        }
    }

    /** Runs the GPSservice as the map started it last (its intent and extras). */
    static Intent gpsService() {
        Intent last = null;
        // Drains the started-service queue and keeps the last GPSservice intent, so earlier starts
        // are skipped.
        for (Intent i = shadowOf(app()).getNextStartedService(); i != null; i = shadowOf(app()).getNextStartedService()) {
            if (GPSservice.class.getName().equals(i.getComponent().getClassName())) last = i;
        }
        // Creates the service and delivers that intent, so it begins passing fixes to the map.
        Robolectric.buildService(GPSservice.class, last).create().startCommand(0, 1);
        return last;
    }

    static void result(MapActivity map, int code, Intent data) {
        // Takes the oldest pending request for a result and answers it with the given code and
        // data.
        ShadowActivity.IntentForResult req = shadowOf(map).getNextStartedActivityForResult();
        shadowOf(map).receiveResult(req.intent, code, data);
        idle();
    }

    @Test
    public void startModeMapShowsOfflineMapWithBuiltInTheme() throws Exception {
        MapActivity map = open();
        // In MAP mode nothing is started over the map.
        assertNull(shadowOf(map).getNextStartedActivity());
        TileRendererLayer base = layers(map, TileRendererLayer.class).get(0);
        assertEquals(wadi("map/MOI_OSM_Taiwan_TOPO_Rudy.map").getPath(), map.mapFilePath);
        // With no RENDER_PATH set, the renderer uses mapsforge's built-in default theme.
        assertSame(MapsforgeThemes.DEFAULT, field(base, "xmlRenderTheme"));
        assertEquals(18, map.mapView.getModel().mapViewPosition.getZoomLevel());
        LatLong centre = map.mapView.getModel().mapViewPosition.getCenter();
        assertEquals(LAT, centre.latitude, 1e-4);
        assertEquals(LON, centre.longitude, 1e-4);
    }

    @Test
    public void startModeDashboardEndsWithDashboardUnlessModeChanged() {
        prefs().edit().putString("START_MODE", "DASHBOARD").commit();
        MapActivity map = open();
        // peek leaves the request queued so that result can answer it below.
        ShadowActivity.IntentForResult req = shadowOf(map).peekNextStartedActivityForResult();
        assertEquals(Dashboard.class.getName(), req.intent.getComponent().getClassName());
        assertNull(req.intent.getStringExtra("CALL_FROM"));
        // The map layer is not built while the dashboard is on top.
        assertTrue(layers(map, TileRendererLayer.class).isEmpty());
        result(map, Activity.RESULT_CANCELED, null);
        // Cancelling the dashboard in DASHBOARD mode ends the app.
        assertTrue(map.isFinishing());

        MapActivity again = open();
        prefs().edit().putString("START_MODE", "MAP").commit();
        // The mode is changed to MAP before the answer, and MODE CHANGED then keeps the map open
        // and builds its layer.
        result(again, Activity.RESULT_OK, new Intent().putExtra("MODE", "CHANGED"));
        assertFalse(again.isFinishing());
        assertEquals(1, layers(again, TileRendererLayer.class).size());
    }

    @Test
    public void startModeMenuReturnsToMap() {
        prefs().edit().putString("START_MODE", "MENU").commit();
        MapActivity map = open();
        // In MENU mode, cancelling the menu screen falls back to the map instead of finishing.
        result(map, Activity.RESULT_CANCELED, null);
        assertFalse(map.isFinishing());
        assertEquals(1, layers(map, TileRendererLayer.class).size());
    }

    @Test
    public void openedByDashboardCentresOnHereShowsEndAndGoesBack() {
        prefs().edit().putString("START_MODE", "DASHBOARD").commit();
        // HERE_* becomes the centre and END_* gets a marker; no dashboard is started because the
        // dashboard itself opened the map.
        MapActivity map = open("CALL_FROM", "DASHBOARD", "HERE_LAT", 25.048, "HERE_LON", 121.518,
                "END_LAT", 25.049, "END_LON", 121.516);
        assertNull(shadowOf(map).getNextStartedActivity());
        LatLong centre = map.mapView.getModel().mapViewPosition.getCenter();
        assertEquals(25.048, centre.latitude, 1e-6);
        assertEquals(121.518, centre.longitude, 1e-6);
        boolean end = false;
        // Any marker at the end point is enough; other markers may be present too.
        for (Marker m : layers(map, Marker.class)) end |= m.getLatLong().equals(new LatLong(25.049, 121.516));
        assertTrue(end);
        // Opened from the dashboard, this menu item finishes the map to go back.
        shadowOf(map).clickMenuItem(R.id.mapDashboard);
        assertTrue(map.isFinishing());
    }

    @Test
    public void offlineMapTakesThemeLabelsTextSizeHillShadingAndLevel() throws Exception {
        File theme = write(wadi("mapthemes/test.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rendertheme xmlns=\"http://mapsforge.org/renderTheme\" version=\"5\">\n"
                + "<rule e=\"way\" k=\"highway\" v=\"*\"><line stroke=\"#ff0000\" stroke-width=\"2\"/></rule>\n</rendertheme>\n");
        // N25E121 covers the one-degree cell holding LAT 25.0478 and LON 121.5170, so hill shading
        // has data under the centre.
        writeHgt("N25E121.hgt", 100);
        prefs().edit().putString("RENDER_PATH", theme.getPath()).putBoolean("IS_USE_RENDER_LABEL", false)
                .putFloat("DEFAULT_MAP_TEXT_SIZE", 1.5f).putBoolean("IS_USE_HILL_SHADING", true)
                .putInt("DEFAULT_MAP_LEVEL", 15).commit();
        MapActivity map = open();
        TileRendererLayer base = layers(map, TileRendererLayer.class).get(0);
        Object chosen = field(base, "xmlRenderTheme");
        // An external theme compares equal when built on the same file path.
        assertEquals(new ExternalRenderTheme(theme.getPath()), chosen);
        assertEquals(1.5f, base.getTextScale(), 0);
        Object renderer = field(base, "databaseRenderer");
        assertEquals(false, field(renderer, "renderLabels"));
        assertNotNull(field(renderer, "hillsRenderConfig"));
        assertEquals(15, map.mapView.getModel().mapViewPosition.getZoomLevel());
    }

    @Test
    public void missingMapFileIsFoundAgainElseTheChoiceIsOffered() {
        File elsewhere = new File(ROOT, "map/taiwan_N.map");
        elsewhere.getParentFile().mkdirs();
        assertTrue(wadi("map/MOI_OSM_Taiwan_TOPO_Rudy.map").renameTo(elsewhere));
        MapActivity map = open();
        assertEquals(elsewhere.getPath(), prefs().getString("MAP_PATH", ""));
        assertEquals(1, layers(map, TileRendererLayer.class).size());

        assertTrue(elsewhere.delete());
        MapActivity lost = open();
        assertTrue(dialogMessage().startsWith("蛙弟找不到這份離線地圖"));
        clickButton(DialogInterface.BUTTON_NEGATIVE);
        Intent download = next(lost);
        assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
        assertTrue(download.getBooleanExtra("IS_AUTO_DOWNLOAD", false));
    }

    @Test
    public void poiSearchFindsThePoiFileBesideTheDefaultMap() {
        SQLiteDatabase poi = SQLiteDatabase.openOrCreateDatabase(wadi("map/MOI_OSM_Taiwan_TOPO_Rudy.poi"), null);
        poi.execSQL("CREATE TABLE poi_data (id INTEGER, data TEXT, PRIMARY KEY (id))");
        poi.execSQL("CREATE TABLE poi_index (id INTEGER, lat REAL, lon REAL, PRIMARY KEY (id))");
        poi.close();
        MapActivity map = open();
        shadowOf(map).clickMenuItem(R.id.mapPoiSearch);
        PoiSearch search = Robolectric.buildActivity(PoiSearch.class, next(map)).setup().get();
        assertFalse(search.isFinishing());
    }

    @Test
    public void onlineMapAsksTheSourceForTilesAtTheScaleFactor() throws Exception {
        StandInServer.start();
        File sources = write(wadi("map/onlinemapsources_wadi.xml"), "<onlinemapsources>\n<onlinemapsource uid=\"1\">"
                + "<name>OSM_BASE</name><url><![CDATA[tile.openstreetmap.org/{$z}/{$x}/{$y}.png]]></url></onlinemapsource>\n</onlinemapsources>\n");
        prefs().edit().putString("MAP_SOURCE", "ON_LINE").putString("MAP_SOURCE_PATH", sources.getPath())
                .putFloat("ONLINE_MAP_TILE_SCALE_FACTOR", 2f).putInt("DEFAULT_MAP_LEVEL", 16).commit();
        MapActivity map = open("CALL_FROM", "DASHBOARD", "HERE_LAT", LAT, "HERE_LON", LON);
        assertEquals(1, layers(map, TileDownloadLayer.class).size());
        // A scale factor of 2 doubles the 256 tile size to 512.
        assertEquals(512, map.mapView.getModel().displayModel.getTileSize());
        // the tile under the centre at zoom 16: x 54889, y 28055
        await(() -> StandInServer.requests().contains("GET https://tile.openstreetmap.org/16/54889/28055.png"));
    }

    @Test
    public void onlineMapWithoutNetworkSaysSo() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for no connection at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        prefs().edit().putString("MAP_SOURCE", "ON_LINE").commit();
        MapActivity map = open();
        assertTrue(dialogMessage().startsWith("目前沒有可用的網路"));
        // Accepting switches the source to OFF_LINE and builds the offline map at its usual
        // centre.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("OFF_LINE", prefs().getString("MAP_SOURCE", ""));
        assertEquals(1, layers(map, TileRendererLayer.class).size());
        LatLong centre = map.mapView.getModel().mapViewPosition.getCenter();
        assertEquals(LAT, centre.latitude, 1e-4);
        assertEquals(LON, centre.longitude, 1e-4);
    }

    @Test
    public void overlayMapIsASecondTransparentLayerAndMbtilesItsOwnLayer() throws Exception {
        File overlay = writeMap(wadi("map/overlay.map"), LAT, LON, "重慶南路");
        prefs().edit().putBoolean("IS_USE_OVERLAY_MAP", true).putString("OVERLAY_MAP_PATH", overlay.getPath())
                .putFloat("OVERLAY_MAP_ALPHA", 0.5f).commit();
        MapActivity map = open();
        List<TileRendererLayer> renderers = layers(map, TileRendererLayer.class);
        assertEquals(2, renderers.size());
        // The overlay renderer is transparent, so the base map shows through it at alpha 0.5.
        assertTrue((Boolean) field(renderers.get(1), "isTransparent"));
        assertEquals(0.5f, renderers.get(1).getAlpha(), 0);

        File mbtiles = wadi("map/overlay.mbtiles");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mbtiles, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        db.execSQL("INSERT INTO metadata VALUES ('bounds', '121.5,25.0,121.6,25.1'), ('minzoom', '14'), ('maxzoom', '16')");
        db.close();
        // Pointing the overlay at an .mbtiles file replaces the second renderer with an
        // MBTileLayer once setup returns.
        prefs().edit().putString("OVERLAY_MAP_PATH", mbtiles.getPath()).commit();
        shadowOf(map).clickMenuItem(R.id.mapSetup);
        result(map, Activity.RESULT_OK, null);
        assertEquals(1, layers(map, TileRendererLayer.class).size());
        MBTileLayer tiles = layers(map, MBTileLayer.class).get(0);
        // 0.5 of 255 is 127.5, stored as 127; maxLevel 16 comes from the metadata's maxzoom.
        assertEquals(127, field(tiles, "alpha"));
        assertEquals(16, tiles.maxLevel);
    }

    /** One level below minzoom a tile is built from its stored children, faded like the rest; no label over them. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void mbtilesZoomOutTileIsFadedAndUnlabelled() throws Exception {
        android.graphics.Bitmap red = android.graphics.Bitmap.createBitmap(256, 256, android.graphics.Bitmap.Config.ARGB_8888);
        red.eraseColor(android.graphics.Color.RED);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        red.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        File mbtiles = wadi("map/zoomout.mbtiles");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mbtiles, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        db.execSQL("INSERT INTO metadata VALUES ('minzoom', '14'), ('maxzoom', '14')");
        // TMS rows count from the bottom: 2^14 - 1 - 100 = 16283, so this is tile x 200, y 100 at
        // zoom 14.
        db.execSQL("INSERT INTO tiles VALUES (14, 200, 16283, ?)", new Object[] {png.toByteArray()});  // TMS row of y 100
        db.close();
        org.mapsforge.map.android.graphics.AndroidGraphicFactory.createInstance(app());
        MBTileLayer layer = new MBTileLayer(app(), mbtiles.getPath(), org.mapsforge.map.android.graphics.AndroidGraphicFactory.INSTANCE,
                new org.mapsforge.map.model.DisplayModel(), 127);
        android.graphics.Bitmap out = android.graphics.Bitmap.createBitmap(512, 512, android.graphics.Bitmap.Config.ARGB_8888);
        org.mapsforge.core.model.Point zero = new org.mapsforge.core.model.Point(0, 0);
        // Tile x 100, y 50 at zoom 13 covers children x 200–201 and y 100–101 at zoom 14. Only
        // 200,100 is stored, so it fills the top-left 256 px quarter of the 512 px tile.
        layer.drawTileZoomOut(new org.mapsforge.map.layer.TilePosition(new org.mapsforge.core.model.Tile(100, 50, (byte) 13, 512), zero),
                org.mapsforge.map.android.graphics.AndroidGraphicFactory.createGraphicContext(new android.graphics.Canvas(out)), zero, (byte) 14);
        layer.onDestroy();
        // The red child is drawn at alpha 127, plus or minus 1.
        assertEquals(127, android.graphics.Color.alpha(out.getPixel(10, 10)), 1);
        // The missing bottom-right child leaves that quarter fully transparent, so no label is
        // drawn over it.
        for (int x = 256; x < 512; x++) for (int y = 256; y < 512; y++) assertEquals(0, out.getPixel(x, y));
    }

    @Test
    public void fixFromGpsServiceMovesAndTurnsTheLocationOverlay() {
        // With GPS direction and no change count, the map turns with the fix's bearing.
        prefs().edit().putString("MAP_DIRECTION", "GPS方向").putInt("MAP_DIRECTION_CHANGE_TIMES", 0).commit();
        MapActivity map = open();
        Intent service = gpsService();
        assertFalse(service.getBooleanExtra("IS_RECORDING", true));
        // The map starts the service without recording and with an accuracy range of 20.
        assertEquals(20, service.getIntExtra("LOCATION_ACCURACY_RANGE", 0));
        Location l = gpsLocation(25.0482, 121.5175, 120, 5);
        l.setBearing(90);
        fix(l);
        assertEquals(new LatLong(25.0482, 121.5175), map.locationOverlay.marker.getLatLong());
        assertEquals(new LatLong(25.0482, 121.5175), map.mapView.getModel().mapViewPosition.getCenter());
        // A bearing of 90 turns the map by -90 so that the direction of travel points up.
        assertEquals(-90, map.mapView.getMapRotation().degrees, 0);
    }

    /** A SET_CENTER result or a drag pauses centring on the fix for PAUSE_CENTER_TIMES s. */
    @Test
    public void setCenterAndDragPauseCentringOnTheFix() {
        MapActivity map = open();
        gpsService();
        shadowOf(map).clickMenuItem(R.id.mapDBMarker);
        result(map, Activity.RESULT_OK, new Intent().putExtra("ACTION", "SET_CENTER").putExtra("SELECT_NAME", "水源")
                .putExtra("SELECT_LAT", 25.0471).putExtra("SELECT_LON", 121.5163));
        // While paused, the fix still moves the marker but the centre stays on the selected point.
        fix(25.0482, 121.5175, 120, 5);
        assertEquals(new LatLong(25.0482, 121.5175), map.locationOverlay.marker.getLatLong());
        assertEquals(new LatLong(25.0471, 121.5163), map.mapView.getModel().mapViewPosition.getCenter());
        // After 10 s of idle time the pause is over, and the next fix recentres the map.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        fix(25.0484, 121.5177, 120, 5);
        assertEquals(new LatLong(25.0484, 121.5177), map.mapView.getModel().mapViewPosition.getCenter());

        long t = SystemClock.uptimeMillis();
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // A 100 px move after a down is taken as a drag and starts a new pause.
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 200, 0));
        LatLong dragged = map.mapView.getModel().mapViewPosition.getCenter();
        fix(25.0486, 121.5179, 120, 5);
        assertEquals(new LatLong(25.0486, 121.5179), map.locationOverlay.marker.getLatLong());
        assertEquals(dragged, map.mapView.getModel().mapViewPosition.getCenter());
    }

    @Test
    public void gridShowsFromItsMinimumLevel() {
        prefs().edit().putBoolean("SHOW_GRID_LINE", true).putInt("GRID_LINE_MIN_LEVEL", 16)
                .putInt("DEFAULT_MAP_LEVEL", 15).commit();
        MapActivity map = open();
        WadiGridLayer grid = layers(map, WadiGridLayer.class).get(0);
        // At level 15, below its minimum of 16, the grid is hidden; reaching 16 shows it.
        assertFalse(grid.isVisible());
        map.mapView.setZoomLevel((byte) 16);
        assertTrue(grid.isVisible());
    }

    @Test
    public void scaleBarFollowsTheMapAndHidesWhenOff() throws Exception {
        MapActivity map = open();
        assertEquals(View.VISIBLE, map.scaleBarView.getVisibility());
        assertTrue(field(map.scaleBarView, "mapScaleBar") instanceof MapScaleBarImpl);
        shadowOf(map.scaleBarView).clearWasInvalidated();
        map.mapView.setZoomLevel((byte) 12);
        idle();
        // A zoom change must redraw the scale bar.
        assertTrue(shadowOf(map.scaleBarView).wasInvalidated());

        prefs().edit().putBoolean("SHOW_SCALE_BAR", false).commit();
        shadowOf(map).clickMenuItem(R.id.mapSetup);
        result(map, Activity.RESULT_OK, null);
        assertEquals(View.GONE, map.scaleBarView.getVisibility());
    }

    @Test
    public void menuStartsEachScreenWithItsExtras() {
        MapActivity map = open();
        LatLong c = map.mapView.getModel().mapViewPosition.getCenter();
        // Each row holds the menu id, screen class and request code, then pairs of extra name and
        // expected value.
        Object[][] items = {
                {R.id.mapDashboard, Dashboard.class, 101, "CALL_FROM", "MAP"},
                {R.id.mapGpxDB, GPXdbActivity.class, 230},
                {R.id.mapPoiSearch, PoiSearch.class, 250, "LAT", c.latitude, "LON", c.longitude, "ELE", 0.0},
                {R.id.mapFileLayer, FileLayer.class, 300},
                {R.id.mapJpegLayer, JpegLayer.class, 310},
                {R.id.mapCctv, Cctv.class, 320, "LAT", c.latitude, "LON", c.longitude},
                {R.id.mapBackupJob, BackupJob.class, 330},
                {R.id.mapFolderAuth, FolderAuth.class, 340},
                {R.id.mapFileManager, FileChooser.class, 350, "CALL_FROM", "MAIN", "FILE_FILTER", ""},
                {R.id.mapSetup, SetupActivity.class, 890},
                {R.id.mapAbout, AboutActivity.class, 880}};
        for (Object[] item : items) {
            shadowOf(map).clickMenuItem((Integer) item[0]);
            ShadowActivity.IntentForResult req = shadowOf(map).getNextStartedActivityForResult();
            assertEquals(((Class<?>) item[1]).getName(), req.intent.getComponent().getClassName());
            assertEquals(item[2], req.requestCode);
            // Starts at index 3 and steps by 2 over the name/value pairs; the assertion message
            // names the screen and the extra.
            for (int i = 3; i < item.length; i += 2) {
                assertEquals(item[1] + " " + item[i], item[i + 1], req.intent.getExtras().get((String) item[i]));
            }
        }
    }

    @Test
    public void screenSettingsAreApplied() {
        prefs().edit().putBoolean("saveAlwaysOn", true).putString("SCREEN_ORIENTATION", "橫式")
                .putBoolean("SHOW_ACTION_BAR", false).commit();
        MapActivity map = open();
        assertTrue((map.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, map.getRequestedOrientation());
        // With the action bar off, the map's own menu button is shown in its place.
        assertEquals(View.GONE, map.toolbar.getVisibility());
        View menuButton = map.findViewById(R.id.btnMapMenu);
        assertEquals(View.VISIBLE, menuButton.getVisibility());
        menuButton.performClick();
        // When not recording, the popup's record item offers to start recording.
        assertEquals("開始記錄軌跡", ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.mapRecord).getTitle());
    }
}
