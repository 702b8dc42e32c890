/*
 * A GpxPoint with a name, remark, symbol and picture path for use as a map marker. Each of these
 * four starts as an empty string. Every constructor that takes arguments sets position, elevation,
 * time and name through setBase, so coordinates are clamped and a null argument keeps its empty
 * default.
 */
package tw.fenvitia.balawu.toolbox;

public class GpxMarker extends GpxPoint {
    public String name = "";
    public String remark = "";
    public String symbol = "";
    public String picPath = "";

    public GpxMarker() {

    }

    public GpxMarker(double mLat, double mLon, double mEle, String mTime,
                     String _name) {
        setBase(mLat, mLon, mEle, mTime, _name);
    }

    public GpxMarker(double mLat, double mLon, double mEle, String mTime,
                     String _name,  String _remark, String _symbol) {
        setBase(mLat, mLon, mEle, mTime, _name);
        if (_remark != null)
            remark = _remark;
        if (_symbol != null)
            symbol = _symbol;
    }

    public GpxMarker(double mLat, double mLon, double mEle, String mTime,
                     String _name, String _remark, String _symbol, String _picPath) {
        setBase(mLat, mLon, mEle, mTime, _name);
        if (_remark != null)
            remark = _remark;
        if (_symbol != null)
            symbol = _symbol;
        if (_picPath != null)
            picPath = _picPath;
    }

    /**
     * Copies lat, lon, ele and time out of point instead of keeping a reference to it. The point's
     * type and path are not copied, so type stays TRKPT. A null point throws NullPointerException.
     */
    public GpxMarker(GpxPoint point, String _name, String _remark, String _symbol) {
        setBase(point.lat, point.lon, point.ele, point.time, _name);
        if (_remark != null)
            remark = _remark;
        if (_symbol != null)
            symbol = _symbol;
    }

    /**
     * Clamps coordinates through setLatLon. A null time or null name leaves that field empty.
     */
    private void setBase(double mLat, double mLon, double mEle, String mTime, String _name) {
        setLatLon(mLat, mLon);
        ele = mEle;
        setTime(mTime);
        if (_name != null)
            name = _name;
    }

}
