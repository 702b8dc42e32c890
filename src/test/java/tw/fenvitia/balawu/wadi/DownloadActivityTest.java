package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import tw.fenvitia.balawu.TestKit;
import tw.fenvitia.balawu.stubs.StandInServer;

/** DownloadActivity: map, theme and DEM downloads from the stand-in mirrors, unzipped, and the screen's settings. */
public class DownloadActivityTest extends TestKit {
    DownloadActivity a;

    @Before
    public void server() throws Exception {
        StandInServer.start();
        StandInServer.requests().clear();
    }

    DownloadActivity open(Object... extras) {
        return a = start(DownloadActivity.class, extras);
    }

    void click(int id) {
        a.whichClicked(a.findViewById(id));
    }

    /** 確定 on the confirmation, then waits for the closing 下載完成 dialog (its message adds the file size). */
    static void download() throws InterruptedException {
        clickButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> latestDialog() instanceof AlertDialog && dialogMessage().contains("檔案大小:"));
    }

    static boolean isMapFile(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), 0, 20, StandardCharsets.US_ASCII).equals("mapsforge binary OSM");
    }

    /** 魯地圖 3合1 from the mirror picked in the spinner: unzipped into wadi, and the map, theme and hgt paths set. */
    @Test
    public void threeInOneFromTheChosenMirror() throws Exception {
        open();
        ((Spinner) a.findViewById(R.id.spRudyMapWeb)).setSelection(1);
        idle();
        assertEquals("moi.kcwu.csie.org", prefs().getString("RUDY_MAP_WEB", ""));
        click(R.id.recDownloadThreeInOne);
        assertEquals("下載魯地圖-三合一檔案\n下載來源:moi.kcwu.csie.org\n檔案名稱:MOI_OSM_ALL.zip\n", dialogMessage());
        download();
        await(() -> prefs().contains("HILL_SHADING_PATH"));
        assertEquals("GET https://moi.kcwu.csie.org/MOI_OSM_Taiwan_TOPO_Rudy.zip", StandInServer.requests().get(0));
        assertEquals(wadi("map/MOI_OSM_Taiwan_TOPO_Rudy.map").getPath(), prefs().getString("MAP_PATH", ""));
        assertTrue(isMapFile(wadi("map/MOI_OSM_Taiwan_TOPO_Rudy.map")));
        assertEquals(wadi("mapthemes/MOI_OSM.xml").getPath(), prefs().getString("RENDER_PATH", ""));
        assertTrue(wadi("mapthemes/MOI_OSM.xml").exists());
        assertEquals(wadi("hgt").getPath(), prefs().getString("HILL_SHADING_PATH", ""));
        assertEquals(1, wadi("hgt").list().length);
        assertFalse(wadi("MOI_OSM_ALL.zip").exists());
    }

    @Test
    public void happymanMap() throws Exception {
        open();
        click(R.id.recDownloadhHappymanMap);
        download();
        assertEquals("GET https://map.happyman.idv.tw/~mountain/gpx_map/?type=zip", StandInServer.requests().get(0));
        File[] maps = wadi("map").listFiles((d, n) -> n.endsWith(".map"));
        assertEquals(1, maps.length);
        assertTrue(isMapFile(maps[0]));
        assertFalse(wadi("Happyman.map.zip").exists());
    }

    /** A Mapsforge map is saved as it is into map; the OpenAndroMaps theme zip is unzipped into mapthemes, its PDF saved there. */
    @Test
    public void mapsforgeMapAndOpenAndroMapsTheme() throws Exception {
        open();
        a.whichMap(a.findViewById(R.id.txtMapsforgeTaiwan));
        assertEquals("下載來源:Mapsforge\n檔案名稱:taiwan.map\n", dialogMessage());
        download();
        assertTrue(isMapFile(wadi("map/taiwan.map")));
        a.whichMap(a.findViewById(R.id.txtOpenAndroMapsStyle));
        download();
        assertTrue(new String(Files.readAllBytes(wadi("mapthemes/Elevate.xml").toPath()), StandardCharsets.UTF_8).contains("<rendertheme"));
        a.whichMap(a.findViewById(R.id.txtOpenAndroMapsStylePDF));
        download();
        assertTrue(new String(Files.readAllBytes(wadi("mapthemes/Elevate.pdf").toPath()), StandardCharsets.US_ASCII).startsWith("%PDF"));
        assertEquals("GET https://download.mapsforge.org/maps/v5/asia/taiwan.map", StandInServer.requests().get(0));
    }

    /** 亞洲 opens WorldMap; the URL it gives back is downloaded and unzipped into map. */
    @Test
    public void worldRegionThroughWorldMap() throws Exception {
        open();
        a.whichWorldRegion(a.findViewById(R.id.txtAsia));
        Intent toWorld = next(a);
        assertEquals("亞洲", toWorld.getStringExtra("AREA"));
        WorldMap w = Robolectric.buildActivity(WorldMap.class, toWorld).setup().get();
        await(() -> WorldMapTest.list(w).getAdapter().getCount() == 5);
        WorldMapTest.list(w).performItemClick(null, 1, 1); // 日本, Japan
        clickItem(0);
        shadowOf(a).receiveResult(toWorld, Activity.RESULT_OK, shadowOf(w).getResultIntent());
        assertEquals("下載來源:OpenAndroMaps\n檔案名稱:Japan.zip\n", dialogMessage());
        download();
        assertTrue(isMapFile(wadi("map/Japan.map")));
    }

    /** The user's map URL: typed in, picked from its list, downloaded; a DEM URL over plain HTTP lands in hgt. */
    @Test
    public void userDefinedUrls() throws Exception {
        String mine = "https://download.mapsforge.org/maps/v5/asia/japan.map", other = "https://download.mapsforge.org/maps/v5/asia/nepal.map";
        open();
        click(R.id.recMyDownloadMap);
        type(mine);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(mine, prefs().getString("MY_DOWNLOAD_MAP", ""));
        click(R.id.searchMyDownloadMap); // the list starts with the current URL
        WadiDBHelper db = WadiDBHelper.getInstance(app(), null, 3);
        db.CLDInsert(db.getOrNewCLHid("DOWNLOAD_MAP_URL", "群"), "", "尼泊爾", 1, 1, other, "");
        click(R.id.searchMyDownloadMap);
        assertEquals("○ 尼泊爾", ((AlertDialog) latestDialog()).getListView().getAdapter().getItem(1));
        clickItem(1);
        assertEquals(other, prefs().getString("MY_DOWNLOAD_MAP", ""));
        assertEquals(other, ((TextView) a.findViewById(R.id.valMyDownloadMap)).getText().toString());
        a.userDefineMap(a.findViewById(R.id.btnMyDownloadMap));
        download();
        assertTrue(isMapFile(wadi("map/nepal.map")));
        click(R.id.recMyDownloadDEM);
        type("http://viewfinderpanoramas.org/dem1/N24E121.zip");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        a.userDefineMap(a.findViewById(R.id.btnMyDownloadDEM));
        download();
        assertEquals(1201 * 1201 * 2, wadi("hgt/N24E121.hgt").length());
    }

    /** A link such as OpenAndroMaps' mf-v4-map:// opens the screen: fetched over https and unzipped into map. */
    @Test
    public void downloadFromALink() throws Exception {
        a = Robolectric.buildActivity(DownloadActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("mf-v4-map://ftp.gwdg.de/pub/misc/openstreetmap/openandromaps/mapsV5/asia/Taiwan.zip"))).setup().get();
        download();
        assertEquals("GET https://ftp.gwdg.de/pub/misc/openstreetmap/openandromaps/mapsV5/asia/Taiwan.zip", StandInServer.requests().get(0));
        assertTrue(isMapFile(wadi("map/Taiwan.map")));
    }

    /** The folder chosen in FileChooser (267) becomes the download folder, for this and later visits. */
    @Test
    public void changesTheDownloadFolder() throws Exception {
        File sd = new File(ROOT, "maps");
        sd.mkdirs();
        open();
        shadowOf(a).clickMenuItem(R.id.fileChooser);
        Intent chooser = next(a);
        assertEquals(267, chooser.getIntExtra("REQUEST_CODE", 0));
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("SELECT_FILE", sd.getPath()));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(sd.getPath() + "/", prefs().getString("DOWNLOAD_MAP_SAVE_PATH", ""));
        a.whichMap(a.findViewById(R.id.txtMapsforgeTaiwan));
        download();
        assertTrue(isMapFile(new File(sd, "map/taiwan.map")));
        assertEquals(sd.getPath() + "/", ((TextView) open().findViewById(R.id.valDownloadMapSavePath)).getText().toString());
    }

    /** A download folder with a Chinese name: the zip is unzipped into it. */
    @Test
    public void unzipsIntoAChineseNamedFolder() throws Exception {
        File sd = new File(ROOT, "離線地圖");
        prefs().edit().putString("DOWNLOAD_MAP_SAVE_PATH", sd.getPath() + "/").commit();
        a = Robolectric.buildActivity(DownloadActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("mf-v4-map://ftp.gwdg.de/pub/misc/openstreetmap/openandromaps/mapsV5/asia/Taiwan.zip"))).setup().get();
        download();
        assertTrue(isMapFile(new File(sd, "map/Taiwan.map")));
    }

    /** An unzip that fails (a file named map blocks the folder) says so and keeps the zip. */
    @Test
    public void failedUnzipKeepsTheZip() throws Exception {
        write(wadi("map"), "");
        a = Robolectric.buildActivity(DownloadActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("mf-v4-map://ftp.gwdg.de/pub/misc/openstreetmap/openandromaps/mapsV5/asia/Taiwan.zip"))).setup().get();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> dialogMessage().contains("FileNotFoundException")); // 解壓縮失敗!!, not 下載完成
        assertTrue(wadi("Taiwan.zip").exists());
    }

    /** The map screen's offer (IS_AUTO_DOWNLOAD): Mapsforge downloads Taiwan and makes it the map. */
    @Test
    public void autoDownloadOffer() throws Exception {
        open("IS_AUTO_DOWNLOAD", true);
        clickButton(DialogInterface.BUTTON_NEGATIVE); // Mapsforge
        download();
        await(() -> prefs().contains("MAP_PATH"));
        assertEquals(wadi("map/taiwan.map").getPath(), prefs().getString("MAP_PATH", ""));
    }

    /** The site links go to a browser; without one the screen says so. */
    @Test
    public void opensTheExternalSites() {
        open();
        click(R.id.recKeepon);
        assertEquals("找不到可開啟的應用程式", ShadowToast.getTextOfLatestToast());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.addActivityIfNotPresent(browser);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("https");
        f.addDataScheme("http");
        pm.addIntentFilterForActivity(browser, f);
        click(R.id.recKeepon);
        assertEquals("https://www.keepon.com.tw/forum-1-1.html", next(a).getDataString());
        click(R.id.webViewfinderpanoramas);
        assertEquals("http://www.viewfinderpanoramas.org/Coverage%20map%20viewfinderpanoramas_org3.htm", next(a).getDataString());
    }

    @Test
    public void expandsAndCollapsesTheSections() {
        open();
        assertEquals(View.VISIBLE, a.findViewById(R.id.subWorldMap).getVisibility());
        shadowOf(a).clickMenuItem(R.id.expand);
        assertEquals(View.GONE, a.findViewById(R.id.subWorldMap).getVisibility());
        assertEquals(View.GONE, prefs().getInt("DOWNLOAD_EXPAND_MODE", 0));
        a.menuClicked(a.findViewById(R.id.titleWorldMap));
        assertEquals(View.VISIBLE, a.findViewById(R.id.subWorldMap).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.subRudyMap).getVisibility());
    }

    /** A file the mirror does not have (404): 下載失敗!! with the reason, and nothing saved. */
    @Test
    public void missingFileFails() throws Exception {
        prefs().edit().putString("MY_DOWNLOAD_MAP", "https://download.mapsforge.org/maps/v5/asia/taiwan.mbtiles").commit();
        open();
        a.userDefineMap(a.findViewById(R.id.btnMyDownloadMap));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> dialogMessage().equals("網路連線失敗\n連線網址不存在!"));
        assertFalse(wadi("map/taiwan.mbtiles").exists());
    }

    /**
     * 取消下載 on the progress dialog stops the download and deletes the part. The target is a pipe the
     * test reads only after the tap, so the download is still running when it is cancelled.
     */
    @Test
    public void cancelStopsTheDownloadAndDeletesThePart() throws Exception {
        File part = wadi("hgt/N23E120.hgt");
        assertEquals(0, new ProcessBuilder("mkfifo", part.getPath()).start().waitFor());
        prefs().edit().putString("MY_DOWNLOAD_DEM", "http://viewfinderpanoramas.org/dem3/N23E120.hgt").commit();
        try (RandomAccessFile pipe = new RandomAccessFile(part, "rw")) {
            open();
            a.userDefineMap(a.findViewById(R.id.btnMyDownloadDEM));
            clickButton(DialogInterface.BUTTON_POSITIVE);
            await(() -> latestDialog() instanceof ProgressDialog);
            clickButton(DialogInterface.BUTTON_NEGATIVE); // 取消下載
            pipe.read(new byte[1 << 16]);
            await(() -> !part.exists());
        }
        idle();
        assertTrue(latestDialog() instanceof ProgressDialog);
        assertFalse(latestDialog().isShowing());
    }
}
