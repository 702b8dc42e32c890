/*
 * Tests the detail screen, which shows the CLD items of one CLH list. The setup inserts one CLH
 * row 雪山 (unit 公克, total 0) and keeps its _id, and cld adds items to it with comment 備註. Tests
 * open the screen with CLH_ID alone (select mode) or also with ACTION_MOD EDIT, then act through
 * taps, long-press menus and option menus. They check the ISOK flags, the item rows and the list
 * total TQTY, which follows the sum of QTY×UV. Adds and edits run a real EditCLD built from the
 * started intent and feed its result back.
 */
package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import tw.fenvitia.balawu.TestKit;

public class CheckListDetailTest extends TestKit {
    /**
     * Writable handle shared by cld() and one(), taken from the same helper instance the screen
     * uses.
     */
    SQLiteDatabase db;
    /**
     * The _id of the single list inserted in setup; every cld row points at it.
     */
    int clh;

    @Before
    public void oneList() {
        db = WadiDBHelper.getInstance(app(), null, 3).getWritableDatabase();
        db.execSQL("INSERT INTO CLH(NAME,TIME,TQTY,UM) VALUES('雪山','2024-05-02 08:00:00',0,'公克')");
        // Only one CLH row exists at this point, so MAX(_id) is that row.
        clh = (int) one("SELECT MAX(_id) FROM CLH");
    }

    void cld(String seq, String name, double qty, double uv, String ok) {
        db.execSQL("INSERT INTO CLD(CLH_ID,SEQ,NAME,QTY,UV,CMT,ISOK) VALUES(?,?,?,?,?,?,?)",
                new Object[]{clh, seq, name, qty, uv, "備註", ok});
    }

    double one(String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            // Returns the first column as a double, or -1 when the query returns no row.
            return c.moveToFirst() ? c.getDouble(0) : -1;
        }
    }

    /** As CheckList starts it: CLH_ID only, so select mode is on. */
    CheckListDetail open() {
        return start(CheckListDetail.class, "CLH_ID", clh);
    }

    static ListView lv(CheckListDetail a) {
        // Every read of the list runs idle() first, so counts are read after it.
        idle();
        return a.findViewById(R.id.lvCheckListDetail);
    }

    static String firstName(CheckListDetail a) {
        // The item name is taken from column 3 of the adapter's cursor; firstName relies on that
        // index.
        return ((Cursor) lv(a).getAdapter().getItem(0)).getString(3);
    }

    static void longPress(CheckListDetail a, int pos) {
        // Calls the listener directly, with a null view and the id equal to the position.
        lv(a).getOnItemLongClickListener().onItemLongClick(lv(a), null, pos, pos);
    }

    /** Runs the EditCLD the detail screen started, typing name and quantity, and hands its result back. */
    static Intent throughEditCLD(CheckListDetail a, String name, String qty) {
        ShadowActivity.IntentForResult it = shadowOf(a).getNextStartedActivityForResult();
        // The detail screen must start EditCLD for a result with request code 210.
        assertEquals(210, it.requestCode);
        EditCLD e = Robolectric.buildActivity(EditCLD.class, it.intent).setup().get();
        ((EditText) e.findViewById(R.id.txtName)).setText(name);
        // With qty null the quantity field keeps what EditCLD filled from the intent.
        if (qty != null) ((EditText) e.findViewById(R.id.txtQty)).setText(qty);
        e.doSave(null);
        // Hands EditCLD's own result code and intent back to the detail screen, which then writes
        // the row and the total.
        shadowOf(a).receiveResult(it.intent, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
        return it.intent;
    }

    @Test
    public void browsesSearchesFiltersAndSorts() {
        // One confirmed item and two unconfirmed, two of them with 睡 in the name.
        cld("1", "帳篷", 1, 2000, "Y");
        cld("2", "睡袋", 1, 800, "N");
        cld("3", "睡墊", 2, 300, "N");
        CheckListDetail a = open();
        assertEquals("雪山", ((TextView) a.findViewById(R.id.txtClhTitle)).getText().toString());
        assertEquals(3, lv(a).getCount());
        ((SearchView) a.findViewById(R.id.svCheckListDetail)).setQuery("睡", false);
        assertEquals(2, lv(a).getCount());
        ((SearchView) a.findViewById(R.id.svCheckListDetail)).setQuery("", false);
        shadowOf(a).clickMenuItem(R.id.cldFilter);
        // The filter cycles with each tap: 1 row (the one Y item), then 2 rows (the two N items),
        // and the third tap returns to all.
        assertEquals(1, lv(a).getCount());
        shadowOf(a).clickMenuItem(R.id.cldFilter);
        assertEquals(2, lv(a).getCount());
        shadowOf(a).clickMenuItem(R.id.cldFilter);
        shadowOf(a).clickMenuItem(R.id.cldSorting);
        // Sort orders are picked by dialog index; the first name shown is the only check on what
        // each index does.
        clickItem(7);
        assertEquals("帳篷", firstName(a));
        shadowOf(a).clickMenuItem(R.id.cldSorting);
        clickItem(4);
        assertEquals("睡袋", firstName(a));
    }

    @Test
    public void tapInSelectModeTogglesConfirmed() {
        cld("1", "帳篷", 1, 2000, "N");
        CheckListDetail a = open();
        // In select mode a tap flips ISOK from N to Y.
        lv(a).performItemClick(null, 0, 0);
        assertEquals("Y", queryString("SELECT ISOK FROM CLD"));
        longPress(a, 0);
        // Index 3 of the long-press menu flips it back to N.
        clickItem(3);
        assertEquals("N", queryString("SELECT ISOK FROM CLD"));
    }

    /** A new item comes back from EditCLD unconfirmed ("N"), and the list total follows. */
    @Test
    public void addsAnItemThroughEditCLD() {
        CheckListDetail a = open();
        shadowOf(a).clickMenuItem(R.id.createCLD);
        Intent sent = throughEditCLD(a, "頭燈", "3");
        assertEquals("INSERT", sent.getStringExtra("ACTION"));
        assertEquals("雪山", sent.getStringExtra("CLH_NAME"));
        // Only name and quantity are typed, so UV comes back as 1 and ISOK as N.
        assertEquals("頭燈|3|1|N", queryString("SELECT NAME||'|'||QTY||'|'||UV||'|'||ISOK FROM CLD"));
        // The total is 3 × 1 = 3.
        assertEquals(3, one("SELECT TQTY FROM CLH"), 1e-9);
    }

    /** Editing keeps the confirmed flag and the fractional quantity it was given. */
    @Test
    public void editsAnItemThroughEditCLD() {
        cld("1", "瓦斯", 2.5, 4, "Y");
        CheckListDetail a = start(CheckListDetail.class, "CLH_ID", clh, "ACTION_MOD", "EDIT");
        // In EDIT mode a tap opens EditCLD for the item instead of toggling its flag.
        lv(a).performItemClick(null, 0, 0);
        Intent sent = throughEditCLD(a, "高山瓦斯", null);
        assertEquals(2.5, sent.getDoubleExtra("QTY", 0), 1e-9);
        assertEquals("高山瓦斯|2.5|Y", queryString("SELECT NAME||'|'||QTY||'|'||ISOK FROM CLD"));
        // The total is 2.5 × 4 = 10, so the fraction is not rounded.
        assertEquals(10, one("SELECT TQTY FROM CLH"), 1e-9);
    }

    @Test
    public void copiesAnItem() {
        cld("1", "瓦斯", 2.5, 4, "Y");
        CheckListDetail a = open();
        longPress(a, 0);
        // Index 1 copies the item with every field, including the comment and the Y flag.
        clickItem(1);
        assertEquals("瓦斯|2.5|4|備註|Y", queryString("SELECT NAME||'|'||QTY||'|'||UV||'|'||CMT||'|'||ISOK FROM CLD WHERE _id=(SELECT MAX(_id) FROM CLD)"));
        // Two rows of 2.5 × 4 give a total of 20.
        assertEquals(20, one("SELECT TQTY FROM CLH"), 1e-9);
        assertEquals(2, lv(a).getCount());
    }

    /** The list redrawing under the confirm dialog does not change which item goes. */
    @Test
    public void deletesAnItem() {
        cld("1", "帳篷", 1, 2000, "N");
        cld("2", "睡袋", 1, 800, "N");
        CheckListDetail a = open();
        longPress(a, 0);
        // Index 2 asks to delete, and row 1 is drawn before the confirm.
        clickItem(2);
        lv(a).getAdapter().getView(1, null, lv(a));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("睡袋", queryString("SELECT GROUP_CONCAT(NAME) FROM CLD"));
        // Only 睡袋 is left, so the total is 800 × 1.
        assertEquals(800, one("SELECT TQTY FROM CLH"), 1e-9);
    }

    @Test
    public void bulkAllYesAllNoInvertAndDeleteConfirmed() throws Exception {
        cld("1", "帳篷", 1, 2000, "Y");
        cld("2", "睡袋", 1, 800, "N");
        cld("3", "睡墊", 1, 300, "N");
        CheckListDetail a = open();
        shadowOf(a).clickMenuItem(R.id.doSelect);
        // Index 1 marks all items Y, and index 0 then marks all items N.
        clickItem(1);
        assertEquals(3, one("SELECT COUNT(*) FROM CLD WHERE ISOK='Y'"), 0);
        shadowOf(a).clickMenuItem(R.id.doSelect);
        clickItem(0);
        assertEquals(3, one("SELECT COUNT(*) FROM CLD WHERE ISOK='N'"), 0);
        // Sets only 帳篷 to Y, so the invert below leaves 睡袋 and 睡墊 as the confirmed ones.
        db.execSQL("UPDATE CLD SET ISOK='Y' WHERE SEQ='1'");
        shadowOf(a).clickMenuItem(R.id.doSelect);
        clickItem(2);
        assertEquals("睡袋,睡墊", queryString("SELECT GROUP_CONCAT(NAME) FROM CLD WHERE ISOK='Y'"));
        shadowOf(a).clickMenuItem(R.id.doSelect);
        // Index 3 deletes the confirmed items once the positive button is clicked, leaving 帳篷 with
        // a total of 2000 × 1.
        clickItem(3);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> lv(a).getCount() == 1);
        assertEquals("帳篷", queryString("SELECT GROUP_CONCAT(NAME) FROM CLD"));
        assertEquals(2000, one("SELECT TQTY FROM CLH"), 1e-9);
    }
}
