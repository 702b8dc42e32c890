/*
 * Lists the rows of the MARKER table, lets the user narrow them by TYPE and by a name search, and
 * acts on a chosen row: edit, copy, delete, return it to the caller, look up its elevation or show
 * its details. The list is driven by one Cursor, rec, opened from sqlQuery. initDB builds that
 * query and a new adapter, and requery reruns the same query after each insert, update or delete
 * so the list and the exports stay in step. getCurrentRecordField copies the chosen row into the
 * cur* fields, which every row action reads, so it must run first. Rows come in from a Big5 CSV
 * file, a GPX file or a bundled raw resource, and go out as CSV or GPX files built from the rows
 * the list currently shows.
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.mapsforge.core.model.LatLong;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.DialogEditText;
import tw.fenvitia.balawu.toolbox.GpxFile;
import tw.fenvitia.balawu.toolbox.GpxMarker;
import tw.fenvitia.balawu.toolbox.HgtFile;
import tw.fenvitia.balawu.toolbox.MarkerDialog;
import tw.fenvitia.balawu.toolbox.SDwriter;
import tw.fenvitia.balawu.toolbox.UnZipUtils;

/**
 * A short tap on a row shows its details through onItemClick; a long tap, wired in initDB, opens
 * the action menu for that row.
 */
public class DBMarker extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Request code for EditLatLon; onActivityResult reads NAME, LAT, LON, ELE, TYPE, REMARK and
     * SYMBOL from its result. The CSV and GPX choosers use the literal codes 282 and 270 instead.
     */
    final static int REQUEST_EDIT_RECORD = 210;
    final static int REQUEST_GPS_TRANS = 220;

    /**
     * Resolved once when the class loads, so WADI_PATH and the default elevation folder in every
     * instance use the same external storage root.
     */
    private static final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    private String WADI_PATH = ROOT +File.separator+ "wadi" +File.separator;
    private String ROOT_OLD = ROOT;
    /**
     * Chooser kind passed to tool.getIntentFileChooser; readCookies replaces this default with the
     * saved preference.
     */
    String FILE_CHOOSER="TREE";

    WadiDBHelper wadiDBHelper;
    /**
     * Writable database from the shared helper instance, used for the raw list queries and the
     * type rename.
     */
    SQLiteDatabase wadiDB;
    ListView lv;
    TextView txtTitleFilter;
    /**
     * Cursor behind the list; initDB and requery replace it, and getCurrentRecordField, editLatLon
     * and both exports move it by position.
     */
    Cursor rec;
    /**
     * Full SELECT last built by initDB, including any search text, which requery reruns unchanged.
     */
    String sqlQuery;
    /**
     * WHERE clause for the type filter alone; the search box appends its NAME test to a copy, so
     * clearing the search text returns the list to this clause.
     */
    String strFilter ="WHERE 1=1 ";
    SDwriter sdOut;
    SimpleCursorAdapter adapter;

    /**
     * Pending action: UPDATE or INSERT before EditLatLon, SELECTOK or SET_CENTER when the row is
     * returned to the caller, plus COPY, DELETE, ELEVATION and VIEW. onActivityResult writes to
     * the table only for UPDATE.
     */
    String doWhat ="";
    /**
     * Fields of the row last read by getCurrentRecordField; row actions use these rather than the
     * cursor.
     */
    String curName,curRemark,curType,curSymbol;
    /**
     * Type names from the helper, shared between getTypeList and the dialogs that index into it;
     * null means the helper found no data.
     */
    String[] listType;
    /**
     * Type shown in the list and saved as the DBFilter preference; 全部 selects every row.
     */
    String curFilter = "全部";
    /**
     * Boxed so the null checks in the row actions can tell that no row has been read yet.
     */
    Double curLat,curLon,curEle;
    /**
     * _id of the current row, the key for updating and deleting that row.
     */
    int curID;
    /**
     * Folder of elevation files; readCookies keeps the saved one only if it is a readable,
     * non-empty directory.
     */
    String hillShadingPath;
    boolean isAlwaysOn=false;

    DialogInterface.OnClickListener deleteRecListener = new deleteRecDialogListener();
    DialogInterface.OnClickListener deleteFilterRecord = new deleteFilterRecord();
    SearchView searchView;

    /**
     * Type chosen in selImportType, kept in a field so the nested confirm buttons can read it.
     */
    String importType = "";

    /**
     * Built with this activity during construction, before onCreate runs.
     */
    BalaTool tool = new BalaTool(this);
    HgtFile hgtFile = new HgtFile(this);
    public GpxFile refGpx;
    /**
     * itemSelectAction switches on the index of this array, so entry 0 is edit and entry 9 is the
     * poster action; adding or reordering entries means changing that switch too.
     */
    private static final String[] ACTION = new String[]{"修改","複製","刪除","設為終點","標示此點","取得高度","詳細資訊","OpenWeather","日出日落","舉牌"};
    /**
     * Types offered for import from the bundled file; 全部 imports every row whose coordinates pass
     * the range test in importWadiMarker.
     */
    private static final String[] LOCATION_TYPE = new String[]{"全部","小百岳登山口","小百岳三角點","CWA雨量計","我的座標","我的最愛","宿營地","停車場","其它"};

    /**
     * Read from the I_AM_HERE_MY_NAME preference and sent with the usage log entry.
     */
    String MY_NAME="";
    /**
     * Caller's position from the LAT and LON extras; 0 when absent, which showDetailInfo checks
     * with tool.isLatLon before computing a distance.
     */
    double hereLat,hereLon;
    String defHillShadingPath = WADI_PATH+"hgt";
    /**
     * Start folder for the GPX chooser, from the REF_GPX_PATH preference.
     */
    String refGPXfilePath = "";

    public DBMarker() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tool.setNormalMode(R.layout.activity_dbmarker, R.id.toolbarDBmaker,false);

        // Preferences load before the list is built because curFilter, passed to setListFilter
        // below, comes from them.
        readCookies();
        txtTitleFilter = findViewById(R.id.txtTitleFilter);
        txtTitleFilter.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                filterSelectAction();
                return false;
            }
        });
        lv = findViewById(R.id.lv);
        wadiDBHelper = WadiDBHelper.getInstance(this, null, 3);
        wadiDB = wadiDBHelper.getWritableDatabase();
        // initDB runs with an all-rows clause before setListFilter so the adapter and sqlQuery
        // exist even when the saved type is empty and setListFilter skips its own initDB.
        strFilter ="WHERE 1=1 ";
        initDB(strFilter);
        setListFilter(curFilter);
        searchView = findViewById(R.id.searchView);
        setSearchViewListener();
        tool.upload2UseLog(MY_NAME,"座標庫",0,0,0,"");

        //初始座標是我的位置
        Intent intent = getIntent();
        hereLat = intent.getDoubleExtra("LAT",0);
        hereLon = intent.getDoubleExtra("LON",0);
    }   //end onCreate

    @Override
    protected void onDestroy() {
        // Closes the cursor still held at teardown; cursors replaced earlier were closed by the
        // adapter's changeCursor.
        if(rec!=null) rec.close();
        super.onDestroy();
    }

    //建立搜尋監聽事件
    public void setSearchViewListener(){
        searchView.setIconifiedByDefault(false);
        searchView.setFocusable(false);
        searchView.setBackgroundColor(0x22008577);  //半透明
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // Starts from strFilter on every keystroke, so each new text replaces the previous
                // name test instead of stacking on it.
                String sql = strFilter;
                if(s.length()>0){
                    // Single quotes are doubled to keep the text inside the SQL literal; typing
                    // O'B gives NAME LIKE '%O''B%'.
                    sql += " AND NAME LIKE '%" + s.replace("'", "''") + "%' ";
                }
                // initDB stores this as sqlQuery, so later requery calls keep the search applied.
                initDB(sql);
                return true;
            }
            @Override
            public boolean onQueryTextSubmit(String s) {
                if(searchView!=null){
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    boolean hasFocus = imm!=null;
                    if(hasFocus){
                        imm.hideSoftInputFromWindow(searchView.getWindowToken(),0);
                    }
                    searchView.clearFocus();
                }

                return true;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dbmarker, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case android.R.id.home:
                finish();
                break;
            case R.id.addNewMarker:
                // With INSERT, editLatLon sends blank defaults and does not read the cursor, so
                // the position 0 passed here is unused.
                doWhat = "INSERT";
                editLatLon(0);

                break;
            case R.id.deleteDBrecord:
                selDeleteType();
                break;
            case R.id.exportCSV:
                // Export exceptions end here and are reported as a failure to write the file.
                try {
                    export2Csv();
                }catch (Exception e){
                    e.printStackTrace();
                    showMessage("檔案寫入SDCard失敗");
                }
                break;
            case R.id.exportGPX:
                try {
                    export2Gpx();
                }catch (Exception e){
                    e.printStackTrace();
                    showMessage("檔案寫入SDCard失敗");
                }
                break;
            case R.id.importCSV:
                chooseCSVfile();
                break;
            case R.id.importDefaultLocation:
                selImportType();
                break;
            case R.id.importGPX:
                chooseGPXfile();
                break;
            case R.id.setFilter:
                selListFilter();
                break;
            case R.id.showDBstatic:
                showDBStatic();
                break;
            default:
                break;
        }
            return super.onOptionsItemSelected(item);
    }

    /**
     * commit writes the preference synchronously before returning.
     */
    public void saveCookies(){
        //儲存DB filter cookies
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("DBFilter",curFilter);
        editor.commit();
    }

    /*儲存終點 */
    public void saveEndPosition(){
        // curLat and curLon stay null until a row has been read, so this guards the first use.
        if(curLat==null|| curLon == null){
            showMessage("緯度/經度都不可為空");
        }else{
            tool.saveEndPosition(curName,curLat,curLon);
        }
    }

    public void readCookies(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        curFilter = preferences.getString("DBFilter","全部");
        String s = preferences.getString("HILL_SHADING_PATH",defHillShadingPath);
        File file = new File(s);
        // All four tests must pass; a missing, unreadable or empty folder falls back to
        // defHillShadingPath.
        boolean cond = file.exists() && file.isDirectory() && file.canRead() && file.listFiles().length>0;
        hillShadingPath = cond ? s:defHillShadingPath;
        refGPXfilePath = preferences.getString("REF_GPX_PATH","");
        MY_NAME = preferences.getString("I_AM_HERE_MY_NAME","");
        FILE_CHOOSER = tool.getCookieFileChooser();
    }

    /*統計資料alertDaiolg */
    public void showDBStatic(){
        // Fills listType with isAll true and isFilter false; the dialog only displays the entries
        // and its clicks do nothing.
        getTypeList(true,false);
        if(listType==null){
            showMessage("無任何座標資料");
            return;
        }

        AlertDialog.Builder dlg;
        dlg = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_db_list)
                .setTitle("資料統計")
                .setItems(listType, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                ;
        dlg.show();
    }
    //將資料表類別放在listType
    public void getTypeList(boolean isAll,boolean isFilter){
        listType = wadiDBHelper.getDBMarkerTypeList(isAll,isFilter);
    }

    /**
     * sql must be empty or start with a WHERE clause, since it is appended straight after the
     * table name; for example " WHERE TYPE='宿營地'" gives SELECT * FROM MARKER  WHERE TYPE='宿營地'.
     */
    public void initDB(String sql){
        sqlQuery = "SELECT * FROM MARKER "+sql;

        // Detaching the old adapter's cursor closes it before a new cursor and adapter replace
        // both.
        if(adapter!=null) adapter.changeCursor(null);
        rec = wadiDB.rawQuery(sqlQuery, null);
        int[] arrViewId = new int[]{R.id.recName, R.id.recLat, R.id.recLon, R.id.recType, R.id.recRemark, R.id.recEle, R.id.recSymbol};
        adapter = new SimpleCursorAdapter(this,
                R.layout.listview_dbmarker,
                rec,
                WadiDBHelper.fldMarker,
                arrViewId,
                0);
        lv.setAdapter(adapter);
        // Listeners are set again on each call because a new adapter is installed each time.
        lv.setOnItemClickListener(this);
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                itemSelectAction(i);
                return true;
            }
        });

        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int i) {
                boolean isbret  = false;
                TextView txt = (TextView)view;
                // i is the cursor column index: columns 2 and 3 get six decimals (121.5 shows as
                // 121.500000), column 6 gets an H prefix and one decimal (3952 shows as H3952.0),
                // and column 7 shows tool's display name for the stored symbol. Returning false
                // lets the adapter bind every other column as plain text.
                switch (i){
                    case 2:
                    case 3:
                        txt.setText(String.format("%.6f",cursor.getDouble(i)));
                        isbret = true;
                        break;
                    case 6:
                        txt.setText(String.format("H%.1f",cursor.getDouble(i)));
                        isbret = true;
                        break;
                    case 7:
                        String name = cursor.getString(i);
                        txt.setText(tool.getSymbolDisplayName(name));
                        isbret = true;
                }
                return isbret;
            }
        });

        // Opens a second cursor on the same query and hands it to the adapter, which closes the
        // one opened above.
        requery();
    }   //end initDB

    /**
     * Opened by a long press on the title; all three choices act on curFilter.
     */
    public void filterSelectAction(){
        String strTitle = "類別:"+(tool.isEmptyString(curFilter)?"全部":curFilter);
        String[] strAction = new String[]{
                "挑選 座標類別",
                "修改 類別名稱",
                "刪除 此類座標"
        };
        AlertDialog.Builder dlgAct = new AlertDialog.Builder(this)
                .setTitle(strTitle)
                .setItems(strAction, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i){
                            case 0: //挑選 座標分類
                                selListFilter();
                                break;
                            case 1: //修改 分類名稱
                                changeFilterName(curFilter);
                                break;
                            case 2: //刪除 此類座標
                                deleteDBrecord(curFilter);
                        }

                    }
                });
        dlgAct.show();
    }   //end filterSelectAction

    /**
     * Loads row pos into the cur* fields before the menu opens, so every choice in it acts on that
     * row.
     */
    public void itemSelectAction(final int pos){
        getCurrentRecordField(pos);
        AlertDialog.Builder dialogA = new AlertDialog.Builder(this)
                .setItems(ACTION, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i){
                            case 0:
                                //修改
                                doWhat = "UPDATE";
                                editLatLon(pos);
                                break;
                            case 1:
                                //複製
                                doWhat = "COPY";
                                copyRecord();
                                break;
                            case 2:
                                //刪除
                                doWhat = "DELETE";
                                deleteRecord();
                                break;
                            case 3:
                                //設為終點
                                doWhat = "SELECTOK";
                                // Stores the row as the end point, then returns it to the caller
                                // and finishes.
                                saveEndPosition();
                                selectOK();
                                break;
                            case 4:
                                //標示此點
                                doWhat = "SET_CENTER";
                                selectOK();
                                break;
                            case 5:
                                doWhat = "ELEVATION";
                                getElevation();
                                break;
                            case 6:
                                showDetailInfo(pos);
                                break;
                            case 7:
                                tool.callOpenWeather(curLat,curLon);
                                break;
                            case 8:
                                tool.callSunriseSunset(curLat,curLon);
                                break;
                            case 9:
                                // A stored elevation of exactly 0 is treated as unknown and looked
                                // up from the elevation files; any other value is used as stored.
                                double ele = (curEle==0) ? hgtFile.getElevation(hillShadingPath,curLat,curLon,curEle): curEle;
                                tool.callPoster("POI",curName,ele,curRemark);
                                break;
                        }

                    }
                });
        dialogA.show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==RESULT_OK) {
            if (requestCode == REQUEST_EDIT_RECORD) {
                String sname = data.getStringExtra("NAME");
                String slat = data.getStringExtra("LAT");
                String slon = data.getStringExtra("LON");
                String sele = data.getStringExtra("ELE");
                String stype = data.getStringExtra("TYPE");
                String sNote = data.getStringExtra("REMARK");
                String sSymbol = data.getStringExtra("SYMBOL");
                double lat, lon, ele;

                // A result lacking name, latitude or longitude is dropped without a message.
                if (tool.isEmptyString(sname) || tool.isEmptyString(slat)
                        || tool.isEmptyString(slon))
                    return;

                // An empty message from checkLatLon means both values passed; otherwise the
                // message is shown and nothing is written.
                String msg = tool.checkLatLon(slat, slon);
                if(msg.length()<1) {
                    switch (doWhat){
                        case "UPDATE":
                            lat = tool.string2Double(slat);
                            lon = tool.string2Double(slon);
                            ele = tool.string2Double(sele);
                            // Updates the row whose _id was saved when the action menu opened.
                            wadiDBHelper.MarkerUpdate(curID, sname, lat, lon, ele, stype, sNote,sSymbol);
                            break;
                        case "INSERT":

                            break;
                    }
                    requery();
                }else {
                    showMessage(msg);
                }
            }

            // 282 is the CSV chooser and 270 the GPX chooser; both put the chosen path in
            // SELECT_FILE.
            if (requestCode == 282) {
                String assetsType = data.getStringExtra("SELECT_FILE");
                if (tool.isNotEmptyString(assetsType))
                    importFromSD(assetsType);
            }
            if (requestCode == 270) {
                String filePath = data.getStringExtra("SELECT_FILE");
                if (tool.isNotEmptyString(filePath))
                    importGPXfile(filePath);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        getCurrentRecordField(i);
        showDetailInfo(i);
    }

    /**
     * Column 0 is read as the row id; the other fields are looked up by name through fldMarker,
     * whose entries 0 to 6 are used here as name, latitude, longitude, type, remark, elevation and
     * symbol.
     */
    public void getCurrentRecordField(int position){
        rec.moveToPosition(position);
        curID = rec.getInt(0);
        curName = rec.getString(rec.getColumnIndex(WadiDBHelper.fldMarker[0]));
        curLat = rec.getDouble(rec.getColumnIndex(WadiDBHelper.fldMarker[1]));
        curLon = rec.getDouble(rec.getColumnIndex(WadiDBHelper.fldMarker[2]));
        curType = rec.getString(rec.getColumnIndex(WadiDBHelper.fldMarker[3]));
        curRemark = rec.getString(rec.getColumnIndex(WadiDBHelper.fldMarker[4]));
        curEle = rec.getDouble(rec.getColumnIndex(WadiDBHelper.fldMarker[5]));
        curSymbol = rec.getString(rec.getColumnIndex(WadiDBHelper.fldMarker[6]));
    }

    /**
     * Reads the row again itself, so it works from any caller; the distance is -1 when either
     * point fails tool.isLatLon, for example when the caller passed no position.
     */
    public void showDetailInfo(int position){
        doWhat = "VIEW";
        getCurrentRecordField(position);
        String msg = String.format("類別: %s\n說明:%s\n",curType,curRemark);
        double dis = (tool.isLatLon(hereLat,hereLon) && tool.isLatLon(curLat,curLon))
                ? tool.calDistance(hereLat,hereLon,curLat,curLon) :-1;

        MarkerDialog markerDialog = new MarkerDialog(tool);
        markerDialog.show(curName,new LatLong(curLat,curLon),curEle,msg,null,dis,0,"");
    }   //end showDetailInfo

    /**
     * For UPDATE the row at pos is read directly from the cursor; otherwise the editor gets blank
     * defaults at 0,0 with type 我的座標 and symbol MARKER. The result returns to onActivityResult
     * under REQUEST_EDIT_RECORD.
     */
    public void editLatLon(int pos){
        Intent intent= new Intent(DBMarker.this,EditLatLon.class);
        intent.putExtra("CALL_FROM","DBMARKER");
        if(doWhat.equals("UPDATE")){
            rec.moveToPosition(pos);
            intent.putExtra("ACTION",doWhat);
            intent.putExtra("NAME",rec.getString(rec.getColumnIndex(WadiDBHelper.fldMarker[0])));
            intent.putExtra("LAT",rec.getDouble(rec.getColumnIndex(WadiDBHelper.fldMarker[1])));
            intent.putExtra("LON",rec.getDouble(rec.getColumnIndex(WadiDBHelper.fldMarker[2])));
            intent.putExtra("ELE",rec.getDouble(rec.getColumnIndex(WadiDBHelper.fldMarker[5])));
            intent.putExtra("TYPE",rec.getString(rec.getColumnIndex(WadiDBHelper.fldMarker[3])));
            intent.putExtra("REMARK",rec.getString(rec.getColumnIndex(WadiDBHelper.fldMarker[4])));
            intent.putExtra("SYMBOL",rec.getString(rec.getColumnIndex(WadiDBHelper.fldMarker[6])));
        }else {
            intent.putExtra("ACTION",doWhat);
            intent.putExtra("NAME","");
            intent.putExtra("LAT",0D);
            intent.putExtra("LON",0D);
            intent.putExtra("ELE",0D);
            intent.putExtra("TYPE","我的座標");
            intent.putExtra("REMARK","");
            intent.putExtra("SYMBOL","MARKER");
        }
        startActivityForResult(intent,REQUEST_EDIT_RECORD);
    }   //end editLatLon

    /**
     * Appends another row with the current row's fields, then requery shows it in the list.
     */
    public void copyRecord(){
        if(curLat==null || curLon==null){
            showMessage("請先選擇一個座標!!");
        }else {
            wadiDBHelper.MarkerInsert(curName,curLat,curLon,curEle,curType,curRemark,curSymbol);
            requery();
        }
    }

    /**
     * Both buttons go to deleteRecListener, which acts only on the positive one; the dialog cannot
     * be cancelled, so one button must be chosen.
     */
    public void deleteRecord(){
        AlertDialog.Builder dlgAskForDelete = new AlertDialog.Builder(this)
                .setMessage("確定要刪除此座標嗎？")
                .setTitle("確定嗎？")
                .setPositiveButton("確定",deleteRecListener)
                .setNegativeButton("不要",deleteRecListener)
                .setCancelable(false)
                .setIcon(R.drawable.ic_alert);
        dlgAskForDelete.show();
    }

    class deleteRecDialogListener implements DialogInterface.OnClickListener{

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            switch (i){
                case DialogInterface.BUTTON_POSITIVE:
                    // The row deleted is the one getCurrentRecordField read when the action menu
                    // opened, even if the list moved rec before confirmation.
                    String strWhere = "_id="+curID;
                    wadiDBHelper.MarkerDelete(strWhere);
                    requery();
            }
        }
    }

    /**
     * Reruns sqlQuery, so the current type filter and search text stay applied, and changeCursor
     * closes the previous cursor. initDB must have run first, since adapter and sqlQuery come from
     * it.
     */
    private void requery(){
        rec = wadiDB.rawQuery(sqlQuery,null);
        adapter.changeCursor(rec);
    }

    /**
     * Reads a Big5 file line by line; each line splits on commas into name, latitude, longitude
     * and type, then an optional remark and elevation. For example, Peak,24.1,121.2,宿營地 is
     * imported with an empty remark and elevation 0.
     */
    public void importFromSD(String assetsType){
        try (BufferedReader isr = new BufferedReader(new InputStreamReader(
                    new FileInputStream(assetsType), "Big5"))){
            String line = "";
            int indexCont=0;

            while ((line = isr.readLine()) != null){
                String[] arrTemp = line.split(",");

                // Lines with fewer than four fields are skipped; String.split drops trailing empty
                // fields, so A,1,2,,, yields three fields and is skipped too.
                if(arrTemp.length>=4){
                    String sname = arrTemp[0];
                    double lat = tool.string2Double(arrTemp[1]);
                    double lon = tool.string2Double(arrTemp[2]);
                    String stype = arrTemp[3];
                    String sremark = arrTemp.length>=5 ? (arrTemp[4]!=null)? arrTemp[4]:"":"";
                    double ele = arrTemp.length>=6 ? (arrTemp[5]!=null)? tool.string2Double(arrTemp[5]):0:0;
                    // Rows whose coordinates fail tool.isLatLon are skipped and not counted.
                    if(tool.isLatLon(lat,lon)) {
                        // The symbol is always MARKER, since this layout carries none; it matches
                        // the six columns export2Csv writes.
                        wadiDBHelper.MarkerInsert(sname , lat, lon,ele, stype, sremark, "MARKER");
                        indexCont++;
                    }
                }
            }   //end while read asset file
            showMessage(String.format("共計匯入%d筆座標", indexCont));
            requery();
        }catch (Exception e){
            e.printStackTrace();
            showMessage("檔案讀取失敗");
        }

    }

    //挑選要檢視座標的類別
    public void selListFilter(){
        // The picked name goes to setListFilter, which rebuilds the list and saves the choice.
        getTypeList(false,true);

        if(listType==null){
            showMessage("無任何資料可篩選!!");
            return;
        }

        AlertDialog.Builder dlgListFilter = new AlertDialog.Builder(this)
                .setItems(listType, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if(i>=0 && i<listType.length){
                            setListFilter(listType[i]);
                        }
                    }
                })
                .setTitle("只查詢那些座標？")
                .setIcon(R.drawable.ic_alert);
            dlgListFilter.show();
    }

    //矩陣座標類別顯示
    public void setListFilter(String type){
        curFilter = type;
        String msg =(tool.isNotEmptyString(curFilter))? "查詢["+curFilter+"]座標":"";
        if(tool.isNotEmptyString(msg))
            showMessage(msg);
        txtTitleFilter.setText(curFilter);

        if(type.length()>0){
            // 全部 maps to 1=1; any other type becomes an exact TYPE match with single quotes
            // doubled. An empty type leaves strFilter and the list unchanged but is still saved.
            strFilter = " WHERE "+ ((type.equals("全部")) ? "1=1" : "TYPE='"+type.replace("'", "''")+"'");
            initDB(strFilter);
        }
        saveCookies();  //儲存現在Filter 查詢類別
    }

    /*匯入預設座標資料 */
    public void selImportType(){
        AlertDialog.Builder dlgLocationType = new AlertDialog.Builder(this)
            .setItems(LOCATION_TYPE, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if(i>=0 && i<LOCATION_TYPE.length){
                            importType = LOCATION_TYPE[i];
                            //檢查匯入類別是否有資料
                            int cnt = wadiDBHelper.getMarkerCount(importType);
                            if(cnt>0){
                                String message = String.format("[%s]已存有%d筆資料, 確定要重新匯入資料嗎?\n\n",importType,cnt)
                                    +"[確定]：刪除後重新匯入\n"
                                    +"[新增]：不刪除直接匯入\n"
                                    +"[取消]：取消匯入資料"
                                    ;
                                AlertDialog.Builder builder = tool.buildDailog(DBMarker.this,"座標已存在!",message);
                                builder.setIcon(R.drawable.ic_alert)
                                        .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // 確定 deletes rows of the type before importing; 新增
                                                // imports on top, so rows already present are added
                                                // a second time.
                                                wadiDBHelper.MarkerDeleteByType(importType);
                                                importWadiFile(importType);
                                            }
                                        })
                                        .setNeutralButton("新增", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                importWadiFile(importType);
                                            }
                                        })
                                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                            }
                                        });
                                builder.show();
                            }else{
                                importWadiFile(importType);
                            }


                    }
                }
            });
            dlgLocationType.show();
        }

        /**
         * Refreshes the list after the import so the new rows show under the current filter.
         */
        public void importWadiFile(String type){
        importWadiMarker(type);
            requery();
        }

        public void importWadiMarker(String type){
            InputStream in = getResources().openRawResource(R.raw.wadidefloc);
            BufferedReader isr;
            try {
                isr = new BufferedReader(new InputStreamReader(in, "Big5"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                tool.showMessage("編碼不支援!匯入失敗!");
                return;
            }

            String filter = type;
            // An empty type defaults to 小百岳三角點.
            if(filter.length()<=0)
                filter = "小百岳三角點";

            int indexCont = 0;
            try {
                String line = "";
                while ((line = isr.readLine())!=null){
                    String[] arrTmp = line.split(",");
                    // Needs at least five fields; elevation is the optional sixth and defaults to
                    // 0.
                    if(arrTmp.length>=5){
                        String sname = arrTmp[0];
                        double lat = tool.string2Double(arrTmp[1]);
                        double lon = tool.string2Double(arrTmp[2]);
                        String stype = arrTmp[3];
                        String sremark = arrTmp[4];
                        double ele = arrTmp.length>=6 ? tool.string2Double(arrTmp[5]) : 0;

                        // Only latitudes strictly between 0 and 90 and longitudes strictly between
                        // 0 and 180 pass, so 23.5,121.0 is kept and any southern or western point
                        // is dropped; the type must match the filter unless the filter is 全部.
                        if(lat>0 && lat<90 && lon>0 && lon<180 &&
                            (filter.equals("全部") || stype.equals(filter))){
                            wadiDBHelper.MarkerInsert(sname,lat,lon,ele,stype,sremark,"MARKER");
                            indexCont++;
                        }
                    }
                }
            } catch (Exception e) {
                // An error ends the read early; rows inserted before it remain and the count below
                // still reports them.
                e.printStackTrace();
            } finally {
                UnZipUtils.closeQuietly(isr);
            }
            tool.showMessage(String.format("共計匯入%d筆\n["+filter+"]座標", indexCont));
        }

        public void selDeleteType(){
            getTypeList(false,true);
            if(listType==null){
                showMessage("無任何資料可刪除!!");
                return;
            }

            AlertDialog.Builder daltDelType = new AlertDialog.Builder(this)
                    .setItems(listType, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if(i>=0 && i<listType.length){
                                deleteDBrecord(listType[i]);
                            }
                        }
                    })
                    .setTitle("要刪除那類座標？")
                    .setNegativeButton("取消",deleteFilterRecord)
                    .setIcon(R.drawable.ic_alert)
                    ;
            daltDelType.show();
        }

        public void deleteDBrecord(final String selType){
            // A null type is shown as 全部 in the prompt but still passed as null to the helper.
            String msg = "確定要刪除此類座標嗎?\n\n"+( selType==null ? "全部" : selType
            );
            AlertDialog.Builder dlgDesideDelType = new AlertDialog.Builder(this)
                    .setTitle("確定要刪除嗎?")
                    .setMessage(msg)
                    .setIcon(R.drawable.ic_alert)
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The helper returns how many rows it removed, which the message
                            // reports.
                            int indexCont = wadiDBHelper.MarkerDeleteByType(selType);
                            showMessage(String.format("共計刪除%d筆\n["+selType+"]座標", indexCont));
                            requery();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    ;
            dlgDesideDelType.show();
        }

        public void changeFilterName(final String inName){
            // Empty names and 全部 are refused, since 全部 is a view of every row rather than a stored
            // type.
            if(inName==null||inName.length()<1 || inName.equals("全部")){
                tool.showMessage("不能更換[全部]的類別名稱");
                return;
            }

            final DialogEditText dialogEdit = new DialogEditText(this,
                    "請輸入 座標類別 名稱",
                    "",inName);
            AlertDialog.Builder dlgEditText = new AlertDialog.Builder(this)
                    .setView(dialogEdit)
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            String newName = dialogEdit.getInputText();
                            if(newName.length()>0){
                                // Bound parameters carry both names, so quotes need no escaping
                                // here; every row of the old type is renamed.
                                String strSql = "UPDATE MARKER SET TYPE=? WHERE TYPE=? ;";
                                wadiDB.execSQL(strSql, new Object[]{newName, inName});
                                // Switches the list and the saved filter to the new name.
                                setListFilter(newName);
                            }
                        }
                    })

                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    })
                    ;
            dlgEditText.show();
        }

        /**
         * Attached only to the cancel button of selDeleteType.
         */
        class deleteFilterRecord implements DialogInterface.OnClickListener{
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            switch (i){
                case DialogInterface.BUTTON_NEGATIVE:
                    showMessage("別擔心!! 資料都在");
                    break;
            }
        }
        }

    //挑選GPX檔案
    private void chooseGPXfile(){
        // The chosen path returns under code 270 and goes to importGPXfile.
        Intent FileChooser = tool.getIntentFileChooser(this, FILE_CHOOSER);
        FileChooser.putExtra("START_PATH", refGPXfilePath);
        FileChooser.putExtra("FILE_FILTER", "*.gpx");  //檔案格式
        this.startActivityForResult(FileChooser, 270);
    }

    public void importGPXfile(String filePath){
        if(tool.isEmptyString(filePath)){
            return;
        }
        refGpx = new GpxFile(this);
        refGpx.setIsOnlyMarker(true);
        // Rows are written in this callback, which runs when GpxFile ends the import started
        // below.
        refGpx.setmListener(new GpxFile.OnEndImport() {
            @Override
            public void endImport() {
                String gpxName = refGpx.gpxName;
                int indexCont = 0;
                if(refGpx.lstMarker!=null) {
                    for(int i=0; i<refGpx.lstMarker.size();i++) {
                        GpxMarker gm = refGpx.lstMarker.get(i);
                        // Waypoints whose symbol is 里程碑, 軌跡起點 or 軌跡終點 are skipped; every other
                        // waypoint with valid coordinates is stored with the GPX name as its type,
                        // so each file forms its own category.
                        switch (gm.symbol){
                            case "里程碑":
                            case "軌跡起點":
                            case "軌跡終點":
                                break;
                            default:
                                double lat = gm.lat;
                                double lon = gm.lon;
                                if (tool.isLatLon(lat, lon)) {
                                    wadiDBHelper.MarkerInsert(gm.name, lat, lon, gm.ele, gpxName, gm.remark, "MARKER");
                                    indexCont++;
                                }
                                break;
                        }
                    }
                }
                showMessage(String.format("共計匯入%d筆座標", indexCont));
                requery();
            }       //end endImport ();
        });
        refGpx.importFromFilePath(filePath,true);
    }   //end importGPXfile

    /*挑選匯入的.CSV file   */
    private void chooseCSVfile(){
        // Starts in WADI_PATH; the chosen path returns under code 282 and goes to importFromSD.
        Intent FileChooser = tool.getIntentFileChooser(this, FILE_CHOOSER);

        FileChooser.putExtra("START_PATH", WADI_PATH);
        FileChooser.putExtra("FILE_FILTER", "*.csv");  //檔案格式
        this.startActivityForResult(FileChooser, 282);
    }

    public void export2Csv() throws Exception {
        // Exports the rows of rec, which follow the current filter and search, so it writes
        // exactly what the list shows.
        if(rec.getCount()<1) {
            showMessage("無任何資料可匯出!!");
            return;
        }
        if(rec.moveToFirst()){
            int cont=0;
            String fileName =  tool.newFilename("","wadi-座標庫-","");
            File file = tool.changeFilename(fileName,"csv","csv");
            // A null file from changeFilename ends the export before anything is written.
            if(file==null)
                return;

            sdOut = new SDwriter(this, file);
            sdOut.fullName = file.getAbsolutePath();
            // Written in Big5, the encoding importFromSD reads, so an exported file can be
            // imported again.
            sdOut.newBufferedWriterBig5(file);
            try {

            do{
                String name = rec.getString(rec.getColumnIndex(WadiDBHelper.fldMarker[0]));
                double lat = rec.getDouble(rec.getColumnIndex(WadiDBHelper.fldMarker[1]));
                double lon = rec.getDouble(rec.getColumnIndex(WadiDBHelper.fldMarker[2]));
                String type = rec.getString(rec.getColumnIndex(WadiDBHelper.fldMarker[3]));
                String remark = rec.getString(rec.getColumnIndex(WadiDBHelper.fldMarker[4]));
                double ele = rec.getDouble(rec.getColumnIndex(WadiDBHelper.fldMarker[5]));
                // Locale.US keeps a dot as the decimal mark; a row gives, for example,
                // Peak,24.100000,121.200000,宿營地,note,3000.0.
                String line = String.format(Locale.US, "%s,%.6f,%.6f,%s,%s,%.1f\n",name,lat,lon,type,remark,ele);
                sdOut.write(line);
                cont++;
            }while(rec.moveToNext());
            } finally {
                // Closes the writer even when a write fails; the exception then reaches
                // onOptionsItemSelected, which reports it.
                sdOut.close();
            }
            tool.scanFile(sdOut.fullName);
            showMessage(String.format("共計匯出%d筆座標\n到:"+sdOut.fullName, cont));
            // Runs after the scan and the message, so both use the path where the file was first
            // written.
            tool.moveFromSAF2ROOT(sdOut.fullName);
        }   //end if moveToFirst

    }

    public void export2Gpx() throws Exception {
        if(rec.getCount()<1) {
            showMessage("無任何資料可匯出!!");
            return;
        }

        // The file name prefix is the filter name, or 全部 when none is set.
        String fnFilter = tool.isEmptyString(curFilter) ? "全部":curFilter;
        if(rec.moveToFirst()){
            int cont=0;
            String fileName =  tool.newFilename("",fnFilter+"-","");
            File file = tool.changeFilename(fileName,"gpx","gpx");
            if(file==null)
                return;

            sdOut = new SDwriter(this, file);
            sdOut.fullName = file.getAbsolutePath();
            sdOut.newBufferedWriter(file);
            try {
            // The header carries the filter name after replaceSpecialChar.
            sdOut.outGPXhead(tool.replaceSpecialChar(curFilter));

            do{
                String name = rec.getString(rec.getColumnIndex(WadiDBHelper.fldMarker[0]));
                double lat = rec.getDouble(rec.getColumnIndex(WadiDBHelper.fldMarker[1]));
                double lon = rec.getDouble(rec.getColumnIndex(WadiDBHelper.fldMarker[2]));
                String type = rec.getString(rec.getColumnIndex(WadiDBHelper.fldMarker[3]));
                String remark = rec.getString(rec.getColumnIndex(WadiDBHelper.fldMarker[4]));
                double ele = rec.getDouble(rec.getColumnIndex(WadiDBHelper.fldMarker[5]));
                // SDwriter writes its three texts with GPX_WPT_TAG[2..4]: time (none), name, desc.
                sdOut.outGPXwpt(lat,lon,ele,"",tool.replaceSpecialChar(name),tool.replaceSpecialChar(remark));
                cont++;
            }while(rec.moveToNext());

            // The closing tail is written only after every waypoint, inside the try so close still
            // follows.
            sdOut.outGPXTail();
            } finally {
                sdOut.close();
            }
            tool.scanFile(sdOut.fullName);
            showMessage(String.format("共計匯出%d筆座標\n到:"+sdOut.fullName, cont));
            tool.moveFromSAF2ROOT(sdOut.fullName);
        }   //end if moveToFirst
    }

    /**
     * Opens the system share chooser with msg as plain text; an empty msg does nothing.
     */
    public void sendMessage(String msg){
        if(msg.length()>0){
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT,"座標分享");
            intent.putExtra(Intent.EXTRA_TEXT,msg);
            startActivity(Intent.createChooser(intent,"請選擇分享方式"));
        }
    }

    /**
     * Returns the current row to the caller with doWhat as ACTION, SELECTOK or SET_CENTER from the
     * menu, and closes this activity.
     */
    public void selectOK(){
        if(curLat == null || curLon == null){
            showMessage("請先選擇一個座標!!");
        }else {
            Intent intent = new Intent();
            intent.putExtra("ACTION",(doWhat==null) ? "NULL": doWhat);
            intent.putExtra("SELECT_NAME",curName);
            intent.putExtra("SELECT_LAT",curLat);
            intent.putExtra("SELECT_LON",curLon);
            intent.putExtra("SELECT_ELE",curEle);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Looks up the current row's elevation from the files under hillShadingPath, passing the
     * stored elevation along, and shows it with the coordinates in a dialog.
     */
    public void getElevation(){
        if(curLat==null || curLon==null){
            showMessage("請先選擇一個座標!!");
            return;
        }

        double ele = hgtFile.getElevation(hillShadingPath,curLat,curLon,curEle);
        String msg = String.format("緯度: %.6f\n經度: %.6f\n\n高度: %.1f 公尺",
                    curLat,curLon,ele);
        showDialogMessage(curName,msg);
    }

    /**
     * Both message helpers only forward to tool.
     */
    public void showMessage(String msg){
        tool.showMessage(msg);
    }

    public void showDialogMessage(String title,String msg){
        tool.showDialogMessage(title,msg);
    }



}
