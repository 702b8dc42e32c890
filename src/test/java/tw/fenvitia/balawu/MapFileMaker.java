package tw.fenvitia.balawu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: writes the smallest valid mapsforge .map file (binary map format version 3, one zoom
 * interval) around a point, holding one named way (highway=path) that runs through that point.
 */
public final class MapFileMaker {
    private static final byte BASE_ZOOM = 14, MIN_ZOOM = 8, MAX_ZOOM = 21;

    private MapFileMaker() {
    }

    public static File write(File file, double lat, double lon, String wayName) throws IOException {
        double minLat = lat - 0.002, maxLat = lat + 0.002, minLon = lon - 0.002, maxLon = lon + 0.002;
        int x0 = tileX(minLon), x1 = tileX(maxLon), y0 = tileY(maxLat), y1 = tileY(minLat);
        int tiles = (x1 - x0 + 1) * (y1 - y0 + 1);

        // sub-file: tile index (5-byte offsets), then one tile per index entry
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        long[] offsets = new long[tiles];
        int i = 0;
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                offsets[i++] = tiles * 5L + data.size();
                data.write(tile(x, y, minLat, minLon, maxLat, maxLon, wayName));
            }
        }
        ByteArrayOutputStream sub = new ByteArrayOutputStream();
        for (long o : offsets) {
            for (int s = 32; s >= 0; s -= 8) {
                sub.write((int) (o >> s));
            }
        }
        data.writeTo(sub);

        ByteArrayOutputStream head = new ByteArrayOutputStream();
        writeInt(head, 3); // file version
        long fileSizeAt = head.size();
        writeLong(head, 0); // file size, set below
        writeLong(head, System.currentTimeMillis());
        writeInt(head, micro(minLat));
        writeInt(head, micro(minLon));
        writeInt(head, micro(maxLat));
        writeInt(head, micro(maxLon));
        head.write(1); // tile size 256
        head.write(0);
        writeString(head, "Mercator");
        head.write(0x04); // flags: created by
        writeString(head, "MapFileMaker");
        head.write(0); // no POI tags
        head.write(0);
        head.write(0); // one way tag
        head.write(1);
        writeString(head, "highway=path");
        head.write(1); // one zoom interval
        head.write(BASE_ZOOM);
        head.write(MIN_ZOOM);
        head.write(MAX_ZOOM);
        long subStart = 20 + 4 + head.size() + 16;
        writeLong(head, subStart);
        writeLong(head, sub.size());

        byte[] h = head.toByteArray();
        long total = 20 + 4 + h.length + sub.size();
        for (int s = 0; s < 8; s++) {
            h[(int) fileSizeAt + s] = (byte) (total >> (56 - 8 * s));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream size = new ByteArrayOutputStream();
            writeInt(size, h.length);
            size.writeTo(out);
            out.write(h);
            sub.writeTo(out);
        }
        return file;
    }

    /** One tile: zoom table (the way from MIN_ZOOM on), then the way, a line across the bounding box. */
    private static byte[] tile(int x, int y, double minLat, double minLon, double maxLat, double maxLon,
                               String wayName) throws IOException {
        int topLat = micro(tileLat(y)), leftLon = micro(tileLon(x));
        ByteArrayOutputStream way = new ByteArrayOutputStream();
        way.write(0xff); // sub tile bitmap: all
        way.write(0xff);
        way.write((5 << 4) | 1); // layer 0, one tag
        writeVbeU(way, 0); // highway=path
        way.write(0x80); // has a name
        writeString(way, wayName);
        writeVbeU(way, 1); // one coordinate block
        writeVbeU(way, 2); // two nodes
        writeVbeS(way, micro(minLat) - topLat);
        writeVbeS(way, micro(minLon) - leftLon);
        writeVbeS(way, micro(maxLat) - micro(minLat));
        writeVbeS(way, micro(maxLon) - micro(minLon));

        ByteArrayOutputStream t = new ByteArrayOutputStream();
        for (int z = MIN_ZOOM; z <= MAX_ZOOM; z++) {
            writeVbeU(t, 0); // POIs
            writeVbeU(t, z == MIN_ZOOM ? 1 : 0); // ways, cumulated by the reader
        }
        writeVbeU(t, 0); // first way offset: no POIs
        writeVbeU(t, way.size());
        way.writeTo(t);
        return t.toByteArray();
    }

    private static int tileX(double lon) {
        return (int) Math.floor((lon + 180) / 360 * (1 << BASE_ZOOM));
    }

    private static int tileY(double lat) {
        double r = Math.toRadians(lat);
        return (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << BASE_ZOOM));
    }

    private static double tileLon(int x) {
        return x * 360.0 / (1 << BASE_ZOOM) - 180;
    }

    private static double tileLat(int y) {
        double n = Math.PI - 2 * Math.PI * y / (1 << BASE_ZOOM);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    private static int micro(double d) {
        return (int) Math.round(d * 1e6);
    }

    private static void writeInt(ByteArrayOutputStream o, int v) {
        for (int s = 24; s >= 0; s -= 8) {
            o.write(v >> s);
        }
    }

    private static void writeLong(ByteArrayOutputStream o, long v) {
        for (int s = 56; s >= 0; s -= 8) {
            o.write((int) (v >> s));
        }
    }

    private static void writeString(ByteArrayOutputStream o, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeVbeU(o, b.length);
        o.write(b);
    }

    private static void writeVbeU(ByteArrayOutputStream o, int v) {
        while (v >= 0x80) {
            o.write((v & 0x7f) | 0x80);
            v >>>= 7;
        }
        o.write(v);
    }

    /** Sign and magnitude: 7 bits a byte, the last byte holds 6 bits and the sign in 0x40. */
    private static void writeVbeS(ByteArrayOutputStream o, int v) {
        int sign = v < 0 ? 0x40 : 0;
        int m = Math.abs(v);
        while (m >= 0x40) {
            o.write((m & 0x7f) | 0x80);
            m >>>= 7;
        }
        o.write(m | sign);
    }
}
