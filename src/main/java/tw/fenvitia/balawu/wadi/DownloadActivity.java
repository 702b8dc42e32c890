/*
 * Lets the user pick offline map, theme or elevation files from fixed mirror lists, region
 * pickers, typed or saved URLs, or an incoming intent URI, then downloads and optionally unzips
 * them into a chosen storage folder. Every entry point fills the same shared fields (urlDownload,
 * saveFilename, unzipPath, downloadMessage, cookies_type, isNeedUnzip) and calls downloadAndUnzip.
 * That method asks for confirmation and starts networkTask on a new thread. The worker streams the
 * file over HTTPS or HTTP, unzips it when needed, deletes the archive and records the resulting
 * paths in the default SharedPreferences. Progress and errors reach the UI thread only as integer
 * codes posted through sendMsg to handler, which reads the shared fields and owns the progress
 * dialog; its cancel button clears isContinue, which the download loop polls.
 */
package tw.fenvitia.balawu.wadi;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.DialogEditText;
import tw.fenvitia.balawu.toolbox.MyConstant;
import tw.fenvitia.balawu.toolbox.NoSSLv3SocketFactory;
import tw.fenvitia.balawu.toolbox.SafUtils;
import tw.fenvitia.balawu.toolbox.UnZipUtils;

/**
 * The activity keeps all download state in instance fields rather than passing it as arguments. A
 * new request overwrites whatever the previous entry point set, and the worker thread reads those
 * same fields while it runs.
 */
public class DownloadActivity extends AppCompatActivity {
    /**
     * Request codes for startActivityForResult. Only REQUEST_CHOOSE_DOWNLOAD_MAP and the literal
     * 267 used for the folder chooser are handled in onActivityResult.
     */
    static final int REQUEST_EDIT_CLD = 293;
    static final int REQUEST_CHOOSE_DOWNLOAD_MAP = 1500;
    static final int REQUEST_CHOOSE_ONE_DIR = 1220;
    /**
     * Message codes sent by sendMsg and dispatched in handler. Each code carries no payload; the
     * handler reads maxSize, curSize, strHandleTitle, strHandleMessage and the file-name fields
     * when it processes the message. Those fields must therefore be set before sendMsg is called.
     */
    private static final int HANDLE_ABORT = 180, HANDLE_FINISH = 190, HANDLE_COPY_FINISH = 290,
            HANDLE_DELETE_ZIP_FILE = 120,
            HANDLE_UNZIP_START = 110, HANDLE_UNZIP_ING = 111,
            HANDLE_DOWNLOAD_START = 100, HANDLE_DOWNLOAD_ING = 101,
            HANDLE_COPY_START = 210, HANDLE_COPY_ING = 211,
            HANDLE_DOWNLOAD_END = 102, HANDLE_SHOW_ERROR = -8, HANDLE_SHOW_MESSAGE = -9;
    /**
     * Mirror hosts. Each lstRudy_* array below lists one URL per host in this order, so position 0
     * to 3 of the spinner selects the host. A spinner position above 3 would index past the end of
     * these four-entry arrays. DEFAULT_RUDYMAP_SITE is a label, not a URL; it serves as the
     * preference default and as the source text in the auto-download message.
     */
    private static final String SITE_HAPPYMAN = "https://map.happyman.idv.tw",
            SITE_REX = "https://rudy.basecamp.tw",
            SITE_KCWU = "https://moi.kcwu.csie.org",
            SITE_RUDY_AUTODOWNLOAD = "https://rudymap.tw",
            DEFAULT_RUDYMAP_SITE = "自動分流";
    /**
     * Evaluated once when the class is loaded. Every default path below is built from it by string
     * concatenation.
     */
    private static final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Ends with a separator, because callers append file or folder names directly, e.g. WADI_PATH
     * + "map.zip".
     */
    private static final String WADI_PATH = ROOT + File.separator + "wadi" + File.separator;
    private static final String ROOT_OLD = ROOT;
    /**
     * Preference keys for recorded paths, and selectors for cookies_type. networkTask writes only
     * MAP_PATH, RENDER_PATH and HILL_SHADING_PATH. The _MAPSFORGE, ALL and ALL_LITE values only
     * choose which of those keys get written, and NULL records nothing.
     */
    private static final String COOKIES_NULL = "NULL", COOKIES_MAP_PATH = "MAP_PATH", COOKIES_MAP_PATH_MAPSFORGE = "MAP_PATH_MAPSFORGE", COOKIES_RENDER_PATH = "RENDER_PATH"
            , COOKIES_HILL_SHADING_PATH = "HILL_SHADING_PATH"
            , COOKIES_ALL_PATH = "ALL_PATH", COOKIES_ALL_LITE_PATH = "ALL_LITE_PATH"; //記錄下載後的設定路徑;
    /**
     * Server archive names. Stripping ".zip" from FILE_RUDYMAP_MAP gives the extracted map name
     * that gets recorded. FILE_RUDYMAP_ALL_LITE with ".zip" replaced by ".map" gives
     * "MOI_OSM_Taiwan_TOPO_Lite.map".
     */
    private static final String FILE_RUDYMAP_MAP = "MOI_OSM_Taiwan_TOPO_Rudy.map.zip", FILE_RUDYMAP_STYLE = "MOI_OSM_Taiwan_TOPO_Rudy_hs_style.zip", FILE_RUDYMAP_HGT = "hgtmix.zip", FILE_RUDYMAP_ALL = "MOI_OSM_Taiwan_TOPO_Rudy.zip", FILE_RUDYMAP_ALL_LITE = "MOI_OSM_Taiwan_TOPO_Lite.zip",
            FILE_COMPARTMENT_MAP = "Compartment.map.zip",
            FILE_MARKCHOO_MAP="Markchoo.map.zip";
    /**
     * 1 MiB (1,048,576 bytes) read buffer and output buffer for unzipping. The download loops use
     * a 1024-byte buffer instead.
     */
    private final static int BUFF_SIZE = 1024 * 1024;
    String[] lstCopyFile;
    String[] lstRudyWeb;
    TextView valMyDownloadMap, valMyDownloadStyle, valMyDownloadDEM, valDownloadMapSavePath;
    Spinner spRudyMapWeb;
    /**
     * FILE_CHOOSER is replaced in readCookies by the stored chooser setting and then passed to
     * tool.getIntentFileChooser.
     */
    String FILE_CHOOSER = "TREE", cookies_type = COOKIES_MAP_PATH;
    /**
     * Chained assignment: defMapFile is assigned first, and mapFilePath receives the same
     * ROOT/wadi/map/taiwan_N.map path.
     */
    String defMapFile, mapFilePath = defMapFile = ROOT + File.separator + "wadi" + File.separator + "map" + File.separator + "taiwan_N.map";
    boolean isAlwaysOn = false;
    /**
     * DOWNLOAD_MAP_SAVE_PATH comes from preferences in readCookies. Both WADI_PATH and
     * confirmChangeMapSavePath give it a trailing separator, which the concatenations in
     * downloadAndUnzip and networkTask need.
     */
    String DOWNLOAD_MAP_SAVE_PATH = WADI_PATH, unzipPath = "", downloadMessage = "",
            zipSourcePath = "", zipTargetPath = "", saveFilename, downloadSite = "",
            copyPathSAF = "", copyPathFrom = "", copyingFile = "";
    /**
     * Shared progress counters. During a download they hold total and received bytes. During
     * unzipping, maxSize is the archive size on disk and curSize is bytes written or the archive
     * read position. The dialog takes int, so casts keep values only up to Integer.MAX_VALUE,
     * about 2 GiB.
     */
    long maxSize = 0, curSize = 0;
    String strHandleMessage = "", strHandleTitle = "", curZipFilename = "";
    String urlDownload;
    /**
     * isDownloadError is set by the worker on any failure and stops the later unzip and
     * path-recording steps. isContinue is set true at the start of each run and false by
     * HANDLE_ABORT.
     */
    boolean isDownloadError = false, isNeedUnzip = false, isContinue = false;

    /**
     * Throttle for unzip progress messages, set in HANDLE_UNZIP_START to one hundredth of the
     * archive size. For a 346,030,080-byte archive, pctFactor is 3,460,300, so one message is sent
     * after roughly each further 3.46 MB written.
     */
    long pctFactor = 1, nextFactor = 1;
    ProgressDialog progressBar;
    /**
     * Spinner position of the chosen mirror. It indexes every lstRudy_* and extra-map array in
     * whichClicked.
     */
    int rudyMapWebIdx = 0;
    String rudyMapWeb = DEFAULT_RUDYMAP_SITE;
    /**
     * URL per mirror, built as host plus a per-host path prefix plus the archive name. The daily
     * build arrays use a drops folder and the two extra-map arrays an extra folder. The fourth
     * host also gets a v1 segment for regular and extra files.
     */
    String[] lstRudy_urlAll = new String[]{String.format("%s/rudy/%s", SITE_HAPPYMAN, FILE_RUDYMAP_ALL), String.format("%s/%s", SITE_KCWU, FILE_RUDYMAP_ALL), String.format("%s/%s", SITE_REX, FILE_RUDYMAP_ALL), String.format("%s/v1/%s", SITE_RUDY_AUTODOWNLOAD, FILE_RUDYMAP_ALL)},
            lstRudy_urlMap = new String[]{String.format("%s/rudy/%s", SITE_HAPPYMAN, FILE_RUDYMAP_MAP),String.format("%s/%s", SITE_KCWU, FILE_RUDYMAP_MAP), String.format("%s/%s", SITE_REX, FILE_RUDYMAP_MAP), String.format("%s/v1/%s", SITE_RUDY_AUTODOWNLOAD, FILE_RUDYMAP_MAP)},
            lstRudy_urlStyle = new String[]{String.format("%s/rudy/%s", SITE_HAPPYMAN, FILE_RUDYMAP_STYLE),String.format("%s/%s", SITE_KCWU, FILE_RUDYMAP_STYLE), String.format("%s/%s", SITE_REX, FILE_RUDYMAP_STYLE), String.format("%s/v1/%s", SITE_RUDY_AUTODOWNLOAD, FILE_RUDYMAP_STYLE)},
            lstRudy_urlhgt = new String[]{String.format("%s/rudy/%s", SITE_HAPPYMAN, FILE_RUDYMAP_HGT),String.format("%s/%s", SITE_KCWU, FILE_RUDYMAP_HGT), String.format("%s/%s", SITE_REX, FILE_RUDYMAP_HGT), String.format("%s/v1/%s", SITE_RUDY_AUTODOWNLOAD, FILE_RUDYMAP_HGT)},
            lstRudy_urlDay = new String[]{String.format("%s/rudy/drops/%s", SITE_HAPPYMAN, FILE_RUDYMAP_MAP),String.format("%s/drops/%s", SITE_KCWU, FILE_RUDYMAP_MAP), String.format("%s/drops/%s", SITE_REX, FILE_RUDYMAP_MAP), String.format("%s/drops/%s", SITE_RUDY_AUTODOWNLOAD, FILE_RUDYMAP_MAP)},
            lstRudy_urlDayStyle = new String[]{String.format("%s/rudy/drops/%s", SITE_HAPPYMAN, FILE_RUDYMAP_STYLE),String.format("%s/drops/%s", SITE_KCWU, FILE_RUDYMAP_STYLE), String.format("%s/drops/%s", SITE_REX, FILE_RUDYMAP_STYLE), String.format("%s/drops/%s", SITE_RUDY_AUTODOWNLOAD, FILE_RUDYMAP_STYLE)},
            lstRudy_urlAllLite = new String[]{String.format("%s/rudy/%s", SITE_HAPPYMAN, FILE_RUDYMAP_ALL_LITE), String.format("%s/%s", SITE_KCWU, FILE_RUDYMAP_ALL_LITE), String.format("%s/%s", SITE_REX, FILE_RUDYMAP_ALL_LITE), String.format("%s/v1/%s", SITE_RUDY_AUTODOWNLOAD, FILE_RUDYMAP_ALL_LITE)},
            lstMarkchooMap=new String[]{String.format("%s/rudy/extra/%s", SITE_HAPPYMAN, FILE_MARKCHOO_MAP), String.format("%s/extra/%s", SITE_KCWU, FILE_MARKCHOO_MAP), String.format("%s/extra/%s", SITE_REX, FILE_MARKCHOO_MAP), String.format("%s/v1/extra/%s", SITE_RUDY_AUTODOWNLOAD, FILE_MARKCHOO_MAP)},lstCompartmentMap=new String[]{String.format("%s/rudy/extra/%s", SITE_HAPPYMAN, FILE_COMPARTMENT_MAP),String.format("%s/extra/%s", SITE_KCWU, FILE_COMPARTMENT_MAP), String.format("%s/extra/%s", SITE_REX, FILE_COMPARTMENT_MAP), String.format("%s/v1/extra/%s", SITE_RUDY_AUTODOWNLOAD, FILE_COMPARTMENT_MAP)};

    /**
     * defUserDefineURL is the empty default for the three user URL preferences, and userDefineMap
     * treats a value equal to it as blank. The my* fields mirror what the three text views show.
     */
    String defUserDefineURL = "", myDownloadMap = "", myDownloadStyle = "", myDownloadDEM = "";
    /**
     * Holds View.VISIBLE or View.GONE and is applied directly as the visibility of all six
     * sections; readCookies defaults it to VISIBLE.
     */
    int expandMode = 0;
    /**
     * Built during field initialisation with this activity. Both helpers exist before onCreate
     * runs.
     */
    BalaTool tool = new BalaTool(this);
    SafUtils balaSAF = new SafUtils(this);
    /**
     * wadiDB is opened writable once in onCreate. chooseFromCheckList works through wadiDBHelper
     * for counts, inserts and name lists.
     */
    WadiDBHelper wadiDBHelper;
    SQLiteDatabase wadiDB;
    /**
     * Stored in the name column when chooseFromCheckList seeds an empty checklist with the current
     * URL.
     */
    String MY_NAME = "";
    Menu optionMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the content view and toolbar. This must run before any findViewById below, which
        // would otherwise return null.
        tool.setNormalMode(R.layout.activity_download, R.id.toolbarDownload, false);
        // Passes WADI_PATH to the helper before the writable database is requested.
        wadiDBHelper = WadiDBHelper.getInstance(this, null, 3);
        wadiDBHelper.setWADI_PATH(WADI_PATH);
        wadiDB = wadiDBHelper.getWritableDatabase();

        //下載地圖
        lstRudyWeb = getResources().getStringArray(R.array.rudyMapWeb);
        spRudyMapWeb = findViewById(R.id.spRudyMapWeb);
        // The listener is attached before redrawLayout calls setSelection, so the initial
        // selection can reach onItemSelected and save RUDY_MAP_WEB again.
        spRudyMapWeb.setOnItemSelectedListener(new intervalSelectdListener());

        //我的下載地圖
        valMyDownloadMap = findViewById(R.id.valMyDownloadMap);
        valMyDownloadStyle = findViewById(R.id.valMyDownloadStyle);
        valMyDownloadDEM = findViewById(R.id.valMyDownloadDEM);
        valDownloadMapSavePath = findViewById(R.id.valDownloadMapSavePath);

        // Must run before redrawLayout, which displays rudyMapWeb, the three user URLs and
        // DOWNLOAD_MAP_SAVE_PATH as loaded here.
        readCookies(); //讀取上次設定
        redrawLayout(); //重繪畫面

        // Follows the saveAlwaysOn preference; the flag keeps the screen on only while this window
        // is shown.
        if (isAlwaysOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //從水蛙下載頁面自動開始
        boolean isAutoDownload = getIntent().getBooleanExtra("IS_AUTO_DOWNLOAD", false);
        // When started with IS_AUTO_DOWNLOAD true, the choice dialog opens at once. initActivity
        // below still runs and may open a second confirmation if the intent also carries a data
        // URI.
        if (isAutoDownload) autoDownload();

        initActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued progress and error messages so none is handled after the activity is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onNewIntent(Intent intent) { //傳進來的Intent
        super.onNewIntent(intent);
        // Without setIntent, initActivity would read getIntent and process the URI of the intent
        // that first started the activity instead of the new one.
        setIntent(intent);
        initActivity();
    }

    public void initActivity() {
        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                String scheme = uri.getScheme(),
                        url = uri.toString();
                downloadSite = "";
                if (tool.isNotEmptyString(url) && tool.isNotEmptyString(scheme)) {
                    String[] urlAry = url.replace(scheme + "://", "").split("/");
                    if (urlAry != null && urlAry.length > 0) downloadSite = urlAry[0];
                }
                // String.replace swaps every occurrence of the scheme text in the URL, not only
                // the prefix.
                if (!scheme.equals("http")) url = url.replace(scheme, "https");
                unzipPath = "";
                switch (scheme) {
                    case "wadi-theme":
                    case "mf-theme":
                        unzipPath = "mapthemes";
                        break;
                    case "wadi-hgt":
                        unzipPath = "hgt";
                        break;
                    case "mf-v4-map":
                    case "wadi-map":
                        unzipPath = "map";
                        break;
                    // Reached for http, https and any other scheme. A URL that matches none of the
                    // checks keeps unzipPath empty, so the file goes straight into the save
                    // folder.
                    default:
                        if (url.startsWith("http://viewfinderpanoramas.org/")) unzipPath = "hgt";
                        else if (url.endsWith(".map") || url.endsWith(".map.zip")) unzipPath = "map";
                        else if (url.endsWith(".hgt")) unzipPath = "hgt";
                        else if (url.endsWith(".xml") || url.endsWith(".pdf")) unzipPath = "mapthemes";
                }
                downloadMapWithPath(url, downloadSite, unzipPath);
            }
        }
    }

    /**
     * Click handler for the six section titles. It flips only the matching section between VISIBLE
     * and GONE and leaves expandMode and the saved preference unchanged.
     */
    public void menuClicked(View view) {
        LinearLayout subMenu = null;
        switch (view.getId()) {
            case R.id.titleRudyMap:
                subMenu = findViewById(R.id.subRudyMap);
                break;
            case R.id.titleOverlayMap:
                subMenu = findViewById(R.id.subOverlayMap);
                break;
            case R.id.titleHikingNote:
                subMenu = findViewById(R.id.subHikingNote);
                break;
            case R.id.titleAsiaMap:
                subMenu = findViewById(R.id.subAsiaMap);
                break;
            case R.id.titleWorldMap:
                subMenu = findViewById(R.id.subWorldMap);
                break;
            case R.id.titleUserDefine:
                subMenu = findViewById(R.id.subUserDefine);
                break;
        }
        if (subMenu != null) {
            if (subMenu.getVisibility() == View.VISIBLE) subMenu.setVisibility(View.GONE);
            else subMenu.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_download, menu);
        optionMenu = menu;

        // Takes the first item of the inflated menu and passes it to expandMenu, which sets its
        // icon from the loaded expandMode and applies that mode to every section.
        MenuItem buttonEnabled = optionMenu.getItem(0);
        expandMenu(buttonEnabled);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Reports RESULT_OK with an empty intent to the caller before closing.
                setResult(RESULT_OK, new Intent());
                finish();
                break;
            case R.id.expand://展開checkBox
                // Toggles between the two values expandMenu expects. Any other stored value
                // becomes VISIBLE on the first press.
                expandMode = expandMode == View.VISIBLE ? View.GONE : View.VISIBLE;
                expandMenu(item);
                break;
            case R.id.fileChooser:
                changeDownloadMapSavePath();
                break;
            case R.id.wadiWebDownload:
                tool.callWebBrowser("https://maker-blog.example/2023/06/downloadmap.html");
                break;
        }
        // Every handled item still falls through to the superclass call, and its return value is
        // what this method returns.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled or failed result is ignored for both request codes.
        if (resultCode == RESULT_OK)
            switch (requestCode) {
                case REQUEST_CHOOSE_DOWNLOAD_MAP://世界地圖OpenAndroMaps回傳
                    // The world-map picker returns the chosen file URL in the URL extra.
                    // downloadMap saves it under the map subfolder.
                    String url = intent.getStringExtra("URL");
                    if (url != null) downloadMap(url);
                    break;
                case 267://選資料夾, 然後選下載地圖的位置
                    String path = intent.getStringExtra("SELECT_FILE");
                    File f = new File(path);
                    // A chosen file is replaced by its parent folder, so choosing /a/b/x.map
                    // proposes /a/b as the new save path.
                    if (path.length() > 0 && f.exists()) {
                        confirmChangeMapSavePath(f.isDirectory() ? path : f.getParent());
                    }
                    break;
            }
    }

    /**
     * Applies expandMode to the six sections at once and stores it as an int through
     * BalaTool.saveCookies. That is not this class's saveCookies(String, String), which checks for
     * an existing file.
     */
    public void expandMenu(MenuItem item) {
        if (expandMode == View.VISIBLE) item.setIcon(R.drawable.ic_expand_less);
        else item.setIcon(R.drawable.ic_expand_more);
        findViewById(R.id.subRudyMap).setVisibility(expandMode);
        findViewById(R.id.subOverlayMap).setVisibility(expandMode);
        findViewById(R.id.subHikingNote).setVisibility(expandMode);
        findViewById(R.id.subAsiaMap).setVisibility(expandMode);
        findViewById(R.id.subWorldMap).setVisibility(expandMode);
        findViewById(R.id.subUserDefine).setVisibility(expandMode);
        tool.saveCookies("DOWNLOAD_EXPAND_MODE", expandMode);
    }

    /**
     * Opens the folder chooser at the current save path. The result arrives under request code 267
     * and is confirmed in confirmChangeMapSavePath.
     */
    public void changeDownloadMapSavePath() {
        Intent fileIntent = tool.getIntentFileChooser(this, FILE_CHOOSER);
        fileIntent.putExtra("FILE_FILTER", "");
        fileIntent.putExtra("START_PATH", DOWNLOAD_MAP_SAVE_PATH);
        fileIntent.putExtra("USE_CHOOSER", "TREE");
        fileIntent.putExtra("REQUEST_CODE", 267);
        startActivityForResult(fileIntent, 267);
    }

    // ----------------- 自動下載模式 -----------------
    public void autoDownload() {
        // Offers two preset downloads. The neutral button has an empty handler, so choosing it
        // only closes the dialog and leaves the page open for manual choices.
        new AlertDialog.Builder(this)
                .setTitle("要下載何種離線地圖?")
                .setMessage("魯地圖:3合1,約330MB, \n\nMapsforge: Mapsforge台灣離線地圖, 約130MB\n\n自選:自行選擇")
                .setIcon(R.drawable.ic_alert)
                .setPositiveButton("魯地圖", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        // The combined archive unzips straight into the save folder (unzipPath
                        // ""). COOKIES_ALL_PATH then records files under its map, mapthemes and
                        // hgt subfolders.
                        isNeedUnzip = true;
                        urlDownload = String.format("%s/v1/%s", SITE_RUDY_AUTODOWNLOAD, FILE_RUDYMAP_ALL);
                        saveFilename = "MOI_OSM_ALL.zip";
                        unzipPath = "";
                        downloadMessage = String.format("下載魯地圖-三合一檔案\n下載來源:%s\n檔案名稱:%s\n", DEFAULT_RUDYMAP_SITE, saveFilename);
                        cookies_type = COOKIES_ALL_PATH;
                        downloadAndUnzip();
                    }
                })
                .setNegativeButton("Mapsforge", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        // A bare .map file needs no unzip and is written directly into the map
                        // subfolder. COOKIES_MAP_PATH_MAPSFORGE then records that folder plus
                        // saveFilename as the map path.
                        isNeedUnzip = false;
                        unzipPath = "map";
                        cookies_type = COOKIES_MAP_PATH_MAPSFORGE;
                        downloadSite = "Mapsforge";
                        urlDownload = MyConstant.WEB_SITE_MAPSFORGE + "/asia/taiwan.map";
                        saveFilename = "taiwan.map";
                        downloadMessage = String.format("下載來源:%s\n檔案名稱:%s\n", downloadSite, saveFilename);
                        downloadAndUnzip();
                    }
                })
                .setNeutralButton("自選", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Turns a region label view into an area name for the WorldMap picker; any other view sends
     * the default "all" label. The chosen URL returns through onActivityResult under
     * REQUEST_CHOOSE_DOWNLOAD_MAP.
     */
    public void whichWorldRegion(View view) {
        String area = "全部";
        switch (view.getId()) {
            case R.id.txtAfrica:
                area = "非洲";
                break;
            case R.id.txtAsia:
                area = "亞洲";
                break;
            case R.id.txtCanada:
                area = "加拿大";
                break;
            case R.id.txtChina:
                area = "中國";
                break;
            case R.id.txtEurope:
                area = "歐洲";
                break;
            case R.id.txtGermany:
                area = "德國";
                break;
            case R.id.txtOceania:
                area = "大洋洲";
                break;
            case R.id.txtRussia:
                area = "俄羅斯";
                break;
            case R.id.txtSouthAmerica:
                area = "中南美洲";
                break;
            case R.id.txtUSA:
                area = "美國";
                break;
        }
        Intent intent = new Intent(this, WorldMap.class);
        intent.putExtra("AREA", area);
        intent.putExtra("WEB", "OAM");

        startActivityForResult(intent, REQUEST_CHOOSE_DOWNLOAD_MAP);
    }

    // ----------------- 下載頁面各項綁定對象 -----------------
    public void whichClicked(View view) {
        // Set before the switch for every click. Branches that open a browser or a dialog leave it
        // set but do not start a download, and the next entry point sets it again.
        isNeedUnzip = true;

        switch (view.getId()) {
            // Each download branch follows the same steps: pick the URL for the current mirror
            // index, set a local file name and target subfolder, build the confirmation text,
            // choose which paths to record, then call downloadAndUnzip.
            case R.id.recDownloadThreeInOne: //魯地圖-3合1
                urlDownload = lstRudy_urlAll[rudyMapWebIdx];
                // Saved under a local name that differs from the server archive name. Only
                // zipSourcePath uses this name, and the archive is deleted after a successful
                // unzip.
                saveFilename = "MOI_OSM_ALL.zip";
                unzipPath = "";
                downloadMessage = String.format("下載魯地圖-三合一檔案\n下載來源:%s\n檔案名稱:%s\n", lstRudyWeb[rudyMapWebIdx], saveFilename);
                cookies_type = COOKIES_ALL_PATH;
                downloadAndUnzip();
                break;
            case R.id.recDownloadThreeInOneLite: //魯地圖-輕量版
                urlDownload = lstRudy_urlAllLite[rudyMapWebIdx];
                saveFilename = "MOI_OSM_ALL_lite.zip";
                unzipPath = "";
                downloadMessage = String.format("下載魯地圖-三合一輕量版\n下載來源:%s\n檔案名稱:%s\n", lstRudyWeb[rudyMapWebIdx], saveFilename);
                cookies_type = COOKIES_ALL_LITE_PATH;
                downloadAndUnzip();
                break;
            case R.id.recDownloadMap: //魯地圖-地圖
                urlDownload = lstRudy_urlMap[rudyMapWebIdx];
                saveFilename = "MOI_OSM_MAP.zip";
                unzipPath = "map";
                downloadMessage = String.format("下載魯地圖-離線地圖檔案\n下載來源:%s\n檔案名稱:%s\n", lstRudyWeb[rudyMapWebIdx], saveFilename);
                // After unzipping into map/, networkTask records map/ plus FILE_RUDYMAP_MAP
                // without ".zip" as the map path. That file must exist in the archive or an error
                // dialog appears.
                cookies_type = COOKIES_MAP_PATH;
                downloadAndUnzip();
                break;
            case R.id.recDownloadMapSavePath: //魯地圖-檔案目錄
                changeDownloadMapSavePath();
                break;
            case R.id.recDownloadStyle: //魯地圖-風格
                urlDownload = lstRudy_urlStyle[rudyMapWebIdx];
                saveFilename = "MOI_OSM_STYLE.zip";
                unzipPath = "mapthemes";
                downloadMessage = String.format("下載魯地圖-風格主題檔案\n下載來源:%s\n檔案名稱:%s\n", lstRudyWeb[rudyMapWebIdx], saveFilename);
                cookies_type = COOKIES_RENDER_PATH;
                downloadAndUnzip();
                break;
            case R.id.recDownloadRudyAutoWadi: //魯地圖-自動更新水蛙
                webBrowserIntent("https://rudymap.tw/app/wadi/standard");
                break;
            case R.id.recDownloadRudyOverseaWadi: //魯地圖-境外
                webBrowserIntent("https://maker-blog.example/2026/01/rudymapoversea.html");
                break;
            case R.id.recDownloadRudyDaily: //魯地圖-每日建置檔案-地圖
                urlDownload = lstRudy_urlDay[rudyMapWebIdx];
                saveFilename = "MOI_OSM_MAP.zip";
                unzipPath = "map";
                downloadMessage = String.format("下載魯地圖-每日建置檔案\n下載來源:%s\n檔案名稱:%s\n", lstRudyWeb[rudyMapWebIdx], saveFilename);
                cookies_type = COOKIES_MAP_PATH;
                downloadAndUnzip();
                break;
            case R.id.recDownloadRudyDailyStyle://魯地圖-每日建置檔案-風格
                urlDownload = lstRudy_urlDayStyle[rudyMapWebIdx];
                saveFilename = "MOI_OSM_STYLE.zip";
                unzipPath = "mapthemes";
                downloadMessage = String.format("下載魯地圖-每日建置檔案(風格主題)\n下載來源:%s\n檔案名稱:%s\n", lstRudyWeb[rudyMapWebIdx], saveFilename);
                cookies_type = COOKIES_RENDER_PATH;
                downloadAndUnzip();
                break;

            case R.id.recDownloadHGT: //魯地圖-HGT
                urlDownload = lstRudy_urlhgt[rudyMapWebIdx];
                saveFilename = FILE_RUDYMAP_HGT;
                unzipPath = "hgt";
                downloadMessage = String.format("下載台灣地圖-山坡陰影檔案\n下載來源:%s\n檔案名稱:%s\n", lstRudyWeb[rudyMapWebIdx], saveFilename);
                // For elevation data only the target folder is recorded, not a file inside it.
                cookies_type = COOKIES_HILL_SHADING_PATH;
                downloadAndUnzip();
                break;
            case R.id.recDownloadMarkchooMap: //馬克褚的大小百岳合輯
                urlDownload = lstMarkchooMap[rudyMapWebIdx];
                saveFilename = FILE_MARKCHOO_MAP;
                unzipPath = "map";
                downloadMessage = String.format("下載馬克褚的大小百岳合輯\n下載來源:%s\n檔案名稱:%s\n", lstRudyWeb[rudyMapWebIdx], saveFilename);
                // COOKIES_NULL: the extra overlay maps are downloaded and unzipped but no
                // preference path is changed.
                cookies_type = COOKIES_NULL;
                downloadAndUnzip();
                break;
            case R.id.recDownloadCompartmentMap: //林務局林班地
                urlDownload = lstCompartmentMap[rudyMapWebIdx];
                saveFilename = FILE_COMPARTMENT_MAP;
                unzipPath = "map";
                downloadMessage = String.format("下載林務局林班地\n下載來源:%s\n檔案名稱:%s\n", lstRudyWeb[rudyMapWebIdx], saveFilename);
                cookies_type = COOKIES_NULL;
                downloadAndUnzip();
                break;
            case R.id.recDownloadhHappymanMap: //happyman離線地圖
                // This source serves a zip through a query URL, so the local name is fixed here
                // instead of being taken from the URL's last segment.
                urlDownload = "https://map.happyman.idv.tw/~mountain/gpx_map/?type=zip";
                saveFilename = "Happyman.map.zip";
                unzipPath = "map";
                downloadMessage = String.format("下載Happyman.map\n下載來源:%s\n檔案名稱:%s\n", "https://map.happyman.idv.tw/~mountain/gpx_map/?type=zip", saveFilename);
                cookies_type = COOKIES_NULL;
                downloadAndUnzip();
                break;

            case R.id.recKeepon: //Keepon地圖網
                webBrowserIntent("https://www.keepon.com.tw/forum-1-1.html");
                break;
            case R.id.txtWebMapsforge: //Mapsforge下載網
                webBrowserIntent("https://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/maps/v5/");
                break;
            case R.id.txtWebOpenAndroMaps: //OpenAndroMaps下載網
                webBrowserIntent("https://www.openandromaps.org/en/downloads");
                break;
            //mapsforge POI
            case R.id.txtMapsforgePOI:
                webBrowserIntent("https://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/pois");
                break;
            case R.id.webViewfinderpanoramas: //viewfinderpanoramas涵蓋範圍頁面
                webBrowserIntent("http://www.viewfinderpanoramas.org/Coverage%20map%20viewfinderpanoramas_org3.htm");
                break;


            //健行筆記GPX
            case R.id.recHikingBijiGpx:
                webBrowserIntent("https://hiking.biji.co/index.php?q=trail&act=gpx_list");
                break;
            case R.id.recMarkchoo: //馬克褚網站
                webBrowserIntent("https://www.markchoo.com.tw/line");
                break;
            case R.id.recBalawu: //水蛙整理的資料
                webBrowserIntent("https://drive.google.com/drive/folders/EXAMPLE_FOLDER_ID_1");
                break;
            case R.id.recFrankLai: //網友整理的陰影圖
                webBrowserIntent("https://drive.google.com/drive/folders/EXAMPLE_FOLDER_ID_2");
                break;
            case R.id.recPanYuLin: //網友整理的陰影圖
                webBrowserIntent("https://1drv.ms/u/s!EXAMPLE_SHARE_ID");
                break;

            case R.id.btnMarkchoo:
                webBrowserIntent("https://www.markchoo.com.tw/");
                break;
            case R.id.btnFrankLai:
                webBrowserIntent("https://hiker-one.example/blog");
                break;
            case R.id.btnPanYuLin:
                webBrowserIntent("https://hiker-two.example/");
                break;
            case R.id.btnBalawuSHM:
                webBrowserIntent("https://drive.google.com/drive/folders/EXAMPLE_FOLDER_ID_3");
                break;

            case R.id.txtMapsforgeAsiaIndex:
                webBrowserIntent("https://download.mapsforge.org/maps/v5/asia/");
                break;
            case R.id.txtMapsforgeChinaIndex:
                webBrowserIntent("https://download.mapsforge.org/maps/v5/asia/china/");
                break;

            case R.id.recMyDownloadMap:
                // Lets the user edit the map URL. textInputer stores it under MY_DOWNLOAD_MAP and
                // updates the matching text view.
                textInputer("MY_DOWNLOAD_MAP", "離線地圖下載連結",
                        "例如:\nhttps://download.mapsforge.org/maps/v5/asia/taiwan.map", myDownloadMap);
                break;
            case R.id.recMyDownloadStyle:
                textInputer("MY_DOWNLOAD_STYLE", "風格樣式檔下載連結",
                        "例如:\nhttps://ftp.gwdg.de/pub/misc/openstreetmap/openandromaps/themes/elevate/Elevate.zip", myDownloadStyle);
                break;
            case R.id.recMyDownloadDEM:
                textInputer("MY_DOWNLOAD_DEM", "高程檔下載連結",
                        "例如:\nhttp://viewfinderpanoramas.org/dem3/F51.zip", myDownloadDEM);
                break;

            case R.id.searchMyDownloadMap:
                // The first argument is the preference key that receives the chosen value, and the
                // second names the checklist type and the dialog title.
                chooseFromCheckList("MY_DOWNLOAD_MAP", "DOWNLOAD_MAP_URL");
                break;
            case R.id.searchMyDownloadStyle:
                chooseFromCheckList("MY_DOWNLOAD_STYLE", "DOWNLOAD_STYLE_URL");
                break;
            case R.id.searchMyDownloadDEM:
                chooseFromCheckList("MY_DOWNLOAD_DEM", "DOWNLOAD_DEM_URL");
                break;
        }
    }

    /**
     * Opens an edit dialog prefilled with text. The key only decides which field, preference and
     * view are updated. A null or unchanged input saves nothing.
     */
    private void textInputer(String key, String title, String example, String text) {
        DialogEditText dialogEdit = new DialogEditText(DownloadActivity.this, tool.checkNullString(title), example,
                tool.checkNullString(text));
        new AlertDialog.Builder(this)
                .setView(dialogEdit)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        String inputText = dialogEdit.getInputText();
                        if (inputText != null && !inputText.equals(text)) {
                            switch (key) {
                                case "MY_DOWNLOAD_MAP":
                                    myDownloadMap = inputText;
                                    tool.saveCookies(key, myDownloadMap);
                                    ((TextView) findViewById(R.id.valMyDownloadMap)).setText(inputText);
                                    break;
                                case "MY_DOWNLOAD_STYLE":
                                    myDownloadStyle = inputText;
                                    tool.saveCookies(key, myDownloadStyle);
                                    ((TextView) findViewById(R.id.valMyDownloadStyle)).setText(inputText);
                                    break;
                                case "MY_DOWNLOAD_DEM":
                                    myDownloadDEM = inputText;
                                    tool.saveCookies(key, myDownloadDEM);
                                    ((TextView) findViewById(R.id.valMyDownloadDEM)).setText(inputText);
                                    break;
                            }
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Lists saved URLs of one type and marks the one now in use. On first use of an empty list,
     * the current URL is inserted as the first entry so there is something to choose.
     */
    public void chooseFromCheckList(final String inKey, final String inType) {
        String myDownload = "";
        switch (inType) {
            case "DOWNLOAD_MAP_URL":
                myDownload = myDownloadMap;
                break;
            case "DOWNLOAD_STYLE_URL":
                myDownload = myDownloadStyle;
                break;
            case "DOWNLOAD_DEM_URL":
                myDownload = myDownloadDEM;
                break;
        }
        final int clhID = wadiDBHelper.getOrNewCLHid(inType, "群");//取得或自動產生 檢查表的物件id
        String[] lstVal;
        String[] lstName;
        final String curLoc = myDownload;
        // Counts checklist detail rows for this header id; the condition string is appended to the
        // helper's WHERE clause.
        int cnt = wadiDBHelper.getRecordCount("CLD", String.format(" AND CLH_ID=%d ", clhID));
        if (cnt < 1 && !tool.isEmptyString(curLoc)) {
            wadiDBHelper.CLDInsert(clhID, "", MY_NAME, 1, 1, curLoc, "");
            wadiDBHelper.reCalculateCLH(clhID);
        }
        // Names and values are read as two parallel arrays in the same order, so index i in one
        // matches index i in the other.
        lstName = wadiDBHelper.getCLDnameList(inType, "NAME", false);
        lstVal = wadiDBHelper.getCLDnameList(inType, "CMT", false);
        if ((lstName != null && lstVal != null)) {
            // Prefixes each name with a filled bullet when its value equals the current URL, and
            // an empty bullet otherwise. With current "X" and values ["A","X"], the names become
            // "○ A" and "● X".
            for (int i = 0; i < lstVal.length; i++) {
                lstName[i] = (curLoc.equals(lstVal[i]) ? "● " : "○ ")
                        + lstName[i];
            }
        } else {
            // If either list is null, a message is shown and the dialog opens with no items; only
            // its edit button is of use.
            tool.showMessage(String.format("尚無任何%s!!", inType));
            lstName = new String[0];
            lstVal = new String[0];
        }
        final String[] finalLstName = lstName;
        final String[] finalLstVal = lstVal;

        new AlertDialog.Builder(this)
                .setTitle(inType)
                .setItems(finalLstName, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int idx) {
                        // Picking an item saves its value under inKey through BalaTool, then
                        // updates the matching field and view for inType.
                        if (idx < finalLstName.length) {
                            String val = finalLstVal[idx];//值有可能重複,要用idx
                            tool.saveCookies(inKey, val);
                            switch (inType) {
                                case "DOWNLOAD_MAP_URL":
                                    myDownloadMap = val;
                                    valMyDownloadMap.setText(val);
                                    break;
                                case "DOWNLOAD_STYLE_URL":
                                    myDownloadStyle = val;
                                    valMyDownloadStyle.setText(val);
                                    break;
                                case "DOWNLOAD_DEM_URL":
                                    myDownloadDEM = val;
                                    valMyDownloadDEM.setText(val);
                                    break;
                            }
                        }
                    }
                })
                .setPositiveButton("修改", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the checklist editor for this header in edit mode. The edited list
                        // is read again the next time this dialog opens.
                        Intent intent = new Intent(DownloadActivity.this, CheckListDetail.class);
                        intent.putExtra("CLH_ID", clhID);
                        intent.putExtra("ACTION_MOD", "EDIT");
                        startActivityForResult(intent, REQUEST_EDIT_CLD);
                    }
                })
                .show();
    }

    /**
     * Every regional map goes through downloadMap and so into the map subfolder. The two theme
     * links go through downloadMapThemes into mapthemes, where the zip is unzipped and the PDF is
     * saved as is.
     */
    public void whichMap(View view) {
        switch (view.getId()) {
            // mapsforge.org
            case R.id.txtMapsforgeAustralia:
                downloadMap(MyConstant.WEB_SITE_MAPSFORGE + "/australia-oceania/australia.map");
                break;
            case R.id.txtMapsforgeBangladesh:
                downloadMap(MyConstant.WEB_SITE_MAPSFORGE + "/asia/bangladesh.map");
                break;
            case R.id.txtMapsforgeBhutan:
                downloadMap(MyConstant.WEB_SITE_MAPSFORGE + "/asia/bhutan.map");
                break;
            case R.id.txtMapsforgeCambodia:
                downloadMap(MyConstant.WEB_SITE_MAPSFORGE + "/asia/cambodia.map");
                break;
            case R.id.txtMapsforgeHongKong:
                downloadMap(MyConstant.WEB_SITE_MAPSFORGE + "/asia/china/hong-kong.map");
                break;
            case R.id.txtMapsforgeIndia:
                downloadMap(MyConstant.WEB_SITE_MAPSFORGE + "/asia/india.map");
                break;
            case R.id.txtMapsforgeIndonesia:
                downloadMap(MyConstant.WEB_SITE_MAPSFORGE + "/asia/indonesia.map");
                break;
            case R.id.txtMapsforgeIsraelPalestine:
                downloadMap(MyConstant.WEB_SITE_MAPSFORGE + "/asia/israel-and-palestine.map");
                break;
            case R.id.txtMapsforgeJapan:
                downloadMap(MyConstant.WEB_SITE_MAPSFORGE + "/asia/japan.map");
                break;
            case R.id.txtMapsforgeJordan:
                downloadMap(MyConstant.WEB_SITE_MAPSFORGE + "/asia/jordan.map");
                break;
            case R.id.txtMapsforgeLaos:
                downloadMap(MyConstant.WEB_SITE_MAPSFORGE + "/asia/laos.map");
                break;
            case R.id.txtMapsforgeMacau:
                downloadMap(MyConstant.WEB_SITE_MAPSFORGE + "/asia/china/macau.map");
                break;
            case R.id.txtMapsforgeMalaysiaSingaporeBrunei:
                downloadMap(MyConstant.WEB_SITE_MAPSFORGE + "/asia/malaysia-singapore-brunei.map");
                break;
            case R.id.txtMapsforgeMaldives:
                downloadMap(MyConstant.WEB_SITE_MAPSFORGE + "/asia/maldives.map");
                break;
            case R.id.txtMapsforgeMyanmar:
                downloadMap(MyConstant.WEB_SITE_MAPSFORGE + "/asia/myanmar.map");
                break;
            case R.id.txtMapsforgeNepal:
                downloadMap(MyConstant.WEB_SITE_MAPSFORGE + "/asia/nepal.map");
                break;
            case R.id.txtMapsforgeNorthKorea:
                downloadMap(MyConstant.WEB_SITE_MAPSFORGE + "/asia/north-korea.map");
                break;
            case R.id.txtMapsforgePakistan:
                downloadMap(MyConstant.WEB_SITE_MAPSFORGE + "/asia/pakistan.map");
                break;
            case R.id.txtMapsforgePhilippines:
                downloadMap(MyConstant.WEB_SITE_MAPSFORGE + "/asia/philippines.map");
                break;
            case R.id.txtMapsforgeSouthKorea:
                downloadMap(MyConstant.WEB_SITE_MAPSFORGE + "/asia/south-korea.map");
                break;
            case R.id.txtMapsforgeSrilanka:
                downloadMap(MyConstant.WEB_SITE_MAPSFORGE + "/asia/sri-lanka.map");
                break;
            case R.id.txtMapsforgeTaiwan:
                downloadMap(MyConstant.WEB_SITE_MAPSFORGE + "/asia/taiwan.map");
                break;
            case R.id.txtMapsforgeThailand:
                downloadMap(MyConstant.WEB_SITE_MAPSFORGE + "/asia/thailand.map");
                break;
            case R.id.txtMapsforgeTibet:
                downloadMap(MyConstant.WEB_SITE_MAPSFORGE + "/asia/china/tibet.map");
                break;
            case R.id.txtMapsforgeVietnam:
                downloadMap(MyConstant.WEB_SITE_MAPSFORGE + "/asia/vietnam.map");
                break;
            case R.id.txtMapsforgeWorld:
                downloadMap(MyConstant.WEB_SITE_MAPSFORGE + "/world/world.map");
                break;
            case R.id.txtMapsforgeXinjiang:
                downloadMap(MyConstant.WEB_SITE_MAPSFORGE + "/asia/china/xinjiang.map");
                break;

            //更多地圖下載網址
            case R.id.txtOpenAndroMapsStyle:
                downloadMapThemes("https://ftp.gwdg.de/pub/misc/openstreetmap/openandromaps/themes/elevate/Elevate.zip");
                break;
            case R.id.txtOpenAndroMapsStylePDF:
                downloadMapThemes("https://www.openandromaps.org/wp-content/users/tobias/Elevate.pdf");
                break;
        }
    }

    public void downloadMapThemes(String inURL) {
        downloadMapWithPath(inURL, "", "mapthemes");
    }

    public void downloadMap(String inURL) {
        downloadMapWithPath(inURL, "", "map");
    }

    /**
     * Shared path for URL downloads. It resets state for a single-file download: no preference
     * recording, and unzipping only when the name ends in .zip in any letter case. The host check
     * only labels the confirmation text.
     */
    public void downloadMapWithPath(String inURL, String site, String subPath) {
        if (tool.isEmptyString(inURL)) return;
        urlDownload = inURL;
        unzipPath = subPath;
        downloadSite = site;
        isNeedUnzip = false;
        cookies_type = COOKIES_NULL;
        if (inURL.toLowerCase().indexOf("openandromaps") > 0) {
            downloadSite = "OpenAndroMaps";
        } else if (urlDownload.toLowerCase().indexOf("download.mapsforge.org") > 0) {
            downloadSite = "Mapsforge";
        }

        int posRight = urlDownload.lastIndexOf("/");
        if (posRight >= 0 && posRight <= urlDownload.length())
            saveFilename = urlDownload.substring(posRight + 1);
        else saveFilename = urlDownload;

        downloadMessage = String.format("下載來源:%s\n檔案名稱:%s\n", downloadSite, saveFilename);
        // Decides unzipping by suffix. "Elevate.zip" is extracted into zipTargetPath, while
        // "taiwan.map" is saved directly into the subfolder.
        isNeedUnzip = saveFilename.toLowerCase().endsWith(".zip");
        downloadAndUnzip();
    }

    /**
     * Starts a download from one of the three user URL fields. The button picks the field and
     * target subfolder. A blank value, or one equal to the empty default, shows an error dialog
     * instead.
     */
    public void userDefineMap(View view) { //使用者自己輸入的網址
        String url = "";
        urlDownload = "";
        unzipPath = "map";
        downloadSite = ""; //只要mapsforge & openandromaps才要有值

        switch (view.getId()) {
            case R.id.btnMyDownloadMap:
                url = valMyDownloadMap.getText().toString();
                unzipPath = "map";
                break;
            case R.id.btnMyDownloadStyle:
                url = valMyDownloadStyle.getText().toString();
                unzipPath = "mapthemes";
                break;
            case R.id.btnMyDownloadDEM:
                url = valMyDownloadDEM.getText().toString();
                unzipPath = "hgt";
                break;
        }
        if (tool.isEmptyString(url) || url.equals(defUserDefineURL)) {
            tool.showDialogMessage("空白連結!!", "下載連結網址不可為空白!!");
        } else {
            urlDownload = url;
            // downloadMapWithPath sets urlDownload again and resets downloadSite, isNeedUnzip and
            // cookies_type from the URL itself.
            downloadMapWithPath(url, "", unzipPath);
        }
    }

    // ---------------- 下載的檔案各種處理 ----------------
    public void downloadAndUnzip() {

        //開啟[地圖資料夾=>使用oruxmaps]時
        if (DOWNLOAD_MAP_SAVE_PATH.contains("0/oruxmaps")) {
            // When the save path contains "0/oruxmaps", the default subfolder names are mapped to
            // that folder layout: map to mapfiles, mapthemes to mapstyles, hgt to dem. The mapped
            // names do not match again, so running this twice leaves them unchanged.
            if (unzipPath.equals("map")) unzipPath = "mapfiles";
            else if (unzipPath.equals("mapthemes")) unzipPath = "mapstyles";
            else if (unzipPath.equals("hgt")) unzipPath = "dem";
        }
        new AlertDialog.Builder(this)
                .setTitle("確認開始下載??")
                .setMessage(downloadMessage)
                .setIcon(R.drawable.ic_alert)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        // Paths are fixed when the user confirms. zipSourcePath is the archive in
                        // the save-folder root, which is where networkTask writes zip files. For
                        // save "/s/wadi/", unzipPath "map" and "MOI_OSM_MAP.zip", the source is
                        // /s/wadi/MOI_OSM_MAP.zip and the target is /s/wadi/map/.
                        zipSourcePath = DOWNLOAD_MAP_SAVE_PATH + saveFilename;
                        zipTargetPath = DOWNLOAD_MAP_SAVE_PATH;
                        if (!tool.isEmptyString(unzipPath)) zipTargetPath = DOWNLOAD_MAP_SAVE_PATH + unzipPath + File.separator;
                        // Each confirmation starts a new thread that reads the shared fields as
                        // they are at that moment.
                        new Thread(networkTask).start();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Worker body. It downloads, then unzips and deletes the archive when needed, then records
     * paths. Each later step runs only if isDownloadError is still false. Download helpers report
     * network and HTTP failures by setting that flag and returning, while exceptions are caught
     * here and shown through HANDLE_SHOW_ERROR.
     */
    Runnable networkTask = new Runnable() {
        @Override
        public void run() {
            isContinue = true;
            String path = DOWNLOAD_MAP_SAVE_PATH;
            //不需解壓縮的檔案直接存到子目錄
            if (!isNeedUnzip && !tool.isEmptyString(unzipPath))
                path = DOWNLOAD_MAP_SAVE_PATH + unzipPath + File.separator;

            //1a.Download file
            try {
                isDownloadError = false;
                // The scheme check ignores letter case. Only an https prefix uses the TLS path;
                // any other URL, such as plain http, goes through URLConnection.
                if (urlDownload.toLowerCase().startsWith("https://"))
                    downloadURLbyHTTPS(urlDownload, path);
                else downloadURLbyHTTP(urlDownload, path);
            } catch (IOException e) {
                isDownloadError = true;
                strHandleMessage = e.toString();
                strHandleTitle = "IOException!!";
                sendMsg(HANDLE_SHOW_ERROR);
                e.printStackTrace();
            } catch (RuntimeException e) {
                isDownloadError = true;
                strHandleMessage = e.toString();
                strHandleTitle = "RuntimeException!!";
                sendMsg(HANDLE_SHOW_ERROR);
                e.printStackTrace();
            }

            //1b.Unzip file
            if (!isDownloadError) {
                if (isNeedUnzip) {
                    unZipFile(zipSourcePath, zipTargetPath);
                    // The archive is deleted only after a clean unzip, so a failed extraction
                    // leaves the zip in place.
                    if (!isDownloadError) deleteZipFile(zipSourcePath);
                }
                // Paths are recorded only after an uncancelled, error-free run, and never for the
                // alternate folder layout. Each saveCookies call checks its own file, so one
                // missing file shows an error and skips only that key.
                if (isContinue && !isDownloadError && !DOWNLOAD_MAP_SAVE_PATH.contains("0/oruxmaps")) { //記錄下載路徑
                    switch (cookies_type) {
                        case COOKIES_MAP_PATH:
                            // zipTargetPath already ends with a separator, so "/s/wadi/map/" gives
                            // "/s/wadi/map/MOI_OSM_Taiwan_TOPO_Rudy.map".
                            String filename = zipTargetPath + FILE_RUDYMAP_MAP.replace(".zip", "");
                            saveCookies(COOKIES_MAP_PATH, filename);
                            break;
                        case COOKIES_MAP_PATH_MAPSFORGE:
                            // Stored under the ordinary MAP_PATH key. saveFilename in the
                            // unzip-free folder matches where networkTask wrote the file, because
                            // both paths come from the same unzipPath.
                            String filename_mapsforge = zipTargetPath + saveFilename;
                            saveCookies(COOKIES_MAP_PATH, filename_mapsforge);
                            break;
                        case COOKIES_RENDER_PATH:
                            String renderName = zipTargetPath + "MOI_OSM.xml";
                            saveCookies(COOKIES_RENDER_PATH, renderName);
                            break;
                        case COOKIES_HILL_SHADING_PATH:
                            saveCookies(COOKIES_HILL_SHADING_PATH, zipTargetPath);
                            break;
                        case COOKIES_ALL_PATH:
                            // For the combined archives zipTargetPath is the save-folder root, so
                            // each recorded path points into one of the archive's subfolders.
                            String mapName = zipTargetPath + "map" + File.separator + FILE_RUDYMAP_MAP.replace(".zip", "");
                            saveCookies(COOKIES_MAP_PATH, mapName);
                            renderName = zipTargetPath + "mapthemes" + File.separator + "MOI_OSM.xml";
                            saveCookies(COOKIES_RENDER_PATH, renderName);
                            String hillName = zipTargetPath + "hgt";
                            saveCookies(COOKIES_HILL_SHADING_PATH, hillName);
                            break;
                        case COOKIES_ALL_LITE_PATH:
                            mapName = zipTargetPath + "map" + File.separator + FILE_RUDYMAP_ALL_LITE.replace(".zip", ".map");
                            saveCookies(COOKIES_MAP_PATH, mapName);
                            renderName = zipTargetPath + "mapthemes" + File.separator + "MOI_OSM_Lite.xml";
                            saveCookies(COOKIES_RENDER_PATH, renderName);
                            hillName = zipTargetPath + "hgt";
                            saveCookies(COOKIES_HILL_SHADING_PATH, hillName);
                            break;
                    }
                }
            }
        }
    };

    //處理地圖下載的SSL問題
    public static void handleSSLHandshake() {
        // SDK Version 29 之後,OS本身就支援 TLS_1.3, 就不需要 Conscrypt庫
        if (Build.VERSION.SDK_INT >= 29) return;
        SSLContext sslContext = null;
        try {
            // Security.insertProviderAt returns -1 and changes nothing when the provider is
            // already installed, so repeated calls on later downloads do not stack providers.
            Security.insertProviderAt(Conscrypt.newProvider(), 1);
            sslContext = SSLContext.getInstance("TLSv1.3");
            sslContext.init(null, null, null);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(new NoSSLv3SocketFactory(sslContext.getSocketFactory()));
    }

    // download file.zip from this URL
    public void downloadURLbyHTTPS(String urlStr, String strPath) throws IOException {
        // Fails early when there is no active network or it is not available. The method sets
        // isDownloadError and returns normally, so networkTask skips unzipping without going
        // through its catch blocks.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager.getActiveNetworkInfo() == null) {
            isDownloadError = true;
            strHandleMessage = "無可用的網路連線";
            strHandleTitle = "下載失敗!!";
            sendMsg(HANDLE_SHOW_ERROR);
            return;
        } else if (!connectivityManager.getActiveNetworkInfo().isAvailable()) {
            isDownloadError = true;
            strHandleMessage = "網路連線無法使用";
            strHandleTitle = "下載失敗!!";
            sendMsg(HANDLE_SHOW_ERROR);
            return;
        }
        URL url = new URL(urlStr);

        // get file from url
        HttpsURLConnection connection;
        // Must come before openConnection, because the default socket factory is picked up when
        // the connection object is created.
        handleSSLHandshake();
        connection = (HttpsURLConnection) url.openConnection();
        // The User-Agent names the app version and appends the system http.agent property.
        connection.setRequestProperty("User-Agent", "wadi/v." + tool.getWadiVersion(this) + " " + System.getProperty("http.agent"));
        connection.setHostnameVerifier(tool.hnv);

        // getResponseCode sends the request. Only 200 continues; every other code ends the
        // download with an error dialog, and codes missing from the inner switch get the general
        // text only.
        switch (connection.getResponseCode()) {
            case HttpsURLConnection.HTTP_OK:
                // An unknown length (-1) or zero becomes 1 with a notice, so the progress bar has
                // a nonzero max. HANDLE_DOWNLOAD_ING then raises the max to follow curSize.
                maxSize = connection.getContentLength();
                if (maxSize <= 0) {
                    strHandleMessage = "無法獲知檔案大小";
                    sendMsg(HANDLE_SHOW_MESSAGE);
                    maxSize = 1;
                }
                break;
            default:
                isDownloadError = true;
                strHandleMessage = "網路連線失敗";
                switch (connection.getResponseCode()) {
                    case HttpsURLConnection.HTTP_NOT_FOUND:
                        strHandleMessage += "\n連線網址不存在!";
                        break;
                    case HttpsURLConnection.HTTP_FORBIDDEN:
                        strHandleMessage += "\n連線網址禁止!";
                        break;
                    case HttpsURLConnection.HTTP_INTERNAL_ERROR:
                        strHandleMessage += "\n連線網址錯誤或不存在!";
                        break;
                    case HttpsURLConnection.HTTP_GATEWAY_TIMEOUT:
                        strHandleMessage += "\n連線網址逾時!";
                        break;
                }
                strHandleTitle = "下載失敗!!";
                sendMsg(HANDLE_SHOW_ERROR);
                return;
        }

        // this will be useful to save the file
        InputStream input = connection.getInputStream();
        if (input == null) throw new RuntimeException("stream is null");

        FileOutputStream output = null;
        try {
        File sdCard = new File(strPath),
                saveFile = new File(strPath + saveFilename);
        if (!sdCard.exists()) sdCard.mkdirs();
        if (!saveFile.exists()) saveFile.createNewFile();
        output = new FileOutputStream(saveFile);
        //now attach the OutputStream to the file object, instead of a String representation
        int fileSize = 0;
        byte data[] = new byte[1024];
        curSize = 0;
        // Posted before the first chunk. The handler processes messages in order, so the dialog
        // exists before any HANDLE_DOWNLOAD_ING is handled.
        sendMsg(HANDLE_DOWNLOAD_START);
        while (true) {
            // One read of at most 1024 bytes per pass, with one progress message per chunk
            // written.
            fileSize = input.read(data);
            if (fileSize == -1) {
                break;
            } else {
                output.write(data, 0, fileSize);
                curSize += fileSize;
                sendMsg(HANDLE_DOWNLOAD_ING);
            }
            // Cancellation is checked after each written chunk, so at most one more chunk is saved
            // once isContinue turns false.
            if (!isContinue) break;
        }
        } catch (IOException | RuntimeException e) {
            UnZipUtils.closeQuietly(input);
            connection.disconnect();
            throw e;
        } finally {
            if (output != null) output.close();
        }
        try {
            input.close();
        } catch (Exception e) {
            isDownloadError = true;
            strHandleMessage = e.getMessage();
            strHandleTitle = "下載失敗!!";
            sendMsg(HANDLE_SHOW_ERROR);
            return;
        }
        // After a complete zip download the dialog is only closed, because unzipping opens its
        // own. A plain file ends here with the completion dialog. A cancelled download has its
        // partial file deleted.
        if (isContinue) {
            if (isNeedUnzip) sendMsg(HANDLE_DOWNLOAD_END);
            else sendMsg(HANDLE_FINISH);
        } else deleteZipFile(strPath + saveFilename);
    }

    // download file.zip from this URL
    public void downloadURLbyHTTP(String urlStr, String strPath) throws IOException {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager.getActiveNetworkInfo() == null) {
            isDownloadError = true;
            strHandleMessage = "無可用的網路連線";
            strHandleTitle = "下載失敗!!";
            sendMsg(HANDLE_SHOW_ERROR);
            return;
        } else if (!connectivityManager.getActiveNetworkInfo().isAvailable()) {
            isDownloadError = true;
            strHandleMessage = "網路連線無法使用";
            strHandleTitle = "下載失敗!!";
            sendMsg(HANDLE_SHOW_ERROR);
            return;
        }
        URL url = new URL(urlStr);

        // get file from url
        URLConnection connection;
        connection = url.openConnection();
        connection.connect();

        maxSize = connection.getContentLength();
        if (maxSize <= 0) throw new RuntimeException("無法獲知檔案大小 ");

        // this will be useful to save the file
        InputStream input = connection.getInputStream();
        if (input == null) throw new RuntimeException("stream is null");


        FileOutputStream output = null;
        try {
        File sdCard = new File(strPath),
                saveFile = new File(strPath + saveFilename);
        if (!sdCard.exists()) sdCard.mkdirs();
        if (!saveFile.exists()) saveFile.createNewFile();
        output = new FileOutputStream(saveFile);
        //now attach the OutputStream to the file object, instead of a String representation
        int fileSize = 0;
        byte data[] = new byte[1024];
        curSize = 0;
        sendMsg(HANDLE_DOWNLOAD_START);
        while (true) {
            fileSize = input.read(data);
            if (fileSize == -1) {
                break;
            } else {
                output.write(data, 0, fileSize);
                curSize += fileSize;
                sendMsg(HANDLE_DOWNLOAD_ING);
            }
            if (!isContinue) break;
        }
        } catch (IOException | RuntimeException e) {
            UnZipUtils.closeQuietly(input);
            throw e;
        } finally {
            if (output != null) output.close();
        }
        try {
            input.close();
        } catch (Exception e) {
            isDownloadError = true;
            strHandleMessage = e.getMessage();
            strHandleTitle = "下載失敗!!";
            sendMsg(HANDLE_SHOW_ERROR);
            return;
        }
        if (isContinue) {
            if (isNeedUnzip) sendMsg(HANDLE_DOWNLOAD_END);
            else sendMsg(HANDLE_FINISH);
        } else deleteZipFile(strPath + saveFilename);
        if (!isContinue) deleteZipFile(strPath + saveFilename);
    }

    //解壓縮zip檔
    public void unZipFile(String zipSourcePath, String zipTargetPath) {
        // The target folder is created first, because isInsideDir compares canonical paths against
        // it.
        File f = new File(zipTargetPath);
        if (!f.exists()) f.mkdirs();
        File file = new File(zipSourcePath);
        FileInputStream is = null;
        ZipInputStream zis = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            is = new FileInputStream(file);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ent = null;
            zis.closeEntry();

            // Progress for unzipping is measured against the archive's size on disk, not the
            // larger unpacked size.
            maxSize = is.getChannel().size();
            curSize = 0;
            sendMsg(HANDLE_UNZIP_START);
            while ((ent = zis.getNextEntry()) != null) {
                sendMsg(HANDLE_UNZIP_ING);
                curZipFilename = zipTargetPath + ent.getName();
                // Entries whose canonical path falls outside the target folder, such as names with
                // "../", are skipped silently.
                if (!isInsideDir(f, new File(curZipFilename))) continue;
                // With the alternate folder layout, entries from a combined archive are moved to
                // that layout's folder names: ".../0/oruxmaps/map/x.map" becomes
                // ".../0/oruxmaps/mapfiles/x.map".
                if (DOWNLOAD_MAP_SAVE_PATH.contains("0/oruxmaps")) {
                    if (curZipFilename.contains("0/oruxmaps/map/"))
                        curZipFilename = curZipFilename.replace("0/oruxmaps/map/", "0/oruxmaps/mapfiles/");
                    else if (curZipFilename.contains("0/oruxmaps/mapthemes/"))
                        curZipFilename = curZipFilename.replace("0/oruxmaps/mapthemes/", "0/oruxmaps/mapstyles/");
                    else if (curZipFilename.contains("0/oruxmaps/hgt/"))
                        curZipFilename = curZipFilename.replace("0/oruxmaps/hgt/", "0/oruxmaps/dem/");
                }
                File fout = new File(curZipFilename);
                // A name ending in '/' marks a directory entry, which is only created. Any other
                // entry is written as a file after creating its parent folders, because an entry
                // can appear before its folder entry.
                if (!fout.isDirectory() && curZipFilename.charAt(curZipFilename.length() - 1) != '/') {
                    File fout_parent_dir = fout.getParentFile();
                    fout_parent_dir.mkdirs();
                    byte[] buffer = new byte[BUFF_SIZE];
                    int readLen = 0;
                    fos = new FileOutputStream(fout);
                    bos = new BufferedOutputStream(fos, BUFF_SIZE);
                    while ((readLen = zis.read(buffer, 0, BUFF_SIZE)) != -1) {
                        bos.write(buffer, 0, readLen);
                        curSize += readLen;
                        // Counts unpacked bytes. These can pass maxSize within a large entry, and
                        // ProgressBar clamps progress to its max.
                        if (curSize > nextFactor) {
                            sendMsg(HANDLE_UNZIP_ING);
                            nextFactor = curSize + pctFactor;
                        }
                    }
                    bos.flush();
                    bos.close();
                    fos.close();

                    // After each file, progress jumps back to the archive read position. Because
                    // of input buffering this can be ahead of the bytes actually decoded.
                    curSize = is.getChannel().position();
                    sendMsg(HANDLE_UNZIP_ING);
                } else fout.mkdir();
            }

            zis.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            isDownloadError = true;
            strHandleMessage = e.toString();
            strHandleTitle = "解壓縮失敗!!";
            sendMsg(HANDLE_SHOW_ERROR);
            return;
        } finally {
            UnZipUtils.closeQuietly(bos);
            UnZipUtils.closeQuietly(fos);
            UnZipUtils.closeQuietly(zis);
            UnZipUtils.closeQuietly(is);
        }
        sendMsg(HANDLE_FINISH);
    }

    /**
     * True when target is dir itself or lies below it. With base /s/map, the path /s/map/a.map is
     * inside, while /s/map2/a.map and /s/x are not, because the check appends a separator before
     * the prefix test.
     */
    private static boolean isInsideDir(File dir, File target) throws IOException {
        String base = dir.getCanonicalPath();
        String path = target.getCanonicalPath();
        return path.equals(base) || path.startsWith(base + File.separator);
    }

    /**
     * The boolean result of delete is ignored. A missing file does nothing.
     */
    public void deleteZipFile(String zipSourcePath) {
        File file = new File(zipSourcePath);
        if (file.exists()) file.delete();
    }

    /**
     * Posts only a code, from either thread, to the main-thread handler. Data is read from fields
     * when the message is handled, so a queued progress message shows the latest curSize, not the
     * value at send time.
     */
    private void sendMsg(int getMsgCode) {
        Message msg = new Message();
        msg.what = getMsgCode;
        handler.sendMessage(msg);
    }

    /**
     * Created during construction on the main thread, so the no-argument Handler is bound to the
     * main looper and every dialog change runs there.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case -1:
                        Toast.makeText(DownloadActivity.this, msg.getData().getString("error"), Toast.LENGTH_SHORT).show();
                        break;
                    case HANDLE_DOWNLOAD_START:
                        // Appends the size in MiB to the confirmation text, so the completion
                        // dialog shows it too. 346,030,080 bytes prints as "330.00 M", and an
                        // unknown length (maxSize 1) prints as "0.00 M".
                        downloadMessage += String.format("\n檔案大小: %.2f M", maxSize / 1024.0 / 1024.0);
                        showProgressDialog("檔案下載中, 請稍待...", downloadMessage, (int) maxSize);
                        break;
                    case HANDLE_UNZIP_START:
                        showProgressDialog(" 解壓縮中[" + saveFilename.replace(DOWNLOAD_MAP_SAVE_PATH, "") + "]中...", "請稍待...", (int) maxSize);
                        // One hundredth of the archive size. Archives under 100 bytes give 0, and
                        // nextFactor 0 then sends a message after every buffer.
                        pctFactor = maxSize == 0 ? 1 : maxSize / 100;
                        if (pctFactor <= 0) nextFactor = 0;
                        else nextFactor = pctFactor;
                        break;
                    case HANDLE_ABORT:
                        // The download loop stops at its next check. The unzip loop does not read
                        // this flag, but finish dialogs are shown only while isContinue is true.
                        isContinue = false;
                        closeProgressBar();
                        progressBar = null;
                        break;
                    case HANDLE_FINISH:
                        if (isContinue) {
                            closeProgressBar();
                            showDialogMessage("下載完成", downloadMessage);
                        }
                        break;
                    case HANDLE_COPY_FINISH:
                        if (isContinue) {
                            closeProgressBar();
                            showDialogMessage("複製完成", String.format("共計複製%d個檔案", curSize));
                        }
                        break;
                    case HANDLE_SHOW_ERROR:
                        // An empty message is ignored and leaves the progress dialog open.
                        if (strHandleMessage != null && strHandleMessage.length() > 0) {
                            closeProgressBar();
                            progressBar = null;
                            showDialogMessage(strHandleTitle, strHandleMessage);
                        }
                        break;
                    case HANDLE_SHOW_MESSAGE://單純顯示msg
                        if (strHandleMessage != null && strHandleMessage.length() > 0) tool.showMessage(strHandleMessage);
                        break;
                    case HANDLE_DOWNLOAD_END:
                        // Closes the download dialog between download and unzip;
                        // HANDLE_UNZIP_START opens a new one.
                        closeProgressBar();
                        break;
                    case HANDLE_UNZIP_ING:
                        // The title shows the entry path relative to the save folder, e.g.
                        // "map/x.map".
                        String currentZipShort = curZipFilename.replace(DOWNLOAD_MAP_SAVE_PATH, "");
                        if (progressBar != null && progressBar.isShowing()) {
                            progressBar.setTitle(String.format("解壓縮:%s", currentZipShort));
                            progressBar.setProgress((int) curSize);
                        }
                        break;
                    case HANDLE_COPY_START:
                        showProgressDialog("開始複製檔案...", "請稍待...", (int) maxSize);
                        break;
                    case HANDLE_COPY_ING:
                        String copyingShort = copyingFile.replace(ROOT_OLD + File.separator, "");
                        if (progressBar != null && progressBar.isShowing()) {
                            progressBar.setTitle("複製檔案中...");
                            progressBar.setMessage(copyingShort);
                            progressBar.setProgress((int) curSize);
                        }
                        break;
                    case HANDLE_DOWNLOAD_ING:
                        if (progressBar != null) {
                            // When the content length was unknown, maxSize starts at 1 and grows
                            // to curSize on each chunk, so the bar stays full instead of showing a
                            // share.
                            if (curSize > maxSize) {
                                maxSize = curSize;
                                progressBar.setMax((int) maxSize);
                            }
                            progressBar.setProgress((int) curSize);
                        }
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Builds a new non-cancelable horizontal dialog for each start message. Back cannot close it;
     * only its button posts HANDLE_ABORT through the same queue. It shows nothing once the
     * activity is finishing or destroyed.
     */
    public void showProgressDialog(String pTitle, String pMessage, int max) {
        if (isFinishing() || isDestroyed()) return;
        progressBar = new ProgressDialog(this);
        progressBar.setTitle(pTitle);
        progressBar.setMessage(pMessage);
        progressBar.setIcon(R.drawable.ic_alert);
        progressBar.setIndeterminate(false);
        progressBar.setMax(max);
        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBar.setCancelable(false);
        progressBar.setButton(DialogInterface.BUTTON_NEGATIVE, "取消下載",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sendMsg(HANDLE_ABORT);
                    }
                });
        if (!isFinishing() && !isDestroyed()) progressBar.show();
    }

    /**
     * Dismiss errors, such as a window already gone, are swallowed. The reference is cleared in
     * every case, so later progress messages skip their update.
     */
    public void closeProgressBar() {
        try {
            if (progressBar != null && progressBar.isShowing()) progressBar.dismiss();
        } catch (Exception e) {
        } finally {
            progressBar = null;
        }
    }

    /**
     * Opens the URL only if some app resolves ACTION_VIEW for it; otherwise it shows a message.
     */
    public void webBrowserIntent(String url) {
        if (tool.isEmptyString(url)) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        if (intent.resolveActivity(getPackageManager()) != null) startActivity(intent);
        else tool.showMessage("找不到可開啟的應用程式");
    }

    /**
     * Accepts only an existing directory. It appends a separator, so "/s/Download" becomes
     * "/s/Download/". The value is saved through BalaTool.saveCookies and applies to later
     * downloads only.
     */
    public void confirmChangeMapSavePath(final String path) {
        if (tool.isEmptyString(path)) return;
        File f = new File(path);
        if (!f.exists() || !f.isDirectory()) return;

        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_alert)
                .setTitle("更換地圖存放路徑？")
                .setMessage(String.format("未來下載的地圖相關檔案, 將存放在此路徑:\n\n%s",
                        path))
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                        DOWNLOAD_MAP_SAVE_PATH = path + File.separator;
                        valDownloadMapSavePath.setText(DOWNLOAD_MAP_SAVE_PATH);
                        tool.saveCookies("DOWNLOAD_MAP_SAVE_PATH", DOWNLOAD_MAP_SAVE_PATH);
                        tool.showMessage("路徑更放完成");
                    }
                })
                .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();

    }

    /**
     * Writes a string preference only if the value names an existing file or folder. The exception
     * is RUDY_MAP_WEB, whose value is a label. A missing path shows an error dialog and saves
     * nothing. Null key or value is ignored, and commit writes synchronously, also when called
     * from the worker thread.
     */
    public void saveCookies(String key, String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        if (key != null && value != null) {
            if (!key.equals("RUDY_MAP_WEB") && !new File(value).exists()) {
                strHandleMessage = "無此檔案: " + value;
                strHandleTitle = "下載失敗!!";
                sendMsg(HANDLE_SHOW_ERROR);
                return;
            }
            editor.putString(key, value);
            editor.commit();
        }
    } //end saveCookies

    /**
     * Loads every setting the page shows or uses, with the defaults in the second arguments. The
     * save path falls back to WADI_PATH.
     */
    public void readCookies() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        isAlwaysOn = preferences.getBoolean("saveAlwaysOn", false);
        DOWNLOAD_MAP_SAVE_PATH = preferences.getString("DOWNLOAD_MAP_SAVE_PATH", WADI_PATH);
        rudyMapWeb = preferences.getString("RUDY_MAP_WEB", DEFAULT_RUDYMAP_SITE);
        expandMode = preferences.getInt("DOWNLOAD_EXPAND_MODE", View.VISIBLE);
        myDownloadMap = preferences.getString("MY_DOWNLOAD_MAP", defUserDefineURL);
        myDownloadStyle = preferences.getString("MY_DOWNLOAD_STYLE", defUserDefineURL);
        myDownloadDEM = preferences.getString("MY_DOWNLOAD_DEM", defUserDefineURL);

        FILE_CHOOSER = tool.getCookieFileChooser();
        MY_NAME = preferences.getString("I_AM_HERE_MY_NAME", "");
    } //end readCookies

    /**
     * Selects the spinner entry whose label equals the saved mirror. Setting i to 99 ends the loop
     * at the first match. With no match, the index keeps its current value, 0 at startup.
     */
    public void redrawLayout() { //重繪畫面
        for (int i = 0; i < lstRudyWeb.length; i++) {
            if (rudyMapWeb.equals(lstRudyWeb[i])) {
                spRudyMapWeb.setSelection(i);
                rudyMapWebIdx = i;
                i = 99;
            }
        }
        valMyDownloadMap.setText(myDownloadMap);
        valMyDownloadStyle.setText(myDownloadStyle);
        valMyDownloadDEM.setText(myDownloadDEM);

        valDownloadMapSavePath.setText(DOWNLOAD_MAP_SAVE_PATH);
    }

    // ---------------- Alert Box ----------------
    public void showDialogMessage(String title, String message) {
        if (isFinishing()) {
            Log.e("showDialogMessage: ", message);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.ic_wadi_green)
                .show();
    }

    // ------------- 下拉選單呼叫物件 -------------------
    class intervalSelectdListener implements AdapterView.OnItemSelectedListener {
        /**
         * Stores the chosen label and its position; the position then indexes every mirror URL
         * array. The key is exempt from saveCookies' file check, so the label is saved as is.
         */
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            int adapterID = adapterView.getId();
            if (adapterID == R.id.spRudyMapWeb) {
                rudyMapWeb = lstRudyWeb[i];
                rudyMapWebIdx = i;
                saveCookies("RUDY_MAP_WEB", rudyMapWeb);
            }
        }

        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }//end spinner intervalSelected


}//end class
