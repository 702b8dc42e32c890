/*
 * Builds SQL for a POI SQLite database kept beside a map file, whose path is the map path with
 * ".map" replaced by ".poi", and opens that database read-only through the native sqliteX library.
 * Settings come from the default SharedPreferences: map path, search text, range type, range size
 * and row limit. They are reloaded in the constructor and again before each query build or range
 * calculation. A query combines an optional lat/lon box, an optional category filter and the
 * user's text, parsed into LIKE clauses joined by AND/OR. The "version" row of the metadata table
 * picks between two R-tree column layouts. The open handle is static, so every instance shares it,
 * and so does the static category lookup.
 */
package tw.fenvitia.balawu.wadi;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Holds per-instance search state: the box, the flags and the settings copied from preferences.
 * Only the database handle is shared between instances.
 */
public class POIdbHelper {
	
	/**
	 * calQueryString compares the range-type setting against this value to decide whether the box
	 * filter may apply without a category.
	 */
	static final String POI_SERACH_RANGE_TYPE_REC = "矩形"; //回傳多已經設定過的矩形範圍內
	static final String POI_SERACH_RANGE_TYPE_ALL = "全部"; //回傳全部
	
	
	/**
	 * Used for preferences and Toasts, so every path that calls readCookies or saveCookies needs a
	 * non-null Context.
	 */
	Context mContext;
	
	/** POI資料庫物件 */
	static SQLiteDatabase dbPOI;
	
	/** 檔案的完整路徑 */
	String mapFilePath="";	
	
	/** POI的資料庫名稱 */
	String dbPoiName="";	
	/** POI資料庫是否存在 */
	boolean isPoiFileExist=false;
	
	/** 使用者輸入的查詢文字 */
	String poiSearchText="";	
	
	/** 要搜壽的範圍矩形 */
	double minLat, minLon;
	/** 要搜壽的範圍矩形 */
	double maxLat, maxLon;
	/** 是否有使用者GPS座標圍來當做搜尋中心 */
	boolean isHaveCenterPos=false;

	/** 要搜壽的範圍多大, 0:無限制 */		
	int poiSearchRange=5;    
	/** 單次啟詢要顯示的最大數量 */		
	int poiMaxCounts=500;	
	String POI_SERACH_RANGE_TYPE=POI_SERACH_RANGE_TYPE_REC;// 搜壽的範圍型別(矩形 或 全部)
	
	/**
	 * Evaluated once at class load from the external storage directory.
	 */
	private static final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Ends with a separator, so callers can append a bare file name, e.g. ROOT + "/wadi/" +
     * "x.map".
     */
    static final String WADI_PATH=ROOT+File.separator+"wadi"+File.separator;       
	
	//----------------------------------------------------------------		
      
    public POIdbHelper(Context context) {     

        mContext = context;     
        readCookies();
        
    }     
    //----------------------------------------------------------------	
	
	public boolean initPOIdb() {
		
	    // Returns false at once when the last PoiFileExist or readCookies call found no .poi file.
	    // No library load or open is tried.
	    if (isPoiFileExist) {
	    			
	    	// dbPOI is assigned before the CREATE statements run. SQL_CREATE_POI_INDEX asks for
	    	// the version, and that path calls checkPoiExist, which would call initPOIdb again if
	    	// the handle were still null.
	    	try {
		     		
	    		// Load libsqliteX.so
	    		System.loadLibrary("sqliteX");
	    		
	    		// Open POI db
	    		dbPOI = SQLiteDatabase.openDatabase(dbPoiName, null, SQLiteDatabase.OPEN_READONLY);
	    		
		    	// Both statements use IF NOT EXISTS, so a file that already has these tables
		    	// leaves them as they are.
		    	dbPOI.execSQL(SQL_CREATE_POI_DATA());
		    	dbPOI.execSQL(SQL_CREATE_POI_INDEX());

	    		return true;
	    		    		
			} catch (Exception ex) {
	    		
				// The Toast shows the exception text to the user. The stack trace also goes to the
				// log.
				Toast.makeText(mContext, "POIdbHelper.initPOIdb Error!!\n\n"+ex, Toast.LENGTH_LONG).show();
				ex.printStackTrace();
				
				// The handle may already be set if the open worked but a CREATE statement failed,
				// so the shared handle is closed here before reporting failure.
				if (dbPOI!=null){
					close();
				}
				
				return false;
			}
	    }
	    
	    return false;     	
	
	}     
	
	//----------------------------------------------------------------	
	
	public void close() {

		// Close POI db if exist
    	if (dbPOI!=null){
    		// Closes the static handle that all instances share. getAnyPoiCategory checks isOpen
    		// and then returns "".
    		dbPOI.close();
    	}
	}
	
	//----------------------------------------------------------------	
    
    public boolean PoiFileExist(String mapFilePath) {
 
    	// The flag is reset first, so a null or empty path always yields false and a stale true is
    	// not kept.
    	isPoiFileExist=false;
    	
    	if (mapFilePath!=null && mapFilePath.length()>0)
    	{
    		// Sets the field dbPoiName but not the field mapFilePath, because the parameter hides
    		// the field. replace changes every ".map" in the path, not only the extension, e.g.
    		// "/sdcard/wadi/a.map" becomes "/sdcard/wadi/a.poi".
    		dbPoiName = mapFilePath;
    		dbPoiName = dbPoiName.replace(".map", ".poi");    		
    		
    		isPoiFileExist = (new File(dbPoiName)).exists();   	 
    	}
    	
    	return isPoiFileExist;
    	
    }    
	    
	//----------------------------------------------------------------	
    
    public String parseSearchText(String appTxt, String str, boolean isFirst) {

    	String r="";
    	String str1="";
    	String str2="";
    	
    	String strAppend="";    
    	
    	int x=-1;
    	int y=-1;
    	int z=-1;

    	
    	// Empty input yields "", so calQueryString adds no " AND " clause when the saved text is
    	// empty.
    	if (str==null || str.length()<1) return "";
    	
    	//使用者輸入的內容格式化: 全型轉半型
    	str = str.replace("｜｜", "||");
    	str = str.replace("︳︳", "||");
    	str = str.replace("＆＆", "&&");
       	
    	// The earlier of "&&" and "||" decides the split, and only the first operator is handled
    	// here. The remainder is parsed by the recursive call below.
    	x=str.indexOf("&&");
    	y=str.indexOf("||");
    	
    	z=-1;
    	// z records the joining operator: -1 for none, 0 for OR, 1 for AND.
    	if ( x==-1 ) 
    	{
    		if ( y==-1 ) 
    		{
    			str1=str;
    			str2="";
    			z=-1;
    		}
    		else
    		{
    			//以 || 區隔分成前後兩部分
    			str1 = str.substring(0, y);
    			str2 = str.substring(y+2);
    			z=0;
    		}
    	}
    	else
    	{
    		//以 && 區隔分成前後兩部分
			str1 = str.substring(0, x);
			str2 = str.substring(x+2);
			if ( y==-1) 
			{
				z=1;
			}
			else
			{
				// Both operators are present. Splitting at the one that comes first keeps the
				// terms in order from left to right.
				if (x<y ) 
				{
	    			z=1;
				}
				else
				{
					//以 || 區隔分成前後兩部分
					str1 = str.substring(0, y);
					str2 = str.substring(y+2);
	    			z=0;
				}
			}
    	}

		//決定連接的運算子
		if (z==0){
			strAppend=" OR ";
		} else if (z==1) {
			strAppend=" AND ";
		}
		// 單引號跳脫, 避免 SQL 語法錯誤或注入
		if (isFirst) {
			// Only the first call opens the parenthesis, and only the last call, the one with no
			// remainder, closes it. Example: "tea && cafe || bar" gives " AND (d.data LIKE '%tea%'
			// AND  d.data LIKE '%cafe%'  OR  d.data LIKE '%bar%' )". SQLite's own precedence, AND
			// before OR, then groups the terms.
			r = appTxt+ "(d.data LIKE '%" +  str1.trim().replace("'", "''") + "%' ";
		}
		else
		{
			r = appTxt+ " d.data LIKE '%" +  str1.trim().replace("'", "''") + "%' ";
		}
			
		// An operator with nothing after it, e.g. "tea &&", just closes the group. An empty term
		// before an operator becomes LIKE '%%'.
		if (strAppend.length()>0 && str2.trim().length()>0) {
			r = r+ parseSearchText(strAppend, str2.trim(), false);
		} else {
			r = r+")";
		} 
					
    	
    	return r;

    }
	    
	//----------------------------------------------------------------	
	    
    public String calQueryString(String aCategory) {

        String cond = "";
        String condPoi = "";
        
    	String str1="";
    	
    	// Reloads the settings and search text from preferences, so the values used below are
    	// always the saved ones. The box fields are not touched here; they keep what the last
    	// calSearchRange or setSearchRange call set.
    	readCookies();
       
        // Example: poiMaxCounts 500 gives " LIMIT 500".
        String strTop =  String.format(" LIMIT %d", poiMaxCounts);


        // The box applies only when a centre position is set and the range is not 0, and only when
        // the range type is the rectangle or a category is given. "WHERE 1=1" lets each later
        // clause start with AND.
        if ( (POI_SERACH_RANGE_TYPE.equals(POI_SERACH_RANGE_TYPE_REC)  || (aCategory!=null && aCategory.length()>0 )) && isHaveCenterPos && poiSearchRange!=0 )
        {
	        // Version 3 and above stores a point as lat/lon. Older files store
	        // minLat/maxLat/minLon/maxLon, and only their min columns are tested against the box.
	        if ( getDBVersionValue()>=3 ) 
	        {
	        	cond = " WHERE 1=1 "
					+ " AND (poi_index.lat BETWEEN "+minLat+" AND "+maxLat+") " 
					+ " AND (poi_index.lon BETWEEN "+minLon+" AND "+maxLon+") " ;
    	    } 
    	    else
    	    {
	        	cond = " WHERE 1=1 "
	                + " AND (poi_index.minLat BETWEEN "+minLat+" AND "+maxLat+") " 
	                + " AND (poi_index.minLon BETWEEN "+minLon+" AND "+maxLon+") " ;    	    
    	    }
        }
        else{
        	cond = " WHERE 1=1 ";
        }

      if (aCategory!=null && aCategory.length()>0 ) 
        {	
        	// Maps whose path contains this name are filtered by category names. Each name is
        	// matched against both the POI's own category (s) and its parent category (f), the
        	// aliases defined in SQL_FIND_POI_FULL_DATA.
        	if (mapFilePath.contains("MOI_OSM_Taiwan_TOPO_Rudy")){
        		
        		switch (aCategory.toUpperCase()){
	        		case "ACCOMMODATION"://住宿
	        			str1 = " IN ('05 山屋/營地','01 高山小屋','02 小屋','汽車露營區','背包旅館','旅館','汽車旅館') ";
	        			break;
	        		case "SURVEYPOINT"://測量點
	        			str1 = " IN ('02 標石(基點)','基石') ";
	        			break;
	        		case "CAMPGROUND"://露營
	        			str1 = " IN ('05 山屋/營地','01 高山小屋','02 小屋','04 營地','汽車露營區','背包旅館','旅館','汽車旅館') ";
	        			break;
	        		case "TRAILHEAD"://登山口
	            		str1 = " IN ('01 登山口') ";
	            		break;	
	            	case "CAMERA"://照相點
	            		str1 = " IN ('07 保護區/景點/觀景台','05 觀光/旅遊','歷史遺跡','燈塔') ";
	            		break;
	            	case "INFORMATION"://資訊服務
	            	case "INFOMATION"://資訊服務
	            		str1 = " IN ('02 登山指示牌','遊客中心') ";
	            		break;
	            	case "TOILETS"://公用廁所
	            		str1 = " IN ('公共廁所') ";
	            		break;
	            	case "WATER"://飲水
	            		str1 = " IN ('06 溪流/水源/瀑布','02 噴泉/泉水','01 瀑布','03 水區','飲用水','酒館/酒吧','噴泉','水塔','水場','水井') ";
	            		break;
	            	case "PHONE"://電話
	            		str1 = " IN ('04 通訊點','緊急電話') ";
	            		break;
	            	case "REST"://休息點
	            		// REST sets condPoi here. The shared clause after the switch is then
	            		// appended to it, not put in its place.
	            		condPoi = " AND (s.name IN ('05 山屋/營地','07 保護區/景點/觀景台','05 觀光/旅遊','食物','服務區','公園')  OR f.name " +
				" IN ('05 山屋/營地','07 保護區/景點/觀景台','05 觀光/旅遊','食物','服務區','公園')  ) ";
	            		str1 = " IN ('05 山屋/營地','07 保護區/景點/觀景台','05 觀光/旅遊','食物','服務區','公園') ";
	            		break;	
	            	case "MILESTONE"://標誌
						str1 = " IN ('03 步道里程碑') ";
	            		break;
	            	case "BUS"://交通
	            		str1= " IN ('02 自行車相關','交通運輸','機場設施','碼頭') ";
	            		
	            		break;
	            	case "DANGER"://醫療
	            		str1= " IN ('醫院/衛生保健','火葬場','警察局','緊急救護','藥劑/藥妝店') ";
	            		break;	          	
	            	case "FOOD"://餐飲
	            		str1= " IN ('食物','服務區','麵包店','飲料','糖果店','便利超商','外食','水果店','商場','海產','超級市場') ";
						break;
					case "PEAK"://高峰
						str1= " IN ('01 百岳','02 小百岳','01 山頭','01 山/山峰') ";
						break;
					default:
						str1="lstIn";
						break;
        		}
        		// str1 is an IN list, e.g. " IN ('01 登山口') ", so this gives " AND (s.name IN (...)
        		// OR f.name  IN (...) ) ".
        		condPoi = condPoi + " AND (s.name"+str1+" OR f.name "+str1+" ) ";
        		cond = cond + condPoi;
        		
        	}
        	else{
        		// Other maps are filtered by tag text inside d.data. This switch has no default,
        		// so an unknown category adds no clause, and only the box, the text and the limit
        		// apply.
        		switch (aCategory.toUpperCase()){        			        			
				case "TRAILHEAD"://登山口
	        		condPoi = "AND (d.data LIKE '%=trailhead%') ";  
	        		break;	
	        	case "CAMERA"://照相點
	        		condPoi = " AND ((d.data LIKE '%tourism=viewpoint%') OR" +
	        		" (d.data LIKE '%tower=observation%') OR" +
	        		" (d.data LIKE '%tourism=attraction%') OR" +
	        		" (d.data LIKE '%historic=archaeological_site%') OR" +
	        		" (d.data LIKE '%historic=monument%') OR" +
	        		" (d.data LIKE '%leisure=nature_reserve%'))" ;  
	        		break;
	        	case "INFORMATION"://資訊服務
	        	case "INFOMATION"://資訊服務
	        		condPoi = " AND (d.data LIKE '%highway=services%') ";  
	        		break;	
	        	case "TOILETS"://公用廁所
	    			condPoi = " AND (d.data LIKE '%toilets%') ";  
	        		break;
	        	case "MILESTONE"://標誌
	        		// This clause tests a column named category rather than the data text.
	        		condPoi = " AND (category=14) ";  
	        		break;
	        	case "BUS"://交通
	        		condPoi= " AND ((d.data LIKE '%public_transport=station%') OR" +
	        				" (d.data LIKE '%amenity=parking%') OR" +
	        				" (d.data LIKE '%amenity=parking_entrance%') OR" +
	        				" (d.data LIKE '%railway=subway_entrance%') OR" +
	        				" (d.data LIKE '%amenity=ferry_terminal%') OR" +
	        				" (d.data LIKE '%aeroway=helipad%') OR" +
	        				" (d.data LIKE '%aeroway=aerodrome%') OR" +
	        				" (d.data LIKE '%highway=bus_stop%'))";
	        		break;
	        	case "ACCOMMODATION"://住宿
	        		condPoi = " AND ((d.data LIKE '%tourism=wilderness_hut%') OR" +
	    					" (d.data LIKE '%amenity=shelter%') OR" +
	    					" (d.data LIKE '%amenity=hunting_stand%') OR" +
	    					" (d.data LIKE '%tourism=alpine_hut%') OR" +
	    					" (d.data LIKE '%tourism=chalet%') OR" +
	    					" (d.data LIKE '%tourism=hostel%') OR" +
	    					" (d.data LIKE '%tourism=hotel%') OR" +
	    					" (d.data LIKE '%leisure=beach_resort%') OR" +
	    					" (d.data LIKE '%amenity=place_of_worship%') OR" +
	    					" (d.data LIKE '%leisure=stadium%') OR" +
	    					" (d.data LIKE '%tourism=museum%') OR" +
	    					" (d.data LIKE '%amenity=community_centre%'))" ; 
	        		break;
	        	case "CAMPGROUND"://露營
	        		condPoi = " AND ((d.data LIKE '%tourism=wilderness_hut%') OR" +
	    					" (d.data LIKE '%amenity=shelter%') OR" +
	    					" (d.data LIKE '%amenity=hunting_stand%') OR" +
	    					" (d.data LIKE '%tourism=alpine_hut%') OR" +
	    					" (d.data LIKE '%tourism=camp_site%') OR" +
	    					" (d.data LIKE '%tourism=caravan_site%') OR" +
	    					" (d.data LIKE '%tourism=chalet%') OR" +
	    					" (d.data LIKE '%tourism=hostel%') OR" +
	    					" (d.data LIKE '%tourism=hotel%') OR" +
	    					" (d.data LIKE '%leisure=beach_resort%'))" ; 
	        		break;
	        	case "FOOD"://餐飲
	    			condPoi = " AND ((d.data LIKE '%highway=services%') OR" + 
	    			" (d.data LIKE '%shop=bakery%') OR" + 
	    			" (d.data LIKE '%craft=confectionery%') OR" + 
	    			" (d.data LIKE '%shop=convenience%') OR" + 
	    			" (d.data LIKE '%craft=caterer%') OR" + 
	    			" (d.data LIKE '%amenity=ice_cream%') OR" + 
	    			" (d.data LIKE '%shop=supermarket%') OR" + 
	    			" (d.data LIKE '%amenity=marketplace%') OR" + 
	    			" (d.data LIKE '%amenity=restaurant%') OR" + 
	    			" (d.data LIKE '%shop=mall%') OR" + 
	    			" (d.data LIKE '%amenity=fast_food%') OR" + 
	    			" (d.data LIKE '%amenity=bbq%'))";
	        		break;
	        	case "PEAK"://高峰
	        		condPoi = " AND (d.data LIKE '%natural=peak%') ";
	        		break;
	        	case "REST"://休息點
	        		condPoi = " AND ((d.data LIKE '%tourism=wilderness_hut%') OR" + 
	        				" (d.data LIKE '%amenity=shelter%') OR" + 
	        				" (d.data LIKE '%amenity=hunting_stand%') OR" + 
	        				" (d.data LIKE '%tourism=camp_site%') OR" + 
	        				" (d.data LIKE '%tourism=chalet%') OR" + 
	        				" (d.data LIKE '%tourism=viewpoint%') OR" + 
	        				" (d.data LIKE '%tower=observation%') OR" + 
	        				" (d.data LIKE '%tourism=attraction%') OR" + 
	        				" (d.data LIKE '%highway=services%') OR" + 
	        				" (d.data LIKE '%leisure=park%') OR" + 
	        				" (d.data LIKE '%leisure=water_park%') OR" + 
	        				" (d.data LIKE '%tourism=picnic_site%'))" ; 
	        		break;	    
	        		
	        	case "PHONE"://電話
	        		condPoi = " AND ((d.data LIKE '%tower=communication%') OR" +
	        		" (d.data LIKE '%amenity=telephone%'))" ; 
	        		break;
	        	case "WATER"://飲水
	        		condPoi = " AND ((d.data LIKE '%drinking_water=yes%') OR" +
	        		" (d.data LIKE '%man_made=water_well%') OR" +
	        		" (d.data LIKE '%waterway=weir%') OR" +
	        		" (d.data LIKE '%waterway=waterfall%') OR" +
	        		" (d.data LIKE '%amenity=fountain%') OR" +
	        		" (d.data LIKE '%amenity=drinking_water%') OR" +
	        		" (d.data LIKE '%man_made=watermill%') OR" +
	        		" (d.data LIKE '%shop=beverages%') OR" +
	        		" (d.data LIKE '%amenity=pub%') OR" +
	        		" (d.data LIKE '%amenity=bar%') OR" + 
	        		" (d.data LIKE '%amenity=cafe%') OR" + 
	        		" (d.data LIKE '%amenity=biergarten%') OR" +
	        		" (d.data LIKE '%craft=brewery%') OR" + 
	        		" (d.data LIKE '%amenity=restaurant%') OR" + 
	        		" (d.data LIKE '%shop=butcher%') OR" + 
	        		" (d.data LIKE '%shop=seafood%') OR" + 
	        		" (d.data LIKE '%natural=spring%') OR" + 
	        		" (d.data LIKE '%amenity=water_point%'))" ; 
	        		break;
	        	case "DANGER"://醫療
	        		 condPoi = " AND ((d.data LIKE '%amenity=hospital%') OR" + 
	                		" (d.data LIKE '%amenity=pharmacy%') OR" + 
	                		" (d.data LIKE '%amenity=fire_station%') OR" + 
	                		" (d.data LIKE '%amenity=police%') OR" + 
	                		" (d.data LIKE '%police=checkpoint%') OR" + 
	                		" (d.data LIKE '%military=checkpoint%') OR" + 
	                		" (d.data LIKE '%landuse=military%') OR" + 
	                		" (d.data LIKE '%emergency=ambulance_station%') OR" + 
	                		" (d.data LIKE '%highway=emergency_access_point%') OR" + 
	                		" (d.data LIKE '%emergency=defibrillator%'))" ; 
					break;
	        	case "SURVEYPOINT"://測量點
	        		condPoi = " AND (d.data LIKE '%man_made=survey_point%') ";  
	        		break;
        		}
        		// condPoi is still "" when no case matched, so this then leaves cond unchanged.
        		cond = cond + condPoi;
       		}
        }
        
        // The full-width operators are also normalised inside parseSearchText. Doing it here as
        // well lets the normalised form be saved.
        if (poiSearchText!= null ){
        	
        	//使用者輸入的內容格式化: 全型轉半型
        	poiSearchText=poiSearchText.replace("｜｜", "||");
        	poiSearchText=poiSearchText.replace("︳︳", "||");
        	poiSearchText=poiSearchText.replace("＆＆", "&&");
        	
        	cond = cond + parseSearchText(" AND ", poiSearchText, true);
        	    	    
	        // Writes the normalised search text back to preferences.
	        saveCookies();
	    }        
        
        // Result shape: SELECT ... FROM poi_data d ... WHERE 1=1 [box] [category] [text] ORDER BY
        // d.id LIMIT n.
        return SQL_FIND_POI_FULL_DATA() + cond + " ORDER BY d.id " + strTop;//按id排序
     }
    //----------------------------------------------------------------	
	public String checkPoiExist(){
		
		// Returns "" when initPOIdb succeeds here. Otherwise it returns a message starting with
		// "失敗", the prefix that getDBVersion filters out.
		String r="";
		
		if (isPoiFileExist && dbPOI==null){
			if ( !initPOIdb() ) {
				r="失敗!!開啟POI檔失敗!!"+dbPoiName;
			}
		}
		else{
			r="失敗!!找不到這份POI檔\n"+dbPoiName;
		}
		
		return r;
	}
    //----------------------------------------------------------------		    
	public String getDBVersion(){
			    
	    String r = "";
	    
	    String str = getMapMetadata("version");
	    // A message from checkPoiExist starting with "失敗" counts as no version and becomes "".
	    if ( !str.startsWith("失敗") ){
	    	r = str;
	    }	    
	    return r;
	}
	    
    //----------------------------------------------------------------	
	public double getDBVersionValue(){
		
		double r=0;
		String tv=getDBVersion();
		
		// Example: "3" parses to 3.0, which selects the lat/lon layout. Empty or non-numeric text
		// gives 0, which selects the older minLat/maxLat layout.
		if (tv!=null && ( !tv.trim().equals("") )){
			try{
				r = Double.parseDouble(tv);
			}
			catch(NumberFormatException ex){
				r=0;
			}
		}
		return r;
	}
    //----------------------------------------------------------------		    
	public String getMapMetadata(String key){
			    
	    String r = "";
	    
	    // length()>=0 holds for any non-null key, so only a null key reaches the "key不可空白"
	    // message.
	    if (key!=null && key.length()>=0 ) {
	    
	    	// May open the database as a side effect. If no metadata row is found, r keeps
	    	// whatever this call returned.
	    	r = checkPoiExist();
	    	
	    	if (dbPOI!=null && dbPOI.isOpen()) {
			    
			    String  SQL = "SELECT value FROM metadata WHERE name='%s'";                                 
				// Single quotes in the key are doubled before it is put into the literal.
				SQL =   String.format(SQL, key.replace("'", "''"));	    		    
				
				Cursor cursor=null;
								
				//查詢結果集
				try {
					// Query errors are only printed. r then keeps the value from checkPoiExist.
					cursor = dbPOI.rawQuery(SQL, null);
			        //移動到查詢到的第一條資訊
			        if (cursor.getCount() > 0){
			        	cursor.moveToFirst();
			        	r = cursor.getString(0);
			        }
			        
					cursor.close();                         

				}catch (Exception ex) {
					ex.printStackTrace();
				}                                           
	    	
	    	}
	    }
	    else{
	    	r="失敗!!key不可空白";
	    }
	    return r;
	}
    //----------------------------------------------------------------	
    public void calSearchRange(double lat, double lon) {     
    	
    	double d=0;
    	
    	readCookies();
    	
    	// A latitude or longitude of exactly 0 is taken to mean no position. The box is then left
    	// as it was but marked unusable.
    	if (lat!=0 && lon!=0)
    	{    		
    		// The range is divided by 100 to give degrees. Example: range 5, lat 24.0, lon 121.0
    		// gives d = 0.05 and a box of 23.95–24.05 by 120.95–121.05.
    		d = poiSearchRange/100.0d;
    		
    		minLat = lat - d;
    		minLon = lon - d;
    		
    		maxLat = lat + d;
    		maxLon = lon + d;
    		
    		isHaveCenterPos = true;
    	}
    	else
    	{
    		isHaveCenterPos = false;
    	}
    }      
    
    //----------------------------------------------------------------	
    public void setSearchRange(double minLatPar , double minLonPar , double maxLatPar, double maxLonPar) {     

		// The bounds are stored as given with no ordering check. BETWEEN matches nothing if a min
		// is greater than its max.
		minLat = minLatPar;
		minLon = minLonPar;
		
		maxLat = maxLatPar;
		maxLon = maxLonPar;
	        
    	// Only this flag is set. The box still applies only if poiSearchRange is non-zero, because
    	// calQueryString checks both.
    	isHaveCenterPos = true;
		
    }     

    //----------------------------------------------------------------	    
    public static String getAnyPoiCategory(int category) {
    	
    	SQLiteDatabase db = dbPOI;
    	// Returns "" unless initPOIdb has opened the shared handle and it is still open.
    	if (db==null || !db.isOpen()) return "";
    	
    	String parentCategory = "";
    
    	// The argument is matched against poi_category_map.id. The name of the joined
    	// poi_categories row is returned, and only the first row is read.
    	String sql = "SELECT poi_categories.name FROM poi_category_map " +    	          
                 " LEFT JOIN poi_categories ON poi_categories.id=poi_category_map.category " +
                 " WHERE poi_category_map.id=%d;";
            	              
    	sql = String.format(sql, category);
                 
    	Cursor cursor = db.rawQuery(sql, null);
    	if (cursor.getCount() > 0 && cursor.moveToFirst()) {
    		parentCategory = cursor.getString(0);
    	}
    	cursor.close();
                 
    	return parentCategory;
                 
    }

    //----------------------------------------------------------------	
    public String SQL_CREATE_POI_DATA() {
    	
    	// Each data row holds one POI's text, which the LIKE filters search.
    	return "CREATE TABLE  IF NOT EXISTS poi_data (id INTEGER, data TEXT, PRIMARY KEY (id));";
    
    }

    
    //----------------------------------------------------------------	
    // R-tree is special data structure to index spatial data
    public String SQL_CREATE_POI_INDEX() {
    	
   		// The column set must match what calQueryString and SQL_FIND_POI_FULL_DATA reference for
   		// the same version.
   		if ((getDBVersionValue()>=3) ){
   			return "CREATE VIRTUAL TABLE  IF NOT EXISTS poi_index USING rtree(id, lat, lon);";
   		}
   		else{
   			return "CREATE VIRTUAL TABLE  IF NOT EXISTS poi_index USING rtree(id, minLat, maxLat, minLon, maxLon);";
   		}
    
    }    

    //----------------------------------------------------------------	
    // aggregate all for SELECTION
    public String SQL_FIND_POI_FULL_DATA() {
    	
    	// DISTINCT removes repeated rows when a POI maps to more than one category. The aliases d,
    	// s and f are the ones the WHERE clauses built in calQueryString use.
    	if ((getDBVersionValue()>=3) ){
    		return "SELECT DISTINCT d.id, d.data, poi_index.lat, poi_index.lon " +
                    "FROM poi_data d " +
                    "LEFT JOIN poi_index ON poi_index.id = d.id " +
         			"LEFT JOIN poi_category_map on poi_category_map.id = d.id "+ 
         			"LEFT JOIN poi_categories s on s.id = poi_category_map.category "+ 
         			"LEFT JOIN poi_categories f on f.id = s.parent ";
         }
         else{
         	// For older files, minLat and minLon are returned as the POI's coordinates.
         	return "SELECT DISTINCT d.id, d.data, poi_index.minLat, poi_index.minLon " +
                    "FROM poi_data d " +
                    "LEFT JOIN poi_index ON poi_index.id = d.id " +
         			"LEFT JOIN poi_category_map on poi_category_map.id = d.id "+ 
         			"LEFT JOIN poi_categories s on s.id = poi_category_map.category "+ 
         			"LEFT JOIN poi_categories f on f.id = s.parent ";
        }

    }
	    
    //----------------------------------------------------------------		            
	public void saveCookies(){
	    
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("POI_SEARCH_TEXT", poiSearchText);                //String
		
		// commit writes synchronously, so the text is stored before calQueryString returns its
		// query.
		editor.commit();
					
	}	    
    //----------------------------------------------------------------		              
    public void  readCookies(){
    	
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);

		// The map path is the source of the .poi path. Changing MAP_PATH in preferences switches
		// databases on the next readCookies call, but the shared handle is not reopened here.
		mapFilePath= settings.getString("MAP_PATH", "");
		dbPoiName = mapFilePath.replace(".map", ".poi");    			
		isPoiFileExist = PoiFileExist(dbPoiName);
		
		poiSearchText= settings.getString("POI_SEARCH_TEXT", "");

		// The preference default is the "全部" (all) type, which replaces the field's rectangle
		// default. The range type therefore counts as the rectangle only if that value has been
		// saved.
		POI_SERACH_RANGE_TYPE = settings.getString("POI_SERACH_RANGE_TYPE", POI_SERACH_RANGE_TYPE_ALL);
		// The defaults 5 and 500 match the field initialisers.
		poiSearchRange= settings.getInt("POI_SEARCH_RANGE", 5);
		poiMaxCounts= settings.getInt("POI_MAX_COUNTS", 500);
				
    }    
    
}
