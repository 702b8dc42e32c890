/*
 * Builds a search over the GPX and WPT tables of the app's SQLite database from a filter made of a
 * name fragment, a start and end day and switches for tracks and markers. It shows the matches as
 * text lines or shares them as a message or a Big5 text file. The filter lives in fields that
 * readCookies loads from default SharedPreferences in onCreate, and refreshFilter copies them onto
 * the views. Most dialogs save their own key at once, and doSearch saves the whole filter.
 * doSearch resets findText and then appends the track section before the marker section, so
 * callers read findText only after it returns.
 */
package tw.fenvitia.balawu.wadi;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.DialogEditText;
import tw.fenvitia.balawu.toolbox.MyConstant;
import tw.fenvitia.balawu.toolbox.SeekBarChooser;

public class GpxSearch extends AppCompatActivity {
    /**
     * Constructed with this while the activity object is being created, before onCreate runs.
     */
    BalaTool tool = new BalaTool(this);
    CheckBox valFindTrack, valFindMarker;
    /**
     * These defaults match the fallbacks in readCookies, which overwrites all three in onCreate.
     */
    boolean isFindTrack = true, isFindMarker = true,
        isIncPicturePath = false;
    /**
     * CUR_DATE names the date field the next picker result goes to, and each of its values is also
     * the preference key for that date. findText collects the whole search result. delimiter is
     * one of MyConstant.lstCSVdelimiter, and only index 1 changes the output, by turning ", " into
     * "|".
     */
    String searchText = "", startDay = "", endDay = "", CUR_DATE = "GPX_SEARCH_START_DATE",
        findText = "", delimiter = MyConstant.lstCSVdelimiter[0];
    /**
     * Fallback text size for when the TEXT_EDITOR_TEXT_SIZE preference has never been saved.
     */
    static final int defTextSize = 14;
    int textSize = defTextSize;

    TextView txtSearchText, txtStartDate, txtEndDate, txtResult;
    SQLiteDatabase wadiDB;
    WadiDBHelper wadiDBHelper;

    /**
     * Computed once, when the class is initialised, from the external storage directory;
     * shareByFile compares the exported path against ROOT.
     */
    private static final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath(),
            ROOT_OLD = ROOT, WADI_PATH = ROOT_OLD + File.separator + "wadi" + File.separator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tool.setNormalMode(R.layout.activity_gpx_search, R.id.toolbarGpxSearch, false);
        Toolbar toolbar = findViewById(R.id.toolbarGpxSearch);
        // The toolbar's second child is used as the search trigger, so this relies on the toolbar
        // holding at least two children; getChildAt returns null out of range and the next line
        // would then throw.
        View btn = toolbar.getChildAt(1);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same sequence as the search menu item: refuse an empty target selection, rebuild
                // findText, then display it.
                if(!isFilterOK()) return;

                doSearch();
                txtResult.setText(findText);
            }
        });

        txtSearchText = (TextView) findViewById(R.id.txtSearchText);

        valFindTrack = (CheckBox) findViewById(R.id.valFindTrack);
        // One listener instance serves both checkboxes and tells them apart by view id.
        myCheckedChangListenser clkChg = new myCheckedChangListenser();
        valFindTrack.setOnCheckedChangeListener(clkChg);
        valFindMarker = (CheckBox) findViewById(R.id.valFindMarker);
        valFindMarker.setOnCheckedChangeListener(clkChg);

        txtStartDate = (TextView) findViewById(R.id.txtStartDate);
        txtEndDate = (TextView) findViewById(R.id.txtEndDate);
        txtResult = (TextView) findViewById(R.id.txtResult);

        // The database is opened here, before any search can run; findtrack and findMarker query
        // wadiDB directly.
        wadiDBHelper = WadiDBHelper.getInstance(this, null, 3);
        wadiDB = wadiDBHelper.getWritableDatabase();

        // readCookies sets the text size on txtResult, so it must come after the findViewById
        // calls. refreshFilter then pushes the restored values to the views. If setChecked changes
        // a box, the shared listener fires, saves and calls refreshFilter again; that second pass
        // sets the same values and fires nothing.
        readCookies();
        refreshFilter();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_gpx_search, menu);

        MenuItem menuSetting = menu.findItem(R.id.setting);
        // The null check lets the menu still show when the layout has no setting item, with only
        // the tint skipped.
        if(menuSetting == null) return true;
        tool.changeMenuItemColor(menuSetting, Color.WHITE);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.dateSetting:
                selectDateRange();
                break;
            case R.id.share:
                // Sharing reruns the search, so it is guarded by the same target check as
                // searching.
                if(isFilterOK()) selectShareType();
                break;
            case R.id.incPicturePath:
                selectYesNo();
                break;
            case R.id.search:
                if(isFilterOK()) {
                    doSearch();
                    txtResult.setText(findText);
                }
                break;
            case R.id.setDelimiter:
                dialogSingleChoice("GPX_SEARCH_DELIMITER");
                break;
            case R.id.setTextSize:
                seekbarChooser("TEXT_EDITOR_TEXT_SIZE");
                break;
            case android.R.id.home:
                finish();
            default:
                break;
        }

        // The home case finishes the activity and ends in default; every branch reaches this
        // superclass call.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes fields to views only, never the reverse. delimiter, isIncPicturePath and textSize
     * have no view here, so callers that change them still call it just to redraw the rest.
     */
    public void refreshFilter() {
        txtSearchText.setText(searchText);
        valFindTrack.setChecked(isFindTrack);
        valFindMarker.setChecked(isFindMarker);

        txtStartDate.setText(startDay);
        txtEndDate.setText(endDay);
    }

    /**
     * Taps on the labels next to the checkboxes go through performClick, so toggling and saving
     * stay inside the checkbox listener.
     */
    public void whichClicked(View v) {
        switch (v.getId()) {
            case R.id.txtSearchText:
                inputText();
                break;

            case R.id.txtStartDate:
                chooseDate("GPX_SEARCH_START_DATE");
                break;

            case R.id.txtEndDate:
                chooseDate("GPX_SEARCH_END_DATE");
                break;

            case R.id.txtFindTrack:
                valFindTrack.performClick();
                break;

            case R.id.txtFindMarker:
                valFindMarker.performClick();
                break;
        }
    }

    private void inputText() {
        // The edit box is prefilled with the current name filter.
        final DialogEditText dialogEdit  = new DialogEditText(this, "搜尋名稱", "", searchText);

        new AlertDialog.Builder(this)
                .setView(dialogEdit)

                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String result = dialogEdit.getInputText();
                        // A null or unchanged entry does nothing. An empty entry is accepted and
                        // removes the NAME condition, because the queries add it only for
                        // non-empty text.
                        if(result == null || result.equals(searchText)) return;

                        searchText = result;
                        // Saved at once under its own key, so the new text survives even if no
                        // search follows.
                        tool.saveCookies("GPX_SEARCH_SEARCH_TEXT", searchText);
                        refreshFilter();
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
     * CUR_DATE is set before anything else because the shared dateSetListener reads it to decide
     * which field the picked day replaces. An unknown key returns without opening a picker.
     */
    private void chooseDate(String parent) {
        CUR_DATE = parent;
        String date = "";
        switch (CUR_DATE) {
            case "GPX_SEARCH_START_DATE":
                date = startDay;
                break;
            case "GPX_SEARCH_END_DATE":
                date = endDay;
                break;
            default:
                return;
        }

        // With no stored day the picker opens on tool.getCurrentDate(). Otherwise the stored day
        // is parsed at 12:00:00, as the existing comment says. Date.getYear counts from 1900,
        // hence the 1900 added for the picker. Date.getMonth is zero-based, like the picker's
        // month.
        Date cur_date = tool.getCurrentDate();
        if (tool.isEmptyString(date)) {
            /**
             * 如果是空值, 就給系統日期
             */
            date = tool.getSystemStringDate().substring(0, 10);
        }
        else {
            /**
             * 如果不是空值, 轉成中午12點
             */
            cur_date = tool.string2Date(date + " 12:00:00");
        }

        //update the current date
        DatePickerDialog datePickerDialog = new DatePickerDialog(
            this, dateSetListener, 1900 + cur_date.getYear(),
            cur_date.getMonth(), cur_date.getDate()
        );
        datePickerDialog.show();
    }

    /**
     * The 全部 button clears both days, so neither query gets a time condition. List entries compute
     * a range from the current calendar date. These buttons do not save the days; they reach
     * preferences when doSearch calls saveCookies.
     */
    public void selectDateRange() {
        String[] title = new String[] {
            "本月份", "上個月", "最近三個月", "最近半年", "最近一年", "最近三年", "今年", "去年",
                "前年", "去年迄今", "前年迄今"
        };
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_wadi_green)

                .setTitle("設定查詢日期區間")

                .setPositiveButton("全部", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        startDay = "";
                        endDay = "";

                        refreshFilter();
                    }
                })

                .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                })

                .setItems(title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Calendar today = Calendar.getInstance();
                        // Both bounds start at the current date, so presets that only set
                        // startDate run up to today.
                        Date startDate = tool.getCurrentDate(), endDate = startDate;
                        switch (which) {
                            case 0: // 本月份
                                // Current month: the 1st to the month's actual last day. For a
                                // 30-day month, getActualMaximum gives 30.
                                today.set(Calendar.DAY_OF_MONTH, 1);
                                startDate = today.getTime();
                                today.set(Calendar.DAY_OF_MONTH, today.getActualMaximum(Calendar.DAY_OF_MONTH));
                                endDate = today.getTime();
                                break;
                            case 1: // 上個月
                                // If today is the 31st, add clamps to the previous month's last
                                // day, and the next line moves to the 1st anyway.
                                today.add(Calendar.MONTH, -1);
                                today.set(Calendar.DAY_OF_MONTH, 1);
                                startDate = today.getTime();
                                today.set(Calendar.DAY_OF_MONTH, today.getActualMaximum(Calendar.DAY_OF_MONTH));
                                endDate = today.getTime();
                                break;
                            case 2: // 最近三個月
                                // Going back two months and counting the current one covers three
                                // calendar months. From month index 4, the start is the 1st of
                                // index 2.
                                today.add(Calendar.MONTH, -2);
                                today.set(Calendar.DAY_OF_MONTH, 1);
                                startDate = today.getTime();
                                break;
                            case 3: // 最近半年
                                // Back five plus the current month gives six months. The -11 and
                                // -35 below give twelve and thirty-six months the same way.
                                today.add(Calendar.MONTH, -5);
                                today.set(Calendar.DAY_OF_MONTH, 1);
                                startDate = today.getTime();
                                break;
                            case 4: // 最近一年
                                today.add(Calendar.MONTH, -11);
                                today.set(Calendar.DAY_OF_MONTH, 1);
                                startDate = today.getTime();
                                break;
                            case 5: // 最近三年
                                today.add(Calendar.MONTH, -35);
                                today.set(Calendar.DAY_OF_MONTH, 1);
                                startDate = today.getTime();
                                break;
                            case 6: // 今年
                                // Subtracting the current zero-based month lands on January. From
                                // index 7, adding -7 gives 0.
                                today.add(Calendar.MONTH, -today.get(Calendar.MONTH));
                                today.set(Calendar.DAY_OF_MONTH, 1);
                                startDate = today.getTime();
                                break;
                            case 7: // 去年
                                // Moves back a year and then to January 1st. Adding 11 months then
                                // reaches December, and getActualMaximum gives its 31st, so the
                                // range is that whole year.
                                today.add(Calendar.YEAR, -1);
                                today.add(Calendar.MONTH, -today.get(Calendar.MONTH));
                                today.set(Calendar.DAY_OF_MONTH, 1);
                                startDate = today.getTime();

                                today.add(Calendar.MONTH, 11);
                                today.set(Calendar.DAY_OF_MONTH, today.getActualMaximum(Calendar.DAY_OF_MONTH));
                                endDate = today.getTime();
                                break;
                            case 8: // 前年
                                // Same as 去年, but two years back.
                                today.add(Calendar.YEAR, -2);
                                today.add(Calendar.MONTH, -today.get(Calendar.MONTH));
                                today.set(Calendar.DAY_OF_MONTH, 1);
                                startDate = today.getTime();

                                today.add(Calendar.MONTH, 11);
                                today.set(Calendar.DAY_OF_MONTH, today.getActualMaximum(Calendar.DAY_OF_MONTH));
                                endDate = today.getTime();
                                break;
                            case 9: // 去年迄今
                                // Starts on January 1st of last year, and endDate stays today.
                                today.add(Calendar.YEAR, -1);
                                today.add(Calendar.MONTH, -today.get(Calendar.MONTH));
                                today.set(Calendar.DAY_OF_MONTH, 1);
                                startDate = today.getTime();
                                break;
                            case 10: // 前年迄今
                                today.add(Calendar.YEAR, -2);
                                today.add(Calendar.MONTH, -today.get(Calendar.MONTH));
                                today.set(Calendar.DAY_OF_MONTH, 1);
                                startDate = today.getTime();
                                break;
                            default:
                                break;
                        }

                        // Only these strings leave the method; the Date objects are dropped after
                        // formatting.
                        startDay = tool.date2StringDate(startDate);
                        endDay = tool.date2StringDate(endDate);
                        refreshFilter();
                    }
                })

                .show()
                ;
    }

    /**
     * Only TEXT_EDITOR_TEXT_SIZE gives the chooser a base value; any other name opens it
     * unconfigured.
     */
    public void seekbarChooser(String scaleName) {
        final SeekBarChooser dialog = new SeekBarChooser(this);

        switch (scaleName) {
            case "TEXT_EDITOR_TEXT_SIZE":
                dialog.setBase(scaleName, textSize);
                break;
        }

        dialog.init();
        dialog.show();

        // The button is fetched after show(). This listener replaces the button's own click
        // handling, which is why the dialog is dismissed explicitly at the end. When there is no
        // positive button nothing is wired.
        Button bt = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (bt != null) {
            bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The value is saved with the method that matches the chooser's DATA_TYPE; any
                    // other type saves nothing, but the size is still reloaded.
                    switch(dialog.DATA_TYPE) {
                        case "INTEGER":
                            tool.saveCookies(dialog.getName(), dialog.getValue());
                            break;
                        case "FLOAT":
                            tool.saveCookies(dialog.getName(), dialog.getFloatvalue());
                            break;
                    }
                    // Reloads the text size from preferences and reapplies it to txtResult.
                    textSize = PreferenceManager.getDefaultSharedPreferences(GpxSearch.this).getInt("TEXT_EDITOR_TEXT_SIZE", defTextSize);
                    txtResult.setTextSize(textSize);

                    dialog.dismiss();
                }
            });
        }
    }

    public void selectYesNo() {
        // The message shows the current setting before the user picks.
        String onoff = (isIncPicturePath ? "要包含" : "不需要");

        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_wadi_green)

                .setTitle("需要照片路徑?")

                .setMessage("照片標記是否也要查詢照片檔案存放路徑?\n\n目前為：" + onoff)

                .setPositiveButton("要包含", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();
                        // Saved at once. The flag changes only findMarker's format, by adding the
                        // photo path column.
                        isIncPicturePath = true;
                        tool.saveCookies("GPX_SEARCH_INCLUDE_PICTURE_PATH", isIncPicturePath);
                        refreshFilter();
                    }
                })

                .setNeutralButton("不需要", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();
                        isIncPicturePath = false;
                        tool.saveCookies("GPX_SEARCH_INCLUDE_PICTURE_PATH", isIncPicturePath);
                        refreshFilter();
                    }
                })

                .show()
                ;
    }

    public boolean isFilterOK() {
        // Dates are not checked here, only that at least one target is chosen.
        if(!isFindTrack && !isFindMarker) {
            tool.showMessage("搜尋對象(軌跡/標記)必需至少選一個");
            return false;
        }

        return true;
    }

    public void doSearch() {
        // findText is cleared so repeated searches don't pile up. txtResult is blanked too, and
        // only the search callers set it again, so after a share the result pane stays empty.
        findText = "";
        txtResult.setText("");
        if(isFindTrack) findtrack();
        if(isFindMarker) findMarker();

        // This is where preset date ranges from selectDateRange get persisted, along with the rest
        // of the filter.
        saveCookies();
    }

    public void findtrack() {
        findText += "===== 軌跡 =====\n";
        // With distance 12345, the division below gives 12.345, printed as "12.35KM". With the "|"
        // delimiter the line becomes "%s|%s|%s|%.2fKM".
        String fmtData = "%s, %s, %s, %.2fKM\n";
        if(delimiter.equals(MyConstant.lstCSVdelimiter[1])) fmtData = fmtData.replace(", ", "|");

        ArrayList<String> sqlArgs = new ArrayList<>();
        // WHERE 1=1 lets every optional clause start with AND. Values are bound through ?, but any
        // % or _ typed in searchText still acts as a LIKE wildcard.
        String sqlCmd, sqlCondition = " WHERE 1=1 ";
        if (tool.isNotEmptyString(searchText)) { sqlCondition += " AND NAME LIKE ? "; sqlArgs.add("%" + searchText + "%"); }
        // A bare day D compares below any longer string that starts with D, so rows from the start
        // day are kept.
        if (tool.isNotEmptyString(startDay)) { sqlCondition += " AND START_TIME >= ? "; sqlArgs.add(startDay); }
        // Appending "z" makes the bound sort above D followed by 'T', a space or digits, since 'z'
        // comes after them in ASCII, so rows from the whole end day are kept.
        if (tool.isNotEmptyString(endDay)) { sqlCondition += " AND START_TIME <= ? "; sqlArgs.add(endDay + "z"); }

        // Newest first, with _id breaking ties between equal start times.
        sqlCmd = "SELECT * FROM GPX " + sqlCondition +
                " ORDER BY START_TIME DESC, _id DESC ";

        Cursor cursor = wadiDB.rawQuery(sqlCmd, sqlArgs.toArray(new String[0]));
        // With no rows, findText keeps only the section header.
        if(cursor.moveToFirst()) {
            double distance;
            do {
                // Columns are read by position from SELECT *: 0 _id, 1 name, 2 start time, 3
                // duration, 4 distance. Changing the GPX column order breaks these reads.
                int _id = cursor.getInt(0);
                String name = cursor.getString(1);
                String start_time = cursor.getString(2), start_time_local = tool.UTC2Local(start_time);
                // Strings of 16 or more characters are cut to 16 and have '-' replaced by '/';
                // shorter ones are printed as UTC2Local returned them.
                if(start_time_local.length() >= 16) start_time_local = start_time_local.substring(0, 16).replace("-", "/");

                long duration = cursor.getLong(3);
                distance = cursor.getDouble(4);

                findText += String.format(fmtData,
                        start_time_local, name,
                        tool.second2HHMMSS(duration / 1000),
                        distance / 1000);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    public void findMarker() {
        findText += "===== 標記 =====\n";
        // Without the photo path the format is "%s, %s,(%.6f,%.6f), H%.0fm, %s\n". Because ",("
        // has no space, the "|" delimiter gives "%s|%s,(%.6f,%.6f)|H%.0fm|%s\n" and leaves the
        // coordinate pair joined by commas.
        String fmtData = "%s, %s" , fmtData1 = ",(%.6f,%.6f), H%.0fm, %s";
        if(isIncPicturePath) fmtData += fmtData1 + ", %s\n";
        else fmtData += fmtData1 + "\n";
        if(delimiter.equals(MyConstant.lstCSVdelimiter[1])) fmtData = fmtData.replace(", ", "|");

        ArrayList<String> sqlArgs = new ArrayList<>();
        String sqlCmd, sqlCondition = " WHERE 1=1 ";
        if (tool.isNotEmptyString(searchText)) { sqlCondition += " AND NAME LIKE ? "; sqlArgs.add("%" + searchText + "%"); }
        // Same day bounds as findtrack, applied to the waypoint's TIME column.
        if (tool.isNotEmptyString(startDay)) { sqlCondition += " AND TIME >= ? "; sqlArgs.add(startDay); }
        if (tool.isNotEmptyString(endDay)) { sqlCondition += " AND TIME <= ? "; sqlArgs.add(endDay + "z"); }

        // Keeps only waypoints whose GPX_ID matches an existing GPX row.
        sqlCondition += " AND EXISTS (SELECT NAME FROM GPX WHERE GPX._id= WPT.GPX_ID) ";
        sqlCmd = "SELECT WPT.* FROM WPT " + sqlCondition +
                " ORDER BY TIME DESC, _id DESC ";

        Cursor cursor = wadiDB.rawQuery(sqlCmd, sqlArgs.toArray(new String[0]));
        if(cursor.moveToFirst()) {
            double lat, lon, ele;
            do {
                // Positional reads from WPT.*: 0 _id, 1 GPX_ID, 2 to 4 latitude, longitude and
                // elevation, 5 time, 6 name, 8 symbol and 10 photo path. Elevation 123.6 prints as
                // "H124m".
                int _id = cursor.getInt(0);
                int GPX_ID = cursor.getInt(1);
                lat = cursor.getDouble(2);
                lon = cursor.getDouble(3);
                ele = cursor.getDouble(4);
                String name = cursor.getString(6);
                String time = cursor.getString(5), time_local = tool.UTC2Local(time);
                if(time_local.length() >= 16) time_local = time_local.substring(0, 16).replace("-", "/");
                String symbol = cursor.getString(8), display_name = tool.getSymbolDisplayName(symbol);
                String photo_path = cursor.getString(10);

                if(isIncPicturePath) {
                    // String.format prints a null photo_path as the text "null".
                    findText += String.format(fmtData, time_local, name, lat, lon, ele, display_name, photo_path);
                }
                else {
                    findText += String.format(fmtData, time_local, name, lat, lon, ele, display_name);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    private void dialogSingleChoice(String inPara) {
        // For an unknown key the list stays empty and the positive button applies nothing.
        String[] groups = new String[0];
        int restoredSelected = 0;
        switch (inPara) {
            case "GPX_SEARCH_DELIMITER":
                groups = MyConstant.lstCSVdelimiter.clone();
                // The dialog opens with the saved delimiter pre-checked. Tapping an item only
                // moves the check (its listener is null), and the choice is read when 確定 is
                // pressed.
                restoredSelected = tool.getListStringIndex(delimiter, MyConstant.lstCSVdelimiter);
                break;
        }

        new AlertDialog.Builder(this)
                .setSingleChoiceItems(groups, restoredSelected, null)

                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        AlertDialog alert = (AlertDialog) dialog;
                        int selected = alert.getListView().getCheckedItemPosition();

                        dialog.dismiss();
                        switch (inPara) {
                            case "GPX_SEARCH_DELIMITER":
                                // Stored as the string itself, not its index; readCookies reads it
                                // back the same way.
                                delimiter = MyConstant.lstCSVdelimiter[selected];
                                tool.saveCookies(inPara, delimiter);
                                break;
                        }
                        refreshFilter();
                    }
                })

                .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })

                .show();
    }

    public void selectShareType() {
        final String[] shareType = {"文字訊息", "txt檔"};
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_wadi_green)

                .setTitle("軌跡記錄與標記")

                .setItems(shareType, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // The search is rerun so the shared text matches the current filter,
                        // whatever is on screen.
                        doSearch();
                        // Both section headers are stripped before the emptiness test, so a result
                        // holding only headers counts as empty. The strings must match the headers
                        // that findtrack and findMarker write.
                        if(tool.isEmptyString(findText.replace("===== 軌跡 =====\n", "").replace("===== 標記 =====\n", ""))) {
                            tool.showMessage("無符合條件記錄!!");
                            return;
                        }

                        switch (which) {
                            case 0:
                                tool.callShareMessage(findText, "軌跡記錄與標記");
                                break;
                            case 1:
                                shareByFile();
                                break;
                            default:
                                return;
                        }
                    }
                })

                .show()
                ;
    }

    public void shareByFile() {
        String title = "軌跡記錄與標記清單", file_ext = "txt", mime_type = "txt";
        // A null file ends the export with no message.
        File f = tool.changeFilename(title, file_ext, mime_type);
        if(f == null) return;
        String outFName = f.getAbsolutePath();

        try {
            BufferedWriter bw = null;
            // The text is written in Big5, not the platform default, so non-Big5 characters in
            // names or paths are written as whatever replacement the encoder emits.
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "Big5"));
            bw.write(findText);
            bw.close();
        } catch (FileNotFoundException e) {
            // A missing file is reported with its path; any other write error gets a general
            // failure message. Both return before scanning or sharing.
            tool.showMessage("找不到此檔案\n\n" + outFName);
            e.printStackTrace();
            return;
        } catch (IOException e) {
            tool.showMessage("匯出檔案失敗!!");
            e.printStackTrace();
            return;
        }

        // The media scan runs on the written path before it is shown and shared.
        tool.scanFile(outFName);
        if(!ROOT.equals(ROOT_OLD) && outFName.startsWith(ROOT) && tool.moveFromSAF2ROOT(outFName)) {
            outFName = outFName.replaceFirst(ROOT, ROOT_OLD + File.separator + "wadi");
        }

        tool.showMessage("匯出到:\n" + outFName);
        tool.callShareFile(outFName);
    }

    /**
     * Every key falls back to the same default as the field initialisers. Because the last line
     * sizes txtResult, this must run after the view lookups in onCreate.
     */
    public void readCookies() {
        SharedPreferences cookies = PreferenceManager.getDefaultSharedPreferences(this);
        searchText         = cookies.getString("GPX_SEARCH_SEARCH_TEXT", "");
        isFindTrack        = cookies.getBoolean("GPX_SEARCH_FIND_TRACK", true);
        isFindMarker       = cookies.getBoolean("GPX_SEARCH_FIND_MARKER", true);
        startDay           = cookies.getString("GPX_SEARCH_START_DATE", "");
        endDay             = cookies.getString("GPX_SEARCH_END_DATE", "");
        delimiter          = cookies.getString("GPX_SEARCH_DELIMITER", MyConstant.lstCSVdelimiter[0]);
        isIncPicturePath   = cookies.getBoolean("GPX_SEARCH_INCLUDE_PICTURE_PATH", false);
        textSize           = cookies.getInt("TEXT_EDITOR_TEXT_SIZE", defTextSize);
        txtResult.setTextSize(textSize);
    }

    /**
     * commit writes synchronously. The text size is not written here; seekbarChooser saves it.
     */
    public void saveCookies() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        editor.putString("GPX_SEARCH_SEARCH_TEXT", searchText);
        editor.putBoolean("GPX_SEARCH_FIND_TRACK", isFindTrack);
        editor.putBoolean("GPX_SEARCH_FIND_MARKER", isFindMarker);
        editor.putString("GPX_SEARCH_START_DATE", startDay);
        editor.putString("GPX_SEARCH_END_DATE", endDay);
        editor.putString("GPX_SEARCH_DELIMITER", delimiter);
        editor.putBoolean("GPX_SEARCH_INCLUDE_PICTURE_PATH", isIncPicturePath);

        editor.commit();
    }

    /**
     * Created along with the activity; one instance serves both date fields, with CUR_DATE
     * choosing the target.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new myOnDateSetListener();

    class myOnDateSetListener implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // month is zero-based
            String startDatestr = String.format("%04d-%02d-%02d", year, month + 1, day);

            switch (CUR_DATE) {
                case "GPX_SEARCH_START_DATE":
                    startDay = startDatestr;
                    break;
                case "GPX_SEARCH_END_DATE":
                    endDay = startDatestr;
                    break;
                default:
                    return;
            }

            refreshFilter();
            // CUR_DATE doubles as the preference key, so the picked day is saved under the key
            // readCookies reads for that field.
            tool.saveCookies(CUR_DATE, startDatestr);
        }
    }

    private class myCheckedChangListenser implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.valFindTrack:
                    // Each box saves its own key at once. refreshFilter then calls setChecked with
                    // the value just set, which does not fire this listener again.
                    isFindTrack = isChecked;
                    tool.saveCookies("GPX_SEARCH_FIND_TRACK", isFindTrack);
                    break;
                case R.id.valFindMarker:
                    isFindMarker = isChecked;
                    tool.saveCookies("GPX_SEARCH_FIND_MARKER", isFindMarker);
                    break;
            }

            refreshFilter();
        }
    }
}
