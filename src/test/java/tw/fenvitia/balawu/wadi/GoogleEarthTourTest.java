/*
 * Opens the Google Earth tour screen on a track imported into the database and checks its summary,
 * the switch to a track loaded from a file, and KML and KMZ export. The tour also renders chart,
 * title and marker pictures and hands each to the picture viewer, and it edits its settings
 * through dialogs and result intents. Each setting the tests change is checked in shared
 * preferences and, where it is shown, on the screen. Native graphics mode is needed because the
 * pictures draw text with real fonts.
 */
package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import tw.fenvitia.balawu.TestKit;
import tw.fenvitia.balawu.toolbox.SeekBarChooser;

/**
 * Google Earth tour, started as GPXdbActivity item 3 does (GPX_FROM "DB", REF_GPX_PATH "", REC_GPX_ID).
 * Its pictures draw text, which needs real fonts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoogleEarthTourTest extends TestKit {
    GoogleEarthTour tour;

    @Before
    public void setUp() throws Exception {
        // Track rows are {lat, lon, ele, minutes}: three points 0.01° of latitude apart over 20
        // minutes, plus one named waypoint.
        int gpxId = importTrack(writeGpxBody(wadi("trip.gpx"),
                "<wpt lat=\"23.52\" lon=\"121.00\"><ele>1400</ele><time>2024-05-01T01:15:00Z</time><name>山頂</name></wpt>\n"
                + trk("上山", new double[]{23.50, 121.00, 1000, 0}, new double[]{23.51, 121.00, 1200, 10},
                        new double[]{23.52, 121.00, 1400, 20})));
        // The database id of the imported track is passed as REC_GPX_ID so the tour loads from the
        // database.
        tour = start(GoogleEarthTour.class, "GPX_FROM", "DB", "REF_GPX_PATH", "", "REC_GPX_ID", gpxId);
    }

    private String text(int id) {
        return ((TextView) tour.findViewById(id)).getText().toString();
    }

    private Intent viewerAfterClicking(int id) {
        tour.findViewById(id).performClick();
        Intent viewer = next(tour);
        // Checks that the click started the picture viewer before its extras are read.
        assertEquals(PictureViewer.class.getName(), viewer.getComponent().getClassName());
        return viewer;
    }

    @Test
    public void loadsATrackFromTheDatabaseOrAFile() throws Exception {
        assertEquals("trip", text(R.id.txtGpxName));
        // Traced: 0.02° of latitude is about 2.22 km, the points span 0 to 20 minutes, and 3
        // matches the track point count.
        assertTrue(text(R.id.txtSummary), text(R.id.txtSummary).startsWith("●里程：2.22公里\n●時間：00:20:00(20分鐘)\n●航點：3"));

        File other = writeGpxBody(wadi("other.gpx"),
                trk("支線", new double[]{23.52, 121.00, 1400, 50}, new double[]{23.53, 121.00, 1300, 55}));
        shadowOf(tour).clickMenuItem(R.id.importGPXfile);
        ShadowActivity.IntentForResult it = shadowOf(tour).getNextStartedActivityForResult();
        // Request code 270 is the file-picker request; its result carries the chosen path in
        // SELECT_FILE.
        assertEquals(270, it.requestCode);
        shadowOf(tour).receiveResult(it.intent, Activity.RESULT_OK, new Intent().putExtra("SELECT_FILE", other.getPath()));
        idle();
        // A file result switches the source to FILE, and the summary is rebuilt from the new
        // track: 0.01° is about 1.11 km over 5 minutes with 2 points.
        assertEquals("FILE", tour.gpxFrom);
        assertTrue(text(R.id.txtSummary), text(R.id.txtSummary).startsWith("●里程：1.11公里\n●時間：00:05:00(5分鐘)\n●航點：2"));
    }

    @Test
    public void exportsTheTourAsKmlOrKmz() throws Exception {
        tour.findViewById(R.id.btnKMLGEfile).performClick();
        // Waits for the completion dialog, since the file is only read after that message appears.
        await(() -> dialogMessage().startsWith("匯出KML檔到"));
        String kml = new String(Files.readAllBytes(wadi("kml/trip-GE30.4.kml").toPath()), "UTF-8");
        assertTrue(kml.contains("<gx:Tour>"));
        assertTrue(kml.contains("山頂"));

        tour.findViewById(R.id.btnKMZGEfile).performClick();
        await(() -> dialogMessage().startsWith("匯出KMZ檔到"));
        try (ZipFile kmz = new ZipFile(wadi("kmz/trip-GE30.4.kmz"))) {
            // A KMZ is a zip archive, and the tour is expected in its doc.kml entry.
            assertTrue(kmz.getEntry("doc.kml") != null);
        }
    }

    @Test
    public void previewsChartTitleAndMarker() {
        assertTrue(viewerAfterClicking(R.id.lblChart).getStringExtra("FILE_PATH").endsWith("Pictures/wadi/GETOUR_STATIC.png"));
        assertTrue(viewerAfterClicking(R.id.lblTitle).getStringExtra("FILE_PATH").endsWith("Pictures/wadi/GETOUR_TITLE.png"));
        assertTrue(viewerAfterClicking(R.id.lblMarker).getStringExtra("FILE_PATH").endsWith("Pictures/wadi/GETOUR_MARKER.png"));
        // Checks that the marker picture was really written with content, not only that its path
        // was passed.
        assertTrue(new File(ROOT, "Pictures/wadi/GETOUR_MARKER.png").length() > 0);
    }

    @Test
    public void editsTheSettings() {
        tour.findViewById(R.id.recTotalPlayTimes).performClick();
        SeekBarChooser seek = (SeekBarChooser) latestDialog();
        // One step up on the seek bar gives 35 seconds, saved and shown as soon as the positive
        // button is pressed.
        seek.increment();
        seek.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(35, prefs().getInt("GE_TOUR_TOTAL_PLAY_TIMES", 0));
        assertEquals("35秒", text(R.id.txtTotalPlayTimes));

        tour.findViewById(R.id.recTrackColor).performClick();
        ShadowActivity.IntentForResult color = shadowOf(tour).getNextStartedActivityForResult();
        // Request code 710 is the colour picker, which returns the chosen colour in the Color
        // extra.
        assertEquals(710, color.requestCode);
        shadowOf(tour).receiveResult(color.intent, Activity.RESULT_OK, new Intent().putExtra("Color", 0xff112233));
        assertEquals(0xff112233, prefs().getInt("GE_TOUR_TRACK_LINE_COLOR", 0));

        tour.findViewById(R.id.recMovingIcon).performClick();
        // Item index 2 of the moving-icon list is the bicycle choice checked below.
        clickItem(2);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("單車", prefs().getString("GE_TOUR_MOVING_ICON", ""));
        assertEquals("單車", text(R.id.txtMovingIcon));

        tour.findViewById(R.id.valShowPictureInfo).performClick();
        // One click turns on the KMZ picture info setting from its default of false.
        assertTrue(prefs().getBoolean("KMZ_PICTURE_SHOW_INFO", false));

        tour.findViewById(R.id.recMyName).performClick();
        type("阿山");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("阿山", prefs().getString("I_AM_HERE_MY_NAME", ""));
    }

    @Test
    public void presetsAndResetLeaveOtherSettingsAlone() {
        // the picture viewer's own "show picture info" is another setting than the KMZ one
        prefs().edit().putBoolean("PICTURE_INFO_IS_SHOW", true).commit();
        shadowOf(tour).clickMenuItem(R.id.setting);
        // This preset sets the chart and ring start times to 0, sets the marker tip to its none
        // value and turns off chart elevation.
        clickItem(1);   // 只要 巡航(無照片)
        assertEquals(0, prefs().getInt("GE_TOUR_CHART_START_TIMES", -1));
        assertEquals(0, prefs().getInt("GE_TOUR_RING_START_TIMES", -1));
        assertEquals("無", prefs().getString("GE_TOUR_MARKER_TIP", ""));
        assertFalse(prefs().getBoolean("GE_TOUR_USE_CHART_ELE", true));
        assertTrue(prefs().getBoolean("PICTURE_INFO_IS_SHOW", false));

        shadowOf(tour).clickMenuItem(R.id.setting);
        // The positive button restores the defaults of 4 and 10 seconds with chart elevation on
        // and refreshes the labels.
        clickButton(DialogInterface.BUTTON_POSITIVE);   // 初始化
        assertEquals(4, prefs().getInt("GE_TOUR_CHART_START_TIMES", -1));
        assertEquals(10, prefs().getInt("GE_TOUR_RING_START_TIMES", -1));
        assertTrue(prefs().getBoolean("GE_TOUR_USE_CHART_ELE", false));
        assertEquals("4秒", text(R.id.txtChartStartTimes));
        // Neither the preset nor the reset touches the picture viewer's own info setting.
        assertTrue(prefs().getBoolean("PICTURE_INFO_IS_SHOW", false));
    }
}
