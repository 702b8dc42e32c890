/*
 * A started, unbound service that asks for location updates from the GPS provider. It also uses
 * the network provider when the ONLY_GPS preference is "NO". Each fix is sent as a "wadigps"
 * broadcast limited to this app, and while recording it is also inserted into the database as a
 * track point. Intents to onStartCommand drive it: mode true starts updates and takes a partial
 * wake lock, and mode false releases the lock and removes the updates. While recording it runs in
 * the foreground with a notification. Otherwise it broadcasts the most accurate last-known fix
 * once. Elevation can be taken from HGT data instead of GPS, depending on the preferences and the
 * ELE_FROM extra.
 */
package tw.fenvitia.balawu.toolbox;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.util.Date;
import java.util.List;

import tw.fenvitia.balawu.wadi.MapActivity;
import tw.fenvitia.balawu.wadi.R;
import tw.fenvitia.balawu.wadi.WadiDBHelper;

public class GPSservice extends Service {
    static final String WADI_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() +
            File.separator + "wadi" + File.separator;

    /**
     * Action of every broadcast intent, which receivers must filter on.
     */
    public static String GPS_FILTER = "wadigps";
    private LocationManager locManager;
    private GPSLocationListener locListener;
    /**
     * Records whether startForeground was called, so stopGpsService calls stopForeground only
     * after a real start.
     */
    private Boolean isInForeground = false;
    private Boolean isRecording = false;

    public static String GPS_CHANNEL_ID = "tw.fenvitia.balawu.gps";
    public static String GPS_CHANNEL_NAME = "GPS Service";
    Notification mNotification = null;
    NotificationManager notificationManager;
    final int NOTIFICATION_ID = 2;
    WadiDBHelper wadiDBHelper;
    Location lastLocation;
    PowerManager.WakeLock wakeLock;
    /**
     * LocationChange_TIME is in seconds and becomes milliseconds for requestLocationUpdates.
     * LocationChange_DIST is the minimum distance passed to the same call.
     */
    int LocationChange_TIME = 5;
    int LocationChange_DIST = 5;
    /**
     * Compared with Location.getAccuracy(). A value of 0 or less turns the accuracy filter off.
     */
    int LocationAccuracyRange = 20; // out of accuracy range, not record
    /**
     * -1 means no current record, and track points are inserted only while curRecGPXid is greater
     * than 0.
     */
    int curRecGPXid = -1;
    int curRecTRKid = -1;
    int curRecTRKSEQid = -1;

    String defHillShadingPath = WADI_PATH + "hgt";
    String hillShadingPath = "";
    /**
     * Only the exact value "NO" turns on network-provider updates.
     */
    String ONLY_GPS = "YES";
    private static final String TAG = "GPSservice";
    static final String ELE_FROM_GPS = "GPS";
    static final String ELE_FROM_HGT ="HGT";
    String ELE_FROM = ELE_FROM_GPS;
    HgtFile hgtFile;
    boolean isEleFromHgt = false;

    public GPSservice() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, and any bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        hgtFile = new HgtFile(this);
        locManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        locListener = new GPSLocationListener();
        wadiDBHelper = WadiDBHelper.getInstance(this, null, 3);
        readCookies();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, so the earlier state is kept and updates are
        // not requested again.
        if (intent != null) {
            isRecording = intent.getBooleanExtra("IS_RECORDING", false);
            boolean isModeStart = intent.getBooleanExtra("mode", true);
            curRecGPXid = intent.getIntExtra("CURRENT_RECORD_GPX_ID", -1);
            curRecTRKid = intent.getIntExtra("CURRENT_RECORD_TRK_ID", -1);
            curRecTRKSEQid = intent.getIntExtra("CURRENT_RECORD_TRKSEQ_ID", -1);
            // When the extra is missing, the default 0 turns off the accuracy filter and does not
            // keep the value from earlier starts.
            LocationAccuracyRange = intent.getIntExtra("LOCATION_ACCURACY_RANGE", 0);
            if (isModeStart) {
                // The interval extras are read only on start, because they matter only when
                // updates are requested.
                LocationChange_TIME = intent.getIntExtra("INTEVAL_SECONDS", 5);
                LocationChange_DIST = intent.getIntExtra("INTEVAL_DISTANCE", 5);
                startGpsService();
                acquireWakeLock();
            } else {
                releaseWakeLock();
                stopGpsService();
            }
            String ele_from = intent.getStringExtra("ELE_FROM");
            // Any non-null value other than "GPS" turns on HGT elevation. A missing extra turns it
            // off, which overrides the value read from the preferences in onCreate.
            isEleFromHgt = ( ele_from != null && !ele_from.equals(ELE_FROM_GPS));
        }
        // START_STICKY asks the system to recreate the service after it is killed, with the null
        // intent handled above.
        return Service.START_STICKY;
    }

    public void startGpsService() {
        // API 22 and lower grant permissions at install time, so the runtime check runs only on
        // newer versions. Example: 5 seconds becomes minTimer 5000 ms.
        if (Build.VERSION.SDK_INT <= 22 || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            long minTimer = LocationChange_TIME * 1000L;
            if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimer, LocationChange_DIST, locListener);

            if (locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                if (ONLY_GPS.equals("NO"))
                    locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimer, LocationChange_DIST, locListener);

            // Recording needs foreground status. When not recording, a last-known fix is pushed at
            // once so listeners have a position before the first update.
            if (isRecording) {
                setUpAsForeground();
                isInForeground = true;
            } else {
                getLastKnownLocation();
                if (isInForeground) {
                    this.stopForeground(true);
                }
            }
        }
    }

    public void stopGpsService() {
        // Without the permission, the updates are not removed and foreground status is not
        // dropped.
        if (hasFineLocationPermission()) {
            locManager.removeUpdates(locListener);
            if (isInForeground == true) {
                this.stopForeground(true);
                isInForeground = false;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The wake lock is released before updates are removed, so the lock is not held after the
        // service ends.
        releaseWakeLock();
        locManager.removeUpdates(locListener);
    }

    private class GPSLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            // lastLocation is saved before broadcasting, so getLastKnownLocation can skip older
            // cached fixes.
            lastLocation = location;
            broadcastLocation(location, true);
        }

        @Override
        public void onProviderDisabled(String arg0) {}

        @Override
        public void onProviderEnabled(String arg0) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * isBroadcast false skips the accuracy filter, as for cached last-known fixes. Example: with
     * range 20 and accuracy 35, the action is OUT_OF_ACCURACY, nothing is inserted, and the raw
     * GPS altitude is broadcast. The extras are sent in every case.
     */
    public void broadcastLocation(Location location, boolean isBroadcast) {
        Intent intent = new Intent(GPS_FILTER);
        double lat  = location.getLatitude();
        double lon  = location.getLongitude();
        double ele = location.getAltitude();
        float  acc  = location.getAccuracy();

        String strAction = "LOCATION_CHANGED";
        if (LocationAccuracyRange > 0 && acc > LocationAccuracyRange && isBroadcast) {
            // accuracy worse than the allowed range
            strAction = "OUT_OF_ACCURACY";
        } else {
            // The HGT lookup receives the GPS altitude as its last argument, and its result
            // replaces the elevation that is stored and broadcast.
            ele  = isEleFromHgt ? hgtFile.getElevation(hillShadingPath, lat, lon, ele): ele;
            if (isRecording && curRecGPXid > 0)
                wadiDBHelper.TRKPTinsert(
                        curRecGPXid,
                        curRecTRKid,
                        curRecTRKid,
                        lat,
                        lon,
                        ele,
                        new Date(location.getTime()));
        }
        intent.putExtra("Provider", location.getProvider());
        intent.putExtra("Lat", lat);
        intent.putExtra("Long", lon);
        intent.putExtra("Altitude", ele);
        intent.putExtra("Accuracy", acc);
        intent.putExtra("Bearing", location.getBearing());
        intent.putExtra("Speed", location.getSpeed());
        intent.putExtra("Time", location.getTime());
        intent.putExtra("ACTION", strAction);
        intent.putExtra("STATUS", 0);
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void setUpAsForeground() {
        Context ctx = getApplicationContext();
        // API 23 and later also get FLAG_IMMUTABLE, and earlier versions use only
        // FLAG_UPDATE_CURRENT.
        int pending_flag  = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pending_flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, new Intent(ctx, MapActivity.class), pending_flag);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // API 26 and later need a notification channel. Creating a channel that already exists
        // does nothing, so repeated starts are fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel wadiChannel = new NotificationChannel(GPS_CHANNEL_ID, GPS_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(wadiChannel);
        }
        Notification.Builder nb = new Notification.Builder(this.getApplicationContext());
        nb.setAutoCancel(true);
        nb.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.wadi_180));
        nb.setSmallIcon(R.drawable.ic_wadi_green);
        nb.setContentTitle("蛙弟記錄軌跡中...");
        nb.setContentText("關閉或不用時,也會取用位置資訊");
        nb.setContentIntent(pendingIntent);
        nb.setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)nb.setChannelId(GPS_CHANNEL_ID);
        mNotification = nb.build();
        // Promotes the service to foreground with the notification that opens MapActivity.
        startForeground(NOTIFICATION_ID , mNotification);
    }

    /**
     * Among enabled providers, it picks the cached fix with the smallest accuracy radius. It
     * broadcasts that fix only if it is newer than lastLocation, and it does not update
     * lastLocation.
     */
    private void getLastKnownLocation() {
        LocationManager mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;

        // Either the fine or the coarse permission is enough here, unlike startGpsService, which
        // checks only the fine permission.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            for (String provider : providers) {
                Location l = mLocationManager.getLastKnownLocation(provider);
                if (l == null) {
                    continue;
                }

                if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                    bestLocation = l;
                }
            }
            if (bestLocation != null) {
                if (lastLocation == null || lastLocation.getTime() < bestLocation.getTime()) {
                    broadcastLocation(bestLocation, false);
                }
            }
        }
    }

    public boolean hasFineLocationPermission() {
        // Before API 23, permissions are granted at install, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    private void acquireWakeLock() {
        // Only one lock is created. It is taken with no timeout, so it stays held until
        // releaseWakeLock.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getCanonicalName());
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            // Setting the field to null lets a later start create and acquire a new lock.
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Loads the HGT directory, the provider choice and the elevation source. isEleFromHgt is true
     * only for exactly "HGT".
     */
    private void readCookies(){
        SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(this);
        hillShadingPath = pref.getString("HILL_SHADING_PATH", defHillShadingPath);
        ONLY_GPS = pref.getString("ONLY_GPS", "YES");
        ELE_FROM = pref.getString("ELE_FROM", ELE_FROM_GPS);
        isEleFromHgt = ELE_FROM.equals(ELE_FROM_HGT);
    }
}
