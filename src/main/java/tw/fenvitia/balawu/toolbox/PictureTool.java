/*
 * Stamps picture details onto a copy of a scaled photo bitmap and lets the user choose which
 * details are shown and how. The display settings live in fields loaded from default
 * SharedPreferences by readCookies, which runs in the constructor and again at the start of each
 * drawPictureInfo call. The settings dialogs save each change under the key that readCookies
 * reads, then call the registered OnSettingChange listener. setmListener must be called before any
 * dialog button is pressed, because the handlers call the listener without a null check.
 */
package tw.fenvitia.balawu.toolbox;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

import org.mapsforge.core.model.LatLong;

import tw.fenvitia.balawu.wadi.R;

public class PictureTool {
	// 宣告傳入類別
	Context mContext;
	/**
	 * Notified after each saved setting change; set only through setmListener.
	 */
	private OnSettingChange mListener;
	BalaTool tool;
	/**
	 * Holds the last fully drawn result of drawPictureInfo; it is reset to null at the start of
	 * each call, and every early return leaves it null.
	 */
	Bitmap bitmap = null;
	
	public interface OnSettingChange {
		public void settingChange();
	}
	
	/*
	 * 
	 * 系統設定
	 */
	int defMarkerLabelColor = 0xfffc00fc;
	int markerLabelColor = defMarkerLabelColor;
	int markerLabelBackgroundColor = 0xffffff00;
	String datum = "WGS84";
	/**
	 * Only "TWD67" or "TWD97" adds a second coordinate line under the WGS84 line; any other value
	 * adds nothing.
	 */
	String secondDatum = "不需要";
	String picPath = "";
	
	/*
	 * 
	 * 照片資訊參數宣告與預設值
	 */
	boolean isShowPictureInfo = false;
	boolean isKmzPictureShowInfo = false;
	
	boolean isShowPictureName = true;
	boolean isShowPictureTime = true;
	boolean isShowPictureLocation = true;
	boolean isShowPictureAuthor = true;
	
	int PICTURE_INFO_MARGINS = 30;
	int PICTURE_INFO_TEXT_SIZE = 80;
	/**
	 * Two parts separated by a comma: the first is vertical placement ("下" means bottom, anything
	 * else top), the second horizontal ("右" right, "中" centre, anything else left).
	 */
	String PICTURE_INFO_ALIGN = "上,左";
	int PICTURE_INFO_TEXT_COLOR = 0xfffc00fc;
	
	String MY_NAME = "";
	String myNamePrefix = "by ";
	
	// 分享照片參數
	String saveName = "";
	String saveLat = "";
	String saveLon = "";
	String saveTime = "";
	
	
	public PictureTool(Context context, BalaTool balatool) {
		mContext = context;
		tool = balatool;
		
		// Loads the saved settings so that the fields match the preferences before any dialog or
		// drawing uses them.
		readCookies();
	}

	
	 /*************************
	 * method: drawPictureInfo
	 *************************/
	public Bitmap drawPictureInfo(String picPath, int scaleWidth, int scaleHeight, String inName, LatLong inLL, String inTime) {
		
		// Cleared first so that a failed call does not leave the previous image in the field.
		bitmap = null;
		
		if (tool.isEmptyString(picPath)) {
			return null;
		}
		
		int pictureSize[] = null;
		pictureSize = tool.getPictureSize(picPath);
		// Path-based size lookup can fail for content URIs, so those get a second attempt through
		// the Uri variant.
		if (pictureSize == null && picPath.startsWith("content:")) {
			pictureSize = tool.getPictureSizeWithUri(Uri.parse(picPath));
		}
		if (pictureSize == null) {
			return null;
		}
		
		// An unknown width falls back to the requested scale size, so the zoom ratio below works
		// out to 1 for that case.
		if (pictureSize[0] <= 0) {
			pictureSize = new int[] {scaleWidth, scaleHeight};
		}
		
		// A non-positive scale width means "no scaling": the bitmap is decoded at the picture's
		// own size.
		if (scaleWidth <= 0 && pictureSize[0] > 0) {
			scaleWidth = pictureSize[0];
			scaleHeight = pictureSize[1];
		}
		
		Bitmap tmpBitmap = tool.UriString2Bitmap(picPath, scaleWidth, scaleHeight, true);
		if (tmpBitmap == null) {
			return null;
		}
		
		// Reread so that settings changed elsewhere since construction apply to this drawing.
		readCookies();
		
		// Dashes in the date become dots, so a date written as 2020-01-02 is shown as 2020.01.02.
		String picDate = tool.getPictureDate(picPath).replace("-", ".");
		LatLong picLatLong = tool.getPictureLatLong(picPath);
		String picLocation = tool.latLong2String(picLatLong);

		ArrayList<String> PicInfoArray = new ArrayList<String>();
		
		//       顯示照片標記名稱
		if (isShowPictureName && tool.isNotEmptyString(inName)) {
			PicInfoArray.add(inName);
		}

		
		//       顯示照片拍攝日期
		if (isShowPictureTime) {
			if (tool.isNotEmptyString(inTime)) {
				// A time passed in by the caller takes priority over the date read from the
				// picture and is converted from UTC to local time.
				picDate = tool.UTC2Local(inTime); 
			} else {
				if (!tool.isNotEmptyString(picDate)) {
					picDate = "";
				}
			}
			
			if (tool.isNotEmptyString(picDate)) {
				picDate = String.format("時間: %s", picDate);
				PicInfoArray.add(picDate);
			}
		}
		
//       顯示照片座標
		if (isShowPictureLocation) {
//          使用指定的座標
			if (inLL != null) {
				picLocation =  tool.latLong2String(inLL);
				picLatLong = inLL;
			} else {
				// Without a caller location or a readable picture location, both values are
				// cleared so no coordinate lines are added.
				if (!tool.isNotEmptyString(picLocation)) {
					picLocation = "";
					picLatLong = null;
				}
			}

			if (tool.isNotEmptyString(picLocation)) {
				String wgsLocation = String.format("WGS84: %s", picLocation);
				PicInfoArray.add(wgsLocation);

				// 寫入其他座標系統TWD67,TWD97.
				switch (secondDatum) {
				case "TWD67":
					// picLatLong is not null here: it is either the caller's point or the
					// picture's own, since picLocation was not empty.
					PicInfoArray.add(tool.wgs2twd67(picLatLong.latitude, picLatLong.longitude));
					break;
				case "TWD97":
					PicInfoArray.add(tool.wgs2twd97(picLatLong.latitude, picLatLong.longitude));
					break;
				default:
					break;
				}
			}
		}

//       顯示我的名字
		if (isShowPictureAuthor) {
			if(tool.isNotEmptyString(MY_NAME)) {
		    	String imByName = String.format("%s%s", myNamePrefix, MY_NAME);
		    	PicInfoArray.add(imByName);
			}
		}

		
//     至少一行資訊才需繪製.
		if (PicInfoArray.size()<1) {
			// With no lines to draw, the decoded bitmap is returned unchanged and the bitmap field
			// stays null.
			return tmpBitmap;
		}
		
		
		
		
//       設定資訊位置
		if (PICTURE_INFO_ALIGN.split(",").length<2) {
			// A malformed alignment is reset only in memory and is not saved; this guarantees that
			// locAlign[1] exists below.
			PICTURE_INFO_ALIGN = "上,左";
		}
        String[] locAlign = PICTURE_INFO_ALIGN.split(",");
        
        // 取得要修改圖片的寬高.
        int width = tmpBitmap.getWidth();
        int height = tmpBitmap.getHeight();
		int shortEdge=Math.min(width, height);
		
		// Canvas needs a mutable bitmap, so the decoded image is copied into a mutable ARGB_8888
		// bitmap and drawn on.
		Bitmap canvasBitmap = tmpBitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas=new Canvas(canvasBitmap);

        
        int fontMargins = PICTURE_INFO_MARGINS;
        int fontSize = PICTURE_INFO_TEXT_SIZE;
        
        int clrText = tool.backgroudColor(PICTURE_INFO_TEXT_COLOR);
        // The outline colour is the derived text colour with full alpha; clrText itself is used
        // only to derive it.
        int clrStroke = tool.changeColorAlpha(clrText, 255);
        
//      縮圖小於原始圖檔時，依比例縮小字型；否則維持原始大小繪製.
        double zoomRate = 1.0 * width / pictureSize[0];
        if (zoomRate < 1) {
        	fontSize = Math.max(12, (int) (fontSize*zoomRate));
        }
        
        
        int lineSpacing = 10;
        
        
		// Example: margins 30, font 80 and four lines need 60 + 320 + 30 = 410 pixels; with a
		// short edge of 380, the margin becomes (380 - 350) / 2 = 15.
		int HeightRequired = fontMargins*2 + PicInfoArray.size()*fontSize + (PicInfoArray.size()-1)*lineSpacing;
		if (HeightRequired > shortEdge) {
//			資訊超出版面時，縮小邊界.
    		fontMargins = (shortEdge  - (HeightRequired-2*fontMargins)) / 2;
		}

        
        //        資訊最大可用面積寬度.
        int infoMaxWidth = shortEdge - fontMargins*2;
		
        int curY;
        if (locAlign[0].equals("下")) {
    		// Bottom placement lifts the whole block; for example, height 1000, margin 30 and four
    		// lines of 80 with spacing 10 start at 1000 - 30 - 320 - 30 = 620.
    		curY = height - fontMargins - PicInfoArray.size()*fontSize - (PicInfoArray.size()-1)*lineSpacing;
    	} else {
    		curY = fontMargins;
    	}
        
        // 預留邊界.
        int curX = fontMargins;

    	for (int i=0; i<PicInfoArray.size(); i++) {

    		// 畫textbox at curX, curY
    		Bitmap stroke = tool.drawTextStroke(PicInfoArray.get(i), PICTURE_INFO_TEXT_COLOR, fontSize, true, clrStroke, 248);
    		int infoWidth = stroke.getWidth();
    		if (infoWidth > infoMaxWidth) {
    			int infoWidthOriginal =	stroke.getWidth();
    			// Lines that are too wide are scaled down to fit; for example, a 600-pixel line
    			// with a 300-pixel limit is scaled by 0.5. The font step below still advances by
    			// the unscaled size.
    			stroke = tool.changeBitmapSize(stroke, (float)(infoMaxWidth/(infoWidthOriginal*1.0)));
                infoWidth = stroke.getWidth();
    		}

			if (locAlign[1].equals("右")) {
				 curX = width - fontMargins - infoWidth; 
			} else if (locAlign[1].equals("中")) {
				 curX = (width - infoWidth)/2; 
			}
			
    		canvas.drawBitmap(stroke, curX, curY, null);
    		// Each line takes a fixed fontSize + lineSpacing of vertical space, whatever height
    		// the rendered stroke has.
    		curY = curY + fontSize + lineSpacing;
    	}
        
        bitmap = canvasBitmap;
		return bitmap;
	}

	
	
	/*************************
	 * method: pictureInfoShowSetting
	 *************************/
	public void pictureInfoShowSetting() {

		// The switch in the item listener relies on this order: indexes 0 to 5 are toggles, 6 to
		// 11 open editors.
		String[] itemMapKind = {
				"預覽照片資訊",
				"KMZ檔顯示照片資訊",
				"顯示照片標記名稱",
				"顯示照片拍攝日期",
				"顯示照片座標",
				"顯示我的名字",
				"設定 照片資訊位置",
				"設定 照片資訊邊距",
				"設定 照片資訊字體",
				"設定 照片資訊顏色",
				"修改 我的名字前置詞",
				"修改 我的名字",
		};

			
		// Toggle entries get a check mark or an empty box; the entries from 6 on get their current
		// value appended in parentheses.
		itemMapKind[0] = String.format("%s%s", isShowPictureInfo ? "√ " : "□ ", itemMapKind[0]);
		itemMapKind[1] = String.format("%s%s", isKmzPictureShowInfo ? "√ " : "□ ", itemMapKind[1]);
		itemMapKind[2] = String.format("%s%s", isShowPictureName ? "√ " : "□ ", itemMapKind[2]);
		itemMapKind[3] = String.format("%s%s", isShowPictureTime ? "√ " : "□ ", itemMapKind[3]);
		itemMapKind[4] = String.format("%s%s", isShowPictureLocation ? "√ " : "□ ", itemMapKind[4]);
		itemMapKind[5] = String.format("%s%s", isShowPictureAuthor ? "√ " : "□ ", itemMapKind[5]);
		itemMapKind[6] += String.format("(%s)", PICTURE_INFO_ALIGN);
		itemMapKind[7] += String.format("(%d)", PICTURE_INFO_MARGINS);
		itemMapKind[8] += String.format("(%d)", PICTURE_INFO_TEXT_SIZE);
		itemMapKind[9] += String.format("(0x%x)", PICTURE_INFO_TEXT_COLOR);
		itemMapKind[10] += String.format("(%s)", myNamePrefix);
		itemMapKind[11] += String.format("(%s)", MY_NAME);
		
		new AlertDialog.Builder(mContext)
		.setIcon(R.drawable.ic_setting)
		.setTitle(Html.fromHtml(String.format("<font color='#202020'>%s</font>", "照片資訊顯示內容")))
		.setItems(itemMapKind, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {

				switch (item) {
				case 0:
//					切換預覽照片資訊.
					isShowPictureInfo = !isShowPictureInfo;
					
//					儲存設定.
					tool.saveCookies("PICTURE_INFO_IS_SHOW", isShowPictureInfo);
					
					mListener.settingChange();
					break;
				case 1:
//					切換KMZ檔照片資訊.
					isKmzPictureShowInfo = !isKmzPictureShowInfo;
					
//					儲存設定.
					tool.saveCookies("KMZ_PICTURE_SHOW_INFO", isKmzPictureShowInfo);
					
					mListener.settingChange();
					break;
				case 2:
					isShowPictureName = !isShowPictureName;
					
//					儲存設定.
					tool.saveCookies("PICTURE_INFO_IS_SHOW_NAME", isShowPictureName);

					mListener.settingChange();
					break;
				case 3:
					isShowPictureTime = !isShowPictureTime;
					
//					儲存設定.
					tool.saveCookies("PICTURE_INFO_IS_SHOW_TIME", isShowPictureTime);
					
					mListener.settingChange();
					break;
				case 4:
					isShowPictureLocation = !isShowPictureLocation;
					
//					儲存設定.
					tool.saveCookies("PICTURE_INFO_IS_SHOW_LOCATION", isShowPictureLocation);

					mListener.settingChange();
					break;
				case 5:
					isShowPictureAuthor = !isShowPictureAuthor;
					
//					儲存設定.
					tool.saveCookies("PICTURE_INFO_IS_SHOW_AUTHOR", isShowPictureAuthor);

					mListener.settingChange();
					break;
				case 6:
//					照片資訊位置.
					dialogSingleChoice("PICTURE_INFO_ALIGN");
					break;
				case 7:
//					照片資訊邊距
					chooseSeeker("PICTURE_INFO_MARGINS");
					break;
				case 8:
//					照片資訊字體大小
					chooseSeeker("PICTURE_INFO_TEXT_SIZE");
					break;
				case 9:
//					照片資訊顏色
					int defTextColor = PICTURE_INFO_TEXT_COLOR;
					// The chosen colour is not saved here; it comes back through the activity
					// result for request code 760.
					chooseOneColor(defTextColor, 760);
					break;
				case 10:
//					修改 我的名字前置詞.
					inputText("MY_NAME_PREFIX", "我的名字前置詞", "", myNamePrefix);
					break;
				case 11:
//					修改 我的名字
					inputText("I_AM_HERE_MY_NAME", "我的名字", "", MY_NAME);
					break;
				}
			}
		}).setPositiveButton("全部顯示", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {

				dialog.dismiss();
				// Show all and hide all change only the four content flags; the preview flag and
				// the KMZ flag keep their values.
				isShowPictureName = true;
				
//				儲存設定.
				tool.saveCookies("PICTURE_INFO_IS_SHOW_NAME", isShowPictureName);

				isShowPictureTime = true;
				
//				儲存設定.
				tool.saveCookies("PICTURE_INFO_IS_SHOW_TIME", isShowPictureTime);

				isShowPictureLocation = true;
				
//				儲存設定.
				tool.saveCookies("PICTURE_INFO_IS_SHOW_LOCATION", isShowPictureLocation);

				isShowPictureAuthor = true;
				
//				儲存設定.
				tool.saveCookies("PICTURE_INFO_IS_SHOW_AUTHOR", isShowPictureAuthor);

				mListener.settingChange();
			}
		}).setNegativeButton("全部隱藏", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				isShowPictureName = false;
				
//				儲存設定.
				tool.saveCookies("PICTURE_INFO_IS_SHOW_NAME", isShowPictureName);

				isShowPictureTime = false;
				
//				儲存設定.
				tool.saveCookies("PICTURE_INFO_IS_SHOW_TIME", isShowPictureTime);

				isShowPictureLocation = false;
				
//				儲存設定.
				tool.saveCookies("PICTURE_INFO_IS_SHOW_LOCATION", isShowPictureLocation);

				isShowPictureAuthor = false;
				
//				儲存設定.
				tool.saveCookies("PICTURE_INFO_IS_SHOW_AUTHOR", isShowPictureAuthor);

				mListener.settingChange();
			}
		}).setNeutralButton("取消", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).show();
	}

	/*************************
	 * method: dialogSingleChoice
	 *************************/
	private void dialogSingleChoice(final String inPara) {
		
		// These six values are the only alignments offered, and they match the format that
		// drawPictureInfo parses.
		final String[] lstTextAligh = { "上,左", "上,中", "上,右", "下,左", "下,中", "下,右",};
		String[] item = new String[] {};
		int defIndex = 0;

		switch (inPara) {
		case "PICTURE_INFO_ALIGN":
			// Only the alignment key fills the list; any other key gives an empty list, and the OK
			// button would then change nothing.
			item = lstTextAligh.clone();
			defIndex = tool.getListStringIndex(PICTURE_INFO_ALIGN, lstTextAligh);
			break;
		}
		
		// The single-choice list has no listener of its own; the selected index is read from the
		// dialog's ListView when OK is pressed.
		new AlertDialog.Builder(mContext)
				.setSingleChoiceItems(item, defIndex, null)
				.setPositiveButton("確定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ListView lw = ((AlertDialog) dialog).getListView();
						int pos = lw.getCheckedItemPosition();
						dialog.dismiss();
						switch (inPara) {

						case "PICTURE_INFO_ALIGN":
							PICTURE_INFO_ALIGN = lstTextAligh[pos];
							tool.saveCookies(inPara, PICTURE_INFO_ALIGN);
							break;
						}
//						通知設定變更.
						mListener.settingChange();
					}
				})
				.setNeutralButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				})
				.show();
	}

	/*************************
	 * method: chooseOneColor
	 *************************/
	public void chooseOneColor(int color, int requestCode) {

		Intent intent = new Intent(mContext, ColorChooser.class);
		intent.putExtra("Color", color);
		// mContext must be an Activity, because the colour chooser's result is delivered to that
		// activity's onActivityResult, not to this class.
		ActivityCompat.startActivityForResult((Activity) mContext, intent, requestCode, null);

	}

	/*************************
	 * method: chooseSeeker
	 *************************/
	public void chooseSeeker(final String inName) {
		if (inName == null) {
			return;
		}

		// Only the two supported keys reach init and show; any other name shows a message and
		// returns without opening a dialog.
		final SeekBarChooser dialog = new SeekBarChooser(mContext);
		switch (inName) {
		case "PICTURE_INFO_MARGINS":
			dialog.setBase(inName, PICTURE_INFO_MARGINS);
			break;
		case "PICTURE_INFO_TEXT_SIZE":
			dialog.setBase(inName, PICTURE_INFO_TEXT_SIZE);
			break;
		default:
			tool.showMessage("無此選擇：" + inName);
			return;
		}
		dialog.init();
		dialog.show();

		// The button is looked up after show() and checked for null before its click handler is
		// replaced. Because the handler is replaced, the dialog has to be dismissed explicitly
		// inside it.
		Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (positiveButton != null) {
			positiveButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					switch (dialog.DATA_TYPE) {
					case "INTEGER":
						// The value is saved under the name given to setBase, which matches the
						// preference keys that readCookies loads.
						tool.saveCookies(dialog.getName(), dialog.getValue());
						break;
					case "FLOAT":
						tool.saveCookies(dialog.getName(),
								dialog.getFloatvalue());
						break;
					}
//					重新讀取設定.
					readCookies();

					dialog.dismiss();

					switch (inName) {
					case "PICTURE_INFO_MARGINS":
					case "PICTURE_INFO_TEXT_SIZE":
						mListener.settingChange();
						break;
					}
				}
			});
		}
	}

	
	/*************************
	 * method: inputText
	 *************************/
	public void inputText(final String action, final String title, final String msg, final String oldText) {

		// The action string doubles as the preference key, so it must match a key that readCookies
		// loads for the new text to take effect.
		final DialogEditText dialogEdit = new DialogEditText(mContext, title, msg, oldText);
		
		
		new AlertDialog.Builder(mContext)
		.setView(dialogEdit)
		.setCancelable(false)
		.setPositiveButton("確定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String value = dialogEdit.getInputText();
				switch (action) {
				case "MY_NAME_PREFIX":
				case "I_AM_HERE_MY_NAME":
					tool.saveCookies(action, value);
					readCookies();
					mListener.settingChange();
					break;
				}
				dialog.dismiss();
			}
		})
		.setNeutralButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();
	}

	/*************************
	 * method: getPictureInfoSetting
	 *************************/
	public String getPictureInfoSetting() {
		// Builds a caption of the enabled content flags; with all four on the result is
		// "(名稱,日期,座標,作者,)", keeping the trailing comma, and with none on it is an empty string.
		String pictureTitlePara = "";
		
		//       顯示照片標記名稱
		pictureTitlePara += isShowPictureName ? "名稱," : "";

		//       顯示照片拍攝日期
		pictureTitlePara += isShowPictureTime ? "日期," : "";
		
		//       顯示照片座標
		pictureTitlePara += isShowPictureLocation ? "座標," : "";

		//       顯示我的名字
		pictureTitlePara += isShowPictureAuthor ? "作者," : "";

		if (tool.isNotEmptyString(pictureTitlePara)) {
			pictureTitlePara = String.format("(%s)", pictureTitlePara);
		}
		
		return pictureTitlePara;

	}
	
	/*************************
	 * method: readCookies
	 *************************/
	public void readCookies() {
	    SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

//	    key設定
		markerLabelColor = mSharedPref.getInt("MARKER_LABEL_COLOR", defMarkerLabelColor);
	    markerLabelBackgroundColor = mSharedPref.getInt("MARKER_LABEL_BACKGROUDN_COLOR", 0xffffff00);

	    // Stored by code outside this class; this class only reads it.
	    secondDatum = mSharedPref.getString("SECOND_DATUM_SYSTEM", "不需要");
		
		
//		照片資訊
		isShowPictureInfo = mSharedPref.getBoolean("PICTURE_INFO_IS_SHOW", false);
		isKmzPictureShowInfo = mSharedPref.getBoolean("KMZ_PICTURE_SHOW_INFO", false);
		isShowPictureName = mSharedPref.getBoolean("PICTURE_INFO_IS_SHOW_NAME", true);
		isShowPictureTime = mSharedPref.getBoolean("PICTURE_INFO_IS_SHOW_TIME", true);
		isShowPictureLocation = mSharedPref.getBoolean("PICTURE_INFO_IS_SHOW_LOCATION", true);
		isShowPictureAuthor = mSharedPref.getBoolean("PICTURE_INFO_IS_SHOW_AUTHOR", true);

		// These defaults repeat the field initialisers, so an empty preference store gives the
		// same settings as a new instance.
		PICTURE_INFO_MARGINS = mSharedPref.getInt("PICTURE_INFO_MARGINS", 30);
		PICTURE_INFO_TEXT_SIZE = mSharedPref.getInt("PICTURE_INFO_TEXT_SIZE", 80);
		PICTURE_INFO_ALIGN = mSharedPref.getString("PICTURE_INFO_ALIGN", "上,左");
		PICTURE_INFO_TEXT_COLOR = mSharedPref.getInt("PICTURE_INFO_TEXT_COLOR", markerLabelColor);
		MY_NAME = mSharedPref.getString("I_AM_HERE_MY_NAME", "");
		myNamePrefix = mSharedPref.getString("MY_NAME_PREFIX", "by ");
	}
	
	
	
//	設定設定變更的指標.
	public void setmListener(OnSettingChange mListener) {
        // Must be set before the settings dialogs are used.
        this.mListener = mListener;
    }
}
