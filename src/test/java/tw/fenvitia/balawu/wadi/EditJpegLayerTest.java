/*
 * Tests the picture-layer editor against a real .layer file. That file is key=value text with LAT
 * and LON ranges written "min-max", an ALPHA, a picture PATH and a URL, and it is named after the
 * layer. aLayer writes the file and its picture before each test, open starts the editor on it,
 * and edit changes a text field through the dialog that field opens. The tests then read the form,
 * the intents the editor starts and the files left on disk after a save.
 */
package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import tw.fenvitia.balawu.TestKit;

public class EditJpegLayerTest extends TestKit {
    File dir, layer, picture;

    @Before
    public void aLayer() throws Exception {
        // The layer folder is the parent of the path wadi gives for "jpegLayer/x". The picture
        // goes in its pic subfolder.
        dir = wadi("jpegLayer/x").getParentFile();
        picture = write(new File(dir, "pic/b.jpg"), "jpg");
        // PATH holds the picture's path, so the expected strings below splice picture in rather
        // than a literal path.
        layer = write(new File(dir, "b.layer"), "LAT=23.500000-23.600000\nLON=121.000000-121.100000\nALPHA=128\nPATH="
                + picture + "\nURL=https://tiles.example/b.jpg\n");
    }

    /** As JpegLayer's long-press "修改 設定內容" starts it. */
    EditJpegLayer open() {
        return start(EditJpegLayer.class, "CALL_FROM", "JPEG_LAYER", "ACTION", "UPDATE", "FILE_PATH", layer.getPath());
    }

    static String field(EditJpegLayer e, int id) {
        return ((TextView) e.findViewById(id)).getText().toString();
    }

    /**
     * A click opens the field's dialog, the text is typed there, and the positive button applies
     * it. Going through the dialog also runs the field's checks, such as the latitude limit.
     */
    static void edit(EditJpegLayer e, int id, String text) {
        e.findViewById(id).performClick();
        type(text);
        clickButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void loadsTheLayerFile() {
        EditJpegLayer e = open();
        // The layer name is the file name without ".layer". Each bound is split out of its
        // "min-max" range and shown with six decimals.
        assertEquals("b|23.500000|23.600000|121.000000|121.100000|128|" + picture + "|https://tiles.example/b.jpg",
                String.join("|", field(e, R.id.txtLayerName), field(e, R.id.txtMinLat), field(e, R.id.txtMaxLat),
                        field(e, R.id.txtMinLon), field(e, R.id.txtMaxLon), field(e, R.id.txtAlpha),
                        field(e, R.id.txtPath), field(e, R.id.txtUrl)));
    }

    /** Text fields go through a dialog (latitudes held to ±90), alpha through the seek bar. */
    @Test
    public void editsFieldsAndAlpha() {
        EditJpegLayer e = open();
        edit(e, R.id.txtUrl, "https://tiles.example/new.jpg");
        // 95 is above the latitude limit and comes back as 90.000000.
        edit(e, R.id.txtMaxLat, "95");
        e.findViewById(R.id.txtAlpha).performClick();
        // One press of the add button in the alpha dialog raises 128 to 129, and the positive
        // button applies it.
        latestDialog().findViewById(R.id.btnAdd).performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://tiles.example/new.jpg|90.000000|129", String.join("|", field(e, R.id.txtUrl),
                field(e, R.id.txtMaxLat), field(e, R.id.txtAlpha)));
    }

    @Test
    public void picksAPicture() throws Exception {
        File other = write(new File(ROOT, "DCIM/c.jpg"), "jpg");
        EditJpegLayer e = open();
        shadowOf(e).clickMenuItem(R.id.btnChoosePicture);
        ShadowActivity.IntentForResult it = shadowOf(e).getNextStartedActivityForResult();
        assertEquals(280, it.requestCode);
        assertEquals(Intent.ACTION_PICK, it.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it.intent.getData());
        // The result is delivered for the intent started above, so it arrives under request code
        // 280. The picked file's path replaces the one in the path field.
        shadowOf(e).receiveResult(it.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
        assertEquals(other.getPath(), field(e, R.id.txtPath));
    }

    @Test
    public void viewsThePictureInPictureViewer() {
        EditJpegLayer e = open();
        e.findViewById(R.id.imgPicture).performClick();
        Intent it = next(e);
        assertEquals(PictureViewer.class.getName(), it.getComponent().getClassName());
        // The viewer gets the picture path, the layer name and the lower bounds, 23.5 and 121.0,
        // not the upper ones.
        assertEquals(picture.getPath() + "|b|23.500000|121.000000", String.join("|", it.getStringExtra("FILE_PATH"),
                it.getStringExtra("NAME"), it.getStringExtra("LAT"), it.getStringExtra("LON")));
    }

    @Test
    public void removesAndRestoresThePicture() {
        EditJpegLayer e = open();
        e.findViewById(R.id.btnDeletePicture).performClick();
        assertEquals("", field(e, R.id.txtPath));
        // With the path cleared, tapping the picture starts the picker instead of the viewer.
        e.findViewById(R.id.imgPicture).performClick();
        assertEquals(Intent.ACTION_PICK, next(e).getAction());
        e.findViewById(R.id.btnUndo).performClick();
        // Undo brings back the path the layer file held.
        assertEquals(picture.getPath(), field(e, R.id.txtPath));
    }

    /** Southern bounds ("-min--max") and a URL with a query string load as written. */
    @Test
    public void loadsSouthernBoundsAndUrlQuery() throws Exception {
        // Only the fields this case needs are written. In "-33.900000--33.800000" the dash after
        // the first number separates the bounds and the next dash is the sign, so both bounds come
        // out negative.
        write(layer, "LAT=-33.900000--33.800000\nLON=151.100000-151.200000\nURL=https://tiles.example/b.jpg?x=1&y=2\n");
        EditJpegLayer e = open();
        assertEquals("-33.900000|-33.800000|https://tiles.example/b.jpg?x=1&y=2", String.join("|",
                field(e, R.id.txtMinLat), field(e, R.id.txtMaxLat), field(e, R.id.txtUrl)));
    }

    /** Renaming onto another layer's name is refused and leaves both files. */
    @Test
    public void refusesRenameOntoAnotherLayer() throws Exception {
        File other = write(new File(dir, "c.layer"), "LAT=1-2\n");
        EditJpegLayer e = open();
        edit(e, R.id.txtLayerName, "c");
        e.doSave(null);
        // c.layer was written just above, and the refused save leaves its content unchanged.
        assertEquals("LAT=1-2\n", Files.readString(other.toPath()));
        assertTrue(layer.exists());
    }

    /** Saving under a new name writes that .layer file and removes the old one. */
    @Test
    public void savesTheLayerFile() throws Exception {
        EditJpegLayer e = open();
        edit(e, R.id.txtLayerName, "雪山");
        // 120.5 is written back as 120.500000, the same six-decimal form the other bounds keep in
        // the saved file.
        edit(e, R.id.txtMinLon, "120.5");
        e.doSave(null);
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        assertEquals("UPDATE", shadowOf(e).getResultIntent().getStringExtra("ACTION"));
        // The rename leaves 雪山.layer in place of b.layer, with the other lines unchanged and in
        // the same key order.
        assertFalse(layer.exists());
        assertEquals("LAT=23.500000-23.600000\nLON=120.500000-121.100000\nALPHA=128\nPATH=" + picture
                + "\nURL=https://tiles.example/b.jpg\n", Files.readString(new File(dir, "雪山.layer").toPath()));
    }

    /**
     * Save rules: a new layer may not take an existing name; alpha must be 0..255; the picture's
     * folder must exist (a missing picture in an existing folder only warns).
     */
    @Test
    public void saveRules() throws Exception {
        // INSERT with an empty FILE_PATH starts a blank form, so each rule below is tried one step
        // at a time.
        EditJpegLayer e = start(EditJpegLayer.class, "CALL_FROM", "JPEG_LAYER", "ACTION", "INSERT", "FILE_PATH", "");
        edit(e, R.id.txtLayerName, "b");
        // Setting all four bounds to 24 fills in the form, so this first refusal turns on the name
        // "b", which b.layer already holds.
        for (int id : new int[]{R.id.txtMinLat, R.id.txtMaxLat, R.id.txtMinLon, R.id.txtMaxLon}) edit(e, id, "24");
        e.doSave(null);
        assertFalse(e.isFinishing());
        edit(e, R.id.txtLayerName, "c");
        ((EditText) e.findViewById(R.id.txtAlpha)).setText("300");
        e.doSave(null);
        assertFalse(e.isFinishing());
        ((EditText) e.findViewById(R.id.txtAlpha)).setText("255");
        ((EditText) e.findViewById(R.id.txtPath)).setText(new File(ROOT, "none/c.jpg").getPath());
        e.doSave(null);
        assertFalse(new File(dir, "c.layer").exists());
        ((EditText) e.findViewById(R.id.txtPath)).setText(new File(dir, "pic/c.jpg").getPath());
        e.doSave(null);
        assertTrue(e.isFinishing());
        assertTrue(Files.readString(new File(dir, "c.layer").toPath()).contains("ALPHA=255\n"));
    }
}
