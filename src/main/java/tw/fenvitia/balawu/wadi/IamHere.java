/*
 * Builds a location message from GPS values in the launching Intent plus the user's trip, name,
 * companion, status, phone and radio fields, and hands it to a share call. onCreate reads
 * preferences into the fields and pushes them into the views with showData. spellMessage then
 * reads the views back, trims them into the same fields and rebuilds shareText and the detail
 * view, and every text edit or send-type change repeats this. The floating button calls
 * actionSend, and menu items open map, weather, conversion or checklist screens or reload the last
 * known location. Back or home writes the fields to preferences.
 */
package tw.fenvitia.balawu.wadi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Date;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.LocationUpdater;

/**
 * 報座標
 */
public class IamHere extends AppCompatActivity {
    /**
     * The three send types are stored in preferences and compared in spellMessage, showData and
     * the radio listener, so these exact strings must stay stable.
     */
    static final String SEND_TYPE_REPORT = "REPORT";
    static final String SEND_TYPE_SHARE = "SHARE";
    static final String SEND_TYPE_SOS = "SOS";

    Context curContext;
    WadiDBHelper wadiDBHelper;
    BalaTool tool;
    RadioGroup rgCurrentType;

    LocationUpdater locationUpdater;
    /**
     * Boxed Doubles, unboxed in comparisons such as hereLat == 0; onCreate gives each a value from
     * the Intent defaults, so they are non-null after creation.
     */
    Double hereLat, hereLon, hereEle;
    long hereTime;
    float hereAccuracy;
    String provider, curDateTime;
    String sendType = SEND_TYPE_REPORT;
    /**
     * These hold the trimmed values from the last spellMessage run, not the live view text;
     * saveCookies writes these fields as they stand.
     */
    String MY_NAME = "", sosName = "", curRemark = "", curMobileNo = "", curRadioNo = "";
    String tripName = "";
    String shareText = "";

    boolean isAllowAccessLocation = false;
    /**
     * Both come from shared preferences in readCookies; the defaults select decimal-degree output
     * and no secondary datum line.
     */
    String favorGpsFormat = "度", secondDatum = "不需要";
    EditText txtTripName, txtMyName, txtWhoNeedHelp, txtRemark, txtMobileNo, txtRadioNo;
    TextView txtMessage, lblMessage;

    /**
     * The tool is built here, before onCreate, so it exists for the setNormalMode call that sets
     * the layout.
     */
    public IamHere() {
        tool = new BalaTool(this);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set here, before any findViewById below, or those lookups would
        // return null.
        tool.setNormalMode(R.layout.activity_iam_here, R.id.toolbarIamHere, false);
        curContext = this;
        wadiDBHelper = WadiDBHelper.getInstance(this, null, 3);
        setupFloatingActionButton();
        lblMessage = findViewById(R.id.lblMessage);
        rgCurrentType = findViewById(R.id.rgSendType);
        txtTripName = findViewById(R.id.txtTripName);
        txtMyName = findViewById(R.id.txtMyName);
        txtWhoNeedHelp = findViewById(R.id.txtWhoNeedHelp);
        txtRemark = findViewById(R.id.txtRemark);
        txtMobileNo = findViewById(R.id.txtMobileNo);
        txtRadioNo = findViewById(R.id.txtRadioNo);
        txtMessage = findViewById(R.id.txtDetail);

        // 接 GPS 資料
        Intent intent = getIntent();
        // Missing extras default to 0, and a 0/0 position is what mapLocation, doTran and sending
        // treat as no coordinate.
        hereLat = intent.getDoubleExtra("LAT", 0);
        hereLon = intent.getDoubleExtra("LON", 0);
        hereEle = intent.getDoubleExtra("ELE", 0);
        hereAccuracy = intent.getFloatExtra("ACCURACY", 0);
        provider = intent.getStringExtra("PROVIDER");
        hereTime = intent.getLongExtra("TIME", 0);
        // A TIME of 0 (missing) falls back to the current clock time, so curDateTime always has a
        // printable value.
        if (hereTime == 0) hereTime = new Date().getTime();
        curDateTime = tool.longTime2DotString(hereTime);
        // Order matters: readCookies fills the fields, showData puts them into views before any
        // TextWatcher or radio listener is attached (so those setText/check calls trigger no
        // rebuild), then spellMessage(false) builds a first preview without validation dialogs.
        readCookies();
        showData();
        checkAccuracy();
        spellMessage(false);
        txtMyName.requestFocus();
        rgCurrentType.setOnCheckedChangeListener(new MyRadioGroupOnCheckedListener());
        setMessageListener(txtTripName);
        setMessageListener(txtMyName);
        setMessageListener(txtWhoNeedHelp);
        setMessageListener(txtRemark);
        setMessageListener(txtMobileNo);
        setMessageListener(txtRadioNo);

        // onStart runs after onCreate and calls locationUpdater, which is constructed on the next
        // line, so it is non-null by then.
        checkLocationPermission();
        locationUpdater = new LocationUpdater(this);
        // 紀錄使用記錄
        tool.upload2UseLog(MY_NAME, "報座標", hereLat, hereLon, hereEle, curDateTime);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Returns early unless the updater reports fine location as granted; otherwise the
        // permission flag is refreshed through checkLocationPermission.
        if (!locationUpdater.isAccessFineLocationGranted()) {
            return;
        }
        checkLocationPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Saves the values from the last spellMessage run, so text typed since then is included
        // only because each edit reruns spellMessage.
        saveCookies();
        finish();
    }

    public void setupFloatingActionButton() {
        FloatingActionButton fab = findViewById(R.id.fabSend);
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                actionSend();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_iam_here, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case acts and then falls through to the superclass handler at the end; home saves
        // the form before closing.
        switch (item.getItemId()) {
            case android.R.id.home:
                saveCookies();
                finish();
                break;
            case R.id.getLastLocation:
                doGetLastLocation();
                break;
            case R.id.mapThis:
                mapLocation();
                break;
            case R.id.openWeather:
                tool.callOpenWeather(hereLat, hereLon);
                break;
            case R.id.sunriseSunset:
                tool.callSunriseSunset(hereLat, hereLon);
                break;
            case R.id.transLocation:
                doTran();
                break;
            case R.id.windyHere:
                tool.callWindy(hereLat, hereLon);
                break;
            case R.id.checkList:
                checkList();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    // 組合訊本文
    public void spellMessage(boolean isSending) {
        // A 0/0 position blocks only sending; the preview built with isSending false still shows
        // zeros.
        if ((hereLat == 0 && hereLon == 0) && isSending) {
            tool.showMessage("無轉換座標可定位!!");
            shareText = "";
            return;
        }

        shareText = "";
        // An unknown sendType leaves only the newline below as the header line.
        switch (sendType) {
            case SEND_TYPE_SHARE:
                shareText = "<<分享此座標>>";
                break;
            case SEND_TYPE_REPORT:
                shareText = "<<回報位置>>";
                break;
            case SEND_TYPE_SOS:
                shareText = "<<請求幫助>>";
                break;
        }
        shareText += "\n";

        tripName = ((TextView) findViewById(R.id.txtTripName)).getText().toString().trim();
        if (tool.isNotEmptyString(tripName)) {
            shareText += String.format("行程: %s\n", tripName);
        }
        else tripName = "";

        MY_NAME = ((TextView) findViewById(R.id.txtMyName)).getText().toString().trim();
        // An empty name blocks sending for REPORT and SOS with a dialog and clears shareText so
        // actionSend sends nothing; SHARE may go out without a name.
        if (tool.isEmptyString(MY_NAME)) {
            if (isSending && !sendType.equals(SEND_TYPE_SHARE)) {
                tool.showDialogMessage("你是誰？", "回報或求救時，請務必輸入求救人的名字，以便聯繫");
                shareText = "";
                return;
            } else if (!isSending) {
                MY_NAME = "";
            }
        } else {
            shareText += String.format("我是: %s\n", MY_NAME);
        }

        sosName = ((TextView) findViewById(R.id.txtWhoNeedHelp)).getText().toString().trim();
        if (tool.isNotEmptyString(sosName)) {
            // Companion, status, phone and radio lines are added only for REPORT and SOS; a SHARE
            // message carries trip, name and coordinates only.
            if (!sendType.equals(SEND_TYPE_SHARE))
                shareText += String.format("請幫助: %s\n", sosName);
        } else sosName = "";

        curRemark = ((TextView) findViewById(R.id.txtRemark)).getText().toString().trim();
        if (tool.isNotEmptyString(curRemark)) {
            if (!sendType.equals(SEND_TYPE_SHARE))
                shareText += String.format("狀況: %s\n", curRemark);
        } else curRemark = "";

        curMobileNo = ((TextView) findViewById(R.id.txtMobileNo)).getText().toString().trim();
        if (tool.isNotEmptyString(curMobileNo)) {
            if (!sendType.equals(SEND_TYPE_SHARE))
                shareText += String.format("電話: %s\n", curMobileNo);
        } else curMobileNo = "";

        curRadioNo = ((TextView) findViewById(R.id.txtRadioNo)).getText().toString().trim();
        if (tool.isNotEmptyString(curRadioNo)) {
            if (!sendType.equals(SEND_TYPE_SHARE))
                shareText += String.format("無線電頻率: %s\n", curRadioNo);
        } else curRadioNo = "";

        // 經緯度
        shareText += "<<目前座標>>:\n";
        // Example: with the degree format, latitude 23.5 and elevation 3952 print as 緯度: 23.500000
        // and 高度: 3952.0公尺; any other preference value uses the degree-minute-second strings from
        // dd2ddmmss.
        if (favorGpsFormat.equals("度")) {
            shareText += String.format("緯度: %.6f\n經度: %.6f\n高度: %.1f公尺\n", hereLat, hereLon, hereEle);
        } else {
            shareText += String.format("緯度: %s\n經度: %s\n高度: %.1f公尺\n", tool.dd2ddmmss(hereLat),
                    tool.dd2ddmmss(hereLon), hereEle);
        }

        if (!secondDatum.equals("不需要")) {
            // Only TWD67 and TWD97 add a line; any other non-default value adds nothing.
            switch (secondDatum) {
                case "TWD67":
                    shareText += tool.wgs2twd67(hereLat, hereLon) + "\n";
                    break;
                case "TWD97":
                    shareText += tool.wgs2twd97(hereLat, hereLon) + "\n";
                    break;
            }
        }
        shareText += String.format("誤差: %.1f公尺\n", hereAccuracy);
        shareText += "定位: " + provider + "\n";
        shareText += "時間: " + curDateTime;
        // The map link goes last on its own line after a space; the whole text is also shown in
        // the detail view so the user sees what will be sent.
        shareText += "\n " + tool.getGoogleUri(hereLat, hereLon);
        TextView txtDetail = findViewById(R.id.txtDetail);
        txtDetail.setText(shareText);
    }

    // 呼叫分享訊息功能，開始發送
    public void actionSend() {
        // Rebuilds with isSending true so the zero-coordinate and missing-name checks run; either
        // failure leaves shareText empty and the share call is skipped.
        spellMessage(true); // 產生文個
        if (shareText != null && shareText.length() > 0) {
            tool.callShareMessage(shareText); // 呼叫截 APP 發送訊息，比較通用
        }
    }

    // 呼叫 Google Map 顯示地圖
    public void mapLocation() {
        // A 0/0 position is treated as no location and only produces a toast.
        if (hereLat == 0 && hereLon == 0) {
            tool.showMessage("無轉換座標可定位!!");
            return;
        }

        tool.openGoogleMap(hereLat, hereLon);
    }

    // 開啟座標轉換
    public void doTran() {
        if (hereLat == 0 && hereLon == 0) {
            tool.showMessage("無轉換座標可定位!!");
            return;
        }

        // Passes only latitude and longitude; request code 220 is not handled anywhere in this
        // class.
        Intent intent = new Intent(this, GpsTran.class);
        intent.putExtra("LAT", hereLat);
        intent.putExtra("LON", hereLon);
        startActivityForResult(intent, 220);
    }

    // 設定檢查單
    public void checkList() {
        Intent intent = new Intent(this, CheckList.class);
        startActivityForResult(intent, 850);
    }

    public void chooseOneAction(View v) {
        String lblTitle = "";
        // Maps the tapped label view to a title; an unrecognised view leaves the title empty, and
        // neither dialog switch then matches it.
        switch (v.getId()) {
            case R.id.lblMyName:
                lblTitle = "姓名";
                break;
            case R.id.lblMobileNo:
                lblTitle = "電話";
                break;
            case R.id.lblRadioNo:
                lblTitle = "無線電";
                break;
            case R.id.lblRemark:
                lblTitle = "狀況";
                break;
            case R.id.lblTripName:
                lblTitle = "行程";
                break;
            case R.id.lblWhoNeedHelp:
                lblTitle = "同伴";
                break;
        }

        String[] items = null;
        // The name title has no case here, so items stays null and that dialog offers only the
        // clear and cancel buttons.
        switch (lblTitle) {
            case "狀況":
                items = new String[]{"迷路", "受傷", "生病", "正常", "延遲"};
                break;
            case "無線電":
                items = new String[]{"145.000", "433.000"};
                break;
            case "行程":
                items = wadiDBHelper.getCLHList(true);
                break;
            case "電話":
                // Phone and companion lists are looked up by this.tripName, the trip value saved
                // by the last spellMessage, not by reading the trip field now.
                items = wadiDBHelper.getCLDnameList(this.tripName, "CMT", true);
                break;
            case "同伴":
                items = wadiDBHelper.getCLDnameList(this.tripName, "NAME", false);
                break;
        }
        // Copies are needed because lblTitle and items are reassigned above and the anonymous
        // listeners can capture only effectively final locals.
        String finalLblTitle = lblTitle;
        final String[] finaleItemAction = items;
        // Picking an item writes it into the matching EditText, and that field's TextWatcher then
        // rebuilds the message.
        new AlertDialog.Builder(this).setTitle(finalLblTitle).setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (finalLblTitle) {
                    case "狀況":
                        ((EditText) findViewById(R.id.txtRemark)).setText(finaleItemAction[which]);
                        break;
                    case "無線電":
                        ((EditText) findViewById(R.id.txtRadioNo)).setText(finaleItemAction[which]);
                        break;
                    case "行程":
                        ((EditText) findViewById(R.id.txtTripName)).setText(finaleItemAction[which]);
                        break;
                    case "電話":
                        ((EditText) findViewById(R.id.txtMobileNo)).setText(finaleItemAction[which]);
                        break;
                    case "同伴":
                        ((EditText) findViewById(R.id.txtWhoNeedHelp)).setText(finaleItemAction[which]);
                        break;
                }
            }
        }).setPositiveButton("清空", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (finalLblTitle) {
                    case "姓名":
                        ((EditText) findViewById(R.id.txtMyName)).setText("");
                        break;
                    case "狀況":
                        ((EditText) findViewById(R.id.txtRemark)).setText("");
                        break;
                    case "無線電":
                        ((EditText) findViewById(R.id.txtRadioNo)).setText("");
                        break;
                    case "行程":
                        ((EditText) findViewById(R.id.txtTripName)).setText("");
                        break;
                    case "電話":
                        ((EditText) findViewById(R.id.txtMobileNo)).setText("");
                        break;
                    case "同伴":
                        ((EditText) findViewById(R.id.txtWhoNeedHelp)).setText("");
                        break;
                }
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        }).show();
    }

    // 設定文字改變時的事件
    public void setMessageListener(TextView textView) {
        // Only afterTextChanged does work; each edit reruns spellMessage in sending mode, so the
        // empty-name dialog or zero-coordinate toast can also appear while typing.
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                spellMessage(true);//組合簡訊本文
            }
        });
    }

    // 要求定位權限
    final static int REQUEST_LOCATION_PERMISSION = 900;

    /**
     * Updates isAllowAccessLocation from the tool; when fine location is missing, fine and coarse
     * are requested together, and the answer arrives in onRequestPermissionsResult with code 900.
     */
    private void checkLocationPermission() {
        isAllowAccessLocation = tool.hasFineLocationPermission();
        if (isAllowAccessLocation) return;
        // Fine and coarse location are requested together under one request code.
        String[] permissions_list = {android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION};
        ActivityCompat.requestPermissions(this, permissions_list, REQUEST_LOCATION_PERMISSION);
    }

    /**
     * Checks if user has given his permission
     *
     * @param requestCode  Integer request code originating the permission request
     * @param permissions Array of permissions
     * @param grantResults Results for the corresponding permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Ignores other request codes and empty result arrays, and returns with no change when the
        // first permission (fine location) was granted.
        if (requestCode != REQUEST_LOCATION_PERMISSION) return;
        if (grantResults.length < 1) return;
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) return;

        tool.showMessage("程式需要定位權限才能運作");
        isAllowAccessLocation = true;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                isAllowAccessLocation = false;
            }
        }
    }

    /**
     * Overwrites every position field with the best last known fix; on null it shows a dialog and
     * leaves the current values untouched.
     */
    public void doGetLastLocation() {
        Location hereLocation = locationUpdater.getBestLastKnownLocation();
        if (hereLocation == null) {
            tool.showDialogMessage("失敗!!", "無法取得最新定位");
            return;
        }
        // The provider name is upper-cased before it goes into the 定位 line of the message.
        provider = hereLocation.getProvider().toUpperCase();
        hereLat = hereLocation.getLatitude();
        hereLon = hereLocation.getLongitude();
        hereEle = hereLocation.getAltitude();
        hereAccuracy = hereLocation.getAccuracy();
        hereTime = hereLocation.getTime();
        curDateTime = tool.longTime2DotString(hereTime);

        checkAccuracy();
        // Refreshes in preview mode so the new position shows without the send-time name check.
        spellMessage(false);
        tool.showMessage(curDateTime);
    }

    // 誤差過大時提醒
    private void checkAccuracy() {
        // Example: an accuracy of 25.4 m is over the 20 m limit, so the label turns red and reads
        // 注意!目前誤差[25公尺]過大, since %.0f rounds to whole metres; 20 or less restores the normal
        // label.
        if (hereAccuracy > 20) {
            lblMessage.setBackgroundColor(Color.RED);
            lblMessage.setText(String.format("注意!目前誤差[%.0f公尺]過大", hereAccuracy));
        } else {
            lblMessage.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            lblMessage.setText("訊息內容");
        }
    }

    public void showData() {
        // Any stored value other than REPORT or SHARE selects the SOS button.
        if (sendType.equals("REPORT"))
            this.rgCurrentType.check(R.id.typeReport);
        else if (sendType.equals("SHARE"))
            this.rgCurrentType.check(R.id.typeShare);
        else this.rgCurrentType.check(R.id.typeSOS);

        this.txtTripName.setText(tripName);
        this.txtMyName.setText(MY_NAME);
        this.txtWhoNeedHelp.setText(sosName);
        this.txtRemark.setText(curRemark);
        this.txtMobileNo.setText(curMobileNo);
        this.txtRadioNo.setText(curRadioNo);
    }

    public void readCookies() {
        // 讀取設定
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        favorGpsFormat = sharedPreferences.getString("FAVOR_GPS_FORMAT", "度");
        secondDatum = sharedPreferences.getString("SECOND_DATUM_SYSTEM", "不需要");

        // The stored send type defaults to SHARE, so a first run starts in share mode even though
        // the field's initial value is REPORT.
        sendType = sharedPreferences.getString("I_AM_HERE_SEND_TYPE", SEND_TYPE_SHARE);
        tripName = sharedPreferences.getString("I_AM_HERE_TRIP_NAME", "");
        MY_NAME = sharedPreferences.getString("I_AM_HERE_MY_NAME", "");
        sosName = sharedPreferences.getString("I_AM_HERE_SOS_NAME", "");
        curRemark = sharedPreferences.getString("I_AM_HERE_REMARK", "");
        curMobileNo = sharedPreferences.getString("I_AM_HERE_MOBILE_NO", "");
        curRadioNo = sharedPreferences.getString("I_AM_HERE_RADIO_NO", "");
    }

    public void saveCookies() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("I_AM_HERE_SEND_TYPE", sendType);
        editor.putString("I_AM_HERE_TRIP_NAME", tripName);
        editor.putString("I_AM_HERE_MY_NAME", MY_NAME);
        editor.putString("I_AM_HERE_SOS_NAME", sosName);
        editor.putString("I_AM_HERE_REMARK", curRemark);
        editor.putString("I_AM_HERE_MOBILE_NO", curMobileNo);
        editor.putString("I_AM_HERE_RADIO_NO", curRadioNo);
        // commit writes synchronously before finish is called; its boolean result is ignored.
        editor.commit();
    }

    // 設計一個 onCheckedChanged 的 radioGroup listener
    private class MyRadioGroupOnCheckedListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Reads the group's current checked id rather than the checkedId argument; any button
            // other than report or share selects SOS.
            switch (group.getId()) {
                case R.id.rgSendType:
                    if (rgCurrentType.getCheckedRadioButtonId() == R.id.typeReport)
                        sendType = SEND_TYPE_REPORT;
                    else if (rgCurrentType.getCheckedRadioButtonId() == R.id.typeShare)
                        sendType = SEND_TYPE_SHARE;
                    else
                        sendType = SEND_TYPE_SOS;

                    // Rebuilds in sending mode, so switching to REPORT or SOS with an empty name
                    // shows the name dialog straight away.
                    spellMessage(true);
                    break;
            }
        }
    }
}
