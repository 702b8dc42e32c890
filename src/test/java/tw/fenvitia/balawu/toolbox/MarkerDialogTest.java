/*
 * Opens the marker list screen holding one inserted marker, taps its row and checks the detail
 * dialog that appears. The checks cover the position text under a second datum and the intent each
 * action button starts. Every press opens a fresh dialog, because each button click is expected to
 * dismiss the dialog it belongs to.
 */
package tw.fenvitia.balawu.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import tw.fenvitia.balawu.TestKit;
import tw.fenvitia.balawu.wadi.DBMarker;
import tw.fenvitia.balawu.wadi.GpsTran;
import tw.fenvitia.balawu.wadi.OpenWeather;
import tw.fenvitia.balawu.wadi.Poster;
import tw.fenvitia.balawu.wadi.R;
import tw.fenvitia.balawu.wadi.SunriseSunset;
import tw.fenvitia.balawu.wadi.WadiDBHelper;
import tw.fenvitia.balawu.wadi.WebViewer;

/** The detail dialog as DBMarker opens it on a tap (PoiSearch and Cctv open it the same way). */
public class MarkerDialogTest extends TestKit {
    private DBMarker screen;

    /** Taps the marker row; returns the dialog. */
    private Dialog open() {
        ListView lv = screen.findViewById(R.id.lv);
        // Row 0 is the only marker inserted; the click goes through the list's item-click listener
        // with no view.
        lv.performItemClick(null, 0, 0);
        return latestDialog();
    }

    private Intent press(int button) {
        Dialog d = open();
        d.findViewById(button).performClick();
        // Each action button must dismiss the dialog.
        assertFalse(d.isShowing());
        // The intent returned is the one the screen started.
        return next(screen);
    }

    @Test
    public void infoWithSecondDatum() {
        // The second-datum setting is saved before the screen starts, so the dialog can read it
        // when it opens.
        prefs().edit().putString("SECOND_DATUM_SYSTEM", "TWD67").commit();
        WadiDBHelper.getInstance(app(), null, 3).MarkerInsert("七星山", 25.1708, 121.5522, 1120, "山", "主峰", "PEAK");
        screen = start(DBMarker.class, "ACTION", "OPEN", "LAT", 25.0, "LON", 121.5);
        Dialog d = open();
        String position = ((TextView) d.findViewById(R.id.txtPosition)).getText().toString();
        // The pattern leaves the last two digits of each converted figure free.
        assertTrue(position, position.matches("座標: 25.170800, 121.552200\nTWD67: 3048\\d\\d, 27850\\d\\d"));
        assertEquals(View.GONE, d.findViewById(R.id.btnMapCenter).getVisibility());
    }

    @Test
    public void actionButtons() throws Exception {
        writeHgt("N25E121.hgt", 1100);
        // Altitude 0 is stored, so the poster's altitude line has to come from the 1100 tile
        // written just above.
        WadiDBHelper.getInstance(app(), null, 3).MarkerInsert("七星山", 25.1708, 121.5522, 0, "山", "主峰", "PEAK");
        screen = start(DBMarker.class, "ACTION", "OPEN", "LAT", 25.0, "LON", 121.5);
        assertEquals("https://maps.google.com/?q=25.170800,121.552200", press(R.id.btnGoogleMap).getData().toString());
        Intent windy = press(R.id.btnWindy);
        assertEquals(WebViewer.class.getName(), windy.getComponent().getClassName());
        assertEquals("https://www.windy.com/?25.1708,121.5522,15", windy.getStringExtra("URI"));
        Intent weather = press(R.id.btnOpenWeahter);
        assertEquals(OpenWeather.class.getName(), weather.getComponent().getClassName());
        assertEquals(25.1708, weather.getDoubleExtra("LAT", 0), 1e-9);
        Intent sun = press(R.id.btnSunriseSunset);
        assertEquals(SunriseSunset.class.getName(), sun.getComponent().getClassName());
        assertEquals(121.5522, sun.getDoubleExtra("LON", 0), 1e-9);
        Intent tran = press(R.id.btnGpsTrans);
        assertEquals(GpsTran.class.getName(), tran.getComponent().getClassName());
        assertEquals(25.1708, tran.getDoubleExtra("LAT", 0), 1e-9);
        // The started intent wraps the share intent in EXTRA_INTENT, as a chooser does; its text
        // is checked at both ends.
        String share = press(R.id.btnShare).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(share, share.startsWith("與您分享此座標:\n名稱: 七星山\n座標: 25.170800, 121.552200\n類別: 山\n說明:主峰\n"));
        assertTrue(share, share.endsWith("請點選以下連結,開啟座標地圖:\n https://maps.google.com/?q=25.170800,121.552200"));
        Intent poster = press(R.id.btnPoster);
        assertEquals(Poster.class.getName(), poster.getComponent().getClassName());
        // The poster screen is told the request came from a marker and gets the marker's name.
        assertEquals("MARKER", poster.getStringExtra("CALL_FROM"));
        assertEquals("七星山", poster.getStringExtra("POSTER_NAME"));
        assertEquals("海拔 1100公尺", poster.getStringExtra("POSTER_LINE2")); // no altitude: from the hgt
    }
}
