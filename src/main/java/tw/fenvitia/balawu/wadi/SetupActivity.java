package tw.fenvitia.balawu.wadi;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.MyConstant;

public class SetupActivity extends AppCompatActivity {

    static final String AUTO_SEND_CHOOSER = "CHOOSER";
    static final String AUTO_SEND_EMAIL = "EMAIL";
    static final String AUTO_SEND_LINE_NOTIFY = "LINE_NOTIFY";

    /**
     * Static fields are set once at class load, in textual order, so WADI_PATH and
     * defMapSourcePath keep the storage root read at that moment. Assigning ROOT later does not
     * update them.
     */
    public static String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static String WADI_PATH = ROOT + File.separator + "wadi" + File.separator;
    public static String defMapSourcePath = WADI_PATH + "map" + File.separator + "onlinemapsources_wadi.xml";
    /**
     * Request codes must stay distinct so a returning result can be matched to the picker that
     * sent it. They also have to fit in the lower 16 bits. Note that 0x2D2 sits between 0x2D0 and
     * 0x2DA, so check for clashes before adding new codes.
     */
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
     * WINDY_INFO_TYPE_BASIC and CURRENT_POSITION_SIZE_NORMAL hold the same text, so the two
     * settings cannot be told apart by value alone.
     */
    static final String WINDY_INFO_TYPE_BASIC = "一般";
    static final String WINDY_INFO_TYPE_METEO = "氣象圖";
    static final String CURRENT_POSITION_SIZE_NORMAL = "一般";
    static final String ELE_FROM_GPS = "GPS";
    static final String ELE_FROM_HGT = "HGT";
    /**
     * Tile URL templates carry no scheme. The {$x}, {$y} and {$z} tokens are placeholders for tile
     * column, row and zoom.
     */
    static final String GOOGLE_MAP_URL = "mt1.google.com/vt/lyrs=p&x={$x}&y={$y}&z={$z}";
    static final String OSM_MAP_URL = "tile.openstreetmap.org/{$z}/{$x}/{$y}.png";
    static final String AUTO_SEND_OFF = "OFF";
    static final String AUTO_SEND_TELEGRAM = "TELEGRAM";
    static final String AUTO_SEND_GOOGLE_SHEET = "GOOGLE_SHEET";
    static final String AUTO_SEND_FORMAT_FULL = "FULL";
    static final String AUTO_SEND_FORMAT_SIMPLE = "SIMPLE";

    String refGPXpath;
    String mapFilePath;
    String renderFilePath;
    String overlayMapFile;
    String hillShadingPath;
    String travelIcon;
    String markerStyle;
    String markerSeqType;
    String travelPicturePath;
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

    SQLiteDatabase wadiDB;
    WadiDBHelper wadiDBHelper;
    String[] lstCurrentLocationMarker;
    String[] lstAutoSendLocation;
    String[] lstMarkerStyle;
    String[] lstMarkerSeqType;
    String[] lstTravelIcon;
    String[] lstDatum;
    String[] lstSecondDatum;
    String[] lstFavorGpsFormat;
    String[] lstRainTimes;
    Menu optionMenu;

    TextView txtPauseCenterTimes;
    TextView txtGpsAccuracy;
    TextView txtGpsSpeed;
    View appLogo;
    View appTitle;
    TextView txtRDPFactor;
    TextView txtTileScaleFactor;
    /**
     * Takes a per-instance copy of ROOT when the activity is constructed, so a later change to
     * ROOT can be compared against the starting value.
     */
    public String ROOT_OLD = ROOT;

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
     * Colors are signed ARGB ints. For example, -16776961 is 0xFF0000FF (opaque blue) and -65536
     * is 0xFFFF0000 (opaque red).
     */
    int defRefLineColor = -16776961;
    int defRecLineColor = -65536;
    int defGridLineColor = -4259625;
    int defGuideLineColor = -1118720;
    /**
     * 536936192 is 0x2000FF00, which is green with alpha 0x20 (32 of 255).
     */
    int defCircleNearColor = 536936192;
    int recLineColor = -65536;
    int refLineColor = -16776961;
    int trackLineWidth = 12;
    int lineArrowColor = -65536;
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
    int expandMode = 8;
    double endLat = 0.0;
    double endLon = 0.0;
    String endName = "";
    /**
     * These default paths are built from WADI_PATH and ROOT when each instance is created.
     */
    String defMapFile = WADI_PATH + "map" + File.separator + "MOI_OSM_Taiwan_TOPO_Rudy.map";
    String defRenderFile = WADI_PATH + "mapthemes" + File.separator + "MOI_OSM.xml";
    String defHillShadingPath = WADI_PATH + "hgt";
    String defPicturePath = ROOT + File.separator + "DCIM" + File.separator;
    /**
     * Starts from the static default path, so every new instance resets to it.
     */
    String mapSourcePath = defMapSourcePath;
    boolean isShowGridLine = false;
    boolean isShowGridLineValue = true;
    boolean isShowMeasureToolbar = true;
    boolean isMapPicShowSpecialMarker = false;
    boolean isVolumnChangeZoomLevel = false;
    int gridLineMinLevel = 14;
    int gridLineWidth = 2;
    /**
     * Instance fields initialize in textual order, so these defaults must stay declared below
     * defGridLineColor, defGuideLineColor and defCircleNearColor. If they moved above, they would
     * read those fields while still 0.
     */
    int gridLineColor = defGridLineColor;
    int guideLineColor = defGuideLineColor;
    int circleNearRadius = 100;
    int circleNearAlpha = 48;
    int circleNearColor = defCircleNearColor;
    int defMarkerBitmapSize = 36;
    int defMarkerLabelSize = 42;
    int defMarkerLabelColor = -261892;
    int markerBitmapSize = 36;
    int markerLabelSize = 42;
    int markerLabelColor = -261892;
    int markerLabelBackgroundColor = -256;
    int markerLabelBackgroundAlpha = 128;
    int mileStoneInterval = 0;
    int staticTextSize = 36;
    int chartFillAlpha = 32;
    /**
     * Holds the same strings as the AUTO_SEND_* constants. Keep the array and the constants in
     * step when adding a channel.
     */
    String[] valAutoSendLocation = {"OFF", "TELEGRAM", "GOOGLE_SHEET", "EMAIL", "CHOOSER", "LINE_NOTIFY"};
    String markerNamePosition = "BOTTOM";
    String datum = "WGS84";
    String favorGpsFormat = "度";
    String secondDatum = "不需要";
    /**
     * These are created during construction, before the activity has a base context. Anything they
     * do with this context has to wait until onCreate.
     */
    BalaTool tool = new BalaTool(this);
    MyParameter para = new MyParameter(this);
    /**
     * rainTimesIndex selects an entry here, so it must stay within 0..8. The default of 1 picks
     * "RAIN".
     */
    String[] rainLabel = {"MIN_10", "RAIN", "HOUR_3", "HOUR_6", "HOUR_12", "HOUR_24", "NOW", "latest_2days",
            "latest_3days"};
    int rainTimesIndex = 1;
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
    String lstInaturaListTaxa = "";
    String iNaturaDateType = "ANY";
    String iNaturaBegDay = "";
    String iNaturaEndDay = "";
    boolean isInitial = false;
    double iNaturaMinLat = 0.0;
    double iNaturaMinLon = 0.0;
    /**
     * The default bounding box covers latitudes 0 to 90 and longitudes 0 to 180.
     */
    double iNaturaMaxLat = 90.0;
    double iNaturaMaxLon = 180.0;
    String mapSource = "OFF_LINE";
    String onlineMapUrl = "OSM_BASE";
    float tileScaleFactor = 1.0F;
    float rdpFactor = 1.5F;
    MyConstant wadiConstant = new MyConstant(this);
}
