/*
 * Keeps an app's tracks, waypoints, map markers, camera points and checklists in one SQLite
 * database and turns them into lists, summary strings, upload parameters and GPX files. One shared
 * helper is built by getInstance; the constructor opens the writable database once and every later
 * method works on that connection through the db field. GPX rows head each recording: WPT, TRK and
 * TRKPT rows point back through GPX_ID, and TRKPT rows further group by TRK_ID, which
 * reCalculateGPX, getTrkName and reCreateTRK rely on. Checklist detail rows in CLD point to CLH
 * through CLH_ID. Times are stored as UTC text without a zone suffix and are converted with
 * BalaTool helpers when read.
 */
package tw.fenvitia.balawu.wadi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.GpxMarker;
import tw.fenvitia.balawu.toolbox.GpxPoint;
import tw.fenvitia.balawu.toolbox.MyConstant;
import tw.fenvitia.balawu.toolbox.UnZipUtils;

/**
 * Singleton helper: the constructor is private, so getInstance is the only way to obtain one, and
 * all callers share its db connection and its cursor fields.
 */
public class WadiDBHelper extends SQLiteOpenHelper {
    /**
     * Database file name passed to SQLiteOpenHelper; renaming it opens a different, empty
     * database.
     */
    static final String dbName = "WADI";
    /**
     * Schema version that onUpgrade understands; onUpgrade has upgrade steps only for old versions
     * 1 and 2.
     */
    public static final int WADI_DB_VERSION = 3;
    /**
     * Holds the one shared instance; getInstance is synchronized so two threads cannot both create
     * it.
     */
    private static WadiDBHelper mInstance = null;
    private String WADI_PATH;
    /**
     * Absolute path of external storage, evaluated once when the class loads; WADI_PATH is built
     * from it unless setWADI_PATH replaces it.
     */
    private static final String ROOT = Environment.getExternalStorageDirectory()
            .getAbsolutePath();
    private static final String ROOT_OLD = ROOT;
    /**
     * Version text written into the GPX header by outputGPXfile; the constructor replaces the
     * literal with what tool.getWadiVersion returns.
     */
    String WADI_VERSION;
    public BalaTool tool;
    /**
     * Last SQL built by CLHSelect or CLDSelect; it is overwritten on each of those calls.
     */
    private String sqlQuery;
    /**
     * Writable connection opened once in the constructor and used by every query and update in
     * this class.
     */
    SQLiteDatabase db;
    /**
     * Pattern for stored timestamps: no zone suffix, and GPXputFiledValue formats it in UTC.
     */
    static final String  DATE_FORMAT_UTC = "yyyy-MM-dd'T'HH:mm:ss";
    Context mContext;
    
    /**
     * Name keys shared with other code. In the methods shown, recordWhereAreYouLog is the GPX NAME
     * read by getLastWpt2DBmarker, and deleteAllUnsendLog matches a literal equal to
     * recordUnsendLocationLog.
     */
    public static final String recordWhereAreYouLog = "WHERE_ARE_YOU_LOG";
    public static final String recordUnsendLocationLog = "UNSEND_LOCATION_LOG";
    public static final String recordLineNotifyAPI   = "LINE_NOTIFY_API";
    public static final String recordLineNotifyToken = "LINE_NOTIFY_TOKEN";
    public static final String recordTelegramChatId = "TELEGRAM_CHAT_ID";
    public static final String recordGoogleSheetId = "GOOGLE_SHEET_ID";
    public static final String recordWatcherSheetId = "WATCHER_SHEET_ID";
    public static final String recordMyDownloadMap = "DOWNLOAD_MAP_URL";
    public static final String recordMyDownloadStyle = "DOWNLOAD_STYLE_URL";
    public static final String recordMyDownloadDEM = "DOWNLOAD_DEM_URL";

    //region - DB Table
    static final String tableNameGPX    = "GPX";
    static final String tableNameWPT    = "WPT";
    static final String tableNameTRK    = "TRK";
    static final String tableNameTRKPT  = "TRKPT";
    static final String tableNameMarker = "MARKER";
    static final String tableNameCCTV   = "CCTV";
    static final String tableNameCLH    = "CLH";
    static final String tableNameCLD    = "CLD";

    /**
     * One GPX row heads each recording. TOTAL_DISTANCE and TOTAL_TIME are filled by
     * reCalculateGPX; getGpxTimeDistance treats them as meters and milliseconds.
     */
    static final String tblRecGPX =
            "CREATE TABLE IF NOT EXISTS GPX "
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " + " NAME           VARCHAR(80),"
                    + " START_TIME     DATETIME,"
                    + " TOTAL_TIME     DECIMAL(15,1),"
                    + " TOTAL_DISTANCE DECIMAL(12,5),"
                    + " REMARK         VARCHAR(80) " + " )";

    /**
     * SYMBOL, MEDIA and PATH were added in schema version 2; onUpgrade adds the same columns to a
     * version 1 table, so the two definitions must stay in step.
     */
    static final String tblRecWPT =
            "CREATE TABLE IF NOT EXISTS WPT "
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " + " GPX_ID INTEGER,"
                    + " LAT    DECIMAL(11,6),"
                    + " LON    DECIMAL(11,6),"
                    + " ELE    DECIMAL(8,1)," + " TIME   DATETIME,"
                    + " NAME   VARCHAR(80)," + " CMT    VARCHAR(80), "
                    + " SYMBOL TEXT DEFAULT 'MARKER',"
                    + " MEDIA  INTEGER DEFAULT 0,"
                    + " PATH   TEXT"
                    +  " )";

    /**
     * Column order used by both WptPutFiledValue overloads and by outputGPXfile through index: 1
     * LAT, 2 LON, 3 ELE, 4 TIME, 5 NAME, 6 CMT, 7 SYMBOL, 8 MEDIA, 9 PATH. Reordering the array
     * changes which value lands in which column.
     */
    public static final String[] fldRecWPT = {"GPX_ID", "LAT", "LON", "ELE", "TIME", "NAME", "CMT",
            "SYMBOL", "MEDIA", "PATH"};

    /**
     * Optional per-track names. Rows are added by TRKinsert, newTRKRecord and reCreateTRK, and
     * getTrkName falls back to a generated name when no row matches GPX_ID and TRK_ID.
     */
    static final String tblRecTRK =
            "CREATE TABLE IF NOT EXISTS TRK "
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + " GPX_ID INTEGER,"
                    + " TRK_ID INTEGER,"
                    + " NAME   VARCHAR(80)"
                    + " )";

    static final String[] fldRecTRK = {"GPX_ID", "TRK_ID", "NAME"};

    /**
     * Track points. TRK_ID splits a recording into tracks and TRKSEQ_ID orders points within a
     * track. TIME holds UTC text, and an empty string where no time was given.
     */
    static final String tblRecTRKPT =
            "CREATE TABLE IF NOT EXISTS TRKPT "
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + " GPX_ID INTEGER,"
                    + " TRK_ID INTEGER,"
                    + " TRKSEQ_ID INTEGER,"
                    + " LAT    DECIMAL(11,6),"
                    + " LON    DECIMAL(11,6),"
                    + " ELE    DECIMAL(8,1)," + " TIME   DATETIME"
                    +  " )";

    /**
     * Index 1 is TRK_ID, 3 LAT, 4 LON, 5 ELE, 6 TIME; reCalculateGPX, getTrackNearTime and
     * outputGPXfile read columns by these positions.
     */
    public static final String[] fldRecTRKPT =
            {"GPX_ID", "TRK_ID", "TRKSEQ_ID", "LAT", "LON", "ELE", "TIME"};

    /**
     * Markers are grouped by TYPE. Certain TYPE literals carry meaning in this class:
     * getLastWpt2DBmarker rebuilds one type and moveDBmarker2WPT consumes another.
     */
    static final String tblMarker =
            "CREATE TABLE IF NOT EXISTS MARKER "
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + " NAME VARCHAR(60), "
                + " LAT  DECIMAL(10,6),"
                + " LON  DECIMAL(10,6)," + " TYPE VARCHAR(30)," + " REMARK VARCHAR(60),"
                + " ELE    DECIMAL(8,1) DEFAULT 0,"
                + " SYMBOL TEXT DEFAULT 'MARKER'"
                +  " )";

    /**
     * Index order differs from the table: 5 is ELE and 6 is SYMBOL, both added after the first
     * five. MarkerPutFiledValue and moveDBmarker2WPT depend on these positions.
     */
    static final String[] fldMarker = {"NAME", "LAT", "LON", "TYPE", "REMARK","ELE","SYMBOL"};

    static final String tblCCTV =
            "CREATE TABLE IF NOT EXISTS CCTV "
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + " ID   VARCHAR(60), "
                + " NAME VARCHAR(60), "
                + " LAT  DECIMAL(10,6)," + " LON  DECIMAL(10,6),"
                + " URI  VARCHAR(255), "
                + " ROADNAME VARCHAR(255), "
                + " TYPE VARCHAR(30)," + " REMARK VARCHAR(60),"
                + " LINKID VARCHAR(60)" + " )";

    /**
     * Checklist headers. TQTY is the total that reCalculateCLH rebuilds from the CLD detail rows;
     * UM is the unit text.
     */
    static final String tblCLH =
            "CREATE TABLE IF NOT EXISTS CLH "
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " + " NAME   VARCHAR(60),"
                + " TIME   DATETIME," + " TQTY   DECIMAL(15,3)," + " UM     VARCHAR(6) " + " )";

    /**
     * Checklist detail rows, linked to CLH by CLH_ID. SEQ is text, so ordering by it is lexical;
     * ISOK is compared in upper case by getCLDcount.
     */
    static final String tblCLD =
            "CREATE TABLE IF NOT EXISTS CLD "
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " + " CLH_ID INTEGER,"
                + " SEQ    VARCHAR(10)," + " NAME   VARCHAR(60)," + " QTY    DECIMAL(15,3),"
                + " UV     DECIMAL(15,3)," + " CMT    VARCHAR(80)," + " ISOK   VARCHAR(2) " + " )";

    static final String[] fldCCTV  = {"ID", "NAME", "LAT", "LON", "URI", "ROADNAME", "TYPE", "REMARK", "LINKID"};
    static final String[] fldRecGPX = {"NAME", "START_TIME", "TOTAL_TIME", "TOTAL_DISTANCE", "REMARK"};
    /**
     * Order is NAME, TIME, TQTY, UM, matching CLHPutFiledValue's index use.
     */
    static final String[] fldCLH = {"NAME", "TIME", "TQTY", "UM"};
    /**
     * Order CLH_ID, SEQ, NAME, QTY, UV, CMT, ISOK. It also serves as the whitelist of column names
     * that getCLDnameList accepts.
     */
    static final String[] fldCLD =
            {"CLH_ID", "SEQ", "NAME", "QTY", "UV", "CMT", "ISOK"};

    /**
     * Cursor fields shared across methods. The select methods hand them to callers, who must close
     * them, and each new call reassigns the field.
     */
    Cursor recGPX;
    Cursor recWPT;
    Cursor recTRK;
    Cursor recTRKPT;
    Cursor recMarker;
    Cursor recCLH;
    Cursor recCLD;
    //endregion

    private WadiDBHelper(Context ctx, SQLiteDatabase.CursorFactory fac, int ver) {
        // getWritableDatabase below makes SQLiteOpenHelper run onCreate or onUpgrade right away.
        // Those two methods use only their own argument, so they do not need tool, which is
        // assigned later.
        super(ctx, dbName, fac, ver);
        this.mContext = ctx;
        // Default folder under external storage; setWADI_PATH can replace it.
        this.WADI_PATH = ROOT + File.separator + "wadi" + File.separator;
        this.WADI_VERSION = "5.8.3";
        db = this.getWritableDatabase();
        this.tool = new BalaTool(mContext);
        // tool has to exist before this call, so the version lookup comes last.
        this.WADI_VERSION = tool.getWadiVersion(mContext);
    }

    /**
     * Returns the existing instance whenever one exists, so factory and DB_VERSION take effect
     * only on the first call. The application context is kept so the helper does not hold on to
     * the caller's Activity.
     */
    public static synchronized WadiDBHelper getInstance(Context context, SQLiteDatabase.CursorFactory factory, int DB_VERSION) {
        if (mInstance == null) {
            mInstance = new WadiDBHelper(context.getApplicationContext(), factory, DB_VERSION);
        }
        return mInstance;
    }

    // region - Override SqliteOpenHelper
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Runs only when the database file is new; each statement uses IF NOT EXISTS, so running
        // it again on existing tables changes nothing.
        sqLiteDatabase.execSQL(tblRecGPX);
        sqLiteDatabase.execSQL(tblRecWPT);
        sqLiteDatabase.execSQL(tblRecTRK);
        sqLiteDatabase.execSQL(tblRecTRKPT);
        sqLiteDatabase.execSQL(tblMarker);
        sqLiteDatabase.execSQL(tblCCTV);
        sqLiteDatabase.execSQL(tblCLH);
        sqLiteDatabase.execSQL(tblCLD);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Guards against a downgrade or a same-version call; no schema work is done in that case.
        if (oldVersion >= newVersion){
            return;
        }
        sqLiteDatabase.beginTransaction();
        // Each case ends with break, so one call runs only the steps for its own oldVersion. Any
        // oldVersion other than 1, 2 or 3 skips setTransactionSuccessful, and endTransaction then
        // rolls back an empty transaction.
        switch (oldVersion) {
            case 1:
                // Version 1 tables lack the columns that version 3 code writes. ALTER TABLE adds
                // them with the same defaults that the CREATE statements give to new databases.
                sqLiteDatabase.execSQL("ALTER TABLE MARKER ADD ELE    DECIMAL(8,1) DEFAULT 0");
                sqLiteDatabase.execSQL("ALTER TABLE MARKER ADD SYMBOL TEXT DEFAULT 'MARKER'");
                sqLiteDatabase.execSQL("ALTER TABLE WPT    ADD SYMBOL TEXT DEFAULT 'MARKER'");
                sqLiteDatabase.execSQL("ALTER TABLE WPT    ADD MEDIA  INTEGER DEFAULT 0");
                sqLiteDatabase.execSQL("ALTER TABLE WPT    ADD PATH   TEXT ");
                // tblRecTRK uses IF NOT EXISTS, so this is harmless when TRK is already there.
                sqLiteDatabase.execSQL(tblRecTRK);
                sqLiteDatabase.setTransactionSuccessful();
                break;
            case 2:
                sqLiteDatabase.execSQL(tblRecTRK);
                sqLiteDatabase.setTransactionSuccessful();
                break;
            case 3:
                sqLiteDatabase.setTransactionSuccessful();
                break;
        }
        sqLiteDatabase.endTransaction();
    }
    //endregion
    
    public void setWADI_PATH(String wadi_path) {
        if (wadi_path != null) {
            this.WADI_PATH = wadi_path;
            this.tool.setWADI_PATH(wadi_path);
        }
    }

    // region - 通用功能
    public int getRecordCount(String sqlQuery){
        Cursor recTmp = db.rawQuery(sqlQuery, null);
        int count = recTmp.getCount();
        recTmp.close();
        return count;
    }

    /**
     * whereSQL is appended right after "WHERE 1=1 ", so it must start with AND. For example, " AND
     * TYPE='A'" gives "SELECT * FROM MARKER WHERE 1=1  AND TYPE='A'". A null or empty value counts
     * every row.
     */
    public int getRecordCount(String tableName, String whereSQL){
        String query = "SELECT * FROM " + tableName + " WHERE 1=1 ";
        if (whereSQL != null && whereSQL.length()>0){
            query += whereSQL;
        }
        return getRecordCount(query);
    }

    /**
     * Maps a display label to its tables and wipes them by dropping and recreating them. An
     * unknown label does nothing. DROP TABLE here has no IF EXISTS, so the table must exist or
     * execSQL throws.
     */
    public void rebuidTable(String tableName) {
        if (tool.isEmptyString(tableName)){
            return;
        }
        switch (tableName) {
            case "座標庫":
                db.execSQL("DROP TABLE MARKER");
                db.execSQL(tblMarker);
                break;
            case "即時影像座標庫":
                db.execSQL("DROP TABLE CCTV");
                db.execSQL(tblCCTV);
                break;
            case "查檢表":
                // The checklist label clears both CLD and CLH, so no detail rows survive pointing
                // at deleted headers.
                db.execSQL("DROP TABLE CLD");
                db.execSQL(tblCLD);
                db.execSQL("DROP TABLE CLH");
                db.execSQL(tblCLH);
                break;
        }
    }

    // endregion

    // region - Table Marker
    public int MarkerDeleteByType(String type) {
        if (type == null){
            return 0;
        }
        if (type.equals("全部")) {
            return MarkerDelete("1=1");
        }
        return db.delete(tableNameMarker, "TYPE=?", new String[]{type});
    }

    /**
     * The where clause runs as raw SQL with no arguments. Callers pass "1=1" to delete everything,
     * and an empty clause deletes nothing.
     */
    public int MarkerDelete(String where) {
        if (tool.isEmptyString(where)){
            return 0;
        }
        return db.delete(tableNameMarker, where, null);
    }

    public void MarkerInsert(String name, double lat, double lng,double ele, String type,
                             String remark, String symbol) {
        ContentValues newMarker =
                MarkerPutFiledValue(name,lat,lng,ele,type,remark,symbol);
        db.insert(tableNameMarker, null, newMarker);
    }

    public void MarkerUpdate(int markerRowId, String name, double lat, double lng, double ele,
                             String type, String remark, String symbol) {
        ContentValues editMarker =
                MarkerPutFiledValue(name,lat,lng,ele,type,remark,symbol);
        // Overwrites all seven marker columns of the row with this _id; no row is touched when the
        // id does not exist.
        db.update(tableNameMarker, editMarker, "_id" + "=" + markerRowId, null);
    }
    private ContentValues MarkerPutFiledValue(String name, double lat, double lng, double ele,
                                              String type, String remark, String symbol) {
        // Coordinates and elevation are stored as strings built by concatenation, for example 25.5
        // gives "25.5". The NUMERIC affinity of the DECIMAL columns turns such text back into
        // numbers. The capacity of 5 is only an initial size; seven values are put.
        ContentValues initialValues = new ContentValues(5);
        initialValues.put(fldMarker[0], name);
        initialValues.put(fldMarker[1], "" + lat);
        initialValues.put(fldMarker[2], "" + lng);
        initialValues.put(fldMarker[5], "" + ele);
        initialValues.put(fldMarker[3], type);
        initialValues.put(fldMarker[4], remark);
        initialValues.put(fldMarker[6], symbol);
        return initialValues;
    }

    /**
     * Lists the distinct marker types, or returns null when the table is empty. bAll puts "全部"
     * first, and bWithCount appends " (n )" to each type. For example, types A with 3 rows and B
     * with 1 row, with both flags set, give {"全部", "A (3 )", "B (1 )"}.
     */
    public String[] getDBMarkerTypeList(boolean bWithCount, boolean bAll){
        String query = "SELECT [TYPE], COUNT(*) AS COUNT FROM MARKER GROUP BY [TYPE] ";
        String[] result = null;
        int Idx = 0;
        Cursor cursor = db.rawQuery(query, null);
        int nType = cursor.getCount();
        if (nType > 0) {
            if (bAll){
                // One extra slot is reserved for the leading "全部", so Idx starts at 1 for the
                // grouped rows.
                result = new String[nType + 1];
                result[Idx]= "全部";
                Idx++;
            } else {
                result = new String[nType];
            }
            if (cursor.moveToFirst()) {
                do {
                    String sType = cursor.getString(0);
                    int count = 0;
                    if (bWithCount){
                        count = cursor.getInt(1);
                        sType = String.format(sType+" (%d )",count);
                    }
                    result[Idx] = sType;
                    Idx++;
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Returns 0 for an empty type. "全部" counts every marker through getRecordCount with no filter,
     * and any other type is bound as a parameter.
     */
    public int getMarkerCount (String markerType){
        int count = 0;
        if (tool.isEmptyString(markerType)){
            return count;
        }
        if (markerType.equals("全部")) {
            return getRecordCount("MARKER", "");
        }
        Cursor recTmp = db.rawQuery("SELECT * FROM MARKER WHERE 1=1  AND TYPE=?",
                new String[]{markerType});
        count = recTmp.getCount();
        recTmp.close();
        return count;
    }

    /**
     * Rebuilds the "留守" markers from scratch: old ones are deleted first, so the SELECT below
     * leaves one fresh set and never appends to a stale one.
     */
    public void getLastWpt2DBmarker() {
        MarkerDeleteByType("留守");

        // For each CMT in the WHERE_ARE_YOU_LOG recording, the subquery finds its latest TIME, and
        // the join keeps only waypoints with that CMT and TIME. CMT becomes the marker NAME and
        // the time goes into REMARK. Two waypoints sharing a CMT and its latest TIME both become
        // markers. If no GPX has that name, GPX_ID compares to NULL and nothing is inserted.
        String query = "INSERT INTO MARKER (NAME, LAT, LON, TYPE, REMARK, ELE, SYMBOL) "
                + "SELECT WPT.CMT, WPT.LAT, WPT.LON,'留守', WPT.TIME, WPT.ELE, WPT.SYMBOL "
                + "FROM WPT "
                + "LEFT JOIN ( SELECT CMT, MAX(TIME) AS TIME FROM WPT WHERE WPT.GPX_ID="
                +            "(SELECT _id FROM GPX WHERE GPX.NAME='"+recordWhereAreYouLog+"')"
                +    " GROUP BY CMT) A ON A.CMT=WPT.CMT AND A.TIME=WPT.TIME "
                + " WHERE A.CMT IS NOT NULL "
                + " AND WPT.GPX_ID="
                +   "(SELECT _id FROM GPX WHERE GPX.NAME='"+recordWhereAreYouLog+"') "
                +" ORDER BY WPT.TIME "
        ;
        db.execSQL(query);
    }

    /**
     * A null marker is reported as existing. Otherwise it matches a waypoint of this recording by
     * NAME and by LAT and LON printed to six decimals. A stored value with more decimals, such as
     * 25.1234567, does not equal the literal 25.123457. String.valueOf turns a null name into the
     * text "null".
     */
    public boolean isMarkerExists(int gpx_id, GpxMarker marker) {
        if (marker == null){
            return true;
        }
        String query = String.format("SELECT * FROM WPT WHERE GPX_ID=%d"+
                " AND LAT=%.6f"+" AND LON=%.6f AND NAME=?",gpx_id,marker.lat,marker.lon);
        Cursor recTmp = db.rawQuery(query,new String[]{String.valueOf(marker.name)});
        int count = recTmp.getCount();
        recTmp.close();
        return (count>0);
    }

    //移動 DBmarker 至 WPT 資料表
    public void moveDBmarker2WPT(int gpx_id){

        // The recording id is joined into the text now, while "%d" stays as a placeholder that
        // String.format fills with each marker _id inside the loop.
        String query = "INSERT INTO WPT (GPX_ID, LAT, LON, ELE, NAME, SYMBOL, CMT) "
                +" SELECT " + gpx_id
                +", LAT, LON, ELE, NAME, SYMBOL, REMARK "
                +"  FROM MARKER WHERE _id =%d";
        //只移動測量距離的座標點至GPX排除標記或路徑
        recMarker = db.rawQuery("SELECT * FROM MARKER WHERE TYPE='測量距離'", null);
        // Only markers of type "測量距離" are processed. Each one is copied into WPT unless a waypoint
        // of this recording already has the same LAT and LON. It is then deleted from MARKER
        // either way, so repeated calls do not copy it twice.
        if (recMarker.getCount() >= 1) { // 有記錄
            if (recMarker.moveToFirst()) {
                do { // 測量座標點每一筆
                    int idm = recMarker.getInt(0);
                    double lat = recMarker.getDouble(recMarker.getColumnIndex(fldMarker[1]));
                    double lng = recMarker.getDouble(recMarker.getColumnIndex(fldMarker[2]));
                    double ele = recMarker.getDouble(recMarker.getColumnIndex(fldMarker[5]));
                    String name = recMarker.getString(recMarker.getColumnIndex(fldMarker[0]));
                    if (tool.isEmptyString(name)){
                        name = "測量距離";
                    }
                    String symbol = recMarker.getString(recMarker.getColumnIndex(fldMarker[6]));
                    if (tool.isEmptyString(symbol)){
                        symbol = "測量距離";
                    }
                    // The EXISTS test compares the stored coordinates directly, so only exact
                    // matches count as duplicates; a point that differs in the last decimal is
                    // copied.
                    recWPT = db.rawQuery
                        (String.format("SELECT * FROM WPT WHERE GPX_ID=%d "+
                            " AND EXISTS (SELECT * FROM MARKER WHERE _id=%d "+
                            "AND MARKER.LAT=WPT.LAT AND MARKER.LON=WPT.LON) "
                            , gpx_id, idm), null);
                    if (recWPT.getCount()<1) {
                        db.execSQL(String.format(query, idm));
                    }
                    recWPT.close();
                    MarkerDelete(String.format("_id=%d", idm)); //刪除記錄DBMarker
                } while (recMarker.moveToNext());
            }
        }
        recMarker.close();
    }
    // endregion

    // region - Table CCTV
    public int CCTVDelete(String whereClause) {
        if (whereClause.length() < 1) {
            return 0;
        }
        return db.delete(tableNameCCTV, whereClause, null);
    }

    public void CCTVinsert(String id, String name, String uri, double lat, double lng,  String type,
                           String remark, String strRoadname, String linkid) {
        ContentValues newCctv = CCTVPutFiledValue(id, name, uri, lat, lng, type, remark, strRoadname, linkid);
        db.insert(tableNameCCTV, null, newCctv);
    }

    /**
     * Argument order (id, name, uri, lat, ...) differs from the column order in fldCCTV; each put
     * names its column, so the mapping holds despite the difference.
     */
    private ContentValues CCTVPutFiledValue(String id, String name, String uri, double lat,
                                            double lng, String type, String remark, String strRoadName, String linkid) {
        ContentValues initialValues = new ContentValues(9);
        initialValues.put(fldCCTV[0], id);
        initialValues.put(fldCCTV[1], name);
        initialValues.put(fldCCTV[2], lat + "");
        initialValues.put(fldCCTV[3], lng + "");
        initialValues.put(fldCCTV[4], uri);
        initialValues.put(fldCCTV[5], strRoadName);
        initialValues.put(fldCCTV[6], type);
        initialValues.put(fldCCTV[7], remark);
        initialValues.put(fldCCTV[8], linkid);
        return initialValues;
    }

    /**
     * strTabel is the column to group by, not a table name. strWhere is appended after "WHERE 1=1
     * ", so it must be empty or start with AND. The result has the same shape as
     * getDBMarkerTypeList, but counts are formatted " (n)" with no space before the parenthesis.
     */
    public String[] getCCTYtype(boolean bAll, boolean bWithCount, String strTabel, String strWhere) {
        String query = "SELECT " + strTabel + ", COUNT(*) AS COUNT FROM CCTV" +
                        " WHERE 1=1 "+ strWhere +" GROUP BY "+strTabel;
        // Creates CCTV if missing so the grouped query below cannot fail on a database that lacks
        // the table. The statement repeats tblCCTV and must be kept in step with it.
        db.execSQL("CREATE TABLE IF NOT EXISTS CCTV "
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + " ID   VARCHAR(60), "
                + " NAME VARCHAR(60), "
                + " LAT  DECIMAL(10,6)," + " LON  DECIMAL(10,6),"
                + " URI  VARCHAR(255), "
                + " ROADNAME VARCHAR(255), "
                + " TYPE VARCHAR(30)," + " REMARK VARCHAR(60),"
                + " LINKID VARCHAR(60)" + " )");

        String[] result = null;
        int Idx = 0;
        Cursor cursor = db.rawQuery(query, null);
        int nType = cursor.getCount();
        if (nType > 0) {
            if (bAll) {
                result = new String[nType + 1];
                result[Idx]= "全部";
                Idx++;
            } else {
                result = new String[nType];
            }
            if (cursor.moveToFirst()) {
                do {
                    String strName = cursor.getString(0);
                    int count = 0;
                    if (bWithCount){
                        count = cursor.getInt(1);
                        strName = String.format(strName+" (%d)",count);
                    }
                    result[Idx] = strName;
                    Idx++;
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        return result;
    }
    // endregion

    // region - Table GPX
    public int GPXdelete(String where) {
        if (where.length() < 1) {
            return 0;
        }
        return db.delete(tableNameGPX, where, null);
    }

    /**
     * Inserts a row under a temporary name built from the current time, looks up its id by that
     * name, and then renames it when gpx_name is given. The lookup assumes no other row already
     * carries the temporary name. REMARK keeps the temporary name after the rename.
     */
    public int newGPXRecord(String gpx_name) {
        int id = -1;
        String defaultGpxName = tool.Date2String(new Date());
        GPXinsert(defaultGpxName, new Date(), 0, (double) (0), defaultGpxName);
        id = getGPXidByName(defaultGpxName);
        if (gpx_name != null && gpx_name.length()> 0) {
            String sql = "UPDATE GPX SET NAME=? WHERE _id=" + id + ";";
            db.execSQL(sql, new Object[]{gpx_name});
        }
        return id;
    }

    /**
     * Returns -1 when no row has this name, and the first row's _id when several do.
     * String.valueOf keeps the bound argument non-null.
     */
    public int getGPXidByName(String gpx_name) {
        int id = -1;
        String query = "SELECT * FROM GPX WHERE NAME=?";
        recGPX = db.rawQuery(query, new String[]{String.valueOf(gpx_name)});
        if (recGPX.moveToFirst()) {
            id = recGPX.getInt(0);
        }
        recGPX.close();
        return id;
    }

    public void GPXinsert(String name, Date startTime, float totalTime, Double totalDistance,
                          String remark) {
        ContentValues newgpx = GPXputFiledValue(name, startTime, totalTime, totalDistance, remark);
        db.insert(tableNameGPX, null, newgpx);
    }

    public void GPXupdate(int id, String name, Date startTime, float totalTime, Double totalDistance,
                          String remark) {
        ContentValues updategpx = GPXputFiledValue(name, startTime, totalTime, totalDistance, remark);
        db.update(tableNameGPX, updategpx, "_id" + "=" + id, null);
    }

    /**
     * START_TIME is formatted in UTC with DATE_FORMAT_UTC, so readers must convert with
     * tool.UTC2Local before showing local time. A new SimpleDateFormat is made on each call.
     */
    private ContentValues GPXputFiledValue(String name, Date startTime, float totalTime, Double totalDistance,
                                          String remark) {
        SimpleDateFormat dateFormatUTC = new SimpleDateFormat(DATE_FORMAT_UTC);
        dateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        String start_time = dateFormatUTC.format(startTime);
        ContentValues initialValues = new ContentValues(5);
        initialValues.put(fldRecGPX[0], name);
        initialValues.put(fldRecGPX[1], start_time);
        initialValues.put(fldRecGPX[2], totalTime);
        initialValues.put(fldRecGPX[3], totalDistance);
        initialValues.put(fldRecGPX[4], remark);
        return initialValues;
    }

    /**
     * Returns an existing id for the name, or creates a zero-total row named gpx_name and returns
     * its new id.
     */
    public int getOrNewGpxId(String gpx_name) {
        int gpx_id = getGPXidByName(gpx_name);
        if (gpx_id<0){
            GPXinsert(gpx_name, new Date(), 0, (double) 0, gpx_name);
            gpx_id = getGPXidByName(gpx_name);
        }
        return gpx_id;
    }

    /**
     * Returns "" when no row has this id.
     */
    public String getGpxName(int gpx_id) {
        String gpxName = "";
        String sql = "SELECT * FROM GPX WHERE _id="+ gpx_id;
        Cursor recTmp = db.rawQuery(sql, null);
        if (recTmp.moveToFirst()) {
            gpxName = recTmp.getString(recTmp.getColumnIndex("NAME"));
        }
        recTmp.close();
        return gpxName;
    }

    public String getGpxStartTime(int gpx_id) {
        String startTime = "";
        String sql = "SELECT * FROM GPX WHERE _id="+ gpx_id;
        Cursor recTmp = db.rawQuery(sql, null);
        if (recTmp.moveToFirst()) {
            startTime = recTmp.getString(recTmp.getColumnIndex("START_TIME"));
        }
        recTmp.close();
        return startTime;
    }

    /**
     * An aggregate without GROUP BY always returns one row, so moveToFirst succeeds and the result
     * is null when the recording has no points. Points saved without a time hold "", which sorts
     * before any timestamp, so MIN returns "" if any point lacks a time.
     */
    public String getGpxMinTime(int gpx_id) {
        String minTime = "";
        String sql = "SELECT MIN(TIME) FROM TRKPT WHERE GPX_ID="+ gpx_id;
        Cursor recTmp = db.rawQuery(sql, null);
        if (recTmp.moveToFirst()) {
            minTime = recTmp.getString(0);
        }
        recTmp.close();
        return minTime;
    }

    public String getGpxMaxTime(int gpx_id) {
        String maxTime = "";
        String sql = "SELECT MAX(TIME) FROM TRKPT WHERE GPX_ID="+ gpx_id;
        Cursor recTmp = db.rawQuery(sql, null);
        if (recTmp.moveToFirst()) {
            maxTime = recTmp.getString(0);
        }
        recTmp.close();
        return maxTime;
    }

    /**
     * Shows distance as km and time as hours-minutes-seconds. For example, TOTAL_DISTANCE 12345.6
     * and TOTAL_TIME 3723000 give "距離:12.346km" and tool.second2HHMMSS(3723). A missing row shows
     * zeros.
     */
    public String getGpxTimeDistance(int gpx_id) {
        String result="";
        //region #GPX
        String sql = "SELECT TOTAL_DISTANCE, TOTAL_TIME FROM GPX WHERE _id="+ gpx_id;
        Cursor recTmp = db.rawQuery(sql, null);
        double distance = 0;
        long totalTime = 0;
        if (recTmp.moveToFirst()) {
            distance = recTmp.getDouble(recTmp.getColumnIndex("TOTAL_DISTANCE"));
            totalTime = recTmp.getLong(recTmp.getColumnIndex("TOTAL_TIME"));
        }
        recTmp.close();
        //endregion
        result = String.format("距離:%.3fkm\n時間:%s", (distance/1000.0),
                    tool.second2HHMMSS(totalTime/1000));
        return result;
    }

    /**
     * Rebuilds TOTAL_DISTANCE, TOTAL_TIME and START_TIME from the points, sorted by track, then
     * sequence, then time, then insert order. Distance adds tool.calDistance between consecutive
     * points of the same track. Time adds, per track, the last point's time minus its first
     * point's time. For example, track 1 at 0, 60 and 120 s and track 2 at 300 and 360 s give 120
     * + 60 = 180 s, stored as 180000 ms.
     */
    public void reCalculateGPX(int gpx_id){
        String query = "SELECT * FROM TRKPT WHERE GPX_ID="+gpx_id+" ORDER BY TRK_ID, TRKSEQ_ID, TIME, _id";

        Date gpxStartTime = null;
        double totalDistance = 0;
        long  totalTime = 0;
        // Placeholder; the first row overwrites it below so that the first loop pass does not
        // count as a track change.
        int oldTrk = -9999;
        Date trkStartTime = null;
        double oldLat = 0;
        double oldLon = 0;
        Date oldTime = null;
        int countTRKPT = 0;
        double disTRK;

        Cursor recTmp = db.rawQuery(query, null);
        if (recTmp.moveToFirst()){
            oldTrk = recTmp.getInt(recTmp.getColumnIndex(fldRecTRKPT[1]));
            oldLat = recTmp.getDouble(recTmp.getColumnIndex(fldRecTRKPT[3]));
            oldLon = recTmp.getDouble(recTmp.getColumnIndex(fldRecTRKPT[4]));
            String time = recTmp.getString(recTmp.getColumnIndex(fldRecTRKPT[6]));
            if (time != null && time.length()>0){
                time = tool.UTC2Local(time);
            }
            gpxStartTime = tool.string2Date(time);
            oldTime = gpxStartTime;
            trkStartTime = oldTime;
            do {
                int trk = recTmp.getInt(recTmp.getColumnIndex(fldRecTRKPT[1]));
                double lat = recTmp.getDouble(recTmp.getColumnIndex(fldRecTRKPT[3]));
                double lon = recTmp.getDouble(recTmp.getColumnIndex(fldRecTRKPT[4]));
                String timeStr = recTmp.getString(recTmp.getColumnIndex(fldRecTRKPT[6]));
                if (timeStr != null && timeStr.length()>0){
                    timeStr = tool.UTC2Local(timeStr);
                }
                Date trktime = tool.string2Date(timeStr);
                // START_TIME becomes the earliest point time across all tracks, even if that point
                // is not the first row in sort order. Points without a time are passed over.
                if (trktime != null && (gpxStartTime == null || trktime.getTime() < gpxStartTime.getTime())){
                    gpxStartTime = trktime;
                }
                // On a new track, the previous track's span is added, and the previous position is
                // reset to the current point. The gap between tracks is therefore measured from
                // the point to itself, not across the jump.
                if (trk != oldTrk){
                    if (trkStartTime!=null && oldTime!=null){
                        totalTime += oldTime.getTime() - trkStartTime.getTime();
                    }
                    // This may be null when the first point of the track has no time; that track
                    // then adds no time.
                    trkStartTime = trktime;

                    countTRKPT = 0;
                    oldLat = lat;
                    oldLon = lon;
                }
                disTRK = tool.calDistance(lat,lon,oldLat,oldLon);
                totalDistance += disTRK;
                countTRKPT ++;

                oldLat = lat;
                oldLon = lon;
                oldTime = trktime;
                oldTrk = trk;
            }while (recTmp.moveToNext());
            // The loop adds a track's span only when the next track starts, so the last track is
            // added here. If its final point has no time, oldTime is null and this track adds
            // nothing.
            if (countTRKPT>0 && trkStartTime!=null && oldTime!=null){
                totalTime += oldTime.getTime() - trkStartTime.getTime();
            }
        }
        recTmp.close();
        String sql = " SET TOTAL_DISTANCE=%.2f, TOTAL_TIME=%d ";
        sql = String.format(sql, totalDistance, totalTime);
        // START_TIME is written only when some point had a time, so a recording without times
        // keeps its old START_TIME. The %.2f and %d values come from String.format using the
        // default locale.
        sql = "UPDATE GPX"+ (gpxStartTime == null? sql:
                sql + String.format(", START_TIME='%s' ", tool.Date2UTC(gpxStartTime)))
                + " WHERE _id=" + gpx_id + ";";
        db.execSQL(sql);
    }

    /**
     * Overwrites START_TIME with the given Date as UTC text from tool.Date2UTC.
     */
    public void renewGpxStartTime(int gpx_id, Date gpxStartTime) {
        String sql = "UPDATE GPX SET START_TIME='"+tool.Date2UTC(gpxStartTime)+"'  WHERE _id=" + gpx_id + ";";
        db.execSQL(sql);
    }
    // endregion

    // region - Table WPT
    public Cursor WPTselect(String where) {
        String query = "SELECT * FROM WPT "+where;
        recWPT = db.rawQuery(query, null);
        return recWPT;
    }

    /**
     * Deletes by raw clause; an empty clause deletes nothing and returns 0.
     */
    public int WPTdelete(String where) {
        if (where.length() < 1) {
            return 0;
        }
        return db.delete(tableNameWPT, where, null);
    }

    public void WPTinsert(Integer gpx_id, double lat, double lng, double ele,
                          String time, String name, String remark, String symbol) {
        ContentValues newwpt = WptPutFiledValue(gpx_id, lat, lng, ele, time, name, remark, symbol);
        db.insert(tableNameWPT, null, newwpt);
    }

    public void WPTinsert(Integer gpx_id, GpxPoint gpxWpt, String name, String remark, String symbol) {
        ContentValues newwpt =
                WptPutFiledValue(gpx_id, gpxWpt.lat, gpxWpt.lon, gpxWpt.ele, gpxWpt.time, name, remark, symbol);
        db.insert(tableNameWPT, null, newwpt);
    }

    /**
     * A marker without a picture gets the form with no MEDIA or PATH, so the table defaults apply
     * (MEDIA 0, PATH null). A picture sets MEDIA to 1 and PATH to picPath.
     */
    public void WPTinsert(Integer gpx_id, GpxMarker gpxMarker) {
        ContentValues newwpt;
        if (tool.isEmptyString(gpxMarker.picPath)) {
            newwpt = WptPutFiledValue(gpx_id, gpxMarker.lat, gpxMarker.lon, gpxMarker.ele, gpxMarker.time,
                    gpxMarker.name, gpxMarker.remark, gpxMarker.symbol);
        } else {
            newwpt = WptPutFiledValue(gpx_id, gpxMarker.lat, gpxMarker.lon, gpxMarker.ele, gpxMarker.time,
                    gpxMarker.name, gpxMarker.remark, gpxMarker.symbol,1,gpxMarker.picPath);
        }
        db.insert(tableNameWPT, null, newwpt);
    }

    /**
     * Skips the insert when this recording already has a waypoint at the same six-decimal LAT and
     * LON, whatever its name. Returns true only when a row was inserted.
     */
    public boolean WPTinsertUnique(Integer gpx_id, double lat, double lng, double ele,
                                   String time, String name, String remark, String symbol) {
        ContentValues newwpt;
        int wpt_id = -1;
        String sql = String.format("SELECT * FROM WPT WHERE GPX_ID=%d AND LAT=%.6f AND LON=%.6f "
                              , gpx_id, lat,lng);
        Cursor cursor = db.rawQuery(sql,null);
        if (cursor.moveToFirst()){
            wpt_id = cursor.getInt(0);
        }
        cursor.close();
        if (wpt_id <0) {
            newwpt = WptPutFiledValue(gpx_id, lat, lng, ele, time, name, remark, symbol);
            db.insert(tableNameWPT, null, newwpt);
        }
        return (wpt_id<0);
    }

    public void WPTinsert(Integer gpx_id, double lat, double lng, double ele,
                          String time, String name, String remark, String symbol,
                          int media, String path) {
        ContentValues newwpt = WptPutFiledValue(gpx_id, lat, lng, ele, time, name, remark, symbol,
                                                media, path);
        db.insert(tableNameWPT, null, newwpt);
    }

    public void WPTupdate(int wptId, Integer gpx_id, double lat, double lng, double ele,
                          String time, String name, String remark, String symbol) {
        // Uses the form without MEDIA and PATH, so an update keeps a waypoint's picture link
        // unchanged.
        ContentValues editwpt = WptPutFiledValue(gpx_id, lat, lng, ele, time, name, remark, symbol);
        db.update(tableNameWPT, editwpt, "_id" + "=" + wptId, null);
    }

    public void WPTupdate(int wptId, String name, String remark, String symbol) {
        String sql = "UPDATE WPT SET NAME=?, CMT=?, SYMBOL=? WHERE _id=" + wptId + ";";
        db.execSQL(sql, new Object[]{name, remark, symbol});
    }

    /**
     * field is put into the SQL as a column name and only value is bound. A field that is not a
     * WPT column makes execSQL throw.
     */
    public void WPTupdate(int wptId, String field, String value) {
        if (tool.isEmptyString(field)){
            return;
        }
        String sql = String.format("UPDATE WPT SET %s=? WHERE _id= %d ;", field, wptId);
        db.execSQL(sql, new Object[]{value});
    }

    public String getWptName(int wptId) {
        String wptName = "";
        String query = "SELECT * FROM WPT WHERE _id="+ wptId;
        Cursor cursor = db.rawQuery(query,null);
        if (cursor.moveToFirst()){
            wptName = cursor.getString(cursor.getColumnIndex("NAME"));
        }
        cursor.close();
        return wptName;
    }

    /**
     * Returns null when no row has this id. picPath is set to the same PATH value so code reading
     * either field sees the picture.
     */
    public GpxMarker getWptMarker(int wptId) {
        GpxMarker marker = null;
        String query = "SELECT * FROM WPT WHERE _id="+ wptId;
        Cursor cursor = db.rawQuery(query,null);
        if (cursor.moveToFirst()){
            marker = new GpxMarker();
            marker.name = cursor.getString(cursor.getColumnIndex("NAME"));
            marker.lat = cursor.getDouble(cursor.getColumnIndex("LAT"));
            marker.lon = cursor.getDouble(cursor.getColumnIndex("LON"));
            marker.ele = cursor.getDouble(cursor.getColumnIndex("ELE"));
            marker.time = cursor.getString(cursor.getColumnIndex("TIME"));
            marker.remark = cursor.getString(cursor.getColumnIndex("CMT"));
            marker.symbol = cursor.getString(cursor.getColumnIndex("SYMBOL"));
            marker.path   = cursor.getString(cursor.getColumnIndex("PATH"));
            marker.picPath = marker.path;
        }
        cursor.close();
        return marker;
    }

    /**
     * Next label from this recording's waypoint count, padded to three digits with a trailing dot.
     * For example, 4 existing rows give "005." and 1000 give "1001.".
     */
    public String getWptNextSeq(int gpx_id){
        String whereSql = " WHERE GPX_ID=" + gpx_id;
        //region - WPT
        String sql = String.format("SELECT  COUNT(*) AS COUNT FROM WPT %s ", whereSql);
        String nextSeq = "";
        Cursor cursor = db.rawQuery(sql,null);
        if (cursor.moveToFirst()){
            int count = cursor.getInt(cursor.getColumnIndex("COUNT"));
            count += 1;
            nextSeq = String.format(count>999?"%d.":"%03d.",count);
        }
        cursor.close();
        //endregion
        return nextSeq;
    }

    /**
     * Converts to local time only when the value has at least the 19 characters of a full
     * timestamp; shorter text is returned as stored.
     */
    public String getWptMaxTime(int gpx_id){
        String whereSql = " WHERE GPX_ID=" + gpx_id;
        //region - WPT
        String sql = String.format("SELECT MAX(TIME) AS TIME FROM WPT %s ", whereSql);
        String maxTime = "";
        Cursor cursor = db.rawQuery(sql,null);
        if (cursor.moveToFirst()){
            maxTime = cursor.getString(cursor.getColumnIndex("TIME"));
            if (!tool.isEmptyString(maxTime)){
                if (maxTime.length()>= 19) {
                    maxTime = tool.UTC2Local(maxTime);
                }
            }
        }
        cursor.close();
        //endregion
        return maxTime;
    }

    /**
     * Counts first to size the array, then fills it in the order the second query returns ids.
     * Returns null when the recording has no waypoints.
     */
    public int[] getWptIdList(int gpx_id){
        String whereSql = " WHERE GPX_ID=" + gpx_id;
        //region - WPT
        String sql = String.format("SELECT  COUNT(*) AS COUNT FROM WPT %s ", whereSql);
        int[] idList = null;
        int count = 0;
        Cursor cursor = db.rawQuery(sql,null);
        if (cursor.moveToFirst()){
            count = cursor.getInt(cursor.getColumnIndex("COUNT"));
        }
        cursor.close();
        if (count > 0){
            idList = new int[count];
            int ii = 0;
            sql = "SELECT _id ID FROM WPT WHERE GPX_ID="+gpx_id;
            cursor = db.rawQuery(sql,null);
            if (cursor.moveToFirst()){
                do {
                    idList[ii] = cursor.getInt(cursor.getColumnIndex("ID"));
                    ii++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        //endregion
        return idList;
    }

    /**
     * Linear search returning the array position of id, or -1 when the list is null, empty or
     * lacks it; pairs with getWptIdList for stepping through waypoints.
     */
    public int getWptIdIdx(int[] idList, int id){
        if (idList ==null || !(idList.length>0)){
            return -1;
        }
        for (int ii=0; ii<idList.length; ii++){
            if (id == idList[ii]){
                return ii;
            }
        }
        return -1;
    }

    /**
     * Fills defaults so callers get no null time or path and a fixed label "標記" when NAME is null.
     * The order is whatever the unsorted query returns.
     */
    public List<GpxMarker> getWptList(int gpx_id){
        List<GpxMarker> listWpt = new ArrayList<>();
        GpxMarker marker;
        String query = String.format("SELECT * FROM %s WHERE GPX_ID=%d ",tableNameWPT,gpx_id);
        Cursor cursor = db.rawQuery(query,null);
        if (cursor.moveToFirst()){
            do {
                marker = new GpxMarker();
                marker.lat = cursor.getDouble(cursor.getColumnIndex("LAT"));
                marker.lon = cursor.getDouble(cursor.getColumnIndex("LON"));
                marker.ele = cursor.getDouble(cursor.getColumnIndex("ELE"));
                marker.time = cursor.getString(cursor.getColumnIndex("TIME"));
                if (tool.isEmptyString(marker.time)){
                    marker.time = "";
                }
                marker.name = cursor.getString(cursor.getColumnIndex("NAME"));
                if (marker.name == null){
                    marker.name= "標記";
                }
                marker.remark = cursor.getString(cursor.getColumnIndex("CMT"));
                marker.symbol = cursor.getString(cursor.getColumnIndex("SYMBOL"));
                marker.path   = cursor.getString(cursor.getColumnIndex("PATH"));
                if (tool.isEmptyString(marker.path)){
                    marker.path = "";
                }
                listWpt.add(marker);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return listWpt;
    }

    /**
     * Removes the waypoints of every GPX named UNSEND_LOCATION_LOG but keeps those GPX rows, so
     * they can be reused as targets for later entries.
     */
    public void deleteAllUnsendLog() {
        String sql = "SELECT * FROM GPX WHERE NAME='UNSEND_LOCATION_LOG' ";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                int record = cursor.getInt(0);
                WPTdelete(" GPX_ID=" +record);
            } while (cursor.moveToNext());
        }
        cursor.close();

    }

    /**
     * Builds a form-style parameter string for one waypoint, or "" when the id is negative or
     * absent. The name gets the "補_" prefix and is URL-encoded. Numbers are printed to six
     * decimals and ele is rounded, for example 12.6 becomes "13". The link and sheetId are added
     * without encoding. Remaining spaces, such as in the time, become %20 at the end.
     */
    public String getWptSendParameter(int rowId, String sheetId, String localPhoneId){
        String param = "";
        if (rowId<0){
            return param;
        }
        String query = "SELECT * FROM WPT "+" WHERE _id="+rowId;
        Cursor recTmp = db.rawQuery(query, null);
        if (recTmp.moveToFirst()){
            do {
                double lat = recTmp.getDouble(recTmp.getColumnIndex("LAT"));
                double lng = recTmp.getDouble(recTmp.getColumnIndex("LON"));
                double ele = recTmp.getDouble(recTmp.getColumnIndex("ELE"));
                String name = recTmp.getString(recTmp.getColumnIndex("NAME"));
                name = "補_"+name;
                name = tool.replaceSpecialChar(name);
                String url = tool.getGoogleUri(lat, lng);
                String time = recTmp.getString(recTmp.getColumnIndex("TIME"));
                if (time != null && time.length()>0){
                    time = tool.UTC2Local(time);
                    // The local time is reformatted with dots instead of dashes before it goes
                    // into the parameter.
                    time = time.replace("-",".");
                }
                param = String.format("status=%s&lat=%.6f&lon=%.6f&ele=%.0f&time=%s&url=%s",
                                        Uri.encode(name),lat,lng,ele,time, url);
                if (!tool.isEmptyString(localPhoneId)){
                    param += "&name="+Uri.encode(localPhoneId);
                }
                if (!tool.isEmptyString(sheetId)){
                    param += "&sheetid="+sheetId;
                }
                param = param.replace(" ","%20");
            } while (recTmp.moveToNext());
        }
        recTmp.close();
        return param;
    }

    private ContentValues WptPutFiledValue(Integer gpx_id, double lat, double lng, double ele,
                                           String time, String name, String remark, String symbol) {
        ContentValues wptValue = new ContentValues();
        wptValue.put(fldRecWPT[0], gpx_id);
        wptValue.put(fldRecWPT[1], lat);
        wptValue.put(fldRecWPT[2], lng);
        wptValue.put(fldRecWPT[3], ele);
        wptValue.put(fldRecWPT[4], time);
        wptValue.put(fldRecWPT[5], name);
        wptValue.put(fldRecWPT[6], remark);
        wptValue.put(fldRecWPT[7], symbol);
        return wptValue;
    }

    private ContentValues WptPutFiledValue(Integer gpx_id, double lat, double lng, double ele,
                                           String time, String name, String remark, String symbol,
                                           int media, String path
    ) {
        ContentValues wptValue = new ContentValues ();
        wptValue.put(fldRecWPT[0], gpx_id);
        wptValue.put(fldRecWPT[1], lat);
        wptValue.put(fldRecWPT[2], lng);
        wptValue.put(fldRecWPT[3], ele);
        wptValue.put(fldRecWPT[4], time);
        wptValue.put(fldRecWPT[5], name);
        wptValue.put(fldRecWPT[6], remark);
        wptValue.put(fldRecWPT[7], symbol);
        wptValue.put(fldRecWPT[8], media);
        wptValue.put(fldRecWPT[9], path);
        return wptValue;
    }

    // endregion

    // region - Table TRK
    public Cursor TRKselect(String where) {
        String query = "SELECT * FROM TRK "+where;
        recTRK = db.rawQuery(query, null);
        return recTRK;
    }

    public int TRKdelete(String where) {
        if (where.length() < 1) {
            return 0;
        }
        return db.delete(tableNameTRK, where, null);
    }

    public void TRKinsert(Integer gpx_id, Integer trk_id, String name) {
        ContentValues newtrk =
                TRKputFiledValue(gpx_id, trk_id, name);
        db.insert(tableNameTRK, null, newtrk);
    }

    /**
     * trkid is the row _id; gpx_id and trk_id overwrite the row's keys, so passing other values
     * moves the name to a different track.
     */
    public void TRKupdate(int trkid, Integer gpx_id, Integer trk_id, String name) {
        ContentValues edittrk =
                TRKputFiledValue(gpx_id, trk_id, name);
        db.update(tableNameTRK, edittrk, "_id" + "=" + trkid, null);
    }

    private ContentValues TRKputFiledValue(Integer gpx_id, Integer trk_id, String name) {

        ContentValues trkValue = new ContentValues ();
        trkValue.put(fldRecTRK[0], gpx_id);
        trkValue.put(fldRecTRK[1], trk_id);
        trkValue.put(fldRecTRK[2], name);
        return trkValue;
    }

    /**
     * Uses the TRK row's name when present. Otherwise it uses the GPX name, adding "航段" and the
     * number when TRKPT holds more than one track and this is not track 1. For example, a
     * recording "Hike" with tracks 1 and 2 gives "Hike" for 1 and "Hike航段2" for 2.
     */
    public String getTrkName(int gpx_id, int trk_id) {
        String trkName = "";
        String query = "SELECT * FROM TRK "+" WHERE GPX_ID="+gpx_id+" AND TRK_ID="+trk_id;
        Cursor recTmp = db.rawQuery(query, null);
        if (recTmp.moveToFirst()){
            trkName = recTmp.getString(recTmp.getColumnIndex("NAME"));
        } else {
            trkName = getGpxName(gpx_id);
            int trksCount  = getTrkptTrkCount(gpx_id);
            if (trksCount> 1 && trk_id != 1) {
                trkName += String.format("航段%d", trk_id);
            }
        }
        recTmp.close();
        return trkName;
    }

    public int getTrkCount(int gpx_id) {
        int trksCount  = 0;
        String query = "SELECT * FROM "+tableNameTRK+" WHERE GPX_ID="+gpx_id;
        Cursor recTmp = db.rawQuery(query,null);
        trksCount = recTmp.getCount();
        recTmp.close();
        return trksCount;
    }
    /**
     * Counts distinct TRK_ID values among the points; getTrkCount, by contrast, counts TRK name
     * rows.
     */
    public int getTrkptTrkCount(int gpx_id) {
        int trksCount  = 0;
        String query = "SELECT TRK_ID FROM TRKPT WHERE GPX_ID="+gpx_id+" GROUP BY TRK_ID ";
        Cursor recTmp = db.rawQuery(query,null);
        trksCount = recTmp.getCount();
        recTmp.close();
        return trksCount;
    }

    /**
     * Adds TRK rows when points name more tracks than there are TRK rows. Only the counts are
     * compared, so equal counts with different ids trigger nothing.
     */
    public void checkTrk(int gpx_id){
        int trksCount = getTrkptTrkCount(gpx_id);
        int trksCount2= getTrkCount(gpx_id);
        if (trksCount > trksCount2) {
            reCreateTRK(gpx_id);
        }
    }

    /**
     * Track ids come from the highest TRK_ID among the points, not among TRK rows. Any result that
     * is not positive starts at 1; for example, a maximum of 3 gives 4.
     */
    public int newTRKRecord(int gpx_id, String trk_name) {
        int trk_id = 1;
        int maxTrkId = getMaxTrkId(gpx_id);
        if (maxTrkId > 0) {
            trk_id = maxTrkId+1;
        }
        TRKinsert(gpx_id,trk_id,trk_name);
        return trk_id;
    }

    /**
     * For each distinct TRK_ID in the points, inserts a TRK row unless one exists. Because no row
     * exists at that moment, getTrkName returns the generated fallback name, which is what gets
     * stored.
     */
    public void reCreateTRK(int gpx_id){
    //* region - create Table TRK
        // 判斷是否產生TRK
        String sql = "SELECT TRK_ID, MIN(TIME) MINTIME FROM TRKPT";
        sql += " WHERE GPX_ID="+gpx_id;
        sql += " GROUP BY TRK_ID  ORDER BY TRK_ID ";

        Cursor recTmp = db.rawQuery(sql,null);
        if (recTmp.moveToFirst()){
            do {
                int trk_id = recTmp.getInt(recTmp.getColumnIndex("TRK_ID"));
                String minTime = recTmp.getString(recTmp.getColumnIndex("MINTIME"));
                if (minTime != null && minTime.length()>0){
                    minTime = tool.UTC2Local(minTime);
                }
                // TRKselect reassigns the shared recTRK field; it is closed right after the check,
                // so it stays open only for that check.
                recTRK = TRKselect("WHERE GPX_ID="+gpx_id+" AND TRK_ID="+trk_id);
                if (!recTRK.moveToFirst()){
                    String trk_name = getTrkName(gpx_id, trk_id);
                    TRKinsert(gpx_id,trk_id, trk_name);
                }
                recTRK.close();
            }while (recTmp.moveToNext());
        }
        recTmp.close();
        //endregion
    }

    /**
     * Summarizes one track as local start time, duration and elevation range. Both times are
     * parsed from the same UTC text, so their difference is correct even without conversion. For
     * example, ELE from 100.4 to 350.6 gives "落差:250m". Returns "" when the track has no points.
     */
    public String getTrkTimeEle(int gpx_id, int trk_id) {
        String result="";
        String sql = "SELECT TRK_ID, MIN(TIME) MINTIME, MAX(TIME) MAXTIME, MIN(ELE) MINELE, MAX(ELE) MAXELE FROM TRKPT ";
        sql += " WHERE GPX_ID="+gpx_id;
        sql += " AND TRK_ID="+trk_id;
        sql += " GROUP BY TRK_ID  ORDER BY TRK_ID";

        Cursor recTmp = db.rawQuery(sql,null);
        String minTime ="";
        String maxTime="";
        if (recTmp.moveToFirst()){
            minTime = recTmp.getString(recTmp.getColumnIndex("MINTIME"));
            maxTime = recTmp.getString(recTmp.getColumnIndex("MAXTIME"));
            double elemin = recTmp.getDouble(recTmp.getColumnIndex("MINELE"));
            double elemax = recTmp.getDouble(recTmp.getColumnIndex("MAXELE"));
            Date d1 = tool.string2Date(minTime);
            Date d2 = tool.string2Date(maxTime);
            long diff = 0;
            if (d1!=null & d2!=null){
                diff= d2.getTime() - d1.getTime();
            }
            result += String.format("%s", tool.UTC2Local(minTime));
            result += String.format(", %s", tool.second2HHMMSS(diff/1000));
            result += String.format(",落差:%.0fm",(elemax-elemin));
        }
        recTmp.close();
        return result;
    }

    /**
     * Renames the TRK row only when the recording's points form exactly one track, so a
     * multi-track recording keeps its separate names.
     */
    public void updateFirstTrkName(int gpx_id, String new_name) {
        String sql = "SELECT TRK_ID, COUNT(*) FROM TRKPT WHERE GPX_ID="+gpx_id+" GROUP BY TRK_ID ORDER BY TRK_ID;";
        Cursor cursor = db.rawQuery(sql, null);
        int trkId = 0;
        if (cursor.moveToFirst()){
            if (cursor.getCount()!=1)   {
                cursor.close();
                return;
            }
            trkId = cursor.getInt(cursor.getColumnIndex("TRK_ID"));
            cursor.close();
        } else {
            cursor.close();
            return;
        }
        sql = "UPDATE TRK SET NAME=? WHERE GPX_ID="+gpx_id+" AND TRK_ID="+trkId;
        db.execSQL(sql, new Object[]{new_name});
    }

    // endregion

    // region - Table TRKPT
    public Cursor TRKPTselect(String where) {
        String query = "SELECT * FROM TRKPT "+where;
        recTRKPT = db.rawQuery(query, null);
        return recTRKPT;
    }

    public int TRKPTdelete(String where) {
        if (where.length() < 1) {
            return 0;
        }
        return db.delete(tableNameTRKPT, where, null);
    }

    public void TRKPTinsert(Integer gpx_id, Integer trk_id, Integer trkseq_id, double lat, double lng, double ele,
                          Date time) {
        ContentValues newTrkpt =
                TRKPTputFiledValue(gpx_id, trk_id, trkseq_id, lat, lng, ele, time);
        db.insert(tableNameTRKPT, null, newTrkpt);
    }

    public void TRKPTinsert(Integer gpx_id, Integer trk_id, Integer trkseq_id, double lat, double lng, double ele,
                            String time) {
        ContentValues newTrkpt =
                TRKPTputFiledValue(gpx_id, trk_id, trkseq_id, lat, lng, ele, time);
        db.insert(tableNameTRKPT, null, newTrkpt);
    }

    public void TRKPTinsert(Integer gpx_id, Integer trk_id, Integer trkseq_id, GpxPoint gpxpoint) {
        ContentValues newTrkpt =
                TRKPTputFiledValue(gpx_id, trk_id, trkseq_id, gpxpoint.lat, gpxpoint.lon, gpxpoint.ele,
                                     gpxpoint.time);
        db.insert(tableNameTRKPT, null, newTrkpt);
    }

    /**
     * Copies every waypoint of the recording into track 1 with sequence 1, in time order. Since
     * TRKSEQ_ID is the same for all of them, reCalculateGPX orders them by TIME and then _id.
     */
    public void TRKPTinsertFromWPT(int gpx_id) {
        String query =
                "INSERT INTO TRKPT (GPX_ID, TRK_ID, TRKSEQ_ID, LAT, LON, ELE, TIME) "
                        + "SELECT "+gpx_id+", 1,1, LAT, LON, ELE, TIME   FROM WPT WHERE GPX_ID ="+gpx_id+ " ORDER BY TIME";
        db.execSQL(query);
    }

    public void TRKPTupdate(int trkptid, Integer gpx_id, Integer trk_id, Integer trkseq_id, double lat,
                            double lng, double ele, Date time) {
        ContentValues edittrkpt = TRKPTputFiledValue(gpx_id, trk_id, trkseq_id, lat, lng, ele, time);
        db.update(tableNameTRKPT, edittrkpt, "_id" + "=" + trkptid, null);
    }

    public void TRKPTupdate(int trkptid, Integer gpx_id, Integer trk_id, Integer trkseq_id, double lat,
                            double lng, double ele, String time) {
        ContentValues edittrkpt = TRKPTputFiledValue(gpx_id, trk_id, trkseq_id, lat, lng, ele, time);
        db.update(tableNameTRKPT, edittrkpt, "_id" + "=" + trkptid, null);
    }

    /**
     * A null Date becomes "", and any other Date becomes UTC text in the same pattern as
     * DATE_FORMAT_UTC, so both overloads store the same format.
     */
    private ContentValues TRKPTputFiledValue(Integer gpx_id, Integer trk_id, Integer trkseq_id,
                                            double lat, double lng, double ele, Date time) {
        String strTime;
        if (time ==null){
            strTime = "";
        } else {
            SimpleDateFormat dateFormatUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            dateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
            strTime = dateFormatUTC.format(time);
        }
        return TRKPTputFiledValue(gpx_id, trk_id, trkseq_id, lat, lng, ele, strTime);
    }

    private ContentValues TRKPTputFiledValue(Integer gpx_id, Integer trk_id, Integer trkseq_id,
                                             double lat, double lng, double ele, String time) {
        // 初始時間會有null
        String strTime = (time ==null||time.length()<1)?"":time;
        ContentValues trkptValue = new ContentValues ();
        trkptValue.put(fldRecTRKPT[0], gpx_id);
        trkptValue.put(fldRecTRKPT[1], trk_id);
        trkptValue.put(fldRecTRKPT[2], trkseq_id);
        trkptValue.put(fldRecTRKPT[3], lat);
        trkptValue.put(fldRecTRKPT[4], lng);
        trkptValue.put(fldRecTRKPT[5], ele);
        trkptValue.put(fldRecTRKPT[6], strTime);
        return trkptValue;
    }

    /**
     * Despite its name, currentID is a GPX id. Returns -1 only if the aggregate row cannot be
     * read; with no points, MAX yields NULL.
     */
    public int getMaxTrkId(int currentID) {
        String query = "SELECT MAX(TRK_ID) AS TRK_ID FROM TRKPT WHERE GPX_ID="+currentID;
        int trk_id = -1;
        Cursor cursor = db.rawQuery(query,null);
        if (cursor.moveToFirst()){
            trk_id = cursor.getInt(cursor.getColumnIndex("TRK_ID"));
        }
        cursor.close();
        return trk_id;
    }
    /**
     * Returns the earliest point time as a local Date, or null when no point has a time. An empty
     * stored time would be the minimum and also yields null.
     */
    public Date getMinTrkTime(int gpx_id) {
        Date min = null;
        String query = "SELECT MIN(TIME) AS MIN_TIME FROM TRKPT WHERE GPX_ID="+gpx_id;
        Cursor cursor = db.rawQuery(query,null);
        if (cursor.moveToFirst()){
            String timestr = cursor.getString(cursor.getColumnIndex("MIN_TIME"));
            if (timestr != null && timestr.length()>0){
                timestr = tool.UTC2Local(timestr);
                min = tool.string2Date(timestr);
            }
        }
        cursor.close();
        return min;
    }

    /**
     * Returns the stored UTC time of the point nearest to lat and lon, counting only points with a
     * full 19-character time. When maxDistance is positive, farther points are skipped; for
     * example, with 50, points 30 and 80 away give the 30 one. Returns crtTime when no point
     * qualifies.
     */
    public String getTrackNearTime(int gpx_id, double lat, double lon, String crtTime, int maxDistance){
        String sql = "SELECT * FROM TRKPT WHERE GPX_ID="+gpx_id;
        Cursor recTmp = db.rawQuery(sql,null);
        String timestr = crtTime;
        if (recTmp.moveToFirst()){
            double distance = -999, curDis=0;
            do {
                String[] fld = fldRecTRKPT;
                double dbLat = recTmp.getDouble(recTmp.getColumnIndex(fld[3]));
                double dbLon = recTmp.getDouble(recTmp.getColumnIndex(fld[4]));
                String dbTime = recTmp.getString(recTmp.getColumnIndex(fld[6]));
                if (dbTime != null && dbTime.length()>=19){
                    curDis = tool.calDistance(lat,lon,dbLat,dbLon);
                    if (maxDistance>0 && curDis > maxDistance){
                        // continue in a do-while jumps to the moveToNext condition, so skipped
                        // points still advance the cursor.
                        continue;
                    }
                    if (distance == -999 || curDis < distance){
                        distance = curDis;
                        timestr = dbTime;
                    }
                }
            }while (recTmp.moveToNext());
        }
        recTmp.close();
        return timestr;
    }
    // endregion

    // region - CLH 查檢表項目
    public Cursor CLHSelect(String where) {
        sqlQuery ="SELECT * FROM CLH "+where;
        recCLH = db.rawQuery(sqlQuery, null);
        return recCLH;
    }

    public void CLHDelete(String where) {
        if (where.length() < 1) {
            return;
        }
        db.delete(tableNameCLH, where, null);
    }

    public void CLHInsert(String name, Date time, long tqty, String unit) {
        ContentValues newclh =
                CLHPutFiledValue(name, time, tqty, unit);
        db.insert(tableNameCLH, null, newclh);
    }

    public void CLHUpdate(int id, String name, Date time, long tqty, String unit) {
        ContentValues upclh =
                CLHPutFiledValue(name, time, tqty, unit);
        db.update(tableNameCLH, upclh, "_id" + "=" + id, null);
    }

    /**
     * Same pattern as newGPXRecord: insert under a time-based name with unit "公克", look up its id,
     * then rename when clh_name is given. Returns -1 if the lookup finds nothing.
     */
    public int newCLHRecord(String clh_name) {
        int id = -1;
        String defaultGpxName = tool.Date2String(new Date());
        CLHInsert(defaultGpxName, new Date(), 0, "公克");
        String query = "SELECT * FROM CLH WHERE NAME=?";
        recCLH = db.rawQuery(query, new String[]{defaultGpxName});
        if (recCLH.moveToFirst()) {
            id = recCLH.getInt(0);
        }
        recCLH.close();
        if (clh_name != null && clh_name.length()>0) {
            String sql = "UPDATE CLH SET NAME=? WHERE _id=" + id + ";";
            db.execSQL(sql, new Object[]{clh_name});
        }
        return id;
    }

    /**
     * Fills defaults for empty arguments, then returns the id of the first header with that name,
     * inserting one with TQTY 0 first when none exists. UM is used only for a newly inserted
     * header.
     */
    public int getOrNewCLHid(String clh_name, String UM){
        int iClhid = -1;
        if (clh_name ==null || clh_name.length()< 1){
            clh_name = tool.Date2String(new Date());
        }
        if (UM==null || UM.length()< 1){
            UM = "公克";
        }
        String sQuery = "SELECT * FROM CLH WHERE NAME=? LIMIT 1 ";
        String[] args = new String[]{clh_name};
        recCLH = db.rawQuery(sQuery, args);
        if (recCLH.getCount()<1){
            recCLH.close();
            CLHInsert(clh_name, new Date(), 0, UM);
            recCLH = db.rawQuery(sQuery, args);
        }
        if (recCLH.moveToFirst()){
            iClhid = recCLH.getInt(0);
        }
        recCLH.close();
        return iClhid;
    }

    public String getClhName(int clh_id){
        String clh_name = "";
        String query = "SELECT * FROM CLH WHERE _id="+ clh_id;
        Cursor cursor = db.rawQuery(query,null);
        if (cursor.moveToFirst()){
            clh_name = cursor.getString(cursor.getColumnIndex("NAME"));
        }
        cursor.close();
        return clh_name;
    }
    public String getClhUM(int clh_id){
        String clh_um = "";
        String query = "SELECT * FROM CLH WHERE _id="+ clh_id;
        Cursor cursor = db.rawQuery(query,null);
        if (cursor.moveToFirst()){
            clh_um = cursor.getString(cursor.getColumnIndex("UM"));
        }
        cursor.close();
        return clh_um;
    }

    /**
     * TIME is written with tool.Date2String, not the UTC pattern used for GPX, so CLH times follow
     * that tool's format.
     */
    private ContentValues CLHPutFiledValue(String name, Date time, long tqty, String unit) {

        String strTime = tool.Date2String(time);
        ContentValues initialValues = new ContentValues ();
        initialValues.put(fldCLH[0], name);
        initialValues.put(fldCLH[1], strTime);
        initialValues.put(fldCLH[2], tqty + "");
        initialValues.put(fldCLH[3], unit);
        return initialValues;
    }

    /**
     * Sets TQTY to the sum of QTY times UV over detail rows that have both values. For example,
     * rows (2, 1.5) and (3, 10) give 33.000.
     */
    public void reCalculateCLH(int clh_id) {
        String sql = "SELECT SUM(QTY*UV) FROM CLD WHERE QTY IS NOT NULL AND UV IS NOT NULL AND CLH_ID="+clh_id;
        Cursor temp = db.rawQuery(sql, null);
        if (temp.moveToFirst()) {
            double total = temp.getDouble(0);
            sql = "UPDATE CLH";
            sql += String.format(" SET TQTY=%.3f ",total);
            sql += " WHERE _id=" + clh_id + ";";
            db.execSQL(sql);
        }
        temp.close();
    }

    /**
     * Returns up to seven header names, newest TIME first, or null when none match. bByClient
     * limits the list to headers whose UM is "人".
     */
    public String[] getCLHList(boolean bByClient){
        String query = "SELECT [NAME] FROM CLH";
        if (bByClient){
            query = "SELECT [NAME] FROM CLH WHERE UM='人' ";
        }
        query += " ORDER BY TIME DESC  LIMIT 7 ";
        String[] result = null;
        Cursor cursor = db.rawQuery(query, null);
        int nType = cursor.getCount();
        if (nType > 0) {
            result = new String[nType];
            if (cursor.moveToFirst()) {
                int Idx = 0;
                do {
                    result[Idx] = cursor.getString(0);
                    Idx++;
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        return result;
    }

    // endregion

    // region - CLD 指定項目
    public Cursor CLDSelect(String where) {
        sqlQuery ="SELECT * FROM CLD "+where;
        recCLD = db.rawQuery(sqlQuery, null);
        return recCLD;
    }

    public void CLDDelete(String where) {
        if (where.length() < 1) {
            return;
        }
        db.delete(tableNameCLD, where, null);
    }

    /**
     * idx is stored as CLH_ID and type as SEQ, so callers pass the header id first.
     */
    public void CLDInsert(int idx, String type, String name, double qty, double uv, String cmt, String ok) {
        ContentValues newCld =
                CLDPutFiledValue(idx, type, name, qty, uv, cmt, ok);
        db.insert(tableNameCLD, null, newCld);
    }


    /**
     * cldid picks the row and id becomes its CLH_ID, so every column of that detail row is
     * replaced.
     */
    public void CLDUpdate(int cldid, int id, String type, String name, double qty, double uv, String cmt, String ok) {
        ContentValues upCld =
                CLDPutFiledValue(id, type, name, qty, uv, cmt, ok);
        db.update(tableNameCLD, upCld, "_id" + "=" + cldid, null);
    }
    private ContentValues CLDPutFiledValue(int idx, String type, String name, double qty, double uv, String cmt, String ok) {

        ContentValues initialValues = new ContentValues ();
        initialValues.put(fldCLD[0], idx);
        initialValues.put(fldCLD[1], type);
        initialValues.put(fldCLD[2], name);
        initialValues.put(fldCLD[3], qty + "");
        initialValues.put(fldCLD[4], uv + "");
        initialValues.put(fldCLD[5], cmt);
        initialValues.put(fldCLD[6], ok);
        return initialValues;
    }
    /**
     * Returns null for empty arguments, "" when nothing matches, and otherwise the first detail
     * NAME by SEQ then NAME. The WHERE on CLH.NAME discards rows with no header, so the outer join
     * behaves as an inner join.
     */
    public String getCLDnameByCMT(String sClhNo, String sCMT){
        if (sClhNo == null || sClhNo.length()<1 ||
                sCMT == null || sCMT.length()<1){
            return null;
        }
        String query = "SELECT CLD.NAME FROM CLD "+
                " LEFT OUTER JOIN CLH ON CLD.CLH_ID=CLH._id "+
                " WHERE CLH.NAME=? ";
        query += "   AND CLD.CMT=? ";
        query += " ORDER BY CLD.SEQ,CLD.NAME ";
        Cursor cursor = db.rawQuery(query, new String[]{sClhNo, sCMT});
        String sName = "";
        if (cursor.getCount()> 0){
            if (cursor.moveToFirst()){
                sName = cursor.getString(0);
            }
        }
        cursor.close();
        return sName;
    }

    /**
     * strColumn must exactly match a name in fldCLD before it is put into the SQL; anything else
     * shows a message and returns null. bCmtName ignores the column and returns "CMT_NAME" pairs.
     * Returns null when the checklist has no rows.
     */
    public String[] getCLDnameList(String sClhName, String strColumn, boolean bCmtName)  {
        if (sClhName == null || sClhName.length()<1 ||
            strColumn == null || strColumn.length()<1){
            return null;
        }
        String column="";
        boolean bEXIST = false;
        for (String s : fldCLD) {
            if (strColumn.equals(s)) {
                column = s;
                bEXIST = true;
            }
        }
        if (!bEXIST) {
            tool.showMessage("無此欄位:" + strColumn);
            return null;
        }

        String query = "SELECT ";
        if (bCmtName) {
            query += "CLD.CMT||'_'||CLD.NAME";
        } else {
            query += "CLD." + column;
        }
        query += " FROM CLD";
        query += " LEFT OUTER JOIN CLH ON CLD.CLH_ID=CLH._id ";
        query += " WHERE CLH.NAME=? ";
        query += " ORDER BY CLD.SEQ,CLD.NAME ";

        String[] result = null;
        Cursor cursor = db.rawQuery(query, new String[]{sClhName});
        int nType = cursor.getCount();
        if (nType > 0) {
            result = new String[nType];
            if (cursor.moveToFirst()) {
                int Idx = 0;
                do {
                    result[Idx] = cursor.getString(0);
                    Idx++;
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Counts detail rows of one header. A non-empty isOK also filters by that value in upper case,
     * for example "y" matches stored "Y".
     */
    public int getCLDcount(int clh_id, String isOK){
        String sql = "SELECT * FROM "+tableNameCLD+"  WHERE CLH_ID="+clh_id;
        String[] args = null;
        if (tool.isNotEmptyString(isOK)) {
            sql += " AND ISOK=? ";
            args = new String[]{isOK.toUpperCase()};
        }
        Cursor cursor = db.rawQuery(sql,args);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
    // endregion

    // region - Export Data
    public String outputGPXfile(int gpx_id, int trk_id, String file_name, String exportMode) {
        String result = "";
        file_name = tool.replaceSpecialChar(file_name);
        File ff = getSaveFile(file_name, gpx_id, exportMode, "gpx");
        if (ff ==null ) {
            return result;
        }
        result = ff.getAbsolutePath();

        BufferedWriter bw = null;
        try {
            FileWriter fw = new FileWriter(ff);
            bw = new BufferedWriter(fw);
            bw.write(MyConstant.GPX_HEADER_TAG[0]);
            bw.write(String.format(MyConstant.GPX_HEADER_TAG[1], WADI_VERSION));
            bw.write(MyConstant.GPX_HEADER_TAG[2]);

            bw.write(String.format(MyConstant.GPX_TRK_TAG[1],file_name));
            bw.write(MyConstant.GPX_HEADER_TAG[3]);

            //region WPT
            String strSql = "SELECT * FROM WPT "+" WHERE GPX_ID="+gpx_id;
            // For a single track, waypoints are limited to that track's time span. The comparison
            // is between text values, which works because both tables store the same timestamp
            // format.
            if(trk_id > 0) {
                String sql = "SELECT TRK_ID, MIN(TIME) MINTIME, MAX(TIME) MAXTIME FROM TRKPT ";
                sql += " WHERE GPX_ID="+gpx_id;
                sql += " AND TRK_ID="+ trk_id;
                sql += " GROUP BY TRK_ID ";

                Cursor recTmp = db.rawQuery(sql,null);

                if (recTmp.moveToFirst()){
                    String minTime = recTmp.getString(recTmp.getColumnIndex("MINTIME"));
                    String maxTime = recTmp.getString(recTmp.getColumnIndex("MAXTIME"));
                    if (minTime != null && maxTime != null && minTime.length()>0 && maxTime.length()>0){
                        strSql += String.format(" AND TIME BETWEEN '%s' AND '%s' ",minTime,maxTime);
                    }
                }
                recTmp.close();
            }
            strSql += " ORDER BY TIME,_id";
            recWPT = db.rawQuery(strSql, null);
            if (recWPT.moveToFirst()) {
                do {
                    String time = recWPT.getString(recWPT.getColumnIndex(fldRecWPT[4]));
                    String cmt = recWPT.getString(recWPT.getColumnIndex(fldRecWPT[6]));
                    String sts = recWPT.getString(recWPT.getColumnIndex(fldRecWPT[7]));
                    // Locale.US keeps the decimal point in coordinates whatever the device locale
                    // is.
                    bw.write(String.format(Locale.US, MyConstant.GPX_WPT_TAG[0],
                            recWPT.getDouble(recWPT.getColumnIndex(fldRecWPT[1])),
                            recWPT.getDouble(recWPT.getColumnIndex(fldRecWPT[2]))));

                    bw.write(String.format(Locale.US, MyConstant.GPX_WPT_TAG[1],
                            recWPT.getDouble(recWPT.getColumnIndex(fldRecWPT[3]))));
                    if (time != null && time.length()>0){
                        // A trailing Z is removed so every time reaches the tag in the same form,
                        // whether or not the stored text had one.
                        if (time.toUpperCase().endsWith("Z")) {
                            time = time.substring(0,time.length()-1);
                        }
                        bw.write(String.format(MyConstant.GPX_WPT_TAG[2],time));
                    }
                    String name = recWPT.getString(recWPT.getColumnIndex(fldRecWPT[5]));
                    name = tool.replaceSpecialChar(name);
                    bw.write(String.format(MyConstant.GPX_WPT_TAG[3],name));
                    if (tool.isNotEmptyString(cmt)) {
                        cmt = cmt.replace("<br>","<br />");
                        bw.write(String.format(MyConstant.GPX_WPT_TAG[4], cmt));
                    }
                    // The default symbol "MARKER" is left out; other symbols go through
                    // tool.getSymbolGarminName before being written.
                    if (tool.isNotEmptyString(sts) && !sts.equals("MARKER")) {
                        sts = tool.getSymbolGarminName(sts);
                        bw.write(String.format(MyConstant.GPX_WPT_TAG[5],sts));
                    }
                    bw.write(MyConstant.GPX_WPT_TAG[6]);
                } while (recWPT.moveToNext());
            }
            recWPT.close();
            //endregion

            //region TRKPT
            strSql = "SELECT * FROM TRKPT "+" WHERE GPX_ID="+gpx_id;
            if(trk_id > 0) {
                strSql += " AND TRK_ID="+ trk_id;
            }
            // A new trk block opens whenever TRK_ID differs from the previous row's. The -9
            // sentinel stops closing tags from being written before the first block.
            recTRKPT = db.rawQuery(strSql, null);
            int nTrkId = -9;
            if (recTRKPT.moveToFirst()) {
                do {
                    int trkid = recTRKPT.getInt(recTRKPT.getColumnIndex(fldRecTRKPT[1]));
                    if (trkid != nTrkId){
                        String trkName = getTrkName(gpx_id,trkid);
                        trkName = tool.replaceSpecialChar(trkName);
                        if (nTrkId != -9){
                            bw.write(MyConstant.GPX_TRK_TAG[7]);
                            bw.write(MyConstant.GPX_TRK_TAG[8]);
                        }
                        bw.write(MyConstant.GPX_TRK_TAG[0]);
                        bw.write(String.format(MyConstant.GPX_TRK_TAG[1],trkName));
                        bw.write(MyConstant.GPX_TRK_TAG[2]);

                    }
                    String time = recTRKPT.getString(recTRKPT.getColumnIndex(fldRecTRKPT[6]));
                    bw.write(String.format(Locale.US, MyConstant.GPX_TRK_TAG[3],
                            recTRKPT.getDouble(recTRKPT.getColumnIndex(fldRecTRKPT[3])),
                            recTRKPT.getDouble(recTRKPT.getColumnIndex(fldRecTRKPT[4]))));

                    bw.write(String.format(Locale.US, MyConstant.GPX_TRK_TAG[4],
                            recTRKPT.getDouble(recTRKPT.getColumnIndex(fldRecTRKPT[5]))));
                    if (time != null && time.length()>0){
                        if (time.toUpperCase().endsWith("Z")) {
                            time = time.substring(0,time.length()-1);
                        }
                        bw.write(String.format(MyConstant.GPX_TRK_TAG[5],time));
                    }

                    bw.write(MyConstant.GPX_TRK_TAG[6]);
                    nTrkId = trkid;
                } while (recTRKPT.moveToNext());
                // Closes the last open track after the loop; if there are no points, no track
                // block was opened and nothing is written here.
                bw.write(MyConstant.GPX_TRK_TAG[7]);
                bw.write(MyConstant.GPX_TRK_TAG[8]);
            }
            recTRKPT.close();
            //endregion

            bw.write(MyConstant.GPX_HEADER_TAG[4]);
            bw.close();
            tool.scanFile(result);
            // The "all" mode writes no per-file message, so a batch export does not post one
            // message per recording.
            if (!exportMode.equals("all")) {
                tool.showMessage(String.format("匯出軌跡到:\n%s", result));
            }
        } catch (IOException e) {
            e.printStackTrace();
            UnZipUtils.closeQuietly(bw);
            tool.showMessage("檔案寫入SDCard失敗");
        }
        return result;
    }

    /**
     * Returns null and shows a message when there is no name or gpx_id is below 1. Otherwise the
     * file location comes from tool.changeFilename.
     */
    public File getSaveFile(String saveName, int gpx_id, String exportMode, String extension){
        if (saveName==null || saveName.length()<1 || gpx_id < 1){
            tool.showMessage("無錄製記錄可匯出!!");
            return null;
        }
        return tool.changeFilename(saveName, exportMode, extension);
    }
//endregion
}
