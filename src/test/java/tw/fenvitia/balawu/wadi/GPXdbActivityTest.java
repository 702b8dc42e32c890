/*
 * Robolectric tests of the GPX database screen. track() seeds tracks straight into WadiDBHelper,
 * numbering TRK ids from 1 and spacing points a minute apart; the screen is then started and
 * driven through long-press menu items (pick), the select-mode menu (multi), options-menu imports
 * and exports, and results returned from child activities. Outcomes are read back by SQL over the
 * GPX, TRK, TRKPT and WPT tables, from files written under the wadi folders, or from the intents
 * the screen starts or returns. Work that runs in the background is waited for with await() on
 * dialog text or on the database.
 */
package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import tw.fenvitia.balawu.TestKit;

/** Native graphics: the Google Earth exports measure and draw text on bitmaps. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GPXdbActivityTest extends TestKit {
    /**
     * Both run due north along longitude 121.00 in steps of 0.01 degree, about 1109 m each as the
     * distance checks expect; SEG1 has one step, SEG2 two, and the jump from SEG1's end to SEG2's
     * start is one more step that per-segment sums leave out.
     */
    private static final double[][] SEG1 = {{24.00, 121.00, 100}, {24.01, 121.00, 150}};
    private static final double[][] SEG2 = {{24.02, 121.00, 200}, {24.03, 121.00, 250}, {24.04, 121.00, 300}};
    private WadiDBHelper db;

    @Before
    public void openDb() {
        db = WadiDBHelper.getInstance(app(), null, 3);
    }

    /** A GPX row with one TRK per segment; points {lat, lon, ele} a minute apart from 2024-05-01T01:00:00. */
    private int track(String name, double[][]... segs) {
        // The new GPX id keys every TRK and TRKPT row inserted below.
        int id = db.newGPXRecord(name);
        // minute runs on across segments, so SEG1 then SEG2 gives points at minutes 0 to 4 with no
        // break between the segments.
        int minute = 0;
        for (int t = 0; t < segs.length; t++) {
            // Segment t becomes TRK id t+1, named after the track, e.g. "A-1" and "A-2".
            db.TRKinsert(id, t + 1, name + "-" + (t + 1));
            for (double[] p : segs[t]) {
                db.TRKPTinsert(id, t + 1, 1, p[0], p[1], p[2],
                        String.format(Locale.US, "2024-05-01T01:%02d:00", minute++));
            }
        }
        return id;
    }

    /**
     * Reads a whole exported file as UTF-8 text so the tests can count tags in it.
     */
    private static String read(File f) throws java.io.IOException {
        return new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** The list row showing GPX id. */
    private static int row(GPXdbActivity a, int id) {
        ListView lv = a.findViewById(R.id.lvGPX);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Matches on the adapter item id rather than position, since the list order is the
            // screen's; throws AssertionError when no row carries that id.
            if (lv.getAdapter().getItemId(i) == id) return i;
        }
        throw new AssertionError("no row for " + id);
    }

    /** A 3x3 tile N24E121 in wadi/hgt: 900 at the north-west corner, 501 in the middle, 102 south-east. */
    private static void writeHgt() throws java.io.IOException {
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(
                new java.io.FileOutputStream(wadi("hgt/N24E121.hgt")))) {
            // Nine big-endian shorts, three per row from north to south; Short.MIN_VALUE sits in
            // the middle row's east column, so a point at 24.5, 121.99 falls on the void sample.
            for (short v : new short[]{900, 901, 902, 500, 501, Short.MIN_VALUE, 100, 101, 102}) out.writeShort(v);
        }
    }

    /** In select mode, taps the rows of these GPX ids, then opens the multi-select menu and picks item which. */
    private static void multi(GPXdbActivity a, int which, int... ids) {
        ListView lv = a.findViewById(R.id.lvGPX);
        // The first doSelect enters select mode, each tap marks a row, and the second doSelect
        // opens the menu; with no ids the menu opens with nothing tapped.
        shadowOf(a).clickMenuItem(R.id.doSelect);
        for (int id : ids) {
            int r = row(a, id);
            lv.performItemClick(null, r, id);
        }
        shadowOf(a).clickMenuItem(R.id.doSelect);
        clickItem(which);
    }

    /** Long-presses list row `row` and picks item `which` of the track menu. */
    private static void pick(GPXdbActivity a, int row, int which) {
        ListView lv = a.findViewById(R.id.lvGPX);
        // Calls the long-click listener directly with the row as both position and id; a negative
        // which leaves the track dialog open for button clicks instead of picking an item.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, row, row);
        if (which >= 0) clickItem(which);
    }

    /**
     * One Point placemark, a LineString of three coordinates without times, and a gx:Track of
     * three coordinates ten minutes apart; KML lists longitude before latitude.
     */
    private static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n"
            + "<Document><name>嘉明湖</name>\n"
            + "<Placemark><name>登山口</name><Point><coordinates>121.01,24.05</coordinates></Point></Placemark>\n"
            + "<Placemark><name>第一天</name><LineString><coordinates>\n"
            + "121.0,24.0,100 121.0,24.01,150 121.0,24.02,200\n</coordinates></LineString></Placemark>\n"
            + "<Placemark><name>第二天</name><gx:Track>\n"
            + "<when>2024-05-02T01:00:00Z</when><when>2024-05-02T01:10:00Z</when><when>2024-05-02T01:20:00Z</when>\n"
            + "<gx:coord>121.0 24.02 200</gx:coord><gx:coord>121.01 24.02 220</gx:coord>"
            + "<gx:coord>121.02 24.02 240</gx:coord>\n</gx:Track></Placemark>\n"
            + "</Document></kml>\n";

    /** Picks a file for the menu import, as the chooser would return it, and waits for the import. */
    private static void importFile(GPXdbActivity a, File f) throws InterruptedException {
        shadowOf(a).clickMenuItem(R.id.importGPXfile);
        Intent chooser = next(a);
        // The chooser is given the *.gpx filter even when the file imported below is a KML or KMZ.
        assertEquals("*.gpx", chooser.getStringExtra("FILE_FILTER"));
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("SELECT_FILE", f.getPath()));
        await(() -> dialogMessage().startsWith("已匯入"));
    }

    @Test
    public void listsTracksNewestFirstAndSearchesByName() {
        track("北大武山", SEG1);
        // A second GPX row without points, marked as the one being recorded; created last, it sits
        // in row 0 with the recording label where a start time would be.
        int rec = db.newGPXRecord("玉山主峰");
        prefs().edit().putInt("CURRENT_RECORD_GPX_ID", rec).commit();
        GPXdbActivity a = start(GPXdbActivity.class);
        ListView lv = a.findViewById(R.id.lvGPX);
        assertEquals(2, lv.getAdapter().getCount());
        TextView when = lv.getAdapter().getView(0, null, lv).findViewById(R.id.gpxStartTime);
        assertEquals("●錄製中的軌跡...", when.getText().toString());

        ((SearchView) a.findViewById(R.id.searchViewGpx)).setQuery("大武", false);
        // The query filters the list at once and is also stored in GPXDB_SEARCH_TEXT.
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("大武", prefs().getString("GPXDB_SEARCH_TEXT", ""));
    }

    @Test
    public void importsGpxWithSegmentsAndWaypointsWithoutElevation() throws Exception {
        File f = write(wadi("gpx/雙段.gpx"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
                + "<wpt lat=\"24.1\" lon=\"121.1\"><name>水源</name><sym>Drinking Water</sym></wpt>\n"
                + "<trk><name>第一天</name>\n"
                + "<trkseg><trkpt lat=\"24.0\" lon=\"121.0\"><ele>100</ele><time>2024-05-01T01:00:00Z</time></trkpt>\n"
                + "<trkpt lat=\"24.01\" lon=\"121.0\"><ele>120</ele><time>2024-05-01T01:10:00Z</time></trkpt></trkseg>\n"
                + "<trkseg><trkpt lat=\"24.02\" lon=\"121.0\"><ele>140</ele><time>2024-05-01T02:00:00Z</time></trkpt>\n"
                + "<trkpt lat=\"24.03\" lon=\"121.0\"><ele>160</ele><time>2024-05-01T02:20:00Z</time></trkpt></trkseg>\n"
                + "</trk></gpx>\n");
        GPXdbActivity a = start(GPXdbActivity.class);
        importFile(a, f);

        // The GPX row takes the file name without its extension: 雙段.gpx gives 雙段.
        String id = queryString("SELECT _id FROM GPX WHERE NAME='雙段'");
        // Each trkseg becomes its own TRK row under the trk's name, so one trk of two segments
        // gives two TRK rows.
        assertEquals("2", queryString("SELECT COUNT(*) FROM TRK WHERE NAME='第一天' AND GPX_ID=" + id));
        assertEquals("2", queryString("SELECT COUNT(DISTINCT TRK_ID) FROM TRKPT WHERE GPX_ID=" + id));
        // Stored times drop the trailing Z the file carries.
        assertEquals("2024-05-01T01:00:00", queryString("SELECT MIN(TIME) FROM TRKPT WHERE GPX_ID=" + id));
        // A waypoint without ele is stored at elevation 0, and the sym Drinking Water maps to the
        // symbol WATER.
        assertEquals("0", queryString("SELECT ELE FROM WPT WHERE NAME='水源'"));
        assertEquals("WATER", queryString("SELECT SYMBOL FROM WPT WHERE NAME='水源'"));
        // 10 + 20 minutes within the segments; the 50-minute gap between them is not counted
        assertEquals("1800000", queryString("SELECT TOTAL_TIME FROM GPX WHERE _id=" + id));
        // Each segment holds one 0.01 degree step of about 1109 m; the gap between segments adds
        // nothing.
        assertEquals(2 * 1109, Double.parseDouble(queryString("SELECT TOTAL_DISTANCE FROM GPX WHERE _id=" + id)), 10);
        assertEquals(1, ((ListView) a.findViewById(R.id.lvGPX)).getAdapter().getCount());
    }

    @Test
    public void importsKmlLinesTracksAndPoints() throws Exception {
        GPXdbActivity a = start(GPXdbActivity.class);
        importFile(a, write(wadi("kml/x.kml"), KML));

        // The KML Document name becomes the GPX name.
        String id = queryString("SELECT _id FROM GPX WHERE NAME='嘉明湖'");
        assertEquals("2", queryString("SELECT COUNT(*) FROM TRK WHERE GPX_ID=" + id));
        // The LineString becomes TRK 1 and the gx:Track TRK 2, three points each; the Point
        // becomes the one waypoint, at elevation 0.
        assertEquals("3", queryString("SELECT COUNT(*) FROM TRKPT WHERE TRK_ID=1 AND GPX_ID=" + id));
        assertEquals("3", queryString("SELECT COUNT(*) FROM TRKPT WHERE TRK_ID=2 AND GPX_ID=" + id));
        assertEquals("第二天", queryString("SELECT NAME FROM TRK WHERE TRK_ID=2 AND GPX_ID=" + id));
        assertEquals("1", queryString("SELECT COUNT(*) FROM WPT WHERE GPX_ID=" + id));
        assertEquals("0", queryString("SELECT ELE FROM WPT WHERE NAME='登山口'"));
        // Only the gx:Track carries times: 20 minutes, 1200000 ms.
        assertEquals("1200000", queryString("SELECT TOTAL_TIME FROM GPX WHERE _id=" + id));
    }

    /** A LineString whose coordinates stand on one line keeps its last point. */
    @Test
    public void importsKmlLineOnOneLineWithItsLastPoint() throws Exception {
        GPXdbActivity a = start(GPXdbActivity.class);
        // The replacement puts four coordinates right after the opening tag and none on a line of
        // their own; all four must reach TRK 1.
        importFile(a, write(wadi("kml/y.kml"), KML.replace("<coordinates>\n121.0,24.0,100 121.0,24.01,150 121.0,24.02,200\n",
                "<coordinates>121.0,24.0,100 121.01,24.01,110 121.02,24.02,120 121.03,24.03,130")));
        assertEquals("4", queryString("SELECT COUNT(*) FROM TRKPT WHERE TRK_ID=1"));
    }

    @Test
    public void importsKmzAndMovesItsPhotoToPictures() throws Exception {
        // A file already at Pictures/p.jpg with other content; the waypoint must end up pointing
        // at a file that holds the KMZ's photo bytes.
        write(new File(ROOT, "Pictures/p.jpg"), "older photo");
        File kmz = wadi("kmz/山屋.kmz");
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(kmz))) {
            z.putNextEntry(new java.util.zip.ZipEntry("doc.kml"));
            // The photo is referenced from the 登山口 description by its path inside the archive,
            // files/p.jpg.
            z.write(KML.replace("<name>登山口</name>", "<name>登山口</name><description><![CDATA[山屋<br />"
                    + "<img src=\"files/p.jpg\" />]]></description>").getBytes("UTF-8"));
            z.putNextEntry(new java.util.zip.ZipEntry("files/p.jpg"));
            z.write("kmz photo".getBytes("UTF-8"));
        }
        GPXdbActivity a = start(GPXdbActivity.class);
        importFile(a, kmz);

        // Three LineString points plus three gx:Track points.
        assertEquals("6", queryString("SELECT COUNT(*) FROM TRKPT"));
        String path = queryString("SELECT PATH FROM WPT WHERE NAME='登山口'");
        assertTrue(path.startsWith(new File(ROOT, "Pictures").getPath()));
        assertEquals("kmz photo", new String(java.nio.file.Files.readAllBytes(new File(path).toPath()), "UTF-8"));
    }

    @Test
    public void exportsOneTrackAsGpx() throws Exception {
        track("五寮尖", SEG1, SEG2);
        GPXdbActivity a = start(GPXdbActivity.class);
        // Long-press item 1 writes wadi/gpx/<name>.gpx at once: two trkseg for the two segments,
        // five trkpt, and times written back with a Z, as for the fifth point at minute 4.
        pick(a, 0, 1);
        String gpx = read(wadi("gpx/五寮尖.gpx"));
        assertEquals(2, gpx.split("<trkseg>").length - 1);
        assertEquals(5, gpx.split("<trkpt").length - 1);
        assertTrue(gpx.contains("<time>2024-05-01T01:04:00Z</time>"));
    }

    @Test
    public void exportsOneTrackInOtherFormats() throws Exception {
        track("加里山", SEG1);
        GPXdbActivity a = start(GPXdbActivity.class);
        // Item 2 opens the format list; the export runs in the background and its result dialog
        // names the file, which holds one gx:coord per point.
        pick(a, 0, 2);
        clickItem(1);   // KML
        File kml = wadi("kml/加里山.kml");
        await(() -> dialogMessage().contains(kml.getPath()));
        assertEquals(2, read(kml).split("<gx:coord>").length - 1);
    }

    @Test
    public void exportsOneTrackAsGoogleEarthKmz() throws Exception {
        track("加里山", SEG1);
        GPXdbActivity a = start(GPXdbActivity.class);
        pick(a, 0, 2);
        // The KMZ(GE) export names its file with a -GE30.4 suffix and zips a doc.kml inside.
        clickItem(4);   // KMZ(GE)
        File kmz = wadi("kmz/加里山-GE30.4.kmz");
        await(() -> dialogMessage().contains(kmz.getPath()));
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(kmz)) {
            assertTrue(z.getEntry("doc.kml") != null);
        }
    }

    @Test
    public void sharesTrackAsKmz() throws Exception {
        track("合歡北峰", SEG1);
        GPXdbActivity a = start(GPXdbActivity.class);
        // Share entry 3 builds the KMZ in the background, so the wait is for the started chooser,
        // whose EXTRA_INTENT is the SEND.
        pick(a, 0, 4);
        clickItem(3);
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent send = next(a).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(wadi("kmz/合歡北峰.kmz").exists());
    }

    /** The simplified GPX of a track imported from KML: gx:Track times arrive with their Z. */
    @Test
    public void simplifiedGpxExportKeepsEndPointsAndValidTimes() throws Exception {
        GPXdbActivity a = start(GPXdbActivity.class);
        importFile(a, write(wadi("kml/x.kml"), KML));
        pick(a, 0, 2);
        clickItem(5);   // GPX(簡化航點)
        // The simplified export adds -RDP_1.5 to the file name.
        File gpx = wadi("gpx/嘉明湖-RDP_1.5.gpx");
        await(() -> dialogMessage().contains(gpx.getPath()));
        String text = read(gpx);
        // each track of three points in a straight line keeps its two ends
        assertEquals(4, text.split("<trkpt").length - 1);
        // The gx:Track's end point is written with six decimals, and its time with a single Z,
        // never doubled.
        assertTrue(text.contains("<trkpt lat=\"24.020000\" lon=\"121.020000\">"));
        assertTrue(text.contains("<time>2024-05-02T01:20:00Z</time>"));
        assertFalse(text.contains("ZZ"));
    }

    @Test
    public void sharesTrackAsGpx() throws Exception {
        track("合歡北峰", SEG1);
        GPXdbActivity a = start(GPXdbActivity.class);
        pick(a, 0, 4);
        // Share entry 0 writes the GPX first, then starts an ACTION_CHOOSER wrapping the SEND.
        clickItem(0);
        Intent it = next(a);
        assertEquals(Intent.ACTION_CHOOSER, it.getAction());
        Intent send = it.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(wadi("gpx/合歡北峰.gpx").exists());
    }

    @Test
    public void startsTheGoogleEarthTour() {
        int id = track("A", SEG1);
        GPXdbActivity a = start(GPXdbActivity.class);
        // Item 3 starts the tour screen with GPX_FROM "DB" and the GPX id.
        pick(a, 0, 3);
        Intent it = next(a);
        assertEquals(GoogleEarthTour.class.getName(), it.getComponent().getClassName());
        assertEquals("DB", it.getStringExtra("GPX_FROM"));
        assertEquals(id, it.getIntExtra("REC_GPX_ID", -1));
    }

    @Test
    public void editsSegmentsAndWaypointsAndPassesOnSetCenter() {
        int id = track("A", SEG1);
        GPXdbActivity a = start(GPXdbActivity.class);
        // Item 7 opens the segment editor and item 8 the waypoint list, each given GPX_ID.
        pick(a, 0, 7);
        Intent trk = next(a);
        assertEquals(GpxTrackActivity.class.getName(), trk.getComponent().getClassName());
        assertEquals(id, trk.getIntExtra("GPX_ID", -1));
        pick(a, 0, 8);
        Intent wpt = next(a);
        assertEquals(GpxWpt.class.getName(), wpt.getComponent().getClassName());
        assertEquals(id, wpt.getIntExtra("GPX_ID", -1));

        // A SET_CENTER result from the waypoint list is copied into this screen's own result, and
        // the screen finishes, so its caller receives the chosen name and position.
        shadowOf(a).receiveResult(wpt, Activity.RESULT_OK, new Intent().putExtra("ACTION", "SET_CENTER")
                .putExtra("SELECT_NAME", "水池").putExtra("SELECT_LAT", 24.5).putExtra("SELECT_LON", 121.5));
        assertTrue(a.isFinishing());
        Intent r = shadowOf(a).getResultIntent();
        assertEquals("SET_CENTER", r.getStringExtra("ACTION"));
        assertEquals("水池", r.getStringExtra("SELECT_NAME"));
        assertEquals(24.5, r.getDoubleExtra("SELECT_LAT", 0), 0);
        assertEquals(121.5, r.getDoubleExtra("SELECT_LON", 0), 0);
    }

    @Test
    public void opensSummaryChartAndSearch() {
        int id = track("A", SEG1);
        GPXdbActivity a = start(GPXdbActivity.class);
        // With no item picked, the positive button of the track dialog opens the summary and the
        // neutral button the chart; the options search opens GpxSearch with GPX_FROM "DB".
        pick(a, 0, -1);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        Intent sum = next(a);
        assertEquals(GpxSummary.class.getName(), sum.getComponent().getClassName());
        assertEquals("DB", sum.getStringExtra("GPX_FROM"));
        assertEquals(id, sum.getIntExtra("REC_GPX_ID", -1));
        pick(a, 0, -1);
        clickButton(DialogInterface.BUTTON_NEUTRAL);
        Intent chart = next(a);
        assertEquals(GpxStaticChart.class.getName(), chart.getComponent().getClassName());
        assertEquals(id, chart.getIntExtra("REC_GPX_ID", -1));
        shadowOf(a).clickMenuItem(R.id.search);
        Intent search = next(a);
        assertEquals(GpxSearch.class.getName(), search.getComponent().getClassName());
        assertEquals("DB", search.getStringExtra("GPX_FROM"));
    }

    @Test
    public void renamesAndDeletesTracks() {
        int keep = track("A", SEG1);
        int gone = track("B", SEG1);
        GPXdbActivity a = start(GPXdbActivity.class);
        // Item 5 renames the GPX and also the TRK rows under it, here the single TRK that was
        // named A-1.
        pick(a, row(a, keep), 5);
        type("雪山東峰");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("雪山東峰", queryString("SELECT NAME FROM GPX WHERE _id=" + keep));
        assertEquals("雪山東峰", queryString("SELECT NAME FROM TRK WHERE GPX_ID=" + keep));

        // Item 6 and its confirm delete the GPX row and its points only, leaving the other track's
        // two points.
        pick(a, row(a, gone), 6);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, queryLong("SELECT COUNT(*) FROM GPX WHERE _id=" + gone));
        assertEquals(0, queryLong("SELECT COUNT(*) FROM TRKPT WHERE GPX_ID=" + gone));
        assertEquals(2, queryLong("SELECT COUNT(*) FROM TRKPT WHERE GPX_ID=" + keep));
        assertEquals(1, ((ListView) a.findViewById(R.id.lvGPX)).getAdapter().getCount());
    }

    @Test
    public void theTrackBeingRecordedIsNotDeleted() {
        int id = track("A", SEG1);
        prefs().edit().putInt("CURRENT_RECORD_GPX_ID", id).commit();
        GPXdbActivity a = start(GPXdbActivity.class);
        // Deleting the GPX whose id is in CURRENT_RECORD_GPX_ID is refused with a message, with no
        // confirm step.
        pick(a, 0, 6);
        assertEquals("不可以刪除錄製中的軌跡", dialogMessage());
        assertEquals(1, queryLong("SELECT COUNT(*) FROM GPX"));
    }

    @Test
    public void correctsElevationFromHgt() throws Exception {
        writeHgt();
        // The three points fall on the tile's north-west, middle and south-east samples, so their
        // 0 elevations become 900, 501 and 102.
        int id = track("A", new double[][]{{24.99, 121.0, 0}, {24.5, 121.5, 0}, {24.0, 121.99, 0}});
        // A waypoint on the middle row's east column, the void sample.
        db.WPTinsert(id, 24.5, 121.99, 7, "", "void", "", "MARKER");
        GPXdbActivity a = start(GPXdbActivity.class);
        pick(a, 0, 9);
        // Item 9 runs in the background and ends with a dialog starting with 總筆數.
        await(() -> dialogMessage().startsWith("總筆數"));
        assertEquals("900,501,102", queryString("SELECT GROUP_CONCAT(ELE) FROM (SELECT ELE FROM TRKPT ORDER BY _id)"));
        // a void sample keeps the waypoint's own elevation
        assertEquals("7", queryString("SELECT ELE FROM WPT"));
    }

    @Test
    public void continuesRecordingInANewSegment() {
        int id = track("A", SEG1, SEG2);
        // With -1 stored as the recording id, continuing an old track is allowed.
        prefs().edit().putInt("CURRENT_RECORD_GPX_ID", -1).commit();
        GPXdbActivity a = start(GPXdbActivity.class);
        // Item 10 and its confirm finish the screen with CONTINUE_RECORD_GPX_NEW and a segment id
        // one past the last: two segments give TRK_ID 3.
        pick(a, 0, 10);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        Intent r = shadowOf(a).getResultIntent();
        assertEquals(GPXdbActivity.CONTINUE_RECORD_GPX_NEW, r.getStringExtra("ACTION"));
        assertEquals(id, r.getIntExtra("GPX_ID", -1));
        assertEquals(3, r.getIntExtra("TRK_ID", -1));
        assertTrue(a.isFinishing());
    }

    @Test
    public void continuesRecordingInTheLastSegmentOrMeasuring() {
        int id = track("A", SEG1, SEG2);
        GPXdbActivity a = start(GPXdbActivity.class);
        // Item 11 continues in the last existing segment, TRK_ID 2, while item 12 continues
        // measuring in a new one, TRK_ID 3; a second screen is started because the first one
        // finishes.
        pick(a, 0, 11);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        Intent r = shadowOf(a).getResultIntent();
        assertEquals(GPXdbActivity.CONTINUE_RECORD_GPX_OLD, r.getStringExtra("ACTION"));
        assertEquals(2, r.getIntExtra("TRK_ID", -1));
        GPXdbActivity b = start(GPXdbActivity.class);
        pick(b, 0, 12);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        r = shadowOf(b).getResultIntent();
        assertEquals(GPXdbActivity.CONTINUE_MEASURE, r.getStringExtra("ACTION"));
        assertEquals(id, r.getIntExtra("GPX_ID", -1));
        assertEquals(3, r.getIntExtra("TRK_ID", -1));
    }

    @Test
    public void continuingIsRefusedWhileAnotherTrackRecords() {
        track("A", SEG1, SEG2);
        // Another GPX is marked as recording; it is created after A, so A sits in row 1.
        prefs().edit().putInt("CURRENT_RECORD_GPX_ID", db.newGPXRecord("錄製中")).commit();
        GPXdbActivity a = start(GPXdbActivity.class);
        // Items 11 and 12 each show their own refusal, and the screen stays open.
        pick(a, 1, 11);
        assertEquals("已有其它軌跡正在錄製中!!", dialogMessage());
        pick(a, 1, 12);
        assertTrue(dialogMessage().startsWith("目前正在錄製軌跡"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void recalculatesDistanceAndTimeWithoutTheGapsBetweenSegments() {
        int id = track("A", SEG1, SEG2);
        GPXdbActivity a = start(GPXdbActivity.class);
        // Item 13 recalculates at once, with no confirm.
        pick(a, 0, 13);
        assertTrue(dialogMessage().contains("●重算後:"));
        // one minute in the first segment, two in the second
        assertEquals(180000, queryLong("SELECT TOTAL_TIME FROM GPX WHERE _id=" + id));
        // Three in-segment steps of 0.01 degree, 3 x 1109 m; the step from 24.01 to 24.02 between
        // segments is not counted, and START_TIME is the first point's time.
        assertEquals(3 * 1109, Double.parseDouble(queryString("SELECT TOTAL_DISTANCE FROM GPX WHERE _id=" + id)), 10);
        assertEquals("2024-05-01T01:00:00", queryString("SELECT START_TIME FROM GPX WHERE _id=" + id));
    }

    @Test
    public void savesAReversedCopyWithoutTimes() throws Exception {
        int id = track("A", SEG1, SEG2);
        // A timed waypoint, so the copy's waypoint time can be checked as cleared.
        db.WPTinsert(id, 24.1, 121.1, 5, "2024-05-01T01:00:00", "營地", "", "CAMPGROUND");
        GPXdbActivity a = start(GPXdbActivity.class);
        pick(a, 0, 14);
        // The copy is written in the background; its GPX row exists first, so the wait is for all
        // five points.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        int rev = (int) queryLong("SELECT _id FROM GPX WHERE NAME='A-反向'");
        await(() -> queryLong("SELECT COUNT(*) FROM TRKPT WHERE GPX_ID=" + rev) == 5);
        // Points come in reverse order, from 24.04 down to 24.00.
        assertEquals("24.04,24.03,24.02,24.01,24", queryString(
                "SELECT GROUP_CONCAT(LAT) FROM (SELECT LAT FROM TRKPT WHERE GPX_ID=" + rev + " ORDER BY _id)"));
        // The last segment comes first: SEG2's three points form TRK 1 and SEG1's two form TRK 2,
        // and TRK 1 keeps A-2, the name of the segment it came from.
        assertEquals("1,1,1,2,2", queryString(
                "SELECT GROUP_CONCAT(TRK_ID) FROM (SELECT TRK_ID FROM TRKPT WHERE GPX_ID=" + rev + " ORDER BY _id)"));
        assertEquals("A-2", queryString("SELECT NAME FROM TRK WHERE TRK_ID=1 AND GPX_ID=" + rev));
        // Times are cleared in both the points and the waypoints of the copy.
        assertEquals(0, queryLong("SELECT COUNT(*) FROM TRKPT WHERE TIME<>'' AND GPX_ID=" + rev));
        assertEquals("", queryString("SELECT TIME FROM WPT WHERE NAME='營地' AND GPX_ID=" + rev));

        // the copy has no times: recalculation still sums its distance
        pick(a, row(a, rev), 13);
        // With no times TOTAL_TIME is 0, while the distance still sums 3 x 1109 m.
        assertEquals(0, queryLong("SELECT TOTAL_TIME FROM GPX WHERE _id=" + rev));
        assertEquals(3 * 1109, Double.parseDouble(queryString("SELECT TOTAL_DISTANCE FROM GPX WHERE _id=" + rev)), 10);
    }

    @Test
    public void simplifiesPointsKeepingEndsAndCorners() throws Exception {
        // An L-shaped track: two steps north along 121.00, then two steps east along latitude
        // 24.02.
        int id = track("A", new double[][]{{24.00, 121.00, 0}, {24.01, 121.00, 0}, {24.02, 121.00, 0},
                {24.02, 121.01, 0}, {24.02, 121.02, 0}});
        GPXdbActivity a = start(GPXdbActivity.class);
        // Item 15 and its confirm run in the background; the middle point of each straight leg
        // goes, while both ends and the corner stay.
        pick(a, 0, 15);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> dialogMessage().startsWith("總航點"));
        assertEquals("24/121,24.02/121,24.02/121.02", queryString("SELECT GROUP_CONCAT(LAT||'/'||LON) FROM "
                + "(SELECT LAT, LON FROM TRKPT WHERE GPX_ID=" + id + " ORDER BY _id)"));
        // Distance over the three kept points: 0.02 degree north is about 2218 m, and 0.02 degree
        // east at latitude 24.02 about 2218 x cos(24.02°) ≈ 2026 m, about 4244 m in all, within 10
        // m of 4250.
        assertEquals(4250, Double.parseDouble(queryString("SELECT TOTAL_DISTANCE FROM GPX")), 10);
    }

    @Test
    public void addsDistanceMilestones() throws Exception {
        // A milestone every 1000 m; four points three steps apart, about 3327 m, give markers at
        // 1, 2 and 3 km.
        prefs().edit().putInt("MILE_STONE_MARKER_INTERVAL", 1000).commit();
        int id = track("A", new double[][]{{24.00, 121.0, 100}, {24.01, 121.0, 100}, {24.02, 121.0, 100},
                {24.03, 121.0, 100}});
        GPXdbActivity a = start(GPXdbActivity.class);
        pick(a, 0, 16);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> dialogMessage().startsWith("共計產生"));
        assertEquals("1K,2K,3K", queryString("SELECT GROUP_CONCAT(NAME) FROM "
                + "(SELECT NAME FROM WPT WHERE SYMBOL='MILESTONE' AND GPX_ID=" + id + " ORDER BY _id)"));
        // The 1K marker lies 1000/1109 of the way along the first step: 24.00 + 0.01 x 0.9017 ≈
        // 24.00902.
        assertEquals(24.00902, Double.parseDouble(queryString("SELECT LAT FROM WPT WHERE NAME='1K'")), 0.0001);
    }

    @Test
    public void importsEveryGpxOfWadiAll() throws Exception {
        // Only the .gpx files of wadi/all are imported; the text files and the KML are passed
        // over, so two tracks result.
        writeGpx(wadi("all/甲.gpx"), "甲", SEG1);
        writeGpx(wadi("all/乙.gpx"), "乙", SEG2);
        write(wadi("all/說明.txt"), "x");
        write(wadi("all/n19.txt"), "x");   // on this machine's ext4 listed after the last .gpx
        write(wadi("all/z.kml"), KML);
        GPXdbActivity a = start(GPXdbActivity.class);
        // importAll and its confirm run in the background, ending with a count of the imported
        // tracks.
        shadowOf(a).clickMenuItem(R.id.importAll);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> dialogMessage().contains("共計匯入"));
        assertEquals("共計匯入 2筆軌跡!!", dialogMessage());
        assertEquals("乙,甲", queryString("SELECT GROUP_CONCAT(NAME) FROM (SELECT NAME FROM GPX ORDER BY NAME)"));
        assertEquals(2, ((ListView) a.findViewById(R.id.lvGPX)).getAdapter().getCount());
    }

    @Test
    public void importAllSkipsABrokenGpxAndLeavesNoEmptyRecord() throws Exception {
        writeGpx(wadi("all/甲.gpx"), "甲", SEG1);
        // A GPX cut off inside its first trkpt; the import goes on with the other files and keeps
        // no GPX row for it, so only 甲 and 乙 are listed.
        write(wadi("all/斷.gpx"), "<?xml version=\"1.0\"?><gpx><trk><trkseg><trkpt lat=\"24\" lon=\"121\">");
        writeGpx(wadi("all/乙.gpx"), "乙", SEG2);
        GPXdbActivity a = start(GPXdbActivity.class);
        shadowOf(a).clickMenuItem(R.id.importAll);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> dialogMessage().contains("共計匯入"));
        assertEquals("共計匯入 2筆軌跡!!", dialogMessage());
        assertEquals("乙,甲", queryString("SELECT GROUP_CONCAT(NAME) FROM (SELECT NAME FROM GPX ORDER BY NAME)"));
    }

    @Test
    public void importAllRunsAfterAnElevationFixFoundNoHgt() throws Exception {
        track("A", SEG1);
        writeGpx(wadi("all/甲.gpx"), "甲", SEG1);
        GPXdbActivity a = start(GPXdbActivity.class);
        // An elevation fix with no hgt file ends with 在此目錄下找不到山坡陰影檔; the import-all that follows
        // must still run and add 甲.
        pick(a, 0, 9);
        await(() -> dialogMessage().startsWith("在此目錄下找不到山坡陰影檔"));
        shadowOf(a).clickMenuItem(R.id.importAll);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> dialogMessage().contains("共計匯入"));
        assertEquals(1, queryLong("SELECT COUNT(*) FROM GPX WHERE NAME='甲'"));
    }

    @Test
    public void exportsAllTracksToWadiAll() throws Exception {
        track("A", SEG1);
        track("B", SEG2);
        GPXdbActivity a = start(GPXdbActivity.class);
        // exportAll writes every track to wadi/all/<name>.gpx with its own points: 2 for A, 3 for
        // B.
        shadowOf(a).clickMenuItem(R.id.exportAll);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> dialogMessage().startsWith("共計匯出"));
        assertEquals(2, read(wadi("all/A.gpx")).split("<trkpt").length - 1);
        assertEquals(3, read(wadi("all/B.gpx")).split("<trkpt").length - 1);
    }

    @Test
    public void multiSelectExportsTheChosenTracksAsGpx() throws Exception {
        int a1 = track("A", SEG1);
        track("B", SEG2);
        GPXdbActivity a = start(GPXdbActivity.class);
        // Select-mode item 3 exports only the tapped track.
        multi(a, 3, a1);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> dialogMessage().startsWith("共計匯出"));
        assertTrue(wadi("all/A.gpx").exists());
        assertFalse(wadi("all/B.gpx").exists());
    }

    @Test
    public void multiSelectExportsOtherFormatsOneAfterAnother() throws Exception {
        track("A", SEG1);
        track("B", SEG2);
        GPXdbActivity a = start(GPXdbActivity.class);
        // Item 1 with no tapped rows leaves both tracks selected, as both files appear; item 4
        // then opens the format list, and CSV writes wadi/csv/<name>.csv for each track in turn.
        multi(a, 1);
        shadowOf(a).clickMenuItem(R.id.doSelect);
        clickItem(4);
        clickItem(0);   // CSV
        clickButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> dialogMessage().contains("共計匯出 2筆軌跡(CSV)"));
        assertTrue(wadi("csv/A.csv").exists());
        assertTrue(wadi("csv/B.csv").exists());
    }

    /** The 簡化航點 types export each track as the single export does: -RDP_x name, fewer points, the GE tour. */
    @Test
    public void multiSelectExportsSimplifiedTypes() throws Exception {
        track("A", SEG1);
        track("B", SEG2);
        GPXdbActivity a = start(GPXdbActivity.class);
        multi(a, 1);
        shadowOf(a).clickMenuItem(R.id.doSelect);
        clickItem(4);
        clickItem(5);   // GPX(簡化航點)
        clickButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> dialogMessage().contains("共計匯出 2筆軌跡(GPX(簡化航點))"));
        // B's three points lie on one straight line, so only its two ends remain.
        assertEquals(2, read(wadi("gpx/B-RDP_1.5.gpx")).split("<trkpt").length - 1);
        shadowOf(a).clickMenuItem(R.id.doSelect);
        clickItem(4);
        // This type names the file with -RDP_1.5-GE30.4 and writes a gx:Tour into it.
        clickItem(8);   // KML(GE,簡化航點)
        clickButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> dialogMessage().contains("共計匯出 2筆軌跡(KML(GE,簡化航點))"));
        assertTrue(read(wadi("kml/B-RDP_1.5-GE30.4.kml")).contains("<gx:Tour>"));
    }

    @Test
    public void multiSelectMergesTracksOldestFirst() throws Exception {
        // Three two-point tracks one degree of latitude apart: 無時間 at 23, 六月 at 25, 五月 at 24; the
        // updates below clear the first one's times and move the second one's month from 05 to 06.
        int untimed = track("無時間", new double[][]{{23.0, 121.0, 0}, {23.01, 121.0, 0}});
        int newer = track("六月", new double[][]{{25.0, 121.0, 0}, {25.01, 121.0, 0}});
        int older = track("五月", new double[][]{{24.0, 121.0, 0}, {24.01, 121.0, 0}});
        db.getWritableDatabase().execSQL("UPDATE TRKPT SET TIME='' WHERE GPX_ID=" + untimed);
        db.getWritableDatabase().execSQL("UPDATE TRKPT SET TIME=REPLACE(TIME,'-05-','-06-') WHERE GPX_ID=" + newer);
        GPXdbActivity a = start(GPXdbActivity.class);
        // The tracks are tapped in the order untimed, newer, older; item 5 merges them.
        multi(a, 5, untimed, newer, older);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> dialogMessage().contains("共計合併 3筆軌跡"));
        long m = queryLong("SELECT _id FROM GPX WHERE NAME LIKE '%-合併軌跡'");
        assertEquals(6, queryLong("SELECT COUNT(*) FROM TRKPT WHERE GPX_ID=" + m));
        // Latitudes read 23, 24, 25 in TRK order: the untimed track comes first, then the older,
        // then the newer, whatever the tap order, giving six points in three TRKs.
        assertEquals("23,24,25", queryString("SELECT GROUP_CONCAT(L) FROM (SELECT DISTINCT CAST(LAT AS INT) L"
                + " FROM TRKPT WHERE GPX_ID=" + m + " ORDER BY TRK_ID)"));
        assertEquals(3, queryLong("SELECT COUNT(DISTINCT TRK_ID) FROM TRK WHERE GPX_ID=" + m));
    }

    @Test
    public void multiSelectCorrectsElevationAndRecalculates() throws Exception {
        writeHgt();
        // A's points hit the 900 and 501 samples and B's first point the 102 sample, so no point
        // should stay at 0.
        int a1 = track("A", new double[][]{{24.99, 121.0, 0}, {24.5, 121.5, 0}});
        int b1 = track("B", new double[][]{{24.0, 121.99, 0}, {24.01, 121.99, 0}});
        GPXdbActivity a = start(GPXdbActivity.class);
        // Item 6 corrects both tracks' elevations; item 7 then recalculates both.
        multi(a, 6, a1, b1);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> dialogMessage().contains("共計校正 2筆軌跡"));
        assertEquals(0, queryLong("SELECT COUNT(*) FROM TRKPT WHERE ELE=0"));

        shadowOf(a).clickMenuItem(R.id.doSelect);
        clickItem(7);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> dialogMessage().contains("共計重算 2筆軌跡"));
        // B has one step of one minute: 60000 ms and about 1109 m.
        assertEquals(60000, queryLong("SELECT TOTAL_TIME FROM GPX WHERE _id=" + b1));
        assertEquals(1109, Double.parseDouble(queryString("SELECT TOTAL_DISTANCE FROM GPX WHERE _id=" + b1)), 10);
    }

    @Test
    public void opensTrackOnTheMap() {
        int id = track("A", SEG1);
        GPXdbActivity a = start(GPXdbActivity.class);
        // Item 0 finishes with RESULT_OK and IMPORT_GPX_REC, carrying the GPX id so the caller can
        // load the track.
        pick(a, 0, 0);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent r = shadowOf(a).getResultIntent();
        assertEquals("IMPORT_GPX_REC", r.getStringExtra("ACTION"));
        assertEquals(id, r.getIntExtra("GPX_ID", -1));
    }
}
