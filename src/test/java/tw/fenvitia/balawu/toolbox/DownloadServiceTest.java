/*
 * Tests DownloadService by starting jobs with startService, using the extras Cctv uses.
 * runServices then hands the jobs to one running service, and the test collects the broadcasts the
 * service sends on DOWNLOAD_FILTER. StandInServer answers the requests; it is started and its
 * request log cleared before each test, so the log shows which URLs each test fetched. A broadcast
 * is kept only when RESULT_CODE is -1 (done) or 0 (failed). That way results gathers the finished
 * jobs in the order their broadcasts arrive.
 */
package tw.fenvitia.balawu.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import tw.fenvitia.balawu.TestKit;
import tw.fenvitia.balawu.stubs.StandInServer;
import tw.fenvitia.balawu.wadi.JpegLayer;

/** DownloadService: file and text jobs, the queue, errors; JpegLayer's picture download through it. */
public class DownloadServiceTest extends TestKit {
    static final String HIGHWAY = "tw.fenvitia.balawu.download.getCCTV.highway", COUNTY = "tw.fenvitia.balawu.download.getCCTV.country",
            FREEWAY_XML = "https://tisvcloud.freeway.gov.tw/history/motc20/CCTV.xml";
    /**
     * Filled on the main looper by the receiver registered in listen, and read by result(n) after
     * idling.
     */
    final List<Intent> results = new ArrayList<>();

    @Before
    public void listen() throws Exception {
        // The log is cleared after start, so it holds only this test's requests, which
        // anErrorClearsTheQueue relies on.
        StandInServer.start();
        StandInServer.requests().clear();
        ContextCompat.registerReceiver(app(), new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                // With a default of 1, a broadcast without RESULT_CODE is ignored.
                int code = i.getIntExtra("RESULT_CODE", 1);
                if (code == -1 || code == 0) results.add(i); // done or failed
            }
        }, new IntentFilter(DownloadService.DOWNLOAD_FILTER), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /** A job as Cctv.startDownloadService starts it. */
    void job(String action, String uri, String type, String file) {
        // DOWNLOAD_SAVE_FILE is a bare name for text and file jobs, which are saved under
        // filesDir/temp, but a full path for picture jobs.
        app().startService(new Intent(app(), DownloadService.class).putExtra("DOWNLOAD_ACTION", action).putExtra("DOWNLOAD_URI", uri)
                .putExtra("DOWNLOAD_TYPE", type).putExtra("DOWNLOAD_SAVE_FILE", file).putExtra("DOWNLOAD_REMARK", ""));
    }

    Intent result(int n) throws InterruptedException {
        // Jobs run only when handed over here. await then idles the main looper until result n
        // (counting from zero) has arrived, or fails after 10 s.
        runServices();
        await(() -> results.size() > n);
        return results.get(n);
    }

    @Test
    public void fileJobSavesTheFileAndSaysWhere() throws Exception {
        job(HIGHWAY, FREEWAY_XML, "FILE", "CCTV.xml");
        Intent done = result(0);
        // -1 means success; RESULT_ID echoes the save-file name and RESULT_FILE gives the full
        // path under filesDir/temp.
        assertEquals(-1, done.getIntExtra("RESULT_CODE", 0));
        assertEquals("CCTV.xml", done.getStringExtra("RESULT_ID"));
        File f = new File(done.getStringExtra("RESULT_FILE"));
        assertEquals(new File(app().getFilesDir(), "temp/CCTV.xml"), f);
        // Parsing the file shows a whole XML document was saved; the served file holds 12 CCTV
        // elements.
        assertEquals(12, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getElementsByTagName("CCTV").getLength());
    }

    @Test
    public void textJobPassesTheTextOn() throws Exception {
        job(COUNTY, "https://thbapp.thb.gov.tw/services/cctv/county", "STRING", "county.json");
        // A STRING job passes the body on in RESULT_TEXT instead of saving a file.
        JSONArray cams = new JSONArray(result(0).getStringExtra("RESULT_TEXT"));
        assertEquals(12, cams.length());
        assertEquals("https://cctv.bote.gov.taipei/cctv/TPE-1", cams.getJSONObject(0).getString("html"));
    }

    @Test
    public void queuedJobsRunOneAfterAnother() throws Exception {
        // Both jobs are started before runServices, so they queue in one service, and their
        // results arrive in start order.
        job(HIGHWAY, FREEWAY_XML, "FILE", "CCTV.xml");
        job("tw.fenvitia.balawu.download.getCCTV.publicway", "https://thbapp.thb.gov.tw/opendata/cctv/info/cctvs.xml", "FILE", "cctvs.xml");
        assertEquals("CCTV.xml", result(0).getStringExtra("RESULT_ID"));
        assertEquals("cctvs.xml", result(1).getStringExtra("RESULT_ID"));
        assertTrue(new File(app().getFilesDir(), "temp/cctvs.xml").length() > 0);
    }

    /** A 404 is reported (code 0 and the reason) and drops the jobs waiting behind it; the next job runs. */
    @Test
    public void anErrorClearsTheQueue() throws Exception {
        // The .txt URL answers 404, and the good job waits in the queue behind it.
        job(HIGHWAY, "https://tisvcloud.freeway.gov.tw/history/motc20/CCTV.txt", "FILE", "CCTV.txt");
        job(HIGHWAY, FREEWAY_XML, "FILE", "CCTV.xml");
        Intent failed = result(0);
        assertEquals(0, failed.getIntExtra("RESULT_CODE", -1));
        // The failure has code 0 and a reason text that includes the HTTP status.
        assertEquals("網路下載失敗(404)\n連線網址不存在!", failed.getStringExtra("RESULT_TEXT"));
        // The sleep and idle give the second job time to run had it stayed queued; one result and
        // no request for the XML show it was dropped.
        Thread.sleep(500);
        idle();
        assertEquals(1, results.size());
        assertFalse(StandInServer.requests().contains("GET " + FREEWAY_XML));
        // A job started after the failure runs normally, so the error empties the queue without
        // stopping the service.
        job(HIGHWAY, FREEWAY_XML, "FILE", "CCTV.xml");
        assertEquals(-1, result(1).getIntExtra("RESULT_CODE", 0));
    }

    /** A picture job saves to its own full path; the folder of the jobs after it stays. */
    @Test
    public void pictureJobLeavesTheFolderOfTheNextJob() throws Exception {
        // A picture job is given a full path under ROOT/wadi, unlike the bare names of the other
        // jobs.
        job(DownloadService.ACTION_GET_BITMAP_FILE, "https://tile.openstreetmap.org/10/856/438.png", "FILE", wadi("jpegLayer/pic/t.png").getPath());
        result(0);
        job(HIGHWAY, FREEWAY_XML, "FILE", "CCTV.xml");
        // The FILE job that follows still saves under filesDir/temp, so the picture's path did not
        // replace the service's folder.
        assertEquals(new File(app().getFilesDir(), "temp/CCTV.xml").getPath(), result(1).getStringExtra("RESULT_FILE"));
    }

    /** JpegLayer's "重新 下載檔案": the picture at the layer file's URL goes to its PATH. */
    @Test
    public void jpegLayerDownloadsTheLayerPicture() throws Exception {
        File pic = wadi("jpegLayer/pic/taipei.png");
        write(wadi("jpegLayer/taipei.layer"), "LAT=24.5-25.0\nLON=121.0-121.5\nALPHA=127\nPATH=" + pic.getPath()
                + "\nURL=https://tile.openstreetmap.org/10/856/438.png\n");
        JpegLayer layers = start(JpegLayer.class);
        ListView lv = layers.findViewById(tw.fenvitia.balawu.wadi.R.id.lv);
        // Long-pressing the first layer row opens its item list, and item 5 of that list starts
        // the download.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        clickItem(5);
        // The layer's download goes through the same service and broadcast, so result(0) waits for
        // it.
        assertEquals(-1, result(0).getIntExtra("RESULT_CODE", 0));
        // The extra idle lets JpegLayer handle the broadcast and show its toast naming the layer
        // file.
        idle();
        assertEquals("下載成功!!taipei.layer", ShadowToast.getTextOfLatestToast());
        // 256 px is the width of the served tile, so the bytes written to PATH form a readable
        // image.
        assertEquals(256, ImageIO.read(pic).getWidth());
    }
}
