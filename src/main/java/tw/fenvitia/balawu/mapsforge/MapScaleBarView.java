/*
 * Android view that shows a MapScaleBarImpl: it redraws the bar through a mapsforge canvas wrapper
 * whenever an observed model reports a change, and it sizes itself to the bar's bitmap.
 */
package tw.fenvitia.balawu.mapsforge;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.model.common.Observer;

public class MapScaleBarView extends View implements Observer {
    private MapScaleBarImpl mapScaleBar;

    public MapScaleBarView(Context context) {
        this(context, null);
    }

    public MapScaleBarView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void onChange() {
        // postInvalidate can be called from any thread and schedules onDraw on the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        org.mapsforge.core.graphics.Canvas canvas1 = AndroidGraphicFactory.createGraphicContext(canvas);
        if (this.mapScaleBar != null && canvas1 != null) {
            this.mapScaleBar.draw(canvas1);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored; the size falls back to 200×40 when there is no bar or no
        // bitmap.
        if(mapScaleBar!=null ){
            int w = 200;
            int h = 40;
    	    Bitmap bitmap = mapScaleBar.getMapScaleBitmap();
    	    if(bitmap!=null){
    		   w = bitmap.getWidth();
    		   h = bitmap.getHeight();
    	    }	
    	    setMeasuredDimension(w, h);
        }else{
        	setMeasuredDimension(200, 40);
        }
    }

    /**
     * Neither requests a layout nor a redraw, so the new bar appears on the next measure and draw.
     */
    public void setMapScaleBar(MapScaleBarImpl mapScaleBar) {
        this.mapScaleBar = mapScaleBar;
    }
}
