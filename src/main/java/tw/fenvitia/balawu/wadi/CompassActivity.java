/*
 * Runs a compass screen. CompassListener callbacks rotate the ViewCompass and update the heading,
 * magnetic-field and accuracy texts. LocationUpdater fixes go to doLocationChange, which computes
 * a declination and passes it to both the view and the listener. Display settings live in fields:
 * readCookies loads them in onCreate, dialogs and menu items change them, and most changes go
 * through showSetting, which redraws the view and writes them back to the default
 * SharedPreferences. Location permission status is kept in allowAccessLocation and gates
 * startGPSservice, which runs on each onResume; location updates start in onResume and stop in
 * onStop.
 */
package tw.fenvitia.balawu.wadi;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.text.SimpleDateFormat;
import java.util.Date;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.CompassListener;
import tw.fenvitia.balawu.toolbox.LocationUpdater;

public class CompassActivity extends AppCompatActivity {
    /**
     * Dial whose rotation follows the heading and whose look comes from the style fields below.
     */
    private ViewCompass viewCompass;

    boolean isGPSEnabled;
    boolean isNetworkEnabled;
    float screenDensity;

    /**
     * Request code that checkLocationPermission passes to requestPermissions;
     * onRequestPermissionsResult acts only on this code.
     */
    static final int REQUEST_CHECK_PERMISSION_LOCATION = 900;
    // 是否要求取得使用者允許程式使用定位的工具
    LocationUpdater locationUpdater;
    /**
     * Starts at -1, the same value as PackageManager.PERMISSION_DENIED, so startGPSservice refuses
     * until a check stores PERMISSION_GRANTED.
     */
    int allowAccessLocation = -1;

    /**
     * Holds one of "STANDARD", "SIMPLE" or "NO_INDICATER", the keys that showSetting and
     * chooseIndicator match on; it is persisted as INDICATER_STYLE.
     */
    private String curStyle = "STANDARD";
    /**
     * Tick spacing in degrees; chooseScale only sets it to 1, 5, 15, 45, 90 or 360.
     */
    private int curDegree = 1;
    private boolean isShowCircle = true;
    /**
     * Compared by value in showSetting, where only red, blue and yellow get a label.
     */
    private int northLineColor = Color.RED;
    /**
     * Menu toggle; when false only heading callbacks are ignored, while the magnetic and accuracy
     * texts keep updating.
     */
    private boolean isSensorEnable = true;
    private boolean isShowIndicater = true;


    private ImageView imgIndicater;
    private TextView txtAngla, txtAngla2, txtMagnetic, txtDeclination, txtIndicator, txtScale, txtColor;
    private TextView txtCircle, txtHere, txtAccuracy;

    CompassListener compassListener;
    /**
     * Result of initCompass; false makes every heading callback return early.
     */
    boolean isCompassEnable = true;

    int screenWidth;
    int screenHeight;
    /**
     * Side length in pixels of the saved indicator bitmap, replaced by CIRCLE_BITMAP_PIXEL from
     * preferences in readCookies.
     */
    int circleBitmapPixel = 168;

    /**
     * Border width, margin and colour for the saved bitmap; this class only reads them from
     * preferences and never saves them.
     */
    int circleBitmapLineWidth = 0;
    int circleBitmapLineMargin = 0;
    int circleBitmapLineColor = Color.RED;
    /**
     * Created during field initialization, before onCreate runs, and bound to this activity.
     */
    BalaTool tool = new BalaTool(this);

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Sets the content layout through the helper, so it must run before any findViewById call
        // below.
        tool.setNormalMode(R.layout.activity_compass, R.id.toolbarCompass,false);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //將全螢幕設為禁止 screen rotation狀態
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        // The later call wins, so the screen stays locked to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        viewCompass = (ViewCompass) findViewById(R.id.compass);

        txtAngla = (TextView) findViewById(R.id.txtCurAngle);
        txtAngla2 = (TextView) findViewById(R.id.txtAngla2);
        txtMagnetic = (TextView) findViewById(R.id.txtMagnetic);
        txtDeclination = (TextView) findViewById(R.id.txtDeclination);
        imgIndicater = (ImageView) findViewById(R.id.imgIndicater);
        txtIndicator = (TextView) findViewById(R.id.txtIndicator);
        txtScale = (TextView) findViewById(R.id.txtScale);
        txtColor = (TextView) findViewById(R.id.txtColor);
        txtCircle = (TextView) findViewById(R.id.txtCircle);

        txtHere = (TextView) findViewById(R.id.txtHere);
        txtAccuracy = (TextView) findViewById(R.id.txtAccuracy);

        // Settings must be loaded before showBlueIndicater and showSetting read the fields;
        // showSetting also saves them straight back.
        readCookies();// 繼取設定值
        showBlueIndicater(); // 顯示指北線
        showSetting(); // 顯示設定值

        //要求是否可以存取GPS資訊
        checkLocationPermission(); // 要求定位
        // 要求調用定位的裝置
        locationUpdater = new LocationUpdater(this);
        // Null fixes are dropped here, so doLocationChange only receives real locations from this
        // path.
        locationUpdater.setmListener(new LocationUpdater.OnLocationChangedListener() {
            @Override
            public void locationChanged(Location loc) {
                if (loc == null) {
                    return;
                }
                doLocationChange(loc);
            }

            @Override
            public void statusChanged(String newStatus) {

            }
        });

        enableAvailableProviders();

        //screen size
        getScreenSize();

        compassListener = new CompassListener(this);
        // If initialization fails, the listener's status text is shown in a dialog and the heading
        // callback stays inert.
        isCompassEnable = compassListener.initCompass();  //初始化sensor設定
        if (!isCompassEnable) {
            showDialogMessage("指南針狀態", compassListener.status);
        }

        // 第一次改變螢幕指北線的狀態
        viewCompass.changeStyle(curStyle, curDegree, isShowCircle, northLineColor);
        // screenDensity comes from getScreenSize above, so that call has to come before this one.
        viewCompass.setDensity(screenDensity);
        compassListener.setSensorChangeListener(new CompassListener.SensorChangeListener() {
            @Override
            public void onAnglaChanged(int baseAngle) {
                // Either the menu switch or a failed compass init turns off dial rotation.
                if (!isSensorEnable || !isCompassEnable) { // 感應器關閉狀態
                    return;
                }


                /////以下是指北針元件的旋轉
                txtAngla.setText(String.format("%d"+"\u00BA", Math.abs(baseAngle)));

                // The first text shows the absolute heading, so baseAngle -30 displays "30º"; the
                // second shows getAngla2() rounded to a whole degree.
                txtAngla2.setText(String.format("%.0f"+"\u00BA",compassListener.getAngla2()));

                // Rotating the view by the negated heading counters the device turn: a heading of
                // 30 turns the dial to -30 degrees.
                viewCompass.setRotation(0 - baseAngle);
            }

            public void onMagneticChanged(double magnetic) {
                // Rounded to whole microtesla, so 45.7 shows "46μT". Colour bands are below 30
                // blue, above 60 red, and 30 to 60 inclusive black.
                txtMagnetic.setText(String.format("%.0f\u03BCT", magnetic));

                // 地磁讀值30-60顏色為黑色
                // 正常為黑色
                if (magnetic < 30) { // 建議藍色
                    txtMagnetic.setTextColor(Color.BLUE);
                } else if (magnetic > 60) // 警告紅色
                {
                    txtMagnetic.setTextColor(Color.RED);
                } else // 正常黑色
                {
                    txtMagnetic.setTextColor(Color.BLACK);
                }


            }
        }); // 感應器所的資料變更的處理事件


        compassListener.setOnAccuracyChanged(new CompassListener.OnAccuracyChanged() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                // Only the magnetometer's accuracy is shown; accuracy changes from other sensors
                // are ignored.
                if (sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD) {
                    return;
                }


                // widget都可以在event更新
                String strAcc;
                // Unreliable and low both show red; any code outside the four known levels falls
                // to the default "未知" label.
                switch (accuracy) {
                    case SensorManager.SENSOR_STATUS_UNRELIABLE:
                        txtAccuracy.setTextColor(Color.RED);
                        strAcc = "不可靠";
                        break;
                    case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                        txtAccuracy.setTextColor(Color.RED);
                        strAcc = "低";
                        break;
                    case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                        txtAccuracy.setTextColor(Color.MAGENTA);
                        strAcc = "中";
                        break;
                    case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                        txtAccuracy.setTextColor(Color.BLACK);
                        strAcc = "高";
                        break;
                    default:
                        txtAccuracy.setTextColor(Color.RED);
                        strAcc = "未知";
                        break;
                }
                txtAccuracy.setText(strAcc);
            }
        });

        // Gives the indicator image the compass view's layout params, so it is sized like the
        // compass.
        ViewGroup.LayoutParams params = viewCompass.getLayoutParams();
        imgIndicater.setLayoutParams(params);


    }


    protected void onStart() {
        super.onStart();
        // When fine location is already granted nothing more happens; otherwise the permission
        // request is made again.
        if (!tool.hasFineLocationPermission())
            return;
        checkLocationPermission();
    }

    protected void onResume() {
        super.onResume();
        viewCompass.onResume();
        // The updater's requestUpdate here pairs with removeUpdate in onStop, so updates run only
        // while the activity is visible.
        startGPSservice();
        locationUpdater.requestUpdate();
    }

    protected void onPause() {
        viewCompass.onPause();
        super.onPause();

    }

    public void onStop() {
        locationUpdater.removeUpdate();
        super.onStop();

    }

    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_compass, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After any branch, including unknown ids, showSetting and saveCookies both run, so
        // settings are redrawn and saved on every menu selection.
        switch (item.getItemId()) {
            case R.id.blueIndicaterOnOff:
                isShowIndicater = !isShowIndicater;
                showBlueIndicater();
                break;
            case R.id.saveIndicator:
                saveIndicator(); // 指北針另存
                break;
            case R.id.sensorOnOff:
                // sensorOff and sensorOn also swap the item's icon, so the icon tracks
                // isSensorEnable.
                if (isSensorEnable)
                    sensorOff(item);
                else
                    sensorOn(item);
                break;
            case R.id.sensorStatus:
                showSensorStatus();
                break;
            default:
                break;
        }
        showSetting();
        saveCookies();
        return super.onOptionsItemSelected(item);
    }


    //region Fucntion
    public void getScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        // Reads the pixel size and density of the default display into the screen fields.
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        screenDensity = dm.density;

    }

    public void showSensorStatus() {
        String status[];
        status = compassListener.getSensorStatus();
        // A null or empty status array produces a toast instead of a dialog.
        if (status == null || status.length < 1) {
            showMessage("缺少指南針相關感應器!!");

            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Sensor statuses are listed as items; tapping one does nothing beyond the default dialog
        // behaviour.
        builder.setTitle("感應器狀態").setItems(status, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("知道了",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.show();
    }

    public void saveIndicator() {  // 另存指北針圖檔
        // Draws a fresh, off-screen ViewCompass that gets only the current style, not the rotation
        // or declination set on the on-screen dial.
        ViewCompass temp = new ViewCompass(CompassActivity.this);
        temp.changeStyle(curStyle, curDegree, isShowCircle, northLineColor);

        // Renders the view into a square of circleBitmapPixel on each side; a null result stops
        // with a toast.
        Bitmap bitmap = tool.loadBitmapFromView(temp, circleBitmapPixel, circleBitmapPixel);

        if (bitmap == null) {
            tool.showMessage("無照片可存檔");
            return;
        }

        // Size and border settings come from the values readCookies loaded from preferences.
        tool.saveBitmap2WadiIndicator(bitmap, circleBitmapPixel
                , 255, circleBitmapLineWidth, circleBitmapLineMargin
                , circleBitmapLineColor, 0, 0, Color.RED);

    }

    public void showSetting() {
        // 顯示最新的指北針設定
        switch (curStyle) {
            case "STANDARD":
                txtIndicator.setText("指針\n格式１");
                break;
            case "SIMPLE":
                txtIndicator.setText("指針\n格式２");
                break;
            case "NO_INDICATER":
                txtIndicator.setText("指針\n格式３");
            default:
                break;
        }

        txtScale.setText(String.format("刻度\n%d度", curDegree));
        txtCircle.setText("圓圈\n" + (isShowCircle ? "顯示" : "隱藏"));
        // A colour other than the three listed leaves the previous label in place.
        if (northLineColor == Color.RED) txtColor.setText("指北線\n紅色");
        else if (northLineColor == Color.BLUE) txtColor.setText("指北線\n藍色");
        else if (northLineColor == Color.YELLOW) txtColor.setText("指北線\n黃色");

        //更新 compass
        viewCompass.changeStyle(curStyle, curDegree, isShowCircle, northLineColor);

        // save cookies
        saveCookies();


    }

    /**
     * Dispatches taps by view id: the circle toggles at once, while the other three open a choice
     * dialog.
     */
    public void whichClicked(View view) {
        // Unknown ids fall to default and change nothing.
        switch (view.getId()) {
            case R.id.txtCircle:
                isShowCircle = !isShowCircle;
                showSetting();
                break;
            case R.id.txtIndicator:
                chooseIndicator();
                break;
            case R.id.txtScale:
                chooseScale();
                break;
            case R.id.txtColor:
                chooseColor();
                break;
            default:
                break;
        }
    }

    public void chooseIndicator() {
        //選項: 標準型, 簡約型, 無指針
        int len = 3;
        // Labels and lstSettingValue must stay in the same order, because the tapped index selects
        // the value.
        String[] lstItem = new String[len];
        lstItem[0] = "指針格式１";
        lstItem[1] = "指針格式２";
        lstItem[2] = "指針格式３";
        final String[] lstSettingValue = {"STANDARD", "SIMPLE", "NO_INDICATER"};
        for (int i = 0; i < len; i++) {
            // Prefixes the current choice with "●" and the others with "○"; with curStyle "SIMPLE"
            // only the second item gets "●".
            lstItem[i] = (curStyle.equals(lstSettingValue[i]) ? "● " : "○ ") + lstItem[i];
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("指針格式")
                .setItems(lstItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Bounds check so that an index past the value array cannot be used.
                        if (which < lstSettingValue.length) {
                            curStyle = lstSettingValue[which];
                            showSetting();
                        }
                    }
                }).show();
    }

    public void chooseScale() {
        //選項 : 1,5,15,45,90,360
        int len = 6;
        String[] lstItem = new String[len];
        lstItem[0] = "刻度1度";
        lstItem[1] = "刻度5度";
        lstItem[2] = "刻度15度";
        lstItem[3] = "刻度45度";
        lstItem[4] = "刻度90度";
        lstItem[5] = "刻度360度";
        // Tapping index 2 ("刻度15度") sets curDegree to 15, which showSetting then displays as
        // "刻度\n15度".
        final int[] lstSettingValue = {1, 5, 15, 45, 90, 360};
        for (int i = 0; i < len; i++) {
            // The current scale is marked by exact match, so a stored value outside this list
            // leaves every item unmarked.
            lstItem[i] = (curDegree == lstSettingValue[i] ? "● " : "○ ") + lstItem[i];
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("指針刻度")
                .setItems(lstItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which < lstSettingValue.length) {
                            curDegree = lstSettingValue[which];
                            showSetting();
                        }
                    }
                }).show();
    }

    public void chooseColor() {
        //紅色 / 黃色 / 藍色
        int len = 3;
        String[] lstItem = new String[len];
        lstItem[0] = "紅色指北線";
        lstItem[1] = "黃色指北線";
        lstItem[2] = "藍色指北線";
        // This order differs from the checks in showSetting, but matching there is by colour
        // value, so the labels still agree.
        final int[] lstSettingValue = {Color.RED, Color.YELLOW, Color.BLUE};
        for (int i = 0; i < len; i++) {
            lstItem[i] = (northLineColor == lstSettingValue[i] ? "● " : "○ ") + lstItem[i];
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("指北針顏色")
                .setItems(lstItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which < lstSettingValue.length) {
                            northLineColor = lstSettingValue[which];
                            showSetting();
                        }
                    }
                }).show();
    }


    ///endregion
    public void showBlueIndicater() {
        // INVISIBLE hides the image but keeps its layout space.
        if (isShowIndicater) {
            imgIndicater.setVisibility(View.VISIBLE);
        } else {
            imgIndicater.setVisibility(View.INVISIBLE);
        }
    }

    public void sensorOn(MenuItem item) {
        // Guard makes repeated calls harmless; the message and icon change only on a real state
        // change.
        if (isSensorEnable) return;

        showMessage("啟動指南針運作...");
        isSensorEnable = true;
        item.setIcon(R.drawable.ic_record_stop);
    }

    public void sensorOff(MenuItem item) {
        // Same guard as sensorOn; the icon shown while off is the switch-on icon.
        if (!isSensorEnable) return;

        showMessage("停止指南針運作.!!");
        isSensorEnable = false;
        item.setIcon(R.drawable.ic_switch_on);
    }


    public void showDialogMessage(String title, String msg) {

        new AlertDialog.Builder(CompassActivity.this).setTitle(title)
                .setMessage(msg).setIcon(R.drawable.ic_wadi_green)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {

                    }
                }).show();
    }

    public void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    // region cookeis
    public void saveCookies() { // 保存最新的cookie 設定
        // Writes the five display settings; commit writes synchronously on the calling thread.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        editor.putString("INDICATER_STYLE", this.curStyle);
        editor.putInt("DEGREE_STYLE", this.curDegree);
        editor.putInt("NORTH_LINE_COLOR", this.northLineColor);
        editor.putBoolean("SHOW_CIRCLE", this.isShowCircle);
        editor.putBoolean("SHOW_BLUE_INDICATER", this.isShowIndicater);

        editor.commit();


    }

    public void readCookies() {  // 讀取設定值
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults match the field initial values, so a first run looks the same as one with
        // nothing saved.
        this.curStyle = prefs.getString("INDICATER_STYLE", "STANDARD");
        this.curDegree = prefs.getInt("DEGREE_STYLE", 1);
        this.northLineColor = prefs.getInt("NORTH_LINE_COLOR", Color.RED);
        this.isShowCircle = prefs.getBoolean("SHOW_CIRCLE", true);
        this.isShowIndicater = prefs.getBoolean("SHOW_BLUE_INDICATER", true);

        // These bitmap keys are read here but not written by saveCookies.
        circleBitmapPixel = prefs.getInt("CIRCLE_BITMAP_PIXEL",168);
        circleBitmapLineWidth = prefs.getInt("CIRCLE_BITMAP_LINE_WIDTH", 0);
        circleBitmapLineMargin = prefs.getInt("CIRCLE_BITMAP_LINE_MARGIN", 0);
        circleBitmapLineColor = prefs.getInt("CIRCLE_BITMAP_LINE_COLOR", Color.RED);

    }
    //endregion

    /////////////////////////// GPS定位 /////////////////////////////////////////////
    public void startGPSservice() {
        // Stops with a toast unless the stored status is PERMISSION_GRANTED; a grant has to be
        // recorded earlier, in onCreate or the permission callback.
        if (allowAccessLocation != PackageManager.PERMISSION_GRANTED) {
            tool.showMessage("未允許定位權限,無法取得定位資料");
            return;
        }
        checkLocationPermission(); // 要求定位

        // Re-reads the status after the request so the field reflects the current grant.
        allowAccessLocation = tool.getPermissionStatus(Manifest.permission.ACCESS_FINE_LOCATION); // 先取得允定
        enableAvailableProviders(); // 確保開啟定位裝置

    }


    public void doLocationChange(Location loc) {
        if (loc == null) {
            return;
        }

        String provider = loc.getProvider();
        if (provider != null) {
            // Upper-cases the provider name; the %S in the format below upper-cases it as well.
            provider = provider.toUpperCase();
        }
        double latitude = loc.getLatitude();
        double longitude = loc.getLongitude();
        double altitude = loc.getAltitude();
        double accuracy = loc.getAccuracy();

        loc.getBearing();
        loc.getSpeed();
        long bjtime = loc.getTime();

        Date gdate = new Date(bjtime);
        SimpleDateFormat tempSdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        // The pattern gives a 19-character string, so substring(11, 19) keeps only "HH:mm:ss".
        String strFullDate = tempSdf.format(gdate);

        // For provider "gps" at 23.5, 120.9 with accuracy 12.4 m this shows "
        // GPS:23.50000,120.90000 ±12米" followed by the time of day.
        txtHere.setText(String.format(" %S:%.5f,%.5f ±%.0f米 %s",
                provider, latitude, longitude, accuracy,
                strFullDate.substring(11, 19)));

        // 更新地磁角
        float declination = tool.getDeclination(latitude, longitude
                , altitude);
        // The same declination goes to both the dial and the listener, and is shown to one decimal
        // place, e.g. "-4.3º".
        viewCompass.setDeclination(declination);
        compassListener.setDeclination(declination);
        txtDeclination.setText(String.format("%.1f\u00BA", declination));

    }

    private void checkLocationPermission() {//先開啟定位
        // 如果沒有開啟則, 開啟第一次的允定
        allowAccessLocation = tool.getPermissionStatus(Manifest.permission.ACCESS_FINE_LOCATION);
        if (allowAccessLocation != PackageManager.PERMISSION_GRANTED) {
            String[] permission = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION};

            ActivityCompat.requestPermissions(this, permission, REQUEST_CHECK_PERMISSION_LOCATION);
        }
        allowAccessLocation = tool.getPermissionStatus(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void enableAvailableProviders() {
        //判定允定
        // only for Marshmallow and newer versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // On API 23 and later without fine location, this shows an explanation dialog if the
            // system asks for a rationale. Otherwise it requests both permissions with request
            // code 0, which onRequestPermissionsResult does not handle.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                tool.showDialogMessage("必需允許蛙弟使用定位權限", "蛙弟如果沒有使用定位權限, 就無法使用!!\n\n 請允許蛙弟使用定位權限");
                return;
            }
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 0);

        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions
            , int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request made by checkLocationPermission is handled; an empty result array means
        // the request was cancelled.
        if (requestCode == REQUEST_CHECK_PERMISSION_LOCATION) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length < 1) {
                return;
            }
            // Index 0 is fine location, because it comes first in the array
            // checkLocationPermission requests.
            allowAccessLocation = grantResults[0];
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showMessage("程式需要定位權限才能運作");
                allowAccessLocation = PackageManager.PERMISSION_GRANTED;

                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        allowAccessLocation = PackageManager.PERMISSION_DENIED;
                    }
                }


            }
        }
    }

}
