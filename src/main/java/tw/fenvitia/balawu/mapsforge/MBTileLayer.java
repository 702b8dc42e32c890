/*
 * Draws raster tiles read from a tile database onto a mapsforge canvas as a map layer. The
 * constructor calls init, which opens the database and reads its bounding box and zoom range. draw
 * lists the visible tile positions and compares the requested zoom with that range to pick a path
 * for each tile: drawTile, drawTileZoomIn (crop and enlarge a tile from a lower zoom) or
 * drawTileZoomOut (shrink and lay out tiles from a higher zoom). Each path ends in drawBitmap or
 * canvas.drawBitmap, with optional alpha blending, or in drawWhiteTile, which labels the empty
 * tile with its coordinates. The tileSize and mapSize fields are rewritten during draw and read by
 * the helper methods.
 */
package tw.fenvitia.balawu.mapsforge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.util.List;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.FontFamily;
import org.mapsforge.core.graphics.FontStyle;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rotation;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidBitmap;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.TilePosition;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.util.LayerUtil;

import tw.fenvitia.balawu.toolbox.BalaTool;

public class MBTileLayer extends Layer{

	/**
	 * Set to null by onDestroy, after which any draw or tile lookup needs init to be called again.
	 */
	public MBTileDBhelper db;
	
	/**
	 * Opacity from 0 to 255; any value below 255 sends each bitmap through changeBitmapAlpha
	 * before it is drawn.
	 */
	private int alpha;
	/**
	 * Filled from the database in init and 0 until then; draw compares the requested zoom against
	 * these.
	 */
	public byte minLevel=0, maxLevel=0;
	/**
	 * Rewritten in draw from the display model and again by each draw method from the tile's own
	 * size; drawBitmap scales every tile to this value.
	 */
	public int tileSize = 512;

	private BoundingBox maxBox;
	private String DB_PATH="";
	/**
	 * Multiplied with TILE_SIZE to fix the display tile size; for example 1.5 gives 768-pixel
	 * tiles.
	 */
	private float tileScaleFactor = 1;
	private final int TILE_SIZE=512;

	private final StringBuilder stringBuilder;
    private final Context mContext;
    static float fontSize = 10;
    private final Paint paintBack;
    private final Paint paintFront;
    private final Paint paintFrontLine;
    
    /**
     * Width of the whole map in pixels at the current zoom, set in draw and used by drawWhiteTile
     * to project tile corners.
     */
    long mapSize;
	public MBTileLayer(Context context, String path, GraphicFactory gf, DisplayModel model, int alpha){
        this.stringBuilder = new StringBuilder();
        this.mContext = context;
        DB_PATH = path;
        this.alpha = alpha;
    
        this.paintBack = createPaintBack(gf, model);
        this.paintFront = createPaintFront(gf, model);
        this.paintFrontLine = createPaintLine(gf, model);
        
        // The database is opened during construction, so the layer can draw as soon as it is
        // added.
        init();
	}
	
    public void init(){
    	db = new MBTileDBhelper(mContext, DB_PATH);
        db.openDataBase();
        maxBox = db.getBoundingBox();
        minLevel = db.getMinLevel();
        maxLevel = db.getMaxLevel();
    }
    
    /**
     * Shares the object lock with draw, so the database cannot be closed while a draw is running.
     */
    @Override
    public synchronized void onDestroy() {
    	if(db!=null){
            db.close();
            db = null;
    	}
    }
    
    /**
     * Unlike onDestroy, this keeps the db reference; init builds a fresh helper.
     */
    public void stop(){
    	db.close();
    }
    
    

    @Override
	public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint, Rotation rotaion) {
    	// Takes effect on the next draw after setTileScaleFactor; tileSize is then read back from
    	// the display model.
    	displayModel.setFixedTileSize((int) (TILE_SIZE * tileScaleFactor));
        this.tileSize = displayModel.getTileSize(); 
        
        // Equals tileSize times 2 to the power zoomLevel; for example zoom 3 with 512-pixel tiles
        // gives 4096.
        mapSize = MercatorProjection.getMapSize(zoomLevel, tileSize);
      
        List<TilePosition> tiletilePositions = LayerUtil.getTilePositions(boundingBox, zoomLevel, topLeftPoint, tileSize);

        // Above the database's deepest level, every tile is cut from the maxLevel tile that covers
        // it.
        if(zoomLevel>maxLevel){
       		for (int i =  tiletilePositions.size() - 1; i >= 0; --i) {
                drawTileZoomIn(tiletilePositions.get(i), canvas, topLeftPoint, maxLevel);		                
		    }
       		
       	}else if(zoomLevel < minLevel && minLevel-zoomLevel<4 && zoomLevel>2){ 
	       	// Used only when zoom is 1 to 3 levels below minLevel and above 2; for example
	       	// minLevel 10 at zoom 8 packs 4×4 level-10 tiles into each tile.
	       	for (int i =  tiletilePositions.size() - 1; i >= 0; --i) {
	            drawTileZoomOut(tiletilePositions.get(i), canvas, topLeftPoint, minLevel);		                
			}
	       		
       	}else{
    		// Covers zooms inside the range and zooms too far out for zoom-out; drawTile falls
    		// back to lower levels itself.
    		for (int i = tiletilePositions.size() - 1; i >= 0; --i) {
	            drawTile(tiletilePositions.get(i), canvas, topLeftPoint);		                
		    }
       	} 
    }
    
    public void drawTile(TilePosition tilePosition, Canvas canvas, Point topLeftPoint){
		Tile tile = tilePosition.tile;
		Point leftUpoint = tilePosition.point;
        tileSize = tile.tileSize;
    	
        Bitmap bitmap = getTileBitmap(tile.tileX, tile.tileY, tile.zoomLevel);	
		if(bitmap == null){		    
            // Searches lower zooms for a covering tile; 0 means none was found, so a placeholder
            // is drawn.
            byte level2=getDownLevel( tile.tileX, tile.tileY,tile.zoomLevel );
            if(level2>0) drawTileZoomIn( tilePosition, canvas, topLeftPoint,level2 );
            else drawWhiteTile(canvas, tile, leftUpoint,  topLeftPoint);
		}else{		        	
			drawBitmap(canvas,bitmap,leftUpoint);				
			bitmap = recycleBitmap(bitmap);	 
		}        	
	}

	public void drawTileZoomIn(TilePosition tilePosition, Canvas canvas, Point topLeftPoint, byte level){
		Tile tile = tilePosition.tile;
		Point point = tilePosition.point;
        tileSize = tile.tileSize;
    	
        // Example: tile zoom 15 and level 13 give s = 4, so tileX 1001 maps to 250.25, which is
        // parent 250 at a quarter offset.
        double f = tile.zoomLevel-level;
        double s = Math.pow(2, f);
        double dTileX = tile.tileX/s;
        double dTileY = tile.tileY/s;
        int iTileX = (int) Math.floor(dTileX);
        int iTileY = (int) Math.floor(dTileY);
        Bitmap bitmap = getTileBitmap(iTileX, iTileY, level);	
        
        if(bitmap == null) {
		    drawWhiteTile(canvas, tile, point,  topLeftPoint);
        }else{
            // Size of the crop in source pixels; a 512-pixel parent with s = 4 gives 128.
            int width = (int) (bitmap.getWidth()/s);
    		// With a 512-pixel parent, s = 32 still gives 16 and draws, while s = 64 gives 8 and
    		// falls to the placeholder.
    		if(width<16){ //放大比例太大,大於16倍就不畫了
    		    drawWhiteTile(canvas, tile, point,  topLeftPoint);
    		}else{       		
	            // The fractional part of the parent index, times the bitmap size, locates the
	            // crop; 0.25 × 512 starts it at pixel 128.
	            int dx = (int) ((dTileX-iTileX)*bitmap.getWidth());
	            int dy = (int) ((dTileY-iTileY)*bitmap.getHeight());
	        	// drawBitmap then scales this square crop up to tileSize.
	        	bitmap = Bitmap.createBitmap(bitmap, dx, dy, width, width, null, true);
	        	drawBitmap(canvas,bitmap,point);
	        		    		
    		}    	
    		bitmap = recycleBitmap(bitmap);
        }
	}
	
	public void drawTileZoomOut(TilePosition tilePosition, Canvas canvas, Point topLeftPoint, byte level){
		Tile tile = tilePosition.tile;
		Point leftUpoint = tilePosition.point;
        tileSize = tile.tileSize;

        // Example: level 10 and tile zoom 8 give nTiles = 4 per side, so 16 sub-tiles are fetched,
        // tileX 5 starts at sub-tile 20, and each is drawn 512/4 = 128 pixels wide.
        double f = level - tile.zoomLevel;
        double nTiles = Math.pow(2, f);
        double tileX = tile.tileX*nTiles;
        double tileY = tile.tileY*nTiles;
        
        int iTileX = (int) Math.floor(tileX);
        int iTileY = (int) Math.floor(tileY);
        int eachTileSize = (int) (tileSize/nTiles);
        
        Bitmap bitmap = null;
        int x = (int) leftUpoint.x;
        int y = (int) leftUpoint.y;
        int tw = 0;
		// i walks columns along x and j walks rows along y; y resets for each column.
		for (int i = 0; i < nTiles; i++){
			y = (int) leftUpoint.y;
			for (int j = 0; j < nTiles; j++){
				int tx = iTileX+i;
				int ty = iTileY+j;
			    bitmap = getTileBitmap(tx, ty, level);
			    // A missing sub-tile leaves its cell blank, but the position still advances so
			    // later cells stay aligned.
			    if(bitmap != null){
					bitmap = changeBitmapSize(bitmap, eachTileSize, eachTileSize);
					if(alpha < 255){
						bitmap = changeBitmapAlpha(bitmap);
					}
					canvas.drawBitmap(new AndroidBitmap(bitmap), x, y);
					tw++;			    				    	
			    }
			    y+=eachTileSize;
			}
			x+=eachTileSize;
		}
		
		// tw counts the sub-tiles drawn; the placeholder appears only when none were found.
		if(tw>0){
			bitmap = recycleBitmap(bitmap);
		}else{
            drawWhiteTile(canvas, tile, leftUpoint,  topLeftPoint);	
		}		
	}
    	 
    public void drawBitmap(Canvas canvas, Bitmap bitmap, Point where){
    	// Only the width is compared, so tiles are expected to be square.
    	if(bitmap.getWidth() != tileSize){
            bitmap = changeBitmapSize(bitmap, tileSize, tileSize);
    	}	
    	// The pixels are copied into a new bitmap made with BalaTool.BITMAP_TRANSPARENT, and that
    	// copy is what gets alpha and is drawn.
    	int[] pixels =new int[tileSize*tileSize];
    	bitmap.getPixels(pixels, 0, tileSize, 0, 0, bitmap.getWidth(), bitmap.getHeight());
    	bitmap = recycleBitmap(bitmap);
    	
    	bitmap = Bitmap.createBitmap(tileSize, tileSize, BalaTool.BITMAP_TRANSPARENT);
    	bitmap.setPixels(pixels, 0, tileSize, 0, 0, tileSize, tileSize);
    	
    	if(alpha < 255){
            bitmap = changeBitmapAlpha(bitmap);
    	}

		AndroidBitmap tb = new AndroidBitmap(bitmap);
		int x = (int) where.x;
		int y = (int) where.y;
		canvas.drawBitmap(tb, x, y);				    	
    }
    
    //取得path路徑的tile圖片
	public Bitmap getTileBitmap(int tileX, int tileY, byte tileZoomLevel) {	
		// Returns null when the database has no such tile, and BitmapFactory also returns null for
		// bytes it cannot decode.
		byte[] bytes = db.getTileAsBytes(tileX, tileY, tileZoomLevel);
        return (bytes == null) ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
	
    //往較低的zoomLevel找有圖磚的層級,找不到傳回0
    public byte getDownLevel(int tileX, int tileY, byte z){
    	// Steps down one level per call and recurses on the parent indices.
    	byte level2 = (byte) (z-1);
		double f = z-level2;
        double s = Math.pow(2, f);
        int tx = (int) Math.floor(tileX/s);
        int ty = (int) Math.floor(tileY/s);
    	
        // The bitmap is decoded only to test whether the tile exists.
        Bitmap bitmap = getTileBitmap(tx, ty, level2);
    	if(bitmap == null){
    		// The search stops at the larger of minLevel and 6; for example z = 12 with minLevel 3
    		// tries levels 11 down to 6, then returns 0.
    		int zz = Math.max(this.minLevel, 6);
    		if(level2>zz)
    			return getDownLevel(tx,ty,level2);
    		else
    			return 0;
    	}else{
    		return level2;
    	}		
    }
    
    public Bitmap changeBitmapSize(Bitmap bitmap, int w, int h){
    	return Bitmap.createScaledBitmap(bitmap, w, h, false);
    }
	
	/**
	 * Returns null so callers can clear their local reference; the bitmap itself is left
	 * untouched.
	 */
	public Bitmap recycleBitmap(Bitmap bitmap){
		return null;
	}
	
    public void drawWhiteTile(Canvas canvas, Tile tile, Point leftUpoint, Point topLeftPoint){
        // The label has the form zoom:(x,y), centred on the tile with its baseline half a text
        // height below the middle.
        stringBuilder.setLength(0);
        stringBuilder.append(tile.zoomLevel).append(':');
        stringBuilder.append('(').append(tile.tileX).append(',').append(tile.tileY).append(')').append(' ');
        String text = stringBuilder.toString(); // Invoke toString() only once

        float x2 = (tile.tileSize - this.paintBack.getTextWidth(text)) / 2;
        float y2 = (tile.tileSize + this.paintBack.getTextHeight(text)) / 2;
        x2 = (int) (leftUpoint.x + x2);
        y2 = (int) (leftUpoint.y + y2);

        // Draw the text.
        canvas.drawText(text, (int)x2, (int)y2, this.paintBack);
        // The text is drawn twice: first with the white stroke of paintBack, then with the red
        // fill of paintFront on top, which gives an outlined label.
        canvas.drawText(text, (int)x2, (int)y2, this.paintFront);
        
        BoundingBox bb = tile.getBoundingBox();
        if(bb!=null){
        	double lat, log;
        	
            // The tile's centre latitude and longitude, printed to six decimals.
            lat = (bb.minLatitude + bb.maxLatitude)/2;
            log = (bb.minLongitude + bb.maxLongitude)/2;
        	String txt = String.format("%.6f,%.6f",lat, log);
        	
	        stringBuilder.setLength(0);
	        stringBuilder.append(txt);
	        String text2 = stringBuilder.toString();
        	
	        x2 = (tile.tileSize - this.paintBack.getTextWidth(text2)) / 2;
	        // Places the second line one text height below the first.
	        y2 = (int) (y2 + this.paintBack.getTextHeight(text2));
	        x2 = (int) (leftUpoint.x + x2);
	        
	        canvas.drawText(text2, (int)x2, (int)y2, this.paintBack);
	        canvas.drawText(text2, (int)x2, (int)y2, this.paintFront);
            
        	// Draws the tile's right edge, from (minLat, maxLon) to (maxLat, maxLon), projected
        	// with mapSize and shifted by topLeftPoint into canvas pixels; width and height hold
        	// the end point.
        	LatLong gps1 = new LatLong(bb.minLatitude, bb.maxLongitude);
        	Point p1 = MercatorProjection.getPixel(gps1, mapSize);
        	LatLong gps2 = new LatLong(bb.maxLatitude, bb.maxLongitude);
        	Point p2 = MercatorProjection.getPixel(gps2, mapSize);
        	
        	int x = (int) (p1.x - topLeftPoint.x);
        	int y = (int) (p1.y - topLeftPoint.y);
    	    int width = (int) (p2.x - topLeftPoint.x);
    	    int height = (int) (p2.y - topLeftPoint.y);
    	    
        	canvas.drawLine( x, y, width,height, this.paintFrontLine);
        	
        	// Draws the bottom edge, along minLatitude from minLongitude to maxLongitude.
        	gps1 = new LatLong(bb.minLatitude, bb.minLongitude);
        	p1 = MercatorProjection.getPixel(gps1, mapSize);
        	gps2 = new LatLong(bb.minLatitude, bb.maxLongitude);
        	p2 = MercatorProjection.getPixel(gps2, mapSize);
        	
        	x = (int) (p1.x - topLeftPoint.x);
        	y = (int) (p1.y - topLeftPoint.y);
    	    width = (int) (p2.x - topLeftPoint.x);
    	    height = (int) (p2.y - topLeftPoint.y);
    	    
        	canvas.drawLine( x, y, width,height, this.paintFrontLine);
        }
    }
    
	private Bitmap changeBitmapAlpha(Bitmap bitmap) {
		// Draws the source onto a same-sized transparent bitmap using a paint that carries the
		// layer alpha.
		Bitmap tmp = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), BalaTool.BITMAP_TRANSPARENT);
		android.graphics.Canvas canvas = new android.graphics.Canvas(tmp);
	
		// Clears the new bitmap to fully transparent, so only the faded source shows.
		canvas.drawARGB(0, 0, 0, 0);
	
		android.graphics.Paint paint = new android.graphics.Paint();
		paint.setAlpha(alpha);
	
		canvas.drawBitmap(bitmap, 0, 0, paint);
	
		return tmp;
	}
	
    /**
     * A red 2-pixel stroke, used for the tile-edge lines.
     */
    private static Paint createPaintLine(GraphicFactory graphicFactory, DisplayModel displayModel){
    	Paint paint = graphicFactory.createPaint();
        paint.setColor(Color.RED);
        paint.setStrokeWidth(2 );
        paint.setStyle(Style.STROKE);
        return paint;
    }
    
	private static Paint createPaintFront(GraphicFactory graphicFactory, DisplayModel displayModel) {
		Paint paintFront = graphicFactory.createPaint();
		paintFront.setColor(Color.RED);
		paintFront.setTypeface(FontFamily.DEFAULT, FontStyle.BOLD);
		// Text size scales with the display model, matching paintBack so the outline and the fill
		// line up.
		paintFront.setTextSize(12 * displayModel.getScaleFactor());
		return paintFront;
	}

	/**
	 * A white stroke that is drawn under the red fill as the text outline.
	 */
	private static Paint createPaintBack(GraphicFactory graphicFactory, DisplayModel displayModel) {
		Paint paintBack = graphicFactory.createPaint();
		paintBack.setColor(Color.WHITE);
		paintBack.setTypeface(FontFamily.DEFAULT, FontStyle.BOLD);
		paintBack.setTextSize(12 * displayModel.getScaleFactor());
        paintBack.setStrokeWidth(2 * displayModel.getScaleFactor());
        paintBack.setStyle(Style.STROKE);
		return paintBack;
	}

	public void setTileScaleFactor(float tileScaleFactor){
		this.tileScaleFactor = tileScaleFactor;
	}
	
	public void setAlpha(int i){
		alpha = i;
	}
	
	/**
	 * Maps 0.0–1.0 onto 0–255, with the cast truncating; for example 0.5 gives 127.
	 */
	public void setAlpha(double d){
		alpha = (int) (d*255);
	}
	
	
	
}
