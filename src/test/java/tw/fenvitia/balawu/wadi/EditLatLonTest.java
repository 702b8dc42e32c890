/*
 * Exercises the point editor as each of its callers starts it. From the dashboard it adds a MARKER
 * row, from the map while recording it adds a WPT row to the recorded track, and from the waypoint
 * list it edits existing WPT rows of track 7 and can step between them. The from* helpers pass the
 * extras each caller uses. The tests then check the form, the toasts, the intents the editor
 * starts and the rows left in the tables. db, query and wpt all reach the database through
 * WadiDBHelper.getInstance.
 */
package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;


import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import tw.fenvitia.balawu.TestKit;

public class EditLatLonTest extends TestKit {
    private static WadiDBHelper db() {
        return WadiDBHelper.getInstance(app(), null, 3);
    }

    /**
     * Each row becomes one string with its columns joined by "|", and the list's toString adds the
     * brackets and ", ". That lets a whole table be compared as a single string.
     */
    private static List<String> query(String sql) {
        List<String> out = new ArrayList<>();
        try (Cursor c = db().getWritableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder s = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Float columns go through getDouble, so 24.5 reads as "24.5". Other columns
                    // are read as text, and a NULL reaches StringBuilder as null and prints
                    // "null", as PATH does in the recorded-waypoint test.
                    s.append(i > 0 ? "|" : "").append(c.getType(i) == Cursor.FIELD_TYPE_FLOAT
                            ? String.valueOf(c.getDouble(i)) : c.getString(i));
                }
                out.add(s.toString());
            }
        }
        return out;
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** As Dashboard's addCurrentLoation starts it (request 210). */
    private static EditLatLon fromDashboard() {
        return start(EditLatLon.class, "CALL_FROM", "DASHBOARD", "ACTION", "INSERT", "NAME", "",
                "LAT", 24.123456, "LON", 121.5, "ELE", 1500.0, "TYPE", "我的座標",
                "REMARK", "2024-05-01 10:00:00", "SYMBOL", "MARKER");
    }

    /** As the map starts it while recording track 5. */
    private static EditLatLon fromRecording() {
        return start(EditLatLon.class, "CALL_FROM", "MAP_RECORDING", "ACTION", "INSERT", "GPX_ID", 5,
                "NAME", "001.", "LAT", 24.5, "LON", 121.25, "ELE", 2000.0, "TIME", "2024-05-01T02:03:04",
                "SYMBOL", "MARKER");
    }

    /** As GpxWpt.gotoEditLatLon starts it for waypoint id of track 7. */
    private static EditLatLon fromWptList(int id, String path) {
        return start(EditLatLon.class, "CALL_FROM", "WPT_LIST", "ACTION", "UPDATE", "REC_ID", id,
                "NAME", "甲", "LAT", 24.1, "LON", 121.1, "ELE", 100.0, "TYPE", "2024-05-01T01:00:00",
                "TIME", "2024-05-01T01:00:00", "REMARK", "r甲", "SYMBOL", "MARKER", "MEDIA", 0,
                "PATH", path, "GPX_ID", 7);
    }

    /**
     * Inserts a WPT row of track 7 whose remark is "r" followed by the name, with media 0. The new
     * row's id is taken as the highest _id, which holds while nothing else inserts in between.
     */
    private static int wpt(String name, String path) {
        db().WPTinsert(7, 24.0, 121.0, 100, "2024-05-01T01:00:00", name, "r" + name, "MARKER", 0, path);
        return (int) queryLong("SELECT MAX(_id) FROM WPT");
    }

    @Test
    public void newMarkerBecomesMarkerRow() {
        EditLatLon e = fromDashboard();
        // The latitude extra 24.123456 is shown with six decimals.
        assertEquals("24.123456", text(e, R.id.txtLat));
        type(e, R.id.txtName, "登山口");
        e.doSave(null);
        // The dashboard caller saves into MARKER. ELE 1500.0 reads back as 1500, and REMARK keeps
        // the time text the caller passed.
        assertEquals("[登山口|24.123456|121.5|我的座標|2024-05-01 10:00:00|1500|MARKER]",
                query("SELECT NAME,LAT,LON,TYPE,REMARK,ELE,SYMBOL FROM MARKER").toString());
    }

    /** Save returns the form as typed (LAT/LON/ELE as text) plus SELECT_* as numbers; cancel returns 0. */
    @Test
    public void saveAndCancelReturnValues() {
        EditLatLon e = fromDashboard();
        type(e, R.id.txtName, "點");
        type(e, R.id.txtLat, "24.5");
        e.doSave(null);
        Intent r = shadowOf(e).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        assertEquals("INSERT", r.getStringExtra("ACTION"));
        assertEquals("點", r.getStringExtra("NAME"));
        // LAT comes back as typed, "24.5". LON was never retyped, so it has the six-decimal form
        // the form showed, and ELE comes back as "1500.0".
        assertEquals("24.5", r.getStringExtra("LAT"));
        assertEquals("121.500000", r.getStringExtra("LON"));
        assertEquals("1500.0", r.getStringExtra("ELE"));
        assertEquals("我的座標", r.getStringExtra("TYPE"));
        assertEquals("MARKER", r.getStringExtra("SYMBOL"));
        assertEquals("點", r.getStringExtra("SELECT_NAME"));
        // SELECT_LAT is a double built from the same typed latitude.
        assertEquals(24.5, r.getDoubleExtra("SELECT_LAT", 0), 0);

        EditLatLon c = fromDashboard();
        c.doCancel(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
        assertTrue(c.isFinishing());
    }

    /** A marker needs a name, and a point must lie on the globe; the screen stays open. */
    @Test
    public void saveRefusesNoNameAndOffGlobePoint() {
        EditLatLon e = fromDashboard();
        e.doSave(null);
        // The blank name is refused before the coordinates are looked at.
        assertEquals("名稱 不可空白", ShadowToast.getTextOfLatestToast());
        type(e, R.id.txtName, "點");
        type(e, R.id.txtLon, "180.5");
        e.doSave(null);
        // Only the longitude is off the globe, yet the toast gives both ranges, one per line.
        assertEquals("緯度必須在 -90 ~ 90 之間\n經度必須在 -180 ~ 180 之間", ShadowToast.getTextOfLatestToast());
        type(e, R.id.txtLon, "");
        e.doSave(null);
        // An empty longitude gets its own message. After all three refusals the screen is still
        // open and no MARKER row exists.
        assertEquals("緯度/經度 均不可空白", ShadowToast.getTextOfLatestToast());
        assertTrue(!e.isFinishing());
        assertEquals(0, query("SELECT * FROM MARKER").size());
    }

    @Test
    public void newTrackWaypointBecomesWptRow() {
        EditLatLon e = fromRecording();
        assertEquals("2024-05-01T02:03:04", text(e, R.id.txtType)); // the type box shows the time
        type(e, R.id.txtRemark, "岔路");
        e.doSave(null);
        // GPX_ID 5 comes from the extras and the remark goes into CMT. With no photo, MEDIA is 0
        // and PATH is NULL.
        assertEquals("[5|24.5|121.25|2000|2024-05-01T02:03:04|001.|岔路|MARKER|0|null]",
                query("SELECT GPX_ID,LAT,LON,ELE,TIME,NAME,CMT,SYMBOL,MEDIA,PATH FROM WPT").toString());
        assertEquals(0, query("SELECT * FROM MARKER").size());
    }

    @Test
    public void editTrackWaypointsStepAndSaveWithoutClosing() {
        int a = wpt("甲", ""), b = wpt("乙", "");
        // Both rows belong to track 7, and the editor opens on the first one, a.
        EditLatLon e = fromWptList(a, "");
        e.findViewById(R.id.btnPrevious).performClick();
        // Stepping back from the first row only shows a toast; the form stays on 甲.
        assertEquals("第一個了!!", ShadowToast.getTextOfLatestToast());
        e.findViewById(R.id.btnNext).performClick();
        assertEquals("乙", text(e, R.id.txtName));
        assertEquals("r乙", text(e, R.id.txtRemark));
        type(e, R.id.txtName, "乙二");
        // The only-save button writes 乙's new name without finishing, so stepping can go on.
        e.findViewById(R.id.btnOnlySave).performClick();
        assertTrue(!e.isFinishing());
        e.findViewById(R.id.btnNext).performClick();
        assertEquals("最後一個了!!", ShadowToast.getTextOfLatestToast());
        e.findViewById(R.id.btnPrevious).performClick();
        assertEquals("甲", text(e, R.id.txtName));
        // Only 乙 changed in the table. Stepping back reloaded 甲 from its row.
        assertEquals("[" + a + "|甲, " + b + "|乙二]", query("SELECT _id,NAME FROM WPT ORDER BY _id").toString());
    }

    @Test
    public void pickSymbolAndType() {
        db().MarkerInsert("x", 24, 121, 0, "小百岳", "", "MARKER");
        EditLatLon e = fromDashboard();
        e.findViewById(R.id.btnSymbol).performClick();
        // Item 2 of the symbol list is stored as SURVEYPOINT, and the button shows its label.
        clickItem(2);
        assertEquals("測量點", ((Button) e.findViewById(R.id.btnSymbol)).getText().toString());
        e.findViewById(R.id.btnType).performClick();
        // Item 0 here is 小百岳, the type of the one marker inserted above.
        clickItem(0);
        assertEquals("小百岳", text(e, R.id.txtType));
        type(e, R.id.txtName, "基石");
        e.doSave(null);
        assertEquals("[基石|小百岳|SURVEYPOINT]", query("SELECT NAME,TYPE,SYMBOL FROM MARKER WHERE NAME='基石'").toString());
    }

    /** Camera: permission, a MediaStore entry, ACTION_IMAGE_CAPTURE into it; the waypoint keeps it. */
    @Test
    public void takePhotoForRecordedWaypoint() {
        // The camera path needs the CAMERA permission, so it is granted before the menu item is
        // clicked.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        EditLatLon e = fromRecording();
        shadowOf(e).clickMenuItem(R.id.btnCamera);
        Intent camera = shadowOf(e).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is a new MediaStore images entry, so the photo's location is fixed before the
        // camera returns. The returned intent itself is empty.
        assertTrue(String.valueOf(out), String.valueOf(out).startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        shadowOf(e).receiveResult(camera, Activity.RESULT_OK, new Intent());
        e.doSave(null);
        // MEDIA becomes 1 and PATH becomes the MediaStore URI, and the same URI is returned as
        // PATH.
        assertEquals("[1|" + out + "]", query("SELECT MEDIA,PATH FROM WPT").toString());
        assertEquals(out.toString(), shadowOf(e).getResultIntent().getStringExtra("PATH"));
    }

    /** A photo taken and then removed is neither stored nor returned. */
    @Test
    public void removedPhotoIsNotKept() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        EditLatLon e = fromRecording();
        shadowOf(e).clickMenuItem(R.id.btnCamera);
        shadowOf(e).receiveResult(shadowOf(e).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        e.findViewById(R.id.btnDeletePicture).performClick();
        e.doSave(null);
        // After the delete button the row has MEDIA 0 and PATH NULL, as if no photo had been
        // taken.
        assertEquals("[0|null]", query("SELECT MEDIA,PATH FROM WPT").toString());
        assertNull(shadowOf(e).getResultIntent().getStringExtra("PATH"));
    }

    /** Pick from the gallery, view it in PictureViewer, remove it and bring it back. */
    @Test
    public void pickViewAndRemovePhoto() {
        File jpg = wadi("pic/a.jpg");
        // The row starts with "/old.jpg" as its picture, and the same path goes into the editor's
        // extras.
        int id = wpt("甲", "/old.jpg");
        EditLatLon e = fromWptList(id, "/old.jpg");
        shadowOf(e).clickMenuItem(R.id.btnChoosePicture);
        Intent pick = shadowOf(e).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(e).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
        e.findViewById(R.id.imgWaypoint).performClick();
        Intent view = next(e);
        assertEquals(PictureViewer.class.getName(), view.getComponent().getClassName());
        // After the pick, the viewer gets the picked file's path, not the row's old one.
        assertEquals(jpg.getPath(), view.getStringExtra("FILE_PATH"));
        assertEquals("甲", view.getStringExtra("NAME"));
        e.findViewById(R.id.btnDeletePicture).performClick();
        e.doOnlySave(null);
        // With the picture removed, PATH is stored as an empty string, so the single row prints as
        // "[]".
        assertEquals("[]", query("SELECT PATH FROM WPT").toString());
        e.findViewById(R.id.btnUndo).performClick();
        e.doOnlySave(null);
        // Undo restores the path the editor opened with, "/old.jpg", not the picked a.jpg.
        assertEquals("[/old.jpg]", query("SELECT PATH FROM WPT").toString());
    }

    /** Camera and gallery are refused for marker callers. */
    @Test
    public void noPhotoForMarkers() {
        EditLatLon e = fromDashboard();
        shadowOf(e).clickMenuItem(R.id.btnCamera);
        assertEquals("不可使用相機功能!!", ShadowToast.getTextOfLatestToast());
        shadowOf(e).clickMenuItem(R.id.btnChoosePicture);
        assertEquals("不可使用相片挑選功能!!", ShadowToast.getTextOfLatestToast());
        // Both refusals are toasts only; no activity is started.
        assertNull(next(e));
    }

    @Test
    public void mapWeatherWindySunriseShareAndGpsTran() {
        EditLatLon e = fromDashboard();
        type(e, R.id.txtName, "點");
        type(e, R.id.txtLat, "24.5");
        shadowOf(e).clickMenuItem(R.id.mapThis);
        // The geo URI uses the typed 24.5 and the shown longitude, both with six decimals.
        assertEquals("geo:24.500000,121.500000?q=24.500000,121.500000", next(e).getData().toString());
        shadowOf(e).clickMenuItem(R.id.openWeather);
        Intent w = next(e);
        assertEquals(OpenWeather.class.getName(), w.getComponent().getClassName());
        assertEquals(24.5, w.getDoubleExtra("LAT", 0), 0);
        shadowOf(e).clickMenuItem(R.id.windyHere);
        // Windy gets four-decimal coordinates followed by ",15", passed in a URI extra rather than
        // as the intent's data.
        assertEquals("https://www.windy.com/?24.5000,121.5000,15", next(e).getStringExtra("URI"));
        shadowOf(e).clickMenuItem(R.id.sunriseSunset);
        assertEquals(SunriseSunset.class.getName(), next(e).getComponent().getClassName());
        shadowOf(e).clickMenuItem(R.id.sendThis);
        // The share goes through a chooser, so the text is in the intent wrapped under
        // EXTRA_INTENT.
        Intent share = next(e).getParcelableExtra(Intent.EXTRA_INTENT);
        String msg = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(msg, msg.contains("名稱: 點\n緯度: 24.500000\n經度: 121.500000\n"));
        shadowOf(e).clickMenuItem(R.id.transLocation);
        // The coordinate converter is started for a result and gets LAT and LON as doubles.
        Intent t = shadowOf(e).getNextStartedActivityForResult().intent;
        assertEquals(GpsTran.class.getName(), t.getComponent().getClassName());
        assertEquals(24.5, t.getDoubleExtra("LAT", 0), 0);
        assertEquals(121.5, t.getDoubleExtra("LON", 0), 0);
    }
}
