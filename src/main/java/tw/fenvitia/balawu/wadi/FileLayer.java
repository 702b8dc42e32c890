/*
 * Lists track files kept in a layer directory and its "hide" subdirectory, and lets the user show
 * or hide each file by moving it between the two, rename, copy, delete or import files, give a
 * file its own line colour, and change layer settings kept in the default shared preferences.
 * readCookies loads the settings and both directory paths, then getFileList scans the two
 * directories into lstFile, one map per file. initFileList sorts that list and binds it to the
 * ListView. A tap or long press copies the row into selFile and the cur* fields, which every later
 * action reads. Colour pickers, file choosers and seek-bar dialogs report back through
 * onActivityResult request codes or button listeners, and each then saves preferences or calls
 * refreshFileList.
 */
package tw.fenvitia.balawu.wadi;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.ColorChooser;
import tw.fenvitia.balawu.toolbox.DialogEditText;
import tw.fenvitia.balawu.toolbox.FileLayerColor;
import tw.fenvitia.balawu.toolbox.SeekBarChooser;

public class FileLayer extends AppCompatActivity  {
    /**
     * Keys of each row map. The "image" value is a drawable resource id that also records whether
     * the file is shown or hidden.
     */
    private final String IMG_ITEM = "image";
    private final String NAME_ITEM = "name";
    private final String PATH_ITEM = "path";
    BalaTool tool;

    /**
     * Computed when the activity object is constructed, so the external storage root is read once
     * per instance.
     */
    private final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    private final String WADI_PATH = ROOT + File.separator + "wadi" + File.separator;
    /**
     * The show path is not final. readCookies and request code 286 overwrite it, and after each
     * change setHidePath must recompute LAYER_HIDE_PATH so the hide directory stays the "hide"
     * child of the show directory.
     */
    private String LAYER_SHOW_PATH = WADI_PATH + "layer";
    private String LAYER_HIDE_PATH = LAYER_SHOW_PATH + File.separator + "hide";

    /**
     * These two icon ids also serve as status flags. Rows from the hide directory get iconHide,
     * and curHide and batchHideShow compare against these ids to decide the direction of a move.
     */
    private final int iconHide = R.drawable.sym_circle;
    private final int iconShow = R.drawable.ic_record_start;

    ListView lv;
    /**
     * Backing list of the adapter. getFileList rebuilds it in place, so the adapter's row
     * positions always match indexes into this list.
     */
    private List<Map<String, Object>> lstFile;
    SimpleAdapter adapterFile;
    /**
     * Full path of the last tapped or long-pressed row. It stays empty until getCurrentValue runs,
     * and actions that check isEmptyString on it do nothing before then.
     */
    String selFile = "";
    /**
     * Extension used to filter the listing and the choosers. getFileList compares it against a
     * lowercased name, so "Trip.GPX" still matches ".gpx".
     */
    String filter =  ".gpx";
    boolean isGpxFile = true;
    /**
     * Row state copied by getCurrentValue. The dialogs read it later, so it must be refreshed
     * before each action.
     */
    int curHide;
    String curName;
    String curPath;

    /**
     * Stays null until onCreateOptionsMenu runs. The "enable layer" toggle in setting() recolours
     * it.
     */
    MenuItem menuItemSetting = null;

    //參數
    boolean isUseFileLayer = false;
    /**
     * Layer settings mirrored in shared preferences. These initial values match the defaults in
     * readCookies, which onCreate calls before anything reads them.
     */
    boolean isShowFileLayerMarker = false;
    boolean isShowFileLayerMarkerName = false;
    boolean isFileLayerMutiLineColor = false;
    int fileLayerMarkerAlpha = 128;
    int fileLayerPolygonAlpha = 16;
    /**
     * defFileLayerLineColor is a static constant, so it is already set when this instance
     * initializer runs.
     */
    int fileLayerLineColor = defFileLayerLineColor;
    int fileLayerLineWidth = 12;

    FileLayerColor fileLayerColor;
    List<String> lstColorFilename;
    List<String> lstColorColor;

    private static final int emptyLineColor = 0xff0077aa;
    private static final int defFileLayerLineColor = 0xffffb000;
    /**
     * Per-file colour state. oneFileName is set by chooseOneFileColor before the colour picker
     * opens, and result code 771 reads it to know which file the returned colour belongs to.
     */
    int oneFileColor = fileLayerLineColor;
    int oldFileColor = oneFileColor;
    String oneFileName="";

    /**
     * The helper is created in the constructor, so it already exists when onCreate and the
     * field-driven methods use it.
     */
    public FileLayer() {
        tool = new BalaTool(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes the layout and toolbar ids to the helper. This must run before findViewById looks
        // up the ListView below.
        tool.setNormalMode(R.layout.activity_file_layer, R.id.toolbarFileLayer, false);

        // Settings are read first so the saved layer path, not the field default, decides which
        // directories are created and scanned.
        readCookies();
        tool.makeDirectory(WADI_PATH, false);
        tool.makeDirectory(LAYER_SHOW_PATH, false);
        tool.makeDirectory(LAYER_HIDE_PATH, false);

        // Decides whether getFileList also accepts any name that tool.isGpxFile accepts, besides
        // names ending with the filter.
        isGpxFile = tool.isGpxFile(filter);
        lv = findViewById(R.id.lv);   //開啟 ListView 設值
        lstFile = new ArrayList<>();
        // The colour store must exist before getFileList binds the list, because the view binder
        // asks it for each file's text colour.
        fileLayerColor = new FileLayerColor(this);
        getFileList();
    }

    @Override
    protected void onStart() {
        super.onStart();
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String selectFile;
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed child activity changes nothing.
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            case 770: // 檔案圖層 線條顏色
                // The global line colour is stored and persisted at once. A missing "Color" extra
                // falls back to the default orange.
                fileLayerLineColor = data.getIntExtra("Color", defFileLayerLineColor);
                tool.saveCookies("FILE_LAYER_LINE_COLOR", fileLayerLineColor);
                break;

            case 771: // 單一檔案 線條顏色
                // The colour is saved under the name captured by chooseOneFileColor.
                // notifyDataSetChanged redraws the rows, so the binder recolours that file's name.
                oneFileColor = data.getIntExtra("Color", defFileLayerLineColor);
                fileLayerColor.updateOneFileColor(oneFileName, oneFileColor);
                adapterFile.notifyDataSetChanged();
                break;

            // The chosen directory is used as is, and a chosen file gives its parent directory.
            // For example, picking /x/tracks/a.gpx makes /x/tracks the show path and
            // /x/tracks/hide the hide path.
            case 286: // 檔案圖層路徑
                selectFile = data.getStringExtra("SELECT_FILE");
                if (selectFile != null) {
                    File file = new File(selectFile);
                    // A path that no longer exists is ignored with no message.
                    if (!file.exists()) break;

                    if (file.isDirectory()) LAYER_SHOW_PATH = selectFile;
                    else LAYER_SHOW_PATH = file.getParent();

                    tool.saveCookies("FILE_LAYER_PATH", LAYER_SHOW_PATH);
                    fileLayerColor.setLAYER_PATH(LAYER_SHOW_PATH);
                    // The hide path must be recomputed before it is created and before the list is
                    // rescanned, or the scan would still read the old hide directory.
                    setHidePath();
                    tool.makeDirectory(LAYER_HIDE_PATH, false);

                    refreshFileList("檔案圖層路徑設定完成");
                }
                break;

            // Request 270 comes from the import menu entry; the chosen file is copied into the
            // show directory.
            case 270: // 匯入檔案圖層
                selectFile = data.getStringExtra("SELECT_FILE");
                if (selectFile != null) {
                    importLayerFile(selectFile);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_filelayer, menu);

        menuItemSetting = menu.findItem(R.id.setting);
        if (menuItemSetting == null) return true;

        // White marks the file layer as enabled and red as disabled; setting() updates the same
        // colour when the flag is toggled.
        tool.changeMenuItemColor(menuItemSetting, (isUseFileLayer)? Color.WHITE:Color.RED);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch only starts an action, and the superclass result is returned for every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.batchSelect:
                batchSelect();
                break;

            case R.id.importLayerFile:
                // The import chooser starts at the app's base directory, not the layer directory.
                chooseOneFile(filter, WADI_PATH, 270);
                break;

            case R.id.setting:
                setting();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The show directory is scanned before the hide directory, but initFileList then sorts all
     * rows together by name, so shown and hidden files end up interleaved.
     */
    private void getFileList() {
        lstFile.clear();
        getFileList(LAYER_SHOW_PATH, false);
        getFileList(LAYER_HIDE_PATH, true);
        initFileList();
    }

    /**
     * listFiles returns null when the path is not a readable directory, and in that case only a
     * message is shown.
     */
    private void getFileList(String pathFile, boolean isHide) {
        if (pathFile == null) return;

        File fPath = new File(pathFile);
        File[] fileList = fPath.listFiles();
        if (fileList == null) {
            tool.showMessage("無此目錄");
            return;
        }

        for (File f : fileList) {
            // Hidden entries and directories are always skipped. A regular file is kept when its
            // lowercased name ends with the filter, or when isGpxFile is set and tool.isGpxFile
            // accepts the name.
            boolean isFilter = f.isHidden();
            if (!f.isDirectory()) {
                String name = f.getName().toLowerCase();
                if (!(name.endsWith(filter) || (isGpxFile && tool.isGpxFile(name)))) isFilter = true;
            }
            else isFilter = true;

            if (!isFilter) add2FileList(isHide, pathFile, f.getName());
        }
    }

    /**
     * Stores the directory without the file name. getCurrentValue and batchHideShow join the two
     * again to form the full path.
     */
    public void add2FileList(boolean isHide, String path, String name) {
        Map<String, Object> item = new HashMap<>();
        item.put(IMG_ITEM, isHide? iconHide:iconShow);
        item.put(NAME_ITEM, name);
        item.put(PATH_ITEM, path);
        lstFile.add(item);
    }

    /**
     * The icon id is read back as a string and parsed to an int, so curHide can be compared with
     * iconHide. selFile becomes the directory, a separator and the name. position must be a valid
     * index into lstFile.
     */
    public void getCurrentValue(int position) {
        Map<String, Object> menu = lstFile.get(position);
        curHide = Integer.parseInt(tool.getMapObjectString(menu, IMG_ITEM));
        curName = tool.getMapObjectString(menu, NAME_ITEM);
        curPath = tool.getMapObjectString(menu, PATH_ITEM);
        selFile = tool.addFileSeparator(curPath) + curName;
    }

    public void initFileList() {
        // String.compareTo is case-sensitive, so uppercase names sort before lowercase ones. For
        // example, "Zoo.gpx" comes before "abc.gpx". A name present in both directories appears
        // twice.
        Collections.sort(lstFile, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> item1, Map<String, Object> item2) {
                return item1.get(NAME_ITEM).toString().compareTo(item2.get(NAME_ITEM).toString());
            }});

        // A fresh adapter is built on every rescan. Only the icon and the name are bound to views,
        // and the path stays in the map for getCurrentValue.
        adapterFile = new SimpleAdapter(
                this,
                lstFile,
                R.layout.listview_filechooser,
                new String[]{ IMG_ITEM, NAME_ITEM },
                new int[]{ R.id.imgFile, R.id.txtFileName }
        );

        // ListView 設定 adapter
        lv.setAdapter(adapterFile);

        // 設定 ListView 的事件聆聽器。
        // 按下 ListView 項目所執行的動作。
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // A plain tap toggles show and hide at once, with no confirmation.
                getCurrentValue(position);
                showHideFile();
            }
        });

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // Returning true consumes the long press, so the tap listener does not also toggle
                // the file.
                getCurrentValue(position);
                dialogFileAction();

                return true;
            }
        });

        adapterFile.setViewBinder(new SimpleAdapter.ViewBinder() {
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                // The ImageView receives the icon id as an Integer and loads that drawable.
                // Returning true tells SimpleAdapter the view is already bound.
                if (view instanceof ImageView) {  //顯示圖片
                    ImageView iv = (ImageView) view;
                    int id = (Integer) data;
                    iv.setImageDrawable(ContextCompat.getDrawable(FileLayer.this, id));
                    return true;
                }
                //顯示檔案
                TextView tv = (TextView) view;
                // The name's text colour comes from the per-file colour store, looked up by file
                // name. Returning false below lets SimpleAdapter still set the text itself.
                tv.setTextColor(fileLayerColor.getFileLineColor(textRepresentation));   //文字顯示檔案顏色
                tv.setShadowLayer(0.5f, -1.0f, 1.0f, 0xff404040);   //   設陰影, 使黑色文字清晰
                return false;
            }
        });
    }

    /**
     * The order of these labels must match the switch indexes 0 to 6 in the click handler.
     */
    public void dialogFileAction() {
        String[] item = new String[] {
                "隱藏 檔案圖層",
                "設定 線條顏色",
                "修改 檔名",
                "複製 檔案",
                "刪除 檔案",
                "統計圖表",
                "行程摘要"
        };

        // The first entry's label flips to match the row's current state, read from curHide.
        item[0] = (curHide == iconHide) ? "顯示 檔案圖層":"隱藏 檔案圖層";
        AlertDialog.Builder builder = new AlertDialog.Builder(FileLayer.this);
        builder.setItems(item, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case 0: // 顯示/隱藏 檔案圖層
                        showHideFile();
                        break;

                    case 1: // 設定 線條顏色
                        chooseOneFileColor();
                        break;

                    case 2: // 修改 檔名
                        renameFile();
                        break;

                    case 3: // 複製 檔案
                        copyFile();
                        break;

                    case 4: // 刪除 檔案
                        delFile();
                        break;

                    case 5: // 統計圖表
                        showStaticChart();
                        break;

                    case 6: // 行程摘要
                        showGPXSummary();
                        break;

                    default:
                        break;
                }
            }
        });

        builder.show();
    }

    /**
     * Both viewers receive the full selected path under the same extra key.
     */
    public void showStaticChart() {
        Intent it = new Intent(this, GpxStaticChart.class);
        it.putExtra("REF_GPX_PATH", selFile);   //統計圖表
        startActivity(it);
    }

    public void showGPXSummary() {
        Intent it = new Intent(this, GpxSummary.class);
        it.putExtra("GPX_FROM", "FILE");
        it.putExtra("REF_GPX_PATH", selFile);
        startActivity(it);
    }

    /**
     * The destination is the opposite directory of the row's current one. This relies on curHide
     * coming from the same getCurrentValue call as selFile.
     */
    public void showHideFile() {
        if (tool.isEmptyString(selFile)) return;

        String newPath = (curHide == iconHide) ? LAYER_SHOW_PATH:LAYER_HIDE_PATH;
        tool.movePath(selFile, newPath);
        refreshFileList("");
    }

    private void copyFile() {
        String copyFile = "";

        if (!tool.isEmptyString(selFile)) {
            copyFile = selFile;
        }
        else return;

        File fOld = new File(copyFile);
        String path = fOld.getParent();
        String name = fOld.getName();

        if (tool.isEmptyString(path) || tool.isEmptyString(name)) return;

        // The suggested copy name inserts "-1" before the last dot. For example, "trip.gpx" has
        // its dot at 4, giving "trip-1.gpx". For ".gpx" the dot is at 0, which is not above 0,
        // giving ".gpx-1". A name with no dot, such as "trip", gives "trip-1".
        int n = name.lastIndexOf(".");

        String result;
        if (n > 0) result = name.substring(0, n) + "-1" + name.substring(n);
        else result = name + "-1";

        // The copy itself runs later, in inputText's COPY_FILE branch, into the row's own
        // directory.
        inputText("COPY_FILE", "複製後的檔案名稱", "", result);
    }

    private boolean doCopyFile(String oldFile, String newPath, String copyName) {
        return tool.copyFile(oldFile, newPath, copyName);
    }

    /**
     * The file's current colour is read before the picker opens and passed to it as the starting
     * colour. The name is kept in oneFileName for the 771 result.
     */
    private void chooseOneFileColor() {
        if (tool.isEmptyString(selFile)) return;

        File fileSelected = new File(selFile);
        if (!fileSelected.exists()) return;

        oneFileName = fileSelected.getName();
        oneFileColor = fileLayerColor.getFileLineColor(oneFileName);
        chooseOneColor(oneFileColor, 771);
    }

    private void renameFile() {
        String oldFile ="";

        if (tool.isEmptyString(selFile)) return;
        else oldFile = selFile;

        // The dialog is prefilled with the bare file name. The typed name is passed to
        // tool.renameFile together with the full old path.
        inputText("RENAME_FILENAME", "新檔案名稱", "", new File(oldFile).getName());
    }

    private void delFile() {
        String oldFile = selFile;
        File fileSelected = new File(oldFile);
        String pathSelected = fileSelected.getParent();
        String fileMessage = "確定要刪除:\n" + oldFile;

        // The negative button, labelled as the confirmation, performs the delete, and the positive
        // button cancels.
        new AlertDialog.Builder(this)
                .setTitle("刪除檔案??")
                .setMessage(fileMessage)

                .setNegativeButton("確定刪除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doDeleteOneFile();
                    }
                })

                .setPositiveButton("不要刪除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })

                .show();
    }

    private void doDeleteOneFile() {
        File targetFile = new File(selFile);
        // The list is refreshed only when the delete succeeds. Otherwise the list and message stay
        // unchanged.
        if (targetFile.exists() && targetFile.delete()) {
            refreshFileList("檔案刪除 成功!!");
        }
    }

    /**
     * The action string picks the operation when OK is pressed. selFile and curPath are read at
     * that moment, not when the dialog opens. The dialog cannot be cancelled from outside, so only
     * its buttons close it.
     */
    public void inputText(final String action, final String title, String hint, String str) {
        final DialogEditText dialogEdit = new DialogEditText(this, title, hint, str);

        new AlertDialog.Builder(this)
                .setView(dialogEdit)
                .setCancelable(false)

                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String name = dialogEdit.getInputText();
                        // Empty input aborts with a message, and nothing is renamed or copied.
                        if (tool.isEmptyString(name)) {
                            tool.showMessage("不可以空白");
                            return;
                        }

                        String targetFile = selFile;
                        String targetPath = curPath;
                        switch (action) {
                            case "RENAME_FILENAME":
                                if (tool.renameFile(targetFile, name)) {
                                    refreshFileList("檔案名稱更改 成功!!");
                                }
                                else tool.showMessage("檔案名稱更改 失敗!!");
                                break;

                            case "COPY_FILE":
                                if (doCopyFile(targetFile, targetPath, name)) {
                                    refreshFileList("檔案複製 成功!!");
                                }
                                else tool.showMessage("檔案複製 失敗!!");
                                break;

                            default:
                                break;
                        }
                    }
                })

                .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                })

                .show();
    }

    /**
     * The message is shown before the rescan. getFileList installs a new adapter, so the notify
     * call below acts on that new adapter.
     */
    public void refreshFileList(String msg) {
        if (tool.isNotEmptyString(msg)) tool.showMessage(msg);

        getFileList();
        adapterFile.notifyDataSetChanged();
    }

    private void importLayerFile(String filename) {
        if (tool.isEmptyString(filename)) return;

        File file = new File(filename);
        if (!file.exists()) return;

        String path = file.getParent();
        String name = file.getName();

        if (tool.isEmptyString(path) || tool.isEmptyString(name)) return;

        // The check is a string prefix test on the parent path, so it also rejects files from the
        // hide subdirectory under the show path.
        if (path.startsWith(LAYER_SHOW_PATH)) {
            tool.showMessage("不可複製已存在檔案圖層的檔案");
            return;
        }

        // The imported file keeps its name and goes into the show directory, so it appears as a
        // shown layer.
        if (doCopyFile(filename, LAYER_SHOW_PATH, name)) {
            refreshFileList("檔案匯入成功!!");
        }
        else tool.showMessage("檔案匯入失敗");
    }

    private void setting() {
        // The labels are rebuilt from the current state each time the menu opens. Their indexes
        // are tied to the switch cases below.
        String[] settingOption = new String[] {
                "啟用 檔案圖層",
                "顯示 標記",
                "顯示 標記名稱",
                "設定 標記透明度",
                "設定 多邊形透明度",
                "設定 線條寬度",
                "多樣 線條顏色",
                "設定 線條顏色",
                "初始化 多樣線條顏色",
                "設定 檔案路徑",
        };

        settingOption[0] = ((isUseFileLayer) ? "關閉":"啟用") + " 檔案圖層";
        settingOption[1] = ((isShowFileLayerMarker) ? "隱藏":"顯示") + " 標記";
        settingOption[2] = ((!isShowFileLayerMarkerName) ? "顯示":"隱藏") + " 標記名稱";
        // Current numeric values are appended to the labels. With the defaults the marker label
        // ends in "(128)".
        settingOption[3] += String.format("(%d)", fileLayerMarkerAlpha);
        settingOption[4] += String.format("(%d)", fileLayerPolygonAlpha);
        settingOption[5] += String.format("(%d)", fileLayerLineWidth);
        settingOption[6] = String.format("設為 %s 線條顏色", (isFileLayerMutiLineColor) ? "單一":"多樣");
        // %x prints the int's bits as unsigned hex, so the default colour appears as
        // "(0xffffb000)".
        settingOption[7] += String.format("(0x%x)", fileLayerLineColor);
        // The current layer directory is shown on a second line under its label.
        settingOption[9] += String.format("\n(%s)", LAYER_SHOW_PATH);

        AlertDialog.Builder builder = new AlertDialog.Builder(FileLayer.this);
        builder.setIcon(R.drawable.ic_setting)
                .setTitle("檔案圖層設定")
                .setItems(settingOption, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case 0: // 啟用 檔案圖層
                                // Each toggle is persisted at once, and the settings icon colour
                                // follows the enable flag.
                                isUseFileLayer = !isUseFileLayer;
                                tool.saveCookies("USE_FILE_LAYER", isUseFileLayer);
                                tool.changeMenuItemColor(menuItemSetting, (isUseFileLayer)? Color.WHITE:Color.RED);
                                break;

                            case 1: // 顯示 標記
                                isShowFileLayerMarker = !isShowFileLayerMarker;
                                tool.saveCookies("SHOW_FILE_LAYER_MARKER", isShowFileLayerMarker);
                                break;

                            case 2: // 顯示 標記名稱
                                isShowFileLayerMarkerName = !isShowFileLayerMarkerName;
                                tool.saveCookies("SHOW_FILE_LAYER_MARKER_NAME", isShowFileLayerMarkerName);
                                break;

                            case 6: // 切換 單一/多樣 線條顏色
                                isFileLayerMutiLineColor = !isFileLayerMutiLineColor;
                                tool.saveCookies("FILE_LAYER_MUTI_LINE_COLOR", isFileLayerMutiLineColor);
                                break;

                            case 7: // 設定 線條顏色
                                chooseOneColor(fileLayerLineColor, 770);
                                break;

                            case 8: // 初始化 多樣線條顏色
                                selectInitialMethod();
                                break;

                            case 9: // 設定 檔案圖層路徑
                                // The directory chooser opens at the current show path, and its
                                // result returns under request code 286.
                                chooseOneFile(filter, LAYER_SHOW_PATH, 286);
                                break;

                            case 3: // 設定 標記透明度
                                // These names are both preference keys and field selectors. They
                                // must match the keys read in readCookies exactly, spelling
                                // included.
                                chooseSeeker("FILE_LAYER_MARKER_ALPAH");
                                break;

                            case 4: // 設定 多邊形透明度
                                chooseSeeker("FILE_LAYER_POLYGON_ALPHA");
                                break;

                            case 5: // 設定 線條寬度
                                chooseSeeker("FILE_LAYER_LINE_WIDTH");
                                break;

                            default:
                                break;
                        }
                    }
                });

        builder.show();
    }

    private void selectInitialMethod() {
        new AlertDialog.Builder(this)
                .setTitle("顏色初始化")
                .setMessage("[確定] 自動設定個別顏色\n\n[清除] 清除現有個別顏色\n\n[取消] 不處理\n")

                .setPositiveButton("確認", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The confirm branch passes the whole list, together with the hide icon id
                        // and the row keys, to the colour store. Both this branch and the clear
                        // branch then redraw so the new colours show.
                        fileLayerColor.mutiFileColorInitial(lstFile, iconHide, IMG_ITEM, NAME_ITEM);
                        adapterFile.notifyDataSetChanged();
                    }
                })

                .setNegativeButton("清除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        fileLayerColor.mutiFileColorClear();
                        adapterFile.notifyDataSetChanged();
                    }
                })

                .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })

                .show();
    }

    private void batchSelect() {
        final String[] batchOption = new String[] {
                "隱藏 所有檔案圖層",
                "顯示 所有檔案圖層"
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(FileLayer.this);
        builder.setTitle("批次選擇")
        .setItems(batchOption, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed only when one of the two options is picked.
                switch (which) {
                    case 0: // 隱藏 所有檔案圖層
                        dialog.dismiss();
                        batchHideShow(iconHide);
                        break;

                    case 1: // 顯示 所有檔案圖層
                        dialog.dismiss();
                        batchHideShow(iconShow);
                        break;

                    default:
                        break;
                }
            }
        });

        builder.show();
    }

    public void chooseSeeker(String valueName) {
        // The dialog is seeded with the current value for the matching key. An unknown name still
        // opens the dialog, just without a seed.
        if (valueName == null) return;

        final SeekBarChooser dialog = new SeekBarChooser(this);

        switch (valueName) {
            case "FILE_LAYER_MARKER_ALPAH":
                dialog.setBase(valueName, fileLayerMarkerAlpha);
                break;

            case "FILE_LAYER_LINE_WIDTH":
                dialog.setBase(valueName, fileLayerLineWidth);
                break;

            case "FILE_LAYER_POLYGON_ALPHA":
                dialog.setBase(valueName, fileLayerPolygonAlpha);
                break;

            default:
                break;
        }

        dialog.init();
        dialog.show();
        // AlertDialog creates its buttons only when shown, so the button is fetched after show().
        // Replacing its listener keeps the dialog open until the value has been saved.
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null) button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (dialog.DATA_TYPE) {
                    case "INTEGER":
                        tool.saveCookies(dialog.getName(), dialog.getValue());
                        break;

                    case "FLOAT":
                        tool.saveCookies(dialog.getName(), dialog.getFloatvalue());
                        break;

                    default:
                        break;
                }

                // Reloading all preferences copies the saved value into the matching field, so
                // later menus and dialogs show it.
                readCookies();
                dialog.dismiss();
            }
        });
    }

    /**
     * The picker receives the starting colour under "Color" and returns its choice under the same
     * key to onActivityResult.
     */
    public void chooseOneColor(int defColor, int requestCode) {
        Intent it = new Intent(this, ColorChooser.class);
        it.putExtra("Color", defColor);
        startActivityForResult(it, requestCode);
    }

    /**
     * The request code also travels as an extra. Only code 280 adds the USE_CHOOSER extra.
     */
    public void chooseOneFile(String filter, String pathLookup, int requestCode) {
        Intent it = tool.getIntentFileChooser(this, "TREE");
        it.putExtra("FILE_FILTER", filter);
        it.putExtra("START_PATH", pathLookup);
        it.putExtra("REQUEST_CODE", requestCode);

        if (requestCode == 280) it.putExtra("USE_CHOOSER", "TREE");

        startActivityForResult(it, requestCode);
    }

    /* 批次更改隱藏或顯示配置 */
    private void batchHideShow(int changeOption) {
        // Rows already in the target state are skipped by comparing their stored icon id. The list
        // is rescanned once, after all moves.
        if (lstFile == null || lstFile.size() < 1) return;

        String newPath = (changeOption == iconHide) ? LAYER_HIDE_PATH:LAYER_SHOW_PATH;

        for (Map<String, Object> menu : lstFile) {
            if (Integer.parseInt(tool.getMapObjectString(menu, IMG_ITEM)) == changeOption) continue;

            String name = tool.getMapObjectString(menu, NAME_ITEM);
            String path = tool.getMapObjectString(menu, PATH_ITEM);
            String fullPath = tool.addFileSeparator(path) + name;
            tool.movePath(fullPath, newPath);
        }

        refreshFileList("全部處理完畢!!");
    }

    /**
     * Keeps the hide directory as the "hide" child of whatever show path is current.
     */
    private void setHidePath() {
        LAYER_HIDE_PATH = tool.addFileSeparator(LAYER_SHOW_PATH) + "hide";
    }

    public void readCookies() {
        // Every setting has a default here, so a fresh install gets a disabled layer, alphas of
        // 128 and 16, width 12 and the orange line colour.
        SharedPreferences m_Pref = PreferenceManager.getDefaultSharedPreferences(this);

        isUseFileLayer = m_Pref.getBoolean("USE_FILE_LAYER", false);
        isShowFileLayerMarker = m_Pref.getBoolean("SHOW_FILE_LAYER_MARKER", false);
        isShowFileLayerMarkerName = m_Pref.getBoolean("SHOW_FILE_LAYER_MARKER_NAME", false);
        isFileLayerMutiLineColor = m_Pref.getBoolean("FILE_LAYER_MUTI_LINE_COLOR", false);

        fileLayerMarkerAlpha = m_Pref.getInt("FILE_LAYER_MARKER_ALPAH", 128);
        fileLayerPolygonAlpha = m_Pref.getInt("FILE_LAYER_POLYGON_ALPHA", 16);
        fileLayerLineColor = m_Pref.getInt("FILE_LAYER_LINE_COLOR", defFileLayerLineColor);
        fileLayerLineWidth = m_Pref.getInt("FILE_LAYER_LINE_WIDTH", 12);
        // The default path equals the field initializer, so both sources agree when no path has
        // been saved.
        LAYER_SHOW_PATH = m_Pref.getString("FILE_LAYER_PATH", WADI_PATH + "layer");

        // The hide path is derived last, after the show path has been read.
        setHidePath();
    }
}
