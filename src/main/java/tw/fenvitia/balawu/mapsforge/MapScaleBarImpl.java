package tw.fenvitia.balawu.mapsforge;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.MapViewDimension;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.scalebar.DefaultMapScaleBar;

/**
 * The mapsforge scale bar drawn by MapScaleBarView. The view is sized to the scale bar bitmap,
 * so the bar is drawn at the view's top left, without margins.
 */
public class MapScaleBarImpl extends DefaultMapScaleBar {

    public MapScaleBarImpl(MapViewPosition mapViewPosition, MapViewDimension mapViewDimension,
                           GraphicFactory graphicFactory, DisplayModel displayModel) {
        super(mapViewPosition, mapViewDimension, graphicFactory, displayModel);
        setScaleBarPosition(ScaleBarPosition.TOP_LEFT);
        setMarginHorizontal(0);
        setMarginVertical(0);
    }

    public Bitmap getMapScaleBitmap() {
        return mapScaleBitmap;
    }
}
