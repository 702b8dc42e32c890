package tw.fenvitia.balawu.wadi;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.MyConstant;

/**
 * 設定頁面 Activity.
 */
public class SetupActivity extends AppCompatActivity {
    TextView valMapPath, valHillShadingPath, valPicturePath, valMapSourcePath, valOverlayMapFile,
            valRenderPath, valAutoSendIntervalTime;

    TextView txtIntervalTimes, txtGpsSpeed, txtTrackLineWidth,
            txtIntervalDist, txtGpsAccuracy, txtMapLevel,
            txtHideTimes, txtOverlayMapAlpha, txtCircleNearRadius,
            txtPauseCenterTimes, txtLineArrowDensity, txtGridLineMinLevel,
            txtFarAwayDistance, txtNearMarkerDistance, txtMapTextSize,
            txtMarkerLabelSize, txtMarkerBitmapSize, txtMapPicZoomRate,
            txtStaticTextSize, txtMileStoneInterval, txtGridLineWidth, txtWindyMapLevel,
            txtDirectionTimes, txtDirectionDegree, txtTravelPlayRate, txtPictureShowTimes,
            txtCWArainRange, txtBigFileSize, txtChartMinHeight, txtRDPFactor, txtTileScaleFactor,
            txtCircleNearAlpha, txtMarkerLabelBackgroundAlpha, txtChartFillAlpha,
            txtCircleNearColor, txtKmzPictureSize,
            txtMarkerLabelColor, txtMarkerLabelBackgroudColor,
            txtInaturaMonthRange, txtInaturaBegDay, txtInaturaEndDay,
            txtRefLineColor, txtRecLineColor, txtGridLineColor, txtGuideLineColor, txtLineArrowColor;

    /**
     * The four coordinate bounds are EditText fields; every other value is a TextView that opens a
     * dialog or picker on click.
     */
    EditText txtInaturaMinLat, txtInaturaMinLon, txtInaturaMaxLat, txtInaturaMaxLon;

    /**
     * Starting values. initLayoutByCookies displays whatever these hold at the time it runs.
     */
    int LocationChange_TIME = 5;
    int LocationChange_DIST = 5;
    int LocationAccuracyRange = 20;
    int LocationSpeedRange = 10;
    int DirectionChange_TIME = 5;
    int DirectionChange_DEGRESS = 5;
    int panelHideTimes = 0;
    int pauseCenterTimes = 10;
    int AUTO_SEND_INTERVAL_TIME = 0;
    String WATCHER_EMAIL = "";
    String LINE_NOTIFY_API = "";
    int windyMapLevel = 12;
    int cwaRainRange = 5;
    /**
     * The near-circle default carries alpha 0x20 in its top byte, while circleNearAlpha starts at
     * 0x30 and is applied separately when drawing the swatch.
     */
    int defRefLineColor = Color.BLUE, defRecLineColor = Color.RED,
            defGridLineColor = 0xFFBF00D7, defGuideLineColor = 0xFFEEEE00,
            defCircleNearColor = 0x2000FF00; // with alpha color
    int recLineColor = Color.RED;
    int refLineColor = Color.BLUE;
    int trackLineWidth = 12;
    int lineArrowColor = Color.RED;
    int lineArrowDensity = 0;
    int travelPlayRate = 60;
    int pictureShowTimes = 5;
    int farAwayDistance = 50;
    int nearMarkerDistance = 50;
    int chartMinHeight = 800;
    int kmzPictureSize = 512;
    int bigFileSize = 5;

    int defZoomLevel = 18;
    float mapTextSize = 1.0f;
    float mapPicZoomRate = 1.0f;
    float overlayMapAlpha = 1f;
    String mapFilePath, hillShadingPath, mapSourcePath = defMapSourcePath, overlayMapFile,
            renderFilePath, travelPicturePath;
    int gridLineMinLevel = 14;
    int gridLineWidth = 2,
            gridLineColor = defGridLineColor,
            guideLineColor = defGuideLineColor;
    int circleNearRadius = 100,
            circleNearAlpha = 0x30,
            circleNearColor = defCircleNearColor;
    int defMarkerLabelColor = 0xFFFC00FC;
    int markerBitmapSize = 36,
            markerLabelSize = 42,
            markerLabelColor = defMarkerLabelColor,
            markerLabelBackgroundColor = Color.YELLOW,
            markerLabelBackgroundAlpha = 128;
    int mileStoneInterval = 0;
    int staticTextSize = 36;
    int chartFillAlpha = 32;
    BalaTool tool = new BalaTool(SetupActivity.this);

    int iNaturaMonthRange = 6;
    String iNaturaBegDay = "";
    String iNaturaEndDay = "";
    boolean isInitial = false;

    /**
     * The default bounds span latitude 0 to 90 and longitude 0 to 180, the north-eastern quarter
     * of the globe.
     */
    double iNaturaMinLat = 0.0;
    double iNaturaMinLon = 0.0;
    double iNaturaMaxLat = 90.0;
    double iNaturaMaxLon = 180.0;

    float tileScaleFactor = 1.0f;
    float rdpFactor = 1.5f;
    MyConstant wadiConstant = new MyConstant(SetupActivity.this);

    // 由 cookie 設定初始化畫面
    public void initLayoutByCookies() {
        // isInitial is true only while this method copies the stored values into the views, so
        // other code can tell this fill from a user edit. It is reset at the end, so anything
        // added between these lines must not return early.
        isInitial = true;
        txtWindyMapLevel.setText("" + windyMapLevel);
        txtCWArainRange.setText("" + cwaRainRange);
        txtDirectionTimes.setText("" + DirectionChange_TIME);
        txtDirectionDegree.setText("" + DirectionChange_DEGRESS);
        // Alpha and zoom rate use two decimals, e.g. 0.5 shows as "0.50", while text size, tile
        // scale and the RDP factor use one.
        txtOverlayMapAlpha.setText(String.format("%.2f", overlayMapAlpha));
        txtMapLevel.setText("" + defZoomLevel);
        txtMapTextSize.setText(String.format("%.1f", mapTextSize));
        txtTileScaleFactor.setText(String.format("%.1f", tileScaleFactor));
        txtIntervalTimes.setText("" + LocationChange_TIME);
        txtIntervalDist.setText("" + LocationChange_DIST);
        txtGpsAccuracy.setText("" + LocationAccuracyRange);
        txtGpsSpeed.setText("" + LocationSpeedRange);
        txtHideTimes.setText("" + panelHideTimes);
        txtPauseCenterTimes.setText("" + pauseCenterTimes);
        txtTrackLineWidth.setText("" + trackLineWidth);
        txtLineArrowDensity.setText("" + lineArrowDensity);
        txtFarAwayDistance.setText("" + farAwayDistance);
        txtNearMarkerDistance.setText("" + nearMarkerDistance);
        valAutoSendIntervalTime.setText("" + AUTO_SEND_INTERVAL_TIME);
        txtMarkerBitmapSize.setText("" + markerBitmapSize);
        txtMarkerLabelSize.setText("" + markerLabelSize);
        txtTravelPlayRate.setText("" + travelPlayRate);
        txtPictureShowTimes.setText("" + pictureShowTimes);
        txtMileStoneInterval.setText("" + mileStoneInterval);
        txtRDPFactor.setText(String.format("%.1f", rdpFactor));

        txtGridLineWidth.setText("" + gridLineWidth);
        txtGridLineMinLevel.setText("" + gridLineMinLevel);
        txtCircleNearRadius.setText("" + circleNearRadius);
        txtCircleNearAlpha.setText("" + circleNearAlpha);
        txtMarkerLabelBackgroundAlpha.setText("" + markerLabelBackgroundAlpha);
        txtChartMinHeight.setText("" + chartMinHeight);
        txtMapPicZoomRate.setText(String.format("%.2f", mapPicZoomRate));
        txtChartFillAlpha.setText("" + chartFillAlpha);
        txtKmzPictureSize.setText("" + kmzPictureSize);
        txtStaticTextSize.setText("" + staticTextSize);
        txtBigFileSize.setText("" + bigFileSize);

        // iNatura 相關
        txtInaturaMonthRange.setText("" + iNaturaMonthRange);
        txtInaturaBegDay.setText("" + iNaturaBegDay);
        txtInaturaEndDay.setText("" + iNaturaEndDay);
        // Coordinates go through trimTailZero with "%.5f", the same call whichClicked uses to
        // prefill the input dialog, so the dialog starts with the text shown here.
        txtInaturaMinLat.setText(tool.trimTailZero(iNaturaMinLat, "%.5f"));
        txtInaturaMaxLat.setText(tool.trimTailZero(iNaturaMaxLat, "%.5f"));
        txtInaturaMinLon.setText(tool.trimTailZero(iNaturaMinLon, "%.5f"));
        txtInaturaMaxLon.setText(tool.trimTailZero(iNaturaMaxLon, "%.5f"));

        isInitial = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String selFilePath;
        File selFile;
        int prewColor;
        // 870 is handled before the RESULT_OK check, so settings are read again and the layout
        // redrawn however that screen was closed.
        if (requestCode == 870) { // 重新取得條件並繪出 Layout
            readCookies();
            redrawLayout();
        }
        super.onActivityResult(requestCode, resultCode, data);
        // Every other request code is acted on only when the child returned RESULT_OK.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // A picked file is taken only when the path is non-empty and the file exists.
                // Cookies are saved either way, so the stored map path keeps its old value on a
                // bad pick.
                case 260: // map file
                    selFilePath = data.getStringExtra("SELECT_FILE");
                    selFile = new File(selFilePath);
                    if (selFilePath.length() > 0 && selFile.exists()) {
                        mapFilePath = selFilePath;
                        valMapPath.setText(selFilePath);
                    }
                    saveCookies();
                    break;
                case 261: // overlay map file
                    selFilePath = data.getStringExtra("SELECT_FILE");
                    selFile = new File(selFilePath);
                    if (selFilePath.length() > 0 && selFile.exists()) {
                        overlayMapFile = selFilePath;
                        valOverlayMapFile.setText(selFilePath);
                    }
                    saveCookies();
                    break;
                case 262: // render xml file
                    selFilePath = data.getStringExtra("SELECT_FILE");
                    selFile = new File(selFilePath);
                    if (selFilePath.length() > 0 && selFile.exists()) {
                        renderFilePath = selFilePath;
                        valRenderPath.setText(selFilePath);
                    }
                    saveCookies();
                    break;
                case 264: // choose hill-shading hgt file
                    selFilePath = data.getStringExtra("SELECT_FILE");
                    selFile = new File(selFilePath);
                    if (selFilePath.length() > 0 && selFile.exists()) {
                        // Only the folder is kept, by cutting "/" plus the file name off the path.
                        // For example, "/sdcard/dem/N23E120.hgt" becomes "/sdcard/dem". Cookies
                        // are saved only when the file is accepted.
                        hillShadingPath = selFilePath.replace(File.separator + selFile.getName(), "");
                        valHillShadingPath.setText(hillShadingPath);
                        saveCookies();
                    }
                    break;
                case 266: // Map source XML file
                    selFilePath = data.getStringExtra("SELECT_FILE");
                    selFile = new File(selFilePath);
                    if (selFilePath.length() > 0 && selFile.exists()) {
                        mapSourcePath = selFilePath;
                        valMapSourcePath.setText(selFilePath);
                    }
                    saveCookies();
                    break;
                case 268: // WADI ini XML File
                    selFilePath = data.getStringExtra("SELECT_FILE");
                    selFile = new File(selFilePath);
                    if (selFilePath.length() > 0 && selFile.exists()) {
                        // The imported ini file replaces the settings, so they are read back and
                        // the layout rebuilt. saveCookies is not called here.
                        wadiConstant.importWadiIniXML(selFilePath);
                        readCookies(); // 重新取得條件並繪出 Layout
                        redrawLayout();
                    }
                    break;
                case 280: // choose travel picture path
                    selFilePath = data.getStringExtra("SELECT_FILE");
                    selFile = new File(selFilePath);
                    if (selFilePath.length() > 0 && selFile.exists()) {
                        // As with hill shading, the chosen picture only points to its folder, e.g.
                        // "/sdcard/trip/a.jpg" gives "/sdcard/trip".
                        travelPicturePath = selFilePath.replace(File.separator + selFile.getName(), "");
                        valPicturePath.setText(travelPicturePath);
                        saveCookies();
                    }
                    break;
                case 710:
                    // If the result has no "Color" extra, the default for that line is used
                    // instead of the current value.
                    prewColor = data.getIntExtra("Color", defRefLineColor);
                    refLineColor = prewColor;
                    txtRefLineColor.setBackgroundColor(refLineColor);
                    saveCookies();
                    break;
                case 720:
                    prewColor = data.getIntExtra("Color", defRecLineColor);
                    recLineColor = prewColor;
                    txtRecLineColor.setBackgroundColor(recLineColor);
                    saveCookies();
                    break;
                case 722:
                    // The arrow colour falls back to the default record-line colour, not to an
                    // arrow default of its own.
                    prewColor = data.getIntExtra("Color", defRecLineColor);
                    lineArrowColor = prewColor;
                    txtLineArrowColor.setBackgroundColor(lineArrowColor);
                    saveCookies();
                    break;
                case 730:
                    prewColor = data.getIntExtra("Color", defGridLineColor);
                    gridLineColor = prewColor;
                    txtGridLineColor.setBackgroundColor(gridLineColor);
                    saveCookies();
                    break;
                case 740:
                    prewColor = data.getIntExtra("Color", defGuideLineColor);
                    guideLineColor = prewColor;
                    txtGuideLineColor.setBackgroundColor(guideLineColor);
                    saveCookies();
                    break;
                case 750:
                    // The stored colour is kept as returned, but its swatch is drawn with
                    // circleNearAlpha applied, so the alpha setting shows on the sample.
                    // defCircleNearColor already has its own alpha byte.
                    prewColor = data.getIntExtra("Color", defCircleNearColor);
                    circleNearColor = prewColor;
                    txtCircleNearColor.setBackgroundColor(tool.changeColorAlpha(circleNearColor, circleNearAlpha));
                    saveCookies();
                    break;
                case 760:
                    prewColor = data.getIntExtra("Color", defMarkerLabelColor);
                    markerLabelColor = prewColor;
                    txtMarkerLabelColor.setBackgroundColor(markerLabelColor);
                    saveCookies();
                    break;
                case 762:
                    // With no "Color" extra the label background becomes white, although the field
                    // starts as yellow.
                    prewColor = data.getIntExtra("Color", Color.WHITE);
                    markerLabelBackgroundColor = prewColor;
                    // As with the near circle, the swatch applies markerLabelBackgroundAlpha on
                    // top of the chosen colour.
                    txtMarkerLabelBackgroudColor.setBackgroundColor(tool.changeColorAlpha(markerLabelBackgroundColor, markerLabelBackgroundAlpha));
                    saveCookies();
                    break;
            }
        }
    }

    /**
     * 統一的 OnClick 事件 Handler.
     *
     * @param view paramView
     */
    public void whichClicked(View view) {
        // This single click handler serves every settable row. File and colour rows start a child
        // screen whose request code must match a case in onActivityResult: 260, 261, 262, 264, 266
        // and 280 for files, and 710 to 762 for colours.
        switch (view.getId()) {
            case R.id.txtInaturaMinLat:
                textInputer("INATURA_MIN_LAT", "iNaturaList起始緯度", tool.trimTailZero(iNaturaMinLat, "%.5f"));
                break;
            case R.id.txtInaturaMinLon:
                textInputer("INATURA_MIN_LON", "iNaturaList起始經度", tool.trimTailZero(iNaturaMinLon, "%.5f"));
                break;
            case R.id.txtInaturaMaxLat:
                textInputer("INATURA_MAX_LAT", "iNaturaList截止緯度", tool.trimTailZero(iNaturaMaxLat, "%.5f"));
                break;
            case R.id.txtInaturaMaxLon:
                textInputer("INATURA_MAX_LON", "iNaturaList截止經度", tool.trimTailZero(iNaturaMaxLon, "%.5f"));
                break;
            // Both day fields share one chooser. It receives the view, so it can tell the start
            // day from the end day.
            case R.id.txtInaturaEndDay:
            case R.id.txtInaturaBegDay:
                dateChooser(view);
                break;
            case R.id.recMyName:
                textInputer("I_AM_HERE_MY_NAME", "我的名字", MY_NAME);
                break;
            case R.id.recMapSourcePath:
                // Map source and render theme both filter on "*.xml"; only the request code (266
                // or 262) decides which setting the chosen file fills.
                chooseOneFile("*.xml", 266);
                break;
            case R.id.recHillShadingPath:
                chooseOneFile("*.hgt", 264);
                break;
            case R.id.recMapPath:
                chooseOneFile("*.map", 260);
                break;
            case R.id.recRenderPath:
                chooseOneFile("*.xml", 262);
                break;
            case R.id.recOverlayMapPath:
                chooseOneFile("*.map", 261);
                break;
            case R.id.recPicturePath:
                // A picture file is picked here, but only its folder is stored (request 280).
                chooseOneFile("*.jpg", 280);
                break;
            case R.id.recRefGPXpath:
                clearParameter("參考軌跡檔");
                break;
            case R.id.recRefLineColor:
                chooseOneColor(refLineColor, 710);
                break;
            case R.id.recGridLineColor:
                chooseOneColor(gridLineColor, 730);
                break;
            case R.id.recGuideLineColor:
                chooseOneColor(guideLineColor, 740);
                break;
            case R.id.recCircleNearColor:
                chooseOneColor(circleNearColor, 750);
                break;
            case R.id.recMarkerLabelColor:
                chooseOneColor(markerLabelColor, 760);
                break;
            case R.id.recMarkerLabelBackgroundColor:
                chooseOneColor(markerLabelBackgroundColor, 762);
                break;
            case R.id.recRecLineColor:
                chooseOneColor(recLineColor, 720);
                break;
            case R.id.recLineArrowColor:
                chooseOneColor(lineArrowColor, 722);
                break;
            case R.id.recEndPoint:
                clearParameter("終點位置");
                break;
            case R.id.recTelegramToken:
                textInputer("TELEGRAM_TOKEN", "Telegram token", TELEGRAM_TOKEN);
                break;
            case R.id.recTelegramChatID:
                textInputer("TELEGRAM_CHAT_ID", "Telegram Chat ID", TELEGRAM_CHAT_ID);
                break;
            case R.id.recLineNotifyToken:
                textInputer("LINE_NOTIFY_TOKEN", "Line Notify 權杖", LINE_NOTIFY_TOKEN);
                break;
            case R.id.recLineNotifyAPI:
                textInputer("LINE_NOTIFY_API", "Line Notify 部署作業ID", LINE_NOTIFY_API);
                break;
            case R.id.recGoogleSheetId:
                textInputer("GOOGLE_SHEET_ID", "Google試算表ID", GOOGLE_SHEET_ID);
                break;
            case R.id.recWatcherEmail:
                textInputer("WATCHER_EMAIL", "留守人email", WATCHER_EMAIL);
                break;
            // The search buttons choose from a list for the same keys that the matching rec rows
            // edit as free text.
            case R.id.searchLineNotifyToken:
                chooseFromCheckList("LINE_NOTIFY_TOKEN");
                break;
            case R.id.searchLineNotifyAPI:
                chooseFromCheckList("LINE_NOTIFY_API");
                break;
            case R.id.searchGoogleSheetId:
                chooseFromCheckList("GOOGLE_SHEET_ID");
                break;
            case R.id.searchTelegramChatId:
                chooseFromCheckList("TELEGRAM_CHAT_ID");
                break;
            case R.id.recInaturaQueryText:
                textInputer("INATURA_QUERY_TEXT", "iNaturaList查詢描述/標籤", iNaturaQueryText);
                break;
            case R.id.recInaturaUserList:
                textInputer("INATURA_USER_LIST", "iNaturaList上傳人員清單", iNaturaUserList);
                break;
        }
    }

}
