/*
 * Shows the detail rows (table CLD) of one checklist header (table CLH), whose id arrives in the
 * CLH_ID intent extra, and lets the user tick rows, edit them in EditCLD, copy, delete, filter,
 * search and sort them. applyFilter combines the base header filter, the confirmed/unconfirmed
 * choice and the search text, then initDB builds sqlQuery and a fresh adapter; requery reruns
 * sqlQuery whenever rows change. Per-row actions read the cur* fields, so movePosition must load a
 * row before edit, copy, confirm or delete run. doWhat is set before EditCLD opens so
 * onActivityResult knows whether to update or insert. Row changes other than confirm toggles call
 * reCalculateCLH before refreshing.
 */
package tw.fenvitia.balawu.wadi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.WadiTool;

public class CheckListDetail extends AppCompatActivity
        implements AdapterView.OnItemClickListener
{
    /**
     * curCLHid starts as the intent's header id and is overwritten by movePosition with the CLH_ID
     * column of the loaded row; curID is that row's _id.
     */
    int curCLHid, curID;
    /**
     * Copies of the columns of the row last loaded by movePosition; editCLD, copyCLD,
     * confirmRecord and the delete dialog read them instead of the cursor.
     */
    String curTitle = "", curSeq, curName, curCmt, curIsOK;
    double curQty = 1.0, curUV = 1.0;
    ListView lv;
    Cursor rec;
    SimpleCursorAdapter adapter;
    SQLiteDatabase wadiDB;
    WadiTool wadiTool;
    /**
     * Each clause ends with a space, so plain concatenation stays valid SQL, e.g. "SELECT * FROM
     * CLD WHERE CLH_ID= 5 ORDER BY SEQ,_id ".
     */
    String sqlQuery, strFilter = "WHERE 1=1 ", strOrder = "ORDER BY SEQ,_id ";
    WadiDBHelper wadiDBHelper;
    Context curContext;
    /**
     * One listener serves both buttons of the delete dialog; it acts only on the positive one.
     */
    DialogInterface.OnClickListener deleteRecListener = new deleteRecDialogListener();
    TextView txtClhTitle, viewCldName;
    SimpleDateFormat totTimeFormat = new SimpleDateFormat("HH:mm:ss");
    BalaTool tool = new BalaTool(this);
    /**
     * Holds "UPDATE", "INSERT", "COPY", "DELETE" or "CONFIRM"; onActivityResult acts only on the
     * first two.
     */
    String doWhat = "";
    /**
     * Row filter on ISOK: "A" all rows, "Y" confirmed only, "N" not confirmed; setFilter cycles A,
     * Y, N, A.
     */
    String curFilterShow = "A";
    String curQueryText = "";
    SearchView searchView;
    static final int REQUEST_EDIT_RECORD = 0xD2;
    /**
     * Message code that brings a requery back onto the main thread after the background bulk
     * delete.
     */
    private static final int HANDLE_REQUERY = 0x50;
    /**
     * Item order must match the case numbers in selectAction: 0 edit, 1 copy, 2 delete, 3 toggle
     * confirm.
     */
    private static final String[] ACTION = new String[] { "修改", "複製", "刪除", "確認/未確認" };
    /**
     * While true a tap toggles the row's ISOK; while false a tap opens the row in EditCLD.
     */
    boolean isSelecting = true;

    /**
     * Built during construction with no Looper argument, so it binds to the thread creating the
     * activity and its messages run where views may be touched.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case HANDLE_REQUERY:
                        requery();
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        tool.setNormalMode(R.layout.activity_check_list_detail, R.id.chekListDetailToolbar, false);

        if (getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            this.getSupportActionBar().setTitle("查核項目");
        }

        txtClhTitle = findViewById(R.id.txtClhTitle);
        lv = findViewById(R.id.lvCheckListDetail);
        viewCldName = findViewById(R.id.cldName);

        curContext = this;
        Intent i = this.getIntent();
        // Falls back to -1 when the extra is missing.
        curCLHid  = i.getIntExtra("CLH_ID", -1);

        String cldAction = i.getStringExtra("ACTION_MOD");
        // Selection mode starts on when the ACTION_MOD extra is empty by tool.isEmptyString.
        isSelecting = tool.isEmptyString(cldAction);

        wadiTool = new WadiTool(this);
        wadiDBHelper = WadiDBHelper.getInstance(this,null, 3);

        wadiDB = wadiDBHelper.getWritableDatabase();
        // Must be set before initDB so the first query and every later filter stay limited to this
        // header.
        strFilter = "WHERE CLH_ID= "+curCLHid+" ";
        initDB(strFilter);

        searchView = findViewById(R.id.svCheckListDetail);
        setSearchViewListener();

        totTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    protected void onDestroy ()
    {
        // changeCursor closes the cursor it replaces, so the last open query is released here.
        if (adapter != null) adapter.changeCursor(null);
        super.onDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Ignores cancelled edits and results from any other request.
        if (resultCode != RESULT_OK || requestCode != REQUEST_EDIT_RECORD)
            return;

        String seq = data.getStringExtra("SEQ");
        String name = data.getStringExtra("NAME");
        String qty = data.getStringExtra("QTY");
        String uv = data.getStringExtra("UV");
        String cmt = data.getStringExtra("CMT");
        String isOK = data.getStringExtra("ISOK");
        if (tool.isEmptyString(uv)) uv = "0";
        if (tool.isEmptyString(qty)) qty = "0";

        // A blank name discards the result without saving.
        if (tool.isEmptyString(name) || tool.isEmptyString(qty)) return;

        // curID was loaded by movePosition inside editCLD, so an update hits the row that was
        // opened.
        switch (doWhat) {
            case "UPDATE":
                wadiDBHelper.CLDUpdate(curID, curCLHid, seq, name, tool.string2Double(qty), tool.string2Double(uv), cmt, isOK);
                wadiDBHelper.reCalculateCLH(curCLHid);
                break;
            case "INSERT":
                wadiDBHelper.CLDInsert(curCLHid, seq, name, tool.string2Double(qty), tool.string2Double(uv), cmt, isOK);
                wadiDBHelper.reCalculateCLH(curCLHid);
                break;
        }

        requery();
    }
    
    /**
     * Paints the select item red while selecting and white otherwise, and announces the new mode.
     */
    public void changeSeletMode(MenuItem item)
    { // 改變選擇模式
        int color = (isSelecting)? Color.RED : Color.WHITE;
        tool.changeMenuItemColor(item, color);
        tool.showMessage((isSelecting)? "開始 選擇模式":"結束 選擇模式");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_cld, menu);
        int color = (isSelecting)? Color.RED : Color.WHITE;
        tool.changeMenuItemColor(menu.findItem(R.id.doSelect), color);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.doSelect:
                // Already selecting: open the bulk menu, whose positive button is what ends
                // selection mode; otherwise switch selection on.
                if (isSelecting) {
                    multiSelectAction(item);
                }
                else {
                    isSelecting = true;
                    changeSeletMode(item);
                }
                break;
            case R.id.cldFilter:
                setFilter(item);
                break;
            case R.id.cldSorting:
                setSorting();
                break;
            case R.id.createCLD:
                doWhat="INSERT";
                editCLD(0);
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * For "UPDATE" it loads the row at pos and sends its values; any other doWhat sends an empty
     * row with quantity and unit value 1 and ISOK "N". Both cases pass the header title.
     */
    public void editCLD(int pos)
    {
        Intent i = new Intent(this, EditCLD.class);
        if (doWhat.equals("UPDATE")) {
            movePosition(pos);
            i.putExtra("ACTION", doWhat);
            i.putExtra("SEQ",  curSeq);
            i.putExtra("NAME", curName);
            i.putExtra("QTY",  curQty);
            i.putExtra("UV",   curUV);
            i.putExtra("CMT",  curCmt);
            i.putExtra("ISOK", curIsOK);
            i.putExtra("CLH_NAME", curTitle);
        }
        else {
            i.putExtra("ACTION", doWhat);
            i.putExtra("SEQ",  "");
            i.putExtra("NAME", "");
            i.putExtra("QTY",  1d);
            i.putExtra("UV",   1d);
            i.putExtra("CMT",  "");
            i.putExtra("ISOK", "N");
            i.putExtra("CLH_NAME", curTitle);
        }

        startActivityForResult(i, REQUEST_EDIT_RECORD);
    }

    /**
     * Inserts a new row with the values movePosition loaded; selectAction loads that row before
     * its menu appears, then the header totals are recalculated.
     */
    public void copyCLD(int pos)
    {
        wadiDBHelper.CLDInsert(curCLHid, curSeq, curName, curQty, curUV, curCmt, curIsOK);
        wadiDBHelper.reCalculateCLH(curCLHid);
        requery();
    }

    /**
     * Flips ISOK of row id: "Y" becomes "N", and anything else, including null, becomes "Y".
     * curIsOK must belong to that same row, as set by movePosition.
     */
    public void confirmRecord(int id)
    {
        if (curIsOK!=null && curIsOK.equals("Y"))
            curIsOK = "N";
        else
            curIsOK = "Y";

        String sql = "UPDATE CLD SET ISOK='" + curIsOK + "' WHERE _id=" + id + ";";
        wadiDB.execSQL(sql);
        requery();
    }

    /**
     * Bulk menu for selection mode: items 0 and 1 set every row of the header to "N" or "Y", item
     * 2 inverts each row, item 3 asks before deleting all confirmed rows.
     */
    public void multiSelectAction(final MenuItem item) {
        final String[] ACTION = new String[] { "取消 所有項目" , "確認 所有項目" , "反向 確認項目" , "刪除 確認項目" };

        AlertDialog.Builder builder = new AlertDialog.Builder(CheckListDetail.this);
        builder.setItems(ACTION, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        setAllIsOK("N");
                        break;
                    case 1:
                        setAllIsOK("Y");
                        break;
                    case 2:
                        setAllIsOK("R");
                        break;
                    case 3:
                        // Counts this header's rows with ISOK "Y"; with none there is nothing to
                        // delete, so only a message is shown.
                        int count = wadiDBHelper.getCLDcount(curCLHid, "Y");
                        if (count < 1) {
                            tool.showMessage("尚未選擇任何項目");
                            return;
                        }
                        multiSelectActionConfirm(ACTION[which], "" );
                        break;
                }
            }
        });

        builder.setPositiveButton("結束選擇模式", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                isSelecting = false;
                changeSeletMode(item);
            }
        });
        builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Asks before the bulk delete, using the chosen menu label as title and inside the message;
     * the dialog can be left only through its buttons.
     */
    public void multiSelectActionConfirm(String title, String message) {
        message = String.format("確定要將所選擇的項目, 一起進行：\n\n%s ?", title);

        AlertDialog ad = new AlertDialog.Builder(this)
                .setMessage(message)
                .setTitle(title)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The delete runs on a worker thread; deleteSelecteditem posts the list
                        // refresh back through handler instead of touching views there.
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                deleteSelecteditem();
                            }
                        });
                        t.start();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .setCancelable(false)
                .setIcon(R.drawable.ic_alert)
                .show();
    }


    /**
     * For "Y" or "N" one UPDATE sets every row of the header. For "R" the template gets a second
     * %S and three passes swap values through the marker "X": rows Y,N,N become X,N,N, then X,Y,Y,
     * then N,Y,Y.
     */
    public void setAllIsOK(String mode)
    {
        String sql = "UPDATE CLD SET ISOK='%S' WHERE CLH_ID=" + curCLHid;
        // %S upper-cases its argument; the letters passed are already upper case. The first %S
        // fills the SET value, the second the WHERE value.
        if (mode.equals("R"))
            sql += " AND ISOK='%S' ";
        else
            sql = String.format(sql, mode);

        if (mode.equals("R")) {
            wadiDB.execSQL(String.format(sql, "X", "Y"));
            wadiDB.execSQL(String.format(sql, "Y", "N"));
            wadiDB.execSQL(String.format(sql, "N", "X"));
        }
        else {
            wadiDB.execSQL(sql);
        }
        requery();
    }

    /**
     * Runs on the worker thread from multiSelectActionConfirm: removes this header's confirmed
     * rows, recalculates the header, then asks the main thread to requery.
     */
    public void deleteSelecteditem()
    {
        wadiDBHelper.CLDDelete(String.format(" CLH_ID=%d AND ISOK='Y'", curCLHid));
        wadiDBHelper.reCalculateCLH(curCLHid);
        sendMsg(HANDLE_REQUERY);
    }


    /**
     * Advances the ISOK filter one step, shows the matching icon and message, and rebuilds the
     * list.
     */
    public void setFilter(MenuItem item)
    {
        switch (curFilterShow) {
            case "A":
                curFilterShow = "Y";
                item.setIcon(R.drawable.ic_filter_on);

                tool.showMessage("僅查詢 已確認 項目");
                break;
            case "Y":
                curFilterShow = "N";
                item.setIcon(R.drawable.ic_filter_off);

                tool.showMessage("僅查詢 未確認 項目");
                break;
            case "N":
                curFilterShow = "A";
                item.setIcon(R.drawable.ic_filter_none);

                tool.showMessage("查詢 全部 項目");
                break;
        }

        applyFilter();
    }


    public void setSorting()
    {
        // The order falls back to the default first; the list is rebuilt only when the user picks
        // an entry.
        strOrder = "ORDER BY SEQ,_id ";

        final String[] sortKind = new String[] {
                "序號：由小到大",
                "序號：由大到小",
                "名稱：由小到大",
                "名稱：由大到小",
                "數量：由小到大",
                "數量：由大到小",
                "總值：由小到大",
                "總值：由大到小"
        };

        AlertDialog ad = new AlertDialog.Builder(this)
                .setTitle("請選擇排序方式")
                .setIcon(R.drawable.ic_info)
                .setItems(sortKind, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case 0:
                                strOrder = "ORDER BY SEQ,_id ";
                                break;
                            case 1:
                                strOrder = "ORDER BY SEQ DESC,_id DESC ";
                                break;
                            // Name sorts break ties by SEQ and _id so rows with equal names keep a
                            // fixed order.
                            case 2:
                                strOrder = "ORDER BY NAME, SEQ,_id ";
                                break;
                            case 3:
                                strOrder = "ORDER BY NAME DESC,SEQ,_id ";
                                break;
                            case 4:
                                strOrder = "ORDER BY QTY,UV,SEQ,_id ";
                                break;
                            case 5:
                                strOrder = "ORDER BY QTY DESC, UV DESC, SEQ,_id ";
                                break;
                            // QTY*UV ranks by total value, e.g. 2 × 1.5 = 3.0 sorts before 4 × 1 =
                            // 4.0; ties fall to UV, QTY, SEQ and _id.
                            case 6:
                                strOrder = "ORDER BY QTY*UV, UV,QTY,SEQ ,_id ";
                                break;
                            case 7:
                                strOrder = "ORDER BY QTY*UV DESC,UV DESC, QTY DESC,SEQ,_id ";
                                break;
                        }
                        applyFilter();
                    }
                })
                .show();
    }


    /**
     * Builds the WHERE clause from strFilter, the ISOK filter and the search text, then rebuilds
     * the query and adapter. With filter "Y", text "ab" and header 5 it gives "WHERE CLH_ID= 5
     * AND ISOK='Y'  AND NAME LIKE '%ab%' ".
     */
    public void applyFilter()
    {
        String filterStr = strFilter;

        switch (curFilterShow) {
            case "A":
                break;
            case "Y":
                filterStr += " AND ISOK='Y' ";
                break;
            case "N":
                // In SQLite a NULL ISOK fails both ISOK='Y' and ISOK<>'Y', so such rows appear
                // only under "A".
                filterStr += " AND ISOK<>'Y' ";
                break;
        }

        if (curQueryText!=null && curQueryText.length()>0) {
            // quotes in the search text are doubled so they stay inside the SQL literal
            filterStr += " AND NAME LIKE '%" + curQueryText.replace("'", "''") + "%' ";
        }

        initDB(filterStr);
    }


    public void onItemClick(AdapterView<?> arg0, android.view.View arg1, int pos, long id)
    {
        movePosition(pos);
    }


    /**
     * Positions rec at pos and copies that row into the cur* fields. _id is read as column 0
     * because SELECT * returns columns in table order and CLD declares _id first; the others are
     * found by the names in WadiDBHelper.fldCLD.
     */
    public void movePosition(int pos)
    {
        rec.moveToPosition(pos);
        curID    = rec.getInt(0);
        curCLHid = rec.getInt( rec.getColumnIndex(WadiDBHelper.fldCLD[0]) );
        curSeq   = rec.getString( rec.getColumnIndex(WadiDBHelper.fldCLD[1]) );
        curName  = rec.getString( rec.getColumnIndex(WadiDBHelper.fldCLD[2]) );
        curQty   = rec.getDouble( rec.getColumnIndex(WadiDBHelper.fldCLD[3]) );
        curUV    = rec.getDouble( rec.getColumnIndex(WadiDBHelper.fldCLD[4]) );
        curCmt   = rec.getString( rec.getColumnIndex(WadiDBHelper.fldCLD[5]) );
        curIsOK  = rec.getString( rec.getColumnIndex(WadiDBHelper.fldCLD[6]) );
    }


    /**
     * Creates both tables if absent, refreshes the header title, builds sqlQuery from strWhere and
     * strOrder, and replaces the adapter, list listeners and view binder before the first requery.
     */
    public void initDB(String strWhere)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS CLH (");
        sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append(" NAME   VARCHAR(60),");
        sb.append(" TIME   DATETIME,");
        sb.append(" TQTY   DECIMAL(15,3),");
        sb.append(" UM     VARCHAR(6)");
        sb.append(" ");
        sb.append(" )");
        wadiDB.execSQL(sb.toString());

        curTitle = wadiDBHelper.getClhName(curCLHid);
        // A missing header name shows as an empty title.
        if (tool.isEmptyString(curTitle)) curTitle = "";

        sb.setLength(0);
        sb.append("CREATE TABLE IF NOT EXISTS CLD (");
        sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append(" CLH_ID INTEGER,");
        sb.append(" SEQ    VARCHAR(10),");
        sb.append(" NAME   VARCHAR(60),");
        sb.append(" QTY    DECIMAL(15,3),");
        sb.append(" UV     DECIMAL(15,3),");
        sb.append(" CMT    VARCHAR(80),");
        sb.append(" ISOK   VARCHAR(2)");
        sb.append(" ");
        sb.append(" )");
        wadiDB.execSQL(sb.toString());

        // Saved so requery can rerun the same filter and order later.
        sqlQuery = "SELECT * FROM CLD "+ strWhere + strOrder;
        // Closes the previous adapter's cursor before a new one replaces it.
        if (adapter != null) adapter.changeCursor(null);
        rec = wadiDB.rawQuery(sqlQuery, null);

        // Seven views, in the same order as the column names in WadiDBHelper.fldCLD that
        // SimpleCursorAdapter maps onto them.
        int[] to = new int[] {
                R.id.CLHid,
                R.id.cldSeq,
                R.id.cldName,
                R.id.cldQty,
                R.id.cldUV,
                R.id.cldCmt,
                R.id.cldIsOk,
        };
        adapter = new SimpleCursorAdapter(this, R.layout.listview_cld, rec, WadiDBHelper.fldCLD, to, 0);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);

        // Long press always opens the per-row menu and consumes the event.
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> listview, View v, int pos, long id) {
                selectAction(pos);
                return true;
            }
        });

        // A tap loads the row, then toggles it in selection mode or opens it in the editor
        // otherwise.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> listview, View v, int pos, long id) {
                movePosition(pos);
                if (isSelecting) {
                    confirmRecord(curID);
                }
                else {
                    doWhat="UPDATE";
                    editCLD(pos);
                }
            }
        });

        // i is the cursor column index, and SELECT * yields _id, CLH_ID, SEQ, NAME, QTY, UV, CMT,
        // ISOK in that order. Column 3 (NAME) is red when ISOK is "Y"; QTY and UV get three
        // decimals, e.g. 2.5 shows "2.500" and unit value 1.25 shows "@1.250".
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int i) {

                String tmp = "";
                TextView tv = (TextView) view;
                tmp = cursor.getString( rec.getColumnIndex(WadiDBHelper.fldCLD[6]) );
                switch (i) {
                    case 3:
                        if (tmp!=null && tmp.equals("Y")) tv.setTextColor(Color.RED);
                        else tv.setTextColor(0xFF0077AA);
                        break;
                    case 4:
                        tmp = String.format("%.3f", cursor.getDouble(i));
                        tv.setText(tmp);
                        return true;
                    case 5:
                        tmp = String.format("@%.3f", cursor.getDouble(i));
                        tv.setText(tmp);
                        return true;
                }

                // Returning false lets the adapter set the text of every other column itself.
                return false;
            }
        });

        requery();
    }

    /**
     * Shows the search field expanded. Each text change updates curQueryText and rebuilds the
     * list, so the search applies per keystroke; submit only hides the keyboard and drops focus.
     */
    public void setSearchViewListener()
    {
        searchView.setIconifiedByDefault(false);
        searchView.setFocusable(false);
        searchView.setBackgroundColor(0x22008577);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                if (searchView!=null) {
                    InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (im != null) {
                        im.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    }
                    searchView.clearFocus();
                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                if (s.length()>0) {
                    curQueryText = s;
                }
                else curQueryText = "";

                applyFilter();

                return true;
            }
        });
    }

    /**
     * Loads the row first so every menu action sees its values.
     */
    public void selectAction(final int pos)
    {
        movePosition(pos);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(ACTION, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int what) {
                switch (what) {
                    case 0:
                        doWhat="UPDATE";
                        editCLD(pos);
                        break;
                    case 1:
                        doWhat="COPY";
                        copyCLD(pos);
                        break;
                    case 2:
                        doWhat="DELETE";
                        deleteRecord();
                        break;
                    case 3:
                        doWhat="CONFIRM";
                        confirmRecord(curID);
                        break;
                }
            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Asks before deleting the row loaded by selectAction, naming it; the dialog closes only
     * through its buttons.
     */
    public void deleteRecord()
    {
        String msg="確定要刪除此項目嗎？\n" + curName;
        AlertDialog ad = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setTitle("確定嗎？")
                .setPositiveButton("確定", deleteRecListener)
                .setNegativeButton("不要", deleteRecListener)
                .setCancelable(false)
                .setIcon(R.drawable.ic_alert)
                .show();
    }

    class deleteRecDialogListener implements DialogInterface.OnClickListener
    {
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // curID holds the _id of the row loaded by movePosition when selectAction
                    // opened the menu.
                    wadiDB.delete("CLD", "_id=" + curID, null);
                    // Header totals are recalculated after the row is removed, then the list
                    // refreshes.
                    wadiDBHelper.reCalculateCLH(curCLHid);
                    requery();
                    break;
            }
        }
    }

    /**
     * Reruns the saved query; changeCursor closes the previous cursor. Must run on the main thread
     * since it updates views.
     */
    private void requery()
    {
        txtClhTitle.setText(curTitle);
        rec = wadiDB.rawQuery(sqlQuery, null);
        adapter.changeCursor(rec);
    }

    /**
     * Posts what to handler so the matching work runs on the handler's thread.
     */
    private void sendMsg(int what)
    {
        Message msg = new Message();
        msg.what = what;
        handler.sendMessage(msg);
    }
}
