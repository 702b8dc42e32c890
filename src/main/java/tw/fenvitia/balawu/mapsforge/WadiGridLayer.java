/*
 * Draws a coordinate grid over a mapsforge map, in one of three datums chosen by the datum string:
 * WGS84 degrees, or TWD97 and TWD67 projected meters. draw hands off to one routine per datum.
 * Each routine picks a grid spacing from a per-zoom table, snaps the visible bounding box outward
 * to that spacing, draws horizontal then vertical lines, and can label every grid cell. The TWD
 * routines convert between meters and latitude/longitude with the cal* methods, which return
 * results only by writing the public wgs84, twd97 and twd67 fields, so each result must be read
 * before the next conversion overwrites it.
 */
package tw.fenvitia.balawu.mapsforge;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.FontFamily;
import org.mapsforge.core.graphics.FontStyle;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rotation;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.model.DisplayModel;

/**
 * Paints are built once in the constructor from fontSize and the scale factor at that moment, so
 * later changes to either reach only layers created afterwards.
 */
public class WadiGridLayer extends Layer {
    /**
     * Degree results of calTWD97toWGS84, also set to the inputs of calWGS2TWD97; every conversion
     * call overwrites them.
     */
    public double wgs84Lat;
    public double wgs84Lon;
    // grid line text size
    static float fontSize = 10f;
    /**
     * When true, each draw routine adds a second pass that labels every grid cell; changed through
     * setShowGridLineValue.
     */
    boolean isShowGridLineValue = true;
    // grid line color
    int defGridLineColor = 0xffbf00d7;

    // Meter precision value list
    float[] lstPrecision = new float[]{5000000, 4500000, 3000000, 2000000, 1000000, 500000,
            200000, 100000, 50000, 20000, 10000, 5000, 5000, 2000, 1000, 500, 200, 100,
            50, 50, 20, 10, 5};

    /**
     * Grid lines per degree for WGS84, indexed by zoom 0 to 22 (23 entries, matching lstPrecision,
     * which gives TWD spacing in meters). Spacing is 1/value degrees, so zoom 10 gives 5 lines per
     * degree, 0.2° apart; larger values also select more label decimals.
     */
    float[] lstPrecisionWGS={0.02f,0.022222f,0.033333f,0.05f,0.1f,0.2f,
    0.5f,1.0f,2.0f,5f,10f,20f,20f,50f,100f,200f,500f,
    1000f,2000f,2000f,5000f,10000f,20000};
    /**
     * Matched exactly in draw; any other string makes draw paint nothing.
     */
    String datum="WGS84";

    /**
     * Supplies the tile size from which each draw computes the map size in pixels for the zoom
     * level.
     */
    private final DisplayModel displayModel;
    /**
     * White outline paint drawn under paintFrontText so labels stay readable over any map
     * background.
     */
    private final Paint paintBackText;
    private final Paint paintFrontText;
    private final Paint  paintBackLine;
    /**
     * Paint used for every grid line in all three datums.
     */
    private final Paint paintFrontLine;

    /**
     * strokeWidth is the line width in pixels; color is used for both the lines and the label
     * fill.
     */
    public WadiGridLayer(GraphicFactory graphicFactory, DisplayModel displayModel,
                         int strokeWidth,int color,String datum,boolean isShowGridLineValue) {
        this.displayModel = displayModel;
        this.paintBackText =createPaintBackText(graphicFactory, displayModel);
        this.paintFrontText = createPaintFrontText(graphicFactory, displayModel, color);
        this.paintBackLine = createPaintBack(graphicFactory, displayModel, strokeWidth);
        this.paintFrontLine = createPaintFront(graphicFactory, displayModel, strokeWidth, color);
        this.datum=datum;
        this.isShowGridLineValue=isShowGridLineValue;
    }

    /**
     * Plain stroke in the caller's color and width; this is the grid line paint.
     */
    private static Paint createPaintFront(GraphicFactory graphicFactory,
                                          DisplayModel displayModel, int strokeWidth, int color) {
        Paint paintFront = graphicFactory.createPaint();
        paintFront.setColor(color);
        paintFront.setStrokeWidth(strokeWidth);
        paintFront.setStyle(Style.STROKE);
        return paintFront;
    }

    /**
     * White stroke wider than the grid line by twice the scale factor, e.g. width 2 at scale 1.5
     * gives 5, leaving one scale unit of margin on each side of a line of the same centre.
     */
    private static Paint createPaintBack(GraphicFactory graphicFactory,
                                         DisplayModel displayModel, int strokeWidth) {
        Paint paintBack = graphicFactory.createPaint();
        paintBack.setColor(Color.WHITE);
        paintBack.setStrokeWidth(strokeWidth + displayModel.getScaleFactor() * 2);
        paintBack.setStyle(Style.STROKE);
        return paintBack;
    }
    /**
     * Bold fill text in the grid color, sized fontSize times the scale factor.
     */
    private static Paint createPaintFrontText(GraphicFactory graphicFactory,
                                              DisplayModel displayModel, int color) {
        Paint paintFrontText = graphicFactory.createPaint();
        paintFrontText.setColor(color);
        paintFrontText.setTypeface(FontFamily.DEFAULT, FontStyle.BOLD);
        paintFrontText.setTextSize(fontSize* displayModel.getScaleFactor());
        return paintFrontText;
    }
    /**
     * Same face and size as the front text but stroked in white, 2 × scale wide; drawing it first
     * and the front text over it leaves a white halo around each glyph.
     */
    private static Paint createPaintBackText(GraphicFactory graphicFactory,
                                             DisplayModel displayModel) {
        Paint paintBackText = graphicFactory.createPaint();
        paintBackText.setColor(Color.WHITE);
        paintBackText.setTypeface(FontFamily.DEFAULT, FontStyle.BOLD);
        paintBackText.setTextSize(fontSize * displayModel.getScaleFactor());
        paintBackText.setStrokeWidth(2* displayModel.getScaleFactor());

        paintBackText.setStyle(Style.STROKE);
        return paintBackText;
    }

    /**
     * The rotation argument is not read. A null datum makes the String switch throw
     * NullPointerException.
     */
    @Override
    public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas,
                       Point topLeftPoint, Rotation rotation) {
        switch (datum){
            case "WGS84":
                drawWGS84(boundingBox,zoomLevel,canvas,topLeftPoint);
                break;
            case "TWD67":
                drawTWD67(boundingBox,zoomLevel,canvas,topLeftPoint);
                break;
            case "TWD97":
                drawTWD97(boundingBox,zoomLevel,canvas,topLeftPoint);
                break;
        }
    }
    /**
     * Grid spacing is a fraction of a degree, so lines run along constant latitude or longitude
     * and each needs only its two end points projected.
     */
    private void drawWGS84(BoundingBox boundingBox, byte zoomLevel, Canvas canvas,
                          Point topLeftPoint) {
        String strFormat="%.0f";
        long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
        float precision;
        // zoomLevel is a byte; values outside 0..22 are clamped to the first or last table entry.
        if(zoomLevel< 1){
            precision=lstPrecisionWGS[0];
        }
        else if(zoomLevel>22){
            precision=lstPrecisionWGS[22];
        }
        else{
            precision=lstPrecisionWGS[zoomLevel];
        }
        // Degrees between lines, e.g. precision 0.05 at zoom 3 gives 20°, precision 20 gives
        // 0.05°.
        double doubleOffset=1.000/precision;

        // Decimals rise with line density so labels show the step, e.g. precision 5 (0.2° apart)
        // gives "%.1f" and precision 200 (0.005°) gives "%.3f".
        if(precision<=1){
            strFormat="%.0f";
        }
        else if(precision<=10){
            strFormat="%.1f";
        }
        else if(precision<=100){
            strFormat="%.2f";
        }
        else if(precision<=1000){
            strFormat="%.3f";
        }
        else if(precision<=10000){
            strFormat="%.4f";
        }
        else {
            strFormat="%.5f";
        }
        // Bounds snap outward to the grid so lines cover the whole view, e.g. minLatitude 24.13 at
        // precision 5 gives floor(120.65)/5 = 24.0 and maxLatitude 24.47 gives ceil(122.35)/5 =
        // 24.6; clamping keeps snapped values inside ±90 and ±180.
        double startLat=Math.floor(boundingBox.minLatitude * precision) / precision;
        startLat=chekcLat(startLat);
        double endLat=Math.ceil(boundingBox.maxLatitude * precision) / precision;
        endLat=chekcLat(endLat);
        double startLon=Math.floor(boundingBox.minLongitude * precision) / precision;
        startLon=chekcLon(startLon);
        double endLon=Math.ceil(boundingBox.maxLongitude * precision) / precision;
        endLon=chekcLon(endLon);
        // Draw horizontal lines
        double latCursor=startLat;
        // Each line's ends become absolute pixels at this zoom, and subtracting topLeftPoint gives
        // canvas coordinates; the int casts truncate toward zero.
        while(latCursor<=endLat){
                latCursor=chekcLat(latCursor);
                Point leftPoint=MercatorProjection.getPixel(
                        new LatLong(latCursor, startLon), mapSize);
                Point rightPoint=MercatorProjection.getPixel(
                        new LatLong(latCursor, endLon), mapSize);
                canvas.drawLine((int) (leftPoint.x - topLeftPoint.x),
                        (int) (leftPoint.y- topLeftPoint.y),
                        (int) (rightPoint.x- topLeftPoint.x),
                        (int) (rightPoint.y- topLeftPoint.y),
                        paintFrontLine);
            latCursor+=doubleOffset;
        }
        // Draw vertical lines
        double lonCursor=startLon;
        // Same as the horizontal pass, with longitude fixed and latitude running from startLat to
        // endLat.
        while(lonCursor<=endLon){
            lonCursor=chekcLon(lonCursor);
            Point leftPoint =MercatorProjection.getPixel(
                    new LatLong(startLat, lonCursor), mapSize);
            Point rightPoint=MercatorProjection.getPixel(
                    new LatLong(endLat, lonCursor), mapSize);
            canvas.drawLine((int) (leftPoint.x - topLeftPoint.x),
                    (int) (leftPoint.y- topLeftPoint.y),
                    (int) (rightPoint.x- topLeftPoint.x),
                    (int) (rightPoint.y- topLeftPoint.y),
                    paintFrontLine);
           lonCursor+=doubleOffset;
        }
        //Draw value
        if(isShowGridLineValue){
            latCursor=startLat;
            while(latCursor<=endLat){
                latCursor=chekcLat(latCursor);
                lonCursor=startLon;
                while(lonCursor<=endLon){
                    //Draw value of horizontal lines
                    double lineLon=chekcLon(lonCursor);
                    // Builds e.g. "%.1f N"; negative values keep their minus sign and get S, so
                    // -12.4 prints as "-12.4 S".
                    String strCoord=String.format(strFormat.concat(latCursor < 0 ? " S" : " N"),latCursor);
                    Point startPoint =MercatorProjection.getPixel(new LatLong(latCursor, lineLon), mapSize);
                    // The cursor advances here, not at the loop end, because the next vertical
                    // line is this cell's right edge, used below to centre the text.
                    lonCursor=lineLon+doubleOffset;
                    Point endPoint=MercatorProjection.getPixel(new LatLong(latCursor, chekcLon(lonCursor)), mapSize);
                    int textWidth = paintBackText.getTextWidth(strCoord);
                    int textHeight = paintBackText.getTextHeight(strCoord);
                    int textLeft = (int) (startPoint.x - topLeftPoint.x);
                    int textTop = (int) (startPoint.y - topLeftPoint.y);
                    // Centres the text between the cell's two vertical lines: edges at x 100 and
                    // 260 with width 40 give realWidth 120, so text spans 160..200 around 180.
                    // Adding half the height puts the baseline so the text straddles the line.
                    int realWidth=(int)(endPoint.x-topLeftPoint.x)-textLeft-textWidth;
                    textLeft=textLeft+realWidth/2;
                    textTop=textTop+textHeight/2;
                    // Order matters: the white halo must be drawn before the colored text or it
                    // would cover it.
                    canvas.drawText(strCoord, textLeft,textTop,paintBackText);
                    canvas.drawText(strCoord, textLeft,textTop,paintFrontText);

                    //Draw value of vertical lines
                    strCoord=String.format(strFormat.concat(lineLon < 0 ? " W" : " E"),lineLon);
                    // Top of the cell's left edge, one spacing north, clamped to the valid
                    // latitude range.
                    endPoint=MercatorProjection.getPixel(new LatLong(chekcLat(latCursor+doubleOffset), lineLon), mapSize);
                    textLeft = (int) (startPoint.x - topLeftPoint.x);
                    textTop = (int) (startPoint.y - topLeftPoint.y);
                    int textBottom=(int)(endPoint.y-topLeftPoint.y);
                    textWidth = paintFrontText.getTextWidth(strCoord);
                    textHeight = paintFrontText.getTextHeight(strCoord);
                    // Moves the rotated baseline a quarter of the text height to the right of the
                    // vertical line.
                    textLeft+=textHeight/4;
                    // Centres the rotated text on the edge: bottom y 300, top y 100 and width 40
                    // give textTop 220, so the text runs from 220 up to 180, centred on 200.
                    textTop=textBottom+(textTop-textBottom+textWidth)/2;
                    // The text follows the path from (textLeft, textTop) straight up by its width,
                    // so it reads bottom to top along the line.
                    canvas.drawTextRotated(strCoord, textLeft,textTop,textLeft,textTop-textWidth,paintBackText);
                    canvas.drawTextRotated(strCoord, textLeft,textTop,textLeft,textTop-textWidth,paintFrontText);
                }
                latCursor+=doubleOffset;
            }
        }
    }
    // Draw  TWD97 gridlines
    private void drawTWD97(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        // Below zoom 7 no TWD97 grid is drawn. Above that, grid values are projected meters, and
        // each line end is converted back to latitude/longitude before projecting to pixels.
        if(zoomLevel<7){
            return;
        }
        long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
        double precision;
        // Spacing in meters, e.g. zoom 7 gives 100000 and zoom 14 gives 1000.
        if(zoomLevel< 1){
            precision=lstPrecision[0];
        }
        else if(zoomLevel>22){
            precision=lstPrecision[22];
        }
        else{
            precision=lstPrecision[zoomLevel];
        }
        // Only the south-west and north-east corners are converted; each result is copied out of
        // twd97X/Y before the second call overwrites it.
        calWGS2TWD97(boundingBox.minLatitude, boundingBox.minLongitude);
        double tempStartX=twd97X;
        double tempStartY=twd97Y;
        calWGS2TWD97(boundingBox.maxLatitude,boundingBox.maxLongitude);
        double tempEndX=twd97X;
        double tempEndY=twd97Y;
        // Outward snapping in meters, e.g. with 1000 m spacing 250345.6 becomes 250000 and an end
        // of 252100.2 becomes 253000.
        double startX=Math.floor(tempStartX / precision) * precision;
        double startY=Math.floor(tempStartY / precision) * precision;
        double endX=Math.ceil(tempEndX / precision) * precision;
        double endY=Math.ceil(tempEndY / precision) * precision;
        // Draw horizontal lines
        double cursorY=startY;
        // Only the two end points of each line are converted, so it is drawn as one straight
        // segment between them.
        while (cursorY<=endY) {
            calTWD97toWGS84(startX,cursorY);
            double leftLat=chekcLat(wgs84Lat);
            double leftLon=chekcLon(wgs84Lon);
            calTWD97toWGS84(endX,cursorY);
            double rightLat=chekcLat(wgs84Lat);
            double rightLon=chekcLon(wgs84Lon);
            Point leftPoint = MercatorProjection.getPixel(new LatLong(leftLat, leftLon), mapSize);
            Point rightPoint=MercatorProjection.getPixel(new LatLong(rightLat, rightLon), mapSize);
            canvas.drawLine((int) (leftPoint.x - topLeftPoint.x), (int) (leftPoint.y - topLeftPoint.y),
                    (int) (rightPoint.x - topLeftPoint.x),(int) (rightPoint.y - topLeftPoint.y),
                    paintFrontLine);
            cursorY+=precision;
        }
        // Draw vertical lines
        double cursorX=startX;
        // Vertical pass, with X fixed and Y running from startY to endY.
        while(cursorX<=endX){
            calTWD97toWGS84(cursorX,startY);
            double topLat=chekcLat(wgs84Lat);
            double topLon=chekcLon(wgs84Lon);
            calTWD97toWGS84(cursorX,endY);
            double bottomLat=chekcLat(wgs84Lat);
            double bottomLon=chekcLon(wgs84Lon);
            Point topPoint = MercatorProjection.getPixel(new LatLong(topLat, topLon), mapSize);
            Point bottomPoint=MercatorProjection.getPixel(new LatLong(bottomLat, bottomLon), mapSize);
            canvas.drawLine((int) (topPoint.x - topLeftPoint.x), (int) (topPoint.y - topLeftPoint.y),
                    (int) (bottomPoint.x - topLeftPoint.x),(int) (bottomPoint.y - topLeftPoint.y),
                    paintFrontLine);
            cursorX+=precision;
        }
        //Draw value
        if(isShowGridLineValue){
            // Label pass per cell, in whole meters without decimals, e.g. cursorY 2768000 prints
            // as "2768000 N".
            cursorY=startY;
            while(cursorY<=endY){
                cursorX=startX;
                while(cursorX<=endX){
                    //Draw value of horizontal lines
                    String strCoord=String.format("%.0f N", cursorY);
                    calTWD97toWGS84(cursorX,cursorY);
                    double leftLat=chekcLat(wgs84Lat);
                    double leftLon=chekcLon(wgs84Lon);
                    Point leftPoint = MercatorProjection.getPixel(new LatLong(leftLat, leftLon), mapSize);
                    // nextX is the cell's right edge and becomes the next cursor value, so each
                    // column edge is converted once as a right edge and again as the next left
                    // edge.
                    double nextX=cursorX+precision;
                    calTWD97toWGS84(nextX,cursorY);
                    double rightLat=chekcLat(wgs84Lat);
                    double rightLon=chekcLon(wgs84Lon);
                    Point rightPoint = MercatorProjection.getPixel(new LatLong(rightLat, rightLon), mapSize);
                    int textWidth = paintBackText.getTextWidth(strCoord);
                    int textHeight = paintBackText.getTextHeight(strCoord);
                    int textLeft = (int) (leftPoint.x - topLeftPoint.x);
                    int textTop = (int) (leftPoint.y - topLeftPoint.y);
                    // Centring identical to the WGS84 labels.
                    int realWidth=(int)(rightPoint.x-topLeftPoint.x)-textLeft-textWidth;
                    textLeft=textLeft+realWidth/2;
                    textTop=textTop+textHeight/2;
                    canvas.drawText(strCoord, textLeft,textTop,paintBackText);
                    canvas.drawText(strCoord, textLeft,textTop,paintFrontText);
                    //Draw value of vertical lines
                    strCoord=String.format("%.0f E", cursorX);
                    // Top of the cell's left edge, one spacing north in meters, used to centre the
                    // rotated X label.
                    calTWD97toWGS84(cursorX,cursorY+precision);
                    double bottomLat=chekcLat(wgs84Lat);
                    double bottomLon=chekcLon(wgs84Lon);
                    Point bottomPoint = MercatorProjection.getPixel(new LatLong(bottomLat, bottomLon), mapSize);
                    textLeft = (int) (leftPoint.x - topLeftPoint.x);
                    textTop = (int) (leftPoint.y - topLeftPoint.y);
                    int textBottom=(int)(bottomPoint.y-topLeftPoint.y);
                    textWidth = paintFrontText.getTextWidth(strCoord);
                    textHeight = paintFrontText.getTextHeight(strCoord);
                    textLeft+=textHeight/4;
                    textTop=textBottom+(textTop-textBottom+textWidth)/2;
                    canvas.drawTextRotated(strCoord, textLeft,textTop,textLeft,textTop-textWidth,paintBackText);
                    canvas.drawTextRotated(strCoord, textLeft,textTop,textLeft,textTop-textWidth,paintFrontText);
                    // Advancing to the right edge already computed keeps cell boundaries identical
                    // to the drawn lines.
                    cursorX=nextX;
                }
                cursorY+=precision;
            }
        }
    }
    // Draw  TWD67 gridlines
    private void drawTWD67(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        // Same steps as drawTWD97, but grid values are TWD67 meters and points go back through
        // calTWD67toWGS84.
        if(zoomLevel<7){
            return;
        }
        long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
        double precision;
        if(zoomLevel< 1){
            precision=lstPrecision[0];
        }
        else if(zoomLevel>22){
            precision=lstPrecision[22];
        }
        else{
            precision=lstPrecision[zoomLevel];
        }
        // calWGS2TWD97 also fills twd67X/Y through twd97totwd67, so those fields hold the corner's
        // TWD67 values once it returns.
        calWGS2TWD97(boundingBox.minLatitude, boundingBox.minLongitude);
        double tempStartX=twd67X;
        double tempStartY=twd67Y;
        calWGS2TWD97(boundingBox.maxLatitude,boundingBox.maxLongitude);
        double tempEndX=twd67X;
        double tempEndY=twd67Y;
        double startX=Math.floor(tempStartX / precision) * precision;
        double startY=Math.floor(tempStartY / precision) * precision;
        double endX=Math.ceil(tempEndX / precision) * precision;
        double endY=Math.ceil(tempEndY / precision) * precision;
        // Draw horizontal lines
        double cursorY=startY;
        while (cursorY<=endY){
            // The shift to TWD97 floors to whole meters before the inverse projection, so each
            // line end lands on its shifted whole-meter position.
            calTWD67toWGS84(startX,cursorY);
            double leftLat=chekcLat(wgs84Lat);
            double leftLon=chekcLon(wgs84Lon);
            calTWD67toWGS84(endX,cursorY);
            double rightLat=chekcLat(wgs84Lat);
            double rightLon=chekcLon(wgs84Lon);
            Point leftPoint = MercatorProjection.getPixel(new LatLong(leftLat, leftLon), mapSize);
            Point rightPoint=MercatorProjection.getPixel(new LatLong(rightLat, rightLon), mapSize);
            canvas.drawLine((int) (leftPoint.x - topLeftPoint.x), (int) (leftPoint.y - topLeftPoint.y),
                    (int) (rightPoint.x - topLeftPoint.x),(int) (rightPoint.y - topLeftPoint.y),
                    paintFrontLine);
            cursorY+=precision;
        }
        // Draw vertical lines
        double cursorX=startX;
        while(cursorX<=endX){
            calTWD67toWGS84(cursorX,startY);
            double topLat=chekcLat(wgs84Lat);
            double topLon=chekcLon(wgs84Lon);
            calTWD67toWGS84(cursorX,endY);
            double bottomLat=chekcLat(wgs84Lat);
            double bottomLon=chekcLon(wgs84Lon);
            Point topPoint = MercatorProjection.getPixel(new LatLong(topLat, topLon), mapSize);
            Point bottomPoint=MercatorProjection.getPixel(new LatLong(bottomLat, bottomLon), mapSize);
            canvas.drawLine((int) (topPoint.x - topLeftPoint.x), (int) (topPoint.y - topLeftPoint.y),
                    (int) (bottomPoint.x - topLeftPoint.x),(int) (bottomPoint.y - topLeftPoint.y),
                    paintFrontLine);
            cursorX+=precision;
        }
        //Draw value
        if(isShowGridLineValue){
            cursorY=startY;
            while(cursorY<=endY){
                cursorX=startX;
                while(cursorX<=endX){
                    //Draw value of horizontal lines
                    String strCoord=String.format("%.0f N", cursorY);
                    calTWD67toWGS84(cursorX,cursorY);
                    double leftLat=chekcLat(wgs84Lat);
                    double leftLon=chekcLon(wgs84Lon);
                    Point leftPoint = MercatorProjection.getPixel(new LatLong(leftLat, leftLon), mapSize);
                    double nextX=cursorX+precision;
                    calTWD67toWGS84(nextX,cursorY);
                    double rightLat=chekcLat(wgs84Lat);
                    double rightLon=chekcLon(wgs84Lon);
                    Point rightPoint = MercatorProjection.getPixel(new LatLong(rightLat, rightLon), mapSize);
                    int textWidth = paintBackText.getTextWidth(strCoord);
                    int textHeight = paintBackText.getTextHeight(strCoord);
                    int textLeft = (int) (leftPoint.x - topLeftPoint.x);
                    int textTop = (int) (leftPoint.y - topLeftPoint.y);
                    int realWidth=(int)(rightPoint.x-topLeftPoint.x)-textLeft-textWidth;
                    textLeft=textLeft+realWidth/2;
                    textTop=textTop+textHeight/2;
                    canvas.drawText(strCoord, textLeft,textTop,paintBackText);
                    canvas.drawText(strCoord, textLeft,textTop,paintFrontText);
                    //Draw value of vertical lines
                    strCoord=String.format("%.0f E", cursorX);
                    calTWD67toWGS84(cursorX,cursorY+precision);
                    double bottomLat=chekcLat(wgs84Lat);
                    double bottomLon=chekcLon(wgs84Lon);
                    Point bottomPoint = MercatorProjection.getPixel(new LatLong(bottomLat, bottomLon), mapSize);
                    textLeft = (int) (leftPoint.x - topLeftPoint.x);
                    textTop = (int) (leftPoint.y - topLeftPoint.y);
                    int textBottom=(int)(bottomPoint.y-topLeftPoint.y);
                    textWidth = paintFrontText.getTextWidth(strCoord);
                    textHeight = paintFrontText.getTextHeight(strCoord);
                    textLeft+=textHeight/4;
                    textTop=textBottom+(textTop-textBottom+textWidth)/2;
                    canvas.drawTextRotated(strCoord, textLeft,textTop,textLeft,textTop-textWidth,paintBackText);
                    canvas.drawTextRotated(strCoord, textLeft,textTop,textLeft,textTop-textWidth,paintFrontText);
                    cursorX=nextX;
                }
                cursorY+=precision;
            }
        }
    }

    public double twd97X;
    public double twd97Y;

    /**
     * Forward transverse Mercator on the ellipsoid with semi-axes a and b: central meridian 121°E,
     * scale factor 0.9999, false easting 250000 m, no false northing. Writes the inputs to
     * wgs84Lat/Lon, the result to twd97X/Y and, through twd97totwd67, to twd67X/Y.
     */
    public void calWGS2TWD97(double latitude,double longitude) {
        wgs84Lat=latitude;
        wgs84Lon=longitude;
        double a = 6378137.0;
        double b = 6356752.3142451;
        double long0 = 121 * Math.PI / 180;
        double k0 = 0.9999;
        double dx = 250000;
        double dy = 0;
        // esq is the first eccentricity squared, 1 − b²/a²; e1sq is the second, esq/(1 − esq).
        double esq = 1 - Math.pow(b, 2) / Math.pow(a, 2);
        double e1sq = esq / (Math.pow(b, 2) / Math.pow(a, 2));
        double v = a / Math.sqrt(1 - Math.pow(Math.sin(latitude * Math.PI / 180), 2) * esq);
        double t = Math.pow(Math.tan((latitude * Math.PI / 180)), 2);
        double ll = Math.pow((Math.cos((latitude * Math.PI / 180))), 2) * e1sq;
        // Wraps longitude into [-180, 180) before subtracting the central meridian, e.g. 200
        // becomes -160; aa is that offset in radians times cos(latitude).
        double aa = ((longitude - Math.floor((longitude + 180) / 360) * 360) * Math.PI / 180 - long0) * Math.cos((latitude * Math.PI / 180));
        // Meridian arc length from the equator to the latitude, as a series in esq to the third
        // power, scaled by a.
        double mm = ((1 - esq / 4 - Math.pow(esq, 2) * 3 / 64 - Math.pow(esq, 3) * 5 / 256) * (latitude * Math.PI / 180)
                - (esq * 3 / 8 + Math.pow(esq, 2) * 3 / 32 + Math.pow(esq, 3) * 45 / 1024) * Math.sin((latitude * Math.PI / 180) * 2)
                + (Math.pow(esq, 2) * 15 / 256 + Math.pow(esq, 3) * 45 / 1024) * Math.sin((latitude * Math.PI / 180) * 4)
                - Math.pow(esq, 3) * 35 / 3072 * Math.sin((latitude * Math.PI / 180) * 6)) * a;
        // Easting series to the fifth power of aa and northing series to the sixth, both scaled by
        // k0 and offset by the false easting and northing.
        double x = dx + v * k0 * (aa + (1 - t + ll) * Math.pow(aa, 3) / 6
                + (5 - 18 * t + Math.pow(t, 2) + 72 * ll - e1sq * 58) * Math.pow(aa, 5) / 120);
        double y = dy + (mm + v * Math.tan((latitude * Math.PI / 180)) * (Math.pow(aa, 2) / 2
                + (5 - t + 9 * ll + Math.pow(ll, 2) * 4) * Math.pow(aa, 4) / 24
                + (61 - t * 58 + Math.pow(t, 2) + ll * 600 - e1sq * 330) * Math.pow(aa, 6) / 720)) * k0;
        twd97X= x;
        twd97Y= y;
        twd97totwd67(x, y);
    }

    /**
     * Inverse transverse Mercator with the same constants. Stores the inputs in twd97X/Y and
     * writes the degree result to wgs84Lat/Lon. For example x = 250000 gives x2 = 0 and dd = 0, so
     * the longitude is exactly 121°.
     */
    public void calTWD97toWGS84(double x,double y) {
        wgs84Lat=0.0f;
        wgs84Lon=0.0f;
        this.twd97X=x;
        this.twd97Y=y;
        double a = 6378137.0;
        double b = 6356752.3142451;
        double long0 = 121 * Math.PI / 180;
        double k0 = 0.9999;
        double dx = 250000;
        double dy = 0;
        double esq = 1 - Math.pow(b, 2) / Math.pow(a, 2);
        double e1sq = esq / (Math.pow(b, 2) / Math.pow(a, 2));
        double x2 = x - dx;
        double y2 = (y - dy) / k0;
        // Rectifying latitude: the northing divided by the meridian arc per radian.
        double lat1 = y2 / ((1 - esq / 4 - Math.pow(esq, 2) * 3 / 64 - Math.pow(esq, 3) * 5 / 256) * a);
        double e1 = (1 - Math.sqrt(1 - esq)) / (Math.sqrt(1 - esq) + 1);
        double j1 = e1 * 3 / 2 - Math.pow(e1, 3) * 27 / 32;
        double j2 = Math.pow(e1, 2) * 21 / 16 - Math.pow(e1, 4) * 55 / 32;
        double j3 = Math.pow(e1, 3) * 151 / 96;
        double j4 = Math.pow(e1, 4) * 1097 / 512;
        // Footpoint latitude, the latitude whose meridian arc equals the northing, from a series
        // in e1.
        double phi1 = lat1 + j1 * Math.sin(2 * lat1) + j2 * Math.sin(4 * lat1) + j3 * Math.sin(6 * lat1) + j4 * Math.sin(8 * lat1);
        double ll = Math.pow((Math.cos(phi1)), 2) * e1sq;
        double tt = Math.pow(Math.tan(phi1), 2);
        double ro = (1 - esq) * a / Math.pow(1 - Math.pow(Math.sin(phi1), 2) * esq, 1.5);
        double nn = a / Math.pow((1 - esq * Math.pow((Math.sin(phi1)), 2)), 0.5);
        double dd = x2 / (nn * k0);
        double fact1 = nn * Math.tan(phi1) / ro;
        double fact2 = Math.pow(dd, 2) / 2;
        double fact3 = (tt * 3 + 5 + 10 * ll - Math.pow(ll, 2) * 4 - 9 * e1sq) * Math.pow(dd, 4) / 24;
        double fact4 = (90 * tt + 61 + 298 * ll + Math.pow(tt, 2) * 45 - Math.pow(ll, 2) * 3 - 252 * e1sq) * Math.pow(dd, 6) / 720;
        double lof1 = dd;
        double lof2 = (tt * 2 + 1 + ll) * Math.pow(dd, 3) / 6;
        double lof3 = (5 - ll * 2 + 28 * tt - Math.pow(ll, 2) * 3 + e1sq * 8 + Math.pow(tt, 2) * 24) * Math.pow(dd, 5) / 120;
        // Latitude is the footpoint less a series in dd; longitude is the central meridian plus an
        // offset divided by cos(phi1).
        double _a = phi1 - fact1 * (fact2 - fact3 + fact4);
        double _b = (lof1 - lof2 + lof3) / Math.cos(phi1);
        double _b2 = _b + long0;
        wgs84Lat=_a * 180 / Math.PI;
        wgs84Lon=_b2 * 180 / Math.PI;
    }

    public double twd67X;
    public double twd67Y;

    /**
     * Overwrites twd67X/Y, twd97X/Y and wgs84Lat/Lon in turn; callers read wgs84Lat/Lon.
     */
    public void calTWD67toWGS84(double x,double y) {
        twd67totwd97(x,y);
        calTWD97toWGS84(twd97X,twd97Y);
    }

    /**
     * Fixed offset plus small terms proportional to both coordinates, rounded up to whole meters:
     * x 250000, y 2700000 give 249170.72 → 249171 and 2700205.15 → 2700206.
     */
    public void twd97totwd67(double x, double y) {
        double x2 = x - 807.8 - (x * 0.00001549) - (y * 0.000006521);
        double y2 = y + 248.6 - (y * 0.00001549) - (x * 0.000006521);
        x2=Math.ceil(x2);
        y2=Math.ceil(y2);
        twd67X=x2;
        twd67Y=y2;
    }
    /**
     * Reverse shift rounded down: 249171, 2700206 give 250000.27 → 250000 on X, returning to the
     * original value in this case.
     */
    public void twd67totwd97(double x, double y) {
        twd67X=x;
        twd67Y=y;
        double x2 = twd67X + 807.8 + (twd67X * 0.00001549) + (twd67Y * 0.000006521);
        double y2 = twd67Y - 248.6 + (twd67Y * 0.00001549) + (twd67X * 0.000006521);
        x2=Math.floor(x2);
        y2=Math.floor(y2);
        twd97X=x2;
        twd97Y=y2;
    }

    /**
     * Read on the next draw call.
     */
    public void setShowGridLineValue(boolean isShow){
            this.isShowGridLineValue=isShow;
    }

    /**
     * Read on the next draw call; the value must match one of the strings in draw.
     */
    public void setDatum(String datum){
        this.datum=datum;
    }
    /**
     * Clamps to [-90, 90]; NaN is returned unchanged because both comparisons are false.
     */
    public double chekcLat(double valLat){
        if(valLat<-90){
            valLat=-90;
        }
        if(valLat>90){
            valLat=90;
        }
        return valLat;
    }
    /**
     * Clamps to [-180, 180], with the same NaN pass-through as chekcLat.
     */
    public double chekcLon(double valLon){
        if(valLon<-180){
            valLon=-180;
        }
        if(valLon>180){
            valLon=180;
        }
        return valLon;
    }
}
