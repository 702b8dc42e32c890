/*
 * Drives the waypoint list of one imported track end to end against its database table. setUp
 * imports a track that carries two waypoints, opens the list for that track's id, and each test
 * then works the list, its long-press action list, the menu and dialogs. The tests check the WPT
 * rows and the intents or results the screen produces. count and the queries filter by the track
 * id from setUp, so rows of other tracks never affect the numbers.
 */
package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import tw.fenvitia.balawu.TestKit;

/** Waypoints (WPT) of one recorded track, started as GPXdbActivity item 8 does (GPX_ID, request 292). */
public class GpxWptTest extends TestKit {
    /**
     * Id of the imported track; every WPT count and query in this class is limited to it.
     */
    int gpxId;
    GpxWpt wpt;

    @Before
    public void setUp() throws Exception {
        // 山頂 has a time and 水源 has none. The 23.51,121.00 track point is the one the GPX import
        // test later matches a waypoint against.
        gpxId = importTrack(writeGpxBody(wadi("trip.gpx"),
                "<wpt lat=\"23.52\" lon=\"121.00\"><ele>1400</ele><time>2024-05-01T01:20:00Z</time><name>山頂</name></wpt>\n"
                + "<wpt lat=\"23.51\" lon=\"121.01\"><ele>1100</ele><name>水源</name></wpt>\n"
                + trk("上山", new double[]{23.50, 121.00, 1000, 0}, new double[]{23.51, 121.00, 1200, 10},
                        new double[]{23.52, 121.00, 1400, 20})));
        // The id goes in as the GPX_ID extra; the list shows only waypoints of that track.
        wpt = start(GpxWpt.class, "GPX_ID", gpxId);
    }

    /**
     * where is pasted straight after the track filter, so it must be empty or start with " AND".
     */
    private long count(String where) {
        return queryLong("SELECT COUNT(*) FROM WPT WHERE GPX_ID=" + gpxId + where);
    }

    private String rowName(int row) {
        // Each adapter item is a Cursor moved to that row, so the name is read from its NAME
        // column.
        Cursor c = (Cursor) wpt.lv.getAdapter().getItem(row);
        return c.getString(c.getColumnIndex("NAME"));
    }

    /** Long-presses a row, then taps an item of its action list. */
    private void action(int row, int which) {
        // The row doubles as position and id; the view is null because only the position is used
        // here.
        wpt.lv.getOnItemLongClickListener().onItemLongClick(wpt.lv, null, row, row);
        clickItem(which);
    }

    /**
     * Checks the request code and FILE_FILTER of the chooser the screen just asked for, then
     * answers it with RESULT_OK and the chosen path under SELECT_FILE.
     */
    private void chooseFile(int requestCode, String filter, File chosen) {
        ShadowActivity.IntentForResult it = shadowOf(wpt).getNextStartedActivityForResult();
        assertEquals(requestCode, it.requestCode);
        assertEquals(filter, it.intent.getStringExtra("FILE_FILTER"));
        shadowOf(wpt).receiveResult(it.intent, Activity.RESULT_OK, new Intent().putExtra("SELECT_FILE", chosen.getPath()));
    }

    @Test
    public void listsAndSearchesWaypoints() {
        // Rows come in name order here, 山頂 first, which the row numbers in later tests rely on.
        assertEquals(2, wpt.lv.getAdapter().getCount());
        assertEquals("山頂", rowName(0));
        // A query of "水" keeps only 水源, so the list shrinks from two rows to one.
        wpt.searchView.setQuery("水", false);
        assertEquals(1, wpt.lv.getAdapter().getCount());
        assertEquals("水源", rowName(0));
    }

    @Test
    public void tapEditsOneInEditLatLon() {
        // A plain tap opens the editor for that waypoint with request 216 rather than an action
        // list.
        wpt.lv.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult it = shadowOf(wpt).getNextStartedActivityForResult();
        assertEquals(216, it.requestCode);
        assertEquals(EditLatLon.class.getName(), it.intent.getComponent().getClassName());
        assertEquals("WPT_LIST", it.intent.getStringExtra("CALL_FROM"));
        assertEquals("UPDATE", it.intent.getStringExtra("ACTION"));
        assertEquals("山頂", it.intent.getStringExtra("NAME"));
        assertEquals(23.52, it.intent.getDoubleExtra("LAT", 0), 1e-9);
        assertEquals(gpxId, it.intent.getIntExtra("GPX_ID", 0));
        // REC_ID must be the row's _id, so the editor updates that row instead of adding one.
        assertEquals(queryLong("SELECT _id FROM WPT WHERE NAME='山頂' AND GPX_ID=" + gpxId),
                it.intent.getIntExtra("REC_ID", 0));
    }

    @Test
    public void deletesOne() {
        // Row 1 is 水源; action 0 is delete, and it only takes effect on the positive button.
        action(1, 0);
        wpt.lv.getAdapter().getView(0, null, wpt.lv); // a redraw under the dialog
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count(" AND NAME='水源'"));
        assertEquals(1, wpt.lv.getAdapter().getCount());
    }

    @Test
    public void copiesOneThenEditsTheCopy() {
        // Action 1 copies 山頂. The copy keeps its coordinates and gets the name 山頂_1, and the
        // editor is then opened on the copy.
        action(0, 1);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, count(" AND NAME='山頂_1' AND LAT=23.52"));
        Intent edit = next(wpt);
        assertEquals("山頂_1", edit.getStringExtra("NAME"));
    }

    @Test
    public void handsOneToOtherScreens() {
        // Actions 2 to 7 in order. The first two are compared by intent action, because a chooser
        // or a VIEW intent has no component.
        String[] expected = {Intent.ACTION_CHOOSER, Intent.ACTION_VIEW, WebViewer.class.getName(),
                OpenWeather.class.getName(), SunriseSunset.class.getName(), Poster.class.getName()};
        // which - 2 maps each action number to its slot in expected, so action 2 checks index 0.
        for (int which = 2; which <= 7; which++) {
            action(0, which);
            Intent it = next(wpt);
            String got = it.getComponent() == null ? it.getAction() : it.getComponent().getClassName();
            assertEquals(expected[which - 2], got);
        }
        // Action 2 again, this time to look inside the chooser: the text to share sits in the
        // wrapped EXTRA_INTENT.
        action(0, 2);
        Intent share = next(wpt).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("名稱: 山頂"));
    }

    @Test
    public void setCenterReturnsThePoint() {
        // Action 8 ends the screen with RESULT_OK and returns the waypoint's name and coordinates
        // under ACTION SET_CENTER.
        action(0, 8);
        assertTrue(wpt.isFinishing());
        Intent result = shadowOf(wpt).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(wpt).getResultCode());
        assertEquals("SET_CENTER", result.getStringExtra("ACTION"));
        assertEquals("山頂", result.getStringExtra("SELECT_NAME"));
        assertEquals(121.00, result.getDoubleExtra("SELECT_LON", 0), 1e-9);
    }

    @Test
    public void multiSelectChangesSymbolThenDeletes() throws Exception {
        // The first doSelect turns on multi-select, the taps mark both rows, and the second
        // doSelect opens the batch action list.
        shadowOf(wpt).clickMenuItem(R.id.doSelect);
        wpt.lv.performItemClick(null, 0, 0);
        wpt.lv.performItemClick(null, 1, 1);
        shadowOf(wpt).clickMenuItem(R.id.doSelect);
        // Batch item 4 picks a symbol, and item 15 of the symbol list is the one the existing
        // comment names.
        clickItem(4);
        clickItem(15);      // 高峰
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // await is used because the batch update may finish after the click returns.
        await(() -> count(" AND SYMBOL='高峰'") == 2);

        shadowOf(wpt).clickMenuItem(R.id.doSelect);
        // Batch item 3 deletes every selected row; both waypoints go, so the track has none left.
        clickItem(3);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> count("") == 0);
    }

    @Test
    public void importsWaypointsFromAGpx() throws Exception {
        // 營地 is new and sits on the 23.51,121.00 track point; 山頂 repeats an existing name and
        // position.
        File marks = writeGpxBody(wadi("marks.gpx"),
                "<wpt lat=\"23.51\" lon=\"121.00\"><name>營地</name></wpt>\n"
                + "<wpt lat=\"23.52\" lon=\"121.00\"><name>山頂</name></wpt>\n");
        shadowOf(wpt).clickMenuItem(R.id.importFroFile);
        // Request 270 with a "*.gpx" filter; the chosen file is read as soon as the result
        // arrives.
        chooseFile(270, "*.gpx", marks);
        // 山頂 is already there; 營地 takes the time of the track point it lies on
        assertEquals(3, count(""));
        // The track point at 23.51,121.00 is the one with ELE 1200, so its TIME must equal the
        // TIME given to 營地.
        assertEquals(queryString("SELECT TIME FROM TRKPT WHERE GPX_ID=" + gpxId + " AND ELE=1200"),
                queryString("SELECT TIME FROM WPT WHERE NAME='營地' AND GPX_ID=" + gpxId));
        assertTrue(dialogMessage().contains("新增: 1 個"));
    }

    @Test
    public void importsGeotaggedPhotos() throws Exception {
        // The photo goes in a folder of its own so that the import of all photos finds just this
        // one.
        File jpg = new File(ROOT, "DCIM/trip/p1.jpg");
        jpg.getParentFile().mkdirs();
        // An 8 by 8 black JPEG is enough to hold the EXIF tags written next.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        ExifInterface exif = new ExifInterface(jpg.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:01 09:30:00");
        // Rationals as degrees, minutes, seconds: 23 + 30/60 gives 23.5 and 121 + 6/60 gives
        // 121.1, the values checked below.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "23/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "121/1,6/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        // Altitude ref 0 means above sea level under EXIF, so ELE should read +2000.
        exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, "2000/1");
        exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, "0");
        exif.saveAttributes();

        shadowOf(wpt).clickMenuItem(R.id.importFromPicture);
        ShadowActivity.IntentForResult it = shadowOf(wpt).getNextStartedActivityForResult();
        // USE_CHOOSER TREE asks the chooser to return a path; a file path comes back and its
        // folder is what gets stored.
        assertEquals("TREE", it.intent.getStringExtra("USE_CHOOSER"));
        shadowOf(wpt).receiveResult(it.intent, Activity.RESULT_OK, new Intent().putExtra("SELECT_FILE", jpg.getPath()));
        // The parent folder of the picked file is saved as TRAVEL_PICTURE_PATH.
        assertEquals(jpg.getParent(), prefs().getString("TRAVEL_PICTURE_PATH", ""));
        clickButton(DialogInterface.BUTTON_POSITIVE);   // 全部照片
        // The waypoint is named after the photo file.
        await(() -> count(" AND NAME='p1.jpg'") == 1);
        assertEquals(23.5, queryDouble("LAT"), 1e-6);
        assertEquals(121.1, queryDouble("LON"), 1e-6);
        assertEquals(2000, queryDouble("ELE"), 1e-6);
        assertEquals(jpg.getAbsolutePath(), queryString("SELECT PATH FROM WPT WHERE NAME='p1.jpg' AND GPX_ID=" + gpxId));
    }

    private double queryDouble(String column) {
        // Reads one column of the p1.jpg waypoint as a double; it fails if that row is missing.
        return Double.parseDouble(queryString("SELECT " + column + " FROM WPT WHERE NAME='p1.jpg' AND GPX_ID=" + gpxId));
    }

    @Test
    public void deletesAllAfterTwoConfirmations() {
        shadowOf(wpt).clickMenuItem(R.id.deleteAll);
        // The first confirmation deletes nothing; a second dialog opens that asks again.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, count(""));
        assertTrue(dialogMessage().startsWith("再確定一次"));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count(""));
    }
}
