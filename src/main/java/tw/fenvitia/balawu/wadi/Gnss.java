/*
 * Shows the device's current location fix and a live breakdown of visible satellites by signal
 * strength and constellation. A LocationUpdater delivers callbacks that are forwarded to
 * doLocationChange, which updates the position line, and to doSatelliteStatusChanged, which
 * updates the counts and the detail text. Lifecycle calls drive the updater: onResume requests
 * updates and re-enables satellite tracking once the menu exists, and onStop removes updates. The
 * display name and the accuracy threshold come from default SharedPreferences through readCookies.
 * A usage-log entry is uploaded when the screen is created.
 */
package tw.fenvitia.balawu.wadi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.location.GnssStatusCompat;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.LocationUpdater;

public class Gnss extends AppCompatActivity {
    TextView txtHere, txtAll, txtStrong, txtMiddle, txtWeak, txtGPS, txtChina, txtEurope, txtRussia, lblDetail, txtDetail;
    TextView  lblStrong, lblMiddle, lblWeak;
    /**
     * Mirrors whether FLAG_KEEP_SCREEN_ON is set. It is flipped before being used.
     */
    boolean isAlwaysOn = false;
    /**
     * Flipped by switchSatelliteListener before being read, so it holds the state after the latest
     * toggle.
     */
    boolean isSatelliteListener = true;
    String MY_NAME = "";
    LocationUpdater locationUpdater;
    /**
     * Accuracy limit in metres. A fix with worse accuracy turns the position line red, and 0 or
     * less turns the check off.
     */
    int LocationAccuracyRange = 20;

    String provider, curDateTime;
    Double hereLat, hereLon, hereEle;
    long hereTime;
    float hereAccuracy, hereBearing;
    Menu curMenu;

    /**
     * Indexed by GnssStatusCompat constellation type value (0 unknown, 1 GPS, 2 SBAS, 3 GLONASS, 4
     * QZSS, 5 BeiDou, 6 Galileo, 7 IRNSS).
     */
    String[] lstCountry = {"未知", "GPS", "SBAS", "俄國", "日本", "北斗", "歐洲","印度"};

    BalaTool tool = new BalaTool(this);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tool.setTranslucentMode(R.layout.activity_gnss,  R.id.toolbarGnss, false);

        txtHere = (TextView) findViewById(R.id.txtHere);
        txtAll = (TextView) findViewById(R.id.txtAll);
        txtStrong = (TextView) findViewById(R.id.txtStrong);
        txtMiddle = (TextView) findViewById(R.id.txtMiddle);
        txtWeak = (TextView) findViewById(R.id.txtWeak);
        txtGPS = (TextView) findViewById(R.id.txtGPS);
        txtChina = (TextView) findViewById(R.id.txtChina);
        txtEurope = (TextView) findViewById(R.id.txtEurope);
        txtRussia = (TextView) findViewById(R.id.txtRussia);
        lblDetail = (TextView) findViewById(R.id.lblDetail);
        txtDetail = (TextView) findViewById(R.id.txtDetail);
        lblStrong = (TextView) findViewById(R.id.lblStrong);
        lblMiddle = (TextView) findViewById(R.id.lblMiddle);
        lblWeak = (TextView) findViewById(R.id.lblWeak);
        // Runs before the listener is set up, so the accuracy threshold is in place before the
        // first fix arrives.
        readCookies();

        // Here locationUpdater is still null, so the check cannot remove updates. finish() does
        // not return, and the rest of onCreate still runs.
        checkLocationPermission();
        locationUpdater = new LocationUpdater(this, true);
        locationUpdater.setmListener(new LocationUpdater.OnLocationChangedListener() {
            @Override
            public void statusChanged(String s) {
                //下傳給 Activity
            }

            @Override
            public void locationChanged(Location current) {
                // A null fix is dropped here, before it reaches doLocationChange.
                if (current == null) {
                    return;
                }

                //下傳給 Activity
                doLocationChange(current);
            }

            @Override
            public void satelliteStatusChanged(GnssStatusCompat status) {
                //下傳給 Activity
                doSatelliteStatusChanged(status);
            }
        });


        // 紀錄 log
        curDateTime = tool.getCurrentFullDateTime();
        // The usage entry is logged with zero coordinates because no fix exists yet.
        tool.upload2UseLog(MY_NAME, "衛星", 0.0, 0.0, 0.0, curDateTime);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        checkLocationPermission();
        locationUpdater.requestUpdate();


        // curMenu is set only in onCreateOptionsMenu. The flag is forced to false so that the
        // toggle below flips it to true and registers the satellite listener again.
        if (curMenu != null) {
            isSatelliteListener = false;
            switchSatelliteListener(curMenu.findItem(R.id.satelliteListener));
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public void onStop() {
        // Updates stop only in onStop, so the screen keeps receiving fixes while it is paused but
        // still visible.
        locationUpdater.removeUpdate();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    private void checkLocationPermission() {
        if (!tool.hasFineLocationPermission()) {
            tool.showMessage("未取得定位權限, 無法使用!!");
            // Guards against the call from onCreate, which runs before the updater exists.
            if (locationUpdater != null) {
                locationUpdater.removeUpdate();
            }
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_gnss, menu);
        // Kept so that onResume can find the satellite menu item later.
        curMenu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.btnAlwaysOnOFF:
                switchScreenAlwaysOnOff(item);
                break;
            case R.id.satelliteListener:
                switchSatelliteListener(item);
                break;
            case R.id.setupGps:
                Intent intent = new Intent (Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    public void doLocationChange(Location current) {
        if (current == null) {
            return;
        }

        // Stores the latest fix in fields. The display uses only provider, latitude, longitude,
        // accuracy and time.
        provider = current.getProvider().toUpperCase();
        hereLat = current.getLatitude();
        hereLon = current.getLongitude();
        hereEle = current.getAltitude();
        hereAccuracy = current.getAccuracy();
        hereBearing = current.getBearing();
        hereTime = current.getTime();
        float speed = current.getSpeed(); //unit:m/s   地面速度

        String locationTime =  tool.longTime2DotString(hereTime);
        // substring(11, 19) needs the formatted time to be at least 19 characters long. %S
        // upper-cases the provider again.
        txtHere.setText(String.format(" %S:%.5f,%.5f ±%.0f米 %s", provider, hereLat, hereLon, hereAccuracy, locationTime.substring(11, 19)));

        // With the default range of 20, an accuracy of 35 m turns the background red and 12 m
        // keeps the theme colour.
        if ((LocationAccuracyRange > 0) && (hereAccuracy > LocationAccuracyRange)) {
            txtHere.setBackgroundColor(Color.RED);
        } else {
            txtHere.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        }

    }

    // 5. 衛星狀態
    public void doSatelliteStatusChanged(GnssStatusCompat   status) {

        // Tier counts include only satellites with a positive C/N0. The constellation counts and
        // svs include every satellite reported.
        int countStrong = 0, countMiddle = 0, countWeak = 0,
                CountGPS = 0, CountChina = 0, CountEurope = 0, CountRussia = 0;

        int svs = status.getSatelliteCount();

        String strStrong = "", strMiddle = "", strWeak = "";
        for (int i = 0; i < svs; i++) {
            int svid = status.getSvid(i);
            int type = status.getConstellationType(i);
            float db = status.getCn0DbHz(i);
            float azimuth = status.getAzimuthDegrees(i);
            float elevation = status.getElevationDegrees(i);
            boolean hasAlmanacData = status.hasAlmanacData(i);
            boolean hasEphemris = status.hasEphemerisData(i);
            boolean inFix = status.usedInFix(i);

            String mhz = "無頻率";
            if (status.hasCarrierFrequencyHz(i)) {
                float f = status.getCarrierFrequencyHz(i);
                // Converts Hz to MHz. For example, 1575420000 Hz becomes "1575.42MHz".
                mhz = String.format("%.2fMHz", f / 1000000);
            }

            if (db > 0) { //有值
                // Types past the end of lstCountry fall back to the unknown label.
                String str = String.format("%s(%d): %.1fdBHz, E:%.0f°, A:%.0f°, %s\n", (type < lstCountry.length) ? lstCountry[type] : "未知",
                        svid, db, elevation, azimuth, mhz);
                // Tiers: 30 dB-Hz or more is strong, 20 up to 30 is middle, and above 0 but under
                // 20 is weak. A reading of 25.3 counts as middle.
                if (db >= 30) {
                    countStrong ++;
                    strStrong += str;
                } else if (db >= 20) {
                    countMiddle ++;
                    strMiddle += str;
                } else {
                    countWeak ++;
                    strWeak += str;
                }
            }

            // Only four constellations get their own counters. SBAS, QZSS, IRNSS and unknown types
            // are counted only in the total.
            switch (type) {
                case GnssStatusCompat.CONSTELLATION_GPS:
                    CountGPS ++;
                    break;
                case GnssStatusCompat.CONSTELLATION_BEIDOU:
                    CountChina ++;
                    break;
                case GnssStatusCompat.CONSTELLATION_GALILEO:
                    CountEurope ++;
                    break;
                case GnssStatusCompat.CONSTELLATION_GLONASS:
                    CountRussia ++;
                    break;

            }
        }

        txtAll.setText(String.format("%d", svs));
        txtStrong.setText(String.format("%d", countStrong));
        txtMiddle.setText(String.format("%d", countMiddle));
        txtWeak.setText(String.format("%d", countWeak));
        txtGPS.setText(String.format("%d", CountGPS));
        txtChina.setText(String.format("%d", CountChina));
        txtEurope.setText(String.format("%d", CountEurope));
        txtRussia.setText(String.format("%d", CountRussia));

        // Empty tiers are left out, so the detail text lists only the groups that have satellites.
        String s = tool.isEmptyString(strStrong) ? "" : "=== 強(C/N0>30) ===\n" + strStrong;
        s += tool.isEmptyString(strMiddle) ? "" : "=== 中(C/N0>20) ===\n" + strMiddle;
        s += tool.isEmptyString(strWeak) ? "" : "=== 弱(C/N0<20) ===\n" + strWeak;
        txtDetail.setText(s);

        lblDetail.setText(tool.getCurrentFullDateTime());

        int defaultColor = getResources().getColor(R.color.colorPrimaryDark);
        // All three labels are reset first, so exactly one of them is highlighted after each
        // update.
        lblStrong.setBackgroundColor(defaultColor);
        lblMiddle.setBackgroundColor(defaultColor);
        lblWeak.setBackgroundColor(defaultColor);
        // Highlight is based on the strong count alone: 7 or more marks strong, 4 to 6 marks
        // middle, and 3 or fewer marks weak.
        if (countStrong >= 7) {
            lblStrong.setBackgroundColor(Color.MAGENTA);
        } else if (countStrong > 3) {
            lblMiddle.setBackgroundColor(Color.MAGENTA);
        } else {
            lblWeak.setBackgroundColor(Color.MAGENTA);
        }
    }

    private void switchScreenAlwaysOnOff(MenuItem item) {
        int color = 0;
        // Flips the flag first. Red tint means the screen is kept on, and white means normal
        // sleep.
        isAlwaysOn = !isAlwaysOn;
        if (isAlwaysOn) {
            color = Color.RED;
            // 讓螢幕保持恆亮
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            tool.showMessage("螢幕恆亮");
        } else {
            color = Color.WHITE;
            // 設定螢幕一段時間未使用的話，就自動關閉(省電)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            tool.showMessage("自動休眠");
        }

        // 改圖示顏色
        Drawable icon = item.getIcon();
        icon.setTint(color);
    }


    /**
     * Flips the flag and acts on the new value. While listening, the icon shows "stop", so the
     * icon offers the opposite action.
     */
    private void switchSatelliteListener(MenuItem item) {
        isSatelliteListener = !isSatelliteListener;
        if (isSatelliteListener) {
            locationUpdater.registerGnssStatusListener();
            item.setIcon(R.drawable.ic_record_stop);
            tool.showMessage("啟動 追蹤衛星狀態");
        } else {
            locationUpdater.unRegisterGnssStatusListen();
            item.setIcon(R.drawable.ic_record_start);
            tool.showMessage("停止 追蹤衛星狀態");
        }

    }

    /**
     * Missing keys fall back to an empty name and a 20 m accuracy limit.
     */
    public void readCookies() {
        // 讀取上次設定
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );

        MY_NAME = prefs.getString("I_AM_HERE_MY_NAME","");

        LocationAccuracyRange = prefs.getInt("LOCATION_ACCURACY_RANGE", 20);
    }


}
