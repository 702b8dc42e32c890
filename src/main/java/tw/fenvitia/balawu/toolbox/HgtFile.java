/*
 * Looks up terrain elevation in one-degree .hgt tiles, each a square grid of big-endian 16-bit
 * samples read whole into a ShortBuffer. getElevation builds the tile filename from the floor of
 * the coordinates. It reuses the buffered tile when that filename matches the last one read and
 * reloads it otherwise. A missing file, a failed read, an out-of-range index or a Short.MIN_VALUE
 * sample all return the caller's default. The last tile's buffer and filename persist in the
 * instance between calls.
 */
package tw.fenvitia.balawu.toolbox;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;

import org.mapsforge.core.model.LatLong;

public class HgtFile {
    private static final String ROOT = Environment
            .getExternalStorageDirectory().getAbsolutePath();

    static final String WADI_PATH = ROOT + File.separator + "wadi"
            + File.separator;
    String defHillShadingPath = WADI_PATH + "hgt";
    /**
     * Full path of the tile held in bfrHgt. It is updated only after a successful read, so a
     * failed read is tried again on the next call for the same tile.
     */
    String oldHgtfile = "";
    /**
     * Holds the whole tile as shorts. getElevation derives the grid side length from its limit.
     */
    ShortBuffer bfrHgt; // 2d檔案
    Context mContext;
    String hillShadingPath = defHillShadingPath;

    public HgtFile(Context mContext) {
        this.mContext = mContext;
    }

    public double getElevation(String folder, LatLong p, double defEle) {
        return getElevation(folder, p.latitude, p.longitude, defEle);
    }

    // 讀取hgt檔
    public double getElevation(String folder, double latitude, double longitude, double defEle) {
        // A separator is appended here, so callers pass the folder without a trailing one.
        folder += File.separator;
        boolean oldfile;
        String sign1, sign2;
        // The floor gives the south-west corner. Latitude 24.7, longitude 121.3 give N24E121.hgt.
        int lat2 = (int) Math.floor(latitude);
        int lon2 = (int) Math.floor(longitude);
        // 若為南、西半球
        sign1 = lat2 < 0 ? "S" : "N";
        sign2 = lon2 < 0 ? "W" : "E";
        // 取經緯度字串時，不要負號
        String slat = String.valueOf(lat2).replace("-", "");
        String slon = String.valueOf(lon2).replace("-", "");
        // Latitude is padded to two digits, so 5 gives N05.
        if (slat.length() == 1) {
            slat = "0" + slat;
        }
        // 檔名如 N24E121.hgt，經度補足三位數
        while (slon.length() < 3) {
            // A longitude of fewer than three digits gets leading zeros, so 98 becomes E098.
            slon = "0" + slon;
        }
        // 檔名
        String filename = folder + sign1 + slat + sign2 + slon + ".hgt";

        // The tile is read only when the filename differs from the last tile read.
        oldfile = oldHgtfile.equals(filename);
        // A missing tile returns defEle before the cache is consulted, and any previously buffered
        // tile stays loaded.
        if (!new File(filename).exists()) {
            return defEle;
        } else if (!oldfile) {
            try {
                bfrHgt = readHgtFile(filename);
                oldHgtfile = filename;

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                Log.e("失敗!!", "記憶體不足!!");
                return defEle;
            } catch (Exception e) {
                e.printStackTrace();
                return defEle;
            }
        }
        //================== 計算高程 ======================
        if (bfrHgt == null) {
            return defEle;
        }

        int idx;
        short ele;

        // 每邊點數
        int side = (int) Math.sqrt(bfrHgt.limit());
        // hgt檔紀錄由左至右、上至下
        int latadd = (int) Math.round((latitude - lat2) * (side - 1));
        int lonadd = (int) Math.round((longitude - lon2) * (side - 1));
        // Rows run north to south, so the row is counted down from the top. Example with side 1201
        // at latitude 24.25 and longitude 121.5: latadd is round(0.25*1200) = 300, lonadd is 600,
        // the row is 1200-300 = 900, and idx is 1201*900+600 = 1081500.
        idx = ((side * ((side - 1) - latadd)) + lonadd);
        if (idx < bfrHgt.limit()) {
            ele = bfrHgt.get(idx);
            // A sample equal to Short.MIN_VALUE has no data and falls back to defEle.
            if (ele != Short.MIN_VALUE) {
                return ele;
            }
        }
        return defEle;
    }

    /**
     * Sizes a direct buffer to the whole file. It loops because one channel read may fill only
     * part of the buffer, then flips the buffer and views the bytes as big-endian shorts.
     */
    private static ShortBuffer readHgtFile(String file) throws Exception, OutOfMemoryError {
        FileChannel fc = null;
        ByteBuffer als = null;
        try {
            fc = new FileInputStream(file).getChannel();
            als = ByteBuffer.allocateDirect((int) fc.size());
            while (als.remaining() > 0) // 讀取到底為止
            {
                fc.read(als);
            } // 由FileInputStream 讀取
            ((Buffer) als).flip();
            return als.order(ByteOrder.BIG_ENDIAN).asShortBuffer();
        } finally { // 無論何時皆執行 finally{}
            if (fc != null) {
                fc.close();
            }
            // clear only resets the byte buffer's position and limit. The returned short view
            // keeps its own position and limit and still sees the data.
            if (als != null) {
                ((Buffer) als).clear();
            }
        }
    }

    /**
     * Keeps the sign: frac(-2.75) is -0.75. getElevation does not use it.
     */
    public double frac(double d) {
        return d - (long) d;
    }

}
