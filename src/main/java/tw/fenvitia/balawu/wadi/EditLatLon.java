package tw.fenvitia.balawu.wadi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.GpxMarker;
import tw.fenvitia.balawu.toolbox.MyConstant;

public class EditLatLon extends AppCompatActivity {
    /**
     * Request codes for startActivityForResult. Only REQUEST_TAKE_PICTURE has a case in
     * onActivityResult. The gallery picker uses the literal 280 instead.
     */
    static final int REQUEST_GPS_TRANS   = 220;
    static final int REQUEST_TAKE_PICTURE = 8100;
    static final int REQUEST_VIEW_PICTURE = 8200;

    /**
     * Holds the last PackageManager permission result for the camera. It stays -1 until
     * takePicture or onRequestPermissionsResult sets it.
     */
    int allowAccessCamera = -1;
    boolean isUsePictureMarker=false;
    /**
     * Checked with String.contains, which is a substring test and not a match against a list item.
     * These callers save into the marker table and get no picture controls.
     */
    String lstDisableCamera = "DBMARKER, DASHBOARD, MAP_MEASURE, GPSTRAN";
    BalaTool tool = new BalaTool(this);
    WadiDBHelper wadiDBHelper;

    /* GUI Component */
    ImageButton btnDeletePicture, btnUndo, btnPrevious, btnNext, btnType;
    Button btnOnlySave, btnSymbol;
    EditText txtName, txtLat, txtLon, txtEle, txtType, txtRemark;
    ImageView imgWayPoint;
    TextView lblTYpe, lblLat, lblLon;

    /* 接收資料 */
    String callFrom, doWhat, inName, inSymbol, inType, inRemark, inPath, inTime ;
    double inLat, inLon, inEle;
    /**
     * curIdx is the position of the shown waypoint inside lstRecid. It stays -1 when there is no
     * list.
     */
    int inGpxId, inRecId, inMedia, curIdx = -1;
    int[] lstRecid;

    /* 選定資料 */
    String selName, getLat, getLon, getEle, getType, getRemark;
    double selLat, selLon;

    Uri uriImage;
    /**
     * uriFullPath is the picture reference returned by doSave and is set only by showPicture(Uri)
     * or getLayoutData. savePath keeps the picture path the marker was opened with, so
     * doUnDeletePicture can restore it.
     */
    String uriFullPath, savePath; // 儲存圖片使用

    /* Private Const */
    private static final String ROOT = Environment
            .getExternalStorageDirectory().getAbsolutePath();

    private static final String WADI_PATH = ROOT + File.separator + "wadi"
            + File.separator;
    GpxMarker marker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        tool.setNormalMode(R.layout.activity_edit_lat_lon, R.id.editLatLonToolbar,
                false);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle("修改座標");
        }

        wadiDBHelper = WadiDBHelper.getInstance(this, null, 3);

        imgWayPoint = findViewById(R.id.imgWaypoint);
        btnDeletePicture = findViewById(R.id.btnDeletePicture);

        btnOnlySave = findViewById(R.id.btnOnlySave);
        btnUndo = findViewById(R.id.btnUndo);
        btnNext = findViewById(R.id.btnNext);
        btnPrevious = findViewById(R.id.btnPrevious);

        txtName   = findViewById(R.id.txtName);
        txtLat    = findViewById(R.id.txtLat);
        txtLon    = findViewById(R.id.txtLon);
        txtEle    = findViewById(R.id.txtLine2);
        txtType   = findViewById(R.id.txtType);
        txtRemark = findViewById(R.id.txtRemark);

        lblTYpe = findViewById(R.id.lblType);
        lblLat  = findViewById(R.id.lblLat);
        lblLon  = findViewById(R.id.lblLon);

        btnSymbol = findViewById(R.id.btnSymbol);
        btnType = findViewById(R.id.btnType);

        // 取得其他activity以Intent傳來的資料
        Intent it = getIntent();
        callFrom   = it.getStringExtra("CALL_FROM");
        doWhat     = it.getStringExtra("ACTION");

        inName     = it.getStringExtra("NAME");
        inGpxId    = it.getIntExtra("GPX_ID", -1);
        inRecId    = it.getIntExtra("REC_ID", -1);
        inLat      = it.getDoubleExtra("LAT", 0);
        inLon      = it.getDoubleExtra("LON", 0);
        inEle      = it.getDoubleExtra("ELE", 0);

        inType     = it.getStringExtra("TYPE");
        inTime     = it.getStringExtra("TIME");
        inSymbol   = it.getStringExtra("SYMBOL");
        inRemark   = it.getStringExtra("REMARK");
        inMedia    = it.getIntExtra("MEDIA", -1);

        inPath     = it.getStringExtra("PATH"); // 圖片路徑

        // A missing PATH becomes an empty string. Later code can then call isNotEmptyString and
        // startsWith on inPath without a null check.
        if (inPath == null) inPath = "";
        savePath = inPath;

        // A missing CALL_FROM becomes "". Because "any".contains("") is true, such a caller falls
        // into the lstDisableCamera branch below.
        callFrom = callFrom != null ? callFrom : "";

        // Must run before showData, which reads isUsePictureMarker to decide whether to open the
        // camera right away.
        readCookies();

        // 更新Action Bar Title
        switch (doWhat) {
            case "UPDATE":
                getSupportActionBar().setTitle("修改標記");
                break;
            case "VIEW":
                getSupportActionBar().setTitle("標記資訊");
                break;
            case "INSERT":
                getSupportActionBar().setTitle("新增座標");
                break;
        }

        // The save-without-closing and previous/next buttons start hidden, and only the WPT_LIST
        // case shows them again.
        btnOnlySave.setVisibility(View.GONE);
        btnNext.setVisibility(View.GONE);
        btnPrevious.setVisibility(View.GONE);

        // Example: CALL_FROM "GPSTRAN" is a substring of the list, so the picture view, delete and
        // undo buttons are hidden and the type picker is shown.
        if (lstDisableCamera.contains(callFrom)) {
            imgWayPoint.setVisibility(View.GONE);
            btnType.setVisibility(View.VISIBLE);
            btnDeletePicture.setVisibility(View.GONE);
            btnUndo.setVisibility(View.GONE);
        }
        else {
            switch (callFrom) {
                // Track screens pass a fixed point. The coordinate fields are locked, and the type
                // field is relabelled to show the timestamp. Assigning inTime to inType makes
                // showData write the time into txtType.
                case "MAP_RECORDING":
                case "MAP_TRAVEL":
                    txtLon.setEnabled(false);
                    txtLat.setEnabled(false);
                    txtEle.setEnabled(false);
                    txtType.setEnabled(false);
                    lblTYpe.setText("時間");
                    inType = inTime;
                    break;
                case "WPT_LIST":
                    txtLon.setEnabled(false);
                    txtLat.setEnabled(false);
                    txtEle.setEnabled(false);
                    txtType.setEnabled(false);
                    lblTYpe.setText("時間");

                    // In VIEW mode every editable field is also locked, so the user can only
                    // browse with previous and next.
                    if (doWhat.equals("VIEW")) {
                        txtName.setEnabled(false);
                        txtRemark.setEnabled(false);
                        btnSymbol.setEnabled(false);
                    }
                    btnOnlySave.setVisibility(View.VISIBLE);
                    btnNext.setVisibility(View.VISIBLE);
                    btnPrevious.setVisibility(View.VISIBLE);

                    // Loads every waypoint id of the GPX so previous and next can walk through
                    // them. curIdx is where inRecId sits in that list.
                    lstRecid = wadiDBHelper.getWptIdList(inGpxId);
                    if (lstRecid != null && lstRecid.length > 0)
                        curIdx = wadiDBHelper.getWptIdIdx(lstRecid, inRecId);
                    else
                        curIdx = -1;
                    // Only WPT_LIST loads an existing picture here. Other callers show it only
                    // after a photo is taken or picked.
                    if (tool.isNotEmptyString(inPath)) {
                        // 顯示圖片
                        showPicture(inPath);
                    }
                    break;
            } // switch
        }

        showData();

    }   // onCreate

    /**
     * Example: inLat 23.5 is shown as "23.500000" and inEle 1234.56 as "1234.6". The symbol name
     * is turned into its display text by BalaTool.
     */
    public void showData() {

        txtName.setText(inName);
        txtLat.setText(String.format("%.6f", inLat));
        txtLon.setText(String.format("%.6f", inLon));
        txtEle.setText(String.format("%.1f", inEle));
        txtType.setText(inType);
        txtRemark.setText(inRemark);
        btnSymbol.setText(tool.getSymbolDisplayName(inSymbol));

        // With the picture-marker preference on, inserting from the recording screen opens the
        // camera straight away. takePicture(null) skips the viewer shortcut.
        if (isUsePictureMarker && callFrom.equals("MAP_RECORDING") &&
                doWhat.equals("INSERT"))
        {
            takePicture(null);
        }

        // Only warns about (0,0), which is often an unset location, and colours the fields red.
        // The insert itself is not blocked.
        if (inLat == 0 && inLon == 0 && doWhat.equals("INSERT")) {
            lblLat.setTextColor(Color.RED);
            lblLon.setTextColor(Color.RED);
            txtLat.setTextColor(Color.RED);
            txtLon.setTextColor(Color.RED);
            tool.showDialogMessage("確定嗎?", "<font color='red'>緯度、經度均為0!!</font>\n\n確定要新增此座標");
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    // 載入Option Menu選單
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_latlon, menu);
        return true;
    }

    // 設定Option Menu選單功能
    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each coordinate action first calls isLatLonNull. That call parses the current text into
        // selLat/selLon, or shows a message and skips the action when the text is blank, not a
        // number or out of range.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.btnCamera:
                takePicture(null);
                break;
            case R.id.btnChoosePicture:
                picturePicker();
                break;
            case R.id.mapThis:
                if (! isLatLonNull()) tool.openGoogleMap(selLat, selLon);
                break;

            case R.id.openWeather:
                if (! isLatLonNull()) {
                    tool.callOpenWeather(selLat, selLon);
                }
                break;

            case R.id.sendThis:
                if (! isLatLonNull()) {
                    tool.shareLocation(selName, selLat, selLon, inEle, inTime, inRemark, "");
                }
                break;

            case R.id.sunriseSunset:
                if (! isLatLonNull()) {
                    tool.callSunriseSunset(selLat, selLon);
                }
                break;

            case R.id.transLocation:
                if (! isLatLonNull()) {
                    Intent it = new Intent(this, GpsTran.class);
                    it.putExtra("LAT", selLat);
                    it.putExtra("LON", selLon);
                    // GpsTran receives the parsed coordinates. onActivityResult has no case for
                    // REQUEST_GPS_TRANS, so nothing from its result is applied here.
                    startActivityForResult(it, REQUEST_GPS_TRANS);
                }
                break;

            case R.id.windyHere:
                if (! isLatLonNull()) {
                    tool.callWindy(selLat, selLon);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("NonConstantResourceId")
    public void changeMarker(View view) {
        // Previous stops at index 0 or below. Next stops at the last index or when no list was
        // loaded. Otherwise curIdx moves by one and the waypoint at that index is loaded.
        switch (view.getId()) {
            case R.id.btnPrevious:
                if (curIdx <= 0) {
                    tool.showMessage("第一個了!!");
                    return;
                }
                curIdx--;
                changeMarker();
                break;
            case R.id.btnNext:
                if (lstRecid == null || curIdx >= lstRecid.length - 1) {
                    tool.showMessage("最後一個了!!");
                    return;
                }
                curIdx++;
                changeMarker();
                break;
        }
    }
    public void changeMarker() {
        // When the database returns no marker, curIdx has already moved but the shown data is left
        // as it was.
        marker = wadiDBHelper.getWptMarker(lstRecid[curIdx]);
        if (marker == null)
            return;

        inRecId = lstRecid[curIdx];
        inName = marker.name;
        inLat  = marker.lat;
        inLon  = marker.lon;
        inEle  = marker.ele;
        inTime = marker.time;
        // The type field shows time in WPT_LIST mode, so it gets marker.time and not a category.
        inType = marker.time;
        inRemark = marker.remark;
        inSymbol = marker.symbol;
        inPath = marker.picPath;
        if (inPath == null) inPath = "";

        // Resetting savePath makes undo-delete restore this waypoint's own picture and not the
        // first one opened.
        savePath = inPath;
        showData();
        showPicture(inPath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, so a cancelled camera leaves the inserted media
        // Uri in uriImage with no picture shown.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_TAKE_PICTURE:
                    // The photo is read from uriImage, which was passed as EXTRA_OUTPUT. The
                    // returned intent is not used for the image.
                    showPicture(data);
                    break;
                case 280:   // 選擇檔案
                    // The gallery Uri is turned into a file path so inPath holds a real path and
                    // not a content Uri. If no file can be resolved, the current picture is left
                    // unchanged.
                    Uri pickedImageUri = data.getData();
                    if (pickedImageUri != null) {
                        File file = BalaTool.getFileFromUri(pickedImageUri, this);
                        if (file != null) {
                            inPath = file.getAbsolutePath();
                            showPicture(inPath);
                        }
                    }
                    break;
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull
    String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 920 is the code passed to requestPermissions in takePicture. On a grant the photo flow
        // is started again from the beginning.
        if (requestCode == 920) {
            if (grantResults.length >= 1) {
                allowAccessCamera = grantResults[0];
                if (allowAccessCamera == PackageManager.PERMISSION_GRANTED) {
                    takePicture(null);
                } else {
                    tool.showMessage("必需允許[相機]權限才能使用!!");
                }
            }
        }

    }


    /**
     * lstMarkerSymbolChinese and lstMarkerSymbolName are parallel arrays. The display text goes on
     * the button, and the file name at the same index is stored in inSymbol.
     */
    public void chooseMarkerSymbol(View view) {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_marker_red)
                .setTitle("標記圖示")
                .setItems(MyConstant.lstMarkerSymbolChinese, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (which < MyConstant.lstMarkerSymbolChinese.length) {
                            String strItem = MyConstant.lstMarkerSymbolChinese[which];
                            inSymbol = MyConstant.lstMarkerSymbolName[which];  // 圖示檔名
                            btnSymbol.setText(strItem);
                        }
                    }
                }).show();
    }

    public void chooseMarkerType(View view) {

        // Offers the categories already in the marker table. A null list means there is nothing to
        // choose from.
        final String[] listType = wadiDBHelper.getDBMarkerTypeList(false, false);
        if (listType == null) {
            tool.showMessage("無任何資料可篩選!!");
            return;
        }

        new AlertDialog.Builder(this)
                .setItems(listType, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which < 0 || which >= listType.length)
                            return;

                        // Both the field and inType are updated, so a later showData call shows
                        // the chosen category again.
                        String str = listType[which];
                        txtType.setText(str);
                        inType = str;
                    }
                })
                .setTitle("座標類別")
                .setIcon(R.drawable.ic_filter_off)
                .show();

    }


    public void takePicture(View view) {
        // Camera use is refused without an ACTION or for callers in lstDisableCamera, including an
        // empty CALL_FROM.
        if (doWhat == null || lstDisableCamera.contains(callFrom)) {
            tool.showMessage("不可使用相機功能!!");
            return;
        }

        // A non-null view means a widget was tapped. If a picture is already attached, that tap
        // opens the viewer. Calls with null, from the menu, from showData or after a permission
        // grant, always go to the camera.
        if (view != null && tool.isNotEmptyString(inPath)) {
            // 呼叫檢視圖片的畫面
            callPictureViewer();
            return;
        }

        // When the permission is missing, the request is made and the method returns.
        // onRequestPermissionsResult calls it again once the user answers.
        allowAccessCamera = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (allowAccessCamera == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new
                            String[]{Manifest.permission.CAMERA},
                    920);
            return;
        }

        // Example: the result is ROOT + "/Pictures/wadi/wadi-" + a timestamp from
        // getCurrentFullDateTime_N + ".jpg". The folder is created first.
        String path = tool.addFileSeparator(ROOT);
        path = path + "Pictures/wadi";
        tool.makeDirectory(path, false);
        path = tool.addFileSeparator(path);
        path = path + "wadi-" + tool.getCurrentFullDateTime_N() + ".jpg";

        final ContentValues mImageFileDetails = new ContentValues();
        mImageFileDetails.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // DATA places the file under Pictures/wadi. The returned content Uri is kept in uriImage
        // so the photo can be found when the camera returns. From Android 10 the media store
        // refuses DATA, so the same folder and name go in as RELATIVE_PATH and DISPLAY_NAME.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mImageFileDetails.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/wadi");
            mImageFileDetails.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(path).getName());
        } else {
            mImageFileDetails.put(MediaStore.MediaColumns.DATA, path);
        }

        uriImage = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mImageFileDetails);

        // 建立Intent
        Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes the full-size image to uriImage. That is why
        // onActivityResult reads the picture from this field.
        it.putExtra(MediaStore.EXTRA_OUTPUT, uriImage);

        // open the camera
        startActivityForResult(it, REQUEST_TAKE_PICTURE);
    }

    public void callPictureViewer() {

        // A content: reference is resolved to a file path for the viewer. If it cannot be
        // resolved, the original string is passed on unchanged.
        String filePath=inPath;
        if (filePath.startsWith("content:")) {
            File file = BalaTool.getFileFromUri(Uri.parse(filePath), this);
            if (file == null)
                filePath = inPath;
            else
                filePath = file.getAbsolutePath();
        }

        // txtType holds the timestamp in the time-showing modes. It is converted from UTC to local
        // time, and an empty field sends an empty TIME.
        String strTime = txtType.getText().toString();

        if (tool.isEmptyString(strTime))
            strTime = "";
        else
            strTime = tool.UTC2Local(strTime);

        // 建立Intent
        Intent it = new Intent(this, PictureViewer.class);
        it.putExtra("FILE_PATH", filePath);
        it.putExtra("NAME", txtName.getText().toString());
        it.putExtra("LAT",  txtLat.getText().toString());
        it.putExtra("LON",  txtLon.getText().toString());
        it.putExtra("TIME", strTime);


        // 執行圖片檢視畫面
        startActivity(it);

    }

    /* =====================================================================
     * 通知媒體掃描拍攝的檔案，並將其顯示在ImageView上
     * @param intent 相機回傳的intent物件
     * ===================================================================== */
    public void showPicture(Intent intent) {
        // Asks the media scanner to index the new photo so it appears in the gallery. The intent
        // argument is not read.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uriImage));

        // 直接讀檔回來後顯示
        showPicture(uriImage);
    }

    /* =====================================================================
     * 從 Uri中取得Bitmap並且顯示在ImageView上
     * @param uri 圖片的uri
     * ===================================================================== */
    public void showPicture(Uri uri) {
        if (uri != null) {
            // Storing the Uri string in both fields makes getLayoutData and doSave save this
            // picture. A failed decode still changes them, even though the old image stays on
            // screen.
            uriFullPath = uri.toString();
            inPath = uriFullPath;
            Bitmap bitmap = tool.Uri2Bitmap(uri, 300, 300, true);
            if (bitmap != null) {
                imgWayPoint.setImageBitmap(bitmap);
            }
        }
    }

    /* =====================================================================
     * 顯示在ImageView上
     * @param path 圖片的路徑
     * ===================================================================== */
    public void showPicture(String path) {
        // An empty path first shows the default image. The decode after it is still attempted, and
        // the placeholder stays only when that decode returns null.
        if (tool.isEmptyString(path)) {
            imgWayPoint.setImageBitmap(tool.resource2Bitmap(R.drawable.wadi_180));
        }
        Bitmap bitmap = tool.UriString2Bitmap(path, 300, 300, true);
        if (bitmap != null) {
            imgWayPoint.setImageBitmap(bitmap);
        }
    }


    /* =====================================================================
     * 呼叫圖片選取模式
     * ===================================================================== */
    private void picturePicker() {
        if (lstDisableCamera.contains(callFrom)) {
            tool.showMessage("不可使用相片挑選功能!!");
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // 280 is the request code handled as the picker case in onActivityResult.
        startActivityForResult(intent, 280);
    }

    public void doCancel(View view) {
        // 0 is Activity.RESULT_CANCELED, so the caller receives no data.
        setResult(0);
        finish();
    }

    public void doSave(View view) {
        // getLayoutData has already written to the database by this point. The extras only tell
        // the caller what was saved: LAT/LON/ELE as the raw text, SELECT_LAT/SELECT_LON as parsed
        // doubles, and PATH as uriFullPath, which may be null.
        if (getLayoutData()) {
            // 設定回傳值
            Intent it = new Intent();
            it.putExtra("ACTION", doWhat);

            it.putExtra("NAME",  selName);
            it.putExtra("LAT", getLat);
            it.putExtra("LON", getLon);
            it.putExtra("ELE", getEle);

            it.putExtra("TYPE",   getType);   // 類別
            it.putExtra("REMARK", getRemark);
            it.putExtra("SYMBOL", inSymbol);
            it.putExtra("PATH", uriFullPath);

            it.putExtra("SELECT_NAME", selName);
            it.putExtra("SELECT_LAT", selLat);
            it.putExtra("SELECT_LON", selLon);

            // 回傳前一頁面資料
            setResult(RESULT_OK, it);
            finish();

        }   // if

    }

    /**
     * Writes to the database without closing, so the user can keep stepping through waypoints.
     * Validation problems are only shown as messages.
     */
    public void doOnlySave(View view) {
        getLayoutData();
    }

    /**
     * Returns true when the coordinates are invalid. As a side effect it fills selName, getLat,
     * getLon, selLat and selLon, and callers read those fields afterwards. Example: "91.2" for
     * latitude parses but fails the range check, so the method returns true.
     */
    public boolean isLatLonNull() {

        selName = txtName.getText().toString();
        getLat = txtLat.getText().toString();
        getLon = txtLon.getText().toString();

        if (getLat.length() == 0 || getLon.length() == 0) {
            tool.showMessage("緯度/經度 均不可空白");
            return true;
        }

        // 經緯度不可為非數字
        try {
            selLat = tool.string2Double(getLat);
            selLon = tool.string2Double(getLon);

            if (selLat > 90 || selLat < -90 || selLon > 180 || selLon < -180) {
                tool.showMessage("緯度必須在 -90 ~ 90 之間\n經度必須在 -180 ~ 180 之間");
                return true;
            }
        }
        catch (NumberFormatException e) {
            tool.showMessage("緯度與經度都只接受數字");
            return true;
        }

        return false;

    }

    public boolean getLayoutData() {

        // Stops before any database write, and isLatLonNull has already shown the reason.
        if (isLatLonNull())
            return false;

        getEle = txtEle.getText().toString();
        getType = txtType.getText().toString();
        getRemark = txtRemark.getText().toString();

        double ele = tool.string2Double(getEle);

        // INSERT for marker-table callers needs a non-empty name. It writes to the marker table,
        // and no GPX id is involved.
        if (doWhat.equals("INSERT"))  {

            if (lstDisableCamera.contains(callFrom)) {
                if (selName.length() == 0) {
                    tool.showMessage("名稱 不可空白");
                    return false;
                }

                // 將資料insert至 DB-Marker
                wadiDBHelper.MarkerInsert(selName, selLat, selLon, ele,
                        getType, getRemark, inSymbol);
                return true;
            }

            switch (callFrom) {
                case "MAP_TRAVEL":
                    // A waypoint is added only when a positive GPX id was passed. When a picture
                    // path exists, the overload with the extra 1 and the path is used, and
                    // uriFullPath is set so doSave returns that path.
                    if (inGpxId > 0) {
                        if (tool.isNotEmptyString(inPath)) {
                            wadiDBHelper.WPTinsert(inGpxId,
                                    selLat, selLon, ele, inTime,
                                    selName, getRemark, inSymbol, 1, inPath);
                            uriFullPath = inPath;
                        } else {
                            wadiDBHelper.WPTinsert(inGpxId,
                                    selLat, selLon, ele, inTime,
                                    selName, getRemark, inSymbol);
                        }
                    }
                    break;
                case "MAP_RECORDING":

                    if (inGpxId > 0) {
                        // A photo taken here sets uriFullPath through showPicture(Uri). Only when
                        // that is empty does a picked or passed-in inPath take its place.
                        if (tool.isEmptyString(uriFullPath) && tool.isNotEmptyString(inPath)) {
                            uriFullPath = inPath;
                        }

                        if (tool.isNotEmptyString(uriFullPath)) {
                            wadiDBHelper.WPTinsert(inGpxId,
                                    selLat, selLon, ele, inTime,
                                    selName, getRemark, inSymbol, 1, uriFullPath);
                        } else {
                            wadiDBHelper.WPTinsert(inGpxId,
                                    selLat, selLon, ele, inTime,
                                    selName, getRemark, inSymbol);
                        }
                    }
                    break;
            }   // switch
        }   // if (doWhat.equals("INSERT"))
        else if (doWhat.equals("UPDATE")) {
            // Only WPT_LIST updates are written: name, remark and symbol first, then the PATH
            // column. After a picture delete the PATH column is written as "".
            if (callFrom.equals("WPT_LIST")) {
                // update至DB
                wadiDBHelper.WPTupdate(inRecId, selName, getRemark, inSymbol);
                wadiDBHelper.WPTupdate(inRecId, "PATH", inPath);
            }
        }

        // Also returns true when nothing was written, for example in VIEW mode or for callers not
        // handled above.
        return true;
    }

    public void doDeletePicture(View view) {
        // Clearing uriFullPath as well as inPath means doSave returns no PATH. savePath is left
        // alone so the deletion can be undone.
        inPath = "";
        uriFullPath = null;
        showPicture(inPath);
    }

    public void doUnDeletePicture(View view) {
        // Puts back the picture the marker had when it was opened or last loaded by changeMarker,
        // and not a photo added in between.
        inPath = savePath;
        showPicture(inPath);
    }

    public void readCookies() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // USE_PICTURE_MARKER defaults to false when the preference has never been set.
        isUsePictureMarker = prefs.getBoolean("USE_PICTURE_MARKER", false);
    }

}   // class
