/*
 * Shows the waypoint (WPT) rows of one GPX record, whose id arrives in the GPX_ID extra, in a
 * searchable ListView backed by a SQLite cursor, and offers per-row actions such as edit, copy,
 * delete, share, map and weather lookups. initDB builds sqlQuery for the current filter and every
 * later refresh re-runs that same query through requery, so search text and refreshes stay in
 * step. A selection mode gathers row ids in lstID, and batch delete or symbol changes run on a
 * worker thread that reports progress to the UI through handler messages. Waypoints can also be
 * imported from a GPX file or from geotagged photos, skipping any whose six-decimal coordinates
 * match a marker already in lstMarker.
 */
package tw.fenvitia.balawu.wadi;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import org.mapsforge.core.model.LatLong;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.DailogProgressBar;
import tw.fenvitia.balawu.toolbox.GpxFile;
import tw.fenvitia.balawu.toolbox.GpxMarker;
import tw.fenvitia.balawu.toolbox.MyConstant;
import tw.fenvitia.balawu.toolbox.PictureFile;

/**
 * Activity that is also the list's tap listener; long-press and view binding are wired up in
 * initDB.
 */
public class GpxWpt extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Request code for the waypoint editor; onActivityResult refreshes the list on it whatever the
     * result code.
     */
    static final int REQUEST_EDIT_RECORD_WPT = 216;
    Context curContext;
    ListView lv;
    SearchView searchView;
    WadiDBHelper wadiDBHelper;
    SQLiteDatabase wadiDB;
    /**
     * sqlQuery is the last query built by initDB and the one requery re-runs; FILE_CHOOSER is
     * overwritten from preferences in readCookies.
     */
    String sqlQuery, FILE_CHOOSER = "TREE";
    /**
     * Replaced in onCreate by the GPX_ID filter; the search box appends its name condition to a
     * copy, so this base filter never changes afterwards.
     */
    String strFilter = "WHERE 1=1 ";
    SimpleCursorAdapter adapter;
    /**
     * Cursor currently shown by the adapter; requery swaps in a new one, and getCurrentValue reads
     * whatever row it is positioned on.
     */
    Cursor rec;
    /**
     * Action tag returned to the caller by sendResultOK.
     */
    String doWhat = "";
    DialogInterface.OnClickListener deleteRecListener = new deleteRecDialogListener();

    /**
     * The cur* fields hold the row last loaded by getCurrentValue; dialogs and actions read them
     * later, so they refer to the row most recently tapped, long-pressed or reached by copyRecord.
     */
    String curName, curRemark, curSymbol, curSymbolName, curGPXname, curPath;
    int curID, curGPXid, curMedia;
    Double curLat = 0.0, curLon = 0.0, curEle = 0.0;

    String curTime;
    SimpleDateFormat totTimeFormat = new SimpleDateFormat("HH:mm:ss");
    BalaTool tool = new BalaTool(this);
    TextView txtGpxName;
    String WADI_PATH = MyParameter.ROOT + File.separator + "wadi" + File.separator;
    String defPicturePath = MyParameter.ROOT + File.separator + "DCIM" + File.separator;
    String refGPXfilePath = "", travelPicturePath = "";
    /**
     * For a whole-folder photo import both times are 0; for a track-range import they are the
     * track's first and last point times in milliseconds.
     */
    Date gpxMinDate = null, gpxMaxDate = null;
    long maxTime, minTime;
    /**
     * Default of 20, replaced from preferences in readCookies and passed to getTrackNearTime when
     * a GPX marker's time is matched to the track.
     */
    int LocationAccuracyRange = 20;

    /**
     * Batch counters shared by the worker thread and the handler: batchIdx drives the progress
     * bar, okSize and duplicate feed the import summaries.
     */
    int batchSize = 0, batchIdx = 0, okSize = 0, updateSize = 0, duplicate = 0;
    String curWptName;
    /**
     * Markers of the current GPX used by isMarkerExist; each import reloads it and appends every
     * inserted marker, so duplicates within the same import are also caught.
     */
    List<GpxMarker>			lstMarker;
    /**
     * Ids of selected rows; null until selection mode starts, and a missing id is reported by
     * getSelectedIdx as -999.
     */
    ArrayList<Integer>		lstID;
    DailogProgressBar dailogPb;
    /**
     * Item order must match the case numbers in selectAction's switch; inserting or moving an
     * entry means renumbering those cases.
     */
    private static final String[] lstAction = {
            "刪除 標記", "複製 標記",
            "分享 標記",
            "Google地圖", "Windy 氣象資訊",
            "OpenWeather氣象預報", "日出日落",  "舉牌",
            "標示此點"};
    /**
     * isJobContinue is cleared by the progress dialog's button; the batch loops test it before
     * each item and stop early once it is false.
     */
    boolean isSelecting = false, isJobContinue = true, isMultiJob=false;

    /**
     * A Message here carries only its what code, so text and titles travel through these fields
     * and must be set before sendMsg.
     */
    String strHandleMessage = "", strBatchTitle = "";
    final private static int HANDLE_SHOW_DIALOG_MESSAGE = -9;
    final private static int HANDLE_REQUERY = 80;
    final private static int HANDLE_PROGRESSBAR_START = 20;
    final private static int HANDLE_PROGRESSBAR_ING = 21;
    final private static int HANDLE_PROGRESSBAR_DESC = 23;
    final private static int HANDLE_PROGRESSBAR_CLOSE = 28;
    final private static int HANDLE_PROGRESSBAR_END = 29;
    /**
     * Created on the UI thread as a field initializer, so messages posted from the batch worker
     * thread are handled on the UI thread where dialogs and the list can be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case HANDLE_SHOW_DIALOG_MESSAGE:
                        if (tool.isNotEmptyString(strHandleMessage)) {
                            tool.showDialogMessage("", strHandleMessage);
                        }
                        break;
                    case -1:
                        String err = msg.getData().getString("error");
                        Toast.makeText(GpxWpt.this, err, Toast.LENGTH_SHORT).show();
                        break;
                    case HANDLE_PROGRESSBAR_START :
                        // Progress bar maximum is batchSize, set by doSelectAction before this
                        // message is sent.
                        startDailogProgressBar(strBatchTitle, "匯入照片標記", batchSize);
                        break;
                    case HANDLE_PROGRESSBAR_ING :
                        // Shows the current count and the name of the waypoint being processed.
                        dailogPb.setValueAndDesc(batchIdx, curWptName);
                        break;
                    case HANDLE_PROGRESSBAR_DESC :
                        if ( tool.isNotEmptyString(strHandleMessage)) dailogPb.setDesc(strHandleMessage);
                        break;
                    case HANDLE_PROGRESSBAR_END :
                        closeProgressBar();
                        break;
                    // Re-runs the current query so rows changed by the worker thread appear.
                    case HANDLE_REQUERY :
                        requery();
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Order matters: the views must be found and the database opened before initDB, which builds
     * the adapter from them; readCookies comes last because its paths are only used by later menu
     * actions.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tool.setNormalMode(R.layout.activity_gpx_wpt,R.id.dbWPTToolbar,false);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle("標記");
        }
        lv = (ListView) findViewById(R.id.lvWPT);
        txtGpxName = (TextView) findViewById(R.id.lblCurrentPath);

        curContext = this;
        // Falls back to -1 when the extra is missing, giving a filter that matches GPX_ID=-1.
        curGPXid = getIntent().getIntExtra("GPX_ID", -1);

        //Open database
        wadiDBHelper = WadiDBHelper.getInstance(this, null, 3);
        wadiDB = wadiDBHelper.getWritableDatabase();
        curGPXname = wadiDBHelper.getGpxName(curGPXid);
        txtGpxName.setText(curGPXname);
        // Loaded once so isMarkerExist has a list even before the first import.
        lstMarker   = wadiDBHelper.getWptList(curGPXid);
        // The trailing space lets the search listener append " AND NAME LIKE ..." directly.
        strFilter = "WHERE GPX_ID= " + curGPXid + " ";
        initDB(strFilter);


        searchView = (SearchView) findViewById(R.id.searchViewWpt);
        setSearchViewListener();
        totTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        readCookies();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called after isSelecting has been changed, so entering selection mode paints the item red
     * and announces the start, and leaving paints it white.
     */
    public void changeSeletMode(MenuItem item) {
        int color = Color.WHITE;
        if (isSelecting) color = Color.RED;
        tool.changeMenuItemColor(item, color);
        String msg = (isSelecting) ? "開始 選擇模式" : "結束 選擇模式";
        tool.showMessage(msg);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs before the result check, so the list is refreshed even when the editor is
        // cancelled.
        if ( requestCode == REQUEST_EDIT_RECORD_WPT)  requery();
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            case 270:
                // Request code 270 comes from the GPX file chooser opened in
                // onOptionsItemSelected.
                String selectFilePath = data.getStringExtra("SELECT_FILE");
                if ( selectFilePath!= null) importFromGpxFile(selectFilePath);
                break;
            case 280 :
                selectFilePath = data.getStringExtra("SELECT_FILE");
                if ( tool.isNotEmptyString(selectFilePath)) {
                    File chooseFile = new File(selectFilePath);
                    if (selectFilePath.length() > 0 && chooseFile.exists()) {
                        // Keeps the folder by removing the file name, for example
                        // "/x/DCIM/trip/a.jpg" becomes "/x/DCIM/trip"; that folder is saved and
                        // becomes the next chooser's start path.
                        travelPicturePath = selectFilePath.replace(File.separator + chooseFile.getName(), "");
                        if ( travelPicturePath.length() > 0)
                            tool.saveCookies("TRAVEL_PICTURE_PATH", travelPicturePath);

                        // Asks whether to import every photo in the folder or only those inside
                        // the track's time span.
                        chooseImportRange();
                    }
                }
                break;
        }
    }
    /**
     * Hands doWhat, name and coordinates of the current row back to the caller and closes;
     * "SET_CENTER" from selectAction arrives here.
     */
    public void sendResultOK() {
        Intent resultIntent = tool.sendResultOK(doWhat, curName, curLat, curLon);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_gpx_wpt, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The first press enters selection mode with an empty id list; later presses open the
            // batch action menu instead.
            case R.id.doSelect:
                if ( !isSelecting) {
                    isSelecting = true;
                    lstID = new ArrayList<>();
                    changeSeletMode(item);
                } else multiSelectAction(item);
                break;
            case R.id.importFroFile:
                chooseOneFile("*.gpx", refGPXfilePath, 270);
                break;
            case R.id.deleteAll :
                deleteAllMarker(1);
                break;
            case R.id.importFromPicture :
                chooseOneFile("*.jpg", travelPicturePath, 280);
                break;
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The row is always loaded into the cur* fields first, then either toggled in the selection or
     * opened in the editor.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        getCurrentRecordField(position);
        if (isSelecting) {
            checkSelecttion();
        } else gotoEditLatLon();
    }

    /**
     * The adapter position equals the cursor position because SimpleCursorAdapter maps rows one to
     * one.
     */
    public void getCurrentRecordField(int position) {
        rec.moveToPosition(position);
        getCurrentValue();
    }

    /**
     * Column 0 is read as the row id; the edit, delete and copy paths use it as the WPT _id.
     */
    public void getCurrentValue() {
        curID = rec.getInt(0);
        curLat = rec.getDouble(rec.getColumnIndex(WadiDBHelper.fldRecWPT[1]));
        curLon = rec.getDouble(rec.getColumnIndex(WadiDBHelper.fldRecWPT[2]));
        curEle = rec.getDouble(rec.getColumnIndex(WadiDBHelper.fldRecWPT[3]));
        curTime = rec.getString(rec.getColumnIndex(WadiDBHelper.fldRecWPT[4]));
        curName = rec.getString(rec.getColumnIndex(WadiDBHelper.fldRecWPT[5]));
        curRemark = rec.getString(rec.getColumnIndex(WadiDBHelper.fldRecWPT[6]));
        curSymbol = rec.getString(rec.getColumnIndex(WadiDBHelper.fldRecWPT[7]));
        curSymbolName = tool.getSymbolDisplayName(curSymbol);
        curMedia = rec.getInt(rec.getColumnIndex(WadiDBHelper.fldRecWPT[8]));
        curPath = rec.getString(rec.getColumnIndex(WadiDBHelper.fldRecWPT[9]));
    }

    /**
     * Stores the query in sqlQuery for requery, then rebuilds the adapter and its listeners; the
     * search box calls this on every keystroke.
     */
    public void initDB(String strFilter) {
        sqlQuery = "SELECT * FROM WPT " + strFilter + " ORDER BY _id ";

        rec = wadiDB.rawQuery(sqlQuery, null);
        final String[] from = WadiDBHelper.fldRecWPT;
        // Each column name in from is bound to the view id at the same position in to.
        final int[] to = new int[]{R.id.wptGPXid,R.id.wptLat, R.id.wptLon, R.id.wptEle, R.id.wptTime, R.id.wptName, R.id.wptCmt, R.id.wptSymbol};
        adapter = new SimpleCursorAdapter(this, R.layout.listview_wpt_db, rec, from, to, 0);

        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                selectAction(position);
                return true;
            }
        });

        // Selected rows are drawn red and unselected ones blue; columnIndex is the cursor column
        // position, so the cases assume the WPT column order.
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                TextView tv = (TextView) view;
                int id = cursor.getInt(0);
                tv.setTextColor(Color.RED);
                if (getSelectedIdx(id) == -999) tv.setTextColor(0xFF0077AA);
                // Columns 2 and 3 show six decimals, column 4 is rounded to whole metres with a
                // unit, column 8 shows the symbol's display name.
                switch (columnIndex) {
                    case 2:
                    case 3:
                        double d = cursor.getDouble(columnIndex);
                        tv.setText(String.format("%.6f", d));
                        return true;
                    case 4:
                        double ele = cursor.getDouble(columnIndex);
                        String sEle = String.format("%.0f公尺", ele);
                        tv.setText(sEle);
                        return true;
                    case 5:
                        // A null time shows as empty; strings of 17 or more characters are
                        // converted to local time and cut to their first 16 characters, shorter
                        // ones are shown as stored.
                        String s = cursor.getString(columnIndex);
                        if (s == null) s = "";
                        else if (s.length() >= 17) s = tool.UTC2Local(s).substring(0, 16);
                        tv.setText(s);
                        return true;
                    case 8:   //icon
                        s = cursor.getString(columnIndex);
                        tv.setText(tool.getSymbolDisplayName(s));
                        return true;
                }
                // Returning false lets the adapter bind the remaining columns as plain text.
                return false;
            }
        });

        // Runs the query again and gives the adapter a fresh cursor in place of the one it was
        // just built with.
        requery();
    }

    /**
     * The view is kept expanded and given a tinted background; filtering happens as text changes,
     * not on submit.
     */
    public void 	 setSearchViewListener() {
        searchView.setIconifiedByDefault(false);
        searchView.setFocusable(false);
        searchView.setBackgroundColor(0x22008577);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String inText) {
                // Filter by name on every text change
                String      strNameFilter = strFilter;

                // Empty text falls back to the base GPX filter, removing the name condition.
                if ( inText.length() > 0) {
                    // Single quotes are doubled so the text stays inside the SQL string literal,
                    // for example a'b becomes '%a''b%'.
                    strNameFilter = strFilter + " AND NAME LIKE '%" + inText.replace("'", "''") + "%' ";
                }
                initDB(strNameFilter);
                return true;
            }
            // Submit only hides the keyboard and drops focus, since the list is already filtered.
            public boolean onQueryTextSubmit(String query) {
                if (searchView != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    searchView.clearFocus();
                }
                return true;
            }
        });
    }

    /**
     * Loads the pressed row into the cur* fields before showing the menu, because every action
     * reads those fields.
     */
    public void  selectAction(int adapterIdx) {
        getCurrentRecordField(adapterIdx);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(lstAction, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case  0 :
                        doWhat = "DELETE";
                        deleteRecord();
                        break;
                    case  1 :
                        doWhat = "COPY";
                        copyRecord();
                        break;
                    case  2 :  //SHARE
                        doWhat = "DELETE";
                        shareLocation();
                        break;
                    case  3 :  //GoogleMap
                        openGoogleMap();
                        break;
                    case  4 :  //Windy
                        openWindy();
                        break;
                    case  5 :  //Weather
                        openWeather();
                        break;
                    case  6 :  //Sunrise sunset
                        sunriseSunset();
                        break;
                    case  7 :  //舉牌
                        tool.callPoster("WPT",curName,curEle, curRemark);
                        break;
                    case  8 :  //Set Center
                        doWhat = "SET_CENTER";
                        sendResultOK();
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Options 0 to 2 go straight to multiSelect with the same index; delete and symbol change need
     * at least one selected id.
     */
    public void multiSelectAction(MenuItem item) {
        final String[] ACTION = {
                "取消 所有選擇", "選擇 所有標記",
                "反向 選擇標記", "刪除 選擇的標記",
                "更改 標記類別"};
        AlertDialog.Builder resultDialog = new AlertDialog.Builder(GpxWpt.this)
                .setItems(ACTION, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        isJobContinue = true;
                        switch (which) {
                            case 0:
                            case 1:
                            case 2:
                                multiSelect(which);
                                break;
                            case 3:
                                if ( lstID == null || lstID.size() < 1) showMessage("尚未選擇任何標記");
                                else multiSelectActionConfirm(ACTION[which], "");
                                break;
                            case 4:
                                if ( lstID == null || lstID.size() < 1) showMessage("尚未選擇任何標記");
                                else chooseMarkerSymbol(ACTION[which]);
                                break;

                        }
                    }
                })
                .setPositiveButton("結束選擇模式", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Leaving selection mode clears the ids and re-queries so every row is
                        // repainted in the unselected colour.
                        isSelecting = false;
                        lstID = new ArrayList<Integer>();
                        requery();
                        changeSeletMode(item);
                    }
                })
                .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        resultDialog.show();
    }

    /**
     * The chosen entry of the symbol list is stored as the new SYMBOL value after confirmation.
     */
    public void chooseMarkerSymbol(final String inAction) {
        new AlertDialog.Builder(this).setIcon(R.drawable.ic_marker_red)
                .setTitle("標記圖示")
                .setItems(MyConstant.lstMarkerSymbolChinese, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if ( which < MyConstant.lstMarkerSymbolChinese.length) multiSelectActionConfirm(inAction, MyConstant.lstMarkerSymbolChinese[which]);
                    }
                }).show();
    }

    /**
     * Walks every row of the current cursor, so only rows matching the active search are affected;
     * 0 clears, 1 selects all, 2 inverts.
     */
    public void multiSelect(int action) {
        if (rec == null || rec.getCount()<1) return;
        if ( lstID== null ) lstID = new ArrayList<Integer>();

        rec.moveToFirst();
        do {
            int id = rec.getInt(0);
            int idx = getSelectedIdx(id);
            switch (action) {
                case 0:
                    // idx is an int, so List.remove(int) removes by position rather than by value.
                    if ( idx != -999) lstID.remove(idx);
                    break;
                case 1:
                    if ( idx == -999) lstID.add(id);
                    break;
                case 2:
                    if ( idx == -999) lstID.add(id);
                    else lstID.remove(idx);
                    break;
            }

        } while (rec.moveToNext());
        requery();
    }

    /**
     * Toggles curID: added when absent, removed by position when present, then repainted.
     */
    public void checkSelecttion() {
        if ( lstID==null) lstID = new ArrayList<Integer>();
        int  idx = getSelectedIdx(curID);
        if ( idx == -999) lstID.add(curID);
        else lstID.remove(idx);
        requery();
    }

    /**
     * Linear search returning the position of inID, or -999 when absent or when no list exists
     * yet; the Integer is unboxed, so values are compared, not references.
     */
    public int getSelectedIdx(int inID) {
        if ( lstID!=null) {
            for( int i=0; i<lstID.size();i++) {
                if (lstID.get(i) == inID) return i;
            }
        }
        return -999;
    }


    /**
     * Builds a prompt with the selected count, adding the new symbol for a symbol change, and on
     * confirmation runs the batch on a new thread so the database loop does not block the UI.
     */
    public void multiSelectActionConfirm( final String inAction, String inParam) {
        String message = String.format("確定要將所選擇的 %d 筆標記, 一起進行：\n\n%s ?", lstID.size(), inAction);
        if ( Objects.equals(inAction, "更改 標記類別") && tool.isNotEmptyString(inParam))
            message += String.format("\n\n新類別：%s", inParam);
        final String inType = inParam;
        new AlertDialog.Builder(GpxWpt.this)
                .setMessage(message)
                .setTitle(inAction)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new Thread(new Runnable() {
                            public void run() {
                                doSelectAction(inAction, inType);
                            }
                        }).start();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setCancelable(false)
                .setIcon(R.drawable.ic_alert)
                .show();
    }

    /**
     * Runs on the worker thread; UI work goes through sendMsg, and counters are reset first so the
     * progress bar starts at zero.
     */
    public void doSelectAction(String inAction, String inParam) {
        isJobContinue   = true;
        batchSize       = lstID.size() ;
        batchIdx        = 0;
        okSize          = 0;


        switch (inAction) {
            case "更改 標記類別":
                strBatchTitle = inAction;
                sendMsg(HANDLE_PROGRESSBAR_START);
                int id;
                // Each iteration updates one row's SYMBOL and reports the name before writing it.
                for( int i=0; i < lstID.size() && isJobContinue; i++) {
                    batchIdx++;
                    id              = lstID.get(i);
                    curWptName      = wadiDBHelper.getWptName(id);
                    sendMsg(HANDLE_PROGRESSBAR_ING);
                    wadiDBHelper.WPTupdate(id, "SYMBOL", inParam);
                    okSize++;
                }
                sendMsg(HANDLE_PROGRESSBAR_END);
                sendMsg(HANDLE_REQUERY);
                strHandleMessage    = String.format("共計更換 %d個標記為:\n%s\n", lstID.size(), inParam);
                sendMsg(HANDLE_SHOW_DIALOG_MESSAGE);
                break;
            case "刪除 選擇的標記":
                strBatchTitle = inAction;
                sendMsg(HANDLE_PROGRESSBAR_START);
                // Walks backwards because each processed id is removed from lstID by index; for
                // [5, 9, 12] it deletes 12, 9, then 5, and the earlier indices stay valid.
                for( int i=lstID.size()-1; i>=0 && isJobContinue; i--) {
                    batchIdx++;
                    id              = lstID.get(i);
                    curWptName      = wadiDBHelper.getWptName(id);
                    sendMsg(HANDLE_PROGRESSBAR_ING);
                    wadiDBHelper.WPTdelete(String.format("_id=%d", id));
                    okSize++;
                    // After a cancel, ids not yet deleted remain selected.
                    lstID.remove(i);
                }

                sendMsg(HANDLE_PROGRESSBAR_END);
                sendMsg(HANDLE_REQUERY);
                break;

        }
    }



    /**
     * Sends the current row's fields to the editor in UPDATE mode; its return triggers requery
     * through REQUEST_EDIT_RECORD_WPT.
     */
    private void gotoEditLatLon() {
        Intent intent = new Intent(this, EditLatLon.class);
        intent.putExtra("CALL_FROM", "WPT_LIST");
        intent.putExtra("ACTION", "UPDATE");
        intent.putExtra("REC_ID", curID);
        intent.putExtra("NAME", curName);
        intent.putExtra("LAT", curLat);
        intent.putExtra("LON", curLon);
        intent.putExtra("ELE", curEle);
        intent.putExtra("TYPE", curTime);
        intent.putExtra("TIME", curTime);
        intent.putExtra("REMARK", curRemark);
        intent.putExtra("SYMBOL", curSymbol);
        intent.putExtra("MEDIA", curMedia);
        intent.putExtra("PATH", curPath);
        intent.putExtra("GPX_ID", curGPXid);
        startActivityForResult(intent, REQUEST_EDIT_RECORD_WPT);
    }

    /**
     * Shares the current row's name, position, elevation, time and remark through the helper.
     */
    private void shareLocation() {
        if(curLat == null || curLon == null){
            showMessage("請先選擇一個座標!!");
            return;
        }
        tool.shareLocation(curName, curLat, curLon, curEle, curTime, curRemark, "");
    }

    private  void openGoogleMap() {
        if(curLat == null || curLon == null) {
            showMessage("請先選擇一個座標!!");
            return;
        }
        //Check curLat, curLon
        String msg = tool.checkLatLon(curLat.toString(), curLon.toString());
        // checkLatLon returns an empty string for valid coordinates and an error text otherwise.
        if ( msg.length()<1) tool.openGoogleMap(curLat, curLon);
        else showMessage(msg);
    }

    private void openWindy() {
        if(curLat == null || curLon == null){
            showMessage("請先選擇一個座標!!");
            return;
        }
        tool.callWindy(curLat, curLon);
    }

    private void openWeather() {
        if(curLat == null || curLon == null){
            showMessage("請先選擇一個座標!!");
            return;
        }
        tool.callOpenWeather(curLat, curLon);
    }

    private void sunriseSunset() {
        if(curLat == null || curLon == null){
            showMessage("請先選擇一個座標!!");
            return;
        }
        tool.callSunriseSunset(curLat, curLon);
    }

    /**
     * Both buttons use deleteRecListener, which acts only on the positive button.
     */
    public void deleteRecord() {
        String message = "確定要刪除此項座標嗎？\n" + curName;
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setTitle("確定嗎？")
                .setPositiveButton("確定", deleteRecListener)
                .setNegativeButton("不要", deleteRecListener).setCancelable(false)
                .setIcon(R.drawable.ic_alert)
                .show();
    }
    class deleteRecDialogListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // curID is read when the button is pressed, so it is the id of the row loaded
                    // when the menu opened.
                    int recID = curID;
                    wadiDB.delete("WPT", "_id=" + recID, null);
                    requery();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    }

    /**
     * On confirmation inserts a copy of the current row with "_1" added to its name and opens the
     * editor on it.
     */
    public void copyRecord() {
        String message = "確定要複製此項座標嗎？\n" + curName;
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setTitle("確定嗎？")
                .setPositiveButton("確定複製", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // The copy gets media value 1 and keeps the original time, remark, symbol
                        // and path.
                        wadiDBHelper.WPTinsert(
                                curGPXid,
                                curLat, curLon, curEle,
                                curTime, curName + "_1", curRemark, curSymbol, 1, curPath
                        );

                        requery();
                        // The query sorts by _id, so the editor opens on the last row, the one
                        // with the highest _id.
                        if (rec.moveToLast()) {
                            getCurrentValue();
                            gotoEditLatLon();
                        }
                    }
                })
                .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).setCancelable(false)
                .setIcon(R.drawable.ic_alert)
                .show();
    }

    /**
     * Re-runs sqlQuery from the latest initDB, which keeps any search filter in effect.
     */
    private void requery() {
        rec = wadiDB.rawQuery(sqlQuery, null);
        // changeCursor also closes the previous cursor.
        adapter.changeCursor(rec);
    }

    /**
     * The request code picks the onActivityResult branch: 270 for GPX files, 280 for photos.
     */
    public void chooseOneFile(String inFilter, String inStartPath, int inRequestCode) {
        Intent intent = tool.getIntentFileChooser(this, FILE_CHOOSER);
        intent.putExtra("FILE_FILTER", inFilter);
        intent.putExtra("START_PATH", inStartPath);
        // The photo import always uses the TREE chooser, whatever the saved setting.
        if ( inRequestCode == 280) intent.putExtra("USE_CHOOSER", "TREE");
        startActivityForResult(intent, inRequestCode);
    }
    public void chooseImportRange() {
        new AlertDialog.Builder(this)
                .setTitle("選擇匯入範圍")
                .setMessage("請選擇要匯入那些照片當作方位點?\n\n[全部照片]：該資料夾內全部照片\n\n[軌跡區間]：僅匯入錄製軌跡起迄時間內的照片")
                .setIcon(R.drawable.ic_alert)
                .setPositiveButton("全部照片", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        importFromPicture(true);
                    }
                })
                .setNegativeButton("軌跡區間", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        importFromPicture(false);
                    }
                })
                .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }
    /**
     * Collects photos with a position from travelPicturePath and inserts them as markers;
     * isAllPictures false limits them to the track's time span.
     */
    public void importFromPicture(boolean isAllPictures) {
        if ( travelPicturePath == null) return;
        File   fileList = new File(travelPicturePath);
        // listFiles returns null when the path is not a readable directory.
        if ( fileList.listFiles() == null)  {
            showMessage("資料夾內沒有照片檔!!");
            return;
        }

        // The permission request is asynchronous; the import continues in the same call.
        if ( ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_DENIED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_MEDIA_LOCATION},910);

        // Zero bounds are passed to getListByDateRange for the whole-folder import.
        if ( isAllPictures) {
            maxTime 	= minTime = 0;
        }else {
            // Both track times are converted from UTC to local time; a track without a time aborts
            // silently.
            String timePointString = wadiDBHelper.getGpxMinTime(curGPXid);
            if (timePointString == null) return;

            timePointString = tool.UTC2Local(timePointString);
            gpxMinDate	= tool.string2Date(timePointString);

            timePointString = wadiDBHelper.getGpxMaxTime(curGPXid);
            if (timePointString == null) return;

            timePointString = tool.UTC2Local(timePointString);
            gpxMaxDate	= tool.string2Date(timePointString);

            minTime 	= gpxMinDate.getTime();
            maxTime	= gpxMaxDate.getTime();
        }
        PictureFile picFile = new PictureFile(this, tool);
        picFile.setIsNeedPos(true);
        // Runs once PictureFile has its lists; path, date, position and elevation lists are read
        // by the same index i.
        picFile.setmListener(new PictureFile.OnEndGetList() {
            @Override
            public void endGetList() {
                int picCount = picFile.lstPicPath.size();

                okSize      = 0;
                duplicate	= 0;
                lstMarker   = wadiDBHelper.getWptList(curGPXid);
                // Files that no longer exist are skipped and counted neither as new nor as
                // duplicates.
                for ( int i=0; i<picCount; i++) {
                    String picPath          = picFile.lstPicPath.get(i);
                    File file = new File(picPath);
                    if ( file.exists()) {
                        String picName      = file.getName();
                        String picDate      = picFile.lstPicDate.get(i);
                        LatLong picPos 		= picFile.lstPicPos.get(i);
                        double picEle          = picFile.lstPicEle.get(i);
                        // New markers are appended to lstMarker, so two photos at the same
                        // six-decimal position import only once.
                        if ( isMarkerExist(picPos.latitude , picPos.longitude)) duplicate++;
                        else {
                            wadiDBHelper.WPTinsert(
                                    curGPXid, picPos.latitude, picPos.longitude, picEle,
                                    tool.local2UTC(picDate), picName, "",
                                    "MARKER", 1, picPath);
                            lstMarker.add(new GpxMarker(picPos.latitude,picPos.longitude, picEle,tool.local2UTC(picDate), picName));
                            okSize++;
                        }
                    }
                }
                requery();
                // When nothing was added or skipped, a "no photos found" message is shown instead
                // of the counts.
                if ( okSize+duplicate>0) strHandleMessage =  String.format("照片標記匯入完畢\n\n新增: %d 個\n\n重複: %d 個", okSize, duplicate);
                else strHandleMessage =  "找不到任何照片";

                sendMsg(HANDLE_SHOW_DIALOG_MESSAGE);
            }
        });
        picFile.getListByDateRange(travelPicturePath,"讀取照片檔案",minTime,maxTime);
    }
    /**
     * Imports only the markers of a GPX file; the path is kept as the start folder of the next GPX
     * chooser.
     */
    public void importFromGpxFile(String inFullPath) {
        refGPXfilePath = inFullPath;
        GpxFile refGpx   = new GpxFile(this);
        refGpx.setIsOnlyMarker(true);
        refGpx.setmListener(new GpxFile.OnEndImport() {
            @Override
            public void endImport() {
                okSize      = 0;
                duplicate	= 0;
                if ( refGpx.lstMarker != null) {
                    lstMarker   = wadiDBHelper.getWptList(curGPXid);
                    for ( int i=0; i<refGpx.lstMarker.size(); i++) {
                        GpxMarker  tmpRec= refGpx.lstMarker.get(i);
                        // Markers with these three symbols (milestone, track end, track start) are
                        // skipped and not counted.
                        switch( tmpRec.symbol) {
                            case "里程碑" :
                            case "軌跡終點" :
                            case "軌跡起點" :
                                break;
                            default:
                                String timeUTC = tmpRec.time;
                                if (isMarkerExist(tmpRec.lat, tmpRec.lon)) duplicate++;
                                else {
                                    // Replaces the marker's own time with the one getTrackNearTime
                                    // returns for this position, using the stored accuracy range.
                                    timeUTC  = wadiDBHelper.getTrackNearTime(curGPXid, tmpRec.lat, tmpRec.lon, timeUTC, LocationAccuracyRange);
                                    wadiDBHelper.WPTinsert(curGPXid, tmpRec.lat, tmpRec.lon, tmpRec.ele, timeUTC, tmpRec.name, tmpRec.remark, tmpRec.symbol);
                                    lstMarker.add(tmpRec);
                                    okSize ++;
                                }
                                break;
                        }
                    }
                }
                strHandleMessage =  String.format("標記匯入完畢\n\n新增: %d 個\n\n重複: %d 個", okSize, duplicate);
                sendMsg(HANDLE_SHOW_DIALOG_MESSAGE);
                requery();
            }
        });
        // Parsing finishes in endImport above, which inserts the markers and shows the summary.
        refGpx.importFromFilePath(inFullPath, true);
    }
    /**
     * Duplicate test by position: both coordinates are formatted to six decimals and compared as
     * strings, so 23.1234564 and 23.1234561 both give 23.123456 and match.
     */
    public boolean isMarkerExist (double inLat, double inLon) {
        if ( lstMarker.size() < 1) return false;
        String markerKey, checkKey;
        markerKey= String.format("%.6f,%.6f", inLat, inLon);
        for ( int j=0; j<lstMarker.size(); j++) {
            GpxMarker  tmpRec= lstMarker.get(j);
            checkKey = String.format("%.6f,%.6f", tmpRec.lat, tmpRec.lon);
            if ( checkKey.equals(markerKey)) return true;
        }
        return false;
    }

    /**
     * Two-step confirmation: count 1 shows the prompt, and its confirm calls this again with 2,
     * which adds "confirm again" and only then deletes every WPT row of this GPX.
     */
    public void deleteAllMarker(int count) {
        String strWhereClause = String.format(" AND GPX_ID=%d ", curGPXid);
        int totRecord =wadiDBHelper.getRecordCount("WPT", strWhereClause);
        if( totRecord < 1) {
            tool.showDialogMessage("無法刪除","沒有任何標記可以刪除!!");
            return;
        }
        String prompt = "確定要刪除這份軌跡檔的全部標記嗎?\n\n";
        if ( count>1) prompt = "再確定一次!!\n\n" + prompt;
        new AlertDialog.Builder(this)
                .setTitle("確定要刪除嗎?")
                .setMessage(prompt)
                .setIcon(R.drawable.ic_alert)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if ( count>1) {
                            String strWhereClause = " GPX_ID=" + curGPXid;
                            int rowCount = wadiDBHelper.WPTdelete(strWhereClause);
                            showMessage(String.format("共計刪除%d筆標記", rowCount));
                            requery();
                        } else deleteAllMarker(count+1);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .show();
    }

    public void readCookies() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        LocationAccuracyRange 		= prefs.getInt("LOCATION_ACCURACY_RANGE", 20);
        String cookieValue = prefs.getString("REF_GPX_PATH", "");
        File cookieFile = new File(cookieValue);
        // A saved path that no longer exists falls back to the wadi folder; the photo path falls
        // back to DCIM the same way.
        if (cookieFile.exists()) refGPXfilePath = cookieValue;
        else refGPXfilePath = WADI_PATH;

        cookieValue = prefs.getString("TRAVEL_PICTURE_PATH", defPicturePath);
        cookieFile = new File(cookieValue);
        if (cookieFile.exists()) travelPicturePath = cookieValue;
        else travelPicturePath = defPicturePath;

        FILE_CHOOSER = tool.getCookieFileChooser();
    }

    /**
     * The dialog's positive button is rewired to clear isJobContinue, which stops the batch loop
     * at its next check, and to close the dialog.
     */
    private void startDailogProgressBar(String title, String inDesc, int size) {
        dailogPb = new DailogProgressBar(this, title, inDesc, size);
        dailogPb.show();
        Button  positiveButton = dailogPb.getButton(AlertDialog.BUTTON_POSITIVE);
        if ( positiveButton != null) positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isJobContinue = false;
                dailogPb.dismiss();
            }
        });
    }
    private void closeProgressBar () {
        try {
            if ( dailogPb != null && dailogPb.isShowing()) dailogPb.dismiss();
        }catch (Exception e) {
        }finally{
            // Set to null even if dismiss throws, so the next batch creates a new dialog.
            dailogPb = null;
        }
    }
    /**
     * Only the what code is sent; message text and titles are passed through fields.
     */
    private void sendMsg(int msgWhat) {
        Message msg = new Message();
        msg.what = msgWhat;
        handler.sendMessage(msg);
    }
    public void showMessage(String inMessage) {
        Toast.makeText(this, inMessage, Toast.LENGTH_SHORT).show();
    }


}
