package tw.fenvitia.balawu.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The files the map-download mirror serves, made from the requested file name: mapsforge .map
 * files, SRTM .hgt tiles, render themes, a PDF legend, mapsforge .poi databases, and zips of them
 * laid out as the app's unzip step expects (DownloadActivity.java:900-927). A name without
 * coordinates gets a one-degree cell in the app's home area (Taiwan), picked by the name.
 */
public final class MapFiles {
    private static final int HGT_SIDE = 1201; // 3 arc-second tiles, as viewfinderpanoramas' dem3

    private MapFiles() {
    }

    /** The file for a requested name, or null (404) when the name is no map-related file. */
    static byte[] file(String name, boolean themePath) throws IOException {
        String lower = name.toLowerCase();
        String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        if (lower.endsWith(".zip")) return zip(zipEntries(base, themePath));
        if (lower.endsWith(".map")) return map(base);
        if (lower.endsWith(".hgt")) return cellOf(base) == null ? null : hgt(cellOf(base));
        if (lower.endsWith(".xml")) return theme(base);
        if (lower.endsWith(".pdf")) return pdf(base);
        if (lower.endsWith(".poi")) return poi(base);
        return null;
    }

    /** What a zip named base.zip holds. */
    private static Map<String, byte[]> zipEntries(String base, boolean themePath) throws IOException {
        Map<String, byte[]> e = new LinkedHashMap<>();
        String lower = base.toLowerCase();
        if (lower.endsWith(".map")) {
            e.put(base, map(base.substring(0, base.length() - 4)));
        } else if (lower.endsWith(".poi")) {
            String b = base.substring(0, base.length() - 4);
            e.put(b + ".poi", poi(b));
        } else if (cellOf(base) != null) {
            e.put(base + ".hgt", hgt(cellOf(base)));
        } else if (base.matches("[A-Z]\\d\\d")) { // viewfinderpanoramas block: 4 degrees of latitude x 6 of longitude
            int lat0 = (base.charAt(0) - 'A') * 4, lon0 = (Integer.parseInt(base.substring(1)) - 31) * 6;
            for (int lat = lat0; lat < lat0 + 4; lat++) {
                for (int lon = lon0; lon < lon0 + 6; lon++) {
                    e.put(base + "/" + hgtName(lat, lon) + ".hgt", hgt(new int[]{lat, lon}));
                }
            }
        } else if (lower.contains("hgt")) {
            int[] c = homeCell(base);
            e.put(hgtName(c[0], c[1]) + ".hgt", hgt(c));
        } else if (themePath || lower.endsWith("style")) {
            e.put(themeName(base) + ".xml", theme(themeName(base)));
        } else if (base.startsWith("MOI_OSM_")) { // the Rudy map's all-in-one packages
            int[] c = homeCell(base);
            e.put("map/" + base + ".map", map(base));
            e.put("mapthemes/" + themeName(base) + ".xml", theme(themeName(base)));
            e.put("hgt/" + hgtName(c[0], c[1]) + ".hgt", hgt(c));
        } else {
            e.put(base + ".map", map(base));
        }
        return e;
    }

    /** The Rudy packages name their theme MOI_OSM.xml or MOI_OSM_Lite.xml; other themes keep their name. */
    private static String themeName(String base) {
        if (!base.startsWith("MOI_OSM_")) return base;
        return base.contains("_Lite") ? "MOI_OSM_Lite" : "MOI_OSM";
    }

    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.setLevel(1);
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(e.getValue());
                z.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** [lat, lon] of the south-west corner of the cell a name falls in. */
    static int[] homeCell(String name) {
        int h = Math.abs(name.hashCode() % 12);
        return new int[]{21 + h / 3, 119 + h % 3};
    }

    /** N23E120 and the like, as HgtFile.java:46-61 builds them; null for other names. */
    private static int[] cellOf(String base) {
        if (!base.matches("[NSns]\\d\\d[EWew]\\d\\d\\d")) return null;
        int lat = Integer.parseInt(base.substring(1, 3)), lon = Integer.parseInt(base.substring(4, 7));
        return new int[]{base.toUpperCase().charAt(0) == 'S' ? -lat : lat, base.toUpperCase().charAt(3) == 'W' ? -lon : lon};
    }

    private static String hgtName(int lat, int lon) {
        return String.format("%s%02d%s%03d", lat < 0 ? "S" : "N", Math.abs(lat), lon < 0 ? "W" : "E", Math.abs(lon));
    }

    /** The stand-in's terrain, in metres: hills and valleys, sea level at 0. The tiles and hgt files share it. */
    static int elevation(double lat, double lon) {
        double a = Math.sin(Math.toRadians(lat * 40)) * Math.cos(Math.toRadians(lon * 35));
        double b = Math.sin(Math.toRadians(lat * 170 + lon * 130));
        return (int) Math.max(0, Math.round(1400 + 1600 * a + 350 * b));
    }

    /** An SRTM tile: HGT_SIDE x HGT_SIDE big-endian shorts, the first row at the northern edge. */
    static byte[] hgt(int[] cell) {
        byte[] b = new byte[HGT_SIDE * HGT_SIDE * 2];
        int i = 0;
        for (int r = 0; r < HGT_SIDE; r++) {
            for (int c = 0; c < HGT_SIDE; c++) {
                int ele = elevation(cell[0] + 1 - r / (HGT_SIDE - 1.0), cell[1] + c / (HGT_SIDE - 1.0));
                b[i++] = (byte) (ele >> 8);
                b[i++] = (byte) ele;
            }
        }
        return b;
    }

    /** A mapsforge binary map over the name's cell (see below). */
    static byte[] map(String base) throws IOException {
        int[] cell = homeCell(base);
        return map(base, cell[0], cell[1], cell[0] + 1, cell[1] + 1);
    }

    /**
     * A mapsforge binary map (format version 3, one zoom interval, base zoom 10) over a box in
     * degrees, holding one way (highway=path, with the given name) across the box: the tests make
     * their offline maps with it too.
     */
    public static byte[] map(String base, double south, double west, double north, double east) throws IOException {
        int minLat = micro(south), minLon = micro(west), maxLat = micro(north), maxLon = micro(east);
        int zoom = 10, x0 = tileX(west, zoom), x1 = tileX(east - 1e-9, zoom),
                y0 = tileY(north - 1e-9, zoom), y1 = tileY(south, zoom);
        ByteArrayOutputStream tiles = new ByteArrayOutputStream(), index = new ByteArrayOutputStream();
        int count = (x1 - x0 + 1) * (y1 - y0 + 1);
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                long offset = count * 5L + tiles.size();
                for (int s = 32; s >= 0; s -= 8) index.write((int) (offset >> s));
                ByteArrayOutputStream way = new ByteArrayOutputStream();
                way.write(0xff); // all sub-tiles
                way.write(0xff);
                way.write((5 << 4) | 1); // layer 0, one tag
                vbeU(way, 0); // highway=path
                way.write(0x80); // has a name
                string(way, base);
                vbeU(way, 1); // one coordinate block
                vbeU(way, 2); // of two nodes: south-west to north-east corner
                vbeS(way, minLat - micro(tileLat(y, zoom)));
                vbeS(way, minLon - micro(tileLon(x, zoom)));
                vbeS(way, maxLat - minLat);
                vbeS(way, maxLon - minLon);
                for (int z = 0; z <= 21; z++) { // zoom table: no POIs, the way from zoom 0 on
                    vbeU(tiles, 0);
                    vbeU(tiles, z == 0 ? 1 : 0);
                }
                vbeU(tiles, 0); // first way offset: no POIs
                vbeU(tiles, way.size());
                way.writeTo(tiles);
            }
        }
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int32(head, 3); // file version
        long sizeAt = head.size();
        int64(head, 0); // file size, set below
        int64(head, System.currentTimeMillis());
        int32(head, minLat);
        int32(head, minLon);
        int32(head, maxLat);
        int32(head, maxLon);
        head.write(1); // tile size 256
        head.write(0);
        string(head, "Mercator");
        head.write(0x04); // flags: created by
        string(head, "stand-in server");
        head.write(0); // no POI tags
        head.write(0);
        head.write(0); // one way tag
        head.write(1);
        string(head, "highway=path");
        head.write(1); // one zoom interval: base, min, max zoom
        head.write(zoom);
        head.write(0);
        head.write(21);
        int64(head, 20 + 4 + head.size() + 16); // sub-file start
        int64(head, index.size() + tiles.size());
        byte[] h = head.toByteArray();
        long total = 20 + 4 + h.length + index.size() + tiles.size();
        for (int s = 0; s < 8; s++) h[(int) sizeAt + s] = (byte) (total >> (56 - 8 * s));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
        int32(out, h.length);
        out.write(h);
        index.writeTo(out);
        tiles.writeTo(out);
        return out.toByteArray();
    }

    /** A mapsforge render theme (version 5) drawing paths in a colour taken from the name. */
    static byte[] theme(String base) {
        String colour = String.format("#%06x", base.hashCode() & 0x7f7f7f);
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rendertheme xmlns=\"http://mapsforge.org/renderTheme\" version=\"5\" map-background=\"#f8f4f0\">\n"
                + "    <!-- " + base.replace("--", "- -") + " -->\n"
                + "    <rule e=\"way\" k=\"highway\" v=\"*\">\n"
                + "        <line stroke=\"" + colour + "\" stroke-width=\"1.5\"/>\n"
                + "        <pathText k=\"name\" font-size=\"12\" fill=\"#000000\"/>\n"
                + "    </rule>\n"
                + "</rendertheme>\n").getBytes(StandardCharsets.UTF_8);
    }

    /** A one-page PDF whose only text is the name (a theme's legend). */
    static byte[] pdf(String base) {
        String text = base.replaceAll("[^ -~]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String stream = "BT /F1 24 Tf 72 770 Td (" + text + ") Tj ET";
        String[] objects = {
                "<</Type/Catalog/Pages 2 0 R>>",
                "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</Font<</F1 5 0 R>>>>/Contents 4 0 R>>",
                "<</Length " + stream.length() + ">>\nstream\n" + stream + "\nendstream",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] poi(String base) {
        return PoiFile.make(base, homeCell(base));
    }

    static int tileX(double lon, int z) {
        return (int) Math.floor((lon + 180) / 360 * (1 << z));
    }

    static int tileY(double lat, int z) {
        double r = Math.toRadians(lat);
        return (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << z));
    }

    static double tileLon(double x, int z) {
        return x * 360.0 / (1 << z) - 180;
    }

    static double tileLat(double y, int z) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2 * Math.PI * y / (1 << z))));
    }

    private static int micro(double d) {
        return (int) Math.round(d * 1e6);
    }

    private static void int32(ByteArrayOutputStream o, int v) {
        for (int s = 24; s >= 0; s -= 8) o.write(v >> s);
    }

    private static void int64(ByteArrayOutputStream o, long v) {
        for (int s = 56; s >= 0; s -= 8) o.write((int) (v >> s));
    }

    private static void string(ByteArrayOutputStream o, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        vbeU(o, b.length);
        o.write(b);
    }

    private static void vbeU(ByteArrayOutputStream o, int v) {
        while (v >= 0x80) {
            o.write((v & 0x7f) | 0x80);
            v >>>= 7;
        }
        o.write(v);
    }

    /** Sign and magnitude: 7 bits a byte, the last byte holds 6 bits and the sign in 0x40. */
    private static void vbeS(ByteArrayOutputStream o, int v) {
        int m = Math.abs(v);
        while (m >= 0x40) {
            o.write((m & 0x7f) | 0x80);
            m >>>= 7;
        }
        o.write(m | (v < 0 ? 0x40 : 0));
    }
}
