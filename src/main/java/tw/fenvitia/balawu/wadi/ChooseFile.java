/*
 * Lets the user pick a file whose name ends with the extension passed in the FILE_FILTER extra,
 * and returns its path as SELECT_FILE. On start, a worker thread walks external storage, the path
 * from BalaTool.getStoragePath and a folder derived from getROOT_SAF. It collects each folder that
 * directly holds matching files into lstFolder, while barHandler updates the label and closes the
 * progress dialog on the main thread. Tapping a folder fills lstFile through getFileList and shows
 * it with initFileList. The search box narrows that list, and its text is kept in default shared
 * preferences under a key for each filter. Long-clicking a file offers copy, rename and delete,
 * each of which refreshes the list when it succeeds.
 */
package tw.fenvitia.balawu.wadi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.DialogEditText;

/**
 * Screen with two modes held in curView: the folder list and the file list of selFolder. Both
 * modes reuse the single ListView lv, swapping its adapter and click listeners.
 */
public class ChooseFile extends AppCompatActivity {
    /**
     * Message codes for barHandler. Only SHOW_PATH_NAME and DO_END are handled; any other code
     * falls through the switch with no effect.
     */
    private static final int GET_FOLDER_LIST = 0;
    private static final int SHOW_PATH_NAME = 1;
    private static final int SHOW_SAVE_FILE = 2;
    private static final int SHOW_IMAGE = 11;
    private static final int STOP_GET_FOLDER_LIST  = 19;
    private static final int DO_END = 999;

    /**
     * Keys of each row map; they also serve as the from-keys of the SimpleAdapter bindings.
     */
    private final String IMG_ITEM = "image";
    private final String NAME_ITEM = "name";
    private final String PATH_ITEM = "path";
    private final String COUNT_ITEM = "count";

    /**
     * Scan roots. ROOT_SAF and rootFiles start as ROOT and are replaced in onCreate only after the
     * storage permission check passes.
     */
    String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    String ROOT_SD = "";
    String ROOT_SAF = ROOT;
    String rootFiles = ROOT;
    String TYPE_FOLDER = "FOLDER";
    String TYPE_FILE = "FILE";
    /**
     * Preferences key for the saved search text, built in onCreate from the filter so each
     * extension keeps its own search.
     */
    String cookiesName;

    /**
     * lstFolder is filled by the worker thread before initFolderList reads it on the main thread.
     * lstFile is cleared and refilled on the main thread by every getFileList call.
     */
    private List<Map<String, Object>> lstFolder;
    private List<Map<String, Object>> lstFile;

    /**
     * selFolder is the absolute folder being listed; selFile is the full path handed back or acted
     * on by the long-click menu.
     */
    String selFile = "";
    String selFolder = "";
    String curView;
    String filter = ".gpx";
    String searchText = "";
    ListView lv;
    TextView txtFullPath;
    SearchView searchView;
    String curFullPathName = "";
    /**
     * Set from the filter; when true, .png, .jpeg and .jpg files are accepted as well as those
     * matching the filter.
     */
    boolean isPictureFile = false;
    BalaTool tool = new BalaTool(this);
    ProgressDialog progressBar;
    private Handler barHandler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tool.setNormalMode(R.layout.activity_choose_file, R.id.toolbar, false);
        // Normalizes the filter. "*.gpx" becomes ".gpx", and a bare "*" becomes "" and then "*",
        // meaning every file. Lowercasing lets it match the lowercased names in the scan.
        filter = getIntent().getStringExtra("FILE_FILTER");
        filter = filter.replace("*","");
        if  (filter.length() == 0) { filter = "*"; }
        filter = filter.toLowerCase();
        isPictureFile = tool.isPictureFile(filter);
        getSupportActionBar().setTitle("檔案"+"("+filter+")");
        // Example: filter ".gpx" gives the key FILECHOOSE_SEARCH_TEXT.gpx, while "*" gives
        // FILECHOOSE_SEARCH_TEXT.ALL.
        if  (filter == null || filter.length() < 1 || filter.equals("*"))  {
            cookiesName = "FILECHOOSE_SEARCH_TEXT" + ".ALL";
        }
        else {
            cookiesName = "FILECHOOSE_SEARCH_TEXT" + filter;
        }
        // Must follow the cookiesName assignment so the saved search text can be put into the
        // search box below.
        readCookies();
        searchView = findViewById(R.id.searchView);
        searchView.setQuery(searchText,false);
        setSearchViewListener();
        lv = findViewById(R.id.lv);
        txtFullPath = findViewById(R.id.lblTitle);
        if (ROOT != null) {
            txtFullPath.setText(ROOT);
        }
        lstFolder = new ArrayList<Map<String, Object>>();
        lstFile = new ArrayList<Map<String, Object>>();

        // Starting in folder mode means a back press before any folder is chosen leaves the
        // screen.
        curView = TYPE_FOLDER;

        // Without all-files access the screen stops here: no handler is created, no scan runs, and
        // both lists stay empty.
        if (!tool.isAllowManageExternalStorage()) {
            tool.showDialogMessage("權限不足", String.format("必需開通[允許存取所有檔案]權限!\n\n蛙弟才能使用手機上所有的[%s]檔案", filter));
            return;
        }
        ROOT_SD = BalaTool.getStoragePath(this, true);
        ROOT_SAF = tool.getROOT_SAF();
        // Example: a ROOT_SAF ending in wadi/files yields a rootFiles ending in wadi/, so this
        // scan starts one level up.
        rootFiles = ROOT_SAF.replace("wadi/files", "wadi/");
        // The handler must exist before the worker starts, since getFolderList sends
        // SHOW_PATH_NAME to it.
        handleThread();
        showProgressBar("檔案整理中","請稍待...");

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each call recurses through subfolders and appends to lstFolder; an empty ROOT_SD
                // or rootFiles is skipped.
                getFolderList(ROOT);
                if (tool.isNotEmptyString(ROOT_SD)) {
                    getFolderList(ROOT_SD);
                }
                if (tool.isNotEmptyString(rootFiles)) {
                    getFolderList(rootFiles);
                }
                // The post and the DO_END message go to the same main-thread handler, in order, so
                // the folder list is on screen before the progress dialog closes.
                barHandler.post(new Runnable() {
                    public void run() {
                        try {
                            initFolderList();
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                sendMessage(DO_END);
            }
        }).start();

    }

    private void handleThread() {
        // Created on the main thread in onCreate, so the no-argument Handler is bound to the main
        // looper and handleMessage may touch views.
        barHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case SHOW_PATH_NAME:
                        txtFullPath.setText(curFullPathName);
                        break;
                    case DO_END:
                        closeProgressBar();
                        break;
                }
            }
        };
    }

    /**
     * Called from the worker thread. The message carries no data, so SHOW_PATH_NAME reads the
     * shared curFullPathName when handled, which may by then hold a later folder name.
     */
    private void sendMessage(int what) {
        Message msg = new Message();
        msg.what = what;
        barHandler.sendMessage(msg);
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
        // Only an empty search is written here. Non-empty text is saved on submit or when a file
        // is returned, so closing with a cleared box also clears the saved search.
        if  (searchText == null || searchText.length() < 1) {
            searchText = "";
            saveCookies();
        }
        super.onDestroy();
    }

    /**
     * Depth-first walk used only by the worker thread. The accept callback does the recursion: a
     * directory triggers a scan of itself and is then rejected, so files counts only matching
     * files directly inside dir.
     */
    private void getFolderList(String rootPath) {
        File dir = new File(rootPath);
        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Hidden subfolders are neither listed nor descended into.
                if  (pathname.isDirectory()) {
                    if  (!pathname.isHidden()) {
                        getFolderList(pathname.getPath());
                    }
                }
                else {
                    String uName = pathname.getName().toLowerCase();
                    boolean ok = false;
                    // Example with filter ".gpx": "Trip.GPX" lowercases to "trip.gpx" and is
                    // accepted. When isPictureFile is true, "map.jpg" is also accepted through the
                    // branch below.
                    if (filter.equals("*") || uName.endsWith(filter)) {
                        ok = true;
                    }
                    else if (isPictureFile) {
                        if (uName.endsWith(".png") || uName.endsWith(".jpeg") || uName.endsWith(".jpg")) {
                            ok = true;
                        }
                    }
                    return ok;
                }
                return false;
            }
        };
        int fileCounts = 0;
        File[] files = dir.listFiles(fileFilter);
        if (files != null) {
            fileCounts = files.length;
        }
        // Folders with no direct matches get no row, though their subfolders were already scanned
        // by the filter.
        if  (fileCounts > 0) {
            String folderPath = dir.getPath();
            String folderName = dir.getName();
            curFullPathName = folderName;
            sendMessage(SHOW_PATH_NAME);

            Map<String, Object> aRow = new HashMap<String, Object>();
            aRow.put(NAME_ITEM, folderName);
            // PATH_ITEM holds the parent, so the click handler rebuilds the folder's full path as
            // parent + separator + name.
            aRow.put(PATH_ITEM, dir.getParent());
            aRow.put(COUNT_ITEM, fileCounts);
            lstFolder.add(aRow);
        }

    }

    /**
     * Switches lv to folder mode. Called on the main thread after the scan, and again by
     * onBackPressed when leaving file mode.
     */
    public void initFolderList() {
        Collections.sort(lstFolder, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                // Plain String.compareTo, so the order is case-sensitive by character code:
                // upper-case names sort before lower-case ones.
                return o1.get(NAME_ITEM).toString().compareTo(o2.get(NAME_ITEM).toString());
            }
        });

        curView = TYPE_FOLDER;
        txtFullPath.setText("請選擇一個目錄");
        SimpleAdapter adapter = new SimpleAdapter(this, lstFolder,
                R.layout.listview_folder,
                new String[]{NAME_ITEM, PATH_ITEM, COUNT_ITEM},
                new int[]{R.id.txtFolderName, R.id.txtFolderPath,R.id.txtFolderCounts });
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Map<String, Object> item = lstFolder.get(position);
                // Example: a row with path /storage/emulated/0 and name Download gives
                // /storage/emulated/0/Download.
                selFolder = item.get(PATH_ITEM).toString() + File.separator + item.get(NAME_ITEM).toString();
                txtFullPath.setText(selFolder);
                // The current searchText already applies to this first listing of the folder.
                getFileList(selFolder);
                initFileList();
            }
        });

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Returning false leaves the long press unconsumed, so no menu appears in folder
                // mode.
                return false;
            }
        });
        // Search only filters files, so it is hidden in folder mode.
        searchView.setVisibility(View.GONE);
    }

    /**
     * Lists only the direct files of folderName that pass both the filter and the search;
     * subfolders are skipped. ok1 marks a plain file, ok2 a filter match and ok3 a search match,
     * and all three must hold.
     */
    private void getFileList(String folderName) {
        lstFile.clear();
        File dirs = new File(folderName);
        boolean ok1=false,ok2=false,ok3=false;
        File[] files = dirs.listFiles();
        if  (files != null) {
            for(int i = 0 ; i < files.length ; i++) {
                ok1 = false;
                ok2 = false;
                ok3 = false;
                if (files[i].isDirectory()) {

                } else {
                    String uName = files[i].getName().toLowerCase();
                    ok1 = true;
                    if (filter.equals("*") || uName.endsWith(filter))  {
                        ok2 = true;
                    }
                    else if (isPictureFile) {
                        if (uName.endsWith(".png") || uName.endsWith(".jpeg") || uName.endsWith(".jpg")) {
                            ok2 = true;
                        }
                    }
                    if (ok2) {
                        // The search is a case-sensitive substring test on the original name,
                        // unlike the lowercased filter test: search "trip" does not match
                        // "Trip.gpx".
                        if (searchText.length() <= 0) {
                            ok3 = true;
                        }
                        else {
                            if (files[i].getName().contains(searchText) ) {
                                ok3 = true;
                            }
                            else { ok3 = false; }
                        }
                    }
                    if (ok1 && ok2 && ok3) {
                        Map<String, Object> listItem = new HashMap<>();
                        listItem.put(NAME_ITEM, files[i].getName());
                        // Strips the folder and the name from the path. Example: folder
                        // /sdcard/Download and file /sdcard/Download/a.gpx give "/a.gpx", then "",
                        // so PATH_ITEM is normally empty and the row shows only the name.
                        listItem.put(PATH_ITEM, files[i].getPath().replace(folderName,"").replace(File.separator + files[i].getName(),""));
                        lstFile.add(listItem);
                    }
                }
            }
        }
    }

    /**
     * Switches lv to file mode for lstFile, re-binding both click listeners each time it runs
     * after getFileList.
     */
    public void initFileList() {
        Collections.sort(lstFile, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                return o1.get(NAME_ITEM).toString().compareTo(o2.get(NAME_ITEM).toString());
            }
        });

        curView = TYPE_FILE;
        SimpleAdapter fileAdapter = new SimpleAdapter(this, lstFile,
                R.layout.listview_file,
                new String[]{NAME_ITEM, PATH_ITEM },
                new int[]{R.id.txtFileName, R.id.txtFilePath });
        lv.setAdapter(fileAdapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Map<String, Object> item = lstFile.get(position);
                // With the usual empty PATH_ITEM this is selFolder + separator + name, e.g.
                // /sdcard/Download/a.gpx.
                selFile = selFolder + item.get(PATH_ITEM).toString() + File.separator + item.get(NAME_ITEM).toString();
                returnSelectFile();
            }
        });

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                Map<String, Object> item = lstFile.get(position);
                String folderPath = selFolder;
                String name = item.get(NAME_ITEM).toString();
                selFile = folderPath + File.separator + name;
                File f = new File(selFile);
                // If the path is a directory, the press is consumed without showing a menu.
                if  (f.isDirectory()) return true;

                final String[] items = new String[]{"複製 檔案", "修改 檔名", "刪除 檔案"};
                new AlertDialog.Builder(ChooseFile.this)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the index into items: 0 copies, 1 renames, 2 deletes.
                                switch (which) {
                                    case 0:
                                        copyFile(selFile); break;
                                    case 1:
                                        renameFile(selFile); break;
                                    case 2:
                                        delFile(selFile); break;
                                }
                            }
                        }).show();

                // Consumes the long press so the normal item click does not also fire.
                return true;
            }
        });

        searchView.setVisibility(View.VISIBLE);
    }

    /**
     * Hooks up the search box, which filters the file list live on each keystroke.
     */
    public void setSearchViewListener() {
        searchView.setIconifiedByDefault(false);
        searchView.setFocusable(false);
        searchView.setBackgroundColor(0x22008577);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
            @Override
            public boolean onQueryTextChange(String newText) {
                if  (newText.length() > 0) {
                    searchText = newText;
                }
                else {
                    searchText = "";
                }
                // Rebuilds the file list for selFolder on every text change and switches to file
                // mode via initFileList.
                getFileList(selFolder);
                initFileList();
                return true;
            }
            @Override
            public boolean onQueryTextSubmit(String text) {
                if  (searchView != null) {
                    // Submit only saves the text and hides the keyboard; the list was already
                    // filtered by onQueryTextChange.
                    saveCookies();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) { imm.hideSoftInputFromWindow(searchView.getWindowToken(),0); }
                    searchView.clearFocus();
                }
                return true;
            }
        });
    }

    /**
     * Ends the screen, returning selFile under SELECT_FILE with RESULT_OK. The search text is
     * saved first so it is restored next time this filter is used.
     */
    public void returnSelectFile() {
        saveCookies();
        Intent intent = new Intent();
        intent.putExtra("SELECT_FILE", selFile);//將引號內資料送出去；
        setResult(RESULT_OK, intent);//回傳結果狀態及資料
        finish();//結束本畫面，回到呼叫的畫面
    }

    @Override
    public void onBackPressed() {
        // From file mode, back returns to the folder list instead of closing the screen.
        if (curView.equals(TYPE_FOLDER)) {
            super.onBackPressed();    // 調用父類的 onBackPressed()
        }
        else {
            initFolderList();
        }
    }

    public void saveCookies() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString( cookiesName, searchText);    // 利用 editor來修改參數檔案
        // commit writes synchronously, so the value is stored before finish or onDestroy continue.
        editor.commit();
    }

    public void readCookies() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        searchText = settings.getString(cookiesName, "");    // 利用 getString來抓取儲存檔案，
    }

    public void showMessage(String s) {
        Toast toast = Toast.makeText(this, s, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Reuses the dialog if one still exists. The user cannot cancel it; it stays until DO_END
     * reaches closeProgressBar.
     */
    public void showProgressBar(String title, String msg) {
        if (progressBar == null) {
            progressBar = new ProgressDialog(this);
        }

        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.setTitle(title);
        progressBar.setMessage(msg);
        progressBar.setIcon(R.drawable.ic_alert);
        progressBar.setIndeterminate(false);
        progressBar.setCancelable(false);
        progressBar.show();
    }

    /**
     * Dismiss errors are ignored. The field is always cleared, so the next showProgressBar builds
     * a fresh dialog.
     */
    public void closeProgressBar() {
        try {
            if  (progressBar != null && progressBar.isShowing()) {
                progressBar.dismiss();
            }
        }
        catch (Exception ee) {
        }
        finally {
            progressBar = null;
        }
    }

    /**
     * Asks for a copy name and copies the bytes into the same folder, refusing to overwrite an
     * existing file.
     */
    private void copyFile(String orgFileName) {
        if  (orgFileName == null || orgFileName.length() < 1 )  return;
        File src = new File(orgFileName);

        String oldPath = src.getParent();
        String oldName = src.getName();

        if  (tool.isEmptyString(oldPath) || tool.isEmptyString(oldName)) return;

        String newName = "";
        // Proposed name: "track.gpx" becomes "track-1.gpx", while "README" and ".hidden" (dot at
        // index 0) get "-1" appended at the end.
        int pos = oldName.lastIndexOf(".");
        if  (pos > 0) {
            newName=oldName.substring(0,pos)+"-1"+oldName.substring(pos);
        }
        else {
            newName = oldName+"-1";
        }

        DialogEditText dialogEdit = new DialogEditText(this, "複製後的檔案名稱","",newName);

        new AlertDialog.Builder(this)
                .setView(dialogEdit)
                .setPositiveButton("確定複製檔案", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String newName = dialogEdit.getInputText();
                        if(newName.equals("")) {
                            showMessage("請輸入新的檔案名稱");
                            return;
                        }
                        // The copy always lands in the source's folder; the typed name is used as
                        // given.
                        String newFile = oldPath+File.separator+newName;
                        File dst = new File(newFile);

                        if  (dst.exists()) {
                            showMessage("複製失敗!!\n"+"已經有相同名稱檔案\n"+newFile);
                            return;
                        }
                        try {
                            InputStream in = new FileInputStream(src);
                            OutputStream out = null;

                            try {
                                out = new FileOutputStream(dst);
                                // Transfer bytes from in to out
                                byte[] buf = new byte[1024];
                                int len;
                                // read returns -1 at end of stream, which ends the loop; each
                                // chunk of up to 1024 bytes is written as it is read.
                                while ((len = in.read(buf)) > 0) {
                                    out.write(buf, 0, len);
                                }
                            } finally {
                                // Nested finally blocks close the input even if closing the output
                                // fails. The list is then refreshed whether the copy succeeded or
                                // not.
                                try {
                                    if (out != null) out.close();
                                } finally {
                                    in.close();
                                    getFileList(selFolder);
                                    initFileList();
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Removes a partial copy so a failed copy leaves no truncated file
                            // behind.
                            dst.delete();
                            getFileList(selFolder);
                            initFileList();
                            showMessage("複製失敗!!\n"+newFile);
                        }
                    }
                })
                .show();
    }

    /**
     * Renames within the same folder, offering the current name as the default text.
     */
    private void renameFile(String orgFileName) {
        File src = new File(orgFileName);

        String oldPath = src.getParent();
        String oldName = src.getName();

        if  (oldName == null) { oldName = "XXX"; }

        DialogEditText dialogEdit = new DialogEditText(this, "新檔案名稱","",oldName);

        new AlertDialog.Builder(this)
                .setView(dialogEdit)
                .setPositiveButton("確定修改", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String newName = dialogEdit.getInputText();
                if(newName.equals("")) {
                     ChooseFile.this.showMessage("請輸入新的檔案名稱");
                     return;
                 }
                String newFile = oldPath+File.separator+newName;

                File oldFile = new File(orgFileName);
                File newFile1 =new File(newFile);
                // Allows a change that differs only in case: a.gpx to A.gpx passes even when the
                // file system reports the new name as already existing.
                if (newFile1.exists() && !newFile1.getName().equalsIgnoreCase(oldFile.getName())) {
                    ChooseFile.this.showMessage("檔案名稱更改 失敗!!\n"+"已經有相同名稱檔案\n"+newFile);
                    return;
                }
                // renameTo reports failure by returning false rather than throwing, so the list is
                // refreshed only on success.
                if(oldFile.renameTo(newFile1)){
                    ChooseFile.this.showMessage("檔案名稱更改 成功!!");
                    getFileList(selFolder);
                    initFileList();
                }else{
                    ChooseFile.this.showMessage("檔案名稱更改 失敗!!");
                }
            }
        }).show();
    }

    /**
     * Asks for confirmation. The delete action is wired to the negative button and the
     * do-not-delete choice to the positive one.
     */
    private void delFile(String orgFileName) {
        File src = new File(orgFileName);
        String oldPath = src.getParent();
        new AlertDialog.Builder(this)
                .setTitle("刪除檔案??")
                .setMessage("確定要刪除:\n"+orgFileName)
                .setNegativeButton("確定刪除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        File f = new File(orgFileName);
                        // A file removed since the list was built gets a not-found message instead
                        // of a failed delete.
                        if  (f.exists())  {
                            if  (f.delete()) {
                                ChooseFile.this.showMessage("檔案刪除 成功!!");
                                getFileList(selFolder);
                                initFileList();
                            }
                            else {
                                ChooseFile.this.showMessage("檔案刪除 失敗!!");
                            }
                        }
                        else {
                            ChooseFile.this.showMessage("無此檔案:\n"+orgFileName);
                        }
                    }
                })
                .setPositiveButton("不要刪除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .show();
    }

}
