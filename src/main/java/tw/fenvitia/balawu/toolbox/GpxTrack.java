package tw.fenvitia.balawu.toolbox;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.mapsforge.core.model.LatLong;

public class GpxTrack {
	public String name = "";
	public String remark = "";
	public boolean isPolygon = false;
	public int color = Color.WHITE;

	public List<GpxPoint> lstPoint;
	public double distance = 0;
	public double upEle = 0;
	public double downEle = 0;
	public long times = 0;
	public Date minDate = null;
	public Date maxDate = null;

	public GpxTrack() {
		initial();
	}

	public GpxTrack(String mName, String mRemark) {
		if (mName != null) name = mName;
		if (mRemark != null) remark = mRemark;
		initial();
	}


	/**
	 * Empties the existing list instead of replacing it, so code holding lstPoint sees the same,
	 * now empty, list.
	 */
	public void initial() {
		if (lstPoint == null)
			lstPoint = new ArrayList<GpxPoint>();
		else
			lstPoint.clear();
	}

	public void addPoint(double mLat, double mLon, double mEle, String mTime) {
		lstPoint.add(new GpxPoint(mLat, mLon, mEle, mTime));
	}

	public void addPoint(GpxPoint pPoint) {
		// 不可直接加入pPoint，因會影響其他GPX軌跡
		lstPoint.add(new GpxPoint(pPoint.lat, pPoint.lon, pPoint.ele, pPoint.time));
	}

	public void setNameRemark(String mName, String mRemark) {
		if (mName != null)
			name = mName;
		if (mRemark != null)
			remark = mRemark;
	}

	// 列出所有經緯度
	public List<LatLong> getListLatLon() {
		List<LatLong> lstLL = new ArrayList<LatLong>();
		for (int i = 0; i < lstPoint.size(); i++) {
			GpxPoint point = lstPoint.get(i);
			lstLL.add(new LatLong(point.lat, point.lon));
		}
		return lstLL;
	}

	// 取得某點經緯度
	public LatLong getLatLon(int pos) {
		GpxPoint point = lstPoint.get(pos);
		return (new LatLong(point.lat, point.lon));
	}

	public GpxPoint getPoint(int pos) {
		return  lstPoint.get(pos);
	}
	// ================================================================
	public void rdp(float tolerance) {
		rdp(lstPoint, tolerance);
	}

	// 道格拉斯-普克演算法精簡軌跡
	public void rdp(List<GpxPoint> pathPoints, float epsilon) {
		if (pathPoints.size() >= 3) {
			GpxPoint firstPoint = pathPoints.get(0); // firstPoint
			GpxPoint lastPoint = pathPoints.get(pathPoints.size() - 1); // lastPoint
			// 若為封閉線
			if (firstPoint.lat == lastPoint.lat
					&& firstPoint.lon == lastPoint.lon) {
				// With equal first and last points the chord has zero length, and
				// perpendicularDistance would return 0/0 = NaN. The second-last point is used as
				// the end instead.
				lastPoint = pathPoints.get(pathPoints.size() - 2);
			}

			// Index stays -1 only when no distance exceeds 0. In that case dist stays 0 and the
			// split branch is not taken for epsilon >= 0.
			int index = -1;
			double dist = 0;
			for (int i = 1; i < (pathPoints.size() - 1); i++) {
				GpxPoint currentPoint = pathPoints.get(i);
				double d = perpendicularDistance(currentPoint, firstPoint,
						lastPoint);
				if (d > dist) {
					dist = d;
					index = i;
				}
			}
			// 判斷最遠點是否大於容許值
			if (dist > epsilon) {
				// recursive call
				// 0-index has one list
				rdp(pathPoints.subList(0, index + 1), epsilon);
				// index-size has one list
				rdp(pathPoints.subList(index, pathPoints.size()), epsilon);
			} else {
				// Only points strictly between the ends are marked. The split point at index is an
				// end of both halves, so it is never marked.
				for (int i = 1; i < (pathPoints.size() - 1); i++) {
					GpxPoint currentPoint = pathPoints.get(i);
					// 已簡化
					currentPoint.isPassEle = true;
				}
			}
		} // pathPoints.size()>=3
	}

	/**
	 * Distance in meters from pt to the infinite line through both ends, not to the segment:
	 * |cross product| / chord length. Example: ends (0,0) and (100,0) m and pt (50,30) give nx 0,
	 * ny 100, |-30*100| / 100 = 30.
	 */
	private static double perpendicularDistance(GpxPoint pt, GpxPoint lineStart,
			GpxPoint lineEnd) {
		// get rough x/y point for conversion to meters.
		double x0 = lonToX(pt.lon);
		double y0 = latToY(pt.lat);
		double x1 = lonToX(lineStart.lon);
		double y1 = latToY(lineStart.lat);
		double x2 = lonToX(lineEnd.lon);
		double y2 = latToY(lineEnd.lat);

		// vector equation for a right angle or perpendicular is n.(P-P0) = 0.
		// create a normal V from a roughly worldwide latlong or xy pixels to
		// meters.
		double nx = y2 - y1;
		double ny = x2 - x1;

		// mPoint-LineStrat x mPoint-LineEnd / (Norm.(V)).
		return Math.abs(((x0 * nx) - (y0 * ny) + (x2 * y1) - (y2 * x1)))
				/ (Math.sqrt(Math.pow(nx, 2) + Math.pow(ny, 2)));
	}

	/**
	 * 111320 m per degree, so 0.001 degrees of latitude is about 111 m.
	 */
	private static double latToY(double lat) {
		// = circumference / 360 degrees. Doesn't take into account
		// ellipse flattening, but good enough for little calculation
		// needed.
		return 111320 * lat;
	}

	/**
	 * 40075000 / 360 is about 111319 m per degree, with no cosine-of-latitude factor. One degree
	 * of longitude counts as about 111 km at any latitude.
	 */
	private static double lonToX(double lon) {
		// = circumference / 360 degrees. Doesn't take into account
		// ellipse flattening, but good enough for little calculation
		// needed.
		return (40075000 * lon) / 360;
	}

}
