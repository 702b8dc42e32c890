/*
 * Shows a table of sunrise, sunset and optional civil and nautical twilight times for a chosen
 * point, starting today and running for a stored number of days. A point arrives as launch extras
 * or typed input, either "lat,lon" or a place name, and is resolved through GeoCoderUtil
 * callbacks. The local time zone is fetched over HTTP as JSON and saved to preferences. Every
 * place change, time-zone change or option toggle sets the shared fields (hereLat, hereLon,
 * timeZone) and then calls showSunriseSunset, which rebuilds the whole table from them.
 */
package tw.fenvitia.balawu.wadi;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.DialogEditText;
import tw.fenvitia.balawu.toolbox.GeoCoderUtil;
import tw.fenvitia.balawu.toolbox.JSONtool;
import tw.fenvitia.balawu.toolbox.ReadFromHttp;
import tw.fenvitia.balawu.toolbox.SeekBarChooser;
import tw.fenvitia.balawu.toolbox.SunriseSunsetCalculator;

public class SunriseSunset extends AppCompatActivity {

    TextView txtLocation, txtCurTimeZone, txtLocalTimeZone, txtTimeZoneType, txtAddress;
    TextView txtStatus;
    int textColor;
    /**
     * Index 0 is Sunday, matching Date.getDay(), which returns 0 for Sunday through 6 for
     * Saturday.
     */
    String[] lstWeekDay = {"日","一","二","三","四","五","六"};
    /**
     * timeZone is the zone the table is computed in. It is switched by changeTimezone between
     * curTimeZone (the device zone) and localTimeZone (the fetched or stored zone of the point).
     */
    String timeZone, curTimeZone, localTimeZone;
    double hereLat = 0, hereLon = 0;
    BalaTool tool = new BalaTool(this);
    GeoCoderUtil toolGeo = new GeoCoderUtil(this);
    String searchText = "";
    String MY_NAME = "";

    /**
     * These defaults are replaced by readCookies from shared preferences before any table is
     * drawn.
     */
    int queryDays = 31;
    boolean isUseCivilTwilight=true;
    boolean isUseNauticalTwilight=true;

    public SunriseSunset() {
        timeZone = TimeZone.getDefault().getID();
        curTimeZone = timeZone;
        localTimeZone = timeZone;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must run before the findViewById calls below, since it installs the layout those
        // ids come from.
        tool.setTranslucentMode(R.layout.activity_sunrise_sunset, R.id.tbSunriseSunset, false);

        txtLocation = (TextView) findViewById(R.id.txtLatLon);
        txtCurTimeZone = (TextView) findViewById(R.id.txtCurTimeZone);
        txtLocalTimeZone = (TextView) findViewById(R.id.txtLocalTimeZone);
        txtTimeZoneType = (TextView) findViewById(R.id.txtTimeZoneType);
        txtAddress = (TextView) findViewById(R.id.txtAddress);
        txtStatus = (TextView) findViewById(R.id.txtStatus);

        // Preferences must be read before the first table is built so queryDays and the twilight
        // flags apply. textColor is captured next, before changeTimezone paints a label yellow, so
        // it can be restored later.
        readCookies();
        textColor = txtCurTimeZone.getCurrentTextColor();
        curTimeZone = TimeZone.getDefault().getID();
        txtCurTimeZone.setText(curTimeZone);
        txtTimeZoneType.setText("預存");
        txtLocalTimeZone.setText(localTimeZone);
        // The geocoder listener is registered before findSunriseSunset below can start a lookup
        // that reports back through it.
        setGeoCoderListener();

        searchText="";
        Intent intent = getIntent();
        if (intent != null) {
            // Missing extras give 0,0. The formatted "lat,lon" text then goes through the same
            // path as typed coordinates.
            hereLat = intent.getDoubleExtra("LAT", 0);
            hereLon = intent.getDoubleExtra("LON", 0);
            searchText = String.format("%.6f,%.6f", hereLat, hereLon);
            changeTimezone(false);
            findSunriseSunset(searchText);
        }
        txtLocation.setText(searchText);

        tool.upload2UseLog(MY_NAME, "日出日落", hereLat, hereLon, 0, "");
    }

    private void clearResult() {
        txtLocation.setText("");
        txtAddress.setText("");
        txtStatus.setText("");
        txtTimeZoneType.setText("預存");
        txtLocalTimeZone.setText(localTimeZone);
    }

    private void showErrorLocation(String strMsg) {
        tool.showMessage(strMsg);
        txtAddress.setText("");
        txtStatus.setText("");
    }

    public void showSunriseSunset() {
        Calendar calendar = Calendar.getInstance();
        LatLong latlong = new LatLong(hereLat, hereLon);

        String strAll = String.format("●依據時區：%s\n", timeZone) + " 日　　　 期　　日出　 日落";
        if (isUseCivilTwilight) strAll += "　曙始　 暮終";
        if (isUseNauticalTwilight) strAll += "　海曙始 海暮終";
        strAll += "\n";

        strAll += getSunriseSunset(latlong, calendar, timeZone);
        // The first row is today and the loop adds queryDays-1 more. With the default 31, that is
        // today plus 30 following days. The calendar advances in place, so each row uses the next
        // day.
        for (int i = 1; i <= queryDays - 1; i++) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            strAll += getSunriseSunset(latlong, calendar, timeZone);
        }
        txtStatus.setText(strAll);
    }

    /**
     * Builds one table row for the calendar's day in the given zone. The date comes from the
     * official sunrise calendar and is cut to its first ten characters with hyphens turned into
     * dots, followed by the weekday and time columns. Twilight columns are appended only when
     * their flag is on, so they line up with the header built in showSunriseSunset.
     */
    public String getSunriseSunset(LatLong latlong, Calendar calendar, String timeZone) {
        SunriseSunsetCalculator sscToday = new SunriseSunsetCalculator(latlong, timeZone);
        Calendar calSunrise = sscToday.getOfficialSunriseCalendarForDate(calendar);

        String officialSunrise = sscToday.getOfficialSunriseForDate(calendar);
        String officialSunset = sscToday.getOfficialSunsetForDate(calendar);
        String civilSunrise = sscToday.getCivilSunriseForDate(calendar);
        String civilSunset = sscToday.getCivilSunsetForDate(calendar);
        String nauticalSunrise = sscToday.getNauticalSunriseForDate(calendar);
        String nauticalSunset = sscToday.getNauticalSunsetForDate(calendar);

        String weekDay = lstWeekDay[calendar.getTime().getDay()];

        String strAll = String.format("%s(%s)  %s  %s",
                tool.Date2String(calSunrise.getTime()).substring(0, 10).replace("-","."),
                weekDay,
                officialSunrise, officialSunset
        );
        if (isUseCivilTwilight) strAll += String.format("  %s  %s", civilSunrise, civilSunset);
        if (isUseNauticalTwilight) strAll += String.format("  %s  %s", nauticalSunrise, nauticalSunset);
        strAll += "\n";

        return strAll;
    }

    public void shareResult() {
        String strAll = "";
        // The shared text is built from what the views currently display, not from the fields, so
        // it matches the screen, including any error text shown in the address or time-zone views.
        strAll += String.format("座標：%s\n%s\n", txtLocation.getText().toString(), txtAddress.getText().toString());
        strAll += String.format("%s：%s\n\n", txtTimeZoneType.getText().toString(), txtLocalTimeZone.getText().toString());
        strAll += txtStatus.getText().toString();

        tool.callShareMessage(strAll);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sunrise_sunset, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.btnSearch:
                inputLocation();
                break;
            // Each toggle flips the flag, persists it under the key readCookies reads, and redraws
            // so the header and rows change together.
            case R.id.useCivilTwilight:
                isUseCivilTwilight = !isUseCivilTwilight;
                tool.saveCookies("USE_CIVIL_TWILIGHT", isUseCivilTwilight);
                tool.showMessage((isUseCivilTwilight ? "" : "不") + "顯示：民用曙始暮終");
                showSunriseSunset();
                break;
            case R.id.useNaticalTwilight:
                isUseNauticalTwilight = !isUseNauticalTwilight;
                tool.saveCookies("USE_NATICAL_TWILIGHT", isUseNauticalTwilight);
                tool.showMessage((isUseNauticalTwilight ? "" : "不") + "顯示：航海曙始暮終");
                showSunriseSunset();
                break;
            // The chosen day count is saved by the seek-bar dialog and read back through
            // readCookies before the redraw.
            case R.id.btnDate:
                seekbarChooser("SUNRISE_SUNSET_QUERY_DAYS");
                break;
            case R.id.btnShare:
                shareResult();
                break;
            case R.id.btnWindy:
                tool.callWindy(hereLat,hereLon);
                break;
            case R.id.btnOpenWeahter:
                tool.callOpenWeather(hereLat,hereLon);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches clicks by view id. Tapping either time-zone label recomputes the table in that
     * zone, and tapping the zone-type label only redisplays the stored local zone name.
     */
    public void whichClicked(View view) {
        switch (view.getId()) {
            case R.id.txtLatLon:
                inputLocation();
                break;
            case R.id.txtCurTimeZone:
                changeTimezone(false);
                break;
            case R.id.txtLocalTimeZone:
                changeTimezone(true);
                txtLocalTimeZone.setText(localTimeZone);
                break;
            case R.id.txtTimeZoneType:
                txtLocalTimeZone.setText(localTimeZone);
                break;
        }
    }

    /**
     * Highlights the chosen zone label in yellow, restores the other to the original text color,
     * and rebuilds the table. Every caller relies on this redraw to refresh the results.
     */
    private void changeTimezone(boolean isLocal) {
        if (isLocal) {
            txtLocalTimeZone.setTextColor(Color.YELLOW);
            txtCurTimeZone.setTextColor(textColor);
            timeZone = localTimeZone;
        } else {
            txtLocalTimeZone.setTextColor(textColor);
            txtCurTimeZone.setTextColor(Color.YELLOW);
            timeZone = curTimeZone;
        }
        showSunriseSunset();
    }

    public void inputLocation(){
        final String curText = txtLocation.getText().toString();
        final DialogEditText dialogEdit = new DialogEditText(this,"請輸入座標或地名","座標格式：緯度,經度",curText);
        AlertDialog.Builder ad = new AlertDialog.Builder(this)
                .setView(dialogEdit)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String strInput = dialogEdit.getInputText();
                        // Empty input is ignored, leaving the previous place and table unchanged.
                        if (!tool.isEmptyString(strInput)) {
                            txtLocation.setText(strInput);
                            txtAddress.setText("");
                            txtTimeZoneType.setText("預存");
                            findSunriseSunset(strInput);
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        dialogEdit.txtInput.setGravity(Gravity.CENTER_HORIZONTAL);
        ad.show();
    }

    /**
     * Resolves typed input in two ways. Input that splits into exactly two numbers is validated
     * and applied at once, recomputing in the device zone and starting the time-zone lookup. The
     * text is then also sent to the geocoder. For example, "25.1,121.5" does both, while a place
     * name or "1,2,3" relies on the geocoder alone.
     */
    public void findSunriseSunset(String strSearch) {
        searchText = strSearch;
        if (tool.isEmptyString(searchText)) {
            showErrorLocation("請輸入:座標(緯度,經度)或地名");
            return;
        }
        // Full-width comma and minus are converted so input typed with a CJK keyboard splits and
        // parses like ASCII.
        searchText = searchText.replace("，", ",");
        searchText = searchText.replace("－", "-");
        String[] items = searchText.split(",");
        if (items.length == 2) {
            double lat = tool.string2Double(items[0]);
            double lon = tool.string2Double(items[1]);
            // checkLatLon returns an empty string for valid values. Any other text is shown as the
            // error and stops processing before the fields change.
            String strMsg = tool.checkLatLon(lat, lon);
            if (strMsg.length() > 0) {
                showErrorLocation(strMsg);
                return;
            }
            hereLat = lat;
            hereLon = lon;
            changeTimezone(false);
            getLocalTimezone(hereLat, hereLon);
        }
        if (tool.isNetWorkAvailable()) {
            toolGeo.getGeoCoder(searchText,"SUN");
        } else {
            txtTimeZoneType.setText("預存");
            txtLocalTimeZone.setText("網路連線失敗!!");
            tool.showMessage("網路連線失敗!!");
        }
    }

    private void setGeoCoderListener() {
        toolGeo.setListener(new GeoCoderUtil.NewListener() {
            @Override
            public void onOKdo(double lat, double lon) {
                hereLat=lat;
                hereLon=lon;
                searchText = String.format("%.6f,%.6f", hereLat, hereLon);
                txtLocation.setText(searchText);
                changeTimezone(false);
                getLocalTimezone(hereLat, hereLon);
            }
            @Override
            public void onOKdo(String address) {
                txtAddress.setText(address);
            }
            @Override
            public void onNGdo(String msg) {
                txtAddress.setText(msg);
                tool.showMessage(msg);
            }
        });
    }



    /**
     * The request URL is built by getUrlString from the hereLat and hereLon fields. The response
     * is handled asynchronously in afterRespon once execute() completes.
     */
    public void getLocalTimezone(final double hereLat, double hereLon) {
        if (tool.isNetWorkAvailable()) {
            ReadFromHttp readWeb = new ReadFromHttp(getUrlString());
            readWeb.setListener(new ReadFromHttp.OnPostExecute() {
                @Override
                public void afterRespon(String result) {
                    // A result beginning with "ERROR" is shown in the local-zone view instead of
                    // being parsed. The table keeps its current zone.
                    if (result.startsWith("ERROR")) {
                        txtTimeZoneType.setText("預存");
                        txtLocalTimeZone.setText(result);
                    } else {
                        try {
                            getTimezoneFromJSON(result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            readWeb.execute();
        } else {
            txtTimeZoneType.setText("預存");
            txtLocalTimeZone.setText("網路連線失敗!!");
            tool.showMessage("網路連線失敗!!");
        }
    }

    /**
     * Coordinates are formatted with six decimals, matching the precision used for the location
     * text.
     */
    public String getUrlString() {
        return String.format("http://api.geonames.org/timezoneJSON?lat=%.6f&lng=%.6f&username=YOUR_GEONAMES_USERNAME",
                hereLat, hereLon);
    }

    /**
     * Reads timezoneId from the JSON reply. A non-empty id becomes localTimeZone, is persisted
     * under QUERY_TIMEZONE (which readCookies reads back at startup) and is switched to. An empty
     * id or unparsable JSON falls back to the device zone.
     */
    public void getTimezoneFromJSON(String result) throws JSONException {
        String timezoneId = "";
        JSONtool ntool = new JSONtool();
        try {
            JSONObject jsonObj = new JSONObject(result);
            timezoneId = ntool.getString("timezoneId", jsonObj);
            if (tool.isNotEmptyString(timezoneId)) {
                localTimeZone = timezoneId;
                tool.saveCookies("QUERY_TIMEZONE", timezoneId);
                txtTimeZoneType.setText("當地");
                txtLocalTimeZone.setText(localTimeZone);
                tool.showMessage("當地時區:"+localTimeZone);
                changeTimezone(true);
            } else {
                txtTimeZoneType.setText("預存");
                txtLocalTimeZone.setText("找不到時區!!");
                tool.showMessage("找不到時區!!");
                changeTimezone(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            txtTimeZoneType.setText("預存");
            txtLocalTimeZone.setText("找不到時區!!");
            tool.showMessage("找不到時區!!");
            changeTimezone(false);
        }
    }

    /**
     * Opens the seek-bar dialog seeded with the current value for the given preference key. Only
     * the day-count key is handled here.
     */
    public void seekbarChooser(final String inType) {
            final SeekBarChooser dialog = new SeekBarChooser(this);
        switch (inType) {
            case "SUNRISE_SUNSET_QUERY_DAYS":
                dialog.setBase(inType, queryDays);
                break;
        }
        dialog.init();
        dialog.show();

        // The positive button is fetched after show(). Its own click listener saves the value
        // according to the dialog's data type, then reloads preferences so queryDays picks up the
        // new count before the dialog closes and the table is redrawn.
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (dialog.DATA_TYPE) {
                        case "INTEGER":
                            tool.saveCookies(dialog.getName(), dialog.getValue());
                            break;
                        case "FLOAT":
                            tool.saveCookies(dialog.getName(), dialog.getFloatvalue());
                            break;
                    }
                    readCookies();
                    dialog.dismiss();

                    switch (inType) {
                        case "SUNRISE_SUNSET_QUERY_DAYS":
                            showSunriseSunset();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Reloads every persisted setting. Because localTimeZone is overwritten here too, a reload
     * after a lookup restores the last saved zone, or the device zone when none was saved.
     */
    public void readCookies() {
        SharedPreferences sa = PreferenceManager.getDefaultSharedPreferences(this);

        MY_NAME = sa.getString("I_AM_HERE_MY_NAME", "");
        localTimeZone = sa.getString("QUERY_TIMEZONE", TimeZone.getDefault().getID());

        queryDays = sa.getInt("SUNRISE_SUNSET_QUERY_DAYS", 31);
        isUseCivilTwilight = sa.getBoolean("USE_CIVIL_TWILIGHT",true);
        isUseNauticalTwilight = sa.getBoolean("USE_NATICAL_TWILIGHT",true);
    }
}
