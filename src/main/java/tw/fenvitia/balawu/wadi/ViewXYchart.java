/*
 * Draws a distance-versus-height line chart on a custom Android View, with an optional second
 * comparison line, labelled markers and a one-off crosshair at a chosen point. Constructors and
 * setters copy data into the paired X/Y lists, and then draw() rebuilds the Paint objects that
 * onDraw needs. onDraw does all the layout on every pass: it derives rounded axis ranges from the
 * data, converts them to pixel scales from the view size and margins, then paints axes, grid, the
 * filled main line, markers, the compare line and the crosshair in that order. The Paint fields
 * are null until draw() has run.
 */
package tw.fenvitia.balawu.wadi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ViewXYchart extends View {
    public double maxValueY = 500;             //資料最大值(顯示範圍)
    public double minValueY = 0;               //資料最小值(顯示範圍)
    /**
     * Height value at the top pixel of the Y axis, recomputed in onDraw from the axis length and
     * yScale, so it can sit above maxValueY.
     */
    public double eleYn = maxValueY;
    public double maxValueX = 5000;
    public int x0 = 0;
    public int y0 = 0;
    public int xn = 0;
    public int yn = 0;
    public int XaxisLength = 0;
    public int YaxisLength = 0;
    public int viewHeight = 0;
    public int viewWidth = 0;
    public int maxTextH = 0;
    public int maxTextW = 0;
    public int spaceTop = 30;
    public int spaceBottom = 30;
    public int spaceLeft = 30;
    public int spaceRight = 30;
    public int textSize = 30;  //軸內文字大小
    public int lineGap = 10;   //軸與文字間距
    /**
     * X and Y are paired by index: onDraw walks the Y list and reads the X entry at the same
     * index, so the X list needs at least as many entries.
     */
    ArrayList<Double> dataSetY = new ArrayList<Double>();
    ArrayList<Double> dataSetX = new ArrayList<Double>();
    /**
     * Comparison series drawn with LineColor1; it is also included in the axis range calculation.
     */
    ArrayList<Double> dataSetY1 = new ArrayList<Double>();
    ArrayList<Double> dataSetX1 = new ArrayList<Double>();
    List<Map<String, Object>> lstChartMarker = new ArrayList<Map<String, Object>>();    //每筆資料為一個Map：DISTANCE(距離),ELE(高度),NAME(標誌文字)
    int LineColor = Color.RED;  // 畫筆顏色,其餘顏色可看預設變數
    int LineColor1 = Color.BLUE;  // 畫筆顏色(比較線圖)
    String layoutSize;
    /**
     * Index into dataSetX/dataSetY for the crosshair; -1 means none, and onDraw resets it to -1
     * after drawing it once.
     */
    int curPoint = -1;
    int axisWidth = 6;
    int lineWidth = 4;
    int chartFillAlpha = 32;
    double curEle = 0;
    Paint paintCur, paintLine, paintLine1, paintAxisLine, paintAxisText, paintScaleLine, paintFill, paintMarkerLine, paintMarkerText, paintCurrentText;

                       /*"初始化",預設data,*/
    public ViewXYchart(Context context) {
        super(context);
        // Seeds 10 random points so the view shows a chart when built from XML or with only a
        // Context.
        newRandomData();
        draw();             //呼叫繪圖
    }
    public ViewXYchart(Context context, AttributeSet attrs) {
        super(context, attrs);
        newRandomData();
        draw();             //呼叫繪圖
    }

    /*塞入Y軸資料，X軸資料，標誌清單，線條顏色，填滿透明度*/
    public ViewXYchart(Context context, ArrayList<Double> dataY,ArrayList<Double> dataX, List<Map<String, Object>> lstMarker, int LineColor,int LineAlpha){
        super(context);
        // Clears the comparison and marker lists so only the data passed here is drawn.
        dataSetX1.clear();
        dataSetY1.clear();
        lstChartMarker.clear();
        setDataY(dataY);
        setDataX(dataX);
        // Only the marker list is new; the Map objects themselves are the caller's, so later
        // changes to them show on the next redraw.
        if (lstMarker != null && lstMarker.size()>0) {
            for (int i = 0; i < lstMarker.size(); i++) {
                Map<String, Object> markerData = lstMarker.get(i);
                this.lstChartMarker.add(markerData);
            }
        }

        this.LineColor = LineColor;
        this.chartFillAlpha = LineAlpha;
        // Must run after the colour and alpha are stored, because setPaintType reads them when it
        // builds the Paints.
        draw();
    }

    //將傳入的資料塞入Y軸變數
    public void setDataY(ArrayList<Double> dataY){
        // A null argument leaves the current list untouched; otherwise the list is replaced by a
        // new copy, so later changes to the caller's list have no effect here.
        if (dataY != null) {
            dataSetY = new ArrayList<Double>();
            dataSetY.addAll(dataY);
        }
    }
    //將傳入的資料塞入X軸變數
    public void setDataX(ArrayList<Double> dataX) {
        if (dataX != null) {
            dataSetX = new ArrayList<Double>();
            dataSetX.addAll(dataX);
        }
    }

    public void addCompareChart(ArrayList<Double> dataY, ArrayList<Double> dataX, int LineColor1) {
        if (dataY != null) {
            dataSetY1 = new ArrayList<Double>();
            dataSetY1.addAll(dataY);
        }
        if (dataX != null)  { dataSetX1 = new ArrayList<Double>(); dataSetX1.addAll(dataX); }
        this.LineColor1 = LineColor1;
        // invalidate() asks for a new onDraw so the compare line shows; the main setters do not do
        // this themselves.
        draw();
        this.invalidate();
    }

    public void setCurPoint(int curPoint, double curEle) {
        // Clamps the index into the data range; with empty X data the second test turns 0 into -1,
        // so no crosshair is drawn.
        if (curPoint < 0) curPoint = 0;
        if (curPoint >= dataSetX.size()) curPoint = dataSetX.size() - 1;
        this.curPoint = curPoint;
        this.curEle = curEle;
        draw();
    }

    //隨機亂數
    public void newRandomData(){
        // Appends to the lists instead of replacing them: Y values fall in [300, 1000) and X
        // values in [0, 50000), in generation order.
        int i;
        for (i = 0; i < 10; i++) {//產生10筆隨機資料300-1000之間的Y值
            dataSetY.add(Math.random() * 700 + 300);
        }
        for(i = 0; i < 10; i++){//產生10筆隨機資料0-50000之間的X值
            dataSetX.add(Math.random() * 50000);
        }
    }

    //繪製圖形
    public void draw(){
        // Only refreshes state; the actual painting happens in onDraw when the view is
        // invalidated.
        getViewSize();      //檢測容器大小
        setPaintType();     //設定畫筆型態
    }

    //設定畫筆型態
    private void setPaintType() {
                                        // ini cur point
        paintCur = new Paint();
        paintCur.setColor(Color.MAGENTA);
        paintCur.setStrokeWidth(3);

                                        // ini Axis Paint
        paintAxisLine = new Paint();
        paintAxisLine.setColor(LineColor);
        paintAxisLine.setStrokeWidth(axisWidth);

        paintAxisText = new Paint();
        paintAxisText.setColor(LineColor);
        paintAxisText.setTextSize(textSize);

        paintScaleLine = new Paint();
        paintScaleLine.setColor(Color.GRAY);
        paintScaleLine.setStrokeWidth(1);

                                        // ini Chart Paint
        paintLine = new Paint();
        paintLine.setColor(LineColor);
        paintLine.setStrokeWidth(lineWidth);
        paintLine.setStyle(Paint.Style.STROKE);

        paintCurrentText = new Paint();
        paintCurrentText.setColor(LineColor);
        paintCurrentText.setTextSize(textSize);

        paintLine1 = new Paint();
        paintLine1.setColor(LineColor1);
        paintLine1.setStrokeWidth(lineWidth);
        paintLine1.setStyle(Paint.Style.STROKE);

                    // ini Chart Fill Paint
        paintFill = new Paint();
        paintFill.setColor(LineColor);
        paintFill.setStrokeWidth(0);
        paintFill.setStyle(Paint.Style.FILL);
        // setAlpha after setColor, because setColor resets the alpha to that of the colour.
        paintFill.setAlpha(chartFillAlpha);

                    // ini Marker Paint
        paintMarkerLine = new Paint();
        paintMarkerLine.setColor(Color.BLACK);
        paintMarkerLine.setAlpha(255);
        paintMarkerLine.setDither(true);
        paintMarkerLine.setAntiAlias(true);
        paintMarkerLine.setStrokeWidth(2);
        paintMarkerLine.setStyle(Paint.Style.FILL_AND_STROKE);
        paintMarkerLine.setTextSize(textSize);

        paintMarkerText = new Paint();
        paintMarkerText.setColor(Color.BLACK);
        paintMarkerText.setTextSize(textSize);
    }

    //檢測容器大小
    public void getViewSize() {
        // The params object is local and never attached to the view, so this has no effect on
        // layout.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.height = getHeight();
        params.width = getWidth();
    }

    public String getLayoutSize() {
        return layoutSize;
    }

    public void setMarginSpace(int top, int bottom, int left, int right) {
        spaceTop = top;
        spaceBottom = bottom;
        spaceLeft = left;
        spaceRight = right;
    }

    public void iniMarginSpace() {
        spaceTop = 30;
        spaceBottom = 30;
        spaceLeft = 30;
        spaceRight = 30;
    }

    protected void onDraw(Canvas canvas) {
                                            // 設定內容範圍
        this.viewHeight = this.getHeight();
        this.viewWidth = this.getWidth();
        // lineGap is subtracted once from each axis length; further text room is removed after the
        // labels are measured.
        YaxisLength = viewHeight - spaceTop - spaceBottom - lineGap;
        XaxisLength = viewWidth - spaceLeft - spaceRight - lineGap;

        // Marker stem length is a twentieth of the height, kept within 20 to 70 px; for example, a
        // 600 px tall view gives 30 px.
        int markerLHeight = viewHeight / 20;
                               // 標誌的線長
        if (markerLHeight < 20) markerLHeight = 20;
        else markerLHeight = Math.min(markerLHeight,70);

                               //繪製相關繪圖變數
        Rect bounds = new Rect();//用來存放文字的外接正方形
        Path pathline = new Path();
        Path pathline1 = new Path();
        Rect boundsMarker = new Rect();

        // 動態調整文字大小
        textSize = Math.max(Math.min((int)(viewWidth / 1490.0 * 32), (int)(viewHeight / 765.0 * 32)), 32);
        paintCurrentText.setTextSize(textSize);
        paintAxisText.setTextSize( (int) (textSize * 1.5));
        // 動態調整線條粗細
        if (true) {
            // diff is about one per 1000 px of the smaller side, so lines and marker text thicken
            // on large views.
            float diff = Math.min(viewHeight / 1000f, viewWidth / 1000f);
            paintLine.setStrokeWidth(lineWidth + Math.round(diff * 2.0));
            paintLine1.setStrokeWidth(lineWidth + Math.round(diff * 2.0));
            paintMarkerLine.setStrokeWidth(2 + Math.round(diff));
            paintMarkerText.setTextSize(textSize + Math.round(diff * 16.0));
        }
        if(dataSetY.size()>0 || dataSetY1.size()>0) {                   // check axis range data
                                                    //set Y max & min value
            int rangeY;
            double maxV, minV;
            // If either series is empty, the range comes from the non-empty one; if both have
            // data, their extremes are combined.
            if (dataSetY1==null || dataSetY1.size() <1 || dataSetY ==null || dataSetY.size()<1) {
                maxV = (double) (dataSetY.size()>0 ? Collections.max(dataSetY) : Collections.max(dataSetY1));  //資料的
                minV = (double) (dataSetY.size()>0 ? Collections.min(dataSetY) : Collections.min(dataSetY1));  //最大值與最小值
            } else {
                maxV = Math.max((double) Collections.max(dataSetY), (double) Collections.max(dataSetY1));
                minV = Math.min((double) Collections.min(dataSetY), (double) Collections.min(dataSetY1));
            }
            rangeY = (int) (maxV - minV);
            int stepY;
            // Tick step grows with the data spread; the range is then padded to whole steps.
            if (rangeY < 10) stepY = 10;                    //軸的刻劃區間
            else if (rangeY < 100) stepY = 20;
            else if (rangeY < 500) stepY = 50;
            else stepY = 100;
            // Example: maxV=950, minV=320 gives rangeY 630 and step 100; max = (10+1)*100 = 1100,
            // and since 1100 is not below 1000 it stays. min = (3-1)*100 = 200, which is below 220
            // and so becomes 300. The axis spans 300 to 1100.
            maxValueY = (Math.round(maxV / stepY) + 1) * stepY;
            if (maxValueY < maxV + stepY / 2) maxValueY += stepY;
            minValueY = (Math.round(minV / stepY) - 1) * stepY;
            if (minValueY < minV - stepY) minValueY += stepY;
            // Keeps the axis from dipping below zero when all data is positive.
            if (minValueY < 0 && minV > 0) minValueY = 0;
        }
        if(dataSetX.size()>0 || dataSetX1.size()>0) {                   // check axis range data
            double maxV = 0;
            if (dataSetX1==null || dataSetX1.size() <1 || dataSetX ==null || dataSetX.size()<1) {
                maxV = (double) (dataSetX.size()>0 ? Collections.max(dataSetX) : Collections.max(dataSetX1));  //資料的最大值
            } else {
                maxV = (double) (Collections.max(dataSetX).doubleValue() >Collections.max(dataSetX1).doubleValue()? Collections.max(dataSetX) : Collections.max(dataSetX1));  //資料的最大值
            }
            int stepX;
            // Example: maxV=1200 gives step ceil(2.4)*100 = 300 and maxValueX = (4+1)*300 = 1500;
            // maxV=3800 gives step 500 and (8+1)*500 = 4500.
            if (maxV > 2000) stepX = 500;
            else {
                stepX = (int) Math.ceil(maxV / 500) * 100;
            }
            maxValueX = (Math.round(maxV / stepX) + 1) * stepX;
            if (maxValueX < maxV + stepX / 2) maxValueX += stepX;
        }

        String text1 = "高度(公尺)";
        maxTextH = textSize;        //取得文字高
        maxTextW = maxTextH;        //取得文字寬

        // The widest X label sets the reserved height and the largest Y label sets the left
        // margin, so the plot area shrinks to fit the text.
        String text =  String.format("%.1f", maxValueX/1000);
        paintAxisText.getTextBounds(text, 0, text.length(), bounds);
        maxTextH = Math.max(bounds.height(), 30);
        text =  String.format("%,d", (int) maxValueY);
        paintAxisText.getTextBounds(text, 0, text.length(), bounds);
        maxTextW = Math.max(bounds.width(), 30);
        YaxisLength -= maxTextH + maxTextH;
        XaxisLength -= maxTextW + textSize*2;

        // Pixels per height unit. The top maxTextH+markerLHeight pixels of the Y axis are left
        // free so the unit text and upward markers fit above the data.
        double yScale = (double)(YaxisLength - maxTextH - markerLHeight) / (maxValueY - minValueY); //符合Yaxis比例
        double xScale = (double)XaxisLength / maxValueX;             //符合Xaxis比例

        x0 = spaceLeft + maxTextW + lineGap;                      //X軸起點座標
        y0 = spaceTop + maxTextH + YaxisLength;                              //Y軸起點座標
        xn = x0 + XaxisLength;                                    //X軸終點座標
        yn = y0 - YaxisLength;                               //Y軸頂端(終點)座標
        // Inverse of yScale at the full axis length, giving the height value shown at yn.
        eleYn = (double) YaxisLength / yScale + minValueY; // 估算最大值

        // 繪製米字座標
        canvas.drawLine(x0, y0, xn, y0, paintAxisLine); //繪製X軸
        canvas.drawLine(x0, y0, x0, yn, paintAxisLine); //繪製Y軸

        // 繪製Y軸文字(最小值於原點，其上刻劃區間5等分)
        text =  String.format("%,d", (int) minValueY);
        paintAxisText.getTextBounds(text, 0, text.length(), bounds);
        canvas.drawText(text, x0 - bounds.width() - lineGap , y0 + bounds.height()/2, paintAxisText);

        // Five equal grid rows span the scaled area; grid line width is yStep/75, clamped to
        // 1..axisWidth-1.
        int yStep = (YaxisLength - maxTextH - markerLHeight) / 5;
        int linew = Math.min( Math.max(1, yStep / 75), axisWidth-1);
        paintScaleLine.setStrokeWidth(linew);
        for (int i = 1; i <= 5; i++) {
            int y = y0 - yStep * i;  //Y軸刻劃座標
            canvas.drawLine(x0, y, xn, y, paintScaleLine);
            // Labels divide the value range into fifths; for 300..1100 they read 460, 620, 780,
            // 940 and 1100.
            text =  String.format("%,d", (int) (minValueY + ((maxValueY-minValueY)/5) * i));  //Y軸刻劃實際值5等分
            paintAxisText.getTextBounds(text, 0, text.length(), bounds);
            canvas.drawText(text, x0 - bounds.width() - lineGap, y + bounds.height()/2, paintAxisText);
        }
        canvas.drawText(text1, x0 + 10, yn - 10, paintAxisText); // 繪製Y軸單位

        // 繪製X軸文字
        // 依最大值決定路程刻度間隔(公尺)
        int stepX = 100;    // 每100公尺顯示刻度
        if (maxValueX <= 500) stepX = 100;
        else if (maxValueX<= 1000) stepX = 200;
        else if (maxValueX <= 5000) stepX = 500; // 刻度間隔
        else if (maxValueX <= 10000) stepX = 1000; // 刻度間隔
        else {  // (maxValueX/10 的首位數字 + 1) * 10^(位數-1)
            // Beyond 10 km the step is (first digit of maxValueX/10 + 1) times its power of ten;
            // for example, 45000 gives "4500", so step = 5*1000 = 5000 and there are 9 ticks.
            text =  String.format("%d", (int) (maxValueX/10));
            double base = Math.pow(10, (double) text.length()-1); // Math.pow = power(x,y)
            int ds = 1+Integer.parseInt(text.substring(0, 1));
            stepX =(int) (ds * base); // 刻度間隔
        }

        // stepX/75 is integer division before scaling, and the result is capped at the Y grid
        // width so vertical lines are never thicker.
        linew = Math.max(1,(int)(stepX/75 * xScale));
        linew = Math.min((int)paintScaleLine.getStrokeWidth(), linew);
        paintScaleLine.setStrokeWidth(linew);
        String dataFormat = (stepX >=1000) ? "%.0f" : "%.1f";
        // X ticks are in metres, but labels show kilometres, with one decimal when the step is
        // below 1000 m.
        for (int x = stepX; x <= maxValueX; x += stepX) {    //每stepX公尺一個刻度
            int s = x0 + (int)(x * xScale);
            canvas.drawLine( s, y0, s, yn, paintScaleLine);
            text =  String.format(dataFormat, (double)x/1000);   //以公里為單位顯示刻度
            paintAxisText.getTextBounds(text, 0, text.length(), bounds);
            canvas.drawText(text,  s-bounds.width()/2, y0 + textSize + lineGap, paintAxisText);
        }
        text1 = "公里";
        canvas.drawText(text1, xn , y0 , paintAxisText); // 顯示X軸單位

                            // 繪製主資料圖形
        if(dataSetY.size()>0){      //確認有無資料,以及資料與畫面比例
            // 繪製填滿的區間
            pathline.moveTo(x0,     y0);
            // s remembers the last point's x so the fill can drop straight down to the X axis
            // there.
            int s = x0;
            // 繪製實際資料dataSet
            for(int i = 0; i < dataSetY.size(); i++) {
                int x = x0 + (int)(xScale * dataSetX.get(i));     // X值(距離)
                int y = y0 - (int)(yScale * (dataSetY.get(i) - minValueY) );  // Y座標軸上的位置
                s = x;
                pathline.lineTo(x, y);
            }
            // 連起來
            canvas.drawPath(pathline, paintLine);        //繪製線路
            // 填滿
            if (chartFillAlpha > 0) {
                pathline.lineTo(s, y0);
                pathline.lineTo(x0, y0);
                pathline.close();
                canvas.drawPath(pathline, paintFill);        //繪製顏色塊
            }
        }
                           // 繪製標誌
        int preX=x0, preY=y0, preHigh=y0; // set Pre location for Collide check
        //畫筆.getTextBounds(輸入文字, 0, 輸入文字.length(), 存放外切正方形);參數:繪製的文字,0,文字長度,存放位置
        if (lstChartMarker != null && lstChartMarker.size()>0) {
            for (int i=0;i<lstChartMarker.size();i++) {
                Map<String,Object>markerMap = lstChartMarker.get(i);
                // Every map must hold DISTANCE, ELE and NAME; each value is turned into text
                // first, so numbers or strings are both accepted.
                double distance = Double.parseDouble(markerMap.get("DISTANCE").toString());
                double ele = Double.parseDouble(markerMap.get("ELE").toString());
                String textStr= markerMap.get("NAME").toString();
                paintMarkerText.getTextBounds(textStr, 0, textStr.length(),boundsMarker);
                int x = x0 + (int)(xScale * distance);
                // The +2 places the circle just below the line, which is drawn with truncated
                // coordinates.
                int y = y0 - (int)(yScale * (ele - minValueY)) + 2;
                canvas.drawCircle((float) x, (float) y, 4, paintMarkerLine);                   //繪製線圈
                // 上方空間足夠時向上標示，否則向下
                boolean up = (y - (markerLHeight + boundsMarker.height())) > (yn-maxTextH-lineGap);
                int dy = (up ? -1 : 1) * markerLHeight;
                int textX = x - boundsMarker.width()/2;
                int lineEnd = y + dy;
                int textEnd = up ? lineEnd - boundsMarker.height() : lineEnd + boundsMarker.height();
                // When this label starts left of the previous one's right edge and overlaps it
                // vertically, the stem is reset to end 5 px beyond the previous label's far edge.
                if (textX <= preX) {// collide
                    if (up) {
                        if (textEnd < preY && lineEnd > preHigh) {
                            dy = preHigh - y - 5;
                        }
                    } else if (textEnd > preY && lineEnd < preHigh) {
                        dy = preHigh - y + 5;
                    }
                }
                canvas.drawLine(x,y, x , y + dy, paintMarkerLine);           // 繪製垂直線
                // Upward labels use the stem end as baseline; downward ones add the text height so
                // the text hangs below the stem.
                int textY = y + dy + ((dy < 0) ?  0 : boundsMarker.height());
                canvas.drawText(textStr, textX, textY, paintMarkerText);  // 繪製Marker text
                preX = textX + boundsMarker.width(); // update Pre location
                if (up) {    // 記錄本次文字上下緣供下一筆碰撞檢查
                    preHigh = textY - boundsMarker.height();
                    preY = textY;
                } else {
                    preY = textY - boundsMarker.height();
                    preHigh = textY;
                }
            }
        }

                    // draw compare chart
        if(dataSetX1.size()>0 && dataSetY1.size()>0){       //compare dataSet
            // Drawn as a stroke only, with no fill, on top of the main chart and markers.
            pathline1.moveTo(x0, y0);
            if(dataSetY1.size() > 0){
                for(int i = 0; i < dataSetY1.size(); i++) {
                    int x = x0 + (int)(xScale * dataSetX1.get(i));     // X值(距離)
                    int y = y0 - (int)(yScale * (dataSetY1.get(i) - minValueY));   // Y座標軸上的位置
                    pathline1.lineTo(x, y);
                }
            }
            canvas.drawPath(pathline1, paintLine1);        //繪製線路
        }

        // draw current point
        if (curPoint>=0) {
            // Uses the main series, so curPoint must index dataSetX/dataSetY as clamped by
            // setCurPoint.
            int cx = x0 + (int) (xScale *  dataSetX.get(curPoint));
            int cy = y0 - (int) (yScale * (dataSetY.get(curPoint) - minValueY));
            canvas.drawLine(cx,y0,cx,yn, paintCur);
            canvas.drawLine(x0,cy,xn,cy, paintCur);
            int cx2, cy2;
            // The 50 px leader points toward the centre of the plot so the label stays inside the
            // axes.
            cx2 = cx < ((xn-x0)/2 + x0) ? cx + 50 : cx - 50;
            cy2 = cy < ((y0-yn)/2 + yn) ? cy + 50 : cy - 50;
            canvas.drawLine(cx,cy,cx2,cy2, paintCur);
            text =  String.format("%,d", (int) curEle);
            paintCurrentText.getTextBounds(text, 0, text.length(), bounds);
            // The text is shifted left or down so it sits on the outer side of the leader's end.
            cx2 -= (cx2 > cx) ? 0 : bounds.width();
            cy2 += (cy2 < cy) ? 0 : bounds.height();
            // This Paint's colour stays magenta until setPaintType rebuilds it.
            paintCurrentText.setColor(Color.MAGENTA);
            canvas.drawText(text, cx2, cy2, paintCurrentText);
            // The crosshair is shown on one onDraw only; it has to be set again before the next
            // redraw to keep it.
            curPoint = -1;
        }
    }

}
