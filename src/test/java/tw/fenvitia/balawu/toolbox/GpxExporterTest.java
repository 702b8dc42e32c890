/*
 * Seeds one recorded track in the database, runs GpxExporter on it and parses the exported file.
 * It then checks the GPX and KML structures, the coordinates, the times and the CSV remark
 * handling. The exporter works on its own thread, so each export waits on a latch that the
 * completion listener releases before the file is read. Expected values come from the fixed grid
 * of points built in recordTrack.
 */
package tw.fenvitia.balawu.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tw.fenvitia.balawu.TestKit;
import tw.fenvitia.balawu.wadi.GPXdbActivity;
import tw.fenvitia.balawu.wadi.WadiDBHelper;

/** MyConstant's GPX and KML templates, written by GpxExporter as GPXdbActivity runs it. */
public class GpxExporterTest extends TestKit {
    private static final String GPX = "http://www.topografix.com/GPX/1/1";
    private static final String KML = "http://www.opengis.net/kml/2.2";
    private static final String GX = "http://www.google.com/kml/ext/2.2";
    /**
     * Time of the first track point; every point and waypoint time is a whole or half number of
     * minutes after it.
     */
    private static final long T0 = 1714525200000L; // 2024-05-01T01:00:00Z

    private GPXdbActivity host;
    private int gpxId;

    /** A recorded track: two segments of two points a minute apart, and two waypoints. */
    @Before
    public void recordTrack() {
        host = start(GPXdbActivity.class);
        WadiDBHelper db = WadiDBHelper.getInstance(host, null, 3);
        // The new record's id ties every insert below, and the exporter, to this one track.
        gpxId = db.newGPXRecord("北插天山");
        for (int trk = 1; trk <= 2; trk++) {
            db.TRKinsert(gpxId, trk, trk == 1 ? "去程" : "回程");
            for (int p = 0; p < 2; p++) {
                // n runs from 0 to 3 across both tracks. Point n sits at 24.7 + n*0.001, 121.4 +
                // n*0.001, altitude 1000 + 10n, n minutes after T0. The return track's second
                // point is n = 3: 24.703, 121.403, 1030.
                int n = (trk - 1) * 2 + p;
                db.TRKPTinsert(gpxId, trk, trk, 24.7 + n * 0.001, 121.4 + n * 0.001, 1000 + n * 10,
                        new Date(T0 + n * 60000L));
            }
        }
        // The waypoint times carry no zone suffix; the GPX output is expected to add Z, and the
        // KML output to keep them as given.
        db.WPTinsert(gpxId, 24.7015, 121.4015, 1015, "2024-05-01T01:01:30", "山頂", "好景", "PEAK");
        db.WPTinsert(gpxId, 24.7025, 121.4025, 1025, "2024-05-01T01:02:30", "水源", "", "WATER");
    }

    /** As GPXdbActivity's share path: a listener tells the end of the export thread. */
    private Document export(String type) throws Exception {
        File f = exported(type);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getElementsByTagNameNS below; without it elements get
        // no namespace URI and every lookup would come back empty.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(f);
    }

    private File exported(String type) throws Exception {
        GpxExporter exporter = new GpxExporter(host, gpxId);
        CountDownLatch done = new CountDownLatch(1);
        // The listener counts the latch down when the export thread finishes.
        exporter.setmListener(done::countDown);
        exporter.export(type, "北插天山", false);
        // Bounded wait: an export that hangs fails the test after 20 seconds instead of blocking
        // it.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        idle();
        File f = new File(exporter.exportFileName);
        // The file lands under ROOT in wadi/<type>/, named after the track, with the type as its
        // extension.
        assertEquals(new File(ROOT, "wadi/" + type + "/北插天山." + type), f);
        return f;
    }

    private static NodeList all(Element e, String ns, String tag) {
        return e.getElementsByTagNameNS(ns, tag);
    }

    private static String text(Element e, String ns, String tag, int i) {
        // Throws NullPointerException when fewer than i+1 matching elements exist.
        return all(e, ns, tag).item(i).getTextContent();
    }

    @Test
    public void gpxHasMetadataWaypointsAndTwoSegments() throws Exception {
        Element gpx = export("gpx").getDocumentElement();
        assertEquals(GPX, gpx.getNamespaceURI());
        assertEquals("1.1", gpx.getAttribute("version"));
        assertTrue(gpx.getAttribute("creator").length() > 0);
        Element meta = (Element) all(gpx, GPX, "metadata").item(0);
        assertEquals("北插天山", text(meta, GPX, "name", 0));

        NodeList wpt = all(gpx, GPX, "wpt");
        // Both waypoints are expected in insert order.
        assertEquals(2, wpt.getLength());
        Element top = (Element) wpt.item(0);
        assertEquals(24.7015, Double.parseDouble(top.getAttribute("lat")), 1e-9);
        assertEquals(121.4015, Double.parseDouble(top.getAttribute("lon")), 1e-9);
        assertEquals(1015, Double.parseDouble(text(top, GPX, "ele", 0)), 1e-9);
        assertEquals("2024-05-01T01:01:30Z", text(top, GPX, "time", 0));
        assertEquals("山頂", text(top, GPX, "name", 0));
        assertTrue(text(top, GPX, "desc", 0).endsWith("好景"));
        // The PEAK symbol is expected to be written as the GPX sym Summit.
        assertEquals("Summit", text(top, GPX, "sym", 0));

        NodeList trk = all(gpx, GPX, "trk");
        assertEquals(2, trk.getLength());
        Element back = (Element) trk.item(1);
        assertEquals("回程", text(back, GPX, "name", 0));
        // Each track record is exported as its own trk holding one segment.
        assertEquals(1, all(back, GPX, "trkseg").getLength());
        Element pt = (Element) all(back, GPX, "trkpt").item(1);
        assertEquals(24.703, Double.parseDouble(pt.getAttribute("lat")), 1e-9);
        assertEquals(1030, Double.parseDouble(text(pt, GPX, "ele", 0)), 1e-9);
        assertEquals("2024-05-01T01:03:00Z", text(pt, GPX, "time", 0));
    }

    @Test
    public void kmlHasPlacemarksAndColouredTracks() throws Exception {
        Element kml = export("kml").getDocumentElement();
        assertEquals(KML, kml.getNamespaceURI());
        Element doc = (Element) all(kml, KML, "Document").item(0);
        assertEquals("北插天山", text(doc, KML, "name", 0));

        NodeList marks = all(doc, KML, "Placemark");
        // Four placemarks: the two waypoints first, then one for each track.
        assertEquals(4, marks.getLength());
        Element top = (Element) marks.item(0);
        assertEquals("山頂", text(top, KML, "name", 0));
        // Coordinates are lon,lat,alt, with six decimals for the angles.
        assertEquals("121.401500,24.701500,1015.0", text(top, KML, "coordinates", 0).trim());
        assertTrue(text(top, KML, "description", 0).contains("好景"));
        assertEquals("2024-05-01T01:01:30", text(top, KML, "when", 0));

        Element back = (Element) marks.item(3);
        assertEquals("回程", text(back, KML, "name", 0));
        // KML colours are aabbggrr, so the return track's ffff0000 has blue at full strength, and
        // the outbound track's ff0000ff has red at full strength.
        assertEquals("ffff0000", text(back, KML, "color", 0));
        assertEquals("ff0000ff", text((Element) marks.item(2), KML, "color", 0));
        Element track = (Element) all(back, GX, "Track").item(0);
        assertEquals(2, all(track, KML, "when").getLength());
        // The return track's times come from points n = 2 and 3; the first is two minutes after
        // T0.
        assertEquals("2024-05-01T01:02:00", text(track, KML, "when", 0));
        // gx:coord is space separated, lon lat alt; index 1 is point n = 3.
        assertEquals("121.403000 24.703000 1030.0", text(track, GX, "coord", 1));
    }

    /** A remark ending in a line break loses only the break in the CSV. */
    @Test
    public void csvRemarkKeepsItsLastCharacter() throws Exception {
        // A third waypoint, with a trailing newline in its remark, is added before the CSV export.
        WadiDBHelper.getInstance(host, null, 3).WPTinsert(gpxId, 24.703, 121.403, 1030,
                "2024-05-01T01:03:30", "營地", "可紮營\n", "CAMP");
        // The CSV file is Big5 encoded.
        String csv = new String(java.nio.file.Files.readAllBytes(exported("csv").toPath()), "Big5");
        // The remark text must be followed directly by the comma of the next field.
        assertTrue(csv, csv.contains(",可紮營,"));
    }
}
