/*
 * Edits one photo layer, which is stored as a small key=value text file whose name, minus
 * ".layer", is the layer name and whose lines hold the LAT and LON ranges, ALPHA, PATH and URL.
 * onCreate reads the ACTION and FILE_PATH extras, loads folder paths from preferences, parses the
 * file into the in* fields and copies them into the text fields. Dialogs opened from the fields
 * write back to both the in* field and its EditText, and a picked gallery image replaces the
 * picture path. doSave reads only the EditTexts, validates them, writes the file for INSERT or
 * UPDATE and returns ACTION with RESULT_OK.
 */
package tw.fenvitia.balawu.wadi;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.DialogEditText;
import tw.fenvitia.balawu.toolbox.SeekBarChooser;

public class EditJpegLayer extends AppCompatActivity {

    /**
     * Added to the layer name to build the file name, and removed from the file name when a layer
     * is loaded.
     */
    private final static String LAYER_FILE_EXTENSION = ".layer";
    private static final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    private static final String WADI_PATH= ROOT + File.separator + "wadi" + File.separator;
    /**
     * Not final, because readCookies replaces both folders with the preference value; PIC_PATH
     * always sits in a "pic" subfolder of JPEG_LAYER_PATH.
     */
    private String JPEG_LAYER_PATH = WADI_PATH + "jpegLayer";
    private String PIC_PATH = JPEG_LAYER_PATH + File.separator + "pic";
    BalaTool tool = new BalaTool(this);

    EditText txtLayerName, txtMinLat, txtMinLon, txtMaxLat, txtMaxLon, txtAlpha, txtPath, txtUrl;
    ImageView imgPicture;
    ImageButton btnDeletePicture, btnUndo;
    static final int REQUEST_VIEW_PICTURE = 8200;

    /**
     * doWhat is "INSERT", "UPDATE" or "VIEW" and decides both the duplicate-name check and whether
     * doSave writes anything.
     */
    String callFrom, doWhat;
    /**
     * Picture path as loaded from the file, kept so doUnDeletePicture can restore it after a
     * delete or a new pick.
     */
    String savePath;
    String inLayerName;
    /**
     * 999 marks a bound that was not read; showData then displays it as "999.000000".
     */
    double inMinLat, inMinLon, inMaxLat, inMaxLon;
    /**
     * Transparency, checked in doSave to be 0..255; 128 unless the file gives a numeric ALPHA.
     */
    int inAlpha;
    String inJpegPath, inUrl;
    /**
     * inFilePath is the layer file being edited, and inFileParent is the folder a saved layer is
     * written to.
     */
    String inFilePath, inFileParent, uriFullPath;
    Uri uriImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tool.setNormalMode(R.layout.activity_edit_jpeg_layer, R.id.editLatLonToolbar, false);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle("修改照片圖層");
        }
        // Must run before getDataFromFile, which copies JPEG_LAYER_PATH into inFileParent as the
        // default save folder.
        readCookies();

        imgPicture   = (ImageView) findViewById(R.id.imgPicture);
        btnDeletePicture  = (ImageButton) findViewById(R.id.btnDeletePicture);
        btnUndo  = (ImageButton) findViewById(R.id.btnUndo);
        txtLayerName = (EditText) findViewById(R.id.txtLayerName);
        txtMinLat = (EditText) findViewById(R.id.txtMinLat);
        txtMaxLat = (EditText) findViewById(R.id.txtMaxLat);
        txtMinLon = (EditText) findViewById(R.id.txtMinLon);
        txtMaxLon = (EditText) findViewById(R.id.txtMaxLon);
        txtAlpha  = (EditText) findViewById(R.id.txtAlpha);
        txtPath   = (EditText) findViewById(R.id.txtPath);
        txtUrl    = (EditText) findViewById(R.id.txtUrl);

        // 接收資料
        Intent intent = getIntent();

        callFrom = intent.getStringExtra("CALL_FROM");
        doWhat = intent.getStringExtra("ACTION");
        inFilePath = intent.getStringExtra("FILE_PATH");
        // Needs doWhat set first, because for INSERT the file is not read at all.
        getDataFromFile(inFilePath);

        if (inJpegPath == null) {
            inJpegPath = "";
        }
        // Snapshot taken before any edit or pick, so undo returns to the loaded picture.
        savePath = inJpegPath;
        callFrom = (callFrom != null) ? callFrom : "";

        // Any other action keeps the title set above.
        switch (doWhat) {
            case "INSERT":
                getSupportActionBar().setTitle("新增照片圖層");
                break;
            case "UPDATE":
                getSupportActionBar().setTitle("修改照片圖層");
                break;
            case "VIEW":
                getSupportActionBar().setTitle("查看照片圖層");
                break;
            default:
                break;
        }

        showData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_jpeg_layer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        switch (id) {
            case R.id.btnChoosePicture:
                pickPicture();
                break;

            case android.R.id.home:
                finish();
                break;
        }

        // Still passes every item to the superclass after handling it here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 280 is the request code used by pickPicture.
                case 280:
                    Uri uriSelectedImage = intent.getData();
                    if (uriSelectedImage != null) {
                        // The content URI is turned into a file; if that gives null, the current
                        // picture stays. savePath is not changed, so undo goes back to the loaded
                        // picture, not this one.
                        File selectedFile = BalaTool.getFileFromUri(uriSelectedImage, this);
                        if (selectedFile != null) {
                            inJpegPath = selectedFile.getAbsolutePath();
                            showPicture();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * 從檔案讀內容
     * @param path 檔案路徑
     */
    private void getDataFromFile(String path) {
        // Defaults are set first, so an early return or a failed read leaves an empty layer with
        // 999 bounds and alpha 128.
        inLayerName = "";
        inMinLat = 999;
        inMinLon = 999;
        inMaxLat = 999;
        inMaxLon = 999;
        inAlpha = 128;
        inJpegPath = "";
        inUrl = "";
        inFileParent = JPEG_LAYER_PATH;

        if (!doWhat.equals("INSERT")) {
            if (tool.isEmptyString(path)) {
                return;
            }

            File file = new File(path);
            if (!file.exists()) {
                return;
            }

            String realPath = file.getAbsolutePath();
            if (!tool.isLayerFile(realPath)) {
                return;
            }

            // A file "river.layer" gives the layer name "river".
            inLayerName = file.getName().replace(LAYER_FILE_EXTENSION, "");
            // Keeps a saved layer in the folder it was loaded from.
            inFileParent = file.getParent();
            String line;
            FileReader fileReader;
            try {
                fileReader = new FileReader(realPath);
                BufferedReader bufferedReader = new BufferedReader(fileReader);

                while ((line = bufferedReader.readLine()) != null) {
                    String pairs[] = line.split("=", 2);
                    // Lines without '=' are skipped. Only the first '=' separates key and value,
                    // so a value may itself contain '='.
                    if (pairs.length >= 2) {
                        // Keys are matched without regard to case, values are kept as they are,
                        // and unknown keys are ignored. A repeated key overwrites the earlier
                        // value.
                        String attr = pairs[0].toUpperCase();
                        String value = pairs[1];
                        // Only ALPHA uses this test; a non-numeric ALPHA keeps 128.
                        boolean inputIsNumber = tool.isNumeric(value);
                        switch (attr) {
                            case "PATH":
                                inJpegPath = value;
                                break;
                            case "URL":
                                inUrl = value;
                                break;
                            case "LAT":
                                // The value has the form "min-max", for example
                                // "23.500000-25.300000". With no separating '-', both bounds keep 999.
                                String all[] = splitRange(value);
                                if (all.length > 1) {
                                    inMinLat = tool.string2Double(all[0]);
                                    inMaxLat = tool.string2Double(all[1]);
                                }
                                break;
                            case "LON":
                                all = splitRange(value);
                                if (all.length > 1) {
                                    inMinLon = tool.string2Double(all[0]);
                                    inMaxLon = tool.string2Double(all[1]);
                                }
                                break;
                            case "ALPHA":
                                if (inputIsNumber) {
                                    inAlpha = tool.string2Integer(value);
                                }
                                break;
                        }

                    }
                }
                bufferedReader.close();

                // The missing-picture warning is shown only when all four bounds were read, and it
                // does not clear the path.
                if ((inMinLat != 999) && (inMinLon != 999) &&
                        (inMaxLat != 999) && (inMaxLon != 999)) {
                    // 圖層都準備好了, 再檢查是否有照片檔
                    if (tool.isNotEmptyString(inJpegPath)) {
                        file = new File(inJpegPath);
                        if (!file.exists()) {
                            tool.showMessage("無此照片檔:" + inJpegPath);
                        }
                    }
                }
            }  catch (Exception e) {
                // Any read error is only logged; fields parsed before the error keep their values.
                e.printStackTrace();
            }
        }
    }

    /**
     * Splits "min-max" at the first '-' after index 0, so a negative minimum keeps its sign:
     * "-23.5-25.3" has sep 5 and gives "-23.5" and "25.3". A value with no later '-', such as
     * "23.5" or "", returns one element, which callers treat as no range.
     */
    static String[] splitRange(String value) {
        int sep = value.indexOf('-', 1);
        if (sep < 0) {
            return new String[] { value };
        }
        return new String[] { value.substring(0, sep), value.substring(sep + 1) };
    }

    /**
     * Bounds are shown with six decimals, matching the format doSave writes and the "999.000000"
     * sentinel textInputer looks for.
     */
    private void showData() {
        txtLayerName.setText(inLayerName);
        txtMinLat.setText(String.format("%.6f", inMinLat));
        txtMaxLat.setText(String.format("%.6f", inMaxLat));
        txtMinLon.setText(String.format("%.6f", inMinLon));
        txtMaxLon.setText(String.format("%.6f", inMaxLon));
        txtAlpha.setText(String.format("%d", inAlpha));
        txtPath.setText(inJpegPath);
        txtUrl.setText(inUrl);
        showPicture();
    }

 /**
  * A "content:" string is resolved to a file through BalaTool; any other string is taken as a file
  * path. An empty path, or a URI that resolves to no file, gives false.
  */
 public boolean isPictureFileExist(String jpegPath) {
        if (tool.isEmptyString(jpegPath)) {
            return false;
        }

        File file;
        if(jpegPath.startsWith("content:")) {
            Uri uri = Uri.parse(jpegPath);
            file = BalaTool.getFileFromUri(uri, this);
            if (file != null) {
                jpegPath = file.getAbsolutePath();
            }
        } else {
            file = new File(jpegPath);
        }
        return file != null && file.exists();
    }
    /**
     * 沒有照片檔就選取照片
     * @param view
     */
    public void takePicture(View view) {
        String jpegPath = inJpegPath;
        if (tool.isNotEmptyString(jpegPath)) {
            if (isPictureFileExist(jpegPath)) {
                Intent intent = new Intent(this, PictureViewer.class);
                intent.putExtra("FILE_PATH", jpegPath);
                intent.putExtra("NAME", txtLayerName.getText().toString());
                intent.putExtra("LAT", txtMinLat.getText().toString());
                intent.putExtra("LON", txtMinLon.getText().toString());
                startActivity(intent);
            } else {
                tool.showMessage("照片檔不存在!!");
                pickPicture();
            }
        } else {
            pickPicture();
        }
    }

    /**
     * 開啟圖檔
     */
    private void showPicture() {
        // An empty path shows the built-in placeholder image. If decoding gives null, the previous
        // image stays. The path text is refreshed in both cases, so a deleted picture also empties
        // txtPath.
        String jpegPath = inJpegPath;
        if (tool.isEmptyString(jpegPath)) {
            imgPicture.setImageBitmap(tool.resource2Bitmap(R.drawable.wadi_180));
            txtPath.setText(inJpegPath);
            return;
        }
        Bitmap bitmap = tool.UriString2Bitmap(jpegPath, 300, 300, true);
        if (bitmap != null) {
            imgPicture.setImageBitmap(bitmap);
        }
        txtPath.setText(inJpegPath);
    }

    private void pickPicture() {
        Intent pictureIntent = new Intent();
        pictureIntent.setAction(Intent.ACTION_PICK);
        // Picks from the shared image collection; the result comes back to onActivityResult under
        // code 280.
        pictureIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(pictureIntent, 280);
    }

    /**
     * 取消
     * @param view
     */
    public void doCancel(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Checks run in this order: name, duplicate file, blank bounds, lat/lon check, alpha range,
     * picture path. The first failure shows a message and stops the save.
     */
    public void doSave(View view) {
        String inputLayerName, inputLatMinS, inputLatMaxS, inputLonMinS, inputLonMaxS, inputAlphaS, inputPathS, inputUrlS;
        inputLayerName = txtLayerName.getText().toString();
        inputLatMinS = txtMinLat.getText().toString();
        inputLatMaxS = txtMaxLat.getText().toString();
        inputLonMinS = txtMinLon.getText().toString();
        inputLonMaxS = txtMaxLon.getText().toString();
        inputAlphaS  = txtAlpha.getText().toString();
        inputPathS   = txtPath.getText().toString();
        inputUrlS    = txtUrl.getText().toString();

        // 圖層名不可為空, 或重複
        if (tool.isEmptyString(inputLayerName)) {
            tool.showMessage("圖層名稱不可為空!!");
            return;
        }
        String layerFile = tool.addFileSeparator(inFileParent) + inputLayerName + LAYER_FILE_EXTENSION;
        File fileLayer = new File(layerFile);
        // For INSERT any existing file with this name is rejected. For UPDATE it is rejected only
        // if it is a different file from the one being edited, so keeping the same name passes.
        // VIEW is never rejected here.
        if (fileLayer.exists()) {
            // 圖層檔已存在
            if (doWhat.equals("INSERT")) {
                tool.showMessage("圖層名稱已存在, 不可重複!!");
                return;
            }
            if (doWhat.equals("UPDATE") && (inFilePath == null ||
                    !fileLayer.getAbsolutePath().equals(new File(inFilePath).getAbsolutePath()))) {
                tool.showMessage("圖層名稱已存在, 不可重複!!");
                return;
            }
        }

        // 檢查空白
        if (inputLatMinS.length() == 0 || inputLonMinS.length() == 0 ||
                inputLatMaxS.length() == 0 || inputLonMaxS.length() == 0) {
            tool.showMessage("緯度/經度 均不可空白");
            return;
        }

        // 檢查輸入
        String message = tool.checkLatLon(inputLatMinS, inputLonMinS) +
                tool.checkLatLon(inputLatMaxS, inputLonMaxS);
        if (message.length() > 0) {
            tool.showMessage(message);
            return;
        }
        double inputMinLat = tool.string2Double(inputLatMinS);
        double inputMaxLat = tool.string2Double(inputLatMaxS);
        double inputMinLon = tool.string2Double(inputLonMinS);
        double inputMaxLon = tool.string2Double(inputLonMaxS);
        // Alpha comes from the text field, so a value typed outside 0..255 stops the save.
        int inputAlpha = tool.string2Integer(inputAlphaS);
        if (inputAlpha < 0 || inputAlpha > 255) {
            tool.showMessage("透明度必需為 0~255");
            return;
        }
        // 檢查照片檔
        if (tool.isEmptyString(inputPathS)) {
            tool.showMessage("照片檔不可為空!!");
            return;
        }

        // A missing picture in an existing folder only warns and the save goes on. A missing
        // folder, or a path with no parent, stops the save.
        File file = new File(inputPathS);
        if (!file.exists()) {
            String pathFolder = file.getParent();
            boolean hasParent = pathFolder != null;
            if (hasParent) {
                hasParent = new File(pathFolder).exists();
            }
            if (hasParent){
                tool.showMessage("照片檔不存在!!");
            } else {
                tool.showMessage("照片檔目錄不存在");
                return;
            }

        }

        // Written in the same format getDataFromFile reads, for example
        // "LAT=-23.500000-25.300000", which splitRange splits after the leading minus.
        message = String.format("LAT=%.6f-%.6f\n", inputMinLat, inputMaxLat) +
                String.format("LON=%.6f-%.6f\n", inputMinLon, inputMaxLon);
        message += String.format("ALPHA=%d\n", inputAlpha);
        message += String.format("PATH=%s\n", inputPathS);
        message += String.format("URL=%s\n", inputUrlS);

        switch (doWhat) {
            case "INSERT":
                // 新圖層, 可以直接存
                tool.saveText2File(message, layerFile);
                break;
            case "UPDATE":
                // 圖層名可變更, 要刪舊圖層檔, 再用新檔名存檔
                tool.deleteFile(inFilePath);
                tool.saveText2File(message, layerFile);
                break;
            default:
                break;
        }

        // VIEW writes no file but still returns RESULT_OK with its ACTION.
        Intent data = new Intent();
        data.putExtra("ACTION", doWhat);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Clears only the in-memory path and its field; the layer file is changed only when doSave
     * runs.
     */
    public void doDeletePicture(View view) {
        inJpegPath = "";
        showPicture();
    }

    public void doUnDeletePicture(View view) {
        inJpegPath = savePath;
        showPicture();
    }

    /**
     * Each dialog starts from the in* field, not from the current text of the EditText.
     */
    public void whichClicked(View view) {
        switch (view.getId()) {
            case R.id.txtAlpha:
                chooseSeeker("ANY_ALPHA");
                break;
            case R.id.txtLayerName:
                textInputer("LAYER_NAME", "圖層名稱", inLayerName);
                break;
            case R.id.txtMinLat:
                textInputer("MIN_LAT", "起始緯度", String.format("%.6f", inMinLat));
                break;
            case R.id.txtMinLon:
                textInputer("MIN_LON", "起始經度", String.format("%.6f", inMinLon));
                break;
            case R.id.txtMaxLat:
                textInputer("MAX_LAT", "截止緯度", String.format("%.6f", inMaxLat));
                break;
            case R.id.txtMaxLon:
                textInputer("MAX_LON", "截止經度", String.format("%.6f", inMaxLon));
                break;
            case R.id.txtPath:
                textInputer("SAVE_PATH", "照片路徑", inJpegPath);
                break;
            case R.id.txtUrl:
                textInputer("URL", "網址", inUrl);
                break;
        }
    }

    /**
     * show 一個可以輸入文字的對話框
     * @param key 可識別的鍵值
     * @param title 對話框標題
     * @param saveText 舊值
     */
    private void textInputer(final String key, String title, final String saveText) {
        // A bound still at the 999 sentinel opens blank. An empty picture path is prefilled as
        // PIC_PATH/<layer>.jpg; for example, layer "river" gives ".../pic/river.jpg".
        String savedText = saveText;
        String minMaxKey = "MIN_LAT,MIN_LON,MAX_LAT,MAX_LON";
        if (minMaxKey.contains(key) && savedText.equals("999.000000")) {
            savedText = "";
        } else if (key.equals("SAVE_PATH")) {
            if (tool.isEmptyString(savedText)) {
                savedText = tool.addFileSeparator(PIC_PATH) + inLayerName + ".jpg";
            }
        }

        final DialogEditText dialogView = new DialogEditText(this, tool.checkNullString(title), "", tool.checkNullString(savedText));

        new AlertDialog.Builder(this).setView(dialogView)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 檢查輸入的是否合理
                        String result = dialogView.getInputText();
                        if (result != null) {
                            // Compared with the original saveText, not the adjusted text, so input
                            // equal to the old value is ignored. Leaving a sentinel bound blank
                            // gives "", which differs from "999.000000" and so reaches the
                            // not-blank check.
                            if (!result.equals(saveText)) {
                                switch (key) {
                                    case "LAYER_NAME":
                                        if (tool.isEmptyString(result)) {
                                            tool.showDialogMessage("不可空白", "圖層名稱不可空白");
                                            return;
                                        }
                                        inLayerName = result;
                                        txtLayerName.setText(result);
                                        if (tool.isEmptyString(inJpegPath)) {
                                            // Renaming fills in the default picture path only when
                                            // no picture is set, so an existing path is never
                                            // replaced.
                                            inJpegPath = tool.addFileSeparator(PIC_PATH) + inLayerName + ".jpg";
                                            txtPath.setText(inJpegPath);
                                        }
                                        break;
                                    case "MIN_LAT":
                                        if (tool.isEmptyString(result)) {
                                            tool.showDialogMessage("不可空白", "緯度不可空白");
                                            return;
                                        }
                                        // Stores whatever tool.checkLat returns for the typed text
                                        // and shows it with six decimals; the other bounds use
                                        // checkLat or checkLon in the same way.
                                        inMinLat = tool.checkLat(result);
                                        txtMinLat.setText(String.format("%.6f", inMinLat));
                                        break;
                                    case "MAX_LAT":
                                        if (tool.isEmptyString(result)) {
                                            tool.showDialogMessage("不可空白", "緯度不可空白");
                                            return;
                                        }
                                        inMaxLat = tool.checkLat(result);
                                        txtMaxLat.setText(String.format("%.6f", inMaxLat));
                                        break;
                                    case "MIN_LON":
                                        if (tool.isEmptyString(result)) {
                                            tool.showDialogMessage("不可空白", "經度不可空白");
                                            return;
                                        }
                                        inMinLon = tool.checkLon(result);
                                        txtMinLon.setText(String.format("%.6f", inMinLon));
                                        break;
                                    case "MAX_LON":
                                        if (tool.isEmptyString(result)) {
                                            tool.showDialogMessage("不可空白", "經度不可空白");
                                            return;
                                        }
                                        inMaxLon = tool.checkLon(result);
                                        txtMaxLon.setText(String.format("%.6f", inMaxLon));
                                        break;
                                    case "SAVE_PATH":
                                        // Any typed path is accepted and the preview is reloaded
                                        // from it.
                                        inJpegPath = result;
                                        txtPath.setText(result);
                                        showPicture();
                                        break;
                                    case "URL":
                                        inUrl = result;
                                        txtUrl.setText(result);
                                        break;
                                } // switch
                            }
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Only "ANY_ALPHA" is configured; the dialog starts from the current alpha.
     */
    public void chooseSeeker(final String inName) {
        final SeekBarChooser dialog;
        if (tool.isEmptyString(inName)) {
            return;
        }
        dialog = new SeekBarChooser(this);
        switch (inName) {
            case "ANY_ALPHA":
                dialog.setBase(inName, inAlpha);
                break;
        }
        dialog.init();
        dialog.show();
        // The positive button is fetched after show(), and its click listener copies the chosen
        // value into inAlpha and the field before dismissing. If the button is null, no listener
        // is attached.
        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (b != null) {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (inName) {
                        case "ANY_ALPHA":
                            inAlpha = dialog.getValue();
                            txtAlpha.setText(String.format("%d", inAlpha));
                            break;
                    }
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * The layer folder comes from the "JPEG_LAYER_PATH" preference, falling back to
     * wadi/jpegLayer. The picture folder is derived from it and created here.
     */
    public void readCookies() {
        JPEG_LAYER_PATH = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("JPEG_LAYER_PATH", WADI_PATH + "jpegLayer");
        PIC_PATH = tool.addFileSeparator(JPEG_LAYER_PATH) + "pic";
        tool.makeDirectory(PIC_PATH, false);
    }
}
