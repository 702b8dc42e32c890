package tw.fenvitia.balawu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Base of the app's Robolectric tests. The app keeps the external storage root in static fields
 * (ROOT = Environment.getExternalStorageDirectory()), so every test of a JVM shares one root,
 * emptied before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestKit {
    public static final File ROOT = new File(System.getProperty("java.io.tmpdir"),
            "wadi-ext-" + ProcessHandle.current().pid());

    @Before
    public void emptyStorage() throws IOException {
        if (ROOT.exists()) {
            try (Stream<java.nio.file.Path> walk = Files.walk(ROOT.toPath())) {
                walk.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        ROOT.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(ROOT.toPath());
    }

    /** WadiDBHelper keeps one instance per JVM, bound to the first test's database: drop it. */
    @Before
    public void dropWadiDBHelper() throws ReflectiveOperationException {
        java.lang.reflect.Field f = tw.fenvitia.balawu.wadi.WadiDBHelper.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** ROOT/wadi/relative, its parent folders made. */
    public static File wadi(String relative) {
        File f = new File(ROOT, "wadi/" + relative);
        f.getParentFile().mkdirs();
        return f;
    }

    public static File write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** A GPX 1.1 file with one track of the points {lat, lon, ele}, a minute apart, and no waypoints. */
    public static File writeGpx(File f, String name, double[]... points) throws IOException {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
                + "<trk><name>" + name + "</name><trkseg>\n");
        for (int i = 0; i < points.length; i++) {
            s.append(String.format(java.util.Locale.US,
                    "<trkpt lat=\"%.6f\" lon=\"%.6f\"><ele>%.1f</ele><time>2024-05-01T01:%02d:00Z</time></trkpt>\n",
                    points[i][0], points[i][1], points[i][2], i));
        }
        return write(f, s.append("</trkseg></trk>\n</gpx>\n").toString());
    }

    /** A small offline .map file (the stand-in's map writer) with one way of that name through lat, lon. */
    public static File writeMap(File f, double lat, double lon, String wayName) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), tw.fenvitia.balawu.stubs.MapFiles.map(wayName, lat - 0.002, lon - 0.002, lat + 0.002, lon + 0.002));
        return f;
    }

    /** Starts a screen as an Intent with these extras (key, value, key, value...) would. */
    public static <T extends Activity> T start(Class<T> screen, Object... extras) {
        return controller(screen, extras).setup().get();
    }

    public static <T extends Activity> ActivityController<T> controller(Class<T> screen, Object... extras) {
        Intent intent = new Intent(app(), screen);
        for (int i = 0; i < extras.length; i += 2) {
            Object v = extras[i + 1];
            String k = (String) extras[i];
            if (v instanceof String) intent.putExtra(k, (String) v);
            else if (v instanceof Integer) intent.putExtra(k, (int) (Integer) v);
            else if (v instanceof Long) intent.putExtra(k, (long) (Long) v);
            else if (v instanceof Double) intent.putExtra(k, (double) (Double) v);
            else if (v instanceof Float) intent.putExtra(k, (float) (Float) v);
            else if (v instanceof Boolean) intent.putExtra(k, (boolean) (Boolean) v);
            else throw new IllegalArgumentException(k);
        }
        return Robolectric.buildActivity(screen, intent);
    }

    /** The next screen the activity started, or null. */
    public static Intent next(Activity a) {
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private org.robolectric.android.controller.ServiceController<tw.fenvitia.balawu.toolbox.DownloadService> downloads;

    /** Hands every started service intent to one running DownloadService, as Android does while it lives. */
    public void runServices() {
        for (Intent i = shadowOf(app()).getNextStartedService(); i != null; i = shadowOf(app()).getNextStartedService()) {
            if (downloads == null) downloads = Robolectric.buildService(tw.fenvitia.balawu.toolbox.DownloadService.class, i).create();
            downloads.withIntent(i).startCommand(0, 1);
        }
    }

    /** A GPX 1.1 file around the given trk/wpt elements. */
    public static File writeGpxBody(File f, String body) throws IOException {
        return write(f, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
                + body + "</gpx>\n");
    }

    /** A trk element named name: the points {lat, lon, ele, minute} at 2024-05-01T01:minute:00Z. */
    public static String trk(String name, double[]... points) {
        StringBuilder s = new StringBuilder("<trk><name>" + name + "</name><trkseg>\n");
        for (double[] p : points) {
            s.append(String.format(java.util.Locale.US,
                    "<trkpt lat=\"%.6f\" lon=\"%.6f\"><ele>%.1f</ele><time>2024-05-01T01:%02d:00Z</time></trkpt>\n",
                    p[0], p[1], p[2], (int) p[3]));
        }
        return s.append("</trkseg></trk>\n").toString();
    }

    /** Imports a GPX file into the track database through GPXdbActivity.importGPXfile (the end of its
     *  menu import), waits for the import thread's closing dialog and returns the new GPX _id. */
    public static int importTrack(File gpx) throws InterruptedException {
        tw.fenvitia.balawu.wadi.GPXdbActivity db = start(tw.fenvitia.balawu.wadi.GPXdbActivity.class);
        db.importGPXfile(gpx.getAbsolutePath(), "");
        for (int i = 0; i < 1000 && !dialogMessage().startsWith("已匯入"); i++) Thread.sleep(10);
        // the newest row of that name
        return (int) queryLong("SELECT MAX(_id) FROM GPX WHERE NAME=?", gpx.getName().replace(".gpx", ""));
    }

    /** The first column of the first row of a query on the app's track database (WadiDBHelper). */
    public static long queryLong(String sql, String... args) {
        try (android.database.Cursor c = tw.fenvitia.balawu.wadi.WadiDBHelper.getInstance(app(), null, 3)
                .getReadableDatabase().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    public static String queryString(String sql, String... args) {
        try (android.database.Cursor c = tw.fenvitia.balawu.wadi.WadiDBHelper.getInstance(app(), null, 3)
                .getReadableDatabase().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The dialog shown last (appcompat's AlertDialog included); cast to the kind the screen builds. */
    public static Dialog latestDialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the main looper until done holds (work on other threads included), failing after 10 s. */
    public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Taps item i of the latest dialog's list (AlertDialog.Builder.setItems). */
    public static void clickItem(int i) {
        Dialog d = latestDialog();
        android.widget.ListView lv = d instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) d).getListView() : ((android.app.AlertDialog) d).getListView();
        lv.performItemClick(null, i, i);
        idle();
    }

    /** The labels of the latest dialog's list (appcompat's AlertDialog.Builder.setItems). */
    public static java.util.List<String> dialogItems() {
        android.widget.ListAdapter a = ((androidx.appcompat.app.AlertDialog) latestDialog()).getListView().getAdapter();
        java.util.List<String> l = new java.util.ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) l.add(a.getItem(i).toString());
        return l;
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the latest dialog. */
    public static void clickButton(int which) {
        Dialog d = latestDialog();
        (d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which)).performClick();
        idle();
    }

    /** The message text of the latest dialog, or "" when it has none. */
    public static String dialogMessage() {
        Dialog d = latestDialog();
        android.widget.TextView t = d == null ? null : d.findViewById(android.R.id.message);
        return t == null ? "" : t.getText().toString();
    }

    /** A 3x3 .hgt tile of one height in the default hill-shading folder wadi/hgt, e.g. N24E121.hgt. */
    public static File writeHgt(String name, int height) throws IOException {
        byte[] b = new byte[18];
        for (int i = 0; i < b.length; i += 2) {
            b[i] = (byte) (height >> 8);
            b[i + 1] = (byte) height;
        }
        File f = wadi("hgt/" + name);
        Files.write(f.toPath(), b);
        return f;
    }

    /** Replaces the text of the latest dialog's DialogEditText. */
    public static void type(String text) {
        ((android.widget.EditText) latestDialog().findViewById(tw.fenvitia.balawu.wadi.R.id.txtEditName)).setText(text);
    }

    private static long fixClock = System.currentTimeMillis();

    /** A GPS_PROVIDER fix 10 s after the previous one (time and elapsed realtime), so it passes the 5 s
     *  interval the app's location listeners ask for. */
    public static android.location.Location gpsLocation(double lat, double lon, double ele, float accuracy) {
        android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(ele);
        l.setAccuracy(accuracy);
        l.setTime(fixClock += 10000);
        l.setElapsedRealtimeNanos(fixClock * 1000000);
        return l;
    }

    /** Delivers the fix to the registered location listeners through the location shadow. */
    public static void fix(android.location.Location l) {
        shadowOf((android.location.LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE))
                .simulateLocation(l);
        idle();
    }

    public static void fix(double lat, double lon, double ele, float accuracy) {
        fix(gpsLocation(lat, lon, ele, accuracy));
    }

    public static android.hardware.Sensor accelerometer, magnetometer;

    /** Gives the device the accelerometer and magnetic sensor the compass needs (before the screen starts). */
    public static void addCompassSensors() {
        org.robolectric.shadows.ShadowSensorManager sm = shadowOf(sensorManager());
        sm.addSensor(accelerometer = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
        sm.addSensor(magnetometer = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_MAGNETIC_FIELD));
    }

    public static android.hardware.SensorManager sensorManager() {
        return (android.hardware.SensorManager) app().getSystemService(android.content.Context.SENSOR_SERVICE);
    }

    /** Readings of a device lying flat, its top towards degrees east of magnetic north, in a field of 30 μT
     *  horizontal and 30 μT down: repeated until the compass's smoothing has settled, then one more after the
     *  200 ms the compass waits between two angles. */
    public static void heading(double degrees) throws InterruptedException {
        double r = Math.toRadians(degrees);
        for (int i = 0; i < 31; i++) {
            if (i == 30) Thread.sleep(210);
            sensor(accelerometer, 0, 0, 9.8f);
            sensor(magnetometer, (float) (-30 * Math.sin(r)), (float) (30 * Math.cos(r)), -30);
        }
    }

    public static void sensor(android.hardware.Sensor s, float... values) {
        shadowOf(sensorManager()).sendSensorEventToListeners(
                org.robolectric.shadows.SensorEventBuilder.newBuilder().setSensor(s).setValues(values).setTimestamp(1).build());
        idle();
    }

    /**
     * The host's geocoder for screens that look places up (OpenWeather, SunriseSunset): a test class
     * takes it with @Config(shadows = TestKit.Gazetteer.class). It knows two places, found by name
     * and, within 0.05 degrees, by coordinates, also given as the name "lat,lon".
     */
    @org.robolectric.annotation.Implements(android.location.Geocoder.class)
    public static class Gazetteer {
        static final Object[][] PLACES = {{"玉山", "信義鄉", "南投縣信義鄉玉山", 23.4700, 120.9572},
                {"臺北車站", "中正區", "臺北市中正區北平西路3號", 25.0478, 121.5170}};

        @org.robolectric.annotation.Implementation
        protected static boolean isPresent() {
            return true;
        }

        @org.robolectric.annotation.Implementation
        protected java.util.List<android.location.Address> getFromLocationName(String name, int max) {
            String[] latLon = name.split(",");
            if (latLon.length == 2 && latLon[0].trim().matches("-?[\\d.]+") && latLon[1].trim().matches("-?[\\d.]+")) {
                return getFromLocation(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]), max);
            }
            java.util.List<android.location.Address> found = new java.util.ArrayList<>();
            for (Object[] p : PLACES) if (p[0].equals(name)) found.add(address(p));
            return found;
        }

        @org.robolectric.annotation.Implementation
        protected java.util.List<android.location.Address> getFromLocation(double lat, double lon, int max) {
            java.util.List<android.location.Address> found = new java.util.ArrayList<>();
            for (Object[] p : PLACES) {
                if (Math.abs((double) p[3] - lat) < 0.05 && Math.abs((double) p[4] - lon) < 0.05) found.add(address(p));
            }
            return found;
        }

        static android.location.Address address(Object[] p) {
            android.location.Address a = new android.location.Address(java.util.Locale.TAIWAN);
            a.setFeatureName((String) p[0]);
            a.setLocality((String) p[1]);
            a.setAddressLine(0, (String) p[2]);
            a.setLatitude((double) p[3]);
            a.setLongitude((double) p[4]);
            return a;
        }
    }
}
