/*
 * Tests CheckList, the screen of CLH lists, each holding CLD items. Helpers insert lists and items
 * directly, write Big5 files, and read the row count after idle(). The tests cover search, hiding
 * group lists, creating, opening a list into CheckListDetail, and editing name, unit, date and
 * time from the long-press menu. They also cover deleting and copying with the items, and
 * exporting to and importing from Big5 CSV under wadi/list, both one file and the whole folder.
 * Bundled templates, multi-select and the import parse rules are also tested. Several flows finish
 * after the click, so the test awaits a dialog message or a row count before checking.
 */
package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import tw.fenvitia.balawu.TestKit;

public class CheckListTest extends TestKit {
    /**
     * Import files are written in Big5 and exports are read back in Big5.
     */
    static final Charset BIG5 = Charset.forName("Big5");
    SQLiteDatabase db;

    @Before
    public void openDb() {
        db = WadiDBHelper.getInstance(app(), null, 3).getWritableDatabase();
    }

    int clh(String name, String time, double tqty, String um) {
        db.execSQL("INSERT INTO CLH(NAME,TIME,TQTY,UM) VALUES(?,?,?,?)", new Object[]{name, time, tqty, um});
        // Returns the new list's _id; MAX(_id) is the row just inserted.
        return (int) one("SELECT MAX(_id) FROM CLH");
    }

    void cld(int clh, String seq, String name, double qty, double uv, String ok) {
        db.execSQL("INSERT INTO CLD(CLH_ID,SEQ,NAME,QTY,UV,CMT,ISOK) VALUES(?,?,?,?,?,?,?)",
                new Object[]{clh, seq, name, qty, uv, "", ok});
    }

    double one(String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getDouble(0) : -1;
        }
    }

    static int rows(CheckList a) {
        idle();
        return ((ListView) a.findViewById(R.id.lvCheckList)).getAdapter().getCount();
    }

    static void longPress(CheckList a, int pos) {
        ListView lv = a.findViewById(R.id.lvCheckList);
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, pos);
    }

    static File big5(File f, String text) throws Exception {
        // Creates folders such as wadi/list first, so the write does not fail on a missing path.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(BIG5));
        return f;
    }

    @Test
    public void browseSearchAndHideGroupLists() {
        clh("嘉明湖", "2024-05-01 08:00:00", 0, "公克");
        clh("雪山", "2024-05-02 08:00:00", 0, "公克");
        clh("隊員", "2024-05-03 08:00:00", 0, "群");
        CheckList a = start(CheckList.class);
        assertEquals(3, rows(a));
        ((SearchView) a.findViewById(R.id.svCheckList)).setQuery("雪", false);
        assertEquals(1, rows(a));
        ((SearchView) a.findViewById(R.id.svCheckList)).setQuery("", false);
        shadowOf(a).clickMenuItem(R.id.hideGroupList);
        // The hide action is confirmed with the neutral button, which also stores HIDE_GROUP_LIST
        // as true.
        clickButton(DialogInterface.BUTTON_NEUTRAL);
        // Hiding leaves two of the three lists.
        assertEquals(2, rows(a));
        assertTrue(prefs().getBoolean("HIDE_GROUP_LIST", false));
    }

    @Test
    public void createsAnEmptyList() {
        CheckList a = start(CheckList.class);
        shadowOf(a).clickMenuItem(R.id.createCLHfile);
        type("新清單");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // A new list gets unit 公克 and total 0.
        assertEquals("公克", queryString("SELECT UM FROM CLH WHERE NAME=? AND TQTY=0", "新清單"));
        assertEquals(1, rows(a));
    }

    @Test
    public void tapOpensTheListItems() {
        int id = clh("雪山", "2024-05-02 08:00:00", 0, "公克");
        CheckList a = start(CheckList.class);
        ((ListView) a.findViewById(R.id.lvCheckList)).performItemClick(null, 0, id);
        ShadowActivity.IntentForResult it = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CheckListDetail.class.getName(), it.intent.getComponent().getClassName());
        // CheckListDetail is started for a result with code 293 and the tapped list's CLH_ID.
        assertEquals(293, it.requestCode);
        assertEquals(id, it.intent.getIntExtra("CLH_ID", -1));
    }

    @Test
    public void editsNameUnitDateAndTime() {
        int id = clh("雪山", "2024-05-02 08:15:30", 0, "公克");
        CheckList a = start(CheckList.class);
        longPress(a, 0);
        // Menu index 2 renames the list, and index 5 below sets its unit; each is confirmed with
        // the positive button.
        clickItem(2);
        type("雪山主峰");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        longPress(a, 0);
        clickItem(5);
        type("元");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        longPress(a, 0);
        clickItem(3);
        ((DatePickerDialog) latestDialog()).updateDate(2024, 6, 9);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2024-07-09 08:15:30", queryString("SELECT TIME FROM CLH WHERE _id=" + id));
        longPress(a, 0);
        clickItem(4);
        ((TimePickerDialog) latestDialog()).updateTime(17, 45);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2024-07-09 17:45:00", queryString("SELECT TIME FROM CLH WHERE _id=" + id));
        assertEquals("雪山主峰|元", queryString("SELECT NAME||'|'||UM FROM CLH WHERE _id=" + id));
    }

    @Test
    public void deletesAListWithItsItems() {
        int id = clh("雪山", "2024-05-02 08:00:00", 0, "公克");
        cld(id, "1", "帳篷", 1, 2000, "N");
        CheckList a = start(CheckList.class);
        longPress(a, 0);
        // Index 6 deletes the list once confirmed, and its CLD rows go too.
        clickItem(6);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, one("SELECT COUNT(*) FROM CLH"), 0);
        assertEquals(0, one("SELECT COUNT(*) FROM CLD"), 0);
        assertEquals(0, rows(a));
    }

    /** The list redrawing under the confirm dialog does not change which list goes. */
    @Test
    public void deletesTheChosenListAfterARedraw() {
        clh("雪山", "2024-05-02 08:00:00", 0, "公克");
        clh("玉山", "2024-05-01 08:00:00", 0, "公克");
        CheckList a = start(CheckList.class);
        longPress(a, 0);
        clickItem(6);
        ListView lv = a.findViewById(R.id.lvCheckList);
        // Drawing row 1 under the confirm dialog must not move the delete off the long-pressed
        // row, so 雪山 goes and 玉山 stays.
        lv.getAdapter().getView(1, null, lv);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("玉山", queryString("SELECT GROUP_CONCAT(NAME) FROM CLH"));
    }

    /** The copy gets the source's items and their total, fractions included (12.5, not 12). */
    @Test
    public void copiesAListWithItsTotal() {
        int id = clh("雪山", "2024-05-02 08:00:00", 12.5, "公克");
        cld(id, "1", "瓦斯", 2.5, 5, "Y");
        CheckList a = start(CheckList.class);
        longPress(a, 0);
        // Index 7 copies the list once confirmed; the copy is the newest _id.
        clickItem(7);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        int copy = (int) one("SELECT MAX(_id) FROM CLH");
        assertEquals("雪山", queryString("SELECT NAME FROM CLH WHERE _id=" + copy));
        // 2.5 × 5 = 12.5, kept as a fraction.
        assertEquals(12.5, one("SELECT TQTY FROM CLH WHERE _id=" + copy), 1e-9);
        assertEquals("瓦斯|2.5|Y", queryString("SELECT NAME||'|'||QTY||'|'||ISOK FROM CLD WHERE CLH_ID=" + copy));
    }

    @Test
    public void exportsOneListAsBig5Csv() throws Exception {
        int id = clh("雪山", "2024-05-02 08:00:00", 0, "公克");
        cld(id, "1", "帳篷", 1, 2000, "Y");
        CheckList a = start(CheckList.class);
        longPress(a, 0);
        // Index 1 exports this list at once to wadi/list under the list's name.
        clickItem(1);
        List<String> lines = Files.readAllLines(wadi("list/雪山.csv").toPath(), BIG5);
        assertEquals("序號,項目名稱,說明,數量,單值,單位,確認否", lines.get(0));
        // Quantity and value carry three decimals, the comment is empty, and the unit comes from
        // the list.
        assertEquals("1,帳篷,,1.000,2000.000,公克,Y", lines.get(1));
    }

    @Test
    public void exportsAllLists() throws Exception {
        cld(clh("雪山", "2024-05-02 08:00:00", 0, "公克"), "1", "帳篷", 1, 2000, "N");
        cld(clh("玉山", "2024-05-03 08:00:00", 0, "元"), "1", "車資", 2, 600, "N");
        CheckList a = start(CheckList.class);
        shadowOf(a).clickMenuItem(R.id.exportAllCLH);
        // The export of every list starts only after the positive button, one file per list.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> dialogMessage().startsWith("共計匯出 2筆"));
        assertEquals("1,帳篷,,1.000,2000.000,公克,N", Files.readAllLines(wadi("list/雪山.csv").toPath(), BIG5).get(1));
        assertEquals("1,車資,,2.000,600.000,元,N", Files.readAllLines(wadi("list/玉山.csv").toPath(), BIG5).get(1));
    }

    @Test
    public void importsTheChosenCsv() throws Exception {
        // Two items give a total of 1 × 2000 + 2 × 800 = 3600; the list takes its name 武陵 from the
        // file name.
        File csv = big5(wadi("list/武陵.csv"), "序號,項目名稱,說明,數量,單值,單位,確認否\n1,帳篷,雙人,1,2000,公克,Y\n2,睡袋,,2,800,公克,N\n");
        CheckList a = start(CheckList.class);
        shadowOf(a).clickMenuItem(R.id.importCLHfile);
        ShadowActivity.IntentForResult it = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(282, it.requestCode);
        // The chooser starts in wadi/list, filtered to *.csv, with request code 282.
        assertEquals(wadi("list").getPath(), it.intent.getStringExtra("START_PATH"));
        assertEquals("*.csv", it.intent.getStringExtra("FILE_FILTER"));
        shadowOf(a).receiveResult(it.intent, Activity.RESULT_OK, new Intent().putExtra("SELECT_FILE", csv.getPath()));
        await(() -> dialogMessage().contains("武陵"));
        assertEquals(3600, one("SELECT TQTY FROM CLH WHERE NAME=?", "武陵"), 1e-9);
        assertEquals("公克", queryString("SELECT UM FROM CLH WHERE NAME=?", "武陵"));
        assertEquals("帳篷|雙人|Y", queryString("SELECT NAME||'|'||CMT||'|'||ISOK FROM CLD WHERE SEQ='1'"));
    }

    @Test
    public void importsEveryCsvInTheListFolder() throws Exception {
        // The line "h" is the skipped header; the totals are 2 × 10 = 20 and 1 × 50 = 50.
        big5(wadi("list/甲.csv"), "h\n1,水,,2,10,元\n");
        big5(wadi("list/乙.csv"), "h\n1,米,,1,50,元\n");
        // A .txt file in the folder is not imported, so only two lists appear.
        write(wadi("list/說明.txt"), "not a list");
        CheckList a = start(CheckList.class);
        shadowOf(a).clickMenuItem(R.id.importAllCLH);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> one("SELECT TQTY FROM CLH WHERE NAME=?", "甲") == 20 && one("SELECT TQTY FROM CLH WHERE NAME=?", "乙") == 50
                && a.dailogPb == null);
        assertEquals(2, one("SELECT COUNT(*) FROM CLH"), 0);
    }

    @Test
    public void importsTheBundledTemplates() {
        CheckList a = start(CheckList.class);
        // Both templates load within the menu call, so they are checked without awaiting.
        shadowOf(a).clickMenuItem(R.id.importDefaultCheckList);
        shadowOf(a).clickMenuItem(R.id.importDefaultExpenseList);
        assertEquals("公克", queryString("SELECT UM FROM CLH WHERE NAME=?", "裝備檢查表"));
        assertEquals("元", queryString("SELECT UM FROM CLH WHERE NAME=?", "費用清單"));
        // The expense template's stored total must equal the sum of QTY × UV over its items.
        assertEquals(one("SELECT SUM(QTY*UV) FROM CLD JOIN CLH ON CLH._id=CLH_ID WHERE CLH.NAME=?", "費用清單"),
                one("SELECT TQTY FROM CLH WHERE NAME=?", "費用清單"), 1e-9);
        assertEquals(2, rows(a));
    }

    @Test
    public void multiSelectDeletesAndExports() throws Exception {
        int keep = clh("雪山", "2024-05-01 08:00:00", 0, "公克");
        int gone = clh("玉山", "2024-05-02 08:00:00", 0, "公克");
        cld(keep, "1", "帳篷", 1, 2000, "N");
        cld(gone, "1", "睡袋", 1, 800, "N");
        CheckList a = start(CheckList.class);
        ListView lv = a.findViewById(R.id.lvCheckList);
        shadowOf(a).clickMenuItem(R.id.doSelect);
        // In multi-select mode a tap at position 1 selects 雪山, whose id is keep.
        lv.performItemClick(null, 1, keep);
        shadowOf(a).clickMenuItem(R.id.doSelect);
        // Index 4 exports only the selected list, so 玉山.csv must not be written.
        clickItem(4);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> dialogMessage().startsWith("共計匯出 1筆"));
        assertTrue(!wadi("list/玉山.csv").exists());
        shadowOf(a).clickMenuItem(R.id.doSelect);
        clickItem(2);
        // Picking index 2 and then index 3 ends with 玉山 and its item deleted while 雪山 stays.
        clickItem(3);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> one("SELECT COUNT(*) FROM CLH") == 1);
        assertEquals("雪山", queryString("SELECT NAME FROM CLH"));
        assertEquals("帳篷", queryString("SELECT GROUP_CONCAT(NAME) FROM CLD"));
    }

    /**
     * Import rules: the header line is skipped; a row with quantity or value 0 or less is dropped;
     * a non-numeric quantity stays 1; only the comma separates cells (a line split by semicolons or
     * tabs lands whole in SEQ); the first unit given becomes the list's unit.
     */
    @Test
    public void importRulesForBadLinesAndDelimiters() throws Exception {
        // Worked total: 2 × 3 = 6, plus 4 from 文字數量 with quantity 1, plus 1 and 1 for the
        // semicolon and tab lines, gives 12. The zero-quantity and negative-value rows are
        // dropped.
        File csv = big5(wadi("list/規則.csv"), "序號,項目名稱\n1,好,,2,3,公斤,Y\n2,零數量,,0,5,元\n3,負值,,1,-5\n"
                + "4,文字數量,,多,4\n5;分號;;2;3\n6\t定位\t\t2\t3\n");
        CheckList a = start(CheckList.class);
        // Calls the importer directly, without the chooser.
        a.importCSVfile(csv.getPath(), "");
        await(() -> dialogMessage().contains("規則"));
        assertEquals(12, one("SELECT TQTY FROM CLH WHERE NAME=?", "規則"), 1e-9);
        assertEquals("公斤", queryString("SELECT UM FROM CLH WHERE NAME=?", "規則"));
        // Ordered by _id, so SEQ shows the rows kept in file order, with the whole semicolon and
        // tab lines stored as SEQ.
        assertEquals("1,4,5;分號;;2;3,6\t定位\t\t2\t3", queryString("SELECT GROUP_CONCAT(SEQ) FROM (SELECT SEQ FROM CLD ORDER BY _id)"));
        assertEquals(4 + 1 + 1, one("SELECT SUM(QTY*UV) FROM CLD WHERE SEQ<>'1'"), 1e-9);
    }
}
