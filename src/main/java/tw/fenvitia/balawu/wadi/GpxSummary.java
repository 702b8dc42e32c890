/*
 * Builds a plain-text or pipe-separated trip summary from GPX data that comes from a database
 * record, a parcelled GpxFile or a file picked by path. setGpxValue flattens each track's points
 * and the visible, time-bounded markers into lstWpt. genListSummary then sorts lstWpt by time
 * string and walks it, accumulating distance, elevation and duration in shared fields, and appends
 * rows through addSummaryData into txtResult, which it shows in txtSummary. Menu toggles save
 * display options to shared preferences and rebuild the text, and the export paths write txtResult
 * to txt or csv or capture the view as PNG. setGpxValue must run before genListSummary, because it
 * fills the list the summary reads.
 */
package tw.fenvitia.balawu.wadi;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.GpxFile;
import tw.fenvitia.balawu.toolbox.GpxMarker;
import tw.fenvitia.balawu.toolbox.GpxPoint;
import tw.fenvitia.balawu.toolbox.GpxTrack;
import tw.fenvitia.balawu.toolbox.MyConstant;

/**
 * Most state lives in fields shared by genListSummary, addSummaryData, calFilterEle and the menu
 * handlers, so running totals are meaningful only during or right after a summary run.
 */
public class GpxSummary extends AppCompatActivity {

    /**
     * External storage root plus a wadi subfolder, with a trailing separator.
     */
    private final String WADI_PATH = ROOT + File.separator + "wadi" + File.separator;
    String FILE_CHOOSER = "TREE";       // 選檔器型式
    String GPX_SUMMARY_TIME_UNIT = "分";   // 時間單位: 分或秒
    String GPX_SUMMARY_DIST_UNIT = "K";    // 里程單位: K(公里)或M(公尺)
    public GpxFile gpxFile;
    String gpxFrom = "FILE";

    String refGPXfilePath;              // 顯示中的行程檔案(SD)
    String tmpGPXfilePath;              // 可替用的行程檔案(SD)
    /**
     * -1 means no database record; exportFile and exportPngFile treat values below 1 as no record.
     */
    int curRecGPXid = -1;                  // 顯示行程ID(GPX_REC)
    /**
     * Loaded from the ACCUMULATE_MILES preference; getTotalDistance uses it to pick between the
     * running total and the current track's distance.
     */
    boolean isAccumulateMiles = true;   // 累積計算里程

    String txtGpxName;
    String txtResult;
    TextView txtTitle, txtSummary;
    String curDate;
    /**
     * totDistance sums every track in one run, trkDistance is reset at each track end, and
     * segDistance covers the stretch since the last printed row and feeds getSegSlope.
     */
    double totDistance, trkDistance, segDistance;
    /**
     * Elevation state for the current stretch: calFilterEle updates it point by point and
     * getSegSlope reads the up and down sums.
     */
    double segLastEle, segNewEle, segUpEle, segDownEle;
    /**
     * Set to the track count in setGpxValue; per-track subtotals are printed only when it is above
     * 1.
     */
    int countTrk = 0;
    boolean isWithWGS84 = false;
    boolean isWithWGS84DDMMSS = false;
    boolean isWithTWD97 = false;
    boolean isWithSlope = true;
    /**
     * Set by the share and export dialogs; it only takes effect the next time genListSummary
     * recomputes charCSV and charCol.
     */
    boolean IS_CSV_TYPE = false;
    String charCSV = "";                // CSV格式時的行首符號
    String charCol = " ";               // 欄位區隔符號
    /**
     * Column widths for distance and elevation, recomputed on every run and clamped to 3..8
     * characters.
     */
    int lenDistance = 6;
    int lenEle = 6;
    String strLine1;
    private final static String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    private final static String ROOT_OLD = ROOT;
    private final static String dashLine = "－－－－－－－－－－－－－－";

    /**
     * Each entry maps NAME to START, TRKPT, END or a marker label, POINT to the GpxPoint, and TIME
     * to its time string, which is the sort key.
     */
    List<Map<String, Object>> lstWpt;
    /**
     * Source of left padding; every pad taken from it is at most 8 characters, so the substring
     * stays in range.
     */
    static final String STRING_SPACE_20 = "                    ";
    static final String GPX_SUMMARY_TIME_UNIT_MINUTES = "分";
    static final String GPX_SUMMARY_TIME_UNIT_SECOND = "秒";
    static final String GPX_SUMMARY_DIST_UNIT_KM = "K";
    String MY_NAME = "";        // 登入暱稱
    /**
     * Holds ALL, NONE_MARKER, a comma list of symbols, an empty string, or whatever
     * tool.getMarkerShowType builds; setGpxValue passes it to tool.isMarkerShow.
     */
    String summaryMarkerShowType = "ALL";       // 摘要標記顯示方式
    boolean isShowSummaryMarker = true;           // 摘要是否顯示標記

    Menu curMenu;
    BalaTool tool = new BalaTool(this);

    //============================================================
    /**
     * UI Process
     */
    //============================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tool.setTranslucentMode(R.layout.activity_gpx_summary, R.id.toolbarGpxSummary, false);

        txtTitle = (TextView) findViewById(R.id.txtGpxName);
        txtSummary = (TextView) findViewById(R.id.txtSummary);

        gpxFile = new GpxFile(this);
        // 讀取Cookie
        readCookies();

        Intent mIntent = getIntent();
        gpxFrom = mIntent.getStringExtra("GPX_FROM");
        refGPXfilePath = mIntent.getStringExtra("REF_GPX_PATH");
        curRecGPXid = mIntent.getIntExtra("REC_GPX_ID", -1);
        // Replaces the GpxFile made above with the one passed in the intent, which may be null; a
        // null value sends the FILE case to a path import.
        gpxFile = mIntent.getParcelableExtra("GPXFILE");

        // 若沒有選定行程，則改用Cookies
        if (refGPXfilePath == null || refGPXfilePath.length() < 1) {
            // With no path in the intent, fall back to the REF_GPX_PATH preference, which is an
            // empty string if it was never saved.
            refGPXfilePath = tmpGPXfilePath;
        }
        countTrk = 0;

        // 匯入行程檔案
        switch (gpxFrom) {
            // The DB import runs importFromDB and then setGpxValue directly, while the file import
            // builds the summary from its completion listener.
            case "DB":      // 匯入 DB_Rec 記錄
                importGPXrec();
                break;
            case "FILE":    // 匯入 參考檔
                if (gpxFile != null) {
                    setGpxValue();
                } else {
                    // Asynchronous path: the summary appears when GpxFile calls endImport.
                    importGPXfile(refGPXfilePath);
                }
                break;
            default:        // 未提供行程檔案
                txtGpxName = "未指定行程";
                txtTitle.setText(txtGpxName);
                txtSummary.setText("請提供一份行程!!");
                break;
        }
        // Records use of this screen through the shared usage log with zero coordinates.
        tool.upload2UseLog(MY_NAME, "行程摘要", 0d, 0d, 0d, "");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_gpx_summary, menu);
        // Kept so setMenuItemTitle and changeButtonColor can find items; both dereference it, so
        // they work only after this method has run.
        curMenu = menu;

        changeButtonColor(R.id.showMarker);
        // 設定功能表標題
        setMenuItemTitle(R.id.showWSlope);
        setMenuItemTitle(R.id.showWTWD97);
        setMenuItemTitle(R.id.showWGS84);
        setMenuItemTitle(R.id.showWGS84DDMMSS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each display toggle flips its flag, saves it under its own preference key, relabels the
        // menu item and rebuilds the summary from the existing lstWpt.
        int id = item.getItemId();

        switch (id) {
            case R.id.importGPXfile:        // 匯入行程檔
                chooseGPXfile();
                break;
            case R.id.changeDistUnit:       // 切換里程單位
                changeDistanceUnit();
                break;
            case R.id.changeTimeUnit:      // 切換時間精度
                changeTimeUnit();
                break;
            case R.id.showWTWD97:           // 顯示內嵌TWD97座標
                isWithTWD97 = !isWithTWD97;
                saveCookies("GPX_SUMMARY_WITH_TWD97", isWithTWD97);
                setMenuItemTitle(id);
                genListSummary();
                break;
            case R.id.showWGS84:           // 顯示內嵌WGS84/度 經緯座標
                isWithWGS84 = !isWithWGS84;
                saveCookies("GPX_SUMMARY_WITH_LATLONG", isWithWGS84);
                setMenuItemTitle(id);
                genListSummary();
                break;
            case R.id.showWGS84DDMMSS:      // 顯示內嵌WGS84/度分秒 經緯座標
                isWithWGS84DDMMSS = !isWithWGS84DDMMSS;
                tool.saveCookies("GPX_SUMMARY_WITH_LATLONG_DDMMSS", isWithWGS84DDMMSS);
                genListSummary();
                setMenuItemTitle(id);
                break;
            case R.id.showWSlope:           // 顯示內嵌坡度
                isWithSlope = !isWithSlope;
                saveCookies("GPX_SUMMARY_WITH_SLOPE", isWithSlope);
                setMenuItemTitle(id);
                genListSummary();
                break;
            case R.id.showMarker:           // 選擇標記顯示/隱藏
                chooseShowMarker(id);
                break;
            case R.id.shareSummary:         // 分享行程摘要
                selectShareType();
                break;
            case R.id.exportCSV:            // 匯出行程摘要
                doExportFile();
                break;
            case android.R.id.home:         // 返回上個活動
                finish();
                break;
            default:
                break;
        }

        // Handled items still fall through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The marker icon reflects isShowSummaryMarker: red when markers are shown, the add icon when
     * they are hidden.
     */
    public void changeButtonColor(int itemId) {
        switch (itemId) {
            case R.id.showMarker:
                MenuItem item = curMenu.findItem(R.id.showMarker);
                if (isShowSummaryMarker) {
                    item.setIcon(R.drawable.ic_marker_red);
                } else {
                    item.setIcon(R.drawable.ic_add_marker);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are handled; code 270 matches the request started in
        // chooseGPXfile.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 270:      // 取得Gpx路徑檔名
                    String sGpxPathName = data.getStringExtra("SELECT_FILE");
                    if (sGpxPathName != null) {
                        importGPXfile(sGpxPathName);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    //============================================================
    /**
     *  Import gpx
     */
    //============================================================

    /**
     * 以檔案方式匯入行程選單
     */
    public void chooseGPXfile() {
        // The chooser style comes from preferences, and browsing starts at the currently shown
        // path.
        Intent mIntent = tool.getIntentFileChooser(this, FILE_CHOOSER);

        // 設定參數
        mIntent.putExtra("FILE_FILTER", "*.gpx");
        mIntent.putExtra("START_PATH", refGPXfilePath);
        startActivityForResult(mIntent, 270);
    }

    /**
     * 以DB方式匯入行程
     */
    public void importGPXrec() {
        // Imports synchronously from the record id given in the intent, then builds the list and
        // summary.
        gpxFile = new GpxFile(this);
        gpxFile.importFromDB(curRecGPXid);
        setGpxValue();
    }

    /**
     * 以檔案方式匯入行程
     */
    public void importGPXfile(String gpxFile) {
        // The parameter shadows the field, hence this.gpxFile below; updating refGPXfilePath makes
        // the chooser and the export check use the new path.
        refGPXfilePath = gpxFile;
        this.gpxFile = new GpxFile(this);
        // The listener is set before the import starts, so completion always reaches setGpxValue.
        this.gpxFile.setmListener(
                new GpxFile.OnEndImport() {
                    @Override
                    public void endImport() {
                        setGpxValue();
                    }
                });
        this.gpxFile.importFromFilePath(gpxFile, true);
    }


    /**
     * 將行程內容轉換成摘要文字
     */
    private void setGpxValue() {
        // Guards against a null file, which the FILE branch can pass on, so no list is built.
        if (gpxFile == null) {
            return;
        }
        txtGpxName = gpxFile.gpxName;
        txtTitle.setText(txtGpxName);

        // Rebuilt on every call, so changing the marker filter and calling this again applies the
        // new filter.
        lstWpt = new ArrayList<Map<String, Object>>();

        if (gpxFile.lstTrack != null) {
            // 收集行程起點終點
            countTrk = gpxFile.lstTrack.size();
            for (int i = 0; i < countTrk; i++) {
                GpxTrack track = gpxFile.lstTrack.get(i);
                // Empty tracks are skipped. For 5 points, index 0 is START, 1..3 are TRKPT and 4
                // is END; a one-point track adds that same point as both START and END.
                if (track != null && track.lstPoint != null && track.lstPoint.size() >= 1) {
                    GpxPoint point = track.getPoint(0);         // 起點存路徑名
                    // The start point carries the track name in path, and genListSummary prints it
                    // as the track heading; this modifies the track's own point object.
                    point.path = track.name;
                    addListWayPoint("START", point);
                    for (int j = 1; j < track.lstPoint.size() - 1; j++) {
                        addListWayPoint("TRKPT", track.getPoint(j));
                    }
                    point = track.getPoint(track.lstPoint.size() - 1);
                    addListWayPoint("END", point);
                }
            }
        }
        // The file's time bounds are turned into UTC strings so marker times can be checked by
        // string comparison.
        String minDate = tool.Date2UTC(gpxFile.gpxMinDate);
        String maxDate = tool.Date2UTC(gpxFile.gpxMaxDate);

        // 收集行程標記
        if (gpxFile.lstMarker != null) {
            for (int i = 0; i < gpxFile.lstMarker.size(); i++) {
                GpxMarker marker = gpxFile.lstMarker.get(i);
                // Markers with the track start and end symbols are left out, because the track
                // endpoints were already added above.
                switch (marker.symbol) {
                    case "軌跡終點":
                    case "軌跡起點":    // 摘要計算過濾[軌跡起點][軌跡終點]
                        break;
                    default:
                        if (!tool.isEmptyString(marker.time)) {
                            // Markers are compared on their first 19 characters at most, using
                            // lexical string order, so the bounds check holds only when both sides
                            // share the same fixed-width layout.
                            String wpt_date = (marker.time.length() < 19) ?
                                    marker.time : marker.time.substring(0, 19);
                            if (wpt_date.compareTo(minDate) >= 0 && wpt_date.compareTo(maxDate) <= 0 &&
                                    tool.isMarkerShow(summaryMarkerShowType, marker.symbol)) {
                                // 摘要內路標名字
                                String wpt_name = marker.name;
                                // Unnamed markers get a generic label; a milestone named 5 becomes
                                // 《5公里》.
                                if (tool.isEmptyString(wpt_name)) wpt_name = "標記";
                                if (marker.symbol.equals("里程碑"))
                                    wpt_name = "《" + wpt_name + "公里》";
                                // A GpxMarker is passed where a GpxPoint is expected;
                                // genListSummary later uses instanceof GpxMarker to tell markers
                                // from track points.
                                addListWayPoint(wpt_name, marker);
                            }
                        }
                        break;
                }
            }
        }
        genListSummary();
    }

    /**
     * Entries without a time are dropped, so every list entry has a sortable TIME; an untimed
     * track endpoint therefore gets no START or END row.
     */
    public void addListWayPoint(String wpt_name, GpxPoint point) {
        if (tool.isEmptyString(point.time))
            return;

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("NAME", wpt_name);
        map.put("POINT", point);
        map.put("TIME", point.time);
        lstWpt.add(map);                                                         // 加入清單
    }

    //============================================================
    /**
     *  Generating gpx summary string
     */
    //============================================================

    /**
     * 依照 行程資料 及 行程設定 來產生 行程摘要
     */
    public void genListSummary() {
        // 檢查有無資料可輸出
        if (lstWpt == null || lstWpt.size() < 1) {
            // Nothing to summarise, for example when every point lacked a time or no file has
            // loaded yet.
            showMessage("沒有軌跡資料可輸出");
            return;
        }
        showMessage("整理行程中...");

        // 設定輸出格式
        charCSV = (IS_CSV_TYPE) ? "|" : "";  // CSV格式時用 "|" 做為行首
        // CSV mode starts each line and separates columns with a pipe; text mode uses no prefix
        // and a space.
        charCol = (IS_CSV_TYPE) ? "|" : " "; // CSV格式時用 "|" 做為欄位區隔

        // 設定對齊欄寬度
        if (GPX_SUMMARY_DIST_UNIT.equals(GPX_SUMMARY_DIST_UNIT_KM)) {
            // Width comes from the file's total distance: 12345 m gives 12.3 (4 chars) in km mode,
            // or 12,345 (6 chars) in metre mode.
            lenDistance = String.format("%.1f", gpxFile.gpxDistance / 1000.0).length();
        } else {
            lenDistance = String.format("%,.0f", gpxFile.gpxDistance).length();
        }
        lenDistance = Math.min(Math.max(lenDistance, 3), 8);
        // Elevation width comes from the highest elevation, for example 3952 gives 4, then it is
        // clamped like the distance width.
        lenEle = String.format("%.0f", gpxFile.gpxMaxEle).length();
        lenEle = Math.min(Math.max(lenEle, 3), 8);

        // 排序
        Collections.sort(lstWpt, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                // Lexical order of time strings; Collections.sort is stable, so entries with equal
                // times keep the order setGpxValue added them in.
                return a.get("TIME").toString().compareTo(b.get("TIME").toString());
            }
        });
        // An empty curDate forces the first row to print a date and column header.
        curDate = "";
        txtResult = "";

        Map map;
        String wpt_name, wpt_time = "";
        double last_lat, last_lon, last_ele;
        double wpt_lat, wpt_lon, wpt_ele;
        GpxPoint point;

        // 取得第一個行程點,準備執行第一段程式
        point = (GpxPoint) lstWpt.get(0).get("POINT");
        // Seeds the previous position from the earliest entry; each START row overwrites it
        // anyway.
        last_lat = point.lat;
        last_lon = point.lon;
        last_ele = point.ele;
        int countWpt = lstWpt.size();

        // 計算海拔濾波值
        int countTrkPt = 0;
        // Counts track points, meaning non-marker entries across all tracks, to size the elevation
        // filter from tool.calEleFilter.
        for (Map<String, Object> m : lstWpt) {
            if (!(m.get("POINT") instanceof GpxMarker)) countTrkPt++;
        }
        double eleFilter = tool.calEleFilter(countTrkPt);

        totDistance = 0d;
        // Per-track elevation range and time span, reset at each START.
        double trkMaxEle = 0d, trkMinEle = 0d;
        String trkMinTime = "", trkMaxTime = "";
        long sumDuration = 0;
        int pointCounts = 0;
        // Position of the current point within its track; calFilterEle passes it, with
        // pointCounts, to the low-pass filter.
        int pointNo = 0;    // gpx每段第幾個行程點
        int indexTrk = 0;

        // 逐一處理每個行程點
        for (int j = 0; j < countWpt; j++) {
            // Main pass: START opens a track, TRKPT and END add distance and elevation, and any
            // other name is a marker row.
            map = lstWpt.get(j);
            wpt_name = map.get("NAME").toString();
            point = (GpxPoint) map.get("POINT");
            wpt_lat = point.lat;
            wpt_lon = point.lon;
            wpt_ele = point.ele;
            wpt_time = point.time;

            // 比對行程時間
            if (tool.isEmptyString(wpt_time)) {
                wpt_time = "";
            } else {
                // Markers also widen the time span here, so a marker time outside the track points
                // can lengthen the track's duration.
                if (tool.isEmptyString(trkMinTime) || wpt_time.compareTo(trkMinTime) < 0) {
                    trkMinTime = wpt_time;
                }
                if (tool.isEmptyString(trkMaxTime) || wpt_time.compareTo(trkMaxTime) > 0) {
                    trkMaxTime = wpt_time;
                }
            }

            // 根據行程點種類做不同處理
            switch (wpt_name) {
                // indexTrk advances only at END, so the track used here is chosen by order of
                // appearance in the sorted list, not from the point itself.
                case "START":      // 軌跡起點
                    // 新行程開始,顯示行程名稱及起點
                    if (gpxFile.lstTrack.size() > indexTrk) {
                        GpxTrack track = gpxFile.lstTrack.get(indexTrk);
                        // 顯示行程名稱
                        if (tool.isNotEmptyString(point.path)) {
                            // Heading is the track name, or the file name for the first track when
                            // the track has no name.
                            txtResult += String.format("%s%s\n", charCSV, point.path);
                        } else if (indexTrk < 1) {
                            txtResult += String.format("%s%s\n", charCSV, txtGpxName);
                        }
                        // Clearing curDate makes every track open with its own date and column
                        // header.
                        curDate = "";
                        // The start row shows the distance carried over so far and a slope of 0.
                        addSummaryData("●起點●", wpt_lat, wpt_lon, wpt_ele, wpt_time,
                                getTotalDistance(), 0d);
                        // 清算總結  initial value
                        pointNo = 1;
                        // Full size of the track's point list; it can be larger than the track's
                        // entries in lstWpt when untimed points were dropped.
                        pointCounts = track.lstPoint.size();
                        // Resets the filter and stretch state so elevation and distance from a
                        // previous track do not leak in.
                        segNewEle = wpt_ele;
                        segLastEle = wpt_ele;
                        segUpEle = 0;
                        segDownEle = 0;
                        segDistance = 0;
                        trkMaxEle = wpt_ele;
                        trkMinEle = wpt_ele;
                        if (tool.isNotEmptyString(wpt_time)) {
                            trkMinTime = wpt_time;
                            trkMaxTime = wpt_time;
                        }
                        last_lat = wpt_lat;
                        last_lon = wpt_lon;
                    }
                    break;
                case "TRKPT":      // 軌跡點
                    // 處理里程及海拔數據
                    pointNo++;
                    // Min and max use the raw elevation, before filtering; the filtered value
                    // drives the up/down sums and the printed elevation.
                    trkMinEle = Math.min(trkMinEle, wpt_ele);
                    trkMaxEle = Math.max(trkMaxEle, wpt_ele);
                    wpt_ele = calFilterEle(wpt_ele, pointNo, pointCounts, eleFilter);
                    // Distance is measured from the previous track point only; markers never move
                    // last_lat or last_lon, so a marker does not split the distance between two
                    // track points.
                    double diffDistance = tool.calDistance(wpt_lat, wpt_lon, last_lat, last_lon);
                    segDistance += diffDistance;
                    trkDistance += diffDistance;
                    totDistance += diffDistance;
                    last_lat = wpt_lat;
                    last_lon = wpt_lon;
                    break;
                case "END":        // 軌跡終點
                    // Closes the track: it adds the last step, prints the end row, and when there
                    // are several tracks prints a subtotal block.
                    pointNo++;
                    // 處理里程及海拔數據
                    trkMinEle = Math.min(trkMinEle, wpt_ele);
                    trkMaxEle = Math.max(trkMaxEle, wpt_ele);
                    wpt_ele = calFilterEle(wpt_ele, pointNo, pointCounts, eleFilter);
                    diffDistance = tool.calDistance(wpt_lat, wpt_lon, last_lat, last_lon);
                    segDistance += diffDistance;
                    trkDistance += diffDistance;
                    totDistance += diffDistance;
                    // 取得時間跨度
                    long diffDuration = tool.calTimeRange(trkMinTime, trkMaxTime);
                    sumDuration += diffDuration;
                    // 顯示點資料
                    addSummaryData("●終點●", wpt_lat, wpt_lon, wpt_ele, wpt_time,
                            getTotalDistance(), getSegSlope());
                    // 顯示小結
                    if (countTrk > 1) {
                        txtResult += charCSV + dashLine + "\n";
                        txtResult += String.format("%s●里程：%.2f公里\n", charCSV, trkDistance / 1000);
                        // Milliseconds become seconds for the clock string and minutes for the
                        // count: 5400000 ms gives 5400 s and 90 minutes.
                        String timeString = tool.second2HHMMSS(diffDuration / 1000);
                        txtResult += String.format("%s●時間：%s(%d分鐘)\n", charCSV,
                                timeString, diffDuration / 60000);
                        double diffEle = trkMaxEle - trkMinEle;
                        txtResult += String.format("%s●落差：%.0f公尺(%.0f~%.0f)\n", charCSV,
                                diffEle, trkMinEle, trkMaxEle);
                        if (trkDistance > 0) {
                            // 顯示時速
                            if (diffDuration > 0) {
                                // km per hour: 10000 m over 7200000 ms gives 10 / 2 = 5.00.
                                txtResult += String.format("%s●時速：%.2f公里/時\n", charCSV,
                                        trkDistance / 1000 / (diffDuration / 3600000f));
                            }
                            // 顯示升降
                            if (gpxFile.lstTrack.size() > indexTrk) {
                                GpxTrack track = gpxFile.lstTrack.get(indexTrk);
                                // The slope numerator is the larger of the range and the stored
                                // up+down: range 300 with up 450 and down 420 gives 870, which
                                // over 8700 m prints 10.0%.
                                diffEle = Math.max(diffEle, track.upEle + track.downEle);
                                txtResult += String.format("%s●升降：↑%.0f公尺 ↓%.0f公尺\n",
                                        charCSV, track.upEle, track.downEle);
                            }
                            // 顯示坡度
                            txtResult += String.format("%s●坡度：%.1f%s\n", charCSV,
                                    diffEle / trkDistance * 100, "%");
                        }
                        txtResult += charCSV + dashLine + "\n\n";
                    }
                    // 結束本段行程
                    trkDistance = 0;
                    segDistance = 0;
                    trkMinTime = "";
                    trkMaxTime = "";
                    indexTrk++;
                    break;
                default:
                    // 一般路標類
                    double wpt_distance = getTotalDistance();
                    double wpt_slope = getSegSlope();
                    addSummaryData(wpt_name, wpt_lat, wpt_lon, wpt_ele, wpt_time,
                            wpt_distance, wpt_slope);
                    // 重新計算區段坡度
                    segNewEle = wpt_ele;
                    segLastEle = wpt_ele;
                    segUpEle = 0;
                    segDownEle = 0;
                    segDistance = 0;
                    break;
            }
        }
        // 顯示總結
        txtResult += charCSV + "========== 總 計 ==========\n";
        txtResult += String.format("%s●里　程：%.2f公里\n", charCSV, (totDistance) / 1000);
        String timeString = tool.second2HHMMSS(sumDuration / 1000);
        txtResult += String.format("%s●時　間：%s (%d分鐘)\n", charCSV,
                timeString, sumDuration / 60000);
        // Total range and climb come from the file-wide values in gpxFile, not from the per-track
        // tracking above.
        trkMinEle = gpxFile.gpxMinEle;
        trkMaxEle = gpxFile.gpxMaxEle;
        txtResult += String.format("%s●落　差：%.0f公尺(%.0f~%.0f)\n", charCSV,
                trkMaxEle - trkMinEle, trkMinEle, trkMaxEle);
        txtResult += String.format("%s●總升降：↑%.0f公尺 ↓%.0f公尺\n", charCSV,
                gpxFile.gpxUpEle, gpxFile.gpxDownEle);

        if (totDistance > 0) {
            // 顯示時速
            if (sumDuration > 0) {
                txtResult += String.format("%s●總時速：%.2f公里/時\n", charCSV,
                        (totDistance / 1000) / (sumDuration / 3600000f));
            }
            // 顯示坡度
            trkMaxEle = Math.max(trkMaxEle - trkMinEle, gpxFile.gpxUpEle + gpxFile.gpxDownEle);
            txtResult += String.format("%s●坡度比：%.1f%s\n", charCSV,
                    trkMaxEle / totDistance * 100, "%");
        }

        // 顯示最後狀況
        txtSummary.setText(txtResult);
    }

    /**
     * Appends one row to txtResult and, when the local date changes, a date line and a column
     * header; rows with a null time are skipped.
     */
    public void addSummaryData(String row_name, double lat, double lon, double ele,
                               String wpt_time, double total_distance, double segSlope) {
        if (wpt_time == null) return;
        String wpt_date;

        // 格式化日期時間
        wpt_time = tool.UTC2Local(wpt_time);
        if (wpt_time.length() >= 19) {
            wpt_date = wpt_time.substring(0, 10);
            wpt_time = wpt_time.substring(11, GPX_SUMMARY_TIME_UNIT.equals(GPX_SUMMARY_TIME_UNIT_MINUTES) ? 16 : 19);
            // A new date header is printed only when the date differs from the previous row's.
            if (!wpt_date.equals(curDate)) {
                txtResult += String.format("%s●日期：%s\n", charCSV, wpt_date);
                // 標題
                strLine1 = charCol + (GPX_SUMMARY_TIME_UNIT.equals(GPX_SUMMARY_TIME_UNIT_MINUTES) ? "時間 " : "  時間  ");
                if (IS_CSV_TYPE) {
                    strLine1 += "|里程 |海拔";
                } else {
                    if (lenDistance > 3) {
                        strLine1 += STRING_SPACE_20.substring(0, lenDistance - 3);
                    }
                    strLine1 += " 里程";
                    if (lenEle > 3) {
                        strLine1 += STRING_SPACE_20.substring(0, lenEle - 3);
                    }
                    strLine1 += " 海拔";
                }
                if (isWithSlope) {
                    strLine1 += charCol + "坡度%";
                }
                if (isWithWGS84) {
                    strLine1 += charCol + "     座標(WGS84)     ";
                }
                if (isWithWGS84DDMMSS) {
                    strLine1 += charCol + "    座標(WGS84)度分秒      ";
                }

                if (isWithTWD97) {
                    strLine1 += charCol + "  座標(TWD97)　";
                }
                strLine1 += charCol + " 名稱\n";
                txtResult += strLine1;
            }
            curDate = wpt_date;
        } else {
            // Short or unparsed times get a fixed placeholder, and curDate is left unchanged.
            wpt_time = "　:　";
        }

        // 里程
        String d = "";
        // km mode prints one decimal; metre mode prints whole metres with grouping separators.
        if (GPX_SUMMARY_DIST_UNIT.equals(GPX_SUMMARY_DIST_UNIT_KM)) {
            d = String.format("%.1f", total_distance / 1000);
        } else {
            d = String.format("%,.0f", total_distance);
        }
        // Left-padded to lenDistance; values longer than the clamped width are not cut and widen
        // the row.
        if (d.length() < lenDistance) {
            d = STRING_SPACE_20.substring(0, lenDistance - d.length()) + d;
        }
        // 海拔
        String e = String.format("%.0f", ele);
        if (e.length() < lenEle) {
            e = STRING_SPACE_20.substring(0, lenEle - e.length()) + e;
        }
        // 時間, 里程, 海拔
        if (IS_CSV_TYPE) {
            txtResult += String.format("|%s|%s|%s", wpt_time, d, e);
        } else {
            // Text rows append the unit letter after the distance, for example 08:15 followed by
            // 3.2K and 1250.
            txtResult += String.format("%s %s%s %s", wpt_time, d, GPX_SUMMARY_DIST_UNIT, e);
        }
        if (isWithSlope) {
            // Slope is padded to 5 chars, so 2.5% becomes a leading space plus 2.5%.
            d = String.format("%.1f%s", segSlope, "%");
            if (d.length() < 5) {
                d = STRING_SPACE_20.substring(0, 5 - d.length()) + d;
            }
            txtResult += charCol + d;
        }

        // 經緯度座標(度)
        if (isWithWGS84) {
            txtResult += charCol + String.format("%.6f,%.6f", lat, lon);
        }
        // 經緯度座標(度分秒)
        if (isWithWGS84DDMMSS) {
            txtResult += charCol + tool.dd2ddmmss(lat, lon);
        }
        // TWD97座標
        if (isWithTWD97) {
            // The conversion stores its result in tool.twd97X and tool.twd97Y, so they are read
            // right after the call.
            tool.calWGS2TWD97(lat, lon);
            txtResult += charCol + String.format("%.0f,%.0f", tool.twd97X, tool.twd97Y);
        }
        // 路徑樁名
        txtResult += charCol + String.format("%s\n", row_name);
    }

    /**
     * 計算行程點濾波值
     *
     * @param ele        原始海拔值
     * @param pointNo    第幾個行程點
     * @param pointCount 總共幾個行程點
     * @param eleFilter  海拔濾波值
     * @return 濾波值
     */
    public double calFilterEle(Double ele, double pointNo, double pointCount, double eleFilter) {
        // 海拔為0時不濾波
        if (ele == 0) return ele;

        // 計算低通濾波值
        ele = tool.eleLowPassFilter(ele, segNewEle, pointNo, pointCount, eleFilter);
        // The filtered value becomes the previous state for the next call; a zero elevation
        // returns earlier without touching this state or the sums.
        segNewEle = ele;
        // 統計累計變化
        if (ele < segLastEle) {
            // Accumulates the change between filtered values: a previous 100 and a new 95 add 5 to
            // the descent.
            segDownEle = segDownEle + (segLastEle - ele);
        } else {
            segUpEle = segUpEle + (ele - segLastEle);
        }
        segLastEle = ele;
        return ele;
    }

    /**
     * Returns the running total across tracks, or the current track's distance when accumulation
     * is off.
     */
    public double getTotalDistance() {
        // 累積計算里程
        if (isAccumulateMiles) return totDistance;
        // 僅顯示當段里程
        else return trkDistance;
    }

    /**
     * Sum of ascent and descent over the stretch distance, in percent: 30 up and 10 down over 800
     * m gives 5.0; a zero distance returns 0 without dividing.
     */
    public double getSegSlope() {
        if (segDistance == 0) return 0;
        else return (segUpEle + segDownEle) / segDistance * 100;
    }

    //============================================================
    /**
     * UI Responses
     */
    //============================================================

    /**
     * 切換里程單位
     */
    public void changeDistanceUnit() {
        // Toggles between K and M, saves the choice and rebuilds so widths and values follow the
        // new unit.
        if (GPX_SUMMARY_DIST_UNIT.equals(GPX_SUMMARY_DIST_UNIT_KM)) {
            GPX_SUMMARY_DIST_UNIT = "M";
        } else {
            GPX_SUMMARY_DIST_UNIT = GPX_SUMMARY_DIST_UNIT_KM;
        }
        tool.saveCookies(("GPX_SUMMARY_DIST_UNIT"), (GPX_SUMMARY_DIST_UNIT));
        showMessage("里程單位切換為：" + GPX_SUMMARY_DIST_UNIT);
        genListSummary();
    }

    /**
     * 切換時間精度
     */
    public void changeTimeUnit() {
        // Toggles between minute and second precision, which changes the time substring and header
        // width in addSummaryData.
        if (GPX_SUMMARY_TIME_UNIT.equals(GPX_SUMMARY_TIME_UNIT_MINUTES)) {
            GPX_SUMMARY_TIME_UNIT = GPX_SUMMARY_TIME_UNIT_SECOND;
        } else {
            GPX_SUMMARY_TIME_UNIT = GPX_SUMMARY_TIME_UNIT_MINUTES;
        }
        tool.saveCookies(("GPX_SUMMARY_TIME_UNIT"), (GPX_SUMMARY_TIME_UNIT));
        showMessage("時間精度切換為：" + GPX_SUMMARY_TIME_UNIT);
        genListSummary();
    }

    /**
     * 分享行程摘要(選擇txt,csv型式)
     */
    public void selectShareType() {
        // Option 0 shares the text as it is now; options 1 and 2 set the format and export first.
        // The flag stays set, so later rebuilds in the view use that format too.
        final String strTitle = "分享行程摘要：" + txtGpxName;
        final String[] FILE_EXT = {"文字訊息", "txt檔", "csv檔"};

        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_alert)
                .setTitle(Html.fromHtml(String.format(MyConstant.FORMATTER_DIALOG_TITLE, strTitle)))
                .setItems(FILE_EXT, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {

                        switch (item) {
                            case 0:
                                tool.callShareMessage(txtResult, strTitle);
                                break;
                            case 1:
                                IS_CSV_TYPE = false;
                                String sPathName = exportFile();
                                // exportFile returns an empty string on failure, and that is what
                                // gets passed on for sharing.
                                tool.callShareFile(sPathName);
                                break;
                            case 2:
                                IS_CSV_TYPE = true;
                                sPathName = exportFile();
                                tool.callShareFile(sPathName);
                                break;
                            default:
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * 匯出行程摘要(class)  選擇存檔型式檔案
     */
    public void doExportFile() {
        // txt and csv set the format and export; png captures the view as it is currently shown,
        // since no rebuild happens before the capture.
        final String[] FILE_EXT = {"txt檔", "csv檔", "png檔"};
        new AlertDialog.Builder(this)
                .setTitle(Html.fromHtml(String.format(MyConstant.FORMATTER_DIALOG_TITLE, "行程摘要檔格式")))
                .setItems(FILE_EXT, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                IS_CSV_TYPE = false;
                                exportFile();
                                break;
                            case 1:
                                IS_CSV_TYPE = true;
                                exportFile();
                                break;
                            case 2:
                                IS_CSV_TYPE = false;
                                exportPngFile();
                                break;
                            default:
                                break;
                        }
                    }
                }).setNeutralButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                showMessage("已取消輸出!!");
            }
        }).show();
    }

    /**
     * 匯出行程摘要(function)
     */
    public String exportFile() {
        // 檢查有無資料可輸出
        if (refGPXfilePath.length() < 1 && curRecGPXid < 1) {
            // Refuses export when neither a file path nor a record id is known.
            showMessage("無記錄可匯出!!");
            return "";
        }
        // 檢查有無資料可輸出
        if (txtResult == null) {
            showMessage("無記錄可匯出!!");
            return "";
        }

        // The target file is derived from the trip name with the chosen extension; a null from
        // tool.changeFilename aborts with an empty path.
        String newExt = (IS_CSV_TYPE) ? "csv" : "txt";
        File tmpFile = tool.changeFilename(txtGpxName, newExt, newExt);
        if (tmpFile == null) return "";
        // 依目前格式重新產生摘要
        genListSummary();
        String tmpPathName = tmpFile.getAbsolutePath();
        try {
            // Written in Big5 encoding; any write failure shows a message and returns an empty
            // path.
            BufferedWriter mBufferedWriter = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(tmpFile), "Big5"));
            mBufferedWriter.write(txtResult);
            mBufferedWriter.close();
        } catch (FileNotFoundException e) {
            showMessage("找不到此檔案\n\n" + tmpPathName);

            e.printStackTrace();
            return "";
        } catch (IOException e) {
            showMessage("匯出檔案失敗!!");
            e.printStackTrace();
            return "";
        }

        // Passes the new file's path to tool.scanFile.
        tool.scanFile(tmpPathName);
        // 若在 SAF_ROOT 則搬回 ROOT
        if (!ROOT.equals(ROOT_OLD) && tmpPathName.startsWith(ROOT) &&
                tool.moveFromSAF2ROOT(tmpPathName)) {
            tmpPathName = tmpPathName.replaceFirst(ROOT, ROOT_OLD + File.separator + "wadi");
        }

        // The returned path is the one shown to the user and passed on for sharing.
        showMessage("匯出行程摘要到:\n" + tmpPathName);
        return tmpPathName;
    }

    /**
     * 匯出行程摘要(PNG)
     */
    public void exportPngFile() {
        // 檢查有無資料可輸出
        if (refGPXfilePath.length() < 1 && curRecGPXid < 1) {
            showMessage("無記錄可匯出!!");
            return;
        }
        // 檢查有無資料可輸出
        if (txtResult == null) {
            showMessage("無記錄可匯出!!");
            return;
        }

        // 取得影像資料
        txtSummary.invalidate();
        // Captures the summary view at its current width and height.
        Bitmap bitmap = tool.loadBitmapFromView(txtSummary, txtSummary.getWidth(), txtSummary.getHeight());

        // 儲存影像檔案(無副檔名)
        String fileName = ((tool.isEmptyString(txtGpxName)) ? tool.getSystemStringDate() : txtGpxName)
                + ".行程摘要";
        // The file base is the trip name, or a system date string when the name is empty, with a
        // .行程摘要 suffix.
        String extName = "png";
        File file = tool.saveBitmap2Picture(bitmap, fileName, extName, 100);
        if (file == null) {
            showMessage("存檔失敗! " + fileName);
            return;
        }

        // 開啟圖片檢視
        String pathName = file.getAbsolutePath();
        showMessage("存檔完成:" + pathName);
        // Opens the saved image in a picture viewer.
        tool.callPictureViewer(pathName);
    }

    /**
     * menu狀態處理
     */
    public void setMenuItemTitle(int itemId) {
        // Each title names the action a tap will take: 顯示 while the column is hidden, 隱藏 while it
        // is shown.
        MenuItem item = null;
        String statusTitle = "隱藏";
        String menuTitle = "";
        switch (itemId) {
            case R.id.showWTWD97:
                item = curMenu.findItem(R.id.showWTWD97);
                if (!isWithTWD97) {
                    statusTitle = "顯示";
                }
                menuTitle = statusTitle + "  TWD97";
                item.setTitle(menuTitle);
                break;
            case R.id.showWGS84:
                item = curMenu.findItem(R.id.showWGS84);
                if (!isWithWGS84) {
                    statusTitle = "顯示";
                }
                menuTitle = statusTitle + "  WGS84(度)";
                item.setTitle(menuTitle);
                break;
            case R.id.showWGS84DDMMSS:
                item = curMenu.findItem(R.id.showWGS84DDMMSS);
                if (!isWithWGS84DDMMSS) {
                    statusTitle = "顯示";
                }
                menuTitle = statusTitle + "  WGS84(度分秒)";
                item.setTitle(menuTitle);
                break;
            case R.id.showWSlope:
                item = curMenu.findItem(R.id.showWSlope);
                if (!isWithSlope) {
                    statusTitle = "顯示";
                }
                menuTitle = statusTitle + "  坡度比";
                item.setTitle(menuTitle);
                break;
            default:
                break;
        }
    }

    /**
     * 多選式選單 選擇顯示或隱藏摘要標記
     */
    public void chooseShowMarker(int itemId) {
        // Rows 0 and 1 are presets that apply, rebuild and close at once; other rows only update
        // the filter and preferences until a button is pressed.
        String[] listMarkerName = tool.getListMarkerName();
        final boolean[] itemCheck = tool.getListMarkerChecked(summaryMarkerShowType);

        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_marker_red)
                .setTitle(Html.fromHtml(String.format(MyConstant.FORMATTER_DIALOG_TITLE, "顯示/隱藏 標記")))
                .setMultiChoiceItems(listMarkerName,
                        itemCheck, new DialogInterface.OnMultiChoiceClickListener() {
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                switch (which) {
                                    case 0:
                                        isShowSummaryMarker = true;
                                        summaryMarkerShowType = "NONE_MARKER";
                                        refreshSummary(itemId);
                                        dialog.dismiss();
                                        break;
                                    case 1:
                                        isShowSummaryMarker = true;
                                        summaryMarkerShowType = "PEAK,SURVEYPOINT,REST,CAMPGROUND,";
                                        refreshSummary(itemId);
                                        dialog.dismiss();
                                        break;
                                    default:
                                        // The filter string and the on/off flag are rebuilt from
                                        // the whole checked array.
                                        summaryMarkerShowType = tool.getMarkerShowType(itemCheck);
                                        isShowSummaryMarker = tool.getMarkerShowCount(itemCheck);
                                        saveCookiesMarkerShowType();
                                        break;
                                }
                            }
                        })
                .setPositiveButton("顯示全部", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        isShowSummaryMarker = true;
                        summaryMarkerShowType = "ALL";
                        // Show all resets the filter to ALL and rebuilds with every marker type.
                        refreshSummary(itemId);
                    }
                })
                .setNeutralButton("隱藏全部", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        isShowSummaryMarker = false;
                        summaryMarkerShowType = "";
                        refreshSummary(itemId);
                    }
                })
                .setNegativeButton("更新", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Rebuilds with the choices ticked so far.
                        refreshSummary(itemId);
                        dialog.dismiss();
                    }
                }).show();
    }


    /**
     * 更新摘要顯示標記選項
     */
    public void refreshSummary(int itemId) {
        // Saves the marker options, updates the icon, then refilters the markers through
        // setGpxValue, which ends with its own genListSummary call before the extra one below.
        saveCookiesMarkerShowType();
        changeButtonColor(itemId);
        setGpxValue();
        genListSummary();
    }

    /**
     * 將摘要顯示標記選項存入Cookies
     */
    public void saveCookiesMarkerShowType() {
        // Both marker options are saved so readCookies restores them next time.
        tool.saveCookies("GPX_SUMMARY_SHOW_MARKER", isShowSummaryMarker);
        tool.saveCookies("GPX_SUMMARY_MARKER_SHOW_TYPE", summaryMarkerShowType);
    }

    //============================================================
    /**
     * Access Cookies
     */
    //============================================================

    /**
     * 讀取 PreferenceManager 資料
     */
    public void readCookies() {
        // Loads the saved display options, each with its default when missing; the marker flag
        // defaults to false here, not to its field default of true.
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        tmpGPXfilePath = myPrefs.getString("REF_GPX_PATH", "");
        isAccumulateMiles = myPrefs.getBoolean("ACCUMULATE_MILES", true);
        FILE_CHOOSER = tool.getCookieFileChooser();
        isWithWGS84 = myPrefs.getBoolean("GPX_SUMMARY_WITH_LATLONG", false);
        isWithWGS84DDMMSS = myPrefs.getBoolean("GPX_SUMMARY_WITH_LATLONG_DDMMSS", false);
        isWithTWD97 = myPrefs.getBoolean("GPX_SUMMARY_WITH_TWD97", false);
        isWithSlope = myPrefs.getBoolean("GPX_SUMMARY_WITH_SLOPE", true);
        GPX_SUMMARY_TIME_UNIT = myPrefs.getString("GPX_SUMMARY_TIME_UNIT", GPX_SUMMARY_TIME_UNIT_MINUTES);
        GPX_SUMMARY_DIST_UNIT = myPrefs.getString("GPX_SUMMARY_DIST_UNIT", GPX_SUMMARY_DIST_UNIT_KM);
        summaryMarkerShowType = myPrefs.getString("GPX_SUMMARY_MARKER_SHOW_TYPE", "ALL");
        isShowSummaryMarker = myPrefs.getBoolean("GPX_SUMMARY_SHOW_MARKER", false);
        MY_NAME = myPrefs.getString("I_AM_HERE_MY_NAME", "");
    }

    /**
     * Null key or value is ignored; commit writes synchronously before returning.
     */
    public void saveCookies(String strItem, Boolean value) {
        if (strItem == null || value == null) return;

        final SharedPreferences.Editor myPref =
                PreferenceManager.getDefaultSharedPreferences(this).edit();
        myPref.putBoolean(strItem, value);
        myPref.commit();
    }

    //============================================================
    /**
     * Show Message
     */
    //============================================================

    public void showMessage(String message) {
        // All messages go through the toolbox helper.
        tool.showMessage(message);
    }

}
