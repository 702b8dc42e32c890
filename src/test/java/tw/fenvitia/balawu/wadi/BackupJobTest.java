/*
 * Exercises the backup screen end to end: database and settings backups, the backup list, viewing,
 * restoring, renaming, copying and deleting backups, and moving waypoint photos. someData seeds
 * one track, one checklist with two items and a name setting. It also links the folder names the
 * app derives, so the app's copy paths reach the live files. Helpers read the list after idling,
 * long-press a row by name prefix, find backups in the backup folder and count rows in any
 * database file. Menu items and long-press options are chosen by position, so the tests depend on
 * their order.
 */
package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tw.fenvitia.balawu.TestKit;

public class BackupJobTest extends TestKit {
    /**
     * Writable handle to the live database, kept so tests can seed and delete rows.
     */
    SQLiteDatabase db;
    /**
     * The live database and settings files that a restore should overwrite.
     */
    File liveDb, livePrefs;

    @Before
    public void someData() throws Exception {
        db = WadiDBHelper.getInstance(app(), null, 3).getWritableDatabase();
        // TOTAL_DISTANCE 12345 is expected to appear as 12.3KM in the backup view.
        db.execSQL("INSERT INTO GPX(NAME,START_TIME,TOTAL_DISTANCE) VALUES('雪山','2024-05-01T01:00:00Z',12345)");
        db.execSQL("INSERT INTO CLH(NAME,TIME,TQTY,UM) VALUES('清單','2024-05-01 08:00:00',0,'元')");
        // Two items under checklist 1; the view counts them and a restore must keep them.
        db.execSQL("INSERT INTO CLD(CLH_ID,NAME,QTY,UV) VALUES(1,'水',1,1),(1,'米',1,1)");
        prefs().edit().putString("I_AM_HERE_MY_NAME", "阿弟").commit();
        // The app finds databases/ and shared_prefs/ by turning ".../<package>/files" into
        // ".../<package>/" (a device's data folder is named after the package, which ends in "wadi").
        // Robolectric's is "<package>-dataDir", where that replace leaves ".../files" + "databases",
        // so those two names are linked to the real folders.
        File data = app().getDataDir();
        liveDb = app().getDatabasePath("WADI");
        livePrefs = new File(data, "shared_prefs/tw.fenvitia.balawu.wadi_preferences.xml");
        Files.createSymbolicLink(new File(data, "filesdatabases").toPath(), liveDb.getParentFile().toPath());
        Files.createSymbolicLink(new File(data, "filesshared_prefs").toPath(), livePrefs.getParentFile().toPath());
    }

    static ListView lv(BackupJob a) {
        // Idles first, so the list reflects work the screen finished after the last action.
        idle();
        return a.findViewById(R.id.lv);
    }

    static List<String> names(BackupJob a) {
        List<String> n = new ArrayList<>();
        // Each adapter item is a map whose name key holds the file name.
        for (int i = 0; i < lv(a).getCount(); i++) n.add((String) ((Map<?, ?>) lv(a).getAdapter().getItem(i)).get("name"));
        return n;
    }

    static void longPress(BackupJob a, String prefix) {
        // Stops at the first row whose name starts with prefix; with no match the index runs past
        // the end and the list lookup throws.
        int i = 0;
        while (!names(a).get(i).startsWith(prefix)) i++;
        // Calls the long-click listener directly, with the row as both position and id.
        lv(a).getOnItemLongClickListener().onItemLongClick(lv(a), null, i, i);
    }

    static File backup(String prefix) {
        // The path only serves to reach the backup folder; the first file with the prefix is
        // returned, or null if there is none.
        for (File f : wadi("backup/x").getParentFile().listFiles()) if (f.getName().startsWith(prefix)) return f;
        return null;
    }

    static long count(File dbFile, String table) {
        // Both the database and the cursor are closed by try-with-resources; the table name is
        // concatenated into the query.
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = d.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    BackupJob backedUp(int menuId) {
        BackupJob a = start(BackupJob.class);
        // Picks the menu item, then confirms its dialog with the positive button.
        shadowOf(a).clickMenuItem(menuId);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        return a;
    }

    @Test
    public void backsUpTheDatabase() {
        BackupJob a = backedUp(R.id.backupWadiDB);
        File b = backup("DB.");
        // DB., then a 14-digit stamp, then .db.
        assertTrue(b.getName().matches("DB\\.\\d{14}\\.db"));
        assertEquals(1, count(b, "GPX"));
        // The new backup is the only row listed.
        assertEquals(List.of(b.getName()), names(a));
    }

    @Test
    public void backsUpTheSettings() throws Exception {
        backedUp(R.id.backupPreferences);
        assertTrue(new String(Files.readAllBytes(backup("Setting.").toPath()), "UTF-8").contains("阿弟"));
    }

    @Test
    public void listsTheBackupsByName() throws Exception {
        write(wadi("backup/Setting.2.xml"), "x");
        write(wadi("backup/DB.1.db"), "x");
        // The hidden file and the subfolder are left out, and the rest are listed sorted by name.
        write(wadi("backup/.hidden"), "x");
        wadi("backup/old/x").getParentFile().mkdirs();
        assertEquals(List.of("DB.1.db", "Setting.2.xml"), names(start(BackupJob.class)));
    }

    @Test
    public void viewsTableCountsOrTheSettingsText() {
        BackupJob a = backedUp(R.id.backupWadiDB);
        shadowOf(a).clickMenuItem(R.id.backupPreferences);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // Long-press option 0 views the file; for a database backup it shows row counts per table.
        longPress(a, "DB.");
        clickItem(0);
        String msg = dialogMessage();
        // 12345 / 1000 is 12.345, shown as 12.3.
        assertTrue(msg, msg.contains("●軌跡記錄：1筆") && msg.contains("里程：12.3KM") && msg.contains("●查檢表：1張")
                && msg.contains("●查檢項目：2個"));
        longPress(a, "Setting.");
        clickItem(0);
        // For a settings backup, option 0 opens the text editor on that file instead.
        Intent edit = next(a);
        assertEquals(TextEditor.class.getName(), edit.getComponent().getClassName());
        assertEquals(backup("Setting.").getPath(), edit.getStringExtra("FILE_PATH"));
    }

    /** A backup without tracks (no start times) still shows its counts. */
    @Test
    public void viewsABackupWithoutTracks() {
        // Emptying GPX leaves no start times to read; the view must still show zero tracks and the
        // two checklist items.
        db.execSQL("DELETE FROM GPX");
        BackupJob a = backedUp(R.id.backupWadiDB);
        longPress(a, "DB.");
        clickItem(0);
        assertTrue(dialogMessage(), dialogMessage().contains("●軌跡記錄：0筆") && dialogMessage().contains("●查檢項目：2個"));
    }

    /** Restore keeps the backed-up rows, after first backing up the database it replaces. */
    @Test
    public void restoresTheDatabaseKeepingItsRows() throws Exception {
        BackupJob a = backedUp(R.id.backupWadiDB);
        db.execSQL("DELETE FROM GPX");
        // Waits just over a second, so the backup that restore makes of the current database gets
        // a name distinct from the first backup.
        Thread.sleep(1100);
        longPress(a, "DB.");
        // Option 1 restores, and the positive button confirms it.
        clickItem(1);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialogMessage().startsWith("請重新啟動蛙弟"));
        // The live file again has the backed-up track and both checklist items.
        assertEquals(1, count(liveDb, "GPX"));
        assertEquals(2, count(liveDb, "CLD"));
        assertEquals(2, names(a).size());
        // Names sort by stamp, so index 1 is the newer backup taken just before the restore, which
        // holds the emptied GPX table.
        assertEquals(0, count(new File(wadi("backup").getPath(), names(a).get(1)), "GPX"));
    }

    @Test
    public void restoresTheSettings() throws Exception {
        BackupJob a = backedUp(R.id.backupPreferences);
        // The name is changed after the backup, so the restore can be seen putting the old name
        // back.
        prefs().edit().putString("I_AM_HERE_MY_NAME", "新名").commit();
        longPress(a, "Setting.");
        clickItem(1);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new String(Files.readAllBytes(livePrefs.toPath()), "UTF-8").contains("阿弟"));
    }

    @Test
    public void renamesCopiesAndDeletesABackup() throws Exception {
        write(wadi("backup/DB.1.db"), "x");
        BackupJob a = start(BackupJob.class);
        longPress(a, "DB.");
        // Option 2 renames the file through a text prompt.
        clickItem(2);
        type("DB.2.db");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        longPress(a, "DB.2");
        // Option 3 copies the file; the copy gets a -1 suffix before the extension.
        clickItem(3);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("DB.2-1.db", "DB.2.db"), names(a));
        // The prefix DB.2. matches DB.2.db but not DB.2-1.db.
        longPress(a, "DB.2.");
        clickItem(4);
        // Option 4 deletes the file, confirmed here with the neutral button.
        clickButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(List.of("DB.2-1.db"), names(a));
    }

    void wpt(String name, String path) {
        // The waypoints hang off GPX_ID 1, the track seeded in someData; the name and path are
        // passed as bound parameters.
        db.execSQL("INSERT INTO WPT(GPX_ID,NAME,TIME,PATH) VALUES(1,?,'2024-05-01T02:00:00Z',?)", new Object[]{name, path});
    }

    static String log(String prefix) throws Exception {
        for (File f : wadi("log/x").getParentFile().listFiles())
            if (f.getName().startsWith(prefix)) return new String(Files.readAllBytes(f.toPath()), Charset.forName("Big5"));
        return null;
    }

    /** Photos under the storage root move to Pictures/wadi and PATH follows; missing and card photos stay. */
    @Test
    public void movesWaypointPhotosAndFixesPath() throws Exception {
        File photo = write(new File(ROOT, "DCIM/p1.jpg"), "jpg");
        wpt("山頂", photo.getPath());
        wpt("不見", new File(ROOT, "DCIM/none.jpg").getPath());
        // A path on a removable card, outside ROOT.
        wpt("卡片", "/storage/0000-0000/DCIM/p2.jpg");
        BackupJob a = start(BackupJob.class);
        shadowOf(a).clickMenuItem(R.id.backupPicture);
        // All three waypoints with photo paths are counted before anything moves.
        assertTrue(dialogMessage().startsWith("共計:3張"));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // Waits for the result dialog reporting one photo moved; the missing file and the card
        // photo are left where they are.
        await(() -> dialogMessage().startsWith("移動成功：1張"));
        File moved = new File(ROOT, "Pictures/wadi/p1.jpg");
        assertTrue(moved.exists() && !photo.exists());
        // The moved waypoint's PATH now points to the new location.
        assertEquals(moved.getPath(), queryString("SELECT PATH FROM WPT WHERE NAME='山頂'"));
        // The log line holds the result, the track name and the waypoint name, separated by bars.
        assertTrue(log("整理照片標記.").contains("移動成功|雪山|山頂|"));
    }

    @Test
    public void dryRunOnlyWritesTheList() throws Exception {
        File photo = write(new File(ROOT, "DCIM/p1.jpg"), "jpg");
        wpt("山頂", photo.getPath());
        BackupJob a = start(BackupJob.class);
        shadowOf(a).clickMenuItem(R.id.backupPicture);
        // The negative button runs only the listing, so the photo stays put and a list log is
        // written.
        clickButton(DialogInterface.BUTTON_NEGATIVE);
        await(() -> dialogMessage().startsWith("需要移動：1張"));
        assertTrue(photo.exists());
        assertTrue(log("移動路徑清單.").contains("需要移動|雪山|山頂|"));
    }

    @Test
    public void helpOpensTheGuide() {
        BackupJob a = start(BackupJob.class);
        shadowOf(a).clickMenuItem(R.id.helpMe);
        Intent it = next(a);
        // Help opens the guide through a view intent on its web address.
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("https://help.example/backup-guide.html", it.getDataString());
    }
}
