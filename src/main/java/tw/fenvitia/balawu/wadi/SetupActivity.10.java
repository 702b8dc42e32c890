package tw.fenvitia.balawu.wadi;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import androidx.appcompat.app.AppCompatActivity;

public class SetupActivity extends AppCompatActivity {
	/**
	 * Each checkbox is named after the setting it toggles. The listener below keys on the view id,
	 * not on these fields.
	 */
	CheckBox valAccumulateMiles, valAlwaysOn, valAutoAskRightMap, valAutoChangeCircleNearRadius, valAutoLoadRefGPX;
	CheckBox valAutoMeasure, valAutoSaveRecGPX, valAutoSendAddMarker, valAutoSendFarAway, valAutoSendGoogleSheet;
	CheckBox valAutoSendNearMarker, valAutoUnlockScreen, valGpsTurnAlarm, valHideNavigation, valInaturaOnlyResearchGrade;
	CheckBox valJump2WithRainStation, valKmzPictureShowInfo;
	CheckBox valManualRotateMap, valMapPicShowSpecialMarker, valMarkHere, valRefGPXSameColor;
	CheckBox valShowActionBar, valShowBottomControlPanel, valShowCircleNear, valShowCompass, valShowCurrentLocation;
	CheckBox valShowDBFilter, valShowEndMarker, valShowFixedInfo, valShowGridLine, valShowGridLineValue, valShowMapDashboard;
	CheckBox valShowMeasureToolbar, valShowRainStationRange, valShowRecordingInfo, valShowRightControlPanel, valShowScaleBar, valShowTravelAltitude;
	CheckBox valTaxaActinopterygii, valTaxaAmphibia, valTaxaAnimalia, valTaxaArachnida, valTaxaAves, valTaxaChromista, valTaxaFungi;
	CheckBox valTaxaInsecta, valTaxaMammalia, valTaxaMollusca, valTaxaPlantae, valTaxaProtozoa, valTaxaReptilia;
	CheckBox valUseHillShading, valUsePictureMarker, valUseRenderFile, valUseRenderLabel, valVibrateOn, valVolumnChangeZoomLevel;

	/**
	 * Each flag is written only by the checkbox listener, one case per flag. A new flag needs a
	 * matching case there to ever change.
	 */
	boolean
			isAccumulateMiles = true, isAlwaysOn = false, isAutoAskRightMap = false, isAutoChangeCircleNearRadius = true, isAutoLoadRefGPX = true,
			isAutoMeasure = false, isAutoSaveRecGPX = false, isAutoSendAddMarker = false, isAutoSendFarAway = false, isAutoSendGoogleSheet = false,
			isAutoSendNearMarker = false, isAutoUnlockScreen = false, isGpsTurnAlarm = true, isHideNavigation = false, isJump2WithRainStation = true,
			isKmzPictureShowInfo = false, isManualRotatemap = false, isMapPicShowSpecialMarker = false, isMarkHere = false, isMarkNearPOI = true, isRefGPXSameColor = false,
			isShowActionBar = true, isShowBottomControlPanel = true, isShowCircleNear = false, isShowCompass = false, isShowCurrentLocation = true, isShowDBFilter = false,
			isShowEndMarker = false, isShowFixedInfo = true, isShowGridLine = false, isShowGridLineValue = true, isShowMapDashboard = true, isShowMeasureToolbar = true,
			isShowRainStationRange = true, isShowRecordingInfo = true, isShowRightControlPanel = true, isShowScaleBar = true, isShowTravelAltitude = true,
			isTaxaActinopterygii = false, isTaxaAmphibia = false, isTaxaArachnida = false, isTaxaAves = false, isTaxaFungi = false,
			isTaxaInsecta = false, isTaxaMammalia = false, isTaxaPlantae = false, isTaxaProtozoa = false, isTaxaReptilia = false,
			isUseHillShading = false, isUseOverlayMap = false, isUsePictureMarker = false, isUseRenderfile = true, isUseRenderLabel = true, isVibrateOn = true, isVolumnChangeZoomLevel = false;
	/**
	 * This flag is declared apart from the block above. It is handled by the checkbox listener
	 * like the others.
	 */
	boolean isInaturaOnlyResearchGrade = false;

	/**
	 * One listener is shared by every spinner and dispatches on the spinner's view id. A spinner
	 * wired to it without a case here changes nothing but still triggers a save.
	 */
	class intervalSelectdListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The adapter position indexes straight into a list parallel to each spinner's
			// entries. Each list must match its spinner's entry count and order, or a wrong value
			// is stored or the lookup throws ArrayIndexOutOfBoundsException.
			int viewID = parent.getId();
			switch (viewID) {
				case R.id.spRainTimes:
					// Only this spinner keeps the raw position rather than a looked-up value.
					SetupActivity.this.rainTimesIndex = position;
					break;

				case R.id.spAutoSendLocation:
					SetupActivity.this.AUTO_SEND_LOCATION = valAutoSendLocation[position];
					break;

				case R.id.spCurrentLocationMarker:
					SetupActivity.this.CURRENT_LOCATION_MARKER = lstCurrentLocationMarker[position];
					break;
				case R.id.spTravelIcon:
					SetupActivity.this.travelIcon = lstTravelIcon[position];
					break;
				case R.id.spFavorGpsFormat:
					SetupActivity.this.favorGpsFormat = lstFavorGpsFormat[position];
					break;
				case R.id.spDatum:
					SetupActivity.this.datum = lstDatum[position];
					break;
				case R.id.spSecondDatum:
					SetupActivity.this.secondDatum = lstSecondDatum[position];
					break;
				case R.id.spMarkerStyle:
					SetupActivity.this.markerStyle = lstMarkerStyle[position];
					break;
				case R.id.spMarkerSeqType:
					SetupActivity.this.markerSeqType = lstMarkerSeqType[position];
					break;
				default:
					break;
			}
			// Runs after every selection, including ones for ids the switch does not handle. While
			// isInitial is set, the field is still updated but nothing is saved. Populating the
			// spinners therefore does not write settings back.
			if (!isInitial) saveCookies();
		}

		/**
		 * Left empty, so the previously chosen value stays in effect.
		 */
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	private class MyRadioGroupOnCheckedListener implements RadioGroup.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(RadioGroup rg, int id) {
			int rgID = rg.getId();
			switch (rgID) {
				case R.id.rgAutoSendFormat:
					SetupActivity.this.AUTO_SEND_FORMAT = id == R.id.autoSendFormatFull ? "FULL" : "SIMPLE";
					break;

				case R.id.rgMapDirection:
					SetupActivity.this.MAP_DIRECTION = id == R.id.toNorth ? "朝向北方" : id == R.id.toForward ? "行進方向" : "GPS方向";
					break;

				case R.id.rgStartPosition:
					SetupActivity.this.START_LOCATION = id == R.id.startPositionGpxfile ? "GPXFILE" : "CURRENT";
					break;

				case R.id.rgFileChooser:
					SetupActivity.this.FILE_CHOOSER = id == R.id.fileChooserSingle ? "SINGLE" : id == R.id.fileChooserTree ? "TREE" : "SYSTEM";
					break;

				case R.id.rgKmzPictureType:
					SetupActivity.this.kmzPictureType = id == R.id.kmzPictureTypePNG ? "png" : "jpeg";
					break;

				case R.id.rgMapSource:
					SetupActivity.this.mapSource = id == R.id.mapSourceOnline ? "ON_LINE" : "OFF_LINE";
					break;

				case R.id.rgOnlyGPS:
					SetupActivity.this.ONLY_GPS = id == R.id.onlyGPSyes ? "YES" : "NO";
					break;

				case R.id.rgOrentation:
					SetupActivity.this.SCREEN_ORIENTATION = id == R.id.modeHorizontal ? "橫式" : id == R.id.modeVertical ? "直式" : "自動";
					break;

				case R.id.rgStartMode:
					SetupActivity.this.START_MODE = id == R.id.modeMap ? "MAP" : id == R.id.modeDashboard ? "DASHBOARD" : "MENU";
					// This counter is reset on every start-mode change, even while isInitial is
					// set, because it is outside the save guard below.
					tool.saveCookies("COUNTER_SWAP_MAP", 0);
					break;

				case R.id.rgEleFrom:
					SetupActivity.this.ELE_FROM = id == R.id.eleFromGps ? "GPS" : "HGT";
					break;

				case R.id.rgWindyInfoType:
					SetupActivity.this.WINDY_INFO_TYPE = id == R.id.windyInfoTypeBasic ? "一般" : "氣象圖";
					break;

				case R.id.rgMapPicDirection:
					SetupActivity.this.mapPicDirection = id == R.id.mapPicDirectionV ? "直式" : "橫式";
					break;
				
				case R.id.rgStaticInfoDirection:
					SetupActivity.this.staticInfoDirection = id == R.id.staticInfoDirectionV ? "直式" : "橫式";
					break;
				case R.id.rgInaturaDateType:
					SetupActivity.this.iNaturaDateType = id == R.id.rgInaturaDateTypeDate ? "DATE" : id == R.id.rgInaturaDateTypeMonth ? "MONTH" : "ANY";
					break;
				case R.id.rgMarkerNamePosition:
					SetupActivity.this.markerNamePosition = id == R.id.markerNameTop ? "TOP" : id == R.id.markerNameBottom ? "BOTTOM" : "HIDE";
				default:
					break;
			}
			// The same isInitial rule applies: the field always changes, and a save happens only
			// after initialisation.
			if (!isInitial) saveCookies();
		}
	}

	/**
	 * One listener serves every checkbox and maps its view id to the matching flag. A checkbox
	 * must both be registered with this listener and have a case here. Otherwise toggling it still
	 * saves, but no flag changes.
	 */
	private class myCheckedChangedListenser implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int id = buttonView.getId();
			// The case labels require R.id values to be compile-time constants. This holds only
			// where resource ids are generated as final fields.
			switch (id) {
				case R.id.valAccumulateMiles:
					SetupActivity.this.isAccumulateMiles = isChecked;
					break;

				case R.id.valAlwaysOn:
					SetupActivity.this.isAlwaysOn = isChecked;
					break;

				case R.id.valAutoAskRightMap:
					SetupActivity.this.isAutoAskRightMap = isChecked;
					break;

				case R.id.valAutoChangeCircleNearRadius:
					SetupActivity.this.isAutoChangeCircleNearRadius = isChecked;
					break;

				case R.id.valAutoLoadRefGPX:
					SetupActivity.this.isAutoLoadRefGPX = isChecked;
					break;

				case R.id.valAutoMeasure:
					SetupActivity.this.isAutoMeasure = isChecked;
					break;

				case R.id.valAutoSaveRecGPX:
					SetupActivity.this.isAutoSaveRecGPX = isChecked;
					break;

				case R.id.valAutoSendAddMarker:
					SetupActivity.this.isAutoSendAddMarker = isChecked;
					break;

				case R.id.valAutoSendFarAway:
					SetupActivity.this.isAutoSendFarAway = isChecked;
					break;

				case R.id.valAutoSendGoogleSheet:
					SetupActivity.this.isAutoSendGoogleSheet = isChecked;
					break;

				case R.id.valAutoSendNearMarker:
					SetupActivity.this.isAutoSendNearMarker = isChecked;
					break;

				case R.id.valAutoUnlockScreen:
					SetupActivity.this.isAutoUnlockScreen = isChecked;
					break;

				case R.id.valGpsTurnAlarm:
					SetupActivity.this.isGpsTurnAlarm = isChecked;
					break;

				case R.id.valHideNavigation:
					SetupActivity.this.isHideNavigation = isChecked;
					break;

				case R.id.valJump2WithRainStation:
					SetupActivity.this.isJump2WithRainStation = isChecked;
					break;

				case R.id.valKmzPictureShowInfo:
					SetupActivity.this.isKmzPictureShowInfo = isChecked;
					break;

				// The field uses a lowercase "map", unlike the view id.
				case R.id.valManualRotateMap:
					SetupActivity.this.isManualRotatemap = isChecked;
					break;

				case R.id.valMapPicShowSpecialMarker:
					SetupActivity.this.isMapPicShowSpecialMarker = isChecked;
					break;

				case R.id.valMarkHere:
					SetupActivity.this.isMarkHere = isChecked;
					break;

				// The view id and the field spell this setting differently. Keep both names in
				// mind when renaming either.
				case R.id.valMarkerNearPOI:
					SetupActivity.this.isMarkNearPOI = isChecked;
					break;

				case R.id.valRefGPXSameColor:
					SetupActivity.this.isRefGPXSameColor = isChecked;
					break;

				case R.id.valShowActionBar:
					SetupActivity.this.isShowActionBar = isChecked;
					break;

				case R.id.valShowBottomControlPanel:
					SetupActivity.this.isShowBottomControlPanel = isChecked;
					break;

				case R.id.valShowCircleNear:
					SetupActivity.this.isShowCircleNear = isChecked;
					break;

				case R.id.valShowCompass:
					SetupActivity.this.isShowCompass = isChecked;
					break;

				case R.id.valShowCurrentLocation:
					SetupActivity.this.isShowCurrentLocation = isChecked;
					break;

				case R.id.valShowDBFilter:
					SetupActivity.this.isShowDBFilter = isChecked;
					break;

				case R.id.valShowEndMarker:
					SetupActivity.this.isShowEndMarker = isChecked;
					break;

				case R.id.valShowFixedInfo:
					SetupActivity.this.isShowFixedInfo = isChecked;
					break;

				case R.id.valShowGridLine:
					SetupActivity.this.isShowGridLine = isChecked;
					break;

				case R.id.valShowGridLineValue:
					SetupActivity.this.isShowGridLineValue = isChecked;
					break;

				case R.id.valShowMapDashboard:
					SetupActivity.this.isShowMapDashboard = isChecked;
					break;

				case R.id.valShowMeasureToolbar:
					SetupActivity.this.isShowMeasureToolbar = isChecked;
					break;

				case R.id.valShowRainStationRange:
					SetupActivity.this.isShowRainStationRange = isChecked;
					break;

				case R.id.valShowRecordingInfo:
					SetupActivity.this.isShowRecordingInfo = isChecked;
					break;

				case R.id.valShowRightControlPanel:
					SetupActivity.this.isShowRightControlPanel = isChecked;
					break;

				case R.id.valShowScaleBar:
					SetupActivity.this.isShowScaleBar = isChecked;
					break;

				case R.id.valShowTravelAltitude:
					SetupActivity.this.isShowTravelAltitude = isChecked;
					break;

				case R.id.valUseHillShading:
					SetupActivity.this.isUseHillShading = isChecked;
					break;

				// The field has no checkbox field above. It is set only through this view id.
				case R.id.valUseOverlaymap:
					SetupActivity.this.isUseOverlayMap = isChecked;
					break;

				case R.id.valUsePictureMarker:
					SetupActivity.this.isUsePictureMarker = isChecked;
					break;

				case R.id.valUseRenderFile:
					SetupActivity.this.isUseRenderfile = isChecked;
					break;

				case R.id.valUseRenderLabel:
					SetupActivity.this.isUseRenderLabel = isChecked;
					break;

				case R.id.valVibrateOn:
					SetupActivity.this.isVibrateOn = isChecked;
					break;

				case R.id.valVolumnChangeZoomLevel:
					SetupActivity.this.isVolumnChangeZoomLevel = isChecked;
					break;
				case R.id.valInaturaOnlyResearchGrade:
					SetupActivity.this.isInaturaOnlyResearchGrade = isChecked;
					break;
				case R.id.valTaxaChromista:
					SetupActivity.this.isTaxaChromista = isChecked;
					break;
				case R.id.valTaxaAnimalia:
					SetupActivity.this.isTaxaAnimalia = isChecked;
					break;
				case R.id.valTaxaFungi:
					SetupActivity.this.isTaxaFungi = isChecked;
					break;
				case R.id.valTaxaAves:
					SetupActivity.this.isTaxaAves = isChecked;
					break;
				case R.id.valTaxaInsecta:
					SetupActivity.this.isTaxaInsecta = isChecked;
					break;
				case R.id.valTaxaReptilia:
					SetupActivity.this.isTaxaReptilia = isChecked;
					break;
				case R.id.valTaxaAmphibia:
					SetupActivity.this.isTaxaAmphibia = isChecked;
					break;
				case R.id.valTaxaMammalia:
					SetupActivity.this.isTaxaMammalia = isChecked;
					break;
				case R.id.valTaxaArachnida:
					SetupActivity.this.isTaxaArachnida = isChecked;
					break;
				case R.id.valTaxaProtozoa:
					SetupActivity.this.isTaxaProtozoa = isChecked;
					break;
				case R.id.valTaxaActinopterygii:
					SetupActivity.this.isTaxaActinopterygii = isChecked;
					break;
				case R.id.valTaxaMollusca:
					SetupActivity.this.isTaxaMollusca = isChecked;
					break;
				case R.id.valTaxaPlantae:
					SetupActivity.this.isTaxaPlantae = isChecked;
					break;
				default:
					break;
			}
			// The guard is the same as in the other listeners: flags track the boxes at all times,
			// and saving waits until isInitial is cleared.
			if (!isInitial) saveCookies();

		}
	}


}
