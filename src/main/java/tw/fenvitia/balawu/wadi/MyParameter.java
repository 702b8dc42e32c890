/*
 * Finds where a map file, a render theme and a hill-shading directory live on external storage,
 * and saves each location it finds in the app's default shared preferences. The constructor builds
 * default paths under a folder in external storage. findRudyMapFile then handles each kind whose
 * flag is set. It first checks whether the path already stored under that kind's key, or the
 * default, exists. Only if it does not, it scans a fixed list of candidate directories and stores
 * the first match.
 */
package tw.fenvitia.balawu.wadi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

public class MyParameter {
    String defMapFile = "";
    String defRenderFile = "";
    String defHillShadingPath = "";

    /**
     * Computed once when the class loads, so every instance shares the same storage root.
     */
    static String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    public String ROOT_OLD = ROOT;

    /**
     * Ends with a separator, so appending a bare name such as "map" yields a directory directly
     * under this folder.
     */
    private String WADI_PATH = ROOT + File.separator + "wadi" + File.separator;

    Context context;

    /**
     * The defaults built here serve only as fallbacks when a preference key holds no value.
     */
    public MyParameter(Context context) {
        this.context = context;

        String mapfile = "MOI_OSM_Taiwan_TOPO_Rudy.map";

        defMapFile = (WADI_PATH + "map" + File.separator + mapfile);
        defRenderFile = WADI_PATH + "mapthemes" + File.separator + "MOI_OSM.xml";
        defHillShadingPath = WADI_PATH + "hgt";
    }

    /**
     * For map and render, the second file name is searched only when the first is absent from
     * every candidate directory. The result of that last search is ignored, so a miss leaves the
     * stored preference unchanged.
     */
    public void findRudyMapFile(boolean doCheckMap, boolean doCheckRende, boolean doCheckHillShading) {
        String[] mapPaths = {WADI_PATH + "map", ROOT + File.separator + "oruxmaps"
                + File.separator + "mapfiles", ROOT + File.separator + "map"};

        String filename = "MOI_OSM_Taiwan_TOPO_Rudy.map";
        String filename2 = "taiwan_N.map";

        if (doCheckMap) {
            boolean found = isCookiesFileExists("MAP_PATH", defMapFile);
            if (!found) {
                found = findExistsFile("MAP_PATH", filename, mapPaths);
                if (!found)
                    findExistsFile("MAP_PATH", filename2, mapPaths);
            }
        }

        //find render
        String[] renderPaths = {WADI_PATH + "mapthemes", ROOT + File.separator + "oruxmaps"
                + File.separator + "mapstyles", ROOT + File.separator + "map"};

        filename = "MOI_OSM.xml";
        filename2 = "Elevate.xml";

        if (doCheckRende) {
            boolean found = isCookiesFileExists("RENDER_PATH", defRenderFile);
            if (!found) {
                found = findExistsFile("RENDER_PATH", filename, renderPaths);
                if (!found)
                    findExistsFile("RENDER_PATH", filename2, renderPaths);
            }
        }

        //find HGT
        String[] hgtPaths = {WADI_PATH + "hgt", ROOT + File.separator + "oruxmaps"
                + File.separator + "dem" , ROOT + File.separator + "map"
                + File.separator + "hgt"};

        // an empty file name makes findExistsFile test the directories themselves
        filename = "";

        if (doCheckHillShading) {
            boolean found = isCookiesFileExists("HILL_SHADING_PATH", defHillShadingPath);
            if (!found)
                findExistsFile("HILL_SHADING_PATH", filename, hgtPaths);
        }
    }

    /**
     * Returns true when the stored path, or defVal if the key is unset, exists as a file or
     * directory. It writes nothing.
     */
    public boolean isCookiesFileExists(String key, String defVal) {
        SharedPreferences readPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        String path = readPrefs.getString(key, defVal);
        File mFile = new File(path);
        return mFile.exists();
    }

    /**
     * Candidates are tested in array order and the first existing one wins; commit writes
     * synchronously before the loop stops. A null or empty name tests each directory itself. An
     * empty array or no match returns false without writing.
     */
    public boolean findExistsFile(String key, String defFileName, String[] paths) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        String loadFileString = "";
        boolean found2 = false;
        for (int i = 0; i < paths.length; i++) {
            String path = paths[i];
            if (defFileName != null && (defFileName.length() > 0)) {
                loadFileString = path + File.separator + defFileName;
            } else {
                loadFileString = path;
            }

            File mFile2 = new File(loadFileString);
            found2 = mFile2.exists();
            if (found2) {
                editor.putString(key, loadFileString);
                editor.commit();
                break;
            }
        }
        return found2;
    }
}
