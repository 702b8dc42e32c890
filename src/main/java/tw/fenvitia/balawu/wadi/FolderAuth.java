/*
 * Lists the folders this app holds persisted storage-access grants for and lets the user add a
 * grant, revoke one or all, or view a folder's details. requery rebuilds lstFile from the content
 * resolver's persisted URI permissions, and refreshList sorts that list and binds it to the
 * ListView. A row tap runs getCurrentData, which fills curFile/curPath/curUri, and the action
 * dialogs read those fields later. New grants come back through onActivityResult under request
 * code 1010, which askPermission uses. On Android 11 and later, onCreate also points the working
 * paths at the app's files directory and asks for the "wadi" folder if it is not yet authorised.
 */
package tw.fenvitia.balawu.wadi;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.SafUtils;

public class FolderAuth extends AppCompatActivity {

    /**
     * Static, so a reassignment in onCreate also carries over to later instances created in the
     * same process.
     */
    private static String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Built from ROOT when the instance is constructed, which is before onCreate can change ROOT,
     * so onCreate has to rebuild it.
     */
    private String WADI_PATH = ROOT + File.separator + "wadi" + File.separator;
    ListView lv;
    SimpleAdapter adapterFile;
    private final String NAME_ITEM = "name", PATH_ITEM = "path";
    String curFile = "", curPath = "", curUri = "";
    /**
     * Dialog entry order matters: dialogFileAction maps index 0 to revoking and index 1 to
     * details.
     */
    private static final String[] ACTION = {"取消授權", "詳細資料"};
    private List<Map<String, Object>> lstFile = new ArrayList<>();
    /**
     * Shared by both buttons of the deleteRecord dialog.
     */
    DialogInterface.OnClickListener deleteRecListener = new deleteRecDialogListener();

    SafUtils balaSAF;
    BalaTool tool;
    public FolderAuth() {
        balaSAF = new SafUtils(this);
        tool =  new BalaTool(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tool.setNormalMode(R.layout.activity_folder_auth,  R.id.folderAuthToolbar, false);

        // On Android 11+ the working directory moves to the app's files directory, and the new
        // path is handed to tool so its own path logic follows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            //android 11以後, 把外點目錄改成 /data/data/<應用程式名>/files/
            ROOT = getFilesDir().getAbsolutePath();
            WADI_PATH =  ROOT + File.separator;
            tool.setWADI_PATH(WADI_PATH);
        }

        lv = (ListView) findViewById(R.id.lvFolderAuth);
        // Only on Android 11+ is the "wadi" grant required, so only there does a missing grant
        // open the explanation dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!balaSAF.isFolderAuth("wadi"))
                selectDir("wadi");
        }

        // Runs whether or not a grant dialog is pending, so the list shows the current grants
        // right away.
        requery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_folder_auth, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // Starts the system folder picker. The result arrives in onActivityResult.
            case R.id.authOne:
                askPermission();
                break;
            case R.id.releaseAll:
                releaseAll();
                break;
            case R.id.showVideo:
                tool.callWebBrowser( "https://youtu.be/y18RY2gSrec");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the model from scratch. Each persisted grant gives one row with a display name, a
     * tree path and the raw URI string, and releaseOne later parses that string back into a Uri.
     */
    private void requery() {
        lstFile.clear();

        // Check for persisted permissions
        List<UriPermission> persistedUriPermissions =
                getContentResolver().getPersistedUriPermissions();
        for (int i = 0; i < persistedUriPermissions.size(); i++) {
            UriPermission uriPermission = persistedUriPermissions.get(i);
            // Name and path are both resolved through DocumentFile from the granted tree URI, not
            // taken from the permission object.
            String name = DocumentFile.fromTreeUri(this, uriPermission.getUri()).getName();
            String path = DocumentFile.fromTreeUri(this, uriPermission.getUri()).getUri().getPath();
            Map<String, Object> item = new HashMap<>();
            item.put(NAME_ITEM, name);
            item.put(PATH_ITEM, path);
            item.put("uri", uriPermission.getUri().toString());
            lstFile.add(item);
        }

        refreshList();
    }

    public void refreshList() {
        // Sorting is skipped for zero or one rows, but the adapter is still rebuilt, so an empty
        // grant list shows an empty view.
        if (lstFile == null || lstFile.size() <= 1) {
            // do nothing
        } else {
            Collections.sort(lstFile, new Comparator<Map<String,Object>>(){
                @Override
                public int compare(Map<String, Object> obj1, Map<String, Object> obj2) {
                    // Rows without a name sort before named rows. With obj1 unnamed and obj2 named
                    // this gives 0 - 1 = -1, and two unnamed rows compare equal.
                    if (obj1.get(NAME_ITEM) == null || obj2.get(NAME_ITEM) == null) {
                        return (obj1.get(NAME_ITEM) == null ? 0 : 1) - (obj2.get(NAME_ITEM) == null ? 0 : 1);
                    } else {
                        // Uses String.compareTo, which is case-sensitive and goes by char value,
                        // so "Wadi" sorts before "music".
                        return obj1.get(NAME_ITEM).toString().compareTo(obj2.get(NAME_ITEM).toString());
                    }
                }
            });
        }

        // A new adapter and new listeners are made on every refresh, so this method is the single
        // place where the list is bound.
        adapterFile = new SimpleAdapter(this, lstFile,
                   R.layout.listview_folder_auth,
                new String[] {NAME_ITEM, PATH_ITEM},
                new int[] {R.id.recName, R.id.recRemark} );

        lv.setAdapter(adapterFile);
        // A short tap and a long tap do the same thing: record the row, then open the action
        // dialog.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                getCurrentData(position);
                dialogFileAction();
            }
        });

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View src, int position, long id) {
                getCurrentData(position);
                dialogFileAction();
                return true;
            }
        });

        adapterFile.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                // 名稱前後有空白時以紅字標示, 其餘交給系統處理
                String str = data == null ? "" : data.toString();

                TextView txt = (TextView) view;
                // Only the name view is recoloured. A name such as " wadi" with a leading space
                // shows red, and other names get the fixed blue.
                if (view.getId() == R.id.recName) {
                    if (str.startsWith(" ") || str.endsWith(" ")) {
                        txt.setTextColor(Color.RED);
                    } else {
                        txt.setTextColor(0xFF0077AA);
                    }
                }
                // Returning false lets SimpleAdapter still set the text, so this binder only
                // changes colour.
                return false;
            }
        });

    }




    /**
     * Stores the tapped row in curFile/curPath/curUri, which the dialog actions read later. An empty list
     * leaves the previous values untouched.
     */
    public void getCurrentData(int position) {
        if (lstFile == null || lstFile.size() < 1) {
            return;
        }

        Map<String, Object> map = lstFile.get(position);  // 取出 名稱, 備註

        // A missing value becomes an empty string, so the dialogs never receive null.
        curPath = (map.get(PATH_ITEM) == null) ? "" : map.get(PATH_ITEM).toString();
        curFile = (map.get(NAME_ITEM) == null) ? "" : map.get(NAME_ITEM).toString();
        curUri = (map.get("uri") == null) ? "" : map.get("uri").toString();
    }


    /**
     * Expects getCurrentData to have run first, because both actions use the cur* fields.
     */
    public void dialogFileAction() {
        new AlertDialog.Builder(this)
                .setItems(ACTION, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: //取消授權
                                // Revokes the grant of the row stored by getCurrentData.
                                releaseOne(curFile);
                                break;

                            case 1: //詳細資料
                                showDetailInfo();
                                break;
                        }
                    }
                }).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // A cancelled picker returns early, so nothing is persisted and the list stays unchanged.
        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode) {
            // 1010 matches the request code used in askPermission.
            case 1010:
                if (result != null) {
                    Uri uri = result.getData();
                    if (uri != null) {
                        // A decoded tree URI ending in ":" names a volume root (for example a tree
                        // id of "primary:" with no folder after the colon), so it is refused and
                        // no permission is taken.
                        if (Uri.decode(uri.toString()).endsWith(":")) {
                            tool.showMessage("不可以使用根目錄");
                        } else {
                            // Keeps only the read and write bits the picker granted, because
                            // takePersistableUriPermission accepts just those flags.
                            final int takeFlags = result.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            getContentResolver().takePersistableUriPermission(uri, takeFlags);
                            DocumentFile documentFile = DocumentFile.fromTreeUri(this, uri);
                            // The grant is already persisted at this point. The cookie and the
                            // list refresh happen only when the folder resolves and exists.
                            if (documentFile != null && documentFile.exists()) {
                                String folderName = documentFile.getName();
                                // The URI is saved under the folder's display name. A later
                                // folder with the same name overwrites
                                // the earlier entry.
                                balaSAF.setFolderCookie(folderName, uri.toString());
                                requery();
                            }
                        }
                    }
                }
                break;
        }
    }


    public void showDetailInfo() {
        tool.showDialogMessage(curFile, curPath);
    }


    /**
     * Confirmation dialog whose answer is handled by deleteRecDialogListener.
     */
    public void deleteRecord() {
        new AlertDialog.Builder(this)
                .setTitle(curFile)
                .setMessage("確定要釋放此資料夾授權嗎？")
                .setPositiveButton("確定", deleteRecListener)
                .setNegativeButton("不要", deleteRecListener)
                .setCancelable(false).setIcon(R.drawable.ic_alert)
                .show();
    }

    class deleteRecDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The positive button re-reads the grant list, and the negative button closes the
            // dialog.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    requery();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;

            }
        }
    }

    private void askPermission() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The request code must stay equal to the case checked in onActivityResult.
        startActivityForResult(intent, 1010);
    }

    /**
     * Explains why a folder has to be created and authorised. Confirming opens the folder picker,
     * cancelling does nothing, and the neutral button opens the demo video in a browser.
     */
    private void selectDir(String folderName) {
        String msg = String.format("Android 11以後用戶必須自行在[根目錄]新增[%s]資料夾，並授權同意蛙弟使用\n\n" +
                "請按下[確定]後，授權同意蛙弟使用[%s]資料夾\n\n" +
                "如有必要，在授權之前，可能需要先自行新增此資料夾\n\n" +
                "可點選[示範影片]觀看操作示範影片(YouTube)", folderName, folderName);
        new AlertDialog.Builder(this)
                .setTitle("請新增目錄及授權!!")
                .setMessage(msg)
                .setIcon(R.drawable.ic_alert)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        askPermission();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNeutralButton("示範影片", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tool.callWebBrowser( "https://youtu.be/y18RY2gSrec");
                    }
                })
                .show();
    }

    /**
     * Snapshots the grants when the dialog is built. The confirm handler releases exactly those
     * grants, pairing lstUri.get(i) with lstFolder[i] by index. With no grants the message shows
     * only the heading, and confirming just re-queries.
     */
    public void releaseAll() {
        List<UriPermission> lstUri =  getContentResolver().getPersistedUriPermissions();
        String[] lstFolder = new String[lstUri.size()];

        String msg = "目前已授權使用之目錄:\n";
        for (int i = 0; i < lstUri.size(); i++) {
            UriPermission uriPermission = lstUri.get(i);
            // Each name is resolved once here and reused both for the message and for the release
            // call.
            String name = DocumentFile.fromTreeUri(this, uriPermission.getUri()).getName();
            lstFolder[i] = name;
            msg += name + "\n";
        }

        new AlertDialog.Builder(this)
                .setTitle("釋放所有授權??")
                .setMessage(msg)
                .setIcon(R.drawable.ic_alert)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (int i = 0; i < lstUri.size(); i++) {
                            UriPermission uriPermission = lstUri.get(i);
                            Uri uri = uriPermission.getUri();
                            balaSAF.releasePermissions(uri, lstFolder[i]);
                        }

                        // Re-reads the grants so the list drops the released entries.
                        requery();  //重新查詢.
                    }
                })
                .setNeutralButton("瞭解了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }


    /**
     * The folderName argument is only shown in the message. The release itself uses curFile and
     * the grant URI of the tapped row.
     */
    public void releaseOne(String folderName) {
        String msg = "確定要釋放這個資料夾的授權嗎?\n\n" + folderName;

        new AlertDialog.Builder(this)
                .setTitle("釋放授權??")
                .setMessage(msg)
                .setIcon(R.drawable.ic_alert)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // curUri holds the string stored by requery, parsed back into the Uri that
                        // was granted.
                        Uri uri = Uri.parse(curUri);
                        balaSAF.releasePermissions(uri, curFile);

                        requery();
                    }
                })
                .setNeutralButton("不要", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }


}
