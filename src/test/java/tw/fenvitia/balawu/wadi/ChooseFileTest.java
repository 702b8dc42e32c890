/*
 * Robolectric tests drive the ChooseFile activity through its list view, acting only on what the
 * adapter holds. The @Before method writes a small tree of files, and open() starts the chooser at
 * the list folder with the *.csv filter and waits for its scan. The rows, tap and longPress
 * helpers find rows by their map fields. The tests check the first screen of matching folders with
 * their counts, folder listing and search, the path that comes back for a tapped file, and the
 * copy, rename and delete dialogs. They also cover an empty filter and a nested folder that shares
 * its parent's name.
 */
package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tw.fenvitia.balawu.TestKit;

public class ChooseFileTest extends TestKit {

    @Before
    public void someLists() throws Exception {
        // Robolectric lists no storage volume until one is added (Environment.isExternalStorageManager
        // reads the first); its app ops then allow all-files access, as a device where it was granted.
        ShadowEnvironment.addExternalDir("emulated");
        // The fixture holds two matching files whose extensions differ in case, a .txt file that
        // the *.csv filter must skip, one match in the subfolder old, and a note.txt written
        // directly under ROOT.
        write(wadi("list/雪山.csv"), "a");
        write(wadi("list/玉山.CSV"), "b");
        write(wadi("list/說明.txt"), "c");
        write(wadi("list/old/舊.csv"), "d");
        write(new File(ROOT, "note.txt"), "e");
    }

    /** As CheckList's import starts it when the FILE_CHOOSER setting is SINGLE. */
    ChooseFile open() throws Exception {
        ChooseFile a = start(ChooseFile.class, "START_PATH", wadi("list").getPath(), "FILE_FILTER", "*.csv");
        // Waits until the activity sets progressBar to null. Rows read before then could come from
        // an unfinished list.
        await(() -> a.progressBar == null);
        return a;
    }

    static ListView lv(ChooseFile a) {
        // Runs pending main-looper work first, so the list shows the effect of the last tap, query
        // or dialog button.
        idle();
        return a.findViewById(R.id.lv);
    }

    static List<String> rows(ChooseFile a, String key) {
        List<String> n = new ArrayList<>();
        // Each adapter item is a Map of row fields. String.valueOf turns a missing key into "null"
        // rather than failing here, and lv(a) runs idle() on every pass.
        for (int i = 0; i < lv(a).getCount(); i++) n.add(String.valueOf(((Map<?, ?>) lv(a).getAdapter().getItem(i)).get(key)));
        return n;
    }

    static void tap(ChooseFile a, String name) {
        int i = rows(a, "name").indexOf(name);
        // The same index is passed as both the position and the row id.
        lv(a).performItemClick(null, i, i);
    }

    static void longPress(ChooseFile a, String name) {
        int i = rows(a, "name").indexOf(name);
        // Calls the registered long-click listener directly with a null row view, so the listener
        // must work from the position alone.
        lv(a).getOnItemLongClickListener().onItemLongClick(lv(a), null, i, i);
    }

    @Test
    public void findsTheFoldersHoldingMatchingFiles() throws Exception {
        ChooseFile a = open();
        // The first screen lists folders, not files: list holds 雪山.csv and 玉山.CSV (the .CSV also
        // matches), while old holds 舊.csv, which gives counts 2 and 1.
        assertEquals(List.of("list", "old"), rows(a, "name"));
        assertEquals(List.of("2", "1"), rows(a, "count"));
        // A folder row's path field holds the folder's parent, not the folder itself.
        assertEquals(wadi("list").getParent(), rows(a, "path").get(0));
    }

    @Test
    public void listsAndSearchesAFolder() throws Exception {
        ChooseFile a = open();
        tap(a, "list");
        assertEquals(List.of("玉山.CSV", "雪山.csv"), rows(a, "name"));
        ((SearchView) a.findViewById(R.id.searchView)).setQuery("雪", true);
        // The query 雪 leaves only the file whose name contains it.
        assertEquals(List.of("雪山.csv"), rows(a, "name"));
        // The search text is saved under a key that ends with the filter's extension.
        assertEquals("雪", prefs().getString("FILECHOOSE_SEARCH_TEXT.csv", ""));
        a.onBackPressed();
        // Back from a file listing returns to the folder view, not out of the activity.
        assertEquals(List.of("list", "old"), rows(a, "name"));
    }

    @Test
    public void returnsTheTappedFile() throws Exception {
        ChooseFile a = open();
        tap(a, "old");
        tap(a, "舊.csv");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result extra SELECT_FILE carries the file's full path.
        assertEquals(wadi("list/old/舊.csv").getPath(), shadowOf(a).getResultIntent().getStringExtra("SELECT_FILE"));
    }

    @Test
    public void copiesRenamesAndDeletesAFile() throws Exception {
        ChooseFile a = open();
        tap(a, "list");
        longPress(a, "雪山.csv");
        // Item 0 copies the file, and confirming the copy gives 雪山-1.csv beside the original.
        clickItem(0);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        longPress(a, "雪山-1.csv");
        // Item 1 renames the copy to the text typed into the dialog.
        clickItem(1);
        type("合歡.csv");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(wadi("list/合歡.csv").exists());
        longPress(a, "雪山.csv");
        clickItem(2);
        // Item 2 deletes, and this delete dialog confirms on its negative button.
        clickButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(wadi("list/雪山.csv").exists());
        assertEquals(List.of("合歡.csv", "玉山.CSV"), rows(a, "name"));
    }

    /** Renaming onto another file's name is refused, as copy refuses it: both files stay. */
    @Test
    public void renameKeepsAFileOfTheSameName() throws Exception {
        ChooseFile a = open();
        tap(a, "list");
        longPress(a, "雪山.csv");
        clickItem(1);
        type("玉山.CSV");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("玉山.CSV", "雪山.csv"), rows(a, "name"));
        // The content "b" shows the original 玉山.CSV was not overwritten.
        assertEquals("b", new String(java.nio.file.Files.readAllBytes(wadi("list/玉山.CSV").toPath())));
    }

    /** As TextEditor's 開啟 starts it when the FILE_CHOOSER setting is SINGLE: FILE_FILTER "" takes every file. */
    @Test
    public void emptyFilterTakesEveryFile() throws Exception {
        prefs().edit().putString("FILE_CHOOSER", "SINGLE").commit();
        TextEditor t = start(TextEditor.class);
        t.findViewById(R.id.btnOpenFile).performClick();
        // The chooser is built from the exact intent TextEditor started, so its extras are the
        // ones TextEditor sends.
        ChooseFile a = Robolectric.buildActivity(ChooseFile.class, shadowOf(t).getNextStartedActivityForResult().intent).setup().get();
        await(() -> a.progressBar == null);
        tap(a, "list");
        // With the empty filter, 說明.txt now appears beside the two .csv files.
        assertEquals(List.of("玉山.CSV", "說明.txt", "雪山.csv"), rows(a, "name"));
    }

    /** A folder named like one of its parents ("list/list") gets its own parent and opens itself. */
    @Test
    public void nestedSameNameFolderOpensItself() throws Exception {
        write(wadi("list/list/內.csv"), "f");
        ChooseFile a = open();
        // Two rows are named list here, so the inner folder is found by its path field, which is
        // its parent, wadi("list").
        int inner = rows(a, "path").indexOf(wadi("list").getPath());
        assertEquals("list", rows(a, "name").get(inner));
        lv(a).performItemClick(null, inner, inner);
        assertEquals(List.of("內.csv"), rows(a, "name"));
    }
}
