/*
 * Robolectric tests of DBMarker, the screen that lists, edits, imports and exports rows of
 * WadiDBHelper's MARKER table. Each test puts rows straight into the table through the helper and
 * starts the activity with ACTION OPEN and a position of 25.0, 121.5. It then drives the list,
 * search box, long-press action list and menu. Results are checked by querying the table directly
 * and by reading preferences, toasts, dialogs, result intents and the files written. Activities
 * that DBMarker starts, such as EditLatLon or the file chooser, are either built from the started
 * intent or replaced by a result handed back with receiveResult.
 */
package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tw.fenvitia.balawu.TestKit;

/** DBMarker as Dashboard starts it (request 110, ACTION OPEN, the fix as LAT/LON). */
public class DBMarkerTest extends TestKit {
    /**
     * CSV files are written and read in Big5, both to build the import input and to decode the
     * export.
     */
    private static final Charset BIG5 = Charset.forName("Big5");

    private static WadiDBHelper db() {
        // Test code and activity reach the table through the helper that getInstance returns.
        return WadiDBHelper.getInstance(app(), null, 3);
    }

    private static void marker(String name, double lat, double lon, String type, String remark, double ele, String symbol) {
        // MarkerInsert takes the elevation before the type, while marker() takes it after the
        // remark.
        db().MarkerInsert(name, lat, lon, ele, type, remark, symbol);
    }

    /** MARKER rows as "NAME|LAT|LON|TYPE|REMARK|ELE|SYMBOL", in _id order. */
    private static List<String> rows() {
        List<String> out = new ArrayList<>();
        try (Cursor c = db().getWritableDatabase().rawQuery(
                "SELECT NAME,LAT,LON,TYPE,REMARK,ELE,SYMBOL FROM MARKER ORDER BY _id", null)) {
            while (c.moveToNext()) {
                // Latitude and longitude keep four decimals and elevation none. For example, 24.5
                // becomes 24.5000 and 1120.0 becomes 1120.
                out.add(String.format("%s|%.4f|%.4f|%s|%s|%.0f|%s", c.getString(0), c.getDouble(1),
                        c.getDouble(2), c.getString(3), c.getString(4), c.getDouble(5), c.getString(6)));
            }
        }
        return out;
    }

    private static DBMarker open() {
        // LAT and LON give the position that the detail dialog measures distances from.
        return start(DBMarker.class, "ACTION", "OPEN", "LAT", 25.0, "LON", 121.5);
    }

    private static ListView list(DBMarker a) {
        return a.findViewById(R.id.lv);
    }

    /** Long-presses row pos and picks entry which of the action list. */
    private static void act(DBMarker a, int pos, int which) {
        ListView lv = list(a);
        // The listener receives the row position. The id argument is 0 here.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, 0);
        clickItem(which);
    }

    @Test
    public void browseSearchAndFilterByType() {
        marker("七星山", 25.17, 121.55, "山", "", 1120, "PEAK");
        marker("大屯山", 25.18, 121.52, "山", "", 1092, "PEAK");
        marker("七星停車場", 25.16, 121.56, "停車場", "", 800, "MARKER");
        DBMarker a = open();
        assertEquals(3, list(a).getAdapter().getCount());
        ((SearchView) a.findViewById(R.id.searchView)).setQuery("七星", false);
        // The query 七星 matches 七星山 and 七星停車場.
        assertEquals(2, list(a).getAdapter().getCount());
        shadowOf(a).clickMenuItem(R.id.setFilter);
        // The filter dialog puts 全部 first, then each type stored in the table.
        assertEquals("[全部, 停車場, 山]", dialogItems().toString());
        clickItem(2);
        assertEquals(2, list(a).getAdapter().getCount());
        assertEquals("山", ((TextView) a.findViewById(R.id.txtTitleFilter)).getText().toString());
        // The chosen type is shown in the title and saved as DBFilter.
        assertEquals("山", prefs().getString("DBFilter", ""));
    }

    @Test
    public void typeStatistics() {
        marker("A", 24.1, 121.1, "山", "", 0, "MARKER");
        marker("B", 24.2, 121.2, "山", "", 0, "MARKER");
        marker("C", 24.3, 121.3, "水", "", 0, "MARKER");
        shadowOf(open()).clickMenuItem(R.id.showDBstatic);
        // Each type is listed with its row count in the form "山 (2 )".
        assertEquals("[山 (2 ), 水 (1 )]", dialogItems().toString());
    }

    @Test
    public void addMarkerThroughEditLatLon() {
        DBMarker a = open();
        shadowOf(a).clickMenuItem(R.id.addNewMarker);
        // Adding does not write to the table itself. It starts EditLatLon with CALL_FROM DBMARKER
        // and ACTION INSERT.
        Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("DBMARKER", edit.getStringExtra("CALL_FROM"));
        assertEquals("INSERT", edit.getStringExtra("ACTION"));
        EditLatLon e = org.robolectric.Robolectric.buildActivity(EditLatLon.class, edit).setup().get();
        ((EditText) e.findViewById(R.id.txtName)).setText("新點");
        ((EditText) e.findViewById(R.id.txtLat)).setText("24.5");
        ((EditText) e.findViewById(R.id.txtLon)).setText("121.25");
        e.doSave(null);
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        // The row is inserted only when EditLatLon's result is handed back to DBMarker.
        shadowOf(a).receiveResult(edit, Activity.RESULT_OK, shadowOf(e).getResultIntent());
        // A new marker gets the type 我的座標, elevation 0 and symbol MARKER.
        assertEquals("[新點|24.5000|121.2500|我的座標||0|MARKER]", rows().toString());
        assertEquals(1, list(a).getAdapter().getCount());
    }

    @Test
    public void editMarkerThroughEditLatLon() {
        marker("舊名", 24.1, 121.1, "山", "說明", 900, "PEAK");
        DBMarker a = open();
        // Action 0 edits the row, and the intent carries ACTION UPDATE and the row's symbol.
        act(a, 0, 0);
        Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("UPDATE", edit.getStringExtra("ACTION"));
        assertEquals("PEAK", edit.getStringExtra("SYMBOL"));
        EditLatLon e = org.robolectric.Robolectric.buildActivity(EditLatLon.class, edit).setup().get();
        ((EditText) e.findViewById(R.id.txtName)).setText("新名");
        ((EditText) e.findViewById(R.id.txtLine2)).setText("950");
        e.doSave(null);
        assertEquals("[舊名|24.1000|121.1000|山|說明|900|PEAK]", rows().toString()); // EditLatLon leaves UPDATE to DBMarker
        shadowOf(a).receiveResult(edit, Activity.RESULT_OK, shadowOf(e).getResultIntent());
        // Only the name and elevation change. Position, type, remark and symbol stay as stored.
        assertEquals("[新名|24.1000|121.1000|山|說明|950|PEAK]", rows().toString());
    }

    @Test
    public void copyThenDeleteMarker() {
        marker("三角點", 24.1, 121.1, "山", "一等", 900, "SURVEYPOINT");
        DBMarker a = open();
        // Action 1 copies the row.
        act(a, 0, 1);
        assertEquals(2, list(a).getAdapter().getCount());
        assertEquals(rows().get(0), rows().get(1)); // the copy keeps every field, the symbol too
        long original = queryLong("SELECT MIN(_id) FROM MARKER");
        // Action 2 asks to delete the copy in row 1.
        act(a, 1, 2);
        list(a).getAdapter().getView(0, null, list(a)); // a redraw under the dialog
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // The one row left has the smallest _id, so the copy was deleted and the original kept.
        assertEquals(original, queryLong("SELECT _id FROM MARKER"));
        assertEquals(1, list(a).getAdapter().getCount());
    }

    @Test
    public void setEndPointOrMarkThePoint() {
        marker("山屋", 24.1, 121.1, "山", "", 2500, "MARKER");
        DBMarker a = open();
        // Action 3 returns the marker as SELECTOK and also saves it as the end point under the
        // END_ preferences.
        act(a, 0, 3);
        Intent r = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("SELECTOK", r.getStringExtra("ACTION"));
        assertEquals("山屋", r.getStringExtra("SELECT_NAME"));
        assertEquals(24.1, r.getDoubleExtra("SELECT_LAT", 0), 1e-9);
        assertEquals(121.1, r.getDoubleExtra("SELECT_LON", 0), 1e-9);
        assertEquals(2500, r.getDoubleExtra("SELECT_ELE", 0), 1e-9);
        assertEquals("山屋", prefs().getString("END_NAME", ""));
        assertEquals(24.1f, prefs().getFloat("END_LAT", 0), 1e-6);

        DBMarker b = open();
        // Action 4 returns SET_CENTER and finishes the activity.
        act(b, 0, 4);
        assertEquals("SET_CENTER", shadowOf(b).getResultIntent().getStringExtra("ACTION"));
        assertTrue(b.isFinishing());
    }

    @Test
    public void elevationFromHgt() throws Exception {
        // The point 24.5, 121.5 lies inside the N24E121 tile, whose heights are all 1234.
        writeHgt("N24E121.hgt", 1234);
        marker("點", 24.5, 121.5, "山", "", 0, "MARKER");
        // Action 5 shows the elevation looked up in the hgt file.
        act(open(), 0, 5);
        assertTrue(dialogMessage(), dialogMessage().contains("高度: 1234.0 公尺"));
    }

    @Test
    public void detailDialogOnTap() {
        marker("七星山", 25.1708, 121.5522, "小百岳三角點", "陽明山", 1120, "PEAK");
        DBMarker a = open();
        ListView lv = list(a);
        lv.performItemClick(null, 0, 0);
        AlertDialog d = (AlertDialog) latestDialog();
        String detail = ((TextView) d.findViewById(R.id.txtDetail)).getText().toString();
        // The elevation is shown with a grouping separator and one decimal.
        assertTrue(detail, detail.contains("海拔: 1,120.0"));
        assertTrue(detail, detail.contains("類別: 小百岳三角點\n說明:陽明山"));
        // 19.64 km is the straight-line distance from the start position 25.0, 121.5 to 七星山.
        assertTrue(detail, detail.contains("直線距離: 19.64 公里"));
        assertEquals("座標: 25.170800, 121.552200", ((TextView) d.findViewById(R.id.txtPosition)).getText().toString());
    }

    @Test
    public void weatherSunriseAndPoster() throws Exception {
        writeHgt("N24E121.hgt", 1500);
        marker("無高度", 24.5, 121.5, "山", "備註", 0, "MARKER");
        DBMarker a = open();
        // Actions 7, 8 and 9 start OpenWeather, SunriseSunset and Poster, each given the marker's
        // position or details.
        act(a, 0, 7);
        Intent w = next(a);
        assertEquals(OpenWeather.class.getName(), w.getComponent().getClassName());
        assertEquals(24.5, w.getDoubleExtra("LAT", 0), 1e-9);
        act(a, 0, 8);
        Intent s = next(a);
        assertEquals(SunriseSunset.class.getName(), s.getComponent().getClassName());
        assertEquals(121.5, s.getDoubleExtra("LON", 0), 1e-9);
        act(a, 0, 9);
        Intent p = next(a);
        assertEquals(Poster.class.getName(), p.getComponent().getClassName());
        assertEquals("POI", p.getStringExtra("CALL_FROM"));
        assertEquals("無高度", p.getStringExtra("POSTER_NAME"));
        assertEquals("海拔 1500公尺", p.getStringExtra("POSTER_LINE2")); // ELE 0 is looked up in the hgt
        assertEquals("備註", p.getStringExtra("POSTER_REMARK"));
    }

    @Test
    public void renameType() {
        marker("A", 24.1, 121.1, "舊類", "", 0, "MARKER");
        marker("B", 24.2, 121.2, "別類", "", 0, "MARKER");
        prefs().edit().putString("DBFilter", "舊類").commit();
        DBMarker a = open();
        // A long press on the filter title opens the type menu, where item 1 renames the current
        // type.
        a.findViewById(R.id.txtTitleFilter).performLongClick();
        clickItem(1);
        type("新類");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // Only rows of the old type change. 別類 stays.
        assertEquals("[A|24.1000|121.1000|新類||0|MARKER, B|24.2000|121.2000|別類||0|MARKER]", rows().toString());
        // DBFilter follows the rename, so the list still shows that type, now under its new name.
        assertEquals("新類", prefs().getString("DBFilter", ""));
        assertEquals(1, list(a).getAdapter().getCount());
    }

    @Test
    public void deleteByType() {
        marker("A", 24.1, 121.1, "甲", "", 0, "MARKER");
        marker("B", 24.2, 121.2, "乙", "", 0, "MARKER");
        marker("C", 24.3, 121.3, "甲", "", 0, "MARKER");
        DBMarker a = open();
        shadowOf(a).clickMenuItem(R.id.deleteDBrecord);
        clickItem(2); // [全部, 乙, 甲]
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[B|24.2000|121.2000|乙||0|MARKER]", rows().toString());
        // The toast gives the number deleted and the type deleted.
        assertEquals("共計刪除2筆\n[甲]座標", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importBundledLocations() {
        DBMarker a = open();
        shadowOf(a).clickMenuItem(R.id.importDefaultLocation);
        clickItem(2); // 小百岳三角點
        List<String> first = rows();
        // Bundled item 2 inserts five rows, all of type 小百岳三角點.
        assertEquals(5, first.size());
        assertEquals("七星山主峰|25.1708|121.5522|小百岳三角點|陽明山國家公園|1120|MARKER", first.get(0));
        shadowOf(a).clickMenuItem(R.id.importDefaultLocation);
        clickItem(2);
        // Importing a set that is already present asks first. Confirming deletes it and imports it
        // again, so the table matches the first import.
        clickButton(DialogInterface.BUTTON_POSITIVE); // 確定: delete, then import again
        assertEquals(first, rows());
        assertEquals(5, list(a).getAdapter().getCount());
    }

    private static List<String> importCsv(String text) throws Exception {
        File csv = wadi("points.csv");
        // The CSV is written in Big5 under the wadi folder.
        Files.write(csv.toPath(), text.getBytes(BIG5));
        DBMarker a = open();
        shadowOf(a).clickMenuItem(R.id.importCSV);
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("*.csv", chooser.getStringExtra("FILE_FILTER"));
        // The chooser starts at the wadi folder, given with a trailing separator.
        assertEquals(new File(ROOT, "wadi") + File.separator, chooser.getStringExtra("START_PATH"));
        // The chooser's answer is handed back as SELECT_FILE, so ChooseFile itself never runs.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("SELECT_FILE", csv.getPath()));
        return rows();
    }

    @Test
    public void importCsv() throws Exception {
        // A line with only four fields gets an empty remark and elevation 0.
        assertEquals("[七星山|25.1708|121.5522|山|陽明山|1120|MARKER, 鳶嘴山|24.2350|120.9490|山||0|MARKER]",
                importCsv("七星山,25.1708,121.5522,山,陽明山,1120\n鳶嘴山,24.2350,120.9490,山\n").toString());
        assertEquals("共計匯入2筆座標", ShadowToast.getTextOfLatestToast());
    }

    /** Lines with fewer than four fields or a point off the globe are left out; the rest go in. */
    @Test
    public void importCsvSkipsBadLines() throws Exception {
        // 乙 has latitude 95.5, "只有名稱,24" has two fields, and the empty line has none, so all three
        // are skipped.
        assertEquals("[甲|24.0000|121.0000|山||0|MARKER, 丙|23.0000|120.0000|山|說明|5|MARKER]",
                importCsv("甲,24,121,山\n乙,95.5,121,山\n只有名稱,24\n\n丙,23,120,山,說明,5\n").toString());
    }

    private static List<String> importGpx(String wpts) throws Exception {
        File gpx = writeGpxBody(wadi("gpx/我的航點.gpx"), "<metadata><name>航點集</name></metadata>\n" + wpts);
        // REF_GPX_PATH sets the folder the GPX chooser starts in.
        prefs().edit().putString("REF_GPX_PATH", gpx.getParent()).commit();
        DBMarker a = open();
        shadowOf(a).clickMenuItem(R.id.importGPX);
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("*.gpx", chooser.getStringExtra("FILE_FILTER"));
        assertEquals(gpx.getParent(), chooser.getStringExtra("START_PATH"));
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("SELECT_FILE", gpx.getPath()));
        return rows();
    }

    @Test
    public void importGpxWaypoints() throws Exception {
        // The type comes from the metadata name 航點集 and the remark from desc. The waypoint with
        // sym 里程碑 is not imported.
        assertEquals("[水池|24.1000|121.2000|航點集|水源|2100|MARKER]", importGpx(
                "<wpt lat=\"24.1\" lon=\"121.2\"><ele>2100</ele><name>水池</name><desc>水源</desc></wpt>\n"
                + "<wpt lat=\"24.2\" lon=\"121.3\"><name>1K</name><sym>里程碑</sym></wpt>\n").toString());
        assertEquals("共計匯入1筆座標", ShadowToast.getTextOfLatestToast());
    }

    /** A malformed line fails the whole file with a message; the table is left as it was. */
    @Test
    public void importGpxWithBadLineImportsNothing() throws Exception {
        marker("舊點", 24.5, 121.5, "山", "", 0, "MARKER");
        List<String> before = rows();
        // The raw & in the second waypoint makes the XML malformed, so even the valid first
        // waypoint is not stored.
        assertEquals(before, importGpx("<wpt lat=\"24\" lon=\"121\"><name>甲</name></wpt>\n"
                + "<wpt lat=\"23\" lon=\"120\"><name>乙 & 丙</name></wpt>\n"));
        assertEquals("GPX檔案解析有問題(SAXException)!!", ShadowToast.getTextOfLatestToast());
    }

    private static File exported(String dir) {
        File[] files = new File(ROOT, "wadi/" + dir).listFiles();
        // Each export must leave exactly one file in its folder.
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void exportCsvOfTheFilteredRows() throws Exception {
        marker("七星山", 25.1708, 121.5522, "山", "陽明山", 1120, "PEAK");
        marker("停車場", 25.16, 121.56, "車", "", 0, "MARKER");
        prefs().edit().putString("DBFilter", "山").commit();
        shadowOf(open()).clickMenuItem(R.id.exportCSV);
        File csv = exported("csv");
        // The file name ends in fourteen digits before .csv.
        assertTrue(csv.getName(), csv.getName().matches("wadi-座標庫-\\d{14}\\.csv"));
        // Only the row matching the DBFilter 山 is exported. Latitude and longitude keep six
        // decimals, and the elevation ends in .0.
        assertEquals("七星山,25.170800,121.552200,山,陽明山,1120.0\n", new String(Files.readAllBytes(csv.toPath()), BIG5));
    }

    /** Names and remarks with XML's special characters still give a well-formed GPX. */
    @Test
    public void exportGpx() throws Exception {
        marker("A&B <山>", 24.1, 121.2, "甲&乙", "說明 & 備註", 3000, "PEAK");
        prefs().edit().putString("DBFilter", "甲&乙").commit();
        shadowOf(open()).clickMenuItem(R.id.exportGPX);
        File gpx = exported("gpx");
        // The file is parsed with the standard DOM parser, which fails on malformed XML.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(gpx).getDocumentElement();
        NodeList wpt = root.getElementsByTagName("wpt");
        assertEquals(1, wpt.getLength());
        Element w = (Element) wpt.item(0);
        assertEquals("24.100000", w.getAttribute("lat"));
        assertEquals("3000.0", w.getElementsByTagName("ele").item(0).getTextContent());
        // & and < > in text become the full-width ＆, ＜ and ＞, so the file stays well-formed.
        assertEquals("A＆B ＜山＞", w.getElementsByTagName("name").item(0).getTextContent());
        assertEquals("說明 ＆ 備註", w.getElementsByTagName("desc").item(0).getTextContent());
    }
}
