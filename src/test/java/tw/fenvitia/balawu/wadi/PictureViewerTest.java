package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import tw.fenvitia.balawu.TestKit;

public class PictureViewerTest extends TestKit {
    /** A 40x30 JPEG with the EXIF shooting time and GPS position a phone camera writes. */
    private static File photo(String rel) throws Exception {
        File f = wadi(rel);
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:01 09:02:03");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "23/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "121/1,15/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        return f;
    }

    private static void assertShows(PictureViewer viewer, String info) {
        Bitmap shown = ReflectionHelpers.getField(viewer.findViewById(R.id.imgPicture), "sourceBitmap");
        assertNotNull(shown);
        assertEquals(4f / 3, (float) shown.getWidth() / shown.getHeight(), 0.05);
        assertEquals(info, ((TextView) viewer.findViewById(R.id.txtPictureInfo)).getText().toString());
    }

    /** FileChooser / GpxSummary pass only the path: name, position and time come from the picture. */
    @Test
    public void showsPictureByPath() throws Exception {
        File f = photo("pic/peak.jpg");
        PictureViewer viewer = start(PictureViewer.class, "FILE_PATH", f.getPath());
        assertShows(viewer, "名稱：peak.jpg\n座標：23.500000,121.250000\n時間：2024-05-01 09:02:03");
    }

    /** EditLatLon passes a content Uri it could not resolve, with the marker's name, position and time. */
    @Test
    public void showsPictureByContentUri() throws Exception {
        File f = photo("pic/camp.jpg");
        String uri = FileProvider.getUriForFile(app(), "tw.fenvitia.balawu.wadi.fileprovider", f).toString();
        PictureViewer viewer = start(PictureViewer.class, "FILE_PATH", uri, "NAME", "營地",
                "LAT", "24.1", "LON", "121.2", "TIME", "2024-05-02 10:00:00");
        assertShows(viewer, "名稱：營地\n座標：24.1, 121.2\n時間：2024-05-02 10:00:00");
    }

    /** Dashboard's empty path: the app's file chooser picks a .jpg, then the viewer shows it. */
    @Test
    public void picksPictureAfterEmptyPath() throws Exception {
        File f = photo("pic/lake.jpg");
        PictureViewer viewer = start(PictureViewer.class, "FILE_PATH", "");
        Intent pick = next(viewer);
        assertEquals(FileChooser.class.getName(), pick.getComponent().getClassName());
        assertEquals("*.jpg", pick.getStringExtra("FILE_FILTER"));
        shadowOf(viewer).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("SELECT_FILE", f.getPath()));
        assertShows(viewer, "名稱：lake.jpg\n座標：23.500000,121.250000\n時間：2024-05-01 09:02:03");
    }

    /**
     * A 2000x1100 picture in a 1000x500 view is fitted by its height (factor 2.2 beats 2): 909x500.
     * A 4000x1000 one shown next is fitted by its width, flush left.
     */
    @Test
    public void pictureFitsInsideTheView() {
        tw.fenvitia.balawu.toolbox.MyImageView v = new tw.fenvitia.balawu.toolbox.MyImageView(app());
        v.layout(0, 0, 1000, 500);
        v.setImageBitmap(Bitmap.createBitmap(2000, 1100, Bitmap.Config.ARGB_8888));
        v.draw(new android.graphics.Canvas(Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888)));
        assertEquals(909, (float) ReflectionHelpers.getField(v, "currentBitmapWidth"), 1);
        assertEquals(500, (float) ReflectionHelpers.getField(v, "currentBitmapHeight"), 1);
        v.setImageBitmap(Bitmap.createBitmap(4000, 1000, Bitmap.Config.ARGB_8888));
        v.setViewStatus(tw.fenvitia.balawu.toolbox.MyImageView.STATUS_INIT);
        v.draw(new android.graphics.Canvas(Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888)));
        assertEquals(0, (float) ReflectionHelpers.getField(v, "totalTranslateX"), 1e-3);
    }
}
