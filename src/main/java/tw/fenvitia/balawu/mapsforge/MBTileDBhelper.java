package tw.fenvitia.balawu.mapsforge;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.mapsforge.core.model.BoundingBox;

/**
 * Read-only access to an MBTiles SQLite file, using its tiles and metadata tables. Call
 * openDataBase() before any query.
 */
public class MBTileDBhelper extends SQLiteOpenHelper {
	/**
	 * Path of the MBTiles file this instance reads.
	 */
	private String DB_Path;
	private static final String TAG="MBTileDBhelper";
	private SQLiteDatabase mDB;
	Context mContext;

	/**
	 * Constructor Takes and keeps a reference of the passed context in order to
	 * access to the application assets and resources.
	 * 
	 * @param context
	 */
	public MBTileDBhelper(Context context, String mbTileDB) {
		super(context, mbTileDB, null, 1);
		this.mContext = context;
		DB_Path = mbTileDB;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	@Override
	public synchronized void close() {
		if (mDB != null)
			mDB.close();
		super.close();
	}
    
    /**
     * This public method can be used by others to get the name of this database. 
     * @return the name of the underlying mbtiles database
     */
	public String getDBName(){
		return(DB_Path);
	}
	
	public void openDataBase() throws SQLException {
		// open the database
        this.mDB = SQLiteDatabase.openDatabase(DB_Path, null, SQLiteDatabase.OPEN_READONLY);
	}

	/**
	 * Gets the tile image for the corresponding coordinates of the tile pyramid, as a byte[].
	 * @param zoom_level
	 * @param tile_row
	 * @param tile_column
	 * @return byte array containing the image (may be null if not found)
	 */
	public byte[] getTileAsBytes(int tile_column,int tile_row , byte zoom_level){
		// MBTiles stores rows in TMS order, counted from the bottom: at zoom 3, row 2 becomes 8 -
		// 1 - 2 = 5.
		tile_row = (int) Math.pow(2d, zoom_level)  - 1- tile_row;//convert tile_row to TMS scheme
		String qry = "select tile_data from tiles where tile_column=? and tile_row=? and zoom_level=?";
		String[] param = new String[]{String.format("%d", tile_column),String.format("%d", tile_row),String.format("%d", zoom_level)};
		byte[] result=null;
		
		try {
			Cursor cursor = this.mDB.rawQuery(qry, param);
			if(cursor.moveToFirst()){
				int clmnIdx = cursor.getColumnIndex("tile_data");
				if(clmnIdx < 0){
					cursor.close();
					return (null);
				}
				result = cursor.getBlob(clmnIdx);
			}
			cursor.close();
		} catch (NullPointerException exception1) {
			Log.e(TAG, "getTileAsBytes->NullPointerException\n", exception1);

		} catch (SQLiteException exception2) {
			Log.e(TAG, "getTileAsBytes->SQLiteException\n", exception2);
		}		
		return (result);
	}

	/**
	 * Gets the geographic bounding box given by the "bounds" entry of the metadata table
	 * (west, south, east, north).
	 * @return BoundingBox, or null
	 */
	public BoundingBox getBoundingBox(){
		String metaDataInfo = this.getMetadata("bounds");
		if(metaDataInfo==null){
			return null;
		}
		// The expected form is "west,south,east,north". A non-numeric part throws
		// NumberFormatException, which is not caught.
		String[] metaDataTuples = metaDataInfo.split(",");
		if(metaDataTuples.length !=4){
			return null;
		}
		double west = Double.parseDouble(metaDataTuples[0]);
		double south = Double.parseDouble(metaDataTuples[1]);
		double east = Double.parseDouble(metaDataTuples[2]);
		double north = Double.parseDouble(metaDataTuples[3]);
		return(new BoundingBox(south, west, north, east));
	}

	/**
	 * Gets the lowest zoom level available in the package.
	 * Falls back on determining this information if not defined in the metadata table.
	 * @return
	 */
	public byte getMinLevel(){
		String metaDataInfo = this.getMetadata("minzoom");
		if(metaDataInfo==null){
			// fall back to detecting value if minzoom is not defined in metadata table...
			return getLevel("MIN");
		}
		// The cast drops the fraction: "14.7" gives 14. The "" returned for an unopened database
		// gives 0 and skips the fallback.
		return((byte) this.string2Double(metaDataInfo));
	}
	
	/**
	 * Gets the highest zoom level available in the package.
	 * Falls back on determining this information if not defined in the metadata table.
	 * @return
	 */
	public byte getMaxLevel(){
		String metaDataInfo = this.getMetadata("maxzoom");
		if(metaDataInfo==null){
			// fall back to detecting value if maxzoom is not defined in metadata table...
			return getLevel("MAX");
		}
		return((byte) this.string2Double(metaDataInfo));
	}
	/**
	 * Gets the lowest or highest zoom level found in the tiles table.
	 * @param getMinMaxLevel MIN or MAX
	 * @return
	 */
	public byte getLevel(String getMinMaxLevel){
		if (this.mDB == null) {
			Log.e("getLevel", "(mDB==null)");
			return 0;
		}
		String qry = "select MINMAX from tiles;";
		// Any argument other than "MAX" in any case selects the minimum.
		qry = qry.replace("MINMAX", getMinMaxLevel.equalsIgnoreCase("MAX") ? "max(zoom_level) maxzoom" : "min(zoom_level) minzoom");
		byte result = 0;
		try {
			Cursor cursor = this.mDB.rawQuery(qry, null);
			// An aggregate over an empty table still yields one row, holding NULL.
			if(cursor.moveToFirst()){
				result = (byte) cursor.getInt(0);
			}
			cursor.close();

		} catch (NullPointerException exception1) {
			Log.e(TAG, "getMetadata->NullPointerException\n", exception1);

		} 
		return (result);
	}
	
	/** 
	 * Helper method for converting a string value to a double without throwing a NumberFormatException.
	 * @param number The column value to be fetched from metadata table
	 * @return A double version of the string representation, or 0.0
	 */
	public double string2Double(String number) {
		double result = 0;
		try {
			// Null or empty input gives 0.
			if(number == null || number.length()<1){
				return result;
			}
			result = Double.parseDouble(number);
		} catch (NumberFormatException f) {; }
		return(result);
	}

	public String getMetadata(String metadataField){
		if (this.mDB == null) {
			Log.e("getMetadata", "(mDB==null)");
			return("");
		}
		if(metadataField == null || metadataField.length()<1){
			return("");
		}
		String qry = "select value from metadata where name=?";
		String result = null;
		try {
			Cursor cursor = this.mDB.rawQuery(qry, new String[]{metadataField});
			// No row for this name gives null, which the zoom getters take as the cue to scan the
			// tiles table.
			if(!cursor.moveToFirst()){
				// The returned cursor is empty
				cursor.close();
				return (null);
			}
			int clmnIdx = cursor.getColumnIndex("value");
			if(clmnIdx < 0){
				cursor.close();
				return (null);
			}
			result = cursor.getString(clmnIdx);
			cursor.close();
		} catch (NullPointerException exception1) {
			Log.e(TAG, "getMetadata->NullPointerException\n", exception1);

		} 		
		return (result);
	}

}
