package tw.fenvitia.balawu.wadi;

import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Settings screen. Fields prefixed val, rg, sp and txt are its controls; the plain fields hold
 * values shown in them.
 */
public class SetupActivity extends AppCompatActivity {

    /*user Interface*/
    RadioGroup rgWindyInfoType, rgAutoSendFormat, rgMapDirection, rgOrentation,
            rgFileChooser, rgOnlyGPS, rgKmzPictureType, rgMarkerNamePosition,
            rgMapPicDirection, rgStaticInfoDirection, rgStartMode;
    RadioGroup rgEleFrom, rgStartPosition, rgMapSource, rgInaturaDateType;
    CheckBox valAccumulateMiles, valMarkHere, valMarkNearPOI, valManualRotateMap, valAutoSaveRecGPX, valAutoLoadRefGPX, valRefGPXSameColor;
    CheckBox valInaturaOnlyResearchGrade;
    CheckBox valTaxaFungi, valTaxaProtozoa, valTaxaPlantae, valTaxaAves, valTaxaReptilia, valTaxaAmphibia;
    CheckBox valTaxaMammalia, valTaxaActinopterygii, valTaxaArachnida, valTaxaInsecta, valTaxaMollusca;
    CheckBox valTaxaAnimalia, valTaxaChromista;
    CheckBox valShowRainStationRange, valUseOverlayMap, valUseRenderFile, valUseRenderLabel, valUseHillShading, valAutoMeasure, valAutoAskRightMap;
    CheckBox valJump2WithRainStation, valMapPicShowSpecialMarker, valShowMeasureToolbar;
    CheckBox valGpsTurnAlarm, valShowDBFilter, valAlwaysOn, valAutoUnlockScreen, valHideNavigation, valShowActionBar, valShowCurrentLocation;
    CheckBox valShowRecordingInfo, valShowScaleBar, valVibrateOn, valShowCompass, valShowBottomControlPanel, valShowMapDashboard, valShowRightControlPanel;
    CheckBox valShowFixedInfo, valShowTravelAltitude, valShowEndMarker, valShowGridLine, valShowGridLineValue;
    CheckBox valKmzPictureShowInfo, valUsePictureMarker, valAutoSendAddMarker, valAutoSendNearMarker, valAutoSendFarAway, valAutoSendGoogleSheet;
    CheckBox valShowCircleNear, valAutoChangeCircleNearRadius;
    TextView valMyName, valEndPointName, valEndPointLatLon, txtRefLineColor, txtRecLineColor, txtLineArrowColor, txtMarkerLabelColor;
    TextView txtMarkerLabelBackgroudColor, txtGridLineColor, txtGuideLineColor, txtCircleNearColor;
    TextView valLineNotifyToken, valLineNotifyAPI, valTelegramChatID, valTelegramToken, valGoogleSheetID, valMapPath, valHillShadingPath, valMapSourcePath, valOnlineMapUrl;
    TextView valInaturaQueryText, valInaturaUserList, valOverlayMapFile;
    TextView valRenderPath, valGPXpath;
    TextView valPicturePath;
    Spinner spMarkerStyle, spMarkerSeqType, spTravelIcon, spCurrentLocationMarker, spAutoSendLocation, spRainTimes, spDatum, spSecondDatum, spFavorGpsFormat;
    /*end*/

    String[] lstMarkerStyle, lstMarkerSeqType, lstTravelIcon, lstDatum, lstSecondDatum, lstFavorGpsFormat;
    String markerStyle, markerSeqType, travelIcon;
    String travelPicturePath;//自訂

    String mapFilePath, hillShadingPath;
    String refGPXpath, renderFilePath;
    String overlayMapFile;

    /**
     * Option values for the current-location marker and auto-send spinners, in spinner position
     * order.
     */
    String[] lstCurrentLocationMarker, lstAutoSendLocation;

    /**
     * Copies every stored setting into its control, and can be called again to refresh the screen.
     * Each call attaches new listener instances, which replace the ones a control already had. A
     * null string setting makes one of the equals calls or the switch below throw a
     * NullPointerException.
     */
    public void redrawLayout() {
        // setChecked and RadioGroup.check notify any listener already attached. On a repeat call,
        // the listeners from the previous call are still attached and fire for every changed
        // value. Raising this flag for the whole refresh lets those callbacks tell these
        // programmatic changes from user edits.
        isInitial = true;
        valWatcherEmail.setText(WATCHER_EMAIL);
        valLineNotifyAPI.setText(LINE_NOTIFY_API);
        valLineNotifyToken.setText(LINE_NOTIFY_TOKEN);
        valTelegramChatID.setText(TELEGRAM_CHAT_ID);
        valTelegramToken.setText(TELEGRAM_TOKEN);
        valGoogleSheetID.setText(GOOGLE_SHEET_ID);
        
        valMyName.setText(MY_NAME);
        valMapPath.setText(mapFilePath);
        valOverlayMapFile.setText(overlayMapFile);
        valRenderPath.setText(renderFilePath);
        valHillShadingPath.setText(hillShadingPath);
        valGPXpath.setText(refGPXpath);
        valMapSourcePath.setText(mapSourcePath);
        valOnlineMapUrl.setText(onlineMapUrl);
        valInaturaQueryText.setText(iNaturaQueryText);
        valInaturaUserList.setText(iNaturaUserList);

        valUseOverlayMap.setChecked(isUseOverlayMap);
        valUseRenderFile.setChecked(isUseRenderfile);
        valUseRenderLabel.setChecked(isUseRenderLabel);
        valUseHillShading.setChecked(isUseHillShading);

        valMapSourcePath.setText(mapSourcePath);
        valManualRotateMap.setChecked(isManualRotatemap); 
        valAutoMeasure.setChecked(isAutoMeasure);
        valAutoAskRightMap.setChecked(isAutoAskRightMap);

        valInaturaOnlyResearchGrade.setChecked(isInaturaOnlyResearchGrade);

        valTaxaFungi.setChecked(isTaxaFungi);
        valTaxaProtozoa.setChecked(isTaxaProtozoa);
        valTaxaPlantae.setChecked(isTaxaPlantae);
        valTaxaAves.setChecked(isTaxaAves);
        valTaxaReptilia.setChecked(isTaxaReptilia);
        valTaxaAmphibia.setChecked(isTaxaAmphibia);

        valTaxaMammalia.setChecked(isTaxaMammalia);
        valTaxaActinopterygii.setChecked(isTaxaActinopterygii);
        valTaxaArachnida.setChecked(isTaxaArachnida);
        valTaxaInsecta.setChecked(isTaxaInsecta);
        valTaxaMollusca.setChecked(isTaxaMollusca);

        valTaxaAnimalia.setChecked(isTaxaAnimalia);
        valTaxaChromista.setChecked(isTaxaChromista);


        valAutoSaveRecGPX.setChecked(isAutoSaveRecGPX);
        valAutoLoadRefGPX.setChecked(isAutoLoadRefGPX);
        valRefGPXSameColor.setChecked(isRefGPXSameColor);

        // Listeners are attached only after the values are set, so on the first call the
        // setChecked calls above notify nobody.
        valUseOverlayMap.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valUseRenderFile.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valUseHillShading.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valUseRenderLabel.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valManualRotateMap.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valAutoMeasure.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valAutoAskRightMap.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valAutoSaveRecGPX.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valAutoLoadRefGPX.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valRefGPXSameColor.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valInaturaOnlyResearchGrade.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valTaxaFungi.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valTaxaProtozoa.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valTaxaPlantae.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valTaxaAves.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valTaxaReptilia.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valTaxaAmphibia.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valTaxaMammalia.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valTaxaActinopterygii.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valTaxaArachnida.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valTaxaInsecta.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valTaxaMollusca.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valTaxaAnimalia.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valTaxaChromista.setOnCheckedChangeListener(new myCheckedChangedListenser());


        // The txt* colour fields are swatches whose background shows the stored colour value.
        txtRefLineColor.setBackgroundColor(refLineColor);
        txtRecLineColor.setBackgroundColor(recLineColor);
        txtLineArrowColor.setBackgroundColor(lineArrowColor);
        txtMarkerLabelColor.setBackgroundColor(markerLabelColor);
        // The swatch shows the label background with its separate alpha setting applied, so it
        // matches how the two values are combined elsewhere.
        txtMarkerLabelBackgroudColor.setBackgroundColor(tool.changeColorAlpha(markerLabelBackgroundColor, markerLabelBackgroundAlpha));

        // With no end name, the field keeps its earlier text rather than being cleared.
        if (endName != null) {
            valEndPointName.setText(String.format("名稱：%s", endName));
        }
        // Coordinates are shown only when checkLatLon returns an empty result. Otherwise the field
        // keeps whatever text it already had.
        if (tool.checkLatLon(endLat, endLon).length() < 1) {
            // Six decimals, so endLat 25.0339641 and endLon 121.5644722 print as
            // "25.033964,121.564472" after the label.
            valEndPointLatLon.setText(String.format("座標：%.6f,%.6f", endLat, endLon));
        }

        valGpsTurnAlarm.setChecked(isGpsTurnAlarm);
        valGpsTurnAlarm.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valShowDBFilter.setChecked(isShowDBFilter);
        valShowDBFilter.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valAlwaysOn.setChecked(isAlwaysOn);
        valAutoUnlockScreen.setChecked(isAutoUnlockScreen);
        valHideNavigation.setChecked(isHideNavigation);
        valShowMapDashboard.setChecked(isShowMapDashboard);
        valShowActionBar.setChecked(isShowActionBar);
        valShowCurrentLocation.setChecked(isShowCurrentLocation);
        valShowRecordingInfo.setChecked(isShowRecordingInfo);
        valShowBottomControlPanel.setChecked(isShowBottomControlPanel);
        valShowRightControlPanel.setChecked(isShowRightControlPanel);
        valShowScaleBar.setChecked(isShowScaleBar);
        valShowFixedInfo.setChecked(isShowFixedInfo);
        valShowCompass.setChecked(isShowCompass);

        valAlwaysOn.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valAutoUnlockScreen.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valHideNavigation.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valShowMapDashboard.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valShowActionBar.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valShowCurrentLocation.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valShowRecordingInfo.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valShowBottomControlPanel.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valShowRightControlPanel.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valShowScaleBar.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valShowFixedInfo.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valShowCompass.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valShowEndMarker.setChecked(isShowEndMarker);
        valShowEndMarker.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valShowTravelAltitude.setChecked(isShowTravelAltitude);
        valShowTravelAltitude.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valVibrateOn.setChecked(isVibrateOn);
        valVibrateOn.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valAutoSendAddMarker.setChecked(isAutoSendAddMarker);
        valAutoSendAddMarker.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valAutoSendNearMarker.setChecked(isAutoSendNearMarker);
        valAutoSendNearMarker.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valAutoSendFarAway.setChecked(isAutoSendFarAway);
        valAutoSendFarAway.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valAutoSendGoogleSheet.setChecked(isAutoSendGoogleSheet);
        valAutoSendGoogleSheet.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valShowRainStationRange.setChecked(isShowRainStationRange);
        valShowRainStationRange.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valJump2WithRainStation.setChecked(isJump2WithRainStation);
        valJump2WithRainStation.setOnCheckedChangeListener(new myCheckedChangedListenser());


        // Only an exact match of the stored label selects Basic. Any other text selects Meteo.
        if (WINDY_INFO_TYPE.equals("一般")) {
            rgWindyInfoType.check(R.id.windyInfoTypeBasic);
        } else {
            rgWindyInfoType.check(R.id.windyInfoTypeMeteo);
        }
        // Only "FULL" selects the full format. Every other value, including unknown ones, falls
        // back to simple.
        switch (AUTO_SEND_FORMAT) {
            case "FULL":
                rgAutoSendFormat.check(R.id.autoSendFormatFull);
                break;
            default:
                rgAutoSendFormat.check(R.id.autoSendFormatSimple);
                break;
        }
        // The last branch of each chain below is the fallback, so an unrecognised stored value
        // selects that option.
        if (MAP_DIRECTION.equals("朝向北方")) {
            rgMapDirection.check(R.id.toNorth);
        } else if (MAP_DIRECTION.equals("行進方向")) {
            rgMapDirection.check(R.id.toForward);
        } else {
            rgMapDirection.check(R.id.toGps);
        }

        if (markerNamePosition.equals("TOP")) {
            rgMarkerNamePosition.check(R.id.markerNameTop);
        } else if (markerNamePosition.equals("BOTTOM")) {
            rgMarkerNamePosition.check(R.id.markerNameBottom);
        } else {
            rgMarkerNamePosition.check(R.id.markerNameHide);
        }

        if (START_MODE.equals("MAP")) {
            rgStartMode.check(R.id.modeMap);
        } else if (START_MODE.equals("DASHBOARD")) {
            rgStartMode.check(R.id.modeDashboard);
        } else {
            rgStartMode.check(R.id.modeMenu);
        }

        if (SCREEN_ORIENTATION.equals("橫式")) {
            rgOrentation.check(R.id.modeHorizontal);
        } else if (SCREEN_ORIENTATION.equals("直式")) {
            rgOrentation.check(R.id.modeVertical);
        } else {
            rgOrentation.check(R.id.modeAuto);
        }
        if (FILE_CHOOSER.equals("SINGLE")) {
            rgFileChooser.check(R.id.fileChooserSingle);
        } else if (FILE_CHOOSER.equals("TREE")) {
            rgFileChooser.check(R.id.fileChooserTree);
        } else {
            rgFileChooser.check(R.id.fileChooserSystem);
        }

        if (ONLY_GPS.equals("YES")) {
            rgOnlyGPS.check(R.id.onlyGPSyes);
        } else {
            rgOnlyGPS.check(R.id.onlyGPSno);
        }

        if (kmzPictureType.equals("png")) {
            rgKmzPictureType.check(R.id.kmzPictureTypePNG);
        } else {
            rgKmzPictureType.check(R.id.kmzPictureTypeJPEG);
        }

        // Only the vertical label picks V; any other value, unknown ones included, shows as
        // horizontal.
        rgMapPicDirection.check(mapPicDirection.equals("直式") ? R.id.mapPicDirectionV : R.id.mapPicDirectionH);
        rgStaticInfoDirection.check(staticInfoDirection.equals("直式") ? R.id.staticInfoDirectionV : R.id.staticInfoDirectionH);

        // Each ternary treats the named value as the only match; everything else shows as the
        // other choice.
        rgEleFrom.check(ELE_FROM.equals("GPS") ? R.id.eleFromGps : R.id.eleFromHgt);
        rgStartPosition.check(START_LOCATION.equals("GPXFILE") ? R.id.startPositionGpxfile : R.id.startPositionCurrent);
        rgMapSource.check(mapSource.equals("ON_LINE") ? R.id.mapSourceOnline : R.id.mapSourceOffline);

        if (iNaturaDateType.equals("DATE")) {
            rgInaturaDateType.check(R.id.rgInaturaDateTypeDate);
        } else if (iNaturaDateType.equals("MONTH")) {
            rgInaturaDateType.check(R.id.rgInaturaDateTypeMonth);
        } else {
            rgInaturaDateType.check(R.id.rgInaturaDateTypeAny);
        }

        valShowGridLine.setChecked(isShowGridLine);
        valShowGridLine.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valShowGridLineValue.setChecked(isShowGridLineValue);
        valShowGridLineValue.setOnCheckedChangeListener(new myCheckedChangedListenser());

        txtGridLineColor.setBackgroundColor(gridLineColor);
        txtGuideLineColor.setBackgroundColor(guideLineColor);

        valUsePictureMarker.setChecked(isUsePictureMarker);
        valUsePictureMarker.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valKmzPictureShowInfo.setChecked(isKmzPictureShowInfo);
        valKmzPictureShowInfo.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valAccumulateMiles.setChecked(isAccumulateMiles);
        valAccumulateMiles.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valMarkHere.setChecked(isMarkHere);
        valMarkHere.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valMarkNearPOI.setChecked(isMarkNearPOI);
        valMarkNearPOI.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valShowCircleNear.setChecked(isShowCircleNear);
        valShowCircleNear.setOnCheckedChangeListener(new myCheckedChangedListenser());
        valAutoChangeCircleNearRadius.setChecked(isAutoChangeCircleNearRadius);
        valAutoChangeCircleNearRadius.setOnCheckedChangeListener(new myCheckedChangedListenser());
        // Same as the label background: colour and alpha are combined before display.
        txtCircleNearColor.setBackgroundColor(tool.changeColorAlpha(circleNearColor, circleNearAlpha));

        // Index i is used as the spinner position, so each lst array must be in the same order as
        // its spinner's entries. The first match wins. With no match the spinner keeps its current
        // selection.
        for (int i = 0; i < lstCurrentLocationMarker.length; i++) {
            if (CURRENT_LOCATION_MARKER.equals(lstCurrentLocationMarker[i])) {
                spCurrentLocationMarker.setSelection(i);
                break;
            }
        }

        for (int i = 0; i < lstMarkerStyle.length; i++) {
            if (markerStyle.equals(lstMarkerStyle[i])) {
                spMarkerStyle.setSelection(i);
                break;
            }
        }

        for (int i = 0; i < lstMarkerSeqType.length; i++) {
            if (markerSeqType.equals(lstMarkerSeqType[i])) {
                spMarkerSeqType.setSelection(i);
                break;
            }
        }

        for (int i = 0; i < lstTravelIcon.length; i++) {
            if (travelIcon.equals(lstTravelIcon[i])) {
                spTravelIcon.setSelection(i);
                break;
            }
        }
        valPicturePath.setText(travelPicturePath);

        for (int i = 0; i < lstAutoSendLocation.length; i++) {
            if (AUTO_SEND_LOCATION.equals(valAutoSendLocation[i])) {
                spAutoSendLocation.setSelection(i);
                break;
            }
        }

        // Negative or over-long indexes fall back to position 1. For example, with a rainLabel of
        // length 4, both -1 and 5 become 1.
        if (rainTimesIndex < 0 || rainTimesIndex > rainLabel.length) {
            rainTimesIndex = 1; //default.
        }
        spRainTimes.setSelection(rainTimesIndex);


        for (int i = 0; i < lstDatum.length; i++) {
            if (datum.equals(lstDatum[i])) {
                spDatum.setSelection(i);
                break;
            }
        }


        for (int i = 0; i < lstFavorGpsFormat.length; i++) {
            if (favorGpsFormat.equals(lstFavorGpsFormat[i])) {
                spFavorGpsFormat.setSelection(i);
                break;
            }
        }


        for (int i = 0; i < lstSecondDatum.length; i++) {
            if (secondDatum.equals(lstSecondDatum[i])) {
                spSecondDatum.setSelection(i);
                break;
            }
        }


        valMapPicShowSpecialMarker.setChecked(isMapPicShowSpecialMarker);
        valMapPicShowSpecialMarker.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valVolumnChangeZoomLevel.setChecked(isVolumnChangeZoomLevel);
        valVolumnChangeZoomLevel.setOnCheckedChangeListener(new myCheckedChangedListenser());

        valShowMeasureToolbar.setChecked(isShowMeasureToolbar);
        valShowMeasureToolbar.setOnCheckedChangeListener(new myCheckedChangedListenser());

        // The flag is cleared only here, so if any line above throws, it stays raised. Spinner
        // selection callbacks are delivered on a later layout pass, so they may arrive after this
        // point.
        isInitial = false;
    }

}
