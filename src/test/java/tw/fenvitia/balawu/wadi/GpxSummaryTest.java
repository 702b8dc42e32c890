/*
 * Tests the itinerary text built from one record with two segments and a waypoint at the first
 * segment's top. The same text must come out whether the screen is opened on the database record
 * or on the GPX file, and after importing another file. Menu toggles change units, columns and
 * marker display; each is stored in preferences and the text is rebuilt from it. Share and export
 * write the shown text as Big5 TXT or CSV files or as a PNG.
 */
package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import tw.fenvitia.balawu.TestKit;

/** Itinerary text, started as GPXdbActivity's summary button does (GPX_FROM "DB", REC_GPX_ID, request 242). */
public class GpxSummaryTest extends TestKit {
    File gpx;
    int gpxId;
    GpxSummary summary;

    @Before
    public void setUp() throws Exception {
        // Two segments: up from 1000 m to 1400 m over 0.02° of latitude, then down to 1100 m, so
        // the totals read ↑400 and ↓300 m.
        gpx = writeGpxBody(wadi("trip.gpx"),
                "<wpt lat=\"23.52\" lon=\"121.00\"><ele>1400</ele><time>2024-05-01T01:15:00Z</time><name>山頂</name></wpt>\n"
                + trk("上山", new double[]{23.50, 121.00, 1000, 0}, new double[]{23.51, 121.00, 1200, 10},
                        new double[]{23.52, 121.00, 1400, 20})
                + trk("下山", new double[]{23.52, 121.00, 1400, 30}, new double[]{23.51, 121.01, 1100, 40}));
        gpxId = importTrack(gpx);
        summary = start(GpxSummary.class, "GPX_FROM", "DB", "REC_GPX_ID", gpxId);
    }

    private String text() {
        return ((TextView) summary.findViewById(R.id.txtSummary)).getText().toString();
    }

    private String readBig5(String relative) throws Exception {
        return new String(Files.readAllBytes(wadi(relative).toPath()), "Big5");
    }

    @Test
    public void buildsTheItineraryFromTheDatabase() {
        assertEquals("trip", ((TextView) summary.findViewById(R.id.txtGpxName)).getText().toString());
        String s = text();
        assertTrue(s, s.startsWith("上山\n"));
        // The waypoint row shows 1.1K from the previous row and a grade of 200 m climb over 1108
        // m, that is 18.1%.
        assertTrue(s, s.contains(" 1.1K 1400 18.1% 山頂\n"));
        assertTrue(s, s.contains("\n下山\n"));
        assertTrue(s, s.contains("●里程：1.51公里\n"));
        // The full-width spaced label is the overall distance, roughly the 2.22 km climb plus the
        // 1.51 km descent; the 1.51 km figure is the diagonal leg of 0.01° in both directions.
        assertTrue(s, s.contains("●里　程：3.72公里\n"));
        assertTrue(s, s.contains("●總升降：↑400公尺 ↓300公尺\n"));
    }

    @Test
    public void aFileGivesTheSameTextAsItsImportedRecord() {
        // FileLayer and GpxStaticChart start it with GPX_FROM "FILE"
        GpxSummary fromFile = start(GpxSummary.class, "GPX_FROM", "FILE", "REF_GPX_PATH", gpx.getPath());
        // The file-mode text is compared with the record-mode text built in setup.
        assertEquals(text(), ((TextView) fromFile.findViewById(R.id.txtSummary)).getText().toString());
    }

    @Test
    public void importsAnotherGpx() throws Exception {
        File other = writeGpxBody(wadi("other.gpx"),
                trk("支線", new double[]{23.52, 121.00, 1400, 50}, new double[]{23.53, 121.00, 1300, 55}));
        shadowOf(summary).clickMenuItem(R.id.importGPXfile);
        ShadowActivity.IntentForResult it = shadowOf(summary).getNextStartedActivityForResult();
        // Request 270 opens a `*.gpx` picker; the chosen path comes back in `SELECT_FILE`, and the
        // text is rebuilt from that file alone, here one leg of 0.01° giving 1.11 km.
        assertEquals(270, it.requestCode);
        assertEquals("*.gpx", it.intent.getStringExtra("FILE_FILTER"));
        shadowOf(summary).receiveResult(it.intent, Activity.RESULT_OK, new Intent().putExtra("SELECT_FILE", other.getPath()));
        idle();
        assertTrue(text(), text().startsWith("支線\n"));
        assertTrue(text(), text().contains("●里　程：1.11公里\n"));
    }

    @Test
    public void togglesAreStoredAndShapeTheText() {
        // Metres show the same waypoint distance as `1,108M`; switching time units prefixes each
        // row with hh:mm:ss.
        shadowOf(summary).clickMenuItem(R.id.changeDistUnit);
        assertEquals("M", prefs().getString("GPX_SUMMARY_DIST_UNIT", ""));
        assertTrue(text(), text().contains(" 1,108M 1400 18.1% 山頂\n"));
        shadowOf(summary).clickMenuItem(R.id.changeTimeUnit);
        assertEquals("秒", prefs().getString("GPX_SUMMARY_TIME_UNIT", ""));
        assertTrue(text(), text().matches("(?s).*\n\\d\\d:\\d\\d:\\d\\d 1,108M 1400 18.1% 山頂\n.*"));
        // Each click flips one setting, turning on three coordinate columns and turning off the
        // slope column that was on.
        for (int id : new int[]{R.id.showWTWD97, R.id.showWGS84, R.id.showWGS84DDMMSS, R.id.showWSlope}) {
            shadowOf(summary).clickMenuItem(id);
        }
        assertTrue(prefs().getBoolean("GPX_SUMMARY_WITH_TWD97", false));
        assertTrue(prefs().getBoolean("GPX_SUMMARY_WITH_LATLONG", false));
        assertTrue(prefs().getBoolean("GPX_SUMMARY_WITH_LATLONG_DDMMSS", false));
        assertFalse(prefs().getBoolean("GPX_SUMMARY_WITH_SLOPE", true));
        String s = text();
        assertTrue(s, s.contains("座標(WGS84)") && s.contains("度分秒") && s.contains("座標(TWD97)"));
        assertFalse(s, s.contains("坡度%"));
        assertTrue(s, s.contains(" 23.520000,121.000000 "));

        // Item 0 stores `NONE_MARKER`, and the waypoint row disappears from the text.
        shadowOf(summary).clickMenuItem(R.id.showMarker);
        clickItem(0);   // 無標示
        assertEquals("NONE_MARKER", prefs().getString("GPX_SUMMARY_MARKER_SHOW_TYPE", ""));
        assertFalse(text().contains("山頂"));
    }

    /** Hidden markers change nothing: the elevation filter counts track points only. */
    @Test
    public void hiddenMarkersLeaveTheText() throws Exception {
        // Fourteen points alternate between 1000 and 1100 m one minute apart, a zigzag whose climb
        // depends on how small swings are filtered.
        double[][] pts = new double[14][];
        String wpts = "";
        for (int i = 0; i < 14; i++) {
            pts[i] = new double[]{23.50 + i * 0.001, 121.00, 1000 + (i % 2) * 100, i};
            // Waypoint times are built by string concatenation, which forms valid minutes only
            // because `i` stays below 10.
            if (i < 4) wpts += "<wpt lat=\"23.50\" lon=\"121.00\"><time>2024-05-01T01:0" + i + ":30Z</time><name>休息</name></wpt>\n";
        }
        // Markers are hidden before either screen is started, so both texts are built with the
        // setting already in force.
        prefs().edit().putString("GPX_SUMMARY_MARKER_SHOW_TYPE", "NONE_MARKER").commit();
        summary = start(GpxSummary.class, "GPX_FROM", "FILE", "REF_GPX_PATH", writeGpxBody(wadi("a.gpx"), trk("鋸齒", pts)).getPath());
        String bare = text();
        summary = start(GpxSummary.class, "GPX_FROM", "FILE", "REF_GPX_PATH", writeGpxBody(wadi("b.gpx"), wpts + trk("鋸齒", pts)).getPath());
        assertEquals(bare, text());
    }

    @Test
    public void sharesAsTextTxtOrCsv() throws Exception {
        // Item 0 shares exactly the shown text; item 2 writes `csv/trip.csv`, whose rows start
        // with `|`, and sends that file.
        shadowOf(summary).clickMenuItem(R.id.shareSummary);
        clickItem(0);
        assertEquals(text(), ((Intent) next(summary).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(summary).clickMenuItem(R.id.shareSummary);
        clickItem(2);
        assertTrue(readBig5("csv/trip.csv").startsWith("|上山\n"));
        Intent send = next(summary).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("trip.csv"));
    }

    @Test
    public void exportsTxtCsvOrPng() throws Exception {
        // The text is captured first, so the TXT export can be compared with it byte for byte
        // after Big5 decoding.
        String shown = text();
        shadowOf(summary).clickMenuItem(R.id.exportCSV);
        clickItem(0);
        assertEquals(shown, readBig5("txt/trip.txt"));
        shadowOf(summary).clickMenuItem(R.id.exportCSV);
        clickItem(1);
        assertTrue(readBig5("csv/trip.csv").contains("|上山\n|●日期："));
        shadowOf(summary).clickMenuItem(R.id.exportCSV);
        // Item 2 renders the text to a PNG under Pictures and opens it in the viewer with its
        // absolute path.
        clickItem(2);
        File png = new File(ROOT, "Pictures/wadi/trip.行程摘要.png");
        assertTrue(png.length() > 0);
        Intent viewer = next(summary);
        assertEquals(PictureViewer.class.getName(), viewer.getComponent().getClassName());
        assertEquals(png.getAbsolutePath(), viewer.getStringExtra("FILE_PATH"));
    }
}
