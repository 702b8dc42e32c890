/*
 * Screen for tuning the settings used to turn a recorded GPS track into Google Earth tour files,
 * previewing the chart, title and marker pictures, and exporting KML or KMZ. Each setting lives in
 * a field of the activity: readCookies fills the fields from the default SharedPreferences,
 * refreshResult copies them into the views, and every editor (text and choice dialogs, seek-bar
 * dialog, color chooser results, check boxes, preset menu) changes a field and writes it back to
 * storage. The track comes either from the database id carried by the launching intent or from a
 * GPX file picked later, and setGpxValue then builds a fresh GpxExporter and a summary for it. The
 * exporter's readCookies is called before each preview drawing, after this screen has already
 * stored its settings.
 */
package tw.fenvitia.balawu.wadi;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.ColorChooser;
import tw.fenvitia.balawu.toolbox.DialogEditText;
import tw.fenvitia.balawu.toolbox.GpxExporter;
import tw.fenvitia.balawu.toolbox.GpxFile;
import tw.fenvitia.balawu.toolbox.MyConstant;
import tw.fenvitia.balawu.toolbox.PictureTool;
import tw.fenvitia.balawu.toolbox.SeekBarChooser;
import tw.fenvitia.balawu.toolbox.TrackUtils;

public  class GoogleEarthTour extends AppCompatActivity {
    /**
     * Helper built with this activity; it supplies the layout setup, message dialogs, stored-value
     * writes, list lookups and picture saving used below.
     */
    BalaTool tool = new BalaTool(this);
    /**
     * Chooser kind handed to tool.getIntentFileChooser; the initial value is replaced in
     * readCookies by tool.getCookieFileChooser().
     */
    String FILE_CHOOSER="TREE";
    /**
     * Name shown in txtMyName; edited through dialogInputText and stored under I_AM_HERE_MY_NAME,
     * the same key readCookies reads.
     */
    String MY_NAME="";
    /**
     * The initial values from here down are repeated as the fallback values in readCookies and
     * again in iniSetting; a changed default has to be changed in all three places, or a fresh
     * install and a reset will start from different values.
     */
    int kmzPictureSize = 512;
    String kmzPictureType="png";
    boolean isMapPicShowSpecialMarker = false;
    boolean isShowPhotoMarker = true;
    boolean isKmzPictureShowInfo = false;
    boolean isUseChartEle = true;
    boolean isUseMarkerSymbol = true;
    String chartMarkerShowType = "ALL";
    /**
     * Title position kept as fractions and shown with two decimals by refreshResult, so 0.5
     * appears as 0.50 and 0.01 as 0.01.
     */
    float titleX = (float)0.5;
    float titleY = (float)0.99;
    int titleAlpha = 0;
    int titleTextColor = Color.WHITE;
    int titleBgColor = MyConstant.KMLLineColor[3];
    int titleTextSize = 48;
    /**
     * 812+980 evaluates to 1792 pixels; the same sum is used by readCookies, tiltTopCenter and
     * iniSetting.
     */
    int titleWidthPixel = 812+980;       //文字框寬度，以像素計
    int markerEle=50;
    int markerTextSize =36;
    int markerTextColor = Color.BLACK;
    int markerBgColor = MyConstant.KMLLineColor[3];
    int markerAlpha = 255;
    /**
     * Computed once when the activity object is built: 36 * 0.6 = 21.6, cast to 21. Later changes
     * to markerTextSize, including those loaded by readCookies, do not change it.
     */
    int tipTextSize = (int)(markerTextSize*0.6);
    int trackWidth = 3;
    int trackColor= MyConstant.KMLLineColor[3];
    int totPlayTimes = 30;
    int playTimeFence = 4;
    int cameraTilt =60;
    int cameraEleAdd = 0;
    int ringTilt = 45;
    int slidePct = 90;
    int slidePlayTimes = 2;
    int chartStartTimes =4;
    int chartEndTimes =4;
    int spacesTimes =6;
    int ringStartTimes = 10;
    int ringEndTimes = 10;

    /**
     * movingIcon, markerTip, markerTipLoc and titleOverWidth are choice values: dialogSingleChoice
     * finds the current one's index in the matching MyConstant array by text and stores the chosen
     * entry back as text, so the array entries and the stored strings must stay identical.
     */
    String movingIcon= MyConstant.lstMovingIconName[0];
    String movingIconUrl= MyConstant.lstMovingIconUrl[0];
    String markerTip= MyConstant.lstMarkerTip[1];
    String markerTipLoc= MyConstant.lstMarkerTipLoc[0];
    String titleOverWidth = "縮小";

    /**
     * View references looked up once in onCreate; an id missing from the layout leaves a null
     * reference, and the first setText or setBackgroundColor on it in refreshResult throws.
     */
    TextView txtGpxName,txtSummary,txtTotalPlayTimes;
    TextView txtPlayTimeFence;
    TextView txtTrackWidth,txtTrackColor,txtMovingIcon;
    TextView txtMarkerEle,txtMarkerTextSize,txtMarkerAlpha;
    TextView txtMarkerTextColor,txtMarkerBgColor,txtMarkerTip,txtMarkerTipLoc;
    TextView txtCameraTilt,txtCameraEleAdd,txtSlidePct,txtSlidePlayTimes,txtMyName;
    TextView txtKmzPictureSize,txtKmzPictureType;
    TextView txtChartStartTimes,txtChartEndTimes,txtSpacesTimes,txtShowPictureInfo;
    TextView txtRingStartTimes ,txtRingEndTimes,txtRingTilt;
    TextView txtTitleX,txtTitleY,txtTitleAlpha;
    TextView txtTitleTextColor,txtTitleBgColor;
    TextView txtTitleTextSize,txtTitleWidthPixel,txtTitleOverWidth;

    /**
     * Each box gets its own myCheckedChangedListenser instance, which tells the boxes apart by
     * view id.
     */
    CheckBox valUseChartEle,valUseMarkerSymbol,valMapPicShowSpecialMarker;
    CheckBox valShowPhotoMarker,valShowPictureInfo;

    /**
     * Index of movingIcon in MyConstant.lstMovingIconName, recomputed wherever movingIcon is
     * loaded, chosen or reset.
     */
    int movingIconIdx=0;

    /**
     * Replaced in onCreate by the GPX_FROM intent extra, which is null when the caller omits it,
     * and set to FILE after a file is picked.
     */
    String gpxFrom = "DB";  //from DB or FILE
    String gpxTitle,gpxSummary;
    /**
     * refGPXfilePath is the START_PATH handed to the file chooser; when the intent gives none, it
     * falls back to tmpGPXfilePath, read from REF_GPX_PATH in readCookies.
     */
    String refGPXfilePath,tmpGPXfilePath;
    /**
     * Database record id from the REC_GPX_ID extra; -1 when the extra is missing, and passed
     * unchanged to GpxFile.importFromDB.
     */
    int curRecGPXid = -1;
    /**
     * Current track; replaced by importGPXfile, and exporter is rebuilt around it by setGpxValue
     * after each load so previews and exports use the loaded track.
     */
    GpxFile gpxFile;
    GpxExporter exporter;
    TrackUtils trackUtils;
    PictureTool bmpTool;

    /**
     * Total point count across all tracks, recomputed from zero in setGpxValue.
     */
    int totTrkpt;
    int countTrk = 0;  //累計取得資料筆數
    /**
     * Chart preview line color, read from REC_LINE_COLOR with defRecLineColor (red) as fallback;
     * no code in this class writes that key by name.
     */
    int defRecLineColor  = Color.RED;
    int recLineColor  = Color.RED;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and toolbar ids go to the helper before any findViewById below, which needs
        // the layout in place to find the views.
        tool.setNormalMode(R.layout.activity_ge_tour,R.id.toolbarGEtour,false);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        // The second request replaces the first, so the screen stays in portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //鎖定方向,手機不會隨意切換螢幕

        txtGpxName =  findViewById(R.id.txtGpxName);
        txtSummary  =  findViewById(R.id.txtSummary);
        txtTotalPlayTimes  =  findViewById(R.id.txtTotalPlayTimes);
        txtPlayTimeFence  =  findViewById(R.id.txtPlayTimeFence);
        txtTrackWidth  =  findViewById(R.id.txtTrackWidth);
        txtTrackColor  =  findViewById(R.id.txtTrackColor);
        txtMovingIcon  =  findViewById(R.id.txtMovingIcon);
        txtMarkerEle  =  findViewById(R.id.txtMarkerEle);
        txtMarkerTextSize  =  findViewById(R.id.txtMarkerTextSize);
        txtMarkerTextColor  =  findViewById(R.id.txtMarkerTextColor);
        txtMarkerBgColor  =  findViewById(R.id.txtMarkerBgColor);
        txtMarkerAlpha  =  findViewById(R.id.txtMarkerAlpha);
        txtMarkerTip  =  findViewById(R.id.txtMarkerTip);
        txtMarkerTipLoc  =  findViewById(R.id.txtMarkerTipLoc);
        txtCameraTilt  =  findViewById(R.id.txtCameraTilt);
        txtCameraEleAdd  =  findViewById(R.id.txtCameraEleAdd);
        txtSlidePct  =  findViewById(R.id.txtSlidePct);
        txtSlidePlayTimes  =  findViewById(R.id.txtSlidePlayTimes);
        txtKmzPictureSize  =  findViewById(R.id.txtKmzPictureSize);
        txtKmzPictureType  =  findViewById(R.id.txtKmzPictureType);
        txtMyName  =  findViewById(R.id.txtMyName);
        txtTitleX  =  findViewById(R.id.txtTitleX);
        txtTitleY  =  findViewById(R.id.txtTitleY);
        txtTitleAlpha  =  findViewById(R.id.txtTitleAlpha);
        txtTitleTextColor  =  findViewById(R.id.txtTitleTextColor);
        txtTitleBgColor  =  findViewById(R.id.txtTitleBgColor);
        txtTitleTextSize  =  findViewById(R.id.txtTitleTextSize);
        txtTitleWidthPixel  =  findViewById(R.id.txtTitleWidthPixel);
        txtTitleOverWidth  =  findViewById(R.id.txtTitleOverWidth);

        txtChartStartTimes  =  findViewById(R.id.txtChartStartTimes);
        txtChartEndTimes =  findViewById(R.id.txtChartEndTimes);
        txtSpacesTimes   =  findViewById(R.id.txtSpacesTimes);
        txtRingStartTimes  =  findViewById(R.id.txtRingStartTimes);
        txtRingEndTimes  =  findViewById(R.id.txtRingEndTimes);
        txtRingTilt   =  findViewById(R.id.txtRingTilt);
        txtShowPictureInfo =  findViewById(R.id.txtShowPictureInfo);

        // Listeners are attached before readCookies and refreshResult run, so the first setChecked
        // calls in refreshResult can already fire them and store the loaded values again.
        valUseChartEle =  findViewById(R.id.valUseChartEle);
        valUseChartEle.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valUseMarkerSymbol =  findViewById(R.id.valUseMarkerSymbol);
        valUseMarkerSymbol.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valMapPicShowSpecialMarker =  findViewById(R.id.valMapPicShowSpecialMarker);
        valMapPicShowSpecialMarker.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valShowPhotoMarker =  findViewById(R.id.valShowPhotoMarker);
        valShowPhotoMarker.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valShowPictureInfo =  findViewById(R.id.valShowPictureInfo);
        valShowPictureInfo.setOnCheckedChangeListener(new myCheckedChangedListenser());

        // bmpTool's listener refreshes only the picture-info label, since that is the only view
        // showing its setting; the text is built the same way as in refreshResult.
        bmpTool = new PictureTool(this,tool);
        bmpTool.setmListener(new PictureTool.OnSettingChange() {
            @Override
            public void settingChange() {
                txtShowPictureInfo.setText(String.format("顯示照片資訊%s",bmpTool.getPictureInfoSetting()));
            }
        });

        // readCookies has to run before refreshResult so the views show stored values, and before
        // the intent is read because tmpGPXfilePath is the fallback path. gpxTitle and gpxSummary
        // are still unset at this point; setGpxValue redraws once the track is loaded.
        readCookies();
        refreshResult();
        Intent it = getIntent();
        gpxFrom = it.getStringExtra("GPX_FROM");
        refGPXfilePath = it.getStringExtra("REF_GPX_PATH");
        curRecGPXid = it.getIntExtra("REC_GPX_ID",-1);
        if (tool.isEmptyString(refGPXfilePath)) refGPXfilePath = tmpGPXfilePath;

        countTrk = 0;
        gpxFile = new GpxFile(this);
        // Loads by record id and then calls setGpxValue right away, whereas importGPXfile waits
        // for GpxFile's listener before doing so.
        gpxFile.importFromDB(curRecGPXid);
        setGpxValue();
    }

    /**
     * Copies every setting field into its view: numbers as text with units, colors as the swatch's
     * background. Every edit path ends here, so a field added to the screen must also be added
     * here to stay current.
     */
    public void refreshResult(){
        txtGpxName.setText(gpxTitle);
        txtSummary.setText(gpxSummary);
        txtTotalPlayTimes.setText(String.format("%d秒",totPlayTimes));
        txtPlayTimeFence.setText(String.format("%d秒",playTimeFence));
        txtTrackWidth.setText(String.format("%d",trackWidth));
        txtTrackColor.setBackgroundColor(trackColor);
        txtMovingIcon.setText(movingIcon);
        txtMarkerEle.setText(String.format("%d", markerEle));
        txtMarkerTextColor.setBackgroundColor(markerTextColor);
        txtMarkerBgColor.setBackgroundColor(markerBgColor);
        txtMarkerTextSize.setText(String.format("%d", markerTextSize));
        txtMarkerAlpha.setText(String.format("%d",markerAlpha));
        txtMarkerTip.setText(markerTip);
        txtMarkerTipLoc.setText(markerTipLoc);
        txtCameraTilt.setText(String.format("%dº",cameraTilt));
        txtCameraEleAdd.setText(String.format("%dm",cameraEleAdd));
        txtSlidePct.setText(String.format("%d％",slidePct));
        txtSlidePlayTimes.setText(String.format("%d秒",slidePlayTimes));
        txtKmzPictureSize.setText(String.format("%d", kmzPictureSize));
        txtKmzPictureType.setText(kmzPictureType);
        txtMyName.setText(MY_NAME);

        txtChartStartTimes.setText(String.format("%d秒",chartStartTimes));
        txtChartEndTimes.setText(String.format("%d秒",chartEndTimes));
        txtSpacesTimes.setText(String.format("%d秒",spacesTimes));
        txtRingStartTimes.setText(String.format("%d秒",ringStartTimes));
        txtRingEndTimes.setText(String.format("%d秒",ringEndTimes));
        txtRingTilt.setText(String.format("%dº",ringTilt));

        txtTitleX.setText(String.format("%.2f",titleX));
        txtTitleY.setText(String.format("%.2f",titleY));
        txtTitleTextColor.setBackgroundColor(titleTextColor);
        txtTitleBgColor.setBackgroundColor(titleBgColor);
        txtTitleAlpha.setText(String.format("%d",titleAlpha));
        txtTitleTextSize.setText(String.format("%d",titleTextSize));
        txtTitleWidthPixel.setText(String.format("%d",titleWidthPixel));
        txtTitleOverWidth.setText(titleOverWidth);

        txtShowPictureInfo.setText(String.format("顯示照片資訊%s",bmpTool.getPictureInfoSetting()));

        // setChecked calls a box's listener only when its state changes; that listener writes the
        // same value back to storage and calls refreshResult again, which ends because every box
        // now matches its field.
        valUseMarkerSymbol.setChecked(isUseMarkerSymbol);
        valUseChartEle.setChecked(isUseChartEle);
        valMapPicShowSpecialMarker.setChecked(isMapPicShowSpecialMarker);
        valShowPhotoMarker.setChecked(isShowPhotoMarker);
        valShowPictureInfo.setChecked(isKmzPictureShowInfo);
    }

    //=================================================================
    public void whichClicked(View view) {
        // Click handler for the clickable rows and buttons, dispatched on view id; while gpxFile
        // is null it only shows a message and returns.
        if (gpxFile==null) {
            tool.showDialogMessage("無法處理!!", "請先選擇一份軌跡，才能製作檔案！！");
            return;
        }

        int viewId = view.getId();
        switch (viewId){
            case R.id.txtGpxName:  //可改名
                dialogInputText("GPX_NAME");
                break;
            case R.id.recMyName:  //我是誰?
                dialogInputText("I_AM_HERE_MY_NAME");
                break;
            case R.id.lblChart:
                // A new TrackUtils is built for each preview and initialised with the current
                // track; margins are reset only when it has created viewXY.
                trackUtils=new TrackUtils(this);
                trackUtils.init(gpxFile,true);
                if((trackUtils.viewXY!=null)){
                    trackUtils.viewXY.iniMarginSpace();
                }
                // Draws a 1920 x 1080 chart in recLineColor, saves it as a PNG at quality 100
                // under the GETOUR_STATIC name, and opens the viewer only if the save returned a
                // file.
                Bitmap btm = trackUtils.getChartAndDesc(1920,1080,48,36,30,recLineColor,true,true,true,true,true);
                File file = tool.saveBitmap2Picture(btm,"GETOUR_STATIC","png",100);
                if (file!=null) tool.callPictureViewer(file.getAbsolutePath());
                break;
            case R.id.lblTitle: //產生標題圖
                // The exporter's readCookies runs before each drawing; settings on this screen are
                // stored as soon as they change, while the title text is passed in directly
                // because a renamed gpxTitle is held only in memory.
                exporter.readCookies();
                Bitmap bmp =exporter.drawTitle(gpxTitle);
                if (bmp!=null) {
                    File f = tool.saveBitmap2Picture(bmp,"GETOUR_TITLE","png",100);
                    if (f!=null)  tool.callPictureViewer(f.getAbsolutePath());
                }
                break;
            case R.id.lblMarker:
                exporter.readCookies();
                // Builds a sample marker from a tip drawn for the current UTC time and a fixed
                // elevation value, then wraps it with a fixed label of type PEAK; it is saved and
                // opened only when both the bitmap and the file exist.
                Bitmap bmpTip = exporter.drawMarkerTip(tool.getCurrentUTCtime(),3952.0);
                Bitmap bmpMark=exporter.drawMarker("玉山主峰","PEAK",bmpTip,1);
                if (bmpMark!=null) {
                    File filemt = tool.saveBitmap2Picture(bmpMark,"GETOUR_MARKER","png",100);
                    if (filemt != null) tool.callPictureViewer(filemt.getAbsolutePath());
                }
                break;
            case R.id.btnKMZGEfile:
                // Exports under gpxTitle, so a name edited in dialogInputText is used even though
                // it is never stored.
                if (exporter!=null)  exporter.export("kmz",gpxTitle,true);
                break;
            case R.id.btnKMLGEfile:
                if (exporter!=null)   exporter.export("kml",gpxTitle,true);
                break;
            case R.id.txtShowPictureInfo:
                bmpTool.pictureInfoShowSetting();
                break;
            // Each color row starts ColorChooser with its own request code; onActivityResult maps
            // 710, 760, 762, 764 and 766 back to the field, swatch and key, so the codes here and
            // there must match.
            case R.id.recTrackColor: //軌跡線顏色
                chooseOneColor(trackColor, 710);
                break;
            case R.id.recMovingIcon: //動畫小圖示符號
                dialogSingleChoice("GE_TOUR_MOVING_ICON");
                break;
            case R.id.recMarkerTextColor: //標記文字顏色
                chooseOneColor(markerTextColor, 760);
                break;
            case R.id.recMarkerBgColor: //標記背景顏色
                chooseOneColor(markerBgColor, 762);
                break;
            case R.id.recMarkerTip: //標記提示文字
                dialogSingleChoice("GE_TOUR_MARKER_TIP");
                break;
            case R.id.recMarkerTipLoc: //標記提示文字位置
                dialogSingleChoice("GE_TOUR_MARKER_TIP_LOCATION");
                break;
            case R.id.recKmzPictureType:   //KMZ照片檔案格式
                dialogSingleChoice("KMZ_PICTURE_TYPE");
                break;
            case R.id.recTitleBgColor: //標題背景色
                chooseOneColor(titleBgColor, 766);
                break;
            case R.id.recTitleTextColor: //標題文字色
                chooseOneColor(titleTextColor, 764);
                break;
            case R.id.recTitleOverWidth: //標題超過寬度時的處理
                dialogSingleChoice("GE_TOUR_TITLE_OVER_WIDTH");
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_google_earth_tour, menu);
        // If the menu has no setting item, the tint is skipped but the menu is still shown by
        // returning true.
        MenuItem menuItem = menu.findItem(R.id.setting);
        if (menuItem==null) return true;
        tool.changeMenuItemColor(menuItem,Color.WHITE);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case android.R.id.home: //左上回上一頁
                this.finish();
                break;
            case R.id.importGPXfile:  //選擇GPX檔
                chooseGPXfile();
                break;
            case R.id.setting:  //選擇設定值
                chooseSetting();
                break;
        }
        // Every path ends in the superclass call, whose result is returned even for items handled
        // above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks return here, so neither the track nor any color changes.
        if (resultCode!=RESULT_OK) return;

        String selectPath;
        switch (requestCode) {
            case 270: //選GPX檔
                // A pick without SELECT_FILE is ignored; otherwise the source becomes FILE and the
                // track is reloaded from that path.
                selectPath = data.getStringExtra("SELECT_FILE");
                if (selectPath==null) return;
                gpxFrom = "FILE";
                importGPXfile(selectPath);
                break;
            case 710: //選單色
                // Each color result falls back to the field's own default when the Color extra is
                // missing, updates only its swatch instead of a full refreshResult, and is stored
                // at once under the key readCookies reads.
                trackColor=data.getIntExtra("Color", MyConstant.KMLLineColor[3]);
                txtTrackColor.setBackgroundColor(trackColor);
                tool.saveCookies("GE_TOUR_TRACK_LINE_COLOR",trackColor);
                break;
            case 760: //選單色
                markerTextColor  =data.getIntExtra("Color", Color.BLACK);
                txtMarkerTextColor.setBackgroundColor(markerTextColor);
                tool.saveCookies("GE_TOUR_MARKER_TEXT_COLOR",markerTextColor);
                break;
            case 762: //選單色
                markerBgColor  =data.getIntExtra("Color", MyConstant.KMLLineColor[3]);
                txtMarkerBgColor.setBackgroundColor(markerBgColor);
                tool.saveCookies("GE_TOUR_MARKER_BG_COLOR",markerBgColor);
                break;
            case 764: //選單色
                titleTextColor  =data.getIntExtra("Color", Color.WHITE);
                txtTitleTextColor.setBackgroundColor(titleTextColor);
                tool.saveCookies("GE_TOUR_TITLE_TEXT_COLOR",titleTextColor);
                break;
            case 766: //選單色
                titleBgColor  =data.getIntExtra("Color", MyConstant.KMLLineColor[3]);
                txtTitleBgColor.setBackgroundColor(titleBgColor);
                tool.saveCookies("GE_TOUR_TITLE_BG_COLOR",titleBgColor);
                break;
        }
    }

    public void chooseGPXfile() {
        // Request code 270 ties this pick to the first case of onActivityResult; only .gpx files
        // are offered, starting at refGPXfilePath.
        Intent chooseFile = tool.getIntentFileChooser(this,FILE_CHOOSER);
        chooseFile.putExtra("FILE_FILTER", "*.gpx");  //檔案類型
        chooseFile.putExtra("START_PATH", refGPXfilePath); //起始路徑
        startActivityForResult(chooseFile, 270);
    }

    private void setGpxValue(){
        // Builds a fresh exporter for the current gpxFile and the summary text, then redraws the
        // whole screen. Called from onCreate and from GpxFile's listener after a file import.
        exporter=new GpxExporter(this, gpxFile);
        totTrkpt = 0 ;
        // With no track, title and summary become empty strings rather than staying null.
        if (gpxFile==null) {
            gpxTitle = "";
            gpxSummary = "";
        } else {
            gpxTitle = gpxFile.gpxName;
            // Counts points over all tracks: tracks of 120 and 80 points give 200.
            for (int i = 0; i <gpxFile.lstTrack.size(); i++) {
                totTrkpt += gpxFile.lstTrack.get(i).lstPoint.size();
            }
            // Distance is divided by 1000.0 and printed with two decimals: 12345 becomes 12.35.
            gpxSummary = String.format("●里程：%.2f公里\n", (gpxFile.gpxDistance/1000.0));
            // gpxTimes is handled as milliseconds: 5,430,000 gives 5430 seconds for second2HHMMSS
            // and, because %d takes an integer and the division truncates, 90 minutes rather than
            // 90.5.
            String tmStr=tool.second2HHMMSS((gpxFile.gpxTimes/1000));
            gpxSummary += String.format("●時間：%s(%d分鐘)\n", tmStr, (gpxFile.gpxTimes/60000));
            gpxSummary += String.format("●航點：%d  ●標記：%d", totTrkpt,gpxFile.lstMarker.size());
        }
        refreshResult();
    }

    public void importGPXfile(String selectPath) {
        // The chosen file's path becomes the next chooser's start path.
        refGPXfilePath = selectPath;
        gpxFile = new GpxFile(this);
        // The listener is set before the import starts so the callback that runs setGpxValue is in
        // place whenever the import finishes; nothing here updates the screen directly.
        gpxFile.setmListener(
                () -> setGpxValue()
        );
        gpxFile.importFromFilePath(selectPath,true);
    }

    private void dialogInputText(String inPara) {
        DialogEditText dialogEdit;
        String inMessage="";
        String inTitle="";

        // Prefills the dialog from the current value for the two known keys; any other key opens
        // an empty dialog whose OK only redraws the screen.
        switch (inPara){
            case "GPX_NAME":
                inMessage=gpxTitle;
                inTitle="軌跡名稱";
                break;
            case "I_AM_HERE_MY_NAME":
                inMessage=MY_NAME;
                inTitle="我的名字";
                break;
            default:
                inMessage="";
                inTitle="";
        }
        // The dialog's text is read only when OK is pressed, so typing alone changes nothing.
        dialogEdit = new DialogEditText(this, inTitle, "", inMessage);
        new AlertDialog.Builder(this)
                .setView(dialogEdit)
                .setPositiveButton("確定", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String newName=dialogEdit.getInputText();
                        // A null input leaves everything as it was.
                        if (newName==null) return;

                        switch (inPara) {
                            case "GPX_NAME":
                                // The renamed title is kept only in memory and used by the preview
                                // and export calls; it is not stored.
                                gpxTitle = newName;
                                break;
                            case "I_AM_HERE_MY_NAME":
                                // The name is stored only when it actually changed, under the same
                                // key readCookies loads.
                                if (newName.equals(MY_NAME)) break;
                                MY_NAME = newName;
                                tool.saveCookies(inPara, MY_NAME);
                                break;
                        }
                        refreshResult();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .show();
    }

    private void dialogSingleChoice(String inPara) {  //單選
        String[] lstName=new String[0];
        int dftIdx=0;

        switch (inPara) {
            case "GE_TOUR_MOVING_ICON":
                // Each list is a copy of its MyConstant array; the current value's index in that
                // array becomes the initially checked item.
                lstName =  MyConstant.lstMovingIconName.clone();
                dftIdx = tool.getListStringIndex(movingIcon,MyConstant.lstMovingIconName);
                movingIconIdx=dftIdx;
                break;
            case "GE_TOUR_MARKER_TIP":
                lstName =  MyConstant.lstMarkerTip.clone();
                dftIdx = tool.getListStringIndex(markerTip,MyConstant.lstMarkerTip);
                break;
            case "GE_TOUR_MARKER_TIP_LOCATION":
                lstName =  MyConstant.lstMarkerTipLoc.clone();
                dftIdx = tool.getListStringIndex(markerTipLoc,MyConstant.lstMarkerTipLoc);
                break;
            case "KMZ_PICTURE_TYPE":
                lstName =  MyConstant.lstPictureFileType.clone();
                dftIdx = tool.getListStringIndex(kmzPictureType,MyConstant.lstPictureFileType);
                break;
            case "GE_TOUR_TITLE_OVER_WIDTH":
                lstName =  MyConstant.lstTitleOverWidth.clone();
                dftIdx = tool.getListStringIndex(titleOverWidth,MyConstant.lstTitleOverWidth);
                break;
        }
        new AlertDialog.Builder(this)
                .setSingleChoiceItems(lstName, dftIdx, null)
                .setPositiveButton("確定", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // 確定按鈕被按下後，取得新的選項
                        int dismissChoice = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();
                        // The checked position was taken from the dialog's ListView before
                        // dismissing, and it indexes the same MyConstant array the list was built
                        // from, so the stored text is one of that array's entries.
                        dialogInterface.dismiss();  //關掉選視窗呀
                        // Each choice is stored under the key passed in as inPara; all five keys
                        // equal the ones readCookies reads, so the choice survives a reload.
                        switch (inPara){
                            case "GE_TOUR_MOVING_ICON":
                                movingIconIdx=dismissChoice;
                                movingIcon= MyConstant.lstMovingIconName[movingIconIdx];

                                tool.saveCookies(inPara,movingIcon);
                                break;
                            case "GE_TOUR_MARKER_TIP":
                                markerTip= MyConstant.lstMarkerTip[dismissChoice];
                                tool.saveCookies(inPara,markerTip);
                                break;
                            case "GE_TOUR_MARKER_TIP_LOCATION":
                                markerTipLoc= MyConstant.lstMarkerTipLoc[dismissChoice];
                                tool.saveCookies(inPara,markerTipLoc);
                                break;
                            case "KMZ_PICTURE_TYPE":
                                kmzPictureType = MyConstant.lstPictureFileType[dismissChoice];
                                tool.saveCookies(inPara,kmzPictureType);
                                break;
                            case "GE_TOUR_TITLE_OVER_WIDTH":
                                titleOverWidth = MyConstant.lstTitleOverWidth[dismissChoice];
                                tool.saveCookies(inPara,titleOverWidth);
                                break;
                        }
                        refreshResult();
                    }
                })
                .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel sits on the neutral button and only closes; nothing is stored.
                        dialogInterface.dismiss();  //關掉選視窗呀
                    }
                })
                .show();
    }

    public void chooseOneColor(int curColor, int REQUEST_CODE) {
        // The current color travels in the Color extra; the result comes back to onActivityResult
        // under the same extra name with the request code passed in.
        Intent goColor = new Intent(this, ColorChooser.class);
        goColor.putExtra("Color", curColor);
        startActivityForResult(goColor, REQUEST_CODE);
    }

    //從cookie 取得值:
    public void readCookies() {
        // Loads every setting from the default SharedPreferences with the same fallbacks as the
        // field initializers. saveCookies() writes all of these keys except REF_GPX_PATH and
        // REC_LINE_COLOR, which no code in this class writes by name, and I_AM_HERE_MY_NAME,
        // stored from dialogInputText.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        tmpGPXfilePath = sharedPref.getString("REF_GPX_PATH", "");
        FILE_CHOOSER=tool.getCookieFileChooser();
        totPlayTimes = sharedPref.getInt("GE_TOUR_TOTAL_PLAY_TIMES", 30);
        playTimeFence = sharedPref.getInt("GE_TOUR_PLAY_TIME_FENCE", 4);
        trackWidth = sharedPref.getInt("GE_TOUR_TRACK_LINE_WIDTH", 3);
        trackColor = sharedPref.getInt("GE_TOUR_TRACK_LINE_COLOR", MyConstant.KMLLineColor[3]);

        movingIcon = sharedPref.getString("GE_TOUR_MOVING_ICON", MyConstant.lstMovingIconName[0]);
        // movingIconIdx is recomputed from the stored name so the two stay paired.
        movingIconIdx = tool.getListStringIndex(movingIcon, MyConstant.lstMovingIconName);
        markerEle = sharedPref.getInt("GE_TOUR_MARKER_ELE", 50);
        markerTextSize = sharedPref.getInt("GE_TOUR_MARKER_TEXT_SIZE", 36);
        markerTextColor= sharedPref.getInt("GE_TOUR_MARKER_TEXT_COLOR", Color.BLACK);
        markerBgColor= sharedPref.getInt("GE_TOUR_MARKER_BG_COLOR", MyConstant.KMLLineColor[3]);
        markerAlpha =  sharedPref.getInt("GE_TOUR_MARKER_ALPHA", 255);

        markerTip = sharedPref.getString("GE_TOUR_MARKER_TIP", MyConstant.lstMarkerTip[1]);
        markerTipLoc = sharedPref.getString("GE_TOUR_MARKER_TIP_LOCATION", MyConstant.lstMarkerTipLoc[0]);

        cameraTilt = sharedPref.getInt("GE_TOUR_CAMERA_TILT", 60);
        // 00 is an octal literal equal to 0.
        cameraEleAdd = sharedPref.getInt("GE_TOUR_CAMERA_ELE_ADD", 00);
        slidePct = sharedPref.getInt("GE_TOUR_SLIDE_PCT", 90);
        slidePlayTimes = sharedPref.getInt("GE_TOUR_SLIDE_PLAY_TIMES", 2);

        // getFloat must meet a value written with putFloat; a key stored as another type makes the
        // getter throw ClassCastException, so each key keeps one type everywhere.
        titleX = sharedPref.getFloat("GE_TOUR_TITLE_X", (float)0.5);
        titleY = sharedPref.getFloat("GE_TOUR_TITLE_Y", (float)0.99);
        titleAlpha = sharedPref.getInt("GE_TOUR_TITLE_ALPHA", 0);
        titleTextColor = sharedPref.getInt("GE_TOUR_TITLE_TEXT_COLOR",Color.WHITE);
        titleBgColor = sharedPref.getInt("GE_TOUR_TITLE_BG_COLOR",MyConstant.KMLLineColor[3]);
        titleTextSize = sharedPref.getInt("GE_TOUR_TITLE_TEXT_SIZE",48);
        titleWidthPixel = sharedPref.getInt("GE_TOUR_TITLE_WIDTH_PIXEL",812+980);
        titleOverWidth = sharedPref.getString("GE_TOUR_TITLE_OVER_WIDTH","縮小");

        chartStartTimes = sharedPref.getInt("GE_TOUR_CHART_START_TIMES",4);
        chartEndTimes = sharedPref.getInt("GE_TOUR_CHART_END_TIMES",4);
        spacesTimes = sharedPref.getInt("GE_TOUR_SPACES_TIMES",6);
        ringStartTimes = sharedPref.getInt("GE_TOUR_RING_START_TIMES",10);
        ringEndTimes = sharedPref.getInt("GE_TOUR_RING_END_TIMES",10);
        ringTilt = sharedPref.getInt("GE_TOUR_RING_TILT",45);

        kmzPictureSize = sharedPref.getInt("KMZ_PICTURE_SIZE",512);
        kmzPictureType = sharedPref.getString("KMZ_PICTURE_TYPE","png");

        isUseChartEle = sharedPref.getBoolean("GE_TOUR_USE_CHART_ELE",true);
        isUseMarkerSymbol = sharedPref.getBoolean("GE_TOUR_USE_MARKER_SYMBOL",true);
        isMapPicShowSpecialMarker = sharedPref.getBoolean("MAP_PIC_SHOW_SPECIAL_MARKER",false);
        isShowPhotoMarker = sharedPref.getBoolean("GE_TOUR_SHOW_PHOTO_MARKER",true);
        isKmzPictureShowInfo = sharedPref.getBoolean("KMZ_PICTURE_SHOW_INFO",false);
        chartMarkerShowType = sharedPref.getString("CHART_MARKER_SHOW_TYPE","ALL");
        MY_NAME = sharedPref.getString("I_AM_HERE_MY_NAME","");
        recLineColor = sharedPref.getInt("REC_LINE_COLOR",defRecLineColor);
    }

    /**
     * Opens a SeekBarChooser seeded with the key and current value of the tapped row; the key
     * doubles as the storage key, so it has to be one readCookies reads for the new value to reach
     * its field.
     */
    public void seekbarChooser(View view){ //SeekBar 挑選
        SeekBarChooser dialog = new SeekBarChooser(this);
        int viewId=view.getId();
        switch (viewId){
            case R.id.recTotalPlayTimes:
                dialog.setBase("GE_TOUR_TOTAL_PLAY_TIMES",totPlayTimes);
                break;
            case R.id.recPlayTimeFence:
                dialog.setBase("GE_TOUR_PLAY_TIME_FENCE",playTimeFence);
                break;
            case R.id.recTrackWidth:
                dialog.setBase("GE_TOUR_TRACK_LINE_WIDTH",trackWidth);
                break;
            case R.id.recMarkerEle:
                dialog.setBase("GE_TOUR_MARKER_ELE",markerEle);
                break;
            case R.id.recMarkerTextSize:
                dialog.setBase("GE_TOUR_MARKER_TEXT_SIZE",markerTextSize);
                break;
            case R.id.recMarkerAlpha:
                dialog.setBase("GE_TOUR_MARKER_ALPHA",markerAlpha);
                break;
            case R.id.recCameraTilt:
                dialog.setBase("GE_TOUR_CAMERA_TILT",cameraTilt);
                break;
            case R.id.recCameraEleAdd:
                dialog.setBase("GE_TOUR_CAMERA_ELE_ADD",cameraEleAdd);
                break;
            case R.id.recSlidePct:
                dialog.setBase("GE_TOUR_SLIDE_PCT",slidePct);
                break;
            case R.id.recSlidePlayTimes:
                dialog.setBase("GE_TOUR_SLIDE_PLAY_TIMES",slidePlayTimes);
                break;
            case R.id.recKmzPictureSize:
                dialog.setBase("KMZ_PICTURE_SIZE",kmzPictureSize);
                break;
            case R.id.recTitleX:
                dialog.setBase("GE_TOUR_TITLE_X",titleX);
                break;
            case R.id.recTitleY:
                dialog.setBase("GE_TOUR_TITLE_Y",titleY);
                break;
            case R.id.recTitleAlpha:
                dialog.setBase("GE_TOUR_TITLE_ALPHA",titleAlpha);
                break;
            case R.id.recTitleTextSize:
                dialog.setBase("GE_TOUR_TITLE_TEXT_SIZE",titleTextSize);
                break;
            case R.id.recTitleWidthPixel:
                dialog.setBase("GE_TOUR_TITLE_WIDTH_PIXEL",titleWidthPixel);
                break;
            case R.id.recChartStartTimes:
                dialog.setBase("GE_TOUR_CHART_START_TIMES",chartStartTimes);
                break;
            case R.id.recChartEndTimes:
                dialog.setBase("GE_TOUR_CHART_END_TIMES",chartEndTimes);
                break;
            case R.id.recSpacesTimes:
                dialog.setBase("GE_TOUR_SPACES_TIMES",spacesTimes);
                break;
            case R.id.recRingStartTimes:
                dialog.setBase("GE_TOUR_RING_START_TIMES",ringStartTimes);
                break;
            case R.id.recRingEndTimes:
                dialog.setBase("GE_TOUR_RING_END_TIMES",ringEndTimes);
                break;
            case R.id.recRingTilt:
                dialog.setBase("GE_TOUR_RING_TILT",ringTilt);
                break;
        }
        // The dialog is set up and shown before its positive button is looked up; the null check
        // skips the override when no button is returned.
        dialog.init();
        dialog.show();

        Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (btn!=null) {
            // The replacement click listener stores the value under the dialog's key in the type
            // the dialog reports, reloads, redraws, and only then dismisses the dialog itself.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (dialog.DATA_TYPE){
                        case "INTEGER":
                            tool.saveCookies(dialog.getName(),dialog.getValue());
                            break;
                        case "FLOAT":
                            tool.saveCookies(dialog.getName(),dialog.getFloatvalue());
                            break;
                    }
                    // readCookies reloads all settings, not just this one; it is how the saved
                    // value gets back into its field.
                    readCookies();
                    refreshResult();
                    dialog.dismiss();
                }
            });
        }

    }

    /**
     * Offers preset bundles as list items; a tap applies one, stores all settings with
     * saveCookies() and redraws. The positive button resets everything to defaults the same way,
     * and the neutral button only closes.
     */
    public void chooseSetting() {
        String[] items = { "只要 巡航(有照片)","只要 巡航(無照片)",
                "需要 環繞","不要 環繞",
                "需要 統計圖表","不要 統計圖表",
                "標題在左下方","標題在上方中間",
                "標記(黃底)","標記(無底色)"
        };
        new AlertDialog.Builder(this)
            .setTitle("設定參數 ?")
            .setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        // Starts from the track-only preset, then restores the default marker tip
                        // and the 2 seconds of slide time that onlyPlayTrack cleared.
                        case 0:
                            onlyPlayTrack();
                            markerTip= MyConstant.lstMarkerTip[1];
                            slidePlayTimes=2;
                            break;
                        case 1:
                            onlyPlayTrack();
                            break;
                        case 2:
                            needPlayRing();
                            break;
                        case 3:
                            withoutPlayRing();
                            break;
                        case 4:
                            needChart();
                            break;
                        case 5:
                            withoutChart();
                            break;
                        case 6:
                            // titleBottomLeft stores and redraws by itself, so this choice stores
                            // and redraws twice with the same values.
                            titleBottomLeft();
                            break;
                        case 7:
                            tiltTopCenter();
                            break;
                        case 8:
                            markerTextColor=Color.BLACK;
                            markerBgColor=MyConstant.KMLLineColor[3];
                            markerAlpha=255; //不透明
                            break;
                        case 9:
                            markerTextColor=Color.WHITE;
                            // The alpha byte FF makes this background color opaque; markerAlpha
                            // goes from 255 in the previous option to 0 here.
                            markerBgColor=0xFF00574B;
                            markerAlpha=0;  //完全透明
                            break;
                    }
                    // Presets persist every field in one commit, so a later readCookies, such as
                    // the one after a seek-bar change, keeps them.
                    saveCookies();  //存下來哩
                    refreshResult(); //輸出到螢幕
                }
            })
            .setPositiveButton("初始化", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    iniSetting();
                    saveCookies();  //存下來哩
                    refreshResult(); //輸出到螢幕
                }
            })
            .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .show();
    }
    /**
     * Clears marker tips, slides, chart time, ring and spacing time and the chart elevation
     * option, and sets titleAlpha to 256; it only changes fields, leaving storage and redraw to
     * the caller.
     */
    public void onlyPlayTrack() {
        //播放Marker
        markerTip="無";

        //播放照片
        slidePlayTimes=0;

        //播放標題
        titleAlpha = 256;

        //播放圖表
        chartStartTimes=0;
        chartEndTimes=0;

        //播放Ring
        spacesTimes=0;
        ringStartTimes=0;
        ringEndTimes=0;

        isUseChartEle=false;
    }
    public void needPlayRing() { //播放Ring環繞
        // Restores the ring timings, tilt and spacing time to the values iniSetting uses.
        ringStartTimes = 10;
        ringEndTimes = 10;
        ringTilt = 45;
        spacesTimes=6;
    }
    public void withoutPlayRing() { //不要播放Ring
        //播放Ring
        ringStartTimes=0;
        ringEndTimes=0;
        spacesTimes=0;
    }
    public void withoutChart() { //不要播圖表
        // Zeroes both chart times; needChart sets them back to the default 4 seconds each.
        chartStartTimes=0;
        chartEndTimes=0;
    }
    public void needChart() { //需要播圖表
        chartStartTimes=4;
        chartEndTimes=4;
    }

    public void titleBottomLeft() {
        // Moves the title near the left bottom edge with a 480-pixel box and the other overflow
        // option, then stores and redraws immediately, unlike the other presets.
        titleX = (float) 0.01;
        titleY = (float) 0.07;
        titleWidthPixel=480;      //文字框寬度，以像素計
        titleOverWidth="換行";
        saveCookies();  //存下來哩
        refreshResult(); //輸出到螢幕
    }
    public void tiltTopCenter() {
        // Restores the default top-centre title position, the 1792-pixel width and the default
        // overflow option; storing and redrawing are left to the caller.
        titleX = (float) 0.5; //置中
        titleY = (float) 0.99;
        titleWidthPixel=812+980;  //文字框寬度，以像素計
        titleOverWidth="縮小";
    }

    public void iniSetting() {
        //初始值
        totPlayTimes=30; //播放時間
        playTimeFence = 4;
        trackWidth=3;
        trackColor=MyConstant.KMLLineColor[3];

        movingIcon= MyConstant.lstMovingIconName[0];
        movingIconIdx= tool.getListStringIndex(movingIcon,MyConstant.lstMovingIconName);
        markerEle=50;
        markerTextSize=36;
        markerTextColor=Color.BLACK;
        markerBgColor=MyConstant.KMLLineColor[3];
        markerAlpha=255; //不透明
        markerTip= MyConstant.lstMarkerTip[1];
        markerTipLoc= MyConstant.lstMarkerTipLoc[0];

        cameraTilt=60;
        cameraEleAdd=0;

        slidePct=90;
        slidePlayTimes=2;
        titleX = (float) 0.5;
        titleY = (float) 0.99;
        titleAlpha = 0;
        titleTextColor=Color.WHITE;
        titleBgColor =MyConstant.KMLLineColor[3];
        titleTextSize=48;
        titleWidthPixel=812+980;  //文字框寬度，以像素計
        titleOverWidth="縮小";

        chartStartTimes=4;
        chartEndTimes=4;
        spacesTimes=6;
        ringStartTimes=10;
        ringEndTimes=10;
        ringTilt = 45;
        kmzPictureSize =512;
        kmzPictureType="png";

        isUseChartEle=true;
        isUseMarkerSymbol=true;
        isShowPhotoMarker = true;
    }
    //將設定值存到 cookie
    public void saveCookies(String param, int newValue) {
        // Stores one int under the given key and returns without writing when the key is null;
        // commit writes synchronously before returning.
        if (param==null) return;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putInt(param, newValue);
        edit.commit();
    }

    public void saveCookies() {
        // Writes all settings through one editor and commits once, so they reach storage together
        // and synchronously; each key and type here must match the getter readCookies uses for it.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putInt("GE_TOUR_TOTAL_PLAY_TIMES",totPlayTimes);
        edit.putInt("GE_TOUR_PLAY_TIME_FENCE",playTimeFence);
        edit.putInt("GE_TOUR_TRACK_LINE_WIDTH",trackWidth);
        edit.putInt("GE_TOUR_TRACK_LINE_COLOR",trackColor);
        edit.putString("GE_TOUR_MOVING_ICON",movingIcon);
        edit.putInt("GE_TOUR_MARKER_ELE",markerEle);
        edit.putInt("GE_TOUR_MARKER_TEXT_SIZE",markerTextSize);
        edit.putInt("GE_TOUR_MARKER_TEXT_COLOR",markerTextColor);
        edit.putInt("GE_TOUR_MARKER_BG_COLOR",markerBgColor);
        edit.putInt("GE_TOUR_MARKER_ALPHA",markerAlpha);
        edit.putString("GE_TOUR_MARKER_TIP",markerTip);
        edit.putString("GE_TOUR_MARKER_TIP_LOCATION",markerTipLoc);
        edit.putInt("GE_TOUR_CAMERA_TILT",cameraTilt);
        edit.putInt("GE_TOUR_CAMERA_ELE_ADD",cameraEleAdd);
        edit.putInt("GE_TOUR_SLIDE_PCT",slidePct);
        edit.putInt("GE_TOUR_SLIDE_PLAY_TIMES",slidePlayTimes);
        edit.putFloat("GE_TOUR_TITLE_X",titleX);
        edit.putFloat("GE_TOUR_TITLE_Y",titleY);
        edit.putInt("GE_TOUR_TITLE_ALPHA",titleAlpha);
        edit.putInt("GE_TOUR_TITLE_TEXT_COLOR",titleTextColor);
        edit.putInt("GE_TOUR_TITLE_BG_COLOR",titleBgColor);
        edit.putInt("GE_TOUR_TITLE_TEXT_SIZE",titleTextSize);
        edit.putInt("GE_TOUR_TITLE_WIDTH_PIXEL",titleWidthPixel);
        edit.putString("GE_TOUR_TITLE_OVER_WIDTH",titleOverWidth);

        edit.putInt("GE_TOUR_CHART_START_TIMES",chartStartTimes);
        edit.putInt("GE_TOUR_CHART_END_TIMES",chartEndTimes);
        edit.putInt("GE_TOUR_SPACES_TIMES",spacesTimes);
        edit.putInt("GE_TOUR_RING_START_TIMES",ringStartTimes);
        edit.putInt("GE_TOUR_RING_END_TIMES",ringEndTimes);
        edit.putInt("GE_TOUR_RING_TILT",ringTilt);

        edit.putInt("KMZ_PICTURE_SIZE",kmzPictureSize);
        edit.putString("KMZ_PICTURE_TYPE",kmzPictureType);

        edit.putBoolean("GE_TOUR_USE_CHART_ELE",isUseChartEle);
        edit.putBoolean("GE_TOUR_USE_MARKER_SYMBOL",isUseMarkerSymbol);
        edit.putBoolean("MAP_PIC_SHOW_SPECIAL_MARKER",isMapPicShowSpecialMarker);
        edit.putBoolean("GE_TOUR_SHOW_PHOTO_MARKER",isShowPhotoMarker);
        edit.putBoolean("KMZ_PICTURE_SHOW_INFO",isKmzPictureShowInfo);
        edit.putString("CHART_MARKER_SHOW_TYPE",chartMarkerShowType);
        edit.commit();
    }

    /**
     * Shared by all five check boxes: it dispatches on the box id, copies the new state into the
     * matching field, stores it at once under the key readCookies loads, then redraws.
     */
    private class myCheckedChangedListenser implements CompoundButton.OnCheckedChangeListener {

        @Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            switch (compoundButton.getId()){
                case R.id.valUseChartEle:
                    isUseChartEle = isChecked;
                    tool.saveCookies("GE_TOUR_USE_CHART_ELE",isUseChartEle);
                    break;
                case R.id.valUseMarkerSymbol:
                    isUseMarkerSymbol = isChecked;
                    tool.saveCookies("GE_TOUR_USE_MARKER_SYMBOL",isUseMarkerSymbol);
                    break;
                case R.id.valMapPicShowSpecialMarker:
                    isMapPicShowSpecialMarker = isChecked;
                    tool.saveCookies("MAP_PIC_SHOW_SPECIAL_MARKER",isMapPicShowSpecialMarker);
                    break;
                case R.id.valShowPhotoMarker:
                    isShowPhotoMarker = isChecked;
                    tool.saveCookies("GE_TOUR_SHOW_PHOTO_MARKER",isShowPhotoMarker);
                    break;
                case R.id.valShowPictureInfo:
                    isKmzPictureShowInfo = isChecked;
                    tool.saveCookies("KMZ_PICTURE_SHOW_INFO",isKmzPictureShowInfo);
                    break;
            }
            // refreshResult calls setChecked with the field just updated, so the box already
            // matches and this listener does not fire again.
            refreshResult();
        }
    }
}
