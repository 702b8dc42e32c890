/*
 * A started service that queues download jobs sent as intents and runs them one at a time on a
 * worker thread, reporting start, success and failure through broadcasts whose action is
 * DOWNLOAD_FILTER. onStartCommand appends each job to lstJob and calls start only when that job is
 * the sole entry. start copies the head job into shared fields and launches networkTask, which
 * picks the HTTPS or plain URLConnection path. The download methods post codes to the handler. On
 * HANDLE_DOWNLOAD_END the handler broadcasts the result, drops the head job and starts the next
 * one. On a non-empty error it broadcasts a failure and empties the queue.
 */
package tw.fenvitia.balawu.toolbox;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends Service {

	Context context;
	BalaTool tool;
	WadiTool wadiTool;

	private static final String TAG = "WADI.DownloadService";
	public static String DOWNLOAD_FILTER = "wadidownload";

	/**
	 * Resolved once when the class loads; HOME_PATH below is built from it and is used as the save
	 * folder unless onCreate replaces it.
	 */
	static final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
	String HOME_PATH = ROOT + File.separator + "wadi" + File.separator;

	private static final int HANDLE_DOWNLOAD_START = 100;
	private static final int HANDLE_DOWNLOAD_ING = 101;
	private static final int HANDLE_DOWNLOAD_END = 102;
	private static final int HANDLE_DOWNLOAD_ABORT = 108;
	private static final int HANDLE_SHOW_ERROR = -8;

	/**
	 * Byte count from the Content-Length header. The HTTPS path sets it only for FILE jobs, so
	 * other HTTPS jobs keep whatever value the previous job left.
	 */
	double maxProgressSize = 0;
	double curProgressSize = 0;

	/**
	 * Carries error text from the worker thread to the handler, and from there into the failure
	 * broadcast as RESULT_TEXT.
	 */
	String strHandleMessage = "";

	boolean isDownloadError = false;
	/**
	 * networkTask sets this to true for each job. When it is false, the read loops stop after the
	 * current chunk and no end message is posted.
	 */
	boolean isContinue = false;

	String downloadMessage = "";

	public static final String ACTION_GET_BITMAP_FILE = "tw.fenvitia.balawu.download.getBitmapFile";
	public static final String ACTION_GET_CWA_BITMAP_JSON = "tw.fenvitia.balawu.download.getCWAbitmapJSON";
	public static final String ACTION_GET_CWA_RAIN_STATION = "tw.fenvitia.balawu.download.getCWARainStation";
	public static final String ACTION_GET_CWA_RAIN_STATION_AND_SHOW = "tw.fenvitia.balawu.download.getCWARainStation.show";

	public static final String ACTION_GET_CCTV_HIGHWAY = "tw.fenvitia.balawu.download.getCCTV.highway";
	public static final String ACTION_GET_CCTV_PUBLICWAY = "tw.fenvitia.balawu.download.getCCTV.publicway";
	public static final String ACTION_GET_CCTV_COUNTRY = "tw.fenvitia.balawu.download.getCCTV.country";
	public static final String ACTION_GET_CCTV_COUNTRY_KEELUNG = "tw.fenvitia.balawu.download.getCCTV.country.keelung";
	public static final String ACTION_GET_CCTV_COUNTRY_CHIAYI = "tw.fenvitia.balawu.download.getCCTV.country.chiayi";
	public static final String ACTION_GET_CCTV_COUNTRY_CHIAYIHSIEN = "tw.fenvitia.balawu.download.getCCTV.country.chiayihsien";
	public static final String ACTION_GET_INATURALIST_OBSERVATION = "tw.fenvitia.balawu.download.iNaturalist.observation";

	String downloadAction = ACTION_GET_CWA_RAIN_STATION;
	String downloadType = "STRING";
	String downloadUri = "";
	String downloadSaveFile = "";
	String downloadRemark = "";
	String resultText = "";
	String resultMessage = "";
	String fullFSaveFileName = "";


	/**
	 * The queue of pending jobs; index 0 is the running job. It is removed only once its end
	 * message is handled, so a size of 1 after an add means nothing was running.
	 */
	List<Map<String, Object>> lstJob = new ArrayList<Map<String, Object>>();
	int resultCode;
	/**
	 * Counts successful jobs since the queue was last started from empty; it feeds the
	 * rain-station summary text.
	 */
	int countOK = 0;

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is unsupported, so callers must use startService and pass the job in the intent
		// extras.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = this.getApplicationContext();
		tool = new BalaTool();
		wadiTool = new WadiTool(this);
		// From Android 11 onward the save folder moves to a temp folder under the app's private
		// files directory.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			HOME_PATH = getFilesDir().getAbsolutePath()+ File.separator + "temp" + File.separator;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as on a system restart, queues nothing.
		if (intent==null) return super.onStartCommand(intent, flags, startId);

		String downloadActionS = intent.getStringExtra("DOWNLOAD_ACTION");
		String downloadUriS = intent.getStringExtra("DOWNLOAD_URI");
		String downloadTypeS = intent.getStringExtra("DOWNLOAD_TYPE");
		String downloadSaveFileS = intent.getStringExtra("DOWNLOAD_SAVE_FILE");
		String downloadRemarkS = intent.getStringExtra("DOWNLOAD_REMARK");

		// Only the action and the remark get an empty-string default; the URI, type and save file
		// stay null when the extra is missing.
		if (downloadActionS == null) {
			downloadActionS = "";
		}

		if (downloadRemarkS == null) {
			downloadRemarkS = "";
		}

		Map<String, Object> rtnMap = new HashMap<String, Object>();
		rtnMap.put("DOWNLOAD_ACTION", downloadActionS);
		rtnMap.put("DOWNLOAD_URI", downloadUriS);
		rtnMap.put("DOWNLOAD_TYPE", downloadTypeS);
		rtnMap.put("DOWNLOAD_SAVE_FILE", downloadSaveFileS);
		rtnMap.put("DOWNLOAD_REMARK", downloadRemarkS);
		lstJob.add(rtnMap);
		// Starts the worker only from idle. Otherwise the running job's end handling removes it
		// and calls start, which then picks up this job.
		if (lstJob.size()==1) {
			countOK = 0;
			start();
		}
		return super.onStartCommand(intent, flags, startId);
	}


	public void start() {
		if (lstJob.size()>0) {
			resultText = "";
			resultMessage = "";
			// Copies the head job into the shared fields that both the worker and the handler
			// read; they must not change until that job's end message is handled.
			Map<String, Object> rtnMap = lstJob.get(0);
			downloadAction = tool.getMapObjectString(rtnMap, "DOWNLOAD_ACTION");
			downloadUri = tool.getMapObjectString(rtnMap, "DOWNLOAD_URI");
			downloadType = tool.getMapObjectString(rtnMap, "DOWNLOAD_TYPE");
			downloadSaveFile = tool.getMapObjectString(rtnMap, "DOWNLOAD_SAVE_FILE");
			downloadRemark = tool.getMapObjectString(rtnMap, "DOWNLOAD_REMARK");

			// 以執行緒下載
			new Thread(networkTask).start();
		}

	}


	Runnable networkTask = new Runnable() {
		@Override
		public void run() {
			isContinue = true;
			// a picture job's save file is a full path; HOME_PATH stays for the jobs after it
			String downloadSaveFolder = downloadAction.equals(ACTION_GET_BITMAP_FILE) ? "" : DownloadService.this.HOME_PATH;
			try {
				isDownloadError = false;
				if (downloadUri.toLowerCase().startsWith("https://")) {
					downloadURLbyHTTPS(downloadUri, downloadSaveFolder);
				} else {
					downloadURLbyHTTP(downloadUri, downloadSaveFolder);
				}
			} catch (IOException e) {
				isDownloadError = true;
				strHandleMessage = e.toString();
				sendMsg(HANDLE_SHOW_ERROR);
				e.printStackTrace();
			} catch (RuntimeException e) {
				isDownloadError = true;
				strHandleMessage = e.toString();
				sendMsg(HANDLE_SHOW_ERROR);
				e.printStackTrace();
			}
		}
	};


	/**
	 * Created during service construction, so messages are handled one by one on the main thread.
	 * That thread is where the queue advances and where the broadcasts are sent.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (Thread.currentThread().isInterrupted()) {

			} else {
				switch (msg.what) {
					case -1:
						String messageString;
						Bundle bundle;
						bundle = msg.getData();
						messageString = bundle.getString("error");
						Toast.makeText(context,// 提示訊息欄位
								messageString, Toast.LENGTH_SHORT).show();
						break;

					case HANDLE_SHOW_ERROR:
						// Only a non-empty message produces the failure broadcast and empties the
						// queue, which drops every waiting job. The next intent then restarts from
						// an empty list.
						if (strHandleMessage!=null && strHandleMessage.length()>0) {
							sendFailBroadcasetmess();
							lstJob.clear();
						}

						break;

					case HANDLE_DOWNLOAD_START:
						// Example: a Content-Length of 3145728 bytes gives 3145728/1024/1024 =
						// 3.00, so the text "檔案大小: 3.00 M".
						if (tool.isNotEmptyString(downloadMessage)) {
							resultMessage = downloadMessage + "\n";
						}
						if (maxProgressSize > 0) {
							resultMessage = resultMessage +
									String.format("檔案大小: %.2f M", maxProgressSize / 1024  / 1024);
						}

						// 雨量站及雨量圖資下載不發送開始廣播
						if (!(downloadAction.startsWith(ACTION_GET_CWA_RAIN_STATION) ||
								downloadAction.equals(ACTION_GET_CWA_BITMAP_JSON))) {
							sendBroadcastMessage(msg.what, downloadAction, resultMessage, (int) (maxProgressSize));
						}
						resultMessage = "";
						break;

					case HANDLE_DOWNLOAD_ABORT:
						// Clearing the flag makes the running loop stop at its next check and skip
						// the end message, so the queue does not advance.
						isContinue = false;
						sendBroadcastMessage(msg.what, downloadAction, resultMessage, 0);
						break;

					case HANDLE_DOWNLOAD_END:
						// -1 表示正確
						if (isContinue) {
							sendSuccessBroadcastMessage();
							countOK++;
							// Dropping the finished head before calling start makes start read the
							// next job. When none is left, start does nothing and isContinue stays
							// true.
							if (lstJob.size()>0) {
								lstJob.remove(0);
								start();
							} else {
								isContinue = false;
							}

						}
						// 表示rainDownloadIng 已做完
						if ((isContinue==false || lstJob.size()<1) && downloadAction.equals(ACTION_GET_CWA_RAIN_STATION)) {
							// The test uses equals, so jobs with the _AND_SHOW action never get
							// this summary. Example: three rain-station jobs queued together end
							// with countOK=3 and the text "己下載3個雨量站".
							sendBroadcastMessageWithIDtext(-1, downloadAction, "DOWNLOAD_END",
									String.format("己下載%d個雨量站", countOK));
						}
						break;

					default:
						break;
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Unlike sendBroadcastMessageWithIDtext, this sets no package, so the intent is not limited to
	 * this app.
	 */
	public void sendBroadcastMessage(int resultCode, String resultAction, String resultText, int resultValue) {
		Intent it = new Intent(DownloadService.DOWNLOAD_FILTER);
		it.putExtra("RESULT_CODE", resultCode);
		it.putExtra("RESULT_ACTION", resultAction);
		it.putExtra("RESULT_TEXT", resultText);
		it.putExtra("RESULT_VALUE", resultValue);

		sendBroadcast(it);
	}

	public void sendBroadcastMessageWithIDtext(int resultCode, String resultAction, String resultId, String resultText) {
		Intent it = new Intent(DownloadService.DOWNLOAD_FILTER);
		it.putExtra("RESULT_CODE", resultCode);
		it.putExtra("RESULT_ACTION", resultAction);
		it.putExtra("RESULT_ID", resultId);
		it.putExtra("RESULT_TEXT", resultText);
		it.putExtra("DOWNLOAD_URI", downloadUri);

		// 僅限本App接收
		it.setPackage(getPackageName());
		sendBroadcast(it);
	}


	/**
	 * Success result carrying the full saved path as RESULT_FILE; the receiver is not limited to
	 * this app.
	 */
	public void sendSuccessBroadcast(int resultCode, String resultAction, String resultId,
									 String resultText, String downloadFile) {
		Intent it = new Intent(DownloadService.DOWNLOAD_FILTER);
		it.putExtra("RESULT_CODE", resultCode);
		it.putExtra("RESULT_ACTION", resultAction);
		it.putExtra("RESULT_ID", resultId);
		it.putExtra("RESULT_TEXT", resultText);
		it.putExtra("RESULT_FILE", downloadFile);

		sendBroadcast(it);
	}


	// sendFailBroadcasetmess() => sendBroadcastMessageWithIDtext
	public void sendFailBroadcasetmess() {
		// RESULT_CODE 0 marks failure; the job's remark goes as RESULT_ID and the error text as
		// RESULT_TEXT.
		sendBroadcastMessageWithIDtext(0,downloadAction, downloadRemark, strHandleMessage);
	}

	/**====================================================================
	 * 成功處理下載結果
	 * 將下載的stationJSON+圖形 廣播
	 * 包含UI接收及他App接收
	 * ====================================================================*/
	public void sendSuccessBroadcastMessage() {

		// Actions differ only in what goes into RESULT_ID: the remark or the save-file name. An
		// action with no case sends nothing, yet the handler still counts the job and advances.
		switch (downloadAction) {
			case ACTION_GET_CWA_BITMAP_JSON :
			case ACTION_GET_BITMAP_FILE :
				sendSuccessBroadcast(-1, downloadAction, downloadRemark, resultText, fullFSaveFileName);
				break;

			case ACTION_GET_CCTV_HIGHWAY:	// 高公局
			case ACTION_GET_CCTV_PUBLICWAY: // 公路局
			case ACTION_GET_CCTV_COUNTRY_KEELUNG:	// 基隆
			case ACTION_GET_CCTV_COUNTRY_CHIAYI:	// 嘉義市
			case ACTION_GET_INATURALIST_OBSERVATION:	// iNaturalist
				sendSuccessBroadcast(-1, downloadAction, downloadSaveFile, resultText, fullFSaveFileName);
				break;

			case ACTION_GET_CCTV_COUNTRY:
			case ACTION_GET_CCTV_COUNTRY_CHIAYIHSIEN:
				sendSuccessBroadcast(-1, downloadAction, downloadRemark, resultText, fullFSaveFileName);
				break;

			case ACTION_GET_CWA_RAIN_STATION:				// 取得雨量站位置
			case ACTION_GET_CWA_RAIN_STATION_AND_SHOW:		// 取得雨量站雨量
				try {
					boolean isResult;
					String recordsString;
					String stationString;
					JSONObject stationJSON;

					// Expects resultText to hold an object whose "records" value holds a "Station"
					// array; this needs a STRING download over HTTPS, since only that path fills
					// resultText.
					JSONObject jObj = new JSONObject(resultText);
					recordsString = jObj.getString("records");
					stationString = new JSONObject(recordsString).getString("Station");

					JSONArray jArr = new JSONArray(stationString);

					isResult = false;
					for (int i = 0; i < jArr.length(); i++) {
						stationJSON = jArr.getJSONObject(i);
						String stationId = stationJSON.getString("StationId");
						String deviceId = stationJSON.getString("RainfallElement");
						// Sends one broadcast per station with both fields non-empty, using the
						// station id as RESULT_ID and that station's JSON as the text.
						if (tool.isNotEmptyString(stationId) && tool.isNotEmptyString(deviceId)) {
							isResult = true;
							String stationStr = stationJSON.toString();
							sendBroadcastMessageWithIDtext(-1, downloadAction, stationId, stationStr);
						}
					}
					if (isResult == false) {
						// When no station qualifies, one broadcast with the literal text "null"
						// tells receivers the job finished empty.
						sendBroadcastMessageWithIDtext(-1, downloadAction, downloadRemark, "null");
					}

				} catch (JSONException e) {
					e.printStackTrace();
					Log.e("JSONException", e.toString());
					// A parse failure sends a failure broadcast, but the handler still treats the
					// job as done and moves on to the next one.
					strHandleMessage = e.toString();
					sendFailBroadcasetmess();
				}
				break;
		}
	}

	public void downloadURLbyHTTPS(String downloadURL, String downloadSaveFolder) throws IOException {
		// 確認網路連線狀態
		ConnectivityManager cm;
		cm = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);

		// Without an active network, the job fails before any connection is opened.
		if (cm.getActiveNetworkInfo() == null) {
			isDownloadError = true;
			strHandleMessage = "無可用的網路連線";
			sendMsg(HANDLE_SHOW_ERROR);
			return;
		}

		if (!cm.getActiveNetworkInfo().isAvailable()) {
			isDownloadError = true;
			strHandleMessage = "網路連線無法使用";
			sendMsg(HANDLE_SHOW_ERROR);
			return;
		}

		// 直接用url開啟檔案
		URL url = new URL(downloadURL);
		HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

		// getResponseCode sends the request; any status other than 200 ends the job as an error.
		int responseCode = connection.getResponseCode();
		if (responseCode != HttpURLConnection.HTTP_OK) {
			isDownloadError = true;
			strHandleMessage = String.format("網路下載失敗(%d)", responseCode);

			// Example: 404 gives "網路下載失敗(404)" plus a new line and "連線網址不存在!". Codes without a
			// case keep only the first part.
			switch (responseCode) {
				case 500:
					strHandleMessage = strHandleMessage + "\n連線網址錯誤或不存在!";
					break;
				case 404:
					strHandleMessage = strHandleMessage + "\n連線網址不存在!";
					break;
				case 403:
					strHandleMessage = strHandleMessage + "\n連線網址禁止!";
					break;
				case 504:
					strHandleMessage = strHandleMessage + "\n連線網址逾時!";
					break;

			}
			sendMsg(HANDLE_SHOW_ERROR);
			return;
		}

		// 抓取下載之檔案長度(bytes)
		if (downloadType.equals("FILE")) {
			maxProgressSize = connection.getContentLength();
		}

		// 開啟連線後開始下載
		InputStream is = connection.getInputStream();
		if (is == null) {
			throw new RuntimeException("stream is null");
		}

		// 要保存檔案物件
		File folderFile = new File(downloadSaveFolder);
		// Plain concatenation. For picture jobs the folder is empty, so downloadSaveFile must
		// already be the full path.
		fullFSaveFileName = downloadSaveFolder + downloadSaveFile;
		File tarFile = new File(fullFSaveFileName);

		// 要儲存檔案開啟暨建立檔案
		if (folderFile.exists() == false) {
			folderFile.mkdirs();
		}
		if (tarFile.exists() == false) {
			tarFile.createNewFile();
		}
		// The target file is created and truncated even for STRING jobs, which write nothing to
		// it.
		FileOutputStream fos = new FileOutputStream(tarFile);


		byte[] tempByte = new byte[1024];// 儲存從網路回傳過來的資料
		int tempLength = -1;// 儲存每次讀取後，下載串流的長度
		curProgressSize = 0;

		/* === 發送下載開始更新進度廣播 start === */
		sendMsg(HANDLE_DOWNLOAD_START);
		/* === 發送下載開始更新進度廣播 end === */

		resultText = "";
		// Collects the body of STRING jobs in memory. A type other than FILE or STRING stores
		// nothing, but the bytes are still counted.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			while (true) {
				if ((tempLength = is.read(tempByte)) == -1) {
					break;
				}

				if (downloadType.equals("FILE")) {
					fos.write(tempByte, 0, tempLength);

				} else if (downloadType.equals("STRING")) {
					bos.write(tempByte, 0, tempLength);
				}


				// Each chunk holds at most 1024 bytes. The handler has no case for
				// HANDLE_DOWNLOAD_ING, so these progress messages are consumed without effect.
				curProgressSize += tempLength;// 更新當前下載進度

				/* === 發送下載中更新進度廣播 start === */
				sendMsg(HANDLE_DOWNLOAD_ING);
				/* === 發送下載中更新進度廣播 end === */

				if (isContinue == false) {
					break;
				}
			}
		} catch (IOException e) {
			UnZipUtils.closeQuietly(is);
			UnZipUtils.closeQuietly(fos);
			throw e;
		}
		if (downloadType.equals("STRING")) {
			// Decoded as UTF-8 only after the whole body has arrived.
			resultText = bos.toString("UTF-8");
		}

		// A close failure reports an error instead of a success, even after all the data has been
		// read.
		try {
			is.close();
			fos.close();
		} catch (Exception e) {
			isDownloadError = true;
			strHandleMessage = e.getMessage();
			sendMsg(HANDLE_SHOW_ERROR);
			return;
		}

		// Posted only if the flag survived the loop; an aborted job ends with no success message.
		if (isContinue) {
			sendMsg(HANDLE_DOWNLOAD_END);
		}
	}

	/**
	 * The handler processes these messages in the order they are sent.
	 */
	private void sendMsg(int intHandleCode) {
		Message message = new Message();
		message.what = intHandleCode;
		handler.sendMessage(message);
	}



	public void downloadURLbyHTTP(String downloadURL, String downloadSaveFolder) throws IOException {
		// 確認網路連線狀態
		ConnectivityManager cm;
		cm = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);

		if (cm.getActiveNetworkInfo() == null) {
			isDownloadError = true;
			strHandleMessage = "無可用的網路連線";
			sendMsg(HANDLE_SHOW_ERROR);
			return;
		}

		if (!cm.getActiveNetworkInfo().isAvailable()) {
			isDownloadError = true;
			strHandleMessage = "網路連線無法使用";
			sendMsg(HANDLE_SHOW_ERROR);
			return;
		}

		// 直接用url開啟檔案
		URL url = new URL(downloadURL);
		URLConnection connection = url.openConnection();

		// This path always requires a known size: Content-Length is read before the body, and a
		// missing value (-1) or 0 throws.
		connection.connect();
		// 抓取下載之檔案長度(bytes)
		maxProgressSize = connection.getContentLength();
		if (maxProgressSize <= 0) {
			throw new RuntimeException("無法獲知檔案大小 ");
		}

		// 開啟連線後開始下載
		InputStream is = connection.getInputStream();
		if (is == null) {
			throw new RuntimeException("stream is null");
		}

		// 要保存檔案物件
		File folderFile = new File(downloadSaveFolder);
		fullFSaveFileName = downloadSaveFolder + downloadSaveFile;
		File tarFile = new File(fullFSaveFileName);

		// 要儲存檔案開啟暨建立檔案
		if (folderFile.exists() == false) {
			folderFile.mkdirs();
		}
		if (tarFile.exists() == false) {
			tarFile.createNewFile();
		}
		FileOutputStream fos = new FileOutputStream(tarFile);


		byte[] tempByte = new byte[1024];// 儲存從網路回傳過來的資料
		int tempLength = -1;// 儲存每次讀取後，下載串流的長度
		curProgressSize = 0;

		/* === 發送下載開始更新進度廣播 start === */
		sendMsg(HANDLE_DOWNLOAD_START);
		/* === 發送下載開始更新進度廣播 end === */

		try {
			while (true) {
				if ((tempLength = is.read(tempByte)) == -1) {
					break;
				}
				// Every job type is written to the file here; resultText keeps the empty value
				// start gave it.
				fos.write(tempByte, 0, tempLength);// 寫入檔案中
				curProgressSize += tempLength;// 更新當前下載進度

				/* === 發送下載中更新進度廣播 start === */
				sendMsg(HANDLE_DOWNLOAD_ING);
				/* === 發送下載中更新進度廣播 end === */

				if (isContinue == false) {
					break;
				}
			}
		} catch (IOException e) {
			UnZipUtils.closeQuietly(is);
			UnZipUtils.closeQuietly(fos);
			throw e;
		}

		try {
			is.close();
			fos.close();
		} catch (Exception e) {
			isDownloadError = true;
			strHandleMessage = e.getMessage();
			sendMsg(HANDLE_SHOW_ERROR);
			return;
		}

		if (isContinue) {
			sendMsg(HANDLE_DOWNLOAD_END);
		}
	}

}
