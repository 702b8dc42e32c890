/*
 * Robolectric tests of the file layer screen. setUp puts one GPX in wadi/layer, one KML in
 * wadi/layer/hide and a text file next to the GPX, then starts the activity. Each test drives a
 * tap, a row's long-press menu, an options menu entry or a chooser result, and checks both the
 * files on disk and the list rows. The helpers read one row as "name shown" or "name hidden", pick
 * an entry from a row's long-press menu, and take the next intent started for a result after
 * checking its request code.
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
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import tw.fenvitia.balawu.TestKit;
import tw.fenvitia.balawu.toolbox.ColorChooser;
import tw.fenvitia.balawu.toolbox.FileLayerColor;
import tw.fenvitia.balawu.toolbox.SeekBarChooser;

/** GPX file layers of the map (wadi/layer, hidden ones in wadi/layer/hide); the map starts it with no extras. */
public class FileLayerTest extends TestKit {
    /**
     * shown is wadi/layer/a.gpx and hidden is wadi/layer/hide/b.kml; tests check whether these
     * files exist to see whether a layer moved between the two folders.
     */
    File shown, hidden;
    FileLayer layer;

    @Before
    public void setUp() throws Exception {
        shown = writeGpx(wadi("layer/a.gpx"), "a", new double[]{23.50, 121.00, 1000}, new double[]{23.51, 121.00, 1200});
        hidden = write(wadi("layer/hide/b.kml"), "<kml/>");
        // A non-layer file in the layer folder; listsShownAndHiddenLayers expects two rows, so it
        // stays out of the list.
        write(wadi("layer/notes.txt"), "x");
        // The files are written before the screen starts, so the list the tests inspect already
        // holds them.
        layer = start(FileLayer.class);
    }

    /**
     * Casts the adapter item to the map its row is built from; an image of sym_circle reads as
     * hidden and any other icon as shown, giving e.g. "a.gpx shown".
     */
    @SuppressWarnings("unchecked")
    private String row(int i) {
        Map<String, Object> m = (Map<String, Object>) layer.lv.getAdapter().getItem(i);
        return m.get("name") + (((Integer) m.get("image")) == R.drawable.sym_circle ? " hidden" : " shown");
    }

    /**
     * Calls the long-click listener directly with a null view and the row as both position and id,
     * then chooses entry which from the menu that opens.
     */
    private void longPress(int row, int which) {
        layer.lv.getOnItemLongClickListener().onItemLongClick(layer.lv, null, row, row);
        clickItem(which);
    }

    /**
     * Fails at once if the next activity started for a result carries a different request code.
     */
    private ShadowActivity.IntentForResult nextForResult(int requestCode) {
        ShadowActivity.IntentForResult it = shadowOf(layer).getNextStartedActivityForResult();
        assertEquals(requestCode, it.requestCode);
        return it;
    }

    @Test
    public void listsShownAndHiddenLayers() {
        assertEquals(2, layer.lv.getAdapter().getCount());
        assertEquals("a.gpx shown", row(0));
        assertEquals("b.kml hidden", row(1));
    }

    @Test
    public void tapShowsOrHidesOne() {
        // A tap on a shown row moves a.gpx into layer/hide and the row turns to hidden; long-press
        // entry 0 on that row moves the file back.
        layer.lv.performItemClick(null, 0, 0);
        assertTrue(wadi("layer/hide/a.gpx").exists());
        assertFalse(shown.exists());
        assertEquals("a.gpx hidden", row(0));
        longPress(0, 0);    // 顯示 檔案圖層
        assertTrue(shown.exists());
    }

    @Test
    public void hidesOrShowsAll() {
        // Options entry batchSelect: item 0 hides every layer, item 1 shows every layer; b.kml,
        // already hidden, stays hidden after the first and returns to wadi/layer after the second.
        shadowOf(layer).clickMenuItem(R.id.batchSelect);
        clickItem(0);
        assertTrue(wadi("layer/hide/a.gpx").exists());
        assertEquals("b.kml hidden", row(1));
        shadowOf(layer).clickMenuItem(R.id.batchSelect);
        clickItem(1);
        assertTrue(shown.exists() && wadi("layer/b.kml").exists());
        assertEquals("a.gpx shown", row(0));
    }

    @Test
    public void setsOneFilesLineColor() {
        // Long-press entry 1 opens ColorChooser under request code 771; the returned Color extra
        // is stored per file name through FileLayerColor and also tints that row's file name text.
        longPress(0, 1);
        ShadowActivity.IntentForResult it = nextForResult(771);
        assertEquals(ColorChooser.class.getName(), it.intent.getComponent().getClassName());
        shadowOf(layer).receiveResult(it.intent, Activity.RESULT_OK, new Intent().putExtra("Color", 0xff336699));
        assertEquals(0xff336699, new FileLayerColor(app()).getFileLineColor("a.gpx"));
        TextView name = layer.lv.getAdapter().getView(0, null, layer.lv).findViewById(R.id.txtFileName);
        assertEquals(0xff336699, name.getCurrentTextColor());
    }

    @Test
    public void renamesCopiesAndDeletesAFile() {
        // Entry 2 renames through a text dialog; afterwards the rows read b.kml then c.gpx, so the
        // copy (entry 3) targets row 1 and the delete (entry 4) targets row 0, the hidden b.kml.
        longPress(0, 2);
        type("c.gpx");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        File renamed = wadi("layer/c.gpx");
        assertTrue(renamed.exists() && !shown.exists());

        longPress(1, 3);    // rows: b.kml, c.gpx
        clickButton(DialogInterface.BUTTON_POSITIVE);   // proposed name c-1.gpx
        assertTrue(wadi("layer/c-1.gpx").exists());
        // The copy adds a third row; the delete below brings the count back to two.
        assertEquals(3, layer.lv.getAdapter().getCount());

        longPress(0, 4);
        clickButton(DialogInterface.BUTTON_NEGATIVE);   // 確定刪除
        assertFalse(hidden.exists());
        assertEquals(2, layer.lv.getAdapter().getCount());
    }

    @Test
    public void opensChartAndSummaryOfALayer() {
        // Entries 5 and 6 open the chart and the summary of the shown file, both given its full
        // path; the summary also gets GPX_FROM "FILE".
        longPress(0, 5);
        Intent chart = next(layer);
        assertEquals(GpxStaticChart.class.getName(), chart.getComponent().getClassName());
        assertEquals(shown.getPath(), chart.getStringExtra("REF_GPX_PATH"));
        longPress(0, 6);
        Intent summary = next(layer);
        assertEquals(GpxSummary.class.getName(), summary.getComponent().getClassName());
        assertEquals("FILE", summary.getStringExtra("GPX_FROM"));
        assertEquals(shown.getPath(), summary.getStringExtra("REF_GPX_PATH"));
    }

    @Test
    public void importsAGpxIntoTheLayerFolder() throws Exception {
        // A GPX outside the layer folder; importing copies it, so the source file stays where it
        // was.
        File outside = writeGpx(wadi("trip.gpx"), "trip", new double[]{23.5, 121.0, 1000});
        shadowOf(layer).clickMenuItem(R.id.importLayerFile);
        ShadowActivity.IntentForResult it = nextForResult(270);
        // The file picker starts at the wadi folder itself, passed with a trailing separator.
        assertEquals(wadi("x").getParent() + File.separator, it.intent.getStringExtra("START_PATH"));
        shadowOf(layer).receiveResult(it.intent, Activity.RESULT_OK, new Intent().putExtra("SELECT_FILE", outside.getPath()));
        assertTrue(wadi("layer/trip.gpx").exists() && outside.exists());
        assertEquals(3, layer.lv.getAdapter().getCount());

        shadowOf(layer).clickMenuItem(R.id.importLayerFile);
        it = nextForResult(270);
        // Choosing b.kml from the hide folder, whose name already belongs to a layer, ends in this
        // toast.
        shadowOf(layer).receiveResult(it.intent, Activity.RESULT_OK, new Intent().putExtra("SELECT_FILE", hidden.getPath()));
        assertEquals("不可複製已存在檔案圖層的檔案", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void layerSettingsAreStored() throws Exception {
        // The settings menu is reopened for each choice. Items 0, 1 and 6 switch on the booleans
        // checked below, item 5 opens a SeekBarChooser for line width, item 7 a ColorChooser under
        // request 770 for the common line color, item 8 assigns per-file colors, and item 9 opens
        // a folder picker under request 286.
        shadowOf(layer).clickMenuItem(R.id.setting);
        clickItem(0);
        assertTrue(prefs().getBoolean("USE_FILE_LAYER", false));
        shadowOf(layer).clickMenuItem(R.id.setting);
        clickItem(1);
        assertTrue(prefs().getBoolean("SHOW_FILE_LAYER_MARKER", false));
        shadowOf(layer).clickMenuItem(R.id.setting);
        clickItem(6);
        assertTrue(prefs().getBoolean("FILE_LAYER_MUTI_LINE_COLOR", false));

        shadowOf(layer).clickMenuItem(R.id.setting);
        clickItem(5);
        SeekBarChooser width = (SeekBarChooser) latestDialog();
        // One increment followed by the positive button stores a width of 13.
        width.increment();
        width.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(13, prefs().getInt("FILE_LAYER_LINE_WIDTH", 0));

        shadowOf(layer).clickMenuItem(R.id.setting);
        clickItem(7);
        ShadowActivity.IntentForResult color = nextForResult(770);
        shadowOf(layer).receiveResult(color.intent, Activity.RESULT_OK, new Intent().putExtra("Color", 0xff00ff00));
        assertEquals(0xff00ff00, prefs().getInt("FILE_LAYER_LINE_COLOR", 0));

        shadowOf(layer).clickMenuItem(R.id.setting);
        clickItem(8);
        clickButton(DialogInterface.BUTTON_POSITIVE);   // 自動設定個別顏色
        FileLayerColor colors = new FileLayerColor(app());
        // After the automatic assignment a.gpx holds a color index of zero or more, while b.kml
        // stays at -1.
        assertTrue(colors.getFileLineColorIndex("a.gpx") >= 0);
        assertEquals(-1, colors.getFileLineColorIndex("b.kml"));

        File other = wadi("other/d.gpx");
        write(other, "<gpx/>");
        shadowOf(layer).clickMenuItem(R.id.setting);
        clickItem(9);
        ShadowActivity.IntentForResult folder = nextForResult(286);
        assertEquals(286, folder.intent.getIntExtra("REQUEST_CODE", 0));
        // The picker returns a folder path in SELECT_FILE; once it is stored as FILE_LAYER_PATH
        // the list reloads from that folder, whose only file d.gpx appears shown in row 0.
        shadowOf(layer).receiveResult(folder.intent, Activity.RESULT_OK, new Intent().putExtra("SELECT_FILE", other.getParent()));
        assertEquals(other.getParent(), prefs().getString("FILE_LAYER_PATH", ""));
        assertEquals("d.gpx shown", row(0));
    }
}
