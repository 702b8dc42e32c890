package tw.fenvitia.balawu.wadi;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import java.util.Calendar;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.MyConstant;

/**
 * Settings screen: each section is collapsible, and every value chosen here is written with
 * tool.saveCookies as soon as it changes.
 */
public class SetupActivity extends AppCompatActivity {
    CheckBox valShowEndMarker;
    TextView txtInaturaBegDay,txtInaturaEndDay;
    TextView valEndPointName, valEndPointLatLon,valGPXpath, valLineNotifyAPI,valLineNotifyToken,valTelegramChatID, valGoogleSheetID;

    String refGPXpath;

    int expandMode = View.GONE;

    String endName = "";
    /**
     * Zero coordinates together with an empty name mean no end point is set.
     */
    double endLat = 0, endLon = 0;
    boolean isShowEndMarker = false;


    BalaTool tool = new BalaTool(this);
    /**
     * An empty string means the value has not been chosen.
     */
    String LINE_NOTIFY_API="", LINE_NOTIFY_TOKEN="", TELEGRAM_CHAT_ID="", GOOGLE_SHEET_ID="", MY_NAME="";
    WadiDBHelper wadiDBHelper;
    MyConstant wadiConstant = new MyConstant(this);
    String iNaturaBegDay ="" ,iNaturaEndDay ="";

    // 選擇 i-Natura 起訖日期
    public void dateChooser(final View view){
        if (view == null) return;

        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // The id is kept final so the listener knows which field to update. Any other view opens
        // the picker on today and the chosen date is ignored.
        final int id = view.getId();

        switch(id){
            case R.id.txtInaturaBegDay:
                if (tool.isNotEmptyString(iNaturaBegDay)){
                    String[] sList = iNaturaBegDay.split("-");
                    // Fewer than three parts leave the picker on today's date.
                    if (sList.length > 2){
                        year = Integer.parseInt(sList[0]);
                        // The stored month is 1-based and the picker wants 0-based, so "…-03-…"
                        // opens at month index 2. Non-numeric parts make parseInt throw
                        // NumberFormatException.
                        month = Integer.parseInt(sList[1]) -1;
                        day = Integer.parseInt(sList[2]);
                    }
                }
                break;
            case R.id.txtInaturaEndDay:
                if (tool.isNotEmptyString(iNaturaEndDay)){
                    String[] sList = iNaturaEndDay.split("-");
                    if (sList.length > 2){
                        year = Integer.parseInt(sList[0]);
                        month = Integer.parseInt(sList[1]) -1;
                        day = Integer.parseInt(sList[2]);
                    }
                }
                break;
        }
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months are zero-based, so one is added before saving; month 0 is
                // written as "01". The %04d and %02d padding keeps the "yyyy-MM-dd" shape that the
                // split on "-" reads back.
                String date = String.format("%04d-%02d-%02d", year, month+1, dayOfMonth );
                switch(id){
                    case R.id.txtInaturaBegDay:
                        // The date is saved and shown only when it differs from the current one,
                        // so picking the same day writes nothing.
                        if( !date.equals(iNaturaBegDay) ){
                            iNaturaBegDay = date;
                            tool.saveCookies("INATURA_BEG_DATE",iNaturaBegDay);
                            txtInaturaBegDay.setText(iNaturaBegDay);
                        }
                        break;
                    case R.id.txtInaturaEndDay:
                        if( !date.equals(iNaturaEndDay) ){
                            iNaturaEndDay = date;
                            tool.saveCookies("INATURA_END_DATE",iNaturaEndDay);
                            txtInaturaEndDay.setText(iNaturaEndDay);
                        }
                        break;
                }
        }

        }, year,month,day).show();

    }

    public void GPSSetting(){
        // Opens the system location settings, where the user turns GPS on or off.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    // 以上用來開啟 GPS 設置功能

    // 以下用來開啟 應用程式細部設定
    public void openPermissionSetting() {
        // The "package:" URI opens this app's own details page rather than the general app list.
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
    }


    // 重建選取的資料表
    public void dbRebuild(){
        // Strings to show in the dialog list
        final String itemAction[] = {"座標庫","即時影像座標庫","查檢表"};

        AlertDialog.Builder ad1 = new AlertDialog.Builder( this)
                .setIcon(R.drawable.ic_wadi_blue)
                .setTitle("重建資料庫")
                .setItems(itemAction, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int itemPosition) {
                        String message = "確定要重建這個表格嗎?\n\n" +
                                itemAction[itemPosition] + "\n\n" +
                                "注意：此表格原有資料會全部消失!!如有需要請先自行備份" ;
                        // The label shown is the value passed to rebuidTable, so changing the text
                        // in itemAction changes the argument.
                        final String selItem = itemAction[itemPosition];
                        new AlertDialog.Builder(SetupActivity.this)
                                .setTitle("確定嗎？")
                                .setMessage(message)
                                .setIcon(R.drawable.ic_wadi_red)
                                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                    // Runs only after the second confirmation, because the table's
                                    // existing data is lost.
                                    public void onClick(DialogInterface dialog, int id) {
                                        wadiDBHelper.rebuidTable(selItem);
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        return;
                                    }
                                })
                                .show();

                    }
                });
        ad1.show();

    }

    public void expandMenu(MenuItem mnuItem){
        // Every section takes the value of expandMode. The icon shows "less" when it is VISIBLE
        // and "more" otherwise.
        if (expandMode == View.VISIBLE){
            mnuItem.setIcon(R.drawable.ic_expand_less);
        }else{
            mnuItem.setIcon(R.drawable.ic_expand_more);
        }

        findViewById(R.id.subGPSInterval).setVisibility(expandMode);
        findViewById(R.id.subMap).setVisibility(expandMode);
        findViewById(R.id.subMapDirection).setVisibility(expandMode);
        findViewById(R.id.subTrackLine).setVisibility(expandMode);
        findViewById(R.id.subMarker).setVisibility(expandMode);
        findViewById(R.id.subCurrentPoint).setVisibility(expandMode);
        findViewById(R.id.subEndPoint).setVisibility(expandMode);
        findViewById(R.id.subTrackPlay).setVisibility(expandMode);
        findViewById(R.id.subNotify).setVisibility(expandMode);
        findViewById(R.id.subMeteo).setVisibility(expandMode);
        findViewById(R.id.subScreen).setVisibility(expandMode);
        findViewById(R.id.subWadiMode).setVisibility(expandMode);
        findViewById(R.id.subGridLine).setVisibility(expandMode);
        findViewById(R.id.subMapPicture).setVisibility(expandMode);
        findViewById(R.id.subInatura).setVisibility(expandMode);
        findViewById(R.id.subOthers).setVisibility(expandMode);
    }

    /**
     * Shows or hides one section from its title. An id not listed leaves aLL null and nothing
     * changes.
     */
    public void menuClicked(View v){
        LinearLayout aLL = null;
        switch (v.getId()){
            case R.id.titleGPSInterval:
                aLL = findViewById(R.id.subGPSInterval);
                break;
            case R.id.titleMap:
                aLL = findViewById(R.id.subMap);
                break;
            case R.id.titleWadiMode:
                aLL = findViewById(R.id.subWadiMode);
                break;
            case R.id.titleMapDirection:
                aLL = findViewById(R.id.subMapDirection);
                break;
            case R.id.titleTrackLine:
                aLL = findViewById(R.id.subTrackLine);
                break;
            case R.id.titleMarker:
                aLL = findViewById(R.id.subMarker);
                break;
            case R.id.titleCurrentPoint:
                aLL = findViewById(R.id.subCurrentPoint);
                break;
            case R.id.titleEndPoint:
                aLL = findViewById(R.id.subEndPoint);
                break;
            case R.id.titleTrackPlay:
                aLL = findViewById(R.id.subTrackPlay);
                break;
            case R.id.titleNotify:
                aLL = findViewById(R.id.subNotify);
                break;
            case R.id.titleMeteo:
                aLL = findViewById(R.id.subMeteo);
                break;
            case R.id.titleScreen:
                aLL = findViewById(R.id.subScreen);
                break;
            case R.id.titleGridLine:
                aLL = findViewById(R.id.subGridLine);
                break;
            case R.id.titleMapPicture:
                aLL = findViewById(R.id.subMapPicture);
                break;
            case R.id.titleInatura:
                aLL = findViewById(R.id.subInatura);
                break;
            case R.id.titleOthers:
                aLL = findViewById(R.id.subOthers);
                break;
        }
        if (aLL != null) {
            if (aLL.getVisibility() == View.VISIBLE) {
                aLL.setVisibility(View.GONE);
            } else {
                aLL.setVisibility(View.VISIBLE);
            }
        }

    } // ** public void menuClicked(View v)

    // 將參數儲存或由外部檔案讀入
    public void saveOrReadIniFile(){
        AlertDialog.Builder ad1 = new AlertDialog.Builder( this)
                .setTitle("初始化設定")
                .setMessage("[儲存設定]將目前設定資料另存成wadi.ini檔案\n\n[匯入設定]從wadi.ini檔案中匯入設定內容")
                .setIcon(R.drawable.ic_wadi_green)
                .setPositiveButton("儲存設定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        wadiConstant.saveWadiIniXML();
                    }
                })
                .setNeutralButton("匯入設定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        chooseOneFile("ini",268);
                    }
                });
        ad1.show();
    }


    // 由查檢表群中選取其中一項
    // inType is one of "LINE_NOTIFY_API","TELEGRAM_CHAT_ID","GOOGLE_SHEET_ID","LINE_NOTIFY_TOKEN"
    public void chooseFromCheckList(final String inType){
        // An unrecognised inType leaves this empty, so nothing is seeded and no entry is marked.
        String currentValue ="";
        switch (inType){
            case "LINE_NOTIFY_API":
                currentValue = LINE_NOTIFY_API;
                break;
            case "LINE_NOTIFY_TOKEN":
                currentValue = LINE_NOTIFY_TOKEN;
                break;
            case "TELEGRAM_CHAT_ID":
                currentValue = TELEGRAM_CHAT_ID;
                break;
            case "GOOGLE_SHEET_ID":
                currentValue = GOOGLE_SHEET_ID;
                break;
        }

        // 到查檢表去找, 如果沒有同名的 就新增一個
        final int clhID = wadiDBHelper.getOrNewCLHid(inType,"群");

        // When the group has no rows yet and a value is already set, it is stored as the first row
        // so it appears in the list.
        int cnt = wadiDBHelper.getRecordCount("CLD",String.format(" AND CLH_ID=%d ",clhID));
        if ( cnt < 1 ){ // 尚未存在任何群組時
            if (!tool.isEmptyString(currentValue)){
                wadiDBHelper.CLDInsert(clhID,"",MY_NAME,1,1,currentValue,"");
                wadiDBHelper.reCalculateCLH(clhID);
            }

        }
        // The NAME and CMT lists are read in parallel, so entry i of one must match entry i of the
        // other. The loop runs over lstVal and indexes lstName, so lstName must be at least as
        // long.
        String[] lstName = wadiDBHelper.getCLDnameList(inType, "NAME", false);
        String[] lstVal = wadiDBHelper.getCLDnameList(inType, "CMT", false);
        // If either list is null, a message is shown and both become empty, so the dialog still
        // opens with only the edit button.
        if (lstName != null && lstVal != null){
            for (int i = 0; i < lstVal.length; i++){
                // A filled dot marks the entry whose value equals the one in use. An empty
                // currentValue marks an entry only if its CMT is also empty.
                lstName[i] = (currentValue.equals(lstVal[i])?"● ":"○ ")+ lstName[i];
            }
        }else{
            showMessage(String.format("尚無任何%s!!",inType));
            lstName = new String[0];
            lstVal = new String[0];
        }
        final String[] finalLstName = lstName;
        final String[] finalLstVal = lstVal;

        AlertDialog.Builder ad1 = new AlertDialog.Builder( this)
                .setTitle(inType)
                .setItems(lstName, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int itemPosition) {
                        // Guards against a position outside the arrays captured when the dialog
                        // was built.
                        if (itemPosition < finalLstName.length){
                            String cmt = finalLstVal[itemPosition];
                            // The cookie key is the inType string itself.
                            tool.saveCookies(inType,cmt);
                            switch (inType){
                                case "LINE_NOTIFY_API":
                                    LINE_NOTIFY_API = cmt;
                                    valLineNotifyAPI.setText(LINE_NOTIFY_API);
                                    break;
                                case "LINE_NOTIFY_TOKEN":
                                    LINE_NOTIFY_TOKEN = cmt;
                                    valLineNotifyToken.setText(LINE_NOTIFY_TOKEN);
                                    break;
                                case "TELEGRAM_CHAT_ID":
                                    TELEGRAM_CHAT_ID = cmt;
                                    valTelegramChatID.setText(TELEGRAM_CHAT_ID);
                                    break;
                                case "GOOGLE_SHEET_ID":
                                    GOOGLE_SHEET_ID = cmt;
                                    valGoogleSheetID.setText(GOOGLE_SHEET_ID);
                                    break;
                            }
                        }

                    }
                }).setPositiveButton("修改", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the group's rows for editing, identified by clhID.
                        Intent aIntent1 = new Intent(SetupActivity.this, CheckListDetail.class);
                        aIntent1.putExtra("CLH_ID", clhID);
                        aIntent1.putExtra("ACTION_MOD", "EDIT");
                        startActivityForResult(aIntent1, 293);
                    }
                });
        ad1.show();
    }

    // 清除各項目
    public void clearParameter(final String inType){
        // An empty inType returns before any dialog is shown.
        if (tool.isEmptyString(inType)) return;

        String message = "要清除["+inType+"]嗎?";

                new AlertDialog.Builder(SetupActivity.this)
                        .setTitle("清除參數")
                        .setMessage(message)
                        .setIcon(R.drawable.ic_wadi_green)
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Only these two labels are handled; any other confirmed value
                                // closes the dialog without changes.
                                switch (inType){
                                    case "參考軌跡檔":
                                        refGPXpath="";
                                        tool.saveCookies("REF_GPX_PATH",refGPXpath);
                                        valGPXpath.setText(refGPXpath);
                                        break;
                                    case "終點位置":
                                        endName = "";
                                        endLat = 0;
                                        endLon = 0;
                                        // Clearing the end point also turns its marker off, so the
                                        // marker is never shown for a cleared point.
                                        isShowEndMarker = false;

                                        // 儲存起來
                                        tool.saveCookies("END_NAME",endName);
                                        // A latitude and longitude of 0 are what a cleared end
                                        // point stores.
                                        tool.saveCookies("END_LAT", endLat);
                                        tool.saveCookies("END_LON", endLon);
                                        tool.saveCookies("SHOW_CURRENT_END_MARKER",isShowEndMarker);

                                        // 下面用來更新畫面
                                        valEndPointName.setText("名稱：");
                                        valEndPointLatLon.setText("");
                                        valShowEndMarker.setChecked(isShowEndMarker);
                                }
                            }
                        })
                        .setNeutralButton("否", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                return;
                            }
                        })
                        .show();

    }

    // 在畫面最下方顯示訊息
    public void showMessage(String message, int msgTime){
        // msgTime is passed to Toast as its duration, normally Toast.LENGTH_SHORT or
        // Toast.LENGTH_LONG.
        Toast.makeText(this,message,msgTime).show();
    }

    // 在畫面最下方顯示訊息
    public void showMessage(String message){
        Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy(){
        // Settings are saved on every destroy, so leaving the screen by any route keeps them.
        saveCookies(); // 自動儲存設定
        super.onDestroy();

        // 將設定結果傳回主程式
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
