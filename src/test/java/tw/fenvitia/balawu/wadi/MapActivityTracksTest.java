/*
 * Robolectric tests that drive MapActivity through its menu items, activity results, simulated GPS
 * fixes and stored preferences, then check what changed: database rows, preferences, the GPS
 * service intent, the layers on the map view, toasts, dialogs and the messages StandInServer
 * records. Each test starts from the sample map and permission set up before it, and the maps it
 * opened are closed after it. Most tests follow one pattern: set preferences or rows, open the
 * map, trigger a screen through back or a fix, then await layers that are built asynchronously.
 * The auto-send tests share unique tokens and a network toggle so sends from other tests never
 * match.
 */
package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.fenvitia.balawu.wadi.MapActivityTest.LAT;
import static tw.fenvitia.balawu.wadi.MapActivityTest.LON;
import static tw.fenvitia.balawu.wadi.MapActivityTest.gpsService;
import static tw.fenvitia.balawu.wadi.MapActivityTest.layers;
import static tw.fenvitia.balawu.wadi.MapActivityTest.open;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import tw.fenvitia.balawu.TestKit;
import tw.fenvitia.balawu.mapsforge.BitmapLayer;
import tw.fenvitia.balawu.mapsforge.PolyLineArrow;
import tw.fenvitia.balawu.stubs.StandInServer;

/** MapActivity: recording, reference track, markers, layers, the results it acts on, auto-send. */
public class MapActivityTracksTest extends TestKit {
    @Before
    public void sampleMap() throws Exception {
        // Runs before each test, so every test opens the map against the same prepared map file
        // and permission state.
        MapActivityTest.sampleMapAndPermission();
    }

    @After
    public void closeMaps() {
        // Closes the activities opened through MapActivityTest after each test, so one test's map
        // cannot keep drawing or sending into the next.
        MapActivityTest.closeStarted();
    }

    /**
     * Gets the shared helper instance; tests insert rows straight into it, before or after opening
     * the map, to feed the activity's reloads.
     */
    private static WadiDBHelper db() {
        return WadiDBHelper.getInstance(app(), null, 3);
    }

    /** Opens a screen through its menu item and gives its result back to the map. */
    private static void back(MapActivity map, int item, int code, Intent data) {
        // The menu click must come first, because it makes the map start the screen;
        // MapActivityTest.result then hands the code and data back to the map.
        shadowOf(map).clickMenuItem(item);
        MapActivityTest.result(map, code, data);
    }

    private static boolean markerAt(MapActivity map, double lat, double lon) {
        // Matches by exact LatLong equality, so a marker whose coordinates were rounded
        // differently counts as absent; with no Marker layers it returns false.
        for (Marker m : layers(map, Marker.class)) if (m.getLatLong().equals(new LatLong(lat, lon))) return true;
        return false;
    }

    @Test
    public void recordingStoresFixesDrawsThemAndStopRecalculates() throws Exception {
        // AUTO_SAVE_REC_GPX_FILE makes stopping the recording export a .gpx file, which the end of
        // this test searches for.
        prefs().edit().putBoolean("AUTO_SAVE_REC_GPX_FILE", true).putInt("REC_LINE_COLOR", 0xff00ff00).commit();
        MapActivity map = open();
        // The first click on the record item starts recording: it creates a GPX row whose positive
        // id is kept in preferences and passed to the GPS service.
        shadowOf(map).clickMenuItem(R.id.mapRecord);
        int gpx = prefs().getInt("CURRENT_RECORD_GPX_ID", -1);
        assertTrue(gpx > 0);
        Intent service = gpsService();
        assertTrue(service.getBooleanExtra("IS_RECORDING", false));
        assertEquals(gpx, service.getIntExtra("CURRENT_RECORD_GPX_ID", -1));
        // The service must write into the TRK row created for this GPX, so its id is read back
        // from the database and compared with the extra.
        assertEquals(queryLong("SELECT TRK_ID FROM TRK WHERE GPX_ID=?", "" + gpx), service.getIntExtra("CURRENT_RECORD_TRK_ID", -1));
        assertEquals(5, service.getIntExtra("INTEVAL_SECONDS", 0));
        assertEquals("GPS", service.getStringExtra("ELE_FROM"));
        // Each fix becomes one TRKPT row and one point on recLine, so three fixes give three of
        // each.
        fix(25.0470, 121.5160, 120, 5);
        fix(25.0475, 121.5165, 120, 5);
        fix(25.0480, 121.5170, 120, 5);
        assertEquals(3, queryLong("SELECT COUNT(*) FROM TRKPT WHERE GPX_ID=?", "" + gpx));
        assertEquals(3, map.recLine.getLatLongs().size());
        assertEquals(0xff00ff00, map.recLine.getPaintStroke().getColor());

        // A second click on the same item stops recording: the preference is reset to -1 and the
        // GPX totals are computed from the stored points.
        shadowOf(map).clickMenuItem(R.id.mapRecord);
        assertEquals(-1, prefs().getInt("CURRENT_RECORD_GPX_ID", 0));
        assertEquals(20000, queryLong("SELECT TOTAL_TIME FROM GPX WHERE _id=?", "" + gpx));
        // The fixes step 0.0005° in latitude (about 56 m) and 0.0005° in longitude (about 50 m at
        // 25°N), so the path is roughly 150 m; the query scales by 1000 so a fractional distance
        // survives being read as a long.
        assertTrue(queryLong("SELECT TOTAL_DISTANCE * 1000 FROM GPX WHERE _id=?", "" + gpx) > 100);
        File exported = gpxFile(ROOT);
        // Splitting on "<trkpt" gives one piece more than the number of points, so 4 means the
        // exported file holds exactly the three recorded points.
        assertEquals(4, new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8).split("<trkpt").length);
    }

    /** The (one) .gpx file under dir. */
    private static File gpxFile(File dir) {
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            // Entries not ending in .gpx are searched recursively, depth first, and the first hit
            // in listFiles order is returned.
            File found = f.getName().endsWith(".gpx") ? f : gpxFile(f);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void waypointDuringRecordingGoesThroughEditLatLonAndIsDrawn() {
        MapActivity map = open();
        shadowOf(map).clickMenuItem(R.id.mapRecord);
        int gpx = prefs().getInt("CURRENT_RECORD_GPX_ID", -1);
        gpsService();
        // The Location is kept so its time can be compared with the TIME extra the map passes on.
        Location l = gpsLocation(25.0480, 121.5170, 120, 5);
        fix(l);
        // Adding a waypoint while recording does not insert it directly; it opens EditLatLon for a
        // result, filled with the last fix.
        shadowOf(map).clickMenuItem(R.id.mapAddWaypoint);
        ShadowActivity.IntentForResult req = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(EditLatLon.class.getName(), req.intent.getComponent().getClassName());
        assertEquals("MAP_RECORDING", req.intent.getStringExtra("CALL_FROM"));
        assertEquals("INSERT", req.intent.getStringExtra("ACTION"));
        assertEquals(gpx, req.intent.getIntExtra("GPX_ID", -1));
        assertEquals(25.0480, req.intent.getDoubleExtra("LAT", 0), 1e-9);
        assertEquals(120, req.intent.getDoubleExtra("ELE", 0), 1e-9);
        // TIME is expected as a UTC timestamp without a zone suffix, so the fix time is formatted
        // the same way for the comparison.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(utc.format(new Date(l.getTime())), req.intent.getStringExtra("TIME"));
        // EditLatLon is only requested, never run, so the test inserts the waypoint row itself;
        // the RESULT_OK reply with its name is what must make the map show it.
        db().WPTinsert(gpx, 25.0480, 121.5170, 120, "2024-05-01T01:00:00Z", "WPT1", "", "MARKER");
        shadowOf(map).receiveResult(req.intent, Activity.RESULT_OK, new Intent().putExtra("NAME", "WPT1"));
        idle();
        assertTrue(markerAt(map, 25.0480, 121.5170));
    }

    @Test
    public void referenceTrackIsChosenStoredDrawnAndLoadedAtStart() throws Exception {
        // Each array is latitude, longitude, elevation; the second point is checked on the drawn
        // line below.
        File gpx = writeGpx(wadi("ref.gpx"), "參考", new double[]{25.046, 121.515, 10}, new double[]{25.049, 121.518, 20});
        prefs().edit().putBoolean("REF_GPX_SAME_COLOR", true).putInt("REF_LINE_COLOR", 0xff0000ff).commit();
        MapActivity map = open();
        shadowOf(map).clickMenuItem(R.id.mapRefGpx);
        ShadowActivity.IntentForResult req = shadowOf(map).getNextStartedActivityForResult();
        // The file chooser is asked for .gpx files under request code 270, and its SELECT_FILE
        // reply carries the chosen path.
        assertEquals(270, req.requestCode);
        assertEquals("*.gpx", req.intent.getStringExtra("FILE_FILTER"));
        shadowOf(map).receiveResult(req.intent, Activity.RESULT_OK, new Intent().putExtra("SELECT_FILE", gpx.getPath()));
        idle();
        assertEquals(gpx.getPath(), prefs().getString("REF_GPX_PATH", ""));
        // The reference track is drawn asynchronously, so the test waits for the arrow line
        // instead of asserting at once.
        await(() -> !layers(map, PolyLineArrow.class).isEmpty());
        PolyLineArrow line = layers(map, PolyLineArrow.class).get(0);
        assertEquals(new LatLong(25.049, 121.518), line.getLatLongs().get(1));
        // With REF_GPX_SAME_COLOR on, the stroke is expected to take REF_LINE_COLOR.
        assertEquals(0xff0000ff, line.getPaintStroke().getColor());

        // A second map opened with REF_GPX_PATH already stored must draw the track again without
        // any menu action.
        MapActivity again = open();
        await(() -> !layers(again, PolyLineArrow.class).isEmpty());
    }

    @Test
    public void markersAreFilteredAndATapOpensTheirDialog() {
        db().MarkerInsert("七星山", 25.0485, 121.5175, 1120, "山", "主峰", "PEAK");
        db().MarkerInsert("水源", 25.0470, 121.5165, 0, "水", "", "WATER");
        // With SHOW_DB_FILTER on, only markers whose fields contain the DBFilter text are drawn;
        // the first marker has it and the second does not.
        prefs().edit().putBoolean("SHOW_DB_FILTER", true).putString("DBFilter", "山").commit();
        MapActivity map = open();
        assertFalse(markerAt(map, 25.0470, 121.5165));
        assertTrue(markerAt(map, 25.0485, 121.5175));
        for (Marker m : layers(map, Marker.class)) {
            if (!m.getLatLong().equals(new LatLong(25.0485, 121.5175))) continue;
            // onTap needs the marker's pixel position from the current projection; a tap on the
            // marker itself returns true and opens its dialog.
            Point xy = map.mapView.getMapViewProjection().toPixels(m.getLatLong());
            assertTrue(m.onTap(m.getLatLong(), xy, xy));
        }
        TextView position = latestDialog().findViewById(R.id.txtPosition);
        // The dialog shows the marker's position with six decimals.
        assertEquals("座標: 25.048500, 121.517500", position.getText().toString());
    }

    /** The (last) marker drawn at lat, lon. */
    private static Marker markerOf(MapActivity map, double lat, double lon) {
        Marker found = null;
        // Keeps the last match rather than the first, so when several layers sit at the point the
        // one latest in layer order wins; null when none match.
        for (Marker m : layers(map, Marker.class)) if (m.getLatLong().equals(new LatLong(lat, lon))) found = m;
        return found;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // labels measured by their text
    public void markersTakeTheStoredStyleNamePositionAndNumber() {
        db().MarkerInsert("七星山", 25.0485, 121.5175, 1120, "山", "主峰", "PEAK");
        // Dot style at size 20 with the name hidden should give a bare 20×20 bitmap drawn with no
        // vertical offset.
        prefs().edit().putString("MARKER_STYLE", "圓點").putInt("MARKER_BITMAP_SIZE", 20)
                .putString("MARKER_NAME_POSITION", "HIDE").commit();
        MapActivity map = open();
        Marker dot = markerOf(map, 25.0485, 121.5175);
        assertEquals(20, dot.getBitmap().getWidth());
        assertEquals(20, dot.getBitmap().getHeight());
        assertEquals(0, dot.getVerticalOffset());

        prefs().edit().putString("MARKER_NAME_POSITION", "TOP").commit();
        // Returning RESULT_OK from the setup screen makes the map rebuild its markers from the
        // changed preferences.
        back(map, R.id.mapSetup, Activity.RESULT_OK, null);
        Marker named = markerOf(map, 25.0485, 121.5175);
        int label = named.getBitmap().getHeight() - 20;
        assertTrue(label > 0);
        // With the name on top the bitmap grows by the label height and is shifted up by half of
        // it: a 50-pixel bitmap has a 30-pixel label and an offset of -15.
        assertEquals(-label / 2, named.getVerticalOffset());

        prefs().edit().putString("MARKER_STYLE", "氣球").putString("MARKER_NAME_POSITION", "BOTTOM")
                .putString("MARKER_SEQ_TYP", "序號").commit();
        back(map, R.id.mapSetup, Activity.RESULT_OK, null);
        Marker numbered = markerOf(map, 25.0485, 121.5175);
        // The balloon style with a sequence number is expected to be wider than the named dot.
        assertTrue(numbered.getBitmap().getWidth() > named.getBitmap().getWidth());
        // With the name below, the offset is half the bitmap height less the 20-pixel symbol: a
        // 60-pixel bitmap gives 10.
        assertEquals(numbered.getBitmap().getHeight() / 2 - 20, numbered.getVerticalOffset());
    }

    @Test
    public void jpegLayersAreDrawnAndRebuiltAfterJpegLayer() throws Exception {
        File pic = wadi("jpegLayer/pic/a.jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", pic);
        // The layer file gives latitude and longitude ranges, an alpha and the picture path; the
        // copy under hide must not be drawn.
        write(wadi("jpegLayer/a.layer"), "LAT=25.046000-25.049000\nLON=121.515000-121.519000\nALPHA=100\nPATH=" + pic.getPath() + "\n");
        write(wadi("jpegLayer/hide/b.layer"), "LAT=25.046000-25.049000\nLON=121.515000-121.519000\nALPHA=100\nPATH=" + pic.getPath() + "\n");
        prefs().edit().putBoolean("USE_JPEG_LAYER", true).commit();
        MapActivity map = open();
        List<BitmapLayer> jpegs = layers(map, BitmapLayer.class);
        assertEquals(1, jpegs.size());
        // The bitmap centre is the midpoint of the latitude range: (25.046 + 25.049) / 2 =
        // 25.0475.
        assertEquals(25.0475, jpegs.get(0).getBmpCenter().latitude, 1e-9);

        write(wadi("jpegLayer/c.layer"), "LAT=25.040000-25.041000\nLON=121.510000-121.511000\nPATH=" + pic.getPath() + "\n");
        // Even a cancelled return from the jpeg layer screen rebuilds the layers, picking up the
        // new c.layer that has no ALPHA line.
        back(map, R.id.mapJpegLayer, Activity.RESULT_CANCELED, null);
        assertEquals(2, layers(map, BitmapLayer.class).size());
    }

    @Test
    public void jpegLayerWithSouthernWesternBounds() throws Exception {
        File pic = wadi("jpegLayer/pic/s.jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", pic);
        // Negative bounds put a range dash right before a minus sign, as in "-33.9--33.8", so the
        // parser must split on the separator and keep both signs.
        write(wadi("jpegLayer/s.layer"), "LAT=-33.900000--33.800000\nLON=-70.700000--70.600000\nPATH=" + pic.getPath() + "\n");
        prefs().edit().putBoolean("USE_JPEG_LAYER", true).commit();
        // The centre is (-33.9 + -33.8) / 2 = -33.85, so both bounds kept their signs.
        assertEquals(-33.85, layers(open(), BitmapLayer.class).get(0).getBmpCenter().latitude, 1e-9);
    }

    @Test
    public void fileLayersAreDrawnWithoutHiddenOnesAndRebuiltAfterFileLayer() throws Exception {
        // One track plus a waypoint; the waypoint is drawn as a marker because
        // SHOW_FILE_LAYER_MARKER is on.
        writeGpxBody(wadi("layer/a.gpx"), "<wpt lat=\"25.047\" lon=\"121.516\"><name>水源</name></wpt>\n"
                + trk("A", new double[]{25.046, 121.515, 10, 0}, new double[]{25.049, 121.518, 20, 1}));
        writeGpx(wadi("layer/hide/b.gpx"), "B", new double[]{25.040, 121.510, 10}, new double[]{25.041, 121.511, 20});
        prefs().edit().putBoolean("USE_FILE_LAYER", true).putInt("FILE_LAYER_LINE_COLOR", 0xff123456)
                .putBoolean("SHOW_FILE_LAYER_MARKER", true).commit();
        MapActivity map = open();
        // Only a.gpx is drawn: the file under hide is skipped, so exactly one line appears.
        await(() -> layers(map, Polyline.class).size() == 1);
        Polyline line = layers(map, Polyline.class).get(0);
        assertEquals(new LatLong(25.046, 121.515), line.getLatLongs().get(0));
        assertEquals(0xff123456, line.getPaintStroke().getColor());
        assertTrue(markerAt(map, 25.047, 121.516));

        writeGpx(wadi("layer/c.gpx"), "C", new double[]{25.040, 121.510, 10}, new double[]{25.041, 121.511, 20});
        // A cancelled return from the file layer screen still rescans the folder, so the new c.gpx
        // adds a second line.
        back(map, R.id.mapFileLayer, Activity.RESULT_CANCELED, null);
        await(() -> layers(map, Polyline.class).size() == 2);
    }

    @Test
    public void aFileLayerMovedToHideIsRemovedAfterFileLayer() throws Exception {
        writeGpx(wadi("layer/a.gpx"), "A", new double[]{25.046, 121.515, 10}, new double[]{25.049, 121.518, 20});
        prefs().edit().putBoolean("USE_FILE_LAYER", true).commit();
        MapActivity map = open();
        await(() -> layers(map, Polyline.class).size() == 1);
        assertTrue(wadi("layer/a.gpx").renameTo(wadi("layer/hide/a.gpx")));
        back(map, R.id.mapFileLayer, Activity.RESULT_CANCELED, null);
        // Checked without awaiting, so removing the layer of a file moved to hide has to finish
        // before the result handling returns.
        assertEquals(0, layers(map, Polyline.class).size());
    }

    @Test
    public void poiSearchEndPointIsDrawnWithAGuideLineFromTheFix() {
        prefs().edit().putInt("GUIDE_LINE_COLOR", 0xffabcdef).commit();
        MapActivity map = open();
        gpsService();
        // SELECTOK stores the chosen point as the end point and its name in END_NAME.
        back(map, R.id.mapPoiSearch, Activity.RESULT_OK, new Intent().putExtra("ACTION", "SELECTOK").putExtra("SELECT_NAME", "七星山")
                .putExtra("SELECT_LAT", 25.0485).putExtra("SELECT_LON", 121.5175));
        assertEquals("七星山", prefs().getString("END_NAME", ""));
        fix(25.0470, 121.5160, 120, 5);
        // The float literals are deliberate: the end marker sits at the float-rounded coordinates,
        // so its position passes through float precision on the way.
        assertTrue(markerAt(map, 25.0485f, 121.5175f));
        Polyline guide = map.guideLine;
        assertEquals(0xffabcdef, guide.getPaintStroke().getColor());
        // The guide line starts at the latest fix and takes GUIDE_LINE_COLOR.
        assertEquals(new LatLong(25.0470, 121.5160), guide.getLatLongs().get(0));
    }

    @Test
    public void dbMarkerSetCenterCentresAndMarks() {
        MapActivity map = open();
        // SET_CENTER moves the map centre to the chosen point and puts a marker there.
        back(map, R.id.mapDBMarker, Activity.RESULT_OK, new Intent().putExtra("ACTION", "SET_CENTER").putExtra("SELECT_NAME", "水源")
                .putExtra("SELECT_LAT", 25.0471).putExtra("SELECT_LON", 121.5163));
        assertEquals(new LatLong(25.0471, 121.5163), map.mapView.getModel().mapViewPosition.getCenter());
        assertTrue(markerAt(map, 25.0471, 121.5163));
    }

    @Test
    public void dbMarkerRedrawsTheMarkersWhateverItReturns() {
        MapActivity map = open();
        db().MarkerInsert("七星山", 25.0485, 121.5175, 1120, "山", "", "PEAK");
        // The marker is inserted after the map opened, so it only shows if the map reloads markers
        // on any return, cancelled included.
        back(map, R.id.mapDBMarker, Activity.RESULT_CANCELED, null);
        assertTrue(markerAt(map, 25.0485, 121.5175));
    }

    @Test
    public void gpxDbOpenedTrackIsDrawnAndCentred() throws Exception {
        int gpx = importTrack(writeGpx(wadi("import/山徑.gpx"), "山徑", new double[]{25.046, 121.515, 10},
                new double[]{25.049, 121.518, 20}));
        MapActivity map = open();
        // IMPORT_GPX_REC draws the stored track with both its points and centres the map on its
        // first point.
        back(map, R.id.mapGpxDB, Activity.RESULT_OK, new Intent().putExtra("ACTION", "IMPORT_GPX_REC").putExtra("GPX_ID", gpx));
        await(() -> !layers(map, PolyLineArrow.class).isEmpty());
        assertEquals(2, layers(map, PolyLineArrow.class).get(0).getLatLongs().size());
        assertEquals(new LatLong(25.046, 121.515), map.mapView.getModel().mapViewPosition.getCenter());
    }

    @Test
    public void gpxDbContinueRecordingGoesOnInAGivenTrack() {
        int gpx = db().newGPXRecord("舊軌跡");
        db().newTRKRecord(gpx, "舊軌跡");
        MapActivity map = open();
        // Recording continues in the given TRK_ID 2, which means a second TRK row is added beside
        // the one created above.
        back(map, R.id.mapGpxDB, Activity.RESULT_OK, new Intent().putExtra("ACTION", "CONTINUE_RECORD_GPX_NEW")
                .putExtra("GPX_ID", gpx).putExtra("TRK_ID", 2));
        assertEquals(gpx, prefs().getInt("CURRENT_RECORD_GPX_ID", -1));
        assertEquals(2, queryLong("SELECT COUNT(*) FROM TRK WHERE GPX_ID=?", "" + gpx));
        Intent service = gpsService();
        assertTrue(service.getBooleanExtra("IS_RECORDING", false));
        assertEquals(2, service.getIntExtra("CURRENT_RECORD_TRK_ID", -1));
        fix(25.0480, 121.5170, 120, 5);
        // The new fix is stored under track 2, and recLine starts afresh with just that point.
        assertEquals(1, queryLong("SELECT COUNT(*) FROM TRKPT WHERE GPX_ID=? AND TRK_ID=2", "" + gpx));
        assertEquals(1, map.recLine.getLatLongs().size());
    }

    @Test
    public void gpxDbContinueMeasureJoinsTheWaypoints() throws Exception {
        int gpx = db().newGPXRecord("測量");
        db().WPTinsert(gpx, 25.0470, 121.5160, 0, "", "1", "", "MARKER");
        db().WPTinsert(gpx, 25.0480, 121.5160, 0, "", "2", "", "MARKER");
        // Track points are built from the two waypoints, so the measure line joins them.
        db().TRKPTinsertFromWPT(gpx);
        MapActivity map = open();
        back(map, R.id.mapGpxDB, Activity.RESULT_OK, new Intent().putExtra("ACTION", "CONTINUE_MEASURE")
                .putExtra("GPX_ID", gpx).putExtra("TRK_ID", 1));
        await(() -> layers(map, PolyLineArrow.class).size() == 2);
        assertEquals(2, layers(map, PolyLineArrow.class).get(1).getLatLongs().size());
        // The points are 0.001° of latitude apart, about 0.111 km, shown with two decimals as
        // 0.11.
        assertEquals("測量距離: 0.11 公里", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backupJobReloadsTheMarkers() {
        MapActivity map = open();
        db().MarkerInsert("七星山", 25.0485, 121.5175, 1120, "山", "", "PEAK");
        // A cancelled return from the backup screen still reloads markers, picking up the one
        // inserted after opening.
        back(map, R.id.mapBackupJob, Activity.RESULT_CANCELED, null);
        assertTrue(markerAt(map, 25.0485, 121.5175));
    }

    @Test
    public void longPressNamesTheWayUnderThePoint() {
        MapActivity map = open();
        // A long press on the tile renderer layer at the sample point makes the map name the way
        // found there in the map data.
        layers(map, TileRendererLayer.class).get(0).onLongPress(new LatLong(LAT, LON), null, null);
        idle();
        assertEquals("中山南路", ShadowToast.getTextOfLatestToast());
    }

    /** The sends the stand-in got for this token or sheet. */
    private static Map<String, String> sentTo(String key, String value) {
        // Returns the first recorded send whose field equals value, or null; unique tokens keep
        // sends from other tests from matching.
        for (Map<String, String> m : StandInServer.sent()) if (value.equals(m.get(key))) return m;
        return null;
    }

    private static void autoSend(String where, String... settings) throws Exception {
        // StandInServer is started before the preferences are written, so the first send already
        // has somewhere to go.
        StandInServer.start();
        android.content.SharedPreferences.Editor e = prefs().edit().putString("AUTO_SEND_LOCATION", where)
                .putInt("AUTO_SEND_INTERVAL_TIME", 1).putString("I_AM_HERE_MY_NAME", "阿蛙");
        // Extra settings come in key, value pairs and override the defaults set just above.
        for (int i = 0; i < settings.length; i += 2) e.putString(settings[i], settings[i + 1]);
        e.commit();
    }

    @Test
    public void autoSendTelegramEveryIntervalWithTheFix() throws Exception {
        // nanoTime makes the token unique to this test run.
        String token = "7" + System.nanoTime() + ":tok";
        autoSend("TELEGRAM", "TELEGRAM_TOKEN", token, "TELEGRAM_CHAT_ID", "42");
        MapActivity map = open();
        gpsService();
        fix(25.0482, 121.5175, 120, 5);
        // Idling the main looper for one minute lets the one-minute send interval fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        await(() -> sentTo("token", token) != null);
        Map<String, String> sent = sentTo("token", token);
        assertEquals("42", sent.get("chat_id"));
        // The text begins with the name and report label, then latitude and longitude to six
        // decimals and the elevation in metres.
        assertTrue(sent.get("text"), sent.get("text").startsWith("阿蛙 定時回報\n緯度: 25.048200\n經度: 121.517500\n高度: 120.0公尺"));
        // A send that goes through while online leaves no waypoint row behind.
        assertEquals(0, queryLong("SELECT COUNT(*) FROM WPT WHERE NAME='定時回報'"));
    }

    /** One send with no network, then one with the network back: the stand-in gets both, the logged one first. */
    private static List<Map<String, String>> sendOfflineThenOnline(String key, String value) throws Exception {
        MapActivity map = open();
        gpsService();
        fix(25.0482, 121.5175, 120, 5);
        // The current network is saved so it can be restored after the offline stretch.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the first interval's send cannot go out and is logged instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        fix(25.0490, 121.5180, 130, 5);
        shadowOf(cm).setActiveNetworkInfo(network);
        // After the network returns, the next interval sends the logged point before the current
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        await(() -> StandInServer.sent().stream().filter(m -> value.equals(m.get(key))).count() == 2);
        // Once sent, the logged points are removed, so no WPT row is left under the unsent-log
        // GPX.
        assertEquals(0, queryLong("SELECT COUNT(*) FROM WPT JOIN GPX ON GPX._id=WPT.GPX_ID WHERE GPX.NAME=?",
                WadiDBHelper.recordUnsendLocationLog));
        return StandInServer.sent().stream().filter(m -> value.equals(m.get(key))).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void autoSendGoogleSheetSendsTheLoggedPointLate() throws Exception {
        String deploy = "d" + System.nanoTime();
        // For the sheet target the LINE_NOTIFY_API value arrives as the id field, which is what
        // sentTo filters on.
        autoSend("GOOGLE_SHEET", "LINE_NOTIFY_API", deploy, "GOOGLE_SHEET_ID", "sheet1");
        List<Map<String, String>> sent = sendOfflineThenOnline("id", deploy);
        // The late send carries a prefixed status and the first fix's latitude; the live send
        // carries the second fix.
        assertEquals("補_定時回報", sent.get(0).get("status"));
        assertEquals("25.048200", sent.get(0).get("lat"));
        assertEquals("定時回報", sent.get(1).get("status"));
        assertEquals("25.049000", sent.get(1).get("lat"));
        assertEquals("121.518000", sent.get(1).get("lon"));
        assertEquals("sheet1", sent.get(1).get("sheetid"));
        assertEquals("阿蛙", sent.get(1).get("name"));
        // The time is expected as year.month.day hours:minutes:seconds.
        assertTrue(sent.toString(), sent.get(1).get("time").matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void autoSendGoogleSheetKeepsANameWithAnAmpersand() throws Exception {
        String deploy = "d" + System.nanoTime();
        autoSend("GOOGLE_SHEET", "LINE_NOTIFY_API", deploy, "I_AM_HERE_MY_NAME", "阿蛙&阿美");
        List<Map<String, String>> sent = sendOfflineThenOnline("id", deploy);
        // The ampersand must survive encoding, so both sends carry the full name.
        assertEquals("阿蛙&阿美", sent.get(0).get("name"));
        assertEquals("阿蛙&阿美", sent.get(1).get("name"));
    }

    @Test
    public void autoSendTelegramSendsTheLoggedPointLate() throws Exception {
        String token = "9" + System.nanoTime() + ":tok";
        autoSend("TELEGRAM", "TELEGRAM_TOKEN", token, "TELEGRAM_CHAT_ID", "42");
        List<Map<String, String>> sent = sendOfflineThenOnline("token", token);
        // The late Telegram text also carries the accuracy line from the logged fix.
        assertTrue(sent.get(0).get("text"), sent.get(0).get("text").startsWith("阿蛙 補_定時回報\n緯度: 25.048200\n經度: 121.517500\n高度: 120.0公尺\n誤差: 5.0公尺"));
        assertTrue(sent.get(1).get("text"), sent.get(1).get("text").startsWith("阿蛙 定時回報\n緯度: 25.049000\n"));
    }

    @Test
    public void autoSendNearAMarkerOnce() throws Exception {
        String token = "8" + System.nanoTime() + ":tok";
        autoSend("TELEGRAM", "TELEGRAM_TOKEN", token, "TELEGRAM_CHAT_ID", "42");
        // Interval 0 leaves only the near-marker trigger; the marker is about 0.0003° (33 m) from
        // the first fix, inside the 100 m distance.
        prefs().edit().putInt("AUTO_SEND_INTERVAL_TIME", 0).putBoolean("AUTO_SEND_NEAR_MARKER", true)
                .putInt("NEAR_MARKER_DISTANCE", 100).commit();
        db().MarkerInsert("七星山", 25.0485, 121.5175, 1120, "山", "", "PEAK");
        MapActivity map = open();
        gpsService();
        fix(25.0482, 121.5175, 120, 5);
        fix(25.0483, 121.5176, 120, 5);
        await(() -> sentTo("token", token) != null);
        assertTrue(sentTo("token", token).get("text").startsWith("阿蛙 接近標記: 七星山\n"));
        // The pause gives a second send time to arrive, so the count of 1 shows the marker is
        // announced only once despite two fixes near it.
        Thread.sleep(500);
        long count = StandInServer.sent().stream().filter(m -> token.equals(m.get("token"))).count();
        assertEquals(1, count);
    }
}
