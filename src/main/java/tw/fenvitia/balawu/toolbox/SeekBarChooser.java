/*
 * Shows a dialog in which one named setting is picked with a seek bar, a pair of add and subtract
 * buttons, and tappable min, max and current-value labels. setBase stores the setting name and its
 * current value. iniCase then looks the name up and fills in a description, a unit and a scale:
 * min and max bar positions, a step size (factor) and a recommended value. That scale also decides
 * whether the value is an int or a float. value2progress and progress2Value convert between the
 * stored value and the bar position, and the progress listener does that conversion for the
 * buttons and labels, which mostly just move the bar. setBase and init must run before the dialog
 * is shown, because onCreate and the title read what they set.
 */
package tw.fenvitia.balawu.toolbox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import tw.fenvitia.balawu.wadi.R;

/**
* 以seekbar來選取一個整數或浮點數Dialog
*/

public class SeekBarChooser extends AlertDialog {

	/**
	 * DATA_TYPE is switched on as a String, so it must hold exactly one of these two strings or no
	 * branch runs.
	 */
	public static final String
		DATA_TYPE_INTEGER = "INTEGER",
		DATA_TYPE_FLOAT = "FLOAT";

	/**
	 * Set by setBase and then again by iniScale, so the scale picked for the name wins over the
	 * setBase overload; setBase("MAP_PIC_ZOOM_RATE", 1) ends up FLOAT.
	 */
	public String DATA_TYPE = DATA_TYPE_INTEGER;
	String
		mName = "",
		mTitle ="",
		mDesc = "",
		mUnit = "";
	/**
	 * mMin and mMax are bar positions, not values: the value is position times mFactor. mBest is
	 * the recommended value in real units, and seekbarValue mirrors the current bar position.
	 */
	int
		mVal = 1,
		mMin = 0,
		mMax = 100,
		mFactor = 1,
		mBest = 1,
		seekbarValue;

	/**
	 * Float counterparts of mVal, mFactor and mBest; fBest is in real units, like mBest.
	 */
	float
		fVal = 1,
		fFactor = 1,
		fBest = 1;

	String
		fmtInt = "%,d",
		fmtFloat = "%d",
		fmtFloat1f = "%.1f",
		fmtFloat2f = "%.2f";

	TextView txtDesc,txtUnit,txtMinValue,txtMaxValue,txtValue;
	SeekBar seek;

	private final Context mContext;

	/**
	 * Recommended level for SELECT_ZOOM_LEVEL, overwritten in iniCase from the stored
	 * DEFAULT_MAP_LEVEL setting.
	 */
	byte defZoomLevel = 18;

	BalaTool tool = new BalaTool();

	ImageButton btnSub;
	ImageButton btnAdd;

	/**
	 * The layout is inflated here so the view is in place before onCreate runs, and tool is
	 * replaced by one built with the context.
	 */
	public SeekBarChooser(Context ctx) {
		super(ctx);
		mContext = ctx;
		tool = new BalaTool(ctx);
		initialize();
	}

	/**
	 * Call before show(); the type set here is only a fallback for names iniCase does not know.
	 */
	public void setBase(String name, int val) {
		DATA_TYPE = DATA_TYPE_INTEGER;
		mName = name;
		mVal = val;
		iniCase();
	}

	public void setBase(String name, float val) {
		DATA_TYPE = DATA_TYPE_FLOAT;
		mName = name;
		fVal = val;
		setFloatFormat();
		iniCase();
	}

	/**
	 * Unknown names keep the defaults of positions 0..100, factor 1 and empty texts.
	 * value2progress runs last because it needs the factor that iniScale sets.
	 */
	public void iniCase() {
		switch (mName) {
			case "MAP_PIC_ZOOM_RATE":
				setDescription("地圖照片放大倍數", "建議:1倍", "倍");
				// Float scale: positions 20..40 times 0.05 give 1.00..2.00.
				iniScale(20, 40, 0.05f, 1);
			break;
			case "MILE_STONE_INTERVAL":
				setDescription("里程碑間隔公里數", "0:無", "公里");
				iniScale(0, 10, 1, 0);
			break;
			case "MILE_STONE_MARKER_INTERVAL":
				setDescription("里程標記間隔距離", "0:無", "公尺");
				// Positions 0..200 times 50 give 0..10,000; the recommended 1000 sits at position
				// 20.
				iniScale(0, 200, 50, 1000);
			break;
			case "TRACK_LINE_WIDTH":
				setDescription("軌跡線條寬度", "建議:12像素", "像素");
				iniScale(1, 30, 1, 12);
			break;
			case "TEXT_EDITOR_TEXT_SIZE":
				setDescription("文字檔字型大小", "文字編輯器的字型大小", "像素");
				iniScale(6, 24, 1, 14);
			break;
			case "TEXT_EDITOR_MAX_KB":
				setDescription("檔案最大容量", "文字編輯器允許的最大KB", "KB");
				// Positions 1..32 times 64 span 64..2,048 KB; the recommended 320 is position 5.
				iniScale(1, 32, 64, 320);
			break;
			case "KMZ_PICTURE_SIZE":
				setDescription("KMZ檔照片縮放像素", "輸出為KMZ檔時, 照片預計縮放的像素", "像素");
				iniScale(1, 20, 128, 1280);
			break;
			case "INTEVAL_DISTANCE":
				setDescription("定位間隔距離", "間隔多少公尺之後重新取得最新定位資訊\n建議：5公尺", "公尺");
				iniScale(1, 100, 1, 5);
			break;
			case "FARAWAY_DISTANCE":
				setDescription("軌跡偏離警告距離", "0：不警告\n建議：50公尺", "公尺");
				iniScale(0, 20, 10, 50);
			break;
			case "NEAR_MARKER_DISTANCE":
				setDescription("標記臨近通知距離", "0：不通知提醒", "公尺");
				iniScale(0, 20, 10, 50);
			break;
			case "TRAVEL_PLAY_RATE":
				setDescription("軌跡播放倍數", "建議:60", "倍");
				iniScale(1, 100, 5, 60);
			break;
			case "LOCATION_ACCURACY_RANGE":
				setDescription("定位誤差容許範圍", "若定位誤差超過此範圍, 則不取用該次定位資訊(儀表板模式不適用)\n0：一律取用, 建議：20公尺", "公尺");
				iniScale(0, 40, 5, 20);
			break;
			case "LOCATION_SPEED_RANGE":
				setDescription("速度容許範圍", "若時速超過此範圍時, 需警告\n0：無速度限制", "公里");
				// One of two names with a two-speed scale: positions 0..5 step by 1, then by 5 up
				// to (30-5+1)*5 = 130.
				iniScale(0, 30, 5, 0);
			break;
			case "POI_MAX_COUNTS":
				setDescription("興趣點最大搜尋筆數", "建議不要超過1000筆", "筆");
				iniScale(1, 50, 100, 500);
			break;
			case "POI_SEARCH_RANGE":
				setDescription("興趣點搜尋範圍", "1公里約為0.01度", "公里");
				iniScale(1, 50, 1, 5);
			break;
			case "CWA_RAIN_RANGE":
				setDescription("CWA雨量站搜尋範圍", "1公里約為0.01度", "公里");
				iniScale(1, 50, 1, 5);
			break;
			case "BIG_FILE_SIZE":
				setDescription("大型檔案定義", "檔案大小超過此MB時，視為大型檔案", "MB");
				iniScale(1, 20, 1, 5);
			break;
			case "SELECT_ZOOM_LEVEL":
				// The recommended level is the stored default map level, or 18 if none is stored,
				// narrowed to a byte.
				defZoomLevel = (byte)(tool.readCookies("DEFAULT_MAP_LEVEL", 18));
				setDescription("選擇地圖層級", "建議：16~18級", "級");
				iniScale(1, 21, 1, defZoomLevel);
			break;
			case "OVERLAY_MAP_ALPHA":
				setDescription("疊圖透明度", "0：完全透明　1：完全不透明　建議：1", "");
				iniScale(0, 100, 0.01f, 1f);
			break;
			case "FILE_LAYER_POLYGON_ALPHA":
				setDescription("檔案圖層多邊形透明度", "建議:16", "");
				iniScale(0, 255, 1, 16);
			break;
			case "FILE_LAYER_MARKER_ALPAH":
				setDescription("檔案圖層標記透明度", "建議:128像素", "像素");
				iniScale(0, 255, 1, 128);
			break;
			case "FILE_LAYER_LINE_WIDTH":
				setDescription("檔案圖層線條寬度", "建議:4像素", "像素");
				iniScale(1, 30, 1, 4);
			break;
			case "STATIC_TEXT_SIZE":
				setDescription("落差圖統計資訊字體大小", "建議:36~48", "像素");
				// Range 20..120; the recommended 36 is 36/4 = position 9.
				iniScale(5, 30, 4, 36);
			break;

			case "GRID_LINE_WIDTH":
				setDescription("網格線寬度", "座標網格線的線條寬度", "像素");
				iniScale(1, 20, 1, 2);
			break;
			case "GRID_LINE_MIN_LEVEL":
				setDescription("網格線最小顯示地圖層級","地圖層級若小於此層級, 則不顯示座標網格線","級");
				iniScale(1, 21, 1, 10);
			break;
			case "DEFAULT_MAP_LEVEL":
				setDescription("預設地圖層級", "建議：16~18級", "級");
				iniScale(1, 21, 1, 18);
			break;
			case "DEFAULT_MAP_TEXT_SIZE":
				setDescription("地圖字型倍數", "建議:1倍", "倍");
				iniScale(5, 20, 0.1f, 1f);
			break;
			case "ONLINE_MAP_TILE_SCALE_FACTOR":
				setDescription("地圖圖磚倍數", "建議:1倍", "倍");
				iniScale(5, 25, 0.1f, 1f);
			break;
			case "PICTURE_SHOW_TIMES":
				setDescription("照片播放秒數", "0秒：不播放、建議：5秒", "秒");
				iniScale(0, 60, 1, 5);
			break;
			case "LINE_ARROW_DENSITY":
				setDescription("軌跡方向箭頭密度", "建議：3級，第0級：不顯示", "級");
				iniScale(0, 10, 1, 3);
			break;
			case "ANY_ALPHA":
				setDescription("透明度", "建議:128", "");
				iniScale(0, 255, 1, 128);
			break;

			case "CIRCLE_BITMAP_ALPHA":
				setDescription("蛙弟定位圖透明度", "建議:255(不透明)", "");
				iniScale(64, 255, 1, 255);
			break;
			case "CIRCLE_BITMAP_PIXEL":
				setDescription("蛙弟定位圖像素大小", "建議:168像素", "像素");
				iniScale(1, 100, 12, 168);
			break;
			case "CIRCLE_BITMAP_LINE_WIDTH":
				setDescription("蛙弟定位圖外圈線條寬度", "0:無線條  建議:8像素", "像素");
				iniScale(0, 100, 1, 8);
			break;
			case "CIRCLE_BITMAP_LINE_MARGIN":
				setDescription("蛙弟定位圖外圈線條邊距", "0:最外圈 (註:不該大於定位圖像素的一半)", "像素");
				iniScale(0, 300, 2, 10);
			break;
			case "MAP_DIRECTION_CHANGE_DEGRESS":
				setDescription("地圖方向更新度數", "建議:1度", "度");
				iniScale(1, 90, 1, 1);
			break;
			case "MAP_DIRECTION_CHANGE_TIMES":
				setDescription("地圖方向更新時間", "建議:1秒", "秒");
				iniScale(0, 60, 1, 1);
			break;
			case "CIRCLE_NEAR_RADIUS":
				setDescription("方圓半徑長度", "建議:100公尺", "公尺");
				iniScale(1, 50, 10, 100);
			break;
			case "CHART_MIN_HEIGHT":
				setDescription("地圖照片落差圖最小高度", "產生地圖照片時, 底部高度落差圖的最小高度", "像素");
				iniScale(8, 30, 100, 800);
			break;
			case "CIRCLE_NEAR_ALPHA":
				setDescription("方圓半徑透明度", "建議:32~64", "");
				iniScale(16, 127, 1, 48);
			break;
			case "PAUSE_CENTER_TIMES":
				setDescription("地圖中心自動歸位等候秒數等候秒數", "單指移動地圖後，間隔多少時間後恢復地圖中心自動定位\n0:不自動恢復", "秒");
				iniScale(0, 60, 1, 10);
			break;
			case "PANEL_HIDE_TIMES":
				setDescription("自動隱藏等候秒數", "開啟隱藏版面後，間隔多少時間再自動隱藏\n0:不自動隱藏", "秒");
				iniScale(0, 30, 1, 10);
			break;
			case "INTEVAL_SECONDS":
				setDescription("定位間隔時間", "間隔幾秒之後重新取得最新定位資訊", "秒");
				iniScale(1, 60, 1, 5);
			break;
			case "MARKER_BITMAP_SIZE":
				setDescription("標記樣式大小", "建議:24~48", "像素");
				iniScale(3, 36, 2, 36);
			break;
			case "MARKER_LABEL_SIZE":
				setDescription("標記字體大小", "建議:42~48", "像素");
				iniScale(12, 72, 1, 42);
			break;
			case "MARKER_LABEL_BACKGROUDN_ALPHA":
				setDescription("標記文字背景色透明度", "建議:128", "");
				iniScale(0, 255, 1, 128);
			break;
			case "CWA_BITMAP_ALPHA":
				setDescription("CWA觀測疊圖透明度", "建議:127", "");
				iniScale(0, 255, 1, 127);
			break;
			case "PICTURE_INFO_TEXT_SIZE":
				setDescription("照片資訊字體大小", "建議:80像素", "像素");
				iniScale(6, 128, 2, 80);
			break;
			case "PICTURE_INFO_MARGINS":
				setDescription("照片資訊邊距", "建議:30像素", "像素");
				iniScale(1, 60, 5, 30);
			break;
			case "WINDY_MAP_LEVEL":
				setDescription("Windy地圖層級", "", "級");
				iniScale(8, 18, 1, 12);
			break;
			case "GE_TOUR_TOTAL_PLAY_TIMES":
				setDescription("航跡播放秒數", "建議:20~40秒", "秒");
				iniScale(2, 120, 5, 30);
			break;
			case "GE_TOUR_SLIDE_PLAY_TIMES":
				setDescription("照片播放秒數", "建議:2秒, 0秒:不播放相片", "秒");
				iniScale(0, 10, 1, 2);
			break;
			case "GE_TOUR_TITLE_TEXT_SIZE":
				setDescription("標題字體大小", "建議:48", "像素");
				iniScale(12, 128, 2, 48);
			break;
			case "GE_TOUR_MARKER_TEXT_SIZE":
				setDescription("標記字體大小", "建議:36", "像素");
				iniScale(6, 72, 1, 36);
			break;
			case "GE_TOUR_MARKER_ALPHA":
				setDescription("標記透明度", "建議:255 (0:完全透明, 255:完全不透明", "");
				iniScale(0, 255, 1, 255);
			break;
			case "GE_TOUR_MARKER_ELE":
				setDescription("標記離地高度", "建議:50", "公尺");
				iniScale(0, 40, 5, 50);
			break;
			case "GE_TOUR_TRACK_LINE_WIDTH":
				setDescription("軌跡線條寬度", "建議:3", "像素");
				iniScale(1, 20, 1, 3);
			break;
			case "GE_TOUR_TITLE_ALPHA":
				setDescription("標題透明度", "建議:0 (0:完全透明, 255:完全不透明, 256:不顯示", "");
				// The max position, 256, lies one past full opacity; per the hint text, that value
				// hides the title.
				iniScale(0, 256, 1, 0);
			break;
			case "GE_TOUR_TITLE_X":
				setDescription("標題橫向位置", "0:最左, 0.5:置中, 1:最右", "");
				iniScale(0, 100, 0.01f, 0.5f);
			break;
			case "GE_TOUR_TITLE_Y":
				setDescription("標題縱向位置", "0.05:底部, 0.5:置中, 0.99:頂部", "");
				iniScale(5, 99, 0.01f, 0.99f);
			break;
			case "GE_TOUR_TITLE_WIDTH_PIXEL":
				setDescription("標題最寬像素", "應參考電腦螢幕解析度", "像素");
				// Positions 2..100 times 32 give 64..3,200 pixels; the recommended 32*56 = 1,792
				// is position 56.
				iniScale(2, 100, 32, 32*56);
			break;
			case "GE_TOUR_CAMERA_ELE_ADD":
				setDescription("相機巡航高度增加", "建議:0", "公尺");
				iniScale(0, 100, 50, 0);
			break;
			case "GE_TOUR_CAMERA_TILT":
				setDescription("相機巡航視角(度)", "建議:60度(0:正上方, 90:平視)", "度");
				// Positions 0..18 times 5 give 0..90 degrees; 60 is position 12.
				iniScale(0, 18, 5, 60);
			break;
			case "GE_TOUR_CHART_START_TIMES":
				setDescription("統計圖表片頭播放秒數", "建議:4秒 (0秒:不播放)", "秒");
				iniScale(0, 10, 1, 4);
			break;
			case "GE_TOUR_CHART_END_TIMES":
				setDescription("統計圖表片尾播放秒數", "建議:4秒 (0秒:不播放)", "秒");
				iniScale(0, 10, 1, 4);
			break;
			case "GE_TOUR_RING_START_TIMES":
				setDescription("片頭環繞飛行播放秒數", "建議:10秒 (0秒:不播放)", "秒");
				iniScale(0, 60, 2, 10);
			break;
			case "GE_TOUR_RING_END_TIMES":
				setDescription("片尾環繞飛行播放秒數", "建議:10秒 (0秒:不播放)", "秒");
				iniScale(0, 60, 2, 10);
			break;
			case "GE_TOUR_RING_TILT":
				setDescription("環繞相機視角(度)", "建議:60度(0:正上方, 90:平視)", "度");
				iniScale(0, 18, 5, 60);
			break;
			case "GE_TOUR_SLIDE_PCT":
				setDescription("照片框佔比", "建議:90%", "%");
				iniScale(25, 100, 1, 90);
			break;
			case "GE_TOUR_PLAY_TIME_FENCE":
				setDescription("區段巡航秒數", "建議:4秒", "秒");
				iniScale(1, 30, 1, 4);
			break;
			case "GE_TOUR_SPACES_TIMES":
				setDescription("太空空照播放秒數", "建議:6秒 (0秒:不播放)", "秒");
				iniScale(0, 30, 2, 6);
			break;
			case "CIRCLE_BITMAP_DIRECTIONLINE_WIDTH":
				setDescription("蛙弟定位圖指向線條寬度", "0:無線條  建議:8像素", "像素");
				iniScale(0, 100, 1, 8);
			break;
			case "CIRCLE_BITMAP_DIRECTIONLINE_LENGTH":
				setDescription("蛙弟定位圖指向線條長度", "0:無線條  建議:24像素", "像素");
				iniScale(0, 100, 2, 24);
			break;
			case "SUNRISE_SUNSET_QUERY_DAYS":
				setDescription("日出日落查詢天數", "查詢日出/日落的天數範圍", "天");
				iniScale(1, 366, 1, 31);
			break;
			case "TRACK_POINT_RDP_FACTOR":
				setDescription("航點簡化係數", "0:不簡化, 建議:1.5", "");
				iniScale(0, 50, 0.1f, 1.5f);
			break;
			case "CHART_FILL_ALPHA":
				setDescription("落差圖填滿區域透明度", "建議:32", "像素");
				iniScale(0, 40, 4, 32);
			break;
			case "AUTO_SEND_INTERVAL_TIME":
				setDescription("自動回報間隔分鐘數", "0：不自動回報", "分鐘");
				// Two-speed scale: positions 0..10 are minutes 0..10, then 10-minute steps up to
				// (153-10+1)*10 = 1,440; the recommended 60 is position 15.
				iniScale(0, 153, 10, 60);
			break;
			case "INATURA_MONTH_RANGE":
				setDescription("iNaturaList前後觀察月份", "0:當月  1:前後各1月(共3月)...6:全年", "月");
				iniScale(0, 6, 1, 6);
			break;
		}
		value2progress();
	}

	public void setDescription(String title, String desc, String unit) {
		mTitle = title;
		mDesc = desc;
		mUnit = unit;
	}

	/**
	 * A negative min is raised to 0. SeekBar itself always allows position 0, so mMin is only
	 * enforced by the progress listener and the buttons.
	 */
	public void iniScale(int min, int max, int factor, int best) {
		DATA_TYPE = DATA_TYPE_INTEGER;
		mFactor = factor;
		mBest = best;
		mMin = Math.max(min, 0);
		mMax = max;
	}

	/**
	 * mName is already set when this runs, so setFloatFormat can pick the decimal count for this
	 * setting.
	 */
	public void iniScale(int min, int max, float factor, float best) {
		DATA_TYPE = DATA_TYPE_FLOAT;
		fFactor = factor;
		fBest = best;
		mMin = Math.max(min, 0);
		mMax = max;
		setFloatFormat();
	}

	//依需求設定
	public void setFloatFormat() {
		// These four step by 0.05 or 0.01, so they need two decimals; with one decimal,
		// neighbouring steps would look the same.
		if (mName.equals("MAP_PIC_ZOOM_RATE") || mName.equals("OVERLAY_MAP_ALPHA") || mName.equals("GE_TOUR_TITLE_X")
				|| mName.equals("GE_TOUR_TITLE_Y")) {
			fmtFloat = fmtFloat2f;
		} else {
			fmtFloat = fmtFloat1f;
		}
	}

	//將預設值依據factor計算成seekbarValue
	public void value2progress() {
		// Inverse of progress2Value. Integer division truncates, so a value that is not a multiple
		// lands on the step below; 37 with factor 4 gives position 9.
		switch(DATA_TYPE) {
			case DATA_TYPE_INTEGER:
				if (mName.equals("LOCATION_SPEED_RANGE") || mName.equals("AUTO_SEND_INTERVAL_TIME")) {
					// Two-speed inverse: with factor 10, value 60 gives 60/10 - 1 + 10 = 15, and
					// progress2Value(15) gives 60 back. Values up to the factor map to themselves.
					seekbarValue = mVal > mFactor ? (mVal / mFactor) - 1 + mFactor : mVal;
				} else {
					seekbarValue = mVal / mFactor;
				}
			break;
			case DATA_TYPE_FLOAT:
				// Example: 1.5 with factor 0.1 is nominally step 15, but float error can make the
				// quotient fall just under a whole number, so it is rounded to the nearest step.
				seekbarValue = Math.round(fVal / fFactor);
			break;
		}
	}

	//使用者選擇之後，自動將selectValue依據factor換算為數值
	public void progress2Value(int selectValue) {
		// Called by the progress listener on every bar change; stores both the position and the
		// converted value.
		seekbarValue = selectValue;
		switch(DATA_TYPE) {
			case DATA_TYPE_INTEGER:
				if (mName.equals("LOCATION_SPEED_RANGE") || mName.equals("AUTO_SEND_INTERVAL_TIME")) {
					// Positions up to mFactor are the value itself; past that, each position adds
					// mFactor. With factor 5, position 6 gives (6-5+1)*5 = 10 and position 7 gives
					// 15.
					mVal = selectValue > mFactor ? (selectValue - mFactor + 1) * mFactor : selectValue;
				} else {
					mVal = selectValue * mFactor;
				}
			break;
			case DATA_TYPE_FLOAT:
				// The product carries float error, so 15 * 0.1f may not print as 1.5 exactly; the
				// display format rounds it.
				fVal = selectValue * fFactor;
			break;
		}
	}

	/**
	 * setView must come before the dialog is first shown so that AlertDialog installs this layout
	 * as its content.
	 */
	public void initialize() {
		LayoutInflater factory = LayoutInflater.from(getContext());
		final View seeekbarChooserView = factory.inflate(R.layout.dialog_seekbar_chooser, null);
		this.setView(seeekbarChooserView);
		this.setCancelable(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs on first show, so setBase must come before it; the views can only be found after
		// super.onCreate has installed the content.
		super.onCreate(savedInstanceState);

		txtDesc = findViewById(R.id.txtDesc);
		txtUnit = findViewById(R.id.txtUnit);
		txtValue = findViewById(R.id.txtValue);
		txtMinValue = findViewById(R.id.txtMinValue);
		txtMaxValue = findViewById(R.id.txtMaxValue);
		seek = findViewById(R.id.sbBar);
		btnSub = findViewById(R.id.btnSub);
		btnAdd = findViewById(R.id.btnAdd);

		txtDesc.setText(mDesc);
		txtUnit.setText(mUnit);
		switch (DATA_TYPE) {
			case DATA_TYPE_INTEGER:
				txtMinValue.setText(String.format(fmtInt, mMin * mFactor));
				if (mName.equals("LOCATION_SPEED_RANGE") || mName.equals("AUTO_SEND_INTERVAL_TIME")) {
					// The two-speed names use the same formula as progress2Value for the last
					// position.
					txtMaxValue.setText(String.format(fmtInt, (mMax - mFactor + 1) * mFactor));
				} else {
					txtMaxValue.setText(String.format(fmtInt, mMax * mFactor));
				}
			break;
			case DATA_TYPE_FLOAT:
				txtValue.setText(String.format(fmtFloat, fVal));
				txtMinValue.setText(String.format(fmtFloat, mMin * fFactor));
				txtMaxValue.setText(String.format(fmtFloat, mMax * fFactor));
			break;
		}
		showValue();

		// Max is set before progress because SeekBar clamps progress to its current max, which
		// defaults to 100; position 153 would otherwise be cut.
		seek.setMax(mMax);
		seek.setProgress(seekbarValue);
		// The listener is attached after the first setProgress. The value given to setBase is
		// therefore shown as given and is not snapped to a step until the bar moves.
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Enforces the lower bound. The nested setProgress fires this listener again with
				// mMin, and then the outer call goes on with the same mMin.
				if (progress < mMin) {
					progress = mMin;
					seek.setProgress(progress);
				}
				progress2Value(progress);
				showValue();
			}
			public void onStartTrackingTouch(SeekBar seekBar){
			}
			public void onStopTrackingTouch(SeekBar seekBar){
			}
		});

		txtMinValue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moving the bar lets the listener convert and show the value.
				seekbarValue = mMin;
				seek.setProgress(seekbarValue);
			}
		});
		txtMaxValue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				seekbarValue = mMax;
				seek.setProgress(seekbarValue);
			}
		});
		txtValue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//若拖拉捲軸出了問題，直接按curValue，可以設為最佳狀態
				setBest();
			}
		});
		//======IncrementDecrementCalculator=====
		// Watch for button clicks.
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				increment();
			}
		});
		btnAdd.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				// Starts the repeat loop; RptUpdater keeps stepping every REP_DELAY ms while this
				// flag stays set. Returning false leaves the long press unconsumed.
				mAutoIncrement = true;
				repeatUpdateHandler.post( new RptUpdater() );
				return false;
			}
		});
		btnAdd.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Releasing or cancelling the touch ends the loop. Returning false leaves the
				// event to the button's own click and long-press handling.
				if( (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
					&& mAutoIncrement ) {
					mAutoIncrement = false;
				}
				return false;
			}
		});

		btnSub.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				decrement();
			}
		});
		btnSub.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				// Same repeat loop as the add button, but stepping down.
				mAutoDecrement = true;
				repeatUpdateHandler.post( new RptUpdater() );
				return false;
			}
		});
		btnSub.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Lift or cancel stops the repeated decrement.
				if( (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
					&& mAutoDecrement ) {
					mAutoDecrement = false;
				}
				return false;
			}
		});
	}

	/**
	 * Works in bar positions, bounded by mMin; the value changes through the progress listener. It
	 * uses seek, so it only works after onCreate.
	 */
	public void decrement() {
		if( seekbarValue > mMin ) {
			seekbarValue--;
			seek.setProgress(seekbarValue);
		}
	}

	/**
	 * Upper-bound counterpart of decrement, stopping at mMax.
	 */
	public void increment() {
		if( seekbarValue < mMax) {
			seekbarValue++;
			seek.setProgress(seekbarValue);
		}
	}

	//=========Incremrnt/Caculate Code END====================

	public void init() {
		// The title comes from mTitle, so call this after setBase and before show. Both button
		// handlers are empty, so each button just closes the dialog, and neither one changes the
		// value.
		this.setTitle(mTitle);
		this.setButton(DialogInterface.BUTTON_POSITIVE, tool.getResouceString(R.string.btnOK),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}
		);
		this.setButton(DialogInterface.BUTTON_NEGATIVE, tool.getResouceString(R.string.btnCancel),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			}
		);
	}

	/**
	 * Jumps to the recommended value. If the bar is already there, SeekBar fires no listener, but
	 * mVal or fVal has already been set directly here.
	 */
	public void setBest() {
		switch(DATA_TYPE) {
			case DATA_TYPE_INTEGER:
				mVal = mBest;
			break;
			case DATA_TYPE_FLOAT:
				fVal = fBest;
			break;
		}
		value2progress();
		seek.setProgress(seekbarValue);
	}

	public void showValue() {
		// Returns quietly if called before onCreate has bound the views.
		if (txtValue == null) {
			return;
		}
		switch(DATA_TYPE) {
			case DATA_TYPE_INTEGER:
				txtValue.setText(String.format(fmtInt, mVal));
			break;
			case DATA_TYPE_FLOAT:
				txtValue.setText(String.format(fmtFloat, fVal));
			break;
		}
	}

	/**
	 * Float scales never change mVal after setBase, so read getFloatvalue for them.
	 */
	public int getValue() {
		return mVal;
	}

	public float getFloatvalue() {
		return fVal;
	}

	public String getName() {
		return mName;
	}

	//======IncrementDecrementCalculator=====
	private Handler repeatUpdateHandler = new Handler();
	/**
	 * Set by a long press and cleared when the touch is released or cancelled; read by RptUpdater.
	 */
	private boolean mAutoIncrement = false;
	private boolean mAutoDecrement = false;
	/**
	 * Milliseconds between repeated steps, about 20 steps per second.
	 */
	static int REP_DELAY = 50;

	/**
	 * Each run steps once and posts a fresh copy of itself to repeatUpdateHandler, which is bound
	 * to the looper of the thread that built the dialog. The chain ends once neither flag is set,
	 * and increment wins if both are set.
	 */
	class RptUpdater implements Runnable {
		public void run() {
			if( mAutoIncrement ){
				increment();
				repeatUpdateHandler.postDelayed( new RptUpdater(), REP_DELAY );
			} else if( mAutoDecrement ){
				decrement();
				repeatUpdateHandler.postDelayed( new RptUpdater(), REP_DELAY );
			}
		}
	}
	//=========Incremrnt/Caculate Code END====================
}
