/*
 * Checks the elevation chart and statistics screen in two modes: opened on an imported database
 * record by its id, and opened on a GPX file by its path. Setup imports a three-point track and
 * writes a four-point reference file, storing its path in preferences so the record view has a
 * second track to overlay. Tests read the header text views and the chart data kept in
 * `trackUtils`. They also check the summary intent, the PNG and PDF files written under the app's
 * folders and the marker filter saved in preferences. Native graphics mode lets the saved pictures
 * render text.
 */
package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import tw.fenvitia.balawu.PdfDocumentShadow;
import tw.fenvitia.balawu.TestKit;

/** Chart and statistics (its saved pictures draw text, which needs real fonts), started as GPXdbActivity's chart button (REC_GPX_ID, request 240) and FileLayer (REF_GPX_PATH) do. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GpxStaticChartTest extends TestKit {
    int gpxId;
    File ref;
    GpxStaticChart chart;

    @Before
    public void setUp() throws Exception {
        // Three points 10 minutes apart climb from 1000 m to 1400 m over 0.02° of latitude, giving
        // 2.22 km and 00:20:00.
        gpxId = importTrack(writeGpxBody(wadi("trip.gpx"),
                trk("上山", new double[]{23.50, 121.00, 1000, 0}, new double[]{23.51, 121.00, 1200, 10},
                        new double[]{23.52, 121.00, 1400, 20})));
        // The reference runs east along one latitude for 59 minutes; its first point is at minute
        // 0, so its total time is 00:59:00.
        ref = writeGpxBody(wadi("ref.gpx"),
                trk("參考", new double[]{23.50, 121.00, 900, 0}, new double[]{23.50, 121.01, 950, 30},
                        new double[]{23.50, 121.02, 1000, 50}, new double[]{23.50, 121.03, 1200, 59}));
        prefs().edit().putString("REF_GPX_PATH", ref.getPath()).commit();
        chart = start(GpxStaticChart.class, "REC_GPX_ID", gpxId);
    }

    private String text(int id) {
        return ((TextView) chart.findViewById(id)).getText().toString();
    }

    @Test
    public void chartsARecordOrAFile() {
        // Record mode shows the name without `.gpx` and formats elevation with a grouping comma;
        // file mode keeps the extension and colours the title blue.
        assertEquals("trip", text(R.id.txtGpxName));
        assertEquals("2.22", text(R.id.txtDistance));
        assertEquals("00:20:00", text(R.id.txtTimesTotal));
        assertEquals("1,400", text(R.id.txtMaxEle));
        assertTrue(chart.trackUtils.viewXY.dataSetY.size() > 1);

        // Opening by `REF_GPX_PATH` alone shows that the file path works without a database id.
        GpxStaticChart file = start(GpxStaticChart.class, "REF_GPX_PATH", ref.getPath());
        assertEquals("ref.gpx", ((TextView) file.findViewById(R.id.txtGpxName)).getText().toString());
        assertEquals("00:59:00", ((TextView) file.findViewById(R.id.txtTimesTotal)).getText().toString());
        assertEquals(Color.BLUE, ((TextView) file.findViewById(R.id.txtGpxName)).getCurrentTextColor());
    }

    @Test
    public void overlaysTheOtherTrack() {
        // Overlay loads the reference into the second series (`dataSetY1`, `LineColor1`) and sets
        // `gpxName` to the reference file name, while the header views still describe the record.
        shadowOf(chart).clickMenuItem(R.id.showBothChart);
        assertEquals(chart.trackUtils.dataY, chart.trackUtils.viewXY.dataSetY1);
        assertEquals("ref.gpx", chart.trackUtils.gpxName);
        assertEquals(Color.BLUE, chart.trackUtils.viewXY.LineColor1);
        // the record's title and figures stay
        assertEquals("trip", text(R.id.txtGpxName));
        assertEquals("2.22", text(R.id.txtDistance));
    }

    @Test
    public void opensTheSummary() {
        shadowOf(chart).clickMenuItem(R.id.showSummary);
        ShadowActivity.IntentForResult it = shadowOf(chart).getNextStartedActivityForResult();
        // Request 242 and `GPX_FROM` "DB" with the same record id match how the summary screen is
        // started from the track list.
        assertEquals(242, it.requestCode);
        assertEquals(GpxSummary.class.getName(), it.intent.getComponent().getClassName());
        assertEquals("DB", it.intent.getStringExtra("GPX_FROM"));
        assertEquals(gpxId, it.intent.getIntExtra("REC_GPX_ID", 0));
    }

    @Test
    public void savesPngWithOrWithoutStatistics() throws Exception {
        File png = new File(ROOT, "Pictures/wadi/trip.統計圖.png");
        // Positive saves a 1920-pixel-wide chart and opens it in the viewer; the file is deleted
        // so the next check proves the negative button writes it again, this time with the
        // statistics table.
        shadowOf(chart).clickMenuItem(R.id.savePicture);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1920, ImageIO.read(png).getWidth());
        Intent viewer = next(chart);
        assertEquals(PictureViewer.class.getName(), viewer.getComponent().getClassName());
        assertEquals(png.getAbsolutePath(), viewer.getStringExtra("FILE_PATH"));
        png.delete();

        shadowOf(chart).clickMenuItem(R.id.savePicture);
        clickButton(DialogInterface.BUTTON_NEGATIVE);   // 含統計表
        assertTrue(png.length() > 0);
    }

    @Test
    @Config(shadows = PdfDocumentShadow.class)   // the host has no native PdfDocument
    public void savesPdf() throws Exception {
        File pdf = wadi("pdf/trip.pdf");
        shadowOf(chart).clickMenuItem(R.id.savePicture);
        clickButton(DialogInterface.BUTTON_NEUTRAL);    // PDF
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF"));
        // 1720 is the 1600-pixel chart height plus a 120-unit title band on a 2400-wide page.
        assertTrue(text.contains("/MediaBox[0 0 2400 1720]"));   // the 2400×1600 chart under a title band
        assertEquals("存檔完成:\n" + pdf.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertNull(next(chart));    // the PDF is not opened
    }

    @Test
    public void markerFilterIsStored() {
        // Item 1 stores the listed marker types and turns markers on; the neutral button stores an
        // empty list and turns them off, which the "x" default proves was written.
        shadowOf(chart).clickMenuItem(R.id.showMarker);
        clickItem(1);   // 選定顯示
        assertEquals("PEAK,SURVEYPOINT,REST,CAMPGROUND,", prefs().getString("CHART_MARKER_SHOW_TYPE", ""));
        assertTrue(prefs().getBoolean("GPX_STATIC_SHOW_MARKER", false));
        shadowOf(chart).clickMenuItem(R.id.showMarker);
        clickButton(DialogInterface.BUTTON_NEUTRAL);    // 隱藏全部
        assertEquals("", prefs().getString("CHART_MARKER_SHOW_TYPE", "x"));
        assertEquals(false, prefs().getBoolean("GPX_STATIC_SHOW_MARKER", true));
    }
}
