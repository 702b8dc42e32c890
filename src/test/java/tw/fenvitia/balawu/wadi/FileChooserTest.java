/*
 * Tests the file browser in two roles: as a picker that returns SELECT_FILE, and as a file manager
 * that opens, renames, copies, moves, shares, deletes and unzips files in place. someFiles lays
 * out a folder with a.gpx, b.kml, c.txt and an empty sub folder before each test, and open starts
 * the chooser there with the *.gpx filter. The list is read through the "name" entry of each
 * adapter item, and items are tapped and long-pressed by name. Long-press menu choices are picked
 * by position, so these tests follow that menu's order.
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
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import tw.fenvitia.balawu.TestKit;

public class FileChooserTest extends TestKit {
    File dir;

    @Before
    public void someFiles() throws Exception {
        // The test folder is the parent of wadi's "gpx/x" path, which places it under ROOT, in
        // wadi/gpx, as the main-caller test taps through.
        dir = wadi("gpx/x").getParentFile();
        write(new File(dir, "a.gpx"), "a");
        write(new File(dir, "b.kml"), "b");
        write(new File(dir, "c.txt"), "c");
        new File(dir, "sub").mkdirs();
    }

    /** As a caller picking a track starts it. */
    FileChooser open(Object... more) {
        // START_PATH and FILE_FILTER come first, and any extra name/value pairs are appended, as
        // in the REQUEST_CODE case.
        List<Object> x = new ArrayList<>(List.of("START_PATH", dir.getPath(), "FILE_FILTER", "*.gpx"));
        x.addAll(List.of(more));
        return start(FileChooser.class, x.toArray());
    }

    static ListView lv(FileChooser a) {
        // idle() runs before each read of the list, because every helper below reaches the list
        // through lv.
        idle();
        return a.findViewById(R.id.lv);
    }

    static List<String> names(FileChooser a) {
        List<String> n = new ArrayList<>();
        // Each adapter item is a map, and its "name" entry is the text the tests compare.
        for (int i = 0; i < lv(a).getCount(); i++) n.add((String) ((Map<?, ?>) lv(a).getAdapter().getItem(i)).get("name"));
        return n;
    }

    static String path(FileChooser a) {
        return ((TextView) a.findViewById(R.id.lblCurrentPath)).getText().toString();
    }

    static void tap(FileChooser a, String name) {
        // The name must be in the list, since indexOf gives -1 otherwise. The position also serves
        // as the id.
        int i = names(a).indexOf(name);
        lv(a).performItemClick(null, i, i);
    }

    static void longPress(FileChooser a, String name) {
        int i = names(a).indexOf(name);
        // The long-click listener is called directly, with a null view and the position as both
        // position and id.
        lv(a).getOnItemLongClickListener().onItemLongClick(lv(a), null, i, i);
    }

    @Test
    public void browsesRootsJumpsFavouriteAndParent() {
        FileChooser a = open();
        shadowOf(a).clickMenuItem(R.id.myFavoriteFolder);
        // Choosing the favourite stores the current folder under MY_FAVORITE_FOLDER.
        assertEquals(dir.getPath(), prefs().getString("MY_FAVORITE_FOLDER", ""));
        shadowOf(a).clickMenuItem(R.id.rootPath);
        assertTrue(names(a).contains(ROOT.getPath()));
        tap(a, ROOT.getPath());
        // In the test storage, ROOT holds only the wadi folder.
        assertEquals(List.of("wadi"), names(a));
        shadowOf(a).clickMenuItem(R.id.jumpTo);
        clickItem(0);
        assertEquals(new File(ROOT, "wadi").getPath(), path(a));
        shadowOf(a).clickMenuItem(R.id.paraentPath);
        assertEquals(ROOT.getPath(), path(a));
        shadowOf(a).clickMenuItem(R.id.jumpTo);
        // The jump dialog's neutral button goes back to the favourite saved at the start.
        clickButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(dir.getPath(), path(a));
    }

    /** The *.gpx filter also lists the other track kinds (.kml); folders come first. */
    @Test
    public void filtersSearchesAndSorts() {
        FileChooser a = open();
        // Folders come first. The filter lets b.kml through but not c.txt.
        assertEquals(List.of("sub", "a.gpx", "b.kml"), names(a));
        // Tapping the title turns the filter off, and a second tap turns it back on.
        a.appTitle.performClick();
        assertEquals(List.of("sub", "a.gpx", "b.kml", "c.txt"), names(a));
        a.appTitle.performClick();
        ((SearchView) a.findViewById(R.id.searchView)).setQuery("b", true);
        // The search keeps folders listed. Its text is saved under a key ending in the filter's
        // extension.
        assertEquals(List.of("sub", "b.kml"), names(a));
        assertEquals("b", prefs().getString("FILECHOOSE_SEARCH_TEXT.gpx", ""));
        ((SearchView) a.findViewById(R.id.searchView)).setQuery("", false);
        shadowOf(a).clickMenuItem(R.id.selSort);
        clickItem(1);
        // Item 1 sorts names descending, b.kml before a.gpx, with the folder still first. The
        // choice is kept in prefs.
        assertEquals(List.of("sub", "b.kml", "a.gpx"), names(a));
        assertEquals("NAME_DESCENDING", prefs().getString("FILECHOOSE_SORT_TYPE", ""));
    }

    @Test
    public void returnsTheTappedFileOrTheFolder() {
        FileChooser a = open();
        tap(a, "a.gpx");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Tapping a file in picker mode finishes with its full path.
        assertEquals(new File(dir, "a.gpx").getPath(), shadowOf(a).getResultIntent().getStringExtra("SELECT_FILE"));
        FileChooser b = open("REQUEST_CODE", 286);
        tap(b, "sub");
        // With REQUEST_CODE 286, a tapped folder is entered, and selectOK returns that folder's
        // path.
        shadowOf(b).clickMenuItem(R.id.selectOK);
        assertEquals(new File(dir, "sub").getPath(), shadowOf(b).getResultIntent().getStringExtra("SELECT_FILE"));
    }

    /** As the map's file manager starts it: from the storage root. */
    @Test
    public void mainCallerOpensPdfPictureAndTextInPlace() throws Exception {
        write(new File(dir, "map.pdf"), "%PDF");
        write(new File(dir, "p.jpg"), "jpg");
        FileChooser a = start(FileChooser.class, "CALL_FROM", "MAIN", "FILE_FILTER", "");
        // The taps through wadi and gpx reach the test folder from the root.
        tap(a, "wadi");
        tap(a, "gpx");
        tap(a, "map.pdf");
        Intent pdf = next(a);
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        tap(a, "p.jpg");
        assertEquals(new File(dir, "p.jpg").getPath(), next(a).getStringExtra("FILE_PATH"));
        tap(a, "c.txt");
        Intent text = next(a);
        assertEquals(TextEditor.class.getName(), text.getComponent().getClassName());
        assertEquals(new File(dir, "c.txt").getPath(), text.getStringExtra("FILE_PATH"));
        // Opening files this way leaves the chooser open.
        assertFalse(a.isFinishing());
    }

    @Test
    public void renamesAndCopiesInPlace() {
        FileChooser a = open();
        longPress(a, "a.gpx");
        // Item 0 renames the file to the text typed in the dialog.
        clickItem(0);
        type("d.gpx");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        longPress(a, "d.gpx");
        clickItem(1);
        // Item 1 copies the file beside the original, and the copy is named d-1.gpx.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("sub", "b.kml", "d-1.gpx", "d.gpx"), names(a));
    }

    @Test
    public void copiesAndMovesToAnotherFolder() {
        FileChooser a = open();
        longPress(a, "a.gpx");
        // Item 2 copies to a folder chosen by browsing into it, pressing selectOK and confirming.
        clickItem(2);
        tap(a, "sub");
        shadowOf(a).clickMenuItem(R.id.selectOK);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // The view stays in the target folder after a transfer, so the test goes back up before
        // the move.
        shadowOf(a).clickMenuItem(R.id.paraentPath);
        longPress(a, "b.kml");
        // Item 3 moves, so b.kml leaves the test folder. The final list is sub's, holding both
        // files.
        clickItem(3);
        tap(a, "sub");
        shadowOf(a).clickMenuItem(R.id.selectOK);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("a.gpx", "b.kml"), names(a));
        assertTrue(new File(dir, "a.gpx").exists());
        assertFalse(new File(dir, "b.kml").exists());
    }

    @Test
    public void sharesShowsInfoViewsAndDeletes() {
        FileChooser a = open();
        longPress(a, "a.gpx");
        // Item 4 shares through a chooser, using a content URI rather than a file URI.
        clickItem(4);
        Intent share = next(a).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        longPress(a, "a.gpx");
        clickItem(5);
        // Item 5 shows a dialog whose message names the file.
        assertTrue(dialogMessage().contains("a.gpx"));
        longPress(a, "a.gpx");
        clickItem(6);
        // Item 6 opens the file, passing its path as FILE_PATH.
        assertEquals(new File(dir, "a.gpx").getPath(), next(a).getStringExtra("FILE_PATH"));
        longPress(a, "a.gpx");
        clickItem(7);
        // Item 7 deletes, confirmed with the negative button.
        clickButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(new File(dir, "a.gpx").exists());
        assertEquals(List.of("sub", "b.kml"), names(a));
    }

    @Test
    public void unzipsIntoASameNameFolder() throws Exception {
        // The zip has a .gpx name, so the *.gpx filter lists it and it can be long-pressed.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(dir, "trip.gpx")))) {
            z.putNextEntry(new ZipEntry("day1.gpx"));
            z.write("<gpx/>".getBytes());
            z.putNextEntry(new ZipEntry("img/p.txt"));
            z.write("p".getBytes());
        }
        // A trip folder with old content already exists. After the unzip it holds only the zip's
        // entries, and old.txt is gone.
        new File(dir, "trip").mkdirs();
        write(new File(dir, "trip/old.txt"), "old");
        FileChooser a = open();
        longPress(a, "trip.gpx");
        clickItem(8);
        // The unzip finishes later, so the test waits until the last entry and the folder both
        // appear.
        await(() -> new File(dir, "trip/img/p.txt").exists() && names(a).contains("trip"));
        assertEquals(List.of("day1.gpx", "img"), List.of(new File(dir, "trip").list()).stream().sorted().toList());
    }

    /** A zip without an extension in a dotted folder unzips beside itself and spares the folder "d". */
    @Test
    public void unzipsAFileWithoutExtension() throws Exception {
        // The zip has no extension and its folder's name has a dot, so the target is trip_unzip
        // beside it.
        File zip = new File(dir, "d.x/trip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("day1.gpx"));
            z.write("<gpx/>".getBytes());
        }
        // d/keep.txt sits beside d.x, and it is still there after the unzip.
        File keep = write(new File(dir, "d/keep.txt"), "k");
        open().unZipFile(zip.getPath());
        await(() -> new File(dir, "d.x/trip_unzip/day1.gpx").exists());
        assertTrue(keep.exists());
    }

    /** A zip cut short, as by a broken download, says that the unzip failed. */
    @Test
    public void unzipOfACutZipSaysItFailed() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            z.putNextEntry(new ZipEntry("day1.gpx"));
            byte[] noise = new byte[100000];
            // The seeded random bytes hardly compress, so cutting the archive to 5000 bytes ends
            // it inside the entry data.
            new Random(1).nextBytes(noise);
            z.write(noise);
        }
        File zip = new File(dir, "cut.zip");
        Files.write(zip.toPath(), Arrays.copyOf(bytes.toByteArray(), 5000));
        open().unZipFile(zip.getPath());
        // The failure appears as a toast naming the file once the unzip ends.
        await(() -> ShadowToast.showedToast("解壓縮失敗: cut.zip"));
    }

    @Test
    public void createsRenamesAndDeletesFolders() throws Exception {
        write(new File(dir, "sub/s.gpx"), "s");
        FileChooser a = open();
        shadowOf(a).clickMenuItem(R.id.newFolder);
        type("新");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(dir, "新").isDirectory());
        longPress(a, "sub");
        // For a folder, item 0 renames it and item 1 deletes it with its content, confirmed with
        // the negative button.
        clickItem(0);
        type("舊");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        longPress(a, "舊");
        clickItem(1);
        clickButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(new File(dir, "舊").exists());
        assertEquals(List.of("新", "a.gpx", "b.kml"), names(a));
    }

    /** Deleting by extension removes only the listed files ending with it: case counts, subfolders stay. */
    @Test
    public void deletesByExtensionLeavingTheOtherFiles() throws Exception {
        write(new File(dir, "B.GPX"), "B");
        write(new File(dir, "sub/s.gpx"), "s");
        // The empty filter lists every file. The first dialog takes the extension, and the second
        // is confirmed with its negative button.
        FileChooser a = start(FileChooser.class, "START_PATH", dir.getPath(), "FILE_FILTER", "");
        shadowOf(a).clickMenuItem(R.id.delSameExtension);
        type("gpx");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        clickButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("sub", "B.GPX", "b.kml", "c.txt"), names(a));
        assertTrue(new File(dir, "sub/s.gpx").exists());
    }

    @Test
    public void systemPickerResultIsReturned() {
        // FILE_CHOOSER set to SYSTEM makes the chooser start the system picker instead of listing
        // files. commit writes the setting before start is called.
        prefs().edit().putString("FILE_CHOOSER", "SYSTEM").commit();
        FileChooser a = open();
        ShadowActivity.IntentForResult it = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(298, it.requestCode);
        // The GET_CONTENT intent arrives wrapped in a chooser, under EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) it.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File f = new File(dir, "b.kml");
        shadowOf(a).receiveResult(it.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        // A file URI from the picker comes back as its plain path in SELECT_FILE.
        assertEquals(f.getPath(), shadowOf(a).getResultIntent().getStringExtra("SELECT_FILE"));
    }
}
