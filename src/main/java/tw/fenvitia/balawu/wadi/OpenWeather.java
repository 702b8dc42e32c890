/*
 * Shows OpenWeather current conditions plus hourly, 3-hourly and daily forecasts for one
 * coordinate, taken from the launching Intent or typed into a dialog. onCreate reads the saved key
 * and user name, then either starts JSONWeatherTask or, when a coordinate is zero, rebuilds the
 * display from JSON files cached under wadi/weather. The task downloads and caches forecast and
 * onecall data, falling back to current weather, replaces curWeather and posts SHOW_WEATHER to
 * barHandler so that showWeather runs on the main thread. showWeather then starts reverse
 * geocoding, and the GeoCoderUtil listener fills in and caches the address. setGeoCoderListener
 * and iniBarhandler must run before any fetch, because both callbacks depend on them.
 */
package tw.fenvitia.balawu.wadi;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Date;

import org.json.JSONException;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.DialogEditText;
import tw.fenvitia.balawu.toolbox.GeoCoderUtil;
import tw.fenvitia.balawu.toolbox.Weather;
import tw.fenvitia.balawu.toolbox.balaHttpClient;

/**
 * OpenWeather 氣象預報: 即時 分時預測 每日預測
 * 需給一個Lat Lon, 搭配toolGeo取得座標對應的地址
 * */
public class OpenWeather extends AppCompatActivity {
	private String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath(); //內建記憶卡工作路徑
	private String WADI_PATH = ROOT + File.separator+ "wadi" + File.separator; // /SDCARD/wadi/
	/**
	 * Codes for barHandler; SHOW_WEATHER falls through into the SHOW_ERROR branch, so both can
	 * display strHandleMessage.
	 */
	private static final int SHOW_WEATHER = 0x01;
	private static final int SHOW_ERROR = -0x08;
	/**
	 * Used only when the key read from preferences (API_KEY) is empty.
	 */
	private static String defaultAPIkey = "YOUR_OPENWEATHER_API_KEY";
	// 必須先登入 https://openweathermap.org/ 取得金鑰
	//{key} 是將來取得的金鑰
	//{lat} 是真實世界的緯度範圍從 -90 到 90
	//{lon} 是真實世界的經度範圍從 -180 到 180
	private static String ONECALL_URL = "https://api.openweathermap.org/data/3.0/onecall?lang=zh_tw&units=metric&exclude=minutely,alerts&appid=%s&lat=%.5f&lon=%.5f";
	/**
	 * Current-weather endpoint, queried only when the onecall request returns nothing; the format
	 * arguments are key, latitude and longitude to five decimals.
	 */
	private static String BASE_URL = "https://api.openweathermap.org/data/2.5/weather?lang=zh_tw&units=metric&appid=%s&lat=%.5f&lon=%.5f";
	// 氣象圖示 png 檔的路徑
	private static String IMG_URL = "https://openweathermap.org/img/w/";
	private static String IMG2_URL = "https://openweathermap.org/img/wn/";
	/**
	 * 3-hour forecast endpoint, always fetched first by JSONWeatherTask.
	 */
	private static String FORECAST_URL = "https://api.openweathermap.org/data/2.5/forecast?lang=zh_tw&units=metric&appid=%s&lat=%.5f&lon=%.5f";
	TextView txtLocation , tempToday, descToday ,txtAddress,
			txtYYMM, txtSunrise, txtUvi, txtPressure,
			txtHour, txt3Hour,txtDaily;
	ImageView imgToday;
	String[] lstWeekDay= {"日","一","二","三","四","五","六"};
	/**
	 * A value of 0 in either field is treated as "no coordinate" in onCreate; both are rewritten
	 * by getWeatherData and by the geocoder callback.
	 */
	double hereLat, hereLon;
	private Handler barHandler;
	/**
	 * Written on the background thread and read by the handler on the main thread;
	 * getOpenWeatherData clears it before each task so an earlier error is not repeated.
	 */
	String strHandleMessage=""; // Handler呼叫時帶回的訊息

	BalaTool tool = new BalaTool(this);
	GeoCoderUtil toolGeo = new GeoCoderUtil(this);
	/**
	 * Replaced as a whole by JSONWeatherTask and useSaveWeatherData; a curDay of 0 marks it as
	 * holding no data.
	 */
	Weather curWeather = new Weather(); // 這就是氣象資料容器
	String API_KEY = ""; // 從cookie 讀取的 API金鑰
	String searchText = ""; // 使用者輸入資料: 可能是經緯度 也可以是地址
	/**
	 * Toggled by the expand menu item and applied to all three forecast sections at once.
	 */
	int expandMainMenu=View.VISIBLE; // 詳細資料的顯示狀態 (View.VISIBLE / View.GONE)
	String MY_NAME=""; // 使用者名稱

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//-----透明toolbar----
		tool.setTranslucentMode(R.layout.activity_weather, R.id.toolbarWeather,false);

		// Must come before the usage log upload, which sends MY_NAME, and before any fetch, which
		// reads API_KEY.
		readCookies();

		txtLocation = findViewById(R.id.txtLatLon);
		Intent it = getIntent();
		hereLat = it.getDoubleExtra("LAT", 0.00);
		hereLon = it.getDoubleExtra("LON", 0.00);

		// For example LAT 25.1 and LON 121.5 give "25.100000,121.500000", the same text the search
		// dialog later edits.
		searchText = String.format("%.6f,%.6f",hereLat,hereLon);
		txtLocation.setText(searchText);
		//----取得介面----
		descToday = findViewById(R.id.condDescr);
		tempToday = findViewById(R.id.temp);
		imgToday = findViewById(R.id.condIcon);
		txtYYMM=findViewById(R.id.txtYYMM);
		txtUvi = findViewById(R.id.txtUvi);
		txtPressure = findViewById(R.id.txtPressure);
		txtSunrise = findViewById(R.id.txtSunrise);
		txtAddress=findViewById(R.id.txtAddress);
		txtHour = findViewById(R.id.txtHourly);
		txt3Hour= findViewById(R.id.txt3Hourly);
		txtDaily=findViewById(R.id.txtDaily);


		// 上傳使用紀錄
		tool.upload2UseLog(MY_NAME,"OpenWeather", hereLat, hereLon, 0.0,"");

		// 設定地址/氣象取得後 監聽
		setGeoCoderListener();
		// 設定控制bar handler如何處理
		iniBarhandler();

		// 如果有點選地圖 就有傳送座標回來
		if (hereLat == 0 || hereLon==0) {
			// A coordinate lying exactly on the equator or the prime meridian also takes this
			// cached-data branch.
			txtAddress.setText("請輸入座標(緯度,經度)進行查詢");
			searchText="0.0,0.0";
			txtLocation.setText("0.0,0.0");
			txtAddress.setText("嘗試取用上次預報資訊");
			tool.showMessage("嘗試取用上次預報資訊");
			useSaveWeatherData();
		} else {
			// 根據經緯度 去網路抓
			getOpenWeatherData(hereLat, hereLon);
		}
	}

	/**
	 * 根據經緯度 去網路抓取氣象資料
	 * 通常由接收到的 hereLat hereLon 來做為經緯度
	 *        */
	public void getOpenWeatherData(double handLat, double handLon) {
		if (tool.isNetWorkAvailable()){
			// 如果網路OK 去抓資料...並顯示出來
			strHandleMessage = "";
			// The download runs off the main thread; results return only through barHandler
			// messages.
			new JSONWeatherTask(handLat, handLon).execute();
		} else { // 網路NG 顯示錯訊息 並使用前回資料
			txtAddress.setText("無法使用網路連線!!\n嘗試取用上次預報資訊");
			tool.showMessage("無法使用網路連線!!\n嘗試取用上次預報資訊");
			useSaveWeatherData();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_weather, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case android.R.id.home:
				this.finish(); // 回上頁
				break;
			case R.id.btnSearch: // 搜尋地址/氣象
				dialogInputText("INPUT_LAT_LON");
				break;
			case R.id.expand:
				// The state is flipped first, and expandMenu then reads it to choose the icon and
				// visibility.
				expandMainMenu = expandMainMenu==View.VISIBLE ? View.GONE : View.VISIBLE;
				expandMenu(item);
				break;
			case R.id.btnAPIKey: // 設定可使用的 APIKey
				dialogInputText("OPENWEATHER_API_KEY");
				break;
			case R.id.btnShare:
				shareWeather();
				break;
			case R.id.btnWindy:
				tool.callWindy(hereLat,hereLon);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 設定該按鈕變成可以點開 收縮呼叫
	 * */
	public void whichClicked(View view) {
		// Each header toggles only its own section, independent of the expandMainMenu state used
		// by the menu item.
		switch (view.getId()) {
			case R.id.recHourly:
				singleExpand(findViewById(R.id.txtHourly));
				break;
			case R.id.rec3Hourly:
				singleExpand(findViewById(R.id.txt3Hourly));
				break;
			case R.id.recDaily:
				singleExpand(findViewById(R.id.txtDaily));
				break;
			case R.id.txtLatLon:
				dialogInputText("INPUT_LAT_LON");
				break;
		}
	}

	public void singleExpand(View view) {
		if (view == null) return;

		if (view.getVisibility() == View.VISIBLE)
			view.setVisibility(View.GONE);
		else
			view.setVisibility(View.VISIBLE);
	}

	/**
	 * 展開/收合 所有詳細資料
	 * */
	public void expandMenu(MenuItem menuItem) {
		// The icon follows the new state: "less" while sections are shown, "more" while they are
		// hidden.
		if (expandMainMenu==View.VISIBLE)
			menuItem.setIcon(R.drawable.ic_expand_less);
		else
			menuItem.setIcon(R.drawable.ic_expand_more);
		findViewById(R.id.txtHourly).setVisibility(expandMainMenu);
		findViewById(R.id.txt3Hourly).setVisibility(expandMainMenu);
		findViewById(R.id.txtDaily).setVisibility(expandMainMenu);
	}

	/** 分享氣象資訊 */
	public void shareWeather(){
		if (curWeather == null) {
			tool.showMessage("無氣象資訊可分享!!");
			return;
		}

		// curDay holds Unix seconds and stays 0 when nothing was parsed, so there is nothing to
		// share.
		if (curWeather.curDay  == 0) {
			tool.showMessage("無氣象資訊可分享!!");
			return;
		}

		String strMessage ="氣象預報(來源:OpenWeather)\n●地點\n";
		strMessage+=String.format("座標：%s\n%s\n",
				txtLocation.getText().toString(), txtAddress.getText().toString());

		// Seconds are turned into milliseconds for Date; 1700000000 becomes 1700000000000.
		Date workDay = new Date((long) curWeather.curDay * 1000);
		// The slices below assume Date2String gives "yyyy-MM-dd HH:mm": after the dash
		// replacement, 5–10 is month/day and 11–16 is hour:minute.
		String strWorkDay = tool.Date2String(workDay).replace("-", "/");
		// getDay returns 0 for Sunday through 6 for Saturday, which matches the order of
		// lstWeekDay.
		strMessage += String.format("\n●%s(%s)%s\n", strWorkDay.substring(5,10),
				lstWeekDay[workDay.getDay()], strWorkDay.substring(11,16));

		strMessage += String.format("溫度：%.1fºC %s\n",
				curWeather.curTemp, curWeather.curDesc);
		// %,d groups thousands, so a visibility of 10000 prints as "10,000m".
		strMessage += String.format("時雨量：%.1fmm\n能見度：%,dm\n", curWeather.cur1hRain, curWeather.curVisibility);
		strMessage += String.format("濕度：%d％\n氣壓：%dhPa\n", curWeather.curHumidity, curWeather.curPressure);
		// Guards both substring calls against short or empty sunrise and sunset strings.
		if (curWeather.strSunrise.length()>=16 && curWeather.strSunSet.length()>=16)
			strMessage += String.format("日出：%s 日落：%s\n",
					curWeather.strSunrise.substring(11,16),
					curWeather.strSunSet.substring(11,16));

		strMessage += "\n●未來48小時\n";
		strMessage += curWeather.lstHour+"\n";
		strMessage += "\n●未來5日(每3小時)\n";
		strMessage += curWeather.lst3Hour+"\n";
		strMessage += "\n●未來8日\n";
		strMessage += curWeather.lstDaily+"\n";

		tool.callShareMessage(strMessage);
	}


	//---------------------查詢天氣-------------
	/** 開始查詢室外天氣
	 * 如果有啟動網路 查詢地址 顯示天氣
	 * 無網路連線 使用前次天氣資料
	 * */
	public void searchWeather(String searchLatLon) {
		searchText = searchLatLon;
		if (tool.isEmptyString(searchText)) {
			tool.showMessage("請輸入:座標(緯度,經度)或地名");
			return;
		}

		// ---把地址分割---
		searchText = searchText.replace("，", ",").replace("－", "-");
		String[] strArray = searchText.split(",");
		boolean isLatLon = false;
		// 檢查座標是否有誤 有誤時顯示錯誤訊息
		if (strArray.length == 2) {
			// checkLatLon returns a non-empty message when the pair is not a usable coordinate;
			// the flag then sends the text down the address-geocoding path.
			String strLatLon = tool.checkLatLon(strArray[0],strArray[1]);
			if (strLatLon.length() >0) {
				tool.showMessage(strLatLon);
				isLatLon = true;
			}
		}

		// 資料像是 25.123124,121.12318
		if (strArray.length == 2 && !isLatLon) {
			try {
				// string2Double may throw NumberFormatException for text such as "abc,def", which
				// is reported instead of fetched.
				getWeatherData(tool.string2Double(strArray[0]), tool.string2Double(strArray[1]));
			} catch (NumberFormatException e) {
				tool.showMessage("必需是WGS84座標!!\n此資料無法查詢天氣:\n"+searchText);
				e.printStackTrace();
			}
		// 資料像是輸入的地址
		} else {
			if (tool.isNetWorkAvailable()) {
				// A successful lookup continues in the listener's onOKdo(lat, lon), which calls
				// getWeatherData.
				toolGeo.getGeoCoder(searchText, "WEATHER");
			} else { // 網路NG 顯示錯訊息 並使用前回資料
				txtAddress.setText("無法使用網路連線!!\n嘗試取用上次預報資訊");
				tool.showMessage("無法使用網路連線!!\n嘗試取用上次預報資訊");
				useSaveWeatherData();
			}

		}
	}

	/**    設定座標給 使用的經緯度變數
	 *   並下載該座標的氣象資料
	 *    */
	private void getWeatherData(double fromLat , double fromLon) {
		// The fields are set before fetching so the later reverse geocode and the cached
		// geocoder.txt use the new coordinate.
		hereLat = fromLat;
		hereLon = fromLon;
		clearResult();
		txtAddress.setText("下載中...");
		getOpenWeatherData(hereLat, hereLon);
	}

	private void clearResult() {
		descToday.setText("");
		txtAddress.setText("");
		txtYYMM.setText("");
		txtUvi.setText("");
		txtPressure.setText("");
		txtSunrise.setText("");
		// Leaves just the unit in place until a temperature arrives.
		tempToday.setText("ºC");
		txtHour.setText("");
		txt3Hour.setText("");
		txtDaily.setText("");
	}


	//--------------json----------------
	/**
	 * 取得原始json資料 加以剖析成需要顯示的氣象變數
	 * */
	public class JSONWeatherTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Coordinates are fixed at construction; API_KEY is read only when the task actually runs.
		 */
		double lat, lon;
		JSONWeatherTask(double startLat, double startLon) {
			lat = startLat;
			lon = startLon;
		}

		@Override
		protected Void doInBackground(Void... params) {
			String strAPI_KEY = tool.isEmptyString(API_KEY) ? defaultAPIkey :
					API_KEY;

			// Built locally and published only at the end, so the display never sees a half-parsed
			// object while the task is running.
			Weather weather = new Weather();

			// 取得3小時分析資料
			String forecastURL = String.format(FORECAST_URL, strAPI_KEY, lat, lon);

			balaHttpClient httpClient = new balaHttpClient();
			String data = httpClient.getHttpsUrlData(forecastURL);
			// A failed forecast download reports an error but does not stop the task; the onecall
			// request is still made.
			if (data == null || data.length() < 1) {
				strHandleMessage = "無3小時資料!!";
				sendMessage(SHOW_ERROR);
			} else {
				try {
					// 把抓到的資料存成檔案...
					String forecastFile = WADI_PATH+"weather"+File.separator+"forecast.json";
					// The raw response is cached before parsing, so useSaveWeatherData can reuse
					// it even if parsing throws.
					tool.saveText2File(data, forecastFile);

					weather.getWeatherForecast(data);
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}

			// 取得onecall氣象資料
			String onecallURL = String.format(ONECALL_URL, strAPI_KEY, lat, lon);
			httpClient = new balaHttpClient();
			data = httpClient.getHttpsUrlData(onecallURL);
			// 無onecall資料時 改取即時氣象資料
			if (data == null || data.length() < 1) {
				// Fallback path: current conditions only, with no hourly or daily lists apart from
				// those the forecast already filled.
				String baseURL = String.format(BASE_URL, strAPI_KEY, lat, lon);
				httpClient = new balaHttpClient();
				String cur15data = httpClient.getHttpsUrlData(baseURL);
				if (cur15data == null || cur15data.length() < 1) {
					// Overwrites any earlier forecast error, so only the last message is shown
					// alongside the weather.
					strHandleMessage = "無onecall資料!!";
					sendMessage(SHOW_ERROR);
				} else {
					try {
						// 把抓到的資料存成檔案...
						String currentFile = WADI_PATH+"weather"+File.separator+"current.json";
						tool.saveText2File(cur15data, currentFile);

						weather.getWeatherCurrent(cur15data);

						String strIcon = IMG2_URL + weather.curIcon + "@2x.png";
						// 圖示下載
						weather.bmpCurIcon = new balaHttpClient().getBitmap(strIcon);

						String iconFile = WADI_PATH+"weather"+File.separator+"icon.png";
						// Cached so useSaveWeatherData can show an icon without the network.
						tool.saveBitmap2File(weather.bmpCurIcon, iconFile, 100);

					} catch (JSONException ex) {
						ex.printStackTrace();
					}
				}
			} else { // for onecall data
				try {
					// 把抓到的資料存成檔案...
					String oneCallFile = WADI_PATH+"weather"+File.separator+"onecall.json";
					// onecall.json takes priority over current.json when cached data is reloaded.
					tool.saveText2File(data, oneCallFile);

					weather.getWeatherOnecall(data);
					// 根據現在氣象json資料 取得圖示路徑

					String strIcon = IMG2_URL + weather.curIcon + "@2x.png";
					// 圖示下載
					weather.bmpCurIcon = new balaHttpClient().getBitmap(strIcon);

					String iconFile = WADI_PATH+"weather"+File.separator+"icon.png";
					tool.saveBitmap2File(weather.bmpCurIcon, iconFile, 100);

				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}

			// Assigned on the background thread; the message that follows makes the main thread
			// read it after this write.
			curWeather = weather; // 這就是氣象資料容器
			// Sent even after errors, so whatever was parsed is shown and the fall-through also
			// displays strHandleMessage.
			sendMessage(SHOW_WEATHER);
			return null;
		}


	}

	//----------有網路 顯示資料---------
	private void showWeather() {
		try {
			descToday.setText(curWeather.curDesc);

			Date wday = new Date((long) curWeather.curDay * 1000);
			String strWorkDay = tool.Date2String(wday).replace("-", "/");
			String strMonth= String.format("%s\n(%s)\n%s", strWorkDay.substring(5, 10),
					lstWeekDay[wday.getDay()], strWorkDay.substring(11, 16));
			txtYYMM.setText(strMonth);

			// Visibility is in metres: 800 shows "800m", 5000 shows "5.00k", and 10000 or more
			// shows one decimal, such as "10.0k".
			String strRainHtml=String.format("時雨量 %.1fmm\n", curWeather.cur1hRain);
			// 能見度是整數(公尺) 1000以上顯示成公里
			if (curWeather.curVisibility<1000)
				strRainHtml+=String.format("能見度 %,dm", curWeather.curVisibility);
			else if (curWeather.curVisibility<10000)
				strRainHtml+=String.format("能見度 %.2fk", curWeather.curVisibility/1000.0);
			else
				strRainHtml+=String.format("能見度 %.1fk", curWeather.curVisibility/1000.0);
			txtUvi.setText(strRainHtml);

			String strPressPant=String.format("濕度 %d％\n氣壓 %dhPa",
					curWeather.curHumidity,
					curWeather.curPressure);
			txtPressure.setText(strPressPant);

			// Only the sunrise length is checked here; the time slices follow the same layout as
			// the date above.
			if (curWeather.strSunrise.length()>=16) {
				String strDayPan=String.format(" 日出 %s\n 日落 %s",
						curWeather.strSunrise.substring(11,16),
						curWeather.strSunSet.substring(11,16));
				txtSunrise.setText(strDayPan);
			}
			tempToday.setText(String.format("%.1fºC",curWeather.curTemp));

			// 顯示目前天氣圖示
            if (curWeather.bmpCurIcon!= null)
                imgToday.setImageBitmap(curWeather.bmpCurIcon);

			txtHour.setText(curWeather.lstHour);
			txt3Hour.setText(curWeather.lst3Hour);
			txtDaily.setText(curWeather.lstDaily);

			// 根據座標反查詢地址 無網路時顯示預存資料
			if (tool.isNetWorkAvailable()) {
				// The address arrives in the listener's onOKdo(String), which also caches it.
				toolGeo.getGeoCoder(hereLat, hereLon, "WEATHER");
			} else {
				useSaveGeoData(); //為了顯示地址 所以抓預存的
			}
		}catch (IndexOutOfBoundsException e) {
			// 日期字串格式不符時可能發生
			e.printStackTrace();
		}
	}

	//-----no net-----
	/** 有地址 但無法使用網路狀況下的作法*/
	private void useSaveGeoData() {
		// The file holds the coordinate on its first line and the address on its second, as
		// written by the geocoder listener.
		String strPath = WADI_PATH+"weather" + File.separator+"geocoder.txt";
		String data = tool.readTextFile2String(strPath);
		if (tool.isEmptyString(data)) {
			tool.showMessage("找不到預存的座標位置資料");
			return;
		}

		searchText = "";
		String strAddress= "";
		String[] lines = data.split("\n");
		// A file with fewer than two lines leaves both fields empty.
		if (lines.length>=2) {
			searchText = lines[0];
			strAddress= lines[1];
		}
		txtLocation.setText(searchText);
		txtAddress.setText(strAddress);
	}


	/**
	 設定 Geo查詢完成後的動作(onOK/onNG)
	 	定義在回傳資料後的 匿名函式 利用 toolGeo  */
	private void setGeoCoderListener() {
		// Both success callbacks write hereLat and hereLon or read them, so they share state with
		// the weather fetch.
		toolGeo.setListener(new GeoCoderUtil.NewListener() {
			@Override
			public void onOKdo(double lat, double lon) {
				//---繼續做下載氣象的動作
				hereLat = lat;
				hereLon = lon;
				searchText = String.format("%.6f,%.6f",hereLat,hereLon);
				txtLocation.setText(searchText);

				// The chain continues: fetch, showWeather, reverse geocode, then onOKdo(String)
				// for the address.
				getWeatherData(hereLat, hereLon);
			}
			@Override
			public void onOKdo(String strAddress) {
				txtAddress.setText(strAddress);

				// 儲存座標與地址 供無網路時使用
				String strPath = WADI_PATH+ "weather" + File.separator;
				strPath +="geocoder.txt";
				// For example 25.1, 121.5 and an address A are saved as "25.100000,121.500000\nA".
				String text =String.format("%.6f,%.6f\n%s", hereLat,hereLon, strAddress);
				tool.saveText2File(text, strPath);
			}
			@Override
			public void onNGdo(String msg) {
				tool.showMessage(msg);
				// clearResult empties the address field, so the message is written after it.
				clearResult();

				txtAddress.setText(msg); // 在地址欄顯示錯誤訊息
			}
		});
	}

	//----------------handler-----------------
	private void sendMessage(int what ) {
		Message msg = new Message();
		msg.what = what;
		barHandler.sendMessage(msg);

	}
	public void iniBarhandler(){
		// 背景執行緒透過handler 請主執行緒重新顯示資訊
		barHandler=new Handler() {
			@Override
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				switch (msg.what) {
					// No break: after showing the weather, the same pending message check runs as
					// for SHOW_ERROR.
					case SHOW_WEATHER:
						showWeather();
						// 顯示後繼續顯示訊息
					case SHOW_ERROR:
						if (strHandleMessage!=null && strHandleMessage.length()>0) {
							tool.showMessage(strHandleMessage);
							txtAddress.setText(strHandleMessage);
						}
						break;
				}
			}
		};
	}


	/**
	 * 帶入要輸入的項目:
	 * OPENWEATHER_API_KEY 或 INPUT_LAT_LON*/
	public void dialogInputText(final String inPara) {
		// 對話盒
		String strTitle="";  // 對話盒 標題
		String strHint="";   // 對話盒 提示字
		String strText="";   // 對話盒 目前顯示值
		// The displayed coordinate is captured when the dialog opens and used both to detect a
		// change and to repeat the search.
		final String curLatLon=txtLocation.getText().toString();
		switch (inPara) {
			case "OPENWEATHER_API_KEY":
				strTitle="OpenWeather API key";
				strHint="請輸入OpenWeather金鑰";
				strText = API_KEY;
				break;
			case "INPUT_LAT_LON":
				strTitle="請輸入座標或地名";
				strHint="座標格式：緯度,經度";
				strText = curLatLon;
				break;
			default:
				break;
		}

		// 對話盒的文字部分(輸入/取得...)
		final DialogEditText dialogEdit =
				new DialogEditText(this, strTitle, strHint, strText);

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setView(dialogEdit)
				.setPositiveButton("確定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String strInput = dialogEdit.getInputText();
						if (strInput == null) return;
						switch (inPara) {
							case "OPENWEATHER_API_KEY":
								// Only a changed key is saved and triggers a new search with the
								// coordinate shown when the dialog opened.
								if (!strInput.equals(API_KEY)) {
									API_KEY = strInput;
									tool.saveCookies(inPara,API_KEY);
									// 切換APIkey
									searchWeather(curLatLon);
								}
								break;
							case "INPUT_LAT_LON":
								// Unchanged text is ignored, so pressing OK alone does not
								// refetch.
								if (!strInput.equals(curLatLon)) {
									txtLocation.setText(strInput);
									searchWeather(strInput);
								}
								break;
							default:
								break;
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					} //其實按下取消就什麼都不做而已
				});


		// Centres the text the user types in the input box.
		dialogEdit.txtInput.setGravity(Gravity.CENTER_HORIZONTAL);
		builder.show();
	} //dialogInputText

	/**
	 * 用存取到的資料來氣象顯示...使用無網路狀況下的作法
	 *  */
	public void useSaveWeatherData() {
		// Cache order: onecall.json first, then current.json; the forecast file is read separately
		// below.
		Weather weather = new Weather();

		String dataFile = WADI_PATH+"weather"+File.separator+"onecall.json";
		String data = tool.readTextFile2String(dataFile);
		boolean isOnecall = false;
		boolean isCurrent = false;
		if (tool.isEmptyString(data)) {
			dataFile = WADI_PATH+"weather"+File.separator+"current.json";
			data = tool.readTextFile2String(dataFile);
			if (tool.isNotEmptyString(data))
				isCurrent=true;
		} else
			isOnecall = true;

		// With neither file present, the display keeps whatever it already showed.
		if (!isCurrent && !isOnecall) {
			tool.showMessage("找不到預存的氣象預報資料");
			return;
		}

		try {
			if (isOnecall)
				weather.getWeatherOnecall(data);
			else if (isCurrent)
				weather.getWeatherCurrent(data);

			// 讀取預存的圖示
			weather.bmpCurIcon=BitmapFactory.decodeFile(WADI_PATH+
					"weather"+File.separator+"icon.png");
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		// Forecast lists are added when forecast.json exists, independent of which
		// current-conditions file was used.
		dataFile = WADI_PATH+"weather"+File.separator+"forecast.json";
		data = tool.readTextFile2String(dataFile);
		if (!tool.isEmptyString(data)) {
			try {
				weather.getWeatherForecast(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		curWeather = weather; // 這就是氣象資料容器
		// Called directly on the main thread; this path does not use barHandler.
		showWeather(); // 顯示所有變數內容在螢幕上
	}

	public void readCookies() {
		// 使用 Shared preference 讀入設定值
		//---還原設定值---
		SharedPreferences mypref =
				PreferenceManager.getDefaultSharedPreferences(this);

		MY_NAME = mypref.getString("I_AM_HERE_MY_NAME", "");

		// 預設值可空白
		API_KEY = mypref.getString("OPENWEATHER_API_KEY", "");

	}
}
