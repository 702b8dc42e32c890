/*
 * Settings screen that loads the app's preferences from the default SharedPreferences into fields,
 * shows them in its views and writes every change straight back. onCreate binds the views, then
 * readCookies reads and normalizes each key (clamping intervals, replacing missing files with
 * defaults, migrating legacy keys), writes the result back through saveCookies and fills the
 * numeric texts via initLayoutByCookies, after which redrawLayout sets the checkboxes, radio
 * groups, spinners and path labels. Three inner listener classes copy view state into fields and
 * call saveCookies unless isInitial marks a programmatic refresh. File, color, download and
 * check-list screens answer through onActivityResult, keyed by literal request codes. The
 * seek-bar, text and date dialogs instead store a single key with tool.saveCookies and then reload
 * or update the affected view.
 */
package tw.fenvitia.balawu.wadi;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.Calendar;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.ColorChooser;
import tw.fenvitia.balawu.toolbox.DialogEditText;
import tw.fenvitia.balawu.toolbox.MyConstant;
import tw.fenvitia.balawu.toolbox.SeekBarChooser;

public class SetupActivity extends AppCompatActivity {

    /**
     * Codes stored under the AUTO_SEND_LOCATION preference; together with the three declared
     * further down they are the same six strings held in valAutoSendLocation, which turns a
     * spinner position into the stored code.
     */
    static final String AUTO_SEND_CHOOSER = "CHOOSER";
    static final String AUTO_SEND_EMAIL = "EMAIL";
    static final String AUTO_SEND_LINE_NOTIFY = "LINE_NOTIFY";

    /**
     * Static, so evaluated once when the class loads; WADI_PATH and defMapSourcePath are built
     * from ROOT at that same moment, so assigning ROOT later does not move them.
     */
    public static String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static String WADI_PATH = ROOT + File.separator + "wadi" + File.separator;
    public static String defMapSourcePath = WADI_PATH + "map" + File.separator + "onlinemapsources_wadi.xml";
    public static final int REQUEST_EDIT_CLD = 0x125;
    public static final int REQUEST_CHOOSE_REF_LINE_COLOR = 0x2C6;
    public static final int REQUEST_CHOOSE_REC_LINE_COLOR = 0x2D0;
    public static final int REQUEST_CHOOSE_GRID_LINE_COLOR = 0x2DA;
    public static final int REQUEST_CHOOSE_GUIDE_LINE_COLOR = 0x2E4;
    public static final int REQUEST_CHOOSE_CIRCLE_NEAR_COLOR = 0x2EE;
    public static final int REQUEST_CHOOSE_LINE_ARROW_COLOR = 0x2D2;
    public static final int REQUEST_CHOOSE_MARKER_LABEL_COLOR = 0x2F8;
    public static final int REQUEST_CHOOSE_MARKER_LABEL_BACKGROUND_COLOR = 0x2FA;
    public static final int REQUEST_CHOOSE_TITLE_LABEL_COLOR = 0x2FC;
    public static final int REQUEST_CHOOSE_TITLE_BACKGROUND_COLOR = 0x2FE;
    public static final int REQUEST_CHOOSE_CIRCLE_BITMAP_LINE_COLOR = 0x302;
    public static final int REQUEST_CHOOSE_CIRCLE_BITMAP_DIRECTION_LINE_COLOR = 0x304;
    /**
     * Stored labels for WINDY_INFO_TYPE; readCookies, redrawLayout and the radio listener each
     * compare against the same literal text, so a change of spelling has to be made in every one
     * of them.
     */
    static final String WINDY_INFO_TYPE_BASIC = "一般";
    static final String WINDY_INFO_TYPE_METEO = "氣象圖";
    /**
     * Same label that readCookies falls back to when tool.getCurrentLocationMarkerIndex does not
     * recognise the stored marker name.
     */
    static final String CURRENT_POSITION_SIZE_NORMAL = "一般";
    /**
     * ELE_FROM holds one of these two; redrawLayout checks the GPS button only for an exact "GPS"
     * and treats any other text as HGT.
     */
    static final String ELE_FROM_GPS = "GPS";
    static final String ELE_FROM_HGT = "HGT";
    /**
     * Tile URL templates in which {$x}, {$y} and {$z} are placeholders for tile column, row and
     * zoom level.
     */
    static final String GOOGLE_MAP_URL = "mt1.google.com/vt/lyrs=p&x={$x}&y={$y}&z={$z}";
    static final String OSM_MAP_URL = "tile.openstreetmap.org/{$z}/{$x}/{$y}.png";
    static final String AUTO_SEND_OFF = "OFF";
    static final String AUTO_SEND_TELEGRAM = "TELEGRAM";
    static final String AUTO_SEND_GOOGLE_SHEET = "GOOGLE_SHEET";
    /**
     * Codes kept in AUTO_SEND_FORMAT; redrawLayout checks the full button only for "FULL" and
     * shows every other value as simple.
     */
    static final String AUTO_SEND_FORMAT_FULL = "FULL";
    static final String AUTO_SEND_FORMAT_SIMPLE = "SIMPLE";

    /**
     * Path and label settings with no initializer, so they stay null until readCookies assigns
     * them; redrawLayout calls equals on markerStyle, markerSeqType and travelIcon and therefore
     * must run after readCookies.
     */
    String refGPXpath;
    String mapFilePath;
    String renderFilePath;
    String overlayMapFile;
    String hillShadingPath;
    String travelIcon;
    String markerStyle;
    String markerSeqType;
    String travelPicturePath;
    /**
     * View handles bound in onCreate by findViewById; val* views show text or check state, txt*
     * views show numbers or act as color swatches through their background, and rg* and sp* views
     * hold the choice settings.
     */
    TextView valGPXpath;
    TextView valMapPath;
    TextView valOverlayMapFile;
    TextView valRenderPath;
    TextView valHillShadingPath;
    TextView valPicturePath;
    TextView valEndPointName;
    TextView valEndPointLatLon;
    TextView valGoogleSheetID;
    TextView valMapSourcePath;
    CheckBox valAutoAskRightMap;
    CheckBox valAutoMeasure;
    CheckBox valAutoLoadRefGPX;
    CheckBox valAlwaysOn;
    CheckBox valAutoUnlockScreen;
    CheckBox valHideNavigation;
    CheckBox valManualRotateMap;
    CheckBox valVibrateOn;
    CheckBox valAccumulateMiles;
    CheckBox valAutoChangeCircleNearRadius;
    CheckBox valShowMapDashboard;
    CheckBox valShowActionBar;
    CheckBox valShowGridLine;
    CheckBox valShowGridLineValue;
    CheckBox valShowCurrentLocation;
    CheckBox valShowRecordingInfo;
    CheckBox valShowBottomControlPanel;
    CheckBox valShowRightControlPanel;
    CheckBox valShowScaleBar;
    CheckBox valShowFixedInfo;
    CheckBox valShowCompass;
    CheckBox valShowMeasureToolbar;
    CheckBox valShowDBFilter;
    CheckBox valAutoSaveRecGPX;
    CheckBox valRefGPXSameColor;
    CheckBox valMarkHere;
    CheckBox valMarkNearPOI;
    CheckBox valShowCircleNear;
    CheckBox valAutoSendFarAway;
    CheckBox valAutoSendNearMarker;
    CheckBox valAutoSendAddMarker;
    CheckBox valAutoSendGoogleSheet;
    TextView valAutoSendIntervalTime;
    CheckBox valUsePictureMarker;
    CheckBox valKmzPictureShowInfo;
    CheckBox valShowEndMarker;
    CheckBox valShowTravelAltitude;
    CheckBox valGpsTurnAlarm;
    CheckBox valUseRenderFile;
    CheckBox valUseOverlayMap;
    CheckBox valUseHillShading;
    CheckBox valUseRenderLabel;
    CheckBox valMapPicShowSpecialMarker;
    CheckBox valVolumnChangeZoomLevel;
    TextView valTelegramChatID;
    TextView valTelegramToken;
    CheckBox valJump2WithRainStation;
    CheckBox valShowRainStationRange;
    TextView valWatcherEmail;
    TextView valLineNotifyAPI;
    TextView valLineNotifyToken;
    TextView valMyName;
    TextView valOnlineMapUrl;

    TextView txtTrackLineWidth;
    TextView txtTravelPlayRate;
    TextView txtPictureShowTimes;
    TextView txtIntervalDist;
    TextView txtFarAwayDistance;
    TextView txtNearMarkerDistance;
    TextView txtIntervalTimes;
    TextView txtHideTimes;
    TextView txtChartFillAlpha;
    TextView txtChartMinHeight;
    TextView txtKmzPictureSize;
    TextView txtBigFileSize;
    TextView txtMapPicZoomRate;
    TextView txtOverlayMapAlpha;
    TextView txtGridLineWidth;
    TextView txtGridLineMinLevel;
    TextView txtGridLineColor;

    TextView txtGuideLineColor;
    TextView txtRecLineColor;
    TextView txtRefLineColor;
    TextView txtStaticTextSize;
    RadioGroup rgWindyInfoType;
    TextView txtWindyMapLevel;
    TextView txtMapLevel;
    RadioGroup rgOrentation;
    RadioGroup rgStartMode;
    RadioGroup rgOnlyGPS;
    RadioGroup rgEleFrom;
    RadioGroup rgFileChooser;
    RadioGroup rgMapSource;

    RadioGroup rgMapDirection;
    RadioGroup rgStartPosition;
    TextView txtLineArrowDensity;
    TextView txtLineArrowColor;

    TextView txtMarkerLabelColor;
    TextView txtMarkerLabelBackgroudColor;
    TextView txtMarkerBitmapSize;
    TextView txtMarkerLabelSize;
    TextView txtMarkerLabelBackgroundAlpha;

    RadioGroup rgMarkerNamePosition;

    TextView txtMapTextSize;
    RadioGroup rgKmzPictureType;
    RadioGroup rgMapPicDirection;
    RadioGroup rgStaticInfoDirection;
    TextView txtDirectionDegree;
    TextView txtDirectionTimes;
    TextView txtMileStoneInterval;
    TextView txtCircleNearColor;
    TextView txtCircleNearRadius;
    TextView txtCircleNearAlpha;
    Spinner spCurrentLocationMarker;
    Spinner spAutoSendLocation;
    RadioGroup rgAutoSendFormat;
    Spinner spMarkerStyle;
    Spinner spMarkerSeqType;
    Spinner spDatum;
    Spinner spTravelIcon;
    Spinner spSecondDatum;
    Spinner spFavorGpsFormat;
    Spinner spRainTimes;

    CheckBox valInaturaOnlyResearchGrade;
    CheckBox valTaxaFungi;
    CheckBox valTaxaProtozoa;
    CheckBox valTaxaPlantae;
    CheckBox valTaxaAves;
    CheckBox valTaxaReptilia;
    CheckBox valTaxaAmphibia;
    CheckBox valTaxaMammalia;
    CheckBox valTaxaActinopterygii;
    CheckBox valTaxaArachnida;
    CheckBox valTaxaInsecta;
    CheckBox valTaxaMollusca;
    CheckBox valTaxaAnimalia;
    CheckBox valTaxaChromista;
    TextView txtInaturaMonthRange;
    TextView valInaturaQueryText;
    TextView valInaturaUserList;
    RadioGroup rgInaturaDateType;
    TextView txtInaturaBegDay;
    TextView txtInaturaEndDay;
    EditText txtInaturaMinLat;
    EditText txtInaturaMinLon;
    EditText txtInaturaMaxLat;
    EditText txtInaturaMaxLon;
    TextView txtCWArainRange;

    /**
     * Writable database opened in onCreate; the helper is also used directly for table rebuilds
     * and for the check-list groups behind chooseFromCheckList.
     */
    SQLiteDatabase wadiDB;
    WadiDBHelper wadiDBHelper;
    /**
     * Resource string arrays loaded in onCreate; a spinner position indexes into the matching
     * array, and redrawLayout searches them to turn a stored label back into a position.
     */
    String[] lstCurrentLocationMarker;
    String[] lstAutoSendLocation;
    String[] lstMarkerStyle;
    String[] lstMarkerSeqType;
    String[] lstTravelIcon;
    String[] lstDatum;
    String[] lstSecondDatum;
    String[] lstFavorGpsFormat;
    String[] lstRainTimes;
    /**
     * Kept from onCreateOptionsMenu; the expand state itself lives in expandMode, not in the menu.
     */
    Menu optionMenu;

    TextView txtPauseCenterTimes;
    TextView txtGpsAccuracy;
    TextView txtGpsSpeed;
    View appLogo;
    View appTitle;
    TextView txtRDPFactor;
    TextView txtTileScaleFactor;
    /**
     * Copied from ROOT when the activity instance is built, so it keeps the value ROOT had at that
     * time.
     */
    public String ROOT_OLD = ROOT;

    /**
     * Working copies of every setting. readCookies overwrites them all in onCreate, so on a first
     * run the defaults passed to the SharedPreferences getters decide the values rather than these
     * initializers; windyMapLevel, for example, starts at 12 here but readCookies falls back to
     * 15.
     */
    String SCREEN_ORIENTATION = "直式";
    String MAP_DIRECTION = "行進方向";
    String CURRENT_LOCATION_MARKER = "一般";
    int LocationChange_TIME = 5;
    int LocationChange_DIST = 5;
    int LocationAccuracyRange = 20;
    int LocationSpeedRange = 10;
    int DirectionChange_TIME = 5;
    int DirectionChange_DEGRESS = 5;
    int panelHideTimes = 0;
    int pauseCenterTimes = 10;
    int AUTO_SEND_INTERVAL_TIME = 0;
    String START_MODE = "MAP";
    String FILE_CHOOSER = "TREE";
    String ONLY_GPS = "YES";
    String ELE_FROM = "GPS";
    String START_LOCATION = "CURRENT";
    String AUTO_SEND_LOCATION = "OFF";
    String AUTO_SEND_FORMAT = "FULL";
    String WATCHER_EMAIL = "";
    String LINE_NOTIFY_API = "";
    String LINE_NOTIFY_TOKEN = "";
    String TELEGRAM_CHAT_ID = "";
    String TELEGRAM_TOKEN = "";
    String GOOGLE_SHEET_ID = "";
    String MY_NAME = "";
    String WINDY_INFO_TYPE = "一般";
    int windyMapLevel = 12;
    int cwaRainRange = 5;
    boolean isShowRainStationRange = true;
    boolean isJump2WithRainStation = true;
    boolean isVibrateOn = true;
    boolean isAutoSendAddMarker = false;
    boolean isAutoSendNearMarker = false;
    boolean isAutoSendFarAway = false;
    boolean isAutoSendGoogleSheet = false;
    /**
     * Packed ARGB color ints; they also serve as fallbacks in readCookies and in onActivityResult
     * when the returned intent has no "Color" extra.
     */
    int defRefLineColor = -16776961;
    int defRecLineColor = -65536;
    int defGridLineColor = -4259625;
    int defGuideLineColor = -1118720;
    int defCircleNearColor = 536936192;
    /**
     * Field initializers run from top to bottom, so the def* colors must stay declared above any
     * field that copies them, or the copy would read 0.
     */
    int recLineColor = defRecLineColor;
    int refLineColor = defRefLineColor;
    int trackLineWidth = 12;
    int lineArrowColor = defRecLineColor;
    int lineArrowDensity = 0;
    int travelPlayRate = 60;
    int pictureShowTimes = 5;
    int farAwayDistance = 50;
    int nearMarkerDistance = 50;
    int chartMinHeight = 800;
    int kmzPictureSize = 512;
    int bigFileSize = 5;
    String kmzPictureType = "png";
    String mapPicDirection = "直式";
    String staticInfoDirection = "橫式";
    int defZoomLevel = 18;
    float mapTextSize = 1.0F;
    float mapPicZoomRate = 1.0F;
    float overlayMapAlpha = 1.0F;
    boolean isAlwaysOn = false;
    boolean isAutoUnlockScreen = false;
    boolean isHideNavigation = false;
    boolean isShowMapDashboard = true;
    boolean isShowActionBar = true;
    boolean isShowCurrentLocation = true;
    boolean isShowRecordingInfo = true;
    boolean isShowBottomControlPanel = true;
    boolean isShowRightControlPanel = true;
    boolean isShowScaleBar = true;
    boolean isShowFixedInfo = true;
    boolean isShowCompass = false;
    boolean isGpsTurnAlarm = true;
    boolean isShowDBFilter = false;
    boolean isAutoSaveRecGPX = false;
    boolean isAutoLoadRefGPX = true;
    boolean isRefGPXSameColor = false;
    boolean isUseRenderfile = true;
    boolean isUseOverlayMap = false;
    boolean isUseHillShading = false;
    boolean isUseRenderLabel = true;
    boolean isManualRotatemap = false;
    boolean isAutoMeasure = false;
    boolean isAutoAskRightMap = false;
    boolean isUsePictureMarker = false;
    boolean isAccumulateMiles = true;
    boolean isMarkHere = false;
    boolean isMarkNearPOI = true;
    boolean isShowCircleNear = false;
    boolean isAutoChangeCircleNearRadius = true;
    boolean isShowEndMarker = false;
    boolean isShowTravelAltitude = true;
    boolean isKmzPictureShowInfo = false;
    /**
     * Holds View.GONE or View.VISIBLE and is passed unchanged to setVisibility of every section in
     * expandMenu; saveCookies persists it as SETUP_EXPAND_MODE.
     */
    int expandMode = View.GONE;
    /**
     * End point; the cleared state written by clearParameter is an empty name at 0,0 with the end
     * marker hidden.
     */
    double endLat = 0.0;
    double endLon = 0.0;
    String endName = "";
    /**
     * Default locations under WADI_PATH; readCookies falls back to them when a stored path no
     * longer exists on disk.
     */
    String defMapFile = WADI_PATH + "map" + File.separator + "MOI_OSM_Taiwan_TOPO_Rudy.map";
    String defRenderFile = WADI_PATH + "mapthemes" + File.separator + "MOI_OSM.xml";
    String defHillShadingPath = WADI_PATH + "hgt";
    String defPicturePath = ROOT + File.separator + "DCIM" + File.separator;
    String mapSourcePath = defMapSourcePath;
    boolean isShowGridLine = false;
    boolean isShowGridLineValue = true;
    boolean isShowMeasureToolbar = true;
    boolean isMapPicShowSpecialMarker = false;
    boolean isVolumnChangeZoomLevel = false;
    int gridLineMinLevel = 14;
    int gridLineWidth = 2;
    int gridLineColor = defGridLineColor;
    int guideLineColor = defGuideLineColor;
    int circleNearRadius = 100;
    int circleNearAlpha = 48;
    int circleNearColor = defCircleNearColor;
    int defMarkerBitmapSize = 36;
    int defMarkerLabelSize = 42;
    int defMarkerLabelColor = -261892;
    int markerBitmapSize = defMarkerBitmapSize;
    int markerLabelSize = defMarkerLabelSize;
    int markerLabelColor = defMarkerLabelColor;
    int markerLabelBackgroundColor = Color.YELLOW;
    int markerLabelBackgroundAlpha = 128;
    int mileStoneInterval = 0;
    int staticTextSize = 36;
    int chartFillAlpha = 32;
    /**
     * Stored codes in spinner order: position 0 stores "OFF", position 2 stores "GOOGLE_SHEET",
     * and so on, both when the listener saves and when redrawLayout restores the selection.
     */
    String[] valAutoSendLocation = {"OFF", "TELEGRAM", "GOOGLE_SHEET", "EMAIL", "CHOOSER", "LINE_NOTIFY"};
    String markerNamePosition = "BOTTOM";
    String datum = "WGS84";
    String favorGpsFormat = "度";
    String secondDatum = "不需要";
    /**
     * Helpers created while the activity object is being constructed, with the activity as their
     * argument.
     */
    BalaTool tool = new BalaTool(this);
    MyParameter para = new MyParameter(this);
    /**
     * Nine labels; rainTimesIndex is a position in this list, and redrawLayout resets any index
     * outside 0 to 8 to 1 before it selects the spinner.
     */
    String[] rainLabel = {"MIN_10", "RAIN", "HOUR_3", "HOUR_6", "HOUR_12", "HOUR_24", "NOW", "latest_2days",
            "latest_3days"};
    int rainTimesIndex = 1;
    /**
     * Query settings for the iNatura list; each has its own preference key and is written by
     * saveCookies along with everything else.
     */
    String iNaturaQueryText = "";
    String iNaturaUserList = "";
    boolean isInaturaOnlyResearchGrade = false;
    boolean isTaxaFungi = false;
    boolean isTaxaProtozoa = false;
    boolean isTaxaPlantae = false;
    boolean isTaxaAves = false;
    boolean isTaxaReptilia = false;
    boolean isTaxaAmphibia = false;
    boolean isTaxaMammalia = false;
    boolean isTaxaActinopterygii = false;
    boolean isTaxaArachnida = false;
    boolean isTaxaInsecta = false;
    boolean isTaxaMollusca = false;
    boolean isTaxaAnimalia = false;
    boolean isTaxaChromista = false;
    int iNaturaMonthRange = 6;
    /**
     * Comma-separated names of the selected taxa, built from the isTaxa* flags in saveCookies and
     * split back into flags with contains in readCookies.
     */
    String lstInaturaListTaxa = "";
    /**
     * One of "ANY", "DATE" or "MONTH"; the begin and end days use the zero-padded year-month-day
     * text written by dateChooser.
     */
    String iNaturaDateType = "ANY";
    String iNaturaBegDay = "";
    String iNaturaEndDay = "";
    /**
     * True while views are filled from fields; the listeners skip saveCookies then, so
     * programmatic setChecked, check and setSelection calls do not write half-refreshed state
     * back.
     */
    boolean isInitial = false;
    /**
     * Bounding box for the iNatura query; without stored values it spans latitude 0 to 90 and
     * longitude 0 to 180.
     */
    double iNaturaMinLat = 0.0;
    double iNaturaMinLon = 0.0;
    double iNaturaMaxLat = 90.0;
    double iNaturaMaxLon = 180.0;
    /**
     * "ON_LINE" or "OFF_LINE"; redrawLayout checks the online button only for an exact "ON_LINE".
     */
    String mapSource = "OFF_LINE";
    String onlineMapUrl = "OSM_BASE";
    float tileScaleFactor = 1.0F;
    float rdpFactor = 1.5F;
    /**
     * Owns the ini XML export and import used by the option menu, the title-tap dialog and request
     * code 268.
     */
    MyConstant wadiConstant = new MyConstant(this);

    /**
     * Builds the screen: sets the layout, opens the database, binds every view, then loads
     * preferences and fills the views; the views must be bound before readCookies because
     * readCookies ends in initLayoutByCookies, which writes into them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // tool.setNormalMode is given the layout and toolbar ids; the findViewById calls below
        // need that layout to be in place.
        tool.setNormalMode(R.layout.activity_setup, R.id.setupToolbar, false);

        // tapping the toolbar title saves or reads the ini file
        Toolbar myToolbar = findViewById(R.id.setupToolbar);
        // The toolbar's second child is taken as the title view; if the toolbar's child order
        // differs, the click listener lands on another view.
        appTitle = myToolbar.getChildAt(1);
        appTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveOrReadIniFile();
            }
        });

        // Raised while the views are bound and listeners attached, then lowered before
        // readCookies, which sets and clears it again itself through initLayoutByCookies.
        isInitial = true;

        // database
        wadiDBHelper = WadiDBHelper.getInstance(this, null, 3);
        // The base path is handed to the helper before getWritableDatabase opens the database.
        wadiDBHelper.setWADI_PATH(WADI_PATH);
        wadiDB = wadiDBHelper.getWritableDatabase();

        // The map source path view is bound here and again further down; both lookups use the same
        // id and give the same view.
        valMapPath = findViewById(R.id.valMapPath);
        valOverlayMapFile = findViewById(R.id.valOverlayMapFile);
        valRenderPath = findViewById(R.id.valRenderPath);
        valHillShadingPath = findViewById(R.id.valHillShadingPath);
        valMapSourcePath = findViewById(R.id.valMapSourcePath);
        valWatcherEmail = findViewById(R.id.valWatcherEmail);
        valLineNotifyAPI = findViewById(R.id.valLineNotifyAPI);
        valLineNotifyToken = findViewById(R.id.valLineNotifyToken);
        valTelegramChatID = findViewById(R.id.valTelegramChatID);
        valTelegramToken = findViewById(R.id.valTelegramToken);
        valGoogleSheetID = findViewById(R.id.valGoogleSheetID);
        valMyName = findViewById(R.id.valMyName);
        valAutoSendIntervalTime = findViewById(R.id.valAutoSendIntervalTime);
        rgAutoSendFormat = findViewById(R.id.rgAutoSendFormat);
        // Radio listeners are attached now, before redrawLayout checks any button; isInitial is
        // true while redrawLayout runs, so those first checks update fields but do not save.
        rgAutoSendFormat.setOnCheckedChangeListener(new MyRadioGroupOnCheckedListener());
        rgWindyInfoType = findViewById(R.id.rgWindyInfoType);
        rgWindyInfoType.setOnCheckedChangeListener(new MyRadioGroupOnCheckedListener());
        txtWindyMapLevel = findViewById(R.id.txtWindyMapLevel);
        txtCWArainRange = findViewById(R.id.txtCWArainRange);
        rgMapDirection = findViewById(R.id.rgMapDirection);
        rgMapDirection.setOnCheckedChangeListener(new MyRadioGroupOnCheckedListener());
        rgMarkerNamePosition = findViewById(R.id.rgMarkerNamePosition);
        rgMarkerNamePosition.setOnCheckedChangeListener(new MyRadioGroupOnCheckedListener());
        txtDirectionTimes = findViewById(R.id.txtDirectionTimes);
        txtDirectionDegree = findViewById(R.id.txtDirectionDegree);
        valGPXpath = findViewById(R.id.valRefGPXpath);
        valMapSourcePath = findViewById(R.id.valMapSourcePath);
        valOnlineMapUrl = findViewById(R.id.valOnlineMapUrl);
        txtRefLineColor = findViewById(R.id.txtRefLineColor);
        txtRecLineColor = findViewById(R.id.txtRecLineColor);
        txtLineArrowColor = findViewById(R.id.txtLineArrowColor);
        txtMarkerLabelColor = findViewById(R.id.txtMarkerLabelColor);
        txtMarkerLabelBackgroudColor = findViewById(R.id.txtMarkerLabelBackgroundColor);
        valGpsTurnAlarm = findViewById(R.id.valGpsTurnAlarm);
        valEndPointName = findViewById(R.id.valEndPoint);
        valEndPointLatLon = findViewById(R.id.valEndPointLatLon);
        valShowDBFilter = findViewById(R.id.valShowDBFilter);
        valAlwaysOn = findViewById(R.id.valAlwaysOn);
        valAutoUnlockScreen = findViewById(R.id.valAutoUnlockScreen);
        valHideNavigation = findViewById(R.id.valHideNavigation);
        valShowMapDashboard = findViewById(R.id.valShowMapDashboard);
        valShowActionBar = findViewById(R.id.valShowActionBar);
        valShowCurrentLocation = findViewById(R.id.valShowCurrentLocation);
        valShowRecordingInfo = findViewById(R.id.valShowRecordingInfo);
        valShowBottomControlPanel = findViewById(R.id.valShowBottomControlPanel);
        valShowRightControlPanel = findViewById(R.id.valShowRightControlPanel);
        valShowScaleBar = findViewById(R.id.valShowScaleBar);
        valShowFixedInfo = findViewById(R.id.valShowFixedInfo);
        valShowCompass = findViewById(R.id.valShowCompass);
        valUseOverlayMap = findViewById(R.id.valUseOverlaymap);
        valUseRenderFile = findViewById(R.id.valUseRenderFile);
        valUseHillShading = findViewById(R.id.valUseHillShading);
        valUseRenderLabel = findViewById(R.id.valUseRenderLabel);
        valManualRotateMap = findViewById(R.id.valManualRotateMap);
        valAutoMeasure = findViewById(R.id.valAutoMeasure);
        valAutoAskRightMap = findViewById(R.id.valAutoAskRightMap);
        valAutoSaveRecGPX = findViewById(R.id.valAutoSaveRecGPX);
        valAutoLoadRefGPX = findViewById(R.id.valAutoLoadRefGPX);
        valRefGPXSameColor = findViewById(R.id.valRefGPXSameColor);
        valUsePictureMarker = findViewById(R.id.valUsePictureMarker);
        valKmzPictureShowInfo = findViewById(R.id.valKmzPictureShowInfo);
        valAccumulateMiles = findViewById(R.id.valAccumulateMiles);
        valMarkHere = findViewById(R.id.valMarkHere);
        valMarkNearPOI = findViewById(R.id.valMarkerNearPOI);
        valShowCircleNear = findViewById(R.id.valShowCircleNear);
        valAutoChangeCircleNearRadius = findViewById(R.id.valAutoChangeCircleNearRadius);
        valShowEndMarker = findViewById(R.id.valShowEndMarker);
        valShowTravelAltitude = findViewById(R.id.valShowTravelAltitude);
        valShowRainStationRange = findViewById(R.id.valShowRainStationRange);
        valJump2WithRainStation = findViewById(R.id.valJump2WithRainStation);
        valVibrateOn = findViewById(R.id.valVibrateOn);
        valAutoSendAddMarker = findViewById(R.id.valAutoSendAddMarker);
        valAutoSendNearMarker = findViewById(R.id.valAutoSendNearMarker);
        valAutoSendFarAway = findViewById(R.id.valAutoSendFarAway);
        valAutoSendGoogleSheet = findViewById(R.id.valAutoSendGoogleSheet);
        valInaturaOnlyResearchGrade = findViewById(R.id.valInaturaOnlyResearchGrade);
        valTaxaFungi = findViewById(R.id.valTaxaFungi);
        valTaxaProtozoa = findViewById(R.id.valTaxaProtozoa);
        valTaxaPlantae = findViewById(R.id.valTaxaPlantae);
        valTaxaAves = findViewById(R.id.valTaxaAves);
        valTaxaReptilia = findViewById(R.id.valTaxaReptilia);
        valTaxaAmphibia = findViewById(R.id.valTaxaAmphibia);
        valTaxaMammalia = findViewById(R.id.valTaxaMammalia);
        valTaxaActinopterygii = findViewById(R.id.valTaxaActinopterygii);
        valTaxaArachnida = findViewById(R.id.valTaxaArachnida);
        valTaxaInsecta = findViewById(R.id.valTaxaInsecta);
        valTaxaMollusca = findViewById(R.id.valTaxaMollusca);
        valTaxaAnimalia = findViewById(R.id.valTaxaAnimalia);
        valTaxaChromista = findViewById(R.id.valTaxaChromista);
        rgStartMode = findViewById(R.id.rgStartMode);
        rgStartMode.setOnCheckedChangeListener(new MyRadioGroupOnCheckedListener());
        rgOrentation = findViewById(R.id.rgOrentation);
        rgOrentation.setOnCheckedChangeListener(new MyRadioGroupOnCheckedListener());
        rgFileChooser = findViewById(R.id.rgFileChooser);
        rgFileChooser.setOnCheckedChangeListener(new MyRadioGroupOnCheckedListener());
        rgKmzPictureType = findViewById(R.id.rgKmzPictureType);
        rgKmzPictureType.setOnCheckedChangeListener(new MyRadioGroupOnCheckedListener());
        rgMapPicDirection = findViewById(R.id.rgMapPicDirection);
        rgMapPicDirection.setOnCheckedChangeListener(new MyRadioGroupOnCheckedListener());
        rgStaticInfoDirection = findViewById(R.id.rgStaticInfoDirection);
        rgStaticInfoDirection.setOnCheckedChangeListener(new MyRadioGroupOnCheckedListener());
        rgOnlyGPS = findViewById(R.id.rgOnlyGPS);
        rgOnlyGPS.setOnCheckedChangeListener(new MyRadioGroupOnCheckedListener());
        rgEleFrom = findViewById(R.id.rgEleFrom);
        rgEleFrom.setOnCheckedChangeListener(new MyRadioGroupOnCheckedListener());
        rgStartPosition = findViewById(R.id.rgStartPosition);
        rgStartPosition.setOnCheckedChangeListener(new MyRadioGroupOnCheckedListener());
        rgInaturaDateType = findViewById(R.id.rgInaturaDateType);
        rgInaturaDateType.setOnCheckedChangeListener(new MyRadioGroupOnCheckedListener());
        rgMapSource = findViewById(R.id.rgMapSource);
        rgMapSource.setOnCheckedChangeListener(new MyRadioGroupOnCheckedListener());
        txtOverlayMapAlpha = findViewById(R.id.txtOverlayMapAlpha);
        txtMapLevel = findViewById(R.id.txtMapLevel);
        txtMapTextSize = findViewById(R.id.txtMapTextSize);
        txtTileScaleFactor = findViewById(R.id.txtTileScaleFactor);
        txtIntervalTimes = findViewById(R.id.txtIntervalTimes);
        txtIntervalDist = findViewById(R.id.txtIntervalDist);
        txtGpsAccuracy = findViewById(R.id.txtGpsAccuracy);
        txtGpsSpeed = findViewById(R.id.txtGpsSpeed);
        txtHideTimes = findViewById(R.id.txtHideTimes);
        txtPauseCenterTimes = findViewById(R.id.txtPauseCenterTimes);
        txtTrackLineWidth = findViewById(R.id.txtTrackLineWidth);
        txtLineArrowDensity = findViewById(R.id.txtLineArrowDensity);
        txtMarkerLabelSize = findViewById(R.id.txtMarkerLabelSize);
        txtMarkerBitmapSize = findViewById(R.id.txtMarkerBitmapSize);
        txtMileStoneInterval = findViewById(R.id.txtMileStoneInterval);
        txtTravelPlayRate = findViewById(R.id.txtTravelPlayRate);
        txtPictureShowTimes = findViewById(R.id.txtPictureShowTimes);
        txtFarAwayDistance = findViewById(R.id.txtFarAwayDistance);
        txtNearMarkerDistance = findViewById(R.id.txtNearMarkerDistance);
        txtRDPFactor = findViewById(R.id.txtRDPFactor);
        txtChartMinHeight = findViewById(R.id.txtChartMinHeight);
        txtMapPicZoomRate = findViewById(R.id.txtMapPicZoomRate);
        txtStaticTextSize = findViewById(R.id.txtStaticTextSize);
        txtKmzPictureSize = findViewById(R.id.txtKmzPictureSize);
        txtBigFileSize = findViewById(R.id.txtBigFileSize);
        valShowGridLine = findViewById(R.id.valShowGridLine);
        valShowGridLineValue = findViewById(R.id.valShowGridLineValue);
        txtGridLineMinLevel = findViewById(R.id.txtGridLineMinLevel);
        txtGridLineWidth = findViewById(R.id.txtGridLineWidth);
        txtGridLineColor = findViewById(R.id.txtGridLineColor);
        txtGuideLineColor = findViewById(R.id.txtGuideLineColor);
        txtCircleNearRadius = findViewById(R.id.txtCircleNearRadius);
        txtCircleNearAlpha = findViewById(R.id.txtCircleNearAlpha);
        txtCircleNearColor = findViewById(R.id.txtCircleNearColor);
        txtMarkerLabelBackgroundAlpha = findViewById(R.id.txtMarkerLabelBackgroudAlpha);
        txtChartFillAlpha = findViewById(R.id.txtChartFillAlpha);


        // spinner for marker in current location
        lstCurrentLocationMarker = getResources().getStringArray(R.array.marker_current_location);
        // Each spinner shares intervalSelectdListener, which decides by the spinner's id which
        // field to set.
        spCurrentLocationMarker = findViewById(R.id.spCurrentLocationMarker);
        spCurrentLocationMarker.setOnItemSelectedListener(new intervalSelectdListener());

        lstMarkerStyle = getResources().getStringArray(R.array.marker_style);
        spMarkerStyle = findViewById(R.id.spMarkerStyle);
        spMarkerStyle.setOnItemSelectedListener(new intervalSelectdListener());

        lstMarkerSeqType = getResources().getStringArray(R.array.marker_seq_type);
        spMarkerSeqType = findViewById(R.id.spMarkerSeqType);
        spMarkerSeqType.setOnItemSelectedListener(new intervalSelectdListener());

        lstTravelIcon = getResources().getStringArray(R.array.travel_icon);
        spTravelIcon = findViewById(R.id.spTravelIcon);
        spTravelIcon.setOnItemSelectedListener(new intervalSelectdListener());
        valPicturePath = findViewById(R.id.valPicturePath);

        // The auto-send spinner shows labels from this resource array, but the listener stores the
        // code at the same position in valAutoSendLocation.
        lstAutoSendLocation = getResources().getStringArray(R.array.auto_send_location);
        spAutoSendLocation = findViewById(R.id.spAutoSendLocation);
        spAutoSendLocation.setOnItemSelectedListener(new intervalSelectdListener());

        lstRainTimes = getResources().getStringArray(R.array.rainTimes);
        spRainTimes = findViewById(R.id.spRainTimes);
        spRainTimes.setOnItemSelectedListener(new intervalSelectdListener());

        lstDatum = getResources().getStringArray(R.array.datumSystem);
        spDatum = findViewById(R.id.spDatum);
        spDatum.setOnItemSelectedListener(new intervalSelectdListener());

        lstFavorGpsFormat = getResources().getStringArray(R.array.favorGpsFormat);
        spFavorGpsFormat = findViewById(R.id.spFavorGpsFormat);
        spFavorGpsFormat.setOnItemSelectedListener(new intervalSelectdListener());

        lstSecondDatum = getResources().getStringArray(R.array.secondDatumSystem);
        spSecondDatum = findViewById(R.id.spSecondDatum);
        spSecondDatum.setOnItemSelectedListener(new intervalSelectdListener());
        valShowMeasureToolbar = findViewById(R.id.valShowMeasureToolbar);
        valMapPicShowSpecialMarker = findViewById(R.id.valMapPicShowSpecialMarker);
        valVolumnChangeZoomLevel = findViewById(R.id.valVolumnChangeZoomLevel);

        valInaturaQueryText = findViewById(R.id.valInaturaQueryText);
        valInaturaUserList = findViewById(R.id.valInaturaUserList);
        txtInaturaMonthRange = findViewById(R.id.txtInaturaMonthRange);
        txtInaturaBegDay = findViewById(R.id.txtInaturaBegDay);
        txtInaturaEndDay = findViewById(R.id.txtInaturaEndDay);
        txtInaturaMinLat = findViewById(R.id.txtInaturaMinLat);
        txtInaturaMinLon = findViewById(R.id.txtInaturaMinLon);
        txtInaturaMaxLat = findViewById(R.id.txtInaturaMaxLat);
        txtInaturaMaxLon = findViewById(R.id.txtInaturaMaxLon);

        // readCookies must come before redrawLayout, because redrawLayout reads markerStyle,
        // travelIcon and the other fields that only readCookies assigns.
        isInitial = false;
        readCookies();
        redrawLayout();
    }

    /**
     * Inflates the setup menu and applies the stored expandMode to item 0's icon and to every
     * section at once.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_setup, menu);
        optionMenu = menu;
        expandMenu(menu.getItem(0));
        return true;
    }

    /**
     * Runs the chosen menu action; every path then still reaches super.onOptionsItemSelected,
     * including the home case after finish.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.dbRebuild:
                dbRebuild();
                break;
            case R.id.readIni:
                // Request code 268 brings the chosen file back to onActivityResult, which imports
                // it and reloads the whole screen.
                chooseOneFile("ini", 268);
                break;
            case R.id.saveIni:
                wadiConstant.saveWadiIniXML();
                break;
            case R.id.setupGps:
                GPSSetting();
                break;
            case R.id.setupApp:
                openPermissionSetting();
                break;
            case R.id.webDownload:
                Intent webDownload = new Intent(this, DownloadActivity.class);
                // Request code 870 makes onActivityResult reload preferences and redraw whatever
                // result the download screen returns.
                startActivityForResult(webDownload, 870);
                break;
            case R.id.expand:
                // toggle between visible and hidden menu entries
                if (expandMode == View.VISIBLE) {
                    expandMode = View.GONE;
                } else {
                    expandMode = View.VISIBLE;
                }
                expandMenu(item);
                break;
            case android.R.id.home:
                // Returns RESULT_OK with an empty intent, the same result onBackPressed sends.
                setResult(RESULT_OK, new Intent());
                finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Pushes every non-numeric setting from the fields into the views: texts, checkboxes, colors,
     * radio groups and spinners; numeric texts are handled by initLayoutByCookies instead.
     */
    public void redrawLayout() {
        // Guards the listeners: checking boxes and radio buttons here fires them, and on a repeat
        // call, after an ini import or a download, the checkbox listeners are already attached.
        isInitial = true;
        valWatcherEmail.setText(WATCHER_EMAIL);
        valLineNotifyAPI.setText(LINE_NOTIFY_API);
        valLineNotifyToken.setText(LINE_NOTIFY_TOKEN);
        valTelegramChatID.setText(TELEGRAM_CHAT_ID);
        valTelegramToken.setText(TELEGRAM_TOKEN);
        valGoogleSheetID.setText(GOOGLE_SHEET_ID);
        
        valMyName.setText(MY_NAME);
        valMapPath.setText(mapFilePath);
        valOverlayMapFile.setText(overlayMapFile);
        valRenderPath.setText(renderFilePath);
        valHillShadingPath.setText(hillShadingPath);
        valGPXpath.setText(refGPXpath);
        valMapSourcePath.setText(mapSourcePath);
        valOnlineMapUrl.setText(onlineMapUrl);
        valInaturaQueryText.setText(iNaturaQueryText);
        valInaturaUserList.setText(iNaturaUserList);

        // The checked state is set before the listener is attached, so on the first call this
        // setChecked cannot fire a save at all.
        valUseOverlayMap.setChecked(isUseOverlayMap);
        valUseRenderFile.setChecked(isUseRenderfile);
        valUseRenderLabel.setChecked(isUseRenderLabel);
        valUseHillShading.setChecked(isUseHillShading);

        valMapSourcePath.setText(mapSourcePath);
        valManualRotateMap.setChecked(isManualRotatemap); 
        valAutoMeasure.setChecked(isAutoMeasure);
        valAutoAskRightMap.setChecked(isAutoAskRightMap);

        valInaturaOnlyResearchGrade.setChecked(isInaturaOnlyResearchGrade);

        valTaxaFungi.setChecked(isTaxaFungi);
        valTaxaProtozoa.setChecked(isTaxaProtozoa);
        valTaxaPlantae.setChecked(isTaxaPlantae);
        valTaxaAves.setChecked(isTaxaAves);
        valTaxaReptilia.setChecked(isTaxaReptilia);
        valTaxaAmphibia.setChecked(isTaxaAmphibia);

        valTaxaMammalia.setChecked(isTaxaMammalia);
        valTaxaActinopterygii.setChecked(isTaxaActinopterygii);
        valTaxaArachnida.setChecked(isTaxaArachnida);
        valTaxaInsecta.setChecked(isTaxaInsecta);
        valTaxaMollusca.setChecked(isTaxaMollusca);

        valTaxaAnimalia.setChecked(isTaxaAnimalia);
        valTaxaChromista.setChecked(isTaxaChromista);


        valAutoSaveRecGPX.setChecked(isAutoSaveRecGPX);
        valAutoLoadRefGPX.setChecked(isAutoLoadRefGPX);
        valRefGPXSameColor.setChecked(isRefGPXSameColor);

        // A fresh listener instance replaces the previous one each time redrawLayout runs; they
        // hold no state, so replacing them changes nothing.
        valUseOverlayMap.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valUseRenderFile.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valUseHillShading.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valUseRenderLabel.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valManualRotateMap.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valAutoMeasure.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valAutoAskRightMap.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valAutoSaveRecGPX.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valAutoLoadRefGPX.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valRefGPXSameColor.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valInaturaOnlyResearchGrade.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valTaxaFungi.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valTaxaProtozoa.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valTaxaPlantae.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valTaxaAves.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valTaxaReptilia.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valTaxaAmphibia.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valTaxaMammalia.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valTaxaActinopterygii.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valTaxaArachnida.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valTaxaInsecta.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valTaxaMollusca.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valTaxaAnimalia.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valTaxaChromista.setOnCheckedChangeListener(new myCheckedChangedListenser());


        // Color settings are shown as the background of their swatch views.
        txtRefLineColor.setBackgroundColor(refLineColor);
        txtRecLineColor.setBackgroundColor(recLineColor);
        txtLineArrowColor.setBackgroundColor(lineArrowColor);
        txtMarkerLabelColor.setBackgroundColor(markerLabelColor);
        // The label background swatch shows the color with markerLabelBackgroundAlpha applied
        // through tool.changeColorAlpha, so a change of alpha alone also changes what is shown.
        txtMarkerLabelBackgroudColor.setBackgroundColor(tool.changeColorAlpha(markerLabelBackgroundColor, markerLabelBackgroundAlpha));

        // readCookies stores an empty string when no end name exists, so the label is normally
        // set, with an empty name after a clear.
        if (endName != null) {
            valEndPointName.setText(String.format("名稱：%s", endName));
        }
        // An empty result from tool.checkLatLon is treated as a valid coordinate; any non-empty
        // text leaves the coordinate label as it was.
        if (tool.checkLatLon(endLat, endLon).length() < 1) {
            // Prints six decimals, so a latitude of 23.5 is shown as 23.500000.
            valEndPointLatLon.setText(String.format("座標：%.6f,%.6f", endLat, endLon));
        }

        valGpsTurnAlarm.setChecked(isGpsTurnAlarm);
        valGpsTurnAlarm.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valShowDBFilter.setChecked(isShowDBFilter);
        valShowDBFilter.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valAlwaysOn.setChecked(isAlwaysOn);
        valAutoUnlockScreen.setChecked(isAutoUnlockScreen);
        valHideNavigation.setChecked(isHideNavigation);
        valShowMapDashboard.setChecked(isShowMapDashboard);
        valShowActionBar.setChecked(isShowActionBar);
        valShowCurrentLocation.setChecked(isShowCurrentLocation);
        valShowRecordingInfo.setChecked(isShowRecordingInfo);
        valShowBottomControlPanel.setChecked(isShowBottomControlPanel);
        valShowRightControlPanel.setChecked(isShowRightControlPanel);
        valShowScaleBar.setChecked(isShowScaleBar);
        valShowFixedInfo.setChecked(isShowFixedInfo);
        valShowCompass.setChecked(isShowCompass);

        valAlwaysOn.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valAutoUnlockScreen.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valHideNavigation.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valShowMapDashboard.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valShowActionBar.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valShowCurrentLocation.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valShowRecordingInfo.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valShowBottomControlPanel.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valShowRightControlPanel.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valShowScaleBar.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valShowFixedInfo.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valShowCompass.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valShowEndMarker.setChecked(isShowEndMarker);
        valShowEndMarker.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valShowTravelAltitude.setChecked(isShowTravelAltitude);
        valShowTravelAltitude.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valVibrateOn.setChecked(isVibrateOn);
        valVibrateOn.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valAutoSendAddMarker.setChecked(isAutoSendAddMarker);
        valAutoSendAddMarker.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valAutoSendNearMarker.setChecked(isAutoSendNearMarker);
        valAutoSendNearMarker.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valAutoSendFarAway.setChecked(isAutoSendFarAway);
        valAutoSendFarAway.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valAutoSendGoogleSheet.setChecked(isAutoSendGoogleSheet);
        valAutoSendGoogleSheet.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valShowRainStationRange.setChecked(isShowRainStationRange);
        valShowRainStationRange.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valJump2WithRainStation.setChecked(isJump2WithRainStation);
        valJump2WithRainStation.setOnCheckedChangeListener(new myCheckedChangedListenser());


        // Only the exact stored label selects the basic button; any other value, even an unknown
        // one, selects the meteo button.
        if (WINDY_INFO_TYPE.equals("一般")) {
            rgWindyInfoType.check(R.id.windyInfoTypeBasic);
        } else {
            rgWindyInfoType.check(R.id.windyInfoTypeMeteo);
        }
        // Only "FULL" selects the full button; the default branch catches "SIMPLE" and any unknown
        // text.
        switch (AUTO_SEND_FORMAT) {
            case "FULL":
                rgAutoSendFormat.check(R.id.autoSendFormatFull);
                break;
            default:
                rgAutoSendFormat.check(R.id.autoSendFormatSimple);
                break;
        }
        // Two exact labels are matched and everything else, including the "GPS方向" written by the
        // radio listener, selects toGps.
        if (MAP_DIRECTION.equals("朝向北方")) {
            rgMapDirection.check(R.id.toNorth);
        } else if (MAP_DIRECTION.equals("行進方向")) {
            rgMapDirection.check(R.id.toForward);
        } else {
            rgMapDirection.check(R.id.toGps);
        }

        // "TOP" and "BOTTOM" are matched exactly; "HIDE" or any other text selects the hidden
        // option.
        if (markerNamePosition.equals("TOP")) {
            rgMarkerNamePosition.check(R.id.markerNameTop);
        } else if (markerNamePosition.equals("BOTTOM")) {
            rgMarkerNamePosition.check(R.id.markerNameBottom);
        } else {
            rgMarkerNamePosition.check(R.id.markerNameHide);
        }

        // Unknown start modes fall to the menu button, the same code "MENU" the radio listener
        // writes for it.
        if (START_MODE.equals("MAP")) {
            rgStartMode.check(R.id.modeMap);
        } else if (START_MODE.equals("DASHBOARD")) {
            rgStartMode.check(R.id.modeDashboard);
        } else {
            rgStartMode.check(R.id.modeMenu);
        }

        // readCookies has already replaced any value other than the three known labels with the
        // portrait label, so the last branch is reached only for "自動".
        if (SCREEN_ORIENTATION.equals("橫式")) {
            rgOrentation.check(R.id.modeHorizontal);
        } else if (SCREEN_ORIENTATION.equals("直式")) {
            rgOrentation.check(R.id.modeVertical);
        } else {
            rgOrentation.check(R.id.modeAuto);
        }
        // Only "SINGLE" and "TREE" are matched; anything else, including "SYSTEM", selects the
        // system chooser.
        if (FILE_CHOOSER.equals("SINGLE")) {
            rgFileChooser.check(R.id.fileChooserSingle);
        } else if (FILE_CHOOSER.equals("TREE")) {
            rgFileChooser.check(R.id.fileChooserTree);
        } else {
            rgFileChooser.check(R.id.fileChooserSystem);
        }

        // Any value other than "YES" selects the no button.
        if (ONLY_GPS.equals("YES")) {
            rgOnlyGPS.check(R.id.onlyGPSyes);
        } else {
            rgOnlyGPS.check(R.id.onlyGPSno);
        }

        // Only "png" selects PNG; "jpeg" or any other text selects JPEG.
        if (kmzPictureType.equals("png")) {
            rgKmzPictureType.check(R.id.kmzPictureTypePNG);
        } else {
            rgKmzPictureType.check(R.id.kmzPictureTypeJPEG);
        }

        // Only the portrait label selects the vertical button for these two direction settings;
        // any other text selects horizontal.
        rgMapPicDirection.check(mapPicDirection.equals("直式") ? R.id.mapPicDirectionV : R.id.mapPicDirectionH);
        rgStaticInfoDirection.check(staticInfoDirection.equals("直式") ? R.id.staticInfoDirectionV : R.id.staticInfoDirectionH);

        // Each line maps one exact stored value to its button and sends all other values to the
        // other button.
        rgEleFrom.check(ELE_FROM.equals("GPS") ? R.id.eleFromGps : R.id.eleFromHgt);
        rgStartPosition.check(START_LOCATION.equals("GPXFILE") ? R.id.startPositionGpxfile : R.id.startPositionCurrent);
        rgMapSource.check(mapSource.equals("ON_LINE") ? R.id.mapSourceOnline : R.id.mapSourceOffline);

        // "DATE" and "MONTH" are matched exactly; "ANY" and any unknown text select the any-date
        // button.
        if (iNaturaDateType.equals("DATE")) {
            rgInaturaDateType.check(R.id.rgInaturaDateTypeDate);
        } else if (iNaturaDateType.equals("MONTH")) {
            rgInaturaDateType.check(R.id.rgInaturaDateTypeMonth);
        } else {
            rgInaturaDateType.check(R.id.rgInaturaDateTypeAny);
        }

        valShowGridLine.setChecked(isShowGridLine);
        valShowGridLine.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valShowGridLineValue.setChecked(isShowGridLineValue);
        valShowGridLineValue.setOnCheckedChangeListener(new myCheckedChangedListenser());

        // Grid and guide line swatches use the stored colors as they are, with no extra alpha
        // step.
        txtGridLineColor.setBackgroundColor(gridLineColor);
        txtGuideLineColor.setBackgroundColor(guideLineColor);

        valUsePictureMarker.setChecked(isUsePictureMarker);
        valUsePictureMarker.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valKmzPictureShowInfo.setChecked(isKmzPictureShowInfo);
        valKmzPictureShowInfo.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valAccumulateMiles.setChecked(isAccumulateMiles);
        valAccumulateMiles.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valMarkHere.setChecked(isMarkHere);
        valMarkHere.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valMarkNearPOI.setChecked(isMarkNearPOI);
        valMarkNearPOI.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valShowCircleNear.setChecked(isShowCircleNear);
        valShowCircleNear.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valAutoChangeCircleNearRadius.setChecked(isAutoChangeCircleNearRadius);
        valAutoChangeCircleNearRadius.setOnCheckedChangeListener(new myCheckedChangedListenser());
        // As with the label background, the near-circle swatch combines circleNearColor with
        // circleNearAlpha before showing it.
        txtCircleNearColor.setBackgroundColor(tool.changeColorAlpha(circleNearColor, circleNearAlpha));

        // Each loop finds the position whose label equals the stored value; when no label matches,
        // the spinner keeps its current selection.
        for (int i = 0; i < lstCurrentLocationMarker.length; i++) {
            if (CURRENT_LOCATION_MARKER.equals(lstCurrentLocationMarker[i])) {
                spCurrentLocationMarker.setSelection(i);
                break;
            }
        }

        for (int i = 0; i < lstMarkerStyle.length; i++) {
            if (markerStyle.equals(lstMarkerStyle[i])) {
                spMarkerStyle.setSelection(i);
                break;
            }
        }

        for (int i = 0; i < lstMarkerSeqType.length; i++) {
            if (markerSeqType.equals(lstMarkerSeqType[i])) {
                spMarkerSeqType.setSelection(i);
                break;
            }
        }

        for (int i = 0; i < lstTravelIcon.length; i++) {
            if (travelIcon.equals(lstTravelIcon[i])) {
                spTravelIcon.setSelection(i);
                break;
            }
        }
        valPicturePath.setText(travelPicturePath);

        // The stored code is compared with valAutoSendLocation rather than with the displayed
        // labels, so the spinner position follows the code array's order.
        for (int i = 0; i < lstAutoSendLocation.length; i++) {
            if (AUTO_SEND_LOCATION.equals(valAutoSendLocation[i])) {
                spAutoSendLocation.setSelection(i);
                break;
            }
        }

        // Negative or over-long indexes fall back to position 1. For example, with a rainLabel of
        // length 4, -1, 4 and 5 all become 1.
        if (rainTimesIndex < 0 || rainTimesIndex >= rainLabel.length) {
            rainTimesIndex = 1; //default.
        }
        // Spinner selection callbacks may arrive only after the next layout pass, when isInitial
        // is already false; they then save the values that were just loaded.
        spRainTimes.setSelection(rainTimesIndex);


        // The datum, coordinate format and second datum are stored as their displayed labels, so
        // the labels themselves must equal the stored text.
        for (int i = 0; i < lstDatum.length; i++) {
            if (datum.equals(lstDatum[i])) {
                spDatum.setSelection(i);
                break;
            }
        }


        for (int i = 0; i < lstFavorGpsFormat.length; i++) {
            if (favorGpsFormat.equals(lstFavorGpsFormat[i])) {
                spFavorGpsFormat.setSelection(i);
                break;
            }
        }


        for (int i = 0; i < lstSecondDatum.length; i++) {
            if (secondDatum.equals(lstSecondDatum[i])) {
                spSecondDatum.setSelection(i);
                break;
            }
        }


        valMapPicShowSpecialMarker.setChecked(isMapPicShowSpecialMarker);
        valMapPicShowSpecialMarker.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valVolumnChangeZoomLevel.setChecked(isVolumnChangeZoomLevel);
        valVolumnChangeZoomLevel.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valShowMeasureToolbar.setChecked(isShowMeasureToolbar);
        valShowMeasureToolbar.setOnCheckedChangeListener(new myCheckedChangedListenser());

        // Lowered only at the end, after the last listener was attached and the last box checked.
        isInitial = false;
    }

    /**
     * Loads every setting from SharedPreferences into the fields, repairing bad or missing values
     * on the way, then writes the repaired set back with saveCookies and refreshes the numeric
     * texts.
     */
    public void readCookies() {
        SharedPreferences cook = PreferenceManager.getDefaultSharedPreferences(this);

        // A stored 90 becomes 60 here and is written back as 60 by the saveCookies call at the
        // end; values below 60, including 0, pass unchanged.
        int intValue = cook.getInt("INTEVAL_SECONDS", 5);        //秒
        if (intValue > 60) {                //超過 60秒 (如果以前有設定數值過高情況)
            intValue = 60;
        }
        LocationChange_TIME = intValue;

        intValue = cook.getInt("INTEVAL_DISTANCE", 5);            //公尺
        LocationChange_DIST = intValue;
        LocationAccuracyRange = cook.getInt("LOCATION_ACCURACY_RANGE", 20);
        // The fallback here is 0, not the field's initial 10, so a first run shows 0.
        LocationSpeedRange = cook.getInt("LOCATION_SPEED_RANGE", 0);
        isGpsTurnAlarm = cook.getBoolean("GPS_TURN_ALARM", true);
        //僅使用 GPS 定位點
         ONLY_GPS = cook.getString("ONLY_GPS", "YES");

        ELE_FROM = cook.getString("ELE_FROM", "GPS");
        START_LOCATION = cook.getString("START_LOCATION", "CURRENT");
        WINDY_INFO_TYPE = cook.getString("WINDY_INFO_TYPE", "一般");
        // Falls back to 15 although the field starts at 12; the getter default decides on a first
        // run.
        windyMapLevel = cook.getInt("WINDY_MAP_LEVEL", 15);
        cwaRainRange = cook.getInt("CWA_RAIN_RANGE", 5);
        isShowRainStationRange = cook.getBoolean("SHOW_RAIN_STATION_RANGE", false);
        isJump2WithRainStation = cook.getBoolean("JUMP_TO_WITH_RAIN_STATION", false);
        // Not range-checked here; redrawLayout resets an index outside rainLabel to 1 before
        // selecting the spinner.
        rainTimesIndex = cook.getInt("MARKER_RAIN_TIMES", 1);
        MAP_DIRECTION = cook.getString("MAP_DIRECTION", "行進方向");
        // Same upper clamp as the position interval: a stored 75 becomes 60 and is saved back as
        // 60.
        intValue = cook.getInt("MAP_DIRECTION_CHANGE_TIMES", 1);
        if (intValue > 60) {
            intValue = 60;
        }
        DirectionChange_TIME = intValue;
        DirectionChange_DEGRESS = cook.getInt("MAP_DIRECTION_CHANGE_DEGRESS", 1);
        isManualRotatemap = cook.getBoolean("IS_MANUAL_ROTATE_MAP", false);
        isAutoMeasure = cook.getBoolean("IS_AUTO_MEASURE", false);
        pauseCenterTimes = cook.getInt("PAUSE_CENTER_TIMES", 10);
        // 起始頁面
        START_MODE = cook.getString("START_MODE", "MAP");
        isShowCircleNear = cook.getBoolean("SHOW_CIRCLE_NEAR", false);
        isAutoChangeCircleNearRadius = cook.getBoolean("AUTO_CHANGE_CIRCLE_NEAR_RADIUS", true);
        CURRENT_LOCATION_MARKER = cook.getString("CURRENT_POSITION_SIZE", "一般");
        // A name the tool cannot place in its marker list is replaced by the normal marker label,
        // which saveCookies then stores.
        if (tool.getCurrentLocationMarkerIndex(CURRENT_LOCATION_MARKER) < 0) {
            CURRENT_LOCATION_MARKER = "一般";
        }
        circleNearColor = cook.getInt("CIRCLE_NEAR_COLOR", defCircleNearColor);
        circleNearRadius = cook.getInt("CIRCLE_NEAR_RADIUS", 100);
        circleNearAlpha = cook.getInt("CIRCLE_NEAR_ALPHA", 48);
        // 其他專題顯示格式
        favorGpsFormat = cook.getString("FAVOR_GPS_FORMAT", "度");
        secondDatum = cook.getString("SECOND_DATUM_SYSTEM", "不需要");
        // 終點設定
        endName = cook.getString("END_NAME", "");
        // The end coordinates are read as floats, so they carry only float precision even though
        // the fields are doubles.
        endLat = cook.getFloat("END_LAT", (float)0.0);
        endLon = cook.getFloat("END_LON", (float)0.0);
        isShowEndMarker = cook.getBoolean("SHOW_CURRENT_END_MARKER", false);
        // 一般選單
        guideLineColor = cook.getInt("GUIDE_LINE_COLOR", defGuideLineColor);
        lineArrowDensity = cook.getInt("LINE_ARROW_DENSITY", 0);
        lineArrowColor = cook.getInt("LINE_ARROW_COLOR", defRecLineColor);
        isAutoSaveRecGPX = cook.getBoolean("AUTO_SAVE_REC_GPX_FILE", false);
        isAutoLoadRefGPX = cook.getBoolean("AUTO_LOAD_REF_GPX_FILE", true);
        refGPXpath = cook.getString("REF_GPX_PATH", "");
        isRefGPXSameColor = cook.getBoolean("REF_GPX_SAME_COLOR", false);
        recLineColor = cook.getInt("REC_LINE_COLOR", defRecLineColor);
        refLineColor = cook.getInt("REF_LINE_COLOR", defRefLineColor);
        trackLineWidth = cook.getInt("TRACK_LINE_WIDTH", 12);


        markerLabelColor = cook.getInt("MARKER_LABEL_COLOR", defMarkerLabelColor);
        markerBitmapSize = cook.getInt("MARKER_BITMAP_SIZE", defMarkerBitmapSize);
        markerLabelSize = cook.getInt("MARKER_LABEL_SIZE", defMarkerLabelSize);
        markerLabelBackgroundColor = cook.getInt("MARKER_LABEL_BACKGROUDN_COLOR", Color.YELLOW);
        markerLabelBackgroundAlpha = cook.getInt("MARKER_LABEL_BACKGROUDN_ALPHA", 128);
        mileStoneInterval = cook.getInt("MILE_STONE_INTERVAL", 0);
        isUsePictureMarker = cook.getBoolean("USE_PICTURE_MARKER", false);

        isAccumulateMiles = cook.getBoolean("ACCUMULATE_MILES", true);
        isMarkHere = cook.getBoolean("MARK_HERE", false);
        isMarkNearPOI = cook.getBoolean("MARK_NEAR_POI", true);
        markerStyle = cook.getString("MARKER_STYLE", "氣球");
        markerNamePosition = cook.getString("MARKER_NAME_POSITION", "BOTTOM");

        // 舊版樣式名稱含「和名稱」：移除後改以名稱位置儲存
        if (markerStyle.contains("和名稱")) {
            markerNamePosition = "BOTTOM";
            tool.saveCookies("MARKER_NAME_POSITION", markerNamePosition);
            markerStyle = markerStyle.replace("和名稱", "");
            tool.saveCookies("MARKER_STYLE", markerStyle);
        }
        rdpFactor = cook.getFloat("TRACK_POINT_RDP_FACTOR", 1.5f);
        markerSeqType = cook.getString("MARKER_SEQ_TYP", "NULL");
        // "NULL" is a sentinel for a missing key; the value is then derived from the old boolean
        // MARK_SEQ, saved, and MARK_SEQ is removed so this runs only once.
        if (markerSeqType.equals("NULL")) {
            // 第一次使用，取得舊初始設定資訊
            markerSeqType = cook.getBoolean("MARK_SEQ", false) ?
                    "序號" : "不啟用";
            tool.saveCookies("MARKER_SEQ_TYP", markerSeqType);
            tool.removeCookies("MARK_SEQ");
        }


        isShowDBFilter = cook.getBoolean("SHOW_DB_FILTER", false);
        // Distances default to 0 here, not to the field's 50.
        farAwayDistance = cook.getInt("FARAWAY_DISTANCE", 0);
        nearMarkerDistance = cook.getInt("NEAR_MARKER_DISTANCE", 0);
        AUTO_SEND_LOCATION = cook.getString("AUTO_SEND_LOCATION", "OFF");
        AUTO_SEND_FORMAT = cook.getString("AUTO_SEND_FORMAT", "FULL");
        WATCHER_EMAIL = cook.getString("WATCHER_EMAIL", "");
        LINE_NOTIFY_API = cook.getString("LINE_NOTIFY_API", "");
        LINE_NOTIFY_TOKEN = cook.getString("LINE_NOTIFY_TOKEN", "");
        TELEGRAM_CHAT_ID = cook.getString("TELEGRAM_CHAT_ID", "");
        TELEGRAM_TOKEN = cook.getString("TELEGRAM_TOKEN", "");
        GOOGLE_SHEET_ID = cook.getString("GOOGLE_SHEET_ID", "");
        AUTO_SEND_INTERVAL_TIME = cook.getInt("AUTO_SEND_INTERVAL_TIME", 0);
        MY_NAME = cook.getString("I_AM_HERE_MY_NAME","");
        isVibrateOn = cook.getBoolean("VIBRATE_ON", true);
        isAutoSendAddMarker = cook.getBoolean("AUTO_SEND_ADD_MARKER", false);
        isAutoSendNearMarker = cook.getBoolean("AUTO_SEND_NEAR_MARKER", false);
        isAutoSendFarAway = cook.getBoolean("AUTO_SEND_FAR_AWAY", false);
        isAutoSendGoogleSheet = cook.getBoolean("AUTO_SEND_GOOGLE_SHEET", false);

        isShowTravelAltitude = cook.getBoolean("SHOW_TRAVEL_ALTITUDE", true);
        travelPlayRate = cook.getInt("TRAVEL_PLAY_RATE", 60);
        pictureShowTimes = cook.getInt("PICTURE_SHOW_TIMES", 5);
        travelIcon = cook.getString("TRAVEL_ICON", "大綠蛙");
        // The picture folder must still exist; otherwise the default DCIM folder under ROOT is
        // used and saved by saveCookies.
        String path = cook.getString("TRAVEL_PICTURE_PATH", defPicturePath);
        File file = new File(path);
        if (file.exists()) {
            travelPicturePath = path;

        } else {
            travelPicturePath = defPicturePath;
        }

        panelHideTimes = cook.getInt("PANEL_HIDE_TIMES", 0);
        // 一般選單
        isAlwaysOn = cook.getBoolean("saveAlwaysOn", false);
        isAutoUnlockScreen = cook.getBoolean("AUTO_UNLOCK_SCREEN", false);
        isHideNavigation = cook.getBoolean("HIDE_NAVIGATION_BAR", false);
        isShowMapDashboard = cook.getBoolean("SHOW_MAP_DASHBOARD", true);
        isShowActionBar = cook.getBoolean("SHOW_ACTION_BAR", true);
        isShowCurrentLocation = cook.getBoolean("SHOW_CURRENT_LOCATION_INFO", true);
        isShowRecordingInfo = cook.getBoolean("SHOW_RECORDING_INFO", true);
        isShowBottomControlPanel = cook.getBoolean("SHOW_BOTTOM_CONTROL_PANEL", true);
        isShowRightControlPanel = cook.getBoolean("SHOW_RIGHT_CONTROL_PANEL", true);
        isShowScaleBar = cook.getBoolean("SHOW_SCALE_BAR", true);
        isShowCompass = cook.getBoolean("SHOW_COMPASS", false);
        isShowMeasureToolbar = cook.getBoolean("SHOW_MEASURE_TOOLBAR", true);
        isShowFixedInfo = cook.getBoolean("SHOW_FIXED_INFORMATION", true);
        SCREEN_ORIENTATION = cook.getString("SCREEN_ORIENTATION", "直式");
        if (!SCREEN_ORIENTATION.equals("直式") && !SCREEN_ORIENTATION.equals("橫式") && !SCREEN_ORIENTATION.equals("自動")) {
            SCREEN_ORIENTATION = "直式";
        }

        mapSource = cook.getString("MAP_SOURCE", "OFF_LINE");
        mapSourcePath = cook.getString("MAP_SOURCE_PATH", SetupActivity.defMapSourcePath);
        onlineMapUrl = cook.getString("ONLINE_MAP_URL", "OSM_BASE");
        tileScaleFactor = cook.getFloat("ONLINE_MAP_TILE_SCALE_FACTOR", 1.0f);
        // 離線地圖路徑
        String mapPathTemp = cook.getString("MAP_PATH", defMapFile);

        file = new File(mapPathTemp);
        // If the stored map file is gone, para.findRudyMapFile is asked to repair it; the flag set
        // here is the first, while the render and hill-shading repairs below set the second and
        // third.
        if (!file.exists()) {
            // 意外狀況下，沒有離線地圖檔案，重設定
            para.findRudyMapFile(true, false, false);
            // The key is read again because the repair may have stored a new path.
            mapPathTemp = cook.getString("MAP_PATH", defMapFile);
            file = new File(mapPathTemp);
        }
         // If the file is still missing after the repair, defMapFile is used even though it may
         // not exist either.
         mapFilePath = file.exists() ? mapPathTemp : defMapFile;
        // 疊圖檔案
        mapPathTemp = cook.getString("OVERLAY_MAP_PATH", "");
        // An empty or missing overlay path gives an empty string; saveCookies stores that empty
        // text.
        file = new File(mapPathTemp);
         overlayMapFile  = file.exists() ? mapPathTemp : "";
        isUseOverlayMap = cook.getBoolean("IS_USE_OVERLAY_MAP", false);


        isUseRenderfile = cook.getBoolean("IS_USE_RENDER_FILE", true);
        // 渲染路徑
        mapPathTemp = cook.getString("RENDER_PATH", defRenderFile);
        file = new File(mapPathTemp);
        // Same repair-then-reread pattern as the map file, with the render flag set.
        if (!file.exists()) {
            // 意外狀況下，沒有渲染檔案，重設定
            para.findRudyMapFile(false, true, false);
            mapPathTemp = cook.getString("RENDER_PATH", defRenderFile);
            file = new File(mapPathTemp);
        }
        renderFilePath = file.exists() ? mapPathTemp : defRenderFile;



        isUseHillShading = cook.getBoolean("IS_USE_HILL_SHADING", false);
        // 設定檔案位置
        String path1 = cook.getString("HILL_SHADING_PATH", defHillShadingPath);
        file = new File(path1);
        if (!file.exists() ) {
            // Same repair pattern, with the hill-shading flag set.
            para.findRudyMapFile(false, false, true);
            path1 = cook.getString("HILL_SHADING_PATH", defHillShadingPath);
            file = new File(path1);
        }
        // The stored hill-shading path is kept only if it is an existing readable directory with
        // at least one entry; a path that names a single file falls back to defHillShadingPath.
        hillShadingPath = (file.exists() && file.isDirectory() && file.canRead() && file.listFiles().length > 0) ?
                path1 : defHillShadingPath;


        isAutoAskRightMap = cook.getBoolean("IS_AUTO_ASK_RIGHT_MAP", false);
        overlayMapAlpha = cook.getFloat("OVERLAY_MAP_ALPHA", 1.0f);
        isUseRenderLabel = cook.getBoolean("IS_USE_RENDER_LABEL", true);
        defZoomLevel = cook.getInt("DEFAULT_MAP_LEVEL", 18);
        mapTextSize = cook.getFloat("DEFAULT_MAP_TEXT_SIZE", 1.0f);
        isShowGridLine = cook.getBoolean("SHOW_GRID_LINE", false);
        isShowGridLineValue = cook.getBoolean("SHOW_GRID_LINE_VALUE", true);
        gridLineColor = cook.getInt("GRID_LINE_COLOR", defGridLineColor);
        gridLineMinLevel = cook.getInt("GRID_LINE_MIN_LEVEL", 10);
        gridLineWidth = cook.getInt("GRID_LINE_WIDTH", 2);
        datum = cook.getString("DATUM_SYSTEM", "WGS84");

        chartMinHeight = cook.getInt("CHART_MIN_HEIGHT", 800);



        mapPicZoomRate = cook.getFloat("MAP_PIC_ZOOM_RATE", 1.0f);
        chartFillAlpha = cook.getInt("CHART_FILL_ALPHA", 32);
        staticTextSize = cook.getInt("STATIC_TEXT_SIZE", 36);
        isMapPicShowSpecialMarker = cook.getBoolean("MAP_PIC_SHOW_SPECIAL_MARKER", false);
        isKmzPictureShowInfo = cook.getBoolean("KMZ_PICTURE_SHOW_INFO", false);
        kmzPictureSize = cook.getInt("KMZ_PICTURE_SIZE", 512);
        kmzPictureType = cook.getString("KMZ_PICTURE_TYPE","png");
        mapPicDirection = cook.getString("MAP_PIC_DIRECTION","直式");
        staticInfoDirection = cook.getString("STATIC_INFO_DIRECTION","橫式");
        iNaturaQueryText = cook.getString("INATURA_QUERY_TEXT", "");
        iNaturaUserList = cook.getString("INATURA_USER_LIST", "");
        isInaturaOnlyResearchGrade = cook.getBoolean("IS_INATURA_ONLY_RESEARCH_GRADE", false);
        iNaturaDateType = cook.getString("INATURA_DATE_TYPE", "ANY");
        iNaturaBegDay = cook.getString("INATURA_BEG_DATE", "");
        iNaturaEndDay = cook.getString("INATURA_END_DATE", "");
        iNaturaMonthRange = cook.getInt("INATURA_MONTH_RANGE", 6);

        // Each flag tests the stored list with contains, so "Fungi,Aves" turns on exactly
        // isTaxaFungi and isTaxaAves.
        lstInaturaListTaxa = cook.getString("IS_INATURA_TAXT_LIST", "");
        isTaxaFungi  = lstInaturaListTaxa.contains("Fungi");
        isTaxaProtozoa  = lstInaturaListTaxa.contains("Protozoa");
        isTaxaPlantae = lstInaturaListTaxa.contains("Plantae");
        isTaxaAves  = lstInaturaListTaxa.contains("Aves");
        isTaxaReptilia = lstInaturaListTaxa.contains("Reptilia");
        isTaxaAmphibia  = lstInaturaListTaxa.contains("Amphibia");  // 兩生類
        isTaxaMammalia = lstInaturaListTaxa.contains("Mammalia");
        isTaxaActinopterygii  = lstInaturaListTaxa.contains("Actinopterygii");  // 魚
        isTaxaArachnida = lstInaturaListTaxa.contains("Arachnida"); // 蛛形
        isTaxaInsecta  = lstInaturaListTaxa.contains("Insecta");  // 昆蟲
        isTaxaMollusca = lstInaturaListTaxa.contains("Mollusca");
        isTaxaAnimalia = lstInaturaListTaxa.contains("Animalia"); // 動物界
        isTaxaChromista = lstInaturaListTaxa.contains("Chromista");
        iNaturaMinLat = cook.getFloat("INATURA_MIN_LAT", 0.f);
        iNaturaMaxLat = cook.getFloat("INATURA_MAX_LAT", 90.f);
        iNaturaMinLon = cook.getFloat("INATURA_MIN_LON", 0.f);
        iNaturaMaxLon = cook.getFloat("INATURA_MAX_LON", 180.f);


        // Read through tool.getCookieFileChooser rather than from cook, while saveCookies writes
        // the field under "FILE_CHOOSER".
        FILE_CHOOSER = tool.getCookieFileChooser();
        expandMode = cook.getInt("SETUP_EXPAND_MODE",View.GONE);
        bigFileSize = cook.getInt("BIG_FILE_SIZE", 5);



        isVolumnChangeZoomLevel = cook.getBoolean("VOLUMN_CHANGE_ZOOM_LEVEL", false);

        // Writing back here makes every clamp, fallback and migration above permanent; readCookies
        // covers only fields and numeric texts, so callers that need the whole screen also call
        // redrawLayout.
        saveCookies();
        initLayoutByCookies();
    }

    /**
     * Writes every field to the default SharedPreferences in one editor and commits it
     * synchronously, so a save overwrites all keys at once, not only the one that changed.
     */
    public void saveCookies() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("CURRENT_POSITION_SIZE", CURRENT_LOCATION_MARKER);
        editor.putBoolean("SHOW_CIRCLE_NEAR", isShowCircleNear);
        editor.putBoolean("AUTO_CHANGE_CIRCLE_NEAR_RADIUS", isAutoChangeCircleNearRadius);
        editor.putInt("CIRCLE_NEAR_COLOR", circleNearColor);
        editor.putInt("CIRCLE_NEAR_RADIUS", circleNearRadius);
        editor.putInt("CIRCLE_NEAR_ALPHA", circleNearAlpha);
        editor.putString("FAVOR_GPS_FORMAT", favorGpsFormat);
        editor.putString("SECOND_DATUM_SYSTEM", secondDatum);

        editor.putBoolean("SHOW_CURRENT_END_MARKER", isShowEndMarker);
        editor.putInt("GUIDE_LINE_COLOR", guideLineColor);

        editor.putInt("INTEVAL_SECONDS", LocationChange_TIME);
        editor.putInt("INTEVAL_DISTANCE", LocationChange_DIST);
        editor.putInt("LOCATION_ACCURACY_RANGE", LocationAccuracyRange);
        editor.putInt("LOCATION_SPEED_RANGE", LocationSpeedRange);
        editor.putBoolean("GPS_TURN_ALARM", isGpsTurnAlarm);
        editor.putString("ONLY_GPS", ONLY_GPS);
        editor.putString("ELE_FROM", ELE_FROM);
        editor.putString("START_LOCATION", START_LOCATION);

        editor.putString("MAP_SOURCE", mapSource);
        // Empty paths are skipped so the previously stored value survives; the overlay path is
        // written whenever it is not null, which allows it to be cleared to "".
        if (mapSourcePath.length() > 0)
            editor.putString("MAP_SOURCE_PATH", mapSourcePath);
        if (onlineMapUrl.length() > 0)
            editor.putString("ONLINE_MAP_URL", onlineMapUrl);
        editor.putFloat("ONLINE_MAP_TILE_SCALE_FACTOR", tileScaleFactor);

        if (mapFilePath.length() > 0)
            editor.putString("MAP_PATH", mapFilePath);
        if (overlayMapFile != null)
            editor.putString("OVERLAY_MAP_PATH", overlayMapFile);
        if (renderFilePath.length() > 0)
            editor.putString("RENDER_PATH", renderFilePath);
        if (hillShadingPath.length() > 0)
            editor.putString("HILL_SHADING_PATH", hillShadingPath);
        editor.putBoolean("IS_USE_OVERLAY_MAP", isUseOverlayMap);
        editor.putBoolean("IS_USE_RENDER_FILE", isUseRenderfile);
        editor.putBoolean("IS_USE_HILL_SHADING", isUseHillShading);
        editor.putBoolean("IS_USE_RENDER_LABEL", isUseRenderLabel);
        editor.putInt("DEFAULT_MAP_LEVEL", defZoomLevel);
        editor.putFloat("DEFAULT_MAP_TEXT_SIZE", mapTextSize);
        editor.putFloat("OVERLAY_MAP_ALPHA", overlayMapAlpha);

        editor.putBoolean("IS_AUTO_ASK_RIGHT_MAP", isAutoAskRightMap);

        editor.putString("WINDY_INFO_TYPE", WINDY_INFO_TYPE);
        editor.putInt("WINDY_MAP_LEVEL", windyMapLevel);

        editor.putInt("CWA_RAIN_RANGE", cwaRainRange);
        editor.putBoolean("SHOW_RAIN_STATION_RANGE", isShowRainStationRange);
        editor.putBoolean("JUMP_TO_WITH_RAIN_STATION", isJump2WithRainStation);
        editor.putInt("MARKER_RAIN_TIMES", rainTimesIndex);

        editor.putString("MAP_DIRECTION", MAP_DIRECTION);
        editor.putInt("MAP_DIRECTION_CHANGE_TIMES", DirectionChange_TIME);
        editor.putInt("MAP_DIRECTION_CHANGE_DEGRESS", DirectionChange_DEGRESS);
        editor.putBoolean("IS_MANUAL_ROTATE_MAP", isManualRotatemap);
        editor.putBoolean("IS_AUTO_MEASURE", isAutoMeasure);
        editor.putInt("PAUSE_CENTER_TIMES", pauseCenterTimes);
        editor.putInt("LINE_ARROW_DENSITY", lineArrowDensity);
        editor.putInt("LINE_ARROW_COLOR", lineArrowColor);
        editor.putBoolean("AUTO_SAVE_REC_GPX_FILE", isAutoSaveRecGPX);
        editor.putBoolean("AUTO_LOAD_REF_GPX_FILE", isAutoLoadRefGPX);
        editor.putBoolean("REF_GPX_SAME_COLOR", isRefGPXSameColor);
        editor.putInt("REF_LINE_COLOR", refLineColor);
        editor.putInt("REC_LINE_COLOR", recLineColor);
        editor.putInt("TRACK_LINE_WIDTH", trackLineWidth);

        editor.putInt("MARKER_BITMAP_SIZE", markerBitmapSize);
        editor.putInt("MARKER_LABEL_SIZE", markerLabelSize);
        editor.putInt("MARKER_LABEL_COLOR", markerLabelColor);
        editor.putInt("MARKER_LABEL_BACKGROUDN_COLOR", markerLabelBackgroundColor);
        editor.putInt("MARKER_LABEL_BACKGROUDN_ALPHA", markerLabelBackgroundAlpha);

        editor.putInt("MILE_STONE_INTERVAL", mileStoneInterval);
        editor.putBoolean("USE_PICTURE_MARKER", isUsePictureMarker);
        editor.putBoolean("ACCUMULATE_MILES", isAccumulateMiles);
        editor.putBoolean("MARK_HERE", isMarkHere);
        editor.putBoolean("MARK_NEAR_POI", isMarkNearPOI);
        editor.putString("MARKER_STYLE", markerStyle);
        editor.putString("MARKER_NAME_POSITION", markerNamePosition);
        editor.putString("MARKER_SEQ_TYP", markerSeqType);
        editor.putBoolean("SHOW_DB_FILTER", isShowDBFilter);
        editor.putFloat("TRACK_POINT_RDP_FACTOR", rdpFactor);

        editor.putInt("FARAWAY_DISTANCE", farAwayDistance);
        editor.putInt("NEAR_MARKER_DISTANCE", nearMarkerDistance);

        editor.putString("AUTO_SEND_LOCATION", AUTO_SEND_LOCATION);
        editor.putString("AUTO_SEND_FORMAT", AUTO_SEND_FORMAT);
        editor.putString("WATCHER_EMAIL", WATCHER_EMAIL);
        editor.putString("LINE_NOTIFY_API", LINE_NOTIFY_API);
        editor.putString("LINE_NOTIFY_TOKEN", LINE_NOTIFY_TOKEN);
        editor.putString("TELEGRAM_CHAT_ID", TELEGRAM_CHAT_ID);
        editor.putString("TELEGRAM_TOKEN", TELEGRAM_TOKEN);
        editor.putString("GOOGLE_SHEET_ID", GOOGLE_SHEET_ID);
        editor.putInt("AUTO_SEND_INTERVAL_TIME", AUTO_SEND_INTERVAL_TIME);
        editor.putString("I_AM_HERE_MY_NAME", MY_NAME);

        editor.putBoolean("VIBRATE_ON", isVibrateOn);
        editor.putBoolean("AUTO_SEND_ADD_MARKER", isAutoSendAddMarker);
        editor.putBoolean("AUTO_SEND_NEAR_MARKER", isAutoSendNearMarker);
        editor.putBoolean("AUTO_SEND_FAR_AWAY", isAutoSendFarAway);
        editor.putBoolean("AUTO_SEND_GOOGLE_SHEET", isAutoSendGoogleSheet);

        editor.putBoolean("SHOW_TRAVEL_ALTITUDE", isShowTravelAltitude);
        editor.putInt("TRAVEL_PLAY_RATE", travelPlayRate);
        editor.putInt("PICTURE_SHOW_TIMES", pictureShowTimes);
        editor.putString("TRAVEL_ICON", travelIcon);
        if (travelPicturePath.length() > 0)
            editor.putString("TRAVEL_PICTURE_PATH", travelPicturePath);

        editor.putInt("PANEL_HIDE_TIMES", panelHideTimes);
        editor.putBoolean("saveAlwaysOn", isAlwaysOn);
        editor.putBoolean("AUTO_UNLOCK_SCREEN", isAutoUnlockScreen);
        editor.putBoolean("HIDE_NAVIGATION_BAR", isHideNavigation);
        editor.putBoolean("SHOW_MAP_DASHBOARD", isShowMapDashboard);

        editor.putBoolean("SHOW_ACTION_BAR", isShowActionBar);
        editor.putBoolean("SHOW_CURRENT_LOCATION_INFO", isShowCurrentLocation);
        editor.putBoolean("SHOW_RECORDING_INFO", isShowRecordingInfo);
        editor.putBoolean("SHOW_BOTTOM_CONTROL_PANEL", isShowBottomControlPanel);
        editor.putBoolean("SHOW_RIGHT_CONTROL_PANEL", isShowRightControlPanel);
        editor.putBoolean("SHOW_SCALE_BAR", isShowScaleBar);
        editor.putBoolean("SHOW_FIXED_INFORMATION", isShowFixedInfo);
        editor.putBoolean("SHOW_COMPASS", isShowCompass);
        editor.putBoolean("SHOW_MEASURE_TOOLBAR", isShowMeasureToolbar);

        editor.putString("SCREEN_ORIENTATION", SCREEN_ORIENTATION);
        editor.putString("START_MODE", START_MODE);

        editor.putBoolean("SHOW_GRID_LINE", isShowGridLine);
        editor.putBoolean("SHOW_GRID_LINE_VALUE", isShowGridLineValue);
        editor.putInt("GRID_LINE_COLOR", gridLineColor);
        editor.putInt("GRID_LINE_MIN_LEVEL", gridLineMinLevel);
        editor.putInt("GRID_LINE_WIDTH", gridLineWidth);
        editor.putString("DATUM_SYSTEM", datum);


        editor.putInt("CHART_MIN_HEIGHT", chartMinHeight);
        editor.putFloat("MAP_PIC_ZOOM_RATE", mapPicZoomRate);
        editor.putInt("STATIC_TEXT_SIZE", staticTextSize);
        editor.putInt("CHART_FILL_ALPHA", chartFillAlpha);
        editor.putBoolean("MAP_PIC_SHOW_SPECIAL_MARKER", isMapPicShowSpecialMarker);
        editor.putBoolean("KMZ_PICTURE_SHOW_INFO", isKmzPictureShowInfo);
        editor.putInt("KMZ_PICTURE_SIZE", kmzPictureSize);
        editor.putString("KMZ_PICTURE_TYPE", kmzPictureType);
        editor.putString("MAP_PIC_DIRECTION", mapPicDirection);
        editor.putString("STATIC_INFO_DIRECTION", staticInfoDirection);

        editor.putString("INATURA_QUERY_TEXT", iNaturaQueryText);
        editor.putString("INATURA_USER_LIST", iNaturaUserList);
        editor.putString("INATURA_DATE_TYPE", iNaturaDateType);
        editor.putString("INATURA_BEG_DATE", iNaturaBegDay);
        editor.putString("INATURA_END_DATE", iNaturaEndDay);
        editor.putBoolean("IS_INATURA_ONLY_RESEARCH_GRADE", isInaturaOnlyResearchGrade);

        editor.putInt("INATURA_MONTH_RANGE", iNaturaMonthRange);
        // comma-separated list of the selected taxa
        lstInaturaListTaxa = "";
        if (isTaxaFungi) lstInaturaListTaxa += "Fungi,";
        if (isTaxaProtozoa) lstInaturaListTaxa += "Protozoa,";
        if (isTaxaPlantae) lstInaturaListTaxa += "Plantae,";
        if (isTaxaAves) lstInaturaListTaxa += "Aves,";
        if (isTaxaReptilia) lstInaturaListTaxa += "Reptilia,";
        if (isTaxaAmphibia) lstInaturaListTaxa += "Amphibia,";
        if (isTaxaMammalia) lstInaturaListTaxa += "Mammalia,";
        if (isTaxaActinopterygii) lstInaturaListTaxa += "Actinopterygii,";
        if (isTaxaArachnida) lstInaturaListTaxa += "Arachnida,";
        if (isTaxaInsecta) lstInaturaListTaxa += "Insecta,";
        if (isTaxaMollusca) lstInaturaListTaxa += "Mollusca,";
        if (isTaxaAnimalia) lstInaturaListTaxa += "Animalia,";
        if (isTaxaChromista) lstInaturaListTaxa += "Chromista,";
        // Drops the trailing comma, so Fungi and Aves selected give "Fungi,Aves", and no selection
        // gives "".
        if (lstInaturaListTaxa.endsWith(","))
            lstInaturaListTaxa = lstInaturaListTaxa.substring(0, lstInaturaListTaxa.length() - 1);
        editor.putString("IS_INATURA_TAXT_LIST", lstInaturaListTaxa);

        editor.putFloat("INATURA_MIN_LAT", (float) iNaturaMinLat);
        editor.putFloat("INATURA_MAX_LAT", (float) iNaturaMaxLat);
        editor.putFloat("INATURA_MIN_LON", (float) iNaturaMinLon);
        editor.putFloat("INATURA_MAX_LON", (float) iNaturaMaxLon);

        editor.putString("FILE_CHOOSER", FILE_CHOOSER);
        editor.putInt("SETUP_EXPAND_MODE", expandMode);
        editor.putInt("BIG_FILE_SIZE", bigFileSize);
        editor.putBoolean("VOLUMN_CHANGE_ZOOM_LEVEL", isVolumnChangeZoomLevel);

        // commit writes before returning; callers such as onDestroy and the listeners rely on the
        // data being stored when saveCookies ends.
        editor.commit();
    }

    // 由 cookie 設定初始化畫面
    public void initLayoutByCookies() {
        isInitial = true;
        txtWindyMapLevel.setText("" + windyMapLevel);
        txtCWArainRange.setText("" + cwaRainRange);
        txtDirectionTimes.setText("" + DirectionChange_TIME);
        txtDirectionDegree.setText("" + DirectionChange_DEGRESS);
        // Two decimals for the alphas and zoom rate, one for text size, tile scale and the RDP
        // factor; an alpha of 0.5 is shown as 0.50.
        txtOverlayMapAlpha.setText(String.format("%.2f", overlayMapAlpha));
        txtMapLevel.setText("" + defZoomLevel);
        txtMapTextSize.setText(String.format("%.1f", mapTextSize));
        txtTileScaleFactor.setText(String.format("%.1f", tileScaleFactor));
        txtIntervalTimes.setText("" + LocationChange_TIME);
        txtIntervalDist.setText("" + LocationChange_DIST);
        txtGpsAccuracy.setText("" + LocationAccuracyRange);
        txtGpsSpeed.setText("" + LocationSpeedRange);
        txtHideTimes.setText("" + panelHideTimes);
        txtPauseCenterTimes.setText("" + pauseCenterTimes);
        txtTrackLineWidth.setText("" + trackLineWidth);
        txtLineArrowDensity.setText("" + lineArrowDensity);
        txtFarAwayDistance.setText("" + farAwayDistance);
        txtNearMarkerDistance.setText("" + nearMarkerDistance);
        valAutoSendIntervalTime.setText("" + AUTO_SEND_INTERVAL_TIME);
        txtMarkerBitmapSize.setText("" + markerBitmapSize);
        txtMarkerLabelSize.setText("" + markerLabelSize);
        txtTravelPlayRate.setText("" + travelPlayRate);
        txtPictureShowTimes.setText("" + pictureShowTimes);
        txtMileStoneInterval.setText("" + mileStoneInterval);
        txtRDPFactor.setText(String.format("%.1f", rdpFactor));

        txtGridLineWidth.setText("" + gridLineWidth);
        txtGridLineMinLevel.setText("" + gridLineMinLevel);
        txtCircleNearRadius.setText("" + circleNearRadius);
        txtCircleNearAlpha.setText("" + circleNearAlpha);
        txtMarkerLabelBackgroundAlpha.setText("" + markerLabelBackgroundAlpha);
        txtChartMinHeight.setText("" + chartMinHeight);
        txtMapPicZoomRate.setText(String.format("%.2f", mapPicZoomRate));
        txtChartFillAlpha.setText("" + chartFillAlpha);
        txtKmzPictureSize.setText("" + kmzPictureSize);
        txtStaticTextSize.setText("" + staticTextSize);
        txtBigFileSize.setText("" + bigFileSize);

        // iNatura 相關
        txtInaturaMonthRange.setText("" + iNaturaMonthRange);
        txtInaturaBegDay.setText("" + iNaturaBegDay);
        txtInaturaEndDay.setText("" + iNaturaEndDay);
        // Coordinates are formatted by tool.trimTailZero with the %.5f pattern, the same
        // formatting whichClicked uses to prefill the input dialog.
        txtInaturaMinLat.setText(tool.trimTailZero(iNaturaMinLat, "%.5f"));
        txtInaturaMaxLat.setText(tool.trimTailZero(iNaturaMaxLat, "%.5f"));
        txtInaturaMinLon.setText(tool.trimTailZero(iNaturaMinLon, "%.5f"));
        txtInaturaMaxLon.setText(tool.trimTailZero(iNaturaMaxLon, "%.5f"));

        isInitial = false;
    }

    /**
     * Applies results from file choosers, color choosers and the download screen; each case
     * updates a field and its view and then saves.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String selFilePath;
        File selFile;
        int prewColor;
        // Checked before super and before the resultCode test, so returning from the download
        // screen reloads preferences and redraws even when the result is not RESULT_OK.
        if (requestCode == 870) { // 重新取得條件並繪出 Layout
            readCookies();
            redrawLayout();
        }
        super.onActivityResult(requestCode, resultCode, data);
        // Every other request code is handled only on RESULT_OK.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 260: // map file
                    // The chooser returns its path in the SELECT_FILE extra.
                    selFilePath = data.getStringExtra("SELECT_FILE");
                    selFile = new File(selFilePath);
                    if (selFilePath.length() > 0 && selFile.exists()) {
                        mapFilePath = selFilePath;
                        valMapPath.setText(selFilePath);
                    }
                    // Runs whether or not the selection was valid; an empty or missing path leaves
                    // the field unchanged, and the save rewrites the current values.
                    saveCookies();
                    break;
                case 261: // overlay map file
                    selFilePath = data.getStringExtra("SELECT_FILE");
                    selFile = new File(selFilePath);
                    if (selFilePath.length() > 0 && selFile.exists()) {
                        overlayMapFile = selFilePath;
                        valOverlayMapFile.setText(selFilePath);
                    }
                    saveCookies();
                    break;
                case 262: // render xml file
                    selFilePath = data.getStringExtra("SELECT_FILE");
                    selFile = new File(selFilePath);
                    if (selFilePath.length() > 0 && selFile.exists()) {
                        renderFilePath = selFilePath;
                        valRenderPath.setText(selFilePath);
                    }
                    saveCookies();
                    break;
                case 264: // choose hill-shading hgt file
                    selFilePath = data.getStringExtra("SELECT_FILE");
                    selFile = new File(selFilePath);
                    if (selFilePath.length() > 0 && selFile.exists()) {
                        // Stores the folder, not the file: choosing a.hgt inside a folder keeps
                        // the folder path with the separator and file name removed.
                        hillShadingPath = selFilePath.replace(File.separator + selFile.getName(), "");
                        valHillShadingPath.setText(hillShadingPath);
                        saveCookies();
                    }
                    break;
                case 266: // Map source XML file
                    selFilePath = data.getStringExtra("SELECT_FILE");
                    selFile = new File(selFilePath);
                    if (selFilePath.length() > 0 && selFile.exists()) {
                        mapSourcePath = selFilePath;
                        valMapSourcePath.setText(selFilePath);
                    }
                    saveCookies();
                    break;
                case 268: // WADI ini XML File
                    selFilePath = data.getStringExtra("SELECT_FILE");
                    selFile = new File(selFilePath);
                    if (selFilePath.length() > 0 && selFile.exists()) {
                        // After an ini import the whole screen is rebuilt, because the import may
                        // change any key.
                        wadiConstant.importWadiIniXML(selFilePath);
                        readCookies(); // 重新取得條件並繪出 Layout
                        redrawLayout();
                    }
                    break;
                case 280: // choose travel picture path
                    selFilePath = data.getStringExtra("SELECT_FILE");
                    selFile = new File(selFilePath);
                    if (selFilePath.length() > 0 && selFile.exists()) {
                        // Like the hill-shading case, keeps only the folder that holds the chosen
                        // picture.
                        travelPicturePath = selFilePath.replace(File.separator + selFile.getName(), "");
                        valPicturePath.setText(travelPicturePath);
                        saveCookies();
                    }
                    break;
                case 710:
                    // Each color case reads the "Color" extra, falling back to the matching
                    // default, copies it into its field and swatch, and saves.
                    prewColor = data.getIntExtra("Color", defRefLineColor);
                    refLineColor = prewColor;
                    txtRefLineColor.setBackgroundColor(refLineColor);
                    saveCookies();
                    break;
                case 720:
                    prewColor = data.getIntExtra("Color", defRecLineColor);
                    recLineColor = prewColor;
                    txtRecLineColor.setBackgroundColor(recLineColor);
                    saveCookies();
                    break;
                case 722:
                    prewColor = data.getIntExtra("Color", defRecLineColor);
                    lineArrowColor = prewColor;
                    txtLineArrowColor.setBackgroundColor(lineArrowColor);
                    saveCookies();
                    break;
                case 730:
                    prewColor = data.getIntExtra("Color", defGridLineColor);
                    gridLineColor = prewColor;
                    txtGridLineColor.setBackgroundColor(gridLineColor);
                    saveCookies();
                    break;
                case 740:
                    prewColor = data.getIntExtra("Color", defGuideLineColor);
                    guideLineColor = prewColor;
                    txtGuideLineColor.setBackgroundColor(guideLineColor);
                    saveCookies();
                    break;
                case 750:
                    prewColor = data.getIntExtra("Color", defCircleNearColor);
                    circleNearColor = prewColor;
                    // The near-circle swatch again gets circleNearAlpha applied through
                    // tool.changeColorAlpha.
                    txtCircleNearColor.setBackgroundColor(tool.changeColorAlpha(circleNearColor, circleNearAlpha));
                    saveCookies();
                    break;
                case 760:
                    prewColor = data.getIntExtra("Color", defMarkerLabelColor);
                    markerLabelColor = prewColor;
                    txtMarkerLabelColor.setBackgroundColor(markerLabelColor);
                    saveCookies();
                    break;
                case 762:
                    // Falls back to white here, while readCookies falls back to yellow for the
                    // same key.
                    prewColor = data.getIntExtra("Color", Color.WHITE);
                    markerLabelBackgroundColor = prewColor;
                    txtMarkerLabelBackgroudColor.setBackgroundColor(tool.changeColorAlpha(markerLabelBackgroundColor, markerLabelBackgroundAlpha));
                    saveCookies();
                    break;
            }
        }
    }

    /**
     * 統一的 OnClick 事件 Handler.
     *
     * @param view paramView
     */
    public void whichClicked(View view) {
        // Single click handler for many views; each id routes to a text dialog, file chooser,
        // color chooser, date picker or clear confirmation, and the request codes used here are
        // the ones matched in onActivityResult.
        switch (view.getId()) {
            case R.id.txtInaturaMinLat:
                textInputer("INATURA_MIN_LAT", "iNaturaList起始緯度", tool.trimTailZero(iNaturaMinLat, "%.5f"));
                break;
            case R.id.txtInaturaMinLon:
                textInputer("INATURA_MIN_LON", "iNaturaList起始經度", tool.trimTailZero(iNaturaMinLon, "%.5f"));
                break;
            case R.id.txtInaturaMaxLat:
                textInputer("INATURA_MAX_LAT", "iNaturaList截止緯度", tool.trimTailZero(iNaturaMaxLat, "%.5f"));
                break;
            case R.id.txtInaturaMaxLon:
                textInputer("INATURA_MAX_LON", "iNaturaList截止經度", tool.trimTailZero(iNaturaMaxLon, "%.5f"));
                break;
            case R.id.txtInaturaEndDay:
            case R.id.txtInaturaBegDay:
                // Both date fields share dateChooser, which uses the view id to pick which date to
                // edit.
                dateChooser(view);
                break;
            case R.id.recMyName:
                textInputer("I_AM_HERE_MY_NAME", "我的名字", MY_NAME);
                break;
            case R.id.recMapSourcePath:
                // Each file row passes a filter pattern and the request code whose case in
                // onActivityResult stores the result.
                chooseOneFile("*.xml", 266);
                break;
            case R.id.recHillShadingPath:
                chooseOneFile("*.hgt", 264);
                break;
            case R.id.recMapPath:
                chooseOneFile("*.map", 260);
                break;
            case R.id.recRenderPath:
                chooseOneFile("*.xml", 262);
                break;
            case R.id.recOverlayMapPath:
                chooseOneFile("*.map", 261);
                break;
            case R.id.recPicturePath:
                chooseOneFile("*.jpg", 280);
                break;
            case R.id.recRefGPXpath:
                // The label passed here must equal a case in clearParameter, which switches on
                // this exact text.
                clearParameter("參考軌跡檔");
                break;
            case R.id.recRefLineColor:
                // Each color row hands over its current color and the request code that maps the
                // result back to the same field.
                chooseOneColor(refLineColor, 710);
                break;
            case R.id.recGridLineColor:
                chooseOneColor(gridLineColor, 730);
                break;
            case R.id.recGuideLineColor:
                chooseOneColor(guideLineColor, 740);
                break;
            case R.id.recCircleNearColor:
                chooseOneColor(circleNearColor, 750);
                break;
            case R.id.recMarkerLabelColor:
                chooseOneColor(markerLabelColor, 760);
                break;
            case R.id.recMarkerLabelBackgroundColor:
                chooseOneColor(markerLabelBackgroundColor, 762);
                break;
            case R.id.recRecLineColor:
                chooseOneColor(recLineColor, 720);
                break;
            case R.id.recLineArrowColor:
                chooseOneColor(lineArrowColor, 722);
                break;
            case R.id.recEndPoint:
                clearParameter("終點位置");
                break;
            case R.id.recTelegramToken:
                textInputer("TELEGRAM_TOKEN", "Telegram token", TELEGRAM_TOKEN);
                break;
            case R.id.recTelegramChatID:
                textInputer("TELEGRAM_CHAT_ID", "Telegram Chat ID", TELEGRAM_CHAT_ID);
                break;
            case R.id.recLineNotifyToken:
                textInputer("LINE_NOTIFY_TOKEN", "Line Notify 權杖", LINE_NOTIFY_TOKEN);
                break;
            case R.id.recLineNotifyAPI:
                textInputer("LINE_NOTIFY_API", "Line Notify 部署作業ID", LINE_NOTIFY_API);
                break;
            case R.id.recGoogleSheetId:
                textInputer("GOOGLE_SHEET_ID", "Google試算表ID", GOOGLE_SHEET_ID);
                break;
            case R.id.recWatcherEmail:
                textInputer("WATCHER_EMAIL", "留守人email", WATCHER_EMAIL);
                break;
            case R.id.searchLineNotifyToken:
                // The key passed here is both the check-list group name and the preference key
                // written when an entry is picked.
                chooseFromCheckList("LINE_NOTIFY_TOKEN");
                break;
            case R.id.searchLineNotifyAPI:
                chooseFromCheckList("LINE_NOTIFY_API");
                break;
            case R.id.searchGoogleSheetId:
                chooseFromCheckList("GOOGLE_SHEET_ID");
                break;
            case R.id.searchTelegramChatId:
                chooseFromCheckList("TELEGRAM_CHAT_ID");
                break;
            case R.id.recInaturaQueryText:
                textInputer("INATURA_QUERY_TEXT", "iNaturaList查詢描述/標籤", iNaturaQueryText);
                break;
            case R.id.recInaturaUserList:
                textInputer("INATURA_USER_LIST", "iNaturaList上傳人員清單", iNaturaUserList);
                break;
        }
    }

    /**
     * Opens a seek-bar dialog for one numeric setting; the row container (rec*) and its value text
     * (txt*) open the same setting.
     */
    public void seekbarChooser(View view){
        SeekBarChooser dialog = new SeekBarChooser(SetupActivity.this);
        switch (view.getId()){
            case R.id.recIntervalTimes:
            case R.id.txtIntervalTimes:
                // setBase receives the preference key and the current value; the key is read back
                // through dialog.getName when saving.
                dialog.setBase("INTEVAL_SECONDS", LocationChange_TIME);
                break;
            case R.id.recIntervalDist:
            case R.id.txtIntervalDist:
                dialog.setBase("INTEVAL_DISTANCE", LocationChange_DIST);
                break;
            case R.id.recGpsAccuracy:
            case R.id.txtGpsAccuracy:
                dialog.setBase("LOCATION_ACCURACY_RANGE", LocationAccuracyRange);
                break;
            case R.id.recGpsSpeed:
            case R.id.txtGpsSpeed:
                dialog.setBase("LOCATION_SPEED_RANGE", LocationSpeedRange);
                break;
            case R.id.recDirectionTimes:
            case R.id.txtDirectionTimes:
                dialog.setBase("MAP_DIRECTION_CHANGE_TIMES", DirectionChange_TIME);
                break;
            case R.id.recDirectionDegree:
            case R.id.txtDirectionDegree:
                dialog.setBase("MAP_DIRECTION_CHANGE_DEGRESS", DirectionChange_DEGRESS);
                break;
            case R.id.recHideTimes:
            case R.id.txtHideTimes:
                dialog.setBase("PANEL_HIDE_TIMES", panelHideTimes);
                break;
            case R.id.recPauseCenterTimes:
            case R.id.txtPauseCenterTimes:
                dialog.setBase("PAUSE_CENTER_TIMES", pauseCenterTimes);
                break;
            case R.id.recAutoSendIntervalTimes:
            case R.id.valAutoSendIntervalTime:
                dialog.setBase("AUTO_SEND_INTERVAL_TIME", AUTO_SEND_INTERVAL_TIME);
                break;
            case R.id.recWindyMapLevel:
            case R.id.txtWindyMapLevel:
                dialog.setBase("WINDY_MAP_LEVEL", windyMapLevel);
                break;
            case R.id.recCWArainRange :
            case R.id.txtCWArainRange :
                dialog.setBase("CWA_RAIN_RANGE", cwaRainRange);
                break;
            case R.id.recTrackLineWidth :
            case R.id.txtTrackLineWidth :
                dialog.setBase("TRACK_LINE_WIDTH", trackLineWidth);
                break;
            case R.id.recLineArrowDensity :
            case R.id.txtLineArrowDensity :
                dialog.setBase("LINE_ARROW_DENSITY", lineArrowDensity);
                break;
            case R.id.recTravelPlayRate :
            case R.id.txtTravelPlayRate :
                dialog.setBase("TRAVEL_PLAY_RATE", travelPlayRate);
                break;
            case R.id.recPictureShowTimes :
            case R.id.txtPictureShowTimes :
                dialog.setBase("PICTURE_SHOW_TIMES", pictureShowTimes);
                break;
            case R.id.recKmzPictureSize :
            case R.id.txtKmzPictureSize :
                dialog.setBase("KMZ_PICTURE_SIZE", kmzPictureSize);
                break;
            case R.id.recBigFileSize :
            case R.id.txtBigFileSize :
                dialog.setBase("BIG_FILE_SIZE", bigFileSize);
                break;
            case R.id.recFarAwayDistance :
            case R.id.txtFarAwayDistance :
                dialog.setBase("FARAWAY_DISTANCE", farAwayDistance);
                break;
            case R.id.recNearMarkerDistance :
            case R.id.txtNearMarkerDistance :
                dialog.setBase("NEAR_MARKER_DISTANCE", nearMarkerDistance);
                break;
            case R.id.recChartMinHeight :
            case R.id.txtChartMinHeight :
                dialog.setBase("CHART_MIN_HEIGHT", chartMinHeight);
                break;
            case R.id.recMapLevel :
            case R.id.txtMapLevel :
                dialog.setBase("DEFAULT_MAP_LEVEL", defZoomLevel);
                break;
            case R.id.recMapTextSize :
            case R.id.txtMapTextSize :
                dialog.setBase("DEFAULT_MAP_TEXT_SIZE", mapTextSize);
                break;
            case R.id.recMapPicZoomRate :
            case R.id.txtMapPicZoomRate :
                dialog.setBase("MAP_PIC_ZOOM_RATE", mapPicZoomRate);
                break;
            case R.id.recOverlayMapAlpha :
            case R.id.txtOverlayMapAlpha :
                dialog.setBase("OVERLAY_MAP_ALPHA", overlayMapAlpha);
                break;
            case R.id.recGridLineMinLevel :
            case R.id.txtGridLineMinLevel :
                dialog.setBase("GRID_LINE_MIN_LEVEL", gridLineMinLevel);
                break;
            case R.id.recGridLineWidth :
            case R.id.txtGridLineWidth :
                dialog.setBase("GRID_LINE_WIDTH", gridLineWidth);
                break;
            case R.id.recCircleNearRadius :
            case R.id.txtCircleNearRadius :
                dialog.setBase("CIRCLE_NEAR_RADIUS", circleNearRadius);
                break;
            case R.id.recCircleNearAlpha :
            case R.id.txtCircleNearAlpha :
                dialog.setBase("CIRCLE_NEAR_ALPHA", circleNearAlpha);
                break;
            case R.id.recMarkerBitmapSize :
            case R.id.txtMarkerBitmapSize :
                dialog.setBase("MARKER_BITMAP_SIZE", markerBitmapSize);
                break;
            case R.id.recMarkerLabelSize :
            case R.id.txtMarkerLabelSize :
                dialog.setBase("MARKER_LABEL_SIZE", markerLabelSize);
                break;
            case R.id.recMarkerLabelBackgroundAlpha :
            case R.id.txtMarkerLabelBackgroudAlpha :
                dialog.setBase("MARKER_LABEL_BACKGROUDN_ALPHA", markerLabelBackgroundAlpha);
                break;
            case R.id.recMileStoneInterval:
            case R.id.txtMileStoneInterval:
                dialog.setBase("MILE_STONE_INTERVAL", mileStoneInterval);
                break;
            case R.id.recStaticTextSize:
            case R.id.txtStaticTextSize:
                dialog.setBase("STATIC_TEXT_SIZE", staticTextSize);
                break;
            case R.id.recChartFillAlpha:
            case R.id.txtChartFillAlpha:
                dialog.setBase("CHART_FILL_ALPHA", chartFillAlpha);
                break;
            case R.id.recInaturaMonthRange :
            case R.id.txtInaturaMonthRange :
                dialog.setBase("INATURA_MONTH_RANGE", iNaturaMonthRange);
                break;
            case R.id.recTileScaleFactor :
            case R.id.txtTileScaleFactor :
                dialog.setBase("ONLINE_MAP_TILE_SCALE_FACTOR", tileScaleFactor);
                break;
            case R.id.recRDPFactor :
            case R.id.txtRDPFactor :
                dialog.setBase("TRACK_POINT_RDP_FACTOR", rdpFactor);
                break;

        }
        // init and show come before getButton, since the positive button is looked up only once
        // the dialog is shown.
        dialog.init();
        dialog.show();
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Without a positive button nothing is overridden and this method saves nothing.
        if(positiveButton != null) {
            // Replacing the positive listener keeps the dialog open until the value is stored and
            // dismiss is called below.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // DATA_TYPE picks the integer or float overload of tool.saveCookies; any other
                    // type stores nothing but still reloads and closes.
                    switch(dialog.DATA_TYPE){
                        case "INTEGER":
                            tool.saveCookies(dialog.getName(), dialog.getValue());
                            break;
                        case "FLOAT":
                            tool.saveCookies(dialog.getName(), dialog.getFloatvalue());
                            break;
                        default:
                            break;
                    }
                    // Reloading applies readCookies' clamps to the new value, so 75 for
                    // MAP_DIRECTION_CHANGE_TIMES is shown and saved as 60.
                    readCookies();
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Shows a text dialog prefilled with the current value and, on OK, stores the edited text
     * under the given key and updates its view.
     */
    private void textInputer(String key, String input, String current){
        final DialogEditText dialogEdit = new DialogEditText(SetupActivity.this,
                tool.checkNullString(input), "", tool.checkNullString(current));
        new AlertDialog.Builder(SetupActivity.this)
                .setView(dialogEdit)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String newString = dialogEdit.getInputText();
                        // A null result or unchanged text closes the dialog without saving.
                        if(newString == null || newString.equals(current))
                            return;
                        switch (key){
                            case "WATCHER_EMAIL":
                                WATCHER_EMAIL = newString;
                                tool.saveCookies(key, WATCHER_EMAIL);
                                valWatcherEmail.setText(newString);
                                break;
                            case "I_AM_HERE_MY_NAME":
                                MY_NAME = newString;
                                tool.saveCookies(key, MY_NAME);
                                valMyName.setText(newString);
                                break;
                            case "LINE_NOTIFY_API":
                                LINE_NOTIFY_API = newString;
                                tool.saveCookies(key, LINE_NOTIFY_API);
                                valLineNotifyAPI.setText(newString);
                                break;
                            case "LINE_NOTIFY_TOKEN":
                                LINE_NOTIFY_TOKEN = newString;
                                tool.saveCookies(key, LINE_NOTIFY_TOKEN);
                                valLineNotifyToken.setText(newString);
                                break;
                            case "TELEGRAM_CHAT_ID":
                                TELEGRAM_CHAT_ID = newString;
                                tool.saveCookies(key, TELEGRAM_CHAT_ID);
                                valTelegramChatID.setText(newString);
                                break;
                            case "TELEGRAM_TOKEN":
                                TELEGRAM_TOKEN = newString;
                                tool.saveCookies(key, TELEGRAM_TOKEN);
                                valTelegramToken.setText(newString);
                                break;
                            case "GOOGLE_SHEET_ID":
                                // The sheet id is reduced by tool.trimGoogleSheetId; the trimmed
                                // form is stored while the untrimmed form is shown.
                                String shortId = tool.trimGoogleSheetId(newString);
                                GOOGLE_SHEET_ID = shortId.trim();
                                tool.saveCookies(key, GOOGLE_SHEET_ID);
                                valGoogleSheetID.setText(shortId);
                                break;
                            case "INATURA_QUERY_TEXT":
                                // Query text and user list are stored trimmed but shown as typed.
                                iNaturaQueryText = newString.trim();
                                tool.saveCookies(key, iNaturaQueryText);
                                valInaturaQueryText.setText(newString);
                                break;
                            case "INATURA_USER_LIST":
                                iNaturaUserList = newString.trim();
                                tool.saveCookies(key, iNaturaUserList);
                                valInaturaUserList.setText(newString);
                                break;
                            case "INATURA_MIN_LAT":
                                // Empty input shows a message and leaves the stored value alone.
                                if(tool.isEmptyString(newString)){
                                    tool.showDialogMessage("不可空白", "緯度不可空白");
                                    break;
                                }
                                // The text is turned into a number by tool.checkLat, then shown
                                // through tool.trimTailZero and saved under the same key.
                                iNaturaMinLat = tool.checkLat(newString);
                                txtInaturaMinLat.setText(tool.trimTailZero(iNaturaMinLat, "%.5f"));
                                tool.saveCookies(key, iNaturaMinLat);
                                break;
                            case "INATURA_MAX_LAT":
                                if(tool.isEmptyString(newString)){
                                    tool.showDialogMessage("不可空白", "緯度不可空白");
                                    break;
                                }
                                iNaturaMaxLat = tool.checkLat(newString);
                                txtInaturaMaxLat.setText(tool.trimTailZero(iNaturaMaxLat, "%.5f"));
                                tool.saveCookies(key, iNaturaMaxLat);
                                break;
                            case "INATURA_MIN_LON":
                                if(tool.isEmptyString(newString)){
                                    tool.showDialogMessage("不可空白", "經度不可空白");
                                    break;
                                }
                                // Longitudes go through tool.checkLon, the counterpart of
                                // checkLat.
                                iNaturaMinLon = tool.checkLon(newString);
                                txtInaturaMinLon.setText(tool.trimTailZero(iNaturaMinLon, "%.5f"));
                                tool.saveCookies(key, iNaturaMinLon);
                                break;
                            case "INATURA_MAX_LON":
                                if(tool.isEmptyString(newString)){
                                    tool.showDialogMessage("不可空白", "經度不可空白");
                                    break;
                                }
                                iNaturaMaxLon = tool.checkLon(newString);
                                txtInaturaMaxLon.setText(tool.trimTailZero(iNaturaMaxLon, "%.5f"));
                                tool.saveCookies(key, iNaturaMaxLon);
                                break;
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .show();
    }

    /**
     * Builds the chooser intent from the FILE_CHOOSER style and adds a file filter and a start
     * path; results come back in onActivityResult under requestCode.
     */
    public void chooseOneFile(String inputFormat, int requestCode){
        Intent intent = tool.getIntentFileChooser(SetupActivity.this, FILE_CHOOSER);
        intent.putExtra("FILE_FILTER", inputFormat);
        // Most cases also force the tree chooser through USE_CHOOSER; the map-source and ini cases
        // leave the chooser as configured.
        switch (requestCode){
            case 264:   // 地形陰影檔
                intent.putExtra("START_PATH", hillShadingPath);
                intent.putExtra("USE_CHOOSER", "TREE");
                break;
            case 280:   // 旅遊照片
                intent.putExtra("START_PATH", travelPicturePath);
                intent.putExtra("USE_CHOOSER", "TREE");
                break;
            case 260:   // 地圖檔
                intent.putExtra("START_PATH", mapFilePath);
                intent.putExtra("USE_CHOOSER", "TREE");
                break;
            case 261:   // 疊加地圖檔
                // With no overlay chosen yet, browsing starts from the main map file instead.
                if(tool.isEmptyString(overlayMapFile))
                    intent.putExtra("START_PATH", mapFilePath);
                else
                    intent.putExtra("START_PATH", overlayMapFile);
                intent.putExtra("USE_CHOOSER", "TREE");
                break;
            case 262:   // 繪圖樣式檔
                intent.putExtra("START_PATH", renderFilePath);
                intent.putExtra("USE_CHOOSER", "TREE");
                break;
            case 266:   // 線上圖磚定義檔
                intent.putExtra("START_PATH", mapSourcePath);
                break;
            case 268:
                // Ini files are searched from the WADI_PATH base folder.
                intent.putExtra("START_PATH", WADI_PATH);
                break;
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * Opens ColorChooser with the current color; the chosen one returns in the "Color" extra and
     * is routed by requestCode in onActivityResult.
     */
    public void chooseOneColor(int defColor, int requestCode) {
        Intent intent = new Intent(this, ColorChooser.class);
        intent.putExtra("Color",  defColor);
        startActivityForResult(intent, requestCode);
    }

    // 選擇 i-Natura 起訖日期
    public void dateChooser(final View view){
        if (view == null) return;

        // Today is the starting point unless a stored date exists.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        final int id = view.getId();

        switch(id){
            case R.id.txtInaturaBegDay:
                // A stored date replaces today's only if splitting on "-" gives at least three
                // parts.
                if (tool.isNotEmptyString(iNaturaBegDay)){
                    String[] sList = iNaturaBegDay.split("-");
                    if (sList.length > 2){
                        year = Integer.parseInt(sList[0]);
                        // The stored month is 1-based while the picker expects 0-based months, so
                        // a stored month 5 opens the picker at month 4.
                        month = Integer.parseInt(sList[1]) -1;
                        day = Integer.parseInt(sList[2]);
                    }
                }
                break;
            case R.id.txtInaturaEndDay:
                if (tool.isNotEmptyString(iNaturaEndDay)){
                    String[] sList = iNaturaEndDay.split("-");
                    if (sList.length > 2){
                        year = Integer.parseInt(sList[0]);
                        month = Integer.parseInt(sList[1]) -1;
                        day = Integer.parseInt(sList[2]);
                    }
                }
                break;
        }
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Adds one back, so picker month 4 is written as "05"; %04d and %02d keep the text
                // sortable.
                String date = String.format("%04d-%02d-%02d", year, month+1, dayOfMonth );
                switch(id){
                    case R.id.txtInaturaBegDay:
                        // Only a changed date is saved and shown.
                        if( !date.equals(iNaturaBegDay) ){
                            iNaturaBegDay = date;
                            tool.saveCookies("INATURA_BEG_DATE",iNaturaBegDay);
                            txtInaturaBegDay.setText(iNaturaBegDay);
                        }
                        break;
                    case R.id.txtInaturaEndDay:
                        if( !date.equals(iNaturaEndDay) ){
                            iNaturaEndDay = date;
                            tool.saveCookies("INATURA_END_DATE",iNaturaEndDay);
                            txtInaturaEndDay.setText(iNaturaEndDay);
                        }
                        break;
                }
        }

        }, year,month,day).show();

    }

    /**
     * Opens the system location settings screen.
     */
    public void GPSSetting(){
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    // 以上用來開啟 GPS 設置功能

    // 以下用來開啟 應用程式細部設定
    public void openPermissionSetting() {
        // Opens the system details screen for this app's own package.
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
    }

    // 重建選取的資料表
    public void dbRebuild(){
        // Strings to show in the dialog list
        final String itemAction[] = {"座標庫","即時影像座標庫","查檢表"};

        AlertDialog.Builder ad1 = new AlertDialog.Builder( this)
                .setIcon(R.drawable.ic_wadi_blue)
                .setTitle("重建資料庫")
                .setItems(itemAction, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int itemPosition) {
                        String message = "確定要重建這個表格嗎?\n\n" +
                                itemAction[itemPosition] + "\n\n" +
                                "注意：此表格原有資料會全部消失!!如有需要請先自行備份" ;
                        // The label text itself is handed to wadiDBHelper.rebuidTable as the table
                        // selector.
                        final String selItem = itemAction[itemPosition];
                        new AlertDialog.Builder(SetupActivity.this)
                                .setTitle("確定嗎？")
                                .setMessage(message)
                                .setIcon(R.drawable.ic_wadi_red)
                                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        wadiDBHelper.rebuidTable(selItem);
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        return;
                                    }
                                })
                                .show();

                    }
                });
        ad1.show();

    }

    /**
     * Sets the expand icon from expandMode and applies expandMode to all sixteen sections in one
     * go.
     */
    public void expandMenu(MenuItem mnuItem){
        if (expandMode == View.VISIBLE){
            mnuItem.setIcon(R.drawable.ic_expand_less);
        }else{
            mnuItem.setIcon(R.drawable.ic_expand_more);
        }

        findViewById(R.id.subGPSInterval).setVisibility(expandMode);
        findViewById(R.id.subMap).setVisibility(expandMode);
        findViewById(R.id.subMapDirection).setVisibility(expandMode);
        findViewById(R.id.subTrackLine).setVisibility(expandMode);
        findViewById(R.id.subMarker).setVisibility(expandMode);
        findViewById(R.id.subCurrentPoint).setVisibility(expandMode);
        findViewById(R.id.subEndPoint).setVisibility(expandMode);
        findViewById(R.id.subTrackPlay).setVisibility(expandMode);
        findViewById(R.id.subNotify).setVisibility(expandMode);
        findViewById(R.id.subMeteo).setVisibility(expandMode);
        findViewById(R.id.subScreen).setVisibility(expandMode);
        findViewById(R.id.subWadiMode).setVisibility(expandMode);
        findViewById(R.id.subGridLine).setVisibility(expandMode);
        findViewById(R.id.subMapPicture).setVisibility(expandMode);
        findViewById(R.id.subInatura).setVisibility(expandMode);
        findViewById(R.id.subOthers).setVisibility(expandMode);
    }

    /**
     * Toggles only the section under the tapped title; the change is not stored, unlike the global
     * expandMode.
     */
    public void menuClicked(View v){
        LinearLayout aLL = null;
        switch (v.getId()){
            case R.id.titleGPSInterval:
                aLL = findViewById(R.id.subGPSInterval);
                break;
            case R.id.titleMap:
                aLL = findViewById(R.id.subMap);
                break;
            case R.id.titleWadiMode:
                aLL = findViewById(R.id.subWadiMode);
                break;
            case R.id.titleMapDirection:
                aLL = findViewById(R.id.subMapDirection);
                break;
            case R.id.titleTrackLine:
                aLL = findViewById(R.id.subTrackLine);
                break;
            case R.id.titleMarker:
                aLL = findViewById(R.id.subMarker);
                break;
            case R.id.titleCurrentPoint:
                aLL = findViewById(R.id.subCurrentPoint);
                break;
            case R.id.titleEndPoint:
                aLL = findViewById(R.id.subEndPoint);
                break;
            case R.id.titleTrackPlay:
                aLL = findViewById(R.id.subTrackPlay);
                break;
            case R.id.titleNotify:
                aLL = findViewById(R.id.subNotify);
                break;
            case R.id.titleMeteo:
                aLL = findViewById(R.id.subMeteo);
                break;
            case R.id.titleScreen:
                aLL = findViewById(R.id.subScreen);
                break;
            case R.id.titleGridLine:
                aLL = findViewById(R.id.subGridLine);
                break;
            case R.id.titleMapPicture:
                aLL = findViewById(R.id.subMapPicture);
                break;
            case R.id.titleInatura:
                aLL = findViewById(R.id.subInatura);
                break;
            case R.id.titleOthers:
                aLL = findViewById(R.id.subOthers);
                break;
        }
        // Taps from any other id leave aLL null and change nothing.
        if (aLL != null) {
            if (aLL.getVisibility() == View.VISIBLE) {
                aLL.setVisibility(View.GONE);
            } else {
                aLL.setVisibility(View.VISIBLE);
            }
        }

    } // ** public void menuClicked(View v)

    // 將參數儲存或由外部檔案讀入
    public void saveOrReadIniFile(){
        AlertDialog.Builder ad1 = new AlertDialog.Builder( this)
                .setTitle("初始化設定")
                .setMessage("[儲存設定]將目前設定資料另存成wadi.ini檔案\n\n[匯入設定]從wadi.ini檔案中匯入設定內容")
                .setIcon(R.drawable.ic_wadi_green)
                .setPositiveButton("儲存設定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        wadiConstant.saveWadiIniXML();
                    }
                })
                .setNeutralButton("匯入設定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Uses request code 268, so a picked file is imported and the screen
                        // reloaded in onActivityResult.
                        chooseOneFile("ini",268);
                    }
                });
        ad1.show();
    }

    // 由查檢表群中選取其中一項
    // inType is one of "LINE_NOTIFY_API","TELEGRAM_CHAT_ID","GOOGLE_SHEET_ID","LINE_NOTIFY_TOKEN"
    public void chooseFromCheckList(final String inType){
        // The current value is used to seed an empty group and to mark the matching entry in the
        // list.
        String currentValue ="";
        switch (inType){
            case "LINE_NOTIFY_API":
                currentValue = LINE_NOTIFY_API;
                break;
            case "LINE_NOTIFY_TOKEN":
                currentValue = LINE_NOTIFY_TOKEN;
                break;
            case "TELEGRAM_CHAT_ID":
                currentValue = TELEGRAM_CHAT_ID;
                break;
            case "GOOGLE_SHEET_ID":
                currentValue = GOOGLE_SHEET_ID;
                break;
        }

        // 到查檢表去找, 如果沒有同名的 就新增一個
        final int clhID = wadiDBHelper.getOrNewCLHid(inType,"群");

        // Seeds a new, empty group with the current value so it can be picked again; with an empty
        // current value the group stays empty.
        int cnt = wadiDBHelper.getRecordCount("CLD",String.format(" AND CLH_ID=%d ",clhID));
        if ( cnt < 1 ){ // 尚未存在任何群組時
            if (!tool.isEmptyString(currentValue)){
                wadiDBHelper.CLDInsert(clhID,"",MY_NAME,1,1,currentValue,"");
                wadiDBHelper.reCalculateCLH(clhID);
            }

        }
        // Entry names and their CMT values are fetched as two parallel lists and matched by
        // position.
        String[] lstName = wadiDBHelper.getCLDnameList(inType, "NAME", false);
        String[] lstVal = wadiDBHelper.getCLDnameList(inType, "CMT", false);
        if (lstName != null && lstVal != null){
            for (int i = 0; i < lstVal.length; i++){
                // The entry whose value equals the current one gets a filled dot, all others an
                // open one.
                lstName[i] = (currentValue.equals(lstVal[i])?"● ":"○ ")+ lstName[i];
            }
        }else{
            // With no list the dialog still opens, empty, so the edit button remains reachable.
            showMessage(String.format("尚無任何%s!!",inType));
            lstName = new String[0];
            lstVal = new String[0];
        }
        final String[] finalLstName = lstName;
        final String[] finalLstVal = lstVal;

        AlertDialog.Builder ad1 = new AlertDialog.Builder( this)
                .setTitle(inType)
                .setItems(lstName, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int itemPosition) {
                        // The position check keeps a tap from reading past the name list.
                        if (itemPosition < finalLstName.length){
                            String cmt = finalLstVal[itemPosition];
                            // The inType text is used directly as the preference key, then copied
                            // into its field and view.
                            tool.saveCookies(inType,cmt);
                            switch (inType){
                                case "LINE_NOTIFY_API":
                                    LINE_NOTIFY_API = cmt;
                                    valLineNotifyAPI.setText(LINE_NOTIFY_API);
                                    break;
                                case "LINE_NOTIFY_TOKEN":
                                    LINE_NOTIFY_TOKEN = cmt;
                                    valLineNotifyToken.setText(LINE_NOTIFY_TOKEN);
                                    break;
                                case "TELEGRAM_CHAT_ID":
                                    TELEGRAM_CHAT_ID = cmt;
                                    valTelegramChatID.setText(TELEGRAM_CHAT_ID);
                                    break;
                                case "GOOGLE_SHEET_ID":
                                    GOOGLE_SHEET_ID = cmt;
                                    valGoogleSheetID.setText(GOOGLE_SHEET_ID);
                                    break;
                            }
                        }

                    }
                }).setPositiveButton("修改", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The edit button opens the check-list detail screen for this group's id
                        // in edit mode.
                        Intent aIntent1 = new Intent(SetupActivity.this, CheckListDetail.class);
                        aIntent1.putExtra("CLH_ID", clhID);
                        aIntent1.putExtra("ACTION_MOD", "EDIT");
                        startActivityForResult(aIntent1, 293);
                    }
                });
        ad1.show();
    }

    // 清除各項目
    public void clearParameter(final String inType){
        if (tool.isEmptyString(inType)) return;

        String message = "要清除["+inType+"]嗎?";

                new AlertDialog.Builder(SetupActivity.this)
                        .setTitle("清除參數")
                        .setMessage(message)
                        .setIcon(R.drawable.ic_wadi_green)
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                switch (inType){
                                    case "參考軌跡檔":
                                        refGPXpath="";
                                        tool.saveCookies("REF_GPX_PATH",refGPXpath);
                                        valGPXpath.setText(refGPXpath);
                                        break;
                                    case "終點位置":
                                        // The end point is reset to an empty name at 0,0 and its
                                        // marker hidden; each key is saved on its own.
                                        endName = "";
                                        endLat = 0;
                                        endLon = 0;
                                        isShowEndMarker = false;

                                        // 儲存起來
                                        tool.saveCookies("END_NAME",endName);
                                        tool.saveCookies("END_LAT", endLat);
                                        tool.saveCookies("END_LON", endLon);
                                        tool.saveCookies("SHOW_CURRENT_END_MARKER",isShowEndMarker);

                                        // 下面用來更新畫面
                                        valEndPointName.setText("名稱：");
                                        valEndPointLatLon.setText("");
                                        // If the box was checked, this setChecked fires
                                        // myCheckedChangedListenser, which also runs a full
                                        // saveCookies.
                                        valShowEndMarker.setChecked(isShowEndMarker);
                                }
                            }
                        })
                        .setNeutralButton("否", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                return;
                            }
                        })
                        .show();

    }

    // 在畫面最下方顯示訊息
    public void showMessage(String message, int msgTime){
        // msgTime is passed to Toast as its duration.
        Toast.makeText(this,message,msgTime).show();
    }

    // 在畫面最下方顯示訊息
    public void showMessage(String message){
        Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy(){
        // Saves all fields before the activity goes away, covering changes such as the expand mode
        // that are not saved elsewhere.
        saveCookies(); // 自動儲存設定
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // 將設定結果傳回主程式
        Intent intent = new Intent();
        // Sends RESULT_OK back to the caller before the normal back handling closes the screen.
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

	/**
	 * Shared spinner listener: sets the field tied to the spinner's id from the selected position,
	 * then saves everything unless the screen is being refreshed.
	 */
	class intervalSelectdListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			int viewID = parent.getId();
			switch (viewID) {
				case R.id.spRainTimes:
					// The rain spinner stores only the position; redrawLayout range-checks it when
					// restoring.
					SetupActivity.this.rainTimesIndex = position;
					break;

				case R.id.spAutoSendLocation:
					// Stores the code from valAutoSendLocation, not the shown label, so position 1
					// stores "TELEGRAM".
					SetupActivity.this.AUTO_SEND_LOCATION = valAutoSendLocation[position];
					break;

				case R.id.spCurrentLocationMarker:
					// The other spinners store the shown label itself, which redrawLayout later
					// searches for by text.
					SetupActivity.this.CURRENT_LOCATION_MARKER = lstCurrentLocationMarker[position];
					break;
				case R.id.spTravelIcon:
					SetupActivity.this.travelIcon = lstTravelIcon[position];
					break;
				case R.id.spFavorGpsFormat:
					SetupActivity.this.favorGpsFormat = lstFavorGpsFormat[position];
					break;
				case R.id.spDatum:
					SetupActivity.this.datum = lstDatum[position];
					break;
				case R.id.spSecondDatum:
					SetupActivity.this.secondDatum = lstSecondDatum[position];
					break;
				case R.id.spMarkerStyle:
					SetupActivity.this.markerStyle = lstMarkerStyle[position];
					break;
				case R.id.spMarkerSeqType:
					SetupActivity.this.markerSeqType = lstMarkerSeqType[position];
					break;
				default:
					break;
			}
			// With isInitial false every selection writes all settings through saveCookies, even
			// if only one field changed.
			if (!isInitial) saveCookies();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Shared radio-group listener: maps the checked button id to the text stored for that setting,
	 * then saves unless the screen is being refreshed.
	 */
	private class MyRadioGroupOnCheckedListener implements RadioGroup.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(RadioGroup rg, int id) {
			int rgID = rg.getId();
			switch (rgID) {
				case R.id.rgAutoSendFormat:
					// In each mapping the last choice catches every other id, so an id not named
					// here stores the last option.
					SetupActivity.this.AUTO_SEND_FORMAT = id == R.id.autoSendFormatFull ? "FULL" : "SIMPLE";
					break;

				case R.id.rgMapDirection:
					SetupActivity.this.MAP_DIRECTION = id == R.id.toNorth ? "朝向北方" : id == R.id.toForward ? "行進方向" : "GPS方向";
					break;

				case R.id.rgStartPosition:
					SetupActivity.this.START_LOCATION = id == R.id.startPositionGpxfile ? "GPXFILE" : "CURRENT";
					break;

				case R.id.rgFileChooser:
					SetupActivity.this.FILE_CHOOSER = id == R.id.fileChooserSingle ? "SINGLE" : id == R.id.fileChooserTree ? "TREE" : "SYSTEM";
					break;

				case R.id.rgKmzPictureType:
					SetupActivity.this.kmzPictureType = id == R.id.kmzPictureTypePNG ? "png" : "jpeg";
					break;

				case R.id.rgMapSource:
					SetupActivity.this.mapSource = id == R.id.mapSourceOnline ? "ON_LINE" : "OFF_LINE";
					break;

				case R.id.rgOnlyGPS:
					SetupActivity.this.ONLY_GPS = id == R.id.onlyGPSyes ? "YES" : "NO";
					break;

				case R.id.rgOrentation:
					SetupActivity.this.SCREEN_ORIENTATION = id == R.id.modeHorizontal ? "橫式" : id == R.id.modeVertical ? "直式" : "自動";
					break;

				case R.id.rgStartMode:
					SetupActivity.this.START_MODE = id == R.id.modeMap ? "MAP" : id == R.id.modeDashboard ? "DASHBOARD" : "MENU";
					// Choosing a start mode also resets COUNTER_SWAP_MAP to 0 with its own save.
					tool.saveCookies("COUNTER_SWAP_MAP", 0);
					break;

				case R.id.rgEleFrom:
					SetupActivity.this.ELE_FROM = id == R.id.eleFromGps ? "GPS" : "HGT";
					break;

				case R.id.rgWindyInfoType:
					SetupActivity.this.WINDY_INFO_TYPE = id == R.id.windyInfoTypeBasic ? "一般" : "氣象圖";
					break;

				case R.id.rgMapPicDirection:
					SetupActivity.this.mapPicDirection = id == R.id.mapPicDirectionV ? "直式" : "橫式";
					break;
				
				case R.id.rgStaticInfoDirection:
					SetupActivity.this.staticInfoDirection = id == R.id.staticInfoDirectionV ? "直式" : "橫式";
					break;
				case R.id.rgInaturaDateType:
					SetupActivity.this.iNaturaDateType = id == R.id.rgInaturaDateTypeDate ? "DATE" : id == R.id.rgInaturaDateTypeMonth ? "MONTH" : "ANY";
					break;
				case R.id.rgMarkerNamePosition:
					// Stores "TOP", "BOTTOM" or "HIDE", matching the three branches redrawLayout
					// uses to restore it.
					SetupActivity.this.markerNamePosition = id == R.id.markerNameTop ? "TOP" : id == R.id.markerNameBottom ? "BOTTOM" : "HIDE";
				default:
					break;
			}
			// Programmatic checks from redrawLayout set fields but do not save, because isInitial
			// is raised there.
			if (!isInitial) saveCookies();
		}
	}

	/**
	 * Shared checkbox listener: copies the new checked state into the field tied to the box's id
	 * and saves everything unless the screen is being refreshed.
	 */
	private class myCheckedChangedListenser implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int id = buttonView.getId();
			switch (id) {
				case R.id.valAccumulateMiles:
					SetupActivity.this.isAccumulateMiles = isChecked;
					break;

				case R.id.valAlwaysOn:
					SetupActivity.this.isAlwaysOn = isChecked;
					break;

				case R.id.valAutoAskRightMap:
					SetupActivity.this.isAutoAskRightMap = isChecked;
					break;

				case R.id.valAutoChangeCircleNearRadius:
					SetupActivity.this.isAutoChangeCircleNearRadius = isChecked;
					break;

				case R.id.valAutoLoadRefGPX:
					SetupActivity.this.isAutoLoadRefGPX = isChecked;
					break;

				case R.id.valAutoMeasure:
					SetupActivity.this.isAutoMeasure = isChecked;
					break;

				case R.id.valAutoSaveRecGPX:
					SetupActivity.this.isAutoSaveRecGPX = isChecked;
					break;

				case R.id.valAutoSendAddMarker:
					SetupActivity.this.isAutoSendAddMarker = isChecked;
					break;

				case R.id.valAutoSendFarAway:
					SetupActivity.this.isAutoSendFarAway = isChecked;
					break;

				case R.id.valAutoSendGoogleSheet:
					SetupActivity.this.isAutoSendGoogleSheet = isChecked;
					break;

				case R.id.valAutoSendNearMarker:
					SetupActivity.this.isAutoSendNearMarker = isChecked;
					break;

				case R.id.valAutoUnlockScreen:
					SetupActivity.this.isAutoUnlockScreen = isChecked;
					break;

				case R.id.valGpsTurnAlarm:
					SetupActivity.this.isGpsTurnAlarm = isChecked;
					break;

				case R.id.valHideNavigation:
					SetupActivity.this.isHideNavigation = isChecked;
					break;

				case R.id.valJump2WithRainStation:
					SetupActivity.this.isJump2WithRainStation = isChecked;
					break;

				case R.id.valKmzPictureShowInfo:
					SetupActivity.this.isKmzPictureShowInfo = isChecked;
					break;

				case R.id.valManualRotateMap:
					SetupActivity.this.isManualRotatemap = isChecked;
					break;

				case R.id.valMapPicShowSpecialMarker:
					SetupActivity.this.isMapPicShowSpecialMarker = isChecked;
					break;

				case R.id.valMarkHere:
					SetupActivity.this.isMarkHere = isChecked;
					break;

				case R.id.valMarkerNearPOI:
					SetupActivity.this.isMarkNearPOI = isChecked;
					break;

				case R.id.valRefGPXSameColor:
					SetupActivity.this.isRefGPXSameColor = isChecked;
					break;

				case R.id.valShowActionBar:
					SetupActivity.this.isShowActionBar = isChecked;
					break;

				case R.id.valShowBottomControlPanel:
					SetupActivity.this.isShowBottomControlPanel = isChecked;
					break;

				case R.id.valShowCircleNear:
					SetupActivity.this.isShowCircleNear = isChecked;
					break;

				case R.id.valShowCompass:
					SetupActivity.this.isShowCompass = isChecked;
					break;

				case R.id.valShowCurrentLocation:
					SetupActivity.this.isShowCurrentLocation = isChecked;
					break;

				case R.id.valShowDBFilter:
					SetupActivity.this.isShowDBFilter = isChecked;
					break;

				case R.id.valShowEndMarker:
					SetupActivity.this.isShowEndMarker = isChecked;
					break;

				case R.id.valShowFixedInfo:
					SetupActivity.this.isShowFixedInfo = isChecked;
					break;

				case R.id.valShowGridLine:
					SetupActivity.this.isShowGridLine = isChecked;
					break;

				case R.id.valShowGridLineValue:
					SetupActivity.this.isShowGridLineValue = isChecked;
					break;

				case R.id.valShowMapDashboard:
					SetupActivity.this.isShowMapDashboard = isChecked;
					break;

				case R.id.valShowMeasureToolbar:
					SetupActivity.this.isShowMeasureToolbar = isChecked;
					break;

				case R.id.valShowRainStationRange:
					SetupActivity.this.isShowRainStationRange = isChecked;
					break;

				case R.id.valShowRecordingInfo:
					SetupActivity.this.isShowRecordingInfo = isChecked;
					break;

				case R.id.valShowRightControlPanel:
					SetupActivity.this.isShowRightControlPanel = isChecked;
					break;

				case R.id.valShowScaleBar:
					SetupActivity.this.isShowScaleBar = isChecked;
					break;

				case R.id.valShowTravelAltitude:
					SetupActivity.this.isShowTravelAltitude = isChecked;
					break;

				case R.id.valUseHillShading:
					SetupActivity.this.isUseHillShading = isChecked;
					break;

				case R.id.valUseOverlaymap:
					SetupActivity.this.isUseOverlayMap = isChecked;
					break;

				case R.id.valUsePictureMarker:
					SetupActivity.this.isUsePictureMarker = isChecked;
					break;

				case R.id.valUseRenderFile:
					SetupActivity.this.isUseRenderfile = isChecked;
					break;

				case R.id.valUseRenderLabel:
					SetupActivity.this.isUseRenderLabel = isChecked;
					break;

				case R.id.valVibrateOn:
					SetupActivity.this.isVibrateOn = isChecked;
					break;

				case R.id.valVolumnChangeZoomLevel:
					SetupActivity.this.isVolumnChangeZoomLevel = isChecked;
					break;
				// Taxa flags are stored only indirectly: saveCookies rebuilds lstInaturaListTaxa
				// from all of them on every save.
				case R.id.valInaturaOnlyResearchGrade:
					SetupActivity.this.isInaturaOnlyResearchGrade = isChecked;
					break;
				case R.id.valTaxaChromista:
					SetupActivity.this.isTaxaChromista = isChecked;
					break;
				case R.id.valTaxaAnimalia:
					SetupActivity.this.isTaxaAnimalia = isChecked;
					break;
				case R.id.valTaxaFungi:
					SetupActivity.this.isTaxaFungi = isChecked;
					break;
				case R.id.valTaxaAves:
					SetupActivity.this.isTaxaAves = isChecked;
					break;
				case R.id.valTaxaInsecta:
					SetupActivity.this.isTaxaInsecta = isChecked;
					break;
				case R.id.valTaxaReptilia:
					SetupActivity.this.isTaxaReptilia = isChecked;
					break;
				case R.id.valTaxaAmphibia:
					SetupActivity.this.isTaxaAmphibia = isChecked;
					break;
				case R.id.valTaxaMammalia:
					SetupActivity.this.isTaxaMammalia = isChecked;
					break;
				case R.id.valTaxaArachnida:
					SetupActivity.this.isTaxaArachnida = isChecked;
					break;
				case R.id.valTaxaProtozoa:
					SetupActivity.this.isTaxaProtozoa = isChecked;
					break;
				case R.id.valTaxaActinopterygii:
					SetupActivity.this.isTaxaActinopterygii = isChecked;
					break;
				case R.id.valTaxaMollusca:
					SetupActivity.this.isTaxaMollusca = isChecked;
					break;
				case R.id.valTaxaPlantae:
					SetupActivity.this.isTaxaPlantae = isChecked;
					break;
				default:
					break;
			}
			// Like the other listeners, saves the whole set, so one tick rewrites every key.
			if (!isInitial) saveCookies();

		}
	}
}
