/*
 * Lists layer definition files from a layer folder and its "hide" subfolder, and lets the user
 * move them between the two, rename, copy, delete or edit them, and download the image each one
 * names. Tapping a row runs getCurrentValue, which sets selFile and the cur* fields from the row
 * and from the file's key=value lines; the dialogs and actions that follow read those shared
 * fields. Preferences hold the on/off flag and the layer folder, so readCookies must run before
 * the folders are created and listed. Downloads go to DownloadService, and DownloadReceiver
 * reports the results.
 */
package tw.fenvitia.balawu.wadi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.DialogEditText;
import tw.fenvitia.balawu.toolbox.DownloadService;

public class JpegLayer extends AppCompatActivity {
    //jpeg layer function
    private static final int REQUEST_EDIT_DEFINE = 218;

    //sdcard
    private final String ROOT=  Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Base folder on external storage; the layer, hide and pic folders below it are all derived
     * from this or from the stored layer path.
     */
    private final String WADI_PATH=ROOT+ File.separator+"wadi"+File.separator;
    /**
     * Field initialisers set only starting values: readCookies replaces this with the stored path,
     * and setHidePath then derives HIDE_PATH from it.
     */
    private String JPEG_LAYER_PATH= WADI_PATH+"jpegLayer";
    private String HIDE_PATH = JPEG_LAYER_PATH+ File.separator+"hide";
    private String PIC_PATH= JPEG_LAYER_PATH+ File.separator+"pic";  //jpeg存放路徑

    //menu
    private final int iconHide = R.drawable.sym_circle;
    /**
     * These drawable ids also act as the row's hidden/shown flag: getCurrentValue and
     * batchHideShow compare the stored id against iconHide and iconShow.
     */
    private final int iconShow = R.drawable.ic_record_start;

    //download
    private DownloadReceiver downloadReceiver;
    String downloadAction;
    String downloadResultText;
    int downloadResultCode;  //result code
    String downloadResultMessage;
    int downloadProgress;  //progress

    //file list
    private final String IMG_ITEM = "image", NAME_ITEM = "name", PATH_ITEM = "path";
    private List<Map<String, Object>> lstFile;
    SimpleAdapter adapterFile;
    String selFile="";  //file path + "/" + file Name
    ListView lv;
    String filter= ".layer";  //allow .layer file only
    boolean isJpegLayerFile=true; //allow .jpeg file

    //menu
    MenuItem menuItemSetting=null;

    //current variable

    int curHide; //show or hide
    String curName;  //file name (no path)
    String curPath;  //file path (no file name)
    /**
     * 999 is the value getDataFromFile restores before each parse, and it stays when a file has no
     * usable LAT or LON line.
     */
    double curMinLat=999, curMinLon=999, curMaxLat=999, curMaxLon=999; //lat, lon
    int curAlpha=127;
    String curJpegPath="";  //jpeg path
    String curUrl="";   //jpeg download url

    //cookies
    boolean isUseJpegLayer=false; //use .layer file
    BalaTool tool;

    /**
     * The helper is built in the constructor, so it exists before onCreate and every later
     * callback uses it.
     */
    public JpegLayer() {
        tool = new BalaTool(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters below: the stored path must be read before the folders are created, and
        // lstFile and lv must exist before getFileList fills and binds the list.
        tool.setNormalMode(R.layout.activity_jpeg_layer, R.id.toolbarJpegLayer, false);

        readCookies();

        //init wadi folder
        tool.makeDirectory(WADI_PATH, false);
        //init jpegLayer folder
        tool.makeDirectory(JPEG_LAYER_PATH, false);
        //init hide folder
        tool.makeDirectory(HIDE_PATH, false);
        //pic folder
        PIC_PATH=tool.addFileSeparator(JPEG_LAYER_PATH)+"pic";
        // Rebuilt from the possibly stored JPEG_LAYER_PATH, so the pic folder follows a
        // user-chosen layer folder at startup.
        tool.makeDirectory(PIC_PATH, false);

        // Whether the filter string itself passes tool.isLayerFile decides whether getFileList
        // also accepts names that pass that test, and not only names ending in ".layer".
        isJpegLayerFile= tool.isLayerFile(filter); //allow .jpeg file
        //layer folder
        lv= findViewById(R.id.lv);
        lstFile=new ArrayList<>();
        getFileList();

        //download
        downloadReceiver=new DownloadReceiver();
        IntentFilter intentFilter=new IntentFilter(DownloadService.DOWNLOAD_FILTER);
        // The registerReceiver overload that takes a flag exists from API 33;
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. Older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(downloadReceiver,intentFilter);
        }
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
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list is rebuilt after the editor returns, whatever its result code, so a saved or
        // new file shows up.
        if (requestCode==REQUEST_EDIT_DEFINE) {
            getFileList();
        }
        if (resultCode== RESULT_OK) {
            // 288 is the request code that setting() passes to chooseOneFile. A chosen directory
            // becomes the layer folder; for a chosen file, its parent folder is used.
            if (requestCode==288) {  //single file chosen
                String filePath=data.getStringExtra("SELECT_FILE");
                if (filePath!=null) {
                    File f=new File(filePath);
                    if (f.exists()) {
                        if (f.isDirectory()) {
                            JPEG_LAYER_PATH=filePath;
                        } else {
                            JPEG_LAYER_PATH= f.getParent();
                        }
                        // The path is stored before the hide path is re-derived, so the next
                        // launch also uses the new folder and its "hide" subfolder.
                        tool.saveCookies("JPEG_LAYER_PATH", JPEG_LAYER_PATH);
                        setHidePath();
                        refreshFileList("照片圖層路徑設定完成");
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_jpeglayer, menu);

        //jpeg layer use
        menuItemSetting=menu.findItem(R.id.setting);
        // Without the setting item there is nothing to colour, and setting() later passes this
        // null field on.
        if (menuItemSetting==null) return true;
        // The menu item is white when layers are enabled and red when they are off.
        tool.changeMenuItemColor(menuItemSetting, isUseJpegLayer ? Color.WHITE : Color.RED);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.batchSelect:
                batchSelect();
                break;
            case R.id.downloadAllFile:
                downloadAllFile();
                break;
            case R.id.setting:
                setting();
                break;
            case R.id.createLayerFile:
                createLayerFile();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rows come from both folders: files in the layer folder are tagged as shown and files in
     * HIDE_PATH as hidden. initFileList always runs afterward, even when a folder could not be
     * listed, so adapterFile is set after onCreate.
     */
    private void getFileList() {
        lstFile.clear();
        //layer file
        getFileList(JPEG_LAYER_PATH, false);
        //hide folder
        getFileList(HIDE_PATH, true);
        initFileList();
    }

    /**
     * listFiles returns null when the path is not a readable directory; a message is shown, and
     * the rows already added stay.
     */
    private void getFileList(String path, boolean isHidePath) {
        if (path==null) return;
        File f = new File(path);

        File[] files = f.listFiles();
        if (files==null) {
            tool.showMessage("無此目錄");
            return;
        }
        for (File file : files) {
            // Hidden files and directories are skipped. Other files are kept when their lowercase
            // name ends with the filter, e.g. "Area.LAYER" passes, or when isJpegLayerFile is set
            // and the name passes tool.isLayerFile.
            boolean noUse=file.isHidden();
            if (!file.isDirectory()) {
                String s = file.getName().toLowerCase();
                if (s.endsWith(filter)
                        || (isJpegLayerFile && (tool. isLayerFile(s)))
                ) {
                    //allow this file
                } else {
                    noUse=true;
                }
            } else {
                noUse=true;
            }
            if (!noUse) {
                add2FileList(isHidePath, path, file.getName());
            }
        }
    }
    /**
     * Each row is a map holding the icon id (which also records hidden or shown), the bare file
     * name and its folder. The adapter and getCurrentValue read it by these keys.
     */
    public void add2FileList(boolean isHide, String path, String name) {
        Map<String, Object> map = new HashMap<>();
        map.put(IMG_ITEM, isHide ? iconHide : iconShow);
        map.put(NAME_ITEM, name);
        map.put(PATH_ITEM, path);
        lstFile.add(map);
    }

    /**
     * Reads the row's icon id back as text and parses it, then joins folder and name into selFile,
     * e.g. "/x/jpegLayer" + "a.layer" gives "/x/jpegLayer/a.layer". getDataFromFile then fills the
     * bounds, alpha, image path and URL that later actions use.
     */
    public void getCurrentValue(int position) {
        Map<String, Object> map = lstFile.get(position);
        String s;

        s=tool.getMapObjectString(map,IMG_ITEM);
        curHide = Integer.parseInt(s);

        s=tool.getMapObjectString(map,NAME_ITEM);
        curName = s;

        s=tool.getMapObjectString(map,PATH_ITEM);
        curPath = s;

        selFile=tool.addFileSeparator(curPath) +curName ;
        getDataFromFile(selFile); //get lat, lon, jpeg file name

    }
    public void initFileList() {
        // String.compareTo is case-sensitive and ignores which folder a row came from, so hidden
        // and shown rows mix, and "B.layer" sorts before "a.layer".
        Collections.sort(lstFile, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                String s1=o1.get(NAME_ITEM).toString();
                String s2=o2.get(NAME_ITEM).toString();
                return s1.compareTo(s2);
            }
        });

        // A new adapter and new listeners are made on every refresh; refreshFileList relies on
        // this.
        adapterFile=new SimpleAdapter(this,
                lstFile,
                R.layout.listview_filechooser,   //listview filename: listview_filechooser.xml
                new String[] {IMG_ITEM, NAME_ITEM},
                new int[]{R.id.imgFile, R.id.txtFileName});
        lv.setAdapter(adapterFile);
        lv.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
                getCurrentValue(arg2);

                //show or hide
                showHideFile();

            }
        });
        lv.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           int arg2, long arg3) {

                //get current value
                getCurrentValue(arg2);

                //show dialog
                dialogFileAction();


                return true;
            }
        });

        // The icon value is a drawable resource id, so ImageViews are bound by hand. Returning
        // false for other views leaves the file name to SimpleAdapter's default text binding.
        adapterFile.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View arg0, Object arg1, String arg2) {
                if (arg0 instanceof ImageView) {
                    ImageView img=(ImageView) arg0;
                    int i=(Integer) arg1;
                    img.setImageDrawable(ContextCompat.getDrawable(JpegLayer.this, i));
                    return true;
                }
                return false;
            }
        });
    }

    public void dialogFileAction() {
        final String ITEM1 = "修改 設定內容";  //gotoEditJpegLayer()
        final String ITEM2 = "隱藏 照片圖層";  //showHideFile()
        final String ITEM3 = "修改 檔名"; //renameFile()
        final String ITEM4 = "複製 檔案"; //copyFile()
        final String ITEM5 = "刪除 檔案";  //delFile()
        final String ITEM6 = "重新 下載檔案";  //downloadJpegFile()

        // The order of this array must match the switch indexes 0 to 5 below. Entry 1 is
        // relabelled to show or hide, depending on the selected row's state.
        final String[] items = {ITEM1, ITEM2, ITEM3, ITEM4, ITEM5, ITEM6};
        items[1]= (curHide==iconHide) ? "顯示 照片圖層" : "隱藏 照片圖層";
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                switch (arg1) {
                    case 0:  //modify
                        gotoEditJpegLayer("UPDATE", selFile);
                        break;
                    case 1:  //show or hide
                        showHideFile();
                        break;
                    case 2:  //rename filename
                        renameFile();
                        break;
                    case 3:  //duplicate file
                        copyFile();
                        break;
                    case 4:  //delete file
                        delFile();
                        break;
                    case 5:  //download file
                        // Uses the URL and image path that getCurrentValue loaded from the
                        // selected file; if they are empty, the request still goes to the service.
                        downloadJpegFile(curName, curUrl, curJpegPath);
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Moves the selected file to the other folder: a hidden row goes back to JPEG_LAYER_PATH, and
     * a shown row goes to HIDE_PATH. The list is then rebuilt, which flips its icon.
     */
    public void showHideFile() {
        if (tool.isEmptyString(selFile)) return;

        String newPath = (curHide == iconHide) ? JPEG_LAYER_PATH : HIDE_PATH;

        //move file
        tool.movePath(selFile, newPath);
        refreshFileList("");

    }

    /**
     * Only suggests a name; the copy happens in inputText under "COPY_FILE". "area.layer" becomes
     * "area-1.layer", "abc" becomes "abc-1", and ".layer" (dot at index 0) becomes ".layer-1".
     */
    private void copyFile() {
        if (tool.isEmptyString(selFile)) return;
        String s;

        //original filename (full)
        File f0=new File(selFile);
        //original folder
        String path=f0.getParent();
        //original filename (name only)
        String name=f0.getName();
        if (tool.isEmptyString(path) || tool.isEmptyString(name)) return;

        //create new filename
        int pos=name.lastIndexOf(".");  //file ext
        if (pos>0) {
            s=name.substring(0, pos)+"-1"+name.substring(pos);
        } else {
            s=name+"-1";
        }
        inputText("COPY_FILE", "複製後的檔案名稱", "", s);
    }
    /**
     * The parameter selFile shadows the field. The copy lands in fromPath, which the caller passes
     * as the selected row's folder.
     */
    private boolean doCopyFile(String selFile, String fromPath, String toFileName) {
        return (tool.copyFile(selFile, fromPath, toFileName));
    }

    private void renameFile() {
        if (tool.isEmptyString(selFile)) return;

        File f= new File(selFile);
        inputText("RENAME_FILENAME", "新檔案名稱", "", f.getName());
    }

    private void delFile() {
        //get file full name
        String s, f1, f2;

        f1=selFile;
        File f0=new File(f1); //selFile: file path + "/" + file name

        f2=f0.getParent();

        s="確定要刪除:\n"+f1;
        //show dialog
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // The negative button carries the delete action, and the positive button only closes the
        // dialog.
        dialog.setTitle("刪除檔案??").setMessage(s)
                .setNegativeButton("確定刪除",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        doDeleteOneFile();
                    }
                })
                .setPositiveButton("不要刪除",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        //do nothing
                    }
                }
                ).show();


    }
    /**
     * The list refreshes only when delete() returns true; a missing file or a failed delete shows
     * nothing.
     */
    private void doDeleteOneFile() {
        File f=new File(selFile);
        if (f.exists()) {
            boolean ok = f.delete();
            if (ok) {
                refreshFileList("檔案刪除 成功!!");
            }
        };
    }

    /**
     * Each file is parsed with getDataFromFile, which overwrites the shared cur* fields, so
     * afterward they hold the last file's values while selFile is unchanged. A download is queued
     * only when both URL and PATH are set.
     */
    private void downloadAllFile() { //download jpeg of every layer file in JPEG_LAYER_PATH
        List<String> lstLayerFile = tool.getFileList(JPEG_LAYER_PATH, filter, "", false);
        if (lstLayerFile==null) {
            tool.showMessage("無任何照片圖層可下載");
            return;
        }

        //loop
        for (String layerFile : lstLayerFile) {
            getDataFromFile(layerFile); //get url & jpeg path
            if (tool.isNotEmptyString(curUrl) && tool.isNotEmptyString(curJpegPath)) {
                downloadJpegFile(curName, curUrl, curJpegPath);
            }
        }
    }
    /**
     * An explicit service intent: the class and the app's own package are both set. The result
     * arrives later through DownloadReceiver.
     */
    private void downloadJpegFile(String remark, String url, String jpegPath) { //download jpeg from url to jpegPath
        Intent it=new Intent();
        it.putExtra("DOWNLOAD_ACTION", "tw.fenvitia.balawu.download.getBitmapFile");
        it.putExtra("DOWNLOAD_URI", url);
        it.putExtra("DOWNLOAD_TYPE", "FILE");
        it.putExtra("DOWNLOAD_SAVE_FILE", jpegPath);
        it.putExtra("DOWNLOAD_REMARK", remark);
        it.setClass(this, DownloadService.class);
        it.setPackage(this.getPackageName());
        startService(it);
    }

    /**
     * Defaults are restored first, so values from an earlier file cannot carry over when this file
     * is missing, fails isLayerFile or lacks some keys. curName is updated only once those checks
     * pass.
     */
    private void getDataFromFile(String fileFullName) {
        //clear

        curMinLat=999;
        curMinLon=999;
        curMaxLat=999;
        curMaxLon=999;
        curAlpha=127;
        curJpegPath="";
        curUrl="";
        if (tool.isEmptyString(fileFullName)) return;
        //file
        File dir = new File(fileFullName);
        if (!dir.exists()) return;
        String fileName=dir.getAbsolutePath();
        if (!tool.isLayerFile(fileName)) return;
        //name
        curName=dir.getName(); // file name only

        try (FileReader fr = new FileReader(fileName);
             BufferedReader br = new BufferedReader(fr)) {
            String line;
            while ((line = br.readLine()) != null) {
                String s[] = line.split("=", 2);
                // A line without "=" is skipped, and a line with an empty value such as "URL="
                // leaves the default in place.
                if (s.length<2) continue;
                //key
                String key=s[0].toUpperCase();
                String value=s[1];
                //value is number
                boolean isNumber= tool.isNumeric(value);
                switch(key) {
                    case "LAT":
                        // The range is "min-max": "LAT=22.5-23.1" sets min 22.5 and max 23.1. A
                        // value with no "-" leaves both at 999.
                        String ss[] = value.split("-");
                        if (ss.length > 1) {
                            curMinLat = tool.string2Double(ss[0]);
                            curMaxLat = tool.string2Double(ss[1]);
                        }
                        break;
                    case "LON":
                        String ss1[] = value.split("-");
                        if (ss1.length > 1) {
                            curMinLon = tool.string2Double(ss1[0]);
                            curMaxLon = tool.string2Double(ss1[1]);
                        }
                        break;
                    case "ALPHA":
                        // ALPHA is taken only when tool.isNumeric accepts it; otherwise it stays
                        // 127. Unknown keys fall to the empty default case.
                        if (isNumber) curAlpha=tool.string2Integer(value);
                        break;
                    case "PATH":
                        curJpegPath=value;
                        break;
                    case "URL":
                        curUrl=value;
                        break;
                    default:
                }
            };
        } catch (Exception e) {
            // On a read error, fields parsed before the failure keep their new values and the rest
            // keep their defaults.
            e.printStackTrace();
        }
    }

    /**
     * The action string picks the operation when OK is pressed. The operation reads selFile and
     * curPath when the button is pressed, not when the dialog opens.
     */
    public void inputText(String what, String note, String errMsg, String msg) {
        final String action = what; //keep for closure

        final DialogEditText dlg = new DialogEditText(this, note, errMsg, msg);

        new AlertDialog.Builder(this).setView(dlg).setCancelable(false)
                .setPositiveButton("確定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                String s = dlg.getInputText(); //new text
                                // Empty input shows a message and does nothing else.
                                if (tool.isEmptyString(s)) {
                                    tool.showMessage("不可以空白");
                                    return;
                                }
                                switch (action) {
                                    case "RENAME_FILENAME":
                                        // Renames the selected file to the entered name; success
                                        // rebuilds the list, and failure only shows a message.
                                        if (tool.renameFile(selFile, s)) {
                                            refreshFileList("檔案名稱更改 成功!!");
                                        } else {
                                            tool.showMessage("檔案名稱更改 失敗!!");
                                        }
                                        break;
                                    case "COPY_FILE":
                                        if (doCopyFile(selFile, curPath, s)) {
                                            refreshFileList("檔案複製 成功!!");
                                        } else {
                                            tool.showMessage("檔案複製 失敗!!");
                                        }
                                        break;
                                }
                            }
                        })
                .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * getFileList rebuilds the rows and sets a fresh adapter, so notifyDataSetChanged acts on that
     * new adapter.
     */
    public void refreshFileList(String content) {
        if (tool.isNotEmptyString(content)) {
            tool.showMessage(content); //message
        }
        getFileList(); //refresh data
        adapterFile.notifyDataSetChanged(); //refresh view

    }

    /**
     * Entry 0 toggles the flag, stores it and recolours the menu item. Entry 1 opens the directory
     * chooser with request code 288, handled in onActivityResult; its label also shows the current
     * folder.
     */
    private void setting() {
        final String ITEM1 = (isUseJpegLayer ? "關閉" : "啟用") + " 檔案圖層";
        final String ITEM2 = "設定 檔案路徑";

        final String[] items = {ITEM1, ITEM2};
        items[1] = items[1] + String.format("\n(%s)",JPEG_LAYER_PATH);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIcon(R.drawable.ic_setting)
                .setTitle("照片圖層設定")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        switch (arg1) {
                            case 0: //is used
                                isUseJpegLayer=!isUseJpegLayer;
                                tool.saveCookies("USE_JPEG_LAYER", isUseJpegLayer);
                                tool.changeMenuItemColor(menuItemSetting, isUseJpegLayer ? Color.WHITE : Color.RED);
                                break;
                            case 1: //setting path
                                //go to file chooser (directory)
                                chooseOneFile(filter, JPEG_LAYER_PATH, 288);
                                break;
                        }

                    }
                });
        dialog.show();

    }
    private void createLayerFile() {
        gotoEditJpegLayer("INSERT", "");
    }
    /**
     * Index 0 hides every row and index 1 shows every row, through batchHideShow.
     */
    private void batchSelect() {

        final String ITEM1 = "隱藏 所有照片圖層";
        final String ITEM2 = "顯示 所有照片圖層";

        final String[] items = {ITEM1, ITEM2};

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("批次選擇")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        switch (arg1) {
                            case 0:
                                batchHideShow(iconHide);
                                break;
                            case 1:
                                batchHideShow(iconShow);
                                break;
                        }
                    }
                });
        dialog.show();
    }

    /**
     * Extra data tells the chooser its filter, start folder and request code. USE_CHOOSER is added
     * only for request code 280, so the 288 call from setting() does not send it.
     */
    public void chooseOneFile(String type, String startPath, int requestCode) {
        Intent it = tool.getIntentFileChooser(this, "TREE");
        //get extra data
        it.putExtra("FILE_FILTER", type);
        it.putExtra("START_PATH", startPath);
        it.putExtra("REQUEST_CODE", requestCode);
        //standard file chooser use
        if ( requestCode== 280) {
            it.putExtra("USE_CHOOSER", "TREE");
        }

        startActivityForResult(it, requestCode);
    }

    /**
     * Rows already in the target state are skipped. Target iconHide sends every shown row's file
     * to HIDE_PATH, and target iconShow moves hidden rows back. lstFile itself is not changed
     * during the loop; the final refresh rebuilds it from disk.
     */
    private void batchHideShow(int icon) {
        //chk data
        if (lstFile == null || lstFile.size()<1) return;

        String newPath = (icon == iconHide) ? HIDE_PATH : JPEG_LAYER_PATH;

        for (Map<String, Object> fData : lstFile) {
            int i =Integer.parseInt(tool.getMapObjectString(fData, IMG_ITEM));
            if (i==icon) continue;

            String s1 = tool.getMapObjectString(fData, NAME_ITEM);
            String s2 = tool.getMapObjectString(fData, PATH_ITEM);
            String fullName = tool.addFileSeparator(s2)+s1;  //org filename

            //move file
            tool.movePath(fullName, newPath);
        }

        refreshFileList("全部處理完畢!!");
    }

    /**
     * The hide folder is always the "hide" subfolder of the current layer folder, e.g.
     * "/x/jpegLayer" gives "/x/jpegLayer/hide".
     */
    private void setHidePath() {
        HIDE_PATH=tool.addFileSeparator(JPEG_LAYER_PATH)+"hide";
    };

    /**
     * INSERT is sent with an empty path for a new file, and UPDATE with selFile.
     * REQUEST_EDIT_DEFINE makes onActivityResult rebuild the list.
     */
    private void gotoEditJpegLayer(String action, String fileName) {
        //go edit define activity
        Intent it = new Intent(this, EditJpegLayer.class);
        it.putExtra("CALL_FROM", "JPEG_LAYER"); //call from who
        it.putExtra("ACTION", action); //INSERT|UPDATE
        it.putExtra("FILE_PATH", fileName); //layer file path
        //go next activity for result
        startActivityForResult(it, REQUEST_EDIT_DEFINE);
    }
    private void readCookies() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        //is used jpeg layer
        isUseJpegLayer = preferences.getBoolean("USE_JPEG_LAYER", false);  //jpeg layer use
        // The default matches the field initialiser, so the first run and a run with no stored
        // path use the same folder.
        JPEG_LAYER_PATH = preferences.getString("JPEG_LAYER_PATH", WADI_PATH+"jpegLayer");
        //hide path
        setHidePath();
    }

    private class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String saveFileName, msg;
            //get id
            msg=intent.getStringExtra("RESULT_ID");
            //action
            downloadAction=intent.getStringExtra("RESULT_ACTION");
            downloadResultText=intent.getStringExtra("RESULT_TEXT");
            // A missing RESULT_CODE defaults to -1, which the switch below treats as a finished
            // download. Codes other than -1 and 0 are ignored.
            downloadResultCode=intent.getIntExtra("RESULT_CODE",-1);
            //saved file name
            saveFileName=intent.getStringExtra("RESULT_FILE");
            switch (downloadResultCode) {
                case -1: //finish
                    tool.showMessage("下載成功!!" + msg);
                    //update media gallery
                    tool.scanFile(saveFileName);
                    break;
                case 0: //cancel
                    tool.showMessage("下載取消");
                    break;
            }
        }
    }
}
