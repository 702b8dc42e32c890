/*
 * Loads tracks and markers from a GPX, KML or KMZ file, or from the TRKPT and WPT tables of the
 * wadi database, into the public lists lstTrack and lstMarker, then derives summary figures such
 * as the bounding box, date span, distance, time and elevation gain and loss. A file import flows
 * from importFromFilePath, through unzipKMZfile and importDocKml for KMZ files, to importFromFile
 * and parseXML. parseXML sends a root element named kml to placemark parsing and any other root to
 * GPX trkseg, rte and wpt parsing, with staticTrack computing statistics and adding start, end and
 * milestone markers. Files above the size threshold are parsed on a worker thread that shares the
 * progress counters and the result lists with the handler. The handler shows progress and errors
 * and, on the end message, calls afterImport, which notifies the OnEndImport listener.
 */
package tw.fenvitia.balawu.toolbox;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.mapsforge.core.model.LatLong;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import tw.fenvitia.balawu.wadi.WadiDBHelper;

/**
 * The public result fields and lists are filled in place by one import at a time; a single
 * instance is reset through initialGpxFile before reuse.
 */
public class GpxFile {
    /**
     * Message codes carried in Message.what from sendMsg to handler.handleMessage; START opens or
     * resizes the progress dialog, ING updates it and END closes it and finishes the import.
     */
    private static final int HANDLE_IMPORT_START = 0;
    private static final int HANDLE_IMPORT_ING = 1;
    private static final int HANDLE_IMPORT_END = 2;

    private static final int HANDLE_FINISH = 90;
    private static final int HANDLE_SHOW_ERROR = -8;

    /**
     * Progress dialog created by startDailogProgressBar and set back to null by closeProgressBar,
     * so it exists only between a START and an END message.
     */
    Context mContext;
    BalaTool tool;
    DailogProgressBar dailogPb;

    /**
     * File name at first, replaced by the metadata name from getGpxMetaName once the XML root is
     * parsed, and by the database name in importFromDB.
     */
    public String gpxName;
    public Date gpxMinDate;
    public Date gpxMaxDate;

    /**
     * Bounding box over all track points and markers, started at sentinels outside the valid
     * coordinate range by initialStaticValue so the first calLatLonRange call replaces them.
     */
    public double gpxMinLat;
    public double gpxMinLon;
    public double gpxMaxLat;
    public double gpxMaxLon;
    /**
     * Raw minimum and maximum elevation, while gpxUpEle and gpxDownEle sum the rises and falls of
     * the low-pass filtered elevation built in setMinMaxEle.
     */
    public double gpxMinEle;
    public double gpxMaxEle;
    public double gpxUpEle;
    public double gpxDownEle;

    public boolean isFromDB = false;
    /**
     * Set true right after a synchronous parse, or by afterImport when a threaded import finishes
     * through the handler.
     */
    public boolean isEndImport = false;

    public List<GpxMarker> lstMarker = new ArrayList<>();
    public List<GpxTrack> lstTrack = new ArrayList<>();
    private OnEndImport mListener;

    public String filePath = "";

    /**
     * Starts true in initialGpxFile and becomes false only through fileError.
     */
    public boolean isSuccess;
    /**
     * Sum of per-track durations in milliseconds; gaps between tracks are not included because
     * each track adds only its own max minus min time.
     */
    public long gpxTimes = 0;
    /**
     * Total distance in metres, summed from each track's distance in staticTrack; the end-marker
     * note divides it by 1000 to show kilometres.
     */
    public double gpxDistance = 0f;
    /**
     * Milestone spacing in kilometres, overwritten by readCookies in the constructor; a value of 0
     * or less turns milestones off in calMileStone.
     */
    private int mileStoneInterval = 1;
    /**
     * Milestone spacing in metres, always mileStoneInterval times 1000 after readCookies.
     */
    private int miterInterval = 1000;
    /**
     * Cumulative distance in metres at which calMileStone next places markers; lastMileStone holds
     * the kilometre number of the last milestone placed.
     */
    private int nextMileStone = 1000;
    private int lastMileStone = 0;
    /**
     * When true, milestone numbering and distance carry on from one track into the next; when
     * false, staticTrack restarts both for each track.
     */
    private boolean isAccumulateMiles = true;
    private boolean isOnlyMarker = false;

    //for handler progress
    int elemSize = 0;
    int okSize = 0;
    int updateSize = 0;
    String strHandleMessage = "";
    /**
     * Cleared by the progress dialog's button; every parsing loop checks it, so clearing it cuts
     * the import short and the END message then shows an abort message.
     */
    boolean isJobContinue = true;

    public boolean isUseThread = false;
    //強迫不使用thread匯入
    public boolean isNeverUseThread = false;
    /**
     * Threshold in megabytes; importFromFile compares it with the file length in bytes, e.g. 5
     * gives 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    int bigFileSize = 5;
    /**
     * Directory prefix ending with a separator; importDocKml appends doc.kml to it and image src
     * paths in KML descriptions are resolved against it.
     */
    String savePath = ""; //for doc.kml and images
    //rdp的factor值
    public float rdpFactor = 1.5f;
    //是否需要執行靜態建檔作業
    private boolean isNeedStatic = true;
    /**
     * pctFactor is how many processed elements make one progress step and nextFactor is the okSize
     * at which checkSendMsg next posts an update.
     */
    private int pctFactor = 1;
    private int nextFactor = 1;
    //總高度計算公式(lowPassFilter)
    private double newEle;
    private double lastNewEle;

    /**
     * Only takes effect for imports started after the call, because each import path checks the
     * flag before calling staticTrack.
     */
    public void setIsNeedStatic(boolean isNeedStatic) {
        this.isNeedStatic = isNeedStatic;
    }

    //for import from database
    WadiDBHelper wadiDBHelper;
    SQLiteDatabase wadiDB;
    /**
     * Maps a KML style id to its KML colour string; filled by getStyleColor and read by the
     * styleUrl case in importKMLPlaceMark.
     */
    Map<String, Object> mapStyleColor;

    /**
     * The handler field is created while this constructor runs, so it is bound to the constructing
     * thread's Looper, and the no-argument Handler constructor throws when that thread has none.
     */
    public GpxFile(Context context) {
        mContext = context;
        initialGpxFile();
    }

    /**
     * Resets settings from preferences, the only-marker flag, the success flag, the statistics and
     * both lists, so one instance can be reused for another import.
     */
    public void initialGpxFile() {
        tool = new BalaTool(mContext);

        readCookies();

        isOnlyMarker = false;
        isSuccess = true;
        initialStaticValue();
        if (lstTrack == null) {
            lstTrack = new ArrayList<>();
        } else {
            lstTrack.clear();
        }
        if (lstMarker == null) {
            lstMarker = new ArrayList<>();
        } else {
            lstMarker.clear();
        }
    }

    /**
     * Puts every statistic back to its start value; staticTrack calls it first, which also
     * discards any bounding box collected before that call.
     */
    public void initialStaticValue() {
        gpxDistance = 0;
        gpxTimes = 0;
        lastNewEle = 0;
        newEle = 0;
        // 9999 lets any real elevation lower the minimum, while a maximum of 0 only rises for
        // positive elevations.
        gpxMinEle = 9999;
        gpxMaxEle = 0;
        gpxUpEle = 0;
        gpxDownEle = 0;

        gpxMinLat = 999;
        gpxMinLon = 999;
        gpxMaxLat = -999;
        gpxMaxLon = -999;

        gpxMinDate = null;
        gpxMaxDate = null;
    }

    /**
     * Builds tracks and markers synchronously from the database, so no thread, progress dialog or
     * handler message is involved, and the listener is called directly at the end.
     */
    public void importFromDB(int gpxID) {
        isFromDB = true;
        wadiDBHelper = WadiDBHelper.getInstance(mContext, null, 3);
        wadiDB = wadiDBHelper.getWritableDatabase();
        filePath = "";
        isUseThread = false;
        isJobContinue = true;
        okSize = 0;
        GpxTrack track = new GpxTrack();
        gpxName = wadiDBHelper.getGpxName(gpxID);
        // Rows are ordered by TRK_ID first so that all points of one track arrive together; the
        // loop below relies on this to cut tracks at each change of TRK_ID.
        String sql = "SELECT * FROM TRKPT "
                + "WHERE GPX_ID=" + gpxID
                + " ORDER BY TRK_ID, TRKSEQ_ID, TIME, _id";
        Cursor cursor = wadiDB.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            // Start value that differs from real track ids, so the first row opens a new named
            // track; the empty track created before the loop is dropped because it has no points.
            int iTrkID = -9;
            do {
                int TRK_ID = cursor.getInt(cursor.getColumnIndex("TRK_ID"));
                double LAT = cursor.getDouble(cursor.getColumnIndex("LAT"));
                double LON = cursor.getDouble(cursor.getColumnIndex("LON"));
                double ELE = cursor.getDouble(cursor.getColumnIndex("ELE"));
                String TIME = cursor.getString(cursor.getColumnIndex("TIME"));
                if (tool.isEmptyString(TIME)) {
                    TIME = "";
                }
                // On each change of TRK_ID the finished track is kept if it has points and a new
                // one is named from the database; e.g. TRK_ID values 1,1,2 give two tracks of two
                // and one points.
                if (TRK_ID != iTrkID) {
                    if (track.lstPoint.size() > 0)
                        lstTrack.add(track);
                    track = new GpxTrack();
                    track.name = wadiDBHelper.getTrkName(gpxID, TRK_ID);
                    iTrkID = TRK_ID;
                }
                track.addPoint(LAT, LON, ELE, TIME);
            } while (cursor.moveToNext());

            // Flushes the last track, which the loop never closes because no further TRK_ID change
            // follows it.
            if (track.lstPoint.size() > 0) {
                lstTrack.add(track);
            }
        }
        cursor.close();

        // Runs before the waypoints are read, because staticTrack resets the bounding box and
        // would otherwise drop the waypoint coordinates added below.
        if (isNeedStatic) {
            staticTrack();
        }

        sql = "SELECT * FROM WPT "
                + "WHERE GPX_ID=" + gpxID;
        cursor = wadiDB.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                double LAT = cursor.getDouble(cursor.getColumnIndex("LAT"));
                double LON = cursor.getDouble(cursor.getColumnIndex("LON"));
                double ELE = cursor.getDouble(cursor.getColumnIndex("ELE"));
                String TIME = cursor.getString(cursor.getColumnIndex("TIME"));
                if (tool.isEmptyString(TIME)) {
                    TIME = "";
                }
                String NAME = cursor.getString(cursor.getColumnIndex("NAME"));
                // A waypoint with no name gets a fixed default label so every marker has a title.
                if (NAME == null) {
                    NAME = "標記";
                }
                String CMT = cursor.getString(cursor.getColumnIndex("CMT"));
                String SYMBOL = cursor.getString(cursor.getColumnIndex("SYMBOL"));
                String PATH = cursor.getString(cursor.getColumnIndex("PATH"));
                if (tool.isEmptyString(SYMBOL)) {
                    SYMBOL = "";
                }
                lstMarker.add(new GpxMarker(LAT, LON, ELE, TIME, NAME, CMT, SYMBOL, PATH));
                calLatLonRange(LAT, LON);
            } while (cursor.moveToNext());

        }
        cursor.close();

        // Unlike afterImport, this path reports no error when nothing was found; the listener is
        // called either way.
        if (mListener != null) {
            mListener.endImport();
        }
    }

    /**
     * Replaces both lists with new objects rather than clearing them, so lists a caller still
     * holds from an earlier import are left as they were.
     */
    public void importFromFilePath(String filePath, boolean isUseDialog) {
        lstTrack = new ArrayList<>();
        lstMarker = new ArrayList<>();

        // path2File gives null when the path cannot be used, which ends the import with an error
        // message.
        File file = tool.path2File(filePath);
        if (file == null) {
            fileError("無此檔案:" + filePath);
            return;
        }


        // A KMZ import returns here and continues later through unzipKMZfile and importDocKml,
        // possibly after an asynchronous unzip.
        if (filePath.endsWith(".kmz")) {
            unzipKMZfile(filePath, isUseDialog);
            return;
        } else {
            this.filePath = filePath;
            // Clearing savePath lets importFromFile derive it from the file's own folder.
            savePath = "";
        }

        importFromFile(file);
    }

    /**
     * Extracts a KMZ archive into WADI_PATH/temp/<name>/ and then imports its doc.kml; e.g.
     * trip.kmz extracts into .../temp/trip/, and savePath keeps the trailing separator so doc.kml
     * and image paths can be appended.
     */
    public void unzipKMZfile(String filePath, boolean isUseDialog) {
        File file = new File(filePath);
        // A missing archive returns without calling fileError, so no message is shown and
        // isSuccess stays unchanged.
        if (!file.exists()) return;

        String FolderName = file.getName();
        FolderName = FolderName.replace(".kmz", "");

        tool.iniWADI_PATH();

        savePath = tool.WADI_PATH +
                (tool.WADI_PATH.endsWith(File.separator) ? "" : File.separator) + "temp";
        File tempPath = new File(savePath);
        // The whole temp folder is removed first, so only the archive being imported is left under
        // it.
        if (tempPath.exists()) tool.deleteWholeDirectory(tempPath);

        savePath = tool.WADI_PATH +
                (tool.WADI_PATH.endsWith(File.separator) ? "" : File.separator) +
                "temp" + File.separator +
                FolderName + File.separator;
        File docPath = new File(savePath);
        if (docPath.exists()) tool.deleteWholeDirectory(docPath);

        UnZipUtils unZipUtils = new UnZipUtils(mContext);
        unZipUtils.unZipFile(filePath, savePath, isUseDialog);

        // With a dialog, the import is started from the ziping callback, which ignores status and
        // msg and runs importDocKml each time it is called; without a dialog the import runs as
        // soon as unZipFile returns.
        if (isUseDialog) {
            unZipUtils.setZipingListener(new ZipUtils.OnZiping() {
                @Override
                public void ziping(int status, String msg) {
                    importDocKml();
                }
                @Override
                public boolean getJobContinue() {
                    return true;
                }
            });
        } else {
            importDocKml();
        }
    }

    /**
     * Expects doc.kml directly under the extracted folder; an archive without it ends in an error
     * message.
     */
    public void importDocKml() {
        filePath = savePath + "doc.kml";

        File xmlFile = tool.path2File(filePath);
        if (xmlFile == null) {
            fileError("kmz檔中找不到 doc.kml");
            return;
        }

        importFromFile(xmlFile);
   }

    /**
     * Decides between a worker thread and the calling thread from the file size, then parses; in
     * the threaded case the call returns before parsing is done.
     */
    public void importFromFile(final File refFile) {
        Date start = new Date(System.currentTimeMillis());
        if (refFile == null) {
            fileError("無此檔案: ");
            return;
        }
        // Keeps a savePath already set by unzipKMZfile, otherwise uses the file's parent folder so
        // relative image paths resolve next to the file.
        if (tool.isEmptyString(savePath)) {
            savePath = refFile.getParent() + File.separator;
        }
        final long fileSize = refFile.length();
        // e.g. with bigFileSize 5, a 6 MB file of 6,291,456 bytes exceeds 5,242,880 and is parsed
        // on a thread unless isNeverUseThread is set.
        isUseThread = (fileSize > bigFileSize * 1024 * 1024) && !isNeverUseThread;

        isEndImport = false;
        if (isUseThread) {
            Thread readXML = new Thread(new Runnable() {
                @Override
                public void run() {
                    parseXML(refFile, fileSize);
                }
            });
            readXML.start();
        } else {
            parseXML(refFile, fileSize);
            // The threaded path leaves isEndImport false here; afterImport sets it later from the
            // handler.
            isEndImport = true;
        }
    }

    /**
     * Parses the whole file into a DOM, names the import and starts either KML placemark parsing
     * or GPX parsing; every failure is caught here and, in threaded mode, still ends with an END
     * message so the dialog closes.
     */
    public void parseXML(File refFile, long fileSize) {
        DocumentBuilderFactory builderFactory = null;
        DocumentBuilder builder = null;

        filePath = refFile.getAbsolutePath();
        gpxName = refFile.getName();

        // The first dialog maximum is the file size in kilobytes, shown while the DOM is built; it
        // is replaced by element counts once parsing begins.
        if (isUseThread) {
            elemSize = (int) fileSize / 1024;
            sendMsg(HANDLE_IMPORT_START);
        }
        try {
            builderFactory = DocumentBuilderFactory.newInstance();
            //不讀取外部實體
            try {
                builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                //解析器不支援時沿用預設設定
            }
            builder = builderFactory.newDocumentBuilder();
            Document doc = builder.parse(refFile);
            Element rootElement = doc.getDocumentElement();

            if (rootElement == null) {
                fileError("GPX檔案結構有問題!!");
                return;
            }

            gpxName = tool.getGpxMetaName(rootElement, gpxName);

            // Progress and milestone state are reset here so values left by an earlier import do
            // not carry into this one.
            okSize = 0;
            isJobContinue = true;
            nextMileStone = miterInterval;
            lastMileStone = 0;

            // The KML branch does not use importProcess, so afterImport is called here in
            // synchronous mode, while in threaded mode importKMLPlaceMark sends END itself.
            if (rootElement.getNodeName().equals("kml")) {
                importKMLPlaceMark(rootElement);
                if (!isUseThread) afterImport();
            } else {
                if (isUseThread) {
                    // The dialog maximum becomes the number of wpt, trkpt and rtept elements,
                    // matching the checkSendMsg calls made for each of them.
                    NodeList wptElement = rootElement.getElementsByTagName("wpt");
                    NodeList trkptElement = rootElement.getElementsByTagName("trkpt");
                    NodeList rteptElement = rootElement.getElementsByTagName("rtept");
                    elemSize = wptElement.getLength() + trkptElement.getLength() + rteptElement.getLength();
                    sendMsg(HANDLE_IMPORT_START);
                }

                importProcess(rootElement);
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            if (isUseThread) sendMsg(HANDLE_IMPORT_END);
        } catch (SAXException e) {
            fileError("GPX檔案解析有問題(SAXException)!!");
            e.printStackTrace();
            if (isUseThread) sendMsg(HANDLE_IMPORT_END);
        } catch (DOMException e) {
            fileError("GPX檔案解析有問題(DOMException)!!");
            e.printStackTrace();
            if (isUseThread) sendMsg(HANDLE_IMPORT_END);
        } catch (IOException e) {
            fileError("GPX檔案存取異常!!");
            e.printStackTrace();
            if (isUseThread) sendMsg(HANDLE_IMPORT_END);
        } catch (OutOfMemoryError e) {
            fileError("檔案太大!!記憶體不夠!!");
            e.printStackTrace();
            if (isUseThread) sendMsg(HANDLE_IMPORT_END);
        } catch (Exception e) {
            fileError("GPX檔案解析有問題!!");
            e.printStackTrace();
            if (isUseThread) sendMsg(HANDLE_IMPORT_END);
        }
    }

    /**
     * Reads tracks before markers so that staticTrack, which resets the bounding box, runs before
     * waypoints extend it; with isOnlyMarker set only waypoints are read.
     */
    public void importProcess(Element rootElement) {
        Date start = new Date(System.currentTimeMillis());

        if (!isOnlyMarker) {
            importGpxTrack(rootElement, "trkseg");
            importGpxTrack(rootElement, "rte");
            if (isNeedStatic) staticTrack();
        }
        importGpxMarker(rootElement);

        if (isUseThread)
            sendMsg(HANDLE_IMPORT_END);
        else
            afterImport();

    }

    /**
     * Adds every wpt whose coordinates pass checkLatLon, which returns an empty string for valid
     * values; rejected markers are dropped and described in a message only in synchronous mode.
     */
    public void importGpxMarker(Element rootElement) {
        NodeList nlWpt = rootElement.getElementsByTagName("wpt");
        for (int iWpt = 0, iLen = nlWpt.getLength(); iWpt < iLen; iWpt++) {
            if (!isJobContinue) break;

            Element eWpt = (Element) nlWpt.item(iWpt);
            GpxMarker gpxMarker = tool.getXmlMarker(eWpt);

            String strCheck = tool.checkLatLon(gpxMarker.lat, gpxMarker.lon);
            if (tool.isEmptyString(strCheck)) {
                lstMarker.add(gpxMarker);
                calLatLonRange(gpxMarker.lat, gpxMarker.lon);
            } else {
                if (!isUseThread)
                    tool.showMessage(String.format("標記:%s\n座標:%.5f,%.5f\n問題:%s",
                            gpxMarker.name, gpxMarker.lat, gpxMarker.lon, strCheck));
            }

            checkSendMsg();
        } //for iWpt
    }


    //gpx layout:trkpt, rtept
    public void importGpxTrack(Element rootElement, String TrackType) {
        String PointType;
        if (TrackType.equals("rte")) {
            PointType = "rtept";
        } else {
            PointType = "trkpt";
        }
        NodeList nlTrk = rootElement.getElementsByTagName(TrackType);
        int iCntTrk = nlTrk.getLength();
        for (int iTrk = 0; iTrk < iCntTrk; iTrk++) {
            if (!isJobContinue) break;

            GpxTrack gpxTrack = new GpxTrack();
            Element eTrk = (Element) nlTrk.item(iTrk);
            Element elTrk = (Element) (eTrk.getParentNode());

            gpxTrack.color = getTrackColor(elTrk);
            String parentName = tool.getXmlNodeValue(elTrk, "name", "");
            // A segment's own name wins, otherwise the parent's name is used; e.g. a trkseg
            // without name under a trk named Day1 yields a track named Day1.
            gpxTrack.name = tool.getXmlNodeValue(eTrk, "name", parentName);

            NodeList nlPt = eTrk.getElementsByTagName(PointType);
            int iCntPt = nlPt.getLength();

            for (int iPt = 0; iPt < iCntPt; iPt++) {
                if (!isJobContinue) break;

                Element ePt = (Element) nlPt.item(iPt);
                GpxPoint gpxPoint = tool.getXmlPoint(ePt);

                gpxTrack.addPoint(gpxPoint);

                checkSendMsg();
            }
            // One progress update per finished track, in addition to the per-point updates from
            // checkSendMsg.
            if (isUseThread) sendMsg(HANDLE_IMPORT_ING);
            // Tracks are added even when they have no points.
            lstTrack.add(gpxTrack);
        }
    }

    /**
     * Maps the gpxx:DisplayColor text to an ARGB colour: white when the list is null or empty, a
     * fixed colour for each listed name compared in upper case, and black for any other text.
     */
    public int getTrackColor(Element elPerant) {
        NodeList nlProxy = tool.getChildNodeList(elPerant, "gpxx:DisplayColor");
        int iColor = Color.WHITE;
        if (nlProxy == null) return iColor;

        if (nlProxy.getLength() >= 1) {
            String strColor = nlProxy.item(0).getNodeValue();
            if (strColor != null) {
                switch (strColor.toUpperCase()) {
                    case "DARKRED":
                        iColor = Color.argb(255, 139, 0, 0);
                        break;
                    case "DARKBLUE":
                        iColor = Color.argb(255, 0, 0, 139);
                        break;
                    case "DARKCYAN":
                        iColor = Color.argb(255, 0, 139, 139);
                        break;
                    case "DARKGRAY":
                        iColor = Color.argb(255, 68, 68, 68);
                        break;
                    case "YELLOW":
                        iColor = Color.argb(255, 255, 255, 0);
                        break;
                    case "LIGHTGRAY":
                        iColor = Color.argb(255, 204, 204, 204);
                        break;
                    case "DARKMAGENTA":
                        iColor = Color.argb(255, 139, 0, 139);
                        break;
                    case "DARKYELLOW":
                        iColor = Color.argb(255, 181, 184, 32);
                        break;
                    case "RED":
                        iColor = Color.argb(255, 255, 0, 0);
                        break;
                    case "BLUE":
                        iColor = Color.argb(255, 0, 0, 255);
                        break;
                    case "CYAN":
                        iColor = Color.argb(255, 0, 255, 255);
                        break;
                    case "BLACK":
                        iColor = Color.argb(255, 0, 0, 0);
                        break;
                    case "GREEN":
                        iColor = Color.argb(255, 0, 255, 0);
                        break;
                    case "WHITE":
                        iColor = Color.argb(255, 255, 255, 255);
                        break;
                    case "DARKGREEN":
                        iColor = Color.argb(255, 0, 100, 0);
                        break;
                    case "MAGENTA":
                        iColor = Color.argb(255, 255, 0, 255);
                        break;
                    default:
                        iColor = Color.BLACK;
                        break;
                }
            }
        }

        return iColor;
    }

    /**
     * Places one marker at each whole milestone passed on the segment From to To, where iDistance
     * is the cumulative distance in metres at To; e.g. with a 1 km interval, a segment from 950 m
     * to 2100 m sets nextMileStone to 2000, places milestone 1 at 50 m and milestone 2 a further
     * 1000 m along the bearing, then waits for 3000 m.
     */
    public void calMileStone(double iDistance, double FromLat, double FromLon, double ToLat, double ToLon, double ele, String Date) {
        if (mileStoneInterval <= 0) return;
        if (iDistance < nextMileStone) return;
        // When several milestones were passed at once, nextMileStone jumps to the last whole
        // multiple below iDistance so the loop below covers all of them.
        if (iDistance - nextMileStone > mileStoneInterval)
            nextMileStone = miterInterval * (int) (iDistance / miterInterval);

        double segDistance = tool.calDistance(ToLat, ToLon, FromLat, FromLon);
        double bearing = tool.calBearing(FromLat, FromLon, ToLat, ToLon);
        int thisMilestone = nextMileStone / 1000;

        LatLong fromLatLon = new LatLong(FromLat, FromLon);
        // distance is the cumulative metres at the current start point, so nextDistance minus
        // distance is how far to walk from fromLatLon along the segment bearing.
        double distance = iDistance - segDistance;
        for (int oneMilestone = lastMileStone + mileStoneInterval;
             oneMilestone <= thisMilestone;
             oneMilestone += mileStoneInterval) {
            double nextDistance = oneMilestone * 1000;
            LatLong nMile = fromLatLon.destinationPoint(nextDistance - distance, (float) bearing);
            double nMileLat = nMile.latitude;
            double nMileLon = nMile.longitude;

            String title = String.format("%d", oneMilestone);
            // Milestone markers take the elevation and time of the segment's end point, and each
            // title is its kilometre number.
            GpxMarker marker = new GpxMarker(nMileLat, nMileLon, ele, Date, title, "", "里程碑");
            lstMarker.add(marker);

            // The next milestone is measured from this one, so the walk goes on along the same
            // bearing.
            fromLatLon = new LatLong(nMile.latitude, nMile.longitude);
            distance = nextDistance;
        } //for milestone

        nextMileStone = (thisMilestone + mileStoneInterval) * 1000;
        lastMileStone = thisMilestone;
    }

    /**
     * Builds mapStyleColor in two passes: Style elements store their colour under the bare id,
     * then each StyleMap takes the colour of the style its normal pair points to and stores it
     * under '#' plus its own id; e.g. StyleMap m1 with a normal styleUrl of #s1 gets the colour of
     * s1 stored under #m1.
     */
    public void getStyleColor(Element rootElement) {

        mapStyleColor = new HashMap<>();
        //first: usually "Style" follow: "StyleMap"
        NodeList nlPlaceMark = rootElement.getElementsByTagName("Style");
        int iCntPlaceMark = nlPlaceMark.getLength();
        // Style entries are read first because the StyleMap pass below looks them up by id.
        for (int iPlaceMark = 0; iPlaceMark < iCntPlaceMark; iPlaceMark++) {
            if (!isJobContinue) break;

            Element ePlaceMark = (Element) nlPlaceMark.item(iPlaceMark);
            String id = ePlaceMark.getAttribute("id");

            NodeList nlNode = ePlaceMark.getChildNodes();
            NodeList nlLineStyle = tool.getChildNodeList(ePlaceMark, "color");
            if (nlLineStyle != null && nlLineStyle.getLength() > 0) {
                String colorStr = nlLineStyle.item(0).getNodeValue();
                if (tool.isNotEmptyString(colorStr)) {
                    mapStyleColor.put(id, colorStr);
                }
            }

        } //for Style

        //second: "StyleMap"
        nlPlaceMark = rootElement.getElementsByTagName("StyleMap");
        iCntPlaceMark = nlPlaceMark.getLength();
        for (int iPlaceMark = 0; iPlaceMark < iCntPlaceMark; iPlaceMark++) {
            if (!isJobContinue) break;

            Element ePlaceMark = (Element) nlPlaceMark.item(iPlaceMark);
            String id = ePlaceMark.getAttribute("id");

            NodeList nlNode = ePlaceMark.getChildNodes();
            for (int iNode = 0; iNode < nlNode.getLength(); iNode++) {
                Node oNode = nlNode.item(iNode);
                String nNodeName = oNode.getNodeName();
                String nNodeValue = oNode.getNodeValue();
                if (nNodeName.equals("Pair")) {
                    Element ePair = (Element) oNode;

                    String key = tool.getXmlNodeValue(ePair, "key", "");
                    String styleUrl = tool.getXmlNodeValue(ePair, "styleUrl", "");

                    if (key.equals("normal")) {
                        //id for style map: something like "#a_stylemap.png",
                        //styleUrl:something like "#root_doc.png-FF9A14-10"
                        if (styleUrl.startsWith("#")) {
                            // Style ids were stored without the leading '#', so it is stripped
                            // before the lookup.
                            styleUrl = styleUrl.substring(1);
                        }

                        String colorStr = tool.getMapObjectString(mapStyleColor, styleUrl);
                        if (tool.isNotEmptyString(colorStr)) {
                            id = "#" + id;
                            mapStyleColor.put(id, colorStr);
                        }
                    } //normal
                } //Pair
            } //for child node

        } //for StyleMap
    }

    /**
     * Builds markers and tracks from each Placemark by walking its direct children in document
     * order; a track receives the name, description and colour seen so far, so these children must
     * come before the geometry for the track to carry them.
     */
    public void importKMLPlaceMark(Element rootElement) {
        getStyleColor(rootElement);

        NodeList nlPlaceMark = rootElement.getElementsByTagName("Placemark");
        int iCntPlaceMark = nlPlaceMark.getLength();

        // The dialog maximum becomes the placemark count, one checkSendMsg per placemark;
        // parseGxTrack and staticTrack later raise or replace it.
        elemSize = iCntPlaceMark;
        okSize = 0;
        if (isUseThread) sendMsg(HANDLE_IMPORT_START);

        Date start = new Date(System.currentTimeMillis());

        for (int iPmk = 0; iPmk < iCntPlaceMark; iPmk++) {
            if (!isJobContinue) break;

            // Per-placemark defaults; a placemark with no point geometry still yields a marker at
            // 0,0 unless a track-type child clears isMarker.
            double lat = 0;
            double lon = 0;
            double ele = 0;

            String name = "";
            String descript = "";
            String Date = "";

            String SYMBOL = "MARKER";
            int iColor = Color.WHITE;
            Element ePlaceMark = (Element) nlPlaceMark.item(iPmk);

            NodeList nlNode = ePlaceMark.getChildNodes();
            int iCntNode = nlNode.getLength();
            boolean isMarker = true;

            for (int iNode = 0; iNode < iCntNode; iNode++) {
                Node oNode = nlNode.item(iNode);
                String nNodeName = oNode.getNodeName();
                String nNodeValue = oNode.getNodeValue();
                Node nChildNode = oNode.getFirstChild();
                // Text is taken from the node itself, then from its first child, then from
                // getXmlChildNodeValue, so both direct text and nested text children are found.
                String strValue = tool.removeSpaceCRLF(nNodeValue);
                if (tool.isEmptyString(strValue) && nChildNode != null) {
                    strValue = tool.removeSpaceCRLF(nChildNode.getNodeValue());
                    if (tool.isEmptyString(strValue)) {
                        strValue = tool.getXmlChildNodeValue((Element) oNode, strValue);
                    }
                }

                switch (nNodeName) {
                    case "name":
                        name = strValue;
                        break;
                    // A later ExtendedData child appends to this text, while a description that
                    // comes after ExtendedData replaces what was appended.
                    case "description":
                        descript = strValue;
                        if (tool.isEmptyString(descript))
                            descript = "";
                        else
                            descript = descript.trim();
                        break;
                    // Falls through into the Point handling, so the nested when element of a
                    // TimeStamp sets the marker date.
                    case "TimeStamp":

                    case "Point":
                    case "LineString":
                        // In only-marker mode a LineString is skipped before isMarker is cleared,
                        // so the placemark is still treated as a marker.
                        if (isOnlyMarker && nNodeName.equals("LineString")) break;
                        if (nNodeName.equals("LineString")) {
                            isMarker = false;
                        }

                        Element ePoint = (Element) oNode;
                        NodeList nlChildNode = ePoint.getChildNodes();
                        for (int iChildNode = 0; iChildNode < nlChildNode.getLength(); iChildNode++) {
                            Node nChildNode1 = nlChildNode.item(iChildNode);
                            if (nChildNode1.getNodeType() != Node.ELEMENT_NODE) continue;
                            Element eChild = (Element) nChildNode1;
                            Node cNode1 = eChild.getFirstChild();
                            if (cNode1 == null) continue;
                            String cNodeName = eChild.getNodeName();

                            strValue = cNode1.getNodeValue();
                            if (tool.isEmptyString(strValue)) continue;

                            switch (cNodeName) {
                                case "when":
                                    Date = strValue;
                                    break;
                                case "coordinates":
                                    if (!tool.isEmptyString(strValue)) {
                                        // Coordinates are split by line, then by spaces when
                                        // everything is on one line, and short lists lose blank
                                        // entries, so a single point in any layout ends up as one
                                        // entry.
                                        String[] arCoord = strValue.split("\n");
                                        int iCntCoord = arCoord.length;
                                        if (iCntCoord == 1) {
                                            arCoord = strValue.split(" ");
                                            iCntCoord = arCoord.length;
                                        }
                                        if (iCntCoord <= 3) {
                                            arCoord = tool.removeSpaceStringArray(arCoord);
                                            if (arCoord == null) continue;
                                            iCntCoord = arCoord.length;
                                        }
                                        // One remaining entry with inner spaces is a one-line
                                        // series handed to parseCoordinates; otherwise it is read
                                        // as lon,lat[,ele], e.g. 121.5,25.0,300 gives lon 121.5,
                                        // lat 25.0 and elevation 300.
                                        if (iCntCoord == 1) {
                                            //不用換行的Point資料
                                            strValue = strValue.trim();
                                            arCoord = strValue.split(" ");
                                            if (arCoord.length > 1) {
                                                parseCoordinates(strValue, name, descript, false, iColor);
                                                break;
                                            }

                                            arCoord = strValue.split(",");
                                            if (arCoord.length >= 2) {
                                                lon = tool.string2Double(arCoord[0]);
                                                lat = tool.string2Double(arCoord[1]);
                                                if (arCoord.length >= 3)
                                                    ele = tool.string2Double(arCoord[2]);
                                                else
                                                    ele = 0;
                                            }
                                            break;
                                        }
                                        // Several entries become a track even under Point, but
                                        // isMarker is cleared only for LineString.
                                        if (iCntCoord > 1)
                                            parseLineString(arCoord, name, descript, false, iColor);
                                    } break;
                                default:
                                    break;
                            } //switch childnode
                        } //for childnode
                        break;
                    // parseGxTrack is given the whole placemark, so it collects every gx:coord and
                    // when element below it.
                    case "gx:Track":
                        if (!isOnlyMarker) {
                            parseGxTrack(ePlaceMark, name, descript, iColor);
                        }
                        isMarker = false;
                        break;
                    // Each coordinates element below the geometry is handled on its own: a
                    // single-line Point becomes a marker at once and anything else a track,
                    // flagged as a polygon when it sits under a Polygon element.
                    case "Polygon":
                    case "MultiGeometry":
                        isMarker = false;
                        if (isOnlyMarker) break;

                        Element ePolygon = (Element) oNode;
                        NodeList nlCoord = ePolygon.getElementsByTagName("coordinates");
                        for (int iCoord = 0; iCoord < nlCoord.getLength(); iCoord++) {
                            Node node = ((Element) nlCoord.item(iCoord)).getFirstChild();
                            if (node == null) continue;

                            boolean isPolygon = tool.isAncestorEquals(node, "Polygon");

                            nNodeName = node.getNodeName();
                            strValue = node.getNodeValue();
                            String parent = nlCoord.item(iCoord).getParentNode().getNodeName();

                            if (tool.isEmptyString(strValue)) continue;

                            if (parent.equals("Point")) {
                                String[] arCoord = strValue.split("\n");

                                if (arCoord.length == 1) {
                                    arCoord = strValue.split(",");
                                    if (arCoord.length >= 2) {
                                        lon = tool.string2Double(arCoord[0]);
                                        lat = tool.string2Double(arCoord[1]);
                                        if (arCoord.length >= 3) {
                                            ele = tool.string2Double(arCoord[2]);
                                        } else {
                                            ele = 0;
                                        }

                                        GpxMarker gpxMarker = new GpxMarker(lat, lon, ele, "", name, descript, "", "");
                                        lstMarker.add(gpxMarker);
                                        calLatLonRange(lat, lon);
                                    }
                                }
                                continue;
                            }
                            //非單一點的座標
                            strValue = strValue.trim();
                            // Spaces become line breaks so each coordinate tuple is its own entry,
                            // e.g. "1,2,0 3,4,0" gives ["1,2,0", "3,4,0"].
                            strValue = strValue.replace(" ", "\n");
                            String[] arCoord = strValue.split("\n");
                            parseLineString(arCoord, name, descript, isPolygon, iColor);
                        } //for coordinates

                        break;
                    case "gx:MultiTrack":
                        isMarker = false;
                        if (isOnlyMarker) break;

                        Element eMultiTrack = (Element) oNode;
                        // Each gx:Track inside the MultiTrack becomes its own track with the same
                        // name, description and colour.
                        NodeList nlMultiTrack = eMultiTrack.getElementsByTagName("gx:Track");
                        for (int iTrack = 0; iTrack < nlMultiTrack.getLength(); iTrack++) {
                            Node node = nlMultiTrack.item(iTrack);
                            if (node == null) continue;
                            Element eTrack = (Element) node;
                            parseGxTrack(eTrack, name, descript, iColor);
                        } //gx:Track
                        break;
                    case "ExtendedData":
                        Element eExtendedData = (Element) oNode;
                        NodeList nlExtendedData = eExtendedData.getElementsByTagName("SimpleData");
                        for (int iData = 0; iData < nlExtendedData.getLength(); iData++) {
                            Node node = nlExtendedData.item(iData);
                            if (node == null) continue;
                            Element eSimpleData = (Element) node;
                            // Each SimpleData adds one name：value line, with an empty value when
                            // the element has no text.
                            descript += String.format("%s：%s\n", eSimpleData.getAttribute("name"),
                                    eSimpleData.getFirstChild() != null ? eSimpleData.getFirstChild().getNodeValue() : "");
                        } //data
                        break;
                    // An inline Style sets the marker symbol from the icon href and the track
                    // colour from LineStyle, overriding what a styleUrl set earlier.
                    case "Style":
                        Element eStyle = (Element) oNode;
                        NodeList nlStyle = eStyle.getChildNodes();
                        for (int iStyle = 0; iStyle < nlStyle.getLength(); iStyle++) {
                            Node oStyle = nlStyle.item(iStyle);
                            if (oStyle.getNodeType() != Node.ELEMENT_NODE)
                                continue;

                            Element oElement = (Element) oStyle;
                            nNodeName = oStyle.getNodeName();
                            if (nNodeName.equals("IconStyle")) {
                                NodeList nlIconStyle = oElement.getChildNodes();
                                for (int iIconStyle = 0; iIconStyle < nlIconStyle.getLength(); iIconStyle++) {
                                    Node oIconStyle = nlIconStyle.item(iIconStyle);
                                    if (oIconStyle.getNodeType() != Node.ELEMENT_NODE)
                                        continue;
                                    Element oIconStyleElement = (Element) oIconStyle;
                                    if (oIconStyleElement.getNodeName().equals("Icon")) {
                                        String urlStr = tool.getXmlNodeValue(oIconStyleElement, "href", "");
                                        SYMBOL = tool.getSymbolFromIcon(urlStr);
                                    }
                                } //for IconStyle
                            } else if (nNodeName.equals("LineStyle")) {
                                String colorStr = tool.getXmlNodeValue(oElement, "color", "");
                                if (!colorStr.equals("")) {
                                    iColor = tool.RGB2BGR(tool.hex2Color(colorStr));   //KML is aabbggrr
                                }
                            }
                        } //for Style
                        break;
                    case "styleUrl":
                        // The lookup tries the key with '#' first, which matches StyleMap entries,
                        // then without it, which matches Style entries; an unknown or non-local
                        // reference gives white.
                        if (strValue.startsWith("#")) {
                            String color_temp = "";
                            color_temp = tool.getMapObjectString(mapStyleColor, strValue);
                            if (color_temp.equals(""))
                                color_temp = tool.getMapObjectString(mapStyleColor, strValue.substring(1));
                            if (!color_temp.equals("")) {
                                iColor = tool.RGB2BGR(tool.hex2Color(color_temp));   //KML is aabbggrr
                            } else {
                                iColor = Color.WHITE;
                            }
                        } else {
                            iColor = Color.WHITE;
                        }
                        break;
                    default:
                        break;
                } //switch childnode
            } //for childnode

            // The first img tag is looked up in the raw description before any HTML conversion;
            // its src is made relative to savePath, e.g. src="images/a.jpg" becomes savePath +
            // "images/a.jpg".
            String strImg = tool.getSubString(descript, "<img", "/>");
            if (tool.isEmptyString(strImg)) strImg = tool.getSubString(descript, "<img", ">");

            if (strImg.length() > 0) {
                strImg = tool.getSubString(strImg, "src=\"", "\"");
                if (tool.isNotEmptyString(strImg)) {
                    strImg = savePath + strImg;
                }
            }
            // Only descriptions containing a closing table or p tag are converted to plain text.
            if (descript.contains("</table>") || descript.contains("</p>")) {
                descript = tool.html2Plaintext(descript);
            }

            // The marker is built after all children are read, so it has the final name,
            // description, symbol, date and position.
            if (isMarker) {
                GpxMarker gpxMarker = new GpxMarker(lat, lon, ele, Date, name, descript, SYMBOL, strImg);
                lstMarker.add(gpxMarker);
                calLatLonRange(lat, lon);
            }

            checkSendMsg();
        } //for pmk

        if (isNeedStatic) staticTrack();
        // staticTrack resets the lat/lon range, so the markers are counted again.
        if (isNeedStatic) for (GpxMarker gpxMarker : lstMarker) calLatLonRange(gpxMarker.lat, gpxMarker.lon);
        // In threaded mode this END message makes the handler call afterImport.
        if (isUseThread) sendMsg(HANDLE_IMPORT_END);
    }

    /**
     * Reads a space-separated series of lon,lat[,ele] tuples into one track; tuples with fewer
     * than two parts are skipped, and the track is added even if no tuple was valid.
     */
    public void parseCoordinates(String strCoordinates,
                                 String name, String descript, boolean isPolygon, int iColor) {
        if (tool.isEmptyString(strCoordinates)) return;
        // e.g. "121.5,25.0 121.6,25.1,80" gives two points, the first with elevation 0.
        String[] array = strCoordinates.split(" ");
        int iCntCoord = array.length;
        GpxTrack gpxTrack = new GpxTrack(name, descript);
        gpxTrack.isPolygon = isPolygon;
        gpxTrack.color = iColor;

        for (String oneCoord : array) {
            if (tool.isNotEmptyString(oneCoord)) {
                oneCoord = oneCoord.trim();
                String[] strCoord = oneCoord.split(",");
                if (strCoord.length >= 2) {
                    double lon = tool.string2Double(strCoord[0]);
                    double lat = tool.string2Double(strCoord[1]);
                    double ele = 0;
                    if (strCoord.length > 2) {
                        ele = tool.string2Double(strCoord[2]);
                    }
                    gpxTrack.addPoint(lat, lon, ele, "");
                }
            } //isNotEmptyString
        } //for oneCoord

        lstTrack.add(gpxTrack);
    }

    /**
     * Same tuple parsing as parseCoordinates, applied to entries already split by the caller; the
     * track is always added.
     */
    public void parseLineString(String[] arCoord, String name, String descript, boolean isPolygon, int iColor) {
        int iCntCoord = arCoord.length;
        GpxTrack gpxTrack = new GpxTrack(name, descript);
        gpxTrack.isPolygon = isPolygon;
        gpxTrack.color = iColor;

        Date start = new Date(System.currentTimeMillis());
        for (int iCoord = 0; iCoord < iCntCoord; iCoord++) {
            String oneCoord = arCoord[iCoord];
            if (tool.isNotEmptyString(oneCoord)) {
                oneCoord = oneCoord.trim();
                String[] strCoord = oneCoord.split(",");
                if (strCoord.length >= 2) {
                    double lon = tool.string2Double(strCoord[0]);
                    double lat = tool.string2Double(strCoord[1]);
                    double ele;
                    if (strCoord.length > 2) {
                        ele = tool.string2Double(strCoord[2]);
                    } else {
                        ele = 0;
                    }

                    gpxTrack.addPoint(lat, lon, ele, "");
                }
            } //isNotEmptyString
        } //for oneCoord
        lstTrack.add(gpxTrack);
    }

    /**
     * Reads gx:coord values, which are space separated as lon lat ele unlike the comma-separated
     * coordinates element, and pairs each with the when element at the same index.
     */
    public void parseGxTrack(Element ePlaceMark, String name, String descript, int iColor) {
        List<GpxPoint> lstPoint = new ArrayList<>();
        GpxPoint gpxPoint = new GpxPoint();
        GpxTrack gpxTrack = new GpxTrack(name, descript);

        Date start = new Date(System.currentTimeMillis());

        NodeList nlCoord = ePlaceMark.getElementsByTagName("gx:coord");
        NodeList nlWhen = ePlaceMark.getElementsByTagName("when");
        if (nlCoord == null || nlCoord.getLength() < 1) return;
        int iCounts = nlCoord.getLength();
        // The point count is added to the dialog maximum and the dialog is reopened with the new
        // size so progress stays in range.
        elemSize += iCounts;
        if (isUseThread) sendMsg(HANDLE_IMPORT_START);
        for (int iPt = 0; iPt < iCounts; iPt++) {
            Node node = nlCoord.item(iPt).getFirstChild();
            if (node == null) continue;

            String strCoord = node.getNodeValue();
            String[] arCoord = strCoord.split(" ");
            if (arCoord.length >= 2) {
                double lon = tool.string2Double(arCoord[0]);
                double lat = tool.string2Double(arCoord[1]);
                double ele;
                if (arCoord.length >= 3) {
                    ele = tool.string2Double(arCoord[2]);
                } else {
                    ele = 0;
                }

                String strDate = "";
                // If there are fewer when elements than coordinates, the later points get an empty
                // time.
                if (iPt < nlWhen.getLength()) {
                    Node node1 = nlWhen.item(iPt).getFirstChild();
                    if (node1 != null) {
                        strDate = node1.getNodeValue();
                        if (strDate == null) {
                            strDate = "";
                        }
                    }
                } //if when

                gpxTrack.addPoint(lat, lon, ele, strDate);
            } //arCoord length
            checkSendMsg();
        } //for coord
        // Unlike parseLineString, a gx:Track with no valid point is not added.
        if (gpxTrack.lstPoint != null && gpxTrack.lstPoint.size() > 0) {
            gpxTrack.color = iColor;
            lstTrack.add(gpxTrack);
        } //add-xml-track
    }

    /**
     * Simplifies every track with rdp, then walks the points to build the bounding box, dates,
     * distance, milestones and elevation totals, and adds a start and an end marker to each track
     * with points.
     */
    public void staticTrack() {
        //取得gpx內最古與最新的日期
        initialStaticValue();
        // Milestone state is reset with the statistics so every call numbers milestones from the
        // first kilometre again.
        nextMileStone = miterInterval;
        lastMileStone = 0;

        if (lstTrack == null) return;
        if (lstTrack.size() < 1) return;

        //移除折線上的轉折點
        reducePoint();

        //全部point的elemSize
        elemSize = 0;
        okSize = 0;
        for (int iTrack = 0; iTrack < lstTrack.size(); iTrack++) {
            GpxTrack gpxTrack = lstTrack.get(iTrack);
            if (gpxTrack == null) continue;
            if (gpxTrack.lstPoint != null) {
                elemSize += gpxTrack.lstPoint.size();
            }
        }
        if (isUseThread) sendMsg(HANDLE_IMPORT_START);

        //計算高低起伏的濾波因子
        double fixEleOffset = tool.calEleFilter(elemSize);
        // Carries cumulative distance across tracks when isAccumulateMiles is set, so milestone
        // numbers continue into the next track.
        double DistancePreviousTrack = 0;
        for (int iTrack = 0; iTrack < lstTrack.size(); iTrack++) {
            GpxTrack gpxTrack = lstTrack.get(iTrack);
            if (gpxTrack == null) continue;
            if (gpxTrack.lstPoint == null) continue;

            List<GpxPoint> lstPoint = gpxTrack.lstPoint;
            int iCntPoint = lstPoint.size();
            if (iCntPoint < 1) continue;

            if (!isAccumulateMiles) {
                nextMileStone = miterInterval;
                lastMileStone = 0;
                DistancePreviousTrack = 0;
            }

            GpxPoint gpxPoint = lstPoint.get(0);
            GpxMarker marker = new GpxMarker(gpxPoint, "軌跡起點",
                    String.format("軌跡: %s\n", gpxTrack.name), "軌跡起點");
            lstMarker.add(marker);

            // The first point seeds the previous position and the filter state but is not passed
            // to setMinMaxEle, so its elevation does not affect min, max, up or down.
            double prevLat = gpxPoint.lat;
            double prevLon = gpxPoint.lon;
            double prevEle = gpxPoint.ele;
            newEle = gpxPoint.ele;
            lastNewEle = gpxPoint.ele;
            calLatLonRange(gpxPoint.lat, gpxPoint.lon);

            String DateTrk0 = gpxPoint.time;
            String DateTrk1 = gpxPoint.time;

            gpxTrack.minDate = null;
            gpxTrack.maxDate = null;
            gpxTrack.distance = 0;
            gpxTrack.upEle = 0;
            gpxTrack.downEle = 0;
            for (int iPoint = 1; iPoint < iCntPoint; iPoint++) {
                gpxPoint = lstPoint.get(iPoint);

                calLatLonRange(gpxPoint.lat, gpxPoint.lon);

                // Times are compared as strings, so the earliest and latest are picked in text
                // order, which matches time order only when all times share one fixed-width
                // format.
                if (!tool.isEmptyString(gpxPoint.time)) {
                    if (DateTrk0 == null) {
                        DateTrk0 = gpxPoint.time;
                    } else if (gpxPoint.time.compareTo(DateTrk0) < 0) {
                        DateTrk0 = gpxPoint.time;
                    }

                    if (DateTrk1 == null) {
                        DateTrk1 = gpxPoint.time;
                    } else if (gpxPoint.time.compareTo(DateTrk1) > 0) {
                        DateTrk1 = gpxPoint.time;
                    }

                } //if trkptDate != null

                double nxtDistance = tool.calDistance(gpxPoint.lat, gpxPoint.lon, prevLat, prevLon);
                gpxTrack.distance += nxtDistance;
                DistancePreviousTrack += nxtDistance;

                // Milestones are checked after the segment is added, so iDistance is the distance
                // at the current point.
                calMileStone(DistancePreviousTrack, prevLat, prevLon, gpxPoint.lat, gpxPoint.lon, gpxPoint.ele, gpxPoint.time);

                // Points flagged isPassEle still count for distance and bounds but are left out of
                // the elevation statistics.
                if (!gpxPoint.isPassEle) {
                    setMinMaxEle(gpxPoint.ele, iPoint + 1, iCntPoint, fixEleOffset, gpxTrack);
                }

                prevLat = gpxPoint.lat;
                prevLon = gpxPoint.lon;
                prevEle = gpxPoint.ele;
                checkSendMsg();
            } //for trkpt

            gpxDistance += gpxTrack.distance;

            if (!tool.isEmptyString(DateTrk0)) {
                gpxTrack.minDate = tool.UTC2Date(DateTrk0);
                if (gpxMinDate == null) {
                    gpxMinDate = gpxTrack.minDate;
                } else if (gpxTrack.minDate.getTime() < gpxMinDate.getTime()) {
                    gpxMinDate = gpxTrack.minDate;
                }
            } //dateTrk0 is not null


            if (!tool.isEmptyString(DateTrk1)) {
                gpxTrack.maxDate = tool.UTC2Date(DateTrk1);
                if (gpxMaxDate == null) {
                    gpxMaxDate = gpxTrack.maxDate;
                } else if (gpxTrack.maxDate.getTime() > gpxMaxDate.getTime()) {
                    gpxMaxDate = gpxTrack.maxDate;
                }
            } //dateTrk1 is not null

            // Duration needs both ends parsed; a track without usable times adds nothing to
            // gpxTimes.
            if (gpxTrack.minDate != null && gpxTrack.maxDate != null) {
                gpxTrack.times =
                        gpxTrack.maxDate.getTime() - gpxTrack.minDate.getTime();
                gpxTimes += gpxTrack.times;
            }


            if (iCntPoint > 0) {
                // e.g. a track of 12,345 m over 3,723,000 ms shows 12.3 km and 3723 seconds
                // formatted by second2HHMMSS.
                String note = String.format("軌跡: %s\n\n" +
                                "總距離: %.1f公里\n" +
                                "總費時: %s\n",
                        gpxTrack.name,
                        gpxTrack.distance / 1000.0,
                        tool.second2HHMMSS(gpxTrack.times / 1000));
                // prevLat, prevLon and prevEle hold the last point after the loop, so the end
                // marker sits on it.
                GpxMarker endMarker = new GpxMarker(prevLat, prevLon, prevEle, DateTrk1, "軌跡終點", note, "軌跡終點");
                lstMarker.add(endMarker);
            }

        } //for lsttrack
    }

    public void calLatLonRange(double lat, double lon) {
        gpxMinLat = Math.min(lat, gpxMinLat);
        gpxMaxLat = Math.max(lat, gpxMaxLat);
        gpxMinLon = Math.min(lon, gpxMinLon);
        gpxMaxLon = Math.max(lon, gpxMaxLon);
    }

    /**
     * When set, errors are routed through the handler even for a synchronous parse.
     */
    public void setIsNeverUseThread(boolean isNeverUseThread) {
        this.isNeverUseThread = isNeverUseThread;
    }

    /**
     * initialGpxFile sets this back to false, so it has to be set after construction and before an
     * import.
     */
    public void setIsOnlyMarker(boolean isOnlyMarker) {
        this.isOnlyMarker = isOnlyMarker;
    }

    /**
     * An elevation of 0 is treated as missing and changes nothing; otherwise the raw value updates
     * min and max and the filtered value drives up and down, e.g. lastNewEle 100 and newEle 103
     * add 3 to both the global and the track gain.
     */
    private double setMinMaxEle(double ele, double iOrder, double index, double fixEleOffset, GpxTrack gpxTrack) {
        if (ele != 0) {
            if (ele < gpxMinEle) gpxMinEle = ele;
            if (ele > gpxMaxEle) gpxMaxEle = ele;

            newEle = tool.eleLowPassFilter(ele, newEle, 1.0 + iOrder, index, fixEleOffset);
            ele = newEle;
            if (newEle < lastNewEle) {
                gpxDownEle += lastNewEle - newEle;
                gpxTrack.downEle += lastNewEle - newEle;
            }

            if (newEle > lastNewEle) {
                gpxUpEle += newEle - lastNewEle;
                gpxTrack.upEle += newEle - lastNewEle;
            }

            lastNewEle = newEle;
        }

        return ele;
    }

    /**
     * With no MILE_STONE_INTERVAL stored the interval is 0, which turns milestones off; e.g. a
     * stored 2 gives markers every 2000 m.
     */
    private void readCookies() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);

        mileStoneInterval = settings.getInt("MILE_STONE_INTERVAL", 0);
        miterInterval = mileStoneInterval * 1000;
        isAccumulateMiles = settings.getBoolean("ACCUMULATE_MILES", true);

        bigFileSize = settings.getInt("BIG_FILE_SIZE", 5);
        rdpFactor = settings.getFloat("TRACK_POINT_RDP_FACTOR", 1.5f);
    }

    /**
     * In threaded or never-thread mode the message is kept in strHandleMessage and shown as a
     * dialog when the handler receives the error code; otherwise it is shown at once.
     */
    private void fileError(String message) {
        isSuccess = false;
        if (isUseThread || isNeverUseThread) {
            strHandleMessage = message;
            sendMsg(HANDLE_SHOW_ERROR);
        } else
            tool.showMessage(message);
    }

    /**
     * Counts one processed element and posts a progress update when okSize reaches nextFactor;
     * e.g. elemSize 250 gives pctFactor 2, and at okSize 5 the next update is at (5 / 2 + 1) * 2 =
     * 6.
     */
    private void checkSendMsg() {
        // Fewer than 100 elements make pctFactor 0; counting then stops and no updates are sent,
        // which also avoids dividing by zero below.
        if (pctFactor == 0) {
            nextFactor = okSize + 1;
            return;  //避免整數==0
        }
        okSize++;
        if (isUseThread && okSize >= nextFactor) {
            sendMsg(HANDLE_IMPORT_ING);
            nextFactor = (okSize / pctFactor + 1) * pctFactor;
        }
    }

    /**
     * Messages are handled on the handler's Looper thread, so the shared fields are read there
     * while the worker may still be writing them.
     */
    private void sendMsg(int step) {
        Message msg = new Message();
        msg.what = step;
        handler.sendMessage(msg);
    }

    /**
     * Runs on the thread that created this object and is the point where the worker's progress,
     * errors and completion are turned into dialog changes and the afterImport call.
     */
    public final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (Thread.currentThread().isInterrupted()) return;

            Bundle data;
            switch (msg.what) {
                case HANDLE_FINISH:
                    break;
                case HANDLE_IMPORT_ING:
                    if (isUseThread && dailogPb != null)
                        dailogPb.setValue(okSize);
                    break;
                case HANDLE_IMPORT_START:
                    closeProgressBar();
                    startDailogProgressBar(gpxName, elemSize);
                    // One step per percent of elemSize, e.g. 250 elements give 2; 0 elements give
                    // 1, and 1 to 99 elements give 0, which turns per-element updates off.
                    pctFactor = (elemSize == 0) ? 1 : elemSize / 100;
                    if (pctFactor == 0) {
                        nextFactor = 0;
                    } else {
                        nextFactor = pctFactor;
                        // When work already passed the first step before this START was handled,
                        // the next update goes to the following multiple of pctFactor.
                        if (okSize > nextFactor) {
                            nextFactor = (okSize / pctFactor + 1) * pctFactor;
                        }
                    }
                    break;
                case HANDLE_IMPORT_END:
                    closeProgressBar();
                    // isJobContinue is false only when the dialog button was pressed, so a
                    // cancelled import skips afterImport and the listener.
                    if (isJobContinue) {
                        afterImport();
                    } else {
                        tool.showMessage("檔案匯入中止!!");
                    }
                    break;
                case HANDLE_SHOW_ERROR:
                    if (strHandleMessage != null && strHandleMessage.length() > 0)
                        tool.showDialogMessage("失敗!!", strHandleMessage);
                    break;
                // Expects an error string in the message bundle under the key error and shows it
                // as a short toast.
                case -1:
                    data = msg.getData();
                    String strError = data.getString("error");
                    Toast toast = Toast.makeText(mContext, strError, Toast.LENGTH_SHORT);
                    toast.show();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Replaces any open dialog with a new one of the given maximum; its positive button cancels
     * the import by clearing isJobContinue, which every parsing loop checks.
     */
    private void startDailogProgressBar(String title, int max) {
        closeProgressBar();

        dailogPb = new DailogProgressBar(mContext, "檔案匯入中", title, max);
        dailogPb.show();
        Button btnOK = dailogPb.getButton(DialogInterface.BUTTON_POSITIVE);
        if (btnOK != null) {
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isJobContinue = false;
                    dailogPb.dismiss();
                }
            });
        }
    }

    /**
     * Exceptions from dismiss are ignored and the field is always cleared, so a later START
     * creates a fresh dialog.
     */
    public void closeProgressBar() {
        try {
            if (dailogPb != null && dailogPb.isShowing()) {
                dailogPb.dismiss();
            }
        } catch (Exception e) {
        } finally {
            dailogPb = null;
        }
    }

    /**
     * Removes points flagged isPassEle, walking each list backwards so removals do not shift the
     * indices still to be visited.
     */
    public void removePassEle() {
        if (lstTrack == null) return;
        if (lstTrack.size() < 1) return;
        for (int iTrack = 0; iTrack < lstTrack.size(); iTrack++) {
            GpxTrack gpxTrack = lstTrack.get(iTrack);
            if (gpxTrack == null) continue;
            if (gpxTrack.lstPoint == null) continue;

            if (gpxTrack.lstPoint.size() < 1) continue;
            for (int iPoint = gpxTrack.lstPoint.size() - 1; iPoint >= 0; iPoint--) {
                if (gpxTrack.lstPoint.get(iPoint).isPassEle) {
                    gpxTrack.lstPoint.remove(iPoint);
                }
            }
        }
    }

    /**
     * Uses the RDP factor read from preferences by readCookies.
     */
    public void reducePoint() {
        reducePoint(rdpFactor);
    }

    /**
     * Applies rdp with the given factor to each non-null track that has points; null and empty
     * tracks are left as they are.
     */
    public void reducePoint(float ratio) {
        for (int iTrack = 0; iTrack < lstTrack.size(); iTrack++) {
            GpxTrack gpxTrack = lstTrack.get(iTrack);
            if (gpxTrack == null) continue;
            if (gpxTrack.lstPoint == null) continue;

            if (gpxTrack.lstPoint.size() < 1) continue;
            gpxTrack.rdp(ratio);
        }

    }

    public void setmListener(OnEndImport mListener) {
        this.mListener = mListener;
    }

    /**
     * Reports an error only when both lists are empty; the listener is still called and
     * isEndImport set, so callers should also check isSuccess.
     */
    public void afterImport() {
        // staticTrack adds start and end markers for tracks with points, so a file with such
        // tracks never reaches this error.
        if (lstTrack == null || lstTrack.size() < 1) {
            if (lstMarker == null || lstMarker.size() < 1) {
                lstTrack = new ArrayList<>();
                fileError("沒有匯入任何軌跡或標記!!");
            }
        }

        if (mListener != null) {
            mListener.endImport();
        }
        isEndImport = true;
    }

    /**
     * Called once an import has finished: on the handler's thread in threaded mode and on the
     * calling thread otherwise.
     */
    public interface OnEndImport {
        void endImport();
    }

}
