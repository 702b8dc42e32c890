/*
 * Exports the loaded GpxFile's markers and tracks as CSV, GPX, KML or zipped KMZ under the
 * external-storage wadi folder. For KML and KMZ it can also add an animated gx:Tour with screen
 * overlays, rendered marker images and an elevation chart. export checks the record, reloads
 * settings through readCookies and runs one output method on a new thread; batchHandle shows
 * progress and holds the isJobContinue flag that every loop checks. All writers share the field
 * out, which the output method, stopJob on cancel or closeWriter on failure closes. outputKMZfile
 * has outputKMLfile fill a working directory, then zips and deletes it.
 */
package tw.fenvitia.balawu.toolbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.mapsforge.core.model.LatLong;

/**
 * Settings fields below start at defaults that readCookies overwrites from SharedPreferences;
 * working fields such as out, lstTravel, lstPicture and the dot* chart factors are set by the
 * output methods while one export runs.
 */
public class GpxExporter {
    /**
     * Id of the title ScreenOverlay and stem of its image file; during the tour the same overlay
     * also shows each marker's rendered image before PATH_TITLE is put back.
     */
    static final String NAME_TITLE = "title";
    /**
     * Stem of the tip overlay id and of per-marker tip images: the tour turns marker_5 into
     * tip_5.png by replacing the marker_ prefix.
     */
    static final String NAME_TIP = "tip";
    /**
     * Id of the centred ScreenOverlay that shows the chart-and-description image and then each
     * photo during the tour.
     */
    static final String NAME_PHOTO = "photo";
    /**
     * href of the title image relative to the KMZ document; the title bitmap moved into files/
     * must be saved under this name for the overlay to find it.
     */
    static final String PATH_TITLE = "files/title.png";
    private static final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Base folder for exports, ending in a separator; outputKMZfile strips this prefix from its
     * working directory to get a relative name such as kmz/Trip-GE30.4.
     */
    private static final String WADI_PATH = ROOT + File.separator + "wadi" + File.separator;
    /**
     * Default only; initialValue replaces it with tool.getWadiVersion, and it is written into the
     * GPX and KML headers.
     */
    String WADI_VERSION = "7.2.0";
    /**
     * Drives the progress dialog and carries isJobContinue, the cancel flag tested by every export
     * loop; okSize and maxSize are its progress counters.
     */
    public ProgressHandle batchHandle;
    /**
     * Absolute path of the last written file; outputKMLfile briefly stores the bare title here
     * before replacing it with the real path.
     */
    public String  exportFileName = "";
    Context mContext;
    BalaTool tool;
    public GpxFile gpxFile;
    /**
     * Title passed to export; in KMZ tours a non-empty value is rendered into the title overlay
     * image.
     */
    String gpxTitle;
    /**
     * Writer shared by all output methods and the outKML* helpers, so those helpers can only be
     * called after newBufferedWriter or newBufferedWriterBig5 has opened it.
     */
    public BufferedWriter out;
    /**
     * When set, completion is reported through endExport instead of the usual dialog.
     */
    private OnEndExport mListener;
    String MY_NAME = "";
    boolean isKmzPictureShowInfo = false;
    /**
     * "不需要" switches the extra datum line in marker remarks off; any other value is passed to
     * tool.getSecondDatum.
     */
    String secondDatum = "不需要";
    public interface OnEndExport {
        void endExport();
    }
    TrackUtils trackUtils;
    /**
     * Every exported track point, later sorted by time, with path "NEW" on the first kept point of
     * each track; rebuilt on each KML export and replayed by the tour.
     */
    List<GpxPoint> lstTravel;
    /**
     * One entry per written marker, named by its marker_N id, with picPath set to files/... only
     * when a photo was embedded and empty otherwise; sorted by time so the tour shows photos in
     * order.
     */
    List<GpxMarker> lstPicture;
    int totTrkpt;
    /**
     * Longest side in pixels that embedded photos are scaled to; with 512 a 2048x1536 photo
     * becomes 512x384.
     */
    int kmzPictureSize = 512;
    String kmzPictureType = "png";
    /**
     * When true in a tour, markers are filtered by chartMarkerShowType; when false every marker is
     * written but treated as not drawn.
     */
    boolean isMapPicShowSpecialMarker = false;
    boolean isShowPhotoMarker = true;
    boolean isUseChartEle = true;
    boolean isUseMarkerSymbol = true;
    /**
     * "ALL", "NONE_MARKER" or a list of symbols each followed by a comma; with "A,B," a marker
     * with symbol B matches through contains(symbol + ",").
     */
    String chartMarkerShowType = "ALL";
    /**
     * True writes the gx:Tour version (marker ids, overlays, moving marker, fixed marker altitude)
     * and adds -GE<total>.<fence> to file names.
     */
    boolean isGEfile = true;
    /**
     * When false, track points flagged isPassEle are left out of every format.
     */
    boolean isExportAll = true;
    /**
     * overlayXY and screenXY both get these fractions, so that point of the image lands on the
     * same point of the screen: 0.5, 0.99 puts the title at top centre.
     */
    float titleX = 0.5f;
    float titleY = 0.99f;
    /**
     * Background alpha for drawTitle; values above 255 draw with alpha 0 and also keep the title
     * overlay transparent at the points in the tour that test it.
     */
    int titleAlpha = 0;
    int titleTextColor = Color.WHITE;
    int titleBgColor = MyConstant.KMLLineColor[3];
    int titleTextSize = 48;
    /**
     * Widest title bitmap allowed before drawTitle shrinks or wraps it, depending on
     * titleOverWidth.
     */
    int titleWidthPixel = 1792;
    /**
     * Fixed altitude given to tour marker points instead of their recorded elevation; the tour
     * raises it by 50 while that marker's photo is shown.
     */
    int markerEle = 50;
    int markerTextSize = 36;
    int markerTextColor = Color.BLACK;
    int markerBgColor = MyConstant.KMLLineColor[3];
    int markerAlpha = 255;
    /**
     * Icon and label scale; the initializer gives 36 / 36.0 = 1.0, readCookies recomputes
     * markerTextSize / 36, and outputKMLfile forces 1 for KMZ and at least 1 otherwise.
     */
    double markerScale = markerTextSize / 36.0;
    int trackWidth = 3;
    int trackColor = MyConstant.KMLLineColor[3];
    /**
     * Seconds the whole route animation should last; with playTimeFence it gives playFactor and
     * the camera step length in outputKMLfile.
     */
    int totPlayTimes = 30;
    /**
     * Seconds of route animation between camera moves in the tour.
     */
    int playTimeFence = 4;
    /**
     * Tilt of the camera that follows the route; cameraEleAdd is added to the camera ranges and
     * ring distances.
     */
    int cameraTilt = 60;
    int cameraEleAdd = 0;
    int ringTilt = 45;
    /**
     * Photo overlay height as a percentage of the screen; 90 gives size y 0.9 with x 0, which
     * keeps the image's aspect ratio.
     */
    int slidePct = 90;
    int slidePlayTimes = 2;
    /**
     * Seconds for the chart intro and outro, the opening zoom, and the two ring fly-arounds; 0
     * leaves that step out.
     */
    int chartStartTimes = 4;
    int chartEndTimes = 4;
    int spacesTimes = 6;
    int ringStartTimes = 10;
    int ringEndTimes = 10;
    String movingIconName = MyConstant.lstMovingIconName[0];
    String movingIconUrl = MyConstant.lstMovingIconUrl[0];
    String markerTip = MyConstant.lstMarkerTip[1];
    String markerTipLoc = MyConstant.lstMarkerTipLoc[0];
    /**
     * "縮小" makes drawTitle scale an over-wide title down; any other value redraws it wrapped at
     * titleWidthPixel.
     */
    String titleOverWidth = "縮小";
    int movingIconIdx = 0;
    /**
     * Degrees per camera step in the ring fly-arounds; 10 gives 36 steps per full turn.
     */
    int degreeFence = 10;
    /**
     * Initial value only; before each ring it is recomputed as ring seconds divided by steps per
     * turn, e.g. 10 / 36 ≈ 0.278 s per step.
     */
    double degreeTimeFences = 1.0 * ringStartTimes / 360 / degreeFence;
    int defRecLineColor = Color.RED;
    /**
     * Colour passed to trackUtils.getChartAndDesc for the full-screen chart.
     */
    int recLineColor = defRecLineColor;

    // ele
    int eleDotsWidth = 1200;
    /**
     * Pixel size requested for the small elevation chart; dotRateX and dotRateY first map these
     * pixels to screen fractions.
     */
    int eleDotsHeight = 480;

    /**
     * Screen fractions of the chart overlay's lower-left and upper-right corners, so it spans x
     * 0.01 to 0.35 and y 0.74 to 0.94, measured from the bottom-left.
     */
    double eleX0 = 0.01;
    double eleXn = 0.35;
    double eleY0 = 0.74;
    double eleYn = 0.94;
    double eleSizeX = eleXn - eleX0;
    double eleSizeY = eleYn - eleY0;
    /**
     * Lowest elevation on the chart axis, read from trackUtils.viewXY once the chart is drawn; the
     * hLine cursor height is measured from it.
     */
    double eleMinY = 0;

    /**
     * Screen fraction per chart pixel at first, e.g. 0.34 / 1200 ≈ 0.000283; outputKMLfile later
     * replaces them with screen fraction per chart unit of distance and of elevation.
     */
    double dotRateX = eleSizeX / eleDotsWidth;
    double dotRateY = eleSizeY / eleDotsHeight;

    /**
     * Default plot-area corners with fixed pixel margins of 99, 80, 100 and 70; replaced from
     * trackUtils.viewXY when the chart is drawn.
     */
    double dotX0 = eleX0 + 99 * dotRateX;
    double dotY0 = eleY0 + 80 * dotRateY;
    double dotXn = eleXn - 100 * dotRateX;
    double dotYn = eleYn - 70 * dotRateY;

    // tip
    double tipX = 0.5;
    /**
     * Tip overlay placement, reset in outputKMLfile from markerTipLoc before each export.
     */
    double tipY = 0.1;
    double tipOverlayX = 0;
    /**
     * Initial value (int)(36 * 0.6) = 21; outputKMLfile resets it from markerTextSize.
     */
    int tipTextSize = (int) (markerTextSize * 0.6);
    String tipDrawOrder = "7";

    /**
     * Per-marker Style whose format slots are the IconStyle id attribute, hotspot x, icon scale,
     * label scale and label colour; |URL_TEXT| is replaced after formatting, so a % in the icon
     * URL is never read as a format specifier.
     */
    public String styleBalloonStyle = "  <Style><BalloonStyle><text><![CDATA[<p align=\"center\"><font size=\"6\" color=\"#CC0000\"><b>$[name]</b></font></p><p align=\"left\"><font size=\"6\">$[description]</font></p>]]></text></BalloonStyle><IconStyle%s><Icon><href>|URL_TEXT|</href></Icon><color>FFFFFFFF</color><hotSpot x=\"%.1f\" xunits=\"fraction\" y=\"0\" yunits=\"fraction\" /><scale>%.2f</scale></IconStyle><LabelStyle><scale>%.2f</scale><color>%s</color></LabelStyle></Style>\n";
    /**
     * Photo description with an img tag; its width is fixed when the object is built, from the
     * initial kmzPictureSize of 512 capped at 1024, and the %s slots take the remark and the image
     * path under files/.
     */
    public String stylePictureRemark = "  <description><![CDATA[%s<br /><img width=\""+Math.min(kmzPictureSize, 1024)+"\" src=\"files/%s\" />]]></description>\n";

    /**
     * Lines of one ScreenOverlay, written in order: id, name and aabbggrr colour, href, overlayXY,
     * screenXY, fixed rotationXY, size, end; colour 00ffffff makes it fully transparent, so the
     * tour can reveal it later by a colour change alone.
     */
    String strKMLscreen[] = new String[] {
            "<ScreenOverlay id=\"%s\">\n",
            "  <name>%s</name><color>%s</color>\n",
            "  <Icon><href>%s</href></Icon>\n",
            "  <overlayXY x=\"%.6f\" y=\"%.6f\" xunits=\"fraction\" yunits=\"fraction\"/>\n",
            "  <screenXY x=\"%.6f\" y=\"%.6f\" xunits=\"fraction\" yunits=\"fraction\"/>\n",
            "  <rotationXY x=\"0.5\" y=\"0.5\" xunits=\"fraction\" yunits=\"fraction\"/>\n",
            "  <size x=\"%.6f\" y=\"%.6f\" xunits=\"fraction\" yunits=\"fraction\"/>\n",
            "</ScreenOverlay>\n"
    };

    /**
     * A smooth camera flight of the given seconds to a LookAt or Camera; FlyTo steps run one after
     * another in the Playlist.
     */
    String strFlyTo = "    <gx:FlyTo><gx:duration>%.5f</gx:duration><gx:flyToMode>smooth</gx:flyToMode>%s</gx:FlyTo>\n";
    String strLookAt = "<LookAt><longitude>%.6f</longitude><latitude>%.6f</latitude><altitude>%.0f</altitude><heading>%.2f</heading><tilt>%.0f</tilt><range>%.0f</range>%s</LookAt>";
    String kmlCamera = "<Camera><longitude>%.6f</longitude><latitude>%.6f</latitude><altitude>%.0f</altitude><heading>%.2f</heading><tilt>%.0f</tilt><roll>0</roll><altitudeMode>absolute</altitudeMode></Camera>";
    String strTimeSpan = "<gx:TimeSpan><begin>%s</begin><end>%s</end></gx:TimeSpan>";
    String strLineString = "  <LineString><tessellate>1</tessellate><coordinates>%s</coordinates></LineString>\n";
    String strPathLine = "<Placemark><name>path_%d</name><styleUrl>#path</styleUrl><LineString id=\"path_%d\"><tessellate>1</tessellate><coordinates>%.5f,%.5f,%.0f %.5f,%.5f,%.0f</coordinates></LineString></Placemark>\n";
    String kmlWait = "    <gx:Wait><gx:duration>%.5f</gx:duration></gx:Wait>\n";
    /**
     * Wraps a Change in an AnimatedUpdate; the first slot is empty for an instant change or a
     * kmlDuration string for one that plays over time after a delay.
     */
    String kmlChange = "    <gx:AnimatedUpdate>%s<Update><targetHref/><Change>%s</Change></Update></gx:AnimatedUpdate>\n";
    /**
     * delayedStart postpones an update without pausing the Playlist, which lets several segment
     * updates play in sequence during one FlyTo.
     */
    String kmlDuration = "<gx:duration>%.5f</gx:duration><gx:delayedStart>%.5f</gx:delayedStart>";
    /**
     * Moves both ends of the zero-length path_N line so it becomes the segment between two points.
     */
    String kmlChangePath = "<LineString targetId=\"path_%d\"><coordinates>%.5f,%.5f,0 %.5f,%.5f,0</coordinates></LineString>";
    /**
     * Moves a Point by id; the last slot takes extra elements such as gx:drawOrder.
     */
    String kmlChangePoint = "<Point targetId=\"%s\"><coordinates>%.5f,%.5f,%d</coordinates>%s</Point>";
    String kmlChangePhoto = "<ScreenOverlay targetId=\"%s\"><color>%s</color><Icon><href>%s</href></Icon></ScreenOverlay>";
    /**
     * Moves an overlay's screenXY; used for the chart cursor lines and the chart-side tip.
     */
    String kmlChangEle = "<ScreenOverlay targetId=\"%s\"><screenXY x=\"%.8f\" y=\"%.8f\" xunits=\"fraction\" yunits=\"fraction\"></screenXY></ScreenOverlay>";
    String kmlChangeIcon = "<IconStyle targetId=\"%s\"><scale>%.2f</scale></IconStyle>";

    // constructor
    public GpxExporter(Context mContext) {
        // This constructor leaves gpxFile null; importFromDB must load a record first, otherwise
        // export only shows a message.
        this.mContext = mContext;
        initialValue();
    }

    /**
     * Loads record gpxID into a new GpxFile right away.
     */
    public GpxExporter(Context mContext, int gpxID) {
        this.mContext = mContext;
        gpxFile = new GpxFile(this.mContext);
        gpxFile.importFromDB(gpxID);
        initialValue();
    }

    public GpxExporter(Context mContext, GpxFile gpxFile) {
        this.mContext = mContext;
        this.gpxFile = gpxFile;
        initialValue();
    }

    /**
     * Reuses an existing GpxFile, clearing it with initialGpxFile first, instead of creating a new
     * one.
     */
    public void importFromDB(int gpxId){
        if (gpxFile == null) {
            gpxFile = new GpxFile(mContext);
        } else gpxFile.initialGpxFile();
        gpxFile.importFromDB(gpxId);
    }

    /**
     * tool must exist before readCookies, which calls tool.getListStringIndex; tool and
     * batchHandle are only created when missing, so repeated calls keep them.
     */
    public void initialValue(){
        if (tool == null) tool = new BalaTool(mContext);
        if (batchHandle == null) batchHandle = new ProgressHandle(mContext);
        WADI_VERSION = tool.getWadiVersion(mContext);
        readCookies();
    }

    /**
     * Stores isExportAll in the field, so the choice stays in force for later exports on this
     * instance.
     */
    public void export(String outType, String fileName, boolean isGE, boolean isExportAll) {
        this.isExportAll = isExportAll;
        export(outType, fileName, isGE);
    }
    /**
     * Checks run on the caller's thread and show messages directly; the file work then runs on a
     * new thread that reports only through batchHandle. An outType other than csv, gpx, kml or kmz
     * only opens and closes the progress bar.
     */
    public void export(final String outType, final String fileName, boolean isGE) {
        if (gpxFile == null) {
            tool.showMessage("無GPX記錄檔可匯出!!");
            return;
        }
        gpxTitle = fileName;
        isGEfile = isGE;

        if (tool.isEmptyString(gpxFile.gpxName)) {
            tool.showMessage("無軌跡記錄可匯出!!");
            return;
        }
        if (gpxFile.lstMarker.size() < 1 && gpxFile.lstTrack.size() < 1) {
            tool.showDialogMessage("空白軌跡", "無法製作檔案");
            return;
        }

        // Settings are reread right before the thread starts, so preference changes made since
        // construction apply to this export.
        readCookies();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The title passes through tool.replaceSpecialChar before it is used in any file
                // name.
                String fixFileName = tool.replaceSpecialChar(fileName);
                // Resets the cancel flag and counters left by an earlier run before the progress
                // bar opens.
                batchHandle.isJobContinue = true;
                batchHandle.maxSize = 100;
                batchHandle.okSize = 0;
                batchHandle.strBatchTitle = "資料準備中...";
                batchHandle.strBatchDesc = String.format("%s\n%s",fixFileName,"" );
                batchHandle.progressBarStart();
                try {
                    // Plain KML passes "kml" both as extension and type; outputKMZfile passes its
                    // relative folder in the extension slot instead.
                    switch (outType) {
                        case "csv":
                            outputCSVfile(fixFileName);
                            break;
                        case "gpx":
                            outputGPXfile(fixFileName);
                            break;
                        case "kml":
                            outputKMLfile(fixFileName, "kml", "kml");
                            break;
                        case "kmz":
                            outputKMZfile(fixFileName);
                            break;
                    }
                } catch (Exception e) {
                    // Any failure closes out to release the partial file, then a storage-write
                    // failure message is shown.
                    e.printStackTrace();
                    closeWriter();
                    batchHandle.sendMsgShowMessage("檔案寫入SDCard失敗");
                }
                // Runs after success, cancel or failure alike.
                batchHandle.progressBarClose();
            }
        }).start();
    }

    //輸出KMZ, 可加以壓縮
    public void outputKMZfile(String fileName) {
        //檔名修改
        String kmzDirName;
        // Cleared so a failure before the zip step leaves no stale path from an earlier export.
        // The working layout is wadi/kmz/<name>/ with a files/ subfolder; outputKMLfile fills it,
        // everything is zipped into <name>.kmz beside it, and the folder is deleted.
        exportFileName = "";

        //檢查路徑存在
        String kmzPath = WADI_PATH + "kmz";
        // A false result from any makeDirectory call here ends the export without a message from
        // this method.
        if (!tool.makeDirectory(kmzPath, false)) return;
        //壓縮目錄, 檔名=路徑名
        String resFileName = tool.trimFilename(fileName);

        // 產生檔案名稱
        if (isGEfile) {
            // Tour folders record the timing, e.g. title Trip with 30 s total and 4 s fence gives
            // Trip-GE30.4.
            kmzDirName = String.format("%s-GE%d.%d", resFileName, totPlayTimes, playTimeFence);
        } else {
            kmzDirName = resFileName;
        }

        String kmzDir = kmzPath + File.separator + kmzDirName;
        if (!tool.makeDirectory(kmzDir, true)) return;
        //檢查路徑存在, 有的話, 先清除路徑內檔案
        String FilesPath = kmzDir + File.separator + "files";
        if (!tool.makeDirectory(FilesPath, true)) return;

        //重新定義檔名
        resFileName = kmzDir.replace(WADI_PATH, "");

        //檔案處理
        try {
            // resFileName is now the working folder relative to WADI_PATH, e.g. kmz/Trip-GE30.4;
            // outputKMLfile receives it in its extension slot and hands it to tool.changeFilename
            // through getSaveFile. Errors are caught here, so the export thread's own catch does
            // not see them.
            outputKMLfile("doc", resFileName, "kmz");
        } catch (Exception e) {
            e.printStackTrace();
            closeWriter();
            batchHandle.sendMsgShowMessage("檔案寫入SDCard失敗");
            return;
        }
        // A cancel inside outputKMLfile returns normally, so the flag is checked again and the
        // unfinished folder removed before zipping.
        if (!batchHandle.isJobContinue) {
            stopJob();
            tool.deleteWholeDirectory(kmzDir);
            return;
        }

        // 進行壓縮
        File files = new File(kmzDir);
        if (!files.exists()) {
            batchHandle.sendMsgShowMessage("無此檔案目錄 ["+kmzDir+"] !!");
            return;
        }
        // listFiles returns only the folder's top-level entries; getFileListCounts sizes the
        // progress bar from them and zipFilesNS receives the same list.
        File subFiles[] = files.listFiles();
        if (subFiles == null) {
            batchHandle.sendMsgShowMessage("此路徑無任何檔案!!\n" + kmzDir);
            return;
        }
        ArrayList<File> lstFile = new ArrayList<File>();
        Collections.addAll(lstFile, subFiles);

        batchHandle.sendmsgSetMaxValue(tool.getFileListCounts(subFiles), "9.開始壓縮檔案, 請耐心等待");
        // The archive sits beside the working folder, with the same name plus .kmz.
        exportFileName = kmzDir + ".kmz";
        try {
            ZipUtils zip = new ZipUtils(mContext);

            // The zipper reports progress through ziping and polls getJobContinue, so a cancel
            // also reaches the compression loop.
            zip.setZipingListener(new ZipUtils.OnZiping() {
                @Override
                public void ziping(int outSize, String strMessage) {
                    batchHandle.okSize = outSize;
                    if (batchHandle.isJobContinue) batchHandle.progressBarIng();
                }
                @Override
                public boolean getJobContinue() {
                    return batchHandle.isJobContinue;
                }
            });

            zip.zipFilesNS(lstFile, new File(exportFileName));
        } catch (IOException e) {
            // On a zip failure both the working folder and any partial archive are removed before
            // the listener is told.
            e.printStackTrace();
            tool.deleteWholeDirectory(kmzDir);
            tool.deleteWholeDirectory(exportFileName);
            batchHandle.sendMsgShowMessage("檔案寫入SDCard失敗");
            if (mListener != null) mListener.endExport();
            return;
        }

        // 刪除工作目錄
        batchHandle.sendmsgShowDesc("刪除工作目錄");
        tool.deleteWholeDirectory(kmzDir);

        // A cancel during compression leaves an incomplete archive, so it is deleted after the
        // working folder.
        if (!batchHandle.isJobContinue) {
            stopJob();
            tool.deleteWholeDirectory(exportFileName);
            return;
        }
        //finish
        File kmzFile = new File(exportFileName);
        // tool.scanFile is called only after the archive is complete and the folder removed.
        tool.scanFile(exportFileName);

        // With a listener, it alone is told; without one, the dialog reports success or failure by
        // whether the archive file exists.
        if (mListener != null) mListener.endExport();
        else if (kmzFile.exists()){
            batchHandle.sendmsgShowDailogMessage("匯出檔案", "匯出KMZ檔到:\n" + exportFileName);
        } else {
            batchHandle.sendmsgShowDailogMessage("匯出失敗", "無法匯出此KMZ檔:\n" + exportFileName);
        }
    }

    //輸出CSV檔, 供更數據資料
    public void outputCSVfile(String strTitle) throws Exception {
        // Writes a Big5 table: one row per marker, then one row per kept track point with bearing,
        // distance, elevation change and seconds from the previous kept point of the same track.
        GpxMarker wpt;
        double lat, lon, ele;
        String name, remark, time, symbol, picPath;
        //處理後值
        GpxTrack gpxTrack;
        double direction, lastTrackEle, lastTrackLat, lastTrackLon;
        String trackName;
        double distance, pathEleDiffer;
        long lasttrackTimesMS, trackTimesMS, trackTimes;
        boolean isPassEle;

        if (gpxFile.lstMarker.size() < 1 && gpxFile.lstTrack.size() < 1) {
            batchHandle.sendmsgShowDailogMessage("空白軌跡", "無法製作檔案");
            return;
        }
        // 檔案加上完整路徑與副檔名
        batchHandle.sendmsgShowDesc("準備檔案");
        // getSaveFile shows a message and returns null when the title is empty.
        File file = getSaveFile(strTitle, "csv", "csv");
        if (file == null) return;
        exportFileName = file.getAbsolutePath();

        // Big5 is used for this file only; GPX and KML go through newBufferedWriter.
        newBufferedWriterBig5(file);
        //head line
        out.write("類別,名稱,航段,緯度,經度,高度,時間,備註,圖示,路徑,角度,距離(m),落差(m),時間(秒)\n");

        //Marker
        batchHandle.sendmsgSetMaxValue(gpxFile.lstMarker.size(), "1.整理標記");
        // Markers named "軌跡起點" or "軌跡終點" are skipped below but still advance the progress count.
        for (int i = 0; i < gpxFile.lstMarker.size() && batchHandle.isJobContinue; i++) {
            batchHandle.okSize++;
            batchHandle.sendmsgSetOKvalue(batchHandle.okSize);

            wpt = gpxFile.lstMarker.get(i);
            //檢查是否為軌跡起終點
            if (wpt.name.equals("軌跡起點") || wpt.name.equals("軌跡終點")) continue;
            //切換資料
            lat = wpt.lat;
            lon = wpt.lon;
            ele = wpt.ele;

            name = tool.isEmptyString(wpt.name) ? "" : wpt.name;
            // ASCII commas in names and remarks become full-width commas so they cannot split a
            // row into extra columns.
            name = tool.replaceSpecialChar(name).replace(",", "，");
            time = tool.isEmptyString(wpt.time) ? "" : wpt.time;
            remark = tool.isEmptyString(wpt.remark) ? "" : wpt.remark;
            // Remarks also lose the "說明: " label and, below, one trailing newline so the row is
            // not broken.
            remark = remark.replace(",", "，").replace("說明: ", "");
            if (remark.endsWith("\n")) remark = remark.substring(0, remark.length() - 1);
            symbol = wpt.symbol;
            // Symbols other than the plain MARKER are converted with tool.getSymbolGarminName;
            // MARKER and empty symbols are written as stored.
            if (tool.isNotEmptyString(symbol) && !symbol.equals("MARKER")) {
                symbol = tool.getSymbolGarminName(symbol);
            }
            picPath = wpt.picPath;

            //writ csv file line
            String line = "";
            line += "標記,";//類別
            // The segment column is always 0 for markers, and the columns after picPath are left
            // empty.
            line += (tool.isNotEmptyString(name) ? name : "") + "," + "0" + ",";//名稱,航段
            line += String.format(Locale.US, "%.6f,%.6f,%.1f,", lat, lon, ele);//經緯高
            line += (tool.isNotEmptyString(time) ? time : "") + ",";//時間
            line += (tool.isNotEmptyString(remark) ? remark : "") + ",";//說明
            line += (tool.isNotEmptyString(symbol) ? symbol : "") + ",";//符號
            line += (tool.isNotEmptyString(picPath) ? picPath : "") + ",,";//圖示
            line += "\n";
            out.write(line);

        }
        if (!batchHandle.isJobContinue) {
            stopJob();
            return;
        }
        //Track
        batchHandle.maxSize = 0;
        for (int i = 0; i < gpxFile.lstTrack.size(); i++) {
            batchHandle.maxSize += gpxFile.lstTrack.get(i).lstPoint.size();
        }
        batchHandle.sendmsgSetMaxValue(batchHandle.maxSize, "2.整理航段");
        for (int trkNo = 0; trkNo < gpxFile.lstTrack.size() && batchHandle.isJobContinue; trkNo++) {
            gpxTrack = gpxFile.lstTrack.get(trkNo);
            trackName = tool.replaceSpecialChar(gpxTrack.name);
            // -9999 marks 'no previous point' and is reset for each track, so the first kept point
            // of every track gets 0 for bearing, distance, elevation change and seconds.
            lastTrackEle = -9999;
            lastTrackLat = -9999;
            lastTrackLon = -9999;
            lasttrackTimesMS = -9999;
            for (int pt = 0; pt < gpxTrack.lstPoint.size() && batchHandle.isJobContinue; pt++) {
                batchHandle.okSize++;
                batchHandle.sendmsgSetOKvalue(batchHandle.okSize);
                GpxPoint gpxPoint = gpxTrack.lstPoint.get(pt);
                isPassEle = gpxPoint.isPassEle;
                // Skipped points do not update the previous-point values, so the next kept point
                // is measured from the last written one.
                if (!isExportAll && isPassEle) continue;
                //設定Point
                lat = gpxPoint.lat;
                lon = gpxPoint.lon;
                ele = gpxPoint.ele;
                time = tool.isEmptyString(gpxPoint.time) ? "" : gpxPoint.time;
                //計算 角度
                if (lastTrackLat == -9999 && lastTrackLon == -9999) {
                    direction = 0.0;
                    distance = 0.0;
                } else {
                    direction = tool.calBearing(lastTrackLat, lastTrackLon, lat, lon);
                    distance = tool.calDistance(lastTrackLat, lastTrackLon, lat, lon);
                }
                if (tool.isEmptyString(time)) trackTimesMS = -9999;
                else trackTimesMS = tool.string2Date(time).getTime();
                // Seconds come from integer division, e.g. 65400 ms between points gives 65; a
                // missing time on either point gives 0.
                if (lasttrackTimesMS == -9999 || trackTimesMS == -9999) trackTimes = 0;
                else trackTimes = (trackTimesMS - lasttrackTimesMS) / 1000;
                if (lastTrackEle == -9999) pathEleDiffer = 0;
                else pathEleDiffer = ele - lastTrackEle;

                //writ csv file line
                String line = "";
                // Track rows carry the track name and a 1-based track number in the segment
                // column.
                line += String.format("航點,%s,%d,", trackName, trkNo + 1);//類別,名稱(航名,航號)
                line += String.format(Locale.US, "%.6f,%.6f,%.1f,", lat, lon, ele);//經緯高
                line += (tool.isNotEmptyString(time) ? time : "") + ",";//時間
                // Leaves the remark, icon and path columns empty so bearing, distance, drop and
                // seconds land in the last four header columns.
                line += "" + ",";//備註, 圖示, 路徑
                line += "" + "," + "";
                line += String.format(Locale.US, ",%.1f,%.4f", direction, distance);//角度, 距離(m)
                line += String.format(Locale.US, ",%.1f,%d", pathEleDiffer, trackTimes);//落差(m), 時間(秒)
                line += "\n";
                out.write(line);

                //記錄資料, 判斷
                lastTrackEle = ele;
                lastTrackLat = lat;
                lastTrackLon = lon;
                lasttrackTimesMS = trackTimesMS;
            }
            if (!batchHandle.isJobContinue) {
                stopJob();
                return;
            }
        }
        //savefile
        out.close();
        // out was closed just before, which flushes the buffered rows before scanFile and the
        // completion message.
        tool.scanFile(exportFileName);

       //完成存檔
        if (mListener != null) mListener.endExport();
        else batchHandle.sendmsgShowDailogMessage("匯出檔案", "匯出csv檔到:\n" + exportFileName);
    }

    //輸出GPX格式, 標準軌跡轉擋, XML格式
    public void outputGPXfile(String strTitle) throws Exception {
        // Writes GPX: a header with WADI_VERSION and the record name, one waypoint per marker,
        // then one track per GpxTrack; the XML pieces come from the MyConstant tag arrays in a
        // fixed order.
        GpxMarker wpt;
        double lat, lon, ele;
        String name, remark, time, symbol, picPath;
        boolean isPassEle;

        //處理後值
        GpxTrack gpxTrack;
        GpxPoint gpxPoint;

        if (gpxFile.lstMarker.size() < 1 && gpxFile.lstTrack.size() < 1) {
            batchHandle.sendmsgShowDailogMessage("空白軌跡", "無法製作檔案");
            return;
        }
        // 檔案加上完整路徑與副檔名
        batchHandle.sendmsgShowDesc("準備檔案");
        File file = getSaveFile(strTitle, "gpx", "gpx");
        if (file == null) return;
        exportFileName = file.getAbsolutePath();

        newBufferedWriter(file);
        // strTitle now holds the record name written into the header, no longer the file title.
        strTitle = tool.replaceSpecialChar(gpxFile.gpxName);
        //Header
        out.write(MyConstant.GPX_HEADER_TAG[0]);
        out.write(String.format(MyConstant.GPX_HEADER_TAG[1], WADI_VERSION));
        out.write(MyConstant.GPX_HEADER_TAG[2]);
        out.write(String.format(MyConstant.GPX_TRK_TAG[1], strTitle));
        out.write(MyConstant.GPX_HEADER_TAG[3]);
        //Marker
        batchHandle.sendmsgSetMaxValue(gpxFile.lstMarker.size(), "1.整理標記");
        for (int i = 0; i < gpxFile.lstMarker.size() && batchHandle.isJobContinue; i++) {
            batchHandle.okSize++;
            batchHandle.sendmsgSetOKvalue(batchHandle.okSize);
            //Marker
            wpt = gpxFile.lstMarker.get(i);
            //檢查是否為軌跡起終點
            if (wpt.name.equals("軌跡起點") || wpt.name.equals("軌跡終點")) continue;
            // Besides the start and end markers, markers with symbol "里程碑" are left out of the GPX
            // output only.
            if (wpt.symbol.equals("里程碑")) continue;
            //切換資料
            lat = wpt.lat;
            lon = wpt.lon;
            ele = wpt.ele;
            //修訂暱稱
            name = tool.isEmptyString(wpt.name) ? "" : wpt.name;
            name = tool.replaceSpecialChar(name);
            time = tool.isEmptyString(wpt.time) ? "" : wpt.time;
            remark = tool.isEmptyString(wpt.remark) ? "" : wpt.remark;
            symbol = wpt.symbol;
            picPath = wpt.picPath;
            //writ xml file line
            out.write(String.format(Locale.US, MyConstant.GPX_WPT_TAG[0], lat, lon));//緯經度
            out.write(String.format(Locale.US, MyConstant.GPX_WPT_TAG[1], ele));//高度
            if (tool.isNotEmptyString(time)) {
                // A trailing z or Z is removed before formatting, and no time element is written
                // when the time is empty.
                if (time.toUpperCase().endsWith("Z"))//去掉Z標記
                    time = time.substring(0, time.length() - 1);
                out.write(String.format(MyConstant.GPX_WPT_TAG[2], time));//時間
            }

            out.write(String.format(MyConstant.GPX_WPT_TAG[3], name));//名稱
            if (tool.isNotEmptyString(remark)) {//說明
                //若有kml標記取代換行符號
                remark = remark.replace("<br>", "<br />");
                // Plain remarks are wrapped in CDATA through KML_REMARK_FORMAT with position,
                // optional second datum line and elevation; remarks already holding CDATA or an
                // img tag keep their text, apart from <br> becoming <br />.
                if (!remark.contains("<![CDATA[") && !remark.contains("<img ")) {
                    String strDatum = "";
                    if (!secondDatum.equals("不需要")) {
                        strDatum = tool.getSecondDatum(secondDatum, lat, lon);
                        strDatum += "<br />";
                    }
                    remark = String.format("<![CDATA[%s]]>", String.format(MyConstant.KML_REMARK_FORMAT, lat, lon, strDatum, ele, remark) );
                }
                out.write(String.format(MyConstant.GPX_WPT_TAG[4], remark));
            }
            //符號
            if (tool.isNotEmptyString(symbol) && !symbol.equals("MARKER")) {
                // Symbols other than MARKER go through tool.getSymbolGarminName; empty symbols and
                // MARKER get no symbol element.
                out.write(String.format(MyConstant.GPX_WPT_TAG[5], tool.getSymbolGarminName(symbol)));
            }
            out.write(MyConstant.GPX_WPT_TAG[6]);
        }
        out.write("\n");
        if (!batchHandle.isJobContinue) {
            stopJob();
            return;
        }
        //Track
        batchHandle.maxSize = 0;
        for (int i = 0; i < gpxFile.lstTrack.size(); i++) {
            batchHandle.maxSize += gpxFile.lstTrack.get(i).lstPoint.size();
        }
        batchHandle.sendmsgSetMaxValue(batchHandle.maxSize, "2.整理航段");
        for (int trkNo = 0; trkNo < gpxFile.lstTrack.size() && batchHandle.isJobContinue; trkNo++) {
            gpxTrack = gpxFile.lstTrack.get(trkNo);
            //Header of Track
            out.write(MyConstant.GPX_TRK_TAG[0]);
            // Header tags come before the points and footer tags after them, even when every point
            // of the track is skipped.
            out.write(String.format(MyConstant.GPX_TRK_TAG[1], tool.replaceSpecialChar(gpxTrack.name)));//編碼
            out.write(MyConstant.GPX_TRK_TAG[2]);
            //PathList of Track
            for (int pt = 0; pt < gpxTrack.lstPoint.size() && batchHandle.isJobContinue; pt++) {
                batchHandle.okSize++;
                batchHandle.sendmsgSetOKvalue(batchHandle.okSize);
                gpxPoint = gpxTrack.lstPoint.get(pt);
                isPassEle = gpxPoint.isPassEle;
                if (!isExportAll && isPassEle) continue;
                //設定Point
                lat = gpxPoint.lat;
                lon = gpxPoint.lon;
                ele = gpxPoint.ele;
                time = tool.isEmptyString(gpxPoint.time) ? "" : gpxPoint.time;
                // As for markers, a trailing Z is removed: GPX_TRK_TAG[5] adds it.
                if (time.toUpperCase().endsWith("Z"))
                    time = time.substring(0, time.length() - 1);
                //寫入軌跡點
                out.write(String.format(Locale.US, MyConstant.GPX_TRK_TAG[3], lat, lon));//緯經度
                out.write(String.format(Locale.US, MyConstant.GPX_TRK_TAG[4], ele));//高度
                if (tool.isNotEmptyString(time))
                    out.write(String.format(MyConstant.GPX_TRK_TAG[5], time));//時間
                out.write(MyConstant.GPX_TRK_TAG[6]);
            }
            //Footer of Track
            out.write(MyConstant.GPX_TRK_TAG[7]);
            out.write(MyConstant.GPX_TRK_TAG[8]);
            if (!batchHandle.isJobContinue) {
                stopJob();
                return;
            }
        }
        //Footer
        out.write(MyConstant.GPX_HEADER_TAG[4]);
        out.close();
        tool.scanFile(exportFileName);

        //完成存檔
        if (mListener != null) mListener.endExport();
        else batchHandle.sendmsgShowDailogMessage("匯出檔案", "匯出gpx檔到:\n" + exportFileName);
    }

    //輸出 KML格式
    public void outputKMLfile(String strTitle, String strExt, String outType) throws Exception {
        // Writes KML in phases: header and styles, marker placemarks (with rendered images and
        // photos for KMZ tours), the overlay folder, one placemark per track, the moving marker
        // and path_N segments, a LookAt over the record, and for isGEfile a gx:Tour. strExt is the
        // extension, or for KMZ the relative folder; outType "kmz" turns on image output into
        // files/.
        GpxMarker wpt;
        String docName, imgPath;
        int i, colorIndex, picNo = 0, lineColorIndex = -1;
        String name, remark, strDatum = "", time, symbol, picPath;
        String strdesc, strTime, strCoord, strTour, path;
        double lat, lon, ele, bearing, direction, rangeMax, rangeDistance, pathDistance, pathTime;
        double eleMax = 0, eleMin = 0, finEle = 0, lastFinEle = 0;
        boolean isPassEle;
        //處理後值
        GpxTrack gpxTrack;
        String strMinDate = "", strMaxDate = "";
        //Travel
        GpxPoint travel, travel0;
        int markerIndex;
        double disMarkerTime, disTime, disEle;
        //bitmap
        Bitmap bmp = null, chartBitmap = null, pictureBitmap, tipBmp = null, markerBitmap = null;

        if (gpxFile.lstMarker.size() < 1 && gpxFile.lstTrack.size() < 1) {
            batchHandle.sendmsgShowDailogMessage("空白軌跡", "無法製作檔案");
            return;
        }
        //預設視角位置
        GpxPoint gpxPoint = new GpxPoint(23.46999, 120.95726);
        PictureTool pt = new PictureTool(mContext, tool);
        boolean isKmz = outType.equals("kmz");
        //計算achor
        markerScale = isKmz ? 1 : Math.max(1, markerTextSize / 36.0);
        batchHandle.sendmsgShowDesc("準備檔案");

        //檔案名稱
        if (isKmz) {// KMZ
            // For KMZ, strTitle is the document name and the folder arrives in strExt.
            exportFileName = String.format("%s", strTitle);
        } else {    // KML
            if (isGEfile) {//GE動畫
                // Plain tour KML gets the same -GE<total>.<fence> suffix that outputKMZfile gives
                // a tour folder.
                exportFileName = String.format("%s-GE%d.%d", strTitle, totPlayTimes, playTimeFence);
            } else {//只有kml
                exportFileName = strTitle;
            }
        }
        //creat kml file
        File file = getSaveFile(exportFileName, strExt, "kml");
        if (file == null) return;
        docName = tool.replaceSpecialChar(gpxFile.gpxName);
        exportFileName = file.getAbsolutePath();
        // Folder for every image referenced as files/...; outputKMZfile creates it, and non-KMZ
        // exports write no images into it.
        String strModelPath = file.getParent() + File.separator + "files";//kmz
        newBufferedWriter(file);

        //計算因子
        lstTravel = new ArrayList<GpxPoint>();
        // Both lists are rebuilt on each KML export: lstPicture in the marker loop, lstTravel in
        // the track loop.
        lstPicture = new ArrayList<GpxMarker>();
        // playFactor is tour seconds per unit of gpxDistance and fence the route distance per
        // camera step: 30 s over 15000 m gives 0.002 s/m and 4 / 0.002 = 2000 m. fence is raised
        // to at least 300, and totTimes = 2000 * 1.05 + cameraEleAdd = 2100 becomes the minimum
        // range of the following camera.
        double playFactor = totPlayTimes / gpxFile.gpxDistance;
        double fence = playTimeFence / playFactor;
        if (fence < 300) fence = 300; //準備300公尺
        double totTimes = fence * 1.05 + cameraEleAdd;//多出5%

        //title, chart 位置調整
        tipY = 0.1;
        // Defaults put the tip centred at 10% height with full marker text size; markerTipLoc then
        // picks x, and "落差圖" anchors the tip by its left edge near the chart with 60% text and a
        // lower drawOrder. Unlisted locations keep the previous tipX and get 75% text.
        tipOverlayX = 0.5;
        tipDrawOrder = "7";//for GE
        tipTextSize = markerTextSize;
        switch (markerTipLoc) {
            case "底中":
                tipX = 0.5;
                break;
            case "底右":
                tipX = 0.92;
                break;
            case "底左":
                tipX = 0.02;
                break;
            case "落差圖":
                tipX = 0.98;
                tipOverlayX = 0;
                tipDrawOrder = "4";//for GE
                tipTextSize = (int)(markerTextSize * 0.6);
                break;
            default:
                tipTextSize = (int)(markerTextSize * 0.75);
                break;
        }

        //kml head
        outKMLhead(docName);

        if (isGEfile) {
            //Icon
            movingIconIdx = tool.getListStringIndex(movingIconName, MyConstant.lstMovingIconName);
            // For the custom icon, index 0 is used unless a KMZ export copies
            // userdef/indicatorGE.png, or failing that userdef/indicator.png, into files/ as
            // indicator.png; only a successful copy restores the custom entry's index.
            if (movingIconName.equals("自訂")) {
                int oldIdx = movingIconIdx;
                //預設相對路徑
                movingIconIdx = 0;
                if (isKmz) {
                    imgPath = WADI_PATH + "userdef/indicatorGE.png";
                    if (!tool.isFileExists(imgPath)) imgPath = WADI_PATH + "userdef/indicator.png";
                    //copy進kmz
                    if (tool.isFileExists(imgPath))
                        if (tool.copyFile(imgPath, strModelPath, "indicator.png")) movingIconIdx = oldIdx;
                }
            }
            // The chosen URL fills the moving-marker style, written before the first Folder.
            movingIconUrl = movingIconIdx >= 0 && movingIconIdx < MyConstant.lstMovingIconUrl.length ? MyConstant.lstMovingIconUrl[movingIconIdx] : MyConstant.lstMovingIconUrl[0];
            //add track moving style
            out.write(String.format(MyConstant.KML_STYLE_TAG[3], movingIconUrl));

        }
        //Folder-head
        outKMLFolderHead(docName);
        //Marker
        batchHandle.sendmsgSetMaxValue(gpxFile.lstMarker.size(), "1.整理標記");
        // Tour exports group markers in their own folder inside the document folder.
        if (isGEfile && gpxFile.lstMarker.size() > 0)//GE folder head
            outKMLFolderHead("標記");
        for (i = 0; i < gpxFile.lstMarker.size() && batchHandle.isJobContinue; i++) {
            batchHandle.okSize++;
            batchHandle.sendmsgSetOKvalue(batchHandle.okSize);
            //Marker
            wpt = gpxFile.lstMarker.get(i);
            //檢查是否為軌跡起終點
            if (wpt.name.equals("軌跡起點") || wpt.name.equals("軌跡終點")) continue;
            //切換資料
            lat = wpt.lat;
            lon = wpt.lon;
            ele = wpt.ele;
            name = tool.isEmptyString(wpt.name) ? "" : wpt.name;//Name for KML's tag
            name = tool.replaceSpecialChar(name);
            time = tool.isEmptyString(wpt.time) ? "" : wpt.time;
            remark = tool.isEmptyString(wpt.remark) ? "" : wpt.remark;
            if (!remark.contains("<![CDATA[") && !remark.contains("<img ")) {
                strDatum = "";
                if (!secondDatum.equals("不需要")) {
                    strDatum = tool.getSecondDatum(secondDatum, lat, lon);
                    strDatum += "<br />";
                }
                remark = String.format(MyConstant.KML_REMARK_FORMAT, lat, lon, strDatum, ele, remark);
            }
            symbol = wpt.symbol;
            // getSymbolIndex gives -1 for no symbol; below, an index under 1 outside tours selects
            // the plain marker_normal style, otherwise it indexes lstKMLurl.
            colorIndex = tool.getSymbolIndex(symbol); //-1:無

            //無照片或非kmz
            picPath = wpt.picPath;
            // isPassEle here means 'no photo to embed': true without a picPath or outside KMZ, and
            // set true later if the photo cannot be loaded.
            isPassEle = picPath == null || picPath.length() < 1 || !isKmz;
            String markerID = String.format("marker_%d", i);
            // Marker ids (marker_N by list position) are only written in tours, where
            // AnimatedUpdates target marker_N and pt_marker_N.
            String strID = isGEfile ? addId(markerID) : "";

            //writ kml file line
            //> begin
            String placemark = MyConstant.KML_WPT_TAG[0];
            placemark = String.format(placemark, strID);//編碼
            //> name
            placemark += String.format(MyConstant.KML_WPT_TAG[1], name);
            boolean isDraw = true;
            if (isGEfile) {
                //地圖繪製圖表類
                if (isMapPicShowSpecialMarker) {
                    // isDraw decides whether the marker is shown on the map; a marker not drawn is
                    // still written when it has a photo to embed and isShowPhotoMarker is on,
                    // otherwise it is skipped and never reaches lstPicture.
                    switch (chartMarkerShowType) {
                        case "NONE_MARKER":
                            isDraw = !symbol.equals("MARKER");
                            break;
                        case "ALL":
                            isDraw = true;
                            break;
                        default:// "USE_MARKER_SYMBOL_TYPE":
                            isDraw = chartMarkerShowType.contains(symbol + ",");
                            break;
                    }
                    if (!isDraw && (!isShowPhotoMarker || isPassEle)) continue;
                } else isDraw = false;
                if (isKmz) {//kmz
                    //產生圖片
                    tipBmp = drawMarkerTip(wpt.time, wpt.ele);
                    // The tip is saved as tip_N.png only for bottom or chart locations; for the
                    // "標記" location drawMarker merges it into the marker image instead.
                    if (tipBmp != null && (markerTipLoc.contains("底") || markerTipLoc.contains("落差")) ) {
                        String fName = tool.addFileSeparator(strModelPath) + NAME_TIP + String.format("_%d", i) + ".png";
                        tool.saveBitmap2File(tipBmp, fName, 100);
                    }
                    // Saved as marker_N.png, which is this placemark's icon href and the image the
                    // title overlay shows when the tour reaches this marker's photo.
                    markerBitmap = drawMarker(name, symbol, tipBmp, i);
                    if (markerBitmap != null) {
                        String fName = tool.addFileSeparator(strModelPath) + markerID + ".png";
                        tool.saveBitmap2File(markerBitmap, fName, 100);
                    }
                }
            }
            //picture
            if (!isPassEle) {
                //resize picture
                pictureBitmap = isKmzPictureShowInfo ?
                        pt.drawPictureInfo(picPath, kmzPictureSize, kmzPictureSize, name, new LatLong(lat, lon), time) :
                        tool.UriString2Bitmap(picPath, kmzPictureSize, kmzPictureSize, true);

                // The photo is loaded at up to kmzPictureSize, or with isKmzPictureShowInfo handed
                // to pt.drawPictureInfo with name, position and time; a null result means the path
                // could not be read and the marker falls back to a plain description.
                if (pictureBitmap == null) {//圖檔路徑異常
                    isPassEle = true;
                } else {
                    //縮放比例判定
                    float sizeA = Math.max((float) pictureBitmap.getWidth() / kmzPictureSize, (float) pictureBitmap.getHeight() / kmzPictureSize);
                    if (sizeA != 1) {
                        pictureBitmap = tool.changeBitmapSize(pictureBitmap, (int) (pictureBitmap.getWidth() / sizeA), (int) (pictureBitmap.getHeight() / sizeA));
                    }

                    //kmz
                    ++picNo;
                    // picNo numbers saved photos from 1, so file names start wadi-1-, wadi-2- with
                    // kmzPictureType as extension; the path is then made relative to files/.
                    imgPath = tool.newFilename(strModelPath, "wadi-" + String.format("%d-", picNo), kmzPictureType);
                    //確保圖片已存檔,回傳檔名
                    tool.saveBitmap2File(pictureBitmap, imgPath, 100);
                    //製作相對路徑
                    imgPath = imgPath.replace(strModelPath + File.separator, "");

                    // Photo markers get the image description, and their lstPicture entry stores
                    // files/<name> as picPath so the photo overlay can load it.
                    placemark += String.format(stylePictureRemark, remark, imgPath);
                    lstPicture.add(new GpxMarker(wpt.lat, wpt.lon, wpt.ele, wpt.time, markerID, wpt.remark, wpt.symbol, "files/" + imgPath));
                }
            }
            //remark
            if (isPassEle) {
                // Markers without an embedded photo are still recorded, with an empty picPath that
                // getNextMarkerIndex skips.
                lstPicture.add(new GpxMarker(wpt.lat, wpt.lon, wpt.ele, wpt.time, markerID, wpt.remark, wpt.symbol, ""));
                if (remark.contains("<![CDATA[")) {//已經有包就不再包
                    placemark += String.format("  <description>%s</description>\n", remark);
                } else {
                    placemark += String.format(MyConstant.KML_WPT_TAG[2], remark);
                }
            }
            //>symbol, titlestyle
            if (colorIndex < 1 && !isGEfile) {
                // Reached only outside tours when the symbol index is below 1; every other marker
                // gets an inline Style.
                placemark += String.format(MyConstant.KML_WPT_TAG[3], "marker_normal");//符號
            } else {//有圖標的比數, GE
                // Tour KMZ: the icon is the rendered marker_N.png with hotspot x 0 and label scale
                // 0, since the text is already in the image. Otherwise the icon comes from
                // lstKMLurl with a centred hotspot, and the label colour goes through tool.RGB2BGR
                // because KML colours are ordered aabbggrr.
                if (isGEfile && isKmz) {
                    placemark += String.format(styleBalloonStyle,strID,0.0, markerScale,0.0,"ffffffff").replace("|URL_TEXT|", "files/" + markerID + ".png");
                    } else {
                    placemark += String.format(styleBalloonStyle,strID,0.5, markerScale,markerScale,
                            String.format("%x", tool.RGB2BGR(markerTextColor))).replace("|URL_TEXT|", MyConstant.lstKMLurl[colorIndex]);
                }
            }
            //> coordinate
            if (isGEfile) {//ge
                // Tour markers sit at the fixed altitude markerEle and carry id pt_marker_N so the
                // tour can raise them; plain KML uses the recorded elevation and adds the time.
                placemark += String.format(Locale.US, MyConstant.KML_WPT_TAG[5],"id=\"pt_"+markerID + "\"",  lon, lat, (double) markerEle);
            } else {
                placemark += String.format(Locale.US, MyConstant.KML_WPT_TAG[4], " ",  lon, lat, ele);
                placemark += String.format(MyConstant.KML_WPT_TAG[6], time);
            }

            // Markers kept only for their photo also get KML_WPT_TAG[7] with value 0.
            if (isMapPicShowSpecialMarker && !isDraw && !isPassEle) {
                placemark += String.format(MyConstant.KML_WPT_TAG[7], 0);
            }
            //> end
            placemark += MyConstant.KML_WPT_TAG[8];
            out.write(placemark);

        }
        //folder-tail
        if (isGEfile && gpxFile.lstMarker.size() > 0)//ge
            outKMLFolderTail();
        out.write("\n");

        if (!batchHandle.isJobContinue) {
            stopJob();
            return;
        }

        //lstPicture 排序
        if (lstPicture.size() > 0) {
            // Sorting by time string follows time order for ISO times of one format; the tour
            // walks lstPicture in this order.
            Collections.sort(lstPicture, new Comparator<GpxMarker>() {
                @Override
                public int compare(GpxMarker s1, GpxMarker s2) {
                    String t1 = s1.time;
                    String t2 = s2.time;
                    return t1.compareTo(t2);
                }
            });
        }
        // Screen overlays are written only in tour KMZ exports, which can ship their images;
        // trackUtils is created here and later also supplies the full-screen chart.
        if (isGEfile && isKmz) {
            trackUtils = new TrackUtils(mContext);
            trackUtils.init(gpxFile, true);

            //ele chart show
            outKMLFolderHead("圖表");
            //title
            out.write(String.format(strKMLscreen[0], "title"));
            out.write(String.format(strKMLscreen[1], "標題", "ffffffff"));
            out.write(String.format(strKMLscreen[2], "files/title.png"));
            out.write(String.format(strKMLscreen[3], titleX, titleY));
            out.write(String.format(strKMLscreen[4], titleX, titleY));
            out.write(String.format(strKMLscreen[5], 0.5, 0.5));
            out.write(String.format(strKMLscreen[6], 0.0, 0.0));
            out.write(tool.addXMLtag("drawOrder", "8", "  ", "\n"));
            out.write(strKMLscreen[7]);

            if (isUseChartEle) {
                //ele - chart
                bmp = trackUtils.getChartOnly(eleDotsWidth, eleDotsHeight, trackColor);
                //設定動態點, 於圖示上的位置
                if (bmp != null) {
                    // Plot-area pixel bounds from trackUtils.viewXY become screen fractions;
                    // bitmap y grows downward and screen y upward, hence viewHeight - y0 for the
                    // plot bottom. Afterwards dotRateX and dotRateY are screen fraction per chart
                    // unit of distance and of elevation above eleMinY, used to move the cursor
                    // lines.
                    dotX0 = eleX0 + dotRateX * trackUtils.viewXY.x0;
                    dotY0 = eleY0 + dotRateY * (trackUtils.viewXY.viewHeight - trackUtils.viewXY.y0);
                    dotXn = eleXn - dotRateX * (trackUtils.viewXY.viewWidth - trackUtils.viewXY.xn);
                    dotYn = eleYn - dotRateY * trackUtils.viewXY.yn;
                    eleMinY = trackUtils.viewXY.minValueY;
                    dotRateX = (dotXn - dotX0) / trackUtils.viewXY.maxValueX;
                    dotRateY = (dotYn - dotY0) / (trackUtils.viewXY.eleYn - eleMinY);

                    // saveBitmap2Picture writes the image elsewhere and movePath moves it into
                    // files/, where the overlays below expect ele.png, vLine.png and hLine.png.
                    file = tool.saveBitmap2Picture(bmp, "ele", "png", 100);
                    if (file != null) {
                        String path0 = file.getAbsolutePath();
                        tool.movePath(path0, strModelPath);
                    }
                }
                //v-line
                bmp = tool.drawLine(0, 0,  0, 100, trackColor, 2);
                if (bmp != null) {
                    file = tool.saveBitmap2Picture(bmp, "vLine", "png", 100);
                    if (file != null) {
                        String path0 = file.getAbsolutePath();
                        tool.movePath(path0, strModelPath);
                    }
                }
                //h-line
                bmp = tool.drawLine(0, 0,  100, 0, trackColor, 2);
                if (bmp != null) {
                    file = tool.saveBitmap2Picture(bmp, "hLine", "png", 100);
                    if (file != null) {
                        String path0 = file.getAbsolutePath();
                        file.getName();
                        tool.movePath(path0, strModelPath);
                    }
                }


                //ele-chart
                out.write(String.format(strKMLscreen[0], "ele"));
                out.write(String.format(strKMLscreen[1], "落差圖", "00ffffff"));
                out.write(String.format(strKMLscreen[2], "files/" + "ele" + ".png"));
                out.write(String.format(strKMLscreen[3], 0.0, 0.0));
                out.write(String.format(strKMLscreen[4], eleX0, eleY0));
                out.write(String.format(strKMLscreen[5], 0.5, 0.5));
                out.write(String.format(strKMLscreen[6], eleSizeX, eleSizeY));
                out.write(tool.addXMLtag("drawOrder", "2", "  ", "\n"));
                out.write(strKMLscreen[7]);
                //vLine
                out.write(String.format(strKMLscreen[0], "vLine"));
                out.write(String.format(strKMLscreen[1], "落差圖直線", "00ffffff"));
                out.write(String.format(strKMLscreen[2], "files/" + "vLine" + ".png"));
                out.write(String.format(strKMLscreen[3], 0.0, 0.0));
                out.write(String.format(strKMLscreen[4], dotX0, eleY0));
                out.write(String.format(strKMLscreen[5], 0.5, 0.5));
                // vLine starts at the plot's left edge dotX0, 0.0015 wide and nearly the chart's
                // height; the tour moves its x along the route.
                out.write(String.format(strKMLscreen[6], 0.0015, eleSizeY - 0.02));
                out.write(tool.addXMLtag("drawOrder", "3", "  ", "\n"));
                out.write(strKMLscreen[7]);
                //hLine
                out.write(String.format(strKMLscreen[0], "hLine"));
                out.write(String.format(strKMLscreen[1], "落差圖橫線", "00ffffff"));
                out.write(String.format(strKMLscreen[2], "files/" + "hLine" + ".png"));
                out.write(String.format(strKMLscreen[3], 0.0, 0.0));
                // hLine starts at the plot's bottom dotY0 across nearly the chart's width; the
                // tour moves its y with the smoothed elevation.
                out.write(String.format(strKMLscreen[4], eleX0 + 0.01, dotY0));
                out.write(String.format(strKMLscreen[5], 0.5, 0.5));
                out.write(String.format(strKMLscreen[6], eleSizeX - 0.025, 0.0025));
                out.write(tool.addXMLtag("drawOrder", "3", "  ", "\n"));
                out.write(strKMLscreen[7]);

            }

            //photo file
            out.write(String.format(strKMLscreen[0], "photo"));
            out.write(String.format(strKMLscreen[1], "照片", "00ffffff"));
            out.write(String.format(strKMLscreen[2], "files/chart.png"));
            out.write(String.format(strKMLscreen[3], 0.5, 0.5));
            out.write(String.format(strKMLscreen[4], 0.5, 0.5));
            out.write(String.format(strKMLscreen[5], 0.5, 0.5));
            out.write(String.format(strKMLscreen[6], 0.0, slidePct / 100.0));
            out.write(tool.addXMLtag("drawOrder", "7", "  ", "\n"));
            out.write(strKMLscreen[7]);
            //tip
            out.write(String.format(strKMLscreen[0], "tip"));
            out.write(String.format(strKMLscreen[1], "標記註記", "00ffffff"));
            out.write(String.format(strKMLscreen[2], "files/" + "hLine" + ".png"));
            out.write(String.format(strKMLscreen[3], tipOverlayX, 0.0));
            out.write(String.format(strKMLscreen[4], tipX, tipY));
            out.write(String.format(strKMLscreen[5], 0.5, 0.5));
            out.write(String.format(strKMLscreen[6], 0.0, 1.0 / 20));
            out.write(tool.addXMLtag("drawOrder", tipDrawOrder, "  ", "\n"));
            out.write(strKMLscreen[7]);
            //folder_tail
            outKMLFolderTail();
            out.write("\n");

        }
        //Track
        batchHandle.maxSize = 0;
        for (i = 0; i < gpxFile.lstTrack.size(); i++)
            batchHandle.maxSize += gpxFile.lstTrack.get(i).lstPoint.size();

        batchHandle.sendmsgSetMaxValue(batchHandle.maxSize, "2.整理航段");
        List<String> lstTrkTime = new ArrayList();
        List<String> lstTrkData = new ArrayList();
        double totClimb = 0;//上升
        double totDescend = 0;//下降

        for (int trkNo = 0; trkNo < gpxFile.lstTrack.size() && batchHandle.isJobContinue; trkNo++) {
            gpxTrack = gpxFile.lstTrack.get(trkNo);
            //Placemark-tag
            docName = tool.replaceSpecialChar(gpxTrack.name);
            // Each track placemark gets id route_<1-based track number>.
            remark = String.format(MyConstant.KML_WPT_TAG[0], addId("route_" + (trkNo + 1)));
            remark += String.format(MyConstant.KML_WPT_TAG[1], docName);
            out.write(remark);
            //留下TimeSpan and coordinate
            lstTrkTime = new ArrayList();
            lstTrkData = new ArrayList();
            // Per-track extremes and climb totals start from the first point's elevation.
            if (gpxTrack.lstPoint.size() > 0) {
                eleMin = gpxTrack.lstPoint.get(0).ele;
                eleMax = eleMin;
                lastFinEle = eleMin;
                finEle = eleMin;
                totClimb = 0;
                totDescend = 0;
            }
            // Only the first kept point of a track gets path "NEW", so the tour starts a new chain
            // of segments there instead of joining it to the previous track.
            path = "NEW";
            for (int pointNo = 0; pointNo < gpxTrack.lstPoint.size() && batchHandle.isJobContinue; pointNo++) {
                batchHandle.okSize++;
                batchHandle.sendmsgSetOKvalue(batchHandle.okSize);
                GpxPoint trkPoint = gpxTrack.lstPoint.get(pointNo);
                isPassEle = trkPoint.isPassEle;
                if (!isExportAll && isPassEle) continue;
                //設定Point
                lat = trkPoint.lat;
                lon = trkPoint.lon;
                ele = trkPoint.ele;

                if (tool.isEmptyString(trkPoint.time)) time = "";
                else {
                    time = trkPoint.time;
                    //最小大時間(區間)
                    strMinDate = strMinDate.length() < 1 || time.compareTo(strMinDate) < 0 ? time : strMinDate;
                    strMaxDate = strMaxDate.length() < 1 || time.compareTo(strMaxDate) > 0 ? time : strMaxDate;
                }
                addTravelPoint(lat,lon,ele,time,"TRKPT", path);
                strTime =String.format(MyConstant.KML_TRK_TAG[2], time);//時間
                // Tour lines sit on the ground with altitude 0, while plain KML keeps the recorded
                // elevation in a KML_TRK_TAG[3] entry.
                strCoord = isGEfile ? String.format(Locale.US, "%.6f,%.6f,%.0f ", lon, lat, 0.0) :
                        String.format(Locale.US, MyConstant.KML_TRK_TAG[3],  lon, lat, ele);

                lstTrkTime.add(strTime);
                lstTrkData.add(strCoord);
                //ele-extreme
                eleMin = ele < eleMin ? ele : eleMin;
                // Climb and descent below are summed from the low-pass filtered elevation, so
                // small jitter counts less: filtered values 100 then 103 add 3 to totClimb.
                eleMax = ele > eleMax ? ele : eleMax;
                //落差圖 low pass filter
                finEle = tool.eleLowPassFilter(ele, finEle);
                //累計爬升與下降
                if (finEle < lastFinEle) totDescend += lastFinEle - finEle;
                if (finEle > lastFinEle) totClimb += finEle - lastFinEle;
                lastFinEle = finEle;
                path = "";
            }//end point
            if (!batchHandle.isJobContinue) {
                stopJob();
                return;
            }
            // Summary lines: distance in km, elevation range, climb and descent, duration from
            // gpxTrack.times in ms (5400000 ms gives 5400 s for second2HHMMSS and 90 minutes), and
            // start and end dates when known.
            strdesc = String.format("總里程：%.2f公里<br />", gpxTrack.distance / 1000.0);
            strdesc += String.format("落　差：%.0f公尺(%.0f~%.0f)<br />", eleMax - eleMin, eleMin, eleMax);
            strdesc += String.format("總爬昇：%.0f公尺<br />總下降：%.0f公尺<br />", totClimb, totDescend);
            strdesc += String.format("總費時：%s(%d分鐘)<br />", tool.second2HHMMSS(gpxTrack.times / 1000), gpxTrack.times / 1000 / 60);
            strdesc += String.format("　　自：%s<br />　　至：%s<br />", gpxTrack.minDate == null ? "" : tool.Date2String(gpxTrack.minDate), gpxTrack.maxDate == null ? "" : tool.Date2String(gpxTrack.maxDate));
            //about track time desc
            strdesc = String.format(MyConstant.KML_WPT_TAG[2], strdesc);
            out.write(strdesc);
            // Tour tracks become one LineString in the route style, dimmed later by the tour;
            // plain KML tracks take the next KMLLineColor in turn, e.g. with four colours tracks
            // get 0, 1, 2, 3, 0, and write all timestamps before all coordinates.
            if (isGEfile){
                //ge is Track
                strCoord = String.format(MyConstant.KML_WPT_TAG[3], "route");
                out.write(strCoord);

                strCoord = "";
                for (i = 0; i < lstTrkData.size(); i++)
                    strCoord += lstTrkData.get(i);
                strCoord = String.format(strLineString, strCoord);
                out.write(strCoord);
            }  else {
                //依序循環取線色
                if (lineColorIndex < 0 || lineColorIndex + 1 >= MyConstant.KMLLineColor.length) lineColorIndex = 0;
                else lineColorIndex = lineColorIndex + 1;
                String kmlColor = "<color>"+ tool.convert2KMLColor(MyConstant.KMLLineColor[lineColorIndex])+"</color>";
                // The colour is set by replacing the literal <color>ff0000ff</color> in the
                // template, so that exact text must stay in KML_TRK_TAG[0].
                strCoord = MyConstant.KML_TRK_TAG[0].replace("<color>ff0000ff</color>",kmlColor);
                out.write(strCoord);
                out.write(MyConstant.KML_TRK_TAG[1]);
                for (i = 0; i < lstTrkTime.size(); i++)
                    out.write(lstTrkTime.get(i));
                for (i = 0; i < lstTrkData.size(); i++)
                    out.write(lstTrkData.get(i));
                out.write(MyConstant.KML_TRK_TAG[4]);
            }
            out.write(MyConstant.KML_WPT_TAG[8]);
        }//end track
        if (!batchHandle.isJobContinue) {
            stopJob();
            return;
        }
        //for video show
        GpxPoint startTravel, endTravel;
        // startTravel is the earliest photo marker, used as a GpxPoint, or the fallback point; in
        // tours it becomes the earliest track point instead.
        if (lstPicture.size() > 0)
            endTravel = lstPicture.get(0);
        else endTravel = gpxPoint;
        startTravel = endTravel;

        if (isGEfile && lstTravel.size() > 0) {
            batchHandle.sendmsgShowDesc("準備小線條");

            //排序
            batchHandle.sendmsgShowDesc("排序航點中..請稍待");
            // Points from all tracks are merged into one time-ordered list by string comparison;
            // each point's path flag moves with it.
            Collections.sort(lstTravel, new Comparator<GpxPoint>() {
                @Override
                public int compare(GpxPoint o1, GpxPoint o2) {
                    String k1 = o1.time;
                    String k2 = o2.time;
                    return k1.compareTo(k2);
                }
            });
            batchHandle.sendmsgShowDesc("排序完成");
            startTravel = lstTravel.get(0);

            travel0 = lstTravel.get(0);
            //moving
            out.write("\n");
            // The moving marker man, in style man, starts at the earliest point; its Point id
            // man_pos is what the tour moves.
            out.write(String.format(MyConstant.KML_WPT_TAG[0],addId("man")));
            out.write(String.format(MyConstant.KML_WPT_TAG[3], "man"));//符號
            out.write(String.format(MyConstant.KML_WPT_TAG[4], addId("man_pos"), travel0.lon, travel0.lat, 0.0));
            out.write(MyConstant.KML_WPT_TAG[8]);
            out.write("\n");

            //Line-pass
            batchHandle.sendmsgSetMaxValue(lstTravel.size(), "3.繪製小線條");
            String strLine = "";
            //Folder-head
            if (batchHandle.maxSize > 0)
                outKMLFolderHead("線段");
            // One zero-length LineString path_i per travel point; the tour later stretches path_i
            // into the segment that ends at point i+1, so the ids must run from 0 to size - 1.
            for (i = 0; i < lstTravel.size() && batchHandle.isJobContinue; i++) {
                batchHandle.okSize++;
                batchHandle.sendmsgSetOKvalue(batchHandle.okSize);
                travel = lstTravel.get(i);
                strLine = String.format(strPathLine, i, i, travel.lon, travel.lat, 0.0, travel.lon, travel.lat, 0.0);
                out.write(strLine);
            }
            //Folder-tail
            outKMLFolderTail();
            if (!batchHandle.isJobContinue) {
                stopJob();
                return;
            }
        }

        // Closes the document-level folder opened after the header.
        outKMLFolderTail();
        out.write("\n");

        //GTrace, 視角
        if (gpxFile.lstTrack.size() > 0) {
            // rangeMax is the bounding-box diagonal plus the larger of the highest elevation and
            // 300, e.g. 4000 + max(1200, 300) = 5200; it is the range for viewing the whole
            // record.
            rangeMax = tool.calDistance(gpxFile.gpxMinLat, gpxFile.gpxMinLon, gpxFile.gpxMaxLat, gpxFile.gpxMaxLon);
            rangeMax += Math.max(gpxFile.gpxMaxEle, 300);
            strDatum = (!isGEfile && strMinDate.length() >= 1 && strMaxDate.length() >= 1) ?
                    String.format(strTimeSpan, strMinDate, strMaxDate) : "";
            //軌跡範圍中心
            endTravel = new GpxPoint((gpxFile.gpxMinLat + gpxFile.gpxMaxLat) / 2, (gpxFile.gpxMinLon + gpxFile.gpxMaxLon) / 2);
            // The heading runs from startTravel toward the box centre and is moved into 0..360,
            // e.g. -30 becomes 330.
            direction = tool.calBearing(startTravel.lat, startTravel.lon, endTravel.lat, endTravel.lon);
            if (direction < 0) direction += 360;
            strCoord = String.format(strLookAt, endTravel.lon, endTravel.lat, 0.0, direction, 60.0, rangeMax + cameraEleAdd, strDatum);
            out.write(strCoord + "\n");
        } else {
            // Without tracks the view uses heading 135 and range 5000, and strCoord stays empty so
            // the tour's opening FlyTo carries no view.
            direction = 135;
            rangeMax = 5000;
            strCoord = "";
        }
        //動態展示
        if (isGEfile) {
            //Start create Tour
            batchHandle.sendmsgSetMaxValue(lstTravel.size(), "4.製作巡航腳本");
            // The tour is a Playlist of FlyTo, Wait and AnimatedUpdate steps played in order; an
            // AnimatedUpdate does not pause the list, so updates with a duration and delay play
            // during the following FlyTo.
            out.write("<gx:Tour>\n");
            out.write(String.format(MyConstant.KML_DOCUMENT_TAG[4], "play me!"));
            // The first FlyTo has duration 0, an instant jump to the overall view, followed by a 1
            // s hold.
            out.write("  <gx:Playlist>\n");

            //update
            out.write(String.format(strFlyTo, 0.0, strCoord));
            out.write(String.format(kmlWait, 1.0));// 視角先立

            batchHandle.sendmsgShowDesc("畫落差圖");
            String strChartUPdate = "";
            // KMZ only: the title overlay is hidden, the chart image shows for chartStartTimes
            // seconds, then the title appears; strChartUPdate is kept for the ending.
            if (isKmz){
                if (tool.isNotEmptyString(gpxTitle)){//準備標題
                    markerBitmap = drawTitle(gpxTitle);
                    if (markerBitmap != null) {
                        file = tool.saveBitmap2Picture(markerBitmap, NAME_TITLE, "png", 100);
                        if (file != null) {
                            String aPath = file.getAbsolutePath();
                            tool.movePath(aPath, strModelPath);
                        }
                    }
                }
                // Makes the title overlay transparent while the chart plays.
                out.write(String.format(kmlChange,"", String.format(kmlChangePhoto,NAME_TITLE,"00ffffff", PATH_TITLE)));

                //準備圖表
                if (null != trackUtils.viewXY) {
                    // Margins are reinitialised before the 1920x1080 chart with description is
                    // drawn.
                    trackUtils.viewXY.iniMarginSpace();
                }
                chartBitmap = trackUtils.getChartAndDesc(1920, 1080, 48, 36, 30, recLineColor, true,true,true, true,true);
                file = tool.saveBitmap2Picture(chartBitmap, "chart", "png", 100);
                if (file != null) {
                    String path0 = file.getAbsolutePath();
                    strChartUPdate = "files/" + file.getName();
                    tool.movePath(path0, strModelPath);
                    strChartUPdate = String.format(kmlChange,"",String.format(kmlChangePhoto,NAME_PHOTO,"ffffffff",strChartUPdate));
                    if (chartStartTimes > 0) {
                        out.write(strChartUPdate);
                        out.write(String.format(kmlWait, chartStartTimes * 1.0));
                        // The same update with colour 00ffffff hides the photo overlay again.
                        out.write(strChartUPdate.replace("ffffffff", "00ffffff"));
                    }
                }


                //顯示標題
                out.write(String.format(kmlChange,"",String.format(kmlChangePhoto,NAME_TITLE,"ffffffff",PATH_TITLE)));
                out.write("\n");
            }

            //背景線條與泡泡
            out.write(String.format(kmlChange, "", movingIconName.equals("圓點") ?
                            String.format("<IconStyle targetId=\"man_s\"><scale>%.2f</scale><color>%x</color></IconStyle>", 1.25, tool.RGB2BGR(trackColor)) :
                            String.format(kmlChangeIcon, "man_s", 1.25)));
            //圖示路徑
            out.write(String.format(kmlChange, "", "<LineStyle targetId=\"o_route\"><color>50dfdfdf</color></LineStyle>"));
            // The moving icon is enlarged to 1.25 ("圓點" is also recoloured to trackColor); the
            // full route is dimmed to translucent grey, and the path_w line style gets trackWidth
            // and trackColor so the walked part stands out.
            out.write(String.format(kmlChange, "", String.format("<LineStyle targetId=\"path_w\"><width>%d</width><color>%x</color></LineStyle>", trackWidth, tool.RGB2BGR(trackColor))));
            out.write("\n");

            //場景展開整個地圖
            if (spacesTimes > 0) {
                // Intro: fly out to range 13136000 in 1 s, then zoom in. With spacesTimes at least
                // 6 and rangeMax at most 60000, the zoom goes to 1.2e6 over spacesTimes - 2 s,
                // then to 20.05 * rangeMax in 1 s; otherwise straight to rangeMax over spacesTimes
                // s.
                out.write(String.format(strFlyTo, 1.0, String.format(strLookAt, endTravel.lon, endTravel.lat, 0.0, 0.0, 0.0, 13136000.0, "")));
                out.write(String.format(kmlWait, 1.0));
                if (spacesTimes >= 6 && (rangeMax * 20) <= 1.2e6) {
                    out.write(String.format(strFlyTo, (float) (spacesTimes - 2), String.format(strLookAt, endTravel.lon, endTravel.lat, 0.0, 0.0, 0.0, 1.2e6, "")));
                    out.write(String.format(kmlWait, 0.5));
                    out.write(String.format(strFlyTo, 1.0, String.format(strLookAt, endTravel.lon, endTravel.lat, 0.0, 0.0, 0.0, 20.05 * rangeMax, "")));
                    out.write(String.format(kmlWait, 0.5));
                } else {
                    out.write(String.format(strFlyTo, (float) spacesTimes, String.format(strLookAt, endTravel.lon, endTravel.lat, 0.0, 0.0, 0.0, rangeMax, "")));
                    out.write(String.format(kmlWait, 0.5));
                }

                //場景確定距離(可觀看整個軌跡)
                out.write(String.format(strFlyTo, 1.0, String.format(strLookAt, endTravel.lon, endTravel.lat, 0.0, 0.0, 0.0, rangeMax, "")));
                out.write(String.format(kmlWait, 3.0));

                //場景轉回正確的軌跡起始點
                out.write(String.format(strFlyTo, 1.0, String.format(strLookAt, endTravel.lon, endTravel.lat, 0.0, direction, (float) ringTilt, rangeMax, "")));
                out.write(String.format(kmlWait, 1.0));
                out.write("\n");

            }
            //drawOrder
            if (titleAlpha > 255)
                out.write(String.format(kmlChange,"",String.format(kmlChangePhoto,NAME_TITLE,"00ffffff",PATH_TITLE)));

            //轉圈圈
            if (ringStartTimes > 0) {
                // eleMin = max(rangeMax + cameraEleAdd, 700). For ringTilt of 30 or more, the
                // horizontal offset is 0.75 * eleMin and the height that offset times cot(tilt);
                // below 30, the height is 0.75 * eleMin and the offset eleMin * tan(tilt). E.g.
                // 2000 at tilt 45 gives 1500 and 1500.
                degreeTimeFences = (double) ringStartTimes / (360.0 / degreeFence);
                eleMin = Math.max(rangeMax + cameraEleAdd, 700);
                if (ringTilt >= 30) {
                    fence = eleMin * 0.75;
                    eleMax = fence / Math.sin(ringTilt * Math.PI / 180) * Math.sin((90 - ringTilt) * Math.PI / 180);
                } else {
                    eleMax = eleMin * 0.75;
                    fence = eleMin / Math.sin((90 - ringTilt) * Math.PI / 180) * Math.sin(ringTilt * Math.PI / 180);
                }
                eleMin = fence;
                // Each step places the camera eleMin from the centre at bearing direction + 180 +
                // d, then subtracts 180 for the heading so it faces the centre: direction 30, d 0
                // gives position bearing 210 and heading 30. The altitude adds gpxMaxEle.
                for (float d = 0; d < 360; d = d + degreeFence) {
                    fence = direction + 180 + d;
                    if (fence >= 360) fence = fence - 360;
                    bearing = fence;
                    LatLong latlon = tool.calTargetPos(endTravel.lat, endTravel.lon, eleMin, bearing);
                    fence -= 180;
                    if (fence < 0) fence += 360;
                    out.write(String.format(strFlyTo, degreeTimeFences, String.format(kmlCamera, latlon.longitude, latlon.latitude, eleMax + gpxFile.gpxMaxEle, fence, (double) ringTilt)));
                }
                out.write(String.format(kmlWait, 0.5));
                out.write("\n");
            }

            //圖表上升
            if (isUseChartEle) {
                // Chart shown opaque; cursor lines at alpha aa so the chart stays visible under
                // them.
                out.write(String.format(kmlChange,"",String.format(kmlChangePhoto,"ele","ffffffff", "files/" + "ele" + ".png")));
                out.write(String.format(kmlChange,"",String.format(kmlChangePhoto,"vLine","aaffffff","files/" + "vLine" + ".png")));
                out.write(String.format(kmlChange,"",String.format(kmlChangePhoto,"hLine","aaffffff","files/" + "hLine" + ".png")));
                out.write("\n");
            }

            //對準小綠人
            out.write(String.format(strFlyTo, 0.5, String.format(strLookAt, startTravel.lon, startTravel.lat, 0.0, direction, 60.0, 200.0, "")));
            // Holds 1 s on a close view of the start (range 200, tilt 60) before pulling back to
            // range 1000 at cameraTilt.
            out.write(String.format(kmlWait, 1.0));

            //拉遠到視距
            out.write(String.format(strFlyTo, 0.5, String.format(strLookAt, startTravel.lon, startTravel.lat, 0.0, direction, (double) cameraTilt, 1000.0, "")));
            out.write(String.format(kmlWait, 1.0));
            out.write("\n");

            //巡航
            fence = playTimeFence;
            // halfFence makes the first camera move come after half a fence of seconds (2 s for 4)
            // and every later one after a full fence.
            double halfFence = fence / 2;

            int num = lstTravel.size();
            if (num > 0) {
                batchHandle.sendmsgSetMaxValue(lstTravel.size(), "5.巡航移動");
                travel0 = lstTravel.get(0);
                travel = travel0;
                // markerIndex is the next photo marker with time and photo, or -1 when none
                // remain.
                markerIndex = getNextMarkerIndex(0);
                disMarkerTime = 0; //累計距離(鏡頭)
                disTime = 0;//累計時間
                disEle = 0;//累計距離(落差圖)
                finEle = travel0.ele;
                // lastEleIndex keeps the filter from running twice on the same point when a photo
                // step repeats an index.
                int lastEleIndex = -1;
                for (i = 0; i < num && batchHandle.isJobContinue; i++) {
                    batchHandle.okSize++;
                    batchHandle.sendmsgSetOKvalue(batchHandle.okSize);
                    //path
                    //- Animation / Update
                    if (i < num-1) {
                        travel = lstTravel.get(i+1);
                        // A point that starts a new track only becomes the next segment start; no
                        // segment joins it to the previous track.
                        if (travel.path.equals("NEW")) {//開始新的path
                            travel0 = travel;
                            continue;
                        }
                        pathDistance = tool.calDistance(travel0.lat, travel0.lon, travel.lat, travel.lon);

                        // Segment seconds are distance times playFactor rounded to 5 decimals,
                        // e.g. 50 m at 0.002 s/m gives 0.1 s. Both updates start after disTime,
                        // the seconds queued since the last camera move, so segments draw one
                        // after another during the next FlyTo.
                        pathTime = Math.round(pathDistance * playFactor * 100000) / 100000.0;
                        strTour = String.format(kmlDuration, pathTime, disTime);
                        out.write(String.format(kmlChange, strTour, String.format(kmlChangePath, i, travel0.lon, travel0.lat, travel.lon, travel.lat)));//路線
                        out.write(String.format(kmlChange, strTour, String.format(kmlChangePoint, "man_pos", travel.lon, travel.lat, 0, "")));//移動位置
                        //圖表上升
                        if (isUseChartEle) {
                            // vLine x follows cumulative distance as dotX0 + dotRateX * disEle,
                            // and hLine y the filtered elevation as dotY0 + (finEle - eleMinY) *
                            // dotRateY.
                            disEle += pathDistance;
                            if (i > lastEleIndex) finEle = tool.eleLowPassFilter(travel.ele, finEle);
                            out.write(String.format(kmlChange, strTour, String.format(kmlChangEle,"vLine", dotX0 + dotRateX * disEle, eleY0)));
                            out.write(String.format(kmlChange, strTour, String.format(kmlChangEle,"hLine", eleX0 + 1.0 / 100, dotY0 + (finEle - eleMinY) * dotRateY)));//落差百分比

                        }

                        disTime += pathTime;
                        disMarkerTime += pathDistance;
                        travel0 = travel;
                        lastEleIndex = i;
                    }

                    //下一張照片時間已到
                    boolean isPic = isKmz && slidePlayTimes > 0 && markerIndex >= 0
                            && lstPicture.get(markerIndex).time.compareTo(travel.time) < 0;
                    // A photo is due when its time sorts before the current point's. A camera move
                    // happens once half or a full fence of queued seconds has built up, at the
                    // last point, or before a photo. It looks at the point from startTravel's
                    // bearing, at least totTimes away, flying disTime - pathTime then waiting
                    // pathTime: 4 s gives 3 + 1, 2 s gives 1.5 + 0.5.
                    if (disTime >= halfFence || i == num-1|| isPic) {
                        bearing = tool.calBearing(startTravel.lat, startTravel.lon, travel.lat, travel.lon);
                        rangeDistance = Math.max(totTimes, disMarkerTime);
                        //ball rotate camera
                        strTour = String.format(strLookAt, travel.lon, travel.lat, 0.0, bearing, (double) cameraTilt, rangeDistance, "");
                        pathTime = 1.0;
                        if (disTime <= 3.0) {
                            pathTime = disTime * 0.25;
                        }
                        out.write(String.format(strFlyTo, disTime - pathTime, strTour));
                        if (pathTime > 0)
                            out.write(String.format(kmlWait, pathTime));

                        out.write("\n");
                        //Reflash
                        disTime = 0;
                        disMarkerTime = 0;
                        halfFence = fence;
                    }
                    // Photo sequence: show the tip (for the chart location also move it next to
                    // the cursor), show marker_N.png in the title overlay, enlarge the icon to at
                    // least 2 and raise its point by 50, fly to the marker, show the photo for
                    // slidePlayTimes s, then restore icon, height, photo, title and tip.
                    if (isPic) {//有時間有圖的才顯示
                        GpxMarker gpxMarker = lstPicture.get(markerIndex);
                        rangeDistance = Math.max(totTimes, disMarkerTime);

                        bearing = tool.calBearing(startTravel.lat, startTravel.lon, gpxMarker.lat, gpxMarker.lon);
                        if (!markerTip.equals("無")) {
                            if (markerTipLoc.contains("底" )) {
                                // tip_N.png is found by turning marker_N into tip_N.
                                out.write(String.format(kmlChange,"",String.format(kmlChangePhoto,NAME_TIP,"ffffffff","files/" + gpxMarker.name.replace("marker_", NAME_TIP+"_") + ".png")));
                            } else if (markerTipLoc.contains("落差")) {
                                out.write(String.format(kmlChange,"",String.format(kmlChangePhoto,NAME_TIP,"ffffffff","files/" + gpxMarker.name.replace("marker_", NAME_TIP+"_") + ".png")));
                                out.write(String.format(kmlChange,"",String.format(kmlChangEle,"tip",dotX0+dotRateX*disEle+0.005,dotY0+(finEle-eleMinY)*dotRateY+0.005)));
                            }
                        }

                        //標記圖
                        out.write(String.format(kmlChange,"",String.format(kmlChangePhoto,NAME_TITLE,"ffffffff","files/" + gpxMarker.name + ".png")));
                        //符號放大
                        out.write(String.format(kmlChange, "", String.format(kmlChangeIcon, gpxMarker.name, Math.max(2.0, markerScale * 2.5))));

                        //文字升高
                        out.write(String.format(kmlChange, "", String.format(kmlChangePoint, "pt_" + gpxMarker.name, gpxMarker.lon, gpxMarker.lat, markerEle + 50, tool.addXMLtag("gx:drawOrder", "9"))));

                        //remarkLine
                        out.write(String.format(strFlyTo, 0.5, String.format(strLookAt, gpxMarker.lon, gpxMarker.lat, 0.0, bearing, (double) cameraTilt, rangeDistance, "")));
                        out.write(String.format(kmlWait, 0.5));

                        //pict
                        out.write(String.format(kmlChange,"",String.format(kmlChangePhoto,NAME_PHOTO,"ffffffff", gpxMarker.picPath)));
                        out.write(String.format(kmlWait, slidePlayTimes * 1.0));

                        //符號恢復
                        out.write(String.format(kmlChange, "", String.format(kmlChangePoint, "pt_" + gpxMarker.name, gpxMarker.lon, gpxMarker.lat, markerEle, tool.addXMLtag("gx:drawOrder", "1"))));
                        out.write(String.format(kmlChange, "", String.format(kmlChangeIcon, gpxMarker.name, markerScale)));
                        out.write(String.format(kmlChange,"",String.format(kmlChangePhoto,NAME_PHOTO,"00ffffff", gpxMarker.picPath)));
                        //title.
                        out.write(String.format(kmlChange,"",String.format(kmlChangePhoto,NAME_TITLE, titleAlpha > 255 ? "00ffffff" : "ffffffff",PATH_TITLE)));
                        // The tip is hidden by making it transparent; its href becomes the title
                        // image.
                        out.write(String.format(kmlChange, "", String.format(kmlChangePhoto, NAME_TIP, "00ffffff", "files/" + NAME_TITLE + ".png")));

                        out.write("\n");

                        //紀錄下一個圖檔
                        markerIndex = markerIndex + 1;
                        // Move to the next photo marker and repeat the same point with i--, so
                        // several photos due before one point are all shown before the route
                        // continues; the repeated segment has zero length because travel0 already
                        // equals travel.
                        markerIndex = getNextMarkerIndex(markerIndex); //取得有照片marker順序
                        i--;

                        disTime = 0;
                        disMarkerTime = 0;
                        halfFence = fence;
                    }
                }
                out.write("\n");

                if (!batchHandle.isJobContinue) {
                    stopJob();
                    return;
                }
                // Closing view at the last point in time order, after which the chart and cursor
                // lines are hidden.
                travel = lstTravel.get(lstTravel.size() - 1);
                //finalTravel
                out.write(String.format(strFlyTo, 1.0, String.format(strLookAt, travel.lon, travel.lat, 0.0, 0.0, 60.0, 200.0, "")));
                out.write(String.format(kmlWait, 1.5));
                out.write("\n");

                if (isUseChartEle){
                    out.write(String.format(kmlChange,"",String.format(kmlChangePhoto,"ele","00ffffff","files/" + "ele" + ".png")));
                    out.write(String.format(kmlChange,"",String.format(kmlChangePhoto,"vLine","00ffffff","files/" + "vLine" + ".png")));
                    out.write(String.format(kmlChange,"",String.format(kmlChangePhoto,"hLine","00ffffff","files/" + "hLine" + ".png")));
                    out.write("\n");
                }
            }


            // Returns to the overall LookAt, which is empty when there are no tracks.
            out.write(String.format(strFlyTo, 1.5, strCoord));
            out.write("\n");

            //場景轉一圈
            if (ringEndTimes > 0) {
                out.write(String.format(kmlWait, 1.0));
                // The end ring uses the same geometry as the opening ring but steps d down from
                // 360, turning the other way.
                degreeTimeFences = (double) ringEndTimes / (360.0 / degreeFence);
                eleMin = Math.max(rangeMax + cameraEleAdd, 700);
                if (ringTilt >= 30) {
                    fence = eleMin * 0.75;

                    eleMax = fence / Math.sin(ringTilt * Math.PI / 180) * Math.sin((90 - ringTilt) * Math.PI / 180);
                } else {
                    fence = eleMin / Math.sin((90 - ringTilt) * Math.PI / 180) * Math.sin(ringTilt * Math.PI / 180);
                    eleMax = eleMin * 0.75;
                }
                eleMin = fence;
                for (float d = 360; d > 0; d = d - degreeFence) {
                    fence = direction + 180 + d;
                    if (fence >= 360) fence = fence - 360;
                    bearing = fence;
                    LatLong latlon = tool.calTargetPos(endTravel.lat, endTravel.lon, eleMin, bearing);
                    fence -= 180;
                    if (fence < 0) fence += 360;
                    out.write(String.format(strFlyTo, degreeTimeFences, String.format(kmlCamera, latlon.longitude, latlon.latitude, eleMax + gpxFile.gpxMaxEle, fence, (double) ringTilt)));

                }
                out.write("\n");
            }

            batchHandle.sendmsgSetMaxValue(lstPicture.size(), "6.製作照片播放腳本");
            // KMZ ending: after 2 s, hide the title, show the chart for chartEndTimes s, hide it
            // and show the title again.
            if (isKmz){
                out.write(String.format(kmlWait, 2.0));

                if (chartEndTimes > 0) {
                    out.write(String.format(kmlChange,"",String.format(kmlChangePhoto,NAME_TITLE,"00ffffff",PATH_TITLE)));
                    out.write(strChartUPdate);
                    out.write(String.format(kmlWait, chartEndTimes * 1.0));
                    out.write(strChartUPdate.replace("ffffffff", "00ffffff"));
                    out.write(String.format(kmlChange,"",String.format(kmlChangePhoto,NAME_TITLE,"ffffffff",PATH_TITLE)));
                    out.write("\n");
                }
            }
            out.write("  </gx:Playlist>\n");
            out.write("</gx:Tour>\n");

        }//end If Google earth
        //save kml file
        outKMLtail();
        out.close();
        tool.scanFile(exportFileName);

        //completeWrite
        if (!strExt.equals("all") && !isKmz) {//ALL 無法訊息
            // KMZ exports report only after zipping, in outputKMZfile.
            if (mListener != null) mListener.endExport();
            else
                batchHandle.sendmsgShowDailogMessage("匯出檔案", "匯出KML檔到:\n" + exportFileName);
        }

        // Only the last bitmap held by each of these variables is recycled here.
        tool.recycleBitmap(markerBitmap);//標題或標記圖
        tool.recycleBitmap(tipBmp);
        tool.recycleBitmap(chartBitmap);
        tool.recycleBitmap(bmp);
    }

    /**
     * FileWriter writes in the platform default charset.
     */
    public void newBufferedWriter(File file) throws IOException {
        out = new BufferedWriter(new FileWriter(file));
    }
    /**
     * Big5 output for CSV; through OutputStreamWriter, characters Big5 cannot encode are replaced
     * rather than causing an error.
     */
    public void newBufferedWriterBig5(File file) throws IOException {
        out = new BufferedWriter( new OutputStreamWriter( new FileOutputStream(file),"Big5"));
    }

    /**
     * Writes the document header pieces in a fixed order, then the three shared styles that
     * placemarks refer to.
     */
    public void outKMLhead(String docname) throws IOException {
        out.write(MyConstant.KML_DOCUMENT_TAG[0]);//標頭, 編碼
        out.write(MyConstant.KML_DOCUMENT_TAG[1]);
        out.write(String.format(MyConstant.KML_DOCUMENT_TAG[2], WADI_VERSION));
        out.write(MyConstant.KML_DOCUMENT_TAG[3]);
        out.write(String.format(MyConstant.KML_DOCUMENT_TAG[4], docname));//名字
        out.write(String.format(MyConstant.KML_DOCUMENT_TAG[5], docname));//描述
        out.write(MyConstant.KML_DOCUMENT_TAG[6]);

        out.write(MyConstant.KML_STYLE_TAG[0]);//Normal mark
        out.write(MyConstant.KML_STYLE_TAG[1]);//Point mark
        out.write(MyConstant.KML_STYLE_TAG[2]);//Point Yellow Mark

    }
    //folder_head
    public void outKMLFolderHead(String folderName) throws IOException {
        // Opens a Folder with the given name; each call needs a matching outKMLFolderTail.
        out.write(MyConstant.KML_DOCUMENT_TAG[7]);
        out.write(String.format(MyConstant.KML_DOCUMENT_TAG[4], folderName));//名字
    }
    //folder_tail
    public void outKMLFolderTail() throws IOException {
        out.write(MyConstant.KML_DOCUMENT_TAG[8]);
    }
    //footer
    public void outKMLtail() throws IOException {
        // Closes the document and KML root; out stays open for the caller to close.
        out.write(MyConstant.KML_DOCUMENT_TAG[9]);
        out.write(MyConstant.KML_DOCUMENT_TAG[10]);
    }

    //write-line
    public void outLine(String txt) throws IOException {
        out.write(txt);
    }

    /**
     * Acts only after a cancel: tells the listener, then closes out and sends message -8 with the
     * interruption text; a close failure becomes a RuntimeException on the export thread. Without
     * an open writer only the listener is called.
     */
    private void stopJob() {
        //中斷時關閉檔案並通知
        if (!batchHandle.isJobContinue ) {
            if (mListener != null) mListener.endExport();
            if (out!=null) {
                try {
                    out.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                batchHandle.strHandleMessage = "中斷執行...";
                batchHandle.sendMessage(-8);
            }
        }
    }

    //Point picIndex
    private int getNextMarkerIndex(int oldIndex) {
        // Linear search from oldIndex for an entry with both time and picPath; -1 means no photo
        // remains.
        int i;
        GpxMarker marker;
        for (i=oldIndex; i<lstPicture.size();i++) {
            marker = lstPicture.get(i);
            if (!tool.isEmptyString(marker.time) && !tool.isEmptyString(marker.picPath)) return i;
        }
        return -1;
    }

    /**
     * Builds the attribute with a leading space, ready to drop into a tag template.
     */
    private String addId(String id){
        return String.format(" id=\"%s\"", id);
    }

    /**
     * Close failures are only printed, so the caller's own error message still shows.
     */
    private void closeWriter() {
        if (out == null) return;
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * path "NEW" on a stored point marks a track start for the tour.
     */
    private void addTravelPoint(double lat, double lon, double ele, String time, String type, String path) {
        GpxPoint gpoint = new GpxPoint(lat, lon, ele, time, type, path);
        lstTravel.add(gpoint);
    }

    /**
     * The empty-title check shows a message and returns null, which every caller treats as a
     * reason to stop.
     */
    private File getSaveFile(String fileTitle, String exName, String ext) {
        //是否有記錄, 無記錄取消功能
        if (tool.isEmptyString(fileTitle)) {
            batchHandle.sendMsgShowMessage("無錄製記錄可匯出!!");
            return null;
        }
        return tool.changeFilename(fileTitle, exName, ext);
    }

    /**
     * Titles wider than titleWidthPixel are scaled down with "縮小", e.g. 2400 px at 1792 uses a
     * factor of about 0.747, or otherwise redrawn wrapped at that width; titleAlpha above 255
     * draws with alpha 0.
     */
    public Bitmap drawTitle(String str){
        if (tool.isEmptyString(str)) return null;
        Bitmap bmp = tool.drawText(str, titleTextSize, titleTextColor,titleBgColor, titleAlpha>255 ? 0 : titleAlpha, false, 4);
        if (bmp==null || bmp.getWidth() <= titleWidthPixel) return bmp;
        if (titleOverWidth.equals("縮小"))
            bmp = tool.changeBitmapSize(bmp, 1.0f*titleWidthPixel/bmp.getWidth());
        else
            bmp = tool.drawTextLF(str, titleTextSize, titleWidthPixel, titleTextColor, titleBgColor, titleAlpha>255 ? 0 : titleAlpha, false);
        return bmp;
    }

    /*
    顯示畫面圓點的時間與地面高度
     */
    public Bitmap drawMarkerTip(String ISOTime, double ele)
    {
        // Returns null when tips are off ("無"). A local time shorter than 19 characters is
        // dropped; otherwise "時高" keeps HH:mm, "日時高" keeps MM/dd HH:mm, "高" keeps nothing and
        // other values keep the whole string. The text is time, a full-width bar and rounded
        // elevation, e.g. 1234.6 gives 1235m, on a transparent background.
        if (markerTip.equals("無")) return null;
        Bitmap bmp;
        String strStr = String.format("%.0fm", ele);//高度
        String strTime = tool.UTC2Local(ISOTime);//yyyy-MM-dd HH:mm:ss
        if (strTime.length()<19) strTime = "";
        else switch (markerTip)
        {
            case "時高":
                strTime = strTime.substring(11, 16) + " ";
                break;
            case "日時高":
                strTime = strTime.substring(5, 16).replace("-", "/") + " ";
                break;
            case "高":
                strTime = "";
                break;
        }
        strStr = strTime + "｜" + strStr;
        bmp = tool.drawTextList(strStr, tipTextSize, Color.WHITE, 0x00FFFFFF, 0, false, 4);//背景透明
        return bmp;
    }

    /**
     * Builds the marker image from the symbol icon and name through drawTextAndBmp when
     * isUseMarkerSymbol is on, otherwise from text only; an empty name becomes 標記_<index>. For the
     * "標記" location the tip bitmap is merged in with mergeBitmap "H".
     */
    public Bitmap drawMarker(String strTitle, String strIcon, Bitmap tipBmp, int index)
    {
        Bitmap bmp = null;
        //save marker
        int resIcon = tool.getSymbolIcon(strIcon);
        Bitmap icon = tool.resource2Bitmap(resIcon);
        if (!tool.isNotEmptyString(strTitle)) strTitle = String.format("標記_%d", index);
        if (isUseMarkerSymbol)
            bmp = tool.drawTextAndBmp(icon, strTitle, markerTextSize, markerTextColor, markerBgColor, markerAlpha, false);
        else
            bmp = tool.drawText(strTitle, markerTextSize, markerTextColor, markerBgColor, markerAlpha, false, 4);
        if (bmp != null && tipBmp !=null && markerTipLoc.contains("標記"))
            bmp = tool.mergeBitmap(bmp, tipBmp, "H");
        return bmp;

    }

    /**
     * False when no progress handle exists yet.
     */
    public  boolean isJobContinue(){
        if (batchHandle==null) return false;
        else return batchHandle.isJobContinue;
    }

    /**
     * Reloads the tour, marker, title, KMZ and datum settings from the default SharedPreferences,
     * with the field defaults as fallbacks; markerScale and movingIconIdx are recomputed from the
     * loaded values.
     */
    public void readCookies() {
        SharedPreferences cfgMES = PreferenceManager.getDefaultSharedPreferences(mContext);
        totPlayTimes = cfgMES.getInt("GE_TOUR_TOTAL_PLAY_TIMES",30);
        playTimeFence = cfgMES.getInt("GE_TOUR_PLAY_TIME_FENCE",4);

        trackWidth = cfgMES.getInt("GE_TOUR_TRACK_LINE_WIDTH",3);
        trackColor = cfgMES.getInt("GE_TOUR_TRACK_LINE_COLOR",MyConstant.KMLLineColor[3]);
        //Icon
        movingIconName = cfgMES.getString("GE_TOUR_MOVING_ICON", MyConstant.lstMovingIconName[0]);
        movingIconIdx = tool.getListStringIndex(movingIconName,MyConstant.lstMovingIconName);

        //marker
        markerEle = cfgMES.getInt("GE_TOUR_MARKER_ELE", 50);
        markerTextSize = cfgMES.getInt("GE_TOUR_MARKER_TEXT_SIZE", 36);
        markerScale = markerTextSize/36.0;
        markerTextColor = cfgMES.getInt("GE_TOUR_MARKER_TEXT_COLOR", Color.BLACK);
        markerBgColor = cfgMES.getInt("GE_TOUR_MARKER_BG_COLOR", MyConstant.KMLLineColor[3]);
        markerAlpha = cfgMES.getInt("GE_TOUR_MARKER_ALPHA",255);
        markerTip = cfgMES.getString("GE_TOUR_MARKER_TIP", MyConstant.lstMarkerTip[1]);
        markerTipLoc = cfgMES.getString("GE_TOUR_MARKER_TIP_LOCATION", MyConstant.lstMarkerTipLoc[0]);

        cameraTilt = cfgMES.getInt("GE_TOUR_CAMERA_TILT",60);
        cameraEleAdd = cfgMES.getInt("GE_TOUR_CAMERA_ELE_ADD",0);
        slidePct = cfgMES.getInt("GE_TOUR_SLIDE_PCT", 90);
        slidePlayTimes = cfgMES.getInt("GE_TOUR_SLIDE_PLAY_TIMES", 2);
        //Title
        titleX = cfgMES.getFloat("GE_TOUR_TITLE_X", 0.5f);
        titleY = cfgMES.getFloat("GE_TOUR_TITLE_Y", 0.99f);
        titleAlpha = cfgMES.getInt("GE_TOUR_TITLE_ALPHA", 0);
        titleTextColor = cfgMES.getInt("GE_TOUR_TITLE_TEXT_COLOR", Color.WHITE);
        titleBgColor = cfgMES.getInt("GE_TOUR_TITLE_BG_COLOR", MyConstant.KMLLineColor[3]);
        titleTextSize = cfgMES.getInt("GE_TOUR_TITLE_TEXT_SIZE", 48);
        titleWidthPixel = cfgMES.getInt("GE_TOUR_TITLE_WIDTH_PIXEL", 1792);
        titleOverWidth = cfgMES.getString("GE_TOUR_TITLE_OVER_WIDTH", "縮小");

        //時間
        chartStartTimes = cfgMES.getInt("GE_TOUR_CHART_START_TIMES", 4);
        chartEndTimes = cfgMES.getInt("GE_TOUR_CHART_END_TIMES", 4);
        spacesTimes = cfgMES.getInt("GE_TOUR_SPACES_TIMES", 6);
        ringStartTimes = cfgMES.getInt("GE_TOUR_RING_START_TIMES", 10);
        ringEndTimes = cfgMES.getInt("GE_TOUR_RING_END_TIMES", 10);
        ringTilt = cfgMES.getInt("GE_TOUR_RING_TILT", 45);

        isKmzPictureShowInfo = cfgMES.getBoolean("KMZ_PICTURE_SHOW_INFO", false);

        kmzPictureSize = cfgMES.getInt("KMZ_PICTURE_SIZE", 512);
        kmzPictureType = cfgMES.getString("KMZ_PICTURE_TYPE", "png");
        isUseChartEle = cfgMES.getBoolean("GE_TOUR_USE_CHART_ELE", true);
        isUseMarkerSymbol = cfgMES.getBoolean("GE_TOUR_USE_MARKER_SYMBOL", true);
        isMapPicShowSpecialMarker = cfgMES.getBoolean("MAP_PIC_SHOW_SPECIAL_MARKER", false);
        isShowPhotoMarker = cfgMES.getBoolean("GE_TOUR_SHOW_PHOTO_MARKER", true);
        chartMarkerShowType = cfgMES.getString("CHART_MARKER_SHOW_TYPE", "ALL");
        MY_NAME = cfgMES.getString("I_AM_HERE_MY_NAME", "");
        secondDatum = cfgMES.getString("SECOND_DATUM_SYSTEM", "不需要");
        recLineColor = cfgMES.getInt("REC_LINE_COLOR", defRecLineColor);
     }
     /**
      * Once set, completion calls endExport instead of showing the completion dialog, and stopJob
      * also calls it on cancel.
      */
     public void setmListener(OnEndExport listener) {
        this.mListener =  listener;
    }
}
