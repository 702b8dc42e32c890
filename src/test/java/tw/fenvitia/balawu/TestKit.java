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

    /** The dialog shown last (appcompat's AlertDialog included); cast to the kind the screen builds. */
    public static Dialog latestDialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }
}
