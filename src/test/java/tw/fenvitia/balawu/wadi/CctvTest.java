/*
 * Exercises the CCTV camera screen under Robolectric against a database seeded with three cameras
 * before each test: two of type 高速公路 and one of 台北市. Each test opens Cctv at a fixed position,
 * then drives the list, the search view, the menus and the dialogs. It then checks the CCTV table,
 * the adapter count, the preferences, the clipboard or the intents the screen starts. Imports are
 * tested two ways: through the menu with a file chooser result, and by calling WadiTool's CSV and
 * JSON importers directly. The download tests trigger the service with runServices and wait for
 * the row count or the dialog message.
 */
package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import tw.fenvitia.balawu.TestKit;
import tw.fenvitia.balawu.stubs.StandInServer;

/** Cctv: the camera list, its actions, CSV in and out, the bundled lists and the traffic sources. */
public class CctvTest extends TestKit {
    /**
     * Set only by open(), and read by list(), longClick and the tests, so every helper that
     * touches the screen must run after open().
     */
    Cctv cctv;

    @Before
    public void cameras() {
        // The three rows below fix the counts that the tests assert: 3 in all, 2 of 高速公路, 1 of
        // 台北市. CCTVinsert takes ID, name, URL, latitude, longitude, type, remark, road and link,
        // in that order.
        WadiDBHelper db = WadiDBHelper.getInstance(app(), null, 3);
        db.CCTVinsert("N1-1", "五股交流道", "https://tisvcloud.freeway.gov.tw/cctv/N1-1", 25.0833, 121.4500, "高速公路", "南下", "國道1號", "L1");
        // A YouTube watch URL, so that opening this camera targets the YouTube package instead of
        // WebViewer.
        db.CCTVinsert("N3-9", "木柵隧道", "https://www.youtube.com/watch?v=n3", 24.9900, 121.5800, "高速公路", "北上", "國道3號", "L9");
        // Remark, road and link are empty here, so only the freeway rows exercise those fields in
        // the details and the export.
        db.CCTVinsert("TPE-1", "TPE路口1", "https://cctv.bote.gov.taipei/cctv/TPE-1", 25.0400, 121.5600, "台北市", "", "", "");
    }

    Cctv open() {
        // LAT and LON give the caller's position, from which the details dialog measures distance.
        // For the first camera at (25.0833, 121.4500), that is about 3.9 km north and 6.8 km west,
        // so roughly 7.8 km.
        return cctv = start(Cctv.class, "LAT", 25.0478, "LON", 121.5170);
    }

    ListAdapter list() {
        return ((ListView) cctv.findViewById(R.id.lvCCTV)).getAdapter();
    }

    void longClick(int position) {
        ListView lv = cctv.findViewById(R.id.lvCCTV);
        // Calls the long-click listener directly with a null view and id 0, so the position alone
        // picks the camera.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, position, 0);
    }

    static long count(String type) {
        // A parameterised count of rows of one TYPE, read straight from the database and not from
        // the list.
        return queryLong("SELECT COUNT(*) FROM CCTV WHERE TYPE=?", type);
    }

    @Test
    public void browsesSearchesAndFiltersByType() {
        open();
        assertEquals(3, list().getCount());
        ((SearchView) cctv.findViewById(R.id.svCCTV)).setQuery("交流道", false);
        // Of the three names, only the first camera's contains 交流道.
        assertEquals(1, list().getCount());
        ((SearchView) cctv.findViewById(R.id.svCCTV)).setQuery("", false);
        shadowOf(cctv).clickMenuItem(R.id.setFilter);
        // Picks the type by its label, not by a fixed index, so the order of the dialog items does
        // not matter here.
        clickItem(dialogItems().indexOf("高速公路"));
        assertEquals(2, list().getCount());
        // The chosen filter is both saved under CCTV_FILTER and shown in txtFilterCCTV.
        assertEquals("高速公路", prefs().getString("CCTV_FILTER", ""));
        assertEquals("高速公路", ((TextView) cctv.findViewById(R.id.txtFilterCCTV)).getText().toString());
    }

    @Test
    public void countsTheCamerasByType() {
        open();
        shadowOf(cctv).clickMenuItem(R.id.showDBstatic);
        // Each type is listed as "name (count )" with that spacing; 台北市 comes before 高速公路 in the
        // order asserted.
        assertEquals(List.of("台北市 (1 )", "高速公路 (2 )"), dialogItems());
    }

    /** The details name the road and the remark apart, and the distance from the caller's position. */
    @Test
    public void detailsShowRoadRemarkAndDistance() {
        open();
        ListView lv = cctv.findViewById(R.id.lvCCTV);
        lv.performItemClick(null, 0, 0);
        String detail = ((TextView) latestDialog().findViewById(R.id.txtDetail)).getText().toString();
        // Position 0 is N1-1, so the block must read ID, road 國道1號, type 高速公路 and remark 南下 on
        // separate labelled lines, in that order.
        assertTrue(detail, detail.contains("ID:N1-1\n路名: 國道1號\n類別: 高速公路\n備註: 南下\n"));
        assertTrue(detail, detail.contains("直線距離: 7.")); // 7.x km from Taipei Main Station
    }

    @Test
    public void cameraActionsOpenCopyAndCallTheTools() {
        open();
        // Each action starts from a fresh long-click dialog on the chosen row, and the action is
        // picked by its index in that dialog.
        longClick(0);
        clickItem(2);
        Intent web = next(cctv);
        assertEquals(WebViewer.class.getName(), web.getComponent().getClassName());
        assertEquals("https://tisvcloud.freeway.gov.tw/cctv/N1-1", web.getStringExtra("URI"));
        // Row 1 holds the YouTube URL, so the same open action yields an intent for the YouTube
        // package instead.
        longClick(1);
        clickItem(2);
        assertEquals("com.google.android.youtube", next(cctv).getPackage());
        longClick(0);
        // Index 3 puts the camera URL on the clipboard as the first item of the primary clip.
        clickItem(3);
        ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://tisvcloud.freeway.gov.tw/cctv/N1-1", clip.getPrimaryClip().getItemAt(0).getText().toString());
        longClick(0);
        clickItem(4);
        // Index 4 starts OpenWeather with the camera's own latitude, not the caller's LAT.
        Intent weather = next(cctv);
        assertEquals(OpenWeather.class.getName(), weather.getComponent().getClassName());
        assertEquals(25.0833, weather.getDoubleExtra("LAT", 0), 1e-9);
        longClick(0);
        clickItem(5);
        // Index 5 sends the camera's longitude (121.45); only the extra is checked here.
        assertEquals(121.45, next(cctv).getDoubleExtra("LON", 0), 1e-9);
        longClick(0);
        clickItem(6);
        Intent poster = next(cctv);
        // Index 6 passes the camera's name and its remark (南下).
        assertEquals("五股交流道", poster.getStringExtra("POSTER_NAME"));
        assertEquals("南下", poster.getStringExtra("POSTER_REMARK"));
    }

    /** Menu 匯入CSV: the file chosen (282) in the export layout (｜) or with commas; a row off the map is left out. */
    @Test
    public void importsACsvFile() throws Exception {
        // The first row is the nine-field ｜ layout, with remark 霧 and link LK9. The second is a
        // seven-field comma row. The third has latitude -1 and must be skipped, so only two E政府
        // rows arrive.
        File csv = write(wadi("cams.csv"), "EG9｜陽明山｜25.155000｜121.547000｜https://x.tw/cctv/EG9｜陽金公路｜E政府｜霧｜LK9\n"
                + "EG8,竹子湖,25.1622,121.5367,https://x.tw/cctv/EG8,陽金公路,E政府\n"
                + "EG7,海上,-1,121.5,https://x.tw/cctv/EG7,無,E政府\n");
        open();
        shadowOf(cctv).clickMenuItem(R.id.importCSV);
        Intent chooser = next(cctv);
        // The menu opens a chooser filtered to *.csv, and the chosen path comes back under
        // SELECT_FILE.
        assertEquals("*.csv", chooser.getStringExtra("FILE_FILTER"));
        shadowOf(cctv).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("SELECT_FILE", csv.getPath()));
        assertEquals(2, count("E政府"));
        assertEquals("霧", queryString("SELECT REMARK FROM CCTV WHERE ID=?", "EG9"));
        assertEquals("LK9", queryString("SELECT LINKID FROM CCTV WHERE ID=?", "EG9"));
        // 3 seeded plus 2 imported gives 5 rows, so the list reloads after the import.
        assertEquals(5, list().getCount());
    }

    @Test
    public void exportsTheListAsCsv() throws Exception {
        open();
        shadowOf(cctv).clickMenuItem(R.id.exportCSV);
        // The middle of the export file name is not fixed, so the file is found by its prefix and
        // suffix.
        File[] out = new File(ROOT, "wadi").listFiles((d, n) -> n.startsWith("wadi-cctv-") && n.endsWith(".csv"));
        assertEquals(1, out.length);
        List<String> lines = Files.readAllLines(out[0].toPath());
        // One line per camera, with no header line.
        assertEquals(3, lines.size());
        // Exported field order differs from CCTVinsert: ID, name, latitude and longitude with six
        // decimals, URL, road, type, remark, link.
        assertEquals("N1-1｜五股交流道｜25.083300｜121.450000｜https://tisvcloud.freeway.gov.tw/cctv/N1-1｜國道1號｜高速公路｜南下｜L1",
                lines.get(0));
    }

    /** E政府 and 嘉義市基隆市 come from the bundled lists; a second load asks first, and 確定 replaces the rows. */
    @Test
    public void loadsTheBundledLists() {
        open();
        shadowOf(cctv).clickMenuItem(R.id.downloadBasic);
        // Item 0 of the source dialog loads the bundled E政府 list of 7 cameras.
        clickItem(0);
        assertEquals("共計匯入7筆CCTV", dialogMessage());
        assertEquals(7, count("E政府"));
        shadowOf(cctv).clickMenuItem(R.id.downloadBasic);
        clickItem(0);
        assertTrue(dialogMessage().startsWith("[E政府]已存有7筆資料"));
        // With 7 E政府 rows already stored, the load asks first; the positive button replaces them,
        // so the count stays 7 instead of 14.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(7, count("E政府"));
        shadowOf(cctv).clickMenuItem(R.id.downloadBasic);
        // Item 5 loads the bundled list that holds 2 基隆市 and 2 嘉義市 cameras.
        clickItem(5);
        assertEquals(2, count("基隆市"));
        assertEquals(2, count("嘉義市"));
    }

    /** 高速公路, 公路總局, 縣市 and 嘉義縣 download through DownloadService from the traffic sources, then import. */
    @Test
    public void downloadsFromTheTrafficSources() throws Exception {
        // Must run before the downloads are triggered.
        StandInServer.start();
        open();
        // Rows each of dialog items 1 to 4 should add, in order.
        long[] added = {12, 12, 12, 6};
        for (int source = 1; source <= 4; source++) {
            // The target is the current total plus this source's share, so each pass checks only
            // what it added.
            long want = queryLong("SELECT COUNT(*) FROM CCTV") + added[source - 1];
            shadowOf(cctv).clickMenuItem(R.id.downloadBasic);
            clickItem(source);
            // The two seeded 高速公路 rows make source 1 ask first; the neutral button keeps them, so
            // 2 + 12 = 14 freeway rows at the end.
            if (source == 1) clickButton(DialogInterface.BUTTON_NEUTRAL); // 新增: keep the two freeway cameras
            // Runs the download service that the pick queued; await then waits until the table
            // reaches the target total.
            runServices();
            await(() -> queryLong("SELECT COUNT(*) FROM CCTV") == want);
            assertEquals("共計匯入" + added[source - 1] + "筆CCTV", dialogMessage());
        }
        assertEquals(14, count("高速公路"));
        assertEquals(12, count("公路總局"));
        // The 縣市 rows are typed by city, so only 3 of its 12 rows count as 台中市.
        assertEquals(3, count("台中市"));
        assertEquals(6, count("嘉義縣"));
        assertEquals("嘉義縣", queryString("SELECT TYPE FROM CCTV WHERE ID=?", "CYQ-1"));
        // The temp folder under the files dir must be empty once all four imports finish.
        assertEquals(0, new File(app().getFilesDir(), "temp").list().length); // the downloads are deleted after import
    }

    /** 嘉義縣 CSV: a camera whose longitude is -999 (none given) is left out. */
    @Test
    public void csvCameraWithoutLongitudeIsLeftOut() throws Exception {
        File csv = new File(app().getFilesDir(), "cyq.csv");
        // Written in Big5 with a header line; the second camera's longitude is -999.
        Files.write(csv.toPath(), ("序號,縣市,鄉鎮市,設備編號,路段編號,影像網址,方向,經度,緯度,狀態,路名\n"
                + "1,嘉義縣,太保市,CYQ-A,L1,https://x/cctv/a,N,120.33,23.46,1,甲路\n"
                + "2,嘉義縣,太保市,CYQ-B,L2,https://x/cctv/b,N,-999,23.47,1,乙路\n").getBytes("Big5"));
        // The second argument names the source, and the importer is called directly here, without
        // the screen.
        new tw.fenvitia.balawu.toolbox.WadiTool(app()).importCCTVfromCSVFile(csv.getPath(),
                "tw.fenvitia.balawu.download.getCCTV.country.chiayihsien");
        // Only CYQ-A is kept, because CYQ-B has longitude -999.
        assertEquals(1, count("嘉義縣"));
    }

    /** 縣市 JSON: a camera from an unlisted source goes under 縣市, not the city of the camera before it. */
    @Test
    public void jsonCameraFromAnUnlistedSourceKeepsTheFileArea() throws Exception {
        File json = new File(app().getFilesDir(), "country.json");
        // TXG-1 comes from a Taichung host that the importer recognises; X-1 comes from a host the
        // importer does not list.
        Files.write(json.toPath(), ("[{\"id\":\"TXG-1\",\"stakenumber\":\"t\",\"html\":\"http://e-traffic.taichung.gov.tw/1\","
                + "\"gisx\":120.67,\"gisy\":24.15},{\"id\":\"X-1\",\"stakenumber\":\"x\",\"html\":\"https://cam.example/x\","
                + "\"gisx\":121.5,\"gisy\":25.0}]").getBytes("UTF-8"));
        new tw.fenvitia.balawu.toolbox.WadiTool(app()).importCCTVfromJSONFile(json.getPath(),
                "tw.fenvitia.balawu.download.getCCTV.country");
        // X-1 must fall back to the file's area type and not inherit the type set for TXG-1.
        assertEquals("縣市", queryString("SELECT TYPE FROM CCTV WHERE ID=?", "X-1"));
    }

    @Test
    public void deletesOneType() {
        open();
        shadowOf(cctv).clickMenuItem(R.id.deleteDBrecord);
        // Picking the type deletes it without a further confirm click, since none is clicked here.
        clickItem(dialogItems().indexOf("高速公路"));
        assertEquals(0, count("高速公路"));
        assertEquals(1, count("台北市"));
        // The list reloads to the single 台北市 camera left.
        assertEquals(1, list().getCount());
    }

    /** The list redrawing under the confirm dialog does not change which camera goes. */
    @Test
    public void deletesTheChosenCameraAfterARedraw() {
        open();
        longClick(0);
        // Index 0 of the long-click dialog is delete, which opens a confirm dialog.
        clickItem(0);
        ListView lv = cctv.findViewById(R.id.lvCCTV);
        // Drawing row 1 while the confirm dialog is open is the redraw; the delete must still
        // remove N1-1, the row that was long-pressed.
        lv.getAdapter().getView(1, null, lv);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, queryLong("SELECT COUNT(*) FROM CCTV WHERE ID='N1-1'"));
        assertEquals(2, list().getCount());
    }

    /** A download that fails (here: no network) says so, as DownloadService reports it. */
    @Test
    public void failedDownloadSaysSo() throws Exception {
        // With no active network, the download is expected to fail.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open();
        shadowOf(cctv).clickMenuItem(R.id.downloadBasic);
        // Item 2 is one of the downloading sources, so the request reaches the download service.
        clickItem(2);
        runServices();
        // Waits for the service's no-connection message to appear in the dialog.
        await(() -> dialogMessage().equals("無可用的網路連線"));
    }
}
