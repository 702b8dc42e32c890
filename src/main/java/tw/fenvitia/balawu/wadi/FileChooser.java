/*
 * Shows a directory as a filtered, sorted list and lets the user pick a file or folder for a
 * calling screen, or open, rename, copy, move, share, unzip or delete entries in place. onCreate
 * reads the intent extras and saved preferences, then getFileList fills lstFile with one map per
 * entry, and initFileList sorts those maps, binds them to the ListView and wires the tap handlers.
 * The handlers share selFolder (the folder being listed), selFile (the last tapped entry) and the
 * selectedFile/selectedAction pair. That pair holds a pending copy or move to another folder,
 * which the toolbar OK button completes. A picked file is either returned through setResult or
 * opened, depending on CALL_FROM.
 */
package tw.fenvitia.balawu.wadi;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.DialogEditText;
import tw.fenvitia.balawu.toolbox.UnZipUtils;
import tw.fenvitia.balawu.toolbox.ZipUtils;

/**
 * Single activity that holds all list, filter and selection state in the fields below. Each user
 * action re-lists selFolder instead of patching rows.
 */
public class FileChooser extends AppCompatActivity
{
    /**
     * Keys of each row map in lstFile. IMG_ITEM holds a drawable resource id, and the sort order
     * and the folder test on tap both read it.
     */
    private final String IMG_ITEM  = "image";
    private final String NAME_ITEM = "name";
    private final String PATH_ITEM = "path";
    private final String TIME_ITEM = "time";

    /**
     * View references and adapter. They are assigned in onCreate and initFileList, so list methods
     * must not run before onCreate has found them.
     */
    ListView lv;
    SimpleAdapter adapterFile;
    SearchView searchView;
    private List<Map<String, Object>> lstFile;
    TextView txtFullPath;
    View appTitle;
    /**
     * Tree document that getFileListSAF queries. It must be non-null before that method runs.
     */
    DocumentFile dfCurrent;

    String ROOT 		= Environment.getExternalStorageDirectory().getAbsolutePath();  //這是系統內建存儲體
    String ROOT_SD = ""; // 抽取式sd卡路徑
    /**
     * Replaced in onCreate by tool.getROOT_SAF() with "wadi/files" turned into "wadi/", and shown
     * as the third row of the root list.
     */
    String ROOT_SAF=ROOT;                                                        // SAF 管理目錄
    /**
     * Path that getFileList compares against to read the public Downloads directory instead.
     */
    String DIR_DOWNLOAD = ROOT + File.separator + Environment.DIRECTORY_DOWNLOADS;
    String WADI_PATH	= ROOT + File.separator + "wadi" + File.separator;

    /**
     * Overwritten by readCookies with the saved chooser choice, and used as the default for
     * useChooser when the intent gives none.
     */
    String FILE_CHOOSER	= "TREE";	// TREE; SYSTEM;
    /**
     * selectedFile and selectedAction form the pending COPY or MOVE. Both are cleared after a
     * confirmed action or when the same choice is made twice.
     */
    String selectedFile	= "";		// 暫存選取的檔案全名(檔名+路徑)
    String selectedAction = "";		// 暫存選取的動作(COPY, MOVE);
    /**
     * Set on every tap or long press as folder path plus name. It is the target of the file menu
     * actions and the value sent back to the caller.
     */
    String selFile = "";			// 本次選取的檔案全名(檔名+路徑)
    /**
     * Folder currently listed, or "HOME" while the root list is shown. The search listener,
     * refreshes and the folder actions all reuse it.
     */
    String selFolder = "";			// 本次選取的路徑
    /**
     * Lower-case suffix tested with endsWith on lower-cased file names. An empty filter matches
     * every name, because every string ends with "".
     */
    String filter 		= ".gpx";	// 篩選的ext (副檔名)
    /**
     * Filter as it was after normalising in onCreate, so changeFilter can toggle between it and
     * showing all files.
     */
    String saveFilter = ".gpx";
    String startPath = ROOT;
    /**
     * Preference key for the last search text, kept per filter, so each file type remembers its
     * own search.
     */
    String cookies_SearchText;
    String searchText 	= "";		// 篩選的名稱 (檔名)
    /**
     * One of NAME_ASCENDING, NAME_DESCENDING, DATE_ASCENDING or DATE_DESCENDING. It is read from
     * preferences and decoded in initFileList.
     */
    String sortType		= "NAME_ASCENDING";	// "DATE_DESCENDING"="修改日：由近到遠"
    String useChooser	= "TREE";
    /**
     * File-type flags derived from the filter in onCreate. They let files whose suffix does not
     * match the filter still show when they are of the same type.
     */
    boolean isPictureFile = false;
    boolean isGpxFile = false;
    boolean isMapFile = false;
    /**
     * Fallback that readCookies uses when no favourite folder has been saved.
     */
    String defFavoriteFolder = ROOT + File.separator + "wadi";
    String MY_FAVORITE_FOLDER= ROOT + File.separator + "wadi"; // 預設是 wadi目錄

    /**
     * Helper built at field initialisation with this activity as context, and used for storage
     * paths, preferences and file operations.
     */
    BalaTool tool = new BalaTool(this);

    // 本頁為其他頁面的選取檔案, 需要傳回檔名 或是 直接顯示
    String callFrom = "";
    /**
     * Request code from the caller. doSelectPath uses it to decide whether the OK button returns
     * the current folder.
     */
    int REQUEST_CODE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the layout and toolbar through the helper. The toolbar lookup below therefore
        // relies on that layout being in place.
        tool.setNormalMode(R.layout.activity_file_chooser, R.id.toolbarFileChooser, false);
        Toolbar toolbar = findViewById(R.id.toolbarFileChooser);
        // The toolbar's second child is used as the title view. Tapping it flips between the saved
        // filter and no filter.
        appTitle = toolbar.getChildAt(1);
        appTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFilter();
            }
        });

// 取得sd卡路徑
        ROOT_SD = BalaTool.getStoragePath(this, true);
        ROOT_SAF = tool.getROOT_SAF();
        // Turns a ".../wadi/files" path into ".../wadi/", so the root list points at the wadi
        // folder itself.
        ROOT_SAF = ROOT_SAF.replace("wadi/files", "wadi/");

// 本頁為其他頁面的選取檔案, 需要傳回檔名 或是 直接顯示
        Intent it = getIntent();
        // Caller parameters. A missing CALL_FROM becomes "", so later equals checks cannot meet
        // null.
        REQUEST_CODE = it.getIntExtra("REQUEST_CODE", 0);
        callFrom = it.getStringExtra("CALL_FROM");
        if (callFrom==null) callFrom="";

// 篩選檔名（副檔名）
        filter = it.getStringExtra("FILE_FILTER");
        useChooser= it.getStringExtra("USE_CHOOSER");

// 開始目錄
        startPath = it.getStringExtra("START_PATH");
        // Start folder fallback. A missing or non-existent START_PATH becomes ROOT, and a path to
        // a file becomes its parent, so ".../wadi/a.gpx" opens ".../wadi".
        if (startPath ==null) startPath = ROOT;
        File fileStartPath = new File(startPath);
        if (!fileStartPath.exists()){
            startPath = ROOT;
            fileStartPath = new File(startPath);
        }
        if (!fileStartPath.isDirectory()) startPath= fileStartPath.getParent();

// 過濾默認尾碼設定
        filter = filter.replace("*", "");
        if (filter.length()==0) filter = "";
        filter = filter.toLowerCase();
        // The filter string is passed as if it were a file name, so a filter such as ".jpg" can
        // turn on picture-type matching.
        isPictureFile = tool.isPictureFile(filter);
        isGpxFile = tool.isGpxFile(filter);
        isMapFile = tool.isMapFile(filter);
        getSupportActionBar().setTitle("檔案("+filter+")");

// 保存的cookies, 最近一次的顯示txt
        if (filter==null || filter.length()<1 || filter.equals("*")) {
            cookies_SearchText = "FILECHOOSE_SEARCH_TEXT.ALL";
        } else {
            cookies_SearchText = "FILECHOOSE_SEARCH_TEXT"+filter;
        }
        readCookies();

        // 外部未指定時使用預設值
        if (tool.isEmptyString(useChooser))
            useChooser = FILE_CHOOSER;

// 過濾的名稱
        saveFilter = filter;
        searchView = (SearchView) findViewById(R.id.searchView);
        // The saved text is placed in the box before the query listener is attached. Otherwise the
        // change callback would call getFileList while lv and txtFullPath are still unset.
        searchView.setQuery(searchText, false); // 將保存的cookies值, 放到輸入框
        setSearchViewListener();

// 取得元件
        lv = (ListView) findViewById(R.id.lv);
        txtFullPath = (TextView) findViewById(R.id.lblCurrentPath);
        txtFullPath.setText(startPath);

// 沒有array, 是動態產生, 所以要 new array
        lstFile = new ArrayList<>();
        getFileList(startPath);

// 用系統檔案管理器
        if (useChooser.equals("SYSTEM"))
            useSystemChooser(useChooser);

// 建立wadi目錄
        tool.makeDirectory(WADI_PATH, false);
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
        // Saves only when the search is empty, so clearing the box erases the stored text. A
        // non-empty search is stored on submit or when a file is returned.
        if (searchText==null || searchText.length()<1){
            searchText="";
            saveCookies(cookies_SearchText, searchText);
        }
        super.onDestroy();
    }

    /**
     * 一開始的功能選單
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_filechooser, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles each toolbar action, then always returns the superclass result.
        switch(item.getItemId()){
            case R.id.selectOK: 										// 選取目錄，作選取檔案或是移動檔案用
                doSelectPath();
                break;
            case R.id.rootPath: //回到主目錄
                getRootList();
                break;
            case R.id.paraentPath: //返回上一頁(上層目錄)
                // Going up from ROOT, the SD root, the SAF root or the HOME list shows the root
                // list instead of climbing higher. A folder that no longer exists leaves the view
                // unchanged.
                if (selFolder!=null)
                    if (selFolder.equals(ROOT) || selFolder.equals(ROOT_SD) || selFolder.equals("HOME") || selFolder.equals(ROOT_SAF)){
                        getRootList();
                    } else {
                        File folder = new File(selFolder);
                        if (folder.exists())
                            getFileList(folder.getParent());
                    }
                break;
            case R.id.newFolder:                                        // 增加目錄
                // inputText only opens the dialog. The folder is created in its OK handler under
                // the CREATE_FOLDER case.
                inputText("CREATE_FOLDER", "新增資料夾", "請輸入新資夾名稱", "");
                break;
            case R.id.delSameExtension:									// 刪除同副檔名的所有檔案
                // The entered suffix is applied to the rows currently listed in selFolder, after a
                // second confirmation.
                inputText("DELETE_SAME", "依副檔名刪除檔案", "請輸入[副檔名]即可", "");
                break;
            case R.id.selSort:                                            // 排序：檔名：A->Z, Z->A, 時間：新->舊, 舊->新
                chooseList("FILECHOOSE_SORT_TYPE");
                break;
            case R.id.jumpTo:                                            // 想去那裡？
                jumpTo();
                break;
            case R.id.myFavoriteFolder:                                  // 將現在的資料夾設成最愛
                setMyFavoriteFolder();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // 選取目錄，作選取檔案或是移動檔案用
    private void doSelectPath() {
        // 沒有動作, 就表示你只是選取檔案, 只是希望回傳 目錄+檔名
        int requestCode = REQUEST_CODE;
        // With no pending COPY/MOVE, request codes 286, 267 and 288 return the current folder as the
        // selection. Any other code only shows a message.
        if (tool.isEmptyString(selectedAction) || tool.isEmptyString(selectedFile)){
            if (requestCode==286 || requestCode==267 || requestCode==288) {
                selFile = selFolder;
                returnSelectFile();
            } else
                showMessage("不知道你想要做什麼??");
            return;
        }

// 檢查 重複性
        File fSelectedFile = new File(selectedFile);
        if (!fSelectedFile.exists()){
            showMessage("失敗!! 來源檔案不存在");
            return;
        }

        String selectedFileName = fSelectedFile.getName();
// 動作是 COPY 或 MOVE, 確認是否要繼續?
        String delPath = tool.addFileSeparator(selFolder);
        String fileName = delPath+selectedFileName;
        fSelectedFile = new File(fileName);
        if (fSelectedFile.exists()){
            showMessage("失敗!! 目的檔案已存在");
            return;
        }

        // Nothing is copied or moved here. The work waits for the confirmation dialog.
        if (selectedAction.equals("COPY")) {
            confirmSelectFolder("複製檔案(他處)",
                    String.format("來源檔案:\n%s\n\n目的檔案:\n%s", selectedFile, fileName));
        } else if (selectedAction.equals("MOVE")) {
            confirmSelectFolder("移動檔案",
                    String.format("來源檔案:\n%s\n\n目的檔案:\n%s", selectedFile, fileName));
        }
    }
    /**
     * Confirms a pending copy or move into selFolder. On OK it runs the tool operation, re-lists
     * the folder with a message and clears the pending pair, so the next OK press falls into the
     * return-folder branch.
     */
    private void confirmSelectFolder(String title, String msg){
// 確認複製或移動
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(title).setMessage(msg).setCancelable(false)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (selectedAction.equals("COPY")) {
                            tool.copyFile2OtherPath(selectedFile, selFolder);
                            refreshFileList("檔案複製 成功!!", selFolder);
                            selectedFile = "";
                            selectedAction="";
                        } else if (selectedAction.equals("MOVE")) {
                            tool.movePath(selectedFile, selFolder);
                            refreshFileList("檔案移動 成功!!", selFolder);
                            selectedFile = "";
                            selectedAction="";
                        }
                    }
                })
                .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel leaves selectedFile and selectedAction set, so the user can
                        // browse to another folder and press OK again.
                        dialog.cancel();
                    }
                })
                .show();
    }

    // 快速跳到常用目錄或最愛資料夾
    private void jumpTo(){
        // lstDesc and lstDir are parallel arrays. The tapped index picks the folder name under
        // ROOT.
        final String[] lstDesc = new String[]{
                "蛙弟 wadi",
                "下載區 Download",
                "照相 DCIM",
                "相片 Pictures",
                "oruxmaps",
                "map"};
        final String[] lstDir = new String[]{
                "wadi", "Download", "DCIM", "Pictures", "oruxmaps", "map"
        };
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setIcon(R.drawable.ic_jump2)
                .setTitle("想去那裡?")
                .setItems(lstDesc, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which<lstDir.length){
                            // For example, which 1 gives ROOT/Download. That equals DIR_DOWNLOAD,
                            // so getFileList reads the public Downloads directory.
                            String newPath = ROOT+File.separator + lstDir[which];
                            if (new File(newPath).exists()) {
                                getFileList(newPath);
                            } else {
                                showMessage(String.format("無此目錄:\n%s", newPath));
                            }
                        }
                    }
                })
                .setNeutralButton("最愛資料夾",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                jump2FavoriteFolder();
                             }
                        })
                .show();
    }

    /**
     * Builds a pseudo listing of storage roots in which each row's name and path are both the full
     * root path. The tap handler recognises these rows by name and lists the name directly, rather
     * than joining path and name.
     */
    private void getRootList(){
        txtFullPath.setText("");
        // "HOME" marks the root list. The parent button then stays on this list, and
        // setMyFavoriteFolder sees an empty path and refuses it.
        selFolder = "HOME";
        lstFile.clear();
        add2FileList(true, ROOT, ROOT, 0);
        if (ROOT_SD !=null) add2FileList(true, ROOT_SD, ROOT_SD, 0);
        add2FileList(true, ROOT_SAF, ROOT_SAF, 0);
        initFileList();
    }

    private void setMyFavoriteFolder(){
        // Takes the path shown on screen, which getRootList blanks, so the root list cannot become
        // the favourite.
        String newFavoriteFolder = txtFullPath.getText().toString();
        if (tool.isEmptyString(newFavoriteFolder)){
            showMessage("空資料夾不可設為最愛資料夾");
            return;
        }
        File fileDirectory = new File(newFavoriteFolder);
        if (fileDirectory.exists()){    // 資料夾存在,可新設定
            MY_FAVORITE_FOLDER = newFavoriteFolder;
            tool.saveCookies("MY_FAVORITE_FOLDER", MY_FAVORITE_FOLDER);
            tool.showDialogMessage("設定完成",
                    "最愛資料夾已設為:\n\n"+MY_FAVORITE_FOLDER);
        } else {
            showMessage(String.format("無此資料夾:\n%s", newFavoriteFolder));
        }
    }
    /**
     * Lists the saved favourite folder only if it still exists. Otherwise it shows a message.
     */
    private void jump2FavoriteFolder(){
        // 跳到我最愛的資料夾
        if (tool.isEmptyString(MY_FAVORITE_FOLDER)){
            showMessage("尚末設定最愛資料夾!!");
            return;
        } else {
            if (new File(MY_FAVORITE_FOLDER).exists()){    // 資料夾存在才跳過去
                getFileList(MY_FAVORITE_FOLDER);
            } else {
                showMessage(String.format("無此目錄:\n%s", MY_FAVORITE_FOLDER));
            }
        }
    }
    /**
     * 讀取目錄中的檔案資訊
     * @param fullPath String 目錄字串
     */
    private void getFileList(String fullPath){
// 清除單元清單
        lstFile.clear();
        // Returns on a null path, as File.getParent gives for a top-level path, after the rows are
        // already cleared.
        if (fullPath ==null)
            return;

// Download 目錄改由系統公用目錄讀取
        boolean safDownload = fullPath.equals(DIR_DOWNLOAD);
        // selFolder is updated before reading, so a failed listing still leaves search and refresh
        // pointing at this path.
        txtFullPath.setText(fullPath);
        selFolder = fullPath;

// 讀取目錄資料
        File[] allFiles;
        if (safDownload) {
            allFiles=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        } else {
            allFiles = new File(fullPath).listFiles();
        }
        // listFiles gives null when the path is not a readable directory. The list was already
        // cleared, so the adapter is rebuilt empty.
        if (allFiles==null) {
            showMessage("無此目錄");
            initFileList();
            return;
        }

        // An empty folder still falls through to initFileList, so the old rows are replaced by an
        // empty list.
        if (allFiles.length<1) {
            showMessage("此目錄無檔案");
        }
        int intCount=0;

// 逐筆檢查，並加到 array
        for(File currentFile : allFiles){
            // Hidden entries, folders included, are never shown. Folders skip both the suffix
            // filter and the search filter below.
            boolean doNotShow = currentFile.isHidden();
            if (!currentFile.isDirectory()){// 是檔案, 不是冊案夾, 就要看要不要顯示
                // 看檔名是否要顯示
                String fileNameLow = currentFile.getName().toLowerCase();
                // 有設定filter的副檔名, 就按此副檔名來篩選
                if (!fileNameLow.endsWith(filter)) {
                    // 不符合filter的副檔名, 就按檔案類型來篩選
                    if (isPictureFile) {
                        // 按照圖片格式濾除不是圖片的檔案
                        if (!tool.isPictureFile(fileNameLow))
                            doNotShow = true;
                    } else if (isGpxFile) {
                        if (!tool.isGpxFile(fileNameLow))
                            doNotShow = true;
                    } else if (isMapFile) {
                        if (!tool.isMapFile(fileNameLow))
                            doNotShow = true;
                    } else {
                        doNotShow = true;
                    }
                }
                // 指定檔名的篩選
                if (searchText.length()>0 && !doNotShow) {
                    if (!currentFile.getName().contains(searchText))
                        doNotShow = true;
                }
            }
            // The count only covers shown rows, and the check runs before each entry, so listing
            // stops once more than 2000 rows have been added.
            if (intCount>2000) {
                showMessage("只取用2000個檔案");
                break;
            }

            if (!doNotShow) {
                long fTime = currentFile.lastModified();    // 檔案最後更新時間
                // The row keeps the folder and the name separately. The tap handlers join them
                // back into selFile.
                add2FileList(currentFile.isDirectory(), fullPath, currentFile.getName(), fTime);
                intCount++;
            }
        }
        initFileList();
    }

    /**
     * 加到單元陣列
     *
     * @param isDirectory	boolean 是/非目錄(資料夾)
     * @param fullPath		String 全路徑
     * @param fileName		String 檔案名稱
     * @param time			long 檔案最後更新時間
     */
    public void add2FileList(boolean isDirectory, String fullPath, String fileName, long time){
        // One list row. The drawable id is what later marks a row as a folder, and the time is
        // stored as a boxed long for date sorting.
        Map<String,Object> item = new HashMap<>();
        item.put(IMG_ITEM,  isDirectory ? R.drawable.ic_folder : R.drawable.ic_file);
        item.put(NAME_ITEM, fileName);
        item.put(PATH_ITEM, fullPath);
        item.put(TIME_ITEM, time);
        lstFile.add(item);
    }

    /**
     * 讀取目錄中的檔案資訊
     *  適用  Android 10 以上
     * @param fullPath String 目錄字串
     */
    public void getFileListSAF(String fullPath){
        // Same filtering as getFileList, but children come from a DocumentsContract query on
        // dfCurrent's tree Uri. fullPath is only shown and stored as each row's path.
        txtFullPath.setText(fullPath);
        selFolder = fullPath;

// 清除單元清單
        lstFile.clear();
        if (fullPath==null)
            return;

// 讀取目錄資料
        Uri uri = dfCurrent.getUri();
        String docId = DocumentsContract.getDocumentId(uri);
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, docId);

        // Column order matters: index 1 is the display name, 2 the MIME type and 3 the
        // last-modified time, as read in the loop below.
        String[] colume = new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                DocumentsContract.Document.COLUMN_SIZE };
        Cursor cursor = getContentResolver().query(childrenUri, colume,null,null,null);
        if (cursor==null)
            return;

        while(cursor.moveToNext()){
            String name = cursor.getString(1);
            // Storage providers mark folders with this directory MIME type.
            boolean isDir = cursor.getString(2).equals("vnd.android.document/directory");
            // Names starting with a dot are treated as hidden. Unlike getFileList, there is no
            // 2000-row limit here.
            boolean doNotShow = name.startsWith(".");
            if (!isDir){// 是檔案, 不是冊案夾, 就要看要不要顯示
                // 看檔名是否要顯示
                String fileNameLow = name.toLowerCase();
                // 有設定filter的副檔名, 就按此副檔名來篩選
                if (!fileNameLow.endsWith(filter)) {
                    // 不符合filter的副檔名, 就按檔案類型來篩選
                    if (isPictureFile) {
                        // 按照圖片格式濾除不是圖片的檔案
                        if (!tool.isPictureFile(fileNameLow))
                            doNotShow = true;
                    } else if (isGpxFile) {
                        if (!tool.isGpxFile(fileNameLow))
                            doNotShow = true;
                    } else if (isMapFile) {
                        if (!tool.isMapFile(fileNameLow))
                            doNotShow = true;
                    } else {
                        doNotShow = true;
                    }
                }
                // 指定檔名的篩選
                if (searchText.length()>0 && !doNotShow) {
                    if (!name.contains(searchText))
                        doNotShow = true;
                }
            }

            if (!doNotShow) {
                long fTime = cursor.getLong(3); // 檔案最後更新時間
                add2FileList(isDir, fullPath, name, fTime);
            }

        }

        // The cursor is closed only after the loop. A null cursor returns with the rows cleared
        // and the adapter not rebuilt.
        cursor.close();
        initFileList();
    }

    /**
     * 有加入的檔案資訊後，需要有listview結構才看得出來，這裡是重建listview
     */
    public void initFileList() {
// 排序 (先按是否目錄, 是目錄的在上方, 再按規定排序(檔名:由A-Z, 由Z-A; 日期：新->舊, 舊->新)
        boolean bySortName = true;
        // Decodes sortType. NAME_ASCENDING gives a name sort with seq 1, and DATE_DESCENDING gives
        // a time sort with seq -1, which flips each comparison.
        int seq = 1;
        if (sortType.startsWith("DATE_")) {
            bySortName = false;
            if (sortType.equals("DATE_DESCENDING")) seq =-1;
        } else {
            if (sortType.equals("NAME_DESCENDING")) seq =-1;
        }
        // seq is reassigned above, so the anonymous comparator needs this final copy.
        final int seq2 = seq;       // 匿名function內就用新的變數
        if (bySortName) {
// 按檔名排序
            Collections.sort(lstFile, new Comparator<Map<String,Object>>() {
                public int compare(Map<String,Object> o1, Map<String,Object> o2) {
                    String h = IMG_ITEM;
                    // Rows are first grouped by the string form of their drawable id, negated,
                    // which keeps folders and files apart. Only ties within a group are ordered by
                    // name.
                    int intDir	= o1.get(h).toString().compareTo(o2.get(h).toString());
                    if (intDir==0) {
                        String n = NAME_ITEM;
                        // String.compareTo is case-sensitive, so in ascending order "B.gpx" comes
                        // before "a.gpx", since upper-case letters sort first.
                        return o1.get(n).toString().compareTo(o2.get(n).toString()) * seq2;
                    } else
                        return intDir * -1;
                }
            });
        } else {
// 按日期排序
            Collections.sort(lstFile, new Comparator<Map<String,Object>>() {

                public int compare(Map<String,Object> o1, Map<String,Object> o2) {
                    String h = IMG_ITEM;
                    int intDir	= o1.get(h).toString().compareTo(o2.get(h).toString());
                    if (intDir==0) {
                        String n = TIME_ITEM;
                        // Compares the lastModified values through their string forms, multiplied
                        // by seq2 for direction.
                        return o1.get(n).toString().compareTo(o2.get(n).toString()) * seq2;
                    } else
                        return intDir * -1;
                }
            });
        }

// 建立single row
        adapterFile
                = new SimpleAdapter(
                this,
                lstFile,
                R.layout.listview_filechooser,
                new String[]{IMG_ITEM, NAME_ITEM},
                new int[]{R.id.imgFile, R.id.txtFileName });

// 顯示
        lv.setAdapter(adapterFile);

// listView 被點選事件
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // The position indexes lstFile directly, which is valid because the adapter wraps
                // that same list in its sorted order.
                Map<?, ?> data = lstFile.get(arg2);
                String path = data.get(PATH_ITEM).toString();
                String fileName = data.get(NAME_ITEM).toString();
                selFile = tool.addFileSeparator(path) + fileName;

                // Folder rows are recognised by their icon. Root rows carry the full root as their
                // name, so they are listed by name, because joining path and name would double the
                // root.
                if (data.get(IMG_ITEM).equals(R.drawable.ic_folder)) {
                    if (fileName.equals(ROOT) || fileName.equals(ROOT_SD) || fileName.equals(ROOT_SAF)) {
                        getFileList(fileName);
                    } else {
                        getFileList(selFile);
                    }
                } else {
                    // A file tap ends the pick. It is either opened or returned, depending on
                    // CALL_FROM.
                    returnSelectFile();
                }
            }
        });

// listView 長期點選事件
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View v,
                                           int pos, long id) {
                Map<?,?> data = lstFile.get(pos);
                String path = data.get(PATH_ITEM).toString();
                String fileName = data.get(NAME_ITEM).toString();
                selFile = tool.addFileSeparator(path) + fileName;

// 依是否為目錄顯示不同選單
                if (new File(selFile).isDirectory()) {
                    dialogDirAction();
                } else {
                    dialogFileAction();
                }
                return true;
            }
        });

// 顯示搜尋框
        searchView.setVisibility(View.VISIBLE);
        // 自訂圖示與檔名文字顏色的顯示
        adapterFile.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                if (view instanceof ImageView) {
                    ImageView iv = (ImageView)view;
                    int id = (int)data;
                    // File rows hide their icon, so only folders show one.
                    if (id == R.drawable.ic_file) { // 檔案不顯示圖示
                        iv.setVisibility(View.GONE);
                    } else {
                        iv.setVisibility(View.VISIBLE);
                        iv.setImageDrawable(ContextCompat.getDrawable(FileChooser.this, id));
                    }
                    return true;
                } else {
                    TextView tv = (TextView)view;
                    // Marks the pending copy or move source in red. For example, selectedFile
                    // "/a/b.gpx" with selFolder "/a" colours the row "b.gpx".
                    if (selectedFile!=null && selectedFile.equals(tool.addFileSeparator(selFolder) + textRepresentation)){
                        tv.setTextColor(Color.RED);
                    } else {
                        tv.setTextColor(0xFF0077AA);
                    }
                    // Selecting the TextView is what lets a marquee-styled long name scroll.
                    tv.setSelected(true);
                }
                return false;
            }
        });
    }
    public void dialogDirAction() {
        AlertDialog.Builder ad;
        final String[] lstMenu = new String[]{
                "修改 目錄名稱",
                "刪除 整個目錄"
        };
        ad = new AlertDialog.Builder(this);
        ad.setItems(lstMenu, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Menu index 0 renames the folder and index 1 deletes it, both acting on selFile
                // set by the long press.
                switch (which) {
                    case 0: renameFile(selFile);    break;
                    case 1: delDir(selFile);        break;
                }
            }
        });
        ad.show();
    }

    public void dialogFileAction(){
        AlertDialog.Builder ad;

        final String[] lstMenu = new String[]{
                "修改 檔名",	//0
                "複製 檔案",	//1
                "複製 檔案(他處)",	//2
                "移動 檔案",	//3
                "分享 檔案",	//4
                "查看 檔案資訊",	//5
                "查看 檔案內容",	//6
                "刪除 檔案",	//7
                "解壓縮 檔案",	//8
        };

        ad = new AlertDialog.Builder(this);
        ad.setItems(lstMenu, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The indexes follow the order of lstMenu above. Cases 2 and 3 only mark the file,
                // and the copy or move finishes when the user presses OK in another folder.
                switch (which) {
                    case 0: renameFile(selFile);    break;
                    case 1: copyFile(selFile);    	break;
                    case 2: checkSelectdAction("COPY");	break;
                    case 3: checkSelectdAction("MOVE");	break;
                    case 4: shareFile(selFile);		break;
                    case 5: tool.showFileInformation(selFile);	break;
                    case 6: viewFile(selFile);		break;
                    case 7: delFile(selFile, "SINGLE", "");break;
                    case 8: unZipFile(selFile);		break;
                }
            }
        });
        ad.show();
    }

    public void checkSelectdAction(String currAction){
// 防呆: 判斷是否是同一動作同一個檔案
        if (selectedFile.equals(selFile)) {
            if (currAction.equals(selectedAction)) {
                selectedFile		= "";
                selectedAction	= "";
            } else {
                selectedAction	= currAction;
            }
        } else {
            selectedFile		= selFile;
            selectedAction	= currAction;
        }
        if (tool.isNotEmptyString(selectedAction)) {
            showMessage(String.format("請再選擇要 %s 到那個資料夾!",
                    selectedAction.equals("MOVE") ? "移動" : "複製"));
        }
        // Redraws the rows so the view binder recolours the newly marked or unmarked file.
        adapterFile.notifyDataSetChanged();                 // 重整顯示
    }

    /**
     * 事件：設定查詢條件按下搜尋鍵
     */
    public void setSearchViewListener(){
        searchView.setIconifiedByDefault(false); // set the default icon to the magnifying glass
        searchView.setFocusable(false);
        searchView.setBackgroundColor(0x22008577);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

    // 在每次text變動時，就會觸發這個函數動作
            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke re-lists selFolder with the new search text, so results update
                // while typing.
                if (newText.length()>0){
                    searchText = newText;
                } else {
                    searchText = "";
                }
                getFileList(selFolder);
                return true;
            }

    /** 在按下鍵盤上search這一個鍵可以觸發這個函數動作
     * 當按下搜尋條件的時候，就儲存最後一次按的查詢條件
     */
            @Override
            public boolean onQueryTextSubmit(String searchText) {
                // The parameter shadows the field, hence FileChooser.this.searchText, which was
                // already updated by onQueryTextChange.
                if (searchView!=null){
            // 將目前的查詢條件存起來
                    saveCookies(cookies_SearchText, FileChooser.this.searchText);
                    // 收起軟鍵盤
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    }
                    searchView.clearFocus();
                }
                return true;
            }
        });
    }

    /**
     * 結束, 並把選取的檔案名稱(完整路徑), 回傳給呼叫的activity
     */
    public void returnSelectFile(){
        // Stores the search text first. With CALL_FROM "MAIN" the file is opened and this screen
        // stays, and a null selFile opens nothing. Any other caller gets SELECT_FILE back and the
        // activity finishes.
        saveCookies(cookies_SearchText, searchText);
        if (callFrom.equals("MAIN")) {
            if (selFile!=null) viewFile(selFile);
        } else {
            Intent it = new Intent();
            it.putExtra("SELECT_FILE", selFile);
            setResult(RESULT_OK, it);
            finish();
        }
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /** 儲存 cookies
     */
    public void saveCookies(String name, String setValue){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(name, setValue);
        // commit writes synchronously, so the value is stored before onDestroy or finish
        // completes.
        ed.commit();
    }
    /**
     * 取得sharedPreference保存的資料
     */
    public void readCookies(){
        // cookies_SearchText must be set before this runs, otherwise the search text would be read
        // under a null key.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        FILE_CHOOSER = tool.getCookieFileChooser();
        searchText= sp.getString(cookies_SearchText, "");
        sortType = sp.getString("FILECHOOSE_SORT_TYPE", "NAME_ASCENDING");
        MY_FAVORITE_FOLDER = sp.getString("MY_FAVORITE_FOLDER", defFavoriteFolder);
    }

    public void showMessage(String msg){
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /** 複製檔案在同目錄，自動＋1
     * @param selFile
     */
    private void copyFile(String selFile){
        if (selFile==null || selFile.length()<1)
            return;
        File tempFile =new File(selFile); // 如有傳入參數，使用該path
        String selFolder = tempFile.getParent(); // 取得檔案所在的目錄
        String selFileName = tempFile.getName(); // 取得檔案名稱

        if (selFolder==null || selFolder.length()<1)
            return;
        if (selFileName==null || selFileName.length()<1)
            return;

        // 檔名：找最後一個點來處理
        int indexLastDot = selFileName.lastIndexOf(".");
        String strName = selFileName;
        if (indexLastDot>0){
            strName = selFileName.substring(0, indexLastDot) + "-1" + selFileName.substring(indexLastDot);
        } else {
            strName = selFileName + "-1";
        }
        // The local selFolder above only checks the parent. The COPY_FILE branch copies into the
        // field selFolder, the folder being listed.
        inputText("COPY_FILE", "複製後的檔案名稱", "", strName);
    }

    private boolean doCopyFile(String selFile, String selFolder, String newFileName){
        return tool.copyFile(selFile, selFolder, newFileName);
    }

    /**
     * 重新命名
     */
    private void renameFile(String selFile){
        File tempFile = new File(selFile);
        String selFileName = tempFile.getName(); // 取得檔案名稱
        if (selFileName==null) selFileName = "XXX";
        // Only opens the name dialog. The rename runs in the RENAME_FILENAME case of inputText.
        inputText("RENAME_FILENAME", "新檔案名稱", "", selFileName);
    }

    /**
     * 刪除檔案
     * @param selFile    被選取的檔案路徑
     * @param delMode    刪除的方式,SINGLE=全名;SAME=同副檔名
     * @param delExtName 要刪除的ext
     */
    private void delFile(String selFile, final String delMode, final String delExtName){
        // In SAME mode selFile is the folder path, passed on as doDeleteSameFile's folderPath. In
        // SINGLE mode oldPath is the folder to re-list after deleting.
        File currFile = new File(selFile);
        final String oldPath = currFile.getParent();
        String delFileName;
        String delTitle;
        if (delMode.equals("SAME")){
            delFileName = String.format("副檔名:\n[%s]", delExtName);
            delTitle = "刪除同類型檔案??";
        } else {
            delFileName = "確定要刪除:\n"+ selFile;
            delTitle = "刪除檔案??";
        }

// 確認刪除
        final String sFile = selFile;
        final String sMode = delMode;
        new AlertDialog.Builder(this)
                .setTitle(delTitle)
                .setMessage(delFileName)
                .setNegativeButton("確定刪除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (sMode.equals("SAME")){
                            doDeleteSameFile(delExtName, sFile);
                        } else {
                            doDeleteOneFile(sFile, oldPath);
                        }
                    }
                })
                .setPositiveButton("不要刪除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * 刪除同類型的檔案
     * @param deleteExtName 要刪除的副檔名
     * @param folderPath    目錄名稱
     */
    private void doDeleteSameFile(String deleteExtName, String folderPath){
        int deleteCnt = 0;
        if (lstFile==null || lstFile.size()<=0) return;
        // Walks the rows currently listed, not the directory on disk, so only entries that passed
        // the present filter and search can be deleted. The suffix test is case-sensitive.
        for (int i=0; i<this.lstFile.size(); i++){
            Map<?, ?> item = this.lstFile.get(i);
            String path = item.get(PATH_ITEM).toString();
            String fileName = item.get(NAME_ITEM).toString();
            String selFile = path + File.separator + fileName;
            if (fileName.endsWith(deleteExtName)){
                if (deleteOneFile(selFile)){
                    deleteCnt ++;
                }
            }
        }
        if (deleteCnt>0) {
            tool.showDialogMessage("刪除成功!!",
                    String.format("共計刪除[%d]個[%s]檔案", deleteCnt, deleteExtName));

            // Re-lists the folder only when something was deleted. Otherwise a failure dialog is
            // shown.
            getFileList(folderPath);
            adapterFile.notifyDataSetChanged();                 // 重整顯示
        } else {
            tool.showDialogMessage("刪除失敗!!",
                    String.format("未刪除任何[%s]檔案", deleteExtName));
        }
    }
    private boolean deleteOneFile(String selFile){
        File currFile = new File(selFile);
// 最後再確認一次檔案是否存在
        if (currFile.exists()){
            return currFile.delete();
        } else {
// 是少數例外狀況
            return false;
        }
    }
    private void doDeleteOneFile(String selFile, final String oldPath){
        final String sFile = selFile;
        if (deleteOneFile(selFile)){
            refreshFileList("檔案刪除 成功!!", oldPath);
        } else {
            showMessage("檔案刪除 失敗!!\n" + sFile);
        }
    }

    /**
     * 刪除整個目錄
     * @param selFile   目錄路徑及目錄名稱
     */
    private void delDir(String selFile){
// 確認刪除
        File folder = new File(selFile);
        final String selectFolder = selFile;
        final String oldPath = folder.getParent();
        new AlertDialog.Builder(this)
                .setTitle("刪除整個目錄??")
                .setMessage("確定要刪除:\n" + selectFolder)
                .setNegativeButton("確定刪除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Checks again at confirm time, because the folder may have been removed
                        // since the long press.
                        File folder = new File(selectFolder);
                        if (folder.exists()){
                            boolean doDelAction = tool.deleteWholeDirectory(folder);
                            if (doDelAction) {
                                refreshFileList("目錄刪除 成功!!", oldPath);
                            } else {
                                showMessage("目錄刪除 失敗!!");
                            }
                        } else {
                            showMessage("無此檔案:\n" + selectFolder);
                        }
                    }
                })
                .setPositiveButton("不要刪除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * 開啟系統分享程式
     * @param selFile    被選取的檔案路徑
     */
    public void shareFile(String selFile){
        tool.callShareFile(selFile);
    }

    /** 查看檔案, 不同格式的支援
     *   .pdf
     *   picture
     *   default text editor
     * @param selFile 被選取的檔案路徑
     */
    public void viewFile(String selFile){
        // The checks run in order: PDF first, then picture types, and anything else goes to the
        // text editor.
        if (selFile.toLowerCase().endsWith(".pdf")){
            tool.callPDFreader(selFile);

        } else if (tool.isPictureFile(selFile)) {
            tool.callPictureViewer(selFile);

        } else {
            // 其他的格式，使用預設的文字編輯器開啟
            tool.callTextEditor(selFile);
        }
    }

    /**
     * 將檔案解壓縮成目錄
     * @param selFile 壓縮檔的路徑及檔名
     */
    public void unZipFile(String selFile){
        if (tool.isEmptyString(selFile)) {
            showMessage("檔案路徑不可為空白");
            return;
        }
        final File zipFile = new File(selFile);
        // 以檔案內容判斷是否為壓縮檔
        final UnZipUtils unZipUtils = new UnZipUtils(FileChooser.this);
        // The zip test reads the file's content, so a renamed archive is still accepted and a fake
        // ".zip" is refused.
        if (!(unZipUtils.isZipFile(zipFile))){
            showMessage("不是壓縮檔案, 無法解壓縮");
        } else {
// 解壓縮到去掉最後副檔名的同名目錄
            String zipName = zipFile.getName();
            int zipDot = zipName.lastIndexOf(".");
            // The target is a sibling folder named without the last suffix: "maps.zip" becomes
            // "<parent>/maps", and "archive" with no dot becomes "<parent>/archive_unzip".
            String unZipPath = zipFile.getParent() + File.separator
                    + (zipDot > 0 ? zipName.substring(0, zipDot) : zipName + "_unzip");
            tool.iniWADI_PATH();
            File dirPath = new File(unZipPath);
            // An existing folder of that name is removed in full before extracting.
            if (dirPath.exists()){ // 先刪除原來的目錄
                tool.deleteWholeDirectory(dirPath);
            }
            unZipUtils.setZipingListener(new ZipUtils.OnZiping() {
                @Override
                public void ziping(int totalFiles, String message) {
                    // 全部解壓縮完, 顯示完成訊息、重建檔案清單
                    showMessage(String.format("共計解壓縮出%d個檔案", totalFiles));
                    // Runs from the listener when extraction reports its total, re-listing the
                    // current folder so the new folder appears.
                    getFileList(selFolder);
                }
                @Override
                public boolean getJobContinue() {
                    return true; // 不中斷
                }
            });
            unZipUtils.unZipFile(selFile, unZipPath, true);
        }
    }

    /**
     * 選擇檔案排序方式
     * @param keyName 要選擇的共用參數名稱
     */
    public void chooseList(String keyName){
        if (keyName==null) return;
        switch (keyName){
            case "FILECHOOSE_SORT_TYPE":
                String[] lstSortType = new String[]{
                        "檔案名：由小到大",
                        "檔案名：由大到小",
                        "修改日：由遠到近",
                        "修改日：由近到遠",
                };
                final String[] lstValue = new String[]{
                        "NAME_ASCENDING",
                        "NAME_DESCENDING",
                        "DATE_ASCENDING",
                        "DATE_DESCENDING",
                };
// 將已經選取的項目在前面加上●符號, 沒有選取的項目前面加上○號
                for (int i=0; i<lstValue.length; i++){
                    // Prefixes the current choice with a filled circle and the others with an open
                    // one, by matching sortType against lstValue at the same index.
                    lstSortType[i] = (sortType.equals(lstValue[i]) ? "● " : "○ ") + lstSortType[i];
                }
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setTitle("檔案排序方式")
                        .setItems(lstSortType, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which<lstSortType.length) {
                                    switch (keyName){
                                        case "FILECHOOSE_SORT_TYPE":
                                            sortType = lstValue[which];
                                            saveCookies(keyName, sortType);
                                            // Saves the choice and re-sorts the rows already in
                                            // lstFile without reading the disk again.
                                            initFileList();
                                            break;
                                    }
                                }
                            }
                        })
                        .show();
                break;
            default:
                showMessage("無此選擇："+keyName);
                break;
        }
    }

    /**
     * 輸入新檔案名稱
     *
     * @param targetType  要作用的類型(重新命名、新建檔案、...)
     * @param title       視窗標題
     * @param msgAhead    訊息在前文
     * @param defaultText 預設值，可空白
     */
    public void inputText(String targetType, String title, String msgAhead, String defaultText) {

        // Shared input dialog. The text is only acted on in the OK handler, which branches on
        // targetType and uses selFile and selFolder as they are when OK is pressed.
        final DialogEditText dialogEdit = new DialogEditText(this, title, msgAhead, defaultText);
        new AlertDialog.Builder(this)
                .setView(dialogEdit)
                .setCancelable(false)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
            // 確定後的輸入文字
                        String newName = dialogEdit.getInputText();
                        // The button still closes the dialog, so empty input drops the action
                        // after the message.
                        if (tool.isEmptyString(newName)) {
                            showMessage("不可以空白");
                            return;
                        }
                        switch (targetType) {

                            case "RENAME_FILENAME":     // 重新命名
                                if (tool.renameFile(selFile, newName)) {
                                    refreshFileList("檔案名稱更改 成功!!", selFolder);
                                } else {
                                    showMessage("檔案名稱更改 失敗!!");
                                }
                                break;

                            case "COPY_FILE": // 複製檔案(同一資料夾)
                                if (doCopyFile(selFile, selFolder, newName)) {
                                    refreshFileList("檔案複製 成功!!", selFolder);
                                } else {
                                    showMessage("檔案複製 失敗!!");
                                }
                                break;

                            case "CREATE_FOLDER":           // 增加新資料夾
                                    // The new folder is created under the folder being listed,
                                    // with a separator appended to its path.
                                    if (tool.createSubDirectory(selFolder + File.separator, newName)){
                                        refreshFileList("資料夾新增 成功!!", selFolder);
                                    } else {
                                        showMessage("資料夾新增 失敗!!");
                                    }
                                break;

                            case "DELETE_SAME":       // 刪除同類型的所有檔案
                                // 刪除同類型的檔案
                                if (newName.startsWith(".")){
                                    // 是副檔名.zzz
                                } else {
                                    // 不是副檔名.zzz
                                    newName = "." + newName;
                                }
                                delFile(selFolder, "SAME", newName);
                                break;

                            default:
                                break;
                        }
                    }
                })
                .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * 刷新檔案清單
     */
    public void refreshFileList(String msg, String path){
        if (msg != null && msg.length() > 0) {
            showMessage(msg);
        }
        // Re-lists the folder, which also builds a new adapter, and then notifies it.
        getFileList(path);
        adapterFile.notifyDataSetChanged();                 // 重整顯示
    }

    public void changeFilter(){
// 切換：套用原本的副檔名篩選 / 顯示全部檔案
        if (filter.equals(saveFilter)) {
            filter = "";
        } else {
            filter = saveFilter;
        }
        getSupportActionBar().setTitle("檔案("+filter+")");
        getFileList(selFolder);
    }

    // 用system chooser 選取檔案, 結果在 onActivityResult() 處理
    public void useSystemChooser(String useChooser) {
        if (!useChooser.equals("SYSTEM"))
            return;
        Intent in = new Intent(Intent.ACTION_GET_CONTENT);      // 可跳出 檔案管理系統, 選取檔案
        in.addCategory(Intent.CATEGORY_OPENABLE);
        in.setType("*/*");
        in.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);        // 不可多選,
        try {
            // Request code 298 is the only one onActivityResult handles. The chooser wrapper lets
            // the user pick among apps that can open files.
            startActivityForResult(Intent.createChooser(in, "請選擇一個檔案"), 298);
        } catch (ActivityNotFoundException ex) {
            showMessage("找不到適用的檔案管理器!!");
        }
    }

    // 本class呼叫system chooser, 只會取得一個檔案, 取得檔案後再回傳或閱讀
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not OK, or that have another request code, are ignored.
        if (resultCode!=RESULT_OK ||  requestCode!=298) {
        } else {
            Uri chooseFileUri = data.getData();
            if (chooseFileUri==null){
                selFile = null;
            } else {
                // The picked Uri is turned into a local path by BalaTool. A null File results in a
                // null selFile, which returnSelectFile passes on.
                File f = BalaTool.getFileFromUri(chooseFileUri, this);
                selFile = (f==null ? null : f.getAbsolutePath());
                returnSelectFile();
            }
        }
    }
}
