/*
 * Draws a polyline layer whose route is stroked as one path and then marked with open arrowheads
 * that show the direction from the first point to the last. Points live in a copy-on-write list,
 * and each mutator recomputes the bounding box that draw uses to skip empty or off-screen frames.
 * Arrow size comes from calArrowPara, which derives it from the stroke width, so it must run again
 * whenever the stroke paint changes. During draw, segment lengths in pixels are summed, and an
 * arrowhead is placed at the end of a segment each time the running length passes the next spacing
 * threshold.
 */
package tw.fenvitia.balawu.mapsforge;

import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Path;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rotation;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.util.MapViewProjection;

/**
 * A polyline on the map which draws direction arrows along its path.
 */
public class PolyLineArrow extends Layer {

    /**
     * Minimum zoom level when the stroke width is increased.
     */
    private static final byte STROKE_MIN_ZOOM = 12;

    /**
     * Bounding box of all points, {@code null} if there are none.
     */
    private BoundingBox boundingBox;

    /**
     * The arrow Paint.
     */
    private Paint paintArrow;
    /**
     * Colour of the arrowhead strokes as an Android colour int; it is read only when calArrowPara
     * builds the arrow paint.
     */
    private int lineArrowColor = 0xff00fff0;

    /**
     * Arrowheads per tile width: the spacing between arrows is tileSize divided by this value, so
     * 3 with 512-pixel tiles gives one arrow about every 170 pixels of path; zero or less draws no
     * arrows.
     */
    int lineArrowDensity = 3;
    /**
     * Ratio of arrow height to base width; with 0.75 each barb leaves the line at atan(0.75),
     * about 36.9 degrees, and the barb length is 1.25 times the base width.
     */
    private final double arrowHLfactor = 0.75;
    /**
     * These initial values are replaced when the constructor calls calArrowPara, which derives
     * them from the stroke width.
     */
    private double arrowH = 18/*pixel*/;           //箭頭三角形的底寬
    private double arrowL = arrowHLfactor*arrowH;   //箭頭三角形的高
    private double arrowAngel  = Math.atan(arrowL/arrowH);
    private double arraow_len = Math.sqrt(arrowL*arrowL + arrowH*arrowH);
    /**
     * Refreshed from the display model at every draw and used only to set the arrow spacing.
     */
    int tileSize = 512;

    /**
     * The Points of this way.
     */
    private final List<LatLong> latLongs;

    /**
     * The thickness increase value per {@link #STROKE_MIN_ZOOM}.
     */
    private double strokeIncrease;

    /**
     * if {@code} true the bitmap shader is adjusted to tile position.
     */
    private final boolean keepAligned;

    /**
     * The stroke Paint.
     */
    private Paint paintStroke;

    private final GraphicFactory graphicFactory;

    /**
     * Creates a new polyline with the given stroke Paint.
     *
     * @param paintStroke    the Paint used to draw the way.
     * @param keepAligned     {@code true} if the bitmap shader of the paint should be aligned to the origin, {@code false} if not.
     */
    public PolyLineArrow(Paint paintStroke, GraphicFactory graphicFactory, boolean keepAligned) {
        super();
        this.keepAligned = keepAligned;
        this.paintStroke = paintStroke;
        // Iterators of a copy-on-write list work on a snapshot, so the loops in draw never see the
        // list change under them.
        this.latLongs = new CopyOnWriteArrayList<LatLong>();
        this.strokeIncrease = 1.0D;
        this.graphicFactory = graphicFactory;
        // Sets the arrow size and paint from the stroke width now, so draw never meets a null
        // arrow paint.
        calArrowPara();
    }
    /**
     * Delegates first, which already builds the arrow paint with the default colour, then rebuilds
     * it so the given colour takes effect; the density is read directly by draw and needs no
     * rebuild.
     */
    public PolyLineArrow(Paint paintStroke, GraphicFactory graphicFactory, int lineArrowDensity, int lineArrowColor) {
        this(paintStroke, graphicFactory, false);
        this.lineArrowColor = lineArrowColor;
        this.lineArrowDensity = lineArrowDensity;
        calArrowPara();
    }

    /**
     * Adds a point to this way.
     *
     * @param point the point to be added
     */
    public synchronized void addPoint(LatLong point) {
        this.latLongs.add(point);
        // Each mutator ends here so the bounding box matches the points; draw skips the layer
        // while the box is null.
        updatePoints();
    }

    /**
     * Adds the points to this way.
     *
     * @param points the points to be added
     */
    public synchronized void addPoints(List<LatLong> points) {
        this.latLongs.addAll(points);
        updatePoints();
    }

    /**
     * Removes all points from the way.
     */
    public synchronized void clear() {
        this.latLongs.clear();
        updatePoints();
    }

    public synchronized boolean contains(Point tapXY, MapViewProjection projection) {
        // Tap tolerance in pixels is the larger of ten scaled pixels and half the stroke width,
        // e.g. scale 2 and stroke 30 give max(20, 15) = 20.
        double distance = Math.max(this.displayModel.getScaleFactor() * 10.0F,this.paintStroke.getStrokeWidth() / 2.0F);
        Point previousPoint = null;
        // Tests each consecutive pair of points as a segment; with fewer than two points the loop
        // does not run and the result is false. The first point is projected once, then each end
        // point is reused as the next start.
        for (int i = 0; i < this.latLongs.size() - 1; i++) {
            if (i == 0) {
                previousPoint = projection.toPixels(this.latLongs.get(i));
            }
            Point nextPoint = projection.toPixels(this.latLongs.get(i + 1));
            if (LatLongUtils.distanceSegmentPoint(previousPoint.x, previousPoint.y, nextPoint.x, nextPoint.y, tapXY.x, tapXY.y) <= distance) {
                return true;
            }

            previousPoint = nextPoint;
        }
        return false;
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint, Rotation rotation) {

        // Taken from the display model on every frame so the arrow spacing follows the current
        // tile size.
        tileSize = this.displayModel.getTileSize();

        if (this.latLongs.isEmpty() || paintStroke == null || this.boundingBox == null) {
            return;
        } else {
            // Skips all work when the polyline's own box lies wholly outside the area being drawn.
            if (!this.boundingBox.intersects(boundingBox)) {
                return;
            }

            try {

                Iterator<LatLong> iterator = this.latLongs.iterator();
                if (!iterator.hasNext()) {
                    return;
                }

                LatLong prevLatLong = iterator.next();
                // Points become world pixel coordinates at this zoom and are shifted by the
                // top-left corner so they are relative to the canvas.
                long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
                float pointX = (float) (MercatorProjection.longitudeToPixelX(prevLatLong.longitude, mapSize) - topLeftPoint.x);
                float pointY = (float) (MercatorProjection.latitudeToPixelY(prevLatLong.latitude, mapSize) - topLeftPoint.y);

                Path path = graphicFactory.createPath();
                path.moveTo(pointX, pointY);

                while (iterator.hasNext()) {
                    LatLong currentLatLong = iterator.next();
                    pointX = (float) (MercatorProjection.longitudeToPixelX(currentLatLong.longitude, mapSize) - topLeftPoint.x);
                    pointY = (float) (MercatorProjection.latitudeToPixelY(currentLatLong.latitude, mapSize) - topLeftPoint.y);
                    path.lineTo(pointX, pointY);
                }

                // Shifts the paint's bitmap shader by the canvas origin so a patterned stroke
                // stays fixed to the map as it pans.
                if (keepAligned) {
                    paintStroke.setBitmapShaderShift(topLeftPoint);
                }

                float defaultStrokeWidth = paintStroke.getStrokeWidth();
                // Widens the line only above zoom 12: the width is multiplied by strokeIncrease
                // raised to the number of levels past it, e.g. 1.5 at zoom 14 gives 1.5 squared =
                // 2.25 times the width.
                if (this.strokeIncrease > 1.0D) {
                    float increase = (float) Math.pow(this.strokeIncrease, Math.max(zoomLevel - STROKE_MIN_ZOOM, 0));
                    paintStroke.setStrokeWidth(defaultStrokeWidth * increase);
                }

                canvas.drawPath(path, paintStroke);
                // Restores the original width because the paint is kept between frames and its
                // width also sizes the arrows and the tap tolerance.
                paintStroke.setStrokeWidth(defaultStrokeWidth);

                // A second pass over the points places the arrowheads on top of the drawn line.
                Iterator<LatLong> it = latLongs.iterator();
                if(lineArrowDensity <= 0)
                    return;
                if(!it.hasNext())
                    return;
                LatLong prevLatLng = it.next();
                float prevX = (float) (MercatorProjection.longitudeToPixelX(prevLatLng.longitude, mapSize) - topLeftPoint.x);
                float prevY = (float) (MercatorProjection.latitudeToPixelY(prevLatLng.latitude, mapSize) - topLeftPoint.y);

                // Both operands are ints, so the division truncates: 512 / 3 gives 170.
                double interval = (lineArrowDensity == 0) ? tileSize : tileSize/ lineArrowDensity; //畫箭頭的間隔

                // drawArrowMoveAcc is the running path length at which the next arrow is due;
                // movAcc is the length covered so far.
                double drawArrowMoveAcc = interval; // first arrow after one interval
                double movAcc = 0;
                while (it.hasNext()) {
                    LatLong pos = it.next();

                    float x = (float) (MercatorProjection.longitudeToPixelX(pos.longitude, mapSize) - topLeftPoint.x);
                    float y = (float) (MercatorProjection.latitudeToPixelY(pos.latitude, mapSize) - topLeftPoint.y);

                    // Max minus min is the absolute difference, so dis is the pixel length of this
                    // segment.
                    double dx2 = Math.max(prevX,x) - Math.min(prevX,x);
                    double dy2 = Math.max(prevY,y) - Math.min(prevY,y);
                    double dis = Math.sqrt(dx2 * dx2 + dy2 * dy2);
                    movAcc += dis;

                    // When the threshold is crossed, the arrow is drawn at the end of the current
                    // segment and the next one is set one interval past the length reached, so a
                    // segment carries at most one arrow however long it is. E.g. interval 170 and
                    // segments of 100, 100 and 300: none after 100, one at 200 (next due 370), one
                    // at 500.
                    if(movAcc >= drawArrowMoveAcc) {
                        drawArrow(canvas, prevX, prevY, x, y);
                        drawArrowMoveAcc = movAcc + interval;
                    }

                    prevX = x;
                    prevY = y;
                }


            } catch (OutOfMemoryError e) {

                // Running out of memory while building the path is logged and draw returns
                // normally, leaving this layer out of the frame.
                Log.e("PolyLineArrow", "draw() OutOfMemoryError while drawing polyline", e);
            }
        }
    }

    /**
     * @return the paintStroke with which the way is drawn.
     */
    public synchronized Paint getPaintStroke() {
        return this.paintStroke;
    }

    /**
     * Returns the layer's own list; edits made through it do not pass through updatePoints, so the
     * bounding box used by draw stays as it was.
     */
    public List<LatLong> getLatLongs() {
        return latLongs;
    }

    /**
     * @return the stroke width increase value per {@link #STROKE_MIN_ZOOM}.
     */
    public synchronized double getStrokeIncrease() {
        return this.strokeIncrease;
    }

    /**
     * @return true if the bitmap shader is shifted to tile origin. false if not.
     */
    public boolean isKeepAligned() {
        return this.keepAligned;
    }

    /**
     * @param paintStroke the paintStroke with which the way is drawn.
     */
    public synchronized void setPaintStroke(Paint paintStroke) {
        this.paintStroke = paintStroke;
        // Arrow size and paint follow the stroke width, so they are rebuilt for the new paint; the
        // new paint must not be null, since calArrowPara reads its width.
        calArrowPara();
    }

    /**
     * @param latLongs the geographical coordinates of the polyline.
     */
    public synchronized void setPoints(List<LatLong> latLongs) {
        // Replaces rather than appends; an empty list leaves the layer with no bounding box, so
        // nothing is drawn.
        this.latLongs.clear();
        this.latLongs.addAll(latLongs);
        updatePoints();
    }

    /**
     * @param strokeIncrease the stroke width increase value per {@link #STROKE_MIN_ZOOM}.
     */
    public synchronized void setStrokeIncrease(double strokeIncrease) {
        // Values of 1 or less leave the width unchanged at every zoom, because draw only scales
        // when this exceeds 1.
        this.strokeIncrease = strokeIncrease;
    }

    /**
     * Call when the points have been read or changed.
     * Recomputes the bounding box.
     *
     */
    private void updatePoints() {
        if (this.latLongs.isEmpty()) {
            this.boundingBox = null;
            return;
        }
        this.boundingBox = new BoundingBox(this.latLongs);
    }

    /**
     * The arrow paint is a plain stroke in the arrow colour with the same width as the line.
     */
    private Paint createPaintArrow(GraphicFactory graphicFactory, DisplayModel displayModel, int color, float strokeWidth) {
        Paint paintArrow = graphicFactory.createPaint();
        {
            paintArrow.setStrokeWidth(strokeWidth);
            paintArrow.setStyle(Style.STROKE);
            paintArrow.setColor(color);
        }
        return paintArrow;
    }

    public void calArrowPara()
    {
        float strokeWidth = paintStroke.getStrokeWidth();
        // Example: stroke width 4 gives base 12, height 9, barb angle atan(0.75) and barb length
        // 15 pixels.
        this.arrowH = strokeWidth * 3;           //箭頭三角形的底寬
        this.arrowL = arrowHLfactor*arrowH;   //箭頭三角形的高
        this.arrowAngel  = Math.atan(arrowL/arrowH);
        this.arraow_len = Math.sqrt(arrowL*arrowL + arrowH*arrowH);

        paintArrow = createPaintArrow(graphicFactory, displayModel, lineArrowColor, strokeWidth);

    }

    /**
     * Returns the initial great-circle bearing from A to B in degrees clockwise from north, in the
     * range 0 up to 360; inputs are turned into radians by multiplying by pi over 180.
     */
    public float calBearing(LatLong Node_A, LatLong Node_B){
        double bearing;
        double mLat1 = Node_A.latitude * 0.017453292519943295 ;
        double mLat2 = Node_B.latitude * 0.017453292519943295 ;
        double mLon1 = Node_A.longitude * 0.017453292519943295 ;
        double mLon2 = Node_B.longitude * 0.017453292519943295 ;
        double mRLon = mLon2 - mLon1 ;
        double mX = Math.cos(mLat2) * Math.sin(mRLon);
        double mY = Math.cos(mLat1) * Math.sin(mLat2) - Math.sin(mLat1) * Math.cos(mLat2) * Math.cos(mRLon);
        bearing = 180.0 * Math.atan2(mX,mY) / Math.PI ;

        // atan2 gives -180 to 180; adding 360 to negatives maps e.g. -90 (west) to 270.
        if(bearing < 0.0) {
            bearing = bearing + 360.0;
        }

        return (float) bearing;
    }

    /**
     * Draws an open arrowhead whose tip is the segment end (x, y): the segment direction is turned
     * by plus and minus the barb angle, scaled to the barb length and subtracted from the tip,
     * giving two short lines that point back along the path.
     */
    public void drawArrow(Canvas canvas, float prevX, float prevY, float x, float y) {
        double dx = x - prevX;
        double dy = y - prevY;
        double [] arqArr;

        //逆時針旋轉 arrow angel
        arqArr    = rotateVec((float)dx,(float)dy, arrowAngel,    true, arraow_len);
        int arqx1 = (int) (x - arqArr[0]);
        int arqy1 = (int) (y - arqArr[1]);

        //順時針旋轉 arrow angel
        arqArr    = rotateVec((float)dx,(float)dy, -arrowAngel,    true, arraow_len);
        int arqx2 = (int) (x - arqArr[0]);
        int arqy2 = (int) (y - arqArr[1]);

        canvas.drawLine((int)x, (int)y, arqx1, arqy1, paintArrow);
        canvas.drawLine((int)x, (int)y, arqx2, arqy2, paintArrow);
    }

    /**
     * Rotates (px, py) by ang radians and, when isChLen is set, rescales the result to newLen; the
     * vector is stored in the returned array only in that case, otherwise the array keeps its
     * initial zeros.
     */
    public double[] rotateVec(float px, float py, double ang, boolean isChLen, double newLen) {
        double mathstr[] = new double[2];
        // 矢量旋转函数，参数分别是 向量，旋转角度（弧度），是否改变长度，新向量长度
        double vx = px * Math.cos(ang) - py * Math.sin(ang);
        double vy = px * Math.sin(ang) + py * Math.cos(ang);
        if (isChLen) {
            // Dividing by the rotated length keeps the direction and sets the exact length, e.g.
            // (3, 4) with angle 0 and newLen 10 becomes (6, 8).
            double d = Math.sqrt(vx * vx + vy * vy);
            vx = vx / d * newLen;
            vy = vy / d * newLen;
            mathstr[0] = vx;
            mathstr[1] = vy;
        }
        return mathstr;
    }

}
