/*
 * Runs the map screen on mapsforge. readCookies copies preferences into fields,
 * initLayoutByCookies applies the window settings, and showMap builds the layer stack: initMap
 * adds the base maps and puts the current-position overlay on top, and drawOverlays inserts
 * everything else just below that overlay. GpsReceiver takes position broadcasts and uses them to
 * move the overlay, recenter the map, extend the recorded line and check auto-report events.
 * Recording state lives in recGpxId and recTrkId and is saved under CURRENT_RECORD_GPX_ID, so a
 * restart picks it up again. Results from screens opened by the menu come back through
 * onActivityResult, keyed by request code, and decide how much is rebuilt.
 */
package tw.fenvitia.balawu.wadi;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rotation;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.android.graphics.AndroidBitmap;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.Way;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.download.tilesource.OnlineTileSource;
import org.mapsforge.map.layer.hills.DemFolderFS;
import org.mapsforge.map.layer.hills.HillsRenderConfig;
import org.mapsforge.map.layer.hills.MemoryCachingHgtReaderTileSource;
import org.mapsforge.map.layer.hills.SimpleClasyHillShading;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polygon;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.common.Observer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.ExternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.internal.MapsforgeThemes;
import org.mapsforge.map.view.InputListener;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import tw.fenvitia.balawu.mapsforge.BitmapLayer;
import tw.fenvitia.balawu.mapsforge.MBTileLayer;
import tw.fenvitia.balawu.mapsforge.MapScaleBarImpl;
import tw.fenvitia.balawu.mapsforge.MapScaleBarView;
import tw.fenvitia.balawu.mapsforge.PolyLineArrow;
import tw.fenvitia.balawu.mapsforge.RotateMarker;
import tw.fenvitia.balawu.mapsforge.TileData;
import tw.fenvitia.balawu.mapsforge.WadiGridLayer;
import tw.fenvitia.balawu.mapsforge.WadiLocationOverlay;
import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.CompassListener;
import tw.fenvitia.balawu.toolbox.DialogProcessing;
import tw.fenvitia.balawu.toolbox.FileLayerColor;
import tw.fenvitia.balawu.toolbox.GPSservice;
import tw.fenvitia.balawu.toolbox.GpxFile;
import tw.fenvitia.balawu.toolbox.GpxMarker;
import tw.fenvitia.balawu.toolbox.GpxPoint;
import tw.fenvitia.balawu.toolbox.GpxTrack;
import tw.fenvitia.balawu.toolbox.MarkerDialog;

/**
 * 主程式: 地圖. 依 START_MODE 決定先顯示地圖或儀表板, 並由選單開啟其他頁面.
 */
public class MapActivity extends AppCompatActivity {
    /**
     * Passed to requestPermissions in onCreate. onRequestPermissionsResult does not check it: any
     * permission result rebuilds the map when the map is shown.
     */
    static final int REQUEST_CHECK_PERMISSION = 900;

    /**
     * Computed once when the activity object is constructed. Every default path below hangs off
     * the wadi folder under external storage.
     */
    private final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    private final String WADI_PATH = ROOT + File.separator + "wadi" + File.separator;
    /**
     * These are the fallbacks for MAP_PATH, RENDER_PATH and HILL_SHADING_PATH when preferences
     * hold no value. readCookies and initMap also read them again after
     * MyParameter.findRudyMapFile has run.
     */
    String defMapFile = WADI_PATH + "map" + File.separator + "MOI_OSM_Taiwan_TOPO_Rudy.map";
    String defRenderFile = WADI_PATH + "mapthemes" + File.separator + "MOI_OSM.xml";
    String defHillShadingPath = WADI_PATH + "hgt";

    /**
     * Created in the field initializer, before onCreate, with this activity as its context.
     * Messages, saved settings, bitmaps and distances below all go through it.
     */
    BalaTool tool = new BalaTool(this);
    WadiDBHelper wadiDBHelper;
    CompassListener compass;
    Toolbar toolbar;
    MapView mapView;
    MapScaleBarView scaleBarView;
    MapFile mapFile;
    TileDownloadLayer tileDownloadLayer;
    WadiGridLayer gridLayer;
    WadiLocationOverlay locationOverlay;
    PolyLineArrow recLine;
    Polyline guideLine;
    /**
     * Base maps: the offline map, online tiles or the overlay map. initMap calls onDestroy on each
     * of them before a rebuild.
     */
    List<Layer> lstBaseLayer = new ArrayList<>();
    /**
     * Holds the layers added through addLayer. drawOverlays removes exactly these from the map
     * before redrawing, so the base maps and the position overlay survive a redraw.
     */
    List<Layer> lstOverlay = new ArrayList<>();
    /**
     * Tile caches of the base layers. The list size names each new cache, and both initMap and
     * onDestroy destroy them.
     */
    List<TileCache> lstTileCache = new ArrayList<>();
    GpxFile refGpx;
    /**
     * Parallel to lstFileName: the entries at one index are an imported file and its name. They
     * are added together in the import callback of loadFileLayers, and drawOverlays pairs them by
     * index to pick a line color.
     */
    List<GpxFile> lstFileGpx = new ArrayList<>();
    List<String> lstFileName = new ArrayList<>();
    List<GpxMarker> lstDBMarker = new ArrayList<>();
    /**
     * Set by a SET_CENTER result. Once set, it is drawn without a sequence number on every later
     * redraw.
     */
    GpxMarker centerMarker;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it keeps storing positions even
     * while the startup dashboard covers this screen.
     */
    GpsReceiver gpsReceiver = new GpsReceiver();
    /**
     * Main-looper handler that runs autoSendTask. startAutoSend and onDestroy remove its pending
     * runs.
     */
    Handler autoSendHandler = new Handler(Looper.getMainLooper());
    /**
     * False until showMap runs. GpsReceiver and onResume check it, because the location overlay
     * and the GPS service are only needed once the map is built.
     */
    boolean isMapShown = false;

    /**
     * MAIN when the activity is started without a CALL_FROM extra, DASHBOARD when it is opened
     * from the dashboard. The value decides whether the startup dashboard opens and what the
     * dashboard menu item does.
     */
    String callFrom = "MAIN";
    String START_MODE = "MAP";
    String mapSource = "OFF_LINE";
    String mapSourcePath, onlineMapUrl, mapFilePath, renderFilePath, hillShadingPath, overlayMapPath;
    float tileScaleFactor = 1.0f;
    float overlayMapAlpha = 1.0f;
    float mapTextSize = 1.0f;
    boolean isUseOverlayMap, isUseRenderFile, isUseHillShading, isUseRenderLabel;
    int defZoomLevel = 18;
    boolean isShowGridLine, isShowGridLineValue, isShowScaleBar;
    int gridLineColor, gridLineMinLevel, gridLineWidth;
    String datum = "WGS84";
    String currentPositionSize = "一般";
    String MAP_DIRECTION = "行進方向";
    /**
     * Throttle for changeDirection: the seconds between rotations and the smallest change in
     * degrees that triggers a rotation.
     */
    int DirectionChange_TIME = 5;
    int DirectionChange_DEGRESS = 5;
    /**
     * Seconds that auto-centering stays paused after a manual move. With 0, one manual move stops
     * auto-centering for as long as this activity lives, because centerMovedTime is never reset.
     */
    int pauseCenterTimes = 10;
    long centerMovedTime = 0;   // 手動移動地圖或 SET_CENTER 的時間 (SystemClock.elapsedRealtime)
    boolean isAlwaysOn, isShowActionBar, isHideNavigation;
    String SCREEN_ORIENTATION = "直式";
    int LocationChange_TIME = 5;
    int LocationChange_DIST = 5;
    int LocationAccuracyRange = 20;
    String ELE_FROM = "GPS";
    String FILE_CHOOSER = "TREE";

    // 軌跡與標記
    int recGpxId = -1;
    /**
     * recGpxId above 0 means a track is being recorded, and -1 means none. recTrkId is the track
     * id inside that GPX and is passed to GPSservice together with it.
     */
    int recTrkId = -1;
    int recLineColor, refLineColor, trackLineWidth, lineArrowDensity, lineArrowColor, guideLineColor;
    boolean isAutoSaveRecGpxFile, isAutoLoadRefGpxFile, isRefGpxSameColor;
    String refGpxPath = "";
    boolean isShowDBFilter, isShowEndMarker;
    String dbFilter = "全部";
    String endName = "";
    /**
     * An end point at exactly 0,0 counts as no end point, both for the DASHBOARD extras and in
     * drawOverlays.
     */
    double endLat = 0, endLon = 0;
    boolean isUseJpegLayer, isUseFileLayer, isShowFileLayerMarker, isShowFileLayerMarkerName, isFileLayerMutiLineColor;
    String jpegLayerPath, fileLayerPath;
    int fileLayerMarkerAlpha, fileLayerPolygonAlpha, fileLayerLineColor, fileLayerLineWidth;
    String markerStyle, markerNamePosition, markerSeqType;
    int markerBitmapSize, markerLabelSize, markerLabelColor, markerLabelBackgroundColor, markerLabelBackgroundAlpha;

    // 自動回報
    String autoSendLocation = "OFF";
    String autoSendFormat = "FULL";
    /**
     * Minutes between timed reports; 0 turns the timer off.
     */
    int autoSendIntervalTime = 0;
    /**
     * Settings for the report channels: the Telegram bot token and chat, the sheet and script ids
     * for Google Sheets, a mail address, and the name placed at the start of each message.
     */
    String telegramToken, telegramChatId, googleSheetId, sheetDeployId, watcherEmail, MY_NAME;
    boolean isAutoSendAddMarker, isAutoSendNearMarker, isAutoSendFarAway;
    /**
     * Distances in meters; 0 turns off the near-marker check or the off-track check.
     */
    int nearMarkerDistance, farAwayDistance;
    /**
     * Name of the last marker reported as near. Staying near that marker, or coming back to it,
     * sends nothing until another marker has been reported.
     */
    String lastNearMarker = "";
    /**
     * Last off-track state, so a report goes out once when the position first leaves the reference
     * track rather than on every fix.
     */
    boolean isFarAway = false;

    // 目前位置
    boolean isLocationUpdated = false;
    /**
     * Last fix received from the broadcast. The zeros only count as a position after
     * isLocationUpdated turns true.
     */
    double hereLat = 0, hereLon = 0, hereEle = 0;
    float hereAccuracy = 0;
    long hereTime = 0;
    /**
     * Degree and time of the last rotation actually applied; changeDirection compares new readings
     * against these.
     */
    int lastDegree = 0;
    Date lastAngleChangeTime = new Date();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mapsforge 的圖形工廠必須在建立 MapView 之前初始化
        AndroidGraphicFactory.createInstance(getApplication());
        setContentView(R.layout.activity_map);
        toolbar = findViewById(R.id.mapToolbar);
        setSupportActionBar(toolbar);
        // Database helper for tracks, waypoints, markers and the log of unsent reports.
        wadiDBHelper = WadiDBHelper.getInstance(this, null, 3);

        mapView = findViewById(R.id.mapView);
        mapView.setClickable(true);
        mapView.setBuiltInZoomControls(true);
        // The view's own scale bar is hidden and scaleBarView draws one instead. The observer
        // added next tells it of every position change, and onDestroy removes that observer.
        mapView.getMapScaleBar().setVisible(false);
        scaleBarView = findViewById(R.id.scaleBarView);
        scaleBarView.setMapScaleBar(new MapScaleBarImpl(mapView.getModel().mapViewPosition,
                mapView.getModel().mapViewDimension, AndroidGraphicFactory.INSTANCE, mapView.getModel().displayModel));
        mapView.getModel().mapViewPosition.addObserver(scaleBarView);
        // 地圖層級小於 GRID_LINE_MIN_LEVEL 時不顯示座標網格線
        mapView.getModel().mapViewPosition.addObserver(new Observer() {
            @Override
            public void onChange() {
                setGridVisible();
            }
        });
        // 手動移動地圖後, 暫停自動置中 PAUSE_CENTER_TIMES 秒
        mapView.addInputListener(new InputListener() {
            @Override
            public void onMoveEvent() {
                // elapsedRealtime is used so that changes to the wall clock do not shorten or
                // stretch the pause.
                centerMovedTime = SystemClock.elapsedRealtime();
            }

            // Zooming does not pause auto-centering; only moving the map does.
            @Override
            public void onZoomEvent() {
            }
        });

        Intent intent = getIntent();
        callFrom = intent.getStringExtra("CALL_FROM");
        // A missing or empty extra counts as MAIN.
        if ((callFrom == null) || (callFrom.length() < 1)) callFrom = "MAIN";
        // readCookies must run before the DASHBOARD extras are read, because it overwrites endLat,
        // endLon and isShowEndMarker from preferences. The extras then replace those values for
        // this session only; they are not saved.
        readCookies();
        if (callFrom.equals("DASHBOARD")) {
            hereLat = intent.getDoubleExtra("HERE_LAT", 0);
            hereLon = intent.getDoubleExtra("HERE_LON", 0);
            double lat = intent.getDoubleExtra("END_LAT", 0);
            double lon = intent.getDoubleExtra("END_LON", 0);
            // An end point is taken only if either coordinate is non-zero; otherwise the saved end
            // point stays.
            if ((lat != 0) || (lon != 0)) {
                endLat = lat;
                endLon = lon;
                isShowEndMarker = true;
            }
        }
        // Uses the fields that readCookies has just filled.
        initLayoutByCookies();

        // Not exported, so only broadcasts from inside this app reach the receiver, matched on
        // GPSservice.GPS_FILTER.
        ContextCompat.registerReceiver(this, gpsReceiver, new IntentFilter(GPSservice.GPS_FILTER), ContextCompat.RECEIVER_NOT_EXPORTED);

        compass = new CompassListener(this);
        compass.initCompass();
        compass.setSensorChangeListener(new CompassListener.SensorChangeListener() {
            @Override
            public void onAnglaChanged(int degree) {
                // Compass readings rotate the map unless MAP_DIRECTION is GPS方向; in that mode
                // GpsReceiver passes the GPS bearing instead. The sign of the reading is dropped.
                if (!MAP_DIRECTION.equals("GPS方向")) changeDirection(Math.abs(degree));
            }

            @Override
            public void onMagneticChanged(double degress) {
            }
        });

        // Location and storage permissions are requested together whenever fine location is
        // missing. The answer arrives in onRequestPermissionsResult.
        if (!tool.hasFineLocationPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CHECK_PERMISSION);
        }

        // 主程式啟動時, 依 START_MODE 先開啟儀表板
        if (callFrom.equals("MAIN") && (START_MODE.equals("DASHBOARD") || START_MODE.equals("MENU"))) {
            // The map is not built yet. showMap waits until request 100 returns, and meanwhile the
            // receiver registered above keeps the latest position for it.
            startActivityForResult(new Intent(this, Dashboard.class), 100);
            return;
        }
        showMap();
    }

    /*---------------------------------------------
    | 地圖
    ----------------------------------------------*/
    public void showMap() {
        // Set first so that GpsReceiver starts updating layers once initMap has built them. The
        // receiver's callbacks run on the main thread, so they do not interleave with this method.
        isMapShown = true;
        initMap();
        mapView.setZoomLevel((byte) defZoomLevel);
        // Without a known position, initMap may already have centered the map on the offline map's
        // bounding box.
        if ((hereLat != 0) || (hereLon != 0)) {
            mapView.setCenter(new LatLong(hereLat, hereLon));
        }
        // The reference GPX loads only when AUTO_LOAD_REF_GPX_FILE is on and a path is saved. Its
        // import callback redraws the overlays.
        if (isAutoLoadRefGpxFile && tool.isNotEmptyString(refGpxPath)) loadRefGpx(refGpxPath);
        // This also redraws the overlays, even when file layers are off.
        loadFileLayers();
        startAutoSend();
    }

    /**
     * 重建底圖, 疊圖與目前位置, 再畫上其他圖層
     */
    public void initMap() {
        Layers layers = mapView.getLayerManager().getLayers();
        // Clears every layer, including the position overlay and the overlays. Only base layers
        // and their caches are destroyed; overlays are simply dropped and drawOverlays makes them
        // again.
        layers.clear();
        for (Layer layer : lstBaseLayer) layer.onDestroy();
        for (TileCache tileCache : lstTileCache) tileCache.destroy();
        lstBaseLayer.clear();
        lstTileCache.clear();
        lstOverlay.clear();
        mapFile = null;
        tileDownloadLayer = null;
        // Resets the fixed tile size that addOnlineMap sets, so an offline map gets the default
        // size again.
        mapView.getModel().displayModel.setFixedTileSize(0);

        if (mapSource.equals("ON_LINE")) {
            // With no network, no base map is added and a dialog offers to switch to the offline
            // map or retry.
            if (tool.isNetworkAvailable()) {
                addOnlineMap();
            } else {
                noNetWorkCanUse();
            }
        } else {
            File file = new File(mapFilePath);
            // A missing map file triggers findRudyMapFile, and MAP_PATH is read again from
            // preferences before the second existence check.
            if (!file.exists()) {
                // 找不到離線地圖, 重新尋找
                new MyParameter(this).findRudyMapFile(true, false, false);
                mapFilePath = PreferenceManager.getDefaultSharedPreferences(this).getString("MAP_PATH", defMapFile);
                file = new File(mapFilePath);
            }
            if (file.exists()) {
                mapFile = new MapFile(file);
                addRendererLayer(mapFile, false);
                // The path that worked is saved back to MAP_PATH.
                tool.saveCookies("MAP_PATH", mapFilePath);
                // Centers on the map file when no position is known yet; showMap sets the zoom
                // level afterwards.
                if ((hereLat == 0) && (hereLon == 0)) mapView.setCenter(mapFile.boundingBox().getCenterPoint());
            } else {
                mapFileNotExist();
            }
        }

        if (isUseOverlayMap && new File(overlayMapPath).exists()) {
            // The overlay map is treated as an MBTiles file when its name ends in .mbtiles in any
            // letter case, and as a mapsforge map file otherwise. MBTileLayer takes alpha in 0 to
            // 255, so an alpha of 0.5 becomes (int) 127.5 = 127.
            if (overlayMapPath.toLowerCase().endsWith(".mbtiles")) {
                lstBaseLayer.add(new MBTileLayer(this, overlayMapPath, AndroidGraphicFactory.INSTANCE,
                        mapView.getModel().displayModel, (int) (overlayMapAlpha * 255)));
            } else {
                // A transparent renderer layer without hill shading, drawn at OVERLAY_MAP_ALPHA.
                // addRendererLayer has already put it in lstBaseLayer.
                TileRendererLayer overlay = addRendererLayer(new MapFile(overlayMapPath), true);
                overlay.setAlpha(overlayMapAlpha);
            }
        }
        // List order is drawing order: the main map first, then the overlay map above it.
        for (Layer layer : lstBaseLayer) layers.add(layer);
        // The download layer fetches tiles only while resumed. onPause and onResume keep it in
        // step with the activity after this point.
        if (tileDownloadLayer != null) tileDownloadLayer.onResume();

        // 目前位置
        Bitmap bmp = new AndroidBitmap(tool.rotateResource(R.drawable.ic_current_blue, 0,
                0.5f + 0.5f * Math.max(tool.getCurrentLocationMarkerIndex(currentPositionSize), 0)));
        // The position marker above is scaled by 0.5 plus 0.5 per step of the
        // CURRENT_POSITION_SIZE index, with a negative index counted as 0: index 0 gives 0.5 and
        // index 2 gives 1.5. The two paints here draw the accuracy circle.
        Paint paintFill = createPaint(0x300000FF, 0, Style.FILL);
        Paint paintStroke = createPaint(0x800000FF, 2, Style.STROKE);
        // The rotating marker and the circle start with no position; setPosition fills them in.
        locationOverlay = new WadiLocationOverlay(new RotateMarker(null, bmp, 0, 0), new Circle(null, 0, paintFill, paintStroke));
        // Added after every base layer so it is the top layer. addLayer then inserts overlays just
        // beneath it.
        layers.add(locationOverlay);
        // Restores a fix that arrived before this rebuild.
        if (isLocationUpdated) locationOverlay.setPosition(hereLat, hereLon, hereAccuracy);

        drawOverlays();
    }

    public TileRendererLayer addRendererLayer(final MapFile aMapFile, boolean isTransparent) {
        // The cache name follows the list size, so within one rebuild the main map gets mapcache0
        // and an overlay map gets mapcache1.
        TileCache tileCache = AndroidUtil.createTileCache(this, "mapcache" + lstTileCache.size(),
                mapView.getModel().displayModel.getTileSize(), 1f, mapView.getModel().frameBufferModel.getOverdrawFactor(), false);
        lstTileCache.add(tileCache);
        HillsRenderConfig hillsConfig = null;
        // Hill shading is built only for the opaque main layer, reading DEM files from
        // HILL_SHADING_PATH. indexOnThread indexes those files in the background.
        if (isUseHillShading && !isTransparent) {
            hillsConfig = new HillsRenderConfig(new MemoryCachingHgtReaderTileSource(new DemFolderFS(new File(hillShadingPath)),
                    new SimpleClasyHillShading(), AndroidGraphicFactory.INSTANCE));
            hillsConfig.indexOnThread();
        }
        // The arguments, in order: cache, map data, view position, transparency, whether to render
        // labels (IS_USE_RENDER_LABEL), label caching off, the graphic factory, and the hill
        // shading config, which is null when hill shading is not used.
        TileRendererLayer layer = new TileRendererLayer(tileCache, aMapFile, mapView.getModel().mapViewPosition,
                isTransparent, isUseRenderLabel, false, AndroidGraphicFactory.INSTANCE, hillsConfig) {
            @Override
            public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
                // 長按地圖: 顯示附近的道路名稱
                showWayName(aMapFile, tapLatLong);
                // Returning true marks the long press as handled. The way names are looked up in
                // this layer's own map file.
                return true;
            }
        };
        // The built-in default theme is kept when the external theme is turned off, when its file
        // is missing, or when opening it fails.
        XmlRenderTheme theme = MapsforgeThemes.DEFAULT;
        if (isUseRenderFile && new File(renderFilePath).exists()) {
            try {
                theme = new ExternalRenderTheme(renderFilePath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        layer.setXmlRenderTheme(theme);
        layer.setTextScale(mapTextSize);
        // Registered as a base layer so the next initMap destroys it. The caller is responsible
        // for putting it on the map.
        lstBaseLayer.add(layer);
        return layer;
    }

    public void addOnlineMap() {
        final String url = getOnlineMapUrl();
        // The host and port given here are placeholders; tile addresses come from the overridden
        // getTileUrl.
        OnlineTileSource tileSource = new OnlineTileSource(new String[]{"localhost"}, 80) {
            @Override
            public URL getTileUrl(Tile tile) throws MalformedURLException {
                // Fills the {$x}, {$y} and {$z} placeholders. For a template ending in
                // /{$z}/{$x}/{$y}.png, tile x=3, y=5 at zoom 4 gives /4/3/5.png.
                String tileUrl = url.replace("{$x}", String.valueOf(tile.tileX))
                        .replace("{$y}", String.valueOf(tile.tileY))
                        .replace("{$z}", String.valueOf(tile.zoomLevel));
                return new URL(tileUrl);
            }
        };
        // Source tiles are 256 pixels, and the source is named after the ONLINE_MAP_URL entry.
        tileSource.setName(onlineMapUrl).setTileSize(256);
        tileSource.setUserAgent("wadi");
        // Tiles are shown at 256 times ONLINE_MAP_TILE_SCALE_FACTOR pixels; a factor of 1.5 gives
        // 384. initMap resets this to 0 on the next rebuild.
        mapView.getModel().displayModel.setFixedTileSize((int) (256 * tileScaleFactor));
        TileCache tileCache = AndroidUtil.createTileCache(this, "online", mapView.getModel().displayModel.getTileSize(),
                1f, mapView.getModel().frameBufferModel.getOverdrawFactor(), false);
        lstTileCache.add(tileCache);
        // Kept in tileDownloadLayer so that initMap, onPause and onResume can resume or pause its
        // downloads.
        tileDownloadLayer = new TileDownloadLayer(tileCache, mapView.getModel().mapViewPosition, tileSource, AndroidGraphicFactory.INSTANCE);
        lstBaseLayer.add(tileDownloadLayer);
    }

    /**
     * 在 MAP_SOURCE_PATH 的線上地圖來源中, 找出名稱為 ONLINE_MAP_URL 的網址. 網址沒有 scheme 時加上 https://
     */
    public String getOnlineMapUrl() {
        // Starts from SetupActivity.OSM_MAP_URL, which remains the answer when no source matches
        // or the file cannot be read.
        String url = SetupActivity.OSM_MAP_URL;
        try {
            // Parses the XML file at MAP_SOURCE_PATH and walks its onlinemapsource elements in
            // document order.
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(mapSourcePath)).getElementsByTagName("onlinemapsource");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element source = (Element) nodes.item(i);
                // Compares the trimmed text of the first name child with ONLINE_MAP_URL. The first
                // match supplies the text of its first url child and ends the loop. An element
                // missing either child throws, and the catch ends the search there.
                if (onlineMapUrl.equals(source.getElementsByTagName("name").item(0).getTextContent().trim())) {
                    url = source.getElementsByTagName("url").item(0).getTextContent().trim();
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure only shows a message; the default URL, or one already found, is still
            // returned.
            tool.showMessage("讀取線上地圖來源失敗:\n" + mapSourcePath);
        }
        if (!url.contains("://")) url = "https://" + url;
        return url;
    }

    public void showWayName(MapFile aMapFile, LatLong latLong) {
        // Looks up the ways of the tile under the pressed point at the current zoom level, using
        // the display tile size.
        TileData tileData = new TileData(mapView.getModel().displayModel.getTileSize());
        List<Way> ways = tileData.getTileWays(aMapFile, latLong, mapView.getModel().mapViewPosition.getZoomLevel());
        String names = "";
        if (ways != null) {
            for (Way way : ways) {
                String name = tileData.getTileWayName(way.tags).trim();
                // Empty names are skipped, and so is any name already contained in the text
                // gathered so far. Each kept name goes on its own line.
                if (name.length() > 0 && !names.contains(name)) names += name + "\n";
            }
        }
        // Shows 此處無道路 when no named way is found, including when getTileWays gives null.
        tool.showMessage(names.length() > 0 ? names.trim() : "此處無道路");
    }

    /**
     * 底圖之上的圖層: 圖片圖層, 檔案圖層, 網格線, 參考軌跡, 錄製軌跡, 標記, 終點
     */
    public void drawOverlays() {
        Layers layers = mapView.getLayerManager().getLayers();
        // Removes only the layers this method put on the map through addLayer; base layers and the
        // position overlay stay.
        for (Layer layer : lstOverlay) layers.remove(layer);
        lstOverlay.clear();
        // Reset so that setGridVisible and drawGuideLine skip the removed layers until new ones
        // are made below.
        gridLayer = null;
        guideLine = null;

        // Each addLayer call inserts directly under the position overlay, so layers added later
        // draw above earlier ones. The resulting order, bottom to top, is pictures, file layers,
        // grid, reference track, recorded track, markers, end point.
        if (isUseJpegLayer) addJpegLayers();
        if (isUseFileLayer) {
            // With FILE_LAYER_MUTI_LINE_COLOR on, each file's line color comes from the imported
            // color ini by file name. Otherwise every file uses FILE_LAYER_LINE_COLOR.
            FileLayerColor fileLayerColor = new FileLayerColor(this);
            fileLayerColor.importColorIni();
            for (int i = 0; i < lstFileGpx.size(); i++) {
                int color = isFileLayerMutiLineColor ? fileLayerColor.getFileLineColor(lstFileName.get(i)) : fileLayerLineColor;
                drawFileLayer(lstFileGpx.get(i), color);
            }
        }
        if (isShowGridLine) {
            gridLayer = new WadiGridLayer(AndroidGraphicFactory.INSTANCE, mapView.getModel().displayModel,
                    gridLineWidth, gridLineColor, datum, isShowGridLineValue);
            addLayer(gridLayer);
            // Applies GRID_LINE_MIN_LEVEL right away instead of waiting for the next map move.
            setGridVisible();
        }
        if (refGpx != null) {
            for (GpxTrack track : refGpx.lstTrack) {
                // REF_GPX_SAME_COLOR draws every reference track in REF_LINE_COLOR instead of in
                // each track's own color.
                addLine(track.getListLatLon(), isRefGpxSameColor ? refLineColor : track.color);
            }
            int seq = 0;
            // Reference waypoints are numbered from 1 in file order.
            for (GpxMarker marker : refGpx.lstMarker) addMarker(marker, marker.picPath, 255, ++seq);
        }
        if (recGpxId > 0) {
            // 錄製中的軌跡, 由資料庫重新讀取
            List<LatLong> points = new ArrayList<>();
            // The recorded line is rebuilt from TRKPT rows on each redraw, ordered by TRK_ID,
            // TRKSEQ_ID, TIME and _id. All tracks of the GPX are joined into one line.
            Cursor cursor = wadiDBHelper.TRKPTselect(" WHERE GPX_ID=" + recGpxId + " ORDER BY TRK_ID, TRKSEQ_ID, TIME, _id");
            if (cursor.moveToFirst()) {
                do {
                    points.add(new LatLong(cursor.getDouble(cursor.getColumnIndex("LAT")), cursor.getDouble(cursor.getColumnIndex("LON"))));
                } while (cursor.moveToNext());
            }
            cursor.close();
            // Kept so that GpsReceiver can append live points without a full redraw.
            recLine = addLine(points, recLineColor);
            int seq = 0;
            for (GpxMarker marker : wadiDBHelper.getWptList(recGpxId)) addMarker(marker, marker.path, 255, ++seq);
        } else {
            // When nothing is being recorded, a null recLine stops GpsReceiver from appending
            // points.
            recLine = null;
        }
        // Markers are read again on every redraw, which also refreshes the list that
        // checkAutoSendEvent scans.
        readDBMarker();
        int seq = 0;
        for (GpxMarker marker : lstDBMarker) addMarker(marker, "", 255, ++seq);
        // Sequence 0 means the marker gets a label without a number.
        if (centerMarker != null) addMarker(centerMarker, "", 255, 0);
        // The end point needs SHOW_CURRENT_END_MARKER and a non-zero coordinate. The guide line is
        // created here, and drawGuideLine fills it in once a position is known.
        if (isShowEndMarker && ((endLat != 0) || (endLon != 0))) {
            addMarker(new GpxMarker(endLat, endLon, 0, "", "終點: " + endName), "", 255, 0);
            guideLine = new Polyline(createPaint(guideLineColor, 4, Style.STROKE), AndroidGraphicFactory.INSTANCE);
            addLayer(guideLine);
            drawGuideLine();
        }
    }

    /**
     * 圖層一律加在目前位置之下
     */
    public void addLayer(Layer layer) {
        Layers layers = mapView.getLayerManager().getLayers();
        // Example: with [map, position overlay], the overlay sits at index 1, so the new layer
        // goes to index 1 and the overlay moves to index 2. If the overlay is not on the map, the
        // layer is appended at the end.
        int pos = layers.indexOf(locationOverlay);
        if (pos < 0) {
            layers.add(layer);
        } else {
            layers.add(pos, layer);
        }
        // Recorded so that the next drawOverlays removes it.
        lstOverlay.add(layer);
    }

    public PolyLineArrow addLine(List<LatLong> points, int color) {
        // LINE_ARROW_DENSITY and LINE_ARROW_COLOR are passed to PolyLineArrow, and every track
        // line uses TRACK_LINE_WIDTH.
        PolyLineArrow line = new PolyLineArrow(createPaint(color, trackLineWidth, Style.STROKE),
                AndroidGraphicFactory.INSTANCE, lineArrowDensity, lineArrowColor);
        line.addPoints(points);
        addLayer(line);
        return line;
    }

    /**
     * 標記依 MARKER_STYLE (氣球 / 圖示 / 圓點) 畫成 MARKER_BITMAP_SIZE 大小, 名稱標在其上方或下方 (MARKER_NAME_POSITION).
     * seq: 標記在其清單中的序號, MARKER_SEQ_TYP 為 序號 時標在名稱前; 0 不標序號; -1 不標名稱 (檔案圖層自行標示)
     */
    public void addMarker(final GpxMarker gpxMarker, final String pictureUri, int alpha, int seq) {
        // The 圖示 style takes the icon for the marker's symbol, 圓點 takes a circle, and any other
        // value takes the balloon. The balloon is the only one anchored at its bottom tip below.
        int resId = markerStyle.equals("圖示") ? tool.getSymbolIcon(gpxMarker.symbol) :
                markerStyle.equals("圓點") ? R.drawable.sym_circle : R.drawable.ic_marker_red;
        // mutate gives this drawable its own state, so setting its alpha does not change other
        // uses of the same resource.
        Drawable drawable = ContextCompat.getDrawable(this, resId).mutate();
        drawable.setAlpha(alpha);
        android.graphics.Bitmap icon = tool.changeBitmapSize(AndroidGraphicFactory.convertToAndroidBitmap(drawable), markerBitmapSize, markerBitmapSize);
        // With MARKER_SEQ_TYP set to 序號 and seq 3, a marker named A is labeled 3. A. A seq of 0 or
        // -1 gets no number.
        String name = (markerSeqType.equals("序號") && seq > 0 ? seq + ". " : "") + gpxMarker.name;
        // There is no label when seq is below 0 or when MARKER_NAME_POSITION is HIDE.
        android.graphics.Bitmap label = seq < 0 || markerNamePosition.equals("HIDE") ? null :
                tool.drawText(name, markerLabelSize, markerLabelColor, markerLabelBackgroundColor, markerLabelBackgroundAlpha, false, 4);
        // The label goes above the icon only for TOP; any other value with a label puts it below.
        boolean isTop = markerNamePosition.equals("TOP") && label != null;
        Bitmap bmp = new AndroidBitmap(isTop ? tool.mergeBitmap(label, icon, "V") : tool.mergeBitmap(icon, label, "V"));
        // 氣球的尖端, 其他圖示的中心, 落在座標上
        int pointY = (isTop ? label.getHeight() : 0) + (resId == R.drawable.ic_marker_red ? icon.getHeight() : icon.getHeight() / 2);
        // Marker centers the bitmap on the coordinate and shifts it by the vertical offset, so
        // height/2 - pointY puts bitmap row pointY on the coordinate. With height 56 and pointY 56
        // the offset is -28, which lifts the whole picture above the point.
        Marker marker = new Marker(new LatLong(gpxMarker.lat, gpxMarker.lon), bmp, 0, bmp.getHeight() / 2 - pointY) {
            @Override
            public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
                // Taps outside the bitmap return false so that other layers can take them.
                if (!contains(layerXY, tapXY, mapView)) return false;
                // Distance and height difference are 0 before the first fix. The height difference
                // is also 0 when the marker's elevation is 0.
                double distance = isLocationUpdated ? tool.calDistance(hereLat, hereLon, gpxMarker.lat, gpxMarker.lon) : 0;
                double vertDrop = isLocationUpdated && (gpxMarker.ele != 0) ? gpxMarker.ele - hereEle : 0;
                // getLatLong is this Marker's own position.
                new MarkerDialog(tool).show(gpxMarker.name, getLatLong(), gpxMarker.ele, gpxMarker.remark, pictureUri, distance, vertDrop, "");
                return true;
            }
        };
        addLayer(marker);
    }

    public void addJpegLayers() {
        File[] files = new File(jpegLayerPath).listFiles();
        // listFiles gives null when the folder is missing or unreadable, and then no picture
        // layers are added.
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory() || !tool.isLayerFile(file.getName())) continue;
            // 圖層檔: LAT=min-max, LON=min-max, ALPHA=, PATH=
            double minLat = 999, maxLat = 999, minLon = 999, maxLon = 999;
            // The value 999 marks a bound not yet read, and a file is drawn only when isLatLon
            // accepts both corners. ALPHA defaults to 127 and PATH to empty.
            int alpha = 127;
            String path = "";
            for (String line : tool.readTextFile2String(file.getAbsolutePath()).split("\n")) {
                // Splits at the first = only, so a PATH value may itself contain =. Keys match in
                // any letter case, and lines without = are ignored.
                String[] s = line.trim().split("=", 2);
                if (s.length < 2) continue;
                // LAT and LON values go through EditJpegLayer.splitRange and need at least two
                // parts to set both bounds.
                String[] range = EditJpegLayer.splitRange(s[1]);
                switch (s[0].toUpperCase()) {
                    case "LAT":
                        if (range.length > 1) {
                            minLat = tool.string2Double(range[0]);
                            maxLat = tool.string2Double(range[1]);
                        }
                        break;
                    case "LON":
                        if (range.length > 1) {
                            minLon = tool.string2Double(range[0]);
                            maxLon = tool.string2Double(range[1]);
                        }
                        break;
                    case "ALPHA":
                        // A non-numeric ALPHA keeps the default.
                        if (tool.isNumeric(s[1])) alpha = tool.string2Integer(s[1]);
                        break;
                    case "PATH":
                        path = s[1];
                        break;
                }
            }
            // decodeFile gives null for an empty or unreadable PATH, and such a file is skipped.
            android.graphics.Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null || !tool.isLatLon(minLat, minLon) || !tool.isLatLon(maxLat, maxLon)) continue;
            // The picture is stretched between the corners (minLat, minLon) and (maxLat, maxLon).
            addLayer(new BitmapLayer(this, bitmap, new LatLong(minLat, minLon), new LatLong(maxLat, maxLon), alpha));
        }
    }

    public void drawFileLayer(GpxFile gpx, int color) {
        for (GpxTrack track : gpx.lstTrack) {
            // Polygons fill with the line color at FILE_LAYER_POLYGON_ALPHA and keep the full
            // color for their outline. All other tracks are plain polylines.
            if (track.isPolygon) {
                Polygon polygon = new Polygon(createPaint(tool.changeColorAlpha(color, fileLayerPolygonAlpha), 0, Style.FILL),
                        createPaint(color, fileLayerLineWidth, Style.STROKE), AndroidGraphicFactory.INSTANCE);
                polygon.addPoints(track.getListLatLon());
                addLayer(polygon);
            } else {
                Polyline polyline = new Polyline(createPaint(color, fileLayerLineWidth, Style.STROKE), AndroidGraphicFactory.INSTANCE);
                polyline.addPoints(track.getListLatLon());
                addLayer(polyline);
            }
        }
        // File-layer markers appear only when SHOW_FILE_LAYER_MARKER is on.
        if (!isShowFileLayerMarker) return;
        for (GpxMarker marker : gpx.lstMarker) {
            // A seq of -1 suppresses addMarker's own label. The optional name label is then added
            // as a separate marker.
            addMarker(marker, marker.picPath, fileLayerMarkerAlpha, -1);
            android.graphics.Bitmap label = isShowFileLayerMarkerName ? tool.drawText(marker.name, Color.BLACK, 32, false) : null;
            if (label != null) {
                // An offset of height/2 puts the label's top edge on the coordinate, so the name
                // hangs below the point.
                addLayer(new Marker(new LatLong(marker.lat, marker.lon), new AndroidBitmap(label), 0, label.getHeight() / 2));
            }
        }
    }

    public void drawGuideLine() {
        // Needs both the guide line made by drawOverlays and a fix. The line is a straight
        // two-point segment from here to the end point, reset on every GPS broadcast.
        if (guideLine == null || !isLocationUpdated) return;
        List<LatLong> points = new ArrayList<>();
        points.add(new LatLong(hereLat, hereLon));
        points.add(new LatLong(endLat, endLon));
        guideLine.setPoints(points);
    }

    public void setGridVisible() {
        if (gridLayer != null) {
            // Runs on every map position change and right after the grid is made. With
            // GRID_LINE_MIN_LEVEL 10, zoom 9 hides the grid and zoom 10 shows it.
            gridLayer.setVisible(mapView.getModel().mapViewPosition.getZoomLevel() >= gridLineMinLevel);
        }
    }

    public Paint createPaint(int color, int strokeWidth, Style style) {
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(style);
        return paint;
    }

    /**
     * MARKER 資料表的標記, SHOW_DB_FILTER 時只取座標資料庫所選的類別
     */
    public void readDBMarker() {
        // A new list each time, so the near-marker check always sees the markers of the last
        // redraw.
        lstDBMarker = new ArrayList<>();
        String sql = "SELECT * FROM MARKER";
        String[] args = null;
        // The type filter is bound as a query argument. It applies only when SHOW_DB_FILTER is on
        // and the filter is not 全部.
        if (isShowDBFilter && !dbFilter.equals("全部")) {
            sql += " WHERE TYPE=?";
            args = new String[]{dbFilter};
        }
        Cursor cursor = wadiDBHelper.getWritableDatabase().rawQuery(sql, args);
        if (cursor.moveToFirst()) {
            do {
                // Each MARKER row becomes a GpxMarker built from LAT, LON, ELE, NAME, REMARK and
                // SYMBOL.
                lstDBMarker.add(new GpxMarker(cursor.getDouble(cursor.getColumnIndex("LAT")), cursor.getDouble(cursor.getColumnIndex("LON")),
                        cursor.getDouble(cursor.getColumnIndex("ELE")), "", cursor.getString(cursor.getColumnIndex("NAME")),
                        cursor.getString(cursor.getColumnIndex("REMARK")), cursor.getString(cursor.getColumnIndex("SYMBOL"))));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    public void loadRefGpx(String path) {
        final GpxFile gpx = new GpxFile(this);
        // refGpx is replaced, and the overlays redrawn, only when the import calls endImport.
        // Until then the previous reference track stays drawn.
        gpx.setmListener(new GpxFile.OnEndImport() {
            @Override
            public void endImport() {
                refGpx = gpx;
                drawOverlays();
            }
        });
        gpx.importFromFilePath(path, true);
    }

    /**
     * 從資料庫讀取軌跡 (GPXdbActivity 開啟軌跡 / 繼續測量)
     */
    public void loadGpxFromDB(final int gpxId, final boolean isMeasure) {
        final GpxFile gpx = new GpxFile(this);
        DialogProcessing dialogProcessing = new DialogProcessing(this);
        // heavyWork does the import and afterHeavyWork does the drawing; run receives 讀取軌跡 and the
        // GPX name.
        dialogProcessing.setmListener(new DialogProcessing.ThreadWork() {
            @Override
            public void heavyWork() {
                gpx.importFromDB(gpxId);
            }

            @Override
            public void afterHeavyWork() {
                if (isMeasure) {
                    // 測量點: 依序連接軌跡中的航點 (不含軌跡起點 / 終點)
                    GpxTrack track = new GpxTrack("測量距離", "");
                    double distance = 0;
                    List<GpxMarker> wpts = wadiDBHelper.getWptList(gpxId);
                    // The distance sums the straight distances between consecutive waypoints in
                    // list order. Points 400 m apart and then 600 m apart give 1000 m, shown as
                    // 1.00 公里.
                    for (int i = 0; i < wpts.size(); i++) {
                        GpxMarker marker = wpts.get(i);
                        track.addPoint(new GpxPoint(marker.lat, marker.lon));
                        if (i > 0) distance += tool.calDistance(wpts.get(i - 1).lat, wpts.get(i - 1).lon, marker.lat, marker.lon);
                    }
                    gpx.lstTrack.add(track);
                    tool.showMessage(String.format("測量距離: %.2f 公里", distance / 1000.0));
                }
                // The loaded GPX replaces the reference track, so it is drawn and also used by the
                // off-track check.
                refGpx = gpx;
                drawOverlays();
                // Centers on the first waypoint, or failing that on the first point of the first
                // track. An empty GPX leaves the map where it is.
                if (gpx.lstMarker.size() > 0) {
                    mapView.setCenter(new LatLong(gpx.lstMarker.get(0).lat, gpx.lstMarker.get(0).lon));
                } else if (gpx.lstTrack.size() > 0 && gpx.lstTrack.get(0).lstPoint.size() > 0) {
                    mapView.setCenter(gpx.lstTrack.get(0).getLatLon(0));
                }
            }
        });
        dialogProcessing.run("讀取軌跡", wadiDBHelper.getGpxName(gpxId));
    }

    /**
     * FILE_LAYER_PATH 中的 GPX/KML/KMZ 檔 (不含 hide 子目錄)
     */
    public void loadFileLayers() {
        lstFileGpx = new ArrayList<>();
        lstFileName = new ArrayList<>();
        File[] files = new File(fileLayerPath).listFiles();
        // The redraw happens before the checks, so turning file layers off, or pointing at a
        // missing folder, removes the previous file layers.
        drawOverlays();
        if (!isUseFileLayer || files == null) {
            return;
        }
        for (final File file : files) {
            // Skips subfolders and any file that tool.isGpxFile rejects.
            if (file.isDirectory() || !tool.isGpxFile(file.getName())) continue;
            final GpxFile gpx = new GpxFile(this);
            // Each file gets its own callback, which appends the GPX and its name together and
            // keeps the two lists aligned. List order follows the order in which callbacks arrive,
            // and each arrival redraws.
            gpx.setmListener(new GpxFile.OnEndImport() {
                @Override
                public void endImport() {
                    lstFileGpx.add(gpx);
                    lstFileName.add(file.getName());
                    drawOverlays();
                }
            });
            gpx.importFromFilePath(file.getAbsolutePath(), true);
        }
    }

    /*---------------------------------------------
    | 目前位置
    ----------------------------------------------*/
    private class GpsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extras default to 0 when missing. The fix is stored even before the map is shown, so
            // showMap and initMap can use it.
            hereLat = intent.getDoubleExtra("Lat", 0);
            hereLon = intent.getDoubleExtra("Long", 0);
            hereEle = intent.getDoubleExtra("Altitude", 0);
            hereAccuracy = intent.getFloatExtra("Accuracy", 0);
            hereTime = intent.getLongExtra("Time", 0);
            isLocationUpdated = true;
            // Before showMap runs, the overlay and the lines do not exist yet.
            if (!isMapShown) return;

            locationOverlay.setPosition(hereLat, hereLon, hereAccuracy);
            // In GPS方向 mode, the bearing from the broadcast, truncated to whole degrees, turns the
            // map instead of the compass.
            if (MAP_DIRECTION.equals("GPS方向")) changeDirection((int) intent.getFloatExtra("Bearing", 0));
            // Recenters when the map was never moved by hand, or when the pause is on and has run
            // out. With a 10 s pause, a move at 100000 ms blocks recentering until elapsedRealtime
            // reaches 110000.
            if ((centerMovedTime == 0) || ((pauseCenterTimes > 0)
                    && (SystemClock.elapsedRealtime() - centerMovedTime >= pauseCenterTimes * 1000L))) {
                mapView.setCenter(new LatLong(hereLat, hereLon));
            }
            // Only broadcasts whose ACTION is LOCATION_CHANGED extend the recorded line, and only
            // while recording.
            if ((recLine != null) && "LOCATION_CHANGED".equals(intent.getStringExtra("ACTION"))) {
                recLine.addPoint(new LatLong(hereLat, hereLon));
            }
            drawGuideLine();
            // The report checks run on each broadcast once the map is shown.
            checkAutoSendEvent();
        }
    }

    /**
     * 方向改變達 MAP_DIRECTION_CHANGE_DEGRESS 且間隔 MAP_DIRECTION_CHANGE_TIMES 秒才轉動
     */
    public void changeDirection(int degree) {
        // There is nothing to rotate before initMap has run.
        if (locationOverlay == null) return;
        Date curDate = new Date();
        long sec = (curDate.getTime() - lastAngleChangeTime.getTime()) / 1000;
        // Both limits must be passed. With 5 degrees and 5 seconds, a change from 90 to 93 is
        // ignored, while 90 to 100 after 6 s rotates. The difference has no wrap-around, so 358 to
        // 2 counts as 356 degrees.
        if ((Math.abs(degree - lastDegree) < DirectionChange_DEGRESS) || (sec < DirectionChange_TIME)) return;
        lastDegree = degree;
        lastAngleChangeTime = curDate;
        // The position marker turns in every mode. The map turns unless MAP_DIRECTION is 朝向北方, by
        // the negative degree about the view center, so the heading points up.
        locationOverlay.setMarkerDegree(degree);
        if (!MAP_DIRECTION.equals("朝向北方")) {
            mapView.rotate(new Rotation(-degree, mapView.getWidth() / 2f, mapView.getHeight() / 2f));
        }
    }

    public void startGpsService() {
        // Used both to start the service and to update it. After stopRecording it sends
        // IS_RECORDING false with ids -1, and onResume and permission results call it again with
        // the current settings.
        Intent intent = new Intent(this, GPSservice.class);
        intent.putExtra("IS_RECORDING", recGpxId > 0);
        intent.putExtra("mode", true);
        intent.putExtra("CURRENT_RECORD_GPX_ID", recGpxId);
        intent.putExtra("CURRENT_RECORD_TRK_ID", recTrkId);
        intent.putExtra("LOCATION_ACCURACY_RANGE", LocationAccuracyRange);
        intent.putExtra("INTEVAL_SECONDS", LocationChange_TIME);
        intent.putExtra("INTEVAL_DISTANCE", LocationChange_DIST);
        intent.putExtra("ELE_FROM", ELE_FROM);
        startService(intent);
    }

    /*---------------------------------------------
    | 錄製軌跡
    ----------------------------------------------*/
    public void startRecording() {
        // The new GPX and track records are both named by the current date string.
        String name = tool.Date2String(new Date());
        recGpxId = wadiDBHelper.newGPXRecord(name);
        recTrkId = wadiDBHelper.newTRKRecord(recGpxId, name);
        // Saved so that readCookies restores the recording after the activity restarts.
        tool.saveCookies("CURRENT_RECORD_GPX_ID", recGpxId);
        startGpsService();
        // The redraw creates recLine for the new GPX, and invalidateOptionsMenu then retitles the
        // record menu item.
        drawOverlays();
        invalidateOptionsMenu();
        tool.showMessage("開始記錄軌跡");
    }

    /**
     * Called from onActivityResult with the GPX and track ids returned by the opened screen.
     */
    public void continueRecording(int gpxId, int trkId, boolean isNewTrk) {
        recGpxId = gpxId;
        recTrkId = trkId;
        // With isNewTrk, a track with the given trkId is inserted. Otherwise the existing track id
        // is reused as is.
        if (isNewTrk) wadiDBHelper.TRKinsert(gpxId, trkId, tool.Date2String(new Date()));
        tool.saveCookies("CURRENT_RECORD_GPX_ID", recGpxId);
        startGpsService();
        drawOverlays();
        invalidateOptionsMenu();
        tool.showMessage("繼續記錄軌跡: " + wadiDBHelper.getGpxName(gpxId));
    }

    public void stopRecording() {
        // The id is kept locally because recGpxId is reset below but is still needed for the
        // export.
        int gpxId = recGpxId;
        wadiDBHelper.reCalculateGPX(gpxId);
        recGpxId = -1;
        recTrkId = -1;
        tool.saveCookies("CURRENT_RECORD_GPX_ID", recGpxId);
        // Restarting the service passes IS_RECORDING false and ids of -1.
        startGpsService();
        if (isAutoSaveRecGpxFile) {
            // The export happens only with AUTO_SAVE_REC_GPX_FILE on. The message appears only
            // when outputGPXfile returns a non-empty file name.
            String fileName = wadiDBHelper.outputGPXfile(gpxId, 0, wadiDBHelper.getGpxName(gpxId), "gpx");
            if (tool.isNotEmptyString(fileName)) tool.showMessage("已匯出軌跡檔:\n" + fileName);
        }
        drawOverlays();
        invalidateOptionsMenu();
        tool.showMessage("停止記錄軌跡");
    }

    public void addWaypoint() {
        if (recGpxId <= 0) {
            tool.showMessage("尚未開始記錄軌跡!!");
            return;
        }
        if (!isLocationUpdated) {
            tool.showMessage("無目前座標!!");
            return;
        }
        // Opens the waypoint editor prefilled with the last fix, the next waypoint name for this
        // GPX and the fix time in UTC. Result 210 then redraws the map and may send a report.
        Intent intent = new Intent(this, EditLatLon.class);
        intent.putExtra("CALL_FROM", "MAP_RECORDING");
        intent.putExtra("ACTION", "INSERT");
        intent.putExtra("GPX_ID", recGpxId);
        intent.putExtra("NAME", wadiDBHelper.getWptNextSeq(recGpxId));
        intent.putExtra("LAT", hereLat);
        intent.putExtra("LON", hereLon);
        intent.putExtra("ELE", hereEle);
        intent.putExtra("TIME", tool.Date2UTC(new Date(hereTime)));
        intent.putExtra("SYMBOL", "MARKER");
        startActivityForResult(intent, 210);
    }

    /*---------------------------------------------
    | 自動回報
    ----------------------------------------------*/
    Runnable autoSendTask = new Runnable() {
        @Override
        public void run() {
            if (isLocationUpdated) autoSend("定時回報");
            // Reposts itself every interval; 15 minutes gives 900000 ms. A run without a fix sends
            // nothing but keeps the chain going.
            autoSendHandler.postDelayed(this, autoSendIntervalTime * 60000L);
        }
    };

    public void startAutoSend() {
        // Removing pending runs first keeps a single chain when showMap and later results call
        // this again. The first report comes one full interval after the call.
        autoSendHandler.removeCallbacks(autoSendTask);
        if (autoSendIntervalTime > 0 && !autoSendLocation.equals("OFF")) {
            autoSendHandler.postDelayed(autoSendTask, autoSendIntervalTime * 60000L);
        }
    }

    /**
     * 接近標記 (NEAR_MARKER_DISTANCE) 或偏離參考軌跡 (FARAWAY_DISTANCE) 時回報
     */
    public void checkAutoSendEvent() {
        if (isAutoSendNearMarker && nearMarkerDistance > 0) {
            // Scans markers in list order and stops at the first one within range, whether or not
            // that marker gets reported.
            for (GpxMarker marker : lstDBMarker) {
                if (tool.calDistance(hereLat, hereLon, marker.lat, marker.lon) <= nearMarkerDistance) {
                    if (!marker.name.equals(lastNearMarker)) {
                        lastNearMarker = marker.name;
                        autoSend("接近標記: " + marker.name);
                    }
                    break;
                }
            }
        }
        if (isAutoSendFarAway && farAwayDistance > 0 && refGpx != null && refGpx.lstTrack.size() > 0) {
            // The closest distance from here to any point of any reference track, checked point by
            // point and not along segments.
            double minDistance = Double.MAX_VALUE;
            for (GpxTrack track : refGpx.lstTrack) {
                for (GpxPoint point : track.lstPoint) {
                    minDistance = Math.min(minDistance, tool.calDistance(hereLat, hereLon, point.lat, point.lon));
                }
            }
            // Reports only on the change to off-track. With a 200 m limit, readings of 250, 260,
            // 150 and 300 report at 250 and at 300.
            if (minDistance > farAwayDistance && !isFarAway) autoSend(String.format("偏離軌跡 %.0f 公尺", minDistance));
            isFarAway = minDistance > farAwayDistance;
        }
    }

    public void autoSend(String status) {
        // The time sent is the fix time, not the sending time.
        String time = tool.longTime2DotString(hereTime);
        String msg = autoSendMessage(status, hereLat, hereLon, hereEle, hereAccuracy, time);
        switch (autoSendLocation) {
            case "TELEGRAM":
            case "GOOGLE_SHEET":
                // 無網路時記入 UNSEND_LOCATION_LOG; 有網路時先補送記錄中的位置 (狀態前加 補_) 並清空記錄, 再送本次位置
                if (!tool.isNetworkAvailable()) {
                    logUnsend(status);
                    break;
                }
                // ids and unsent are read separately and paired by index. The remark of a logged
                // point holds its accuracy, as logUnsend stores it.
                int gpxId = wadiDBHelper.getOrNewGpxId(WadiDBHelper.recordUnsendLocationLog);
                int[] ids = wadiDBHelper.getWptIdList(gpxId);
                List<GpxMarker> unsent = wadiDBHelper.getWptList(gpxId);
                for (int i = 0; i < unsent.size(); i++) {
                    GpxMarker m = unsent.get(i);
                    // Logged UTC times are converted to local time, with dashes replaced by dots.
                    sendLocation(autoSendMessage("補_" + m.name, m.lat, m.lon, m.ele, tool.string2Double(m.remark), tool.UTC2Local(m.time).replace("-", ".")),
                            wadiDBHelper.getWptSendParameter(ids[i], googleSheetId, MY_NAME));
                }
                // The log is cleared right after the requests are handed to sendHttpAsync.
                wadiDBHelper.deleteAllUnsendLog();
                // Parameters for the sheet script: status, coordinates to 6 decimals, elevation
                // rounded to whole meters, time, map link, name and sheet id.
                sendLocation(msg, String.format("status=%s&lat=%.6f&lon=%.6f&ele=%.0f&time=%s&url=%s&name=%s&sheetid=%s",
                        Uri.encode(tool.replaceSpecialChar(status)), hereLat, hereLon, hereEle, Uri.encode(time), tool.getGoogleUri(hereLat, hereLon), Uri.encode(MY_NAME), googleSheetId));
                break;
            case "EMAIL":
                // Email opens a chooser for a mail composer addressed to WATCHER_EMAIL, carrying
                // the message built from AUTO_SEND_FORMAT.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + watcherEmail));
                intent.putExtra(Intent.EXTRA_SUBJECT, "蛙弟位置回報");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(Intent.createChooser(intent, "請選擇分享方式"));
                break;
            // CHOOSER hands the message to tool.callShareMessage. OFF and any unknown value match
            // no case and send nothing.
            case "CHOOSER":
                tool.callShareMessage(msg);
                break;
        }
    }

    /**
     * 自動回報的訊息 (AUTO_SEND_FORMAT)
     */
    public String autoSendMessage(String status, double lat, double lon, double ele, double accuracy, String time) {
        String googleUri = tool.getGoogleUri(lat, lon);
        // FULL gives a multi-line message. Any other format gives one line, for example the name,
        // the status, 23.500000,121.000000 and the map link.
        if (autoSendFormat.equals("FULL")) {
            return String.format("%s %s\n緯度: %.6f\n經度: %.6f\n高度: %.1f公尺\n誤差: %.1f公尺\n時間: %s\n%s",
                    MY_NAME, status, lat, lon, ele, accuracy, time, googleUri);
        }
        return String.format("%s %s %.6f,%.6f %s", MY_NAME, status, lat, lon, googleUri);
    }

    /**
     * Telegram 送訊息 msg, Google Sheet 送參數 param
     */
    public void sendLocation(String msg, String param) {
        // TELEGRAM sends msg to the bot's sendMessage method with the text encoded. Every other
        // channel calls the sheet script with param.
        String url = autoSendLocation.equals("TELEGRAM") ?
                String.format("https://api.telegram.org/bot%s/sendMessage?chat_id=%s&text=%s", telegramToken, telegramChatId, Uri.encode(msg)) :
                String.format("https://script.google.com/macros/s/%s/exec?%s", sheetDeployId, param);
        tool.sendHttpAsync(url, autoSendLocation);
    }

    /**
     * 記入 UNSEND_LOCATION_LOG (備註存誤差)
     */
    public void logUnsend(String status) {
        // Each unsent report is stored as a waypoint in the log GPX, keeping the status and, as
        // text in the remark, the accuracy; autoSend later reads both back.
        int gpxId = wadiDBHelper.getOrNewGpxId(WadiDBHelper.recordUnsendLocationLog);
        wadiDBHelper.WPTinsert(gpxId, hereLat, hereLon, hereEle, tool.Date2UTC(new Date(hereTime)), status, String.valueOf(hereAccuracy), "MARKER");
    }

    /*---------------------------------------------
    | 主選單
    ----------------------------------------------*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_map, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The same menu item starts or stops recording, so its title follows recGpxId.
        // whichClicked reuses this method for the popup menu.
        menu.findItem(R.id.mapRecord).setTitle(recGpxId > 0 ? "停止記錄軌跡" : "開始記錄軌跡");
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Screens that need a location get the last fix, or the map center before the first fix
        // arrives.
        LatLong center = mapView.getModel().mapViewPosition.getCenter();
        double lat = isLocationUpdated ? hereLat : center.latitude;
        double lon = isLocationUpdated ? hereLon : center.longitude;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.mapRecord:
                if (recGpxId > 0) stopRecording();
                else startRecording();
                break;
            case R.id.mapAddWaypoint:
                addWaypoint();
                break;
            case R.id.mapDashboard:
                // 由儀表板開啟的地圖, 直接回到儀表板
                if (callFrom.equals("DASHBOARD")) {
                    finish();
                    break;
                }
                // Request 101 rebuilds the map only when the dashboard reports MODE CHANGED.
                intent = new Intent(this, Dashboard.class);
                intent.putExtra("CALL_FROM", "MAP");
                startActivityForResult(intent, 101);
                break;
            case R.id.mapGpxDB:
                startActivityForResult(new Intent(this, GPXdbActivity.class), 230);
                break;
            case R.id.mapRefGpx:
                intent = tool.getIntentFileChooser(this, FILE_CHOOSER);
                intent.putExtra("START_PATH", WADI_PATH);
                intent.putExtra("FILE_FILTER", "*.gpx");
                startActivityForResult(intent, 270);
                break;
            case R.id.mapDBMarker:
                intent = new Intent(this, DBMarker.class);
                intent.putExtra("LAT", lat);
                intent.putExtra("LON", lon);
                startActivityForResult(intent, 110);
                break;
            case R.id.mapPoiSearch:
                intent = new Intent(this, PoiSearch.class);
                intent.putExtra("LAT", lat);
                intent.putExtra("LON", lon);
                intent.putExtra("ELE", isLocationUpdated ? hereEle : 0);
                startActivityForResult(intent, 250);
                break;
            case R.id.mapGpsTran:
                intent = new Intent(this, GpsTran.class);
                intent.putExtra("LAT", lat);
                intent.putExtra("LON", lon);
                startActivityForResult(intent, 220);
                break;
            case R.id.mapFileLayer:
                startActivityForResult(new Intent(this, FileLayer.class), 300);
                break;
            case R.id.mapJpegLayer:
                startActivityForResult(new Intent(this, JpegLayer.class), 310);
                break;
            case R.id.mapCctv:
                intent = new Intent(this, Cctv.class);
                intent.putExtra("LAT", lat);
                intent.putExtra("LON", lon);
                startActivityForResult(intent, 320);
                break;
            case R.id.mapBackupJob:
                startActivityForResult(new Intent(this, BackupJob.class), 330);
                break;
            case R.id.mapFolderAuth:
                startActivityForResult(new Intent(this, FolderAuth.class), 340);
                break;
            case R.id.mapFileManager:
                intent = new Intent(this, FileChooser.class);
                intent.putExtra("CALL_FROM", "MAIN");
                intent.putExtra("FILE_FILTER", "");
                startActivityForResult(intent, 350);
                break;
            case R.id.mapSetup:
                moreSetting();
                break;
            case R.id.mapAbout:
                startActivityForResult(new Intent(this, AboutActivity.class), 880);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void whichClicked(View view) {
        if (view.getId() == R.id.btnMapMenu) {
            // 隱藏 Action Bar 時, 以按鈕開啟選單
            PopupMenu popup = new PopupMenu(this, view);
            popup.inflate(R.menu.menu_map);
            // Sets the record item's title on the popup's menu before the popup is shown.
            onPrepareOptionsMenu(popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Popup clicks go through the same handler as the action bar menu.
                    return onOptionsItemSelected(item);
                }
            });
            popup.show();
        }
    }

    public void moreSetting() {
        startActivityForResult(new Intent(this, SetupActivity.class), 890);
    }

    public void mapFileNotExist() {
        String msg = "蛙弟找不到這份離線地圖:\n" + mapFilePath + "\n\n[下載] 下載離線地圖 或\n[設定] 指派有效的離線地圖檔\n[線上地圖] 使用線上地圖";
        // The dialog offers three ways out: settings (result 890), an automatic download (result
        // 870), or switching to the online map, which is saved and rebuilt at once.
        new AlertDialog.Builder(this)
                .setTitle("離線地圖不存在?")
                .setMessage(msg)
                .setIcon(R.drawable.ic_alert)
                .setPositiveButton("設定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        moreSetting();
                    }
                })
                .setNegativeButton("下載", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(MapActivity.this, DownloadActivity.class);
                        intent.putExtra("IS_AUTO_DOWNLOAD", true);
                        startActivityForResult(intent, 870);
                    }
                })
                .setNeutralButton("線上地圖", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mapSource = "ON_LINE";
                        tool.saveCookies("MAP_SOURCE", mapSource);
                        initMap();
                    }
                })
                .show();
    }

    public void noNetWorkCanUse() {
        // The offline choice switches MAP_SOURCE back and rebuilds. Retry just rebuilds, which
        // shows this dialog again if there is still no network.
        new AlertDialog.Builder(this)
                .setTitle("無可用網路")
                .setMessage("目前沒有可用的網路!!建議改用離線地圖\n[離線地圖] 改用離線地圖 或\n[再試一次] 再試試看線上地圖")
                .setIcon(R.drawable.ic_alert)
                .setPositiveButton("離線地圖", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mapSource = "OFF_LINE";
                        tool.saveCookies("MAP_SOURCE", mapSource);
                        initMap();
                    }
                })
                .setNegativeButton("再試一次", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        initMap();
                    }
                })
                .show();
    }

    /*---------------------------------------------
    | Activity Result相關
    ----------------------------------------------*/
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // MODE CHANGED in an OK result means the opened screen changed settings.
        boolean isModeChanged = (resultCode == RESULT_OK) && (data != null) && "CHANGED".equals(data.getStringExtra("MODE"));
        switch (reqCode) {
            case 100:   // 啟動時的儀表板
                // For the startup dashboard, the map is built only after settings changed or in
                // MENU mode. Otherwise this activity finishes as well.
                if (isModeChanged || START_MODE.equals("MENU")) {
                    readCookies();
                    initLayoutByCookies();
                    showMap();
                } else {
                    finish();
                }
                return;
            case 101:   // 地圖選單的儀表板
            case 870:   // 下載離線地圖
            case 890:   // 設定
                // Requests 870 and 890 always reload and rebuild; request 101 does so only when
                // settings changed.
                if ((reqCode == 101) && !isModeChanged) return;
                readCookies();
                // A reference path cleared in settings also drops the loaded reference track.
                if (tool.isEmptyString(refGpxPath)) refGpx = null;
                initLayoutByCookies();
                // The full rebuild runs in this order: base maps, then file layers (which redraw
                // all overlays), then the report timer.
                initMap();
                loadFileLayers();
                startAutoSend();
                return;
            case 110:   // DBMarker
            case 220:   // GpsTran
                // Requests 110 and 220 redraw for any result and then go on to the result handling
                // below. Requests 230, 250, 210 and 270 go there directly.
                drawOverlays();
                break;
            case 300:   // 檔案圖層
                // The file-layer settings are reloaded and the files are imported again.
                readCookies();
                loadFileLayers();
                return;
            case 310:   // 圖片圖層
            case 330:   // 備份與還原
                readCookies();
                drawOverlays();
                return;
        }
        // Everything below needs an OK result that carries data.
        if ((resultCode != RESULT_OK) || (data == null)) return;

        String action = data.getStringExtra("ACTION");
        // A missing ACTION becomes NULL, because switching on a null String throws
        // NullPointerException.
        if (action == null) action = "NULL";
        String name = data.getStringExtra("SELECT_NAME");
        double lat = data.getDoubleExtra("SELECT_LAT", 0);
        double lon = data.getDoubleExtra("SELECT_LON", 0);
        switch (reqCode) {
            case 110:   // DBMarker
            case 220:   // GpsTran
            case 250:   // PoiSearch
            case 230:   // GPXdbActivity
                switch (action) {
                    case "SELECTOK":
                        // readCookies reloads the end-point fields before the redraw draws the end
                        // marker and the guide line.
                        tool.saveEndPosition(name, lat, lon);
                        readCookies();
                        drawOverlays();
                        break;
                    case "SET_CENTER":
                        centerMarker = new GpxMarker(lat, lon, data.getDoubleExtra("SELECT_ELE", 0), "", name);
                        drawOverlays();
                        mapView.setCenter(new LatLong(lat, lon));
                        // Counts as a manual move, so auto-centering waits PAUSE_CENTER_TIMES
                        // seconds before pulling the map back to the fix.
                        centerMovedTime = SystemClock.elapsedRealtime();
                        break;
                    case "IMPORT_GPX_REC":
                        loadGpxFromDB(data.getIntExtra("GPX_ID", -1), false);
                        break;
                    case "CONTINUE_MEASURE":
                        loadGpxFromDB(data.getIntExtra("GPX_ID", -1), true);
                        break;
                    case "CONTINUE_RECORD_GPX_NEW":
                    case "CONTINUE_RECORD_GPX_OLD":
                        // TRK_ID defaults to 1, and the NEW action also inserts that track.
                        continueRecording(data.getIntExtra("GPX_ID", -1), data.getIntExtra("TRK_ID", 1),
                                action.equals("CONTINUE_RECORD_GPX_NEW"));
                        break;
                }
                break;
            case 210:   // 新增航點
                drawOverlays();
                // Reports the new waypoint when AUTO_SEND_ADD_MARKER is on and a fix exists.
                if (isAutoSendAddMarker && isLocationUpdated) autoSend("新增標記: " + data.getStringExtra("NAME"));
                break;
            case 270:   // 參考軌跡
                String filePath = data.getStringExtra("SELECT_FILE");
                // An empty selection keeps the previous reference track and path.
                if (tool.isNotEmptyString(filePath)) {
                    refGpxPath = filePath;
                    tool.saveCookies("REF_GPX_PATH", refGpxPath);
                    loadRefGpx(refGpxPath);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Whatever the answer, a shown map is rebuilt and the GPS service restarted. Before
        // showMap has run, nothing happens here.
        if (isMapShown) {
            initMap();
            startGpsService();
        }
    }

    /*---------------------------------------------
    | 生命週期
    ----------------------------------------------*/
    @Override
    protected void onResume() {
        super.onResume();
        compass.onResume();
        if (tileDownloadLayer != null) tileDownloadLayer.onResume();
        // 顯示地圖時才開始定位
        if (isMapShown) startGpsService();
    }

    @Override
    protected void onPause() {
        compass.onPause();
        // Online tile downloads pause with the activity and resume in onResume.
        if (tileDownloadLayer != null) tileDownloadLayer.onPause();
        // 不在錄製時, 離開地圖就停止定位
        if (recGpxId <= 0) stopService(new Intent(this, GPSservice.class));
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The report timer is stopped first. Then the receiver, the scale bar observer, the map
        // view, the tile caches and mapsforge's resource bitmap cache are released in turn.
        autoSendHandler.removeCallbacks(autoSendTask);
        unregisterReceiver(gpsReceiver);
        mapView.getModel().mapViewPosition.removeObserver(scaleBarView);
        mapView.destroyAll();
        for (TileCache tileCache : lstTileCache) tileCache.destroy();
        AndroidGraphicFactory.clearResourceMemoryCache();
        super.onDestroy();
    }

    /*---------------------------------------------
    | 參數設定相關
    ----------------------------------------------*/
    public void initLayoutByCookies() {
        if (isAlwaysOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Any orientation other than 直式 or 橫式 lets the system choose.
        switch (SCREEN_ORIENTATION) {
            case "直式":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case "橫式":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
        // Exactly one of the toolbar and the menu button is visible, so the menu stays reachable
        // either way.
        toolbar.setVisibility(isShowActionBar ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnMapMenu).setVisibility(isShowActionBar ? View.GONE : View.VISIBLE);
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        if (isHideNavigation) {
            // Hidden navigation bars come back briefly when the user swipes.
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.navigationBars());
        } else {
            controller.show(WindowInsetsCompat.Type.navigationBars());
        }
        scaleBarView.setVisibility(isShowScaleBar ? View.VISIBLE : View.GONE);
    }

    public void readCookies() {
        // Copies every setting into its field, using the defaults given here. The fields take
        // effect only later, when initLayoutByCookies, initMap and drawOverlays use them.
        SharedPreferences cook = PreferenceManager.getDefaultSharedPreferences(this);
        START_MODE = cook.getString("START_MODE", "MAP");
        mapSource = cook.getString("MAP_SOURCE", "OFF_LINE");
        mapSourcePath = cook.getString("MAP_SOURCE_PATH", SetupActivity.defMapSourcePath);
        onlineMapUrl = cook.getString("ONLINE_MAP_URL", "OSM_BASE");
        tileScaleFactor = cook.getFloat("ONLINE_MAP_TILE_SCALE_FACTOR", 1.0f);
        mapFilePath = cook.getString("MAP_PATH", defMapFile);
        overlayMapPath = cook.getString("OVERLAY_MAP_PATH", "");
        isUseOverlayMap = cook.getBoolean("IS_USE_OVERLAY_MAP", false);
        overlayMapAlpha = cook.getFloat("OVERLAY_MAP_ALPHA", 1.0f);
        isUseRenderFile = cook.getBoolean("IS_USE_RENDER_FILE", true);
        renderFilePath = cook.getString("RENDER_PATH", defRenderFile);
        isUseHillShading = cook.getBoolean("IS_USE_HILL_SHADING", false);
        hillShadingPath = cook.getString("HILL_SHADING_PATH", defHillShadingPath);
        isUseRenderLabel = cook.getBoolean("IS_USE_RENDER_LABEL", true);
        defZoomLevel = cook.getInt("DEFAULT_MAP_LEVEL", 18);
        mapTextSize = cook.getFloat("DEFAULT_MAP_TEXT_SIZE", 1.0f);
        // A missing render theme or hill shading folder triggers findRudyMapFile for that item,
        // and the path is then read again.
        if (isUseRenderFile && !new File(renderFilePath).exists()) {
            new MyParameter(this).findRudyMapFile(false, true, false);
            renderFilePath = cook.getString("RENDER_PATH", defRenderFile);
        }
        if (isUseHillShading && !new File(hillShadingPath).exists()) {
            new MyParameter(this).findRudyMapFile(false, false, true);
            hillShadingPath = cook.getString("HILL_SHADING_PATH", defHillShadingPath);
        }

        isShowGridLine = cook.getBoolean("SHOW_GRID_LINE", false);
        isShowGridLineValue = cook.getBoolean("SHOW_GRID_LINE_VALUE", true);
        gridLineColor = cook.getInt("GRID_LINE_COLOR", -4259625);
        gridLineMinLevel = cook.getInt("GRID_LINE_MIN_LEVEL", 10);
        gridLineWidth = cook.getInt("GRID_LINE_WIDTH", 2);
        datum = cook.getString("DATUM_SYSTEM", "WGS84");
        isShowScaleBar = cook.getBoolean("SHOW_SCALE_BAR", true);

        currentPositionSize = cook.getString("CURRENT_POSITION_SIZE", "一般");
        MAP_DIRECTION = cook.getString("MAP_DIRECTION", "行進方向");
        DirectionChange_TIME = cook.getInt("MAP_DIRECTION_CHANGE_TIMES", 5);
        DirectionChange_DEGRESS = cook.getInt("MAP_DIRECTION_CHANGE_DEGRESS", 5);
        pauseCenterTimes = cook.getInt("PAUSE_CENTER_TIMES", 10);   //秒, 0:不自動恢復
        isAlwaysOn = cook.getBoolean("saveAlwaysOn", false);
        SCREEN_ORIENTATION = cook.getString("SCREEN_ORIENTATION", "直式");
        isShowActionBar = cook.getBoolean("SHOW_ACTION_BAR", true);
        isHideNavigation = cook.getBoolean("HIDE_NAVIGATION_BAR", false);
        LocationChange_TIME = cook.getInt("INTEVAL_SECONDS", 5);
        LocationChange_DIST = cook.getInt("INTEVAL_DISTANCE", 5);
        LocationAccuracyRange = cook.getInt("LOCATION_ACCURACY_RANGE", 20);
        ELE_FROM = cook.getString("ELE_FROM", "GPS");
        FILE_CHOOSER = tool.getCookieFileChooser();

        recGpxId = cook.getInt("CURRENT_RECORD_GPX_ID", -1);
        // The track id is filled in only when it is not already known. It becomes the highest
        // track id of the recording, at least 1; a highest id of 0 gives 1.
        if (recGpxId > 0 && recTrkId <= 0) recTrkId = Math.max(wadiDBHelper.getMaxTrkId(recGpxId), 1);
        recLineColor = cook.getInt("REC_LINE_COLOR", -65536);
        refLineColor = cook.getInt("REF_LINE_COLOR", -16776961);
        trackLineWidth = cook.getInt("TRACK_LINE_WIDTH", 12);
        lineArrowDensity = cook.getInt("LINE_ARROW_DENSITY", 0);
        lineArrowColor = cook.getInt("LINE_ARROW_COLOR", -65536);
        guideLineColor = cook.getInt("GUIDE_LINE_COLOR", -1118720);
        isAutoSaveRecGpxFile = cook.getBoolean("AUTO_SAVE_REC_GPX_FILE", false);
        isAutoLoadRefGpxFile = cook.getBoolean("AUTO_LOAD_REF_GPX_FILE", true);
        refGpxPath = cook.getString("REF_GPX_PATH", "");
        isRefGpxSameColor = cook.getBoolean("REF_GPX_SAME_COLOR", false);
        isShowDBFilter = cook.getBoolean("SHOW_DB_FILTER", false);
        dbFilter = cook.getString("DBFilter", "全部");
        isShowEndMarker = cook.getBoolean("SHOW_CURRENT_END_MARKER", false);
        endName = cook.getString("END_NAME", "");
        endLat = cook.getFloat("END_LAT", 0);
        endLon = cook.getFloat("END_LON", 0);

        isUseJpegLayer = cook.getBoolean("USE_JPEG_LAYER", false);
        jpegLayerPath = cook.getString("JPEG_LAYER_PATH", WADI_PATH + "jpegLayer");
        isUseFileLayer = cook.getBoolean("USE_FILE_LAYER", false);
        isShowFileLayerMarker = cook.getBoolean("SHOW_FILE_LAYER_MARKER", false);
        isShowFileLayerMarkerName = cook.getBoolean("SHOW_FILE_LAYER_MARKER_NAME", false);
        isFileLayerMutiLineColor = cook.getBoolean("FILE_LAYER_MUTI_LINE_COLOR", false);
        fileLayerMarkerAlpha = cook.getInt("FILE_LAYER_MARKER_ALPAH", 128);
        fileLayerPolygonAlpha = cook.getInt("FILE_LAYER_POLYGON_ALPHA", 16);
        fileLayerLineColor = cook.getInt("FILE_LAYER_LINE_COLOR", 0xffffb000);
        fileLayerLineWidth = cook.getInt("FILE_LAYER_LINE_WIDTH", 12);
        fileLayerPath = cook.getString("FILE_LAYER_PATH", WADI_PATH + "layer");
        // 標記樣式, 預設值同 SetupActivity (未存 MARKER_SEQ_TYP 時依舊設定 MARK_SEQ)
        markerStyle = cook.getString("MARKER_STYLE", "氣球");
        markerBitmapSize = cook.getInt("MARKER_BITMAP_SIZE", 36);
        markerNamePosition = cook.getString("MARKER_NAME_POSITION", "BOTTOM");
        markerLabelSize = cook.getInt("MARKER_LABEL_SIZE", 42);
        markerLabelColor = cook.getInt("MARKER_LABEL_COLOR", -261892);
        markerLabelBackgroundColor = cook.getInt("MARKER_LABEL_BACKGROUDN_COLOR", Color.YELLOW);
        markerLabelBackgroundAlpha = cook.getInt("MARKER_LABEL_BACKGROUDN_ALPHA", 128);
        markerSeqType = cook.getString("MARKER_SEQ_TYP", cook.getBoolean("MARK_SEQ", false) ? "序號" : "不啟用");

        autoSendLocation = cook.getString("AUTO_SEND_LOCATION", "OFF");
        autoSendFormat = cook.getString("AUTO_SEND_FORMAT", "FULL");
        // In minutes; autoSendTask multiplies this by 60000.
        autoSendIntervalTime = cook.getInt("AUTO_SEND_INTERVAL_TIME", 0);
        telegramToken = cook.getString("TELEGRAM_TOKEN", "");
        telegramChatId = cook.getString("TELEGRAM_CHAT_ID", "");
        googleSheetId = cook.getString("GOOGLE_SHEET_ID", "");
        // The script deployment id that sendLocation uses is read from the LINE_NOTIFY_API key.
        sheetDeployId = cook.getString("LINE_NOTIFY_API", "");
        watcherEmail = cook.getString("WATCHER_EMAIL", "");
        MY_NAME = cook.getString("I_AM_HERE_MY_NAME", "");
        isAutoSendAddMarker = cook.getBoolean("AUTO_SEND_ADD_MARKER", false);
        isAutoSendNearMarker = cook.getBoolean("AUTO_SEND_NEAR_MARKER", false);
        isAutoSendFarAway = cook.getBoolean("AUTO_SEND_FAR_AWAY", false);
        nearMarkerDistance = cook.getInt("NEAR_MARKER_DISTANCE", 0);
        farAwayDistance = cook.getInt("FARAWAY_DISTANCE", 0);
    }
}
