package tw.fenvitia.balawu.wadi;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Holds every setting as a field with its default value; saveCookies() writes them all to the
 * default SharedPreferences in one batch.
 */
public class SetupActivity extends AppCompatActivity {

    /**
     * Field names do not always match their storage keys (this one is saved as
     * "CURRENT_POSITION_SIZE"), so check saveCookies() before renaming either.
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
     * Colors are packed ARGB ints; Color.RED is 0xffff0000, with the top byte as alpha.
     */
    int recLineColor = Color.RED;
    int refLineColor = Color.BLUE;
    int trackLineWidth = 12;
    int lineArrowColor = Color.RED;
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

    // map settings
    int defZoomLevel = 18;
    float mapTextSize = 1.0f;
    float mapPicZoomRate = 1.0f;
    float overlayMapAlpha = 1.0f;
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

    String mapSourcePath = defMapSourcePath;

    /**
     * These start as null. saveCookies() calls length() on mapFilePath, renderFilePath,
     * hillShadingPath and travelPicturePath, so each must be assigned before it runs.
     */
    String mapFilePath;
    String overlayMapFile;
    String renderFilePath;
    String hillShadingPath;
    String markerStyle;
    String markerSeqType;
    String travelIcon;
    String travelPicturePath;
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
    int markerBitmapSize = 36;
    int markerLabelSize = 42;
    /**
     * The top byte 0xff makes this color fully opaque; the label background's transparency comes
     * from markerLabelBackgroundAlpha instead.
     */
    int markerLabelColor = 0xfffc00fc;
    int markerLabelBackgroundColor = 0xffffff00;
    int markerLabelBackgroundAlpha = 128;
    int staticTextSize = 36;

    /**
     * Saves all current settings under fixed string keys. Puts are staged on one editor and only
     * take effect at the final commit().
     */
    public void saveCookies() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();

        // Key strings are the storage contract with whatever reads them back. Change one and the
        // previously saved value is orphaned, so keep each spelling exactly as it is.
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

        // Key text does not follow the field name; the reader must use "INTEVAL_SECONDS" as
        // written.
        editor.putInt("INTEVAL_SECONDS", LocationChange_TIME);
        editor.putInt("INTEVAL_DISTANCE", LocationChange_DIST);
        editor.putInt("LOCATION_ACCURACY_RANGE", LocationAccuracyRange);
        editor.putInt("LOCATION_SPEED_RANGE", LocationSpeedRange);
        editor.putBoolean("GPS_TURN_ALARM", isGpsTurnAlarm);
        editor.putString("ONLY_GPS", ONLY_GPS);
        editor.putString("ELE_FROM", ELE_FROM);
        editor.putString("START_LOCATION", START_LOCATION);

        editor.putString("MAP_SOURCE", mapSource);
        // An empty value skips the write, so any previously stored path stays in place. Clearing
        // the field does not clear storage.
        if (mapSourcePath.length() > 0)
            editor.putString("MAP_SOURCE_PATH", mapSourcePath);
        if (onlineMapUrl.length() > 0)
            editor.putString("ONLINE_MAP_URL", onlineMapUrl);
        // A key's value type is fixed by the put method used. Switching this to putInt would make
        // an existing getFloat read throw ClassCastException.
        editor.putFloat("ONLINE_MAP_TILE_SCALE_FACTOR", tileScaleFactor);

        if (mapFilePath.length() > 0)
            editor.putString("MAP_PATH", mapFilePath);
        // Only null is skipped here, unlike the length checks around it, so an empty string is
        // stored.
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
        // SharedPreferences treats a null string as a removal, so a null markerStyle deletes the
        // key instead of storing a value.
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
        // Order is fixed by these lines, not by selection order: choosing Aves and then Fungi
        // still gives "Fungi,Aves".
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
        // Drops the single trailing comma; with no taxa selected the string stays empty and "" is
        // stored.
        if (lstInaturaListTaxa.endsWith(","))
            lstInaturaListTaxa = lstInaturaListTaxa.substring(0, lstInaturaListTaxa.length() - 1);
        editor.putString("IS_INATURA_TAXT_LIST", lstInaturaListTaxa);

        // Doubles are narrowed to float, keeping about 7 significant digits. Near 121 degrees a
        // float step is about 7.6e-6 degree, so reloaded bounds can differ slightly from the ones
        // set.
        editor.putFloat("INATURA_MIN_LAT", (float) iNaturaMinLat);
        editor.putFloat("INATURA_MAX_LAT", (float) iNaturaMaxLat);
        editor.putFloat("INATURA_MIN_LON", (float) iNaturaMinLon);
        editor.putFloat("INATURA_MAX_LON", (float) iNaturaMaxLon);

        editor.putString("FILE_CHOOSER", FILE_CHOOSER);
        editor.putInt("SETUP_EXPAND_MODE", expandMode);
        editor.putInt("BIG_FILE_SIZE", bigFileSize);
        editor.putBoolean("VOLUMN_CHANGE_ZOOM_LEVEL", isVolumnChangeZoomLevel);

        // commit() writes to disk synchronously on the calling thread, applying all staged puts
        // together.
        editor.commit();
    }
}
