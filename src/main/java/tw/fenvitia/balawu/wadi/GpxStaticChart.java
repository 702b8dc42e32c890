/*
 * Shows a chart and its statistics for one track, taken either from a recorded track (an integer
 * id) or from a GPX file path. onCreate reads saved preferences and the launching intent, then
 * picks a mode in curChart. showSingleChart sends each redraw through TrackUtils.init,
 * clearLayout, initRecChart or initRefChart, and showChart, in that order. The chart held in
 * trackUtils.viewXY is turned into a bitmap sized to the measured imgChart. curTitle and curColor,
 * set by showTitle, are reused when saving a picture, and marker choices are written back to
 * shared preferences.
 */
package tw.fenvitia.balawu.wadi;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.MyImageView;
import tw.fenvitia.balawu.toolbox.TrackUtils;

/**
 * Screen that draws one track's chart, can overlay a second track, and exports the chart as a
 * picture or a PDF.
 */
public class GpxStaticChart extends AppCompatActivity {
    /**
     * Values for curChart: NONE means nothing is shown, RECORD means a track loaded by database
     * id, GPX_FILE means a track loaded from a file path.
     */
    static final int CURRENT_CHART_NONE = -1;
    static final int CURRENT_CHART_RECORD = 1;
    static final int CURRENT_CHART_GPX_FILE = 2;
    private static String ROOT_OLD = Environment.getExternalStorageDirectory().getAbsolutePath();
    private static String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    private String WADI_PATH = ROOT + File.separator + "wadi" + File.separator;
    /**
     * Request code that showGPXSummary passes to startActivityForResult for the summary screen.
     */
    static final int REQUEST_GPX_SUMMARY = 242;
    int defRefLineColor = Color.BLUE;
    int defRecLineColor = Color.RED;
    /**
     * Both line colours start at these defaults and are replaced in readCookies by the saved
     * values.
     */
    int recLineColor = defRecLineColor;
    int refLineColor = defRefLineColor;
    /**
     * readCookies overwrites this, and its saved default is false, so true only holds if onCreate
     * never runs.
     */
    boolean isShowMarker = true;
    /**
     * Holds "ALL", "NONE_MARKER", a comma-separated type list ending in a comma, or "" when
     * markers are hidden, as chosen in chooseShowMarker.
     */
    String chartMarkerShowType = "ALL";
    /**
     * Scales the saved picture, where 36 is the baseline that gives 1920x1080 pixels.
     */
    int staticTextSize = 36;
    /**
     * Any value below 1 counts as no record, both in the mode choice and in the guards.
     */
    int curRecGPXid = -1;                  //記錄目前記錄gpx id
    String curfilePath;                  //記錄檔案gpx目前路徑
    /**
     * Fallback path read from preferences, used when the intent carries no file path.
     */
    String tmpfilePath;                  //記錄讀檔gpx目前路徑
    String msg;
    BalaTool tool = new BalaTool(this);
    TextView txtTitle;                        //標題
    TextView txtDistance;                   //距離
    TextView txtTimes;                      //時間 hh::mm:ss
    TextView txtTimesRange;                 //起始時間 yyyy/mm/dd
    TextView txtKMhrs;                      //時速
    TextView txtEle;                        //高程差
    TextView txtMinEle;                     //最低海拔
    TextView txtMaxEle;                     //最高海拔
    TextView txtUpEle;                      //上升高
    TextView txtDownEle;                    //下降高
    /**
     * Decides which track showSingleChart, showChart and showGPXSummary work on.
     */
    int curChart = CURRENT_CHART_NONE;      //記錄目前圖表類別: -1:無 1:記錄圖表 2:檔案圖表
    MyImageView imgChart;               //圖表
    /**
     * Both stay 0 until the first layout pass measures imgChart, and chart2Image falls back to the
     * screen size while they are 0.
     */
    int chartW;
    int chartH;
    TrackUtils trackUtils;
    /**
     * Stays null until onCreateOptionsMenu runs, and changeButtonColor reads it.
     */
    Menu curMenu;
    /**
     * Last title and colour shown, reused by savePicture and generatePDF for the file name and the
     * chart colour.
     */
    String curTitle = "";
    int curColor = Color.RED;
    String MY_NAME = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gets the layout and toolbar ids before any findViewById lookup below.
        tool.setNormalMode(R.layout.activity_static, R.id.staticToolbar, false);
        txtTitle = findViewById(R.id.txtGpxName);
        //圖表資料
        txtDistance = findViewById(R.id.txtDistance);
        txtTimes = findViewById(R.id.txtTimesTotal);
        txtTimesRange = findViewById(R.id.txtTimesRange);
        txtKMhrs = findViewById(R.id.txtKMhrs);
        txtEle = findViewById(R.id.txtLine2);
        txtMinEle = findViewById(R.id.txtMinEle);
        txtMaxEle = findViewById(R.id.txtMaxEle);
        txtUpEle = findViewById(R.id.txtUpEle);
        txtDownEle = findViewById(R.id.txtDownEle);

        imgChart = findViewById(R.id.imgChart);
        // The listener removes itself first so it runs only once, after the first layout. It then
        // stores the real view size and redraws at that size, replacing any bitmap drawn earlier
        // from the screen-size fallback.
        ViewTreeObserver vto = imgChart.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                imgChart.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                chartW = imgChart.getWidth();
                chartH = imgChart.getHeight();
                setChartImage(chartW, chartH);
            }
        });

        // All swipe and long-click callbacks are empty, so gestures on the chart do nothing here.
        imgChart.setmListener(new MyImageView.OnSlipListener() {
            @Override
            public void slip2Left() {
            }

            @Override
            public void slip2Right() {
            }

            @Override
            public void slip2Top() {
            }

            @Override
            public void slip2Bottom() {
            }

            @Override
            public void longClick() {
            }
        });

        // Hides the statistics panel in landscape and shows it in portrait.
        getScreenOrentation();

        trackUtils = new TrackUtils(this);

        // Must run before the intent is read, because tmpfilePath, the fallback below, comes from
        // preferences.
        readCookies();
        Intent i = getIntent();
        curfilePath = i.getStringExtra("REF_GPX_PATH");
        curRecGPXid = i.getIntExtra("REC_GPX_ID", -1);
        // Example: an intent with no REF_GPX_PATH extra takes the saved path. Because the saved
        // default is "", the path is then empty but not null.
        if (curfilePath == null || curfilePath.length() < 1) {
            curfilePath = tmpfilePath;
        }
        // A record id above 0 wins over a file path. An empty but non-null saved path still
        // selects GPX_FILE, and initRefChart then returns early on it. With neither, the mode
        // stays NONE and showSingleChart only clears the layout.
        if (curChart == CURRENT_CHART_NONE) {
            if (curRecGPXid > 0) {
                curChart = CURRENT_CHART_RECORD;
            } else if (curfilePath != null) {
                curChart = CURRENT_CHART_GPX_FILE;
            }
        }

        tool.getCurrentDate();
        showSingleChart();
        // Logs the visit to this screen under the saved user name.
        tool.upload2UseLog(MY_NAME, "統計圖表", 0, 0, 0, "");
    }

    protected void onResume() {
        super.onResume();
        imgChart.setViewStatus(1);
    }

    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_static, menu);
        // Kept so changeButtonColor can later find the marker item.
        curMenu = menu;
        // Sets the marker icon from the isShowMarker value loaded in readCookies.
        changeButtonColor(R.id.showMarker);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.showMarker:
                chooseShowMarker(id);
                break;
            case R.id.showRecChart:
                showRecChart(null);
                break;
            case R.id.showRefChart:
                showRefChart(null);
                break;
            case R.id.showBothChart:
                showBothChart(null);
                break;
            case R.id.showSummary:
                showGPXSummary();
                break;
            case R.id.savePicture:
                confirmSavePicture();
                break;
            default:
                break;
        }

        // Every item, handled or not, is still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Redraws whichever single chart curChart names. It is used at startup and after marker
     * changes.
     */
    public void showSingleChart() {
        switch (curChart) {
            case CURRENT_CHART_NONE:
                clearLayout();
                break;
            case CURRENT_CHART_RECORD:
                showRecChart(null);
                break;
            case CURRENT_CHART_GPX_FILE:
                showRefChart(null);
                break;
        }
    }

    /**
     * Draws the current chart in full first. It then re-initialises trackUtils with the other
     * source, passing false so the title and statistics of the first track stay on screen, and
     * adds that source's dataX/dataY as a second line in its own colour. With no current chart it
     * does nothing.
     */
    public void showBothChart(View v) {
        switch (curChart) {
            case CURRENT_CHART_RECORD:
                showRecChart(null);
                initRefChart(false);
                trackUtils.init(curfilePath, false);
                showCompareChart(refLineColor);
                break;
            case CURRENT_CHART_GPX_FILE:
                showRefChart(null);
                initRecChart(false);
                trackUtils.init(curRecGPXid, false);
                showCompareChart(recLineColor);
                break;
        }
    }

    /**
     * Only the marker item is handled: a red marker icon when markers are shown, the add-marker
     * icon otherwise.
     */
    public void changeButtonColor(int curButton) {
        switch (curButton) {
            case R.id.showMarker:
                MenuItem itemShowMarker = curMenu.findItem(R.id.showMarker);
                if (isShowMarker) {
                    itemShowMarker.setIcon(R.drawable.ic_marker_red);
                } else {
                    itemShowMarker.setIcon(R.drawable.ic_add_marker);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Any orientation other than landscape or portrait leaves the panel's visibility unchanged.
     */
    public void getScreenOrentation() {
        Configuration config = getResources().getConfiguration();
        LinearLayout lay2 = findViewById(R.id.subStaticData);
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lay2.setVisibility(View.GONE);
        }
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            lay2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the summary screen with GPX_FROM set to "FILE" plus the path, or "DB" plus the record
     * id. A toast is shown instead when the current mode has no usable source.
     */
    public void showGPXSummary() {
        Intent summary = new Intent(this, GpxSummary.class);
        switch (curChart) {
            case CURRENT_CHART_NONE:
                showMessage("未選擇軌跡檔/記錄!!");
                break;
            case CURRENT_CHART_GPX_FILE:
                if (curfilePath == null || curfilePath.length() < 1) {
                    showMessage("未選擇參考軌跡檔!!");
                }
                else {
                    summary.putExtra("GPX_FROM", "FILE");
                    summary.putExtra("REF_GPX_PATH", curfilePath);
                    startActivityForResult(summary, REQUEST_GPX_SUMMARY);
                }
                break;
            case CURRENT_CHART_RECORD:
                if (curRecGPXid < 1){
                    showMessage("未選擇軌跡記錄!!");
                }
                else {
                    summary.putExtra("GPX_FROM", "DB");
                    summary.putExtra("REC_GPX_ID", curRecGPXid);
                    startActivityForResult(summary, REQUEST_GPX_SUMMARY);
                }
                break;
        }
    }

    /**
     * trackUtils.init must come before initRecChart, because initRecChart reads gpxName and the
     * statistics that init has just loaded.
     */
    public void showRecChart(View v) {
        curChart = CURRENT_CHART_RECORD;
        trackUtils.init(curRecGPXid, true);
        clearLayout();
        initRecChart(true);
        showChart(recLineColor);
    }

    /**
     * Same order as showRecChart, but loads from curfilePath and draws in the reference colour.
     */
    public void showRefChart(View v) {
        tool.getCurrentDate();
        curChart = CURRENT_CHART_GPX_FILE;
        trackUtils.init(curfilePath, true);
        clearLayout();
        initRefChart(true);
        showChart(refLineColor);
    }

    /**
     * With update false it only checks that a record exists. showBothChart uses that to add an
     * overlay without touching the title or the statistics.
     */
    public void initRecChart(boolean update) {
        if (curRecGPXid < 1) {
            showMessage("無記錄中軌跡");
            return;
        }
        if (update) {
            msg = trackUtils.gpxName;
            showTitle(msg, recLineColor);
            showStatic();
        }
    }

    /**
     * An empty path returns silently, while a path to a missing file shows a toast. In both cases
     * the title and statistics stay as clearLayout left them.
     */
    public void initRefChart(boolean update) {
        if (curfilePath == null || curfilePath.length() < 1) {
            return;
        }
        File newf = new File(curfilePath);
        if (!newf.exists()) {
            showMessage("無此檔案: " + curfilePath);
            return;
        }
        if (update) {
            msg = trackUtils.gpxName;
            showTitle(msg, refLineColor);
            showStatic();
        }
    }

    /**
     * Fills the statistics from the track trackUtils last loaded. Distance is in metres and shown
     * in km, so 12345 becomes "12.35".
     */
    public void showStatic() {
        txtDistance.setText(String.format("%.2f", trackUtils.totalDistance / 1000.0));
        txtEle.setText(String.format("%,.0f", (trackUtils.maxEle - trackUtils.minEle)));
        // The date range, duration and speed are set only when both dates exist. Otherwise those
        // fields stay blank from clearLayout.
        if (trackUtils.gpxMinDate != null && trackUtils.gpxMaxDate != null) {
            String dateChart1 = tool.Date2String(trackUtils.gpxMinDate);
            // Cuts each date string to its first 16 characters.
            if (dateChart1.length() > 16) {
                dateChart1 = dateChart1.substring(0, 16);
            }
            String dateChart2 = tool.Date2String(trackUtils.gpxMaxDate);
            if (dateChart2.length() > 16) {
                dateChart2 = dateChart2.substring(0, 16);
            }
            msg = String.format("自: %s\n至: %s", dateChart1, dateChart2);
            txtTimesRange.setText(msg);
            txtTimes.setText(tool.second2HHMMSS(trackUtils.totalTimes / 1000));
            // totalTimes is in milliseconds. Example: 7200000 ms gives 7200 s, which is 2.0 hours,
            // and 12345 m over 2.0 h gives 6.17 km/h. A zero duration leaves the speed at 0.00.
            double totalhours = (trackUtils.totalTimes / 1000) / 3600.0;
            double km_hrs = 0.0;
            if (totalhours != 0) {
                km_hrs = (trackUtils.totalDistance / 1000.0) / totalhours;
            }
            txtKMhrs.setText(String.format("%.2f", km_hrs));
        }
        txtMinEle.setText(String.format("%,.0f", trackUtils.minEle));
        txtMaxEle.setText(String.format("%,.0f", trackUtils.maxEle));
        txtUpEle.setText(String.format("%,.0f", trackUtils.upEle));
        txtDownEle.setText(String.format("%,.0f", trackUtils.downEle));
    }

    //圖表與圖例
    public void showChart(int lineColor) {
        trackUtils.genChart(lineColor);
        chart2Image();
        Button curButton = null;
        switch (curChart) {
            case CURRENT_CHART_NONE:
                break;
            case CURRENT_CHART_RECORD:
                curButton = findViewById(R.id.btnRecChart);
                break;
            case CURRENT_CHART_GPX_FILE:
                curButton = findViewById(R.id.btnRefChart);
                break;
        }
        if (curButton != null) {
            curButton.setTextColor(lineColor);
        }
    }

    //將圖轉成圖Image
    public void chart2Image() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        if (chartW > 0) {
            width = chartW;
            height = chartH;
        } else {
            height = Math.min(height, width);
            width = (int) (height * 1.2);
        }
        setChartImage(width, height);
    }

    /**
     * Renders viewXY into a bitmap of the given size and shows it. The one-shot layout listener
     * calls this directly as well.
     */
    public void setChartImage(int width, int height) {
        Bitmap chart = tool.loadBitmapFromView(trackUtils.viewXY, width, height);   //將圖轉成圖Image
        imgChart.setImageBitmap(chart);
    }

    //比較檔案與記錄
    public void showCompareChart(int lineColor) {
        if (trackUtils.viewXY == null && imgChart == null) {
            return;
        }
        if (trackUtils.dataY.size() > 0 && trackUtils.dataX.size() > 0) {
            trackUtils.viewXY.addCompareChart(trackUtils.dataY, trackUtils.dataX, lineColor);
            chart2Image();
        }
    }

    /**
     * Resets both source buttons to black, empties the title in the record colour and blanks every
     * statistic field before a redraw.
     */
    public void clearLayout() {
        ((Button)findViewById(R.id.btnRecChart)).setTextColor(Color.BLACK);
        ((Button)findViewById(R.id.btnRefChart)).setTextColor(Color.BLACK);
        msg = "";
        showTitle(msg, recLineColor);
        txtDistance.setText("");
        txtEle.setText("");
        txtTimesRange.setText("");
        txtKMhrs.setText("");
        txtTimes.setText("");
        txtMinEle.setText("");
        txtMaxEle.setText("");
        txtUpEle.setText("");
        txtDownEle.setText("");
    }

    /**
     * Also records the title and colour that the save and PDF exports reuse.
     */
    public void showTitle(String newtitle, int newcolor) {
        curTitle = newtitle;
        curColor = newcolor;
        txtTitle.setText(curTitle);
        txtTitle.setTextColor(curColor);
    }

    /**
     * Offers three exports: the chart alone, the chart with statistics, or a PDF.
     */
    public void confirmSavePicture(){
        new AlertDialog.Builder(this)
                .setTitle("存成照片圖檔")
                .setMessage("[確定]:僅產生統計圖\n[含統計表]:包含軌跡統計資訊")
                .setIcon(R.drawable.ic_wadi_green)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        savePicture(false);
                    }
                })
                .setNegativeButton("含統計表", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        savePicture(true);
                    }
                })
                .setNeutralButton("PDF", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        generatePDF();
                    }
                })
                .show();
    }

    /**
     * Sizes scale with staticTextSize against 36. Example: 48 gives a ratio of 1.333, a 2560x1440
     * picture and a title size of 64. The name is the current title, or the system date when no
     * title is shown, with ".統計圖" appended.
     */
    public void savePicture(boolean saveWithStatic) {
        double ratio = (double) staticTextSize / 36.0;
        int photoW = (int) (1920 * ratio);
        int photoH = (int) (1080 * ratio);
        int titleSize = (int) ((double)staticTextSize / 36.0 * 48);
        int infoTextSize = staticTextSize;
        int descCellWidths = 40;
        String saveFileName;
        if (curTitle != null && curTitle.length() >= 1) {
            saveFileName = curTitle;
        } else {
            saveFileName = tool.getSystemStringDate();
        }
        saveFileName += ".統計圖";
        Bitmap bitmap = trackUtils.getChartAndDesc(photoW, photoH, titleSize, infoTextSize, descCellWidths, curColor, saveWithStatic, true, true, true, true);
        if (bitmap != null) {
            File saveFile = tool.saveBitmap2Picture(bitmap, saveFileName, "png", 100);
            // If the save returns no file, the method stops without a message.
            if (saveFile == null) return;
            String sFile = saveFile.getAbsolutePath();
            String message = "存檔完成:\n" + sFile;
            showMessage(message);
            // The bitmap is recycled before the viewer opens, and the viewer only needs the saved
            // file path.
            if (!bitmap.isRecycled()) tool.recycleBitmap(bitmap);
            tool.callPictureViewer(sFile);
        }
    }

    /**
     * Returns when there is no chart view or no title. Otherwise it renders the chart at a fixed
     * 2400x1600 and saves it as a PDF named after the title, or after the system date when the
     * title is empty.
     */
    public void generatePDF(){
        if (trackUtils.viewXY == null || curTitle == null) return;
        Bitmap bitmap = tool.loadBitmapFromView(trackUtils.viewXY, 2400, 1600);
        String pdfTitle;
        if (curTitle != null && curTitle.length() >= 1) {
            pdfTitle = curTitle;
        } else {
            pdfTitle = tool.getSystemStringDate();
        }
        File pdfFile = tool.changeFilename(pdfTitle, "pdf", "pdf");
        if (pdfFile != null) {
            String path = pdfFile.getAbsolutePath();
            tool.savePdfFile(path, bitmap, pdfTitle);
        }
    }

    /**
     * Short toast used for all status and error messages on this screen.
     */
    public void showMessage(String s) {
        Toast ts = Toast.makeText(this, s, Toast.LENGTH_SHORT);
        ts.show();
    }

    /**
     * Items 0 and 1 are presets that apply at once and close the dialog. Other items toggle single
     * marker types: the dialog writes the new check state into itemCheck before calling the
     * listener, so the type string and shown flag are rebuilt from it and saved. The chart is only
     * redrawn after one of the buttons is pressed.
     */
    public void chooseShowMarker(final int curButton) {
        final String[] listMarkerName = tool.getListMarkerName();
        final boolean[] itemCheck = tool.getListMarkerChecked(chartMarkerShowType);
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_marker_red)
                .setTitle("顯示/隱藏 標記")
                .setMultiChoiceItems(listMarkerName, itemCheck, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        switch (which) {
                            case 0: //無標示
                                isShowMarker = true;
                                chartMarkerShowType = "NONE_MARKER";
                                refreshChart(curButton);
                                dialog.dismiss();
                                break;
                            case 1: //選定顯示
                                isShowMarker = true;
                                chartMarkerShowType = "PEAK,SURVEYPOINT,REST,CAMPGROUND,";
                                refreshChart(curButton);
                                dialog.dismiss();
                                break;
                            default:
                                // Rebuilds the type string and the shown flag from every checked
                                // box, not only the one just clicked.
                                chartMarkerShowType = tool.getMarkerShowType(itemCheck);
                                isShowMarker = tool.getMarkerShowCount(itemCheck);
                                saveCookiesMarkerShowType();
                        }
                    }
                })
                .setPositiveButton("顯示全部", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isShowMarker = true;
                        chartMarkerShowType = "ALL";
                        refreshChart(curButton);
                    }
                })
                .setNeutralButton("隱藏全部", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isShowMarker = false;
                        chartMarkerShowType = "";
                        refreshChart(curButton);
                    }
                })
                .setNegativeButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        refreshChart(curButton);
                    }
                })
                .show();
    }

    /**
     * Saves the marker choice, updates the menu icon, then redraws the current chart. The icon
     * update needs curMenu, which is set by the time a menu item can open the dialog.
     */
    public void refreshChart(int curButton) {
        saveCookiesMarkerShowType();
        changeButtonColor(curButton);
        showSingleChart();
    }

    /**
     * Loads line colours, the fallback file path, marker settings, the export text size and the
     * user name, each with a default for first use.
     */
    public void readCookies() {
        SharedPreferences cookies = PreferenceManager.getDefaultSharedPreferences(this);
        recLineColor = cookies.getInt("REC_LINE_COLOR", defRecLineColor);
        refLineColor = cookies.getInt("REF_LINE_COLOR", defRefLineColor);
        tmpfilePath = cookies.getString("REF_GPX_PATH", "");
        isShowMarker = cookies.getBoolean("GPX_STATIC_SHOW_MARKER", false);
        chartMarkerShowType = cookies.getString("CHART_MARKER_SHOW_TYPE", "ALL");
        staticTextSize = cookies.getInt("STATIC_TEXT_SIZE", 36);
        MY_NAME = cookies.getString("I_AM_HERE_MY_NAME", "");
    }

    /**
     * Saves only the two marker settings. readCookies reads them back under the same keys on the
     * next start.
     */
    public void saveCookiesMarkerShowType() {
        tool.saveCookies("GPX_STATIC_SHOW_MARKER", isShowMarker);
        tool.saveCookies("CHART_MARKER_SHOW_TYPE", chartMarkerShowType);
    }
}
