/*
 * Maps absolute platform paths such as external storage or an SD card onto Storage Access
 * Framework documents, using tree URIs that were granted earlier and are stored in
 * SharedPreferences under a folder name. A path is split into a root prefix, a first folder used
 * as the preference key, and a relative remainder. The tree granted for that key is then walked
 * and extended with DocumentFile calls. On Android 11 and later, iniWADI_PATH refreshes the shared
 * WADI_PATH and ROOT_SD fields, and isFolderAuth, createFile and fullpath2Uri call it before
 * matching prefixes. The class also copies assets and files, opens readers and writers, manages
 * grants, and reports failures as toasts.
 */
package tw.fenvitia.balawu.toolbox;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.util.Log;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

public class SafUtils {
    // 常用檔案路徑 ----------------------------
    String ROOT_SD = "";
    /**
     * Set equal to ROOT in the constructor.
     */
    String ROOT_SAF;
    /**
     * Read once at construction, and every prefix match against the primary storage root compares
     * with this value.
     */
    String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * This default ends with a separator; on API 30 and later iniWADI_PATH replaces it with the
     * app files directory, which has no trailing separator.
     */
    String WADI_PATH = ROOT + File.separator+"wadi"+File.separator;
    // --------------------------------------
    public static final int SAF_REQUEST_TREE = 1010;
    /**
     * Name of the private preferences file that maps a normalized folder name to the string of its
     * granted tree URI.
     */
    public static final String PREFS_FILENAME="tw.fenvitia.balawu.wadi.prefs";
    Context mContext;
    /**
     * Reloaded by readCookies; when it is "SYSTEM", isFolderAuth returns false without showing a
     * toast.
     */
    String FILE_CHOOSER = "TREE";

    /**
     * Keeps the context because every resolver call, preference read and toast in this class goes
     * through it.
     */
    public SafUtils(Context c){
        ROOT_SAF = ROOT;
        mContext = c;
    }
    /**
     * Reads the chooser setting first, then chooses WADI_PATH and ROOT_SD by SDK level. If the
     * context or its files directory is null, it returns early and leaves the earlier values in
     * place.
     */
    public void iniWADI_PATH(){
        readCookies();
        new BalaTool(mContext);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            WADI_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "wadi" + File.separator;
            ROOT_SD = BalaTool.getStoragePath(mContext,true);
        }else{
            if(mContext == null){
                Log.e("balatool.getROOT","mContext==null");
                return;
            }

            if(mContext.getFilesDir() == null) return;

            // 安卓11版以上改用 App 內建目錄
            // --------------------------------------------------
            WADI_PATH = mContext.getFilesDir().getAbsolutePath();

            ROOT_SD = BalaTool.getStoragePath11();
        }
    }
    /**
     * A null argument is ignored. A later iniWADI_PATH call, made by createFile, fullpath2Uri and
     * isFolderAuth, overwrites this value.
     */
    public void setWADI_PATH(String wadiPath){
        if (wadiPath != null){
            WADI_PATH = wadiPath;
        }
    }

    // 確認目錄已被授權使用 -------------------------------------
    public boolean isFolderAuth(String folder){
        // 安卓11版以前不需授權檢查，故一律傳回真
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return true;
        // Refreshed here so that ROOT_SD is current before it is used to pick the search root
        // below.
        iniWADI_PATH();  // 改為動態路徑


        // 用 cookies 內儲存之 URI string 來引置到授權過的目錄
        String s = getFolderCookie(folder,"");
        // An empty stored value means no tree was ever saved for this folder name.
        if(s.length() > 0){
            // 檢查存取權限 s是資料夾URI字串碼
            if(isPermissionsGranted(s)){
                // 去除 URI 路徑中冒號以前的前綴, 留下相對路徑供 findFile 用 ;
                String path = string2Uri(s).getPath();

                String n = path.substring(0,path.indexOf(":")+1);
                String p = path.replaceFirst(n,"");

                DocumentFile DFroot = DocumentFile.fromFile(Environment.getExternalStorageDirectory());

                DocumentFile DFromSD = null;
                // A volume prefix other than primary means the tree lives on another volume, so
                // the search starts from ROOT_SD instead of primary storage.
                if(n.equals("/tree/primary:") == false && ROOT_SD != null){

                    DFromSD = DocumentFile.fromFile(new File(ROOT_SD));
                    DFroot = DFromSD;

                }

                // DocumentFile.findFile compares only display names of direct children, so the
                // test succeeds only when p names an existing entry directly under the chosen
                // root.
                DocumentFile DF = DFroot.findFile(p);
                if(DF != null && DF.exists()){
                    return true;
                }else{
                    showMessage(String.format("此目錄：%s\n不存在",folder));
                }
            }else{
                // The permission is missing although a URI is stored; with the system chooser no
                // message is shown and the method falls through to false.
                if(FILE_CHOOSER.equals("SYSTEM")){

                }else{
                    showMessage(String.format("此目錄：%s\n尚未授權使用 或 不存在",folder));
                }
            }
        }else{
            if(FILE_CHOOSER.equals("SYSTEM")){

            }else{
                showMessage(String.format("此目錄：%s\n尚未授權使用",folder));
            }
        }
        return false;
    }

    // 將 assets 內的檔案複製到指定的 SAF 目錄 ----------------------
    public void copyAssetsFileSAF(String fileName,String INI_PATH, DocumentFile f) {
        if( f == null || f.exists() == false){
            showMessage("目錄不可為空!!");
            return;
        }
        // 開啟原始檔準備抄本.
        InputStream in=null;

        // 以原始檔名開啟新檔準備抄寫 ...........................................
        Uri uri = recreateFile(f, fileName);
        // recreateFile returns null when the folder is gone or creation fails, and the method then
        // stops before opening the asset.
        if(uri==null) return;
        try{
            // fileName is rewritten here, so the failure toast shows the asset path rather than
            // the document name.
            if(INI_PATH != null && INI_PATH.length() > 0){
                fileName = INI_PATH+ File.separator +fileName;
            }
            in = mContext.getResources().getAssets().open(fileName);
            // The descriptor is opened in "w" mode, and the try-with-resources block closes both
            // it and the stream before the input is closed.
            try (ParcelFileDescriptor pfd = mContext.getContentResolver()
                    .openFileDescriptor(uri, "w");
                 FileOutputStream fileOutputStream =
                    new FileOutputStream(pfd.getFileDescriptor())) {

                byte[] buff = new byte[1024];
                int read = 0;
                // The loop stops when read returns -1 at end of stream; each pass writes only the
                // bytes actually read into the 1024-byte buffer.
                while ((read = in.read(buff)) > 0) {
                    fileOutputStream.write(buff, 0, read);
                }
            }

            in.close();

        }catch(IOException e){
            e.printStackTrace();
            // Removes the partly written document so that no truncated copy remains after a
            // failure.
            deleteFile(uri);
            showMessage("無法複製:" + fileName);
        }finally{
            if(in != null){
                try{ in.close(); }catch(IOException e){ e.printStackTrace(); }
            }
        }
    }


    // 用 cookies 內儲存之 URI字串轉換為 Uri 供引置用 ;
    public Uri getFolderUri(String folder){

        String s = getFolderCookie(folder,"");
        if(s.length() < 1){
            showMessage(String.format("目錄[%s]不存在\n或尚未授權使用!!",folder));
            return null;
        }
        return Uri.parse(s);
    }


    /**
     * Treats uri as a tree URI. If the tree no longer exists, its grant is released and the stored
     * entry is cleared, so the user has to grant the folder again.
     */
    public Uri getNewFileUri(Uri uri, String folder, String filename) {
        DocumentFile df = null;
        df = DocumentFile.fromTreeUri(mContext, uri);
        if (df != null && df.exists()){
            DocumentFile document = df.createFile("*/txt", filename);
            if (document != null && document .canWrite()) {
                return document.getUri();
            } else {
                showMessage("無法新增此檔案:" + filename);
            }

        } else {
            showMessage("無此目錄:" + folder);
            releasePermissions(uri,folder);

        }

        return null;  // 回傳 null
    }

    // 在已知目錄下新增檔案, 傳回其 Uri ---------------------------
    public Uri getNewFileUri(DocumentFile df, String filename) {
        if (df != null && df.exists()){
            DocumentFile document = df.createFile("*/txt", filename);
            if (document != null && document .canWrite()) {
                return document.getUri();
            } else {
                showMessage("無法新增此檔案:" + filename);
            }

        } else {
            showMessage("無法複製:" + filename);
        }

        return null;  // 回傳 null
    }
    // 由路徑上取出資料夾的 DocumentFile 值 ---------------------------
    public DocumentFile getFirstDocumentFile(String folder){
        DocumentFile df = null;

        Uri uri = getFolderUri(folder);
        if(uri == null) return null;

        df = DocumentFile.fromTreeUri(mContext, uri);
        if (df != null && df.exists()){
            return df;

        } else {
            showMessage("無此目錄:" + folder);
            releasePermissions(uri,folder);

        }

        // This can be a non-null DocumentFile whose exists() is false, so callers must check
        // exists() themselves.
        return df;  // 回復原值
    }
    // 由路徑上取出資料夾的 DocumentFile 值 ---------------------------
    public DocumentFile getFirstDocumentFile(Uri uri, String folder){
        DocumentFile df = null;
        df = DocumentFile.fromTreeUri(mContext, uri);
        if (df != null && df.exists()){

        } else {
            showMessage("無此目錄:" + folder);
            releasePermissions(uri,folder);

        }

        return df;  // 回復原值
    }


    // 由系統選單所選目錄, 取出所求附屬的子目錄, 若不存在會循序建立 .................
    public DocumentFile getSubDocumentFile(String folder, String subPath){
        DocumentFile df = null;
        df = getFirstDocumentFile(folder);
        if(df == null || df.exists() == false) return null;

        return getSubDocumentFile(df, subPath);
    }

    /**
     * Walks subPath one segment per recursive call and creates each missing directory. For
     * "a/b/c", s is "a" and t is "b/c/"; the next call gets s "b" and t "c/"; then s "c" and t "".
     * An empty or null subPath returns df itself.
     */
    public DocumentFile getSubDocumentFile(DocumentFile df,  String subPath) {
        String[] fl;
        String s,t;
        if (df == null || df.exists() == false){
            showMessage("上層目錄不存在, 無法新增子目錄:" + subPath);
            return null;  // 回傳 null
        }
        if (subPath == null || subPath.length() < 1) {  // 若無附加子目錄
            return df;  // 回復原值
        }
        // ....................................
        fl = subPath.split("/");
        s = fl[0];
        t = "";
        for(int i=1; i<fl.length; i++){
            // Empty segments from doubled slashes are dropped from the remainder, so "a//b"
            // continues with "b/".
            if(fl[i].length()>0)t += fl[i]+"/";
        }


        // .........
        DocumentFile f = df.findFile(s);
        // Finds an existing child by name first; a directory is created only when the lookup
        // fails.
        if (f == null || f.exists()==false){  // 無此目錄, 新增一個
            f = df.createDirectory(s);
            if (f == null || f.exists()==false){
                showMessage("無法新增子目錄: "+s);
            }
        }
        if (f != null && f.exists()) {  // 若此子目錄已存在
            if(t.length() > 0) {
                // If a deeper folder cannot be created, the recursion returns null.
                f = getSubDocumentFile(f, t);
            }
            return f;
        }

        // When the subfolder cannot be created, null is returned.
        return null;  // 子目錄無法建立時回傳 null

    }
    /**
     * With ROOT "/storage/emulated/0", the path "/storage/emulated/0/Music/a/b" gives key "Music".
     * The tree stored for "music" is looked up, then "a/b" is walked under it, and missing folders
     * are created.
     */
    public DocumentFile getDocumentFileFromPath(String fullPath){
        String root="", p="";
        DocumentFile f=null;

        // 將平台路徑轉為SAF路徑, 附加在檔名之前 ----------------------
        if(fullPath.startsWith(ROOT)){
            root = ROOT;
        }else if (ROOT_SD != null && fullPath.startsWith(ROOT_SD) && ROOT_SD.length()>1){
            root = ROOT_SD;
        }else if (ROOT_SAF != null && fullPath.startsWith(ROOT_SAF) && ROOT_SAF.length()>1){
            return null;
        }

        if(root.length() < 1) return null;

        p = fullPath.replace(root,"");

        if(p.startsWith("/")) p = p.replaceFirst("/","");

        // 取出檔名以及上層目錄 ................................................
        String[] paths = p.split("/");
        String key = "";
        for (int i=0; i < paths.length; i++){
            if(paths[i].length() < 1) continue;
            key = paths[i];
            f = getFirstDocumentFile(key);
            // Pushing i past the array length ends the loop after the first non-empty segment, so
            // only the top-level folder is used as the preference key.
            i = i+paths.length+1;  // 跳出迴圈
        }

        // 繼續查到相對路徑 .................................................
        if(f != null){
            // Removes root plus key from the path so that only the part inside the granted tree
            // remains.
            p = fullPath.replace(root+File.separator+key,"");
            if(p.startsWith("/")) p = p.replaceFirst("/","");
            f = getSubDocumentFile(f,p);
        }

        return f;
    }

    // 由完整路徑新增檔案, 傳回其 Uri; 檔案已存在則直接傳回其 Uri
    public Uri createFile(String fullPath){
        DocumentFile f=null;
        BalaTool balaTool = new BalaTool(mContext);
        if(balaTool.isEmptyString(fullPath)) return null;

        File ff = new File(fullPath);
        if(ff.exists()){
            return fullpath2Uri(fullPath);
        }
        String filename = ff.getName();
        // 若為wadi路徑, 則不需安全沙箱申請 .........................
        iniWADI_PATH();  // 改為動態路徑
        // Paths inside WADI_PATH are ordinary files, so DocumentFile.fromFile gives a Uri without
        // going through a granted tree.
        if(balaTool.isEmptyString(WADI_PATH) == false && fullPath.startsWith(WADI_PATH)){
            return DocumentFile.fromFile(new File(fullPath)).getUri();
        }


        // ........................................................

        // 將平台路徑轉為SAF路徑, 附加在檔名之前 ----------------------
        String root="", p="";
        if(fullPath.startsWith(ROOT)){
            root = ROOT;
        }else if (balaTool.isEmptyString(ROOT_SD) == false && fullPath.startsWith(ROOT_SD)){
            root = ROOT_SD;
        }


        // A path under neither primary storage nor ROOT_SD cannot be mapped to a stored tree, so
        // the result is null.
        if(root.length() < 1) return null;

        p = fullPath.replace(root,"");

        if(p.startsWith("/")) p = p.replaceFirst("/","");

        // 取出檔名以及上層目錄 ................................................
        String[] paths = p.split("/");
        String key = "";
        for (int i=0; i < paths.length; i++){
            if(paths[i].length() < 1) continue;
            key = paths[i];
            f = getFirstDocumentFile(key);
            i = i+paths.length+1;  // 跳出迴圈
        }

        // 繼續查到相對路徑 .................................................
        if(f != null){
            p = fullPath.replace(root+File.separator+key,"");
            if(p.startsWith("/")) p = p.replaceFirst("/","");

            // For ".../Music/song.txt" the remainder is just "song.txt", so the file goes straight
            // into the tree root. For ".../Music/x/song.txt" the folder part "x" is created or
            // found first.
            if(p.equals(filename) == false){
                p = p.replace(File.separator+filename,"");
                f = getSubDocumentFile(f,p);
            }

            if(f != null && f.exists()) {
                return getNewFileUri(f, filename);
            }
        }

        return null;
    }

    // 刪除再重建文件檔 ----------------------------------------
    public Uri recreateFile(DocumentFile f, String filename){
        if(f==null || f.exists() ==false) return null;

        DocumentFile f0 = f.findFile(filename);
        if(f0 != null && f0.exists()){
            deleteFile(f0.getUri());
        }
        return getNewFileUri(f, filename);
    }

    /**
     * Looks filepath up only among the direct children of d, and returns false when d or the child
     * is missing.
     */
    public boolean deleteFile(DocumentFile d,String filepath){
        if(d==null || d.exists()==false) return false;

        DocumentFile d0 = d.findFile(filepath);
        if(d0 != null && d0.exists()) {
           return deleteFile(d0.getUri());
        }
        return false;
    }

    /**
     * Deletes through DocumentsContract. A null Uri, or a FileNotFoundException from the provider,
     * yields false.
     */
    public boolean deleteFile(Uri uri){
        boolean d = false;
        if(uri != null){
            try {
                d = DocumentsContract.deleteDocument(mContext.getContentResolver(), uri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return d;
    }

    /**
     * Renames through java.io rather than SAF. The new name stays in the same parent directory,
     * and the result is that of File.renameTo.
     */
    public boolean renameFile(String oldfile, String filename){
        File f = new File(oldfile);
        if(f.exists() == false){
            return false;
        }
        String fp =  f.getParent() + File.separator + filename;
        File f2 = new File(oldfile);
        return f2.renameTo(new File(fp));


    }
    /**
     * 在 uri 所指目錄下建立子目錄, 傳回其 Uri
     */
    public Uri getDocumentFileSubDirUri(Uri uri, String folder){
        DocumentFile df = null;


        df = DocumentFile.fromTreeUri(mContext, uri);
        if (df != null && df.exists()){
            DocumentFile document = df.createDirectory(folder);
            if (document != null && document .canWrite()){
                return document.getUri();
            } else {
                showMessage("無法產生子目錄:" + folder);
            }

        } else {
            showMessage("無此目錄:" + folder);
            releasePermissions(uri,folder);
            showMessage("Folder deleted, please choose another!");

        }

        return null;  // 回傳 null
    }

    /**
     * Requires an exact string match with a persisted grant that holds both read and write access;
     * a read-only grant counts as not granted.
     */
    public boolean isPermissionsGranted(String uriString){
        boolean b = false;

        List<UriPermission> p = mContext.getContentResolver().getPersistedUriPermissions();
        for(int i=0; i<p.size(); i++) {
            UriPermission perm = p.get(i);
            if (perm.getUri().toString().equals(uriString)){
                if (perm.isWritePermission() && perm.isReadPermission()){
                    b = true;
                    break;
                }
            }
        }


        return b;
    }
    /**
     * Gives up the persisted read and write grant and then clears the stored URI for folder. The
     * entry is cleared even when releasing throws, so a stale URI is never kept.
     */
    public void releasePermissions(Uri uri, String folder) {
        if (uri == null || uri.toString().length()<1){
            showMessage(String.format("資料夾[%s]取消授權有問題!!\n uri不可為空日",folder));
            return;
        }

        try {
            mContext.getContentResolver()
                    .releasePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }catch(Exception e){
            showMessage(e.toString());
        }
        setFolderCookie(folder,""); // 去除原附屬之uri值

    }


    /**
     * Folder names are lowercased except "DCIM" and "Download", so "Music" and "music" share one
     * entry. commit writes synchronously before returning.
     */
    public void setFolderCookie(String folder, String uri){
        if(folder == null){
            showMessage("資料夾名稱不可為空!!");
            return;
        }
        if(folder.equals("DCIM") == false && folder.equals("Download") == false){
            folder = folder.toLowerCase();
        }

        SharedPreferences.Editor editor = mContext
                .getSharedPreferences(PREFS_FILENAME,0)
                .edit();
        editor.putString(folder,uri);
        editor.commit();

    }

    // .............................................................................
    public String getFolderCookie(String folder, String uri){
        // Applies the same key normalization as setFolderCookie so that lookups find what was
        // saved; uri is returned as the default when no entry exists.
        if(folder.equals("DCIM") == false && folder.equals("Download") == false){
            folder = folder.toLowerCase();
        }

        SharedPreferences settings = mContext
                .getSharedPreferences(PREFS_FILENAME,0);
        return settings.getString(folder,uri);

    }

    // ==============================================================================
    // 判斷路徑是否需經安全沙箱存取; 目前一律不經安全沙箱
    public boolean isSAF(String path) {
        return false;
    }

    // .................................................................................
    // 給與檔案絕對路徑, 回傳可以用的 InputStream 文件流!!
    public InputStream getInputStream(String path)throws Exception{

        if (isSAF(path)){
            Uri uri = fullpath2Uri(path);
            return mContext.getContentResolver().openInputStream(uri);
        }else{

            return new FileInputStream(path);
        }
    }

    // 引置到所求檔案, 傳回讀取可用 BufferedReader 物件....
    public BufferedReader getBufferedReader(String path,String textCode) throws Exception{
        InputStream inputStream;

        if (isSAF(path)){
            Uri uri = fullpath2Uri(path);
            inputStream = mContext.getContentResolver().openInputStream(uri);
        }else{

            inputStream = new FileInputStream(path);
        }
        if (textCode.equals("BIG5")){
            return new BufferedReader(new InputStreamReader(inputStream,"Big5"));
        }else{
            return new BufferedReader(new InputStreamReader(inputStream));
        }
    }
    // 引置到所求檔案, 傳回寫入可用 BufferedWriter 物件....
    public BufferedWriter getBufferedWriter(String path, String textCode) throws Exception{
        OutputStream outputStream;
        Uri uri;
        if (isSAF(path)){
            File f = new File(path);
            if(f.exists()){
                uri = fullpath2Uri(path);  // 舊檔不需重建!!!
            }else{
                // A new document is created through createFile, which also creates missing parent
                // folders inside the granted tree.
                uri = createFile(path);  // 新檔要先建立 !!!
            }

            if(uri != null){
                outputStream = mContext.getContentResolver().openOutputStream(uri);

            }else{
                return null;
            }

        }else{
            File f=new File(path);
            if(f.exists() == false){
                f.createNewFile();
            }
            outputStream = new FileOutputStream(f);
        }
        if (textCode.equals("BIG5")){
            return new BufferedWriter(new OutputStreamWriter(outputStream,"Big5"));
        }else{
            return new BufferedWriter(new OutputStreamWriter(outputStream));
        }
    }

    // SAF use 路徑字串轉為可開檔的URI專用類型 .......................
    public Uri string2Uri(String path){
        return Uri.parse(path);
    }



    // 把安全沙箱路徑位置改為內建路徑位置 .................................
    // 適用於安全沙箱路徑 or ROOT_SD 取路徑 ==========
    // 回傳新的字串, 引置失敗則傳回空字串
    public String copyFile2ROOT_PATH(String orgFile) {
        String root, src, path, path0;

        // 安卓版本須大於等於11版 .........................
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
            return orgFile;
        }

        // 若原為內建檔案位置, 仍為內建檔案位置 ================
        root = mContext.getFilesDir().getAbsolutePath();
        // A file already inside the app files directory needs no copy.
        if(orgFile.startsWith(root)) return orgFile;
        // ....................................
        if(orgFile.startsWith(ROOT)){
            src = ROOT;
        }else if(ROOT_SD != null && ROOT_SD.length()>1 && orgFile.startsWith(ROOT_SD)){
            src = ROOT_SD;
        }else{
            return "";
        }
        path = orgFile.replaceFirst(src,"");
        if(path.startsWith("/")) path = path.replaceFirst("/","");
        String[] p = path.split("/");
        if (p.length < 1) return "";
        String newFn = p[p.length-1];
        path = "";
        // Rebuilds the folder part from every segment except the last, skipping empty segments, so
        // each kept segment ends with a separator.
        for(int i=0; i<(p.length-1); i++) {
            if (p[i].length() > 0) {
                path += p[i] + File.separator;
            }
        }
        String s = "wadi"+File.separator;
        if(path.startsWith(s)){
            path = path.replaceFirst(s,"");
        }
        if(path.length()>0) {
            path = root+ File.separator+path;
        }else{
            path = root+ File.separator;
        }
        // Drops the trailing separator, so a file directly under ROOT targets the files directory
        // itself.
        path0 = path.substring(0,path.length()-1);
        new BalaTool(mContext).makeWholeDirectory(path0);

        return copyFile2ROOT_PATH(orgFile,path0,newFn);
    }

    // 此method專為安卓11版以上安全沙箱路徑檔案內建而設 ..................
    // 已知原始路徑 orgPath 及 目標路徑 distPath 以及檔名新屬 filename
    // orgPath 格式包括 SAF 內建路徑 及 ROOT_SD 外接SD路徑
    // ===========================================================
    public String copyFile2ROOT_PATH(String orgPath, String distPath, String filename){

        if (orgPath == null) {
            return "";
        }

        // 安卓版本須大於等於11版 .........................
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
            return orgPath;
        }


        // 若原為內建檔案位置, 仍為內建檔案位置

        String root = mContext.getFilesDir().getAbsolutePath() + File.separator;
        String path = mContext.getFilesDir().getParentFile().getPath();

        if(orgPath.startsWith(root) || orgPath.startsWith(path)) return orgPath;
        //....................................

        // src uri 含SAF路徑轉換虛擬碼, 須轉回SAF路徑引置 ..................
        Uri uri = fullpath2Uri(orgPath);
        if (uri == null)return "";

        // 複製內容到指定新位置
        String newPath = "";
        BalaTool balaTool = new BalaTool(mContext);
        // 若輸出目錄為內建根目錄, 則改存到 cachSAF 下對應原檔目錄的位置 ---------------
        newPath = distPath+ (distPath.endsWith(File.separator)?"":File.separator)+ filename;
        // Only when distPath equals the files directory with its trailing separator is the copy
        // redirected into cachSAF, mirroring the source folder layout.
        if(distPath.equals(root)) {
            // ------------------------------
            String path2;
            String cacheFolder = "cachSAF";

            // 原檔位置在 ROOT 目錄內 ......................................
            if (orgPath.startsWith(ROOT)) {
                // 把 cachSAF 塞入原檔目錄位置內 ----------------------------
                path2 = orgPath.substring(0, orgPath.lastIndexOf("/") + 1).replace(ROOT + File.separator, "");

            // 原檔位置在外接SD內 .........................................
            } else if (ROOT_SD != null && orgPath.startsWith(ROOT_SD)) {
                // 把 cachSAF 塞入原檔目錄位置內 ----------------------------
                path2 = orgPath.substring(0, orgPath.lastIndexOf("/") + 1).replace(ROOT_SD,"ROOT_SD");

            } else {
                path2 = "";
            }
            if (path2.length() > 0) {
                // For "/storage/emulated/0/Music/a.mp3", path2 is "Music/" and the copy goes to
                // <distPath>/cachSAF/Music/a.mp3. An SD prefix is replaced by the literal text
                // "ROOT_SD". If mkdirs fails, newPath stays distPath/filename.
                path = distPath+(distPath.endsWith(File.separator)?"":File.separator)+cacheFolder+File.separator + path2;
                File ff = new File(path);
                if(ff.exists() == false) {
                   if (ff.mkdirs()) newPath = path + filename;
                }else{
                    newPath = path + filename;
                }
            }
        }
        // -----------------------
        if(balaTool.copyFileFromUri(uri, newPath) == false) {
            balaTool.showDialogMessage("複製失敗!!", String.format("來源: %s\n目的: %s", orgPath, newPath));
            return "";
        }
        return newPath;
    }
    // 由路徑上文字轉變為 uri !!! ---------------------------------------------
    public Uri fullpath2Uri(String fullPath){
        DocumentFile df=null;

        // 將平台路徑轉為SAF路徑, 附加在檔名之前 ----------------------
        iniWADI_PATH();  // 改為動態路徑
        if(WADI_PATH != null && WADI_PATH.length() > 1 && fullPath.startsWith(WADI_PATH)){
            return DocumentFile.fromFile(new File(fullPath)).getUri();
        }



        // .......................................
        String root="", p="";
        if(fullPath.startsWith(ROOT)){
            root = ROOT;
        }else if (ROOT_SD != null && ROOT_SD.length()>1 && fullPath.startsWith(ROOT_SD)){
            root = ROOT_SD;
        }

        if(root.length() < 1) return null;

        p = fullPath.replace(root,"");

        if(p.startsWith("/")) p = p.replaceFirst("/","");

        // 取出檔上層目錄 ................................................
        String[] paths = p.split("/");
        String key = "";
        for (int i=0; i < paths.length; i++){
            if(paths[i].length() < 1) continue;
            key = paths[i];
            df = getFirstDocumentFile(key);
            i = i+paths.length+1;  // 跳出迴圈
        }

        // 繼續查到相對路徑 .................................................
        if(df != null){
            p = fullPath.replace(root+File.separator+key,"");
            if(p.startsWith("/")) p = p.replaceFirst("/","");

            df = getSubDocumentFile(df,p);
            if(df != null && df.exists()) {
                return df.getUri();
            }
        }

        return null;
    }

    // 由檔案完整字串路徑上 取出 檔名
    public String getFileNameFromPath(String fullPath){
        String fn;
        if( fullPath == null || fullPath.length() < 1){
            return "";
        }
        String[] p = fullPath.split("/");
        fn = p[p.length-1];
        if(fn == null) fn ="";
        return fn;
    }
    /**
     * Needs an absolute path to an existing directory and a folder that does not exist yet; the
     * result is that of mkdirs, which also creates any missing parents.
     */
    public boolean createSubDirectory(String path, String folder){
        mContext.getFilesDir().getAbsolutePath();
        if(path == null || path.length() <= 0) return false;
        if(folder == null || folder.length() <= 0) return false;
        if(path.contains("/") == false) return false;
        if(path.startsWith("/") == false) return false;

        // 上階目錄不存在, 不需執行後續動作
        // -----------------------------
        File f = new File(path);
        if(f.exists() == false) return false;
        String fp = path +(path.endsWith(File.separator)?"":File.separator)+ folder;

        f = new File(fp);
        if(f.exists()) return false;

        return f.mkdirs();

    }

    // 新增文件檔案, 必要時新增子目錄 (用"/"區隔)
    // 當上階目錄不存在時, 會自動產生
    // 路徑以"/"結尾時只建立目錄, 傳回null
    public DocumentFile CreateFileWithDirectories(String path, DocumentFile DF){
        DocumentFile f = DF;
        if(path.endsWith("/")){  // 全為目錄路徑 .............
            String[] p = path.split("/");
            for(String s:p){
                DocumentFile df = f.findFile(s);
                if(df == null){
                    f = f.createDirectory(s);
                }else{
                    f = df;
                }
            }
            return null;
        }else{  // 由最後檔名判斷目錄長度 .................
            if(path.contains("/")){
                String[] p = path.split("/");
                for(int i=0; i<p.length-1; i++){
                    DocumentFile df = f.findFile(p[i]);
                    if(df == null){
                        f = f.createDirectory(p[i]);
                    }else{
                        f = df;
                    }
                }
                // The file name is the text after the last slash; the loop above has already made
                // f its parent.
                return f.createFile("*/*",path.substring(path.lastIndexOf("/")+1));
            }else{
                if(path.equals("/")) return null;
                return f.createFile("*/*", path);
            }
        }
    }
    // 讀取檔案選擇器設定 FILE_CHOOSER -------------
    public void readCookies() {
        FILE_CHOOSER = PreferenceManager.getDefaultSharedPreferences(mContext).getString("FILE_CHOOSER", "TREE");


    }
    /**
     * Does nothing without a context. A null or empty message is replaced by a fixed placeholder
     * so that a toast still appears.
     */
    public void showMessage(String msg){
        if(mContext==null) return;
        if(msg == null || msg.length() <1){
            Toast.makeText(mContext,"空白訊息", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(mContext,msg, Toast.LENGTH_SHORT).show();

    }
}
