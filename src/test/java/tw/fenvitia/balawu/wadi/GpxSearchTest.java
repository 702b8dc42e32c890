/*
 * Drives the GPX search screen end to end: each test starts from one imported track named after
 * `tag`, with a single waypoint carrying a photo link, and a search text already typed into the
 * dialog and confirmed. Tests then press views and menu items and read back two things: the text
 * in the result view and the values saved in preferences. The result lists a track block and a
 * marker block, each headed by a `=====` line. Most preference keys are written only when a search
 * runs, so several tests search again before checking what was stored.
 */
package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import tw.fenvitia.balawu.TestKit;
import tw.fenvitia.balawu.toolbox.SeekBarChooser;

/** Track and waypoint search, started as GPXdbActivity's menu search does (GPX_FROM "DB"). */
public class GpxSearchTest extends TestKit {
    /**
     * Also used as the track's file name, so the search text matches both the track name and the
     * waypoint name, which starts with it.
     */
    final String tag = "玉山";
    GpxSearch search;

    @Before
    public void setUp() throws Exception {
        // Each `trk` point is latitude, longitude, elevation and a minute offset; 0 and 20 give
        // the 00:20:00 duration, and 0.02° of latitude gives about 2.22 km.
        importTrack(writeGpxBody(wadi(tag + ".gpx"),
                "<wpt lat=\"23.52\" lon=\"121.00\"><ele>1400</ele><time>2024-05-01T01:20:00Z</time><name>"
                + tag + "主峰</name><link href=\"/sdcard/DCIM/p1.jpg\"/></wpt>\n"
                + trk("上山", new double[]{23.50, 121.00, 1000, 0}, new double[]{23.52, 121.00, 1400, 20})));
        // The text dialog is opened and confirmed here, so each test starts with the search text
        // set but not yet searched.
        search = start(GpxSearch.class, "GPX_FROM", "DB");
        search.findViewById(R.id.txtSearchText).performClick();
        type(tag);
        clickButton(DialogInterface.BUTTON_POSITIVE);
    }

    private String result() {
        return ((TextView) search.findViewById(R.id.txtResult)).getText().toString();
    }

    /**
     * The month is zero-based as in `DatePickerDialog.updateDate`, so `(2024, 4, 2)` sets
     * 2024-05-02; `idle()` runs before the caller reads the date view.
     */
    private void pickDate(int viewId, int year, int month, int day) {
        search.findViewById(viewId).performClick();
        DatePickerDialog d = (DatePickerDialog) latestDialog();
        d.updateDate(year, month, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void findsTracksAndWaypointsByNameAndDate() {
        ((Toolbar) search.findViewById(R.id.toolbarGpxSearch)).getChildAt(1).performClick();
        String found = result();
        assertTrue(found, found.contains(", " + tag + ", 00:20:00, 2.22KM\n"));
        assertTrue(found, found.contains(", " + tag + "主峰,(23.520000,121.000000), H1400m, 標記\n"));
        assertEquals(tag, prefs().getString("GPX_SEARCH_SEARCH_TEXT", ""));

        // Starting on 2024-05-02 leaves out the waypoint dated 2024-05-01, so only the two
        // headings remain.
        pickDate(R.id.txtStartDate, 2024, 4, 2);
        shadowOf(search).clickMenuItem(R.id.search);
        assertEquals("===== 軌跡 =====\n===== 標記 =====\n", result());
        // 2024-04-30 through 2024-05-01 covers the waypoint again, and the end date is saved as
        // `2024-05-01`.
        pickDate(R.id.txtStartDate, 2024, 3, 30);
        pickDate(R.id.txtEndDate, 2024, 4, 1);
        shadowOf(search).clickMenuItem(R.id.search);
        assertTrue(result().contains(tag + "主峰"));
        assertEquals("2024-05-01", prefs().getString("GPX_SEARCH_END_DATE", ""));
    }

    @Test
    public void datePresetsSetTheRange() {
        // Item 7 fills both date views with the whole of the previous calendar year; the positive
        // button clears them.
        shadowOf(search).clickMenuItem(R.id.dateSetting);
        clickItem(7);   // 去年
        int lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
        assertEquals(lastYear + "-01-01", ((TextView) search.findViewById(R.id.txtStartDate)).getText().toString());
        assertEquals(lastYear + "-12-31", ((TextView) search.findViewById(R.id.txtEndDate)).getText().toString());
        shadowOf(search).clickMenuItem(R.id.dateSetting);
        clickButton(DialogInterface.BUTTON_POSITIVE);   // 全部
        assertEquals("", ((TextView) search.findViewById(R.id.txtStartDate)).getText().toString());
    }

    @Test
    public void trackOrMarkerLabelsToggleTheirBoxes() {
        // A tap on the label alone flips the setting, which is stored as false and drops the track
        // block from the next result.
        search.findViewById(R.id.txtFindTrack).performClick();
        assertFalse(prefs().getBoolean("GPX_SEARCH_FIND_TRACK", true));
        shadowOf(search).clickMenuItem(R.id.search);
        assertFalse(result().contains("===== 軌跡 ====="));
        // With markers also off, the search does not run, so the result still starts with the
        // marker heading left from the earlier search.
        search.findViewById(R.id.valFindMarker).performClick();
        assertFalse(prefs().getBoolean("GPX_SEARCH_FIND_MARKER", true));
        shadowOf(search).clickMenuItem(R.id.search);
        // neither chosen: the search is refused and the old result stays
        assertEquals("===== 標記 =====", result().split("\n")[0]);
    }

    @Test
    public void photoPathAndDelimiterShapeTheLines() {
        // With the photo path included and the delimiter set to `|`, fields join with `|` instead
        // of `, `, and the waypoint line ends with its link path.
        shadowOf(search).clickMenuItem(R.id.incPicturePath);
        clickButton(DialogInterface.BUTTON_POSITIVE);   // 要包含
        shadowOf(search).clickMenuItem(R.id.setDelimiter);
        clickItem(1);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("直線 |", prefs().getString("GPX_SEARCH_DELIMITER", ""));
        shadowOf(search).clickMenuItem(R.id.search);
        assertTrue(result(), result().contains("|" + tag + "|00:20:00|2.22KM\n"));
        assertTrue(result(), result().contains("|" + tag + "主峰,(23.520000,121.000000)|H1400m|標記|/sdcard/DCIM/p1.jpg\n"));
        assertTrue(prefs().getBoolean("GPX_SEARCH_INCLUDE_PICTURE_PATH", false));
    }

    @Test
    public void textSizeIsStored() {
        shadowOf(search).clickMenuItem(R.id.dateSetting);
        clickItem(7);   // 去年, saved only by the next search
        // One `increment()` moves the chooser to 15, which is both stored and applied to the
        // result view's text size.
        shadowOf(search).clickMenuItem(R.id.setTextSize);
        SeekBarChooser size = (SeekBarChooser) latestDialog();
        size.increment();
        size.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(15, prefs().getInt("TEXT_EDITOR_TEXT_SIZE", 0));
        assertEquals(15f, ((TextView) search.findViewById(R.id.txtResult)).getTextSize(), 0.01f);
        shadowOf(search).clickMenuItem(R.id.search);
        assertEquals((Calendar.getInstance().get(Calendar.YEAR) - 1) + "-01-01", prefs().getString("GPX_SEARCH_START_DATE", ""));
    }

    @Test
    public void sharesAsMessageOrBig5Txt() throws Exception {
        // Item 0 shares the result as text inside a chooser intent; item 1 writes the same text as
        // a Big5 file and sends it as a stream.
        shadowOf(search).clickMenuItem(R.id.share);
        clickItem(0);
        Intent text = next(search).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains(tag + "主峰"));

        shadowOf(search).clickMenuItem(R.id.share);
        clickItem(1);
        File txt = wadi("txt/軌跡記錄與標記清單.txt");
        assertEquals(text.getStringExtra(Intent.EXTRA_TEXT), new String(Files.readAllBytes(txt.toPath()), "Big5"));
        Intent file = next(search).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, file.getAction());
        assertTrue(file.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".txt"));

        // A search text with no match leaves the result empty, so sharing shows a toast and starts
        // nothing.
        search.findViewById(R.id.txtSearchText).performClick();
        type("無此");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        shadowOf(search).clickMenuItem(R.id.share);
        clickItem(0);
        assertEquals("無符合條件記錄!!", ShadowToast.getTextOfLatestToast());
        assertNull(next(search));
    }
}
