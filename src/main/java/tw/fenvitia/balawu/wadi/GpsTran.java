/*
 * Activity that converts one coordinate between three systems and shows the result in several
 * formats: WGS84 degrees/minutes/seconds, and TWD97 or TWD67 grid X/Y. A TWD67 input is turned
 * into TWD97 and then into WGS84 decimal degrees, and a TWD97 input into WGS84. Both then end in
 * doTransWGS84, which checks the degrees, formats them, and converts back to TWD97 and TWD67
 * through BalaTool, whose result fields are read right after each call. The point is kept in
 * selLat/selLon, which every conversion first sets to zero. Menu actions therefore run a
 * conversion before they map, share, look up weather, insert a marker or return the point to the
 * caller. Text pasted into the message box is parsed into a coordinate on every edit.
 */
package tw.fenvitia.balawu.wadi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.mapsforge.core.model.LatLong;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.DialogEditText;
import tw.fenvitia.balawu.toolbox.HgtFile;

public class GpsTran extends AppCompatActivity {

    /**
     * Tags for the input system; doTran compares curGPSsource to them with equals, so the chosen
     * tag decides which input panel is read.
     */
    final static String GPS_SOURCE_WGS84 = "WGS84";
    final static String GPS_SOURCE_TWD97 = "TWD97";
    final static String GPS_SOURCE_TWD67 = "TWD67";
    String curGPSsource = GPS_SOURCE_WGS84;

    EditText txtLatDD, txtLatMM, txtLatSS, txtLonDD, txtLonMM, txtLonSS;
    EditText txtTwd97X, txtTwd97Y, txtTwd67X, txtTwd67Y;

    TextView txtAnsDD, lblAnsDD, lblAnsDDMM, lblAnsDDMMSS, lblAnsDDMMSS2;
    TextView titleSourceTWD, txtAnsTwd97, txtAnsTwd67;

    LinearLayout recSourceWGS, recSourceTWD, recSourceTWD97, recSourceTWD67;

    /**
     * Each conversion call overwrites shared result fields on this helper (retLat, retLon, twd97X,
     * twd97Y, twd67X, twd67Y), so every read must come right after the call that set it.
     */
    BalaTool tool = new BalaTool(this);
    Context curContext; // 在OnCreate時取得context
    /**
     * Only this request code gets special handling in onActivityResult; the other marker menu item
     * uses 217, so its returned point is stored but the activity stays open.
     */
    final static int REQUEST_ADD_DBMARKER_AND_SET_CENTER = 218;
    /**
     * Zeroed at the start of each conversion and set only when the input passes validation, so 0,0
     * means that no valid point is held.
     */
    double selLat=0, selLon=0;  // 轉換後的座標
    String selName="", doWhat="";
    String MY_NAME="";
    /**
     * With no LAT/LON extras these default to 0.0, which passes the range checks, so the fields
     * fill with "0.000000" and a conversion still runs.
     */
    Double hereLat, hereLon;  // 從他處傳入之座標

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tool.setNormalMode(R.layout.activity_gps_tran, R.id.gpsTransToolbar, false);
        curContext = this;

        // 取得顯示面板物件
        recSourceWGS = (LinearLayout)findViewById(R.id.recSourceWGS);
        recSourceTWD = (LinearLayout)findViewById(R.id.recSourceTWD);
        recSourceTWD97 = (LinearLayout)findViewById(R.id.recSourceTWD97);
        recSourceTWD67 = (LinearLayout)findViewById(R.id.recSourceTWD67);

        // 取得各個物件
        txtLatDD = (EditText)findViewById(R.id.txtLatDD);
        txtLatMM = (EditText)findViewById(R.id.txtLatMM);
        txtLatSS = (EditText)findViewById(R.id.txtLatSS);
        txtLonDD = (EditText)findViewById(R.id.txtLonDD);
        txtLonMM = (EditText)findViewById(R.id.txtLonMM);
        txtLonSS = (EditText)findViewById(R.id.txtLonSS);
        txtAnsDD = (TextView)findViewById(R.id.txtAnsDD);
        lblAnsDD = (TextView)findViewById(R.id.lblAnsDD);
        lblAnsDDMM = (TextView)findViewById(R.id.lblAnsDDMM);
        lblAnsDDMMSS = (TextView)findViewById(R.id.lblAnsDDMMSS);
        lblAnsDDMMSS2 = (TextView)findViewById(R.id.lblAnsDDMMSS2);

        titleSourceTWD = (TextView)findViewById(R.id.titleSourceTWD);
        txtTwd97X = (EditText)findViewById(R.id.txtTwd97X);
        txtTwd97Y = (EditText)findViewById(R.id.txtTwd97Y);
        txtTwd67X = (EditText)findViewById(R.id.txtTwd67X);
        txtTwd67Y = (EditText)findViewById(R.id.txtTwd67Y);
        txtAnsTwd97 = (TextView)findViewById(R.id.txtAnsTwd97);
        txtAnsTwd67 = (TextView)findViewById(R.id.txtAnsTwd67);

        // Default WGS84
        curGPSsource = GPS_SOURCE_WGS84;
        // Shows the WGS panel and highlights its button to match curGPSsource; changeGPS keeps
        // these in step afterwards.
        recSourceWGS.setVisibility(View.VISIBLE);
        recSourceTWD.setVisibility(View.GONE);
        Button btnWGS84 = (Button)findViewById(R.id.btnWGS84);
        btnWGS84.setTextColor(Color.RED);

        setMessageListener();

        // 接收由主程式傳下來的座標資訊
        Intent intent = getIntent();
        hereLat = intent.getDoubleExtra("LAT", 0.0);
        hereLon = intent.getDoubleExtra("LON", 0.0);
        // Each axis is written on its own when in range, e.g. 25.033 becomes "25.033000", but the
        // conversion runs only when both axes are valid.
        if (hereLat>=-90 && hereLat<=90) txtLatDD.setText(String.format("%.6f", hereLat));
        if (hereLon>=-180 && hereLon<=180) txtLonDD.setText(String.format("%.6f", hereLon));
        if (hereLat>=-90 && hereLat<=90 && hereLon>=-180 && hereLon<=180) {
            doTransWGS84();
        }

        // Has to run before upload2UseLog, which is passed the MY_NAME it loads.
        readCookies(); // 讀入參數設定
        tool.upload2UseLog(MY_NAME, "座標轉換", hereLat, hereLon, 0, "");
    } // onCreate

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On OK from EditLatLon, the chosen name and point replace the sel fields.
        if(resultCode == RESULT_OK){//確定要返回
            String action = data.getStringExtra("ACTION");
            if (action != null && action.length() > 0) {
            }
            selName = data.getStringExtra("SELECT_NAME");
            selLat = data.getDoubleExtra("SELECT_LAT", 0.0);
            selLon = data.getDoubleExtra("SELECT_LON", 0.0);
            LatLong selLatLong = new LatLong(selLat, selLon);

            // For this request the edited point is passed straight on to this activity's caller as
            // SET_CENTER, and the activity closes.
            if (requestCode == REQUEST_ADD_DBMARKER_AND_SET_CENTER) {
                doWhat = "SET_CENTER";
                sendResultOK();
            }
        }
    } // onActivityResult(,,)

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_gpstran, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();   // 返回上層畫面
                break;

            // doTran comes first so that selLat/selLon hold the current input before addDBmarker
            // looks up elevation and opens the editor.
            case R.id.addDBmarker:
                doWhat = "ADD_DBMARKER";
                doTran();
                addDBmarker(217);
                break;

            case R.id.addDBmarkerAndSetCenter:
                doWhat = "ADD_DBMARKER";
                doTran();
                addDBmarker(REQUEST_ADD_DBMARKER_AND_SET_CENTER);
                break;

            case R.id.clearText:
                doClear();
                break;

            case R.id.mapThis:
                mapLocation();
                break;

            case R.id.openWeather:
                openWeatherHere();
                break;

            case R.id.sendThis:
                sendLoction();
                break;

            // setCenter and setTarget both name the point through the selectOK dialog; only
            // SELECTOK also saves it as the end position.
            case R.id.setCenter:
                doWhat = "SET_CENTER";
                doTran(); // 先轉換
                selectOK();
                break;

            case R.id.setTarget:
                doWhat = "SELECTOK";
                doTran(); // 先轉換
                selectOK();
                break;

            case R.id.sunriseSunset:
                sunriseSunset();
                break;

            case R.id.transLocation:
                doTran();
                break;

            case R.id.windyHere:
                windyHere();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Both TWD paths finish by calling doTransWGS84, so every source ends with the same formatting
     * and back-conversion.
     */
    public void doTran() {
        if (curGPSsource.equals(GPS_SOURCE_TWD97)) {
            doTransTWD97(); // 執行座標轉換
            return;
        }
        if (curGPSsource.equals(GPS_SOURCE_TWD67)) {
            doTransTWD67(); // 執行座標轉換
            return;
        }
        doTransWGS84(); // 執行座標轉換
    }

    /**
     * Sets all three buttons black and marks the pressed one red, then shows the matching panel.
     * No conversion happens here; the new curGPSsource only takes effect on the next doTran.
     */
    public void changeGPS(View view) {
        Button[] btnGpsAry = new Button[3];
        btnGpsAry[0] = (Button)findViewById(R.id.btnWGS84);
        btnGpsAry[1] = (Button)findViewById(R.id.btnTWD97);
        btnGpsAry[2] = (Button)findViewById(R.id.btnTWD67);
        for (Button btn : btnGpsAry) btn.setTextColor(Color.BLACK);
        ((Button)view).setTextColor(Color.RED);

        switch (view.getId()) {
            case R.id.btnWGS84:
                curGPSsource = GPS_SOURCE_WGS84;
                recSourceWGS.setVisibility(View.VISIBLE);
                recSourceTWD.setVisibility(View.GONE);
                break;
            case R.id.btnTWD97:
                titleSourceTWD.setText("原始座標(TWD97)");
                curGPSsource = GPS_SOURCE_TWD97;
                recSourceWGS.setVisibility(View.GONE);
                recSourceTWD.setVisibility(View.VISIBLE);
                recSourceTWD97.setVisibility(View.VISIBLE);
                recSourceTWD67.setVisibility(View.GONE);
                break;
            case R.id.btnTWD67:
                titleSourceTWD.setText("原始座標(TWD67)");
                curGPSsource = GPS_SOURCE_TWD67;
                recSourceWGS.setVisibility(View.GONE);
                recSourceTWD.setVisibility(View.VISIBLE);
                recSourceTWD97.setVisibility(View.GONE);
                recSourceTWD67.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Blank fields count as 0. twd67totwd97 leaves its result in tool.twd97X/Y, which are shown in
     * the TWD97 boxes and then fed to twd97toWgs84.
     */
    public void doTransTWD67() {
        selLat = selLon = 0.0;
        String s, objX, objY;
        objX = txtTwd67X.getText().toString().trim();
        objY = txtTwd67Y.getText().toString().trim();

        if (objX.length()==0) objX = "0";
        if (objY.length()==0) objY = "0";

        double twd67x = tool.string2Double(objX);
        double twd67y = tool.string2Double(objY);
        tool.twd67totwd97(twd67x, twd67y);

        s = String.format("%.0f", tool.twd97X);
        txtTwd97X.setText(s);
        s = String.format("%.0f", tool.twd97Y);
        txtTwd97Y.setText(s);

        // 設定, tool.twd97X, Y
        tool.twd97toWgs84(tool.twd97X, tool.twd97Y);
        s = String.format("%.6f", tool.retLat);
        txtLatDD.setText(s);
        s = String.format("%.6f", tool.retLon);
        txtLonDD.setText(s);

        // The minute and second boxes must be cleared because doTransWGS84 adds them to the
        // decimal degrees; a leftover MM of 30 would turn 23.5 into 24.0.
        txtLatMM.setText("");
        txtLonMM.setText("");
        txtLatSS.setText("");
        txtLonSS.setText("");

        // doTransWGS84 resets these and recomputes them from the text boxes, so the final values
        // come from the 6-decimal text, not from retLat/retLon directly.
        selLat = tool.retLat;
        selLon = tool.retLon;

        doTransWGS84();
    }

    public void doTransTWD97() {
        selLat = selLon = 0.0;
        String s, objX, objY;
        objX = txtTwd97X.getText().toString().trim();
        objY = txtTwd97Y.getText().toString().trim();

        if (objX.length()==0) objX = "0";
        if (objY.length()==0) objY = "0";

        double twd97x = tool.string2Double(objX);
        double twd97y = tool.string2Double(objY);
        tool.twd97toWgs84(twd97x, twd97y);
        selLat = tool.retLat;
        selLon = tool.retLon;
        s = String.format("%.6f", tool.retLat);
        txtLatDD.setText(s);
        s = String.format("%.6f", tool.retLon);
        txtLonDD.setText(s);

        txtLatMM.setText("");
        txtLonMM.setText("");
        txtLatSS.setText("");
        txtLonSS.setText("");

        doTransWGS84();
    }

    /**
     * Clears all outputs first, so rejected input leaves txtAnsDD empty; sendLoction and
     * mapLocation use that to detect failure.
     */
    public void doTransWGS84() {
        selLat = selLon = 0.0;
        String s, objLatDD, objLatMM, objLatSS, objLonDD, objLonMM, objLonSS;
        txtAnsDD.setText("");
        lblAnsDD.setText("");
        lblAnsDDMM.setText("");
        lblAnsDDMMSS.setText("");
        lblAnsDDMMSS2.setText("");
        txtAnsTwd97.setText("");
        txtAnsTwd67.setText("");
        objLatDD = txtLatDD.getText().toString().trim();
        objLatMM = txtLatMM.getText().toString().trim();
        objLatSS = txtLatSS.getText().toString().trim();
        objLonDD = txtLonDD.getText().toString().trim();
        objLonMM = txtLonMM.getText().toString().trim();
        objLonSS = txtLonSS.getText().toString().trim();

        if (objLatDD.length()==0) objLatDD = "0";
        if (objLatMM.length()==0) objLatMM = "0";
        if (objLatSS.length()==0) objLatSS = "0";

        if (objLonDD.length()==0) objLonDD = "0";
        if (objLonMM.length()==0) objLonMM = "0";
        if (objLonSS.length()==0) objLonSS = "0";

        double latdd = tool.string2Double(objLatDD);
        double latmm = tool.string2Double(objLatMM);
        double latss = tool.string2Double(objLatSS);
        double londd = tool.string2Double(objLonDD);
        double lonmm = tool.string2Double(objLonMM);
        double lonss = tool.string2Double(objLonSS);
        // Minutes and seconds must each be below 60; their sign is not checked.
        if (latmm>=60 || latss>=60 ||lonmm>=60 || lonss>=60) {
            showMessage("分 或 秒 不能大於60!!");
            return;
        }

        // If the degrees are negative, or the text starts with "-" (which covers "-0"), minutes
        // and seconds are subtracted. For example "-0",30,0 gives -0.5, and 121,30,36 gives
        // 121.51.
        double dlatddmmss = (latdd<0 || objLatDD.startsWith("-")) ? latdd - (latmm/60) - (latss/3600) : latdd + (latmm/60) + (latss/3600);
        double dlonddmmss = (londd<0 || objLonDD.startsWith("-")) ? londd - (lonmm/60) - (lonss/3600) : londd + (lonmm/60) + (lonss/3600);
        // 先判斷座標合法
        if (dlatddmmss >= 90 || dlatddmmss <= -90) {
            showMessage("緯度必需大於-90或小於90!!");
            return;
        }
        if (dlonddmmss >= 180 || dlonddmmss <= -180) {
            showMessage("經度必需大於-180或小於180!!");
            return;
        }

        selLat = dlatddmmss;
        selLon = dlonddmmss;

        String szLatH, szLonH;
        // 判斷南北半球, 東西半球
        szLatH = (dlatddmmss<0) ? "S" : "N";
        szLonH = (dlonddmmss<0) ? "W" : "E";

        // The absolute value is split into whole parts. For 25.033: ddd=25, .033×60=1.98 gives
        // lat_mm=1, and .98×60=58.8 seconds, shown as 25º1'58.8"N.
        double dla = Math.abs(dlatddmmss);
        double dlo = Math.abs(dlonddmmss);
        int ddd = (int) Math.floor(dla);
        int ddd2 = (int) Math.floor(dlo);

        double dlatdd = dla - ddd;
        double dlondd = dlo - ddd2;
        double dlatmm = dlatdd*60;
        double dlonmm = dlondd*60;
        int lat_mm = (int) Math.floor(dlatmm);
        int lon_mm = (int) Math.floor(dlonmm);
        double dlatss = (dlatmm - lat_mm)*60.0;
        double dlonss = (dlonmm - lon_mm)*60.0;

        s = String.format("%.6f,%.6f", dlatddmmss, dlonddmmss);
        txtAnsDD.setText(s);
        s = String.format("%.6fº%s,  %.6fº%s", Math.abs(dlatddmmss), szLatH, Math.abs(dlonddmmss), szLonH);
        lblAnsDD.setText(s);
        // The minutes shown here are the full fractional minutes (1.980 in the example above), not
        // the whole-minute part.
        s = String.format("%dº%.3f'%s, %dº%.3f'%s", ddd, dlatmm, szLatH, ddd2, dlonmm, szLonH);
        lblAnsDDMM.setText(s);
        s = String.format("%dº%d'%.1f\"%s, %dº%d'%.1f\"%s", ddd, lat_mm, dlatss, szLatH, ddd2, lon_mm, dlonss, szLonH);
        lblAnsDDMMSS.setText(s);
        s = tool.dd2ddmmss(dlatddmmss, dlonddmmss);  // BalaTool方法
        lblAnsDDMMSS2.setText(s);
        // wgs2twd97 returns the display text and also sets tool.twd97X/Y, which are read below;
        // twd97totwd67 works the same way for twd67X/Y.
        s = tool.wgs2twd97(dlatddmmss, dlonddmmss);
        txtAnsTwd97.setText(s);

        // The TWD input boxes are rewritten, so they always mirror the last converted point,
        // whatever the source system.
        s = String.format("%.0f", tool.twd97X);
        txtTwd97X.setText(s);
        s = String.format("%.0f", tool.twd97Y);
        txtTwd97Y.setText(s);

        s = tool.twd97totwd67(tool.twd97X, tool.twd97Y);
        txtAnsTwd67.setText(s);
        s = String.format("%.0f", tool.twd67X);
        txtTwd67X.setText(s);
        s = String.format("%.0f", tool.twd67Y);
        txtTwd67Y.setText(s);
    } // doTransWGS84()

    public void doClear() {
        txtLatDD.setText("");
        txtLatMM.setText("");
        txtLatSS.setText("");
        txtLonDD.setText("");
        txtLonMM.setText("");
        txtLonSS.setText("");
        txtAnsDD.setText("");
        lblAnsDD.setText("");
        lblAnsDDMM.setText("");
        lblAnsDDMMSS.setText("");
        lblAnsDDMMSS2.setText("");

        txtTwd97X.setText("");
        txtTwd97Y.setText("");
        txtTwd67X.setText("");
        txtTwd67Y.setText("");
        txtAnsTwd97.setText("");
        txtAnsTwd67.setText("");
    }

    /**
     * Always converts from the WGS boxes, whatever curGPSsource is. TWD values edited but not yet
     * converted are therefore not used.
     */
    public void sendLoction() {
        // 使用訊息分享
        String title="";
        doTransWGS84();
        // txtAnsDD is filled only when validation passed, so an empty value means there is no
        // point to share.
        if (txtAnsDD.getText().toString().length() > 0) {
            tool.shareLocation(title, selLat, selLon, 0,"", "", "");
        } else showMessage("無轉換座標可分享!!");

    } // sendLoction()

    public void mapLocation() {
        doTransWGS84();
        if (txtAnsDD.getText().toString().length() > 0) {
            tool.openGoogleMap(selLat, selLon);
        } else showMessage("無轉換座標可定位!!");

    } // mapLocation()

    /**
     * An empty message is ignored; otherwise the text is offered through the system share chooser.
     */
    public void sendMessage(String message) {
        if (message.length()==0) return;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "座標分享");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(shareIntent, "請選擇分享方式"));
    } // sendMessage()

    /**
     * There is no validity check: if the input is rejected, selLat/selLon are 0 and are passed as
     * they are.
     */
    public void windyHere() {
        doTransWGS84();
        tool.callWindy(selLat, selLon);
    }

    public void openWeatherHere() {
        doTransWGS84();
        tool.callOpenWeather(selLat, selLon);
    }

    public void sunriseSunset() {

        doTransWGS84();
        tool.callSunriseSunset(selLat, selLon);
    }

    /**
     * Elevation is looked up at selLat/selLon before the editor opens, so a conversion has to run
     * first; the editor is started in INSERT mode with an empty name.
     */
    public void addDBmarker(int reqCode) {
        HgtFile hgt = new HgtFile(this);
        double ele = hgt.getElevation(tool.getHillShadingPath(), selLat, selLon, 0);
        Intent intent = new Intent(this, EditLatLon.class);
        intent.putExtra("CALL_FROM", "GPSTRAN");
        intent.putExtra("ACTION", "INSERT");
        intent.putExtra("NAME", ""); // 名稱
        intent.putExtra("LAT", selLat); // 座標
        intent.putExtra("LON", selLon); // 座標
        intent.putExtra("ELE", ele); // 海拔
        intent.putExtra("TYPE", "座標轉換");
        intent.putExtra("REMARK", "");
        intent.putExtra("SYMBOL", "MARKER");
        startActivityForResult(intent, reqCode);
    }

    public void selectOK() {
        // Both being zero means the last conversion failed or was never run; a point exactly at
        // 0,0 is also refused.
        if (selLat==0 && selLon==0) {
            tool.showMessage("緯度/經度不可均為0");
            return;
        }
        // 要取得 selName
        selName = "";
        // selName is cleared so the dialog starts empty; an empty entry returns an empty name.
        final DialogEditText dialogEdit = new DialogEditText(curContext, "請輸入 座標 名稱", "", selName);

        new AlertDialog.Builder(curContext).setView(dialogEdit)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String s = dialogEdit.getInputText();
                        if (s.length() >0) selName = s;
                        if (doWhat.equals("SELECTOK")) {
                            tool.saveEndPosition(selName, selLat, selLon);
                        }
                        sendResultOK();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).show();
    }

    public void sendResultOK() {
        Intent intent = new Intent();
        // Hands the action and the point back to the caller, then closes this screen.
        intent.putExtra("ACTION", ((doWhat==null) ? "NULL" : doWhat));
        intent.putExtra("SELECT_NAME", selName);
        intent.putExtra("SELECT_LAT", selLat);
        intent.putExtra("SELECT_LON", selLon);
        setResult(RESULT_OK, intent);
        finish();
    } // sendResultOK()

    public void setMessageListener() {
        TextView textInputMessage = (TextView)findViewById(R.id.textInputMessage);
        // 加入TextWatcher
        textInputMessage.addTextChangedListener(new TextWatcher() {
            // 在顯示的文字發生異動前呼叫
            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count,
                                          int after) {
            }

            // 在顯示的文字發生異動時呼叫
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            // 在顯示的文字發生異動後呼叫，s為異動後的字串。
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit reparses the whole text. Passing null suppresses the toasts, so typing
                // does not show a message on every keystroke.
                getMessageLatLon(null);
            }
        });
    }

    public void getMessageLatLon(View view) {
        TextView textInputMessage = (TextView)findViewById(R.id.textInputMessage);
        String srcMessage = textInputMessage.getText().toString();
        if (tool.isEmptyString(srcMessage)) return;
        // A null result means the text was not recognised as a coordinate.
        LatLong ll = tool.string2LatLong(srcMessage);
        if (ll != null) {
            String szLat = String.format("%.6f", ll.latitude);
            String szLon = String.format("%.6f", ll.longitude);
            txtLatDD.setText(szLat);
            txtLonDD.setText(szLon);
            // The parsed values went into the WGS decimal boxes, so the WGS84 panel is selected
            // before converting.
            Button btnGps = (Button) findViewById(R.id.btnWGS84);
            changeGPS(btnGps);
            doTran();
            if (view != null) showMessage(String.format("解析座標:\n緯度=%s\n經度=%s", szLat, szLon));
        } else {
            if (view != null) showMessage("座標解析失敗!!\n" + srcMessage);
        }
    } // getMessageLatLon(View)

    public void readCookies() {
        //取得SharedPreferences物件
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to an empty name when no setting is stored.
        MY_NAME = setting.getString("I_AM_HERE_MY_NAME", "");  // 使用者名稱
    } // readCookies()

    public void showMessage(String s) {
        Toast.makeText(GpsTran.this, s, Toast.LENGTH_SHORT).show();
    }
}
