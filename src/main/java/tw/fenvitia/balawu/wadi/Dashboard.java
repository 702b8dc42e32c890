/*
 * Runs a live location dashboard that shows position, speed, elevation, accuracy, satellite
 * counts, heading, distance to a chosen end point and a rolling log of recent fixes and provider
 * events. onCreate binds the views, loads settings from shared preferences, asks for storage and
 * location permissions, and wires a LocationUpdater and a CompassListener whose callbacks write
 * into shared fields such as hereLat, hereLon, hereEle, hereAccuracy and curLocInfoAll. onResume
 * checks permissions and provider state again and starts location updates through
 * enableAvailableProviders. Menu items, click handlers and the floating map button read those
 * shared fields to launch other screens. onActivityResult reloads settings after the settings or
 * map screens return, and takes a new end point from the marker picker.
 */
package tw.fenvitia.balawu.wadi;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.location.OnNmeaMessageListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.location.GnssStatusCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.CompassListener;
import tw.fenvitia.balawu.toolbox.LocationUpdater;

/**
 * The LocationListener callbacks route into the same doLocationChange and addListHistory handlers
 * that the LocationUpdater listener installed in onCreate uses, so a fix is handled the same way
 * whichever path delivers it.
 */
public class Dashboard extends AppCompatActivity implements LocationListener {
    private static final String TAG = "WADI.DashboardActivity";
    /**
     * Request codes told apart in onRequestPermissionsResult; checkLocationPermission uses the
     * first and checkStoragePermission the second.
     */
    static final int REQUEST_CHECK_PERMISSION_LOCATION = 900;
    static final int REQUEST_CHECK_PERMISSION_STORAGE = 910;

    /**
     * Default heading of the end-point block, restored by clearEndLocation whenever no named end
     * point is set.
     */
    static final String TITLE_END_LOCATION = "終點";

    View appLogo, appTitle;
    LinearLayout fixedLayout;
    LinearLayout endLocationLayout;
    CheckBox isLocationAllowed;
    CheckBox isStorageAllowed;
    CheckBox isGPSOK;
    CheckBox isNetworkOK;
    TextView txtSpeed;
    TextView txtEle;
    TextView txtAccuracy;
    TextView lblLocation;
    TextView lblSatellite;
    TextView lblDegree;
    ImageView curDirection;
    TextView txtTitleMethod;
    TextView txtTitleHere;
    TextView txtTitleSpeed;
    TextView txtTitleAccuracy;
    TextView txtAnyInfo;
    TextView txtIntervalSecond;
    TextView txtIntervalDistance;
    TextView txtDistance;
    TextView txtEndDesc;
    TextView txtTitleInterval;
    TextView txtTiltelEnd;


    LocationUpdater locationUpdater;
    /**
     * Compared in onBackPressed and onActivityResult; readCookies replaces this initial value with
     * the stored one, defaulting to "MAP".
     */
    String START_MODE = "MENU";  //MENU, MAP, DASHBOARD
    /**
     * Both intervals come from preferences in readCookies and are only displayed by
     * initLayoutByCookies; the seconds value is capped at 60 on load.
     */
    int LocationChange_TIME = 5;      //更新時間(每次更新秒數)
    int LocationChange_DIST = 5;      //更新距離(每次更新距離)
    /**
     * Accuracy limit in metres: a fix whose accuracy exceeds it turns the position and accuracy
     * labels red, and zero or less disables the check, e.g. limit 20 with accuracy 35 gives red.
     */
    int LocationAccuracyRange = 20;
    /**
     * Speed limit in km/h for the red speed warning; readCookies defaults it to 0, which disables
     * the warning.
     */
    int LocationSpeedRange = 10;
    /**
     * When "YES", enableAvailableProviders greys the network checkbox text.
     */
    String ONLY_GPS = "YES";
    boolean isGPSEnabled;
    boolean isNetworkEnabled;  //是否可以經由網路定位
    /**
     * Cleared in onResume and set by each fix; weather, sunrise, map-here and the other
     * position-dependent actions refuse to run while it is false.
     */
    boolean isLocationUpdated;  //是否已取出位置至少一次

    boolean isAllowAccessLocation = false;  //是否可以使用定位
    boolean isAllowAccessExternalStorge = false;    //是否可以使用儲存功能

    /**
     * ROOT and WADI_PATH only build defMapFile, the fallback used when no MAP_PATH preference
     * exists.
     */
    private final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    private String WADI_PATH = ROOT + File.separator + "wadi" + File.separator;
    String defMapFile = WADI_PATH + "map" + File.separator + "MOI_OSM_Taiwan_TOPO_Rudy.map";

    /**
     * Chooses the check done before opening the map: "ON_LINE" needs a network and anything else
     * needs the offline map file.
     */
    String mapSource = "OFF_LINE";      //ON_LINE, OFF_LINE
    /**
     * Counts presses of the map button; -1 means the switch-mode prompt is turned off, and
     * reaching maxTimesSwapMap shows the prompt instead of the map.
     */
    int counterSwapMap = 0;
    int maxTimesSwapMap = 5;

    /**
     * Stays empty until the first fix, which is how sendHere knows there is nothing to share yet.
     */
    String curLocInfoAll;       //當前位置的所有資訊(報戶專用)
    boolean isAlwaysOn = false;  //是否螢幕要永遠亮著
    boolean isShowFixedInfo = true;  //是否要顯示固定資訊
    boolean isGpsTurnAlarm = true;  //是否關閉GPS要警告
    int colorWhiteBackgroud, colorPrimaryDark;

    //移動中使用的參數
    boolean isShowEndMarker = false;
    /**
     * Current fix; the coordinates stay 0 until doLocationChange runs and are passed to every
     * screen launched from here.
     */
    double hereLat = 0;
    double hereLon = 0;
    double hereEle = 0;
    long hereTime = 0;
    float hereAccuracy = 0f;
    float hereBearing;
    /**
     * Boxed so they can be stored straight from intent extras; showDistance treats 0,0 as "no end
     * point".
     */
    Double endLat = 0d, endLon = 0d;
    String endName = "";
    String curProvider = "";
    String endLocDesc = "";
    String endLocTitle = TITLE_END_LOCATION;

    //其它參數
    BalaTool tool = new BalaTool(this);
    /**
     * When initCompass reports no compass, doLocationChange draws the heading from the GPS bearing
     * instead.
     */
    CompassListener compass;
    /**
     * Heading throttle: the label and arrow change only when at least this many degrees and this
     * many seconds have both passed since the last redraw.
     */
    int DirectionChange_TIME = 5;      //更新時間(每次更新秒數)
    int DirectionChange_DEGRESS = 5;    //方向改變角度
    boolean isCompassEnable = true;

    Date lastSatelliteChangeTime, lastAngleChangeTime;
    int lastDegree = 0;
    /**
     * Holds the log oldest first; addListHistory trims it and getListHistory prints it newest
     * first.
     */
    List<String> listHistory = new ArrayList<String>();
    int maxListSize = 30;

    /**
     * Counts location-permission denials; the activity finishes once it goes past 5.
     */
    int failCount = 0;
    /**
     * Taken from the CALL_FROM extra; "MAP" hides the map button, and "MAIN" is needed for the
     * exit confirmation.
     */
    String callFrom = "MAIN";
    String MY_NAME = "";
    float screenDensity = 1.0f; // 全域變數，用於螢幕密度
    private OnNmeaMessageListener mMessageListener;


    @Override
    protected void onCreate(Bundle archState) {
        // Theme colours are read before any callback that uses them, since the compass accuracy
        // handler paints colorWhiteBackgroud.
        super.onCreate(archState);

        setThemeColor();
        tool.setDecorFitsSystemWindows(false);

        setContentView(R.layout.activity_dashboard);
        // 取得最外層根佈局
        View mainLayout = getWindow().getDecorView().findViewById(android.R.id.content);

        WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        tool.setSystemBarAndNavigationBar(mainLayout, windowInsetsController);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Depends on toolbar child order: index 0 is given the settings click and index 1 the
        // about click.
        appLogo = toolbar.getChildAt(0);
        appLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreSetting();
            }
        });


        appTitle = toolbar.getChildAt(1);
        appTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aboutMe();
            }
        });

        setupFloatingActionButton();
        fixedLayout = (LinearLayout) findViewById(R.id.layoutFixed);
        endLocationLayout = (LinearLayout) findViewById(R.id.layoutEndLocation);

        isLocationAllowed = (CheckBox) findViewById(R.id.isLocationAllowed);
        isStorageAllowed = (CheckBox) findViewById(R.id.isStorageAllowed);
        isGPSOK = (CheckBox) findViewById(R.id.isGPSOK);
        isNetworkOK = (CheckBox) findViewById(R.id.isNetworkOK);

        txtSpeed = (TextView) findViewById(R.id.txtSpeed);
        txtEle = (TextView) findViewById(R.id.txtLine2);
        txtAccuracy = (TextView) findViewById(R.id.txtAccuracy);

        lblLocation = (TextView) findViewById(R.id.lblLoction);
        lblSatellite = (TextView) findViewById(R.id.lblSatellite);
        lblDegree = (TextView) findViewById(R.id.lblDegree);

        txtTitleMethod = (TextView) findViewById(R.id.txtTitleMethod);
        txtTitleHere = (TextView) findViewById(R.id.txtTitleHere);
        txtTitleSpeed = (TextView) findViewById(R.id.txtTitleSpeed);
        txtTitleAccuracy = (TextView) findViewById(R.id.titleAccuracy);
        txtIntervalSecond = (TextView) findViewById(R.id.txtIntervalSecond);
        txtIntervalDistance = (TextView) findViewById(R.id.txtIntervalDistance);
        txtEndDesc = (TextView) findViewById(R.id.lblEndDesc);
        txtTiltelEnd = (TextView) findViewById(R.id.txtTitleEnd);
        txtDistance = (TextView) findViewById(R.id.txtDistance);
        txtTitleInterval = (TextView) findViewById(R.id.txtTitleInterval);

        curDirection = findViewById(R.id.curDirection);
        txtAnyInfo = (TextView) findViewById(R.id.txtAnyInfo);

        txtEle.setTextColor(Color.BLACK);

        // Views must be bound first because readCookies calls showEndLocation or clearEndLocation,
        // which write to the end-point views, and initLayoutByCookies needs the loaded fields.
        readCookies();
        initLayoutByCookies();
        initActivity();
        curLocInfoAll = "";

        hereLat = tool.string2Double("0");
        hereLon = tool.string2Double("0");
        // clearLblLocation then blanks the end-point labels as well; onResume refills them from
        // endLocTitle and endLocDesc.
        isLocationUpdated = false;
        clearLblLocation();

        checkStoragePermission();

        // The updater is built and given its listener before checkLocationPermission, which reads
        // provider state from this instance.
        locationUpdater = new LocationUpdater(this, true);
        locationUpdater.setmListener(new LocationUpdater.OnLocationChangedListener() {
            @Override
            public void locationChanged(Location location) {
                // A null fix is dropped so doLocationChange never sees it.
                if (location == null) return;
                doLocationChange(location);
            }

            @Override
            public void statusChanged(String event) {
                // Prefixes the event with the last fix time minus its first five characters, logs
                // it, then checks again whether any provider is on.
                String msg = tool.longTime2DotString(hereTime).substring(5);
                addListHistory(String.format("%s %s", msg, event));
                checkGpsOnOff();
            }

            @Override
            public void satelliteStatusChanged(GnssStatusCompat status) {
                // A satellite counts as good at a signal of 10 dB-Hz or more and as used at 38 or
                // more, so used is a subset of good; e.g. signals 8, 25 and 40 display as 1/2/3.
                int satelliteCount = status.getSatelliteCount();
                int satelliteUsedCount = 0;
                int satelliteGoodCount = 0;
                String goodCountMessage = "";

                for (int i = 0; i < satelliteCount; i++) {
                    float cn0 = status.getCn0DbHz(i);
                    status.getConstellationType(i);
                    if (cn0 >= 10f) {
                        String tmp = String.format("svid=[%d],cn0DbHz=[%.1f]\n", status.getSvid(i), cn0);
                        goodCountMessage += tmp;
                        satelliteGoodCount++;
                        if (cn0 >= 38f) satelliteUsedCount++;
                    }
                }
                String msg = String.format("衛星: %d/%d/%d", satelliteUsedCount, satelliteGoodCount, satelliteCount);
                lblSatellite.setText(msg);
            }

        });
        // Runs after the listener is set so that, with permission already granted, the provider
        // flags are filled in at once.
        checkLocationPermission();
        lastSatelliteChangeTime = new Date();

        initWadi();

        //Init compass
        compass = new CompassListener(this);
        // Its result decides whether heading comes from the compass callback below or from the fix
        // bearing in doLocationChange.
        isCompassEnable = compass.initCompass();
        lastAngleChangeTime = new Date();
        compass.setSensorChangeListener(new CompassListener.SensorChangeListener() {
            @Override
            public void onAnglaChanged(int degree) {
                // The difference is not wrapped around 360, so a move from 358 to 2 counts as 356
                // degrees; e.g. with lastDegree 10, a reading of 13 is ignored, while 20 after six
                // seconds redraws.
                degree = Math.abs(degree);
                int x = Math.abs(degree - lastDegree);
                Date curDate = new Date();
                long sec = (curDate.getTime() - lastAngleChangeTime.getTime()) / 1000;
                if ((x >= DirectionChange_DEGRESS) && (sec >= DirectionChange_TIME)) {
                    String msg = String.format("角度: %d", degree);
                    lblDegree.setText(msg);
                    curDirection.setImageBitmap(tool.rotateResource(R.drawable.ic_current_blue, degree, 1.0f));
                    lastDegree = degree;
                    lastAngleChangeTime = curDate;
                }
            }

            @Override
            public void onMagneticChanged(double magnetic) {

            }
        });

        compass.setOnAccuracyChanged(new CompassListener.OnAccuracyChanged() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                // Only magnetic-field accuracy colours the heading label: high restores the normal
                // look, medium is magenta and low or unreliable is red.
                switch (sensor.getType()) {
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        switch (accuracy) {
                            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                                //清除背景
                                lblDegree.setTextColor(Color.BLACK);
                                lblDegree.setBackgroundColor(colorWhiteBackgroud);
                                break;
                            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                                lblDegree.setTextColor(Color.WHITE);
                                lblDegree.setBackgroundColor(Color.MAGENTA);
                                break;
                            case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                                lblDegree.setTextColor(Color.WHITE);
                                lblDegree.setBackgroundColor(Color.RED);
                                break;
                            case SensorManager.SENSOR_STATUS_UNRELIABLE:
                                //需要校正, 提示使用者
                                lblDegree.setTextColor(Color.WHITE);
                                lblDegree.setBackgroundColor(Color.RED);
                                break;
                        }
                        break;
                }

            }
        });
        // Sent before any fix arrives, so the coordinates passed are still 0.
        tool.upload2UseLog(MY_NAME, "儀表板", hereLat, hereLon, hereEle, "");

    }

    /***
     * 初始化程式所需要的參數
     */
    public void initActivity() {
        // A missing or empty extra falls back to "MAIN".
        callFrom = getIntent().getStringExtra("CALL_FROM");
        if ((callFrom == null) || (callFrom.length() < 1)) callFrom = "MAIN";
        if (callFrom.equals("MAP")) {
            FloatingActionButton fabMap = (FloatingActionButton) findViewById(R.id.fabMap);
            fabMap.setVisibility(View.GONE);
        }
    }

    public void setupFloatingActionButton() {
        final FloatingActionButton fabMap = (FloatingActionButton) findViewById(R.id.fabMap);
        fabMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A counter of -1 skips the prompt entirely; otherwise it is incremented and saved
                // on each press, e.g. stored 4 becomes 5, which shows the prompt instead of
                // opening the map.
                if (counterSwapMap >= 0) {
                    counterSwapMap++;
                    tool.saveCookies("COUNTER_SWAP_MAP", counterSwapMap);
                    if (counterSwapMap >= maxTimesSwapMap) {
                        AlertSwapMapMode();
                        return;
                    }
                }
                jump2MapActivity();
            }
        });
    }

    public void setThemeColor() {
        colorWhiteBackgroud = getResources().getColor(R.color.white_background);
        colorPrimaryDark = getResources().getColor(R.color.colorPrimaryDark);
    }

    /**
     * "OK" stores MAP as the start mode and closes this screen with MODE=CHANGED; "later" resets
     * the count to 0 and "never" sets it to -1, and both of those then open the map.
     */
    public void AlertSwapMapMode() {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_alert)
                .setTitle("使用地圖模式？")
                .setMessage("您已第5次要切換到地圖模式, 是否要將慣用模式設為地圖模式?\n\n[好]：請幫我設定為地圖模式\n[稍後提醒]：先不要，晚點再提醒\n[永遠不要]：我習慣用儀表板模式")
                .setPositiveButton("好", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        START_MODE = "MAP";
                        tool.saveCookies("START_MODE", START_MODE);
                        counterSwapMap = 0;
                        tool.saveCookies("COUNTER_SWAP_MAP", counterSwapMap);
                        endActivity();
                    }
                })
                .setNegativeButton("稍後提醒", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        counterSwapMap = 0;
                        tool.saveCookies("COUNTER_SWAP_MAP", counterSwapMap);
                        jump2MapActivity();
                    }
                })
                .setNeutralButton("永遠不要", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        counterSwapMap = -1;
                        tool.saveCookies("COUNTER_SWAP_MAP", counterSwapMap);
                        jump2MapActivity();
                    }
                }).show();

    }

    /***
     * 跳到地圖模式
     */
    public void jump2MapActivity() {
        // Online mode needs a working network and offline mode needs the map file; either failure
        // opens a dialog instead of the map.
        if (mapSource.equals("ON_LINE")) {
            if (!tool.isNetworkAvailable()) {
                noNetWorkCanUse();
                return;
            }
        } else {
            if (!checkMapFileExist()) {
                mapFileNotExist();
                return;
            }
        }

        // Request code 130 makes onActivityResult reload settings when the map returns.
        Intent intent = new Intent(this, MapActivity.class);
        intent.putExtra("HERE_LAT", hereLat);
        intent.putExtra("HERE_LON", hereLon);
        intent.putExtra("END_LAT", endLat);
        intent.putExtra("END_LON", endLon);
        intent.putExtra("CALL_FROM", "DASHBOARD");
        startActivityForResult(intent, 130);
    }

    public void mapFileNotExist() {
        // mapFilePath was just set by checkMapFileExist in jump2MapActivity, which is the only
        // shown path here.
        String msg = "蛙弟找不到這份離線地圖:\n" + mapFilePath + "\n\n[下載] 下載離線地圖 或\n[設定] 指派有效的離線地圖檔\n[線上地圖] 使用線上地圖";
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
                        downloadMap(true);
                    }
                })
                .setNeutralButton("線上地圖", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tryOnlineMap();
                    }
                })
                .show();
    }

    public void noNetWorkCanUse() {
        new AlertDialog.Builder(this)
                .setTitle("無可用網路")
                .setMessage("目前沒有可用的網路!!建議改用離線地圖\n[離線地圖] 改用離線地圖 或\n[再試一次] 再試試看線上地圖")
                .setIcon(R.drawable.ic_alert)
                .setPositiveButton("離線地圖", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each choice saves the map source before retrying, so "try again" with no
                        // network leads straight back to this dialog.
                        mapSource = "OFF_LINE";
                        tool.saveCookies("MAP_SOURCE", mapSource);
                        jump2MapActivity();
                    }
                })
                .setNegativeButton("再試一次", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mapSource = "ON_LINE";
                        tool.saveCookies("MAP_SOURCE", mapSource);
                        jump2MapActivity();
                    }
                })
                .show();
    }

    /*---------------------------------------------
    | 相關主選單
    ----------------------------------------------*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every handled item still falls through to the superclass call, and its result is
        // returned.
        switch (item.getItemId()) {
            case R.id.GPSsetting:
                GPSSetting();
                break;
            case R.id.about:
                aboutMe();
                break;
            case R.id.addNewMarker:
                addCurrentLoation();
                break;
            case R.id.checkList:
                checkList();
                break;
            case R.id.clearEndLocation:
                clearEndLocation();
                break;
            case R.id.dbMarker:
                gotoDBMarker();
                break;
            case R.id.downloadActivity:
                Intent intentD = new Intent(this, DownloadActivity.class);
                startActivityForResult(intentD, 870);
                break;
            case R.id.finishApp:
                finish();
                break;
            case R.id.gnss:
                tool.callGnss();
                break;
            case R.id.gpsTrans:
                gotoGPSTrans();
                break;
            case R.id.gpxSummary:
                gpxSummary();
                break;
            case R.id.mapHere:
                mapHere();
                break;
            case R.id.moreSetting:
                moreSetting();
                break;
            case R.id.openWeather:
                // Weather, sunrise and wind views all need a fix from this session, since
                // isLocationUpdated is cleared on each resume.
                if (isLocationUpdated) {
                    tool.callOpenWeather(hereLat, hereLon);
                } else {
                    showDialogMessage("無法開啟", "無目前座標可定位!!");
                }
                break;
            case R.id.sendHere:
                sendHere();
                break;
            case R.id.permissionSetting:
                openPermissionSetting();
                break;
            case R.id.pictureView:
                tool.callPictureViewer("");
                break;
            case R.id.sunriseSunset:
                if (isLocationUpdated) {
                    tool.callSunriseSunset(hereLat, hereLon);
                } else {
                    showDialogMessage("無法開啟", "無目前座標可定位!!");
                }
                break;
            case R.id.textEditor:
                tool.callTextEditor("");
                break;
            case R.id.windyHere:
                if (isLocationUpdated) {
                    tool.callWindy(hereLat, hereLon);
                } else {
                    showDialogMessage("無法開啟", "無目前座標可定位!!");
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * The history is non-empty here, but actionSend uses the text only for that length check; the
     * screen it opens gets the current position fields.
     */
    public void whichClicked(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.layoutLast:
            case R.id.txtAnyInfo:
                String tmp = getListHistory();
                if (tmp.length() > 0) {
                    actionSend(tmp);
                } else {
                    showMessage("無定位記錄可傳送!!");
                }
                break;
            case R.id.recAppPermission:
                openPermissionSetting();
                break;
            case R.id.recCompass:
                Intent intentC = new Intent(this, CompassActivity.class);
                startActivityForResult(intentC, 810);
                break;
            case R.id.recGPSsetup:
                GPSSetting();
                break;
            case R.id.recLocation:
                sendHere();
                break;
            case R.id.recWadiSetup:
                moreSetting();
                break;
        }
    }

    /**
     * Without storage access it asks for permission again and opens nothing; the picker's result
     * arrives under code 110 and becomes the end point.
     */
    public void gotoDBMarker() {
        if (!isAllowAccessExternalStorge) {
            checkStoragePermission();
            return;
        }
        Intent intentDB = new Intent(this, DBMarker.class);
        intentDB.putExtra("ACTION", "OPEN");
        intentDB.putExtra("LAT", hereLat);
        intentDB.putExtra("LON", hereLon);
        startActivityForResult(intentDB, 110);
    }

    public void downloadMap(boolean autoDownload) {
        Intent intent = new Intent(this, DownloadActivity.class);
        intent.putExtra("IS_AUTO_DOWNLOAD", autoDownload);
        startActivityForResult(intent, 870);
    }

    /**
     * Switches to online mode only when a network is present, otherwise shows the no-network
     * dialog.
     */
    public void tryOnlineMap() {
        if (tool.isNetworkAvailable()) {
            mapSource = "ON_LINE";
            tool.saveCookies("MAP_SOURCE", mapSource);
            jump2MapActivity();
            return;
        }
        noNetWorkCanUse();
    }

    public void checkList() {
        Intent intentC = new Intent(this, CheckList.class);
        startActivityForResult(intentC, 850);
    }

    /*---------------------------------------------
    | 設定與關於
    ----------------------------------------------*/
    public void moreSetting() {
        Intent intentERS = new Intent(this, SetupActivity.class);
        startActivityForResult(intentERS, 890);
    }

    private void aboutMe() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivityForResult(intent, 880);
    }

    /*---------------------------------------------
    | 完成基本設定,再次進入或暫停,重新定位
    ----------------------------------------------*/
    protected void onResume() {
        // Clearing isLocationUpdated makes the position-dependent actions wait for a fresh fix,
        // and checkLocationPermission runs first so the GPS and network checkboxes show current
        // flags.
        super.onResume();

        // 取得螢幕密度
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenDensity = metrics.density;
        compass.onResume();
        isLocationUpdated = false;

        checkLocationPermission();

        isGPSOK.setChecked(isGPSEnabled);
        isNetworkOK.setChecked(isNetworkEnabled);
        txtTiltelEnd.setText(endLocTitle);
        txtEndDesc.setText(endLocDesc);

        isAllowAccessLocation = tool.hasFineLocationPermission();
        isLocationAllowed.setChecked(isAllowAccessLocation);

        isAllowAccessExternalStorge = tool.isAllowAccessExternalStorge();
        isStorageAllowed.setChecked(isAllowAccessExternalStorge);

        // Location updates start only here, on each resume, and only once fine location is
        // granted.
        enableAvailableProviders();

    }

    @Override
    public void onStart() {
        super.onStart();
        // 检查位置权限
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Without permission the GPS check is skipped, because checkGpsOnOff would itself
            // trigger another permission request.
            return;
        }
        checkGpsOnOff();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    protected void onPause() {
        // Only the compass pauses; location updates keep running until onDestroy removes them.
        compass.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        locationUpdater.removeUpdate();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The exit confirmation appears only when this dashboard is the start screen opened from
        // the main entry; in every other case back just finishes.
        if ((callFrom.equals("MAIN")) && (START_MODE.equals("DASHBOARD"))) {
            new AlertDialog.Builder(Dashboard.this)
                    .setTitle("確認結束")
                    .setMessage("確定要結束蛙弟嗎?")
                    .setIcon(R.drawable.ic_alert)
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
        } else {
            finish();
        }

    }


    /*---------------------------------------------
    | Activity Result相關
    ----------------------------------------------*/

    public void endActivity() {
        // Tells the calling screen the start mode changed.
        Intent intent = new Intent();
        intent.putExtra("MODE", "CHANGED");
        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * Placeholder text shown before the first fix arrives.
     */
    public void clearLblLocation() {
        lblLocation.setText(R.string.lblCurLocation);
        txtEle.setText("");
        txtAccuracy.setText("");
        txtSpeed.setText("");
        txtEndDesc.setText("");
        txtTiltelEnd.setText("終點");
        txtDistance.setText("");
        lblDegree.setText(R.string.lblOtherInfor);
        lblSatellite.setText("衞星:");
    }

    /**
     * If permission is missing, the flags keep their old values; with both providers off the
     * method title turns red and, if enabled in settings, a dialog offers the system location
     * settings.
     */
    private void checkGpsOnOff() {
        checkLocationPermission();

        isGPSOK.setChecked(isGPSEnabled);
        isNetworkOK.setChecked(isNetworkEnabled);
        if ((!isGPSEnabled) && (!isNetworkEnabled)) {
            txtTitleMethod.setBackgroundColor(Color.RED);
            if (isGpsTurnAlarm) {
                new AlertDialog.Builder(this)
                        .setTitle("未開啟定位功能")
                        .setMessage("尚未開啟GPS定位功能\n\n請開啟手機定位功能才能運作\n")
                        .setIcon(R.drawable.ic_wadi_green)
                        .setPositiveButton("進入設定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                GPSSetting();
                            }
                        })
                        .setNegativeButton("暫不處理", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showMessage("若未開啟定位功能\n將無法取得定位資訊!!", Toast.LENGTH_LONG);
                            }
                        })
                        .show();
            }
            return;
        }
        txtTitleMethod.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));

    }

    private void checkLocationPermission() {
        isAllowAccessLocation = tool.hasFineLocationPermission();
        // Fine and background location are requested together before Android 11, and fine with
        // coarse location from Android 11 on. The provider flags are left untouched in this branch.
        if (!isAllowAccessLocation) {
            ActivityCompat.requestPermissions(this, LocationUpdater.locationPermissions(),
                    REQUEST_CHECK_PERMISSION_LOCATION);
        } else {
            isGPSEnabled = locationUpdater.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = locationUpdater.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
    }

    /**
     * Both storage permissions are requested together under one code.
     */
    private void checkStoragePermission() {
        isAllowAccessExternalStorge = tool.isAllowAccessExternalStorge();

        if (!isAllowAccessExternalStorge) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_CHECK_PERMISSION_STORAGE);
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only acts when the first result is a denial; an empty array (a cancelled request)
        // changes nothing. finish() does not stop the method, so the message and flag update still
        // run on the sixth denial.
        switch (requestCode) {
            case REQUEST_CHECK_PERMISSION_LOCATION: {
                if ((grantResults.length >= 1) && (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                    if (++failCount > 5) finish();
                    showMessage("程式需要定位權限才能運作");
                    // The flag ends up false if any permission in the result was denied.
                    isAllowAccessLocation = true;
                    for (int i = 0; i < grantResults.length; i++) {
                        if ((grantResults[i] == PackageManager.PERMISSION_DENIED))
                            isAllowAccessLocation = false;
                    }
                }
            }
            break;
            case REQUEST_CHECK_PERMISSION_STORAGE: {
                if ((grantResults.length >= 1) && (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                    showMessage("程式需要存取儲存裝置權限才能讀寫檔案");
                    // Same rule as the location branch: any denial leaves the flag false.
                    isAllowAccessExternalStorge = true;
                    for (int i = 0; i < grantResults.length; i++) {
                        if ((grantResults[i] == PackageManager.PERMISSION_DENIED))
                            isAllowAccessExternalStorge = false;
                    }
                }
            }
            break;
        }

    }

    @Override
    public void onLocationChanged(Location location) {
        doLocationChange(location);
    }

    public void doLocationChange(Location location) {
        String strDate;
        // The provider is uppercased because later lines take its first three letters for the log.
        curProvider = location.getProvider().toUpperCase();
        hereLat = location.getLatitude();
        hereLon = location.getLongitude();
        hereEle = location.getAltitude();
        hereAccuracy = location.getAccuracy();
        hereBearing = location.getBearing();
        float speed = location.getSpeed();
        // Converts metres per second to km/h, e.g. 2.5 m/s gives 9.
        speed = (speed * 3600) / 1000;      //公里每小時 = (speed*3600)/1000;

        hereTime = location.getTime();
        strDate = tool.longTime2DotString(hereTime);

        isLocationUpdated = true;

        //更新地磁(磁偏角)資訊
        compass.setDeclination(tool.getDeclination(hereLat, hereLon, hereEle));

        //當前位置的所有資訊(報戶專用)
        curLocInfoAll = String.format("緯度: %.6f\n經度: %.6f\n高度: %.1f公尺\n", hereLat, hereLon, hereEle);
        curLocInfoAll += String.format("誤差: %.1f公尺\n", hereAccuracy);
        curLocInfoAll += "定位: " + curProvider + "\n";
        curLocInfoAll += "時間: " + strDate;

        String strOut = String.format("緯度: %.6f\n經度: %.6f\n來源: %s", hereLat, hereLon, curProvider);
        lblLocation.setText(strOut);

        // With a limit of 20, an accuracy of 35 m turns the position and accuracy labels red and
        // 12 m restores them.
        if ((LocationAccuracyRange > 0) && (LocationAccuracyRange < hereAccuracy)) {
            lblLocation.setTextColor(Color.RED);
            txtTitleHere.setBackgroundColor(Color.RED);
            txtAccuracy.setTextColor(Color.RED);
            txtTitleAccuracy.setBackgroundColor(Color.RED);
        } else {
            lblLocation.setTextColor(Color.BLACK);
            txtTitleHere.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            txtAccuracy.setTextColor(Color.BLACK);
            txtTitleAccuracy.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        strOut = "目前位置(" + strDate + ")";
        txtTitleHere.setText(strOut);
        txtSpeed.setText(String.format("%.0f", speed));
        txtEle.setText(String.format("%.0f", hereEle));
        txtAccuracy.setText(String.format("%.0f", hereAccuracy));
        // Speed is truncated before comparing, so 10.9 km/h against a limit of 10 does not warn.
        if ((LocationSpeedRange > 0) && (LocationSpeedRange < (int) speed)) {
            txtSpeed.setTextColor(Color.RED);
            txtTitleSpeed.setBackgroundColor(Color.RED);
        } else {
            txtSpeed.setTextColor(Color.BLACK);
            txtTitleSpeed.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        // Distance to the end point is refreshed with every new position.
        showDistance();

        //add to history
        strOut = String.format("%s %s:[%.6f,%.6f],±%.0f米,H%.0f米,%.0fKM/h", strDate.substring(5), curProvider.substring(0, 3), hereLat, hereLon, hereAccuracy, hereEle, speed);
        addListHistory(strOut);

        // GPS bearing replaces the compass only on devices where initCompass failed, and unlike
        // the compass it is not throttled.
        if (!isCompassEnable) {
            int degree = Math.abs((int) hereBearing);
            strOut = String.format("方向: %d", degree);
            lblDegree.setText(strOut);
            curDirection.setImageBitmap(tool.rotateResource(R.drawable.ic_current_blue, degree, 1.0f));
        }
    }

    @Override  //當所選的服務無效時
    public void onProviderDisabled(String provider) {
        String strDate = tool.getSystemStringDate();
        // %S prints the date string in upper case.
        addListHistory(String.format("%s:停止使用服務 %S", provider.toUpperCase().substring(0, 3), strDate));
    }

    @Override  //當所選的服務有效時
    public void onProviderEnabled(String provider) {
        String strDate = tool.getSystemStringDate();
        addListHistory(String.format("%s:可以使用服務 %S", provider.toUpperCase().substring(0, 3), strDate));
    }

    @Override  //當所選服務的狀態改變時
    public void onStatusChanged(String provider, int status, Bundle extras) {
        String tmpProvider = provider.toUpperCase().substring(0, 3);
        String strDate = tool.getSystemStringDate();
        String strOut;
        // AVAILABLE is not logged; only loss and temporary unavailability are.
        switch (status) {
            case LocationProvider.AVAILABLE:
                break;
            case LocationProvider.OUT_OF_SERVICE:
                strOut = String.format("%s:失去服務 %S", tmpProvider, strDate);
                addListHistory(strOut);
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                strOut = String.format("%s:暫時無法取得服務 %S", tmpProvider, strDate);
                addListHistory(strOut);
                break;
        }

    }

    /**
     * On API 23 and later a missing fine-location permission either shows an explanation dialog or
     * requests permission with code 0, and in both cases returns before updates start.
     */
    private void enableAvailableProviders() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasFineLocationPermission = checkSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION);
            if (hasFineLocationPermission != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showDialogMessage("必需允許蛙弟使用定位權限",
                            "蛙弟如果沒有使用定位權限, 就無法使用!!\n\n 請允許蛙弟使用定位權限");
                    return;
                }
                requestPermissions(LocationUpdater.locationPermissions(), 0);
                return;
            }
        }
        locationUpdater.requestUpdate();

        // Looks up the same checkbox as the isNetworkOK field, which this local variable shadows.
        CheckBox isNetworkOK = (CheckBox) findViewById(R.id.isNetworkOK);
        isNetworkOK.setTextColor((ONLY_GPS.equals("YES")) ? getResources().getColor(R.color.black_overlay) : Color.BLACK);
    }

    /*---------------------------------------------
    | 參數設定相關
    ----------------------------------------------*/

    public void initLayoutByCookies() {
        // Shows the stored intervals with units, e.g. 5 becomes "5秒" and "5公尺".
        String strOut = String.format("%d秒", LocationChange_TIME).trim();
        txtIntervalSecond.setText(strOut);
        strOut = String.format("%d公尺", LocationChange_DIST).trim();
        txtIntervalDistance.setText(strOut);

        // Keeps the screen awake while this activity is visible when the always-on setting is
        // true.
        if (isAlwaysOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (isShowFixedInfo) fixedLayout.setVisibility(View.VISIBLE);
        else fixedLayout.setVisibility(View.GONE);

        if (isShowEndMarker) endLocationLayout.setVisibility(View.VISIBLE);
        else endLocationLayout.setVisibility(View.GONE);

    }

    /**
     * Empty messages are ignored. Trimming happens before adding and only above 30 entries, so the
     * log settles at 31 lines.
     */
    public void addListHistory(String msg) {
        if ((msg == null) || (msg.length() < 1)) return;
        if (listHistory.size() > maxListSize) listHistory.remove(0);
        listHistory.add(msg);
        txtAnyInfo.setText(getListHistory());
    }

    /**
     * Returns the log newest first, one entry per line, or an empty string when there is none.
     */
    public String getListHistory() {
        String tmp = "";
        if ((listHistory == null) || (listHistory.size() < 1)) return tmp;
        for (int i = listHistory.size() - 1; i >= 0; i--) {
            tmp += listHistory.get(i) + "\n";
        }
        return tmp;
    }

    /**
     * Opens the marker editor in insert mode with the current position and the current time as the
     * remark.
     */
    public void addCurrentLoation() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strOK = sdf.format(new Date());
        Intent intent = new Intent(this, EditLatLon.class);
        intent.putExtra("CALL_FROM", "DASHBOARD");
        intent.putExtra("ACTION", "INSERT");
        intent.putExtra("NAME", "");
        intent.putExtra("LAT", hereLat);
        intent.putExtra("LON", hereLon);
        intent.putExtra("ELE", hereEle);
        intent.putExtra("TYPE", "我的座標");
        intent.putExtra("REMARK", strOK);
        intent.putExtra("SYMBOL", "MARKER");

        startActivityForResult(intent, 210);
    }

    /**
     * A fix worse than 20 m asks before sharing, a fixed limit separate from
     * LocationAccuracyRange; with no fix yet it shows a dialog instead.
     */
    public void sendHere() {
        if (curLocInfoAll.length() > 0) {
            if (hereAccuracy > 20) {
                new AlertDialog.Builder(this)
                        .setTitle("定位誤差範圍太大")
                        .setMessage(String.format("目前定位誤差為 %.1f公尺\n建議等誤差低於 20公尺\n再傳送座標\n\n[傳送]:依然傳送此座標\n[取消]不傳送此座標", hereAccuracy))
                        .setIcon(R.drawable.ic_alert)
                        .setPositiveButton("傳送", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                actionSend(curLocInfoAll);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
                return;
            }
            actionSend(curLocInfoAll);
        } else {
            showDialogMessage("無法傳送!!", "無目前座標可分享!!");
        }
    }

    public void mapHere() {
        if (isLocationUpdated) {
            tool.openGoogleMap(hereLat, hereLon);
        } else {
            showDialogMessage("無法開啟", "無目前座標可定位!!");
        }
    }

    /**
     * Only the length of strContent is checked; the extras carry the current fix fields.
     */
    public void actionSend(String strContent) {
        if (strContent.length() > 0) {
            Intent intent = new Intent(this, IamHere.class);
            intent.putExtra("LAT", hereLat);
            intent.putExtra("LON", hereLon);
            intent.putExtra("ELE", hereEle);
            intent.putExtra("PROVIDER", curProvider);
            intent.putExtra("ACCURACY", hereAccuracy);
            intent.putExtra("TIME", hereTime);
            startActivityForResult(intent, 222);
        }
    }

    public void GPSSetting() {
        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public void openPermissionSetting() {
        final String SCHEME = "package";

        Intent appIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The app's own package URI opens its details page in system settings.
        Uri uri = Uri.parse(SCHEME + ":" + getPackageName());
        appIntent.setData(uri);
        startActivity(appIntent);
    }

    public void gpxSummary() {
        Intent intent = new Intent(this, GpxSummary.class);
        intent.putExtra("GPX_FROM", "DASHBOARD");
        startActivityForResult(intent, 242);
    }

    public void gotoGPSTrans() {
        Intent intent = new Intent(this, GpsTran.class);
        intent.putExtra("LAT", hereLat);
        intent.putExtra("LON", hereLon);
        startActivityForResult(intent, 220);
    }

    /**
     * commit writes synchronously. Coordinates are stored as float, which keeps about seven
     * significant digits, so a latitude in the twenties keeps roughly five decimals.
     */
    public void saveCookies() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor sharedPrefsEditor = sharedPref.edit();
        sharedPrefsEditor.putInt("INTEVAL_SECONDS", LocationChange_TIME);
        sharedPrefsEditor.putInt("INTEVAL_DISTANCE", LocationChange_DIST);
        sharedPrefsEditor.putBoolean("saveAlwaysOn", isAlwaysOn);
        // The end point is written in the same form that readCookies loads.
        sharedPrefsEditor.putString("END_NAME", endName);
        sharedPrefsEditor.putFloat("END_LAT", endLat.floatValue());
        sharedPrefsEditor.putFloat("END_LON", endLon.floatValue());
        sharedPrefsEditor.commit();
    }

    public void readCookies() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Missing keys fall back to the defaults given here, and the interval and direction times
        // are both capped at 60 seconds.
        START_MODE = sharedPref.getString("START_MODE", "MAP");
        LocationChange_TIME = sharedPref.getInt("INTEVAL_SECONDS", 5);
        if (LocationChange_TIME > 60) LocationChange_TIME = 60;
        LocationChange_DIST = sharedPref.getInt("INTEVAL_DISTANCE", 5);
        LocationAccuracyRange = sharedPref.getInt("LOCATION_ACCURACY_RANGE", 20);
        LocationSpeedRange = sharedPref.getInt("LOCATION_SPEED_RANGE", 0);
        isGpsTurnAlarm = sharedPref.getBoolean("GPS_TURN_ALARM", true);
        ONLY_GPS = sharedPref.getString("ONLY_GPS", "YES");

        isAlwaysOn = sharedPref.getBoolean("saveAlwaysOn", false);
        isShowFixedInfo = sharedPref.getBoolean("SHOW_FIXED_INFORMATION", true);
        isShowEndMarker = sharedPref.getBoolean("SHOW_CURRENT_END_MARKER", false);
        // The saved end point is loaded only while the end marker is enabled; otherwise the end
        // point is cleared from memory and from the views.
        if (isShowEndMarker) {
            endName = sharedPref.getString("END_NAME", "");
            endLat = Double.valueOf(sharedPref.getFloat("END_LAT", 0));
            endLon = Double.valueOf(sharedPref.getFloat("END_LON", 0));
            showEndLocation();
        } else {
            clearEndLocation();
        }

        DirectionChange_TIME = sharedPref.getInt("MAP_DIRECTION_CHANGE_TIMES", 5);
        if (DirectionChange_TIME > 60) DirectionChange_TIME = 60;
        DirectionChange_DEGRESS = sharedPref.getInt("MAP_DIRECTION_CHANGE_DEGRESS", 5);

        mapSource = sharedPref.getString("MAP_SOURCE", "OFF_LINE");
        counterSwapMap = sharedPref.getInt("COUNTER_SWAP_MAP", 0);
        MY_NAME = sharedPref.getString("I_AM_HERE_MY_NAME", "");
    }

    String mapFilePath;

    /**
     * Also stores the resolved path in mapFilePath, which mapFileNotExist displays.
     */
    public boolean checkMapFileExist() {
        boolean result = false;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        mapFilePath = sharedPref.getString("MAP_PATH", defMapFile);
        File mapFile = new File(mapFilePath);
        if (mapFile.exists()) result = true;
        return result;
    }

    /**
     * Creates the wadi folder on external storage when the medium is mounted, and shows a message
     * when it is not.
     */
    public void initWadi() {
        String strResultFile = "";

        //建立檔案相關物件
        try {
            File sdCardRoot = Environment.getExternalStorageDirectory();
            String WADI_PATH = sdCardRoot.getCanonicalPath() + File.separator + "wadi" + File.separator;
            strResultFile = WADI_PATH + "wadi.txt";
        } catch (Exception e) {
            e.printStackTrace();
            showMessage("檔案讀取失敗", Toast.LENGTH_LONG);
        }

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(strResultFile);
            file.getParentFile().getPath();
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
        } else {
            String msg = "SDCard不存在";
            showMessage(msg, Toast.LENGTH_LONG);
        }


    }


    /*---------------------------------------------
    | Interface相關
    ----------------------------------------------*/
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // After settings (890) or the map (130) return, settings are reloaded; a start mode other
        // than DASHBOARD or MENU closes this screen with MODE=CHANGED.
        if ((reqCode == 890) || (reqCode == 130)) {
            readCookies();
            if ((!START_MODE.equals("DASHBOARD")) && (!START_MODE.equals("MENU"))) {
                endActivity();
            }
            initLayoutByCookies();
            // Updates are started again only when permission is held and GPS was on at the last
            // check.
            if ((isAllowAccessLocation) && (isGPSEnabled)) {
                enableAvailableProviders();
            }
        }

        // A picked marker must have a name and non-zero coordinates below 90 and 180; a valid one
        // is saved and shown, and any other only raises a message.
        if ((resultCode == RESULT_OK) && (reqCode == 110)) {
            endLocDesc = "";
            endLocTitle = "終點";
            endName = data.getStringExtra("SELECT_NAME");
            endLat = data.getDoubleExtra("SELECT_LAT", 0);
            endLon = data.getDoubleExtra("SELECT_LON", 0);
            if ((endName.length() == 0) || (endLat == 0) || (endLat >= 90) || (endLon == 0) || (endLon >= 180)) {
                showMessage("回傳資料有誤");
            } else {
                saveCookies();
                showEndLocation();
            }
        }
    }

    private void clearEndLocation() {
        // Zeroed coordinates mark "no end point", which showDistance skips.
        endLat = endLon = 0d;
        endName = "";
        endLocDesc = "";
        txtTiltelEnd.setText(TITLE_END_LOCATION);
        txtEndDesc.setText("");
        txtDistance.setText("");
    }

    private void showEndLocation() {
        // A non-empty result from checkLatLon is shown as an error and the labels keep their old
        // text.
        String tmp = tool.checkLatLon(endLat, endLon);
        if (tmp.length() > 0) {
            showMessage("終點位置座標有錯誤!!\n" + tmp);
            return;
        }
        if (endName == null) {
            endLocTitle = "終點";
        } else {
            endLocTitle = "終點: " + endName;
        }

        endLocDesc = String.format("緯度: %.6f\n經度: %.6f", endLat, endLon);
        txtTiltelEnd.setText(endLocTitle);
        txtEndDesc.setText(endLocDesc);
        showDistance();
    }

    private void showDistance() {
        // Skips out-of-range coordinates and an unset 0,0 end point, then divides the calculated
        // distance by 1000 and prints two decimals, e.g. 12345 becomes 12.35.
        if ((Math.abs(endLat) > 90) || (Math.abs(endLon) > 180)) return;
        if ((endLat == 0) && (endLon == 0)) return;
        if ((Math.abs(hereLat) > 90) || (Math.abs(hereLon) > 180)) return;
        double distance = tool.calDistance(hereLat, hereLon, endLat, endLon);
        String msg = String.format("%.2f", distance / 1000.0);
        txtDistance.setText(msg);
    }

    /*---------------------------------------------
    | 系統訊息相關
    ----------------------------------------------*/
    public void showDialogMessage(String title, String msg) {
        // A message dialog whose single button only closes it.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setIcon(R.drawable.ic_wadi_green)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    public void showMessage(String message, int type) {
        Toast.makeText(this, message, type).show();
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }


}
