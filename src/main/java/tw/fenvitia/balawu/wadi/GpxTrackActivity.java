/*
 * Lists the tracks (TRK rows) of the one GPX record named by the launching intent's "GPX_ID"
 * extra, with a name search, and offers per-row actions through a dialog: rename, merge two
 * tracks, show statistics, export to a .gpx file or delete. The menu adds delete-all, import from
 * a .gpx file and rebuild. Reads go through initDB, which builds sqlQuery from a WHERE filter, and
 * requery, which reruns that stored query and swaps the adapter's cursor; each write ends with
 * requery so the list matches the database. Row actions rely on getCurrentRecordField having
 * stored curID, curTrkID and curName before the action dialog opens. Import is asynchronous:
 * GpxFile calls setGpxValue when parsing ends.
 */
package tw.fenvitia.balawu.wadi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.DialogEditText;
import tw.fenvitia.balawu.toolbox.GpxFile;
import tw.fenvitia.balawu.toolbox.GpxMarker;
import tw.fenvitia.balawu.toolbox.GpxPoint;
import tw.fenvitia.balawu.toolbox.GpxTrack;

public class GpxTrackActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener {
    /**
     * onActivityResult requeries the list whenever a result comes back with this code, whatever
     * the result code is.
     */
    static final int REQUEST_EDIT_RECORD = 210;
    private String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Default start folder for the file chooser, used when refGPXfilePath no longer points to an
     * existing file.
     */
    private String WADI_PATH = ROOT + File.separator + "wadi" + File.separator;
    private String ROOT_OLD = ROOT;

    ListView lv;
    TextView txtGpxName;
    SearchView searchView;
    String sqlQuery;
    SimpleCursorAdapter adapter;
    SQLiteDatabase wadiDB;
    Cursor rec;
    Context curContext;
    WadiDBHelper wadiDBHelper;
    /**
     * curID holds the row's _id (cursor column 0) and curTrkID its TRK_ID within the GPX; the
     * action handlers use them as the target row.
     */
    int curID;
    String curName;
    int curGPXid;
    String curGPXname;
    int curTrkID;


    /**
     * Chooser kind passed to getIntentFileChooser; readCookies replaces this default with the
     * stored setting.
     */
    String FILE_CHOOSER= "TREE";
    /**
     * Base WHERE clause; onCreate narrows it to the current GPX, and the search appends a NAME
     * LIKE condition to a copy without changing this field.
     */
    String strFilter = "WHERE 1=1 ";

    /**
     * Up to two tracks picked for merging: selID holds _id values, selTrkId the matching TRK_ID
     * values, -1 marks an empty slot, and selCount counts filled slots.
     */
    int selID1 = -1, selID2 = -1;
    int selTrkId1 = -1, selTrkId2 = -1;
    int selCount = 0;
    /**
     * GPX id currently being recorded, read from preferences; merging and importing are refused
     * when it equals curGPXid.
     */
    int curRecGPXid = -1;
    String refGPXfilePath = "";

    /**
     * Tolerance passed to GpxTrack.rdp in getTrkInformation; 1.5 is the default until readCookies
     * loads the preference.
     */
    float rdpFactor = 1.5f;
    GpxFile gpxFile;
    DialogInterface.OnClickListener deleteRecListener = new deleteRecDialogListener();
    /**
     * onCreate sets this to UTC so a millisecond span formatted as a Date reads as elapsed time,
     * e.g. 3,723,000 ms as 01:02:03, with no zone offset added.
     */
    SimpleDateFormat totTimeFormat = new SimpleDateFormat("HH:mm:ss");

    BalaTool tool = new BalaTool(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the action bar and view lookups below, which depend on the layout and
        // toolbar ids given here.
        tool.setNormalMode(R.layout.activity_gpx_trk, R.id.dbTRKToolbar, false);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle("航段");
        }

        lv = findViewById(R.id.lvTRK);
        txtGpxName = findViewById(R.id.lblCurrentPath);

        curContext = this;
        // -1 when the intent carries no GPX_ID extra.
        curGPXid = getIntent().getIntExtra("GPX_ID", -1);
        wadiDBHelper = WadiDBHelper.getInstance(this, null, 3);
        wadiDB = wadiDBHelper.getWritableDatabase();

        curGPXname = wadiDBHelper.getGpxName(curGPXid);
        txtGpxName.setText(curGPXname);
        // Every list query, including search, starts from this filter; initDB appends the ORDER
        // BY.
        strFilter = "WHERE GPX_ID= "+curGPXid+" ";
        // 檢查是否有錄製航段
        wadiDBHelper.checkTrk(curGPXid);
        // Builds sqlQuery and the adapter before the search listener is attached, since that
        // listener calls initDB again on each change.
        initDB(strFilter);

        searchView = findViewById(R.id.searchViewTrk);
        setSearchViewListener();

        totTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Preferences load after the list is built; the values are only read later by user actions
        // such as merge, import and track info.
        readCookies();
    } // onCreate

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Swapping in a null cursor makes the adapter close the one it holds.
        if (adapter != null) adapter.changeCursor(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode==REQUEST_EDIT_RECORD) {
            requery();
        } // if REQUEST_EDIT_RECORD

        if (resultCode==RESULT_OK) {
            switch (requestCode) {
                // 270 is the request code chooseGPXfile starts the chooser with; the chosen path
                // arrives in the SELECT_FILE extra.
                case 270: // file chooser
                    String selectedFile = data.getStringExtra("SELECT_FILE");
                    if (selectedFile != null) importGPXfile(selectedFile);
                    break;
            } // switch
        } // if RESULT_OK
    } // onActivityResult


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_gpx_trk, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.deleteAll:
                // Flag 1 starts the two-step confirmation; deleting happens only on the second
                // dialog.
                deleteAllTrk(1);
                break;
            case R.id.importGPXfile:
                chooseGPXfile();
                break;
            case R.id.refreshTrk:
                // Rebuilds the TRK rows for this GPX, then reruns the stored query to show them.
                wadiDBHelper.reCreateTRK(curGPXid);
                requery();
                break;
            case android.R.id.home:
                finish();
                break;
        } // switch

        // Returns the superclass result even for items handled above.
        return super.onOptionsItemSelected(item);
    } // onOptionsItemSelected


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectAction(position);
    }


    public void getCurrentRecordField(int position)
    {
        // rec is always the cursor the adapter shows, because initDB and requery assign it and
        // hand it to the adapter together, so the list position maps to this cursor row.
        rec.moveToPosition(position);
        // get current record's ID
        curID = rec.getInt(0);
        curTrkID = rec.getInt(rec.getColumnIndex("TRK_ID"));
        curName = rec.getString(rec.getColumnIndex("NAME"));
    } // getCurrentRecordField


    public void initDB(String filterQuery)
    {
        // Builds the query for a filter, rebuilds the TRK rows once if it returns nothing, then
        // makes a new adapter with a ViewBinder and attaches it together with the click handlers.
        String fields = "TRK.*";
        // create Cursor
        sqlQuery = "SELECT " + fields +" FROM TRK "+ filterQuery + " ORDER BY GPX_ID, TRK_ID ";
        // Detaches and closes the previous cursor before opening a new one, so search keystrokes
        // don't leave cursors open.
        if (adapter != null) adapter.changeCursor(null);
        rec = wadiDB.rawQuery(sqlQuery, null);

        // 若查詢不到資料則重建航段紀錄
        if (!rec.moveToFirst()) {
            // Closed before reCreateTRK runs; the same query is then reopened to pick up the
            // rebuilt rows.
            rec.close();
            wadiDBHelper.reCreateTRK(curGPXid);
            // 重新查詢航段紀錄
            rec = wadiDB.rawQuery(sqlQuery, null);
        } // if

        int[] to = new int[]{R.id.trkGPXid, R.id.trkInformation, R.id.trkName};  // bind Name ids to View ids
        String[] from = new String[]{ "GPX_ID", "TRK_ID", "NAME", "TRKID"};
        adapter = new SimpleCursorAdapter(this, R.layout.listview_trk,
                rec, // DB Cursor
                WadiDBHelper.fldRecTRK, // fields to bind to
                to, 0);

        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        // Long-press opens the same action dialog; returning true consumes the event so the normal
        // click doesn't fire as well.
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                selectAction(position);
                return true;
            }
        });

        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                TextView v;
                v = (TextView) view;
                // Column 0 is the same value getCurrentRecordField stores as curID, which is what
                // selID1 and selID2 hold, so tracks chosen for merging are drawn in red.
                int trkId = cursor.getInt(0);
                switch (columnIndex) {
                    // Column 3 only gets a color and returns false so the adapter still writes its
                    // text; column 2 gets computed time and elevation text and returns true; other
                    // columns use default binding.
                    case 3:
                        // 設定選取航段顏色
                        if (trkId == selID1 || trkId == selID2) {
                            v.setTextColor(0xFFFF0000); // Red
                        } else {
                            v.setTextColor(0xFF0077AA);
                        }
                        break;
                    case 2:
                        // 顯示 航段資訊
                        int trkID = cursor.getInt(columnIndex);
                        v.setText(wadiDBHelper.getTrkTimeEle(curGPXid, trkID));
                        return true;
                }
                return false;
            }
        });
        requery();
    } // initDB


    public void setSearchViewListener() {
        searchView.setIconifiedByDefault(false);
        searchView.setFocusable(false);
        searchView.setBackgroundColor(0x22008577);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String pattern)
            {
                // An empty pattern restores the plain GPX filter; single quotes are doubled for
                // SQL, so "Bob's" becomes '%Bob''s%'.
                String str = strFilter;
                if (pattern.length() > 0)
                    str = str +" AND NAME LIKE '%"+ pattern.replace("'", "''") +"%' ";
                // Each keystroke rebuilds the query and the adapter; requery later reuses this
                // filtered query.
                initDB(str);
                return true;
            } // onQueryTextChange

            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // hide softInput keyboard
                if (searchView != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    searchView.clearFocus();
                }

                // Returning true marks the submit as handled, so the SearchView takes no further
                // action.
                return true;
            } // onQueryTextSubmit
        });
    } // setSearchViewListener


    public void selectAction(int position) {
        // The array order must match the switch indices below: 0 rename, 1 merge, 2 info, 3
        // export, 4 delete.
        final String[] lstAction = new String[]{
                "修改 航段名稱",
                "合併 航段",
                "查詢 航段資訊",
                "輸出 gpx檔",
                "刪除 這個航段"
        };

        // Stores the tapped row's fields before the dialog opens, so every action below works on
        // this row.
        getCurrentRecordField(position);
        AlertDialog.Builder listDialog = new AlertDialog.Builder(this);
        listDialog.setItems(lstAction, new DialogInterface.OnClickListener() {
            // which 表示點選第幾個項目（第一個是0,第二個是1，以此類推）
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case 0: // 修改記錄名稱
                        editTrkName();
                        break;

                    case 1: // 合併記錄
                        mergeTrackChoose();
                        break;

                    case 2: // 查詢航段資訊
                        showTrackInfo();
                        break;

                    case 3: // 輸出 gpx檔
                        exportGpxFile();
                        break;

                    case 4: // 刪除 這個航段
                        deleteRecord();
                        break;
                } // switch
            } // onClick
        });
        listDialog.show();
    } // selectAction


    /**
     *  編輯航段 名稱
     */
    private void editTrkName() {
        // The input box starts with the current name.
        DialogEditText dialogEdit = new DialogEditText(curContext, "請輸入航段名稱", "", curName);

        new AlertDialog.Builder(curContext)
                .setView(dialogEdit)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = dialogEdit.getInputText();
                        // A null or unchanged name writes nothing; the new name is bound as a
                        // parameter, while the row is chosen by curID.
                        if (newName != null && !newName.equals(curName)) {
                            String strSQL = "UPDATE TRK SET NAME=? WHERE _id="+curID+";";
                            wadiDB.execSQL(strSQL, new Object[]{newName});
                            requery();
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
    } // editTrkName



    /**
     *  合併 航段紀錄
     */
    public void mergeTrackChoose() {
        // Toggles the tapped row in or out of the two-slot selection; when both slots are full,
        // asks whether to merge.
        if (curGPXid == curRecGPXid) {
            tool.showMessage("錄製中的軌跡, 無法合併航段");
            return;
        }

        // An unselected row fills the first free slot, checking slot 1 first; a selected row is
        // cleared. Example: tap A gives selID1=A and count 1 with a prompt, tap B gives selID2=B
        // and count 2 with the confirm dialog, and a third row is refused.
        if (curID != selID1 && curID != selID2) {
            if (selCount >= 2) {
                tool.showDialogMessage("錯誤!!", "最多只能選2個軌跡記錄!!");
                return;
            } else {
                if (selID1 == -1) {
                    selID1 = curID;
                    selTrkId1 = curTrkID;
                } else {
                    selID2 = curID;
                    selTrkId2 = curTrkID;
                } // if
                selCount++;
            } // if
        } else {
            if (curID == selID1) {
                selID1 = -1;
                selTrkId1 = -1;
            } else {
                selID2 = -1;
                selTrkId2 = -1;
            } // if
            // Clearing slot 1 while slot 2 stays full means the next pick fills slot 1 again.
            selCount--;
        } // if
        if (selCount == 1) {
            tool.showMessage("請再選一個航段!!");
        } // if
        // Both slots must be filled, not only the count, before the merge is offered.
        if (selCount == 2 && selID1 != -1 && selID2 != -1) {
            new AlertDialog.Builder(GpxTrackActivity.this)
                    .setMessage("確定要合併這兩份航段嗎？\n[確定]：開始合併\n[取消]：不要合併\n")
                    .setTitle("確定嗎？")
                    .setCancelable(false)
                    .setIcon(R.drawable.ic_alert)
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mergeRecord();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // 取消目前航段的選取
                            if (curID == selID1) {
                                selID1 = -1;
                                selTrkId1 = -1;
                            } else {
                                selID2 = -1;
                                selTrkId2 = -1;
                            } // if
                            selCount--;
                            dialog.cancel();
                            requery();
                        }
                    }
                    ).show();
        } // if selCount
        // Rebinds the list so the selection colors update at once.
        requery();
    } // mergeTrackChoose


    /**
     *  合併 航段
     */
    public void mergeRecord()
    {
        int trgTrk, srcTrk;
        // The track with the smaller _id is kept and the other is merged into it. Example:
        // selID1=12 (TRK_ID 2) and selID2=7 (TRK_ID 1) give src 2 and trg 1, so the points of
        // track 2 move to track 1.
        if (selID1 < selID2) {
            srcTrk = selTrkId2;
            trgTrk = selTrkId1;
        } else {
            srcTrk = selTrkId1;
            trgTrk = selTrkId2;
        } // if
        // update TRKPT TRK_ID
        String strSQL = String.format("UPDATE TRKPT SET TRK_ID = %d WHERE GPX_ID = %d AND TRK_ID = %d ;",
                trgTrk, curGPXid, srcTrk);
        // Points are moved before the source TRK row is deleted, so none are left under a TRK_ID
        // with no track row.
        wadiDB.execSQL(strSQL);
        // delete TRK
        String where = String.format("GPX_ID = %d AND TRK_ID = %d ", curGPXid, srcTrk);
        wadiDB.delete("TRK", where, null);
        // 清除選取的航段
        selID1 = -1;
        selTrkId1 = -1;
        selID2 = -1;
        selTrkId2 = -1;
        selCount = 0;
        // refresh data
        requery();
        tool.showDialogMessage("合併完成", "兩份航段已合併完成!!");
    } // mergeRecord


    /**
     * 刪除 航段
     */
    public void deleteRecord()
    {
        // Both buttons share one listener, which acts only on BUTTON_POSITIVE; "不要" simply closes
        // the dialog.
        String str = "確定要刪除此航段嗎？\n" + curName;
        new AlertDialog.Builder(this)
                .setMessage(str)
                .setTitle("確定嗎？")
                .setPositiveButton("確定", deleteRecListener)
                .setNegativeButton("不要", deleteRecListener)
                .setCancelable(false).setIcon(R.drawable.ic_alert).show();
    } // deleteRecord


    // 航段 刪除 , dialog 中的 listener
    class deleteRecDialogListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int whichButton) {
            String str;
            switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Uses the _id stored by getCurrentRecordField when the row was chosen.
                    int record_id = curID;
                    //  刪除 航段內所有航點
                    str = String.format(" GPX_ID=%d AND TRK_ID=%d ", curGPXid, curTrkID);
                    // Points are matched by GPX_ID and TRK_ID, while the track row is deleted by
                    // its _id.
                    wadiDB.delete("TRKPT", str,null);
                    //  刪除 航段
                    str = "_id=" + record_id;
                    wadiDB.delete("TRK", str,null);
                    //  重新計算 GPX 資料
                    wadiDBHelper.reCalculateGPX(curGPXid);
                    //  refresh data
                    requery();
                    break;
            }
        } // onClick
    } // deleteRecDialogListener

    private void requery() {
        // Reruns the last query built by initDB, so an active search filter stays applied;
        // changeCursor closes the previous cursor.
        rec = wadiDB.rawQuery(sqlQuery, null);
        adapter.changeCursor(rec);  // adapter
    } // requery


    /**
     *  某個GPX記錄檔 刪除全部 航段
     * @param intFlag : 確認次數, 大於 1 才真正刪除
     */
    public void deleteAllTrk(int intFlag)
    {
        // The condition begins with AND, the form getRecordCount receives here; the count is
        // checked again on each confirmation step.
        String str = String.format(" AND GPX_ID=%d ", curGPXid );
        // 檢查是否有航段紀錄可以刪除
        int iCnt = wadiDBHelper.getRecordCount("TRK", str);
        // With no tracks, no confirmation dialog opens.
        if (iCnt < 1) {
            tool.showDialogMessage("無法刪除", "沒有任何航段可以刪除!!");
            return;
        } // if
        // Flag 1 shows the first dialog, and its OK calls this method with 2, which shows the
        // "再確定一次" dialog; only OK on that second dialog deletes.
        String Msg = (intFlag>1) ? "再確定一次!!\n\n" : "";
        Msg += "確定要刪除 全部航段 嗎?\n\n";

        new AlertDialog.Builder(this)
                .setTitle("確定要刪除嗎?")
                .setMessage(Msg)
                .setIcon(R.drawable.ic_alert)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String str;
                        if (intFlag>1) {
                            str = " GPX_ID=" + curGPXid;
                            //  刪除 航段內所有航點
                            wadiDB.delete("TRKPT", str, null);
                            //  刪除 航段
                            int iDel = wadiDBHelper.TRKdelete(str);
                            tool.showMessage(String.format("共計刪除%d條航段", iDel));
                            //  重新計算 GPX 資料
                            wadiDBHelper.reCalculateGPX(curGPXid);
                            //  refresh data
                            requery();
                        } else {
                            deleteAllTrk(intFlag + 1);
                        } // if
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    } // deleteAllTrk



    public void exportGpxFile()
    {
        // Uses the track's name as the file name; outputGPXfile returns the name that is then
        // handed to moveFromSAF2ROOT.
        String fName = wadiDBHelper.getTrkName(curGPXid, curTrkID);
        fName = wadiDBHelper.outputGPXfile(curGPXid, curTrkID, fName, "gpx" );
        tool.moveFromSAF2ROOT(fName);
    } // exportGpxFile


    /**
     *  顯示 航段資訊
     */
    public void showTrackInfo()
    {
        // TRK_ID is shown as the track's order.
        String strMsg = String.format("順序：%d\n\n", curTrkID);
        strMsg += getTrkInformation(curGPXid, curTrkID);
        // 顯示 航段資訊
        tool.showDialogMessage(curName, strMsg);
    } // showTrackInfo


    /**
     * Reads the track's points in order, sums distance and finds the earliest and latest time on
     * the raw points, then simplifies with rdp and computes the elevation range, climb and descent
     * with a low-pass filter; returns an empty string when the track has no points.
     */
    public String getTrkInformation(int _GPX_id, int _TRK_id)
    {
        GpxTrack track = new GpxTrack();
        String strQuery =   "SELECT * FROM TRKPT WHERE GPX_ID="+_GPX_id+" "
                +"AND TRK_ID="+_TRK_id+" "
                + "ORDER BY TRK_ID, TRKSEQ_ID, TIME, _id";
        // _LAT and _LON start at 0, so the first point's "previous" is 0,0; the count > 0 check
        // skips that leg.
        double _pLat, _LAT = 0, _LON = 0, _pLon, _ELE;
        String _TIME, str, strMsg = "";
        Date minTimeZ = null, maxTimeZ = null, _pTIMEz = null;
        double tempDistance = 0, total_distance = 0;
        Cursor detailRec = wadiDB.rawQuery(strQuery, null);
        if (detailRec.moveToFirst()) {
            _ELE = 0;
            int count = 0;
            do {
                _pLat = _LAT;
                _pLon = _LON;
                _LAT = detailRec.getDouble(detailRec.getColumnIndex("LAT"));
                _LON = detailRec.getDouble(detailRec.getColumnIndex("LON"));
                _ELE = detailRec.getDouble(detailRec.getColumnIndex("ELE"));
                _TIME = detailRec.getString(detailRec.getColumnIndex("TIME"));
                // A point with no time is kept with an empty string and has no effect on the time
                // span.
                if (tool.isEmptyString(_TIME)) {
                    _TIME = "";
                } else {
                    str = tool.UTC2Local(_TIME);
                    Date TIMEz = tool.string2Date(str);
                    if (TIMEz != null) {
                        // minTimeZ keeps the earliest time, and _pTIMEz only moves forward, so
                        // out-of-order points don't shorten the span: 10:00, 09:50, 10:30 give
                        // 09:50 to 10:30, 40 minutes.
                        if (minTimeZ==null || TIMEz.before(minTimeZ)) {
                            minTimeZ= TIMEz;
                        } // if 比第一點時間早
                        if (_pTIMEz== null || TIMEz.after(_pTIMEz)) {
                            _pTIMEz = TIMEz;
                        } // if 比前一點時間晚
                        maxTimeZ = _pTIMEz;
                    } // if
                } // if _TIME
                if (count > 0) {
                    // Distance uses every raw point before rdp, so simplification does not shorten
                    // it.
                    tempDistance = tool.calDistance(_LAT, _LON, _pLat, _pLon);
                    total_distance += tempDistance;
                } // if
                track.addPoint( _LAT, _LON, _ELE,  _TIME);
                count++;
            } while (detailRec.moveToNext());
            if (track.lstPoint.size() > 0) {
                track.name = wadiDBHelper.getTrkName(curRecGPXid, _TRK_id);
                // The elevation figures below read track.lstPoint after this call.
                track.rdp(rdpFactor);
                // 初始化參數
                double Ft = tool.calEleFilter(count);
                double min_elevation, max_elevation,
                        uphill_height=0, downhill_height=0; // 爬昇, 下降
                // Min and max start from the first point, so the loop begins at 1; the range
                // includes points flagged isPassEle.
                min_elevation = max_elevation = track.lstPoint.get(0).ele;
                double lpfFt = min_elevation;
                double lpf_p1 = min_elevation;
                GpxPoint pt;
                for (int i=1; i<track.lstPoint.size(); i++) {
                    pt = track.lstPoint.get(i);
                    if (pt.ele < min_elevation) min_elevation = pt.ele;
                    if (pt.ele > max_elevation) max_elevation = pt.ele;
                    // Only points not flagged isPassEle feed the filter; each filtered value is
                    // compared with the previous one, e.g. 100 → 104 → 101 adds 4 m climb and 3 m
                    // descent.
                    if (!pt.isPassEle) {
                        // 採低通濾波器計算高度
                        lpfFt = tool.eleLowPassFilter(pt.ele, lpf_p1, (i+1), count, Ft);
                        // 爬-降 高度
                        if (lpfFt < lpf_p1) downhill_height += (lpf_p1 - lpfFt);
                        if (lpfFt > lpf_p1) uphill_height += (lpfFt - lpf_p1);
                        lpf_p1 = lpfFt;
                    } // if
                } // for
                // 時間長度
                long total_time = 0;
                // Stays 0 when no point had a parseable time; the milliseconds are divided by 1000
                // for second2HHMMSS.
                if (minTimeZ!= null && maxTimeZ != null)
                    total_time = maxTimeZ.getTime() - minTimeZ.getTime();
                // 距離、高差、航點數量
                strMsg += String.format("航點：%d 個\n\n", track.lstPoint.size());
                // total_distance is divided by 1000 for the km label, e.g. 12345 shows as 12.3.
                strMsg += String.format("距離：%.1f 公里\n\n", total_distance/1000);
                strMsg += String.format("落差：%.0f 公尺(%.0f~%.0f)\n",
                        (max_elevation - min_elevation),
                        min_elevation,
                        max_elevation);
                strMsg += String.format("爬昇：%.0f 公尺\n", uphill_height);
                strMsg += String.format("下降：%.0f 公尺\n\n", downhill_height);
                strMsg += String.format("時間：%s\n", tool.second2HHMMSS(total_time/1000));
                if (minTimeZ != null)
                    strMsg += String.format("　自：%s\n", tool.Date2String(minTimeZ));
                if (maxTimeZ != null)
                    strMsg += String.format("　至：%s\n", tool.Date2String(maxTimeZ));
            } // if
        } // if
        detailRec.close();
        return strMsg;
    } // getTrkInformation



    /**
     *  選取GPX檔案
     */
    public void chooseGPXfile()
    {
        // Importing is refused for the GPX being recorded, as merging is.
        if (curGPXid==curRecGPXid) {
            tool.showMessage("錄製中的軌跡, 無法匯入航段");
            return;
        }

        // 讓使用者選取檔案
        String basePath = (tool.isFileExists(refGPXfilePath)) ?
                refGPXfilePath : WADI_PATH;
        Intent intent = tool.getIntentFileChooser(this, FILE_CHOOSER);
        intent.putExtra("START_PATH", basePath);
        intent.putExtra("FILE_FILTER", "*.gpx");
        startActivityForResult(intent, 270);
    } // choose_gpx_file


    /**
     *   輸入 某個 GPX檔案, 成為 航段 點位資料
     * @param selectedFile : GPX檔案路徑
     */
    public void importGPXfile(String selectedFile)
    {
        // Remembered so the next chooser opens at this file; readCookies reads its starting value
        // from the REF_GPX_PATH preference.
        refGPXfilePath = selectedFile;

        gpxFile = new GpxFile(this);
        // 當 匯入完成後, 執行的工作
        gpxFile.setmListener(new GpxFile.OnEndImport() {
            @Override
            public void endImport() {
                setGpxValue();
            }
        });
        // 開始匯入資料
        gpxFile.importFromFilePath(selectedFile, true);
    } // importGPXfile


    private void setGpxValue() {
        if (gpxFile == null) return;

        // Appends the parsed tracks after the GPX's highest TRK_ID, adds new markers as waypoints,
        // recomputes the GPX and shows counts. Example: max TRK_ID 3 and a file with two non-empty
        // tracks give TRK_IDs 4 and 5.
        int new_TRK_ID, cntTrk = 0, cntWpt = 0, iDup = 0;
        // 將 Point 儲存

        new_TRK_ID = wadiDBHelper.getMaxTrkId(curGPXid);
        if (gpxFile.lstTrack != null) {
            for (int i = 0, size= gpxFile.lstTrack.size(); i<size; i++) {
                GpxTrack trk = gpxFile.lstTrack.get(i);
                // Null or empty tracks are skipped without using up a TRK_ID.
                if (trk != null && trk.lstPoint != null && trk.lstPoint.size() >= 1) {
                    new_TRK_ID++;
                    // 航段沒有名稱時, 以 GPX 檔名稱為準
                    String _name = (tool.isEmptyString(trk.name)) ? gpxFile.gpxName : trk.name;
                    wadiDBHelper.TRKinsert(curGPXid, new_TRK_ID, _name);
                    // 將點位儲存
                    for (int j = 0; j < trk.lstPoint.size() ; j++) {
                        wadiDBHelper.TRKPTinsert(curGPXid, new_TRK_ID, 1, trk.getPoint(j));
                    } // for
                    cntTrk++;
                } // if
            } // for
        } // if
        // 將 Marker 儲存
        if (gpxFile.lstMarker != null) {
            for (int i = 0; i < gpxFile.lstMarker.size() ; i++) {
                GpxMarker marker = gpxFile.lstMarker.get(i);
                // 略過 里程碑 與 軌跡起終點
                switch (marker.symbol) {
                    case "里程碑" : break;
                    case "軌跡起點": break;
                    case "軌跡終點" : break;
                    default:
                        // 坐標點名稱, 是否與航點重複
                        if (wadiDBHelper.isMarkerExists(curGPXid, marker)) {
                            iDup++;
                        } else {
                            wadiDBHelper.WPTinsert(curGPXid, marker);
                            cntWpt++;
                        } // if isMarkerRepeated
                } // switch
            } // for
        } // if
        // Recomputed once after all inserts, before the summary and refresh.
        wadiDBHelper.reCalculateGPX(curGPXid);
        tool.showDialogMessage("匯入完畢", String.format("共計匯入：\n\n%d 個航段\n\n%d 個標記\n\n%d 個重複標記",
                cntTrk, cntWpt, iDup));
        requery();
    } // setGpxValue


    public void readCookies() {
        // Loads the chooser kind, the GPX id being recorded (-1 if none), the last import path and
        // the rdp factor, each with the default shown.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        FILE_CHOOSER = tool.getCookieFileChooser();
        curRecGPXid = prefs.getInt("CURRENT_RECORD_GPX_ID", -1);
        refGPXfilePath = prefs.getString("REF_GPX_PATH", "");
        rdpFactor = prefs.getFloat("TRACK_POINT_RDP_FACTOR", 1.5f);
    } // readCookies
}
