/*
 * Keeps a line colour for each file as two parallel lists, filenames and hex colour strings, and
 * stores them in a color.ini file under a layer directory. That directory path comes from the
 * default shared preferences. The constructor reads the path preference first and then loads the
 * file. updateOneFileColor, mutiFileColorInitial and mutiFileColorClear each rewrite the whole
 * file after they change the lists. Lookups scan the lists in order up to the shorter list's
 * length, and a file with no entry gets a fixed blue.
 */
package tw.fenvitia.balawu.toolbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FileLayerColor {
    Context mContext;
    BalaTool tool ;
    private final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    private final String WADI_PATH = ROOT + File.separator + "wadi" + File.separator;
    /**
     * Starts at the wadi/layer default, and readCookies replaces it with the stored preference.
     */
    private String LAYER_PATH  = WADI_PATH + "layer";
    /**
     * Entry i of this list and entry i of lstColorColor describe the same file, so every add, set
     * and remove must change both lists at the same index.
     */
    public List<String> lstColorFilename;
    public List<String>  lstColorColor;

    public FileLayerColor(Context ctx){
        mContext = ctx;
        tool = new BalaTool(mContext);
        initivalValue();
    }

    /**
     * The preference must be read before the import, because the import builds its file path from
     * LAYER_PATH.
     */
    public void initivalValue(){
        readCookies();
        importColorIni();
    }

    /**
     * Changes the colour of the first entry that matches, or adds a new entry, and then saves. The
     * colour is stored as lowercase hex without padding: 0xFFFF0000 becomes "ffff0000".
     */
    public void updateOneFileColor(String _fn, int _nColor){
        if (lstColorFilename == null || lstColorColor == null) {
            lstColorFilename = new ArrayList<>();
            lstColorColor = new ArrayList<>();
        }
        if (lstColorFilename.size() == 0 || lstColorColor.size() == 0){
            lstColorFilename.add(_fn);
            lstColorColor.add(Integer.toHexString(_nColor));
        } else {
            // Using the shorter length keeps the scan inside both lists if their sizes ever
            // differ.
            int nCount = Math.min(lstColorFilename.size(), lstColorColor.size());
            boolean found = false;
            for(int i=0; i<nCount;i++ ){
                if (lstColorFilename.get(i).equals(_fn)){
                    lstColorColor.set(i, Integer.toHexString(_nColor));
                    found = true;
                    break;
                }
            }
            if (!found){
                lstColorFilename.add(_fn);
                lstColorColor.add(Integer.toHexString(_nColor));
            }
        }
        // The whole table is written out again on every call, not only the changed line.
        exportColorIni();
    }

    public int getFileLineColor(String _fn){
        int nFound = getFileLineColorIndex(_fn);
        return getFileLineColor(nFound);
    }

    /**
     * Opaque ARGB, where alpha is FF, used whenever a file has no entry.
     */
    private static final int emptyLineColor = 0xFF0077AA;
    public int getFileLineColor(int _idx){

        int nColor = emptyLineColor; // blue color
        // A negative index, such as the -1 from a failed lookup, gives the default colour. Any
        // other index must be smaller than the list size.
        if (_idx < 0 ) return nColor;
        nColor = tool.hex2Color(lstColorColor.get(_idx));
        return nColor;
    }

    /**
     * Returns the index of the first matching filename, or -1 when the lists are null, empty or
     * contain no match.
     */
    public int getFileLineColorIndex(String _fn){
        int nFound = -1;
        if (lstColorFilename != null && lstColorColor != null) {
            if(lstColorFilename.size()!=0 && lstColorColor.size()!=0){
                int nCount = Math.min(lstColorFilename.size(), lstColorColor.size());
                for(int i=0; i<nCount;i++ ){
                    if (lstColorFilename.get(i).equals(_fn)){
                        nFound = i;
                        break;
                    }
                }
            }
        }
        return nFound;
    }

    /**
     * Returns the path of color.ini in the layer directory. It returns an empty string when the
     * helper gives back null, so callers can test the result for emptiness instead of null.
     */
    public String checkColorIni(){
        String sPath = tool.addFileSeparator(LAYER_PATH) + "color.ini";
        File file = tool.newOrCreateNewFile(sPath);
        if (file == null){
            tool.showMessage("無線條顏色設定檔: " + sPath);
            sPath = "";
        }
        return sPath;
    }

    /**
     * Clears both lists before reading, so older entries are lost even when the file cannot be
     * read. Each line is split on "=", and lines with fewer than two parts are skipped. In
     * "a=b=c", the name is "a", the colour is "b", and the rest is ignored.
     */
    public void importColorIni() {// row: xxxx.ini=FFFF0000
        lstColorFilename = new ArrayList<>();
        lstColorColor = new ArrayList<>();

        String sINI = checkColorIni();
        if (tool.isEmptyString(sINI)) {
            tool.showMessage("無線條顏色設定檔: " + sINI);
            return;
        }
        try {
            FileReader fis = new FileReader(sINI);
            BufferedReader br = new BufferedReader(fis);
            String aLine = null;
            while ((aLine = br.readLine()) != null) {
                String[] arrStr = aLine.split("=");
                if (arrStr.length < 2) continue;
                String fn = arrStr[0];
                String cc = arrStr[1];
                tool.hex2Color(cc);
                if (tool.isNotEmptyString(fn) && tool.isNotEmptyString(cc)) {
                    lstColorFilename.add(fn);
                    lstColorColor.add(cc);
                }
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Truncates color.ini and writes one "name=colour" line for each pair, up to the shorter
     * list's length.
     */
    public void exportColorIni(){
        String sINI = checkColorIni();
        if (tool.isEmptyString(sINI)) return;

        File file = new File(sINI);
        String path = file.getAbsolutePath();
        try {
            FileWriter fw = new FileWriter(file);
            BufferedWriter bw = new BufferedWriter(fw);
            int nCount = Math.min(lstColorFilename.size(),lstColorColor.size());
            for (int i=0;i<nCount;i++){
                String aLine = String.format("%s=%s\n", lstColorFilename.get(i),lstColorColor.get(i) );
                bw.write(aLine);
            }
            bw.close();
            tool.scanFile(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives palette colours in turn to every listed file whose level is not nLevelRef, and removes
     * the entry of any file at that level. Entries for files not in lstFiles are kept. With a
     * three-colour palette and levels 1,2,2,2,2 where the reference is 1, the first file loses its
     * entry and the others get palette 0,1,2,0.
     */
    public void mutiFileColorInitial(List<Map<String, Object>> lstFiles, int nLevelRef, String fld_LEVEL, String fld_FILENAME){
        if (lstFiles == null || lstFiles.size() < 1){
            tool.showMessage("無檔案可設定");
            mutiFileColorClear();
            return;
        }

        int nColors = MyConstant.KMLLineColor.length;
        int nColors_Idx= 0;
        for (int i = 0; i< lstFiles.size(); i++){
            Map<String, Object> fileItem = lstFiles.get(i);
            // Integer.parseInt throws NumberFormatException if the level field is not an integer.
            int level = Integer.parseInt(tool.getMapObjectString(fileItem, fld_LEVEL));
            String fn = tool.getMapObjectString(fileItem, fld_FILENAME);
            // The index is looked up fresh for each file, so a removal earlier in the loop, which
            // shifts later entries, does not cause a wrong match.
            int ii = getFileLineColorIndex(fn);
            int nC = MyConstant.KMLLineColor[nColors_Idx];
            if (level == nLevelRef){
                if (ii >= 0) {
                    lstColorFilename.remove(ii);
                    lstColorColor.remove(ii);
                }
                continue;
            }
            if (ii < 0){
                lstColorFilename.add(fn);
                lstColorColor.add(Integer.toHexString(nC));
            } else {
                lstColorColor.set(ii,Integer.toHexString(nC));
            }
            // The palette index moves forward only for files that received a colour, and it wraps
            // to 0 at the end of the palette.
            nColors_Idx += 1;
            if (nColors_Idx >= nColors)nColors_Idx = 0;
        }
        exportColorIni();
    }

    /**
     * Empties both lists and writes an empty color.ini.
     */
    public void mutiFileColorClear(){
        lstColorFilename = new ArrayList<>();
        lstColorColor = new ArrayList<>();
        exportColorIni();
    }

    public void setLAYER_PATH(String LAYER_PATH) {
        this.LAYER_PATH = LAYER_PATH;
    }

    public String getLAYER_PATH() {
        return LAYER_PATH;
    }

    /**
     * Reads the FILE_LAYER_PATH key and falls back to the same wadi/layer default that the field
     * started with.
     */
    public void readCookies(){
        SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(mContext);
        LAYER_PATH = pref.getString("FILE_LAYER_PATH", WADI_PATH + "layer");
    }

}
