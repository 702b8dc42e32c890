/*
 * Shows the camera records kept in the SQLite table CCTV as a list that can be narrowed by TYPE
 * and by a name search. From the list the user can view, delete or act on one record, export the
 * visible rows to a file, import rows from a chosen file, or load records from bundled resources
 * or remote downloads. initDB builds the query and cursor adapter, setListFilter sets the type
 * clause in strFilter, and requery reruns the last query after any change. Downloads run in
 * DownloadService, which broadcasts results to DownloadReceiver; that receiver imports finished
 * files itself and sends other events through handler.
 */
package tw.fenvitia.balawu.wadi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.mapsforge.core.model.LatLong;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.DownloadService;
import tw.fenvitia.balawu.toolbox.HgtFile;
import tw.fenvitia.balawu.toolbox.MarkerDialog;
import tw.fenvitia.balawu.toolbox.WadiTool;
import tw.fenvitia.balawu.toolbox.UnZipUtils;

/**
 * Each row tap shows the record's details through onItemClick, and a long press opens the action
 * menu set up in initDB.
 */
public class Cctv extends AppCompatActivity implements AdapterView.OnItemClickListener {
    ListView lv;
    /**
     * Cursor behind the adapter, replaced by initDB and requery. getRecordValue and save2SDCard
     * both read it, so an export covers only the rows the current type filter and search let
     * through.
     */
    Cursor rec;
    SimpleCursorAdapter adapter;
    /**
     * Last query built by initDB; requery reruns it, so a search typed earlier stays in force
     * after deletes and imports.
     */
    String sqlQuery;

    SQLiteDatabase wadiDB;
    WadiDBHelper wadiDBHelper;

    WadiTool wadiTool;
    TextView txtFilterCCTV;

    SearchView searchView;
    /**
     * Rebuilt by getTypeList each time a type dialog opens; it is null when the table has no rows,
     * and callers check for that before building a dialog.
     */
    String[] listType;

    /**
     * Start folder handed to the file chooser in chooseCSVfile.
     */
    final private String WADI_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "wadi"+ File.separator;
    String FILE_CHOOSER = "TREE";

    /**
     * Type-only WHERE clause. The always-true start lets the search listener append " AND ..."
     * without checking whether a condition already exists.
     */
    String strFilter = "WHERE 1=1 ";
    String doWhat= "";
    /**
     * Label of the chosen type, shown in txtFilterCCTV and saved under CCTV_FILTER; the value "全部"
     * applies no type restriction.
     */
    String curFilter = "";

    DialogInterface.OnClickListener deleteRecListener = new deleteRecDialogListener();
    DialogInterface.OnClickListener deleteDBrecord = new deleteDBrecord();
    /**
     * Order matters: selectAction switches on the picked index, so 0 deletes, 1 shows details, 2
     * opens the link, 3 copies it, 4 and 5 use the coordinates, and 6 builds the poster.
     */
    private static final String[] ACTION= {"刪除", "詳細資料",  "開啟鏡頭", "複製連結", "OpenWeather","日出日落", "舉牌"};
    private static final String[] LOCATION_TYPE = {"全部", "國道", "省道", "其它"};
    BalaTool tool = new BalaTool(this);

    /**
     * lstLayouFieldName and lstFieldname are parallel arrays. Column lstFieldname[i] is bound to
     * view lstLayouFieldName[i], and getRecordValue also reads indexes 0 to 3 as name, latitude,
     * longitude and type.
     */
    int[] lstLayouFieldName = {R.id.recName, R.id.recLat, R.id.recLon, R.id.recType, R.id.recRemark};
    String[] lstFieldname = {"NAME", "LAT", "LON", "TYPE", "ROADNAME"};

    //CCTV


    int curID;
    String curName;
    Double curLat;
    Double curLon;
    String curType;
    String curRemark;
    String curUri;
    String curCCTVid;
    String curRoadName;


    /**
     * Read from preferences and sent with the usage log entry in onCreate.
     */
    String MY_NAME = "";
    /**
     * Folder given to HgtFile when the poster action looks up the camera's elevation.
     */
    String hillShadingPath = "";
    /**
     * Caller's position from the LAT and LON extras, defaulting to 0; showDetailInfo computes a
     * distance only if tool.isLatLon accepts this pair.
     */
    double hereLat;
    double hereLon;
    static final int REQUEST_GPS_TRANS = 220;

    /**
     * Written by DownloadReceiver and read later by handler, so each event's text has to be stored
     * before sendMsg is called.
     */
    int downloadResultCode;
    String downloadResultText;
    String downloadResultMessage;
    String downloadAction;
    private DownloadReceiver downloadReceiver;
    int downloadProgress;
    ProgressDialog progressBar;

    /**
     * These codes are compared with the RESULT_CODE that DownloadService broadcasts. The failure
     * code -8 is kept apart from Activity.RESULT_OK (-1) and RESULT_CANCELED (0), which the
     * receiver also handles.
     */
    private static final int HANDLE_DOWNLOAD_ING= 101;
    private static final int HANDLE_DOWNLOAD_START= 100;
    private static final int HANDLE_DOWNLOAD_ABORT= 108;
    private static final int HANDLE_FINISH = 190;
    private static final int HANDLE_DOWNLOAD_END = 102;
    private static final int HANDLE_SHOW_ERROR = -8;
    /**
     * The order matters here. readCookies runs first so that curFilter is known, and initDB runs
     * before setListFilter so the table, cursor and adapter exist before the saved type filter
     * rebuilds the query.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tool.setNormalMode(R.layout.activity_cctv, R.id.cctvToolbar, false);
        readCookies();
        txtFilterCCTV= findViewById(R.id.txtFilterCCTV);
        lv = findViewById(R.id.lvCCTV);
        wadiDBHelper = WadiDBHelper.getInstance(this, null, 3);
        wadiDB = wadiDBHelper.getWritableDatabase();

        wadiTool = new WadiTool(this);
        // Resets the type clause so that setListFilter starts from "no restriction".
        strFilter = "WHERE 1=1 ";

        initDB(strFilter);
        // Restores the saved type. With the default "全部" this rebuilds the query as "WHERE 1=1".
        setListFilter(curFilter);

        searchView = findViewById(R.id.svCCTV);
        setSearchViewListener();

        downloadReceiver = new DownloadReceiver();
        IntentFilter intFilter = new IntentFilter(DownloadService.DOWNLOAD_FILTER);
        // Registered as not exported, so only broadcasts from this app reach the receiver;
        // onDestroy unregisters it.
        ContextCompat.registerReceiver(this, downloadReceiver, intFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        tool.upload2UseLog(MY_NAME, "CCTV", 0, 0, 0, "");

        Intent it= getIntent();
        hereLat = it.getDoubleExtra("LAT", 0);
        hereLon = it.getDoubleExtra("LON", 0);
    }

    /**
     * Copies the broadcast extras into fields and then dispatches on RESULT_CODE. Start and end
     * events keep their text in downloadResultMessage for a toast. Activity.RESULT_OK runs the
     * import here, on the thread that delivers the broadcast. The failure codes hand off to
     * handler's error case.
     */
    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getStringExtra("RESULT_ID");
            downloadAction= intent.getStringExtra("RESULT_ACTION");
            downloadResultText= intent.getStringExtra("RESULT_TEXT");
            // The default -1 equals Activity.RESULT_OK, so an intent that has no RESULT_CODE takes
            // the import branch.
            downloadResultCode= intent.getIntExtra("RESULT_CODE", -1);
            String fileName= intent.getStringExtra("RESULT_FILE");
            downloadProgress= intent.getIntExtra("RESULT_VALUE", 0);
            switch (downloadResultCode){
                case HANDLE_DOWNLOAD_START:
                    downloadResultMessage = downloadResultText;
                    sendMsg(downloadResultCode);
                    break;
                case HANDLE_DOWNLOAD_ABORT:
                    sendMsg(downloadResultCode);
                    break;
                case HANDLE_DOWNLOAD_END:
                    downloadResultMessage = downloadResultText;
                    sendMsg(downloadResultCode);
                    break;
                case Activity.RESULT_OK: {
                    txtFilterCCTV.setText("下載結束...開始匯入...請勿離開");
                    // The action string picks the parser: CSV for the county source, XML for the
                    // two road sources and JSON for the county-wide source. These strings must
                    // match the ones importCCTV passes to startDownloadService.
                    switch (downloadAction){
                        case "tw.fenvitia.balawu.download.getCCTV.country.chiayihsien":
                            wadiTool.importCCTVfromCSVFile(fileName, downloadAction);
                            downloadResultText = wadiTool.resultText;
                            break;
                        case "tw.fenvitia.balawu.download.getCCTV.publicway":
                        case "tw.fenvitia.balawu.download.getCCTV.highway":
                            wadiTool.importCCTVfromXMLfile(fileName, downloadAction);
                            downloadResultText = wadiTool.resultText;
                            break;
                        case "tw.fenvitia.balawu.download.getCCTV.country":
                            wadiTool.importCCTVfromJSONFile(fileName, downloadAction);
                            downloadResultText = wadiTool.resultText;
                            break;
                    }
                    // The downloaded file is deleted whichever parser ran, including when no case
                    // matched.
                    wadiTool.deleteFile(fileName);
                    txtFilterCCTV.setText("");
                    closeProgressBar();
                    showDialogMessage("檔案下載成功", downloadResultText);
                    // Refreshes the list with the same query, so the new rows appear under the
                    // current type filter and search.
                    requery();
                    break;
                }
                // Both failure codes end in handler's HANDLE_SHOW_ERROR case, which uses the text
                // stored in downloadResultText.
                case Activity.RESULT_CANCELED: // DownloadService reports a failed download with code 0
                case HANDLE_SHOW_ERROR:
                    sendMsg(HANDLE_SHOW_ERROR);
                    break;
            }
        }
    }

    /**
     * Posts the code to handler. The handler was created as a field of the activity, so it runs
     * messages on the thread that built the activity.
     */
    private void sendMsg(int what) {
        Message msg = new Message();
        msg.what = what;
        handler.sendMessage(msg);
    }
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case HANDLE_DOWNLOAD_END:
                        showMessage(downloadResultMessage);
                        break;


                    case HANDLE_DOWNLOAD_START:
                        showMessage(downloadResultMessage);
                        break;
                    case HANDLE_DOWNLOAD_ING:
                        if (progressBar!=null)
                            progressBar.setProgress(downloadProgress);
                        break;
                    case HANDLE_SHOW_ERROR:
                        // Empty error text shows nothing and leaves any progress dialog open.
                        if (downloadResultText!=null && downloadResultText.length()>0) {
                            closeProgressBar();
                            showDialogMessage("下載失敗!!", downloadResultText);
                        }
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onDestroy() {
        unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    /**
     * Each change in the search text rebuilds the list from strFilter plus an optional name match.
     * For example, typing ab under type 國道 gives " WHERE TYPE='國道' AND NAME LIKE '%ab%' ".
     * Clearing the box goes back to strFilter alone.
     */
    public void setSearchViewListener() {
        searchView.setIconifiedByDefault(false);
        searchView.setFocusable(false);
        searchView.setBackgroundColor(0x22008577);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String cond) {
                String filter = strFilter;
                if (cond.length() > 0) {
                    // quotes are doubled so the typed text stays inside the SQL literal
                    filter += " AND NAME LIKE '%" + cond.replace("'", "''") + "%' ";
                }
                // initDB stores this combined clause in sqlQuery, which is why later requery calls
                // keep the search.
                initDB(filter);
                return true;
            }
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (searchView != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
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
        getMenuInflater().inflate(R.menu.menu_cctv, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch still reaches super.onOptionsItemSelected; the home button closes the
        // activity.
        switch (item.getItemId()){
            case R.id.exportCSV:
                try {
                    save2SDCard();
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessage("檔案寫入SDCard失敗");
                }
                break;
            case R.id.showDBstatic:
                showDBStatic();
                break;
            case R.id.setFilter:
                selListFilter();
                break;
            case R.id.importCSV:
                chooseCSVfile();
                break;
            case R.id.downloadBasic:
                downloadBasic();
                break;
            case R.id.deleteDBrecord:
                selDeleteType();
                break;
            case android.R.id.home:
                finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Lists each type with its row count. Clicking an entry does nothing.
     */
    public void showDBStatic(){
        getTypeList(true, false);

        if (listType==null){
            showMessage("無任何CCTV資料");
            return;
        }

        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_cctv)
                .setTitle("資料統計")
                .setItems(listType, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Fills listType with one entry for each distinct TYPE, using its own local cursor. withALL
     * puts "全部" at index 0 and moves the types up by one, and withCnt adds the count, so type 國道
     * with 12 rows becomes "國道 (12 )". The array is null when the table is empty.
     */
    public void getTypeList(boolean withCnt, boolean withALL){
        int idx= 0;
        String sql = "SELECT [TYPE], COUNT(*) AS COUNT FROM CCTV "+
                "GROUP BY [TYPE] ";

        Cursor rec = wadiDB.rawQuery(sql, null);

        int cnt= rec.getCount();
        if (cnt > 0) {
            if (withALL){
                listType = new String[cnt+1];
                listType[0]= "全部";
                idx ++;
            }else{
                listType = new String[cnt];
            }
            if (rec.moveToFirst()) {
                do {
                    String data= rec.getString(0);
                    if (withCnt){
                        int iCnt= rec.getInt(1);
                        data = String.format(data + " (%d )", iCnt);
                    }
                    listType[idx]= data;
                    idx++;
                } while (rec.moveToNext());
            }
        }else
            listType = null;
        rec.close();
    }

    /**
     * Sets sqlQuery from the clause and makes sure the table exists. It then opens a cursor, binds
     * a new adapter with the click and long-press listeners, and finishes with requery.
     */
    public void initDB(String filter) {

        sqlQuery = "SELECT * FROM CCTV " + filter;

        // The _id column is the key column CursorAdapter requires, and getRecordValue reads it as
        // column 0 for deletes.
        wadiDB.execSQL("CREATE TABLE IF NOT EXISTS CCTV (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                " ID   VARCHAR(60), "+
                " NAME VARCHAR(60), "+
                " LAT  DECIMAL(10,6), " +
                " LON  DECIMAL(10,6), " +
                " URI  VARCHAR(255), "+
                " ROADNAME VARCHAR(255), "+
                " TYPE VARCHAR(30), "+
                " REMARK VARCHAR(60), "+
                " LINKID VARCHAR(60) "
                + ")");

        // Closes the old cursor before it is replaced, because the adapter created below takes
        // over the new one.
        if (rec != null) rec.close();
        rec = wadiDB.rawQuery(sqlQuery, null);

        adapter = new SimpleCursorAdapter(this,  R.layout.listview_cctv, rec,
                lstFieldname, lstLayouFieldName, 0);

        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick (AdapterView<?> adapter, View view, int position, long id){
                selectAction(position);
                return true;
            } });

        // With SELECT * in this column order, indexes 3 and 4 are LAT and LON. They are shown with
        // six decimals, so 23.5 appears as "23.500000". Returning false lets the adapter bind the
        // other columns as plain text.
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder(){
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                TextView textView = (TextView) view;
                double value;
                if (columnIndex == 3 || columnIndex == 4){
                    value = cursor.getDouble(columnIndex);
                    textView.setText(String.format("%.6f", value));
                    return true;
                }else
                    return false;
            }
        });
        // requery opens a fresh cursor and changeCursor closes the one opened just above.
        requery();
    }

    /**
     * The list position equals the cursor row because the adapter is backed by rec. This method
     * must run before any code that reads the cur* fields.
     */
    public void getRecordValue(int position){
        rec.moveToPosition(position);
        curID= rec.getInt(0);

        curName= rec.getString(rec.getColumnIndex(lstFieldname[0]));
        curLat= rec.getDouble(rec.getColumnIndex(lstFieldname[1]));
        curLon= rec.getDouble(rec.getColumnIndex(lstFieldname[2]));
        curType= rec.getString(rec.getColumnIndex(lstFieldname[3]));
        curRemark= rec.getString(rec.getColumnIndex("REMARK")); // lstFieldname[4] is ROADNAME, the list's column
        curUri= rec.getString(rec.getColumnIndex("URI"));
        curCCTVid= rec.getString(rec.getColumnIndex("ID"));
        curRoadName= rec.getString(rec.getColumnIndex("ROADNAME"));
    }

    /**
     * Loads the long-pressed record first, so each menu choice works on that row's values.
     */
    public void selectAction(int position) {
        getRecordValue(position);

        new AlertDialog.Builder(this)
                .setItems(ACTION, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case 1:
                                showDetailInfo();
                                break;
                            case 2:
                                callWebView(curName, curUri);
                                break;
                            case 0:
                                doWhat = "DELETE";
                                deleteRecord();
                                break;
                            case 3:
                                tool.copy2Clipboard(curUri);
                                break;
                            case 4:
                                tool.callOpenWeather(curLat, curLon);
                                break;
                            case 5:
                                tool.callSunriseSunset(curLat, curLon);
                                break;
                            case 6:
                                // Elevation comes from the height data under hillShadingPath at
                                // the camera's coordinates and is passed to the poster with the
                                // remark.
                                double elv= new HgtFile(Cctv.this).getElevation(hillShadingPath, curLat, curLon, 0);
                                tool.callPoster("CCTV", curName, elv, curRemark);
                                break;
                        }
                    }
                })
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent pIntent) {
        super.onActivityResult(requestCode, resultCode, pIntent);
        if (resultCode == Activity.RESULT_OK ) {
            if (requestCode == 282){
                String path= pIntent.getStringExtra("SELECT_FILE");
                if (path.length()>0){
                    importFromSD(path);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        getRecordValue(position);
        showDetailInfo();
    }

    /**
     * Links with this fixed prefix go to tool.callYoutube. Any other link opens in WebViewer,
     * which gets the NAME and URI extras.
     */
    public void callWebView(String wTitle, String wUrl){
        if (wUrl.startsWith("https://www.youtube.com")){
            tool.callYoutube(wUrl);
        }
        else {
            Intent itWebView = new Intent(Cctv.this, WebViewer.class);
            itWebView.putExtra("NAME", wTitle);
            itWebView.putExtra("URI", wUrl);
            startActivity(itWebView);
        }
    }

    /**
     * Builds the text for MarkerDialog. The distance stays -1 unless tool.isLatLon accepts both
     * the caller's position and the camera's position.
     */
    public void showDetailInfo(){
        String info = String.format(
                        "ID:%s\n"+
                        "路名: %s\n"+
                        "類別: %s\n"+
                        "備註: %s\n",
                curCCTVid,
                curRoadName,
                curType,
                curRemark
        );
        double dis = -1;
        if (tool.isLatLon(hereLat, hereLon) && tool.isLatLon(curLat, curLon))
            dis = tool.calDistance(hereLat, hereLon, curLat, curLon);

        MarkerDialog mkDialog = new MarkerDialog(tool);
        mkDialog.show(curName, new LatLong(curLat, curLon), 0, info, null, dis, 0, "");
    }

    /**
     * Both buttons share one listener that acts only on the positive button. Because the dialog
     * cannot be cancelled, the user has to pick one of them.
     */
    public void deleteRecord(){
        new AlertDialog.Builder(this)
                .setMessage("確定要刪除此CCTV嗎？")
                .setTitle("確定嗎？")
                .setPositiveButton("確定", deleteRecListener)
                .setNegativeButton("不要", deleteRecListener)
                .setCancelable(false)
                .setIcon(R.drawable.ic_alert)
                .show();
    }

    class deleteRecDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which){
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Deletes by the _id that getRecordValue saved in curID when the menu opened.
                wadiDB.delete("CCTV", "_id="+curID, null);
                requery();
            }
        }
    }

    /**
     * Reruns sqlQuery, so type filter and search both stay in effect, and writes curFilter back
     * into the label. changeCursor closes the previous cursor.
     */
    private void requery() {
        txtFilterCCTV.setText(curFilter);
        rec = wadiDB.rawQuery(sqlQuery, null);
        adapter.changeCursor(rec);
    }

    /**
     * Reads one record per line, split on the fullwidth bar when the line has one and on commas
     * otherwise; this is the format save2SDCard writes. The first seven fields are required in
     * order: id, name, lat, lon, uri, road name and type. Remark and link id are optional.
     */
    public void importFromSD(String nPath){
        BufferedReader bfr = null;
        try {
            FileReader fr = new FileReader(nPath);
            bfr= new BufferedReader(fr);
            String aLine = "";
            int reccount= 0;
            while ((aLine = bfr.readLine()) != null) {
                String[] arrParameter;
                if (aLine.contains("｜")){
                    arrParameter= aLine.split("｜");
                }
                else
                    arrParameter= aLine.split(",");

                if (arrParameter.length>=7) {
                    String id= arrParameter[0], name= arrParameter[1];
                    double lat=tool.string2Double(arrParameter[2]), lon= tool.string2Double(arrParameter[3]);
                    String uri= arrParameter[4], roadname= arrParameter[5], type= arrParameter[6];
                    String remark= "", linkid="";
                    if (arrParameter.length>=8 && arrParameter[7]!=null) remark= arrParameter[7];
                    if (arrParameter.length>=9 && arrParameter[8]!=null) linkid= arrParameter[8];

                    // Only coordinates strictly inside the ranges are inserted. For example, 23.5
                    // and 120.4 pass, while a latitude of 0 or a negative longitude is skipped
                    // without counting.
                    if (lat>0 && lat<90 && lon>0 && lon<180) {
                        wadiDBHelper.CCTVinsert(id, name, uri, lat, lon, type, remark, roadname, linkid);
                        ++reccount;
                    }
                }
            }
            showMessage(String.format("共計匯入%d筆CCTV資料", reccount));
            requery();
        } catch (Exception e) {
            e.printStackTrace();
            showMessage("CSV檔案匯入失敗");
            requery();
        } finally {
            UnZipUtils.closeQuietly(bfr);
        }
    }

    /**
     * Offers "全部" followed by each stored type; the chosen label is applied through setListFilter.
     */
    public void selListFilter(){
        getTypeList(false, true);

        if (listType==null){
            showMessage("無任何資料可篩選!!");
            return;
        }

        new AlertDialog.Builder(this)
                .setItems(listType, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which >= 0 && which < listType.length) {
                            setListFilter(listType[which]);
                        }
                    }
                })
                .setTitle("只查詢那些CCTV？")
                .setIcon(R.drawable.ic_alert)
                .show();
    }

    /**
     * Turns a label into strFilter: "全部" gives " WHERE 1=1" and 國道 gives " WHERE TYPE='國道'". An
     * empty label leaves the query unchanged but is still saved. Because initDB receives only
     * strFilter, any search text stops applying until the search box changes again.
     */
    public void setListFilter(String filter){

        String sql= "WHERE ";
        curFilter = filter;
        if (filter!=null && filter.length()>0) showMessage("查詢[" + filter+ "]CCTV");

        txtFilterCCTV.setText(filter);
        if (filter.length() >0){
            if (filter.equals("全部"))
                sql += "1=1";
            else
                sql += "TYPE='"+ filter+"'";

            strFilter= " "+ sql;
            initDB(strFilter);
        }
        saveCookies();
    }

    /**
     * Uses the same list as the filter dialog, so "全部" at index 0 deletes every row.
     */
    public void selDeleteType(){
        getTypeList(false, true);

        if (listType==null){
            showMessage("無任何資料可刪除!!");
            return;
        }

        new AlertDialog.Builder(this)
                .setItems(listType, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which>=0 && which<listType.length) {
                            deleteDBrecord(listType[which]);
                        }
                    }})
                .setTitle("確定要刪除那些CCTV？")
                .setNegativeButton("取消", deleteDBrecord)
                .setIcon(R.drawable.ic_alert)
                .show();
    }

    /**
     * "全部" removes all rows and any other label removes the rows with that TYPE. The toast then
     * shows how many rows were deleted.
     */
    public void deleteDBrecord(String filter){
        String where;
        if (filter.equals("全部"))
            where = "1=1";
        else
            where = " TYPE='"+ filter+"'";

        int iCnt= wadiDB.delete("CCTV", where, null);
        showMessage(String.format("共計刪除%d筆\n[" + filter+ "]座標",  iCnt));
        requery();
    }

    /**
     * Acts only on the cancel button, which shows a reassuring toast; choosing a type deletes
     * right away through the list click.
     */
    class deleteDBrecord implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which){
            if (which == Dialog.BUTTON_NEGATIVE){
                showMessage("別操心!! 資料都在");
            }
        }
    }

    /**
     * The list index chosen here is also the source number in importCCTV. The existing row count
     * is checked by TYPE equal to the label, except index 5, which covers two types. If rows
     * exist, the confirm button deletes them and then imports, the neutral button imports on top
     * of them, and the cancel button does nothing.
     */
    public void downloadBasic(){
        final String[] lstFrom = {"E政府", "高速公路", "公路總局", "縣市", "嘉義縣", "嘉義市基隆市"};

        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_wadi_blue)
                .setTitle("下載來源")
                .setItems(lstFrom, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int selIdx) {
                        String typeFrom= lstFrom[selIdx];

                        String where= String.format(" AND TYPE='%s'", typeFrom);
                        if (selIdx==5) where = " AND (TYPE='嘉義市' OR TYPE='基隆市')";
                        int recCount= wadiDBHelper.getRecordCount("CCTV", where);
                        if (recCount>0){
                            // A final copy so the inner dialog listeners can use the condition.
                            final String sqlWhere= where;

                            String msg = String.format(
                                "[%s]已存有%d筆資料, 確定要重新匯入資料嗎?\n\n", typeFrom, recCount) +
                                "[確定]：刪除後重新匯入\n" +
                                "[新增]：不刪除直接匯入\n" +
                                "[取消]：取消匯入資料";

                            new AlertDialog.Builder(Cctv.this)
                                    .setMessage(msg)
                                    .setIcon(R.drawable.ic_alert)
                                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // The condition becomes, for example, "1=1  AND
                                            // TYPE='高速公路'", which removes only that source's rows
                                            // before the import.
                                            wadiDBHelper.CCTVDelete("1=1 "+ sqlWhere);
                                            requery();
                                            importCCTV(selIdx);
                                        }
                                    })
                                    .setNeutralButton("新增", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            importCCTV(selIdx);
                                        }
                                    })
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .show();
                        }
                        else
                            importCCTV(selIdx);

                    }
                })
                .show();
    }

    /**
     * Sources 0 and 5 load bundled raw resources at once and refresh the list. Sources 1 to 4
     * start DownloadService and return immediately; the import happens later in DownloadReceiver,
     * matched by the action string, and the label warns the user not to leave.
     */
    public void importCCTV(int from){
        switch (from){
            case 0: {
                wadiTool.importCCTVfromWADIFile(R.raw.wadicctveg);
                downloadResultText = wadiTool.resultText;
                showDialogMessage("檔案下載成功", downloadResultText);
                requery();
                break;
            }
            case 5: {
                wadiTool.importCCTVfromWADIFile(R.raw.wadicctvcity);
                downloadResultText = wadiTool.resultText;
                showDialogMessage("檔案下載成功", downloadResultText);
                requery();
                break;
            }
            case 4: {

                txtFilterCCTV.setText("開始下載...請勿離開");
                startDownloadService("tw.fenvitia.balawu.download.getCCTV.country.chiayihsien",
                        "https://ws-tm.cyhg.gov.tw/Download.ashx?u=LzAwMS9VcGxvYWQvMTM0Mi9yZWxmaWxlLzEyNTU4LzE5NjM5NS83ZjAyMDhlYi02ZTllLTQ5YWItYmVlYS0yMjhjN2QxNDI4MjguY3N2&n=5ZiJ576p57ijQ0NUVuizh%2baWmS5jc3Y%3d",
                        "FILE", "cctv.csv", "");
                break;
            }
            case 3: {
                txtFilterCCTV.setText("開始下載...請勿離開");
                startDownloadService("tw.fenvitia.balawu.download.getCCTV.country",
                        "https://thbapp.thb.gov.tw/services/cctv/county",
                        "FILE", "county.json", "");
                break;
            }
            case 2: {
                txtFilterCCTV.setText("開始下載...請勿離開");
                startDownloadService("tw.fenvitia.balawu.download.getCCTV.publicway",
                        "https://thbapp.thb.gov.tw/opendata/cctv/info/cctvs.xml",
                        "FILE", "cctvs.xml", "");
                break;
            }
            case 1: {
                txtFilterCCTV.setText("開始下載...請勿離開");
                startDownloadService("tw.fenvitia.balawu.download.getCCTV.highway",
                        "https://tisvcloud.freeway.gov.tw/history/motc20/CCTV.xml",
                        "FILE", "CCTV.xml", "");
                break;
            }
        }
    }

    /**
     * The chooser kind comes from preferences. The result returns to onActivityResult under
     * request code 282.
     */
    private void chooseCSVfile(){
        Intent it= tool.getIntentFileChooser(this, FILE_CHOOSER);

        it.putExtra("START_PATH", WADI_PATH);
        it.putExtra("FILE_FILTER", "*.csv");
        this.startActivityForResult(it, 282);
    }

    /**
     * Writes every row of the current cursor as one line joined by the fullwidth bar, with
     * coordinates to six decimals, in the field order importFromSD reads. A null column is written
     * as the text "null" by string concatenation. If no file can be created, nothing is written
     * and no message is shown.
     */
    public void save2SDCard() throws Exception {
        String ID, CCTVName, CCTVuri, CCTVtype, CCTVroad, CCTVremark, CCTVlinkid;
        double CCTVlat, CCTVlon;
        if (rec.getCount()<1) {
            showMessage("無任何資料可匯出!!");
            return;
        }
        if (rec.moveToFirst()){
            String fName = tool.newFilename("", "wadi-cctv-", "");
            File f = tool.changeFilename(fName, "", "csv");
            if (f!=null){
                String sPath = f.getAbsolutePath();
                FileWriter fw= new FileWriter(f);
                BufferedWriter bw = new BufferedWriter(fw);
                int reccount= 0;

                try {
                do {
                    ID= rec.getString(rec.getColumnIndex(WadiDBHelper.fldCCTV[0]));
                    CCTVName= rec.getString(rec.getColumnIndex(WadiDBHelper.fldCCTV[1]));
                    CCTVlat= rec.getDouble(rec.getColumnIndex(WadiDBHelper.fldCCTV[2]));
                    CCTVlon= rec.getDouble(rec.getColumnIndex(WadiDBHelper.fldCCTV[3]));
                    CCTVuri= rec.getString(rec.getColumnIndex(WadiDBHelper.fldCCTV[4]));
                    CCTVroad= rec.getString(rec.getColumnIndex(WadiDBHelper.fldCCTV[5]));
                    CCTVtype= rec.getString(rec.getColumnIndex(WadiDBHelper.fldCCTV[6]));
                    CCTVremark= rec.getString(rec.getColumnIndex(WadiDBHelper.fldCCTV[7]));
                    CCTVlinkid= rec.getString(rec.getColumnIndex(WadiDBHelper.fldCCTV[8]));
                    bw.write(ID+ "｜"+ CCTVName+ "｜"+String.format("%.6f｜%.6f", CCTVlat, CCTVlon)+ "｜" +
                            CCTVuri+"｜"+CCTVroad+"｜"+CCTVtype+"｜"+CCTVremark+"｜"+CCTVlinkid +"\n");
                    reccount++;
                }
                while(rec.moveToNext());
                } finally {
                    // Closing in finally flushes the lines and releases the file even if a row
                    // fails to read.
                    bw.close();
                }
                showMessage(String.format("共計匯出%d筆CCTV座標\n到:"+ sPath, reccount));
                // The file is moved only after it is closed and the count has been shown.
                tool.moveFromSAF2ROOT(sPath);
            }
        }
    }

    public void saveCookies(){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("CCTV_FILTER", curFilter);
        // commit writes the preference synchronously, so the filter is stored before the activity
        // can close.
        editor.commit();
    }

    public void readCookies() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The default "全部" shows every type on first use.
        curFilter= prefs.getString("CCTV_FILTER", "全部");
        MY_NAME= prefs.getString("I_AM_HERE_MY_NAME", "");

        FILE_CHOOSER= tool.getCookieFileChooser();
        hillShadingPath = tool.getHillShadingPath();
    }

    public void showMessage(String text){
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showDialogMessage(String title, String msg){
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setIcon(R.drawable.ic_wadi_green)
                .show();
    }

    public void startDownloadService(String action, String uri, String dtype, String filename, String remark ){
        Intent it= new Intent();
        it.putExtra("DOWNLOAD_ACTION", action);
        it.putExtra("DOWNLOAD_URI", uri);
        it.putExtra("DOWNLOAD_TYPE", dtype);
        it.putExtra("DOWNLOAD_SAVE_FILE", filename);
        it.putExtra("DOWNLOAD_REMARK", remark);
        it.setClass(this, DownloadService.class);
        it.setPackage(getPackageName());
        startService(it);
    }

    /**
     * Builds a horizontal dialog that cannot be cancelled. Its cancel button posts
     * HANDLE_DOWNLOAD_ABORT, and the dialog is shown only while the activity is not finishing.
     */
    public void showProgressDialog(String title, String statusStr, int maxLen) {
        progressBar = new ProgressDialog(this);
        progressBar.setTitle(title);
        progressBar.setMessage(statusStr);
        progressBar.setIcon(R.drawable.ic_alert);
        progressBar.setIndeterminate(false);
        progressBar.setMax(maxLen);
        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBar.setCancelable(false);
        progressBar.setButton(DialogInterface.BUTTON_NEGATIVE,"取消下載",
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        sendMsg(HANDLE_DOWNLOAD_ABORT);
                    }
                });
        if (!isFinishing())
            progressBar.show();
    }

    /**
     * Dismiss errors are swallowed, and progressBar is always set to null so that handler's
     * progress case skips it from then on.
     */
    public void closeProgressBar(){
        try{
            if (progressBar != null && progressBar.isShowing())
                progressBar.dismiss();
        }catch (Exception e){
        }finally {
            progressBar = null;
        }
    }
}
