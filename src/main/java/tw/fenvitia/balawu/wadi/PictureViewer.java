package tw.fenvitia.balawu.wadi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.mapsforge.core.model.LatLong;

import java.io.File;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.MyImageView;

/**
 * Shows one picture with its name, position and time. The extras FILE_PATH (a file path or a
 * content Uri string), NAME, LAT, LON and TIME are all optional Strings; what is missing is read
 * from the picture (file name, EXIF position, EXIF date). An empty FILE_PATH lets the user pick a
 * picture with the file chooser first.
 */
public class PictureViewer extends AppCompatActivity {
    private static final int REQUEST_CHOOSE_PICTURE = 110;

    MyImageView imgPicture;
    TextView txtPictureInfo;
    String filePath, picName, picLat, picLon, picTime;
    BalaTool tool = new BalaTool(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tool.setNormalMode(R.layout.activity_picture_viewer, R.id.toolbarPictureViewer, false);

        imgPicture = (MyImageView) findViewById(R.id.imgPicture);
        txtPictureInfo = (TextView) findViewById(R.id.txtPictureInfo);

        Intent it = getIntent();
        filePath = getExtraString(it, "FILE_PATH");
        picName = getExtraString(it, "NAME");
        picLat = getExtraString(it, "LAT");
        picLon = getExtraString(it, "LON");
        picTime = getExtraString(it, "TIME");

        if (tool.isEmptyString(filePath)) {
            choosePicture();
        } else {
            showPicture();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CHOOSE_PICTURE) return;
        String selFile = resultCode == RESULT_OK && data != null ? data.getStringExtra("SELECT_FILE") : null;
        if (tool.isEmptyString(selFile)) {
            // Nothing picked and nothing shown yet: leave the viewer.
            if (tool.isEmptyString(filePath)) finish();
            return;
        }
        // A picked picture has only what the picture itself holds.
        filePath = selFile;
        picName = "";
        picLat = "";
        picLon = "";
        picTime = "";
        showPicture();
    }

    public void choosePicture() {
        Intent intent = tool.getIntentFileChooser(this, "TREE");
        intent.putExtra("FILE_FILTER", "*.jpg");
        startActivityForResult(intent, REQUEST_CHOOSE_PICTURE);
    }

    public void showPicture() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Bitmap bitmap = tool.UriString2Bitmap(filePath, dm.widthPixels, dm.heightPixels, true);
        if (bitmap == null) {
            tool.showMessage("無法開啟照片!!\n" + filePath);
        } else {
            imgPicture.setImageBitmap(bitmap);
            imgPicture.setViewStatus(MyImageView.STATUS_INIT);
        }

        // The name defaults to the file name, the position and time to the picture's EXIF data.
        String name = picName;
        if (tool.isEmptyString(name)) {
            String path = filePath.startsWith("content:") ? Uri.parse(filePath).getLastPathSegment() : filePath;
            name = path == null ? "" : new File(path).getName();
        }
        String position = "";
        if (tool.isNotEmptyString(picLat) && tool.isNotEmptyString(picLon)) {
            position = picLat + ", " + picLon;
        } else {
            LatLong latLong = tool.getPictureLatLong(filePath);
            if (latLong != null) position = tool.latLong2String(latLong);
        }
        String time = tool.isNotEmptyString(picTime) ? picTime : tool.getPictureDate(filePath);

        if (getSupportActionBar() != null) getSupportActionBar().setTitle(name);
        String info = "名稱：" + name;
        if (tool.isNotEmptyString(position)) info += "\n座標：" + position;
        if (tool.isNotEmptyString(time)) info += "\n時間：" + time;
        txtPictureInfo.setText(info);
    }

    private String getExtraString(Intent it, String key) {
        String value = it.getStringExtra(key);
        return value == null ? "" : value;
    }
}
