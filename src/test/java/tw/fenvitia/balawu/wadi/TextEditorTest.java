/*
 * Checks the text editor opened on a note file that is written under the wadi folder before each
 * test. The editor loads files in the background: progressBar is null when no load is running, so
 * open() and reload() wait for that and for the expected content. Saving shows a dialog whose
 * message starts with the file-name label, which saved() waits for. The tests also cover edit
 * mode, search, the character set, the size settings and a limit on file size, reading the stored
 * preferences and the bytes on disk.
 */
package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import tw.fenvitia.balawu.TestKit;

public class TextEditorTest extends TestKit {
    /**
     * The search word starts at offset 4, right after the first line and its newline.
     */
    static final String TEXT = "第一行\n山屋在這裡\n第三行";
    File note;

    @Before
    public void aNote() throws Exception {
        note = write(wadi("note/日記.txt"), TEXT);
    }

    /** As tool.callTextEditor(path) starts it (FileChooser, BackupJob): it reads that file as it opens. */
    TextEditor open() throws Exception {
        TextEditor a = start(TextEditor.class, "FILE_PATH", note.getPath());
        // The content alone could already match while a load is still running, so the wait also
        // needs progressBar to be cleared.
        await(() -> content(a).equals(TEXT) && a.progressBar == null);
        return a;
    }

    static void click(TextEditor a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static String content(TextEditor a) {
        return ((EditText) a.findViewById(R.id.txtContent)).getText().toString();
    }

    static void reload(TextEditor a, String expected) throws Exception {
        click(a, R.id.btnReload);
        await(() -> content(a).equals(expected) && a.progressBar == null);
    }

    static void saved() throws Exception {
        // The save dialog appears only once writing is done, so the file can be read as soon as
        // this returns.
        await(() -> dialogMessage().startsWith("檔案名:"));
    }

    @Test
    public void opensTheChosenFileAndReloads() throws Exception {
        File other = write(wadi("note/other.txt"), "另一個");
        TextEditor a = open();
        assertEquals(note.getPath(), ((TextView) a.findViewById(R.id.txtName)).getText().toString());
        // The file is changed on disk after opening, so only a fresh read on reload can show the
        // new text.
        write(note, "改過");
        reload(a, "改過");
        click(a, R.id.btnOpenFile);
        ShadowActivity.IntentForResult it = shadowOf(a).getNextStartedActivityForResult();
        // The chooser starts at the current file. The picked file is loaded and its path kept in
        // TEXT_EDITOR_PATH.
        assertEquals(284, it.requestCode);
        assertEquals(note.getPath(), it.intent.getStringExtra("START_PATH"));
        shadowOf(a).receiveResult(it.intent, Activity.RESULT_OK, new Intent().putExtra("SELECT_FILE", other.getPath()));
        await(() -> content(a).equals("另一個"));
        assertEquals(other.getPath(), prefs().getString("TEXT_EDITOR_PATH", ""));
    }

    @Test
    public void togglesEditing() throws Exception {
        TextEditor a = open();
        // The text is read-only until edit mode is turned on, and a second click turns it off
        // again.
        assertFalse(a.findViewById(R.id.txtContent).isFocusable());
        click(a, R.id.btnEdit);
        assertTrue(a.findViewById(R.id.txtContent).isFocusable());
        click(a, R.id.btnEdit);
        assertFalse(a.findViewById(R.id.txtContent).isFocusable());
    }

    @Test
    public void savesTheEdits() throws Exception {
        TextEditor a = open();
        click(a, R.id.btnEdit);
        ((EditText) a.findViewById(R.id.txtContent)).setText("改過了\n第二行");
        click(a, R.id.btnSaveFile);
        saved();
        assertEquals("改過了\n第二行", new String(Files.readAllBytes(note.toPath()), "UTF-8"));
        // A completed save clears the unsaved-changes flag.
        assertFalse(a.isTextUpdated);
    }

    @Test
    public void savesAsAndStartsANewFile() throws Exception {
        TextEditor a = open();
        click(a, R.id.btnSaveAs);
        type("副本.txt");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        saved();
        // Save As writes the current text under the typed name, in the folder of the open file.
        assertEquals(TEXT, new String(Files.readAllBytes(wadi("note/副本.txt").toPath()), "UTF-8"));
        click(a, R.id.btnNewFile);
        type("新.txt");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // A new file starts empty, and its path becomes both the shown name and the remembered
        // editor path.
        assertEquals("", content(a));
        assertEquals(wadi("note/新.txt").getPath(), ((TextView) a.findViewById(R.id.txtName)).getText().toString());
        assertEquals(wadi("note/新.txt").getPath(), prefs().getString("TEXT_EDITOR_PATH", ""));
    }

    /** BIG5 chosen: the text is written as Big5 bytes and reads back the same. */
    @Test
    public void big5RoundTrip() throws Exception {
        TextEditor a = open();
        click(a, R.id.btnCharSet);
        // Item 1 of the character-set list is BIG5.
        clickItem(1);
        assertEquals("BIG5", prefs().getString("TEXT_EDITOR_CHAR_SET", ""));
        // The UTF-8 note read again as Big5 gives different text, which shows the file was
        // reloaded with the new character set.
        await(() -> !content(a).equals(TEXT) && a.progressBar == null);
        click(a, R.id.btnEdit);
        ((EditText) a.findViewById(R.id.txtContent)).setText("嘉明湖\n天使的眼淚");
        click(a, R.id.btnSaveFile);
        saved();
        // The bytes on disk must equal the Big5 encoding of the text, not its UTF-8 form.
        assertArrayEquals("嘉明湖\n天使的眼淚".getBytes(Charset.forName("Big5")), Files.readAllBytes(note.toPath()));
        reload(a, "嘉明湖\n天使的眼淚");
    }

    /** Another charset with unsaved edits asks first; 取消 keeps the edits. */
    @Test
    public void charSetChangeAsksBeforeDroppingEdits() throws Exception {
        TextEditor a = open();
        click(a, R.id.btnEdit);
        ((EditText) a.findViewById(R.id.txtContent)).setText("未存的字");
        click(a, R.id.btnCharSet);
        clickItem(1);
        assertEquals("確定要放棄目前已修改內容嗎?", dialogMessage());
        // The neutral button cancels, so the change of character set is dropped and the unsaved
        // text stays.
        clickButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("未存的字", content(a));
    }

    @Test
    public void findsTextInEditMode() throws Exception {
        TextEditor a = open();
        click(a, R.id.btnEdit);
        click(a, R.id.btnFindWord);
        type("山屋");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        EditText t = a.findViewById(R.id.txtContent);
        // The found word is selected, from offset 4 to 6 for this two-character word.
        assertEquals(TEXT.indexOf("山屋"), t.getSelectionStart());
        assertEquals(TEXT.indexOf("山屋") + 2, t.getSelectionEnd());
    }

    /** Text size and max KB are stored; a file over the max is not opened. */
    @Test
    public void textSizeAndMaxKb() throws Exception {
        TextEditor a = open();
        shadowOf(a).clickMenuItem(R.id.btnSetting);
        // Settings item 0 is the text size, which goes to 15 after one add. Item 1 is the largest
        // size in KB, which is set to its minimum of 64.
        clickItem(0);
        latestDialog().findViewById(R.id.btnAdd).performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(15, prefs().getInt("TEXT_EDITOR_TEXT_SIZE", 0));
        shadowOf(a).clickMenuItem(R.id.btnSetting);
        clickItem(1);
        latestDialog().findViewById(R.id.txtMinValue).performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(64, prefs().getInt("TEXT_EDITOR_MAX_KB", 0));
        // 65*1024 bytes is over the 64 KB limit, so the reload is refused with a message and the
        // previous text stays.
        write(note, "x".repeat(65 * 1024));
        click(a, R.id.btnReload);
        assertTrue(dialogMessage().contains("超過 64 KB"));
        assertEquals(TEXT, content(a));
    }
}
