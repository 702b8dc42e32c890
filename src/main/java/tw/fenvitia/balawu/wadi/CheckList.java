/*
 * Lists the CLH header rows of a local SQLite database and lets the user create, rename, redate,
 * delete, copy, select, import and export them along with their CLD detail rows. initDB builds the
 * filtered query and the adapter. requery reruns the stored sqlQuery whenever data changes. The
 * cur* fields hold the row last tapped, filled by getCurrentRecordField, for the dialogs that
 * later act on it. Batch jobs (CSV import, export, multi-select delete and export) run on worker
 * threads and report through sendMsg to a Handler, which draws a progress dialog from the shared
 * fields fileSize, okSize and curDesc.
 */
package tw.fenvitia.balawu.wadi;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.DailogProgressBar;
import tw.fenvitia.balawu.toolbox.DialogEditText;
import tw.fenvitia.balawu.toolbox.WadiTool;
import tw.fenvitia.balawu.toolbox.UnZipUtils;

/**
 * Serves as the list's item-click listener; initDB registers this instance on the ListView after
 * building each new adapter.
 */
public class CheckList extends AppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * Request code for CheckListDetail. onActivityResult requeries on it before checking the
	 * result code, so header totals refresh even when the detail screen is left with back.
	 */
	static final int REQUEST_EDIT_CLD = 293;  //編輯明細用的

	/**
	 * Long-press menu entries. selectAction dispatches on their index: 0 opens details, 1 exports,
	 * 2 name, 3 date, 4 time, 5 unit, 6 delete, 7 copy. Reordering them requires changing that
	 * switch.
	 */
	private static final String ACTION[] = { "\u958b\u555f\u660e\u7d30\u6e05\u55ae", "\u532f\u51fa \u67e5\u6aa2\u8868", "\u4fee\u6539\u540d\u7a31", "\u4fee\u6539\u65e5\u671f", "\u4fee\u6539\u6642\u9593", "\u4fee\u6539\u55ae\u4f4d", "\u522a\u9664 \u67e5\u6aa2\u8868", "\u8907\u88fd \u67e5\u6aa2\u8868"  };

	/**
	 * The cur* fields come from getCurrentRecordField, or from the new-record defaults set by
	 * createCLHFile. The dialogs and picker listeners read them later, so a row must be loaded
	 * before any single-row action.
	 */
	int curID;
	String curName;
	String curTime;
	Date curTimeDate;
	long curTqty;
	String curUM;
	/**
	 * WADI_PATH ends with a separator, so callers append a subfolder directly, as in WADI_PATH +
	 * "list".
	 */
	private final String ROOT       = Environment.getExternalStorageDirectory().getAbsolutePath();
	private final String WADI_PATH  = ROOT + File.separator + "wadi" + File.separator;

	WadiTool wadiTool;
	ListView lv;
	WadiDBHelper wadiDBHelper;

	SQLiteDatabase wadiDB;
	/**
	 * Current list cursor. requery and initDB replace it, and the adapter's changeCursor closes
	 * the previous one.
	 */
	Cursor rec;
	SimpleCursorAdapter adapter;
	SearchView searchView;  //用來搜尋的

	/**
	 * Set only by initDB and reused by requery, so a filter change needs initDB before requery can
	 * reflect it.
	 */
	String sqlQuery;

	File curFile;        //含路徑的檔名
	String curCSVName;   //不含路徑及副檔名的檔名
	String savePath;  //轉存路徑
	DailogProgressBar dailogPb;
	String FILE_CHOOSER = "TREE";
	/**
	 * Progress total and current value, shared by worker threads and the handler. Their unit
	 * depends on the job: rows for export and multi-delete, files for importAll, characters read
	 * for a single CSV import.
	 */
	int fileSize=0;
	int okSize=0;
	int updateSize=0;
	/**
	 * Text payloads that the handler reads when it processes a message; they must be assigned
	 * before the matching sendMsg.
	 */
	String strHandleMessage = "";
	String strBatchTitle = "";
	String strBatchDesc = "";
	String strFilter = "WHERE 1=1 ";
	Context curContext;
	/**
	 * One instance serves the delete confirmation and the copy dialog's negative button; it acts
	 * only on BUTTON_POSITIVE, so the negative button does nothing.
	 */
	DialogInterface.OnClickListener deleteRecListener = new deleteRecDialogListener();
	BalaTool tool = new BalaTool(this);

	/**
	 * Tags the running operation; exportCSVfile shows its per-file toast only when this equals
	 * "EXPORT_ONE_FILE", so batch exports stay quiet.
	 */
	String doWhat="";
	/**
	 * lstFileidx is where importNextFile starts scanning lstFile. totImportFile counts files
	 * started and serves as the progress value in batch import.
	 */
	int lstFileidx=0;
	int totImportFile=0;

	File[] lstFile;
	String[] lstFilename;
	String copyPathSAF="";
	String copyPathFrom="";

	String MY_NAME="";
	boolean HIDE_GROUP_LIST=false;
	String textQuery="";
	/**
	 * When isSelecting is true, taps toggle membership in lstID instead of opening details. lstID
	 * holds CLH _id values with no duplicates, because every add is guarded by getSelectedIdx
	 * reporting the id absent.
	 */
	boolean isSelecting=false;
	ArrayList<Integer> lstID;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		tool.setNormalMode(R.layout.activity_check_list, R.id.checkListToolbar,false);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			//初始元件
		lv = (ListView) findViewById(R.id.lvCheckList);
		readCookies();  //同時取得 MY_NAME

			curContext = this;

			//建立 or 聯結 資料庫
			wadiTool = new WadiTool(this);
			wadiDBHelper = WadiDBHelper.getInstance(this, null, 3);
			// The database must be open before initDB, which creates the tables and runs the first
			// query. readCookies has already set HIDE_GROUP_LIST, which getSqlWhere reads.
			wadiDB = wadiDBHelper.getWritableDatabase();

			//顯示全部的單據
		initDB(getSqlWhere());

		//準備用來搜尋的控制項
		searchView = (SearchView) findViewById(R.id.svCheckList);
		setSearchViewListener();

		// Uses MY_NAME, so it depends on readCookies having run above.
		tool.upload2UseLog(this.MY_NAME,"\u67e5\u6aa2\u8868",0,0,0,"");
	}  //end of onCreate


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

		/**
		 * Shared click handler for the delete dialog's buttons; any button other than positive
		 * falls through without effect.
		 */
		class deleteRecDialogListener implements DialogInterface.OnClickListener
		{
			public void onClick(DialogInterface dialog,int which)
			{
				if (which==DialogInterface.BUTTON_POSITIVE)
				{
					// curID holds the _id of the row chosen in selectAction. The detail rows go
					// first, then the header.
					int clhID = curID;
					wadiDB.delete("CLD","CLH_ID="+clhID,null);
					wadiDB.delete("CLH", "_id=" + clhID, null);
					requery();
				}
			}
		}  //end of deleteRecDialogListener


  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The REQUEST_EDIT_CLD requery below runs before the RESULT_OK test, since details may have
    // changed whatever the result.
    super.onActivityResult(requestCode, resultCode, data);

	  //.看看 CLD 有沒有變動
	  if (requestCode==REQUEST_EDIT_CLD)  requery();

      if (resultCode!=RESULT_OK) return;   //如果不是 "確定"的話就不處理




	  switch(requestCode)
	  {
		// Request 282 comes from chooseCSVfile, which returns the chosen path in SELECT_FILE. An
		// empty saveType selects single-file mode with its own progress dialog.
		case 282:  //選擇了 csv 檔
		  importCSVfile(data.getStringExtra("SELECT_FILE"),"");
		break;
	  }  //end of switch
  }  //end of onActivityResult

	/**
	 * 改變可選取狀態
	 */
	public void changeSeletMode(MenuItem item)
	{
		int c;
		// Called after isSelecting has been flipped, so red marks the menu item while selection
		// mode is on.
		c = isSelecting? Color.RED : Color.WHITE;
// apply new color to item
		tool.changeMenuItemColor(item,c);
		tool.showMessage(isSelecting? "開始 選擇模式" : "結束 選擇模式");
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_clh, menu);
		return true;
	}

	///###################### 以下是 super menu ##########################//
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				break;

			// The first tap enters selection mode with a fresh empty list; later taps open the
			// multi-select menu instead.
			case R.id.doSelect:
				if (isSelecting)
				{
					multiSelectAction(item);
				}
				else
				{
					isSelecting=true;
					lstID = new ArrayList<Integer>();
					changeSeletMode(item);
				}
			break;

			case R.id.createCLHfile:
				createCLHFile();
			break;
			//############################## 匯入   ######################################
			case R.id.importCLHfile:
				chooseCSVfile();
				break;

			// Both entries load a bundled raw list into a new header; see importWadiFile for which
			// resource each type uses.
			case R.id.importDefaultCheckList: importWadiFile ("EQUIP");  break;
			case R.id.importDefaultExpenseList: importWadiFile ("EXPENSE");  break;

			case R.id.importAllCLH:
			{
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("\u78ba\u5b9a\u8981\u532f\u5165wadi/list\u76ee\u9304\u4e0b\u7684\u6240\u6709csv\u6a94\u6848?")
						.setTitle("\u532f\u5165\u5168\u90e8\u67e5\u6aa2\u8868\u6a94\u6848(*.csv)\uff1f")
						.setPositiveButton("\u78ba\u5b9a", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								importAll();
							}
						}) .setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								dialog.cancel();
							}
						}) .setCancelable(false)
						.setIcon(R.drawable.ic_alert)
						.show();
			}
			break;

			//===== 輸出檔案
			case R.id.exportAllCLH:
				{
					final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("\u78ba\u5b9a\u8981\u5c07\u6240\u6709\u7684\u67e5\u6aa2\u8868\u532f\u51fa\u5230wadi/list\u76ee\u9304\u4e2d\u55ce?")
							.setTitle("\u532f\u51fa\u5168\u90e8\u67e5\u6aa2\u8868\uff1f")
							.setPositiveButton("\u78ba\u5b9a", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									// The export runs off the UI thread. doWhat is set first so
									// exportCSVfile suppresses its per-file toast.
									Thread thd = new Thread(new Runnable()
									{
										@Override
										public void run()
										{
											doWhat = "EXPORT_ALL_FILE";
											exportAll();
										}
									});
									thd.start();
								}
							}) .setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									dialog.cancel();
								}
							}) .setCancelable(false)
							.setIcon(R.drawable.ic_alert)
							.show();
				}
				break;


			// Both buttons save the preference and rebuild the query through initDB. The dialog
			// cannot be cancelled, so one of the two choices must be made.
			case R.id.hideGroupList:
				{
					final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("\u662f\u5426\u8981 \u986f\u793a/\u96b1\u85cf \u55ae\u4f4d\u70ba\u300c\u7fa4\u300d\u7684\u6e05\u55ae?")
							.setTitle("\u986f\u793a/\u96b1\u85cf \u300c\u7fa4\u300d\u6e05\u55ae")
							.setPositiveButton("\u986f\u793a", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									HIDE_GROUP_LIST=false;
									tool.saveCookies("HIDE_GROUP_LIST",HIDE_GROUP_LIST);
									initDB(getSqlWhere());
									requery();
								}
							}) .setNeutralButton("\u96b1\u85cf", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									HIDE_GROUP_LIST=true;
									initDB(getSqlWhere());
									tool.saveCookies("HIDE_GROUP_LIST",HIDE_GROUP_LIST);
									requery();
								}
							}) .setCancelable(false)
							.setIcon(R.drawable.ic_alert)
							.show();
				}
				break;

		}  //end of switch
		return super.onOptionsItemSelected(item);
	}  //end of onOptionsItemSelected

	/**
	 * 建立空的 CLH檔案
	 */
	public void createCLHFile()
	{
		curTimeDate = new Date();
		curTime = curName = tool.Date2String(curTimeDate);
		curTqty = 0;
		curUM = "\u516c\u514b";
		editCLHname("CREATE_CLH");
	}

	//######################### control and init  ##############################//



	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// Loads the tapped row first, so both branches below act on it.
		getCurrentRecordField(position);
		if (isSelecting)
		{
			checkSelecttion();
		}
		else
		{
			editCLD();
		}
	}


	/**
	 * Toggles curID in lstID, then requeries so the ViewBinder recolors rows. Example: with lstID
	 * [4, 9], tapping row 9 finds index 1 and removes it, leaving [4].
	 */
	public void checkSelecttion()
	{
		if (lstID==null)
		{
			lstID = new ArrayList<Integer>();
		}

		int idx = getSelectedIdx(curID);
		if (idx==-999)
		{
			lstID.add(curID);
		}
		else
		{
			lstID.remove(idx);
		}

		requery();
	}


		public void getCurrentRecordField(int position)
		{
			// Column 0 is read as _id, relying on SELECT * returning the CLH columns in their
			// CREATE order. The other fields are looked up by the fldCLH names that also bind the
			// list columns.
			rec.moveToPosition(position);
			curID = rec.getInt(0);
			curName = rec.getString(rec.getColumnIndex(WadiDBHelper.fldCLH[0]));
			curTime = rec.getString(rec.getColumnIndex(WadiDBHelper.fldCLH[1]));
			curTimeDate = tool.string2Date(curTime);
			curTqty = rec.getLong(rec.getColumnIndex(WadiDBHelper.fldCLH[2]));
			curUM = rec.getString(rec.getColumnIndex(WadiDBHelper.fldCLH[3]));
		}

	/**
	 * Starts from "WHERE 1=1" so each optional condition can simply append "AND ...". Single
	 * quotes in the search text are doubled: O'Neil becomes NAME LIKE '%O''Neil%'. % and _ typed
	 * by the user still act as LIKE wildcards.
	 */
	private String getSqlWhere()
	{
		strFilter = "WHERE 1=1 ";
		if (HIDE_GROUP_LIST) strFilter += " AND UM<>'\u7fa4' ";
		if (tool.isNotEmptyString(textQuery)) strFilter += " AND NAME LIKE '%"+textQuery.replace("'", "''")+"%' ";
		return strFilter;
	}

	/**
	 * 設定 list view 的內容
	 */
	public void initDB(String strFilter)
	{
		//下列程式碼會建立 2個資料表
		wadiDB.execSQL("CREATE TABLE IF NOT EXISTS CLH " +
				"(_id    INTEGER PRIMARY KEY AUTOINCREMENT, " +
				" NAME   VARCHAR(60), " +
				" TIME   DATETIME, " +
				" TQTY   DECIMAL(15,3), " +
				" UM     VARCHAR(6)  " +
				")");
		wadiDB.execSQL("CREATE TABLE IF NOT EXISTS CLD " +
				"(_id        INTEGER PRIMARY KEY AUTOINCREMENT, " +
				" CLH_ID     INTEGER, " +
				" SEQ        VARCHAR(10), " +
				" NAME       VARCHAR(60), " +
				" QTY        DECIMAL(15,3), " +
				" UV         DECIMAL(15,3), " +
				" CMT        VARCHAR(80), " +
				" ISOK       VARCHAR(2)  " +
				")");

		// Newest TIME first; rows with the same TIME show the higher _id first.
		sqlQuery  = "SELECT * FROM CLH " + strFilter + " ORDER BY TIME DESC, _id DESC ";
		// Detaching the old adapter's cursor closes it before a new query replaces rec.
		if (adapter != null) adapter.changeCursor(null);
		rec = wadiDB.rawQuery(sqlQuery, null);

		int[]    toId   = new int[]{ R.id.clhName, R.id.clhTime, R.id.clhTqty,  R.id.clhUM};
		adapter = new SimpleCursorAdapter(this, R.layout.listview_clh, rec, WadiDBHelper.fldCLH, toId, 0);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);

		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id)
			{
				selectAction(position);
				return true;
			}

		});  //end of setOnItemLongClickListener


		//TIME 與 TQTY 欄位要顯示的格式
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
		{
			// Every bound view is colored first: red when the row's _id is in lstID, blue
			// otherwise. Column indexes follow the CREATE order of CLH: 2 is TIME and 3 is TQTY.
			public boolean setViewValue(View view, Cursor rec, int columnIndex)
			{
				TextView t = (TextView) view;
				int id = rec.getInt(0);
				int selIdx = getSelectedIdx(id);
				t.setTextColor(selIdx==-999 ? 0xFF0077AA : Color.RED);

				switch (columnIndex)
				{
					case 2:
						String strTime = rec.getString(columnIndex);

						if (strTime!=null && strTime.length()>=16)
						{
							if (strTime.length()>16)
							{ //只顯示到分鐘

								// A 19-character value keeps its first 16 characters, which drops
								// the seconds.
								strTime = strTime.substring(0,16);
							}
						}
						t.setText(strTime);
						return true;
					case 3:
						// Three decimals padded by spaces, so 12.5 is shown as " 12.500 ".
						t.setText(String.format(" %.3f ", rec.getDouble(columnIndex)));
						return true;
				}  //end of switch
				// The remaining columns, NAME and UM, take the adapter's default binding but keep
				// the color set above.
				return false;   //其他欄位用預設方式顯示
			}  //end of setViewValue
		}); //end of  ViewBinder
		requery();
	}  //end of initDB

	//----------------------------------------------------------------------
	//========================== searchView part  ========================
	//----------------------------------------------------------------------

	public void setSearchViewListener()
	{
		searchView.setIconifiedByDefault(false);
		searchView.setFocusable(false);
		searchView.setBackgroundColor(0x22008577);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			// Every keystroke rebuilds the query and adapter through initDB.
			public boolean onQueryTextChange(String newText) {
				//當使用者在查詢對話方塊上輸入查詢字串時, 更新顯示的查詢字串。
				// 此方法是實現SearchView.OnQueryTextListener介面所必須的。
				textQuery = newText;
				String sql = getSqlWhere();
				initDB(sql);

				return true;
			}  //end of onQueryTextChange

			// Filtering already happens on every change, so submit only hides the keyboard and
			// drops focus.
			public boolean onQueryTextSubmit(String query) {
				//此方法會在查詢送出的時刻被呼叫。 此方法是實現SearchView.OnQueryTextListener介面所必須的。
				if (searchView != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
					}

					// Close the search on submit
					searchView.clearFocus();
				}  //end of if
				return true;
			}  //end of onQueryTextSubmit

		}); //end of OnQueryTextListener
	}  //end of setSearchViewListener

	public void selectAction(int position)
	{
		// Loads the long-pressed row so every ACTION branch works on it.
		getCurrentRecordField(position);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(ACTION, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case 0:  editCLD(); break;
					case 2:  editCLHname("NAME");   break;
					case 5:  editCLHname("UM");   break;
					case 3:  editCLHdate();   break;
					case 4:  editCLHtime();   break;
					case 6:
						doWhat = "DELETE";
						deleteRecord();
					break;
					case 7:
						doWhat = "COPY";
						copyRecord();
					break;
					case 1:
						doWhat = "EXPORT_ONE_FILE";
						try
						{
							// Runs on the UI thread. exportCSVfile returns "" when the header has
							// no name or a non-positive id.
							String exportFname = exportCSVfile(curID, curName, curUM, "list");
							tool.moveFromSAF2ROOT(exportFname);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							tool.showMessage("檔案寫入SDCard失敗");
						}
						break;
				}  //end of switch
			}  //end of onClick
		});  //end of OnClickListener
		builder.show();
	}  //end of selectAction


	public void multiSelectAction(final MenuItem item)
	{
		// These labels are also the action keys. multiSelectActionConfirm passes entries 3 and 4
		// to doSelectAction, which matches on the exact strings, so a label change must be
		// mirrored in its case labels.
		final String ACTION2[] = { "\u53d6\u6d88 \u6240\u6709\u9078\u64c7", "\u9078\u64c7 \u6240\u6709\u67e5\u6aa2\u8868", "\u53cd\u5411 \u9078\u64c7\u67e5\u6aa2\u8868", "\u522a\u9664 \u9078\u64c7\u7684\u67e5\u6aa2\u8868", "\u532f\u51fa \u67e5\u6aa2\u8868" };
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(ACTION2, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Reset so that a previous press of the progress dialog's stop button does not end
				// the next batch at once.
				isJobContinue=true;
				switch (which)
				{
					case 0:
					case 1:
					case 2:
						multiSelect(which);
					break;
					case 3:
					case 4:
						// Delete and export need at least one selected id; the three selection
						// commands above work on any list.
						if (lstID==null || lstID.size()<1)
						{
							tool.showMessage("\u5c1a\u672a\u9078\u64c7\u4efb\u4f55\u67e5\u6aa2\u8868");
							return;
						}
						multiSelectActionConfirm(ACTION2[which],"");
					break;

				}  //end of which
			}  //end of onClick
		}).setPositiveButton("\u7d50\u675f\u9078\u64c7\u6a21\u5f0f", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Leaving selection mode discards the selection; the requery clears the red rows.
				isSelecting=false;
				lstID = new ArrayList<Integer>();
				requery();
				changeSeletMode(item);
			}
		}).setNeutralButton("\u53d6\u6d88", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		}).show();
	}

	/**
	 * which 0 = 取消所有選擇, 1 = 選擇全部查檢表, 2 = 反向選擇
	 */
	public void multiSelect(int which)
	{

		// Walks only the rows of the current, filtered cursor, so ids selected under another
		// filter stay as they are. Invert example: visible ids 3,5,7 and lstID [5] give [5,3],
		// then [3], then [3,7].
		if (rec == null || rec.getCount() < 1) return;  //如果查檢表數為零, 就不需要執行了喔
		if (lstID==null) lstID = new ArrayList<Integer>();

		rec.moveToFirst();
		do
		{
			int id = rec.getInt(0);
			int idx = getSelectedIdx(id);

			switch (which)
			{
				case 0:
					if (idx!=-999) lstID.remove(idx);
					break;
				case 1:
					if (idx==-999) lstID.add(id);
					break;
				case 2:
					if (idx==-999) lstID.add(id);
					else lstID.remove(idx);
					break;
			}  //end of switch

		} while (rec.moveToNext());  //end of do...while

		requery();
	}  //end of multiSelect



	/**
	 * Linear search with -999 as the not-found value. The Integer from the list is unboxed and
	 * compared with the int, so values, not references, are compared. It is synchronized with the
	 * removal in doSelectAction, because the ViewBinder calls this on the UI thread while the
	 * worker removes ids.
	 */
	public synchronized int getSelectedIdx(int findID)
	{
		if (lstID!=null)
		{
			for (int i=0;i<lstID.size();i++)
			{
				if (lstID.get(i)==findID) return i;
			}
		}
		return -999;
	}

	public void multiSelectActionConfirm(final String inAction, final String inType)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String str = "\u78ba\u5b9a\u8981\u5c07\u6240\u9078\u64c7\u7684 %d \u7b46\u67e5\u6aa2\u8868, \u4e00\u8d77\u9032\u884c\uff1a\n\n%s ?";
		// Fills the count of selected ids and the action label into the confirmation text.
		str = String.format(str,lstID.size(), inAction);

	builder.setMessage(str)
		.setTitle(inAction)
			.setPositiveButton("\u78ba\u5b9a", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// The batch runs on a worker thread; doSelectAction reports back only through
					// sendMsg.
					Thread thd = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							doSelectAction(inAction, inType);
						}
					});
					thd.start();
				}
			}) .setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener()
			{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.cancel();
			}
		}) .setCancelable(false)
			.setIcon(R.drawable.ic_alert)
			.show();
	}  //end of multiSelectActionConfirm


	/**
	 * Runs on a worker thread. fileSize is the selection count and okSize the completed count,
	 * both read by the handler for the progress bar.
	 */
	public void doSelectAction(final String inAction, final String inType)
	{
			isJobContinue=true;
			fileSize = lstID.size();
			okSize=0;
			switch (inAction)
			{
				case "\u522a\u9664 \u9078\u64c7\u7684\u67e5\u6aa2\u8868":
					strBatchTitle = inAction;
					strBatchDesc = "";
					sendMsg(HANDLE_PROGRESSBAR_START);

					//要拿掉記錄 請從後面往前處理
					for (int i = lstID.size() - 1; i >= 0 && isJobContinue; i--)
					{
						Integer n = lstID.get(i);
						// curDesc becomes the progress dialog's description text on the next ING
						// message.
						curDesc = wadiDBHelper.getClhName(n);
						sendMsg(HANDLE_PROGRESSBAR_ING);
						wadiDBHelper.CLDDelete(String.format("CLH_ID=%d",n));
						wadiDBHelper.CLHDelete(String.format("_id=%d",n));
						okSize++;
						// Locked on the activity, the same monitor as getSelectedIdx, so the UI
						// thread never scans the list during a removal.
						synchronized (this) { lstID.remove(i); }
					}  //end of for
					sendMsg(HANDLE_PROGRESSBAR_END);
					// The requery is routed through the handler so the cursor swap happens on the
					// UI thread.
					sendMsg(HANDLE_REQUERY);
				break;

				case "\u532f\u51fa \u67e5\u6aa2\u8868":
					strBatchTitle = "\u67e5\u6aa2\u8868\u532f\u51fa\u4e2d";
					strBatchDesc = "";
					sendMsg(HANDLE_PROGRESSBAR_START);
					// Export leaves lstID intact, and okSize counts only files whose export did
					// not throw.
					for (int i = 0; i < lstID.size() && isJobContinue; i++)
					{
						int clhID = lstID.get(i);
						curDesc = wadiDBHelper.getClhName(clhID);
						String clhUM = wadiDBHelper.getClhUM(clhID);
						sendMsg(HANDLE_PROGRESSBAR_ING);

						try
						{
							String exportFname = exportCSVfile(clhID, curDesc, clhUM, "list");
							tool.moveFromSAF2ROOT(exportFname);
							okSize++;
						}
						catch (Exception e)
						{
							e.printStackTrace();
							tool.showMessage("檔案寫入SDCard失敗");
						}
					}  //end of for
					sendMsg(HANDLE_PROGRESSBAR_END);
					strHandleMessage = String.format("\u5171\u8a08\u532f\u51fa %d\u7b46\u67e5\u6aa2\u8868!!\n\u5b58\u653e\u5728 wadi/list \u76ee\u9304\u4e2d",okSize);
					sendMsg(HANDLE_SHOW_DIALOG_MESSAGE);

					break;
			}  //end of switch
	}  //end of doSelectAction

	/**
	 * 修改 CLH的 name(說明)
	 */
	private void editCLHname(final String fldName)
	{
		//建立 dialogView
		String curVal="";
		String title = "";
		switch (fldName)
		{
			case "CREATE_CLH": curVal =curName; title = "\u8acb\u8f38\u5165 \u67e5\u6aa2\u8868 \u540d\u7a31"; break;
			case "NAME":   curVal =curName; title = "\u8acb\u8f38\u5165 \u67e5\u6aa2\u8868 \u540d\u7a31"; break;
			case "UM":     curVal =curUM;   title = "\u8acb\u8f38\u5165 \u67e5\u6aa2\u8868 \u55ae\u4f4d"; break;
		}  //end of switch
	    final DialogEditText dialogEdit = new DialogEditText(curContext, title, "", curVal);

		final AlertDialog.Builder prompt = new AlertDialog.Builder(curContext);
		prompt.setView(dialogEdit).setPositiveButton("\u78ba\u5b9a", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String sql;
				String newVal = dialogEdit.getInputText();

				switch (fldName)
				{
					case  "CREATE_CLH":

						if (newVal!=null)
						{
							curName = newVal;
							// Inserts using the defaults prepared by createCLHFile, with the
							// entered name.
							wadiDBHelper.CLHInsert(curName,curTimeDate,curTqty,curUM);
							requery();
						}
					break;

					case "NAME":
						if (newVal!=null && !newVal.equals(curName))
						{
							// The new value is bound as a parameter. curID comes from the cursor
							// as an int.
							sql = "UPDATE CLH SET NAME=? WHERE _id=" + curID+";";
							wadiDB.execSQL(sql, new Object[]{newVal});
							requery();
						}
						break;

					case "UM":
						//--- 修改單位
						if (newVal!=null && !newVal.equals(curUM))
						{
							sql = "UPDATE CLH SET UM=? WHERE _id=" + curID+";";
							wadiDB.execSQL(sql, new Object[]{newVal});
							requery();
						}
					break;

				}  //end of switch
			}  //end of onClick
		});  //end of OnClickListener
		prompt.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.cancel();
			}
		});

		prompt.show();
	}  //end of editCLHname

	//------------------------------------ editRecord date&time -----------------------------------------
	DatePickerDialog.OnDateSetListener dateSetListener = new myOnDateSetListener();
	TimePickerDialog.OnTimeSetListener timeSetListener = new myOnTimeSetListener();

	       //修改 CLH 日期的 listener
	class myOnDateSetListener implements DatePickerDialog.OnDateSetListener
	{
		public void onDateSet(DatePicker dpd, int year, int month, int day)
		{
			String hms="00:00:00";
			if (curTime!=null && curTime.length()>=19) hms = curTime.substring(11,19);

			String newVal = String.format("%04d-%02d-%02d %s",year,month+1,day,hms);
			// An unchanged value skips both the update and the requery.
			if (newVal.equals(curTime)) return;

			String sql = "UPDATE CLH SET TIME='"+newVal + "' WHERE _id=" + curID+";";
			wadiDB.execSQL(sql);
			requery();
		}  //end of onDateSet
	}  //end of myOnDateSetListener


	/**
	 *  CLH 的 調整日期
	 */
	private void editCLHdate()
	{
		if (curTime==null) return;
		// Date.getYear counts from 1900, hence the +1900; getMonth is already 0-based, as the
		// picker expects.
		new DatePickerDialog(this, dateSetListener, curTimeDate.getYear()+1900, curTimeDate.getMonth(), curTimeDate.getDate()).show();
	}  //end of editCLHdate



	//########################### 以下是 TimePicker ########################

	class myOnTimeSetListener implements TimePickerDialog.OnTimeSetListener
	{
		/**
		 * Keeps the first 10 characters, the date part, and writes the picked hour and minute with
		 * seconds 00. When curTime is shorter than 19 characters, a fixed default date part is
		 * used instead.
		 */
		public void onTimeSet(TimePicker view, int h, int m )
		{
			String ymd="2020-08-04";
			if (curTime!=null && curTime.length()>=19) ymd = curTime.substring(0,10);
			String newVal = String.format("%s %02d:%02d:00",ymd ,h,m);

			if (newVal.equals(curTime)) return;

			String sql = "UPDATE CLH SET TIME='"+newVal + "' WHERE _id=" + curID+";";
			wadiDB.execSQL(sql);
			requery();
		}  //end of onTimeSet
	}  //end of myOnTimeSetListener

	private void editCLHtime()
	{
		if (curTime==null) return;
		// The final true asks for a 24-hour picker.
		new TimePickerDialog(this, timeSetListener, curTimeDate.getHours(),curTimeDate.getMinutes(),true).show();
	}


	//######################### 以下是 deleteRecord ##############################//
	public void deleteRecord()
	{
		// Shows the header name so the user can confirm the target; the deletion itself happens in
		// deleteRecDialogListener.
		String str = "\u78ba\u5b9a\u8981 \u522a\u9664 \u6b64\u4efd\u67e5\u6aa2\u8868\u55ce\uff1f\n"+curName;
		new AlertDialog.Builder(this)
			.setMessage(str)
			.setTitle("\u78ba\u5b9a\u55ce\uff1f")
			.setPositiveButton("\u78ba\u5b9a",deleteRecListener)
			.setNegativeButton("\u4e0d\u8981", deleteRecListener)
			.setCancelable(false)
			.setIcon(R.drawable.ic_alert)
			.show();
	}

	//#########################  以下是 copyRecord ##############################//
	public void copyRecord()
	{
		String str = "\u78ba\u5b9a\u8981 \u8907\u88fd \u6b64\u4efd\u67e5\u6aa2\u8868\u55ce\uff1f\n"+curName;
		new AlertDialog.Builder(this)
				.setMessage(str)
				.setTitle("\u78ba\u5b9a\u55ce\uff1f")
				.setPositiveButton("\u78ba\u5b9a", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doCopy();
					}
				})
				.setNegativeButton("\u4e0d\u8981", deleteRecListener)
				.setIcon(R.drawable.ic_alert)
				.show();
	}

	/**
	 * 複製一份 CLH 及其明細
	 */
	public void doCopy()
	{
		Date curDate = new Date();
		String curStrDate = tool.Date2String(curDate);
		int newSeq = wadiDBHelper.newCLHRecord(curStrDate);

		//===== update 抬頭檔 =====//
		wadiDBHelper.CLHUpdate(newSeq, curName, curDate, curTqty, curUM);

		//=========== update CLD ===========//
		String sql = "INSERT INTO CLD (CLH_ID, SEQ, NAME, QTY,UV,CMT,ISOK) " +
				"SELECT "+ newSeq + ",SEQ, NAME, QTY,UV,CMT,ISOK   " +
				"FROM CLD " +
				"WHERE CLH_ID=" + curID;
		wadiDB.execSQL(sql);
		// curTqty was read with getLong, so the total is recomputed from the copied items.
		wadiDBHelper.reCalculateCLH(newSeq);

		requery();
		tool.showMessage("\u8907\u88fd\u7d50\u675f!!");

	}  //end of doCopy

	public void editCLD()
	{
		// CheckListDetail receives the header id as the CLH_ID extra.
		Intent intent = new Intent(this,CheckListDetail.class);
		intent.putExtra("CLH_ID", curID);
		startActivityForResult(intent, REQUEST_EDIT_CLD);
	}



	/**
	 * Loads one of two bundled raw lists as comma-separated lines: seq, name, comment, qty, unit
	 * value and an optional unit. Lines with fewer than 5 fields, or with qty or unit value ≤ 0,
	 * are skipped. Example: "1,Tent,,2,1500" inserts one item with qty 2 and unit value 1500.
	 */
	public void importWadiFile(String importType)
	{
			int rawId = R.raw.wadieqp01;
			String clhName = "\u88dd\u5099\u6aa2\u67e5\u8868";   //裝備檢查表
		    if (importType!=null && importType.equals("EXPENSE"))
			{
				rawId = R.raw.wadieqp02;
				clhName = "\u8cbb\u7528\u6e05\u55ae";   //費用清單
			}

		InputStream raw_input = getResources().openRawResource(rawId);
		BufferedReader br = new BufferedReader(new InputStreamReader(raw_input));

		String lineStr;
		int itemQty=0;

		int importID=-1;

		try
		{
			String um="";
			double qty, uv;
			String[] vals;
			String seq, name, cmt;
			while ((lineStr = br.readLine()) != null)
			{
				qty = uv = 0;
				vals = lineStr.split(",");
				if (vals.length<5) continue;
				seq  = vals[0]; name = vals[1]; cmt=vals[2];
				qty = tool.string2Double(vals[3]);
				uv = tool.string2Double(vals[4]);
				// The unit comes from the first line that has a sixth field; later lines cannot
				// change it.
				if (um.length()<1 && vals.length>=6) um = vals[5];
				if (uv<=0 || qty<=0) continue;

				//itemQty 是用來記錄這一次匯入的實際品項數
				if (itemQty==0) importID= wadiDBHelper.newCLHRecord(clhName);
				wadiDBHelper.CLDInsert(importID,seq,name,qty,uv,cmt,"");
				itemQty++;
			}  //end of while

			if (um!=null && um.length()>0)
			{
				String sql = "UPDATE CLH SET UM='"+um + "' WHERE _id=" + importID +";";
				wadiDB.execSQL(sql);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs in finally, so the reader is closed even when a line throws.
			UnZipUtils.closeQuietly(br);
		}
		wadiDBHelper.reCalculateCLH(importID);
		tool.showMessage(String.format("\u5171\u8a08\u532f\u5165%d\u7b46\u67e5\u6aa2\u9805\u76ee\n",itemQty));
		requery();
	}  //ennd of importWadiFile

	//---------------------- utility ---------------------------
	/**
	 * 進行 sql 查詢
	 */
	private void requery()
	{
		rec = wadiDB.rawQuery(sqlQuery, null);
		adapter.changeCursor(rec);
	}  //end of requery



	/**
	 * 匯出工作表格
	 */
	public String exportCSVfile(int iClhID, String iCSVname, String iUM, String saveType)  throws Exception
	{
		if (iCSVname==null || iCSVname.length()<1 || iClhID<1)
		{
			tool.showMessage("\u7121\u67e5\u6aa2\u8868\u53ef\u532f\u51fa!!");
			return "";
		}

		String um = iUM==null? "" : iUM;

		//========== 決定檔名 ==========//
		File savePathFile = tool.changeFilename(iCSVname, saveType, "csv");
		if (savePathFile==null) return "";

		String fName = savePathFile.getAbsolutePath();

		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(savePathFile), "Big5"));

		String sql = "SELECT * FROM CLD WHERE CLH_ID="+iClhID;
		Cursor cldRec = wadiDB.rawQuery(sql, null);
		String seq="";
		String name="";
		String cmt="";
		double qty=0;
		double uv=0;
		String strOK="N";

		if (cldRec.moveToFirst())
		{
			//====================== 先寫入標題等 ====================//
			out.write("\u5e8f\u865f,\u9805\u76ee\u540d\u7a31,\u8aaa\u660e,\u6578\u91cf,\u55ae\u503c,\u55ae\u4f4d,\u78ba\u8a8d\u5426\n");     //序號,項目名稱,說明,數量,單值,單位,確認否

				do
				{
					seq = cldRec.getString(cldRec.getColumnIndex(WadiDBHelper.fldCLD[1]));
					name = cldRec.getString(cldRec.getColumnIndex(WadiDBHelper.fldCLD[2]));
					cmt = cldRec.getString(cldRec.getColumnIndex(WadiDBHelper.fldCLD[5]));
					qty = cldRec.getDouble(cldRec.getColumnIndex(WadiDBHelper.fldCLD[3]));
					uv = cldRec.getDouble(cldRec.getColumnIndex(WadiDBHelper.fldCLD[4]));
					strOK  = cldRec.getString(cldRec.getColumnIndex(WadiDBHelper.fldCLD[6]));

					// Fields are written unquoted, and the header's unit is repeated on each row.
					// Example: seq 1, Tent, empty comment, qty 2, value 1500, unit pcs, ok Y
					// becomes "1,Tent,,2.000,1500.000,pcs,Y".
					out.write(String.format("%s,%s,%s,%.3f,%.3f,%s,%s\n", seq, name, cmt, qty, uv, um, strOK));
				} while (cldRec.moveToNext());
			}  //end of if CLdRec 有資料

		cldRec.close();
		out.close();

		// Registers the new file with the media scanner so it shows up to other apps.
		tool.scanFile(fName);

		if (doWhat.equals("EXPORT_ONE_FILE"))
		{
			tool.showMessage(String.format("\u532f\u51fa\u67e5\u6aa2\u8868\u5230:\n%s",fName));
		}

		return fName;
	}  //end of exportCSVfile

	//############################### 以下是 importCSVfile ####################//
	/**
	 * 選擇要匯入的 csv 檔
	 */
	public void chooseCSVfile()
	{
		//--- 預設從 wadi/list 目錄開始選
		String pathFile = tool.addFileSeparator(WADI_PATH) + "list";
		if (!tool.isFileExists(pathFile)) pathFile = WADI_PATH;

		Intent intent = tool.getIntentFileChooser(this, FILE_CHOOSER);
		intent.putExtra("START_PATH", pathFile);
		intent.putExtra("FILE_FILTER", "*.csv");
		startActivityForResult(intent, 282);
	}

	/**
	 * saveType "list" marks batch mode, driven by importNextFile. Any other value is single-file
	 * mode with its own progress dialog. The file is read on a worker thread as Big5, the encoding
	 * exportCSVfile writes.
	 */
	public void importCSVfile(String csvPathFname, String saveType)
	{
		if (tool.isEmptyString(csvPathFname)) return;
		curFile = new File(csvPathFname);
		if (!curFile.exists()) // 如果檔案不存在
		{
			tool.showMessage("\u7121\u6b64\u6a94\u6848: "+csvPathFname);
			return;
		}

		savePath = tool.isEmptyString(saveType)? "" : saveType;

		Thread thdImport = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					int clhID=0;
					String[] tips;
					String seq, name, cmt;

					// The header is named after the file without ".csv", so "tents.csv" becomes
					// "tents". The header row is created before any line is read, so a file with
					// only its column line yields an empty checklist.
					curCSVName = curFile.getName().replace(".csv","");

					clhID   = wadiDBHelper.newCLHRecord(curCSVName);
					FileReader curStream = new FileReader(curFile);
					BufferedReader br = new BufferedReader(curStream);


					BufferedReader br2 = new BufferedReader(new InputStreamReader(new FileInputStream(curFile),"Big5"));

					curDesc = curCSVName;

					if (savePath.equals("list"))
					{
						// In batch mode the progress counts files: okSize is the number of files
						// already started.
						okSize = totImportFile;
						sendMsg(HANDLE_PROGRESSBAR_ING);   //這個最重要
					}
					else
					{
						// In single mode fileSize is the file length and okSize grows by each
						// line's character count. Line breaks are not counted, so the bar can end
						// short of full.
						fileSize = (int) curFile.length();
						okSize=0;
						strBatchTitle = "\u6a94\u6848\u532f\u5165\u4e2d";   //檔案匯入中
						strBatchDesc = curCSVName;
						sendMsg(HANDLE_PROGRESSBAR_START);
					}

				String lineStr;
				int count = 0;
				double qty, uv;
				String um="";
				while ((lineStr = br2.readLine()) != null)
				{
					// Skips the column line that exportCSVfile writes first; count serves only to
					// recognise that first line.
					if (count==0) //第一個 Line, 先跳過
					{
						count++;
						continue;
					}

					// Empty or non-numeric qty and unit value cells keep the default 1, and an
					// empty isOK cell keeps "N".
					qty = uv = 1;
					tips = lineStr.split(",");

					//========== 逐格地看
					//這裡只讀 0:seq 1:name 2:cmt 3:qty 4:uv 5:unit 6:isOK
					seq=name=cmt="";
					qty=1;
					uv=1;
					String isOK = "N";

					for (int i=0; i<tips.length; i++)
					{
						if (tips[i]==null || tips[i].length()<=0) continue;

						switch (i)
						{
							case 0: seq  = tips[i]; break;
							case 1: name = tips[i]; break;
							case 2: cmt  = tips[i]; break;
							case 3:
								if (tool.isNumeric(tips[i])) qty  = tool.string2Double(tips[i]);  break;  //quantity
							case 4:
								if (tool.isNumeric(tips[i])) uv   = tool.string2Double(tips[i]);  break;  //unit value
							case 5:
								// Only the first row with a non-empty unit cell sets um; later
								// rows find um non-empty and leave it alone.
								if (um.length()<1)  //只取最上面 Line 的 um
								{
									um = null;
									if (tips[i]!=null) um = tips[i];
								}
							break;
							case 6: isOK = tips[i];
							break;

						}  //end of switch
					} //end of for

						// Rows whose qty or unit value parse to zero or below are dropped.
						if (uv>0 && qty>0)
						{
							wadiDBHelper.CLDInsert(clhID,seq,name,qty,uv,cmt,isOK);
							count++;
						}
					if (!savePath.equals("list")) //不在匯入多個檔案時
					{
						okSize += lineStr.length();
						sendMsg(HANDLE_PROGRESSBAR_ING);   //這個最重要
					}
				} //end of while
				br.close();
				br2.close();

				if (um!=null && um.length()>0)
				{
					String sql = "UPDATE CLH SET UM=? WHERE _id=" + clhID +";";
					wadiDB.execSQL(sql, new Object[]{um});
				}

				wadiDBHelper.reCalculateCLH(clhID);

				// Batch mode moves the index past this file and starts the next one. Each file
				// runs on its own thread, one after another, and the last one sends HANDLE_FINISH
				// through importNextFile.
				if (savePath.equals("list"))
				{
					lstFileidx++;
					importNextFile();
				}
				else
				{
					sendMsg(HANDLE_FINISH);
					strHandleMessage = String.format("\u5df2\u532f\u5165:\n %s",curCSVName);
					sendMsg(HANDLE_SHOW_DIALOG_MESSAGE);
				}
			}  //end of try
			catch (IOException e)
			{
				e.printStackTrace(); //列印任何的錯誤訊息
			}  //end of catch
		  }
	    });
		thdImport.start(); //開始執行背景工作
	}  //end of importCSVfile

	//----------- 以下是批次匯入 csv 檔
	public void importAll()
	{
		String pathFile = WADI_PATH + "list";
		File sysFile = new File(pathFile);
		lstFile = sysFile.listFiles();
		if (lstFile==null || lstFile.length<1) return;

		fileSize=0;
		for (int i = 0; i<lstFile.length; i++)
		{
			if (lstFile[i].getName().toLowerCase().endsWith(".csv")) fileSize++;
		}

		if (fileSize<1) return;

		totImportFile=0;
		lstFileidx = 0;
		isJobContinue=true;
		okSize=0;
		strBatchTitle = "\u67e5\u6aa2\u8868\u532f\u51fa\u4e2d";
		strBatchDesc = "";
		sendMsg(HANDLE_PROGRESSBAR_START);

		importNextFile();
	}  //end of importAll

	/**
	 * Finds the first .csv at or after lstFileidx; setting i to the length ends the loop. Example
	 * with [a.csv, notes.txt, b.csv]: idx 0 imports a, then lstFileidx 1 finds b at 2, then 3
	 * finds none and sends HANDLE_FINISH.
	 */
	public void importNextFile()
	{
		int idx=-1;
		for (int i=lstFileidx;i<lstFile.length;i++)
		{
			if (lstFile[i].getName().toLowerCase().endsWith(".csv"))
			{
				idx=i;
				i=lstFile.length;
			}
		}  //end of i

		if (idx>-1)
		{
			lstFileidx = idx;
			importCSVfile(lstFile[idx].getAbsolutePath(),"list");
			totImportFile++;
			return;
		}

		sendMsg(HANDLE_FINISH);
	}  //end of importNextFile

	/**
	 * Exports every CLH row regardless of the search filter. Columns 1 and 4 are NAME and UM by
	 * the CREATE order. A failed row is logged and left out of okSize, and the loop continues.
	 */
	public void exportAll()
	{
	    Cursor clhRec = wadiDB.rawQuery("SELECT * FROM CLH",null);
		if (clhRec.moveToFirst())
		{
	    	isJobContinue=true;
	    	fileSize=clhRec.getCount();
	    	okSize=0;
	    	strBatchTitle = "\u67e5\u6aa2\u8868\u532f\u51fa\u4e2d";     //查檢表匯出中
	    	strBatchDesc = "";
	    	sendMsg(HANDLE_PROGRESSBAR_START);

			do
			{
				int clhID = clhRec.getInt(0);
				curCSVName = clhRec.getString(1);
				String um = clhRec.getString(4);

				sendMsg(HANDLE_PROGRESSBAR_ING);

				try
				{
					String exportFname = exportCSVfile(clhID, curCSVName, um, "list");
					tool.moveFromSAF2ROOT(exportFname);
					okSize++;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					tool.showMessage("檔案寫入SDCard失敗");
				}
			} while (clhRec.moveToNext());
			sendMsg(HANDLE_PROGRESSBAR_END);

			strHandleMessage = String.format("\u5171\u8a08\u532f\u51fa %d\u7b46\u67e5\u6aa2\u8868!!\n\u5b58\u653e\u5728 wadi/list \u76ee\u9304\u4e2d",okSize);
			sendMsg(HANDLE_SHOW_DIALOG_MESSAGE);
		}  //end of if
		clhRec.close();
	}  //end of exportAll

	//########################## 以下是 dailog progress bar #############################//
	private void startDailogProgressBar(String desc1, String desc2, int startVal)
	{
	DailogProgressBar dialog = new DailogProgressBar(this, desc1, desc2, startVal);
	this.dailogPb = dialog;
	dialog.show();

		// 按下按鈕就關閉對話框並中止批次工作
		Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if(btn != null){
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					dailogPb.dismiss();
					isJobContinue=false;
				}
			});
		}  //end of if
	}  //end of startDailogProgressBar

	/**
	 * Dismiss errors are swallowed, and the reference is cleared either way, so later ING messages
	 * find no dialog and are ignored.
	 */
	private void closeProgressBar()
	{
	  try
	  {
		if (dailogPb != null && dailogPb.isShowing()) dailogPb.dismiss();
	  }
	  catch(Exception e)
	  {
	  }
	  finally
	  {
		  dailogPb=null;
	  }
	}

	//########################## 以下是 Handler and msg #############################//
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{ // Print Received Here
			if (Thread.currentThread().isInterrupted())
			{
				super.handleMessage(msg);
				return;
			}

			String strMsg;
			switch (msg.what)
			{
				case HANDLE_PROGRESSBAR_DESC:
					if (tool.isNotEmptyString(strHandleMessage) && dailogPb!=null) dailogPb.setDesc(strHandleMessage);
				break;

				case HANDLE_PROGRESSBAR_START: startDailogProgressBar(strBatchTitle, strBatchDesc, fileSize);     break;
				case HANDLE_PROGRESSBAR_END:   closeProgressBar();     break;
				// okSize and curDesc are read when the message is handled, not when it was sent,
				// so a fast worker can make the bar skip values.
				case HANDLE_PROGRESSBAR_ING:   if (dailogPb!=null) dailogPb.setValueAndDesc(okSize, curDesc);     break;
				case HANDLE_SHOW_DIALOG_MESSAGE:
					if (tool.isNotEmptyString(strHandleMessage))  tool.showDialogMessage("",strHandleMessage);
				break;
				case HANDLE_REQUERY: requery();break;
				case HANDLE_FINISH:
					closeProgressBar();
					requery();
				break;

				case -1:
					// Reads the text from the message's "error" bundle entry and shows it as a
					// short toast.
					strMsg = msg.getData().getString("error");
					Toast toast = Toast.makeText(CheckList.this, strMsg, Toast.LENGTH_SHORT);
					toast.show();
					break;  //end of error
			}  //end of switch
			super.handleMessage(msg);
		}  //end of handleMessage
	};  //end of handler


	/**
	 * Message codes for sendMsg. They carry no data; the handler reads the shared fields instead.
	 */
	private static final int HANDLE_SHOW_DIALOG_MESSAGE = -9;
	private static final int HANDLE_PROGRESSBAR_DESC = 23;    //只是要設定其中一行的message
	private static final int HANDLE_PROGRESSBAR_START = 20;
	private static final int HANDLE_PROGRESSBAR_ING   = 21;
	private static final int HANDLE_PROGRESSBAR_CLOSE = 28;
	private static final int HANDLE_PROGRESSBAR_END   = 29;
	private static final int HANDLE_FINISH =90;
	private static final int HANDLE_REQUERY =80;


	/**
	 * Cleared by the progress dialog's button; the delete and export loops in doSelectAction stop
	 * when it turns false.
	 */
	boolean isJobContinue =true;


	/**
	 * Send a message back to the Handler
	 */
	private void sendMsg(int flag)
	{
		// Only what is set, so any text or counter must already be stored in the shared fields.
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}


	String curDesc="";

	public void readCookies()
	{
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(CheckList.this);
		// MY_NAME defaults to an empty string and HIDE_GROUP_LIST to false when no preference is
		// stored.
		FILE_CHOOSER  = tool.getCookieFileChooser();
		MY_NAME = shared.getString("I_AM_HERE_MY_NAME", "");

		HIDE_GROUP_LIST=shared.getBoolean("HIDE_GROUP_LIST",false);
	}  //end of readCookies


}  //end of class
