/*
 * Marker whose bitmap is drawn turned by an angle set through setDegrees. draw places the bitmap
 * like a plain marker, centred on the position plus the offsets, skips it when off the canvas, and
 * rotates the underlying Android canvas around the position before drawing.
 */
package tw.fenvitia.balawu.mapsforge;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.core.model.Rotation;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Marker;

public class RotateMarker extends Marker {

    /**
     * Rotation in degrees handed to the Android canvas, clockwise on screen for positive values;
     * zero until setDegrees is called.
     */
    private float degrees;

    public RotateMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint, Rotation rotation) {
        if (getLatLong() == null || getBitmap() == null || getBitmap().isDestroyed()) {
            return;
        }

        // World pixel position of the marker at this zoom, before the canvas origin is subtracted.
        long mapSize = MercatorProjection.getMapSize(zoomLevel, displayModel.getTileSize());
        double pointX = MercatorProjection.longitudeToPixelX(getLatLong().longitude, mapSize);
        double pointY = MercatorProjection.latitudeToPixelY(getLatLong().latitude, mapSize);

        int bitmapHalfWidth = getBitmap().getWidth() / 2;
        int bitmapHalfHeight = getBitmap().getHeight() / 2;

        // The bitmap is centred on the point and then moved by the offsets, e.g. a 40 by 40 bitmap
        // at canvas point (100, 100) with offsets 0 and -20 spans (80, 60) to (120, 100).
        int left = (int) (pointX - topLeftPoint.x - bitmapHalfWidth + getHorizontalOffset());
        int top = (int) (pointY - topLeftPoint.y - bitmapHalfHeight + getVerticalOffset());
        int right = left + getBitmap().getWidth();
        int bottom = top + getBitmap().getHeight();

        Rectangle bitmapRectangle = new Rectangle(left, top, right, bottom);
        Rectangle canvasRectangle = new Rectangle(0, 0, canvas.getWidth(), canvas.getHeight());
        // Visibility is tested on the unrotated rectangle, so the marker is skipped only when that
        // box misses the canvas.
        if (!canvasRectangle.intersects(bitmapRectangle)) {
            return;
        }

        // rotate the bitmap around the marker position
        android.graphics.Canvas androidCanvas = AndroidGraphicFactory.getCanvas(canvas);
        // save and restore bracket the rotation so it does not affect later drawing on the same
        // canvas; the pivot is the geographic position itself, not the offset bitmap centre.
        androidCanvas.save();
        androidCanvas.rotate(degrees, (float)(pointX - topLeftPoint.x), (float)(pointY - topLeftPoint.y));
        canvas.drawBitmap(getBitmap(), left, top);
        androidCanvas.restore();
    }

    public void setDegrees(float degrees) {
        this.degrees = degrees;
    }
}
