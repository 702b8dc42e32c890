/*
 * An activity that searches an offline point-of-interest SQLite database around a map center
 * supplied by the calling screen, lists the matches nearest first, and lets the user act on one of
 * them. onCreate opens both databases, loads saved settings, reads the LAT/LON/ELE extras and
 * computes the search rectangle. A submitted query goes through submitSearch, initDB and
 * showResult, which parse each row's key=value text with getDataField into maps held in lstPOI.
 * Tapping an entry goes through getPoiData, which copies a map into the shared sel* fields that
 * selectAction, showDetailInfo and selectOK then read. Search settings persist in the default
 * SharedPreferences between visits.
 */
package tw.fenvitia.balawu.wadi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mapsforge.core.model.LatLong;
import org.sqlite.database.sqlite.SQLiteDatabase;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.DialogEditText;
import tw.fenvitia.balawu.toolbox.HgtFile;
import tw.fenvitia.balawu.toolbox.MarkerDialog;
import tw.fenvitia.balawu.toolbox.SeekBarChooser;

public class PoiSearch extends AppCompatActivity {

    private static final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Folder under external storage root, e.g. "/storage/emulated/0" gives
     * "/storage/emulated/0/wadi/" with a trailing separator so file names can be appended
     * directly.
     */
    static final String WADI_PATH = ROOT+ File.separator+"wadi"+ File.separator;

    /**
     * The two range-mode values are compared with equals() in changeRange, showSearchRange and
     * setBtnRangeIcon, and are stored as text under POI_SERACH_RANGE_TYPE, so changing either
     * string makes previously saved preferences fall into the other branch.
     */
    static final String  POI_SERACH_RANGE_TYPE_ALL = "全部";                // 全部資料
    static final String  POI_SERACH_RANGE_TYPE_REC = "矩形";

    SQLiteDatabase poiDB;
    POIdbHelper poiDBHelper;

    android.database.sqlite.SQLiteDatabase wadiDB;
    WadiDBHelper wadiDBHelper;

    /**
     * Holds the last SQL text built by the helper; initDB receives it as its argument rather than
     * reading this field.
     */
    String strSearch  = "";                 // 組合: SELECT + WHERE
    /**
     * Set by selectAction just before selectOK, which sends it back as the ACTION extra so the
     * caller can tell a destination choice from a recenter request.
     */
    String doWhat     = "";                 // SELECTOK|SET_CENTER|DETAIL|WIKI_ENG|WIKI_CHN

    String  mapFilePath = "";
    String  dbName = "";
    String  poiSearchText = "";
    String  poiSearchCategory = "";

    BalaTool tool = new BalaTool(this);

    private List<Map<String,Object>> lstPOI;
    Cursor rec;

    /**
     * Filled from the launching Intent; each defaults to 0.0 when the extra is absent, and
     * showDetailInfo treats a zero elevation as unknown.
     */
    double hereLat, hereLon, hereEle;               // 地圖中心點
    TextView txtInfo;
    SearchView txtSearch;
    ListView   lv;

    /**
     * This initial value is replaced by readCookies in onCreate, whose default is the all-records
     * mode, so a first run without saved settings starts in that mode.
     */
    String POI_SERACH_RANGE_TYPE = POI_SERACH_RANGE_TYPE_REC;   // 預設矩型
    int poiSearchRange         = 5;             // 預設範圍5公里
    int poiMaxCounts           = 500;           // 最多顯示500筆POI

    String  MY_NAME = "";

    /**
     * The sel* fields are shared scratch state: showResult overwrites them for every row it
     * parses, so after a search they hold the last row's values until getPoiData reloads the
     * chosen entry.
     */
    int    selId;                               // 目前選定的POI
    String selName;
    String selAltName;
    String selRef;
    double selLat;
    double selLon;
    double selEle;
    String selStrEle;
    String selDistance;
    String selWikiEng;
    String selWikiChn;

    /**
     * Used both as the separator tested with indexOf and as the split pattern; '=' has no regex
     * meaning, so String.valueOf is enough.
     */
    public static final char KEY_VALUE_SEPARATOR = '=';         // 分隔 與 結束

    /**
     * Menu labels whose array index is the `which` value switched on in selectAction, so
     * reordering them changes which action each label runs.
     */
    private static final String ACTION[] = {
            "設為終點位置", "標示此點", "詳細資訊",  "Wikidata", "維基百科","OpenWeather","日出日落","舉牌" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 設定畫面
        tool.setNormalMode(R.layout.activity_poi_search, R.id.toolbarPoiSearch, false);

        // 建立或開啟資料庫
        wadiDBHelper = WadiDBHelper.getInstance(this, null, 3);
        // Obtained once here and kept for the activity's life; savePoi2DBList writes through the
        // helper rather than this handle.
        wadiDB = wadiDBHelper.getWritableDatabase();

        poiDBHelper = new POIdbHelper(this);
        dbName = poiDBHelper.dbPoiName;
        // Both failure branches show a long toast with the database name before requesting finish.
        if (poiDBHelper.isPoiFileExist){

            if (poiDBHelper.initPOIdb()){
                poiDB = POIdbHelper.dbPOI;
            }else{
                tool.showMessage("開啟POI檔失敗!!\n"+ dbName, Toast.LENGTH_LONG);
                finish();
            }
        }else{
            tool.showMessage("找不到這份POI檔\n"+ dbName, Toast.LENGTH_LONG);
            finish();
        }

        // 讀入參數，有些必須調整
        readCookies();

        txtInfo = (TextView)findViewById(R.id.txtInfo);                  // 地圖中心位置
        txtSearch = (SearchView)findViewById(R.id.txtSearch);
        // The false argument fills the box without submitting, so no query runs when the screen
        // opens.
        txtSearch.setQuery(poiSearchText, false);
        lv = (ListView)findViewById(R.id.lvPoi);
        setSearchViewListener();

        lstPOI = new ArrayList<>();

        // 從呼叫程序取得地圖中心點
        Intent intent = getIntent();
        hereLat = intent.getDoubleExtra("LAT", 0.0);
        hereLon = intent.getDoubleExtra("LON", 0.0);
        hereEle = intent.getDoubleExtra("ELE", 0.0);

        // 計算矩形範圍
        poiDBHelper.calSearchRange(hereLat,hereLon);

        // 顯示範圍資訊
        showSearchRange();

        // User Log
        tool.upload2UseLog(MY_NAME, "POI", 0.0, 0.0, 0.0, "");
    }

    @Override
    protected void onDestroy() {
        // The result cursor is closed here because initDB keeps it open for as long as the list is
        // shown.
        if (rec != null) rec.close();
        poiDBHelper.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_poisearch, menu);


        // 根據目前模式，設定範圍選單圖示
        MenuItem btnRange = menu.findItem(R.id.btnRange);
        // The icon reflects the range mode loaded by readCookies in onCreate, which runs before
        // the menu is created.
        setBtnRangeIcon(btnRange);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch falls through to the superclass call, so its return value is what the
        // framework receives even for handled items.
        switch (item.getItemId()) {
            case R.id.SetSearchRange:
                chooseSeeker("POI_SEARCH_RANGE");
                break;

            case R.id.SetMaxCount:
                chooseSeeker("POI_MAX_COUNTS");
                break;

            case R.id.btnDBlist:
                save2DBList();
                break;

            case R.id.btnRange:
                changeRange(item);
                break;

            case R.id.btnSearch:
                submitSearch();
                break;

            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Sets up the search box so the typed text is always mirrored into poiSearchText, which the
     * toolbar search button and saveCookies read without querying the view.
     */
    public void setSearchViewListener() {

        txtSearch.setIconifiedByDefault(false);             // 不需按放大鏡, 馬上輸入
        txtSearch.setFocusable(false);                      // 初始時,不給Focus
        txtSearch.setBackgroundColor(0x22008577);      // 半透明


        txtSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {

                // A null from the framework becomes an empty string so later length checks never
                // see null.
                poiSearchText = newText!=null?newText:"";
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                submitSearch();

                return true;
            }
        });
    }

    /**
     * Opens a slider dialog for one integer setting, saves the chosen value to preferences and
     * reloads the activity's fields; an unknown id shows a message and opens nothing.
     */
    public void chooseSeeker(String SelectID){
        // 選擇範圍
        if (SelectID == null) return;


        final SeekBarChooser dialog = new SeekBarChooser(this);       // 這必須為final,否則按鈕OnClick時無法被認定
        switch (SelectID){
            case "POI_SEARCH_RANGE":
                dialog.setBase(SelectID, poiSearchRange);
                break;

            case "POI_MAX_COUNTS":
                dialog.setBase(SelectID, poiMaxCounts);
                break;

            default:
                tool.showMessage("無此選擇："+ SelectID);
                return;
        }

        dialog.init();
        dialog.show();




        // The positive button is looked up only after init() and show(); if none is returned, no
        // listener is attached and the choice is never saved.
        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (okButton!=null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String POI_OPTION_ID = dialog.getName();
                    switch (dialog.DATA_TYPE){
                        case "INTEGER":
                            tool.saveCookies(POI_OPTION_ID, dialog.getValue());

                            // 有異動範圍,要重新計算
                            if (POI_OPTION_ID.equals("POI_SEARCH_RANGE")) {
                                poiDBHelper.calSearchRange(hereLat, hereLon);
                                showSearchRange();
                            }
                            break;

                        case "FLOAT":
                            tool.saveCookies(POI_OPTION_ID, dialog.getFloatvalue());
                            break;
                    }
                    // Reloads every setting so poiSearchRange and poiMaxCounts match what was just
                    // written, e.g. choosing 10 makes poiSearchRange 10.
                    readCookies();
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Asks for a category name and hands it to savePoi2DBList; an empty entry closes the dialog
     * without saving anything.
     */
    public void  save2DBList(){

        // 沒有查詢列表或無資料時
        if (lstPOI == null || lstPOI.size() < 1) {
            tool.showDialogMessage("無資料可儲存", "目前沒有找到任何興趣點可儲存!!");
            return;
        }

        // 取得搜尋文字或指定為興趣點
        String strInitText = "興趣點";
        // The prompt is prefilled with the current search text when there is any, otherwise with
        // the default label, so repeated saves of one search share a category.
        if ( poiSearchText != null && poiSearchText.length() >= 1 ) strInitText = poiSearchText;

        // 儲存資料庫名稱
        final DialogEditText dialogEdit = new DialogEditText(this, "請輸入 座標庫類別", "", strInitText);

        new AlertDialog.Builder(this)
                .setView(dialogEdit)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String strEditText = dialogEdit.getInputText();
                        if (strEditText.length() >0 ) savePoi2DBList(strEditText);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * Copies every listed result into the coordinate database as a MARKER under the given
     * category, in the list's distance order.
     */
    public void savePoi2DBList(String category) {

        // 沒有查詢列表或無資料時
        if (lstPOI == null || lstPOI.size() < 1) {
            tool.showDialogMessage("無資料可儲存", "目前沒有找到任何興趣點可儲存!!");
            return;
        }


        int x = 0;

        for (int i=0; i < lstPOI.size(); i++){

            // Reloads each entry into the sel* fields because MarkerInsert reads them; as a result
            // the fields hold the last entry when the loop ends.
            getPoiData(i);

            wadiDBHelper.MarkerInsert(selName, selLat, selLon, selEle, category, selRef, "MARKER");
            x++;
        }

        // The count equals the list size, since each iteration inserts exactly one row.
        tool.showDialogMessage("儲存完畢", String.format("共計儲存 %d 筆資料到座標資料庫", x));
    }

    /**
     * Toggles between the rectangle and all-records modes, updates the info text and icon, and
     * persists the mode so the next visit reuses it.
     */
    public void changeRange(MenuItem item){
        // 矩形／全部

        if (POI_SERACH_RANGE_TYPE.equals(POI_SERACH_RANGE_TYPE_ALL)){
            POI_SERACH_RANGE_TYPE = POI_SERACH_RANGE_TYPE_REC;
        }else{
            POI_SERACH_RANGE_TYPE = POI_SERACH_RANGE_TYPE_ALL;
        }

        showSearchRange();

        // 在顯示按鍵時,即顯示
        setBtnRangeIcon(item);

        saveCookies();
    }

    /**
     * Chooses the info text: the rectangle's corners only when the helper has a center and
     * rectangle mode is on, otherwise the whole-database notice with the map center.
     */
    public void showSearchRange(){

        // 全部資料模式
        String strRange = String.format("搜尋整個資料庫\n地圖中心:%.6f,%.6f", hereLat, hereLon);

        // 矩形搜尋
        if(poiDBHelper.isHaveCenterPos && POI_SERACH_RANGE_TYPE.equals(POI_SERACH_RANGE_TYPE_REC)){

            // Corners print north-east first (maxLat, maxLon) and south-west second (minLat,
            // minLon), each to six decimals.
            strRange = String.format("自:%.6f,%.6f\n至:%.6f,%.6f", poiDBHelper.maxLat, poiDBHelper.maxLon,  poiDBHelper.minLat, poiDBHelper.minLon);
        }

        txtInfo.setText(strRange);
    }

    public void setBtnRangeIcon(MenuItem btnMenuItem){

        // 設定按鍵圖示
        if (POI_SERACH_RANGE_TYPE.equals(POI_SERACH_RANGE_TYPE_ALL) ){
            btnMenuItem.setIcon(R.drawable.ic_record_start);
        }else{
            btnMenuItem.setIcon(R.drawable.ic_marker_start);
        }
    }

    /**
     * Runs a query only for non-empty text; blank input does nothing at all, not even clear the
     * list.
     */
    public void submitSearch(){

        if (tool.isNotEmptyString(poiSearchText)) {

            // 隱藏鍵盤
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if ( imm != null) imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);

            // 移去Focus->隱藏選單Items
            txtSearch.clearFocus();

            // user已輸入(或修改)查詢資訊, 儲存起來,下次用
            saveCookies();

            // 建立SQL、固定SELECT, WHERE條件
            strSearch = poiDBHelper.calQueryString("");
            initDB(strSearch);
        }

    }

    /**
     * Runs the query, reports the row count, rebuilds lstPOI through showResult and binds it to
     * the list with fresh click handlers on every search.
     */
    public void initDB(String strQuery){

        // Any earlier cursor is closed first, since rec is replaced on each search and otherwise
        // the old one stays open.
        if (rec != null) rec.close();
        rec = poiDB.rawQuery(strQuery, null);
        int cnt = rec.getCount();
        // A count that reaches poiMaxCounts is treated as possibly cut off, e.g. 500 rows with the
        // default 500 limit shows the "too many" dialog even though the rows are still listed.
        if ( cnt >= poiMaxCounts){

            String strMessage =
                    String.format("目前查得 %d 個興趣點\n\n實際筆數可能更多," +
                            "可縮小查詢範圍或放大查詢筆數後, 再重新查詢\n", rec.getCount());

            tool.showDialogMessage("資料太多", strMessage);
        }else {
            if (cnt < 1) {
                tool.showDialogMessage("找不到!!", "找不到符合條件的興趣點");
            } else {
                String strMessage = String.format("共計找到 %d 個興趣點", rec.getCount());
                tool.showMessage(strMessage);
            }
        }


        // The list may end up shorter than the reported count because showResult skips rows with
        // empty data text.
        showResult();


        // The adapter wraps lstPOI itself, so list positions equal lstPOI indexes and getPoiData
        // can use the click position directly.
        SimpleAdapter adapter
                = new SimpleAdapter(
                this,
                lstPOI,
                R.layout.listview_poi,
                new String[]{"NAME", "LAT", "LON", "ELE", "ALT_NAME", "REF", "DISTANCE"},   // 允許欄位
                new int[]{R.id.poiName, R.id.poiLat, R.id.poiLon, R.id.poiEle, R.id.poiAltName, R.id.poiRef, R.id.poiDistance} // 顯示欄位
        );
        lv.setAdapter(adapter);

        // 長按時,
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                selectAction(position);
                return true;
            }
        });

        // 短按一下,
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // A short tap only loads the entry and shows its details; long press opens the
                // full action menu.
                getPoiData(position);

                // 顯示詳細資訊
                showDetailInfo(selId);
            }
        });


        // 設定自訂顯示方式
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                // Every bound view is a TextView; only latitude and longitude get custom text, and
                // returning false lets the adapter set the other fields itself.
                TextView v = (TextView)view;
                switch (view.getId()){
                    case R.id.poiLat:
                        String strLat = data.toString();
                        double dLat = tool.string2Double(strLat);       // 強制轉型->double
                        // The map stores a Double, so for example 23.5 is shown as "23.500000"
                        // instead of its default string form.
                        v.setText(String.format("%.6f", dLat));             // 強固: 至少有一位整數部分, 固定寬度小數點第6位
                        return true;
                    case R.id.poiLon:
                        String strLon = data.toString();
                        double dLon = tool.string2Double(strLon);       // 強制轉型->double
                        v.setText(String.format("%.6f", dLon));             // 強固: 至少有一位整數部分, 固定寬度小數點第6位
                        return true;

                }
                return false;
            }
        });

        txtSearch.setVisibility(View.VISIBLE);
    }

    /**
     * Copies one list entry into the sel* fields that the actions read; it expects every key put
     * by showResult, since toString on a missing key would throw.
     */
    public void getPoiData(int position){
        // 取出該點資料

        Map map = lstPOI.get(position);
        // ID was stored as an Integer, so its string form parses back to the same value.
        selId = Integer.parseInt(map.get("ID").toString());

        selName = map.get("NAME").toString();
        if ( tool.isEmptyString(selName) && map.get("NAME:EN") != null) selName = (String)map.get("NAME:EN");
        selAltName =map.get("ALT_NAME").toString();
        selRef = map.get("REF").toString();
        selLat = tool.string2Double(map.get("LAT").toString());
        selLon = tool.string2Double(map.get("LON").toString());
        // ELE was stored as a double, so the text looks like "3952.0" rather than the raw tag
        // text.
        selStrEle = map.get("ELE").toString();
        selEle = tool.string2Double(selStrEle);
        selDistance = map.get("DISTANCE").toString();

        selWikiEng = map.get("WIKI_ENG").toString();
        selWikiChn = map.get("WIKI_CHN").toString();

    }

    /**
     * Loads the pressed entry before opening the menu so every action works on that entry and not
     * on the last row parsed by showResult.
     */
    public void selectAction(int position){

        // 取出該點資料
        getPoiData(position);

        // 選定動作
        new AlertDialog.Builder(this)
                .setItems(ACTION, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String uri;
                        switch (which){

                            case 0: // SelectOK()
                                doWhat = "SELECTOK";
                                // The destination is stored through the tool before returning,
                                // while the recenter choice below only returns the position.
                                tool.saveEndPosition(selName, selLat, selLon);
                                selectOK();
                                break;

                            case 1: // SET_CENTER
                                doWhat = "SET_CENTER";
                                selectOK();
                                break;

                            case 2:
                                doWhat = "DETAIL";
                                showDetailInfo(selId);
                                break;

                            case 3:
                                doWhat = "WIKI_ENG";
                                // The wikidata tag value, e.g. an item id, is appended as-is; an
                                // empty value opens the site's base wiki path.
                                uri = "https://www.wikidata.org/wiki/" + selWikiEng;
                                tool.callWebBrowser(uri);
                                break;

                            case 4:
                                doWhat = "WIKI_CHN";
                                uri = "https://zh.wikipedia.org/wiki/" + selWikiChn;
                                tool.callWebBrowser(uri);
                                break;

                            case 5: // OpenWeather
                                tool.callOpenWeather(selLat, selLon);
                                break;

                            case 6: // 日出日落
                                tool.callSunriseSunset(selLat, selLon);
                                break;


                            case 7: // 舉牌

                                HgtFile hgt = new HgtFile(PoiSearch.this);
                                double  ele = selEle;                           // 資料庫中海拔
                                // A zero elevation is read as missing data, so the height is
                                // looked up from the hillshading elevation files at the entry's
                                // coordinates, with selEle passed as the fallback.
                                if ( selEle == 0 ){

                                    String pathHillshading = tool.getHillShadingPath();
                                    ele = hgt.getElevation(pathHillshading, selLat, selLon, selEle);
                                }
                                tool.callPoster("POI", selName, ele, "");       // 無填寫備註設定
                                break;

                        }
                    }
                }).show();

    }

    /**
     * Turns each cursor row (id, data text, lat, lon) into a map for the list, then orders the
     * list by distance from the map center.
     */
    public void showResult(){

        lstPOI.clear();

        Map<String, Object> map;

        if (rec.moveToFirst()) {

            do {
                // poi.id, poi.data, lat, lon
                selId     = rec.getInt(0);

                String strData = rec.getString(1);

                selLat = rec.getDouble(2);
                selLon = rec.getDouble(3);

                double calDistance = 0;
                if ( poiDBHelper.isHaveCenterPos) {

                    // The result is divided by 1000 and labelled km, so it is in meters: 2345
                    // becomes "2.3 km", and exactly 0 leaves the text empty.
                    calDistance = tool.calDistance(hereLat, hereLon, selLat, selLon);

                    selDistance = "";
                    if (calDistance != 0) {
                        selDistance= String.format("%.1f km", calDistance/1000);
                    }
                }else{
                    selDistance = "";
                }

                // Rows whose data text is null or empty add no entry, so the list can be shorter
                // than the cursor.
                if ( strData != null && strData.length() > 0) {

                    getDataField(strData);

                    // 無海拔資料時設為0
                    if (selStrEle == null || selStrEle.length() < 1) {selStrEle = "0";selEle = 0;}

                    map = new HashMap<>();
                    map.put("ID", selId);
                    map.put("NAME", selName);
                    map.put("LAT", selLat);
                    map.put("LON", selLon);
                    map.put("ELE", selEle);
                    map.put("ALT_NAME", selAltName);
                    map.put("REF", selRef);
                    map.put("DISTANCE", selDistance);
                    // The distance is right-aligned in 12 characters so text order matches numeric
                    // order: 950 m gives "         950" and 12000 gives "       12000", and a
                    // space sorts before any digit.
                    map.put("ORDER", String.format("%12d", (int)calDistance));
                    map.put("WIKI_ENG", selWikiEng);
                    map.put("WIKI_CHN", selWikiChn);

                    lstPOI.add(map);
                }
            }while (rec.moveToNext());

            // With no center every key is zero-padded the same, and Collections.sort is stable, so
            // the database order is kept.
            if ( lstPOI != null && lstPOI.size() > 1) {

                   // 依距離排序
                Collections.sort(lstPOI, new Comparator<Map<String, Object>>() {

                    @Override
                    public int compare(Map<String, Object> o1, Map<String, Object> o2) {

                        return o1.get("ORDER").toString().compareTo(o2.get("ORDER").toString());
                    }
                });
            }

        }
    }

    /**
     * Parses one row's data text into the sel* fields after resetting them, so a tag missing from
     * this row never keeps the previous row's value.
     */
    public void getDataField(String strData){

        // 解析POI資料

        selName    = "";
        selAltName = "";
        selRef = "";
        selStrEle  = "";
        selEle     = 0;

        selWikiEng = "";
        selWikiChn = "";

        // 拆解為一個個自訂屬性名稱=值,...
        String[] aryFields = strData.split("\r");

        // 逐個屬性檢查
        String strEng = "";

        for (String oneField: aryFields
        ) {
            if (oneField.indexOf(KEY_VALUE_SEPARATOR) > -1 ){
                String [] keyValue = oneField.split(String.valueOf(KEY_VALUE_SEPARATOR));
                // Only fields that split into exactly two parts are used; "a=b=c" gives three
                // parts and is skipped, and "key=" drops its empty trailing part and is skipped
                // too.
                if (keyValue.length == 2){
                    switch(keyValue[0]){
                        case "name":
                            selName= keyValue[1];
                            break;

                        case "alt_name":
                            selAltName = keyValue[1];
                            break;

                        case "ref":
                            selRef = keyValue[1];
                            break;

                        case "wikidata":
                            selWikiEng = keyValue[1];
                            break;

                        case "wikipedia":
                            // Removes the language prefix so "zh:Title" becomes "Title" for the
                            // wiki link built in selectAction.
                            selWikiChn = keyValue[1].replace("zh:","");
                            break;

                        case "ele":
                            // The trimmed text is kept even when not numeric, while selEle stays 0
                            // unless isNumeric accepts it.
                            selStrEle = keyValue[1].trim();

                            // 僅接受數值海拔
                            selEle = 0;
                            if (!tool.isEmptyString(selStrEle)) {
                                if (tool.isNumeric(selStrEle)) selEle = tool.string2Double(selStrEle);
                            }
                            break;

                        case "name:en":
                            // Kept aside rather than written to selName, so an English name is
                            // used only when no name tag was found.
                            strEng = keyValue[1];
                            break;
                    }
                }
            }
        }
        // 若"name" 無資料時, "name:en" 來替代
        if ( tool.isEmptyString(selName)) selName = strEng;
    }

    /**
     * Returns the chosen entry to the caller and closes the screen; a position of exactly 0,0 is
     * refused with a message and the screen stays open.
     */
    public void selectOK(){

        // 顯式回應Intent
        Intent intent = new Intent();

        if (selLat == 0 && selLon == 0){
            tool.showMessage("緯度/經度不可均為0");
            return;
        }

        intent.putExtra("ACTION", doWhat == null ? "NULL" : doWhat);
        intent.putExtra("SELECT_NAME", selName);
        intent.putExtra("SELECT_LAT",  selLat);
        intent.putExtra("SELECT_LON",  selLon);
        intent.putExtra("SELECT_ELE",  selEle);

        setResult(RESULT_OK, intent);
        finish();

    }

    /**
     * Re-reads the full data text for one id and opens a marker dialog with the distance and
     * height difference from the map center.
     */
    public void showDetailInfo(int id){
        // poi.id, poi.data
        String strSql = "SELECT poi_data.id, poi_data.data " +
                " FROM poi_data " +
                " WHERE id=" + id;

        Cursor cur = poiDB.rawQuery(strSql, null);
        String strData   = "";
        String strOsmUri = "";
        double flagMarkerElevation = 0.0;


        if (cur.moveToFirst()) {

            strData = cur.getString(1);

            // Carriage returns are turned into newlines so the text shown in the dialog has one
            // tag per line, and the split then uses newline.
            strData = strData.replace("\r","\n");
            String[] aryFields = strData.split("\n");
            for (String oneField: aryFields
            ) {
                if (oneField.indexOf(KEY_VALUE_SEPARATOR) > -1 ){
                    String [] keyValue = oneField.split(String.valueOf(KEY_VALUE_SEPARATOR));
                    if (keyValue.length == 2){
                        switch(keyValue[0]){

                            case "ele":
                                flagMarkerElevation = tool.isNumeric(keyValue[1]) ? tool.string2Double(keyValue[1]) : 0.0;
                                break;

                            case "osm_id":
                                // The helper converts the osm_id value into a link, prefixes n, w
                                // and r being node, way and relation.
                                strOsmUri = tool.getOSMuri(keyValue[1]);      // 處理osm連結。n*->node, w*->way,r*->relation
                                break;
                        }
                    }
                }
            }

        }
        cur.close();

        // 由兩個座標點判斷有無資料紀錄
        double diff2Here = -1;
        if (tool.isLatLon(hereLat, hereLon) && tool.isLatLon(selLat, selLon)) {
            diff2Here = tool.calDistance(hereLat, hereLon, selLat, selLon);
        }

        // 與目前位置海拔差異,
        double diff2HereElevation = 0;
        // The height difference is computed only when both heights are non-zero, e.g. marker 3952
        // and center 1200 give 2752; otherwise it stays 0.
        if ( hereEle != 0 && flagMarkerElevation != 0)
            diff2HereElevation = flagMarkerElevation - hereEle;


        new MarkerDialog(tool).show(selName, new LatLong(selLat, selLon), flagMarkerElevation, strData, null, diff2Here, diff2HereElevation,strOsmUri);

    }



    /**
     * Stores the search text, category, range mode, range and count limit; readCookies reads the
     * same keys back.
     */
    public  void saveCookies(){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor editor = settings.edit();

        editor.putString("POI_SEARCH_TEXT", poiSearchText);                    // 搜尋的關鍵字
        editor.putString("POI_SEARCH_CATEGORY", poiSearchCategory);            // 最後查詢的POI類別

        editor.putString("POI_SERACH_RANGE_TYPE",POI_SERACH_RANGE_TYPE);
        editor.putInt("POI_SEARCH_RANGE", poiSearchRange);                     // 查詢範圍預設為5km

        editor.putInt("POI_MAX_COUNTS", poiMaxCounts);                         // 搜尋範圍內,最大查詢筆數預設500

        // commit() writes synchronously before returning, so settings are stored before the query
        // is built in submitSearch.
        editor.commit();                                    // <-重要!!沒這行存檔是不會成功的。
    }

    //-- 重新讀取參數紀錄資訊
    public  void readCookies(){
        // 重新啟動時，讀取記錄檔
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        // 讀入建議檔名稱
        mapFilePath = settings.getString("MAP_PATH", "");                           // 對應現在使用圖檔

        poiSearchText     = settings.getString("POI_SEARCH_TEXT",  "");               // 搜尋的關鍵字
        // The category and map path are loaded but are not used elsewhere in this activity.
        poiSearchCategory = settings.getString("POI_SEARCH_CATEGORY", "PHONE");
        // 預設查詢範圍
        POI_SERACH_RANGE_TYPE   = settings.getString("POI_SERACH_RANGE_TYPE",POI_SERACH_RANGE_TYPE_ALL);
        poiSearchRange          = settings.getInt("POI_SEARCH_RANGE",   5);           // 鄰近5公里
        poiMaxCounts            = settings.getInt("POI_MAX_COUNTS",     500);             // 限制查詢筆數為500
         // Used only as the user name passed to the usage log in onCreate.
         MY_NAME = settings.getString("I_AM_HERE_MY_NAME", "");
    }
}
