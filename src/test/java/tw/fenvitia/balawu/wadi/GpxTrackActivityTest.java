/*
 * Covers the list of track segments of one record: listing, text filtering, renaming, merging,
 * info, GPX export, deletion, import and rebuilding. Each test acts on the list through `action`,
 * which taps a row and then an item of its action list, and checks the result with SQL counts on
 * the TRK, TRKPT and WPT tables for the one record. Setup imports two segments, three points and
 * two points, so a tally of segments and points shows each change. Merging is refused when the
 * record is the one set as currently recording.
 */
package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import tw.fenvitia.balawu.TestKit;

/** Segments (TRK) of one recorded track, started as GPXdbActivity item 7 does (GPX_ID, request 294). */
public class GpxTrackActivityTest extends TestKit {
    int gpxId;
    GpxTrackActivity trk;

    @Before
    public void setUp() throws Exception {
        gpxId = importTrack(writeGpxBody(wadi("trip.gpx"),
                trk("上山", new double[]{23.50, 121.00, 1000, 0}, new double[]{23.51, 121.00, 1200, 10},
                        new double[]{23.52, 121.00, 1400, 20})
                + trk("下山", new double[]{23.52, 121.00, 1400, 30}, new double[]{23.51, 121.01, 1100, 40})));
        trk = start(GpxTrackActivity.class, "GPX_ID", gpxId);
    }

    /** Taps a row, then an item of its action list. */
    private void action(int row, int which) {
        // The position is passed as the row id as well, so the screen must not rely on the id
        // argument being a real `_id`.
        trk.lv.performItemClick(null, row, row);
        clickItem(which);
    }

    private long count(String table, String where) {
        // `where` is appended as raw SQL and must start with " AND" or be empty.
        return queryLong("SELECT COUNT(*) FROM " + table + " WHERE GPX_ID=" + gpxId + where);
    }

    private String rowName(int row) {
        Cursor c = (Cursor) trk.lv.getAdapter().getItem(row);
        return c.getString(c.getColumnIndex("NAME"));
    }

    @Test
    public void listsAndSearchesSegments() {
        assertEquals(2, trk.lv.getAdapter().getCount());
        assertEquals("上山", rowName(0));
        // The query filters the adapter itself; only 下山 contains 下.
        trk.searchView.setQuery("下", false);
        assertEquals(1, trk.lv.getAdapter().getCount());
        assertEquals("下山", rowName(0));
    }

    @Test
    public void renamesOne() {
        // Item 0 renames; the second row is segment `TRK_ID` 2.
        action(1, 0);
        type("回程");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("回程", queryString("SELECT NAME FROM TRK WHERE GPX_ID=" + gpxId + " AND TRK_ID=2"));
    }

    @Test
    public void mergesTwoIntoTheOlderRow() {
        // Item 1 on two rows picks the pair; after confirming, one row remains under the older
        // name and `TRK_ID` 1 holds all 3 + 2 = 5 points.
        action(1, 1);
        action(0, 1);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // the row with the larger _id (下山, TRK_ID 2) is the source
        assertEquals(1, count("TRK", ""));
        assertEquals("上山", queryString("SELECT NAME FROM TRK WHERE GPX_ID=" + gpxId));
        assertEquals(5, count("TRKPT", " AND TRK_ID=1"));
    }

    @Test
    public void mergeIsRefusedWhileRecording() {
        // The activity reads this preference when it starts, so it is restarted after the value is
        // set.
        prefs().edit().putInt("CURRENT_RECORD_GPX_ID", gpxId).commit();
        trk = start(GpxTrackActivity.class, "GPX_ID", gpxId);
        action(0, 1);
        assertEquals("錄製中的軌跡, 無法合併航段", ShadowToast.getTextOfLatestToast());
        assertEquals(0, trk.selCount);
    }

    @Test
    public void showsSegmentInfo() {
        // Item 2 shows a segment's order, distance, climb range and duration: 0.02° north is about
        // 2.2 km, 1000 to 1400 m is 400 m, and minutes 0 to 20 are 00:20:00.
        action(0, 2);
        String info = dialogMessage();
        assertTrue(info, info.startsWith("順序：1"));
        assertTrue(info, info.contains("距離：2.2 公里"));
        assertTrue(info, info.contains("落差：400 公尺(1000~1400)"));
        assertTrue(info, info.contains("時間：00:20:00"));
    }

    @Test
    public void exportsOneSegmentAsGpx() throws Exception {
        // Item 3 writes the segment to a file named after it; splitting on `<trkpt` yields one
        // more piece than there are points.
        action(1, 3);
        String gpx = new String(Files.readAllBytes(wadi("gpx/下山.gpx").toPath()), "UTF-8");
        assertEquals(2, gpx.split("<trkpt").length - 1);
        assertTrue(gpx.contains("<name>下山</name>"));
    }

    @Test
    public void deletesOneThenAll() {
        double before = queryLong("SELECT TOTAL_DISTANCE FROM GPX WHERE _id=" + gpxId);
        // Item 4 removes 下山 with its 2 points and lowers the record's stored total distance.
        action(1, 4);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, count("TRK", ""));
        assertEquals(3, count("TRKPT", ""));
        assertTrue(queryLong("SELECT TOTAL_DISTANCE FROM GPX WHERE _id=" + gpxId) < before);

        // Deleting all asks twice: the first confirmation changes nothing, and the second removes
        // every segment and point.
        shadowOf(trk).clickMenuItem(R.id.deleteAll);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, count("TRK", ""));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count("TRK", ""));
        assertEquals(0, count("TRKPT", ""));
    }

    @Test
    public void importsAGpxAsNewSegments() throws Exception {
        File more = writeGpxBody(wadi("more.gpx"),
                "<wpt lat=\"23.53\" lon=\"121.02\"><name>水源</name></wpt>\n"
                + trk("支線", new double[]{23.52, 121.00, 1400, 50}, new double[]{23.53, 121.02, 1300, 55}));
        shadowOf(trk).clickMenuItem(R.id.importGPXfile);
        Intent chooser = next(trk);
        assertEquals(FileChooser.class.getName(), chooser.getComponent().getClassName());
        assertEquals("*.gpx", chooser.getStringExtra("FILE_FILTER"));
        // The imported track is appended as `TRK_ID` 3 after the existing two, and its waypoint
        // goes into WPT under the same record.
        shadowOf(trk).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("SELECT_FILE", more.getPath()));
        assertEquals("支線", queryString("SELECT NAME FROM TRK WHERE GPX_ID=" + gpxId + " AND TRK_ID=3"));
        assertEquals(2, count("TRKPT", " AND TRK_ID=3"));
        assertEquals("水源", queryString("SELECT NAME FROM WPT WHERE GPX_ID=" + gpxId));
        assertEquals(3, trk.lv.getAdapter().getCount());
    }

    @Test
    public void rebuildsMissingSegmentRows() {
        // Only the segment row is deleted, leaving its points, from which the refresh recreates
        // the row.
        trk.wadiDB.delete("TRK", "GPX_ID=" + gpxId + " AND TRK_ID=2", null);
        shadowOf(trk).clickMenuItem(R.id.refreshTrk);
        assertEquals(2, count("TRK", ""));
        assertEquals(2, trk.lv.getAdapter().getCount());
    }
}
