/*
 * Tests for the PoiSearch activity against a small mapsforge POI database, built before each test
 * next to a map path saved in prefs. Four points at known distances from 24N 121E let the tests
 * check the distance order of text search, the box versus whole-file range, the detail dialog, the
 * results returned to the map, the intents from the long-press menu and saving the list as
 * markers. Helpers drive the SearchView, read the adapter rows and pick long-press menu entries by
 * index, so the expected positions depend on the order the search produces.
 */
package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import tw.fenvitia.balawu.TestKit;

/** PoiSearch as the map starts it: LAT/LON/ELE of the map centre, the .poi file beside MAP_PATH. */
public class PoiSearchTest extends TestKit {
    /** id, lat, lon, data; from the centre 24N 121E: 10.5, 0.5, 9.4 and 2 km. */
    private static final Object[][] POIS = {
            {1, 24.095, 121.0, "name=遠山\rnatural=peak\rele=3000\rwikidata=Q123\rwikipedia=zh:遠山\rosm_id=n42"},
            {2, 24.0045, 121.0, "name=近山屋\ramenity=shelter\rref=A1"},
            {3, 24.085, 121.0, "name=中山\rnatural=peak\rele=高"},
            {4, 24.0, 121.02, "name=海邊\rnatural=beach"},
    };

    /** A mapsforge POI file, version 3 layout (poi_index of points), written with sqlite-jdbc. */
    @Before
    public void poiFile() throws Exception {
        // Only its folder is used: the .poi file is written beside this path, which is saved as
        // MAP_PATH.
        File map = wadi("map/taiwan.map");
        prefs().edit().putString("MAP_PATH", map.getPath()).commit();
        // sqlite-jdbc creates the file on connect; try-with-resources closes statement and
        // connection before any test starts the activity.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(map.getParent(), "taiwan.poi"));
             Statement s = c.createStatement()) {
            s.execute("CREATE TABLE metadata (name TEXT, value TEXT)");
            // Version 3 and bounds 23..25 N, 120..122 E, which enclose all four points.
            s.execute("INSERT INTO metadata VALUES ('version', '3'), ('bounds', '23,120,25,122')");
            s.execute("CREATE TABLE poi_categories (id INTEGER, name TEXT, parent INTEGER, PRIMARY KEY (id))");
            // poi_categories and poi_category_map get no rows; the tests need only data text and
            // positions.
            s.execute("CREATE TABLE poi_data (id INTEGER, data TEXT, PRIMARY KEY (id))");
            s.execute("CREATE TABLE poi_category_map (id INTEGER, category INTEGER, PRIMARY KEY (id, category))");
            s.execute("CREATE TABLE poi_index (id INTEGER, lat REAL, lon REAL, PRIMARY KEY (id))");
            // Each point becomes one poi_data row and one poi_index row sharing its id.
            for (Object[] p : POIS) {
                try (PreparedStatement d = c.prepareStatement("INSERT INTO poi_data VALUES (?, ?)");
                     PreparedStatement i = c.prepareStatement("INSERT INTO poi_index VALUES (?, ?, ?)")) {
                    d.setInt(1, (Integer) p[0]);
                    // The data column holds tag=value pairs separated by carriage returns.
                    d.setString(2, (String) p[3]);
                    d.execute();
                    i.setInt(1, (Integer) p[0]);
                    i.setDouble(2, (Double) p[1]);
                    i.setDouble(3, (Double) p[2]);
                    i.execute();
                }
            }
        }
    }

    private static PoiSearch open() {
        // ELE 1000 is the centre height that detailsThroughMarkerDialog expects subtracted: 3000 −
        // 1000 gives its 2000.0 m drop.
        return start(PoiSearch.class, "LAT", 24.0, "LON", 121.0, "ELE", 1000.0);
    }

    private static void search(PoiSearch p, String text) {
        ((SearchView) p.findViewById(R.id.txtSearch)).setQuery(text, true);
        // Submitting with true fires the query listener; idle() then runs pending main-looper work
        // so the list is filled before it is read.
        idle();
    }

    /** The listed rows as "NAME DISTANCE". */
    @SuppressWarnings("unchecked")
    private static List<String> listed(PoiSearch p) {
        ListView lv = p.findViewById(R.id.lvPoi);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Map<String, Object> m = (Map<String, Object>) lv.getAdapter().getItem(i);
            // With no centre DISTANCE is empty, which leaves a trailing space in the row.
            out.add(m.get("NAME") + " " + m.get("DISTANCE"));
        }
        return out;
    }

    private static void longPress(PoiSearch p, int pos, int action) {
        ListView lv = p.findViewById(R.id.lvPoi);
        // Calls the long-click listener directly, with no view, then picks entry action in the
        // list dialog it opens.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, 0);
        clickItem(action);
    }

    /** Text search over the whole file, nearest first: 9.4 km before 10.5 km. */
    @Test
    public void searchSortedByDistance() {
        PoiSearch p = open();
        search(p, "山");
        // From 24,121: 0.0045° north ≈ 0.5 km, 0.085° ≈ 9.4 km, 0.095° ≈ 10.5 km; 海邊 lacks 山 and
        // is not listed.
        assertEquals("[近山屋 0.5 km, 中山 9.4 km, 遠山 10.5 km]", listed(p).toString());
        // The last query is saved as POI_SEARCH_TEXT.
        assertEquals("山", prefs().getString("POI_SEARCH_TEXT", ""));
        // The trailing && is dropped, so the count stays 3.
        search(p, "山 &&");     // a trailing operator adds nothing
        assertEquals(3, listed(p).size());
    }

    /** Without a centre there is no distance, and the rows keep the file's order. */
    @Test
    public void noCentreKeepsFileOrder() {
        PoiSearch p = start(PoiSearch.class);
        search(p, "山");
        // Without LAT/LON the rows come in id order 1, 2, 3 with empty DISTANCE.
        assertEquals("[遠山 , 近山屋 , 中山 ]", listed(p).toString());
        // The missing centre is shown as 0,0.
        assertEquals("搜尋整個資料庫\n地圖中心:0.000000,0.000000",
                ((TextView) p.findViewById(R.id.txtInfo)).getText().toString());
    }

    private static void seek(int progress) {
        // Acts on the dialog the menu item opened last: sets the bar, then confirms.
        Dialog d = latestDialog();
        ((SeekBar) d.findViewById(R.id.sbBar)).setProgress(progress);
        clickButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** The box (±range/100 degrees around the centre) or the whole file; range and max count saved. */
    @Test
    public void rangeMaxCountAndBoxOrAll() {
        PoiSearch p = open();
        shadowOf(p).clickMenuItem(R.id.btnRange);
        // The first press of btnRange switches from the whole file to the box and saves the type.
        assertEquals("矩形", prefs().getString("POI_SERACH_RANGE_TYPE", ""));
        // The default range gives ±0.05°: from 24.05,121.05 down to 23.95,120.95.
        assertEquals("自:24.050000,121.050000\n至:23.950000,120.950000",
                ((TextView) p.findViewById(R.id.txtInfo)).getText().toString());
        search(p, "山");
        // Only 近山屋 at 24.0045 lies in the box; 24.085 and 24.095 are outside.
        assertEquals("[近山屋 0.5 km]", listed(p).toString());

        shadowOf(p).clickMenuItem(R.id.SetSearchRange);
        // Progress 10 widens the box to ±0.10°, which takes in 24.085 and 24.095 as well.
        seek(10);
        assertEquals(10, prefs().getInt("POI_SEARCH_RANGE", 0));
        assertEquals("自:24.100000,121.100000\n至:23.900000,120.900000",
                ((TextView) p.findViewById(R.id.txtInfo)).getText().toString());
        search(p, "山");
        assertEquals(3, listed(p).size());

        shadowOf(p).clickMenuItem(R.id.SetMaxCount);
        seek(2);
        // Progress 2 is saved as 200, so this bar steps in hundreds.
        assertEquals(200, prefs().getInt("POI_MAX_COUNTS", 0));

        // A second press switches back to the whole file.
        shadowOf(p).clickMenuItem(R.id.btnRange);
        assertEquals("全部", prefs().getString("POI_SERACH_RANGE_TYPE", ""));
        search(p, "海");
        // 0.02° of longitude at 24N is about 2.0 km.
        assertEquals("[海邊 2.0 km]", listed(p).toString());
    }

    @Test
    public void detailsThroughMarkerDialog() {
        PoiSearch p = open();
        search(p, "山");
        ListView lv = p.findViewById(R.id.lvPoi);
        // Position 2 in the sorted list is 遠山.
        lv.performItemClick(null, 2, 0);
        Dialog d = latestDialog();
        String detail = ((TextView) d.findViewById(R.id.txtDetail)).getText().toString();
        // ele 3000 is shown with a grouping comma and one decimal, followed by the raw tags, one
        // per line.
        assertTrue(detail, detail.startsWith("海拔: 3,000.0\nname=遠山\nnatural=peak\n"));
        // 10.52 km from the centre, and 3000 − 1000 = 2000.0 m of drop.
        assertTrue(detail, detail.contains("直線距離: 10.52 公里\n垂直落差: 2000.0 公尺"));
        // osm_id n42 becomes a node link: n picks node and 42 is the id.
        assertEquals("https://www.openstreetmap.org/node/42",
                ((TextView) d.findViewById(R.id.txtUri)).getText().toString());
    }

    @Test
    public void endPointAndCentre() {
        PoiSearch p = open();
        search(p, "山");
        // Position 1 is 中山; entry 0 returns it as the end point with ACTION SELECTOK.
        longPress(p, 1, 0);
        Intent r = shadowOf(p).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertEquals("SELECTOK", r.getStringExtra("ACTION"));
        assertEquals("中山", r.getStringExtra("SELECT_NAME"));
        assertEquals(24.085, r.getDoubleExtra("SELECT_LAT", 0), 1e-9);
        assertEquals(0, r.getDoubleExtra("SELECT_ELE", -1), 0); // ele=高 is not a number
        // The chosen end point's name is also saved as END_NAME.
        assertEquals("中山", prefs().getString("END_NAME", ""));

        PoiSearch c = open();
        search(c, "山");
        // Entry 1 on 遠山 sets the map centre and passes its ele of 3000.
        longPress(c, 2, 1);
        assertEquals("SET_CENTER", shadowOf(c).getResultIntent().getStringExtra("ACTION"));
        assertEquals(3000, shadowOf(c).getResultIntent().getDoubleExtra("SELECT_ELE", 0), 0);
    }

    @Test
    public void wikidataWikipediaWeatherSunriseAndPoster() throws Exception {
        // writeHgt gives tile N24E121 a height of 1234, which the last check expects for a point
        // with no ele tag.
        writeHgt("N24E121.hgt", 1234);
        PoiSearch p = open();
        search(p, "山");
        // Entries 3 to 7 on 遠山 are checked in turn: Wikidata, Wikipedia, weather, sunrise and
        // poster.
        longPress(p, 2, 3);
        assertEquals("https://www.wikidata.org/wiki/Q123", next(p).getData().toString());
        longPress(p, 2, 4);
        Intent wiki = next(p);
        assertEquals(Intent.ACTION_VIEW, wiki.getAction());
        // wikipedia=zh:遠山 splits into the language subdomain and the page title.
        assertEquals("https://zh.wikipedia.org/wiki/遠山", wiki.getData().toString());
        longPress(p, 2, 5);
        Intent w = next(p);
        assertEquals(OpenWeather.class.getName(), w.getComponent().getClassName());
        assertEquals(24.095, w.getDoubleExtra("LAT", 0), 1e-9);
        longPress(p, 2, 6);
        assertEquals(SunriseSunset.class.getName(), next(p).getComponent().getClassName());
        longPress(p, 2, 7);
        Intent poster = next(p);
        assertEquals("POI", poster.getStringExtra("CALL_FROM"));
        assertEquals("海拔 3000公尺", poster.getStringExtra("POSTER_LINE2"));
        // Position 0 is 近山屋, which has no ele tag.
        longPress(p, 0, 7);
        assertEquals("海拔 1234公尺", next(p).getStringExtra("POSTER_LINE2")); // no ele: from the hgt
    }

    @Test
    public void saveListIntoMarkerTable() {
        PoiSearch p = open();
        search(p, "山");
        shadowOf(p).clickMenuItem(R.id.btnDBlist);
        // The save dialog's name field starts with the search text.
        assertEquals("山", ((TextView) latestDialog().findViewById(R.id.txtEditName)).getText().toString());
        type("百岳");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // Rows are saved in list order, nearest first: ref becomes REMARK, ELE is 0 when ele is
        // missing or not numeric, and SYMBOL is MARKER on every row.
        assertEquals("近山屋|百岳|A1|0|MARKER;中山|百岳||0|MARKER;遠山|百岳||3000|MARKER", queryString(
                "SELECT GROUP_CONCAT(NAME||'|'||TYPE||'|'||REMARK||'|'||ELE||'|'||SYMBOL, ';') FROM MARKER"));
        // The message reports the number of rows saved.
        assertEquals("共計儲存 3 筆資料到座標資料庫", dialogMessage());
    }
}
