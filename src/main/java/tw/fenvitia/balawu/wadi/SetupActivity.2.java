package tw.fenvitia.balawu.wadi;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;

/**
 * This is the settings screen. It binds every option view, reads stored values into them and
 * redraws the layout. Tapping the toolbar title triggers the ini file save-or-read action.
 */
public class SetupActivity extends AppCompatActivity {
    /**
     * The path ends with a separator, so callers can append a file name directly. For example,
     * WADI_PATH + "x.db" yields ROOT/wadi/x.db. Because it is a static initializer, ROOT must
     * already hold its value when this class is first loaded.
     */
    public static String WADI_PATH = ROOT + File.separator + "wadi" + File.separator;

    /**
     * This holds the toolbar's title child view, which carries the ini click listener.
     */
    View appTitle;

    TextView valMapPath;
    TextView valOverlayMapFile;
    TextView valHillShadingPath;
    TextView valMapSourcePath;
    TextView valGoogleSheetID, valLineNotifyToken, valLineNotifyAPI;
    TextView txtCWArainRange;
    TextView valGPXpath;
    TextView valOnlineMapUrl;
    TextView valMyName, valAutoSendIntervalTime;
    CheckBox valGpsTurnAlarm;
    CheckBox valAutoUnlockScreen;
    CheckBox valAutoMeasure;
    RadioGroup rgAutoSendFormat;
    RadioGroup rgStartMode;
    RadioGroup rgInaturaDateType;
    RadioGroup rgWindyInfoType;
    RadioGroup rgMapSource;
    RadioGroup rgMarkerNamePosition;
    RadioGroup rgMapDirection;
    RadioGroup rgOrentation;
    RadioGroup rgFileChooser;
    TextView txtPictureShowTimes ;
    TextView txtOverlayMapAlpha;

    String[] lstCurrentLocationMarker;
    String[] lstMarkerStyle;
    String[] lstMarkerSeqType;
    String[] lstTravelIcon ;
    String[] lstAutoSendLocation;
    String[] lstRainTimes;
    String[] lstDatum;
    String[] lstFavorGpsFormat;
    Spinner spCurrentLocationMarker;
    Spinner spMarkerStyle;
    Spinner spMarkerSeqType;
    Spinner spTravelIcon;
    TextView valPicturePath;
    Spinner spAutoSendLocation;
    Spinner spRainTimes;
    Spinner spDatum;
    Spinner spFavorGpsFormat;
    CheckBox valJump2WithRainStation;

    Spinner spSecondDatum;
    String[] lstSecondDatum;
    CheckBox valMapPicShowSpecialMarker;

    TextView valEndPointName, valEndPointLatLon;
    CheckBox valAlwaysOn;
    CheckBox valHideNavigation;
    CheckBox valAutoAskRightMap;
    CheckBox valAutoSaveRecGPX;
    CheckBox valAutoLoadRefGPX;
    CheckBox valKmzPictureShowInfo;
    CheckBox valAccumulateMiles;
    CheckBox valMarkHere;
    CheckBox valMarkNearPOI;
    CheckBox valAutoChangeCircleNearRadius;
    CheckBox valAutoSendAddMarker;
    CheckBox valAutoSendNearMarker;
    CheckBox valAutoSendFarAway;
    CheckBox valAutoSendGoogleSheet ;
    CheckBox valInaturaOnlyResearchGrade;
    CheckBox valManualRotateMap;

    RadioGroup rgKmzPictureType;
    RadioGroup rgStartPosition;
    RadioGroup rgMapPicDirection;
    RadioGroup rgStaticInfoDirection;
    RadioGroup rgOnlyGPS;
    RadioGroup rgEleFrom;

    TextView txtDirectionTimes;
    TextView txtDirectionDegree;
    TextView txtRefLineColor;
    TextView txtRecLineColor;
    TextView txtLineArrowColor;
    TextView txtMarkerLabelColor;
    TextView txtMarkerLabelBackgroudColor;
    TextView valInaturaQueryText;
    TextView valInaturaUserList;
    TextView txtInaturaMonthRange;
    TextView txtInaturaBegDay;
    TextView txtInaturaEndDay;
    EditText txtInaturaMinLat;
    EditText txtInaturaMinLon;
    EditText txtInaturaMaxLat;
    EditText txtInaturaMaxLon;

    TextView txtMileStoneInterval;
    TextView txtMapLevel;
    TextView txtMapTextSize;
    TextView txtTileScaleFactor;
    TextView txtIntervalTimes;
    TextView txtIntervalDist;
    TextView txtGpsAccuracy;
    TextView txtGpsSpeed;
    TextView txtHideTimes;
    TextView txtPauseCenterTimes;
    TextView txtTrackLineWidth;
    TextView txtLineArrowDensity;
    TextView txtTravelPlayRate;
    TextView txtWindyMapLevel;
    TextView txtMarkerLabelSize;
    TextView txtMarkerBitmapSize;
    TextView txtStaticTextSize;
    TextView txtBigFileSize;

    TextView txtFarAwayDistance;
    TextView txtNearMarkerDistance;
    TextView txtRDPFactor;
    TextView txtChartMinHeight;
    TextView txtMapPicZoomRate;
    TextView txtGridLineMinLevel;
    TextView txtGridLineWidth;
    TextView txtGridLineColor;
    TextView txtGuideLineColor;
    TextView txtCircleNearRadius;
    TextView txtCircleNearAlpha;
    TextView txtCircleNearColor;
    TextView txtMarkerLabelBackgroundAlpha;
    TextView txtChartFillAlpha;
    TextView txtKmzPictureSize;

    /**
     * This method binds views in a fixed order: layout, toolbar title, database, option views,
     * spinners, then stored values and redraw. Each step needs the ones before it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every findViewById below depends on the layout passed here being in place. findViewById
        // returns null for an id the current content view lacks.
        tool.setNormalMode(R.layout.activity_setup, R.id.setupToolbar, false);

        // tapping the toolbar title saves or reads the ini file
        Toolbar myToolbar = findViewById(R.id.setupToolbar);
        // The title is taken by its position as the second child view of the toolbar, so this
        // depends on the toolbar's child order. If the toolbar has fewer than two children,
        // getChildAt returns null and the next line throws.
        appTitle = myToolbar.getChildAt(1);
        appTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveOrReadIniFile();
            }
        });

        // isInitial stays true for the whole binding phase and is cleared only after every view
        // below is assigned. New view lookups belong between this line and the line that sets it
        // back to false.
        isInitial = true;

        // database
        wadiDBHelper = WadiDBHelper.getInstance(this, null, 3);
        // The path goes to the helper before getWritableDatabase is called, so the helper already
        // holds it when the database is opened. Keep these two steps in this order.
        wadiDBHelper.setWADI_PATH(WADI_PATH);
        wadiDB = wadiDBHelper.getWritableDatabase();

        valMapPath = findViewById(R.id.valMapPath);
        valOverlayMapFile = findViewById(R.id.valOverlayMapFile);
        valRenderPath = findViewById(R.id.valRenderPath);
        valHillShadingPath = findViewById(R.id.valHillShadingPath);
        valMapSourcePath = findViewById(R.id.valMapSourcePath);
        valWatcherEmail = findViewById(R.id.valWatcherEmail);
        valLineNotifyAPI = findViewById(R.id.valLineNotifyAPI);
        valLineNotifyToken = findViewById(R.id.valLineNotifyToken);
        valTelegramChatID = findViewById(R.id.valTelegramChatID);
        valTelegramToken = findViewById(R.id.valTelegramToken);
        valGoogleSheetID = findViewById(R.id.valGoogleSheetID);
        valMyName = findViewById(R.id.valMyName);
        valAutoSendIntervalTime = findViewById(R.id.valAutoSendIntervalTime);
        rgAutoSendFormat = findViewById(R.id.rgAutoSendFormat);
        // Each radio group gets its own instance of the same listener class. The handler therefore
        // has to tell groups apart by the RadioGroup it receives, not by which instance was
        // called.
        rgAutoSendFormat.setOnCheckedChangeListener(new MyRadioGroupOnCheckedListener());
        rgWindyInfoType = findViewById(R.id.rgWindyInfoType);
        rgWindyInfoType.setOnCheckedChangeListener(new MyRadioGroupOnCheckedListener());
        txtWindyMapLevel = findViewById(R.id.txtWindyMapLevel);
        txtCWArainRange = findViewById(R.id.txtCWArainRange);
        rgMapDirection = findViewById(R.id.rgMapDirection);
        rgMapDirection.setOnCheckedChangeListener(new MyRadioGroupOnCheckedListener());
        rgMarkerNamePosition = findViewById(R.id.rgMarkerNamePosition);
        rgMarkerNamePosition.setOnCheckedChangeListener(new MyRadioGroupOnCheckedListener());
        txtDirectionTimes = findViewById(R.id.txtDirectionTimes);
        txtDirectionDegree = findViewById(R.id.txtDirectionDegree);
        // The field name and the view id differ here: valGPXpath is bound to the id valRefGPXpath.
        // Search by id when tracing this view in the layout.
        valGPXpath = findViewById(R.id.valRefGPXpath);
        valMapSourcePath = findViewById(R.id.valMapSourcePath);
        valOnlineMapUrl = findViewById(R.id.valOnlineMapUrl);
        txtRefLineColor = findViewById(R.id.txtRefLineColor);
        txtRecLineColor = findViewById(R.id.txtRecLineColor);
        txtLineArrowColor = findViewById(R.id.txtLineArrowColor);
        txtMarkerLabelColor = findViewById(R.id.txtMarkerLabelColor);
        txtMarkerLabelBackgroudColor = findViewById(R.id.txtMarkerLabelBackgroundColor);
        valGpsTurnAlarm = findViewById(R.id.valGpsTurnAlarm);
        // valEndPointName is bound to the id valEndPoint, and valEndPointLatLon is bound to its
        // own matching id on the next line.
        valEndPointName = findViewById(R.id.valEndPoint);
        valEndPointLatLon = findViewById(R.id.valEndPointLatLon);
        valShowDBFilter = findViewById(R.id.valShowDBFilter);
        valAlwaysOn = findViewById(R.id.valAlwaysOn);
        valAutoUnlockScreen = findViewById(R.id.valAutoUnlockScreen);
        valHideNavigation = findViewById(R.id.valHideNavigation);
        valShowMapDashboard = findViewById(R.id.valShowMapDashboard);
        valShowActionBar = findViewById(R.id.valShowActionBar);
        valShowCurrentLocation = findViewById(R.id.valShowCurrentLocation);
        valShowRecordingInfo = findViewById(R.id.valShowRecordingInfo);
        valShowBottomControlPanel = findViewById(R.id.valShowBottomControlPanel);
        valShowRightControlPanel = findViewById(R.id.valShowRightControlPanel);
        valShowScaleBar = findViewById(R.id.valShowScaleBar);
        valShowFixedInfo = findViewById(R.id.valShowFixedInfo);
        valShowCompass = findViewById(R.id.valShowCompass);
        // The id ends in lowercase "map" (valUseOverlaymap), while the field uses "Map". Ids are
        // case sensitive.
        valUseOverlayMap = findViewById(R.id.valUseOverlaymap);
        valUseRenderFile = findViewById(R.id.valUseRenderFile);
        valUseHillShading = findViewById(R.id.valUseHillShading);
        valUseRenderLabel = findViewById(R.id.valUseRenderLabel);
        valManualRotateMap = findViewById(R.id.valManualRotateMap);
        valAutoMeasure = findViewById(R.id.valAutoMeasure);
        valAutoAskRightMap = findViewById(R.id.valAutoAskRightMap);
        valAutoSaveRecGPX = findViewById(R.id.valAutoSaveRecGPX);
        valAutoLoadRefGPX = findViewById(R.id.valAutoLoadRefGPX);
        valRefGPXSameColor = findViewById(R.id.valRefGPXSameColor);
        valUsePictureMarker = findViewById(R.id.valUsePictureMarker);
        valKmzPictureShowInfo = findViewById(R.id.valKmzPictureShowInfo);
        valAccumulateMiles = findViewById(R.id.valAccumulateMiles);
        valMarkHere = findViewById(R.id.valMarkHere);
        // valMarkNearPOI is bound to the id valMarkerNearPOI, so the field and id names differ by
        // one word.
        valMarkNearPOI = findViewById(R.id.valMarkerNearPOI);
        valShowCircleNear = findViewById(R.id.valShowCircleNear);
        valAutoChangeCircleNearRadius = findViewById(R.id.valAutoChangeCircleNearRadius);
        valShowEndMarker = findViewById(R.id.valShowEndMarker);
        valShowTravelAltitude = findViewById(R.id.valShowTravelAltitude);
        valShowRainStationRange = findViewById(R.id.valShowRainStationRange);
        valJump2WithRainStation = findViewById(R.id.valJump2WithRainStation);
        valVibrateOn = findViewById(R.id.valVibrateOn);
        valAutoSendAddMarker = findViewById(R.id.valAutoSendAddMarker);
        valAutoSendNearMarker = findViewById(R.id.valAutoSendNearMarker);
        valAutoSendFarAway = findViewById(R.id.valAutoSendFarAway);
        valAutoSendGoogleSheet = findViewById(R.id.valAutoSendGoogleSheet);
        valInaturaOnlyResearchGrade = findViewById(R.id.valInaturaOnlyResearchGrade);
        valTaxaFungi = findViewById(R.id.valTaxaFungi);
        valTaxaProtozoa = findViewById(R.id.valTaxaProtozoa);
        valTaxaPlantae = findViewById(R.id.valTaxaPlantae);
        valTaxaAves = findViewById(R.id.valTaxaAves);
        valTaxaReptilia = findViewById(R.id.valTaxaReptilia);
        valTaxaAmphibia = findViewById(R.id.valTaxaAmphibia);
        valTaxaMammalia = findViewById(R.id.valTaxaMammalia);
        valTaxaActinopterygii = findViewById(R.id.valTaxaActinopterygii);
        valTaxaArachnida = findViewById(R.id.valTaxaArachnida);
        valTaxaInsecta = findViewById(R.id.valTaxaInsecta);
        valTaxaMollusca = findViewById(R.id.valTaxaMollusca);
        valTaxaAnimalia = findViewById(R.id.valTaxaAnimalia);
        valTaxaChromista = findViewById(R.id.valTaxaChromista);
        rgStartMode = findViewById(R.id.rgStartMode);
        rgStartMode.setOnCheckedChangeListener(new MyRadioGroupOnCheckedListener());
        rgOrentation = findViewById(R.id.rgOrentation);
        rgOrentation.setOnCheckedChangeListener(new MyRadioGroupOnCheckedListener());
        rgFileChooser = findViewById(R.id.rgFileChooser);
        rgFileChooser.setOnCheckedChangeListener(new MyRadioGroupOnCheckedListener());
        rgKmzPictureType = findViewById(R.id.rgKmzPictureType);
        rgKmzPictureType.setOnCheckedChangeListener(new MyRadioGroupOnCheckedListener());
        rgMapPicDirection = findViewById(R.id.rgMapPicDirection);
        rgMapPicDirection.setOnCheckedChangeListener(new MyRadioGroupOnCheckedListener());
        rgStaticInfoDirection = findViewById(R.id.rgStaticInfoDirection);
        rgStaticInfoDirection.setOnCheckedChangeListener(new MyRadioGroupOnCheckedListener());
        rgOnlyGPS = findViewById(R.id.rgOnlyGPS);
        rgOnlyGPS.setOnCheckedChangeListener(new MyRadioGroupOnCheckedListener());
        rgEleFrom = findViewById(R.id.rgEleFrom);
        rgEleFrom.setOnCheckedChangeListener(new MyRadioGroupOnCheckedListener());
        rgStartPosition = findViewById(R.id.rgStartPosition);
        rgStartPosition.setOnCheckedChangeListener(new MyRadioGroupOnCheckedListener());
        rgInaturaDateType = findViewById(R.id.rgInaturaDateType);
        rgInaturaDateType.setOnCheckedChangeListener(new MyRadioGroupOnCheckedListener());
        rgMapSource = findViewById(R.id.rgMapSource);
        rgMapSource.setOnCheckedChangeListener(new MyRadioGroupOnCheckedListener());
        txtOverlayMapAlpha = findViewById(R.id.txtOverlayMapAlpha);
        txtMapLevel = findViewById(R.id.txtMapLevel);
        txtMapTextSize = findViewById(R.id.txtMapTextSize);
        txtTileScaleFactor = findViewById(R.id.txtTileScaleFactor);
        txtIntervalTimes = findViewById(R.id.txtIntervalTimes);
        txtIntervalDist = findViewById(R.id.txtIntervalDist);
        txtGpsAccuracy = findViewById(R.id.txtGpsAccuracy);
        txtGpsSpeed = findViewById(R.id.txtGpsSpeed);
        txtHideTimes = findViewById(R.id.txtHideTimes);
        txtPauseCenterTimes = findViewById(R.id.txtPauseCenterTimes);
        txtTrackLineWidth = findViewById(R.id.txtTrackLineWidth);
        txtLineArrowDensity = findViewById(R.id.txtLineArrowDensity);
        txtMarkerLabelSize = findViewById(R.id.txtMarkerLabelSize);
        txtMarkerBitmapSize = findViewById(R.id.txtMarkerBitmapSize);
        txtMileStoneInterval = findViewById(R.id.txtMileStoneInterval);
        txtTravelPlayRate = findViewById(R.id.txtTravelPlayRate);
        txtPictureShowTimes = findViewById(R.id.txtPictureShowTimes);
        txtFarAwayDistance = findViewById(R.id.txtFarAwayDistance);
        txtNearMarkerDistance = findViewById(R.id.txtNearMarkerDistance);
        txtRDPFactor = findViewById(R.id.txtRDPFactor);
        txtChartMinHeight = findViewById(R.id.txtChartMinHeight);
        txtMapPicZoomRate = findViewById(R.id.txtMapPicZoomRate);
        txtStaticTextSize = findViewById(R.id.txtStaticTextSize);
        txtKmzPictureSize = findViewById(R.id.txtKmzPictureSize);
        txtBigFileSize = findViewById(R.id.txtBigFileSize);
        valShowGridLine = findViewById(R.id.valShowGridLine);
        valShowGridLineValue = findViewById(R.id.valShowGridLineValue);
        txtGridLineMinLevel = findViewById(R.id.txtGridLineMinLevel);
        txtGridLineWidth = findViewById(R.id.txtGridLineWidth);
        txtGridLineColor = findViewById(R.id.txtGridLineColor);
        txtGuideLineColor = findViewById(R.id.txtGuideLineColor);
        txtCircleNearRadius = findViewById(R.id.txtCircleNearRadius);
        txtCircleNearAlpha = findViewById(R.id.txtCircleNearAlpha);
        txtCircleNearColor = findViewById(R.id.txtCircleNearColor);
        txtMarkerLabelBackgroundAlpha = findViewById(R.id.txtMarkerLabelBackgroudAlpha);
        txtChartFillAlpha = findViewById(R.id.txtChartFillAlpha);


        // spinner for marker in current location
        lstCurrentLocationMarker = getResources().getStringArray(R.array.marker_current_location);
        spCurrentLocationMarker = findViewById(R.id.spCurrentLocationMarker);
        // All spinners share the intervalSelectdListener class, so the handler has to tell them
        // apart by the parent view it receives. Android also calls onItemSelected once after
        // layout even without a user tap.
        spCurrentLocationMarker.setOnItemSelectedListener(new intervalSelectdListener());

        lstMarkerStyle = getResources().getStringArray(R.array.marker_style);
        spMarkerStyle = findViewById(R.id.spMarkerStyle);
        spMarkerStyle.setOnItemSelectedListener(new intervalSelectdListener());

        lstMarkerSeqType = getResources().getStringArray(R.array.marker_seq_type);
        spMarkerSeqType = findViewById(R.id.spMarkerSeqType);
        spMarkerSeqType.setOnItemSelectedListener(new intervalSelectdListener());

        lstTravelIcon = getResources().getStringArray(R.array.travel_icon);
        spTravelIcon = findViewById(R.id.spTravelIcon);
        spTravelIcon.setOnItemSelectedListener(new intervalSelectdListener());
        valPicturePath = findViewById(R.id.valPicturePath);

        lstAutoSendLocation = getResources().getStringArray(R.array.auto_send_location);
        spAutoSendLocation = findViewById(R.id.spAutoSendLocation);
        spAutoSendLocation.setOnItemSelectedListener(new intervalSelectdListener());

        lstRainTimes = getResources().getStringArray(R.array.rainTimes);
        spRainTimes = findViewById(R.id.spRainTimes);
        spRainTimes.setOnItemSelectedListener(new intervalSelectdListener());

        lstDatum = getResources().getStringArray(R.array.datumSystem);
        spDatum = findViewById(R.id.spDatum);
        spDatum.setOnItemSelectedListener(new intervalSelectdListener());

        lstFavorGpsFormat = getResources().getStringArray(R.array.favorGpsFormat);
        spFavorGpsFormat = findViewById(R.id.spFavorGpsFormat);
        spFavorGpsFormat.setOnItemSelectedListener(new intervalSelectdListener());

        lstSecondDatum = getResources().getStringArray(R.array.secondDatumSystem);
        spSecondDatum = findViewById(R.id.spSecondDatum);
        spSecondDatum.setOnItemSelectedListener(new intervalSelectdListener());
        valShowMeasureToolbar = findViewById(R.id.valShowMeasureToolbar);
        valMapPicShowSpecialMarker = findViewById(R.id.valMapPicShowSpecialMarker);
        valVolumnChangeZoomLevel = findViewById(R.id.valVolumnChangeZoomLevel);

        valInaturaQueryText = findViewById(R.id.valInaturaQueryText);
        valInaturaUserList = findViewById(R.id.valInaturaUserList);
        txtInaturaMonthRange = findViewById(R.id.txtInaturaMonthRange);
        txtInaturaBegDay = findViewById(R.id.txtInaturaBegDay);
        txtInaturaEndDay = findViewById(R.id.txtInaturaEndDay);
        // The four bounding-box fields are declared EditText, while most other value fields are
        // TextView. Keep the declared types in line with the views in the layout.
        txtInaturaMinLat = findViewById(R.id.txtInaturaMinLat);
        txtInaturaMinLon = findViewById(R.id.txtInaturaMinLon);
        txtInaturaMaxLat = findViewById(R.id.txtInaturaMaxLat);
        txtInaturaMaxLon = findViewById(R.id.txtInaturaMaxLon);

        // The flag drops to false only here, after all lookups, and just before the stored values
        // are read and the layout is redrawn.
        isInitial = false;
        // readCookies and redrawLayout run last, after every field above is assigned, so any field
        // they use is already bound. Keep their relative order as is.
        readCookies();
        redrawLayout();
    }
}
