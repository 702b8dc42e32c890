/*
 * Loads one GPX track from a file path, a database record id or a GpxFile already in hand, and
 * turns it into an elevation profile drawn as a chart bitmap. Each source goes through
 * setGpxValue, which copies summary statistics, flattens track points and eligible markers into
 * lstPoint, and calls calculateData to build the parallel dataX (cumulative distance) and dataY
 * (elevation) lists plus lstMarker. genChart or genChartNoMarker wraps those lists in a
 * ViewXYchart, and getChartAndDesc or getChartOnly renders it, optionally with a logo, title,
 * statistics panel and user name. An init overload must run first, because it creates the tool,
 * database handle and preference values that every later method reads.
 */
package tw.fenvitia.balawu.toolbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import tw.fenvitia.balawu.wadi.R;
import tw.fenvitia.balawu.wadi.ViewXYchart;
import tw.fenvitia.balawu.wadi.WadiDBHelper;

public class TrackUtils{

    /* 軌跡用 */
    public ArrayList<Double> dataY = new ArrayList<Double>();
    public ArrayList<Double> dataX = new ArrayList<Double>();
    /**
     * Each entry is a map with keys TRKID, POINT, TIME and NAME; NAME is "TRKPT" for track points
     * and the marker's name otherwise.
     */
    public List<Map<String,Object>> lstPoint=new ArrayList<Map<String,Object>>();
    /**
     * Markers from lstPoint, each given ELE and DISTANCE keys by calculateData so the chart can
     * place them.
     */
    public List<Map<String,Object>> lstMarker=new ArrayList<Map<String,Object>>();
    public String gpxName="";
    /**
     * Copied from the GpxFile in setGpxValue, except totalDistance, which calculateData recomputes
     * from the points.
     */
    public double minEle, maxEle, upEle, downEle, totalDistance=0;
    public Date gpxMinDate, gpxMaxDate;
    public long totalTimes=0;
    public boolean isExportAll = false;//true時連過濾點(isPassEle=true)也輸出
    public ViewXYchart viewXY;
    String MY_NAME="";
    String myNamePrefix = "by ";
    /**
     * Line colours and the values below are overwritten by readCookies; the defRef and defRec
     * fields are only its fallbacks.
     */
    int defRefLineColor=Color.BLUE;
    int defRecLineColor=Color.RED;
    int recLineColor=Color.RED;
    int refLineColor=Color.BLUE;
    /**
     * readCookies resets this to false unless the preference is set, so markers are skipped by
     * default.
     */
    boolean isShowMarker = true;
    String chartMarkerShowType="ALL";
    int chartFillAlpha=32;

    /**
     * -1 means no database record; getTrackFromDB returns early for any id below 1.
     */
    int curRecGPXid=-1;
    /**
     * Remembered so init(String, ...) can reuse gpxRef when the same path is loaded again.
     */
    String curfilePath;
    String msg;
    BalaTool tool;
    WadiDBHelper wadiDBHelper;
    SQLiteDatabase wadiDB;
    GpxFile gpxRef; //對照GPX
    GpxFile gpxRec; //回放GPX
    /* 處理變數 */
    double lastLat, lastLon;
    public double lastEle, newEle;
    boolean isNewTrack=true;

    /**
     * init() sets this to UTC, so a millisecond span formats as HH:mm:ss without a local time-zone
     * offset.
     */
    SimpleDateFormat totTimeFormat = new SimpleDateFormat("HH:mm:ss");

    Context mContext;
    /**
     * Only stores the context; tool and the database stay null until an init overload runs.
     */
    public TrackUtils(Context contextValue){
        mContext=contextValue;
    }

    /**
     * Sets the record id before init() so getTrackFromDB reads the right row.
     */
    public void init(int aGPXid,boolean isSingle){
        curRecGPXid=aGPXid;
        init();
        getTrackFromDB(isSingle);
    }

    public void init(String filePath, boolean isSingle){
        // A null path or a different path drops the cached GpxFile; the same path keeps it, so the
        // file is not parsed again.
        if((null==filePath) || !filePath.equals(curfilePath)){
            gpxRef = null;
        }
        curfilePath=filePath;
        init();
        getTrackFromGpxFile(isSingle);
    }

    /**
     * Uses the given GpxFile directly, without any file or database lookup.
     */
    public void init(GpxFile gpx, boolean isSingle){
        gpxRef = gpx;
        init();
        setGpxValue(isSingle,gpxRef);
    }

    /**
     * Shared setup that every other init overload calls before it loads data.
     */
    public void init(){
        totTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        wadiDBHelper = WadiDBHelper.getInstance(mContext, null, 3);
        wadiDB = wadiDBHelper.getWritableDatabase();
        tool = new BalaTool(mContext);
        readCookies();
    }

    /**
     * Resets the chart lists first, so an empty path leaves an empty profile and not the previous
     * one.
     */
    public void getTrackFromGpxFile(final boolean isSingle){
        tool.getCurrentDate();
        clearChart();
        lstPoint = new ArrayList<Map<String, Object>>();
        lstMarker = new ArrayList<Map<String, Object>>();
        if(tool.isEmptyString(curfilePath)){
            return;
        }
        // Imports again when there is no cached GpxFile or the cached one has no tracks; the
        // import listener then builds the chart data.
        if((null==gpxRef) || (gpxRef.lstTrack.size()<1)) {
            gpxRef = new GpxFile(mContext);
            gpxRef.setIsNeverUseThread(true);
            gpxRef.setmListener(new GpxFile.OnEndImport(){
                @Override
                public void endImport() {
                    setGpxValue(isSingle,gpxRef);
                }
            });
            gpxRef.importFromFilePath(curfilePath,false);
        }else{
            setGpxValue(isSingle,gpxRef);
        }
    }

    /**
     * A null GpxFile leaves the fields as they were, since the return comes before any assignment.
     */
    private void setGpxValue(boolean isSingle, GpxFile aGPX){
        if(null == aGPX){
            return;
        }
        GpxFile gpx = aGPX;

        tool.getCurrentDate();
        GpxTrack trk;
        GpxPoint gpx_trkpt;
        GpxMarker gpx_marker;

        this.gpxName = gpx.gpxName;
        this.totalTimes = gpx.gpxTimes;
        this.gpxMinDate = gpx.gpxMinDate;
        this.gpxMaxDate = gpx.gpxMaxDate;
        this.minEle = gpx.gpxMinEle;
        this.maxEle = gpx.gpxMaxEle;
        this.upEle = gpx.gpxUpEle;
        this.downEle = gpx.gpxDownEle;

        // UTC strings used only to bound marker times; when the GPX has no dates they stay empty.
        String gpxMinDateS = "";//最小日期
        if(gpx.gpxMinDate!=null) {
            gpxMinDateS = tool.Date2UTC(gpx.gpxMinDate);
        }
        String gpxMaxDateS = "";//最大日期
        if(gpx.gpxMaxDate != null){
            gpxMaxDateS = tool.Date2UTC(gpx.gpxMaxDate);
        }

        if(null != gpx.lstTrack){
            // Track ids are 1-based, so the first track is 1; markers are later added with id 1 as
            // well.
            int TRKID = 0;
            for (int k = 0; k < gpx.lstTrack.size(); k++) {
                TRKID = k + 1;
                trk = gpx.lstTrack.get(k);
                if ((trk.lstPoint != null) && (trk.lstPoint.size()>0)) {
                    for (int k2 = 0; k2 < trk.lstPoint.size(); k2++) {
                        gpx_trkpt = trk.lstPoint.get(k2);
                        addPoint(TRKID, gpx_trkpt, "TRKPT");
                        String aTime = gpx_trkpt.time;
                    }
                }
            }
            // Sorting here keeps track points in time order before markers are appended;
            // calculateData sorts again once markers are in.
            sortPoint();
        }

        lstMarker = new ArrayList<Map<String, Object>>();
        if (isShowMarker && (null != gpx.lstMarker)) {
            for (int k = 0; k < gpx.lstMarker.size(); k++) {
                gpx_marker = gpx.lstMarker.get(k);
                // Start, end and milestone symbols are skipped, so they never appear as chart
                // markers.
                if (gpx_marker.symbol.equals("軌跡起點")
                        || gpx_marker.symbol.equals("軌跡終點")
                        || gpx_marker.symbol.equals("里程碑")
                        ) {
                    continue;
                }
                // Markers with no time, at exactly 0,0, or failing tool.isLatLon are dropped.
                if (tool.isEmptyString(gpx_marker.time)
                        || ((gpx_marker.lat == 0.0) && (gpx_marker.lon == 0.0))
                        || (tool.isLatLon(gpx_marker.lat, gpx_marker.lon) == false)){
                    continue;
                }
                String aTime = gpx_marker.time;
                if(tool.isNotEmptyString(aTime)){
                    // Times are compared as strings, so this range check relies on marker times
                    // and Date2UTC sharing one sortable format; with an empty gpxMaxDateS any
                    // non-empty time fails the upper bound and the marker is dropped.
                    if((aTime.compareTo(gpxMinDateS) >= 0)&&(aTime.compareTo(gpxMaxDateS) <= 0)){
                        if(tool.isMarkerShow(chartMarkerShowType, gpx_marker.symbol)){
                            String pSymbol = gpx_marker.name;
                            if(null==pSymbol){
                                pSymbol="";
                            }
                            // The marker name goes into NAME, and any value other than "TRKPT"
                            // makes calculateData treat the entry as a marker.
                            addPoint(1,gpx_marker,pSymbol);
                        }
                    }
                }
            }
        }
        calculateData(isSingle);
    }

    /**
     * A new GpxFile is created for each call; gpxRec is not reused like gpxRef.
     */
    public void getTrackFromDB(boolean isSingle){
        tool.getCurrentDate();
        clearChart();
        lstPoint = new ArrayList<Map<String, Object>>();
        lstMarker = new ArrayList<Map<String, Object>>();
        if(curRecGPXid<1){
            return;
        }
        GpxFile gpx;
        gpxRec = new GpxFile(mContext);
        gpxRec.importFromDB(curRecGPXid);
        gpx = gpxRec;
        setGpxValue(isSingle,gpx);
    }

    /**
     * TIME is stored separately from POINT because sortPoint and calculateData read it from the
     * map.
     */
    public void addPoint(int TRKID, GpxPoint gpx_trkpt, String emName){
        Map<String,Object> map=new HashMap<String,Object>();
        map.put("TRKID",TRKID);
        map.put("POINT",gpx_trkpt);
        map.put("TIME",gpx_trkpt.time);
        map.put("NAME",emName);
        lstPoint.add(map);
    }

    /**
     * Walks the time-sorted points once, adding distance for every track point and a chart sample
     * for each kept one.
     */
    public void calculateData(boolean isSingle){
        tool.getCurrentDate();
        sortPoint();
        initStaticVariable();
        
        if((lstPoint==null)||(lstPoint.size()<1)){
            return;
        }
        Map<String,Object> gpxPoint=lstPoint.get(0);
        GpxPoint gpxPt = (GpxPoint) gpxPoint.get("POINT");
        // The first entry's track id seeds TRKID, so the first track point does not count as a
        // track switch.
        int TRKID=Integer.parseInt(gpxPoint.get("TRKID").toString());
        String time=gpxPoint.get("TIME").toString();
        lastLat=gpxPt.lat;
        lastLon=gpxPt.lon;
        // Rebuilt from scratch on each call; markers are added back only as they meet a following
        // track point.
        lstMarker.clear();
        int pointCount = lstPoint.size();
        Map<String,Object> gpxMarker=null;
        int curTrkID;
        // The total point count, markers included, is passed to the elevation filter along with
        // the factor that tool.calEleFilter derives from it.
        double EFfcount = lstPoint.size();
        double EFactor = tool.calEleFilter(EFfcount);
        for(int m = 0; m < pointCount; ++m){
            gpxPoint=lstPoint.get(m);
            curTrkID=Integer.parseInt(gpxPoint.get("TRKID").toString());
            gpxPt = (GpxPoint) gpxPoint.get("POINT");
            if(null==gpxPt){
                continue;
            }
            double lat=gpxPt.lat;
            double lon=gpxPt.lon;
            double ele=gpxPt.ele;
            time=gpxPoint.get("TIME").toString();
            tool.isEmptyString(time);

            //讓Marker能有高度跟距離
            if(gpxPoint.get("NAME").toString().equals("TRKPT")){
                // When a new track starts, the previous position is reset to the current point, so
                // the gap between tracks adds 0 to totalDistance.
                if(curTrkID!=TRKID){//切換軌跡
                    isNewTrack=true;
                    lastLat = lat;
                    lastLon = lon;
                }
                //calculate points
                double d = tool.calDistance(lat,lon, lastLat, lastLon);
                totalDistance+=d;

                boolean isOk = true;
                // Points flagged isPassEle produce no sample unless isExportAll is set.
                if((isExportAll == false) && (gpxPt.isPassEle)){//不匯出過濾點
                    isOk = false;
                }
                if(isOk){
                    // A sample that anchors a marker keeps its raw elevation and resets the filter
                    // state to it, so the marker sits on the measured height.
                    if(null==gpxMarker){
                        ele = calFilterEle(ele, m + 1, EFfcount, EFactor);
                    }else{
                        newEle=ele;
                        lastEle=ele;
                    }
                    dataY.add(ele);
                    dataX.add(totalDistance);

                    // The pending marker takes the elevation and distance of the first kept track
                    // point after it; a marker with no later track point is never added.
                    if(null!=gpxMarker){//補加新的繪圖參數Y跟X軸
                        gpxMarker.put("ELE",ele);
                        gpxMarker.put("DISTANCE",totalDistance);
                        lstMarker.add(gpxMarker);
                        gpxMarker=null;
                    }
                }

                lastLat = lat;
                lastLon = lon;
                isNewTrack=false;
                // Position and track id are updated for filtered points too, so the next distance
                // is measured from this point.
                TRKID=curTrkID;
            }else{
                //標記點等到下一個軌跡點才取得高度跟距離
                gpxMarker=gpxPoint;
            }
        }
    }

    /**
     * Resets the chart lists and filter state so a second calculateData call does not add to old
     * results.
     */
    public void initStaticVariable(){
        dataY = new ArrayList<Double>();
        dataX = new ArrayList<Double>();
        lastLat=0.0;
        lastLon=0.0;
        totalDistance=0.0;//GPX軌跡距離
        lastEle=0.0;
        newEle=0.0;
        isNewTrack=true;
    }

    /**
     * Collections.sort is stable, so entries with equal TIME strings keep their insertion order,
     * with track points ahead of markers.
     */
    public void sortPoint(){
        if((lstPoint!=null)&&(lstPoint.size()>1)){
            Collections.sort(lstPoint, new Comparator<Map<String, Object>>() { //順向排序
                public int compare(Map<String, Object> m1, Map<String, Object> m2) {
                    // TIME is compared as text; an entry whose time is null makes toString throw
                    // here.
                    return (m1.get("TIME").toString().compareTo(m2.get("TIME").toString()));
                }
            });
        }
    }

    /**
     * Zero elevation is returned unchanged and leaves the filter state alone; the first non-zero
     * value of each track only seeds newEle, and later values go through tool.eleLowPassFilter
     * using the previous filtered value.
     */
    public double calFilterEle(final Double ele, final double count , final double grandCount, final double EFactor){
        double result = ele;
        if(ele != 0){
            if(isNewTrack){
                isNewTrack=false;
                newEle=ele;
                lastEle=ele;
            }else{
                result = tool.eleLowPassFilter(ele,newEle, count, grandCount,EFactor);
                newEle=result;
                lastEle=result;
            }
        }
        return result;
    }

    /**
     * Replaces viewXY with a chart over the current lists, markers included; without a context the
     * old view stays.
     */
    public void genChart(int cType){
        if(null==mContext){
            return;
        }
        viewXY = new ViewXYchart(mContext,dataY,dataX,lstMarker,cType,chartFillAlpha);
    }

    /**
     * Same as genChart but with no marker list.
     */
    public void genChartNoMarker(int cType){
        if(null==mContext){
            return;
        }
        viewXY = new ViewXYchart(mContext,dataY,dataX,null,cType,chartFillAlpha);
    }

    /**
     * Also blanks gpxName, so a title drawn before new data loads falls back to the default text.
     */
    public void clearChart(){
        if(null!=dataY) {
            dataY.clear();
        }
        if(null!=dataX) {
            dataX.clear();
        }
        gpxName="";
    }

    /**
     * Passes the statistics copied by setGpxValue and the distance from calculateData to the tool,
     * which builds the text image.
     */
    public Bitmap getBitmapDesc(final int wordSize,final int wordC,final boolean isTPE,final int wordF){
        return tool.genTrackInformation(wordSize,wordC,totalDistance,minEle,maxEle,upEle,downEle
                                        ,gpxMinDate,gpxMaxDate,totalTimes,isTPE,wordF);
    }

    /**
     * 圖表檢視轉成影像 bitmap
     *
     * @param w 影像寬度
     * @param h 影像高度
     * @param wordS 標題及使用者字型大小
     * @param descWordS 描述字型大小
     * @param chartPaddingLR 邊界留白
     * @param cType 圖表類型
     * @param isShowDesc 是否顯示描述文字
     * @param isLargeLOGO 是否顯示LOGO
     * @param isShowTitleText 是否顯示軌跡名稱
     * @param isShowMarker 是否顯示里程點
     * @param isShowUserName 是否顯示使用者
     * @return 合成後的影像
     */
    public Bitmap getChartAndDesc(int w, int h, final int wordS, final int descWordS
            ,int chartPaddingLR,final int cType
            ,final boolean isShowDesc,final boolean isLargeLOGO,final boolean isShowTitleText
            ,final boolean isShowMarker,final boolean isShowUserName
    ){
        // Only bitmapDesc and bitmapChart are recycled at the end; bmOverlay is returned to the
        // caller.
        Bitmap bitmapChart,bitmapDesc=null,bitmapLogo,bitmapName;

        /**
         * 產生圖檔
         */
        if(isShowMarker) {
            genChart(cType);
        }else{
            genChartNoMarker(cType);
        }

        int sidePadding=chartPaddingLR;
        // Width set aside for the statistics panel, e.g. descWordS 20 gives 20*9+40 = 220 px.
        int descMaxWidth = descWordS*9+40;
        /*
        (descWordS*1.2+12)*7+(descWordS+12)*7+12*2+5
        描述文字所需的最小圖表高度
        */
        int bottomBlank = (int)((descWordS*1.2+12)*7)+(descWordS+12)*7+12*2+5;
        // With descWordS 20 the minimum chart height is (36*7)+(32*7)+24+5 = 505 px.
        int contentW = w-sidePadding*2;
        int chartW = contentW;
        if(isShowDesc){
            chartW = contentW-descMaxWidth;
        }
        int topSpace = 0;
        if(isLargeLOGO || isShowTitleText){
            // Room for the logo or title band, e.g. wordS 30 gives (30+20)*2 = 100 px.
            topSpace = (wordS+20)*2;
        }
        int bottomSpace = 0;
        if (isShowUserName) {
            bottomSpace = wordS+20;
        }
        // The chart never gets shorter than the statistics need, so the image can be taller than
        // h: h 600, padding 20, top 100 and bottom 50 give 410, raised to 505, so totalH is 695.
        int chartH=Math.max(bottomBlank, h-sidePadding*2-topSpace-bottomSpace);
        int totalH = topSpace+chartH+bottomSpace+sidePadding*2;

        Bitmap bmOverlay = Bitmap.createBitmap(w, totalH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);

        /**
         * 繪製白色背景*/
        canvas.drawColor(Color.WHITE);

        /**
         * 繪製LOGO*/
        if (isLargeLOGO) {
            bitmapLogo =  tool.resource2Bitmap(R.drawable.wadi_180);
            // Scales the logo to a width of wordS*2+20.
            float rt = (float)(wordS*2.0+20)/bitmapLogo.getWidth();
            bitmapLogo = tool.changeBitmapSize(bitmapLogo, rt);

            canvas.drawBitmap(bitmapLogo, sidePadding, sidePadding, null);
            int scaledHeight= bitmapLogo.getHeight();
        }

        /**
         * 繪製軌跡名稱*/
        if (isShowTitleText) {
            int titleTop = wordS/2 + sidePadding;
            String recName = "落差圖";
            if(!tool.isEmptyString(gpxName)){
                recName = gpxName;
            }
            Bitmap bitmapText = tool.drawText(recName, Color.BLACK, wordS, false);
            double tempWidth = bitmapText.getWidth();
            // A title wider than contentW minus wordS*5.3 is scaled down by that ratio.
            double chartWidth = contentW - wordS*5.3;
            if(tempWidth > chartWidth){//檢查名稱是否太長
                float rt= (float)( chartWidth/(bitmapText.getWidth()*1.0));
                bitmapText = tool.changeBitmapSize(bitmapText, rt);
            }
            // Centred on the full image width, not on the content area.
            int padLeft =  ((w - bitmapText.getWidth()) / 2);
            canvas.drawBitmap(bitmapText,padLeft, titleTop , null);
        }

        /**
         * 繪製軌跡圖*/
        bitmapChart = tool.loadBitmapFromView(viewXY, chartW, chartH);
        // Drawn below the top band, offset by the side padding.
        if(null!=bitmapChart){
            canvas.drawBitmap(bitmapChart, sidePadding, sidePadding + topSpace, null);//左邊界+上方LOGO
        }

        /**
         * 繪製軌跡數據*/
        if (isShowDesc) {
            bitmapDesc = getBitmapDesc(descWordS,Color.BLACK,false,0);
            if(bitmapDesc != null){
                // Puts the panel's bottom wordS above the name band, but never above the chart's
                // top plus one padding.
                int chartCenterV= totalH - sidePadding - wordS - bottomSpace - bitmapDesc.getHeight();
                int minTop = sidePadding + topSpace + sidePadding;
                if(chartCenterV<minTop){
                    chartCenterV=minTop;
                }
                // Placed 20 px to the right of the chart area.
                canvas.drawBitmap(bitmapDesc, sidePadding + chartW + 20, chartCenterV, null);
            }
        }

        /**
         * 繪製使用者名稱
         * */
        if(isShowUserName && tool.isNotEmptyString(MY_NAME)) {
            // Drawn only when the preference holds a name; the prefix also comes from preferences.
            String strName = String.format("%s%s",myNamePrefix,MY_NAME);
            bitmapName = tool.drawText(strName, Color.BLACK, wordS, false);
            if(bitmapName != null){
                double tempWidth = bitmapName.getWidth();
                double chartWidth = contentW - wordS*5.3;
                if(tempWidth > chartWidth){//檢查名稱是否太長
                    float rt= (float)( chartWidth/(bitmapName.getWidth()*1.0));
                    bitmapName = tool.changeBitmapSize(bitmapName, rt);
                }
                // The name's top edge sits at the start of the bottom band, indented by two
                // paddings.
                canvas.drawBitmap(bitmapName, sidePadding + sidePadding, totalH - sidePadding - bottomSpace, null);
            }
        }

        tool.recycleBitmap(bitmapDesc);
        tool.recycleBitmap(bitmapChart);
        return bmOverlay;
    }

    /**
     * Draws the chart without markers, using fixed 40 px margins.
     */
    public Bitmap getChartOnly(final int w, final int h, final int cType){
        Bitmap result;

        /**
         * 產生圖檔*/
        genChartNoMarker(cType);
        viewXY.setMarginSpace(40, 40, 40, 40);
        // The view is drawn before it is converted to a bitmap of the requested size.
        viewXY.draw();
        result = tool.loadBitmapFromView(viewXY, w, h);

        return result;
    }

    /**
     * Reads the chart settings from the default shared preferences; a missing key falls back to
     * the default given in each call.
     */
    public void readCookies(){
        SharedPreferences settings= PreferenceManager.getDefaultSharedPreferences(mContext);
        this.recLineColor = settings.getInt("REC_LINE_COLOR", this.defRecLineColor);
        this.refLineColor = settings.getInt("REF_LINE_COLOR", this.defRefLineColor);
        this.isShowMarker = settings.getBoolean("GPX_STATIC_SHOW_MARKER", false);
        this.chartMarkerShowType = settings.getString("CHART_MARKER_SHOW_TYPE", "ALL");
        this.chartFillAlpha = settings.getInt("CHART_FILL_ALPHA", 32);
        this.MY_NAME = settings.getString("I_AM_HERE_MY_NAME", "");
        this.myNamePrefix = settings.getString("MY_NAME_PREFIX", "by ");
    }
}
