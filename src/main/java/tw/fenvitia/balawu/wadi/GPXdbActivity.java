/*
 * Lists the stored GPX records from the GPX, TRK, TRKPT and WPT tables, filtered by a saved name
 * search, and runs single-record or batch jobs on them: importing GPX/KML/KMZ files, exporting,
 * sharing, merging, reversing, simplifying, correcting elevation from .hgt files, adding milestone
 * markers, or returning a record to the calling activity to keep recording. Long jobs run on
 * worker threads. They write progress into shared fields such as maxSize, okSize, strHandleMessage
 * and strBatchTitle, then post a bare message code to the main-thread Handler, which opens,
 * updates or closes the progress dialog, shows results and requeries the list. The progress
 * dialog's button clears the shared isJobContinue flag, which every worker loop checks. Batch
 * import of the wadi/all folder advances one file at a time through importNextFile and the
 * HANDLE_IMPORT_END message. In selection mode the chosen GPX _id values are kept in lstID.
 */
package tw.fenvitia.balawu.wadi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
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

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.mapsforge.core.model.LatLong;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.DailogProgressBar;
import tw.fenvitia.balawu.toolbox.DialogEditText;
import tw.fenvitia.balawu.toolbox.GpxExporter;
import tw.fenvitia.balawu.toolbox.GpxFile;
import tw.fenvitia.balawu.toolbox.GpxMarker;
import tw.fenvitia.balawu.toolbox.GpxPoint;
import tw.fenvitia.balawu.toolbox.GpxTrack;
import tw.fenvitia.balawu.toolbox.HgtFile;
import tw.fenvitia.balawu.toolbox.SeekBarChooser;
import tw.fenvitia.balawu.toolbox.UnZipUtils;

public class GPXdbActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Action strings sent back to the caller in the "ACTION" extra by continueRecording; the
     * caller tells new-segment, same-segment and measuring apart by these values.
     */
    public static final String CONTINUE_MEASURE = "CONTINUE_MEASURE";
    public static final String CONTINUE_RECORD_GPX_NEW = "CONTINUE_RECORD_GPX_NEW";
    public static final String CONTINUE_RECORD_GPX_OLD = "CONTINUE_RECORD_GPX_OLD";
    /**
     * Handler message codes. Workers fill the shared strings and counters before sending a code,
     * because the message itself carries only the code.
     */
    private static final int HANDLE_IMPORT_ING = 1;
    private static final int HANDLE_IMPORT_END = 2;
    private static final int HANDLE_REQUERY = 80;
    private static final int HANDLE_PROGRESSBAR_START = 20;
    private static final int HANDLE_PROGRESSBAR_DESC = 23;
    private static final int HANDLE_PROGRESSBAR_ING = 21;
    private static final int HANDLE_PROGRESSBAR_CLOSE = 28;
    private static final int HANDLE_PROGRESSBAR_END = 29;
    private static final int HANDLE_FINISH = 90;
    private static final int HANDLE_SHOW_MESSAGE = -8;
    private static final int HANDLE_SHOW_DIALOG_MESSAGE = -9;
    /**
     * Request codes for startActivityForResult. onActivityResult acts only on REQUEST_EDIT_TRK,
     * REQUEST_EDIT_WPT_DB and the literal 270 used by chooseGPXfile.
     */
    static final int REQUEST_GPX_SUMMARY = 242;
    static final int REQUEST_STATIC_CHART = 240;
    static final int REQUEST_EDIT_WPT_DB = 292;
    static final int REQUEST_EDIT_TRK = 294;
    private String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * WADI_PATH ends with a separator, so sub-folders such as "all" and "hgt" can be appended
     * directly.
     */
    private String WADI_PATH = ROOT + File.separator + "wadi" + File.separator;
    /**
     * ROOT_OLD is the base of the Pictures folder that receives marker pictures moved out of an
     * unzipped KMZ in setGpxValue.
     */
    private String ROOT_OLD = ROOT;
    //==== Cookies ==============================================
    String FILE_CHOOSER = "TREE";
    /**
     * These defaults hold only until onCreate calls readCookies, which replaces them with stored
     * preferences.
     */
    int KmzPictureSize = 512;
    String kmzPictureType = "png";
    /**
     * Fallback folder for .hgt files; readCookies uses it whenever the stored HILL_SHADING_PATH is
     * missing, unreadable or empty.
     */
    String defHillShadingPath = WADI_PATH+"hgt";
    String hillShadingPath;
    //===========================================================
    Context curContext;
    int colorSecondaryText;
    WadiDBHelper wadiDBHelper;
    SQLiteDatabase wadiDB;
    Cursor rec, recGPX, recTRKPT, recWPT;
    SearchView searchView;
    ListView lv;
    SimpleCursorAdapter adapter;
    /**
     * strFilter always starts with "WHERE 1=1 ", so initDB can append " AND ..." clauses without
     * checking whether a WHERE already exists.
     */
    String sqlQuery, strFilter = "WHERE 1=1 ";
    /**
     * curName, curStartTime, curTimes, curDistance and curID describe the row last clicked and are
     * filled by getCurrentRecordField; most single-record actions read curID and curName from
     * here.
     */
    String curName, curGpxName, curStartTime, doWhat = "";
    Long curTimes;
    int curID = -1;
    Double curDistance = 0.0;
    /**
     * isSelecting switches taps from opening the action menu to toggling selection. lstID holds
     * GPX _id values, not list positions, so a selection survives requeries and search changes.
     */
    boolean isSelecting = false;
    ArrayList<Integer> lstID;
    /**
     * _id of the GPX currently being recorded, read from the CURRENT_RECORD_GPX_ID preference (-1
     * when none). That row gets a red label and cannot be selected, deleted or continued.
     */
    int curRecGPXid = -1;
    /**
     * Import cursors: the GPX row being filled, the next TRK id and the fixed TRKSEQ id.
     * createTrkSeq and setGpxValue advance curImportTRKid after each segment or track.
     */
    int curImportGPXid = -1, curImportTRKid = -1, curImportTRKSEQid = -1;
    File curFile;
    String refGPXfilePath = "";
    // 批次作業 ================================================================
    GpxFile refGpx;
    /**
     * lstFileidx points into lstFile during batch import. totImportFile counts files whose import
     * was started; failImport takes one back when a file cannot be parsed.
     */
    int lstFileidx = 0, totImportFile = 0;
    /**
     * curIdx and maxIdx walk lstID one export at a time in MultiExportGpx and runExport, because
     * each GpxExporter run ends in a callback instead of returning.
     */
    int curIdx = 0, maxIdx = 0;
    /**
     * Folder argument of importGPXfile; the value "all" tells the HANDLE_IMPORT_END handler that a
     * batch import is running and the next file must follow.
     */
    String savePath;
    File[] lstFile;
    String[] lstFilename;
    /**
     * isJobContinue is the shared cancel flag cleared by the progress dialog's button. isMultiJob
     * stops adjustElevation and reduceGpxPoint from opening their own progress dialog while a
     * batch loop owns one, and makes chooseOutputFileType only pass the chosen format on.
     */
    boolean isJobContinue = true, isMultiJob = false, isUseExporter = false, isGEfile = false;
    GpxExporter exporter;
    String exportType = "";
    //里程標記相關變數 ============================================
    int mileStoneInterval = 1;
    int mileStonMarkerInterval = 1000;
    /**
     * State carried between calMileStone calls along one track: the distance of the last placed
     * marker, the next threshold and the number of markers written.
     */
    int lastMileStone = 0, nextMileStone = 1000, countMileStone = 0;
    //搜尋時顯示於輸入框的文字
    String searchText = "";
    String cookies_SearchText = "GPXDB_SEARCH_TEXT";
    DialogInterface.OnClickListener deleteRecListener = new deleteRecDialogListener();
    //其它工具
    SimpleDateFormat totTimeFormat = new SimpleDateFormat("HH:mm:ss");
    String exportFileName = "";
    BalaTool tool = new BalaTool(this);
    HgtFile hgtFile = new HgtFile(this);
    DailogProgressBar dailogPb;
    /**
     * maxSize and okSize are the total and done counts shown by the progress dialog; updateSize
     * counts rows actually changed or deleted.
     */
    int maxSize = 0, okSize = 0, updateSize = 0;
    /**
     * Texts read by the Handler: strHandleMessage is the message or progress line, strBatchTitle
     * and strBatchDesc are the progress dialog's title and description.
     */
    String strHandleMessage = "", strBatchTitle = "", strBatchDesc = "";
    //=========================================================
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case HANDLE_IMPORT_ING:
                        // The bar is set from okSize as it is when the message is handled, so
                        // several queued messages may show the same latest value.
                        dailogPb.setValue(okSize);
                        break;
                    case HANDLE_IMPORT_END:
                        // Batch import: close this file's dialog, move past the file just done and
                        // let importNextFile start the next one.
                        if (savePath.equals("all")) {
                            closeProgressBar();
                            lstFileidx++;
                            if (!isJobContinue) {    //oops!! user has canceled processing.
                                if (lstFilename != null) {
                                    lstFileidx = lstFilename.length + 1;    //用來結束 importAll()
                                }
                            }
                            // importNextFile's loop also tests isJobContinue, so after a cancel it
                            // finds no file and posts HANDLE_FINISH.
                            importNextFile();
                        } else {
                            closeProgressBar();
                            // Single-file import: report the result; after a cancel the message
                            // warns that the rows already inserted stay in the database.
                            String doneText = String.format("已匯入:\n %s", curGpxName);
                            if (isJobContinue)
                                showDialogMessage("檔案匯入完成", doneText);
                            else
                                showDialogMessage("檔案匯入中止", doneText + "\n\n請自行刪除部份已匯入之軌跡記錄");
                            requery();
                        }
                        break;
                    case HANDLE_PROGRESSBAR_DESC:
                        if (tool.isNotEmptyString(strHandleMessage)) {
                            dailogPb.setDesc(strHandleMessage);
                        }
                        break;
                    case HANDLE_PROGRESSBAR_START:
                        // Dialogs can only be built on the main thread, so workers request the
                        // progress dialog with this message instead of opening it themselves.
                        startDailogProgressBar(strBatchTitle, strBatchDesc, maxSize);
                        break;
                    case HANDLE_PROGRESSBAR_ING:
                        // dailogPb is null after closeProgressBar, so progress messages still
                        // queued after a close are dropped here.
                        if (dailogPb != null) {
                            dailogPb.setValueAndDesc(okSize, strHandleMessage);
                        }
                        break;
                    case HANDLE_PROGRESSBAR_END:
                        closeProgressBar();
                        showDialogMessage(strBatchTitle, strHandleMessage);
                        break;
                    case HANDLE_PROGRESSBAR_CLOSE:
                        closeProgressBar();
                        break;
                    case HANDLE_REQUERY:
                        requery();
                        break;
                    case HANDLE_FINISH:
                        closeProgressBar();
                        requery();
                        // Final summary of a batch import, using the count kept by importNextFile
                        // and failImport.
                        showDialogMessage("匯入完畢!!", String.format("共計匯入 %d筆軌跡!!", totImportFile));
                        break;
                    case HANDLE_SHOW_MESSAGE:
                        if (strHandleMessage != null && strHandleMessage.length() > 0)
                            showMessage(strHandleMessage);
                        break;
                    case HANDLE_SHOW_DIALOG_MESSAGE:
                        if (tool.isNotEmptyString(strHandleMessage)) {
                            showDialogMessage("", strHandleMessage);
                        }
                        break;
                    case -1:
                        // Unlike the other codes, this one takes its text from the message Bundle
                        // under the key "error".
                        Bundle b = msg.getData();
                        String errorMessage = b.getString("error");
                        Toast.makeText(GPXdbActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tool.setNormalMode(R.layout.activity_gpx_db, R.id.dbGPXToolbar, false);
        // Keeps the screen on so long imports and batch jobs are not cut short by the display
        // sleeping.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        colorSecondaryText = getResources().getColor(android.R.color.secondary_text_light);

        lv = (ListView) findViewById(R.id.lvGPX);
        wadiDBHelper = WadiDBHelper.getInstance(this, null, 3);
        // One writable database handle is kept for the activity's lifetime and shared by every
        // query, insert and delete below.
        wadiDB = wadiDBHelper.getWritableDatabase();
        // Must run before initDB, which reads searchText for the filter and curRecGPXid for row
        // colouring.
        readCookies();
        //---------------------------------------------------
        curContext = this;
        strFilter = "WHERE 1=1 ";
        initDB();

        searchView = findViewById(R.id.searchViewGpx);
        // Restores the saved search text before the listener is attached, so this does not fire
        // onQueryTextChange and a second initDB.
        searchView.setQuery(searchText, false);
        setSearchViewListener();
        //--- 顯示時間 --------------------------
        totTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    protected void onDestroy() {
        // initDB already saves a non-empty search text; only an empty one needs clearing here so
        // the next start shows all records.
        if (tool.isEmptyString(searchText)) {
            searchText = "";
            tool.saveCookies(cookies_SearchText, "");
        }
        // changeCursor(null) closes the adapter's current cursor, so the list's query does not
        // stay open after the activity is gone.
        if (adapter != null) adapter.changeCursor(null);
        super.onDestroy();
    }

    /**
     * menu options
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_gpx_db, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.doSelect:
                // The first tap on the select item enters selection mode with an empty list; later
                // taps open the batch action menu.
                if (isSelecting) {
                    multiSelectAction(item);
                } else {
                    isSelecting = true;
                    lstID = new ArrayList<>();
                    changeSeletMode(item);
                }
                break;
            case R.id.exportAll:
                new AlertDialog.Builder(this)
                        .setMessage("確定要將所有錄製的軌跡匯出到wadi/all目錄中嗎?")
                        .setTitle("匯出全部gpx記錄？")
                        .setPositiveButton("確定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // exportAll writes one file per record, so it runs off the
                                        // main thread and reports only through the Handler.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                exportAll();
                                            }
                                        }).start();
                                    }
                                })
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                        .setCancelable(false)
                        .setIcon(R.drawable.ic_alert)
                        .show();
                break;
            case R.id.importAll:
                new AlertDialog.Builder(this)
                        .setMessage("確定要匯入wadi/all目錄下的所有gpx檔案?")
                        .setTitle("匯入全部gpx檔案？")
                        .setPositiveButton("確定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Runs on the main thread: importGPXfile parses each file
                                        // here and moves only the database inserts to a worker
                                        // thread.
                                        importAll();
                                    }
                                })
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                        .setCancelable(false)
                        .setIcon(R.drawable.ic_alert)
                        .show();
                break;
            case R.id.importGPXfile:
                chooseGPXfile();
                break;
            case R.id.search:
                // Opens the search screen with "DB" as the source instead of a file.
                Intent it = new Intent(this, GpxSearch.class);
                it.putExtra("GPX_FROM", "DB");
                startActivity(it);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public void changeSeletMode(MenuItem item) {
        tool.changeMenuItemColor(item, (isSelecting)?Color.RED : Color.WHITE);
        tool.showMessage((isSelecting)?"開始 選擇模式" : "結束 選擇模式");
    }

    /**
     * get results from other activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_EDIT_TRK) {
            // Track edits are written straight to the database, so the list is refreshed whatever
            // result code comes back.
            requery();
        }

        if (resultCode == RESULT_OK) {
            // When RESULT_OK is returned, data is expected to carry the extras read below.
            String action = data.getStringExtra("ACTION");
            if (action == null || action.length() < 1) {
                // A missing ACTION becomes "NULL", so the equals checks below never run on null.
                action = "NULL";
            }
            String name = data.getStringExtra("SELECT_NAME");
            double lat = data.getDoubleExtra("SELECT_LAT", 0);
            double lon = data.getDoubleExtra("SELECT_LON", 0);
            LatLong point = new LatLong(lat, lon);
            switch (requestCode) {
                // Literal request code used by chooseGPXfile.
                case 270:   // file chooser
                    String filePath = data.getStringExtra("SELECT_FILE");
                    if (filePath != null) {
                        // A KMZ is unzipped first and its doc.kml imported; any other path goes to
                        // importGPXfile, which detects a KML root itself.
                        if (filePath.endsWith(".kmz")) {
                            unzipKMZfile(filePath);
                        } else {
                            importGPXfile(filePath, "");
                        }
                    }
                    break;
                case REQUEST_EDIT_WPT_DB:
                    // Only SET_CENTER from the waypoint editor is forwarded: the chosen name and
                    // coordinates go back to this activity's caller and the screen closes.
                    if (action.equals("SET_CENTER")) {
                        setResult(RESULT_OK, tool.sendResultOK(action, name, lat, lon));
                        finish();
                    }
                    break;
            }
        }
    }

    /**
     * 選取gpx檔案
     */
    public void chooseGPXfile() {
        // Start browsing in the last reference GPX location when it still exists, otherwise in the
        // wadi folder.
        String startPath = (!tool.isFileExists(refGPXfilePath)) ? WADI_PATH : refGPXfilePath;
        // FILE_CHOOSER, loaded from preferences, decides which chooser intent BalaTool builds.
        Intent it = tool.getIntentFileChooser(GPXdbActivity.this, FILE_CHOOSER);
        it.putExtra("START_PATH", startPath);
        it.putExtra("FILE_FILTER", "*.gpx");
        startActivityForResult(it, 270);
    }

    public void unzipKMZfile(String kmzPath) {
        // A missing file is ignored without a message.
        File f = new File(kmzPath);
        if (!f.exists()) return;
        // The archive name without ".kmz" names the unzip folder, for example "trip.kmz" becomes
        // "trip".
        String dstName = f.getName().replace(".kmz", "");

        tool.iniWADI_PATH();
        // Uses BalaTool's own WADI_PATH, refreshed by the call above, not this activity's field.
        String tempPath = tool.WADI_PATH + "temp";
        File tf = new File(tempPath);
        // The whole temp folder is wiped first so files from an earlier KMZ cannot be mixed into
        // this import; this also removes doc_path, so the next check normally finds nothing to
        // delete.
        if (tf.exists()) tool.deleteWholeDirectory(tf);

        String doc_path = tempPath + File.separator + dstName + File.separator;
        File tdf = new File(doc_path);
        if (tdf.exists()) tool.deleteWholeDirectory(tdf);

        UnZipUtils unZipUtils = new UnZipUtils(this);
        unZipUtils.unZipFile(kmzPath, doc_path, false);
        // Only a doc.kml at the top of the archive is imported; an archive without one stops with
        // a message.
        String kmlPath = doc_path + "doc.kml";
        if (tool.path2File(kmlPath) == null) {
            tool.showMessage("無此檔案!!");
            return;
        }
        importGPXfile(kmlPath, "");
    }

    /**
     * 匯入選取的GPX檔案
     *
     * @param fileName GPX檔名
     */
    public void importGPXfile(final String fileName, String folderName) {
        // "all" marks a batch import; any other value, including "", is treated as a single import
        // when HANDLE_IMPORT_END arrives.
        savePath = folderName;
        curFile = new File(fileName);
        if (!curFile.exists()) {
            showMessage("無此檔案: " + fileName);
            return;
        }
        // Reset first, so failImport and the Handler never see ids left from a previous file.
        curImportGPXid = -1;
        curImportTRKid = -1;
        curImportTRKSEQid = -1;
        // The GPX row is created under a timestamp name, then renamed below once creation has
        // succeeded.
        curGpxName = tool.Date2String(new Date());
        curImportGPXid = wadiDBHelper.newGPXRecord(curGpxName);
        if (curImportGPXid < 0) {
            showMessage("匯入軌跡檔失敗");
            return;
        }
        // Only ".gpx" is stripped, so "hike.gpx" becomes "hike" while a KML keeps its file name
        // until setGpxValue may replace it with the KML's own name.
        curGpxName = curFile.getName().replace(".gpx", "");
        // The name is bound as a parameter, so quotes in a file name cannot break the statement.
        String sql = "UPDATE GPX SET NAME=? WHERE _id=" + curImportGPXid + ";";
        wadiDB.execSQL(sql, new Object[]{curGpxName});

        // TRK ids restart at 1 for every imported record, and every point of this import uses
        // TRKSEQ id 1.
        curImportTRKid = 1;
        curImportTRKSEQid = 1;

        Element root;
        try {
            // The whole file is parsed into a DOM on the calling thread before any rows are
            // written; parse errors fall through to failImport.
            root = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder()
                    .parse(curFile)
                    .getDocumentElement();
            if (root.getNodeName().equals("kml")) {
                // KML is read by GpxFile instead of the DOM walk below, and this method returns
                // before the GPX worker thread is started.
                importFromKML();
                return;
            }
            final Element element = root;
            //=========================    將gpx轉入資料庫   =============================
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Progress maximum equals the number of rows the three loops will insert; for
                    // example 12 wpt, 300 trkpt and 0 rtept gives 312.
                    maxSize = element.getElementsByTagName("wpt").getLength()
                            + element.getElementsByTagName("trkpt").getLength()
                            + element.getElementsByTagName("rtept").getLength();
                    okSize = 0;
                    // Set before the dialog opens, so a cancel left over from an earlier job does
                    // not stop this one.
                    isJobContinue = true;
                    strBatchTitle = "檔案匯入中";
                    strBatchDesc = curGpxName;
                    sendMessage(HANDLE_PROGRESSBAR_START);
                    if (isJobContinue) {
                        // Tracks are inserted before routes, so route segments get TRK ids after
                        // all trk segments.
                        createTrack(element, "trk");
                    }
                    if (isJobContinue) {
                        createTrack(element, "rte");
                    }
                    //重新計算里程
                    wadiDBHelper.reCalculateGPX(curImportGPXid);
                    //---- 儲存waypoint 資料 -------------------------------------
                    NodeList nodes = element.getElementsByTagName("wpt");
                    int idx, iCnt = nodes.getLength();

                    // Each waypoint element is turned into a GpxMarker by BalaTool and stored
                    // against the new GPX row; the loop stops early on cancel.
                    for (idx = 0; idx < iCnt && isJobContinue; idx = idx + 1) {
                        GpxMarker gm = tool.getXmlMarker((Element) nodes.item(idx));
                        wadiDBHelper.WPTinsert(curImportGPXid, gm);
                        okSize++;
                        sendMessage(HANDLE_IMPORT_ING);
                    }
                    // Sent even after a cancel, so the Handler always closes the dialog and, in a
                    // batch, moves on.
                    sendMessage(HANDLE_IMPORT_END);
                }
            }).start();
            //==============   transfer gpx file ===================================
        } catch (ParserConfigurationException e) {
            // All three parse failures are handled the same way.
            failImport(e);
        } catch (SAXException e) {
            failImport(e);
        } catch (IOException e) {
            failImport(e);
        }
    }

    private void failImport(Exception e) {
        e.printStackTrace();
        // Removes the GPX row created before parsing, so a file that cannot be read leaves no
        // empty record in the list.
        wadiDB.delete("GPX", "_id=" + curImportGPXid, null);
        showMessage("匯入軌跡檔失敗: " + curFile.getName());
        // In a batch the failed file is not counted and HANDLE_IMPORT_END is posted so the chain
        // continues with the next file.
        if ("all".equals(savePath)) {
            totImportFile--;
            sendMessage(HANDLE_IMPORT_END);
        }
    }

    private void importFromKML() {
        // GpxFile reads the KML asynchronously and calls endImport when done; the database writes
        // are then moved to a new thread.
        refGpx = new GpxFile(this);
        refGpx.setmListener(new GpxFile.OnEndImport() {
            @Override
            public void endImport() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        setGpxValue();
                    }
                }).start();
            }
        });
        refGpx.importFromFile(curFile);
    }

    public void setGpxValue() {
        // Does nothing if no file was loaded; runs on a worker thread and reports only through the
        // Handler.
        if (refGpx == null) return;

        // A non-empty name from the KML replaces the file-based name on the record.
        if (!tool.isEmptyString(refGpx.gpxName)) {
            curGpxName = refGpx.gpxName;
            String sql = "UPDATE GPX SET NAME=? WHERE _id=" + curImportGPXid + ";";
            wadiDB.execSQL(sql, new Object[]{curGpxName});
        }

        // Progress maximum is all track points plus all markers; markers skipped below still count
        // toward it.
        maxSize = 0;
        okSize = 0;
        if (refGpx.lstTrack != null) {
            for (int i = 0; i < refGpx.lstTrack.size(); i++)
                maxSize += refGpx.lstTrack.get(i).lstPoint.size();
        }
        if (refGpx.lstMarker != null)
            maxSize += refGpx.lstMarker.size();

        strBatchTitle = "檔案匯入中";
        strBatchDesc = curGpxName;
        sendMessage(HANDLE_PROGRESSBAR_START);

        // TrackPoint ====================================
        if (refGpx.lstTrack != null) {
            int iTrkpt;
            GpxTrack gt;
            GpxPoint gp;
            for (int i = 0; i < refGpx.lstTrack.size(); i++) {
                gt = refGpx.lstTrack.get(i);
                // Empty or missing tracks are skipped before curImportTRKid is advanced, so they
                // use no TRK id.
                if (gt == null || gt.lstPoint == null || gt.lstPoint.size() < 1)
                    continue;
                iTrkpt = 0;
                for (int j = 0; j < gt.lstPoint.size(); j++) {
                    gp = gt.lstPoint.get(j);
                    // Every point of every KML track uses TRKSEQ id 1; tracks are told apart only
                    // by TRK id.
                    wadiDBHelper.TRKPTinsert(curImportGPXid, curImportTRKid, curImportTRKSEQid, gp);
                    iTrkpt++;
                    okSize++;
                    sendMessage(HANDLE_IMPORT_ING);
                }
                if (iTrkpt > 0) {
                    // A TRK row is written only for a track that got points, carrying that track's
                    // name.
                    wadiDBHelper.TRKinsert(curImportGPXid, curImportTRKid, gt.name);
                }
                curImportTRKid++;
            }
        }
        //重新計算里程
        wadiDBHelper.reCalculateGPX(curImportGPXid);

        //---- 儲存waypoint 資料 -------------------------------------
        if (refGpx.lstMarker != null) {
            for (int i = 0; i < refGpx.lstMarker.size(); i++) {
                GpxMarker gm = refGpx.lstMarker.get(i);
                String name = gm.name;
                // Waypoints with these three names are not stored.
                if (name.equals("軌跡起點") || name.equals("軌跡終點") || name.equals("里程碑")) {
                    continue;
                }
                // A marker picture that exists on disk is moved into ROOT_OLD/Pictures, and the
                // marker is saved with the new path instead of the unzip folder, which a later KMZ
                // import wipes.
                if (tool.isNotEmptyString(gm.picPath)){
                    File f = new File(gm.picPath);
                    if (f.exists()) {
                        String srcDirPath = f.getParent();
                        String picName = f.getName();
                        String toPicPath = ROOT_OLD + File.separator + "Pictures" + File.separator;
                        // movePath renames on a clash, so the name it will take is asked first
                        picName = new File(tool.getNotExistFilePath(toPicPath, picName)).getName();
                        tool.movePath(gm.picPath, toPicPath);
                        gm.picPath = toPicPath + picName;
                    }
                }

                wadiDBHelper.WPTinsert(curImportGPXid, gm);
                okSize++;
                sendMessage(HANDLE_IMPORT_ING);
            }
        }
        // Posted in every case so the Handler closes the dialog and reports or continues a batch.
        sendMessage(HANDLE_IMPORT_END);
    }

    public void createTrack(Element rootNode, String tag) {
        Element e;
        // getElementsByTagName finds matching elements at any depth under the root, in document
        // order.
        NodeList trk = rootNode.getElementsByTagName(tag);
        int aCnt = trk.getLength();
        for (int iTrk = 0; iTrk < aCnt && isJobContinue; iTrk++) {
            // True only for "rte": a route's children are passed whole to createTrkSeq, while a
            // trk is split into its trkseg children.
            boolean isTrkPoint = (tag.equals("rte")) ? true : false;
            if (isTrkPoint) {
                createTrkSeq("", (trk.item(iTrk)).getChildNodes(), tag);
            } else {
                String trkName = "";
                e = (Element) trk.item(iTrk);
                NodeList nTrk = e.getChildNodes();
                e = null;
                for (int jTrk = 0; jTrk < nTrk.getLength(); jTrk++) {
                    Node mN = nTrk.item(jTrk);
                    // Whitespace text between tags is skipped.
                    if (mN.getNodeType() != Node.ELEMENT_NODE) continue;
                    e = (Element) mN;
                    Node t = e.getFirstChild();
                    // An element with no child at all, such as an empty <name/> or <trkseg/>, is
                    // ignored.
                    if (t != null) {
                        String aNode = e.getNodeName();
                        String aNodeValue = t.getNodeValue();
                        switch (aNode) {
                            case "name":
                                // The name applies only to trkseg elements that come after it;
                                // each trkseg becomes its own TRK id, so a trk named "A" with two
                                // trkseg gives TRK ids 1 and 2, both named "A".
                                trkName = aNodeValue;
                                break;
                            case "trkseg":
                                NodeList lNode = mN.getChildNodes();
                                if (lNode != null && lNode.getLength() > 0) {
                                    createTrkSeq(trkName, lNode, tag);
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    public void createTrkSeq(String trkName, NodeList trkNode, String degName) {
        // Chooses which child elements are stored as points: rtept for routes, trkpt for track
        // segments.
        String tag = (degName.equals("rte")) ? "rtept" : "trkpt";
        Element e;
        String aNode, aValue = "";
        int iCnt = trkNode.getLength();
        int trkCount = 0;
        for (int rCnt = 0; rCnt < iCnt && isJobContinue; rCnt++) {
            Node mNode = trkNode.item(rCnt);
            if (mNode.getNodeType() != Node.ELEMENT_NODE)
                continue;
            e = (Element) trkNode.item(rCnt);
            aNode = e.getNodeName();
            // Any other element is not a point. For a route its text becomes the track name, so
            // the last such element wins: <name>R</name> followed by <desc>D</desc> names the
            // track "D".
            if (!aNode.equals(tag)) {
                aNode = e.getNodeName();
                aValue = "";
                if (e.getFirstChild() != null) {
                    aValue = e.getFirstChild().getNodeValue();
                }
                if (degName.equals("rte"))
                    trkName = aValue;
                continue;
            }
            // BalaTool turns the point element into a GpxPoint, which is stored under the current
            // GPX, TRK and TRKSEQ ids.
            wadiDBHelper.TRKPTinsert(curImportGPXid, curImportTRKid, curImportTRKSEQid, tool.getXmlPoint(e));
            trkCount++;
            okSize++;
            sendMessage(HANDLE_IMPORT_ING);
        }
        // A TRK row is written only when this segment produced points.
        if (trkCount > 0) {
            wadiDBHelper.TRKinsert(curImportGPXid, curImportTRKid, trkName);
        }
        // Advanced even for an empty segment, which then leaves a gap in the TRK ids.
        curImportTRKid++;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int idx, long id) {
        // Fills the cur* fields from the tapped row first, because both branches below read curID.
        getCurrentRecordField(idx);
        if (isSelecting) {
            checkSelecttion();
        } else {
            singleSelectAction(idx);
        }
    }

    /**
     * get fields from selected cursor
     *
     * @param idx selected index
     */
    public void getCurrentRecordField(int idx) {
        if (rec != null) {
            // Positions the adapter's cursor on the tapped row; column 0 is the _id.
            rec.moveToPosition(idx);
            curID = rec.getInt(0);
            // fldRecGPX is the same column list the adapter displays: name, start time, total time
            // and total distance, in that order.
            curName = rec.getString(rec.getColumnIndex(WadiDBHelper.fldRecGPX[0]));
            curStartTime = rec.getString(rec.getColumnIndex(WadiDBHelper.fldRecGPX[1]));
            curTimes = rec.getLong(rec.getColumnIndex(WadiDBHelper.fldRecGPX[2]));
            curDistance = rec.getDouble(rec.getColumnIndex(WadiDBHelper.fldRecGPX[3]));
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // 初始化 gpx database
    // ----------------------------------------------------------------------------------------------------
    public void initDB() {
        // The base filter is copied, so strFilter itself never gains the search clause.
        String selectFilter = strFilter;
        if (searchText.length() > 0) {
            // Single quotes are doubled for SQL, so a search for O'Neil becomes LIKE '%O''Neil%'.
            selectFilter = strFilter + " AND NAME LIKE '%" + searchText.replace("'", "''") + "%' ";
        }
        // The search text is saved on every rebuild, so it is restored the next time the screen
        // opens.
        tool.saveCookies(cookies_SearchText,searchText);
        // The query is kept in sqlQuery so requery can rerun it; newest start time comes first,
        // and equal times fall back to the higher _id.
        sqlQuery = "SELECT * FROM GPX " + selectFilter + " ORDER BY START_TIME DESC, _id DESC ";
        // changeCursor(null) closes the previous cursor before a new query is opened.
        if (adapter != null) adapter.changeCursor(null);
        rec = wadiDB.rawQuery(sqlQuery, null);

        int[] to = new int[]{R.id.gpxName,
                R.id.gpxStartTime,
                R.id.gpxTotalTimes,
                R.id.gpxTotalDistance};
        // Flag 0 turns off automatic requerying; the list refreshes only through requery.
        adapter = new SimpleCursorAdapter(this, R.layout.listview_gpx_db, rec, WadiDBHelper.fldRecGPX, to, 0);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        // A long press opens the action menu even in selection mode, where a normal tap would only
        // toggle the row.
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0,
                                           View view, int index, long arg3) {
                singleSelectAction(index);
                return true;
            }
        });
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {
                // Column indexes follow SELECT * on GPX: 0 _id, 1 NAME, 2 START_TIME, 3
                // TOTAL_TIME, 4 TOTAL_DISTANCE.
                TextView editText = (TextView) aView;
                String aValue = "";
                int id = aCursor.getInt(0);
                switch (aColumnIndex) {
                    case 1: //NAME
                        // Returning false lets the adapter set the name text itself; only the
                        // colour changes, red when the _id is in lstID.
                        editText.setTextColor((getSelectedIdx(id) == -999) ? 0xFF0077AA : Color.RED);
                        return false;
                    case 2: //START_TIME
                        // The record being recorded shows a label instead of its start time.
                        if (id == curRecGPXid) {
                            editText.setTextColor(Color.RED);
                            editText.setText("●錄製中的軌跡...");
                        } else {
                            editText.setTextColor(colorSecondaryText);
                            aValue = aCursor.getString(aColumnIndex);
                            // Values shorter than 16 characters are shown blank; others are
                            // converted from UTC to local time and cut to their first 16
                            // characters.
                            if (aValue != null && aValue.length() >= 16) {
                                aValue = tool.UTC2Local(aValue);
                                if (aValue == null) {
                                    editText.setText("null");
                                } else {
                                    editText.setText((aValue.length() > 16) ? aValue.substring(0, 16) : aValue);
                                }
                            } else {
                                editText.setText("");
                            }
                        }
                        return true;
                    case 3: //TOTAL_TIMES
                        // The stored total is taken as milliseconds; with the UTC format 3,723,000
                        // shows as ", 01:02:03,".
                        editText.setText(", " + totTimeFormat.format(aCursor.getDouble(aColumnIndex)) + ",");
                        return true;
                    case 4: //TOTAL_DISTANCE
                        // Metres to kilometres with one decimal: 12,345 m shows as "12.3km".
                        double dist = aCursor.getDouble(aColumnIndex) / 1000.0;
                        editText.setText(String.format("%.1fkm", dist));
                        return true;
                }
                // Any other column is left to the adapter's default binding.
                return false;
            }
        });
        requery();
    }

    public void setSearchViewListener() {
        // Keeps the search box expanded instead of collapsed to an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setFocusable(false);
        searchView.setBackgroundColor(0x22008577);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                if (newText.length() > 0) {
                    // Every keystroke rebuilds the query through initDB, which also saves the
                    // text.
                    searchText = newText;
                } else {
                    searchText = "";
                }
                initDB();
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (searchView != null) {
                    // Submitting does not filter again, since typing already did; it saves the
                    // text and hides the keyboard.
                    tool.saveCookies(cookies_SearchText,searchText);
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

    public void checkSelecttion() {
        // A tap can come before selection mode has created the list.
        if (lstID == null) lstID = new ArrayList<>();
        int id, idx;
        idx = getSelectedIdx(curID);
        if (idx == -999) {
            //尚未被選取
            id = curID;
            // The record being recorded can never be added to a selection.
            if (id == curRecGPXid) {
                showMessage("不可選擇錄製中的軌跡");
                return;
            }
            lstID.add(id);
        } else {
            //已被選取
            lstID.remove(idx);
        }
        // Requery only to redraw the name colours from the new lstID.
        requery();
    }

    /**
     * 取得目前紀錄在已選取 ID陣列中的索引值
     *
     * @return idx 索引值
     */
    public int getSelectedIdx(int id) {
        // Linear scan comparing the unboxed values; -999 means "not selected" and is never a valid
        // position.
        int idx;
        if (lstID != null) {
            for (idx = 0; idx < lstID.size(); idx++) {
                if (lstID.get(idx) == id)
                    return idx;
            }
        }
        return -999;

    }

    public void multiSelectAction(final MenuItem item) {
        // The labels double as action keys: doSelectAction switches on these exact strings, so a
        // label change must be made in both places.
        final String[] ACTION = {"取消 所有選擇", "選擇 所有記錄", "反向 選擇記錄",
                "匯出軌跡(gpx)",
                "匯出軌跡(其它格式)",
                "合併軌跡",
                "高度校正",
                "重算 里程與時間"};
        new AlertDialog.Builder(this).setItems(ACTION, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                // Marks the job as batch before dispatching, so chooseOutputFileType only passes
                // the format on and the per-record helpers leave the batch dialog alone.
                isMultiJob = true;
                isJobContinue = true;
                switch (i) {
                    case 0:
                    case 1:
                    case 2:
                        // Indexes 0 to 2 map to multiSelect's clear, select-all and invert
                        // actions.
                        multiSelect(i);
                        break;
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                        // These actions need no format and go straight to confirmation with an
                        // empty type.
                        multiSelectActionConfirm(ACTION[i], "");
                        break;
                    case 4:
                        if (lstID == null || lstID.size() < 1) {
                            showMessage("尚未選擇任何軌跡記錄");
                            break;
                        }
                        // The format is chosen first; because isMultiJob is set,
                        // chooseOutputFileType then calls multiSelectActionConfirm.
                        chooseOutputFileType();
                        break;
                }
            }
        })
                .setPositiveButton("結束選擇模式",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Leaving selection mode drops the whole selection and repaints
                                // the list without colours.
                                isSelecting = false;
                                lstID = new ArrayList<>();
                                requery();
                                changeSeletMode(item);
                            }
                        })
                .setNeutralButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                .show();
    }

    /**
     * 多選動作
     *
     * @param action 0:取消所有選擇, 1:選取所有項目, 2:反向選取
     */
    public void multiSelect(int action) {
        int id, idx;
        // Acts only on the rows of the current, search-filtered list; selected records hidden by
        // the filter stay as they are.
        if (rec == null || rec.getCount() < 1) {
            return;
        }
        if (lstID == null) lstID = new ArrayList<>();

        // Walks the adapter's cursor, which requery replaces afterwards.
        rec.moveToFirst();
        do {
            id = rec.getInt(0);
            idx = getSelectedIdx(id);
            switch (action) {
                case 0:
                    //取消選取
                    if (idx != -999)
                        lstID.remove(idx);
                    break;
                case 1:
                    //加入選取(排除錄製中的gpx記錄)
                    if (idx == -999 && id != curRecGPXid) {
                        lstID.add(id);
                    }
                    break;
                case 2:
                    // Invert example: rows with ids 1, 2 and 3 where 2 is selected end with 1 and
                    // 3 selected; the recording record is never added.
                    if (idx == -999) {
                        //加入選取項目
                        if (id != curRecGPXid) {
                            lstID.add(id);
                        }
                    } else {
                        //取消選取項目
                        lstID.remove(idx);
                    }
                    break;
            }
        } while (rec.moveToNext());

        requery();
    }

    /**
     * 對所選取紀錄批次執行 inAction 動作
     *
     * @param inAction ACTION key word
     * @param inType   匯出 file type
     */
    public void multiSelectActionConfirm(final String inAction, final String inType) {
        if (lstID == null || lstID.size() < 1) {
            showMessage("尚未選擇任何軌跡記錄");
            return;
        }
        // A chosen format is shown in brackets under the action name in the prompt.
        String append_name = tool.isEmptyString(inType) ? "" : String.format("(%s)", inType);
        String actionName = String.format("確定要將所選擇的 %d 筆軌跡記錄, 一起進行：\n\n%s\n%s ?",
                lstID.size(),
                inAction, append_name);
        new AlertDialog.Builder(this)
                .setMessage(actionName)
                .setTitle(inAction)
                .setPositiveButton("確定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Format exports, including any type containing "GPX", start on
                                // the main thread; GpxExporter reports their end through its
                                // callback. Actions with an empty type such as merge, elevation
                                // and recalculation run on a new thread.
                                if (inType.contains("KML") || inType.contains("KMZ") || inType.contains("CSV") || inType.contains("GPX")) {
                                    doSelectAction(inAction, inType);
                                } else {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            doSelectAction(inAction, inType);
                                        }
                                    }).start();
                                }
                            }
                        })
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .setCancelable(false)
                .setIcon(R.drawable.ic_alert)
                .show();
    }

    /**
     * 對所選取的記錄批次執行指定動作
     *
     * @param inAction ACTION key word
     * @param inType   匯出 file type
     */
    public void doSelectAction(String inAction, String inType) {
        // Resets the shared counters; each branch then reports through the Handler.
        isMultiJob = true;
        isJobContinue = true;
        maxSize = lstID.size();
        okSize = 0;
        int i, id;

        switch (inAction) {
            case "合併軌跡":
                mergeMultiRecord();
                break;
            case "重算 里程與時間":
                strBatchTitle = "重算 里程與時間";
                strBatchDesc = "";
                sendMessage(HANDLE_PROGRESSBAR_START);
                for (i = 0; i < lstID.size() && isJobContinue; i++) {
                    id = lstID.get(i);
                    // The record name is shown as the progress line while it is processed.
                    strHandleMessage = curGpxName = wadiDBHelper.getGpxName(id);
                    // Counts the record being started, so the bar shows 3 of 5 while the third
                    // record runs.
                    okSize = i + 1;
                    sendMessage(HANDLE_PROGRESSBAR_ING);
                    // Recomputes the stored totals for one record at a time.
                    wadiDBHelper.reCalculateGPX(id);
                }
                // The summary is shown as a separate dialog after the progress dialog closes.
                sendMessage(HANDLE_PROGRESSBAR_CLOSE);
                if (isJobContinue) {
                    strHandleMessage = "里程與時間 重算完畢!!";
                    okSize = lstID.size();
                } else {
                    strHandleMessage = "重算里程與時間 中斷執行!!";
                    // After a cancel, i is the count of records already started when the loop
                    // stopped.
                    okSize = i;
                }
                strHandleMessage += String.format("\n\n共計重算 %d筆軌跡!!", okSize);
                sendMessage(HANDLE_SHOW_DIALOG_MESSAGE);    //跳出提示 Dialog Message
                break;
            case "高度校正":
                strBatchTitle = "高度校正中";
                strBatchDesc = "";
                sendMessage(HANDLE_PROGRESSBAR_START);
                for (i = 0; i < lstID.size() && isJobContinue; i++) {
                    id = lstID.get(i);
                    strHandleMessage = curGpxName = wadiDBHelper.getGpxName(id);
                    okSize = i + 1;
                    sendMessage(HANDLE_PROGRESSBAR_ING);
                    // adjustElevation sees isMultiJob set and leaves the batch dialog alone; when
                    // the hgt folder is unusable it clears isJobContinue, which ends this loop
                    // after the first record.
                    adjustElevation(id);
                }
                sendMessage(HANDLE_PROGRESSBAR_CLOSE);
                if (isJobContinue) {
                    strHandleMessage = "高度校正完畢!!";
                    okSize = lstID.size();
                } else {
                    strHandleMessage = "高度校正 中斷執行!!";
                    okSize = i;
                }
                strHandleMessage += String.format("\n\n共計校正 %d筆軌跡!!", okSize);
                sendMessage(HANDLE_SHOW_DIALOG_MESSAGE);    //跳出提示 Dialog Message
                break;
            case "匯出軌跡(其它格式)":
                MultiExportGpx(inType);
                break;
            case "匯出軌跡(gpx)":
                strBatchTitle = "軌跡匯出中";
                strBatchDesc = "";
                sendMessage(HANDLE_PROGRESSBAR_START);
                for (i = 0; i < lstID.size() && isJobContinue; i++) {
                    id = lstID.get(i);
                    strHandleMessage = curGpxName = wadiDBHelper.getGpxName(id);
                    sendMessage(HANDLE_PROGRESSBAR_ING);
                    // Each record is written under its name into the "all" folder, the same folder
                    // importAll reads from.
                    exportFileName = wadiDBHelper.outputGPXfile(id, 0, curGpxName, "all");
                    tool.moveFromSAF2ROOT(exportFileName);
                    okSize++;
                }
                strBatchTitle = "匯出完畢!!";
                strHandleMessage = String.format("共計匯出 %d筆軌跡!!\n存放在 wadi/all 目錄中", okSize);
                sendMessage(HANDLE_PROGRESSBAR_END);
                break;
        }
    }

    public void MultiExportGpx(final String inType) {
        // maxIdx is the last index of lstID; an empty selection does nothing.
        maxIdx = lstID.size() - 1;
        if (maxIdx < 0) return;
        exportType = inType;
        curIdx = 0;
        // okSize counts exports started so far.
        okSize = 0; //okSize ==已執行記錄數
        isUseExporter = true;
        // Matches both "KML(GE)" and the "(GE," types.
        isGEfile = inType.contains("(GE");
        isMultiJob = true;
        isJobContinue = true;
        strBatchTitle = String.format("匯出軌跡(%s)中", inType);
        strBatchDesc = wadiDBHelper.getGpxName(lstID.get(curIdx));

        // Output extension from the format label, checked in this order: CSV, then KMZ, then GPX,
        // otherwise kml; "KMZ(GE,簡化航點)" gives kmz.
        String fileType = (inType.contains("CSV"))? "csv" :
                (exportType.contains("KMZ")) ? "kmz" : (exportType.contains("GPX")) ? "gpx" : "kml";

        exporter = new GpxExporter(this);
        // Each export reports its end here, which copies the exporter's cancel state, steps to the
        // next record and starts it, until runExport finds nothing left.
        exporter.setmListener(new GpxExporter.OnEndExport() {
            @Override
            public void endExport() {
                isJobContinue = exporter.isJobContinue();
                curIdx++;
                runExport(fileType, isGEfile);
            }
        });
        // Starts the first export; the callback above drives the rest.
        runExport(fileType, isGEfile);
    }

    public void runExport(String fileType, boolean isGE){
        // Runs while not cancelled and records remain; otherwise the chain ends with the summary.
        if (isJobContinue && curIdx <= maxIdx){
            int id = lstID.get(curIdx);
            curGpxName = wadiDBHelper.getGpxName(id);
            // Counted when started; on a cancel endMutiExport subtracts one from it.
            okSize++;
            exporter.initialValue();
            // The exporter is reset and reloaded from the database for each record in turn.
            exporter.importFromDB(id);
            if (exportType.contains("簡化航點"))
                exporter.export(fileType, curGpxName+String.format("-RDP_%.1f",exporter.gpxFile.rdpFactor), isGE, false);
            else
                exporter.export(fileType, curGpxName, isGE);
        }else {
            endMutiExport();
        }
    }

    public void endMutiExport(){
        // Closes the dialog without a separate progress-end message, then shows the summary
        // dialog.
        sendMessage(HANDLE_PROGRESSBAR_CLOSE);
        if (isJobContinue) {
            strHandleMessage = String.format("匯出軌跡(%s) 完畢!!", exportType);
        } else {
            strHandleMessage = String.format("匯出軌跡(%s) 中斷執行!!", exportType);
            // Example: five records chosen and cancelled during the third, so okSize is 3 and the
            // report says 2.
            okSize = okSize - 1;
        }
        strHandleMessage += String.format("\n\n共計匯出 %d筆軌跡(%s)!!", okSize, exportType);
        sendMessage(HANDLE_SHOW_DIALOG_MESSAGE);    //跳出提示 Dialog Message
    }

    /**
     * long press on list item
     */
    public void singleSelectAction(final int idx) {
        // Indexes in the switch below follow this order, so items must be added or moved in both
        // places; the last label shows the current marker interval in metres.
        final String[] ACTION = {"開啟軌跡", "匯出軌跡(gpx)",
                "匯出軌跡(其它格式)",
                "GE TOUR","分享軌跡", "修改軌跡名稱", "刪除軌跡",
                "修改航段","修改標記",
                "高度校正",
                "繼續　錄製軌跡(新航段)",
                "繼續　錄製軌跡(原航段)",
                "繼續　測量距離",
                "重算 里程與時間",
                "另存 反向軌跡",
                "簡化航點",
                String.format("新增 里程標記(%dm)", mileStonMarkerInterval)};

        // Called again because a long press reaches this method without going through onItemClick.
        getCurrentRecordField(idx);
        new AlertDialog.Builder(GPXdbActivity.this)
                .setItems(ACTION, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Single-record mode: chooseOutputFileType exports at once and
                        // adjustElevation shows its own progress dialog.
                        isMultiJob = false;
                        switch (which) {
                            case 0:
                                //-- import selected gpx track to file
                                importGPXrec();
                                break;
                            case 1:
                                // The single GPX export goes to the "gpx" folder, unlike batch
                                // exports into "all".
                                exportFileName = wadiDBHelper.outputGPXfile(curID, 0, curName, "gpx");
                                tool.moveFromSAF2ROOT(exportFileName);
                                break;
                            case 2:
                                chooseOutputFileType();
                                break;
                            case 3: //GE Tour
                                callGoogleEarthTour();
                                break;
                            case 4:
                                shareTrack();
                                break;
                            case 5: //--- 修改 gpx 名稱 ----------------
                                editGPXname();
                                break;
                            case 6:
                                doWhat = "DELETE";
                                deleteRecord();
                                break;
                            case 7: //--- 編修軌跡 -----------------
                                editTrack();
                                break;
                            case 8: //---- 編修航點 ----------------------------------------------
                                editWPTdb();
                                break;
                            case 9: //---- 高程校正 ----------------------------------------------
                                // Elevation correction reads every point, so it runs on a worker
                                // thread and reports through the Handler.
                                new Thread(new Runnable() {
                                    public void run() {
                                        adjustElevation(curID);
                                    }
                                }).start();
                                break;
                            case 10:
                                // The menu label is reused as the confirmation dialog's title.
                                confirmContinueRecording(curID, CONTINUE_RECORD_GPX_NEW, ACTION[which]);
                                break;
                            case 11:
                                confirmContinueRecording(curID, CONTINUE_RECORD_GPX_OLD, ACTION[which]);
                                break;
                            case 12:
                                confirmContinueRecording(curID, CONTINUE_MEASURE, ACTION[which]);
                                break;
                            case 13: //---- 里程重算 ----------------------------------------------
                                recaculateTimeDistance(curID);
                                break;
                            case 14:
                                reverseGpxConfirm(curID);
                                break;
                            case 15:
                                reduceGpxConfirm(curID);
                                break;
                            case 16:
                                chooseSeeker("MILE_STONE_MARKER_INTERVAL");
                                break;
                        }
                    }
                })
                .setPositiveButton("行程摘要",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showGPXSummary();
                            }
                        })
                .setNeutralButton("統計圖表",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showStaticChart();
                            }
                        })
                .show();
    }

    /**
     * 確定繼續/測量 軌跡
     */
    public void confirmContinueRecording(final int inGpxID, final String doWhat, final String actionName) {
        //檢查錄製中的 gpx id,  有編號的話, 就表示仍在錄製軌跡
        if (doWhat.equals(CONTINUE_MEASURE)) {
            //測量距離,
            if (curRecGPXid == curID || curRecGPXid > 0) {
                tool.showDialogMessage("不可選擇此功能",
                        "目前正在錄製軌跡, 不可以選擇此功能！\n\n繼續 測量距離!!");
                return;
            }
        } else if (doWhat.equals(CONTINUE_RECORD_GPX_OLD) || doWhat.equals(CONTINUE_RECORD_GPX_NEW)) {
            // Continuing is refused if this record is already being recorded, or if another record
            // is.
            if (curRecGPXid == curID) {
                tool.showDialogMessage("不需選擇此功能！",
                        "此軌跡已在錄製中!!");
                return;
            } else if (curRecGPXid > 0) {
                tool.showDialogMessage("不可選擇此軌跡！",
                        "已有其它軌跡正在錄製中!!");
                return;
            }
        }

        String aName = actionName + " ？";
        // Confirmation shows the action and record name; only the positive button continues.
        new AlertDialog.Builder(this).setTitle(aName)
                    .setMessage("確定要\n" + aName + "\n\n" + curName)
                    .setIcon(R.drawable.ic_wadi_red)
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            continueRecording(inGpxID, doWhat);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .show();
    }

    /**
     * 恢復選擇的軌跡 -- 通知 上一頁
     */
    public void continueRecording(int gpxID, String doWhat) {
        // A negative id means no record was chosen.
        if (gpxID < 0) {
            showMessage("無此軌跡!!無法繼續作業");
            return;
        }
        int MaxTrkID = wadiDBHelper.getMaxTrkId(gpxID);
        int trkID = 1;

        // Picks the TRK id the caller should append to: with a highest id of 3, the old-segment
        // action gives 3 and the others give 4; a record without TRK rows always gets 1.
        if (MaxTrkID >= 1) {
            if (doWhat.equals(CONTINUE_RECORD_GPX_OLD)) {
                trkID = MaxTrkID;
            } else  {
                trkID = MaxTrkID+1;
            }
        }

        Intent intent = new Intent();
        intent.putExtra("ACTION", doWhat);
        intent.putExtra("GPX_ID", gpxID);
        intent.putExtra("TRK_ID", trkID);
        // set the result
        setResult(RESULT_OK, intent);
        finish(); // Close the activity
    }

    /**
     * 將 DB 中的 gpx 匯入目前編輯中 --- 通知 上一頁
     */
    public void importGPXrec() {
        Intent intent = new Intent();
        // Hands curID back to the caller with IMPORT_GPX_REC and closes this screen.
        intent.putExtra("ACTION", "IMPORT_GPX_REC");
        intent.putExtra("GPX_ID", curID);
        // set the result
        setResult(RESULT_OK, intent);
        finish(); // Close the activity
    }

    // 批次轉入 gpx記錄, file list 至 db ========================================================
    public void importAll() {
        File folder = new File(WADI_PATH + "all");
        // listFiles returns null when the folder is missing or unreadable; that, or an empty
        // folder, ends silently.
        lstFile = folder.listFiles();
        if (lstFile == null || lstFile.length < 1) return;

        totImportFile = 0;
        lstFileidx = 0;
        isJobContinue = true;   //an earlier job may have stopped with false
        importNextFile();
    }

    public void importNextFile() {
        // Reached when the previous file was the last one.
        if (lstFileidx >= lstFile.length) {
            sendMessage(HANDLE_FINISH);
            return;
        }
        String aFileName;
        for (int idx = lstFileidx; idx < lstFile.length && isJobContinue; idx++) {
            //== 檢查是否為 gpx 後輟檔 =====================================
            aFileName = lstFile[idx].getName().toLowerCase();
            if (aFileName.endsWith(".gpx")) {
                // The position is remembered so HANDLE_IMPORT_END resumes after this file. Example
                // with [a.txt, b.gpx, c.GPX]: b is imported at index 1, then c at index 2, then
                // the index reaches 3 and HANDLE_FINISH is sent.
                lstFileidx = idx;
                importGPXfile(lstFile[idx].getAbsolutePath(), "all");
                // Counted when started; failImport subtracts it again if parsing fails.
                totImportFile++;
                return;
            }
        }
        //no .gpx left (or canceled): finish here
        sendMessage(HANDLE_FINISH);
    }

    /**
     * export ALL GPX record to file
     */
    public void exportAll() {
        // Runs on a worker thread and exports every GPX row, ignoring the search filter and the
        // selection; an empty table shows no dialog.
        recGPX = wadiDB.rawQuery("SELECT * FROM GPX", null);
        maxSize = recGPX.getCount();
        okSize = 0;

        if (recGPX.moveToFirst()) {
            isJobContinue = true;
            strBatchTitle = "軌跡匯出中";
            strBatchDesc = "";
            sendMessage(HANDLE_PROGRESSBAR_START);

            int id;
            do {
                id = recGPX.getInt(0);
                // Column 1 of SELECT * on GPX is NAME, used as the file name and progress line.
                strHandleMessage = curGpxName = recGPX.getString(1);
                sendMessage(HANDLE_PROGRESSBAR_ING);
                exportFileName = wadiDBHelper.outputGPXfile(id, 0, curGpxName, "all");
                tool.moveFromSAF2ROOT(exportFileName);
                okSize++;
            } while (recGPX.moveToNext() && isJobContinue);

            strBatchTitle = "匯出完畢!!";
            strHandleMessage = String.format("共計匯出 %d筆軌跡!!\n存放在 wadi/all 目錄中", okSize);
            sendMessage(HANDLE_PROGRESSBAR_END);
        }
        recGPX.close();
    }
    //=====================================================================================

    /**
     * 選取軌跡匯出格式
     */
    private void chooseOutputFileType() {
        final String itemAction[] = {"CSV", "KML", "KMZ", "KML(GE)","KMZ(GE)","GPX(簡化航點)","KML(簡化航點)","KMZ(簡化航點)","KML(GE,簡化航點)","KMZ(GE,簡化航點)"};

        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_menu_save)
                .setTitle("匯出軌跡格式")
                .setItems(itemAction, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        // In batch mode only the chosen label is passed on; exporting then happens
                        // in doSelectAction.
                        if (isMultiJob) {
                            multiSelectActionConfirm("匯出軌跡(其它格式)", itemAction[i]);
                            return;
                        }

                        try {
                            exporter = new GpxExporter(GPXdbActivity.this, curID);
                            // The simplified file name carries the factor the exporter's gpxFile
                            // holds, with one decimal.
                            String rdpName = curName+String.format("-RDP_%.1f",exporter.gpxFile.rdpFactor);
                            // Items 3, 4, 8 and 9 pass true for the GE variant; items 5 to 9 use
                            // the simplified name and the four-argument export.
                            switch (i) {
                                case 0:
                                    exporter.export("csv", curName, false);
                                    break;
                                case 1:
                                    exporter.export("kml", curName, false);
                                    break;
                                case 2:
                                    exporter.export("kmz", curName, false);
                                    break;
                                case 3:
                                    exporter.export("kml", curName, true);
                                    break;
                                case 4:
                                    exporter.export("kmz", curName, true);
                                    break;
                                case 5:
                                    exporter.export("gpx", rdpName, false,false);
                                    break;
                                case 6:
                                    exporter.export("kml", rdpName, false,false);
                                    break;
                                case 7:
                                    exporter.export("kmz", rdpName, false,false);
                                    break;
                                case 8:
                                    exporter.export("kml", rdpName,true,false);
                                    break;
                                case 9:
                                    exporter.export("kmz", rdpName, true,false);
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showMessage("檔案寫入SDCard失敗");
                        }
                    }
                })
                .show();
    }

    /**
     * 開啟google Earth Tour
     */
    public void callGoogleEarthTour() {
        Intent itMain = new Intent(GPXdbActivity.this, GoogleEarthTour.class);
        // The tour screen loads the record by id, with "DB" as the source and an empty file path.
        itMain.putExtra("GPX_FROM", "DB");
        itMain.putExtra("REF_GPX_PATH", "");
        itMain.putExtra("REC_GPX_ID", curID);
        startActivity(itMain);
    }

    /**
     * 分享軌跡記錄
     */
    private void shareTrack() {
        final String itemAction[] = {"GPX", "CSV", "KML", "KMZ", "KML(GE)","KMZ(GE)"};
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_menu_share)
                .setTitle("分享軌跡格式")
                .setItems(itemAction, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        // The 'i' argument contains the index position of the selected item
                        switch (i) {
                            case 0:
                                // GPX is written directly and shared right away; the other formats
                                // export asynchronously and share from the end callback.
                                exportFileName = wadiDBHelper.outputGPXfile(curID, 0, curName, "gpx");
                                tool.callShareFile(exportFileName);
                                break;
                            case 1:
                                //------- 匯出 csv 檔案 ---------------------------------------------
                                exporter = new GpxExporter(GPXdbActivity.this, curID);
                                exporter.setmListener(new GpxExporter.OnEndExport() {
                                    public void endExport() {
                                        // A cancelled export is not shared.
                                        if (!exporter.isJobContinue()) return;
                                        callShareFile(exporter.exportFileName);
                                    }
                                });
                                exporter.export("csv", curName, false);
                                break;
                            case 2:
                                //------- 匯出 KML 檔案 ---------------------------------------------
                                exporter = new GpxExporter(GPXdbActivity.this, curID);
                                exporter.setmListener(new GpxExporter.OnEndExport() {
                                    public void endExport() {
                                        if (!exporter.isJobContinue()) return;
                                        callShareFile(exporter.exportFileName);
                                    }
                                });
                                exporter.export("kml", curName, false);
                                break;
                            case 3:
                                //------- 匯出 KMZ 檔案 ---------------------------------------------
                                exporter = new GpxExporter(GPXdbActivity.this, curID);
                                exporter.setmListener(new GpxExporter.OnEndExport() {
                                    public void endExport() {
                                        if (!exporter.isJobContinue()) return;
                                        callShareFile(exporter.exportFileName);
                                    }
                                });
                                exporter.export("kmz", curName, false);
                                break;
                            case 4:
                                //------- 匯出 GE KML 檔案 ---------------------------------------------
                                exporter = new GpxExporter(GPXdbActivity.this, curID);
                                exporter.setmListener(new GpxExporter.OnEndExport() {
                                    public void endExport() {
                                        if (!exporter.isJobContinue()) return;
                                        callShareFile(exporter.exportFileName);
                                    }
                                });
                                exporter.export("kml", curName, true);
                                break;
                            case 5:
                                //------- 匯出 GE KMZ 檔案 ---------------------------------------------
                                exporter = new GpxExporter(GPXdbActivity.this, curID);
                                exporter.setmListener(new GpxExporter.OnEndExport() {
                                    public void endExport() {
                                        if (!exporter.isJobContinue()) return;
                                        callShareFile(exporter.exportFileName);
                                    }
                                });
                                exporter.export("kmz", curName, true);
                                break;
                        }
                    }
                }).show();

    }

    public void callShareFile(String filePath) {
        tool.callShareFile(filePath);
    }

    // ------------------------------------------------------------------
    // edit selected gpx name in db
    // ------------------------------------------------------------------
    private void editGPXname() {
        // Starts the edit box with the current name.
        final DialogEditText dialogEdit = new DialogEditText(curContext, "請輸入軌跡名稱", "", curName);
        new AlertDialog.Builder(curContext).setView(dialogEdit)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String gpxName = dialogEdit.getInputText();
                        // A null input is treated like cancel, and an unchanged name writes
                        // nothing.
                        if (gpxName != null) {
                            if (!gpxName.equals(curName)) {
                                String sql = "UPDATE GPX SET NAME=?" +
                                                " WHERE _id=" + curID+";";
                                // The new name is bound as a parameter; the helper also gives it
                                // to the record's first TRK row.
                                wadiDB.execSQL(sql, new Object[]{gpxName});
                                wadiDBHelper.updateFirstTrkName(curID, gpxName);
                                requery();
                            }
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
    }

    class deleteRecDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int button) {
            // Both dialog buttons share this listener, and only the positive one deletes; an empty
            // list deletes nothing.
            if (rec != null && rec.getCount() >= 1) {
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    // curID is read when the button is pressed, which is the row the dialog was
                    // opened for.
                    int gpxID = curID;
                    // Child rows in WPT, TRK and TRKPT are removed by GPX_ID before the GPX row
                    // itself.
                    wadiDB.delete("WPT", "GPX_ID=" + gpxID, null);
                    wadiDB.delete("TRK", "GPX_ID=" + gpxID, null);
                    wadiDB.delete("TRKPT", "GPX_ID=" + gpxID, null);
                    wadiDB.delete("GPX", "_id=" + gpxID, null);
                    requery();
                }
            }
        }
    }

    public void deleteRecord() {
        // The record being recorded cannot be deleted.
        if (curID == curRecGPXid) {
            showDialogMessage("不可刪除!!", "不可以刪除錄製中的軌跡");
            return;
        }
        String aName = "確定要刪除此份軌跡嗎？\n" + curName;
        new AlertDialog.Builder(this).setMessage(aName).setTitle("確定嗎？")
                .setPositiveButton("確定", deleteRecListener)
                .setNegativeButton("不要", deleteRecListener)
                .setCancelable(false)
                .setIcon(R.drawable.ic_alert)
                .show();
    }

    // ------------------------------------------------------------------
    // edit tracks
    // ------------------------------------------------------------------
    public void editTrack() {
        Intent itMain = new Intent(this, GpxTrackActivity.class);
        itMain.putExtra("GPX_ID", curID);
        // Uses REQUEST_EDIT_TRK so onActivityResult refreshes the list afterwards.
        startActivityForResult(itMain, REQUEST_EDIT_TRK);
    }

    // ------------------------------------------------------------------
    // edit waypoints
    // ------------------------------------------------------------------
    public void editWPTdb() {
        Intent it = new Intent(this, GpxWpt.class);
        it.putExtra("GPX_ID", curID);
        // Uses REQUEST_EDIT_WPT_DB so a SET_CENTER result can be forwarded to this screen's
        // caller.
        startActivityForResult(it, REQUEST_EDIT_WPT_DB);
    }


    public void showStaticChart() {
        Intent it = new Intent(this, GpxStaticChart.class);
        it.putExtra("REC_GPX_ID", curID);
        startActivityForResult(it, REQUEST_STATIC_CHART);
    }

    public void showGPXSummary() {
        Intent it = new Intent(this, GpxSummary.class);
        it.putExtra("GPX_FROM", "DB");
        it.putExtra("REC_GPX_ID", curID);
        startActivityForResult(it, REQUEST_GPX_SUMMARY);
    }


    public void recaculateTimeDistance(int GPX_ID) {
        String info, msg;
        // Runs on the main thread: the totals before and after the helper's recalculation are
        // shown together in one dialog.
        msg = "●重算前:\n" + wadiDBHelper.getGpxTimeDistance(GPX_ID);
        showMessage("重算中...");
        wadiDBHelper.reCalculateGPX(GPX_ID);
        info = msg + "\n\n●重算後:\n" + wadiDBHelper.getGpxTimeDistance(GPX_ID);
        tool.showDialogMessage("重算完成!!", info);
        requery();
    }

    public void reduceGpxConfirm(final int inGpxID) {
        // The count check below stops records without track points before anything is loaded.
        String gpxName = wadiDBHelper.getGpxName(inGpxID);
        String sql = "SELECT * FROM TRKPT WHERE GPX_ID="+inGpxID;
        // This local count hides the rec cursor field inside this method.
        int rec = wadiDBHelper.getRecordCount(sql);
        if ( rec <= 0){
            showMessage("無航點可處理!!");
            return;
        }

        refGpx = new GpxFile(this);
        // GpxFile loads the record from the database and marks each point to drop with isPassEle;
        // the summary is built once loading ends.
        refGpx.setmListener(new GpxFile.OnEndImport() {
            @Override
            public void endImport() {
                if (refGpx.lstTrack.size() < 0) return;
                // Single-record mode, so reduceGpxPoint opens its own progress dialog.
                isMultiJob = false;
                isJobContinue = true;
                maxSize = 0;
                GpxTrack gt;
                int iCnt = 0;
                for (int i = 0; i < refGpx.lstTrack.size(); i++) {
                    gt = refGpx.lstTrack.get(i);
                    maxSize += gt.lstPoint.size();
                    for (int j = 0; j < gt.lstPoint.size(); j++){
                        if (gt.lstPoint.get(j).isPassEle){
                            iCnt++;
                        }
                    }
                }
                // Example: 1,000 points with 250 flagged shows "1,000 → 750" and a reduction of
                // 25.00%.
                String summary = String.format("名稱：%s\n航點數：%,d → %,d\n縮減率：%.2f%s\n縮減係數：%.1f\n",
                        refGpx.gpxName, maxSize, maxSize-iCnt,(iCnt*100.0)/(maxSize*1.0),"%",refGpx.rdpFactor);
                summary += "\n[確定]：開始簡化航點\n[取消]：取消此功能";
                new AlertDialog.Builder(GPXdbActivity.this)
                        .setMessage(summary)
                        .setTitle("簡化航點?")
                        .setPositiveButton("確定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // The deleting runs only after confirmation, reusing the
                                        // refGpx loaded above.
                                        reduceGpxPoint(inGpxID);
                                    }
                                })
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                        .setCancelable(false)
                        .setIcon(R.drawable.ic_alert)
                        .show();
            }
        });
        refGpx.importFromDB(inGpxID);
    }

    public void reduceGpxPoint(final int inGpxID) {
        // Needs a loaded reference with at least one track and no pending cancel.
        if (inGpxID < 0 || refGpx == null || refGpx.lstTrack == null || refGpx.lstTrack.size() < 1 || !isJobContinue)
            return;
        String sql = "SELECT _id, TRK_ID, LAT, LON, ELE, TIME FROM TRKPT WHERE GPX_ID=" + inGpxID;
        // Kept in a field so the worker thread below can read and close it.
        recTRKPT = wadiDB.rawQuery(sql, null);
        maxSize = recTRKPT.getCount();
        if (maxSize < 1) {
            recTRKPT.close();
            return;
        }
        okSize = 0;
        updateSize = 0;
        final String gpxName = wadiDBHelper.getGpxName(inGpxID);
        curGpxName = gpxName;

        isJobContinue = true;
        strBatchTitle = "簡化航點";
        strBatchDesc = gpxName;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isMultiJob) sendMessage(HANDLE_PROGRESSBAR_START);
                // iTrk starts at -9 so the first row always counts as a new TRK id.
                int iTrk = -9, trkIdx, iPt = 0;
                GpxTrack gt = null;
                GpxPoint gp;
                String gTime;
                if (recTRKPT != null && recTRKPT.moveToFirst() && isJobContinue) {
                    trkIdx = -1;
                    do {
                        int lID = recTRKPT.getInt(0);
                        int lTrkID = recTRKPT.getInt(recTRKPT.getColumnIndex("TRK_ID"));
                        double lat = recTRKPT.getDouble(recTRKPT.getColumnIndex("LAT"));
                        double lon = recTRKPT.getDouble(recTRKPT.getColumnIndex("LON"));
                        double ele = recTRKPT.getDouble(recTRKPT.getColumnIndex("ELE"));
                        gTime = recTRKPT.getString(recTRKPT.getColumnIndex("TIME"));
                        //換到下一個航段
                        if (lTrkID != iTrk) {
                            trkIdx++;
                            gt = refGpx.lstTrack.get(trkIdx);
                            iTrk = lTrkID;
                            iPt = 0;
                        }
                        gt = refGpx.lstTrack.get(trkIdx);
                        // Rows beyond the track's point list are counted but never deleted.
                        if (gt != null && gt.lstPoint != null && iPt < gt.lstPoint.size()) {
                            gp = gt.lstPoint.get(iPt++);
                            // A row is deleted only if its coordinates and elevation equal the
                            // paired point exactly and that point is flagged; a mismatch is only
                            // logged.
                            if (gp.lat == lat && gp.lon == lon && gp.ele == ele) {
                                if (gp.isPassEle) {
                                    String whereStr = "_id=" + lID + " AND GPX_ID=" + inGpxID + " AND TRK_ID=" + lTrkID;
                                    wadiDB.delete("TRKPT", whereStr, null);
                                    updateSize++;
                                }
                            } else {
                                Log.e("不一致", String.format("DB :[%.6f:%.6f] h:%.1f, %s", lat, lon, ele, gTime));
                                Log.e("不一致", String.format("ref:[%.6f:%.6f] h:%.1f, %s", gp.lat, gp.lon, gp.ele, gp.time));
                            }
                        }
                        okSize++;
                        strHandleMessage = curGpxName;
                        if (!isMultiJob)
                            sendMessage(HANDLE_PROGRESSBAR_ING);
                    } while (recTRKPT.moveToNext() && isJobContinue);

                    // Totals are recomputed from the points that remain, even after a cancel.
                    wadiDBHelper.reCalculateGPX(inGpxID);

                    if (!isMultiJob) {
                        strBatchTitle = (isJobContinue)? "航點簡化完畢!!" : "中斷航點簡化";
                        strHandleMessage = String.format("總航點: %,d\n已檢核: %,d\n已刪減: %,d\n已保留: %,d\n",
                                maxSize, okSize, updateSize,maxSize-updateSize);
                        sendMessage(HANDLE_PROGRESSBAR_END);
                        // Refreshes the list so the new totals show.
                        sendMessage(HANDLE_REQUERY);
                    }
                }
                if (recTRKPT != null) recTRKPT.close();
            }
        }).start();
    }

    public void reverseGpxConfirm(final int inGpxID) {
        String gpxName = wadiDBHelper.getGpxName(inGpxID);
        String sql = "SELECT * FROM TRKPT WHERE GPX_ID="+inGpxID;
        int rec = wadiDBHelper.getRecordCount(sql);
        if ( rec <= 0){
            showMessage("無航點可處理!!");
            return;
        }
        // The prompt warns that the reversed copy has no times.
        String summary = "要將此軌跡另存一份反方向的記錄嗎?\n\n";
        summary += gpxName+"\n\n";
        summary += "注意：新軌跡記錄不會標示時間！！\n\n";
        summary += "[確定]：另存 反向軌跡\n[取消]：取消此功能";
        new AlertDialog.Builder(GPXdbActivity.this)
                .setMessage(summary)
                .setTitle("另存 反向軌跡?")
                .setPositiveButton("確定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                reverseGpxProcess(inGpxID);
                            }
                        })
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .setCancelable(false)
                .setIcon(R.drawable.ic_alert)
                .show();
    }

    public void reverseGpxProcess(final int inGpxID) {
        String sql = "SELECT * FROM TRKPT WHERE GPX_ID="+inGpxID;
        int rec = wadiDBHelper.getRecordCount(sql);
        if ( rec <= 0){
            showMessage("無航點可處理!!");
            return;
        }

        String gpxName = wadiDBHelper.getGpxName(inGpxID);
        // New name is the old name, or a timestamp when empty, plus a suffix, for example "Ridge"
        // becomes "Ridge-反向".
        gpxName = ((tool.isEmptyString(gpxName))? tool.Date2String(new Date()):gpxName)+"-反向";

        //複製GPX資料表記錄
        sql = "INSERT INTO GPX (NAME, START_TIME, TOTAL_TIME, TOTAL_DISTANCE,REMARK)" +
                " SELECT ?, START_TIME, TOTAL_TIME, TOTAL_DISTANCE,REMARK" +
                "   FROM GPX WHERE _id ="+inGpxID;
        wadiDB.execSQL(sql, new Object[]{gpxName});

        final int dstGpxID = wadiDBHelper.getGPXidByName(gpxName);
        if (dstGpxID < 1){
            showMessage("新增GPX記錄失敗失敗!!");
            return;
        }
        //複製wpt記錄
        sql = "INSERT INTO WPT (GPX_ID,LAT,LON,ELE,TIME,NAME,CMT,SYMBOL)" +
                " SELECT "+dstGpxID+",LAT,LON,ELE,'',NAME,CMT,SYMBOL" +
                "   FROM WPT WHERE GPX_ID ="+inGpxID;
        wadiDB.execSQL(sql);

        //--- 複製 trkpt記錄 ---------------------------------------------------
        refGpx = new GpxFile(this);
        refGpx.setmListener(new GpxFile.OnEndImport() {
            @Override
            public void endImport() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Reverses on a worker thread once GpxFile has loaded the source record.
                        if (refGpx.lstTrack.size() < 0) return;
                        isMultiJob = false;
                        isJobContinue = true;
                        maxSize = 0;
                        okSize = 0;
                        for (int i = 0; i < refGpx.lstTrack.size(); i++) {
                            maxSize += refGpx.lstTrack.get(i).lstPoint.size();
                        }
                        strBatchTitle = "反轉軌跡中...";
                        strBatchDesc = "";
                        sendMessage(HANDLE_PROGRESSBAR_START);
                        GpxTrack gt;
                        GpxPoint gp;
                        int newTrkID = 0;
                        // Tracks and points are written in reverse order: tracks A(p1,p2) and
                        // B(p3) become TRK 1 = B(p3) and TRK 2 = A(p2,p1), all with TRKSEQ 1.
                        for (int i = refGpx.lstTrack.size(); i > 0; i--) {
                            newTrkID++;
                            gt = refGpx.lstTrack.get(i - 1);
                            wadiDBHelper.TRKinsert(dstGpxID, newTrkID, gt.name);
                            for (int j = gt.lstPoint.size(); j > 0; j--) {
                                gp = gt.lstPoint.get(j - 1);
                                // Times are cleared on the loaded copy, so the new points get no
                                // time.
                                gp.time = "";   //清空時間
                                wadiDBHelper.TRKPTinsert(dstGpxID, newTrkID, 1, gp);
                                okSize++;
                                sendMessage(HANDLE_PROGRESSBAR_ING);
                            }
                        }
                        sendMessage(HANDLE_PROGRESSBAR_CLOSE);
                        sendMessage(HANDLE_REQUERY);
                    }
                }).start();
            }
        });
        refGpx.importFromDB(inGpxID);

        // Shows the new GPX row at once; its points arrive later and HANDLE_REQUERY refreshes the
        // list again.
        requery();
    }

    /**
     * 建立里程標記
     */
    public void createMilestoneMarker(){
        // An interval of 0, which readCookies gives when neither preference is set, stops here.
        if (mileStonMarkerInterval <= 0){
            showMessage("[里程標記間隔距離]未設定!!");
            return;
        }
        String sql = "SELECT * FROM TRKPT WHERE GPX_ID="+curID;
        int rec = wadiDBHelper.getRecordCount(sql);
        if ( rec <= 0){
            showMessage("無航點可處理!!");
            return;
        }
        refGpx = new GpxFile(this);
        refGpx.setmListener(new GpxFile.OnEndImport() {
            @Override
            public void endImport() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (refGpx.lstTrack.size() < 0) return;

                        isMultiJob = false;
                        isJobContinue = true;
                        maxSize = 0;

                        //============================================
                        GpxTrack gt;
                        // Walks backwards so removing an empty track does not skip the next one;
                        // okSize briefly holds each track's size.
                        for (int i = refGpx.lstTrack.size()-1; i >= 0; i--) {
                            gt = refGpx.lstTrack.get(i);
                            okSize = gt.lstPoint.size();
                            if (okSize <= 0){
                                refGpx.lstTrack.remove(i);
                            }else {
                                maxSize += okSize;
                            }
                        }

                        okSize = 0;
                        if (maxSize <= 0){
                            strHandleMessage = "無航點可處理!!";
                            sendMessage(HANDLE_SHOW_MESSAGE);
                            return;
                        }

                        GpxPoint gp = refGpx.lstTrack.get(0).lstPoint.get(0);

                        // Milestone state is reset for this record before any segment is measured.
                        lastMileStone = 0;
                        nextMileStone = mileStonMarkerInterval;
                        countMileStone = 0;
                        strBatchTitle = "產生里程碑標記中...";
                        strBatchDesc = "";
                        sendMessage(HANDLE_PROGRESSBAR_START);

                        //========================================
                        double totDist = 0, lLat, lLon, lDist;
                        // Distance accumulates across tracks, but each track starts at its own
                        // first point, so the gap between the end of one track and the start of
                        // the next is not counted.
                        for (int i = 0; i < refGpx.lstTrack.size(); i++) {
                            gt = refGpx.lstTrack.get(i);
                            gp = gt.lstPoint.get(0);
                            lLat = gp.lat;
                            lLon = gp.lon;
                            for (int j = 1; j < gt.lstPoint.size(); j++){
                                gp = gt.lstPoint.get(j);
                                lDist = tool.calDistance(lLat,lLon,gp.lat,gp.lon);
                                totDist += lDist;
                                // Each segment from the previous point to gp is checked for passed
                                // milestones before the previous point moves on.
                                calMileStone(totDist, lLat, lLon, gp);
                                okSize++;
                                sendMessage(HANDLE_PROGRESSBAR_ING);
                                lLat = gp.lat;
                                lLon = gp.lon;
                            }
                        }

                        sendMessage(HANDLE_PROGRESSBAR_CLOSE);
                        strHandleMessage = String.format("共計產生 %d 個里程標記!!\n\n可到[修改標記]中查看",countMileStone);
                        sendMessage(HANDLE_SHOW_DIALOG_MESSAGE);
                    }
                }).start();
            }
        });
        refGpx.importFromDB(curID);
    }

    public void calMileStone(double totDist, double lLat, double lLon, GpxPoint gp){
        // Nothing to place until the running distance reaches the next threshold.
        if (totDist < nextMileStone ) return;
        if (mileStonMarkerInterval <=0) return;

        //里程標記的間距
        if ((totDist - nextMileStone) > mileStonMarkerInterval){
            nextMileStone = ((int)(totDist / mileStonMarkerInterval)) * mileStonMarkerInterval;
        }

        int minDist = nextMileStone;
        double lDist;
        //上一點的累計里程
        double stepDist = totDist - tool.calDistance(lLat,lLon,gp.lat,gp.lon);
        // One bearing is used for the whole segment, so every marker in it lies on the straight
        // line from the previous point.
        double gpxBearing = tool.calBearing(lLat,lLon,gp.lat,gp.lon);

        LatLong mark;
        LatLong currPoint = new LatLong(lLat, lLon);
        int iNext = lastMileStone + mileStonMarkerInterval;
        // Places a marker at every interval multiple up to the threshold; in the example, 100 m
        // along the segment for 1000, then 1000 m further for 2000.
        while (iNext <= minDist) {
            lDist = iNext - stepDist;
            mark = currPoint.destinationPoint(lDist, (float) gpxBearing);
            // The label is the distance in kilometres, formatted by tool.trimTailZero with "%.2f",
            // followed by "K".
            String label =tool.trimTailZero(iNext/1000.0,"%.2f")+"K";
            // Each marker takes the segment end point's elevation and time and is stored with the
            // MILESTONE symbol.
            wadiDBHelper.WPTinsert(curID, mark.latitude, mark.longitude,
                    gp.ele, gp.time, label, "", "MILESTONE");
            strHandleMessage = label;
            sendMessage(HANDLE_PROGRESSBAR_DESC);
            currPoint = new LatLong(mark.latitude, mark.longitude);
            stepDist = iNext;
            iNext += mileStonMarkerInterval;
            countMileStone++;
        }
        // Example result: next threshold 3000, last marker 2000.
        nextMileStone = minDist+mileStonMarkerInterval;
        lastMileStone = minDist;
    }

    /**
     * call SeekBarChooser
     */
    public void chooseSeeker(final String inName) {
        if (inName == null) return;
        final SeekBarChooser dialog = new SeekBarChooser(this);
        switch (inName) {
            case "MILE_STONE_MARKER_INTERVAL":
                // The seek bar opens at the current marker interval.
                dialog.setBase(inName,mileStonMarkerInterval);
                break;
        }
        dialog.init();
        dialog.show();

        // The positive button's listener is replaced after show(), so the dialog closes only
        // through the dismiss call below, after the value is saved.
        Button topButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (topButton != null) {
            topButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (dialog.DATA_TYPE) {
                        case "FLOAT":
                            // The value is stored under the dialog's name with its declared type;
                            // readCookies then reloads mileStonMarkerInterval before
                            // createMilestoneMarker uses it.
                            tool.saveCookies(dialog.getName(), dialog.getFloatvalue());
                            break;
                        case "INTEGER":
                            tool.saveCookies(dialog.getName(), dialog.getValue());
                            break;
                    }
                    readCookies();
                    dialog.dismiss();
                    switch (inName){
                        case "MILE_STONE_MARKER_INTERVAL":
                            createMilestoneMarker();
                            break;
                    }
                }
            });
        }
    }

    public void mergeMultiRecord(){
        // Runs on a worker thread from doSelectAction, so messages go through the Handler.
        if (lstID == null || lstID.size() < 2) {
            strHandleMessage = "至少要選擇兩筆軌跡, 才能進行合併!!";
            sendMessage(HANDLE_SHOW_MESSAGE);
            return;
        }
        strBatchTitle = "合併軌跡中...";
        strBatchDesc = "";
        sendMessage(HANDLE_PROGRESSBAR_START);

        int i = 0, tTrkID, tGpxID;
        int[] lID = new int[lstID.size()];
        long[] lTime = new long[lstID.size()];
        for (i = 0; i < lID.length; i++){
            lID[i] = lstID.get(i);
            Date lDate = wadiDBHelper.getMinTrkTime(lID[i]);
            // A record without a track time sorts as 0, before all dated records.
            lTime[i] = (lDate == null)? 0:lDate.getTime();
        }

        //排序 GPX ID 由舊而新 ========
        long tmTime;
        // Bubble sort of ids by earliest track time, oldest first, with lTime swapped alongside
        // lID so the pairs stay together.
        for (int j = 0; j < lID.length - 1; j++) {
            //if (lTime[j] <= 0) continue;  j counts passes, not tracks: skipping a pass left the list unsorted
            for (int k = 0; k < lID.length - j - 1; k++) {
                if (lTime[k] > lTime[k + 1]) {
                    //====== swap lID[k] =lID[k+1] with timestamp
                    tGpxID = lID[k];
                    lID[k] = lID[k + 1];
                    lID[k + 1] = tGpxID;
                    //=========== for lTime[k] and lTime[k+1]
                    tmTime = lTime[k];
                    lTime[k] = lTime[k + 1];
                    lTime[k + 1] = tmTime;
                }
            }
        }
        //=========== end of 排序

        //建立一筆新的 GPX 記錄, 以最早的 GPX 記錄為基準
        int root_GpxID = lID[0];
        String newName = tool.Date2String(new Date())+"-合併軌跡";
        // The new record copies the start time, totals and remark of the oldest selected record
        // and is named with a timestamp plus a merge suffix.
        String sql = "INSERT INTO GPX (NAME, START_TIME, TOTAL_TIME, TOTAL_DISTANCE,REMARK)" +
                " SELECT '"+newName+"', START_TIME, TOTAL_TIME, TOTAL_DISTANCE,REMARK" +
                "   FROM GPX WHERE _id ="+lID[0];
        wadiDB.execSQL(sql);

        // The new record's id is found again by that name.
        tGpxID = wadiDBHelper.getGPXidByName(newName);
        if (tGpxID < 1){
            strHandleMessage = "合併失敗!!";
            sendMessage(HANDLE_SHOW_MESSAGE);
            return;
        }
        int minTrkID = 1;
        for (i=0; i< lID.length; i++){
            curGpxName = wadiDBHelper.getGpxName(lID[i]);
            okSize = i + 1;
            strHandleMessage = curGpxName;
            sendMessage(HANDLE_PROGRESSBAR_ING);

            //此記錄的最大 trkID, 做為下一筆的 trkID 位移
            tTrkID = wadiDBHelper.getMaxTrkId(lID[i]);
            // A source without TRK rows still moves the offset on by 1.
            tTrkID = (tTrkID<1)? 1:tTrkID;

            sql = "INSERT INTO WPT (GPX_ID,LAT,LON,ELE,TIME,NAME,CMT,SYMBOL,MEDIA,PATH ) " +
                    " SELECT "+tGpxID+",LAT,LON,ELE,TIME,NAME,CMT,SYMBOL,MEDIA,PATH" +
                    "   FROM WPT WHERE GPX_ID =" + lID[i];
            wadiDB.execSQL(sql);
            // TRKPT and TRK rows get the same offset, so points stay linked to their TRK rows.
            sql = "INSERT INTO TRKPT (GPX_ID,TRK_ID,TRKSEQ_ID,LAT,LON,ELE,TIME)" +
                    " SELECT "+tGpxID+",TRK_ID+" + minTrkID + ",TRKSEQ_ID,LAT,LON,ELE,TIME" +
                    "   FROM TRKPT WHERE GPX_ID =" + lID[i];
            wadiDB.execSQL(sql);

            wadiDBHelper.checkTrk(lID[i]);
            sql = "INSERT INTO TRK (GPX_ID,TRK_ID,NAME)" +
                    " SELECT "+tGpxID+",TRK_ID+" + minTrkID + ",NAME" +
                    "   FROM TRK WHERE GPX_ID =" + lID[i];
            wadiDB.execSQL(sql);
            minTrkID +=tTrkID;
        }
        strHandleMessage ="重新計算里程中...";
        sendMessage(HANDLE_PROGRESSBAR_DESC);
        // Totals for the merged record are recomputed from the copied points.
        wadiDBHelper.reCalculateGPX(tGpxID);

        sendMessage(HANDLE_PROGRESSBAR_CLOSE);
        if (isJobContinue) {
            strHandleMessage = "軌跡合併 完畢!!";
            okSize = lstID.size();
        } else {
            strHandleMessage = "軌跡合併 中斷執行!!";
            okSize = i - 1;
        }
        strHandleMessage += String.format("\n\n共計合併 %d筆軌跡!!", okSize);
        sendMessage(HANDLE_SHOW_DIALOG_MESSAGE);    //跳出提示 Dialog Message
        // Refreshes the list so the merged record appears.
        sendMessage(HANDLE_REQUERY);
    }

    // ----------------------------------------------------------------------------------------------------
    // 利用 SRTM 高度資訊, 校正 GPX 的海拔高
    // ----------------------------------------------------------------------------------------------------
    public void adjustElevation(final int inGpxID) {
        // A negative id does nothing.
        if (inGpxID < 0) return;

        File f = new File(hillShadingPath);
        // The hgt folder must exist, be readable and hold at least one entry; otherwise the job
        // reports the folder and clears isJobContinue, which also ends a batch loop in
        // doSelectAction.
        if (!f.exists() || !f.isDirectory() || !f.canRead() || f.listFiles().length <= 0) {
            strHandleMessage = "在此目錄下找不到山坡陰影檔(.hgt):\n" + hillShadingPath;
            sendMessage(HANDLE_SHOW_DIALOG_MESSAGE);
            isJobContinue = false;
            return;
        }

        String sql = "SELECT * FROM WPT WHERE GPX_ID=" + inGpxID;
        recWPT = wadiDB.rawQuery(sql, null);
        sql = "SELECT * FROM TRKPT WHERE GPX_ID=" + inGpxID;
        recTRKPT = wadiDB.rawQuery(sql, null);
        // Progress maximum counts waypoints and track points together.
        maxSize = recWPT.getCount() + recTRKPT.getCount();
        okSize = 0;
        updateSize = 0;
        double lLat, lLon, lEle, nEle;
        final String gpxName = wadiDBHelper.getGpxName(inGpxID);
        curGpxName = gpxName;
        // Reset here, so cancelling one record in a batch does not stop later ones unless the
        // batch loop sees the flag first.
        isJobContinue = true;
        strBatchTitle = "高度校正";
        strBatchDesc = gpxName;

        if (!isMultiJob)
            sendMessage(HANDLE_PROGRESSBAR_START);

        //==== wpt 高度修正 ====================================================================
        if (recWPT.moveToFirst() && isJobContinue) {
            int recId;
            do {
                recId = recWPT.getInt(0);
                // Latitude, longitude and elevation are read through the helper's WPT field list
                // at indexes 1 to 3.
                lLat = recWPT.getDouble(recWPT.getColumnIndex(WadiDBHelper.fldRecWPT[1]));
                lLon = recWPT.getDouble(recWPT.getColumnIndex(WadiDBHelper.fldRecWPT[2]));
                lEle = recWPT.getDouble(recWPT.getColumnIndex(WadiDBHelper.fldRecWPT[3]));
                // hgtFile gets the folder, the position and the stored elevation; a row is
                // rewritten only when the returned value differs.
                nEle = hgtFile.getElevation(hillShadingPath, lLat, lLon, lEle);
                if (nEle != lEle) {
                    sql = "UPDATE WPT SET ELE=" + nEle + " WHERE _id=" + recId+";";
                    wadiDB.execSQL(sql);
                    updateSize++;
                }
                okSize++;
                strHandleMessage = curGpxName;
                if (!isMultiJob)
                    sendMessage(HANDLE_PROGRESSBAR_ING);
            } while (recWPT.moveToNext() && isJobContinue);
        }

        //==== trkpt 高度修正 ====================================================================
        if (recTRKPT.moveToFirst() && isJobContinue) {
            int recId;
            do {
                recId = recTRKPT.getInt(0);
                // Track points use indexes 3 to 5 of the helper's TRKPT field list for the same
                // three values.
                lLat = recTRKPT.getDouble(recTRKPT.getColumnIndex(WadiDBHelper.fldRecTRKPT[3]));
                lLon = recTRKPT.getDouble(recTRKPT.getColumnIndex(WadiDBHelper.fldRecTRKPT[4]));
                lEle = recTRKPT.getDouble(recTRKPT.getColumnIndex(WadiDBHelper.fldRecTRKPT[5]));
                nEle = hgtFile.getElevation(hillShadingPath, lLat, lLon, lEle);
                if (nEle != lEle) {
                    sql = "UPDATE TRKPT SET ELE=" + nEle + " WHERE _id=" + recId+";";
                    wadiDB.execSQL(sql);
                    updateSize++;
                }
                okSize++;
                strHandleMessage = curGpxName;
                if (!isMultiJob)
                    sendMessage(HANDLE_PROGRESSBAR_ING);
            } while (recTRKPT.moveToNext() && isJobContinue);
        }
        // Both cursors are closed whether or not the loops ran.
        recWPT.close();
        recTRKPT.close();
        // Only a single-record run shows its own summary; batch runs leave that to doSelectAction.
        if (!isMultiJob) {
            strBatchTitle = (isJobContinue) ? "高度校正完畢!!" : "中斷高度校正";
            strHandleMessage = String.format("總筆數: %,d\n已檢核: %,d\n已校正: %,d",
                    maxSize, okSize, updateSize);
            sendMessage(HANDLE_PROGRESSBAR_END);
        }
    }
    // ----------------------------------------------------------------------------------------------------


    private void requery() {
        // Reruns the query saved by initDB; changeCursor closes the previous cursor.
        rec = wadiDB.rawQuery(sqlQuery, null);
        adapter.changeCursor(rec);
    }

    public File getSaveFile(String oldFileName, int gpxId, String newFileName, String ext) {
        // A missing old name or an id below 1 gives a toast and null.
        if (oldFileName == null || oldFileName.length() < 1 || gpxId < 1) {
            showMessage("無錄製記錄可匯出!!");
            return null;
        }
        return tool.changeFilename(oldFileName, newFileName, ext);
    }

    public void readCookies() {
        SharedPreferences cookies = PreferenceManager.getDefaultSharedPreferences(this);
        searchText = cookies.getString(cookies_SearchText, "");
        curRecGPXid = cookies.getInt("CURRENT_RECORD_GPX_ID", -1);
        String aPath = cookies.getString("HILL_SHADING_PATH", defHillShadingPath);
        File f = new File(aPath);
        // The stored hill-shading folder is used only if it is a readable directory with at least
        // one entry; otherwise the default is used.
        if (f.exists() && f.isDirectory() && f.canRead() && f.listFiles().length > 0) {
            hillShadingPath = aPath;
        } else {
            hillShadingPath = defHillShadingPath;
        }

        refGPXfilePath = cookies.getString("REF_GPX_PATH", "");
        FILE_CHOOSER = tool.getCookieFileChooser();

        /* KMZ 匯出相關參數 ==============================================*/
        KmzPictureSize = cookies.getInt("KMZ_PICTURE_SIZE", 512);
        kmzPictureType = cookies.getString("KMZ_PICTURE_TYPE", "png");
        //======== for 里程標記
        mileStoneInterval =  cookies.getInt("MILE_STONE_INTERVAL", 0);
        // Example: MILE_STONE_INTERVAL 2 with no marker interval stored gives 2000 m; with neither
        // stored the result is 0.
        mileStonMarkerInterval = cookies.getInt("MILE_STONE_MARKER_INTERVAL", mileStoneInterval*1000);
    }


    /**
     * progress bar on 背景作業
     */
    private void startDailogProgressBar(String ptitle, String pdesc, int pMax){
        // Replaces any previous dialog reference; only one progress dialog is tracked at a time.
        dailogPb =  new DailogProgressBar(GPXdbActivity.this, ptitle, pdesc, pMax);
        dailogPb.show();
        Button boutton = dailogPb.getButton(AlertDialog.BUTTON_POSITIVE);
        if (boutton != null){
            boutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cancel button only clears the flag and closes the dialog; workers stop
                    // at their next isJobContinue check.
                    isJobContinue = false;
                    dailogPb.dismiss();
                }
            });
        }
    }

    private void closeProgressBar() {
        // Dismiss errors are ignored, and dailogPb is nulled in every case, so later progress
        // messages find no dialog.
        try {
            if (dailogPb != null && dailogPb.isShowing()) {
                dailogPb.dismiss();
            }
        } catch (Exception e){

        }finally {
            dailogPb = null;
        }
    }

    /**
     * 送出訊息給 handler
     */
    private void sendMessage(int iWhat) {
        // Only the code is sent: the Handler reads the shared fields when it runs, not when the
        // message was posted.
        Message msg = new Message();
        msg.what = iWhat;
        handler.sendMessage(msg);
    }

    /**
     * show message
     */
    public void showMessage(String text) {
        // Short toast.
        Toast.makeText(GPXdbActivity.this, text, Toast.LENGTH_SHORT).show();
    }

    public void showDialogMessage(String aTitle, String aMessage) {
        // Messages that arrive after the activity started finishing are logged instead of shown,
        // since a dialog can no longer be attached.
        if (isFinishing()){
            Log.e("showDialogMessage: ",aMessage);
            return;
        }
        new AlertDialog.Builder(GPXdbActivity.this)
                .setTitle(aTitle)
                .setMessage(aMessage)
                .setIcon(R.drawable.ic_wadi_green)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }
}
