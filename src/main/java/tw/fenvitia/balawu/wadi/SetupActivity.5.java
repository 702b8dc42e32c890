package tw.fenvitia.balawu.wadi;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class SetupActivity extends AppCompatActivity {
    // 線上地圖來源預設檔案
    public static String defMapSourcePath = SetupActivity.WADI_PATH + "map" + File.separator + "onlinemapsources_wadi.xml";
    /**
     * These fields have no initial value and stay null until readCookies assigns them.
     */
    String hillShadingPath;
    String mapFilePath;
    String overlayMapFile;
    String refGPXpath;
    String renderFilePath;
    String travelIcon;
    String travelPicturePath;
    // 當前位置大小選單名稱
    String CURRENT_LOCATION_MARKER = "一般";
    // 地圖方向選單名稱
    String MAP_DIRECTION = "行進方向";

    int LocationChange_TIME = 5;
    // 	接受GPS點條件：設定GPS記錄時間與距離
    int LocationChange_DIST = 5;
    int LocationAccuracyRange = 20;
    int LocationSpeedRange = 10;
    // 行進方向
    int DirectionChange_TIME = 5;
    int DirectionChange_DEGRESS = 5;           //方向改變角度

    String SCREEN_ORIENTATION = "直式";

    // 預設離線地圖、渲染檔與地形陰影路徑
    String defMapFile = SetupActivity.WADI_PATH + "map" + File.separator + "MOI_OSM_Taiwan_TOPO_Rudy.map";
    String defRenderFile = SetupActivity.WADI_PATH + "mapthemes" + File.separator + "MOI_OSM.xml";
    String defHillShadingPath = SetupActivity.WADI_PATH + "hgt";
    // 地形陰影功能
    boolean isUseHillShading = false;

    boolean isAutoAskRightMap = false;
    boolean isManualRotatemap = false;
    boolean isAutoMeasure = false;
    boolean isUsePictureMarker = false;

    boolean isAccumulateMiles = true;
    boolean isMarkHere = false;
    boolean isMarkNearPOI = true;
    boolean isShowCircleNear = false;
    boolean isAutoChangeCircleNearRadius = true;

    // 是僅使用GPS定位媳？
    String ONLY_GPS = "YES"; // 預設僅用 GPS資訊
    String ELE_FROM = "GPS";
    String START_LOCATION = "CURRENT";

    int panelHideTimes = 0;
    int pauseCenterTimes = 10;
    // 起始頁面
    String START_MODE = "MAP";

    // ========== 檔案選擇 Panel 設定 =========
    String FILE_CHOOSER="TREE";

    // ========== 自動傳送行動裝置位置 設定 =========
    int AUTO_SEND_INTERVAL_TIME = 0;
    String AUTO_SEND_LOCATION = "OFF";
    String AUTO_SEND_FORMAT = "FULL";
    String WATCHER_EMAIL = "";
    String LINE_NOTIFY_API = "";
    String LINE_NOTIFY_TOKEN="";
    String TELEGRAM_CHAT_ID = "";
    String TELEGRAM_TOKEN = "";
    String GOOGLE_SHEET_ID = "";
    String MY_NAME = "";
    // ========== 天氣設定 =========
    String WINDY_INFO_TYPE = "一般";      // Windy資料類型
    int windyMapLevel = 12;
    // 氣象範圍：預設 5km
    int cwaRainRange = 5;
    // 顯示雨量測站範圍
    boolean isShowRainStationRange = true;
    // 直接到現在位置雨量變化圖 (dialog)
    boolean isJump2WithRainStation = true;
    boolean isVibrateOn = true;
    boolean isAutoSendAddMarker = false;
    boolean isAutoSendNearMarker = false;
    boolean isAutoSendFarAway = false;
    boolean isAutoSendGoogleSheet = false;
    /**
     * Colors are packed ARGB ints. For example, -16776961 is 0xFF0000FF (opaque blue, Color.BLUE)
     * and -65536 is 0xFFFF0000 (opaque red, Color.RED).
     */
    int defRefLineColor = -16776961;
    int defRecLineColor = -65536;
    int defGridLineColor = -4259625;
    int defGuideLineColor = -1118720;
    /**
     * 536936192 is 0x2000FF00: green with alpha 0x20 (32 of 255), so the near circle is mostly
     * transparent.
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
    boolean isUseRenderLabel = true;
    boolean isShowEndMarker = false;
    boolean isShowTravelAltitude = true;
    boolean isKmzPictureShowInfo = false;
    // 設定頁面展開模式
    int expandMode = 8;
    // 終點設定
    double endLat = 0.0;
    double endLon = 0.0;
    String endName = "";
    int gridLineWidth = 2;
    String markerStyle;
    // 順序標記型態
    String markerSeqType;
    int defZoomLevel = 18;
    /**
     * Loads every setting from the default SharedPreferences into the fields, in a fixed order.
     * Missing keys take the default given in each call. Some values are clamped, some fall back
     * when a path is missing, and some older keys are migrated. A key stored with a different type
     * makes SharedPreferences throw ClassCastException.
     */
    public void readCookies() {
        SharedPreferences cook = PreferenceManager.getDefaultSharedPreferences(this);

        // Recording interval in seconds, default 5.
        int intValue = cook.getInt("INTEVAL_SECONDS", 5);        //秒
        // Values stored above 60 seconds are capped at 60. Smaller values, including zero or
        // negative ones, pass through unchanged.
        if (intValue > 60) {                //超過 60秒 (如果以前有設定數值過高情況)
            intValue = 60;
        }
        LocationChange_TIME = intValue;

        intValue = cook.getInt("INTEVAL_DISTANCE", 5);            //公尺
        LocationChange_DIST = intValue;
        LocationAccuracyRange = cook.getInt("LOCATION_ACCURACY_RANGE", 20);
        // The stored default here is 0, while the field starts at 10.
        LocationSpeedRange = cook.getInt("LOCATION_SPEED_RANGE", 0);
        isGpsTurnAlarm = cook.getBoolean("GPS_TURN_ALARM", true);
        //僅使用 GPS 定位點
         ONLY_GPS = cook.getString("ONLY_GPS", "YES");

        ELE_FROM = cook.getString("ELE_FROM", "GPS");
        START_LOCATION = cook.getString("START_LOCATION", "CURRENT");
        WINDY_INFO_TYPE = cook.getString("WINDY_INFO_TYPE", "一般");
        // The stored default here is 15, while the field starts at 12.
        windyMapLevel = cook.getInt("WINDY_MAP_LEVEL", 15);
        cwaRainRange = cook.getInt("CWA_RAIN_RANGE", 5);
        isShowRainStationRange = cook.getBoolean("SHOW_RAIN_STATION_RANGE", false);
        isJump2WithRainStation = cook.getBoolean("JUMP_TO_WITH_RAIN_STATION", false);
        rainTimesIndex = cook.getInt("MARKER_RAIN_TIMES", 1);
        MAP_DIRECTION = cook.getString("MAP_DIRECTION", "行進方向");
        intValue = cook.getInt("MAP_DIRECTION_CHANGE_TIMES", 1);
        // Same 60 cap as the GPS interval. The stored default here is 1, not the field's initial
        // 5.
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
        // A name that getCurrentLocationMarkerIndex does not find (negative index) is reset to 一般,
        // so the menu always has a valid selection.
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
        // The end point is stored as a float and widened to double, so only about 7 significant
        // digits survive. For example, 23.4567891 comes back as roughly 23.456789.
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
        // These keys are read with this exact spelling. A different spelling would not find the
        // values already stored.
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
        // RDP factor used for track point reduction, default 1.5.
        rdpFactor = cook.getFloat("TRACK_POINT_RDP_FACTOR", 1.5f);
        markerSeqType = cook.getString("MARKER_SEQ_TYP", "NULL");
        // "NULL" is a sentinel meaning MARKER_SEQ_TYP was never saved. The old boolean MARK_SEQ is
        // then mapped to 序號 or 不啟用, saved under the new key and removed, so this branch does not
        // repeat.
        if (markerSeqType.equals("NULL")) {
            // 第一次使用，取得舊初始設定資訊
            markerSeqType = cook.getBoolean("MARK_SEQ", false) ?
                    "序號" : "不啟用";
            tool.saveCookies("MARKER_SEQ_TYP", markerSeqType);
            tool.removeCookies("MARK_SEQ");
        }


        isShowDBFilter = cook.getBoolean("SHOW_DB_FILTER", false);
        // Both distances default to 0 when never saved, not to the field's initial 50.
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
        String path = cook.getString("TRAVEL_PICTURE_PATH", defPicturePath);
        // Only existence is checked. A stored path that no longer exists reverts to
        // defPicturePath.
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
        // Only 直式, 橫式 and 自動 are accepted. Any other stored text becomes 直式.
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
        if (!file.exists()) {
            // 意外狀況下，沒有離線地圖檔案，重設定
            para.findRudyMapFile(true, false, false);
            mapPathTemp = cook.getString("MAP_PATH", defMapFile);
            file = new File(mapPathTemp);
        }
         // The final check decides between the stored path and the default.
         mapFilePath = file.exists() ? mapPathTemp : defMapFile;
        // 疊圖檔案
        mapPathTemp = cook.getString("OVERLAY_MAP_PATH", "");
        file = new File(mapPathTemp);
         // A missing overlay file leaves overlayMapFile empty, independent of IS_USE_OVERLAY_MAP.
         overlayMapFile  = file.exists() ? mapPathTemp : "";
        isUseOverlayMap = cook.getBoolean("IS_USE_OVERLAY_MAP", false);


        isUseRenderfile = cook.getBoolean("IS_USE_RENDER_FILE", true);
        // 渲染路徑
        mapPathTemp = cook.getString("RENDER_PATH", defRenderFile);
        file = new File(mapPathTemp);
        if (!file.exists()) {
            // 意外狀況下，沒有渲染檔案，重設定
            para.findRudyMapFile(false, true, false);
            renderFilePath = cook.getString("RENDER_PATH", defRenderFile);
        }
        renderFilePath = file.exists() ? mapPathTemp : defRenderFile;



        isUseHillShading = cook.getBoolean("IS_USE_HILL_SHADING", false);
        // 設定檔案位置
        String path1 = cook.getString("HILL_SHADING_PATH", defHillShadingPath);
        file = new File(path1);
        if (!file.exists() ) {
            para.findRudyMapFile(false, false, true);
            path1 = cook.getString("HILL_SHADING_PATH", defHillShadingPath);
        }
        // The hill shading path is kept only when it is an existing, readable directory that
        // contains at least one file. Anything else falls back to defHillShadingPath.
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

        lstInaturaListTaxa = cook.getString("IS_INATURA_TAXT_LIST", "");
        // Each flag is a plain substring test on the whole stored list. No separator is parsed, so
        // any text containing the taxon name sets the flag.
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
        // With these defaults the query box spans only latitudes 0 to 90 and longitudes 0 to 180.
        iNaturaMinLat = cook.getFloat("INATURA_MIN_LAT", 0.f);
        iNaturaMaxLat = cook.getFloat("INATURA_MAX_LAT", 90.f);
        iNaturaMinLon = cook.getFloat("INATURA_MIN_LON", 0.f);
        iNaturaMaxLon = cook.getFloat("INATURA_MAX_LON", 180.f);


        // This value comes from tool.getCookieFileChooser rather than a direct preference read.
        FILE_CHOOSER = tool.getCookieFileChooser();
        expandMode = cook.getInt("SETUP_EXPAND_MODE",8);
        bigFileSize = cook.getInt("BIG_FILE_SIZE", 5);



        isVolumnChangeZoomLevel = cook.getBoolean("VOLUMN_CHANGE_ZOOM_LEVEL", false);

        // Runs after every field above has been assigned, so it sees the clamped and fallback
        // values rather than the raw stored ones. The layout is built after that, from the same
        // fields.
        saveCookies();
        initLayoutByCookies();
    }


}
