/*
 * Activity that shows one text file at a time and lets the user edit it. The path comes from the
 * launching intent, a file chooser result or a typed name. Reads and writes run on worker threads,
 * and progress is reported through a Handler that updates the views on the main thread. The
 * workers and the handler share curName, fileSize, okSize, txtText and strHandleMessage; each
 * worker sets these before posting the code that reads them. Settings such as text size, size
 * limit, charset and last path live in default SharedPreferences and are applied by readCookies.
 * The isTextUpdated flag decides whether open, reload and new must first be confirmed through
 * confirmGiveup.
 */
package tw.fenvitia.balawu.wadi;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.DialogEditText;
import tw.fenvitia.balawu.toolbox.SeekBarChooser;

public class TextEditor extends AppCompatActivity {

    /**
     * Handler code that closes the progress UI and shows strHandleMessage in a dialog. It is
     * negative, so it stays apart from the import codes (0–2) and the export codes (20–29).
     */
    private static final int HANDLE_SHOW_ERROR = -8;

    LinearLayout areaInformation; //訊息提示區

    /**
     * Resolved once when the class loads. WADI_PATH below is built from it and is the folder used
     * for new names when no current path exists.
     */
    private static String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();

    String ROOT_SD = "";
    String ROOT_SAF = ROOT;
    private String WADI_PATH = ROOT + File.separator + "wadi" + File.separator;
    /**
     * Chooser mode passed to tool.getIntentFileChooser; readCookies replaces this default.
     */
    String FILE_CHOOSER = "TREE";

    BalaTool tool = new BalaTool(this);

    /**
     * Full path of the shown file and the default save target. oldPath holds the last path stored
     * in preferences, and txtText carries the text read by the worker to HANDLE_IMPORT_END.
     */
    String curPath = "";
    String oldPath = "";
    String txtText = "";
    String curName = "";

    TextView txtName, btnCharSet;
    EditText txtContent;
    ImageButton btnNewFile, btnSaveFile, btnSaveAs, btnEdit;

    static final int defTextSize = 14;
    int textSize = defTextSize;
    /**
     * The size limit is compared with the file's byte length before reading and with the character
     * count before saving. maxKB and maxFileSize are recomputed together in readCookies, e.g. 320
     * KB gives 327680.
     */
    int maxKB = 320;
    int maxFileSize = (maxKB * 1024);
    static final String defCharSet = "UTF8";
    String charSet = defCharSet;

    String MY_NAME = "";
    /**
     * isEditable mirrors the last setEditable call. isTextUpdated is set by the text watcher and
     * cleared after a load or save; it colors the save button and gates confirmGiveup.
     */
    boolean isEditable = false;
    boolean isTextUpdated = false;

    // --- 進度顯示的視窗 ---------------------------
    TextView txtProgress, tv;
    ProgressBar pb;
    ProgressDialog progressBar;  //進度列的 Dialog

    /**
     * Progress numerator and denominator: set by the readFile/saveFile workers and read by the
     * handler to compute the percentage.
     */
    long fileSize = 0, okSize = 0;

    /**
     * Holds the saved path for HANDLE_EXPORT_FINISH or the error text for HANDLE_SHOW_ERROR. It is
     * assigned just before the matching code is posted.
     */
    String strHandleMessage = "";

    private static final int HANDLE_IMPORT_START = 0;
    private static final int HANDLE_IMPORT_ING = 1;
    private static final int HANDLE_IMPORT_END = 2;

    private static final int HANDLE_EXPORT_INITIAL = 20;
    private static final int HANDLE_EXPORT_ING = 21;
    private static final int HANDLE_EXPORT_FINISH = 29;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * every case below runs there and may touch views. The workers only post codes through
     * sendMsg.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            double rate;

            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case HANDLE_IMPORT_START:
                        areaInformation.setVisibility(View.VISIBLE);

                        txtProgress.setText(curName);

                        pb.setMax(100);
                        pb.setProgress(0);
                        tv.setText("0%");

                        // Clearing fires the text watcher, which marks the text as changed;
                        // HANDLE_IMPORT_END resets that flag after setting the new text.
                        if (txtContent.length() > 0) {
                            txtContent.getText().clear();
                        }

                        // --- 顯示 進度等待 ---------------------------
                        showProgressBar("檔案讀取中", "請稍待...\n請勿離開此畫面!!");

                        break;

                    case HANDLE_EXPORT_INITIAL:
                        areaInformation.setVisibility(View.VISIBLE);
                        pb.setMax(100);

                        // --- 顯示 進度等待 ---------------------------
                        showProgressBar("檔案儲存中", "請稍待...\n請勿離開此畫面!!");

                        break;

                    // Shows the file name, then falls into the shared percentage update below.
                    case HANDLE_EXPORT_ING:
                        txtProgress.setText(curName);
                        // fall through
                    case HANDLE_IMPORT_ING:
                        // An empty file shows 100. Otherwise the long division truncates, e.g.
                        // okSize 2500 and fileSize 10000 give 25. okSize counts characters plus
                        // one per line while fileSize counts bytes, so the figure is approximate.
                        rate = (fileSize == 0) ? 100 : ((okSize * 100) / fileSize);
                        pb.setProgress((int) rate);
                        tv.setText(String.format("%.0f", rate) + "%");

                        break;

                    // setText fires the watcher, so setTextUpdate(false) must come after it or the
                    // freshly read file would look modified.
                    case HANDLE_IMPORT_END:
                        txtProgress.setText("");
                        txtName.setText(curPath);
                        txtContent.setText(txtText);
                        setTextUpdate(false);
                        areaInformation.setVisibility(View.GONE);
                        closeProgressBar();

                        showMessage(String.format("已讀取:\n %s", curName));

                        break;

                    // After a save the text counts as unchanged and the editor returns to
                    // read-only mode.
                    case HANDLE_EXPORT_FINISH:
                        closeProgressBar();
                        areaInformation.setVisibility(View.GONE);
                        showDialogMessage("存檔完畢!!", String.format("檔案名:\n%s", strHandleMessage));

                        setTextUpdate(false);
                        setEditable(false);

                        break;

                    case HANDLE_SHOW_ERROR:   //顯示錯誤訊息
                        areaInformation.setVisibility(View.GONE);
                        closeProgressBar();

                        if (strHandleMessage != null && strHandleMessage.length() > 0) {
                            showDialogMessage("錯誤!!", strHandleMessage);
                        }

                        break;

                    // Shows a toast with the "error" string taken from the message's data bundle.
                    case -1:
                        String idle_str = msg.getData().getString("error");
                        Toast.makeText(TextEditor.this, idle_str, Toast.LENGTH_SHORT).show();
                        break;
                }
            }

            super.handleMessage(msg);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tool.setNormalMode(R.layout.activity_text_editor, R.id.toolbarTextEditor, false);

        txtName = findViewById(R.id.txtName);
        txtContent = findViewById(R.id.txtContent);
        btnCharSet = findViewById(R.id.btnCharSet);
        btnNewFile = findViewById(R.id.btnNewFile);
        btnSaveFile = findViewById(R.id.btnSaveFile);
        btnSaveAs = findViewById(R.id.btnSaveAs);
        btnEdit = findViewById(R.id.btnEdit);

        txtName.setSelected(true); //不自動換行

        // The watcher is attached before any text is set, so every later load or clear marks the
        // text as changed. The editor starts read-only.
        setTextFieldListener(txtContent);  //設置 文字編輯區的監視
        setEditable(false);

        // --- 進度顯示的視窗 ---------------------------
        areaInformation = findViewById(R.id.areaInformation);
        txtProgress = findViewById(R.id.txtProgress);
        pb = findViewById(R.id.progressBar);
        tv = findViewById(R.id.txtProgressRate);  //textView 為顯示百分比率
        tv.setText("0%");

        ROOT_SAF = tool.getROOT_SAF();
        ROOT_SD = BalaTool.getStoragePath(this, true);

        // Must run after the views are looked up, because it sets txtContent's text size and
        // btnCharSet's label. It also fills oldPath, which is used just below.
        readCookies();

        areaInformation.setVisibility(View.GONE);

        // A path passed in the intent wins, is stored and is read, as 重新載入 does. Otherwise the
        // last stored path, loaded by readCookies, is used and nothing is read from disk.
        curPath = getIntent().getStringExtra("FILE_PATH");
        if (tool.isEmptyString(curPath)) {
            curPath = oldPath;
        } else {
            tool.saveCookies("TEXT_EDITOR_PATH", curPath);
            readFile(curPath);
        }

        tool.upload2UseLog(MY_NAME, "文檔", 0, 0, 0, "");
    }


    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Restores the path label only when a path is known; otherwise the label keeps its layout
        // text.
        if (!tool.isEmptyString(curPath)) {
            txtName.setText(curPath);
        }
    }


    //建立選單
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_text_editor, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the activity; every item still reaches the superclass afterwards.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.btnSetting:      // 檔案設定
                chooseSetting();
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Labels show the current values, e.g. "字體大小 (14)" and "檔案最大容量 (320 KB)". The chosen index
     * selects the preference key SeekBarChooser edits, and these keys must match those in
     * readCookies.
     */
    public void chooseSetting() {
        String[] chars = {"字體大小", "檔案最大容量"};

        chars[0] += String.format(" (%d)", textSize);

        chars[1] += String.format(" (%d KB)", maxKB);

        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_setting)
                .setTitle("文檔設定")
                .setItems(chars, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dia, int which) {
                        switch (which) {
                            case 0:
                                seekbarChooser("TEXT_EDITOR_TEXT_SIZE");
                                break;

                            case 1:
                                seekbarChooser("TEXT_EDITOR_MAX_KB");
                                break;
                        }
                    }
                })
                .show();
    }


    //鍵盤按鈕之Listener
    public void whichClicked(View v) {
        // Shared click handler that dispatches on view id. Open, reload and new go through
        // confirmGiveup so unsaved edits are not dropped without asking.
        int viewId = v.getId();

        switch (viewId) {
            case R.id.btnCharSet:
                chooseCharSet();
                break;

            case R.id.btnOpenFile:      // 開啟新檔案
            case R.id.btnReload:        // 重載目前檔案
            case R.id.btnNewFile:       // 直接新增檔案
                confirmGiveup(viewId);
                break;

            case R.id.btnEdit:
                // The assignment flips isEditable first, then setEditable applies and stores that
                // same new value.
                setEditable(isEditable = !isEditable);
                break;

            case R.id.btnSaveFile:
                // Saves to curPath only when the watcher has seen a change since the last load or
                // save.
                if (isTextUpdated) {
                    saveFile(curPath);
                } else {
                    //不需存檔
                    showMessage("檔案內容無修改!!不需存檔!!");
                }
                break;

            case R.id.btnSaveAs:
                // Save-as is refused when tool.isEmptyString reports the content empty; otherwise
                // a new name is asked for.
                if (tool.isEmptyString(txtContent.getText().toString())) {
                    showMessage("空白檔案!!無法另存新檔!!");
                } else {
                    inputNewFileName("SAVE_AS");
                }
                break;

            case R.id.btnFindWord:
                jump2Line();
                break;
        }
    }


    // --- 回傳 檔案 chooser 的檔案路徑 -----------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 284 is the request code used by chooseTextFile. The chosen path is stored as the last
        // path before it is read.
        if (resultCode == RESULT_OK && requestCode == 284) {
            curPath = data.getStringExtra("SELECT_FILE");
            if(curPath != null && curPath.length() > 0) {
                tool.saveCookies("TEXT_EDITOR_PATH", curPath);
                readFile(curPath);
            }
        }
    }


    // --- 讀取檔案 ----------------------------------------------------------
    public void readFile(final String inFile) {
        // A missing path gives a toast and returns with the current text left as it is. A file
        // over the limit is rejected with its size, e.g. 400000 bytes against 320 KB shows "390.6
        // KB". Otherwise reading runs on a new thread.
        File file = new File(inFile);

        if (!file.exists()) {
            showMessage("無此檔案: " + inFile);
            return;
        }

        curName = file.getName();

        fileSize = file.length();
        okSize = 0;

        if (fileSize > maxFileSize) {
            showDialogMessage("檔案太大!!", String.format("檔案大小:%.1f KB\n超過 %d KB!!\n\n不適合開啟\n請改用其它方式", ((double) fileSize / 1024), maxKB));
        } else {
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    // The worker captures the charset at start, so a later change does not affect
                    // this read. readLine strips line terminators and lines are rejoined with "\n"
                    // only between them, so "a\r\nb\n" becomes "a\nb".
                    txtText = "";
                    StringBuffer sb = new StringBuffer();
                    String strLine = "";
                    String charName = charSet;
                    int l = 0;

                    try {
                        BufferedReader buffReader = new BufferedReader(new InputStreamReader(new FileInputStream(inFile), charName));

                        // Posted only after the reader opens. An unknown charset name or an open
                        // failure therefore goes straight to the error case without showing
                        // progress.
                        sendMsg(HANDLE_IMPORT_START);

                        okSize = 0;
                        while (null != (strLine = buffReader.readLine())) {
                            if (l > 0) {
                                sb.append("\n");
                            }
                            l++;
                            sb.append(strLine);

                            okSize += (strLine.length() + 1);
                            // One progress message is posted per line read.
                            sendMsg(HANDLE_IMPORT_ING);
                        }
                        buffReader.close();
                        txtText = sb.toString();
                        sendMsg(HANDLE_IMPORT_END);

                    } catch (Exception e) {
                        // The handler closes the progress UI and shows this text together with the
                        // exception message.
                        strHandleMessage = "檔案讀取失敗!!\n" + e.getMessage();
                        sendMsg(HANDLE_SHOW_ERROR);
                        e.printStackTrace();
                    }
                }
            });

            t.start();
        }
    }


    // --- 儲存檔案 ----------------
    public void saveFile(final String inFile) {
        // An existing file is refused unless it is the current path. inputNewFileName sets curPath
        // to the new name before calling this, so save-as passes the check for a fresh name.
        File file = new File(inFile);

        if (file.exists() && !inFile.equals(curPath)) {
            showMessage("檔案已存在: " + inFile);
            return;
        }

        curName = file.getName();

        // The limit here compares characters in the editor, not encoded bytes; 1000 CJK characters
        // count as 1000 even though UTF8 needs more bytes for them.
        fileSize = txtContent.length();
        okSize = 0;

        if (fileSize > maxFileSize) {
            showDialogMessage("檔案太大!!", String.format("檔案大小:%.1f KB\n超過 %d KB!!\n\n不適合存檔\n請改用其它方式", ((double) fileSize / 1024), maxKB));
        } else {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendMsg(HANDLE_EXPORT_INITIAL);

                        String value = txtContent.getText().toString();

                        // The writer comes from BalaTool using the current charset. A null writer
                        // or null text takes the error path.
                        BufferedWriter buffWriter = tool.getBufferedWriter(inFile, charSet);

                        if (null != buffWriter && null != value) {
                            try {
                                buffWriter.write(value);
                                buffWriter.flush();
                            } finally {
                                buffWriter.close();
                            }
                        } else {
                            strHandleMessage = "檔案寫入失敗!!\n";
                            sendMsg(HANDLE_SHOW_ERROR);
                            if (null != buffWriter) {
                                buffWriter.close();
                            }
                            return;
                        }

                        buffWriter.close();

                        // The saved path is shown by HANDLE_EXPORT_FINISH in its completion
                        // dialog.
                        strHandleMessage = inFile;
                        sendMsg(HANDLE_EXPORT_FINISH);

                    } catch (Exception e) {
                        strHandleMessage = "檔案寫入失敗!!\n" + e.getMessage();
                        sendMsg(HANDLE_SHOW_ERROR);
                        e.printStackTrace();
                    }

                }
            });

            t.start();
        }

    }


    // --- 輸入新檔名 ----------------------------
    public void inputNewFileName(final String inType) {
        // Builds the new path in the folder of curPath, or in WADI_PATH when there is no current
        // path. For example, curPath "/sdcard/notes/a.txt" and name "b.txt" give
        // "/sdcard/notes/b.txt". Existing names are refused. NEW_FILE clears the editor and writes
        // nothing until the user saves; SAVE_AS starts saving the current text under the new name.
        // Both then make the editor editable, mark it unchanged and store the path.
        final DialogEditText dialogEdit = new DialogEditText(this, "請輸入新檔案名稱", "", "");

        new AlertDialog.Builder(this)
                .setView(dialogEdit)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String fileName = dialogEdit.getInputText();
                        if (fileName.length() > 0) {

                            String path, filePath = WADI_PATH;

                            if (!tool.isEmptyString(curPath)) {
                                path = (new File(curPath)).getParentFile().getPath();
                                if (!tool.isEmptyString(path)) {
                                    filePath = path + File.separator;
                                }
                            }
                            filePath = filePath + fileName;

                            File outFile = new File(filePath);

                            if (outFile.exists()) {
                                //不可使用
                                showDialogMessage("檔名已存在!!", "不可使用此檔案名\n" + filePath);
                            } else {
                                // curPath is switched before saveFile runs, so saveFile's
                                // existing-file check accepts this path and later plain saves go
                                // to the new name.
                                curPath = filePath;

                                if (inType.equals("NEW_FILE")) {
                                    if (txtContent.length() > 0) {
                                        txtContent.getText().clear();
                                    }
                                } else if (inType.equals("SAVE_AS")) {
                                    saveFile(curPath);
                                }

                                txtName.setText(curPath);

                                setEditable(true);

                                // Runs after the clear or after the save thread starts, so the
                                // watcher's change mark from clearing is undone.
                                setTextUpdate(false);

                                tool.saveCookies("TEXT_EDITOR_PATH", curPath);
                            }
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * The chooser starts at the current path with an empty filter. Its result comes back to
     * onActivityResult with code 284 under "SELECT_FILE".
     */
    public void chooseTextFile() {
        Intent intentChooser = tool.getIntentFileChooser(TextEditor.this, FILE_CHOOSER);
        intentChooser.putExtra("FILE_FILTER", "");
        intentChooser.putExtra("START_PATH", curPath);
        startActivityForResult(intentChooser, 284); //回傳 文字檔路徑
    }


    // --- 選擇 設定數值 --------------------------------------------------
    public void seekbarChooser(final String type) {

        // The dialog is seeded with the current value under its preference key. The OK listener is
        // attached after show, because the button is looked up from the shown dialog; if that
        // lookup returns null, no listener is attached here.
        final SeekBarChooser dialog = new SeekBarChooser(this);

        switch (type) {
            case "TEXT_EDITOR_TEXT_SIZE":
                dialog.setBase(type, textSize);
                break;

            case "TEXT_EDITOR_MAX_KB":
                dialog.setBase(type, maxKB);
                break;
        }

        dialog.init();

        dialog.show();

        Button btnOK = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        if (btnOK != null) {
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The value is stored under the dialog's own name in the form its DATA_TYPE
                    // names. readCookies then reapplies text size and the size limit at once.
                    switch (dialog.DATA_TYPE) {
                        case "INTEGER":
                            tool.saveCookies(dialog.getName(), dialog.getValue());
                            break;

                        case "FLOAT":
                            tool.saveCookies(dialog.getName(), dialog.getFloatvalue());
                            break;
                    }

                    readCookies();

                    dialog.dismiss();
                }
            });
        }

    }


    // --- 選擇 檔案內碼 ---------------------------------------------
    public void chooseCharSet() {
        // The current charset is marked with ●. Picking the same one does nothing. Picking another
        // stores it and reloads curPath through confirmGiveup so the text is decoded again; if the
        // user declines, the new charset stays set but the shown text is not reloaded.
        final String[] charSets = {"UTF8", "BIG5"};

        String[] chars = new String[charSets.length];

        for (int i = 0; i < charSets.length; i++) {
            chars[i] = (charSet.equals(charSets[i])) ? "● " : "○ ";

            chars[i] = chars[i] + charSets[i];
        }

        new AlertDialog.Builder(this)
                .setTitle("選擇檔案內碼")
                .setItems(chars, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dia, int which) {
                        String set = charSets[which];
                        if (!charSet.equals(set)) {
                            charSet = set;
                            btnCharSet.setText(charSet);
                            tool.saveCookies("TEXT_EDITOR_CHAR_SET", charSet);
                            confirmGiveup(R.id.btnReload);
                        }

                    }
                })
                .show();
    }


    // --- 設置 文字編輯區的監視 ----------------------------------------------
    public void setTextFieldListener(EditText textField) {
        // Only afterTextChanged acts. It fires for typing and for programmatic setText or clear
        // alike, so loaders reset the flag afterwards.
        textField.addTextChangedListener(new TextWatcher() {

                                             @Override
                                             public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                             }

                                             @Override
                                             public void onTextChanged(CharSequence s, int start, int before, int count) {

                                             }

                                             @Override
                                             public void afterTextChanged(Editable s) {
                                                 isTextUpdated = true;

                                                 setTextUpdate(isTextUpdated);

                                             }
                                         }
        );
    }


    // --- 讀取 Cookies --------------------------------
    public void readCookies() {
        // Each value falls back to its default when the key is missing. maxFileSize is recomputed,
        // e.g. a stored 512 gives 524288 bytes.
        SharedPreferences sdData = PreferenceManager.getDefaultSharedPreferences(this);

        FILE_CHOOSER = tool.getCookieFileChooser();

        MY_NAME = sdData.getString("I_AM_HERE_MY_NAME", "");

        oldPath = sdData.getString("TEXT_EDITOR_PATH", "");

        textSize = sdData.getInt("TEXT_EDITOR_TEXT_SIZE", defTextSize);
        txtContent.setTextSize(textSize);

        maxKB = sdData.getInt("TEXT_EDITOR_MAX_KB", 320);
        maxFileSize = (maxKB * 1024);

        charSet = sdData.getString("TEXT_EDITOR_CHAR_SET", defCharSet);
        btnCharSet.setText(charSet);
    }


    // --- 顯示 進度等待 ---------------
    public void showProgressBar(String title, String message) {
        // An existing dialog is reused. closeProgressBar nulls the reference, so the next call
        // after a close builds a new one.
        if (progressBar == null) {
            progressBar = new ProgressDialog(this);
        }

        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.setTitle(title);
        progressBar.setMessage(message);
        progressBar.setIcon(R.drawable.ic_wadi_red);
        progressBar.setIndeterminate(false);
        progressBar.setCancelable(true);
        progressBar.show();
    }

    // --- 關閉 進度等待 -----------------
    public void closeProgressBar() {
        // Dismiss errors are swallowed, and the reference is cleared in every case, so a later
        // show starts fresh.
        try {
            if (progressBar != null && progressBar.isShowing()) {
                progressBar.dismiss();
            }
        } catch (Exception ignored) {
        } finally {
            progressBar = null;
        }
    }

    // --- 發送 handler 的通知 -----------------
    private void sendMsg(int msgID) {
        // Can be called from any thread. The handler processes the codes in the order they were
        // sent, on its own looper thread.
        Message msgMessage = new Message();
        msgMessage.what = msgID;
        handler.sendMessage(msgMessage);
    }


    // --- 設定 文字編輯器可否編輯 --------------------------------
    public void setEditable(boolean editable) {
        // In read-only mode the field cannot take focus or clicks, so no keyboard opens. The edit
        // button turns red when editing and takes the fixed color value otherwise.
        txtContent.setFocusable(editable);
        txtContent.setFocusableInTouchMode(editable);
        txtContent.setClickable(editable);

        isEditable = editable;
        btnEdit.setBackgroundColor(editable ? Color.RED : 13684944);
    }


    // --- 設定 文字是否已修改 --------------------------------
    public void setTextUpdate(boolean updated) {
        isTextUpdated = updated;
        // The save button turns red while there are unsaved changes and takes the same fixed color
        // value as the edit button otherwise.
        btnSaveFile.setBackgroundColor(isTextUpdated ? Color.RED : 13684944);
    }


    // --- 執行動作 前 確認放棄 --------------------------------
    public void confirmGiveup(final int viewId) {
        // Acts at once when there are no unsaved changes; otherwise it asks first, and the neutral
        // button does nothing.
        if (!isTextUpdated) {
            btnAction(viewId);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("確定放棄嗎？")
                    .setMessage("確定要放棄目前已修改內容嗎?")
                    .setIcon(R.drawable.ic_alert)

                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            btnAction(viewId);
                        }
                    })

                    .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .show();
        }
    }


    // --- 跳到尋找特定字串 ----------------------------------------------
    public void jump2Line() {
        // Searching is allowed only in edit mode. The search starts at the end of the current
        // selection and does not wrap around. For example, in "abcabc" with 0–3 selected, "abc" is
        // found at 3 and 3–6 is selected; searching again from 6 reports no match.
        if (!isEditable) {
            showMessage("請先進入編輯模式" + '\n' + "再來尋找文字");
            return;
        }

        int curStart = txtContent.getSelectionStart();  //獲得 selectedText position
        final int curEnd = txtContent.getSelectionEnd();

        // Without a real selection, start equals end, so the prefill is empty. If the selection is
        // -1, indexOf treats the negative start as 0 and searches from the beginning.
        String selectedText = (curStart >= 0 && curEnd > 0 && curEnd > curStart) ? txtContent.getText().toString().substring(curStart, curEnd) : "";

        final DialogEditText dialogEdit = new DialogEditText(this, "尋找", "", selectedText);

        new AlertDialog.Builder(this)
                .setView(dialogEdit)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String findWord = dialogEdit.getInputText();
                        if (findWord.length() > 0) {

                            int offset = txtContent.getText().toString().indexOf(findWord, curEnd);
                            if (offset >= 0) {
                                txtContent.requestFocus();
                                txtContent.setSelection(offset, offset + findWord.length());
                            } else {
                                showDialogMessage("無符合內容", "找不到這個內容:\n\n" + findWord);
                            }
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                })
                .show();
    }


    // --- 執行動作 ----------------------------------------------
    public void btnAction(int viewId) {
        // Reload reads curPath again with the current charset, replacing the shown text.
        switch (viewId) {
            case R.id.btnOpenFile:
                chooseTextFile();
                break;

            case R.id.btnReload:
                readFile(curPath);
                break;

            case R.id.btnNewFile:
                inputNewFileName("NEW_FILE");
                break;
        }
    }


    // --- 快顯訊息 ----------------------------------------------
    public void showMessage(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    // --- 顯示 dialog 訊息 ----------------------------------------------
    public void showDialogMessage(String title, String msg) {
        // When the activity is finishing, the message is only logged and no dialog is built.
        if (isFinishing()) {
            Log.e("showDialogMessage: ", msg);
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setIcon(R.drawable.ic_wadi_green)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

}
