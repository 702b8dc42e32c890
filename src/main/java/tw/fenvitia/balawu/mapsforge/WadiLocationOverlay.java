/*
 * Shows a location as one layer made of an optional accuracy circle with a rotating marker drawn
 * over it. draw paints the circle first so the marker stays on top, and an
 * IllegalArgumentException from either is logged instead of escaping the frame. onAdd hands both
 * children this layer's display model, which RotateMarker.draw needs for the tile size.
 * setPosition moves both together under the layer's lock and requests a redraw.
 */
package tw.fenvitia.balawu.mapsforge;

import android.util.Log;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rotation;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Circle;

public class WadiLocationOverlay extends Layer {

    /**
     * Required: onAdd, onDestroy and setPosition use it without a null check, unlike draw.
     */
    public final RotateMarker marker;
    /**
     * Optional; each use checks for null.
     */
    private final Circle circle;

    public WadiLocationOverlay(RotateMarker marker, Circle circle) {
        super();
        this.marker = marker;
        this.circle = circle;
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint, Rotation rotation) {
        try {
            if (this.circle != null) {
                this.circle.draw(boundingBox, zoomLevel, canvas, topLeftPoint, rotation);
            }

            if (this.marker != null) {
                this.marker.draw(boundingBox, zoomLevel, canvas, topLeftPoint, rotation);
            }
        }catch (IllegalArgumentException e) {
            Log.e("WadiMyLocationOverlay", "Invalid rectangle during marker draw", e);
        }
    }

    @Override
    protected void onAdd() {
        if (this.circle != null) {
            this.circle.setDisplayModel(this.displayModel);
        }

        this.marker.setDisplayModel(this.displayModel);
    }

    @Override
    public void onDestroy() {
        // Only the marker is destroyed here; the circle gets no destroy call.
        this.marker.onDestroy();
    }

    /**
     * Sets the location of this overlay. This method is thread safe.
     *
     * @param latitude  the latitude of the position
     * @param longitude the longitude of the position
     * @param accuracy  the accuracy of the position
     */
    public void setPosition(double latitude, double longitude, float accuracy) {
        synchronized (this) {
            LatLong location = new LatLong(latitude, longitude);

            this.marker.setLatLong(location);

            if (this.circle != null) {
                this.circle.setLatLong(location);
                // The accuracy value becomes the circle radius directly.
                this.circle.setRadius(accuracy);
            }
            requestRedraw();
        }
    }

    public void setMarkerBitmap(Bitmap bitmap) {
        marker.setBitmap(bitmap);
        requestRedraw();
    }

    /**
     * The angle goes straight to RotateMarker.setDegrees, which turns the bitmap clockwise on
     * screen for positive values.
     */
    public void setMarkerDegree(float degree) {
        marker.setDegrees(degree);
        requestRedraw();
    }

}
