/*
 * Drives the settings screen through its real views, dialogs, menus and activity results, and
 * checks what lands in the shared preferences and on screen. Most tests seed preferences before
 * open(), so the screen reads them while it is created. The tests then act through the TestKit
 * helpers, and idle() runs pending main-thread work after each click. Screens started for a result
 * are caught with nextForResult and answered with receiveResult, which feeds a chosen file, a
 * colour or nothing back into the activity. Check-list and marker rows are added through the
 * activity's own wadiDBHelper, so its dialogs read those same rows.
 */
package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import tw.fenvitia.balawu.TestKit;
import tw.fenvitia.balawu.toolbox.ColorChooser;
import tw.fenvitia.balawu.toolbox.SeekBarChooser;

public class SetupActivityTest extends TestKit {

    /** Opened as Dashboard and the map screen open it: an Intent without extras. */
    private static SetupActivity open() {
        return start(SetupActivity.class);
    }

    /**
     * Clicks a view of the screen and then runs pending main-thread work, so that dialogs,
     * preference writes and started activities exist before the next assertion.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * Fills the latest edit dialog and confirms it with its positive button, the path by which
     * every text setting is stored.
     */
    private static void typeAndOk(String text) {
        type(text);
        clickButton(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Runs queued work first, so that an activity started from a click handler or a menu item is
     * already recorded on the shadow before it is read.
     */
    private static ShadowActivity.IntentForResult nextForResult(Activity a) {
        idle();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The keys are seeded with old forms and out-of-range values before the screen opens, so every
     * assertion checks what the screen rewrites while it opens.
     */
    @Test
    public void openMigratesOldKeysAndShowsSettings() {
        prefs().edit().putBoolean("MARK_SEQ", true).putString("MARKER_STYLE", "氣球和名稱")
                .putString("I_AM_HERE_MY_NAME", "阿明").putInt("INTEVAL_SECONDS", 90).commit();
        SetupActivity s = open();
        // The old boolean MARK_SEQ is expected to become a MARKER_SEQ_TYP string and to be
        // removed, not kept beside the new key.
        assertEquals("序號", prefs().getString("MARKER_SEQ_TYP", ""));
        assertTrue(!prefs().contains("MARK_SEQ"));
        // A combined marker-style value is expected to be cut back to its first part when the
        // screen opens.
        assertEquals("氣球", prefs().getString("MARKER_STYLE", ""));
        assertEquals("阿明", text(s, R.id.valMyName));
        // An interval of 90 is expected to come back as 60, both on the label and in the stored
        // preference, so the screen rewrites out-of-range values instead of only showing a
        // corrected number.
        assertEquals("60", text(s, R.id.txtIntervalTimes));
        assertEquals(60, prefs().getInt("INTEVAL_SECONDS", 0));
        assertEquals("序號", ((Spinner) s.findViewById(R.id.spMarkerSeqType)).getSelectedItem());
    }

    @Test
    public void checkBoxRadioAndSpinnerStoreAtOnce() {
        SetupActivity s = open();
        // A check box, a radio button and a spinner each write their preference on the change
        // itself, with no save step before the reads.
        click(s, R.id.valShowCompass);
        assertTrue(prefs().getBoolean("SHOW_COMPASS", false));
        ((RadioButton) s.findViewById(R.id.modeDashboard)).performClick();
        assertEquals("DASHBOARD", prefs().getString("START_MODE", ""));
        ((Spinner) s.findViewById(R.id.spDatum)).setSelection(1);
        idle();
        // The expected value is read from the same string array that fills the spinner, so
        // position 1 is compared by its text and not by an index.
        String[] datum = s.getResources().getStringArray(R.array.datumSystem);
        assertEquals(datum[1], prefs().getString("DATUM_SYSTEM", ""));
    }

    @Test
    public void seekBarSetsNumber() {
        SetupActivity s = open();
        // One press of the add button followed by OK is expected to store 6 and to show it on the
        // label. The seek-bar dialog is taken from latestDialog, so the click must open it first.
        click(s, R.id.recIntervalTimes);
        SeekBarChooser d = (SeekBarChooser) latestDialog();
        d.findViewById(R.id.btnAdd).performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(6, prefs().getInt("INTEVAL_SECONDS", 0));
        assertEquals("6", text(s, R.id.txtIntervalTimes));
        click(s, R.id.txtMapTextSize);
        d = (SeekBarChooser) latestDialog();
        d.findViewById(R.id.btnAdd).performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // The text size is a float preference, so one step is compared to 1.1 with a tolerance of
        // 0.001.
        assertEquals(1.1f, prefs().getFloat("DEFAULT_MAP_TEXT_SIZE", 0), 0.001f);
    }

    @Test
    public void textSettingsThroughEditDialog() {
        SetupActivity s = open();
        click(s, R.id.recGoogleSheetId);
        // A whole sheet address is typed, and only the identifier segment between the d path part
        // and the next slash is expected to be stored.
        typeAndOk("https://docs.google.com/spreadsheets/d/1AbC-x_9/edit#gid=0");
        assertEquals("1AbC-x_9", prefs().getString("GOOGLE_SHEET_ID", ""));
        click(s, R.id.txtInaturaMaxLat);
        // A latitude of 95 is expected to be stored as 90, the largest valid latitude.
        typeAndOk("95");
        assertEquals(90f, prefs().getFloat("INATURA_MAX_LAT", 0), 0);
        click(s, R.id.txtInaturaMinLon);
        typeAndOk("120.25");
        assertEquals(120.25f, prefs().getFloat("INATURA_MIN_LON", 0), 0);
        // The typed longitude is stored as a float and shown back with the same digits.
        assertEquals("120.25", text(s, R.id.txtInaturaMinLon));
    }

    @Test
    public void checkListGroupPicksValue() {
        // The stored chat id 111 matches no list row, so the later 222 can only come from the
        // picked row.
        prefs().edit().putString("TELEGRAM_CHAT_ID", "111").commit();
        SetupActivity s = open();
        // The list header is looked up or created under the setting's own key, and one detail row
        // carrying 222 is added, so that row is item 0 when the search dialog opens.
        int clh = s.wadiDBHelper.getOrNewCLHid("TELEGRAM_CHAT_ID", "群");
        s.wadiDBHelper.CLDInsert(clh, "", "家人", 1, 1, "222", "");
        click(s, R.id.searchTelegramChatId);
        // Picking item 0 stores that row's value and shows it on the label.
        clickItem(0);
        assertEquals("222", prefs().getString("TELEGRAM_CHAT_ID", ""));
        assertEquals("222", text(s, R.id.valTelegramChatID));
        click(s, R.id.searchTelegramChatId);
        // The positive button of the same dialog leaves the pick and opens the list editor for
        // result, with the header id as CLH_ID.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult edit = nextForResult(s);
        assertEquals(293, edit.requestCode);
        assertEquals(CheckListDetail.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(clh, edit.intent.getIntExtra("CLH_ID", 0));
    }

    @Test
    public void chooseFilesThroughFileChooser() throws IOException {
        // SINGLE is stored for FILE_CHOOSER before the screen opens, and the map path below is
        // expected to go through ChooseFile.
        prefs().edit().putString("FILE_CHOOSER", "SINGLE").commit();
        SetupActivity s = open();
        File map = write(new File(ROOT, "maps/north.map"), "x");
        click(s, R.id.recMapPath);
        // The chooser is started with the map file filter. Its reply carries SELECT_FILE, which
        // the screen stores and shows unchanged.
        ShadowActivity.IntentForResult r = nextForResult(s);
        assertEquals(260, r.requestCode);
        assertEquals(ChooseFile.class.getName(), r.intent.getComponent().getClassName());
        assertEquals("*.map", r.intent.getStringExtra("FILE_FILTER"));
        shadowOf(s).receiveResult(r.intent, Activity.RESULT_OK,
                new Intent().putExtra("SELECT_FILE", map.getPath()));
        assertEquals(map.getPath(), prefs().getString("MAP_PATH", ""));
        assertEquals(map.getPath(), text(s, R.id.valMapPath));

        File hgt = write(new File(ROOT, "dem/N23E120.hgt"), "x");
        click(s, R.id.recHillShadingPath);
        r = nextForResult(s);
        assertEquals(264, r.requestCode);
        shadowOf(s).receiveResult(r.intent, Activity.RESULT_OK,
                new Intent().putExtra("SELECT_FILE", hgt.getPath()));
        // For hill shading, the parent folder of the chosen height file is stored, not the file
        // itself.
        assertEquals(hgt.getParent(), prefs().getString("HILL_SHADING_PATH", ""));
    }

    @Test
    public void chooseColour() {
        SetupActivity s = open();
        click(s, R.id.recRefLineColor);
        ShadowActivity.IntentForResult r = nextForResult(s);
        assertEquals(710, r.requestCode);
        assertEquals(ColorChooser.class.getName(), r.intent.getComponent().getClassName());
        // The colour chooser receives the current line colour, which is the stored default here
        // because nothing was seeded.
        assertEquals(0xff0000ff, r.intent.getIntExtra("Color", 0));
        shadowOf(s).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("Color", 0xff00ff00));
        assertEquals(0xff00ff00, prefs().getInt("REF_LINE_COLOR", 0));
        // The chosen colour is stored and also painted as the sample view's background, read back
        // from its ColorDrawable.
        assertEquals(0xff00ff00, ((ColorDrawable) s.findViewById(R.id.txtRefLineColor).getBackground()).getColor());
    }

    @Test
    public void iNaturalistDateRange() {
        prefs().edit().putString("INATURA_BEG_DATE", "2023-03-09").commit();
        SetupActivity s = open();
        click(s, R.id.txtInaturaBegDay);
        DatePickerDialog d = (DatePickerDialog) latestDialog();
        // DatePicker months count from zero, so 2 is the third month of the seeded start date,
        // which shows the picker opens on the stored date.
        assertEquals(2, d.getDatePicker().getMonth());
        d.updateDate(2024, 0, 5);
        // Month 0 from updateDate is written as 01, because the stored form uses one-based months
        // padded to two digits.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2024-01-05", prefs().getString("INATURA_BEG_DATE", ""));
        assertEquals("2024-01-05", text(s, R.id.txtInaturaBegDay));
    }

    @Test
    public void clearReferenceTrackAndEndPoint() {
        prefs().edit().putString("REF_GPX_PATH", "/x/ref.gpx").putString("END_NAME", "山頂")
                .putFloat("END_LAT", 24.1f).putFloat("END_LON", 121.2f)
                .putBoolean("SHOW_CURRENT_END_MARKER", true).commit();
        SetupActivity s = open();
        click(s, R.id.recRefGPXpath);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // A default of null tells a key written as empty apart from a removed key, so the test
        // expects clearing to write an empty string.
        assertEquals("", prefs().getString("REF_GPX_PATH", null));
        click(s, R.id.recEndPoint);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", prefs().getString("END_NAME", null));
        // The defaults are set to values that differ from what clearing writes, so a passing read
        // shows that the zeros and false were stored.
        assertEquals(0f, prefs().getFloat("END_LAT", 1), 0);
        assertTrue(!prefs().getBoolean("SHOW_CURRENT_END_MARKER", true));
        assertTrue(!((CheckBox) s.findViewById(R.id.valShowEndMarker)).isChecked());
    }

    /** The settings ini round trip, through the screen's save and import. */
    @Test
    public void saveAndImportIni() {
        prefs().edit().putString("I_AM_HERE_MY_NAME", "阿明").putInt("TRACK_LINE_WIDTH", 7)
                .putFloat("DEFAULT_MAP_TEXT_SIZE", 1.5f).putBoolean("SHOW_COMPASS", true).commit();
        SetupActivity s = open();
        // Saving writes wadi/wadi.ini under the test root, and clearing the preferences afterwards
        // makes every later value come from that file alone.
        shadowOf(s).clickMenuItem(R.id.saveIni);
        File ini = new File(ROOT, "wadi/wadi.ini");
        assertTrue(ini.exists());
        prefs().edit().clear().commit();
        shadowOf(s).clickMenuItem(R.id.readIni);
        // Importing goes through a file chooser for result, and the screen applies the file named
        // by SELECT_FILE.
        ShadowActivity.IntentForResult r = nextForResult(s);
        assertEquals(268, r.requestCode);
        shadowOf(s).receiveResult(r.intent, Activity.RESULT_OK,
                new Intent().putExtra("SELECT_FILE", ini.getPath()));
        assertEquals("阿明", prefs().getString("I_AM_HERE_MY_NAME", ""));
        assertEquals(7, prefs().getInt("TRACK_LINE_WIDTH", 0));
        assertEquals(1.5f, prefs().getFloat("DEFAULT_MAP_TEXT_SIZE", 0), 0);
        assertTrue(prefs().getBoolean("SHOW_COMPASS", false));
        // The line-width label is expected to show the imported value, so the views are refreshed
        // after an import.
        assertEquals("7", text(s, R.id.txtTrackLineWidth));
    }

    @Test
    public void rebuildMarkerAndCheckListTables() {
        SetupActivity s = open();
        s.wadiDBHelper.MarkerInsert("山屋", 24.1, 121.2, 3000, "一般", "", "MARKER");
        s.wadiDBHelper.CLDInsert(s.wadiDBHelper.getOrNewCLHid("裝備", "件"), "", "頭燈", 1, 1, "", "");
        // The rebuild menu lists tables: item 0 empties the marker table, and item 2 empties both
        // check-list tables, detail and header, each after the positive confirmation.
        shadowOf(s).clickMenuItem(R.id.dbRebuild);
        clickItem(0);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, s.wadiDBHelper.getRecordCount("MARKER", ""));
        shadowOf(s).clickMenuItem(R.id.dbRebuild);
        clickItem(2);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, s.wadiDBHelper.getRecordCount("CLD", ""));
        assertEquals(0, s.wadiDBHelper.getRecordCount("CLH", ""));
    }

    @Test
    public void opensSystemSettings() {
        SetupActivity s = open();
        shadowOf(s).clickMenuItem(R.id.setupGps);
        // The GPS item starts the system location settings, and the app item starts the
        // application details page for this package.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next(s).getAction());
        shadowOf(s).clickMenuItem(R.id.setupApp);
        Intent app = next(s);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.getAction());
        assertEquals("package:" + s.getPackageName(), app.getDataString());
    }

    @Test
    public void downloadScreenAndReloadOnReturn() throws IOException {
        SetupActivity s = open();
        shadowOf(s).clickMenuItem(R.id.webDownload);
        ShadowActivity.IntentForResult r = nextForResult(s);
        assertEquals(870, r.requestCode);
        assertEquals(DownloadActivity.class.getName(), r.intent.getComponent().getClassName());
        // The map path is changed while the download screen is in front, so its return, even
        // cancelled with no data, must reload the settings for the new path to show.
        File map = write(new File(ROOT, "wadi/map/taiwan.map"), "x");
        prefs().edit().putString("MAP_PATH", map.getPath()).commit();
        shadowOf(s).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        assertEquals(map.getPath(), text(s, R.id.valMapPath));
    }

    @Test
    public void expandAndCollapseSections() {
        SetupActivity s = open();
        // Sections start collapsed. The expand menu opens every section, and a click on a title
        // toggles only its own section.
        assertEquals(View.GONE, s.findViewById(R.id.subMap).getVisibility());
        shadowOf(s).clickMenuItem(R.id.expand);
        assertEquals(View.VISIBLE, s.findViewById(R.id.subMap).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.subOthers).getVisibility());
        click(s, R.id.titleMap);
        assertEquals(View.GONE, s.findViewById(R.id.subMap).getVisibility());
        click(s, R.id.titleMap);
        assertEquals(View.VISIBLE, s.findViewById(R.id.subMap).getVisibility());
    }

    @Test
    public void homeReturnsOkAndLeavingSaves() {
        // setup() creates, starts and resumes the screen, so the later pause, stop and destroy run
        // the screen's leaving path.
        ActivityController<SetupActivity> c = controller(SetupActivity.class).setup();
        SetupActivity s = c.get();
        // The preferences are cleared after the screen has loaded its values, so whatever is found
        // after destroy was written back by the screen as it left.
        prefs().edit().clear().commit();
        shadowOf(s).clickMenuItem(android.R.id.home);
        // Home is expected to finish the screen with RESULT_OK.
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        c.pause().stop().destroy();
        // Both defaults are read back after destroy, so they come from the screen's in-memory
        // state.
        assertEquals(0xff0000ff, prefs().getInt("REF_LINE_COLOR", 0));
        assertEquals("MAP", prefs().getString("START_MODE", ""));
    }

    /** An imported ini can hold any rain index; one past the list is put back to the default. */
    @Test
    public void outOfRangeRainIndexIsRejected() {
        prefs().edit().putInt("MARKER_RAIN_TIMES", 9).commit();
        SetupActivity s = open();
        // A stored index of 9 is expected to be replaced by position 1, both in the spinner and in
        // the stored value.
        assertEquals(1, ((Spinner) s.findViewById(R.id.spRainTimes)).getSelectedItemPosition());
        assertEquals(1, prefs().getInt("MARKER_RAIN_TIMES", 0));
    }

    /** A render theme and hill-shading folder found elsewhere by MyParameter are kept. */
    @Test
    public void renderAndHillShadingFoundElsewhereAreKept() throws IOException {
        // The theme and height files are written only under the other app's folders before the
        // screen opens, so the screen can only learn these paths by searching while it opens.
        File theme = write(new File(ROOT, "oruxmaps/mapstyles/MOI_OSM.xml"), "x");
        File dem = write(new File(ROOT, "oruxmaps/dem/N23E120.hgt"), "x").getParentFile();
        SetupActivity s = open();
        assertEquals(theme.getPath(), prefs().getString("RENDER_PATH", ""));
        assertEquals(theme.getPath(), text(s, R.id.valRenderPath));
        assertEquals(dem.getPath(), prefs().getString("HILL_SHADING_PATH", ""));
    }
}
