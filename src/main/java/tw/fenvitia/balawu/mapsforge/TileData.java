/*
 * Helps inspect mapsforge vector data around a position: it finds the tile covering a coordinate
 * at a zoom, reads that tile from a MapDataStore, keeps only road ways, builds square blocks of
 * neighbouring tiles, logs a tile's contents and outlines a tile as a closed polyline. Each
 * getTile call stores its result in the tile field, so the methods that go through it overwrite
 * that field. The tag helpers return empty strings rather than null for missing keys, so the name
 * builder can combine them freely.
 */
package tw.fenvitia.balawu.mapsforge;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tag;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.datastore.MapReadResult;
import org.mapsforge.map.datastore.PointOfInterest;
import org.mapsforge.map.datastore.Way;
import org.mapsforge.map.layer.overlay.Polyline;

public class TileData {
    /**
     * Last tile computed by getTile; each call replaces it.
     */
    Tile tile;
    /**
     * Tile size in pixels given to each Tile built from a coordinate.
     */
    int size;

    public TileData(int size)
    {
        this.size = size;
    }

    public Tile getTile(double srcLat, double srcLng, byte zoom) {
        // The Mercator projection gives the tile column and row at this zoom; the tile is built
        // with the configured pixel size.
        int tileY = MercatorProjection.latitudeToTileY(srcLat, zoom);
        int tileX = MercatorProjection.longitudeToTileX(srcLng, zoom);
        tile = new Tile(tileX, tileY, zoom, size);
        return tile;
    }
    public Tile getTile(LatLong latLong, byte zoom) {
        if (latLong == null)
            return null;
        return getTile(latLong.latitude, latLong.longitude, zoom);
    }

    public MapReadResult getMapReadResult(MapDataStore mapDataStore, LatLong latLong, byte zoom)
    {
        if(latLong == null || mapDataStore == null)
            return null;
        // Reads the single tile holding the position; null is returned when either argument is
        // null.
        Tile tile = getTile(latLong, zoom);
        return mapDataStore.readMapData(tile);
    }
    public static String tagsToString(List<Tag> tags)
    {
        // Builds key=value pairs joined by single spaces; trimming removes the trailing space, and
        // an empty list gives an empty string.
        StringBuffer sb = new StringBuffer();
        for(Tag tag : tags){
            sb.append(String.format("%s=%s",tag.key, tag.value));
            sb.append(" ");
        }
        return sb.toString().trim();
    }
    /**
     * Returns the trimmed value of the first tag with the given key, or an empty string when no
     * tag matches.
     */
    public String getTagsValue(List<Tag> tags, String keyStr)
    {
        String valueStr = "";
        for(Tag tag: tags){
            if(tag.key.equals(keyStr)) {
                valueStr = tag.value;
               break;
            }
        }
        return valueStr.trim();
    }

    public String getTileWayName(List<Tag> tags)
    {
        // The name tag is preferred and the highway type is the fallback; a ref is appended in
        // parentheses, e.g. name Main St with ref A1 gives "Main St (A1)", and without a ref the
        // result ends in a space.
        String name = getTagsValue(tags, "name");

        if(isEmptyString(name))
            name = getTagsValue(tags, "highway");

        String ref = getTagsValue(tags, "ref");
        String digital = isEmptyString(ref) ? "" : String.format("(%s)", ref);
        return String.format("%s %s", name, digital);
    }

    public List<Way> getTileWays(MapDataStore mapDataStore, LatLong latLong, byte zoom)
    {
        tile = getTile(latLong, zoom);
        return getTileWays(mapDataStore, tile);
    }
    public List<Way> getTileWays(MapDataStore mapDataStore, Tile tile)
    {
        if(tile == null || mapDataStore == null)
            return null;
        // The ways list is filtered in place, so the returned list is the one held by the read
        // result.
        MapReadResult mapReadResult = mapDataStore.readMapData(tile);
        if(mapReadResult == null)
            return null;
        List<Way> ways = mapReadResult.ways;
        if(ways != null && ways.size() >= 1) {
            // Walking from the end keeps the indices of unvisited ways valid while removing, which
            // a forward loop would not.
            int i = ways.size()-1;
            while(i >= 0)
            {
                Way way = ways.get(i);
                String highway = getTagsValue(way.tags, "highway");
                // Ways without a highway tag are dropped, as are those with no coordinates or
                // fewer than two points in their first coordinate array.
                if(isEmptyString(highway)) {
                    ways.remove(i);
                }
                else{
                    LatLong[][] latLongs = way.latLongs;
                    if(latLongs == null || latLongs[0].length < 2) {
                        ways.remove(i);
                    }
                }
                i--;
            }
            // May be empty if every way was dropped; null is returned instead when the tile had no
            // ways at all.
            return ways;
        }
        return null;
    }
    /**
     * Extends a tile list to the square of tiles within distance of the position's tile, adding
     * only tiles outside the rectangle spanned by the list's first and last entries. The list must
     * hold at least one tile, and that rectangle fits an order like getNeighbours output, with
     * smallest x and y first and largest last.
     */
    public List<Tile> addNeighbours(LatLong latLong, byte zoom, int distance, List<Tile> tiles)
    {
        if(tiles == null)
            tiles = new ArrayList<Tile>();
        Tile tile = getTile(latLong, zoom);
        if(tile == null)
            return tiles;

        // range already covered by the given tiles
        int tiles0Size = tiles.size();
        int startX = tiles.get(0).tileX;
        int startY = tiles.get(0).tileY;
        int endX = tiles.get(tiles0Size-1).tileX;
        int endY = tiles.get(tiles0Size-1).tileY;

        //目標 Tile 片的格式 大小
        int s = tile.tileSize;      //Tile size
        //目標 Tile的範圍座標是 left, top, right, bottom
        int neLeft = tile.tileX;  //left tile index
        int neRight = tile.tileX;  //right tile index
        int neTop = tile.tileY;
        int neBottom = tile.tileY;
        neLeft -= distance;
        neRight += distance;
        if (neLeft < 0)
            neLeft = Tile.getMaxTileNumber(zoom);
        if (neRight > Tile.getMaxTileNumber(zoom))
            neRight = 0;
        neTop -= distance;
        neBottom += distance;
        if (neTop < 0)
            neTop = Tile.getMaxTileNumber(zoom);
        if (neBottom > Tile.getMaxTileNumber(zoom))
            neBottom = 0;
        // E.g. a covered range from (9,19) to (11,21) and distance 2 around (10,20): the 25-tile
        // square loses the 9 covered tiles, so 16 are added around them.
        for (int x = neLeft; x <= neRight; x++) {
            for (int y = neTop; y <= neBottom; y++) {
               // only add tiles outside the covered range
               if(x >= startX && x <= endX && y >= startY && y <= endY)
                   continue;
                Tile mTile = new Tile(x, y, zoom, s);
                tiles.add(mTile);
            }
        }
        return tiles;
    }
    public boolean isEmptyString(String s)
    {
        if(s == null)
            return true;
        if(s.length() < 1)
            return true;
        return false;
    }

    public List<Tile> getNeighbours(LatLong latLong, byte zoom, int distance)
    {
        tile = getTile(latLong, zoom);
        return getNeighbours(tile, distance);

    }
    /**
     * Lists each tile from x - distance to x + distance and from y - distance to y + distance,
     * column by column, including the centre tile; e.g. tile (10, 20) with distance 1 gives nine
     * tiles, (9,19), (9,20), up to (11,21).
     */
    public List<Tile> getNeighbours(Tile tile, int distance)
    {
        List<Tile> tiles = new ArrayList<Tile>();
        if(tile == null)
            return tiles;
        byte zoom = tile.zoomLevel;
        //目標 Tile 片的格式 大小
        int s = tile.tileSize;      //Tile size
        //目標 Tile的範圍座標是 left, top, right, bottom
        int neLeft = tile.tileX;  //left tile index
        int neRight = tile.tileX;  //right tile index
        int neTop = tile.tileY;
        int neBottom = tile.tileY;
        neLeft -= distance;
        neRight += distance;
        if (neLeft < 0)
            neLeft = Tile.getMaxTileNumber(zoom);
        if (neRight > Tile.getMaxTileNumber(zoom))
            neRight = 0;
        neTop -= distance;
        neBottom += distance;
        if (neTop < 0)
            neTop = Tile.getMaxTileNumber(zoom);
        if (neBottom > Tile.getMaxTileNumber(zoom))
            neBottom = 0;
        for (int x = neLeft; x <= neRight; x++) {
            for (int y = neTop; y <= neBottom; y++) {
                Tile mTile = new Tile(x, y, zoom, s);
                tiles.add(mTile);
            }
        }
        return tiles;
    }
    /**
     * Writes the tile's position and bounds, then every way with its tags and coordinate arrays
     * and every point of interest with its tags and position, to the error log; mapDataStore must
     * be non-null.
     */
    public void showTileInfo(MapDataStore mapDataStore, LatLong latLong, byte zoom)
    {
        Tile tile = getTile(latLong, zoom);
        if(tile == null)
            return;
        BoundingBox boundingBox = tile.getBoundingBox();
        Log.e("showTileInfo ", String.format("Tile: x=%d, y=%d, boundingBox=%s", tile.tileX, tile.tileY ,boundingBox.toString()));

        MapReadResult mapReadResult = mapDataStore.readMapData(tile);
        if(mapReadResult == null)
            return;

        //線面
        Log.e("線面:", String.format("%d\n", mapReadResult.ways.size()));
        int way = 0;
        for(Way w : mapReadResult.ways){
            Log.e("線面", String.format("%d:, %s\n", way, tagsToString(w.tags)));
            LatLong[][] latLongs = w.latLongs;
            for(int i = 0; i < latLongs.length; i++){
                String str = String.format("l[%d]=", i);
                for(int k = 0; k < latLongs[i].length; k++) {
                    str += String.format("(%.5f,%.5f) ", latLongs[i][k].latitude, latLongs[i][k].longitude);
                }
                Log.e("line", str);
            }
            way++;
        }
        //點
        Log.e("點: ", String.format("%d\n", mapReadResult.pois.size()));
        int poi = 0;
        for(PointOfInterest pointOfInterest : mapReadResult.pois){
            Log.e("點: ", String.format("%d: %s\n", poi, tagsToString(pointOfInterest.tags)));
            LatLong p = pointOfInterest.position;
            Log.e("點", String.format("pos=(%.5f,%.5f)",p.latitude, p.longitude));
            poi++;
        }
    }
    /**
     * Replaces the given polyline's points with the tile's outline and returns it; a null polyline
     * or position returns without drawing anything.
     */
    public Polyline drawTileRectangle(MapDataStore mapDataStore, LatLong latLong, byte zoom, Polyline rectangle)
    {
        if(rectangle == null)
            return rectangle;
        tile = getTile(latLong, zoom);
        if(tile == null)
            return rectangle;
        BoundingBox boundingBox = tile.getBoundingBox();
        double bottomLat = boundingBox.minLatitude;
        double leftLng = boundingBox.minLongitude;
        double topLat = boundingBox.maxLatitude;
        double rightLng = boundingBox.maxLongitude;
        rectangle.clear();
        // Five points with the first repeated at the end close the outline, going clockwise on a
        // north-up map from the south-west corner.
        rectangle.addPoint(new LatLong(bottomLat, leftLng));  //left bottom
        rectangle.addPoint(new LatLong(topLat, leftLng));     //left top
        rectangle.addPoint(new LatLong(topLat, rightLng));    //right top
        rectangle.addPoint(new LatLong(bottomLat, rightLng)); //right bottom
        rectangle.addPoint(new LatLong(bottomLat, leftLng));  //left bottom
        return rectangle;
    }
}
