/*
 * Robolectric tests of CompassActivity feed it sensor and location input through TestKit and read
 * back what it shows. Setup grants fine location and adds the compass sensors. Each test then
 * starts the activity and sends headings, magnetometer samples, accuracy changes or a GPS fix. It
 * checks text views, view rotation, text colours, saved preferences, toasts and dialogs. Some
 * tests instead remove sensors or deny permission before start, to reach the missing-sensor and
 * permission paths.
 */
package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import tw.fenvitia.balawu.TestKit;

/** CompassActivity as Dashboard opens it (request 810, no extras). */
public class CompassActivityTest extends TestKit {
    /**
     * Holds the activity each test starts. No test shares it with another.
     */
    CompassActivity c;

    @Before
    public void open() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Tests that need a missing sensor reset the sensor manager after this, which drops these
        // sensors again.
        addCompassSensors();
    }

    static String text(CompassActivity c, int id) {
        return ((TextView) c.findViewById(id)).getText().toString();
    }

    static void menu(CompassActivity c, int id) {
        shadowOf(c).clickMenuItem(id);
        // Menu handlers may post UI work, so the looper is drained before the screen or toasts are
        // checked.
        idle();
    }

    @Test
    public void liveHeadingFieldStrengthAndAccuracy() throws Exception {
        c = start(CompassActivity.class);
        heading(120.2);
        // A heading of 120.2 is shown truncated to whole degrees, as 120º.
        assertEquals("120º", text(c, R.id.txtCurAngle));
        assertEquals("120º", text(c, R.id.txtAngla2));
        // The dial turns opposite to the heading, so a heading of 120 gives a rotation of -120.
        assertEquals(-120, c.findViewById(R.id.compass).getRotation(), 0);
        assertEquals("42μT", text(c, R.id.txtMagnetic));      // |(x, y, -30)| with x² + y² = 30²
        // At 42 μT the field readout stays black.
        assertEquals(Color.BLACK, ((TextView) c.findViewById(R.id.txtMagnetic)).getCurrentTextColor());
        // The sample of 70 μT along the y axis is sent forty times before the readout is checked.
        for (int i = 0; i < 40; i++) sensor(magnetometer, 0, 70, 0);
        assertEquals("70μT", text(c, R.id.txtMagnetic));
        // At 70 μT the readout turns red.
        assertEquals(Color.RED, ((TextView) c.findViewById(R.id.txtMagnetic)).getCurrentTextColor());

        // Every registered listener is called directly, since the shadow sensor manager does not
        // deliver accuracy changes by itself.
        for (SensorEventListener l : shadowOf(sensorManager()).getListeners()) {
            l.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
        }
        // Medium accuracy is shown as 中 in magenta.
        assertEquals("中", text(c, R.id.txtAccuracy));
        assertEquals(Color.MAGENTA, ((TextView) c.findViewById(R.id.txtAccuracy)).getCurrentTextColor());
    }

    /** Without permission fine is asked with coarse (not background); once granted, the next resume no longer says it is missing. */
    @Test
    public void permissionGrantedInTheDialogStartsLocation() {
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        org.robolectric.android.controller.ActivityController<CompassActivity> cc = controller(CompassActivity.class).setup();
        c = cc.get();
        // The activity asks for fine and coarse location together, in that order.
        String[] asked = shadowOf(c).getLastRequestedPermission().requestedPermissions;
        assertEquals(java.util.Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                java.util.Arrays.asList(asked));
        shadowOf(app()).grantPermissions(asked);
        // Request code 900 with two results of 0 (PERMISSION_GRANTED) mirrors the user allowing
        // both in the dialog.
        c.onRequestPermissionsResult(900, asked, new int[]{0, 0});
        // Toasts from the first start are cleared, so any toast seen below comes from the resume
        // alone.
        ShadowToast.reset();
        cc.pause().resume();
        idle();
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gpsFixAndDeclination() throws Exception {
        c = start(CompassActivity.class);
        android.location.Location l = gpsLocation(24.5, 121.2, 100, 7.6f);
        fix(l);
        String time = new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date(l.getTime()));
        // The 7.6 m accuracy shows rounded as ±8米. The time is formatted as HH:mm:ss from the
        // fix's own time, in the default time zone.
        assertEquals(" GPS:24.50000,121.20000 ±8米 " + time, text(c, R.id.txtHere));
        // The expected declination comes from the same GeomagneticField model at the current time,
        // so the check follows whatever the platform's model gives.
        float declination = new GeomagneticField(24.5f, 121.2f, 100f, System.currentTimeMillis()).getDeclination();
        assertEquals(String.format("%.1fº", declination), text(c, R.id.txtDeclination));
        heading(120.2);                                  // shown true: the magnetic heading plus the declination
        // The true heading is 120.2 plus the declination, cast to int, which truncates rather than
        // rounds.
        assertEquals(String.format("%dº", (int) (120.2 + declination)), text(c, R.id.txtCurAngle));
        // txtAngla2 keeps the magnetic heading.
        assertEquals("120º", text(c, R.id.txtAngla2));
    }

    /** Style, scale, colour and circle are picked on the screen, saved, and read back when it opens again. */
    @Test
    public void dialStyleScaleColourAndCircle() {
        c = start(CompassActivity.class);
        c.findViewById(R.id.txtIndicator).performClick();
        // Indicator item 1 is stored as SIMPLE, scale item 2 as 15 degrees and colour item 2 as
        // BLUE. A single click on the circle control hides it.
        clickItem(1);
        c.findViewById(R.id.txtScale).performClick();
        clickItem(2);
        c.findViewById(R.id.txtColor).performClick();
        clickItem(2);
        c.findViewById(R.id.txtCircle).performClick();
        assertEquals("SIMPLE", prefs().getString("INDICATER_STYLE", ""));
        assertEquals(15, prefs().getInt("DEGREE_STYLE", 0));
        assertEquals(Color.BLUE, prefs().getInt("NORTH_LINE_COLOR", 0));
        assertFalse(prefs().getBoolean("SHOW_CIRCLE", true));

        // A second instance reads the same preferences and labels each control from them.
        CompassActivity again = start(CompassActivity.class);
        assertEquals("指針\n格式２", text(again, R.id.txtIndicator));
        assertEquals("刻度\n15度", text(again, R.id.txtScale));
        assertEquals("指北線\n藍色", text(again, R.id.txtColor));
        assertEquals("圓圈\n隱藏", text(again, R.id.txtCircle));
    }

    @Test
    public void toggleBlueIndicator() {
        c = start(CompassActivity.class);
        menu(c, R.id.blueIndicaterOnOff);
        assertEquals(View.INVISIBLE, c.findViewById(R.id.imgIndicater).getVisibility());
        assertFalse(prefs().getBoolean("SHOW_BLUE_INDICATER", true));
        // A second click on the same menu item shows the indicator again.
        menu(c, R.id.blueIndicaterOnOff);
        assertEquals(View.VISIBLE, c.findViewById(R.id.imgIndicater).getVisibility());
    }

    @Test
    public void pauseAndResumeTheSensor() throws Exception {
        c = start(CompassActivity.class);
        String before = text(c, R.id.txtCurAngle);
        menu(c, R.id.sensorOnOff);
        // With the sensor stopped, a new heading leaves the shown angle as it was.
        assertEquals("停止指南針運作.!!", ShadowToast.getTextOfLatestToast());
        heading(120.2);
        assertEquals(before, text(c, R.id.txtCurAngle));
        menu(c, R.id.sensorOnOff);
        assertEquals("啟動指南針運作...", ShadowToast.getTextOfLatestToast());
        heading(200.2);
        // After restarting, a heading of 200.2 shows as 200º.
        assertEquals("200º", text(c, R.id.txtCurAngle));
    }

    @Test
    public void sensorStatusList() {
        shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        c = start(CompassActivity.class);
        menu(c, R.id.sensorStatus);
        // Every sensor present is listed with a ● mark, the pressure sensor added here included.
        assertEquals(List.of("●加速度感應器", "●磁性感應器", "●氣壓感測器"), dialogItems());
    }

    @Test
    public void withoutCompassSensorsTheyAreReportedMissing() {
        // reset() removes the sensors that setup added, so the activity starts with none.
        org.robolectric.shadows.ShadowSensorManager.reset();
        c = start(CompassActivity.class);
        // Each missing sensor adds a line that begins with a newline, so the message starts with
        // one.
        assertEquals("\n缺少[加速度感應器]\n缺少[磁性感應器]", dialogMessage());
    }

    @Test
    public void withoutAccelerometerItIsReportedMissing() {
        org.robolectric.shadows.ShadowSensorManager.reset();
        shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        c = start(CompassActivity.class);
        assertEquals("\n缺少[加速度感應器]", dialogMessage());
    }

    @Test
    public void saveTheIndicatorBitmap() {
        c = start(CompassActivity.class);
        menu(c, R.id.saveIndicator);
        java.io.File png = wadi("userdef/indicator.png");
        assertEquals("蛙弟定位圖已存檔:\n" + png.getPath(), ShadowToast.getTextOfLatestToast());
        // The bitmap is saved under userdef as indicator.png and is 168 pixels wide.
        assertEquals(168, BitmapFactory.decodeFile(png.getPath()).getWidth());
    }
}
