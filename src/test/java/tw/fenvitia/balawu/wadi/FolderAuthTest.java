/*
 * Robolectric tests of the folder grant screen. A fake documents provider answers every tree URI
 * as a folder, and a shadow ContentResolver hands out the persisted grant list as a fresh copy.
 * granted() takes read-write grants and stores each folder's cookie through SafUtils; each test
 * then starts FolderAuth, drives its rows, menu and tree-picker results, and checks both the row
 * names and the grants the resolver still holds.
 */
package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tw.fenvitia.balawu.TestKit;
import tw.fenvitia.balawu.toolbox.SafUtils;

/**
 * Installs GrantList in place of the default ContentResolver shadow for every test in this class.
 */
@Config(shadows = FolderAuthTest.GrantList.class)
public class FolderAuthTest extends TestKit {
    /**
     * Authority of the external storage documents provider; Docs is registered under it so the
     * tree URIs built here resolve.
     */
    static final String DOCS = "com.android.externalstorage.documents";
    /**
     * Read plus write URI grant flags, the pair every grant here is taken with.
     */
    static final int RW = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    /** Stand-in for the storage documents provider: every document exists, a folder named after its id. */
    public static class Docs extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        /**
         * Builds one row holding only the requested columns: the document id, a display name taken
         * after the first colon ("primary:wadi" gives "wadi", "1234-5678:maps" gives "maps"; an id
         * without a colon stays whole since indexOf returns -1), and the directory MIME type. Any
         * other requested column stays null.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String id = DocumentsContract.getDocumentId(uri);
            MatrixCursor c = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++) {
                switch (projection[i]) {
                    case DocumentsContract.Document.COLUMN_DOCUMENT_ID: row[i] = id; break;
                    case DocumentsContract.Document.COLUMN_DISPLAY_NAME: row[i] = id.substring(id.indexOf(':') + 1); break;
                    case DocumentsContract.Document.COLUMN_MIME_TYPE: row[i] = DocumentsContract.Document.MIME_TYPE_DIR; break;
                }
            }
            c.addRow(row);
            return c;
        }

        /**
         * Every document reports the directory type; insert, delete and update change nothing.
         */
        @Override public String getType(Uri uri) { return DocumentsContract.Document.MIME_TYPE_DIR; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A device hands out a copy of the grant list (over IPC); Robolectric's own shadow, its live list. */
    @Implements(ContentResolver.class)
    public static class GrantList extends ShadowContentResolver {
        @Implementation
        @Override
        protected List<UriPermission> getPersistedUriPermissions() {
            // A new ArrayList, so grants taken or released later leave a list handed out earlier
            // unchanged.
            return new ArrayList<>(super.getPersistedUriPermissions());
        }
    }

    /**
     * Tree URI for a folder on the primary volume; tree("") names the volume root itself.
     */
    static Uri tree(String folder) {
        return DocumentsContract.buildTreeDocumentUri(DOCS, "primary:" + folder);
    }

    @Before
    public void documentsProvider() {
        Robolectric.setupContentProvider(Docs.class, DOCS);
        // Creates the folder that holds wadi("x") before any test runs.
        wadi("x").getParentFile().mkdirs();
    }

    /** Grants as a tree pick would leave them, the wadi one with its cookie (no prompt on start). */
    void granted(String... folders) {
        for (String f : folders) {
            // Takes the grant first, then stores the tree URI string as the cookie under the
            // folder name.
            app().getContentResolver().takePersistableUriPermission(tree(f), RW);
            new SafUtils(app()).setFolderCookie(f, tree(f).toString());
        }
    }

    /**
     * Calls idle() first, then collects the "name" value of each adapter row in list order.
     */
    static List<String> names(FolderAuth a) {
        idle();
        ListView lv = a.findViewById(R.id.lvFolderAuth);
        List<String> n = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) n.add((String) ((Map<?, ?>) lv.getAdapter().getItem(i)).get("name"));
        return n;
    }

    /**
     * Clicks row i with i as its id, then idles before the caller picks from what the tap opened.
     */
    static void tap(FolderAuth a, int i) {
        ((ListView) a.findViewById(R.id.lvFolderAuth)).performItemClick(null, i, i);
        idle();
    }

    @Test
    public void listsTheGrants() {
        granted("wadi", "DCIM");
        FolderAuth a = start(FolderAuth.class);
        // wadi was granted first, yet DCIM is expected in row 0, so the rows don't follow grant
        // order.
        assertEquals(List.of("DCIM", "wadi"), names(a));
    }

    /** Without a wadi grant the screen asks for one; the storage root is refused. */
    @Test
    public void grantsAFolderFromTheTreePicker() {
        FolderAuth a = start(FolderAuth.class);
        // The positive button of the prompt shown on start launches the tree picker under request
        // 1010.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult it = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1010, it.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, it.intent.getAction());
        // Returning the volume root leaves no persisted grant; authOne then picks again, and the
        // wadi tree is kept, listed and stored as its cookie.
        shadowOf(a).receiveResult(it.intent, Activity.RESULT_OK, new Intent().setData(tree("")).addFlags(RW));
        assertEquals(0, app().getContentResolver().getPersistedUriPermissions().size());
        shadowOf(a).clickMenuItem(R.id.authOne);
        it = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(it.intent, Activity.RESULT_OK, new Intent().setData(tree("wadi")).addFlags(RW));
        assertEquals(List.of("wadi"), names(a));
        assertEquals(tree("wadi").toString(), new SafUtils(app()).getFolderCookie("wadi", ""));
    }

    @Test
    public void releasesOneGrant() {
        granted("wadi", "DCIM");
        FolderAuth a = start(FolderAuth.class);
        // Row 0 is DCIM; menu item 0 and the confirm release it, leaving wadi, and reading the
        // DCIM cookie gives back the empty default.
        tap(a, 0);
        clickItem(0);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("wadi"), names(a));
        assertEquals("", new SafUtils(app()).getFolderCookie("DCIM", ""));
    }

    /** The same folder name on the phone and on a card: each row releases its own grant. */
    @Test
    public void releasesSameNamedGrantsOneByOne() {
        // Two tree URIs whose folder is maps, one under primary and one under 1234-5678, each
        // granted and stored as the maps cookie.
        for (Uri u : List.of(tree("maps"), DocumentsContract.buildTreeDocumentUri(DOCS, "1234-5678:maps"))) {
            app().getContentResolver().takePersistableUriPermission(u, RW);
            new SafUtils(app()).setFolderCookie("maps", u.toString());
        }
        FolderAuth a = start(FolderAuth.class);
        // After the first release the list shrinks and the remaining grant moves up, so the loop
        // taps row 0 both times.
        for (int i = 0; i < 2; i++) {
            tap(a, 0);
            clickItem(0);
            clickButton(DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals(0, app().getContentResolver().getPersistedUriPermissions().size());
    }

    @Test
    public void releasesAllGrants() {
        granted("wadi", "DCIM");
        FolderAuth a = start(FolderAuth.class);
        // releaseAll followed by the confirm empties both the list and the resolver's grants.
        shadowOf(a).clickMenuItem(R.id.releaseAll);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(), names(a));
        assertEquals(0, app().getContentResolver().getPersistedUriPermissions().size());
    }

    @Test
    public void showsGrantDetails() {
        granted("wadi");
        FolderAuth a = start(FolderAuth.class);
        // Item 1 of the row's menu shows the grant's URI path as the dialog message.
        tap(a, 0);
        clickItem(1);
        assertEquals("/tree/primary:wadi/document/primary:wadi", dialogMessage());
    }

    @Test
    public void demoVideoOpensTheBrowser() {
        granted("wadi");
        FolderAuth a = start(FolderAuth.class);
        // showVideo starts a VIEW intent carrying the demo video's web address.
        shadowOf(a).clickMenuItem(R.id.showVideo);
        Intent it = next(a);
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("https://youtu.be/y18RY2gSrec", it.getDataString());
    }
}
