package tw.fenvitia.balawu.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A mapsforge POI file (version 3 layout: metadata, poi_categories, poi_data, poi_category_map,
 * poi_index) written as an SQLite 3 database, one leaf page per table, without a SQLite library.
 * It holds two POIs of a one-degree cell: its highest point and a shelter at its centre.
 */
final class PoiFile {
    private static final int PAGE = 4096;

    private PoiFile() {
    }

    static byte[] make(String name, int[] cell) {
        double peakLat = cell[0], peakLon = cell[1];
        for (int i = 0; i <= 50; i++) {
            for (int j = 0; j <= 50; j++) {
                double lat = cell[0] + i / 50.0, lon = cell[1] + j / 50.0;
                if (MapFiles.elevation(lat, lon) > MapFiles.elevation(peakLat, peakLon)) {
                    peakLat = lat;
                    peakLon = lon;
                }
            }
        }
        String[] sql = {
                "CREATE TABLE metadata (name TEXT, value TEXT)",
                "CREATE TABLE poi_categories (id INTEGER, name TEXT, parent INTEGER, PRIMARY KEY (id))",
                "CREATE TABLE poi_data (id INTEGER, data TEXT, PRIMARY KEY (id))",
                "CREATE TABLE poi_category_map (id INTEGER, category INTEGER, PRIMARY KEY (id, category))",
                null, // its primary key's index
                "CREATE TABLE poi_index (id INTEGER, lat REAL, lon REAL, PRIMARY KEY (id))"};
        String[] names = {"metadata", "poi_categories", "poi_data", "poi_category_map",
                "sqlite_autoindex_poi_category_map_1", "poi_index"};
        // rows: rowid, then the columns; an INTEGER PRIMARY KEY column is stored as NULL (it is the rowid)
        Object[][][] rows = {
                {{1L, "bounds", String.format("%d,%d,%d,%d", cell[0], cell[1], cell[0] + 1, cell[1] + 1)},
                        {2L, "comment", name}, {3L, "date", String.valueOf(System.currentTimeMillis())},
                        {4L, "language", "zh"}, {5L, "version", "3"}, {6L, "ways", "false"},
                        {7L, "writer", "stand-in server"}},
                {{1L, null, "Root", null}, {2L, null, "Natural", 1L}, {3L, null, "Peaks", 2L},
                        {4L, null, "Amenities", 1L}, {5L, null, "Shelters", 4L}},
                {{1L, null, "name=" + name + "山\rnatural=peak\rele=" + MapFiles.elevation(peakLat, peakLon)},
                        {2L, null, "name=" + name + "山屋\ramenity=shelter"}},
                {{1L, 1L, 3L}, {2L, 2L, 5L}},
                {{1L, 3L, 1L}, {2L, 5L, 2L}}, // index records: id, category, rowid
                {{1L, null, peakLat, peakLon}, {2L, null, cell[0] + 0.5, cell[1] + 0.5}}};
        List<Object[]> master = new ArrayList<>();
        for (int t = 0; t < names.length; t++) {
            String table = t == 4 ? "poi_category_map" : names[t];
            master.add(new Object[]{(long) t + 1, sql[t] == null ? "index" : "table", names[t], table, (long) t + 2, sql[t]});
        }
        byte[] db = new byte[PAGE * (names.length + 1)];
        page(db, 0, master, false);
        for (int t = 0; t < names.length; t++) page(db, t + 1, Arrays.asList(rows[t]), t == 4);
        ByteBuffer h = ByteBuffer.wrap(db);
        h.put("SQLite format 3\0".getBytes(StandardCharsets.US_ASCII));
        h.putShort((short) PAGE).put((byte) 1).put((byte) 1).put((byte) 0).put((byte) 64).put((byte) 32).put((byte) 32);
        h.putInt(1).putInt(names.length + 1).putInt(0).putInt(0); // change counter, pages, no free pages
        h.putInt(1).putInt(4).putInt(0).putInt(0).putInt(1); // schema cookie, format 4, cache, vacuum, UTF-8
        h.putInt(92, 1).putInt(96, 3040001); // version-valid-for, writer version
        return db;
    }

    /** A leaf page: table rows (rowid first) or index records; page 0 leaves room for the file header. */
    private static void page(byte[] db, int number, List<Object[]> rows, boolean index) {
        int start = number * PAGE, head = start + (number == 0 ? 100 : 0), end = start + PAGE;
        db[head] = (byte) (index ? 0x0a : 0x0d);
        db[head + 3] = (byte) (rows.size() >> 8);
        db[head + 4] = (byte) rows.size();
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = rows.get(i);
            byte[] record = record(index ? row : Arrays.copyOfRange(row, 1, row.length));
            ByteArrayOutputStream cell = new ByteArrayOutputStream();
            varint(cell, record.length);
            if (!index) varint(cell, (Long) row[0]);
            cell.writeBytes(record);
            end -= cell.size();
            System.arraycopy(cell.toByteArray(), 0, db, end, cell.size());
            db[head + 8 + 2 * i] = (byte) ((end - start) >> 8);
            db[head + 9 + 2 * i] = (byte) (end - start);
        }
        db[head + 5] = (byte) ((end - start) >> 8);
        db[head + 6] = (byte) (end - start);
    }

    private static byte[] record(Object[] values) {
        ByteArrayOutputStream types = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
        for (Object v : values) {
            if (v == null) {
                varint(types, 0);
            } else if (v instanceof Long) {
                varint(types, 6); // 64-bit integer
                body.writeBytes(ByteBuffer.allocate(8).putLong((Long) v).array());
            } else if (v instanceof Double) {
                varint(types, 7);
                body.writeBytes(ByteBuffer.allocate(8).putDouble((Double) v).array());
            } else {
                byte[] b = v.toString().getBytes(StandardCharsets.UTF_8);
                varint(types, 13 + 2L * b.length);
                body.writeBytes(b);
            }
        }
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        varint(r, types.size() + 1); // header size fits one byte here
        r.writeBytes(types.toByteArray());
        r.writeBytes(body.toByteArray());
        return r.toByteArray();
    }

    /** SQLite's varint: 7 bits a byte, most significant first. */
    private static void varint(ByteArrayOutputStream o, long v) {
        int n = 1;
        while (n < 8 && (v >>> (7 * n)) != 0) n++;
        for (int i = n - 1; i >= 0; i--) o.write((int) ((v >>> (7 * i)) & 0x7f) | (i > 0 ? 0x80 : 0));
    }
}
