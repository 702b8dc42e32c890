/*
 * Backs up and restores the app's database file and its preferences XML by copying them to and
 * from a backup folder on external storage. It lists that folder and offers view, restore, rename,
 * copy and delete for each file. A list tap fills curName, curPath and selFile, and the dialogs
 * then act on those fields. Every backup goes through backupFile and transferFromFile, and each
 * restore first backs up the current file and reads lastBackupOk before overwriting it. A separate
 * job, run on a background thread that reports through batchHandle, moves photos referenced by
 * waypoint rows into Pictures/wadi and rewrites their stored PATH.
 */
package tw.fenvitia.balawu.wadi;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.DialogEditText;
import tw.fenvitia.balawu.toolbox.ProgressHandle;
import tw.fenvitia.balawu.toolbox.UnZipUtils;

public class BackupJob extends AppCompatActivity {

    BalaTool tool = new BalaTool(this);
    /**
     * Opened in onCreate through the helper; the photo jobs run their SELECTs on it, while row
     * updates go through wadiDBHelper.WPTupdate.
     */
    SQLiteDatabase wadiDB;
    WadiDBHelper wadiDBHelper;
    /**
     * Shows progress, descriptions and final dialogs for the photo jobs; it is created once in
     * onCreate and reused by both the list job and the move job.
     */
    public ProgressHandle batchHandle;

    ListView lv;
    SimpleAdapter adapterFile;
    /**
     * Backing list of the ListView; each map holds IMG_ITEM as an Integer drawable id, NAME_ITEM
     * as the bare file name and PATH_ITEM as the folder it was listed from.
     */
    private List<Map<String, Object>> lstFile;
    private final String IMG_ITEM = "image";
    private final String NAME_ITEM = "name";
    private final String PATH_ITEM = "path";

    /**
     * Copied from the row last tapped or long-pressed by getCurrentValue; the restore prompts show
     * curName and copies go into curPath.
     */
    String curName,curPath;
    int curIcon;

    /**
     * Action keys shared by confirmAction, backupFile and dialogFileAction; the switch statements
     * compare against these exact strings.
     */
    private final String BACKUP_WADI_DB = "BACKUP_WADI_DB";
    private final String BACKUP_SETTING = "BACKUP_SETTING";
    private final String RESTORE_WADI_DB = "RESTORE_WADI_DB";
    private final String RESTORE_SETTING = "RESTORE_SETTING";

    private final int iconXML = R.drawable.ic_measure_off;
    private final int iconDB = R.drawable.ic_gpx_db;
    private final int iconXXX = android.R.drawable.ic_menu_close_clear_cancel;
    private final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Starts as ROOT and is replaced in onCreate by the path from tool.getROOT_SAF, so the
     * database and preferences paths built from it are valid only after onCreate.
     */
    private String ROOT_SAF = ROOT;
    private final String WADI_PATH = ROOT + File.separator + "wadi" + File.separator;
    private final String PICTURE_PATH = ROOT + File.separator + "Pictures/wadi";
    private final String BACKUP_PATH = WADI_PATH + "backup";
    /**
     * Filled in onCreate from ROOT_SAF; backupFile and the restore methods read and overwrite the
     * live files at these two paths.
     */
    String PATH_WADI_DB ="";
    String PATH_SETTING ="";
    private final String uriHelpMe ="https://help.example/backup-guide.html";
    /**
     * Full path of the selected backup file, built as curPath plus separator plus curName;
     * restore, view, rename, copy and delete all act on it.
     */
    String selFile ="";
    MenuItem menuItemSetting = null;
    /**
     * RESTORE_WADI_DB, RESTORE_SETTING or empty, chosen from the selected file name each time
     * dialogFileAction opens.
     */
    String curTYpe = "";
    /**
     * Set by backupFile and read right after it by restoreSetting and restoreWadiDB to decide
     * whether the current file may be overwritten.
     */
    boolean lastBackupOk = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tool.setNormalMode(R.layout.activity_backup_job,R.id.toolbarBackupJob,false);
        // The paths below depend on ROOT_SAF, so it must be resolved before PATH_WADI_DB and
        // PATH_SETTING are built.
        ROOT_SAF = tool.getROOT_SAF();
        // Turns an app path such as ".../tw.fenvitia.balawu.wadi/files" into ".../tw.fenvitia.balawu.wadi/",
        // so that databases/ and shared_prefs/ below resolve inside that directory.
        ROOT_SAF = ROOT_SAF.replace("wadi/files","wadi/");
        PATH_WADI_DB = ROOT_SAF + "databases//WADI";
        PATH_SETTING = ROOT_SAF +"shared_prefs//tw.fenvitia.balawu.wadi_preferences.xml";
        readCookies();

        // The folders are created before getFileList lists BACKUP_PATH; if BACKUP_PATH cannot be
        // listed, the user sees a "no such directory" message.
        tool.makeDirectory(WADI_PATH,false);
        tool.makeDirectory(BACKUP_PATH,false);
        lv = findViewById(R.id.lv);
        lstFile = new ArrayList<>();
        getFileList();
        // The database is opened only after the list is built, and the list code never touches it.
        wadiDBHelper =  WadiDBHelper.getInstance(this, null, 3);
        wadiDB = wadiDBHelper.getWritableDatabase();
        // The null check keeps the existing handle if onCreate runs again on this instance.
        if(batchHandle==null)   batchHandle= new ProgressHandle(this);

    }

    @Override
    protected void onStart() {super.onStart();}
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
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_backup_job, menu);
        // The preferences backup item is tinted white; if the menu lacks it, the tint is skipped
        // and the menu is still shown.
        menuItemSetting = menu.findItem(R.id.backupPreferences);
        if(menuItemSetting==null) return true;
        tool.changeMenuItemColor(menuItemSetting,Color.WHITE);

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen, help opens the guide URL, and the three backup items go through
        // a confirmation (the photo item through its own dialog) before any file is touched.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.helpMe:
                tool.callWebBrowser(uriHelpMe);
                break;
            case R.id.backupPicture:
                choosePictureAction();
                break;
            case R.id.backupWadiDB:
                confirmAction(BACKUP_WADI_DB);
                break;
            case R.id.backupPreferences:
                confirmAction(BACKUP_SETTING);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a confirmation dialog for one of the four action keys; an unknown key returns without
     * showing anything, and the restore messages include curName so the user sees which backup
     * will be applied.
     */
    private void confirmAction(final String inAction) {
        String title="", message ="";
        switch (inAction) {
            case BACKUP_WADI_DB:
                title="備份資料庫";
                message = "確定要備份 WADI資料庫 嗎??\n" ;
                break;
            case BACKUP_SETTING:
                title="備份設定";
                message = "確定要備份 WADI設定檔 嗎??\n" ;
                break;
            case RESTORE_SETTING:
                title="還原設定";
                message = String.format("確定要還原此份 WADI設定檔 嗎????\n\n%s",curName);
                break;
            case RESTORE_WADI_DB:
                title="還原資料庫";
                message = String.format("確定要還原此份 WADI資料庫 嗎??\n\n%s",curName);
                break;
            default:
                return ;
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Backups need no selection, but restores use selFile, so a restore prompt
                        // is only reachable after dialogFileAction has filled it.
                        switch (inAction) {
                            case BACKUP_WADI_DB:
                            case BACKUP_SETTING:
                                backupFile(inAction);
                                break;
                            case RESTORE_SETTING:
                                restoreSetting(selFile);
                                break;
                            case RESTORE_WADI_DB:
                                restoreWadiDB(selFile);
                                break;
                        }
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
    /**
     * Copies the live database or preferences file into the backup folder under a fresh name and
     * leaves lastBackupOk true when a backup for this moment exists.
     */
    public void backupFile(final String action){
        String newName="",errMsg="";
        lastBackupOk = false;
        File inFile;
        // The "DB." and "Setting." prefixes with db and xml extensions are the same patterns
        // dialogFileAction checks, so the new copy can later be viewed and restored.
        switch (action){
            case BACKUP_WADI_DB:
                inFile = new File(PATH_WADI_DB);
                if(inFile.exists()){
                    newName = tool.newFilename("", "DB.", "db");
                    errMsg = "";
                }else{
                    errMsg = "找不到WADI資料庫";
                }
                break;
            case BACKUP_SETTING:
                inFile = new File(PATH_SETTING);
                if(inFile.exists()){
                    newName = tool.newFilename("", "Setting.", "xml");
                    errMsg = "";
                }else{
                    errMsg = "找不到WADI設定檔";
                }
                break;
            default:
                return;
        }
        // A missing source covers both cases: errMsg says which file was not found, and
        // lastBackupOk stays false.
        if(!inFile.exists()){
            tool.showDialogMessage("無此檔案",errMsg);
            return;
        }
        // Resolves the destination File for newName under "backup"; if it already exists (same
        // name produced again), the existing file is counted as the backup.
        File destFile = tool.changeFilename(newName,"backup","");
        lastBackupOk = destFile != null && destFile.exists(); // a backup made in this same second
        // When the destination already exists, transferFromFile refuses and "備份失敗" is shown, yet
        // lastBackupOk stays true from the line above, so a restore started right after still
        // proceeds.
        if(transferFromFile(inFile,destFile)){
            lastBackupOk = true;
            refreshFileList("備份完成！！");
        }else{
            tool.showMessage("備份失敗!!");
        }

    }

    /**
     * Copies inFile to destFile through file channels and returns true only when the copy call
     * finished without an exception; it never overwrites an existing destination.
     */
    public boolean transferFromFile(final File inFile, final File destFile){
        if((inFile==null)||(!inFile.exists())) {
            tool.showMessage("找不到來源檔案, 無法複製!!");
            return false;
        }
        // A null destFile passes this check and fails when the output stream is opened, which the
        // catch below turns into false.
        if((destFile!=null)&&(destFile.exists())) {
            tool.showMessage("已有此檔案, 無法複製!!");
            return false;
        }
        // Try-with-resources closes both channels, and with them their streams, even when
        // transferFrom throws.
        try (FileChannel in = new FileInputStream(inFile).getChannel();
             FileChannel out = new FileOutputStream(destFile).getChannel()) {
            // Copies in.size() bytes from position 0 in a single transferFrom call, so the result
            // depends on that call moving the whole file at once.
            out.transferFrom(in,0,in.size());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    public void restoreSetting(String restoreFileName) {
        // Backs up the current settings first, so an unwanted restore can be undone from the new
        // "Setting." backup.
        backupFile(BACKUP_SETTING); //先備份

        File setFile = new File(PATH_SETTING);
        // Stops only when a settings file exists but no backup of it was confirmed; when no
        // settings file exists, there is nothing to lose and the restore continues.
        if(!lastBackupOk && setFile.exists()){
            tool.showMessage("還原失敗!!");
            return;
        }
        // The live file is deleted first because transferFromFile refuses to write over an
        // existing destination.
        boolean allowed = tool.deleteFile(PATH_SETTING);
        if(allowed){
            File restoreFile = new File(restoreFileName);
            // If this copy fails after the delete, the live settings file stays missing; the
            // backup made at the start is what remains.
            if(transferFromFile(restoreFile,setFile)){
                tool.showDialogMessage("還原完成","請重新啟動蛙弟!!\n\n必要時手機可能需要重新開機才會生效!!");
            }else{
                tool.showMessage("還原失敗!!");
            }
        }else{
            tool.showDialogMessage("還原失敗",String.format("無法刪除原檔案\n\n%s",PATH_SETTING));
        }
    }

    public void restoreWadiDB(String restoreFileName){
        // Same sequence as restoreSetting: back up the live database, check lastBackupOk, delete
        // the file, then copy the chosen backup into its place.
        backupFile(BACKUP_WADI_DB);
        File setFile = new File(PATH_WADI_DB);
        // If the live database exists and backupFile could not confirm a copy of it, the live file
        // is left untouched.
        if(!lastBackupOk && setFile.exists()){
            tool.showMessage("還原失敗!!");
            return;
        }
        boolean allowed = tool.deleteFile(PATH_WADI_DB);
        if(allowed){
            File restoreFile = new File(restoreFileName);
            if(transferFromFile(restoreFile,setFile)){
                tool.showDialogMessage("還原完成","請重新啟動蛙弟!!\n\n必要時手機可能需要重新開機才會生效!!");
            }else{
                tool.showMessage("還原失敗!!");
            }
        }else{
            tool.showDialogMessage("還原失敗",String.format("無法刪除原檔案\n\n%s",PATH_WADI_DB));
        }
    }

    /**
     * Opens a backup database read-only and shows a summary: track count, date range and distance
     * from GPX, plus row counts of the waypoint, segment, point, marker, CCTV and checklist
     * tables.
     */
    public void viewDB(String DBName){
        if(tool.isEmptyString(DBName)) return;
        if(!(new File(DBName).exists())) {
            tool.showMessage("DB不存在");
            return;
        }
        org.sqlite.database.sqlite.SQLiteDatabase dbFile = null;
        try {
            // Loads the native library behind org.sqlite.database.sqlite before opening; a load
            // failure is caught here like an open failure and dbFile stays null.
            System.loadLibrary("sqliteX");
            dbFile = org.sqlite.database.sqlite.SQLiteDatabase.openDatabase(DBName, null, org.sqlite.database.sqlite.SQLiteDatabase.OPEN_READONLY);
        } catch (Exception e) {
            tool.showMessage("DB無法開啟");
            e.printStackTrace();
        }
        if (dbFile == null) {
            tool.showMessage("DB無法開啟");
            return;
        }
        // Any row in sqlite_master means the file has a schema; an empty database skips the
        // summary and shows an empty dialog.
        String sqlTable = "SELECT * FROM sqlite_master; ";
        Cursor csrTable = dbFile.rawQuery(sqlTable, null);
        int tableCount = csrTable.getCount();

        String msg = "";
        try {
        if (csrTable.moveToFirst()) {
            // One aggregate row; for example, TOT_DIST 12345.6 prints below as "12.3KM", since the
            // code divides by 1000 and formats to one decimal.
            sqlTable = "SELECT COUNT(*) AS COUNT, MIN(START_TIME) AS MIN_TIME, MAX(START_TIME) AS MAX_TIME , SUM(TOTAL_DISTANCE) AS TOT_DIST FROM GPX";
            Cursor csr = dbFile.rawQuery(sqlTable, null);
            int recCount = 0;
            double totalDistance =0;
            if (csr.moveToFirst()) {
                String minTime = csr.getString(csr.getColumnIndex("MIN_TIME"));
                String maxTime = csr.getString(csr.getColumnIndex("MAX_TIME"));
                recCount = csr.getInt(csr.getColumnIndex("COUNT"));
                totalDistance = csr.getDouble(csr.getColumnIndex("TOT_DIST"));
                // The %,d flag adds grouping separators, so 1234 tracks print as "1,234".
                msg += String.format("●軌跡記錄：%,d筆\n",recCount);
                // Keeps at most the first 10 characters of the converted local time (none when the
                // backup has no tracks, whose MIN/MAX are NULL).
                msg += String.format("  自：%.10s\n",tool.UTC2Local(minTime));
                msg += String.format("  至：%.10s\n",tool.UTC2Local(maxTime));
                msg += String.format("  里程：%,.1fKM\n",totalDistance/1000);
            }
            csr.close();

            // getRecCount throws on a table that does not exist, and the catch below then stops
            // the summary, so only the lines added before that table are shown.
            recCount = getRecCount(dbFile,"SELECT COUNT(*) AS COUNT FROM WPT");
            msg += String.format("  標記：%,d個\n",recCount);

            recCount = getRecCount(dbFile,"SELECT COUNT(*) AS COUNT FROM TRK");
            msg += String.format("  航段：%,d個\n",recCount);

            recCount = getRecCount(dbFile,"SELECT COUNT(*) AS COUNT FROM TRKPT");
            msg += String.format("  航點：%,d個\n",recCount);

            msg += "\n";

            recCount = getRecCount(dbFile,"SELECT COUNT(*) AS COUNT FROM MARKER");
            msg += String.format("●座標庫：%,d個\n",recCount);

            recCount = getRecCount(dbFile,"SELECT COUNT(*) AS COUNT FROM CCTV");
            msg += String.format("●CCTV：%,d個\n",recCount);

            recCount = getRecCount(dbFile,"SELECT COUNT(*) AS COUNT FROM CLH");
            msg += String.format("●查檢表：%,d張\n",recCount);

            recCount = getRecCount(dbFile,"SELECT COUNT(*) AS COUNT FROM CLD");
            msg += String.format("●查檢項目：%,d個\n",recCount);

        }
        } catch (Exception e) {
            // Summary lines built before the failure are kept and still shown in the dialog.
            e.printStackTrace();
        }
        // Both handles are closed before the dialog, so the backup file is released whether or not
        // the summary finished.
        csrTable.close();
        dbFile.close();
        tool.showDialogMessage("資料庫內容",msg);
    }

    /**
     * Runs a COUNT query whose column must be aliased COUNT; it returns 0 when no row comes back,
     * and query errors go to the caller.
     */
    public int getRecCount(org.sqlite.database.sqlite.SQLiteDatabase dbFile, String sql){
        Cursor csr = dbFile.rawQuery(sql, null);
        int recCount =0;
        if (csr.moveToFirst()) {
            recCount = csr.getInt(csr.getColumnIndex("COUNT"));
        }
        csr.close();
        return recCount;
    }

    public void choosePictureAction() {
        // Selects waypoints whose PATH is set and not yet under PICTURE_PATH, together with their
        // track name; both photo jobs receive this same SQL so they walk the same rows.
        String sql ="SELECT WPT.*,GPX.NAME AS GPXNAME FROM WPT LEFT JOIN GPX  " +
                "ON GPX._id=WPT.GPX_ID " +
                "WHERE PATH IS NOT NULL AND PATH<>'' AND PATH NOT LIKE '" + PICTURE_PATH + "%'";

        int contenPictureCount = getContenPictureCount(sql);
        // With no matching rows there is nothing to list or move, so no dialog is offered.
        if(contenPictureCount<1){
            tool.showDialogMessage("無需調整!!", "找不到任何一張照片標記需要處理!!");
            return ;
        }
        String message = String.format("共計:%d張照片需移動到Pictures/wadi資料夾\n\n",contenPictureCount);
        message +="●確定：開始將標記的照片移動到Pictures/wadi資料夾\n\n";
        message +="●清單：查看需要移動的照片清單\n\n";
        message +="●取消：取消本作業\n";

         new AlertDialog.Builder(this)
                .setTitle("整理照片標記路徑")
                .setMessage(message)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // The move runs off the UI thread; its progress and results go through
                        // batchHandle.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                movePicturePath(sql);
                            }
                        }).start();
                    }
                })
                .setNegativeButton("清單", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // The list option is a dry run: it writes the same classification to a log
                        // but moves no file and changes no row.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                movePicturePathList(sql);
                            }
                        }).start();
                    }
                })
                 .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                         dialog.dismiss();
                     }
                 })
                .show();
    }

    /**
     * Uses the cursor's row count only, so the SQL must return one row per photo waypoint.
     */
    public int getContenPictureCount(String sql) {
        int count = 0;
        Cursor csr = wadiDB.rawQuery(sql, null);
        count = csr.getCount();
        csr.close();
        return count;
    }

    /**
     * Dry run of movePicturePath: it sorts each photo path into a case, writes one log row per
     * waypoint and shows the counts, without touching files or the database.
     */
    public void movePicturePathList(String sql){
        Cursor csr = wadiDB.rawQuery(sql, null);
        if(!csr.moveToFirst()){
            csr.close();
            batchHandle.showMessage("沒有需要移動的標記照片檔案");
            return;
        }
        // maxSize is the row count, so okSize counts processed rows up to that maximum; clearing
        // isJobContinue ends the loop after the current row.
        batchHandle.isJobContinue = true;
        batchHandle.maxSize = csr.getCount();
        batchHandle.okSize = 0;
        batchHandle.strBatchTitle="移動路徑清單";
        batchHandle.strBatchDesc="";
        batchHandle.progressBarStart();

        int moveCtn=0,sdCardCtn=0,brokenCtn=0,missCtn=0;
        int wptId;
        String gpxName,name,time,path;
        // The log goes to a fresh name under "log"; if no file is returned, hasLog is false, rows
        // are counted without a log, and the summary shows an empty log path.
        String newName = tool.newFilename("","移動路徑清單.","log");
        File logFile =tool.changeFilename(newName,"log","");
        BufferedWriter bWrite = null;
        boolean hasLog = (logFile == null) ? false : true ;
        String ResultLog="";
        try{
            if (hasLog) {
                ResultLog = logFile.getAbsolutePath();
                // The log is written in Big5 with "|" separators, and the header row matches the
                // six columns of each result row.
                bWrite = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile), "Big5"));
                bWrite.write("結果|軌跡名稱|標記名稱|標記時間(UTC)|照片檔案原始路徑|新路徑\n");
            }
            // Runs once per row; the cursor was already moved to the first row above, and
            // moveToNext at the bottom ends the loop.
            while(true) {
                wptId = csr.getInt(0);
                gpxName = csr.getString(csr.getColumnIndex("GPXNAME"));
                name = csr.getString(csr.getColumnIndex("NAME"));
                time = csr.getString(csr.getColumnIndex("TIME"));
                path = csr.getString(csr.getColumnIndex("PATH"));
                batchHandle.sendmsgShowDesc(String.format("%s\n%s\n", name,time));
                // Breaking out of the labeled block skips the remaining checks but still reaches
                // the progress update after it.
                isLabel:
                {
                    // content: URIs are only resolved to a file here; a resolved one is logged
                    // with its new path but not counted, and an unresolved one counts as missing.
                    if (path.startsWith("content:")) {
                        Uri photoUri = Uri.parse(path);
                        File photoFile = BalaTool.getFileFromUri(photoUri, this);
                        if (photoFile != null) {
                            String newpath = photoFile.getAbsolutePath();
                            if (hasLog)
                                bWrite.write(String.format("%s|%s|%s|%s|%s|%s\n", "調整路徑", gpxName, name, time, path, newpath));
                        } else {
                            if (hasLog)
                                bWrite.write(String.format("%s|%s|%s|%s|%s|\n", "無此照片", gpxName, name, time, path));
                            missCtn++;
                        }
                        break isLabel;
                    }
                    // Only paths under ROOT can be checked and moved; any other plain path is
                    // counted below as on the memory card.
                    if (path.startsWith(ROOT)) {
                        File photoFile = new File(path);
                        if (photoFile.exists()) {
                            if (!path.startsWith(PICTURE_PATH)) {
                                // Picks the name the photo would get in PICTURE_PATH; if that name
                                // already exists, the row is counted as unable to move.
                                newName = tool.getNotExistFilePath(PICTURE_PATH,photoFile.getName());
                                File newFile = new File(newName);
                                if(!newFile.exists()) {
                                    if (hasLog)
                                        bWrite.write(String.format("需要移動|%s|%s|%s|%s|%s|\n", gpxName, name, time, path,newName));
                                    moveCtn++;
                                }else{
                                    if (hasLog)
                                        bWrite.write(String.format("無法移動|%s|%s|%s|%s|%s\n", gpxName, name, time, path,newName));
                                    brokenCtn++;
                                }
                            }
                            break isLabel;
                        }else{
                            if(hasLog)
                                bWrite.write(String.format("無此照片|%s|%s|%s|%s|\n", gpxName, name, time, path));
                            missCtn++;
                            break isLabel;
                        }
                    }
                    // Reached only for paths that are neither content: URIs nor under ROOT.
                    sdCardCtn++;
                    if (hasLog)
                        bWrite.write(String.format("%s|%s|%s|%s|%s|\n", "在記憶卡", gpxName, name, time, path));
                }
                // Processed rows are counted even if they were only logged, so the progress bar
                // reaches maxSize when the whole cursor is walked.
                batchHandle.okSize++;
                batchHandle.sendmsgSetOKvalue(batchHandle.okSize);
                if (!csr.moveToNext())  break;
                if(!batchHandle.isJobContinue)  break;
            }
            // Closing the writer flushes the buffered rows before the log path is passed to
            // tool.scanFile.
            if (hasLog) {
                bWrite.close();
                tool.scanFile(ResultLog);
            }
        }catch (IOException e) {
            // After a write error the counts so far are still summarized; the quiet close keeps a
            // second failure from being thrown.
            e.printStackTrace();
            batchHandle.sendMsgShowMessage("log檔案寫入失敗");
            UnZipUtils.closeQuietly(bWrite);
        }
        // Failures are the sum of three counters; for example, 1 blocked, 2 missing and 4 on card
        // show as 7, with the three parts listed below.
        String message = String.format("需要移動：%d張\n\n移動失敗：%d張\n (無法移動：%d張)\n (無此照片：%d張)\n (在記憶卡：%d張)"
                ,moveCtn,(brokenCtn+missCtn+sdCardCtn),brokenCtn,missCtn,sdCardCtn);
        message += String.format("\n\n記錄檔：%s",ResultLog.replace(ROOT,""));
        batchHandle.sendmsgShowDailogMessage("統計完成", message);
        batchHandle.progressBarClose();
        csr.close();
    }

    /**
     * Moves photos referenced by matching waypoints into PICTURE_PATH and rewrites each moved
     * row's PATH, logging one row per waypoint and showing the counts at the end.
     */
    public void movePicturePath(String sql){
        Cursor csr = wadiDB.rawQuery(sql, null);
        // Unlike the list job, an empty result closes silently, since choosePictureAction already
        // checked the count.
        if(!csr.moveToFirst()){
            csr.close();
            return;
        }
        batchHandle.isJobContinue = true;
        batchHandle.maxSize = csr.getCount();
        batchHandle.okSize = 0;
        batchHandle.strBatchTitle="整理照片標記";
        batchHandle.strBatchDesc="";
        batchHandle.progressBarStart();

        int wptId;
        int sdCardCtn=0, brokenCtn=0,moveCtn=0, failCtn = 0;
        String newName;
        String gpxName,name,time,path;
        String logName = tool.newFilename("","整理照片標記.","log");
        File logFile =tool.changeFilename(logName,"log","");
        BufferedWriter bWrite = null;
        boolean hasLog = (logFile == null) ? false : true ;
        String ResultLog="";
        try{
            if (hasLog) {
                ResultLog = logFile.getAbsolutePath();
                bWrite = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile), "Big5"));
                bWrite.write("結果|軌跡名稱|標記名稱|標記時間(UTC)|照片檔案原始路徑|新路徑\n");
            }
            do {
                wptId = csr.getInt(0);
                gpxName = csr.getString(csr.getColumnIndex("GPXNAME"));
                name = csr.getString(csr.getColumnIndex("NAME"));
                time = csr.getString(csr.getColumnIndex("TIME"));
                path = csr.getString(csr.getColumnIndex("PATH"));
                batchHandle.sendmsgShowDesc(String.format("%s\n%s\n", name,time));
                // A content: URI that resolves to a file has its row updated to the absolute path
                // right away, before any move, so the checks below work on a plain path.
                if (path.startsWith("content:")) {
                    File photoFile = BalaTool.getFileFromUri(Uri.parse(path), this);
                    if (photoFile != null) {
                         path = photoFile.getAbsolutePath();
                         wadiDBHelper.WPTupdate(wptId, "PATH", path);
                    }
                }
                // Each branch that breaks out still falls through to the progress update after the
                // block.
                isLable:
                {
                    // A resolved URI can land under ROOT and be moved below, or already be inside
                    // PICTURE_PATH and be skipped without being counted.
                    if (path.startsWith(ROOT)) {
                        File inFile = new File(path);
                        if (!inFile.exists()) {
                            if (hasLog)
                                bWrite.write(String.format("無此照片|%s|%s|%s|%s|\n", gpxName,name,time,path));
                            brokenCtn++;
                            break isLable;
                        }
                        if (path.startsWith(PICTURE_PATH))   break isLable;
                        // newName is computed before the move and stored in the row, so the stored
                        // path is right only if tool.movePath places the file under that same
                        // name.
                        newName = tool.getNotExistFilePath(PICTURE_PATH,inFile.getName());
                        // A failed move leaves both the file and the row as they were and is
                        // counted as failCtn.
                        if(tool.movePath(path,PICTURE_PATH)){
                            wadiDBHelper.WPTupdate(wptId, "PATH",newName);
                            if (hasLog)
                                bWrite.write(String.format("移動成功|%s|%s|%s|%s|%s|\n", gpxName,name,time,path,newName));
                            moveCtn++;
                        }else{
                            if(hasLog)
                                bWrite.write(String.format("無法移動|%s|%s|%s|%s|%s\n", gpxName,name,time,path,newName));
                            failCtn++;
                            break isLable;
                        }
                    }else{
                        // A content: path here could not be resolved, so it counts as a missing
                        // photo; any other path outside ROOT counts as on the memory card.
                        if (path.startsWith("content:")) {
                            brokenCtn++;
                            if (hasLog)
                                bWrite.write(String.format("無此照片|%s|%s|%s|%s|\n", gpxName,name,time,path));
                        }else {
                            sdCardCtn++;
                            if (hasLog)
                                bWrite.write(String.format("在記憶卡|%s|%s|%s|%s|\n", gpxName,name,time,path));
                        }
                    }
                }
                batchHandle.okSize++;
                batchHandle.sendmsgSetOKvalue(batchHandle.okSize);
                // The cursor is checked before the cancel flag, so the row already processed is
                // always counted.
                if (!csr.moveToNext())  break;
                if(!batchHandle.isJobContinue)  break;
            } while (true);
            if (hasLog) {
                bWrite.close();
                tool.scanFile(ResultLog);
            }
        }catch (IOException e) {
            e.printStackTrace();
            batchHandle.sendMsgShowMessage("log檔案寫入失敗");
            UnZipUtils.closeQuietly(bWrite);
        }
        // Failures are failCtn plus brokenCtn plus sdCardCtn; rows skipped because they were
        // already in PICTURE_PATH appear in no counter.
        String message = String.format("移動成功：%d張\n\n移動失敗：%d張\n (無法移動：%d張)\n (無此照片：%d張)\n (在記憶卡：%d張)"
                ,moveCtn,(failCtn+brokenCtn+sdCardCtn),failCtn,brokenCtn,sdCardCtn);
        message += String.format("\n\n記錄檔：%s",ResultLog.replace(ROOT,""));
        batchHandle.sendmsgShowDailogMessage("移動完成", message);
        batchHandle.progressBarClose();
        csr.close();
    }

    /**
     * Rebuilds the list from scratch: clear, scan BACKUP_PATH, then sort and bind, so deleted or
     * renamed files do not linger.
     */
    private void getFileList() {
        lstFile.clear();
        getFileList(BACKUP_PATH);
        initFileList();
    }

    private void getFileList(final String inPath) {
        if(inPath == null) return;
        File path = new File(inPath);
        File[] files = path.listFiles();
        // listFiles returns null when the path is not a readable directory; the list then stays
        // empty.
        if(files==null) {
            tool.showMessage("無此目錄");
            return;
        }
        boolean needHide;
        for (File file : files) {
            // Hidden entries and subfolders are left out, so only plain files in the backup folder
            // appear.
            needHide = file.isHidden();
            if (file.isDirectory()) needHide = true;
            if (needHide) continue;
            add2FileList(inPath,file.getName());
        }
    }

    public void add2FileList(String path,String fileName){
        Map<String, Object> item = new HashMap<String, Object>();
        item.put(IMG_ITEM, getFileIcon(fileName));
        item.put(NAME_ITEM, fileName);
        item.put(PATH_ITEM, path);
        lstFile.add(item);
    }

    public int getFileIcon(final String fileName){
        if(tool.isEmptyString(fileName))  return iconXXX;
        // For example, "DB.a.db" gets the database icon; the xml test has no dot, so any name
        // ending in "xml" gets the XML icon.
        if(fileName.endsWith(".db")) return iconDB;
        if(fileName.endsWith("xml")) return iconXML;

        return iconXXX;
    }

    public void getCurrentValue(int position) {
        Map<String, Object> item = lstFile.get(position);
        // The icon is stored as an Integer and read back through its string form, which parseInt
        // converts to the drawable id again.
        curIcon = Integer.parseInt(tool.getMapObjectString(item,IMG_ITEM));
        curName = tool.getMapObjectString(item,NAME_ITEM);
        curPath = tool.getMapObjectString(item,PATH_ITEM);

        // selFile is rebuilt on every tap, so the dialogs always act on the row most recently
        // touched.
        selFile = tool.addFileSeparator(curPath) + curName ;
    }

    public void initFileList(){
        //檔名由小到大排列
        Collections.sort(lstFile, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                    // Plain String.compareTo orders names by character code, so uppercase comes
                    // before lowercase and "DB." files list before "Setting." files.
                    return o1.get(NAME_ITEM).toString().compareTo(o2.get(NAME_ITEM).toString());
            }
        });
        // A new adapter is created on each rebuild and bound to the same lstFile, with the icon
        // and name columns mapped to the row layout's views.
        adapterFile = new SimpleAdapter(this, lstFile, R.layout.listview_filechooser
                , new String[]{IMG_ITEM, NAME_ITEM}
                , new int[]{R.id.imgFile, R.id.txtFileName});
        lv.setAdapter(adapterFile);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int position, long id) {
                // 根據position抓取對應的資料
                getCurrentValue(position);
            }
        });
        // A long press selects the row and opens the action menu; returning true consumes the
        // press, so the plain click handler does not also run.
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> av, View view, int position, long id) {
                // 根據position抓取對應的資料
                getCurrentValue(position);
                dialogFileAction();
                return true;
            }
        });

        adapterFile.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                if(view instanceof ImageView){
                    // Receives the Integer drawable id stored under IMG_ITEM; text columns reach
                    // this binder as well and are left to the default binding.
                    Drawable drawable = ContextCompat.getDrawable(BackupJob.this,(Integer)data);
                    if(drawable!=null) {
                        // mutate keeps the dark gray filter on this drawable copy instead of the
                        // state shared by other drawables loaded from the same resource.
                        drawable.mutate();
                        drawable.setColorFilter(Color.DKGRAY,PorterDuff.Mode.SRC_IN);
                        ((ImageView)view).setImageDrawable(drawable);
                    }
                    // Returning true tells SimpleAdapter the image is handled, even when the
                    // drawable could not be loaded and the view is left unchanged.
                    return true;
                }
                return false;
            }
        });
    }

    public void dialogFileAction() {
        final String[] opt = new String[]{"查看 備份內容","還原 此備份","修改 檔名","複製 檔案","刪除 檔案"};
        curTYpe = "";
        // The file type comes only from the name pattern; a renamed file that no longer matches
        // can still be renamed, copied or deleted, but not viewed or restored.
        if(curName.startsWith("DB.")&&curName.endsWith(".db"))
            curTYpe=RESTORE_WADI_DB;
        else if(curName.startsWith("Setting.")&&curName.endsWith(".xml"))
                curTYpe=RESTORE_SETTING;

        new AlertDialog.Builder(this).setItems(opt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Choice indexes follow the order of opt: view, restore, rename, copy, delete.
                switch(which) {
                    case 0: //查看
                        if(curTYpe.equals(RESTORE_WADI_DB)){
                            viewDB(selFile);
                        }else if(curTYpe.equals(RESTORE_SETTING)){
                            // Settings backups are XML text, so they open in a text editor rather
                            // than through viewDB.
                            tool.callTextEditor(selFile);
                        }else{
                            tool.showDialogMessage("無法查看",String.format("檔案名稱有誤:\n\n%s",selFile));
                        }
                        break;
                    case 1: //還原
                        if(curTYpe.equals(RESTORE_WADI_DB)){
                            confirmAction(RESTORE_WADI_DB);
                        }else if(curTYpe.equals(RESTORE_SETTING)){
                            confirmAction(RESTORE_SETTING);
                        }else{
                            tool.showDialogMessage("無法還原",String.format("檔案名稱有誤:\n\n%s",selFile));
                        }
                        break;
                    case 2:
                        renameFile();
                        break;
                    case 3:
                        copyFile();
                        break;
                    case 4:
                        delFile();
                        break;
                }
            }
        }).show();
    }

    private void copyFile() {
        if (tool.isEmptyString(selFile)) return;
        String selPath, selName;
        File fSel = new File(selFile);
        selPath = fSel.getParent();
        selName = fSel.getName();
        if (tool.isEmptyString(selPath)) return;
        if (tool.isEmptyString(selName)) return;
        // Inserts "-1" before the last dot, so "DB.a.db" proposes "DB.a-1.db"; a name with no dot,
        // or with only a leading dot like ".db", gets "-1" appended.
        int last = selName.lastIndexOf(".");
        if (last > 0)
            selName = selName.substring(0, last) + "-1" + selName.substring(last);
        else
            selName += "-1";

        // The proposed name is only a default; inputText does the copy with whatever name the user
        // confirms.
        inputText("COPY_FILE", "複製後的檔案名稱", "", selName);
    }

    private boolean doCopyFile(String inFileName,String outPath,String newFileName){
        // Copies into the selected file's own folder under the new name; the boolean result drives
        // the success or failure message.
        return tool.copyFile(inFileName,outPath,newFileName);
    }

    private void renameFile() {
        if (tool.isEmptyString(selFile)) return;
        File fSel = new File(selFile);
        String selName = fSel.getName();
        // Prefills the current name so the user edits it rather than typing it anew.
        inputText("RENAME_FILENAME", "新檔案名稱", "", selName);
    }

    private void delFile(){
        String inName,inPath;
        inName = selFile;
        inPath = new File(inName).getParent();
        String msg = "確定要刪除:\n"+ inName;

        new AlertDialog.Builder(this)
                .setTitle("刪除檔案??")
                .setMessage(msg)
                .setNeutralButton("確定刪除", new DialogInterface.OnClickListener() {
                    // Here the neutral button deletes and the positive button cancels; the list
                    // refreshes only when the delete succeeds, and a failure shows no message in
                    // this method.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        boolean allowed = tool.deleteFile(selFile);
                        if(allowed){
                            refreshFileList("檔案刪除 成功!!");
                        }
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

    public void inputText(final String action ,String title,String hint,String defaultText){
        final DialogEditText dialogEdit = new DialogEditText(this,title,hint,defaultText);
        // The dialog cannot be cancelled from outside, so it closes only through its two buttons.
        new AlertDialog.Builder(this)
                .setView(dialogEdit)
                .setCancelable(false)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String inputText = dialogEdit.getInputText();
                        // The dialog is already dismissed, so an empty entry ends the action and
                        // the user must start it again.
                        if (tool.isEmptyString(inputText)) {
                            tool.showMessage("不可以空白");
                            return;
                        }
                        switch (action){
                            case "COPY_FILE":
                                // Copies selFile into curPath, the folder the selected row was
                                // listed from.
                                if(doCopyFile(selFile,curPath,inputText)){
                                    refreshFileList("檔案複製 成功!!");
                                }else{
                                    tool.showMessage("檔案複製 失敗!!");
                                }
                                break;
                            case "RENAME_FILENAME":
                                // Renames selFile to the entered name; a name that no longer
                                // matches the DB or Setting pattern loses view and restore in
                                // dialogFileAction.
                                if(tool.renameFile(selFile,inputText)){
                                    refreshFileList("檔案名稱更改 成功!!");
                                }else{
                                    tool.showMessage("檔案名稱更改 失敗!!");
                                }
                                break;
                        }
                    }
                })
                .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    public void refreshFileList(final String message){
        // The message is shown first, then the list is rebuilt; initFileList creates and binds a
        // new adapter, and that adapter is the one notified here.
        if(tool.isNotEmptyString(message))  tool.showMessage(message);
        getFileList();
        adapterFile.notifyDataSetChanged();
    }

    public void chooseOneFile(String inFilter, String inPath, int inRequestCode) {
        // Passes filter, start path and request code as extras; code 280 also asks for tree
        // selection, and results come back through onActivityResult.
        Intent intent = tool.getIntentFileChooser(this,"TREE");
        intent.putExtra("FILE_FILTER", inFilter);
        intent.putExtra("START_PATH", inPath);
        intent.putExtra("REQUEST_CODE", inRequestCode);
        if(inRequestCode == 280) intent.putExtra("USE_CHOOSER", "TREE"); //指定用Tree來選路徑
        startActivityForResult(intent, inRequestCode);
    }
    private void readCookies(){

    }
}
