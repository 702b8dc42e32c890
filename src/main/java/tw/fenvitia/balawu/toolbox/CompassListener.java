/*
 * Turns accelerometer and magnetometer readings into a compass heading and a field strength, and
 * reports both through SensorChangeListener. initCompass looks up the two sensors and registers
 * them through onResume, and onPause unregisters them. Each sensor event smooths its own vector
 * with lowPassFilter. Both vectors then give a rotation matrix, which is remapped for the display
 * rotation and converted to an azimuth in degrees. calculateOrientation adds the declination and
 * reports the heading at most once per CHANGE_TIMES milliseconds, and only when it moves by at
 * least one degree. The context must be an Activity, because the display rotation is read through
 * it.
 */
package tw.fenvitia.balawu.toolbox;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 *
 * 羅盤偵測器
 */
@SuppressWarnings({"deprecation", "unused"})
public class CompassListener implements SensorEventListener {
    // Minimum gap, in milliseconds, between two reported heading changes.
    static final int  CHANGE_TIMES  = 200;

    public interface SensorChangeListener {
        void onMagneticChanged(double magnetic);

        void onAnglaChanged(int anglaValue);
    }
    public interface OnAccuracyChanged{
        void onAccuracyChanged(Sensor sensor,int type);
    }


    public String status = "";
    public boolean isEnable = true;

    // Both values are in degrees from 0 up to 360 and include the declination; lastAngla is the
    // value last sent to the listener, and curAngla is the latest computed value, even one that
    // was not sent.
    public float  curAngla = 0;                                 // 當前角度
    public float  lastAngla = 0;                                // 上次角度
    private Context context;

    public SensorChangeListener sensorChangeListener;
    public OnAccuracyChanged    onAccuracyChanged;
    private SensorManager sensorManager;
    private Sensor accelerometer;    // 加速度感應器
    private Sensor magnetic;         // 地磁場感應器
    // Both arrays start at zero and only lowPassFilter moves them, so the first readings ramp up
    // from zero rather than jump to the sensor value.
    private float[] gravity = new float[3];      // 加速度 x,y,z
    private float[] geomagnetic = new float[3];  // 地磁場 x,y,z

    double  curMagnetic = 0;  // 磁場強度
    private float[] eventValue;

    float  declination =0;   //磁差

    // Time of the last reported heading, which calculateOrientation uses to throttle reports.
    Date  lastAnglaChangeTime;

    public CompassListener(Context context) {
        this.context = context;
    }
    public boolean initCompass() {
        // Setting the last change two seconds back lets the first heading pass the 200 ms throttle
        // at once.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND,-2);
        lastAnglaChangeTime = calendar.getTime();
        status = "";
        if (sensorManager == null)
            sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            isEnable = false;
            return false;
        }
        // At this point isEnable tracks only the magnetic sensor; onResume below recomputes it
        // from both sensors, so the method returns true only when the manager, the accelerometer
        // and the magnetic sensor all exist.
        isEnable = false;

        // 檢查加速規感應器是否存在
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // status gets one line for each missing sensor, so callers can show why the compass is
        // off.
        if (accelerometer == null)
            status = status + "\n缺少[加速度感應器]";
        magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (magnetic == null)
            status = status + "\n缺少[磁性感應器]";
        else
            isEnable = true;
        if (isEnable && accelerometer != null)
            status = "";
        onResume();
        return isEnable;
    }
    public void onResume(){
        // Moving the timestamp a further two seconds back lets the first heading after a resume
        // pass the throttle.
        lastAnglaChangeTime = new Date(lastAnglaChangeTime.getTime() - 2000);
        isEnable = true;
        if (sensorManager == null) {
            isEnable = false;
            return;
        }
        if (accelerometer == null) {
            isEnable = false;
        }else
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        if (magnetic == null) {
            isEnable = false;
            return;
        }
        sensorManager.registerListener(this, magnetic, SensorManager.SENSOR_DELAY_UI);
    }

    public void onPause(){
        // unregisterListener(this) removes this listener from every sensor it was registered with.
        if (sensorManager != null)
            sensorManager.unregisterListener(this);
    }

    // Expects initCompass to have set sensorManager, which this method reads without a null check.
    public String[] getSensorStatus(){
        List<String> results = new ArrayList<>();
        // 取得感應器狀態
        results.add(((accelerometer == null)? "ｘ" : "●").concat("加速度感應器"));
        results.add(((magnetic == null) ? "ｘ" : "●").concat("磁性感應器"));

        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);

        // Holds a "[type]" token for each type already listed, so only the first sensor of each
        // type is used; the brackets keep type 1 from matching inside "[11]".
        String snesorNameDup = "";
        for (Sensor sensor : sensorList) {
            String type = String.format("[%d]",sensor.getType());
            if (snesorNameDup.contains(type))
                continue;
            switch (sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:    // 加速度感應器
                case Sensor.TYPE_MAGNETIC_FIELD:    // 磁性感應器
                // These three types are left out of the loop, and the first two already have
                // entries above.
                case Sensor.TYPE_ORIENTATION:
                    // 用不到
                    break;
                case Sensor.TYPE_GRAVITY:
                    results.add("●重力感測器");
                    break;
                case Sensor.TYPE_LINEAR_ACCELERATION:
                    results.add("●線性加速度感測器");
                    break;
                case Sensor.TYPE_ROTATION_VECTOR:  //旋轉向量感測器
                    results.add("●旋轉向量感測器");
                    break;
                case Sensor.TYPE_RELATIVE_HUMIDITY:  //相對濕度感測器
                    results.add("●相對濕度感測器");
                    break;
                case Sensor.TYPE_AMBIENT_TEMPERATURE:  //溫度感測器
                    results.add("●溫度感測器");
                    break;
                // Both temperature types produce the same label, so a device that has both lists
                // it twice.
                case Sensor.TYPE_TEMPERATURE:          //溫度感測器
                    results.add("●溫度感測器");
                    break;
                case Sensor.TYPE_PRESSURE:             //氣壓感測器
                    results.add("●氣壓感測器");
                    break;
                case Sensor.TYPE_GYROSCOPE:         // 陀螺儀感測器
                    results.add("●陀螺儀感測器");
                    break;
                case Sensor.TYPE_LIGHT:             // 光線感測器
                    results.add("●光線感測器");
                    break;
                case Sensor.TYPE_PROXIMITY:         //接近感測器
                    results.add("●接近感測器");
                    break;
                case Sensor.TYPE_STEP_DETECTOR:     // 步伐偵測器
                    results.add("●步伐偵測器");
                    break;
                case Sensor.TYPE_STEP_COUNTER:      // 計步器
                    results.add("●計步器");
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED: //磁性感測器
                    results.add("●未校準磁性感測器");
                    break;
                case Sensor.TYPE_GYROSCOPE_UNCALIBRATED: //陀螺儀感測器
                    results.add("●未校準陀螺儀感測器");
                    break;
                case Sensor.TYPE_GAME_ROTATION_VECTOR: //遊戲動作感測器
                    results.add("●遊戲動作感測器");
                    break;
                case Sensor.TYPE_SIGNIFICANT_MOTION:  //特殊動作觸發感測器
                    results.add("●特殊動作觸發感測器");
                    break;
                case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:  // 地磁旋轉向量感測器
                    results.add("●地磁旋轉向量感測器");
                    break;
                case Sensor.TYPE_HEART_RATE:  // 心率感測器
                    results.add("●心率感測器");
                    break;
                case Sensor.TYPE_ACCELEROMETER_UNCALIBRATED:
                    results.add("●加速度感測器");
                    break;
                default:
                    // Types without a label here fall back to the name the sensor reports.
                    results.add(String.format("●%s", sensor.getName()));
                    break;
            }
            snesorNameDup = snesorNameDup + type;
        }

        return results.toArray(new String[results.size()]);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        eventValue = sensorEvent.values.clone();
        switch (sensorEvent.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:    // 加速度感應器
                gravity = lowPassFilter(eventValue, gravity);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:    // 磁性感應器
                geomagnetic = lowPassFilter(eventValue, geomagnetic);
                // 計算並顯示磁場強度
                curMagnetic = Math.sqrt(geomagnetic[0] * geomagnetic[0]
                        + geomagnetic[1] * geomagnetic[1]
                        + geomagnetic[2] * geomagnetic[2]);
                if (sensorChangeListener!=null)
                    sensorChangeListener.onMagneticChanged(curMagnetic);
                break;
        }
        // 計算旋轉矩陣並進行當前方向的偵測
        float[] rotationMatrix = new float[9];
        float[] remapedRotMatrix = new float[9];
        // The matrix is rebuilt on every event of either sensor from the latest smoothed vectors;
        // when getRotationMatrix returns false, no heading is computed for that event.
        if (SensorManager.getRotationMatrix(rotationMatrix, new float[9], gravity, geomagnetic)) {
            int rotation = ((Activity) context).getWindowManager().getDefaultDisplay().getRotation();
            // Rotation values 0 to 3 are the display's quarter turns, and each case swaps or
            // negates axes so the azimuth follows the screen's current up direction.
            switch (rotation) {
                case 0:
                    SensorManager.remapCoordinateSystem(rotationMatrix,
                            SensorManager.AXIS_X, SensorManager.AXIS_Y, remapedRotMatrix);
                    break;
                case 1:
                    SensorManager.remapCoordinateSystem(rotationMatrix,
                            SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remapedRotMatrix);
                    break;
                case 2:
                    SensorManager.remapCoordinateSystem(rotationMatrix,
                            SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y,
                            remapedRotMatrix);
                    break;
                case 3:
                    SensorManager.remapCoordinateSystem(rotationMatrix,
                            SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remapedRotMatrix);
                    break;
            }
            // 方向的陣列, 第一個值(0)是方向, 轉換成360度的值
            float[] values = new float[3];
            SensorManager.getOrientation(remapedRotMatrix, values);
            // The azimuth comes in radians from -π to π; adding 360 and taking the remainder maps
            // it to 0..360, so -90° becomes 270°.
            float ret_degree = (float) Math.toDegrees(values[0]);
            ret_degree = (ret_degree + 360.0f) % 360.0f;
            calculateOrientation(ret_degree);

        }
    }
    private void calculateOrientation(float degree) {
        Date timeNext = new Date();
        // Events within 200 ms of the last report are dropped before any value is stored.
        if (timeNext.getTime() - lastAnglaChangeTime.getTime() < CHANGE_TIMES )
            return;
        // curAngla is updated here even when the change is too small to report; adding 360 before
        // the remainder keeps a negative declination in range, so 2° with a declination of -5°
        // gives 357°.
        curAngla = (degree + declination + 360.0f) % 360.0f;
        float delta = Math.abs(curAngla - lastAngla);
        // Changes under one degree are skipped, and so are small moves across north: going from
        // 359.5° to 0.2° gives a delta of 359.3, which counts as a small move.
        if (delta < 1 || delta > 359)
            return;
        // The timestamp and lastAngla only advance when a value is actually reported.
        lastAnglaChangeTime = timeNext;
        lastAngla = curAngla;
        if (sensorChangeListener!=null)
            sensorChangeListener.onAnglaChanged((int)lastAngla);
    }

    // Weight of the new sample: each call moves the output 30% of the way toward the input, so
    // starting from 0 with an input of 10 it gives 3, then 5.1.
    private final static float ALPHA = 0.3f;
    // Updates output in place and returns it; when output is null, it returns the input array
    // itself.
    public static float[] lowPassFilter(float[] input, float[] output) {
        if (output == null) return input;
        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + (ALPHA * (input[i] - output[i]));
        }
        return output;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor,  int i) {
        // Only accuracy changes of the magnetic sensor are forwarded.
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && onAccuracyChanged != null)
            onAccuracyChanged.onAccuracyChanged(sensor,i);
    }

    public void setSensorChangeListener(SensorChangeListener l){
        sensorChangeListener = l;
    }
    public void setOnAccuracyChanged(OnAccuracyChanged l){
        onAccuracyChanged = l;
    }
    public String getStatus(){
        return status;
    }

    public void setDeclination(float degree){
        declination = degree;
    }
    public float getDeclination(){
        return declination;
    }
    public float getAngla2(){
        // Heading of the last computed value without the declination, again folded into 0..360.
        return (curAngla - declination + 360.0f) % 360.0f;
    }

    public void setAngla(int _angla){
        // Sets only curAngla; lastAngla and the listener are untouched, so the next report is
        // still compared with the last reported value.
        curAngla = _angla;
    }
}
