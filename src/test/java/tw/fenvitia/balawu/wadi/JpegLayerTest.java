/*
 * Covers the list of JPEG layer files in a working folder, where a .layer file at the top level is
 * shown and one in the hide subfolder is hidden. setUp writes one of each plus a non-layer file.
 * rows turns the list into names, with a "-" in front of hidden ones. The tests show and hide
 * layers, create and edit through the editor screen, rename, copy and delete, start a download,
 * and change the layer folder in settings.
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

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tw.fenvitia.balawu.TestKit;

public class JpegLayerTest extends TestKit {
    /**
     * Text of a layer file: latitude and longitude bounds, an alpha, an image path put in with
     * format, and an empty URL line.
     */
    static final String LAYER = "LAT=23.500000-23.600000\nLON=121.000000-121.100000\nALPHA=128\nPATH=%s\nURL=\n";
    /**
     * The folder holding the layer files; wadi("jpegLayer/x") is only used for its parent.
     */
    File dir;

    @Before
    public void twoLayers() throws Exception {
        // b.layer is shown, hide/a.layer is hidden, and note.txt must not appear because it is not
        // a .layer file.
        dir = wadi("jpegLayer/x").getParentFile();
        write(new File(dir, "b.layer"), String.format(LAYER, new File(dir, "pic/b.jpg")));
        write(new File(dir, "hide/a.layer"), String.format(LAYER, new File(dir, "pic/a.jpg")));
        write(new File(dir, "note.txt"), "not a layer");
    }

    static ListView lv(JpegLayer a) {
        // Idles first so that the list reflects any reload still on the main looper before it is
        // read.
        idle();
        return a.findViewById(R.id.lv);
    }

    /** Names, hidden ones marked "-". */
    static List<String> rows(JpegLayer a) {
        List<String> n = new ArrayList<>();
        for (int i = 0; i < lv(a).getCount(); i++) {
            Map<?, ?> m = (Map<?, ?>) lv(a).getAdapter().getItem(i);
            // A hidden layer is drawn with the sym_circle image; that is what the "-" marks.
            n.add((m.get("image").equals(R.drawable.sym_circle) ? "-" : "") + m.get("name"));
        }
        return n;
    }

    static void longPress(JpegLayer a, int i) {
        // The row is passed as both position and id, with no view, to open that row's action list.
        lv(a).getOnItemLongClickListener().onItemLongClick(lv(a), null, i, i);
    }

    @Test
    public void listsShownAndHiddenLayers() {
        // Hidden and shown layers share one list in name order, so a.layer comes first.
        assertEquals(List.of("-a.layer", "b.layer"), rows(start(JpegLayer.class)));
    }

    @Test
    public void showsOrHidesOneOrAll() {
        JpegLayer a = start(JpegLayer.class);
        // Tapping the hidden a.layer shows it.
        lv(a).performItemClick(null, 0, 0);
        assertEquals(List.of("a.layer", "b.layer"), rows(a));
        shadowOf(a).clickMenuItem(R.id.batchSelect);
        // Batch item 0 hides every layer, which moves each file into hide.
        clickItem(0);
        assertEquals(List.of("-a.layer", "-b.layer"), rows(a));
        assertTrue(new File(dir, "hide/b.layer").exists());
        shadowOf(a).clickMenuItem(R.id.batchSelect);
        // Batch item 1 shows every layer again.
        clickItem(1);
        assertEquals(List.of("a.layer", "b.layer"), rows(a));
    }

    /** Runs the EditJpegLayer the list started, renaming the layer, and hands its result back. */
    static void throughEditor(JpegLayer a, String newName) {
        ShadowActivity.IntentForResult it = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(218, it.requestCode);
        assertEquals("JPEG_LAYER", it.intent.getStringExtra("CALL_FROM"));
        // Builds the editor from the very intent the list sent, so it sees the same extras.
        EditJpegLayer e = Robolectric.buildActivity(EditJpegLayer.class, it.intent).setup().get();
        e.findViewById(R.id.txtLayerName).performClick();
        type(newName);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // Each bound field opens its own input dialog. Both latitudes become 24 and both
        // longitudes 121.
        for (int id : new int[]{R.id.txtMinLat, R.id.txtMaxLat, R.id.txtMinLon, R.id.txtMaxLon}) {
            e.findViewById(id).performClick();
            type(id == R.id.txtMinLat || id == R.id.txtMaxLat ? "24" : "121");
            clickButton(DialogInterface.BUTTON_POSITIVE);
        }
        // doSave sets the editor's result, which is then handed back to the list as if the editor
        // had finished.
        e.doSave(null);
        shadowOf(a).receiveResult(it.intent, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
    }

    @Test
    public void createsAndEditsThroughEditJpegLayer() throws Exception {
        JpegLayer a = start(JpegLayer.class);
        shadowOf(a).clickMenuItem(R.id.createLayerFile);
        throughEditor(a, "雪山");
        assertEquals(List.of("-a.layer", "b.layer", "雪山.layer"), rows(a));
        // A new layer gets a default image path in the pic subfolder, named after the layer.
        assertTrue(Files.readString(new File(dir, "雪山.layer").toPath()).contains("PATH=" + new File(dir, "pic/雪山.jpg")));
        // Row 1 is b.layer; action 0 opens it in the editor.
        longPress(a, 1);
        clickItem(0);
        throughEditor(a, "玉山");
        assertEquals(List.of("-a.layer", "玉山.layer", "雪山.layer"), rows(a));
        // After the rename to 玉山, the file keeps b's image path; the trailing newline shows the
        // path ends there.
        assertTrue(Files.readString(new File(dir, "玉山.layer").toPath()).contains("PATH=" + new File(dir, "pic/b.jpg") + "\n"));
    }

    @Test
    public void downloadsFromAUrlWithAQuery() throws Exception {
        // A second URL line is appended after the template's empty one. The query with & must
        // reach the service intact.
        write(new File(dir, "b.layer"), String.format(LAYER, new File(dir, "pic/b.jpg")) + "URL=https://tiles.example/b.jpg?x=1&y=2\n");
        JpegLayer a = start(JpegLayer.class);
        longPress(a, 1);
        // Action 5 starts the download service rather than an activity.
        clickItem(5);
        assertEquals("https://tiles.example/b.jpg?x=1&y=2", shadowOf(app()).getNextStartedService().getStringExtra("DOWNLOAD_URI"));
    }

    @Test
    public void renamesCopiesAndDeletes() {
        JpegLayer a = start(JpegLayer.class);
        longPress(a, 1);
        // Action 2 renames b.layer to the typed name c.layer.
        clickItem(2);
        type("c.layer");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        longPress(a, 1);
        // Action 3 copies c.layer; the copy is named c-1.layer.
        clickItem(3);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("-a.layer", "c-1.layer", "c.layer"), rows(a));
        longPress(a, 0);
        // Action 4 on the hidden a.layer; after the negative button its file is gone from hide.
        clickItem(4);
        clickButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("c-1.layer", "c.layer"), rows(a));
        assertFalse(new File(dir, "hide/a.layer").exists());
    }

    @Test
    public void settingsUseLayersAndChooseTheFolder() throws Exception {
        File other = new File(ROOT, "layers");
        write(new File(other, "z.layer"), String.format(LAYER, "z.jpg"));
        JpegLayer a = start(JpegLayer.class);
        shadowOf(a).clickMenuItem(R.id.setting);
        // Setting item 0 turns on USE_JPEG_LAYER.
        clickItem(0);
        assertTrue(prefs().getBoolean("USE_JPEG_LAYER", false));
        shadowOf(a).clickMenuItem(R.id.setting);
        clickItem(1);
        ShadowActivity.IntentForResult it = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(288, it.requestCode);
        assertEquals(".layer", it.intent.getStringExtra("FILE_FILTER"));
        // The folder chooser opens at the current layer folder with the .layer filter, under
        // request 288.
        assertEquals(dir.getPath(), it.intent.getStringExtra("START_PATH"));
        shadowOf(a).receiveResult(it.intent, Activity.RESULT_OK,
                new Intent().putExtra("SELECT_FILE", new File(other, "z.layer").getPath()));
        // Picking a file stores its parent folder as the layer folder, and the list reloads from
        // there.
        assertEquals(other.getPath(), prefs().getString("JPEG_LAYER_PATH", ""));
        assertEquals(List.of("z.layer"), rows(a));
    }

    /** 選取目錄 in the chooser the setting opens takes a folder that has no .layer file yet. */
    @Test
    public void settingsTakeAFolderThroughTheChooser() {
        File photos = new File(dir, "photos");
        photos.mkdirs();
        JpegLayer a = start(JpegLayer.class);
        shadowOf(a).clickMenuItem(R.id.setting);
        clickItem(1);
        ShadowActivity.IntentForResult it = shadowOf(a).getNextStartedActivityForResult();
        // Uses a real chooser on the request's intent instead of faking its result.
        FileChooser f = Robolectric.buildActivity(FileChooser.class, it.intent).setup().get();
        FileChooserTest.tap(f, "photos");
        // selectOK returns the folder that was tapped, although it holds no .layer file.
        shadowOf(f).clickMenuItem(R.id.selectOK);
        shadowOf(a).receiveResult(it.intent, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
        assertEquals(photos.getPath(), prefs().getString("JPEG_LAYER_PATH", ""));
    }
}
