/*
 * Draws one image stretched over a geographic rectangle as a semi-transparent mapsforge layer.
 * Construction records the rectangle's corners, its center and bounding box, and keeps the image
 * in both mapsforge and Android form. On each draw, the part of the rectangle inside the view is
 * projected to Mercator pixels at the current zoom. The matching region is cropped from the
 * Android image, rescaled to map pixels with the layer's alpha, and painted relative to the
 * top-left point. Accessors, setters and draw share the instance lock, so the image and offsets
 * cannot change partway through a draw.
 */
package tw.fenvitia.balawu.mapsforge;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.core.model.Rotation;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidBitmap;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;

public class BitmapLayer extends Layer {
	private final Context mContext;
	private double bmpMinLat;
	private double bmpMinLon;
	private double bmpMaxLat;
	private double bmpMaxLon;
	private LatLong bmpCenter;
	private BoundingBox bmpBox;
	private int bmpWidth;
	private int bmpHeight;
	
	/**
	 * Passed to BitmapDrawable.setAlpha, so 0 is transparent and 255 opaque; init always
	 * overwrites this default.
	 */
	private int alpha=127;
	private Bitmap bitmap;
	private int horizontalOffset;
	/**
	 * The Android form of the image, which draw crops; the constructors and setBitmap keep it in
	 * step with bitmap.
	 */
	private android.graphics.Bitmap bmpAndroid;

	private int verticalOffset;
	
	public BitmapLayer(Context c, org.mapsforge.core.graphics.Bitmap bitmap,LatLong minCorner,LatLong maxCorner,int _alpha) {
		mContext=c;
		bmpAndroid=AndroidGraphicFactory.getBitmap(bitmap);
		init(bitmap,minCorner,maxCorner,_alpha);
	}

	public BitmapLayer(Context c, android.graphics.Bitmap bitmap,LatLong minCorner,LatLong maxCorner,int _alpha) {
		mContext=c;
		bmpAndroid=bitmap;
		init(new AndroidBitmap(bitmap),minCorner,maxCorner,_alpha);
	}

	/**
	 * minCorner is the south-west corner and maxCorner the north-east one; the center is their
	 * mean, so latitudes 24 and 26 give 25. The bmpWidth and bmpHeight fields hold the image's own
	 * pixel size.
	 */
	public void init(Bitmap bitmap, LatLong minCorner, LatLong maxCorner,
			int _alpha) {
		bmpMinLat=minCorner.getLatitude();
		bmpMinLon=minCorner.getLongitude();
		bmpMaxLat=maxCorner.getLatitude();
		bmpMaxLon=maxCorner.getLongitude();
		bmpCenter=new LatLong(
				(bmpMinLat+bmpMaxLat)/2,
				(bmpMinLon+bmpMaxLon)/2);
		bmpBox=new BoundingBox(bmpMinLat,bmpMinLon,bmpMaxLat,bmpMaxLon);
		this.bitmap = bitmap;
		alpha=_alpha;
		horizontalOffset = 0;
		verticalOffset = 0;
		bmpWidth=this.bitmap.getWidth();
		bmpHeight=this.bitmap.getHeight();
	}
	
	/**
	 * The hit box is centered on layerPixel and shifted by the offsets; each side is at least 20
	 * scaled pixels. With scale 1 and a 10x40 image, the box is 20 wide and 40 tall.
	 */
	public synchronized boolean contains(Point layerPixel, Point tapPoint) {
		double bitmapSize=Math.max(20*this.displayModel.getScaleFactor(), this.bitmap.getWidth()),
			   halfBitmapSize=bitmapSize/2,
			   bitmapSize2=Math.max(20*this.displayModel.getScaleFactor(), this.bitmap.getHeight()),
			   halfBitmapSize2=bitmapSize2/2;
		return(new Rectangle(layerPixel.x-halfBitmapSize+this.horizontalOffset,
							 layerPixel.y-halfBitmapSize2+this.verticalOffset,
							 layerPixel.x+halfBitmapSize+this.horizontalOffset,
							 layerPixel.y+halfBitmapSize2+this.verticalOffset).contains(tapPoint));
	}
	
	@Override
	public synchronized void draw(BoundingBox boundingBox, byte zoomLevel,
			Canvas canvas, Point topLeftPoint, Rotation rotation) {
		
		if((bmpBox==null)||(bmpBox.intersects(boundingBox)==false)){
			return;
		}
		
		if(this.bmpCenter==null || this.bitmap==null || this.bitmap.isDestroyed()) {
			return;
		}
		
		//The bitmap container ranges
		long mapSize=MercatorProjection.getMapSize(zoomLevel, displayModel.getTileSize());//The map image size at this zoom level
		// Latitude grows northward while pixel Y grows downward, so the minimum latitude gives the
		// maximum Y.
		double bmpMinX=MercatorProjection.longitudeToPixelX(bmpMinLon, mapSize);
		double bmpMaxX=MercatorProjection.longitudeToPixelX(bmpMaxLon, mapSize);
		double bmpMaxY=MercatorProjection.latitudeToPixelY(bmpMinLat, mapSize);
		double bmpMinY=MercatorProjection.latitudeToPixelY(bmpMaxLat, mapSize);
		
		//The really visible range
		double visibleMinX=MercatorProjection.longitudeToPixelX(Math.max(bmpMinLon, boundingBox.minLongitude), mapSize);
		double visibleMaxY=MercatorProjection.latitudeToPixelY(Math.min(bmpMaxLat, boundingBox.maxLatitude), mapSize);
		double visibleMaxX=MercatorProjection.longitudeToPixelX(Math.min(bmpMaxLon, boundingBox.maxLongitude), mapSize);
		double visibleMinY=MercatorProjection.latitudeToPixelY(Math.max(bmpMinLat, boundingBox.minLatitude), mapSize);
		
		//This bitmap's size in map pixels
		double bmpWidth=bmpMaxX-bmpMinX+1;
		double bmpHeight=bmpMaxY-bmpMinY+1;
		
		//Alignment
		double biasX=(visibleMinX-bmpMinX)/bmpWidth;//bmpMinX+bmpWidth*biasX=visibleMinX
		double biasY=(visibleMaxY-bmpMinY)/bmpHeight;
		
		//The really visible portion in the actual bitmap
		double localX=this.bmpWidth*biasX;
		double localY=this.bmpHeight*biasY;
		double localWidth=this.bmpWidth*((visibleMaxX-visibleMinX+1)/bmpWidth);
		double localHeight=this.bmpHeight*((visibleMinY-visibleMaxY+1)/bmpHeight);
		// A slice narrower than one image pixel would give a zero size, which Bitmap.createBitmap
		// rejects.
		if(localWidth<1 || localHeight<1) {
			return;
		}
		
		//Crop the visible portion, scale it to map pixels and draw it at its offset
		android.graphics.Bitmap lastBmp=android.graphics.Bitmap.createBitmap(this.bmpAndroid, (int)localX, (int)localY, (int)localWidth, (int)localHeight, null, false);
		// The scale factors are map pixels per image pixel. Subtracting topLeftPoint turns the
		// visible corner's map pixels into canvas coordinates.
		canvas.drawBitmap(
				this.changeBitmapSize(
						lastBmp,bmpWidth/(double)this.bmpWidth,bmpHeight/(double)this.bmpHeight),
						(int)(visibleMinX-topLeftPoint.x),(int)(visibleMaxY-topLeftPoint.y));
	}
	
	/**
	 * The new size is truncated to whole pixels. The scaled image is then drawn through a
	 * BitmapDrawable onto a blank ARGB_8888 bitmap, because that is where the alpha gets applied.
	 */
	public Bitmap changeBitmapSize(android.graphics.Bitmap lastBmp,double xBias,double yBias){
        int lastBmpWidth=lastBmp.getWidth();
        int lastBmpHeight=lastBmp.getHeight();
        int newWidth=(int)(lastBmpWidth*xBias);
        int newHeight=(int)(lastBmpHeight*yBias);
        
        android.graphics.Bitmap newBmpWithoutAlpha=android.graphics.Bitmap.createScaledBitmap(lastBmp,newWidth,newHeight,false);
        
        android.graphics.Bitmap newBmp=android.graphics.Bitmap.createBitmap(newWidth,newHeight,android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(newBmp);
        
        

        BitmapDrawable newBmpWithoutAlphaDrawable=new BitmapDrawable(mContext.getResources(),newBmpWithoutAlpha);
        newBmpWithoutAlphaDrawable.setAlpha(alpha);
        Rect oldBounds=newBmpWithoutAlphaDrawable.getBounds();
        
        
        // The bounds are set so the drawable fills the whole new bitmap; the earlier bounds are
        // restored afterwards.
        newBmpWithoutAlphaDrawable.setBounds(0,0,newWidth,newHeight);
        newBmpWithoutAlphaDrawable.draw(canvas);

        newBmpWithoutAlphaDrawable.setBounds(oldBounds);
        
        return new AndroidBitmap(newBmp);
	}
	
	public synchronized Bitmap getBitmap() {
		return bitmap;
	}
	
	public synchronized int getHorizontalOffset() {
		return horizontalOffset;
	}
	
	public synchronized LatLong getBmpCenter() {
		return bmpCenter;
	}
	
	public synchronized int getVerticalOffset() {
		return verticalOffset;
	}
	
	@Override
	public synchronized void onDestroy() {
		if (this.bitmap != null) {
			// Releases the layer's reference to the image.
			this.bitmap.decrementRefCount();
		}
	}
	
	/**
	 * Only the old bitmap's reference is released, and only when it changes. draw() then crops
	 * the new bitmap with its own sizes.
	 */
	public synchronized void setBitmap(Bitmap bitmap) {
		if (this.bitmap == null || !this.bitmap.equals(bitmap)) {
			if (this.bitmap != null) {
				this.bitmap.decrementRefCount();
			}
			this.bitmap = bitmap;
			// When the new bitmap is null, bmpAndroid and the stored sizes keep their old values;
			// draw returns early while the bitmap is null.
			if (bitmap != null) {
				this.bmpAndroid = AndroidGraphicFactory.getBitmap(bitmap);
				this.bmpWidth = bitmap.getWidth();
				this.bmpHeight = bitmap.getHeight();
			}
		}
	}
	
	public synchronized void setHorizontalOffset(int horizontalOffset) {
		this.horizontalOffset = horizontalOffset;
	}
	
	/**
	 * Only the center changes here; bmpBox and the corner fields stay the same, so draw still
	 * places the image by the corners.
	 */
	public synchronized void setBmpCenter(LatLong bmpCenter) {
		this.bmpCenter = bmpCenter;
	}
	
	public synchronized void setVerticalOffset(int verticalOffset) {
		this.verticalOffset = verticalOffset;
	}
}
