package tw.fenvitia.balawu.wadi;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.ColorChooser;
import tw.fenvitia.balawu.toolbox.DialogEditText;
import tw.fenvitia.balawu.toolbox.SeekBarChooser;

/**
 * Settings screen. Each setting is held in a field, shown in a TextView, and saved through
 * tool.saveCookies under a string key.
 */
public class SetupActivity extends AppCompatActivity{
    /**
     * Static fields initialize in textual order, so ROOT must already be set or be a compile-time
     * constant when this line runs. The path ends with a separator, so a file name can be appended
     * directly.
     */
    public static String WADI_PATH = SetupActivity.ROOT + File.separator + "wadi" + File.separator;

    /**
     * Together with LocationChange_DIST, this is the time and distance step for location updates,
     * in seconds and metres.
     */
    int LocationChange_TIME = 5;          //秒
    int LocationChange_DIST = 5;          //公尺
    int LocationAccuracyRange = 20;        //精準度在20M內
    int LocationSpeedRange = 10;            //移動速度在10M/Sec以下

    int DirectionChange_TIME = 5;
    int DirectionChange_DEGRESS = 5;
    int panelHideTimes = 0;

    int pauseCenterTimes = 10;
    /**
     * The unit is seconds. The default is 0.
     */
    int AUTO_SEND_INTERVAL_TIME = 0; //每幾秒自動送位置資訊
    String FILE_CHOOSER = "TREE";
    String WATCHER_EMAIL = "";
    String LINE_NOTIFY_API = "";
    String LINE_NOTIFY_TOKEN = "";
    String TELEGRAM_CHAT_ID = "";
    String TELEGRAM_TOKEN = "";
    String GOOGLE_SHEET_ID = "";
    String MY_NAME = "";

    int windyMapLevel = 12;
    int cwaRainRange = 5;
    int trackLineWidth = 12;
    int lineArrowDensity = 0;
    int travelPlayRate = 60;
    int pictureShowTimes = 5; //每次圖像顯示5秒
    int farAwayDistance = 50; //超過50公里會標出遠在天邊
    int nearMarkerDistance = 50; //超過50公里才會標出近在眼前列表
    int chartMinHeight = 800; //圖表至少要有800像素的高
    int kmzPictureSize = 512; //照片至少大小
    int bigFileSize = 5;      //5M以上標出不適合應用程式繪圖
    int defZoomLevel = 18;
    float mapTextSize = 1.0f;
    float mapPicZoomRate = 1.0f;
    float overlayMapAlpha = 1.0f;
    /**
     * Starts from defMapSourcePath. The 266 file chooser opens in this folder.
     */
    String mapSourcePath = defMapSourcePath;
    int gridLineMinLevel = 14;
    int gridLineWidth = 2;
    int circleNearRadius = 100;
    int circleNearAlpha = 48;
    int markerBitmapSize = 36;
    int markerLabelSize = 42;
    int markerLabelBackgroundAlpha = 128;
    int mileStoneInterval = 0;
    int staticTextSize = 36;
    int chartFillAlpha = 32;
    /**
     * Field initializers run in the constructor, before onCreate, so the activity handed to
     * BalaTool here is not yet attached to a base Context.
     */
    BalaTool tool = new BalaTool(this);

    TextView txtIntervalTimes, txtIntervalDist;
    TextView txtGpsAccuracy, txtGpsSpeed;
    TextView txtDirectionTimes, txtDirectionDegree;
    TextView txtHideTimes, txtPauseCenterTimes;
    TextView valAutoSendIntervalTime, valWatcherEmail, valGoogleSheetID, valLineNotifyAPI;
    TextView valLineNotifyToken, valTelegramToken, valTelegramChatID,valMyName;
    TextView txtWindyMapLevel, txtCWArainRange, txtTrackLineWidth, txtLineArrowDensity, txtTravelPlayRate;
    TextView txtFarAwayDistance, txtNearMarkerDistance, txtChartMinHeight;
    TextView txtPictureShowTimes,txtKmzPictureSize, txtBigFileSize, txtMapLevel;
    TextView txtMapTextSize,txtMapPicZoomRate,txtOverlayMapAlpha;
    TextView txtGridLineMinLevel, txtGridLineWidth;
    TextView txtCircleNearRadius, txtCircleNearAlpha, txtMarkerBitmapSize, txtMarkerLabelSize;
    TextView txtMileStoneInterval, txtStaticTextSize;
    TextView txtChartFillAlpha;

    /* iNaturaList 的圖資 */
    String iNaturaQueryText = "";
    String iNaturaUserList = "";
    int iNaturaMonthRange = 6;
    /**
     * The default query box spans latitude 0 to 90 and longitude 0 to 180.
     */
    double iNaturaMinLat = 0.0;
    double iNaturaMinLon = 0.0;
    double iNaturaMaxLat = 90.0;
    double iNaturaMaxLon = 180.0;
    TextView txtInaturaMonthRange;
    EditText txtInaturaMinLat, txtInaturaMinLon;
    EditText txtInaturaMaxLat, txtInaturaMaxLon;
    TextView valInaturaQueryText, valInaturaUserList;
    /* 地圖圖磚的放大比例 */
    float tileScaleFactor = 1.00f;
    TextView txtTileScaleFactor;

    /* Track Line 的點密度控制 */
    float rdpFactor = 1.5f;  //預設值
    TextView txtRDPFactor;

    /* 檔案選擇器的起始路徑 */
    String hillShadingPath, mapFilePath, overlayMapFile, renderFilePath, travelPicturePath;


    /**
     * Click handler shared by each setting row and its value text. Both ids map to one key and its
     * current value. The key is the name the value is saved under, so renaming it changes where
     * the value is stored. An id not listed here reaches init() without a setBase call.
     */
    public void seekbarChooser(View view){
        SeekBarChooser dialog = new SeekBarChooser(SetupActivity.this);
        switch (view.getId()){
            case R.id.recIntervalTimes:
            case R.id.txtIntervalTimes:
                dialog.setBase("INTEVAL_SECONDS", LocationChange_TIME);
                break;
            case R.id.recIntervalDist:
            case R.id.txtIntervalDist:
                dialog.setBase("INTEVAL_DISTANCE", LocationChange_DIST);
                break;
            case R.id.recGpsAccuracy:
            case R.id.txtGpsAccuracy:
                dialog.setBase("LOCATION_ACCURACY_RANGE", LocationAccuracyRange);
                break;
            case R.id.recGpsSpeed:
            case R.id.txtGpsSpeed:
                dialog.setBase("LOCATION_SPEED_RANGE", LocationSpeedRange);
                break;
            case R.id.recDirectionTimes:
            case R.id.txtDirectionTimes:
                dialog.setBase("MAP_DIRECTION_CHANGE_TIMES", DirectionChange_TIME);
                break;
            case R.id.recDirectionDegree:
            case R.id.txtDirectionDegree:
                dialog.setBase("MAP_DIRECTION_CHANGE_DEGRESS", DirectionChange_DEGRESS);
                break;
            case R.id.recHideTimes:
            case R.id.txtHideTimes:
                dialog.setBase("PANEL_HIDE_TIMES", panelHideTimes);
                break;
            case R.id.recPauseCenterTimes:
            case R.id.txtPauseCenterTimes:
                dialog.setBase("PAUSE_CENTER_TIMES", pauseCenterTimes);
                break;
            case R.id.recAutoSendIntervalTimes:
            case R.id.valAutoSendIntervalTime:
                dialog.setBase("AUTO_SEND_INTERVAL_TIME", AUTO_SEND_INTERVAL_TIME);
                break;
            case R.id.recWindyMapLevel:
            case R.id.txtWindyMapLevel:
                dialog.setBase("WINDY_MAP_LEVEL", windyMapLevel);
                break;
            case R.id.recCWArainRange :
            case R.id.txtCWArainRange :
                dialog.setBase("CWA_RAIN_RANGE", cwaRainRange);
                break;
            case R.id.recTrackLineWidth :
            case R.id.txtTrackLineWidth :
                dialog.setBase("TRACK_LINE_WIDTH", trackLineWidth);
                break;
            case R.id.recLineArrowDensity :
            case R.id.txtLineArrowDensity :
                dialog.setBase("LINE_ARROW_DENSITY", lineArrowDensity);
                break;
            case R.id.recTravelPlayRate :
            case R.id.txtTravelPlayRate :
                dialog.setBase("TRAVEL_PLAY_RATE", travelPlayRate);
                break;
            case R.id.recPictureShowTimes :
            case R.id.txtPictureShowTimes :
                dialog.setBase("PICTURE_SHOW_TIMES", pictureShowTimes);
                break;
            case R.id.recKmzPictureSize :
            case R.id.txtKmzPictureSize :
                dialog.setBase("KMZ_PICTURE_SIZE", kmzPictureSize);
                break;
            case R.id.recBigFileSize :
            case R.id.txtBigFileSize :
                dialog.setBase("BIG_FILE_SIZE", bigFileSize);
                break;
            case R.id.recFarAwayDistance :
            case R.id.txtFarAwayDistance :
                dialog.setBase("FARAWAY_DISTANCE", farAwayDistance);
                break;
            case R.id.recNearMarkerDistance :
            case R.id.txtNearMarkerDistance :
                dialog.setBase("NEAR_MARKER_DISTANCE", nearMarkerDistance);
                break;
            case R.id.recChartMinHeight :
            case R.id.txtChartMinHeight :
                dialog.setBase("CHART_MIN_HEIGHT", chartMinHeight);
                break;
            case R.id.recMapLevel :
            case R.id.txtMapLevel :
                dialog.setBase("DEFAULT_MAP_LEVEL", defZoomLevel);
                break;
            case R.id.recMapTextSize :
            case R.id.txtMapTextSize :
                // Float settings pass a float, and the rest pass an int. The save branch below
                // depends on this.
                dialog.setBase("DEFAULT_MAP_TEXT_SIZE", mapTextSize);
                break;
            case R.id.recMapPicZoomRate :
            case R.id.txtMapPicZoomRate :
                dialog.setBase("MAP_PIC_ZOOM_RATE", mapPicZoomRate);
                break;
            case R.id.recOverlayMapAlpha :
            case R.id.txtOverlayMapAlpha :
                dialog.setBase("OVERLAY_MAP_ALPHA", overlayMapAlpha);
                break;
            case R.id.recGridLineMinLevel :
            case R.id.txtGridLineMinLevel :
                dialog.setBase("GRID_LINE_MIN_LEVEL", gridLineMinLevel);
                break;
            case R.id.recGridLineWidth :
            case R.id.txtGridLineWidth :
                dialog.setBase("GRID_LINE_WIDTH", gridLineWidth);
                break;
            case R.id.recCircleNearRadius :
            case R.id.txtCircleNearRadius :
                dialog.setBase("CIRCLE_NEAR_RADIUS", circleNearRadius);
                break;
            case R.id.recCircleNearAlpha :
            case R.id.txtCircleNearAlpha :
                dialog.setBase("CIRCLE_NEAR_ALPHA", circleNearAlpha);
                break;
            case R.id.recMarkerBitmapSize :
            case R.id.txtMarkerBitmapSize :
                dialog.setBase("MARKER_BITMAP_SIZE", markerBitmapSize);
                break;
            case R.id.recMarkerLabelSize :
            case R.id.txtMarkerLabelSize :
                dialog.setBase("MARKER_LABEL_SIZE", markerLabelSize);
                break;
            case R.id.recMarkerLabelBackgroundAlpha :
            case R.id.txtMarkerLabelBackgroudAlpha :
                dialog.setBase("MARKER_LABEL_BACKGROUDN_ALPHA", markerLabelBackgroundAlpha);
                break;
            case R.id.recMileStoneInterval:
            case R.id.txtMileStoneInterval:
                dialog.setBase("MILE_STONE_INTERVAL", mileStoneInterval);
                break;
            case R.id.recStaticTextSize:
            case R.id.txtStaticTextSize:
                dialog.setBase("STATIC_TEXT_SIZE", staticTextSize);
                break;
            case R.id.recChartFillAlpha:
            case R.id.txtChartFillAlpha:
                dialog.setBase("CHART_FILL_ALPHA", chartFillAlpha);
                break;
            case R.id.recInaturaMonthRange :
            case R.id.txtInaturaMonthRange :
                dialog.setBase("INATURA_MONTH_RANGE", iNaturaMonthRange);
                break;
            case R.id.recTileScaleFactor :
            case R.id.txtTileScaleFactor :
                dialog.setBase("ONLINE_MAP_TILE_SCALE_FACTOR", tileScaleFactor);
                break;
            case R.id.recRDPFactor :
            case R.id.txtRDPFactor :
                dialog.setBase("TRACK_POINT_RDP_FACTOR", rdpFactor);
                break;

        }
        // getButton returns null until the dialog has been shown, so show() must come first and
        // the null check stays.
        dialog.init();
        dialog.show();
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if(positiveButton != null) {
            // Replacing the positive button's listener after show() takes over the click, and the
            // dialog no longer closes by itself, so the handler must call dismiss() itself.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // DATA_TYPE picks the saveCookies overload: an int for "INTEGER", a float for
                    // "FLOAT". Any other type saves nothing but still reloads and closes.
                    switch(dialog.DATA_TYPE){
                        case "INTEGER":
                            tool.saveCookies(dialog.getName(), dialog.getValue());
                            break;
                        case "FLOAT":
                            tool.saveCookies(dialog.getName(), dialog.getFloatvalue());
                            break;
                        default:
                            break;
                    }
                    // This reloads every stored setting into the fields and labels, so the screen
                    // shows the value just saved.
                    readCookies();
                    dialog.dismiss();
                }
            });
        }
    }
    /**
     * Edits one text or coordinate setting in a dialog. key picks the field, cookie and label to
     * update. Keys not listed are ignored after OK.
     */
    private void textInputer(String key, String input, String current){
        final DialogEditText dialogEdit = new DialogEditText(SetupActivity.this,
                tool.checkNullString(input), "", tool.checkNullString(current));
        new AlertDialog.Builder(SetupActivity.this)
                .setView(dialogEdit)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String newString = dialogEdit.getInputText();
                        // A null entry or an unchanged one saves nothing. A null current never
                        // equals the entry, so any entry is saved then.
                        if(newString == null || newString.equals(current))
                            return;
                        switch (key){
                            case "WATCHER_EMAIL":
                                WATCHER_EMAIL = newString;
                                tool.saveCookies(key, WATCHER_EMAIL);
                                valWatcherEmail.setText(newString);
                                break;
                            case "I_AM_HERE_MY_NAME":
                                MY_NAME = newString;
                                tool.saveCookies(key, MY_NAME);
                                valMyName.setText(newString);
                                break;
                            case "LINE_NOTIFY_API":
                                LINE_NOTIFY_API = newString;
                                tool.saveCookies(key, LINE_NOTIFY_API);
                                valLineNotifyAPI.setText(newString);
                                break;
                            case "LINE_NOTIFY_TOKEN":
                                LINE_NOTIFY_TOKEN = newString;
                                tool.saveCookies(key, LINE_NOTIFY_TOKEN);
                                valLineNotifyToken.setText(newString);
                                break;
                            case "TELEGRAM_CHAT_ID":
                                TELEGRAM_CHAT_ID = newString;
                                tool.saveCookies(key, TELEGRAM_CHAT_ID);
                                valTelegramChatID.setText(newString);
                                break;
                            case "TELEGRAM_TOKEN":
                                TELEGRAM_TOKEN = newString;
                                tool.saveCookies(key, TELEGRAM_TOKEN);
                                valTelegramToken.setText(newString);
                                break;
                            case "GOOGLE_SHEET_ID":
                                // The trimmed id is stored, while the label shows shortId as
                                // trimGoogleSheetId returned it.
                                String shortId = tool.trimGoogleSheetId(newString);
                                GOOGLE_SHEET_ID = shortId.trim();
                                tool.saveCookies(key, GOOGLE_SHEET_ID);
                                valGoogleSheetID.setText(shortId);
                                break;
                            case "INATURA_QUERY_TEXT":
                                // The trimmed text is stored, while the label shows the entry as
                                // typed.
                                iNaturaQueryText = newString.trim();
                                tool.saveCookies(key, iNaturaQueryText);
                                valInaturaQueryText.setText(newString);
                                break;
                            case "INATURA_USER_LIST":
                                iNaturaUserList = newString.trim();
                                tool.saveCookies(key, iNaturaUserList);
                                valInaturaUserList.setText(newString);
                                break;
                            case "INATURA_MIN_LAT":
                                // An empty coordinate only shows a message. The field and the
                                // stored value keep their old values.
                                if(tool.isEmptyString(newString)){
                                    tool.showDialogMessage("不可空白", "緯度不可空白");
                                    break;
                                }
                                // The value from checkLat is shown formatted with "%.5f" and then
                                // passed through trimTailZero. For example, 23.5 formats as
                                // "23.50000". The double itself is saved, not the text.
                                iNaturaMinLat = tool.checkLat(newString);
                                txtInaturaMinLat.setText(tool.trimTailZero(iNaturaMinLat, "%.5f"));
                                tool.saveCookies(key, iNaturaMinLat);
                                break;
                            case "INATURA_MAX_LAT":
                                if(tool.isEmptyString(newString)){
                                    tool.showDialogMessage("不可空白", "緯度不可空白");
                                    break;
                                }
                                iNaturaMaxLat = tool.checkLat(newString);
                                txtInaturaMaxLat.setText(tool.trimTailZero(iNaturaMaxLat, "%.5f"));
                                tool.saveCookies(key, iNaturaMaxLat);
                                break;
                            case "INATURA_MIN_LON":
                                if(tool.isEmptyString(newString)){
                                    tool.showDialogMessage("不可空白", "經度不可空白");
                                    break;
                                }
                                iNaturaMinLon = tool.checkLon(newString);
                                txtInaturaMinLon.setText(tool.trimTailZero(iNaturaMinLon, "%.5f"));
                                tool.saveCookies(key, iNaturaMinLon);
                                break;
                            case "INATURA_MAX_LON":
                                if(tool.isEmptyString(newString)){
                                    tool.showDialogMessage("不可空白", "經度不可空白");
                                    break;
                                }
                                iNaturaMaxLon = tool.checkLon(newString);
                                txtInaturaMaxLon.setText(tool.trimTailZero(iNaturaMaxLon, "%.5f"));
                                tool.saveCookies(key, iNaturaMaxLon);
                                break;
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Closes without saving anything.
                        dialogInterface.cancel();
                    }
                })
                .show();
    }

    /**
     * Opens the file chooser selected by FILE_CHOOSER with inputFormat as the filter. The start
     * folder depends on requestCode. The result comes back to onActivityResult under the same
     * requestCode.
     */
    public void chooseOneFile(String inputFormat, int requestCode){
        Intent intent = tool.getIntentFileChooser(SetupActivity.this, FILE_CHOOSER);
        intent.putExtra("FILE_FILTER", inputFormat);
        switch (requestCode){
            case 264:   // 地形陰影檔
                intent.putExtra("START_PATH", hillShadingPath);
                // USE_CHOOSER is set to "TREE" for codes 264, 280, 260, 261 and 262. Codes 266 and
                // 268 leave it unset.
                intent.putExtra("USE_CHOOSER", "TREE");
                break;
            case 280:   // 旅遊照片
                intent.putExtra("START_PATH", travelPicturePath);
                intent.putExtra("USE_CHOOSER", "TREE");
                break;
            case 260:   // 地圖檔
                intent.putExtra("START_PATH", mapFilePath);
                intent.putExtra("USE_CHOOSER", "TREE");
                break;
            case 261:   // 疊加地圖檔
                // With no overlay file chosen yet, the chooser starts in the map file folder.
                if(tool.isEmptyString(overlayMapFile))
                    intent.putExtra("START_PATH", mapFilePath);
                else
                    intent.putExtra("START_PATH", overlayMapFile);
                intent.putExtra("USE_CHOOSER", "TREE");
                break;
            case 262:   // 繪圖樣式檔
                intent.putExtra("START_PATH", renderFilePath);
                intent.putExtra("USE_CHOOSER", "TREE");
                break;
            case 266:   // 線上圖磚定義檔
                intent.putExtra("START_PATH", mapSourcePath);
                break;
            case 268:
                intent.putExtra("START_PATH", WADI_PATH);
                break;
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * Opens ColorChooser starting at defColor, passed under "Color". The picked color returns
     * under requestCode.
     */
    public void chooseOneColor(int defColor, int requestCode) {
        Intent intent = new Intent(this, ColorChooser.class);
        intent.putExtra("Color",  defColor);
        startActivityForResult(intent, requestCode);
    }
}
