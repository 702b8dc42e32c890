/*
 * Imports small KML documents through GpxFile and checks the tracks, markers, line colours and
 * bounds it builds from them. Each test writes a file into the wadi layer folder, calls
 * importFromFile, and then reads lstTrack, lstMarker and the max-bound fields directly.
 */
package tw.fenvitia.balawu.toolbox;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;

import tw.fenvitia.balawu.TestKit;

public class GpxFileTest extends TestKit {
    /** KML colours are aabbggrr: ff0000ff is red, whether inline or through a shared style. */
    @Test
    public void kmlLineColoursAreReadAsAabbggrr() throws Exception {
        // Three points along one meridian, reused by both placemarks.
        String line = "<LineString><coordinates>121.0,24.0 121.0,24.01 121.0,24.02</coordinates></LineString>";
        GpxFile g = new GpxFile(app());
        g.importFromFile(write(wadi("layer/c.kml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n"
                + "<Style id=\"blue\"><LineStyle><color>ffff0000</color></LineStyle></Style>\n"
                + "<StyleMap id=\"blueMap\"><Pair><key>normal</key><styleUrl>#blue</styleUrl></Pair></StyleMap>\n"
                + "<Placemark><name>inline</name><Style><LineStyle><color>ff0000ff</color></LineStyle></Style>"
                + line + "</Placemark>\n"
                + "<Placemark><name>shared</name><styleUrl>#blueMap</styleUrl>" + line + "</Placemark>\n"
                + "</Document></kml>\n"));
        assertEquals(2, g.lstTrack.size());
        // Inline ff0000ff reads as alpha ff, blue 00, green 00, red ff, hence red.
        assertEquals(Color.RED, g.lstTrack.get(0).color);
        // The shared placemark reaches its colour in two hops: the StyleMap's normal pair points
        // at #blue, whose ffff0000 has its blue byte at ff.
        assertEquals(Color.BLUE, g.lstTrack.get(1).color);
    }

    /** An indented Point is a marker at its place, a styleUrl may name a Style directly, and the
     *  bounds cover the markers as well as the tracks. */
    @Test
    public void kmlIndentedPointDirectStyleAndBounds() throws Exception {
        GpxFile g = new GpxFile(app());
        g.importFromFile(write(wadi("layer/p.kml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n"
                + "<Style id=\"blue\"><LineStyle><color>ffff0000</color></LineStyle></Style>\n"
                + "<Placemark><name>peak</name><Point><coordinates>\n    121.5,24.5,1000\n  </coordinates></Point></Placemark>\n"
                + "<Placemark><name>line</name><styleUrl>#blue</styleUrl><LineString><coordinates>"
                + "121.0,24.0 121.0,24.01</coordinates></LineString></Placemark>\n"
                + "</Document></kml>\n"));
        // The Point becomes a marker, not a track, so only the LineString counts here.
        assertEquals(1, g.lstTrack.size());
        assertEquals(Color.BLUE, g.lstTrack.get(0).color);
        GpxMarker peak = g.lstMarker.get(0);
        assertEquals("peak", peak.name);
        assertEquals(24.5, peak.lat, 1e-9);
        assertEquals(121.5, peak.lon, 1e-9);
        // The track's highest point is 24.01, 121.0, so maxima of 24.5 and 121.5 can only come
        // from the marker.
        assertEquals(24.5, g.gpxMaxLat, 1e-9);
        assertEquals(121.5, g.gpxMaxLon, 1e-9);
    }
}
