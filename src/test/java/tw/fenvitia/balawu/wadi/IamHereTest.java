/*
 * Exercises the location-report screen that is opened with a fix passed as extras. open supplies a
 * fixed position, height, accuracy, provider and time. The tests fill in the form, pick a report
 * type, send, and compare the composed text with the text handed to the system chooser. Other
 * tests cover the quick-fill pick lists backed by the checklist tables, refreshing from the last
 * known GPS fix, and the menu items that pass the position on to other screens. Location
 * permission is granted before each test unless a test revokes it.
 */
package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import tw.fenvitia.balawu.TestKit;

/** IamHere as Dashboard.actionSend starts it (request 222) with the latest fix. */
public class IamHereTest extends TestKit {
    /**
     * A fixed fix time in epoch milliseconds. The expected text formats it with the same default
     * time zone, so the check does not depend on the zone.
     */
    private static final long TIME = 1714528800000L;

    @Before
    public void allowLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static IamHere open() {
        // The fix sits on round values, 24.5 and 121.25, so the coordinate lines are easy to
        // predict: 24.500000 in decimal, or 24°30'00.0" in degrees, minutes and seconds.
        return start(IamHere.class, "LAT", 24.5, "LON", 121.25, "ELE", 2000.0, "PROVIDER", "GPS",
                "ACCURACY", 8.5f, "TIME", TIME);
    }

    private static void put(IamHere a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static String text(IamHere a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String sent(IamHere a) {
        // Send must go through ACTION_CHOOSER; the composed text is in the wrapped EXTRA_INTENT.
        Intent chooser = next(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** From Android 11 a request that holds background location is ignored: fine goes with coarse. */
    @Test
    public void locationRequestLeavesBackgroundOut() {
        // Without the grant, opening the screen asks for permission. The assertion checks the
        // exact list and its order.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        IamHere a = open();
        assertEquals(java.util.Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                java.util.Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void composeReportAndSend() {
        // With a second datum system set, the report gains a line of TWD97 coordinates after the
        // height.
        prefs().edit().putString("SECOND_DATUM_SYSTEM", "TWD97").commit();
        IamHere a = open();
        put(a, R.id.txtMyName, "阿明");
        // Choosing the report type makes the trip, person, situation, phone and radio lines
        // appear, in the order shown in expected.
        a.findViewById(R.id.typeReport).performClick();
        put(a, R.id.txtTripName, "縱走");
        put(a, R.id.txtWhoNeedHelp, "小華");
        put(a, R.id.txtRemark, "受傷");
        put(a, R.id.txtMobileNo, "0912");
        put(a, R.id.txtRadioNo, "145.000");
        a.findViewById(R.id.fabSend).performClick();
        String expected = "<<回報位置>>\n行程: 縱走\n我是: 阿明\n請幫助: 小華\n狀況: 受傷\n電話: 0912\n無線電頻率: 145.000\n"
                + "<<目前座標>>:\n緯度: 24.500000\n經度: 121.250000\n高度: 2000.0公尺\nTWD97: 275336, 2710421\n"
                + "誤差: 8.5公尺\n定位: GPS\n時間: " + new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date(TIME))
                + "\n https://maps.google.com/?q=24.500000,121.250000";
        assertEquals(expected, sent(a));
        // The detail view shows the same text as the one sent.
        assertEquals(expected, text(a, R.id.txtDetail));
        // Leaving through home saves the send type, name and phone number to preferences for the
        // next time.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertEquals("REPORT", prefs().getString("I_AM_HERE_SEND_TYPE", ""));
        assertEquals("阿明", prefs().getString("I_AM_HERE_MY_NAME", ""));
        assertEquals("0912", prefs().getString("I_AM_HERE_MOBILE_NO", ""));
    }

    /** A share leaves out the people and the situation; an SOS without a name is not sent. */
    @Test
    public void shareOmitsPeopleAndSosNeedsName() {
        // FAVOR_GPS_FORMAT 度分秒 switches the coordinate lines to degrees, minutes and seconds.
        prefs().edit().putString("FAVOR_GPS_FORMAT", "度分秒").putString("I_AM_HERE_SOS_NAME", "小華").commit();
        IamHere a = open();
        a.findViewById(R.id.fabSend).performClick();
        String share = sent(a);
        // A share has no trip, name or situation lines: the header is followed straight by the
        // coordinates.
        assertTrue(share, share.startsWith("<<分享此座標>>\n<<目前座標>>:\n緯度: 24°30'00.0\"\n經度: 121°15'00.0\"\n"));
        a.findViewById(R.id.typeSOS).performClick();
        // Switching to SOS warns at once that the name of the person needing help must be entered.
        assertEquals("回報或求救時，請務必輸入求救人的名字，以便聯繫", dialogMessage());
        a.findViewById(R.id.fabSend).performClick();
        // With that name still empty, send starts nothing.
        assertNull(next(a));
    }

    @Test
    public void quickFillFromLists() {
        WadiDBHelper db = WadiDBHelper.getInstance(app(), null, 3);
        // CLD rows point at their header through CLH_ID. The INSERT ... SELECT takes the generated
        // _id, so the detail row belongs to the trip just added.
        db.getWritableDatabase().execSQL("INSERT INTO CLH (NAME, TIME, TQTY, UM) VALUES ('縱走', '2024-05-01', 2, '人')");
        db.getWritableDatabase().execSQL("INSERT INTO CLD (CLH_ID, SEQ, NAME, CMT) SELECT _id, '1', '小華', '0912' FROM CLH");
        IamHere a = open();
        a.findViewById(R.id.lblTripName).performClick();
        clickItem(0);
        assertEquals("縱走", text(a, R.id.txtTripName));
        a.findViewById(R.id.lblMobileNo).performClick();
        clickItem(0);
        // The phone pick list joins the detail's CMT and NAME with an underscore.
        assertEquals("0912_小華", text(a, R.id.txtMobileNo));
        a.findViewById(R.id.lblWhoNeedHelp).performClick();
        clickItem(0);
        assertEquals("小華", text(a, R.id.txtWhoNeedHelp));
        a.findViewById(R.id.lblRemark).performClick();
        // Remark and radio lists open on fixed entries; index 1 gives 受傷 and 433.000.
        clickItem(1);
        assertEquals("受傷", text(a, R.id.txtRemark));
        a.findViewById(R.id.lblRadioNo).performClick();
        clickItem(1);
        assertEquals("433.000", text(a, R.id.txtRadioNo));
        put(a, R.id.txtMyName, "阿明");
        a.findViewById(R.id.lblMyName).performClick();
        // The name label's dialog, confirmed, clears the name field.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", text(a, R.id.txtMyName));
    }

    @Test
    public void refreshLastKnownFix() {
        // The fix carries accuracy 25, which is enough to trigger the warning checked below.
        Location fix = gpsLocation(23.4697, 120.957, 3952, 25);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        IamHere a = open();
        // getLastLocation replaces the fix passed at start with the GPS provider's last known
        // location.
        shadowOf(a).clickMenuItem(R.id.getLastLocation);
        String msg = text(a, R.id.txtDetail);
        assertTrue(msg, msg.contains("緯度: 23.469700\n經度: 120.957000\n高度: 3952.0公尺\n"));
        assertTrue(msg, msg.contains("誤差: 25.0公尺\n定位: GPS\n"));
        // The accuracy appears rounded to a whole number in the warning line.
        assertEquals("注意!目前誤差[25公尺]過大", text(a, R.id.lblMessage));
    }

    @Test
    public void mapWeatherSunriseWindyGpsTranAndCheckList() {
        IamHere a = open();
        shadowOf(a).clickMenuItem(R.id.mapThis);
        // The geo URI repeats the six-decimal position as both the point and the query.
        assertEquals("geo:24.500000,121.250000?q=24.500000,121.250000", next(a).getData().toString());
        shadowOf(a).clickMenuItem(R.id.openWeather);
        assertEquals(OpenWeather.class.getName(), next(a).getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.sunriseSunset);
        Intent s = next(a);
        assertEquals(SunriseSunset.class.getName(), s.getComponent().getClassName());
        assertEquals(24.5, s.getDoubleExtra("LAT", 0), 0);
        shadowOf(a).clickMenuItem(R.id.windyHere);
        // Windy gets four decimals and zoom 15, passed as the URI extra.
        assertEquals("https://www.windy.com/?24.5000,121.2500,15", next(a).getStringExtra("URI"));
        shadowOf(a).clickMenuItem(R.id.transLocation);
        org.robolectric.shadows.ShadowActivity.IntentForResult t = shadowOf(a).getNextStartedActivityForResult();
        // The coordinate converter is started for a result with request 220 and receives the
        // position as extras.
        assertEquals(220, t.requestCode);
        assertEquals(GpsTran.class.getName(), t.intent.getComponent().getClassName());
        assertEquals(121.25, t.intent.getDoubleExtra("LON", 0), 0);
        shadowOf(a).clickMenuItem(R.id.checkList);
        t = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(850, t.requestCode);
        assertEquals(CheckList.class.getName(), t.intent.getComponent().getClassName());
    }
}
