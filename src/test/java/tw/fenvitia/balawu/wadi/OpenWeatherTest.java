/*
 * Robolectric tests that start the OpenWeather activity at a fixed point, let StandInServer answer
 * its HTTP calls, and check the requests sent, the text views filled, the files written under
 * wadi("weather/...") and the intents started from the menu. Each test begins in server(), which
 * starts StandInServer and empties its request log, so request checks see only that test's calls.
 * All tests but the last go through open(), which launches the activity and blocks until the daily
 * text is non-empty, and their later assertions rely on that point. The offline and saved-answer
 * tests instead read what an earlier fetch or a written file left on disk.
 */
package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import tw.fenvitia.balawu.TestKit;
import tw.fenvitia.balawu.stubs.StandInServer;

/** OpenWeather: the forecast from the stand-in weather API, kept for offline use; place lookup, key, share, Windy. */
@Config(shadows = TestKit.Gazetteer.class)
public class OpenWeatherTest extends TestKit {
    /**
     * Prefix for both endpoints; tests append the version path (2.5/forecast, 3.0/onecall) and
     * compare whole logged request lines, method included.
     */
    static final String API = "GET https://api.openweathermap.org/data/";
    /**
     * Held in a field so the await lambdas read whichever instance the latest start assigned.
     */
    OpenWeather w;

    @Before
    public void server() throws Exception {
        StandInServer.start();
        // Clearing after start keeps entries from earlier tests out of the contains and isEmpty
        // checks here.
        StandInServer.requests().clear();
    }

    static String text(OpenWeather w, int id) {
        // The cast means the id must name a TextView.
        return ((TextView) w.findViewById(id)).getText().toString();
    }

    /** As tool.callOpenWeather starts it, at Taipei Main Station; waits for the forecast on screen. */
    OpenWeather open() throws InterruptedException {
        w = start(OpenWeather.class, "LAT", 25.0478, "LON", 121.5170);
        // An empty daily text means the fetch has not finished, so waiting on it lets callers
        // assert on a filled screen.
        await(() -> !text(w, R.id.txtDaily).isEmpty());
        return w;
    }

    @Test
    public void fetchesShowsAndSavesTheForecast() throws Exception {
        open();
        // The match is exact: lang, units, appid, then lat and lon with five decimals (25.0478
        // becomes 25.04780), so any reorder or other precision fails it.
        assertTrue(StandInServer.requests().contains(API + "2.5/forecast?lang=zh_tw&units=metric&appid=YOUR_OPENWEATHER_API_KEY&lat=25.04780&lon=121.51700"));
        assertTrue(StandInServer.requests().contains(API + "3.0/onecall?lang=zh_tw&units=metric&exclude=minutely,alerts&appid=YOUR_OPENWEATHER_API_KEY&lat=25.04780&lon=121.51700"));
        // One decimal and the ºC suffix, e.g. 23.4ºC.
        assertTrue(text(w, R.id.temp).matches("\\d+\\.\\dºC"));
        assertTrue(text(w, R.id.txtSunrise).matches(" 日出 \\d\\d:\\d\\d\n 日落 \\d\\d:\\d\\d"));
        // Eight lines, one per day, the same block the share text puts under its 8-day heading.
        assertEquals(8, text(w, R.id.txtDaily).split("\n").length);
        assertTrue(text(w, R.id.txt3Hourly).startsWith("===="));
        // Awaited on its own, since the place name may arrive after the daily text.
        await(() -> text(w, R.id.txtAddress).equals("臺北車站(中正區)"));
        assertTrue(wadi("weather/onecall.json").length() > 0);
        assertTrue(wadi("weather/forecast.json").length() > 0);
        assertEquals(100, ImageIO.read(wadi("weather/icon.png")).getWidth()); // the @2x icon
    }

    /** Without a network the screen shows the saved forecast and place. */
    @Test
    public void showsTheSavedForecastOffline() throws Exception {
        String online = text(open(), R.id.txtDaily);
        // A null active network makes the second start see no connection; with the log cleared
        // just before, an empty log proves nothing was fetched.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        StandInServer.requests().clear();
        w = start(OpenWeather.class, "LAT", 25.0478, "LON", 121.5170);
        assertEquals(online, text(w, R.id.txtDaily));
        assertEquals("臺北車站(中正區)", text(w, R.id.txtAddress));
        assertTrue(StandInServer.requests().isEmpty());
    }

    /** 搜尋 with a place name: the geocoder gives the point, whose forecast is fetched and whose name is shown. */
    @Test
    public void looksAPlaceUpByName() throws Exception {
        open();
        shadowOf(w).clickMenuItem(R.id.btnSearch);
        type("玉山");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // The request for the looked-up point carries the geocoder's coordinates, formatted with
        // five decimals like the default position.
        await(() -> StandInServer.requests().stream().anyMatch(r -> r.contains("onecall") && r.endsWith("lat=23.47000&lon=120.95720")));
        await(() -> text(w, R.id.txtAddress).equals("玉山(信義鄉)"));
        // The shown position uses six decimals and a comma with no space.
        assertEquals("23.470000,120.957200", text(w, R.id.txtLatLon));
    }

    @Test
    public void setsTheApiKey() throws Exception {
        open();
        shadowOf(w).clickMenuItem(R.id.btnAPIKey);
        type("k123");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // The key is stored under OPENWEATHER_API_KEY, and the refetch that follows must send it
        // as appid.
        assertEquals("k123", prefs().getString("OPENWEATHER_API_KEY", ""));
        await(() -> StandInServer.requests().stream().anyMatch(r -> r.contains("appid=k123&lat=25.04780&lon=121.51700")));
    }

    @Test
    public void sharesTheForecast() throws Exception {
        open();
        shadowOf(w).clickMenuItem(R.id.btnShare);
        // The share goes through a chooser, so the text sits in the intent wrapped as
        // EXTRA_INTENT.
        String text = next(w).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("氣象預報(來源:OpenWeather)\n●地點\n座標：25.047800,121.517000\n"));
        assertTrue(text.contains("\n●未來8日\n" + text(w, R.id.txtDaily)));
    }

    @Test
    public void expandsAndCollapses() throws Exception {
        open();
        // expand hides both the hourly and daily text; tapping recDaily shows only the daily one
        // again, and a second expand brings back the hourly one.
        shadowOf(w).clickMenuItem(R.id.expand);
        assertEquals(View.GONE, w.findViewById(R.id.txtHourly).getVisibility());
        assertEquals(View.GONE, w.findViewById(R.id.txtDaily).getVisibility());
        w.whichClicked(w.findViewById(R.id.recDaily));
        assertEquals(View.VISIBLE, w.findViewById(R.id.txtDaily).getVisibility());
        shadowOf(w).clickMenuItem(R.id.expand);
        assertEquals(View.VISIBLE, w.findViewById(R.id.txtHourly).getVisibility());
    }

    @Test
    public void opensWindy() throws Exception {
        open();
        shadowOf(w).clickMenuItem(R.id.btnWindy);
        Intent windy = next(w);
        assertEquals(WebViewer.class.getName(), windy.getComponent().getClassName());
        // Windy opens inside the app's WebViewer, with the point at four decimals followed by ,15.
        assertEquals("https://www.windy.com/?25.0478,121.5170,15", windy.getStringExtra("URI"));
    }

    /**
     * A saved onecall answer without the fields the API leaves out at times (sunrise and sunset in polar
     * night, rain) still shows, with 00:00 for the sun; no forecast file is needed.
     */
    @Test
    public void savedAnswerWithoutSunAndRainStillShows() throws Exception {
        // The answer has no sunrise, sunset or rain fields and a single hourly and daily entry,
        // and no forecast.json is written.
        write(wadi("weather/onecall.json"), "{\"lat\":78.22,\"lon\":15.65,\"timezone_offset\":3600,\"current\":{\"dt\":1702288800,"
                + "\"temp\":-5.5,\"pressure\":1004,\"humidity\":80,\"uvi\":0,\"visibility\":9000,\"weather\":[{\"description\":\"陰，多雲\",\"icon\":\"04n\"}]},"
                + "\"hourly\":[{\"dt\":1702288800,\"temp\":-5.5,\"weather\":[{\"description\":\"陰，多雲\",\"icon\":\"04n\"}]}],"
                + "\"daily\":[{\"dt\":1702299600,\"temp\":{\"min\":-8,\"max\":-4},\"weather\":[{\"description\":\"小雪\",\"icon\":\"13n\"}]}]}");
        w = start(OpenWeather.class); // no position: the saved answer
        assertEquals("-5.5ºC", text(w, R.id.temp));
        assertEquals(" 日出 00:00\n 日落 00:00", text(w, R.id.txtSunrise));
        // Missing rain reads as 0.0mm, and visibility 9000 is shown as 9.00k.
        assertTrue(text(w, R.id.txtUvi).startsWith("時雨量 0.0mm\n能見度 9.00k"));
        // The hourly line shows -5.5 as -6, while the current temperature keeps one decimal.
        assertTrue(text(w, R.id.txtHourly).endsWith("-6ºC 陰，多雲"));
        assertTrue(text(w, R.id.txtDaily).endsWith("-8ºC~-4ºC  小雪"));
    }
}
