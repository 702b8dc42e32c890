/*
 * Writes KML or GPX text through a BufferedWriter. The caller must open it with newBufferedWriter
 * or newBufferedWriterBig5 before any output method, and call close afterwards. The output methods
 * write MyConstant template strings by index, some filled in by String.format. A document is built
 * by calling the methods in order: outKMLhead, then folder heads and tails, then outKMLtail; or
 * outGPXhead, then outGPXwpt once per point, then outGPXTail. The GPX header embeds the app's
 * version name, read from the PackageManager.
 */
package tw.fenvitia.balawu.toolbox;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Locale;

public class SDwriter {
    public BufferedWriter out;
    public File file;
    public String fullName = "";
    /**
     * Both constructors replace this with the version name of the installed package.
     */
    String WADI_VERSION = "5.8.3";

    Context mContext;

    public SDwriter(Context context, File file) {
        this.mContext = context;
        this.file = file;
        // fullName stays empty when the given file does not exist yet.
        if (this.file.exists()) {
            this.fullName = this.file.getAbsolutePath();
        }

        initialValue();
    }

    public SDwriter(Context context, String fullName) {
        this.mContext = context;
        this.file = null;
        this.fullName = fullName;
        // A one-character name leaves file null, and a null name throws.
        if (this.fullName.length() > 1) {
            this.file = new File(this.fullName);
        }

        initialValue();
    }

    public void initialValue() {
        this.out = null;
        this.WADI_VERSION = getWadiVersion();
    }

    public String getWadiVersion() {
        String versionName;
        try {
            // If the package is not found, a fixed fallback string is returned instead.
            PackageManager manager = mContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "未知版本";
        }
        return versionName;
    }

    public void newBufferedWriter(File file) throws IOException {
         // FileWriter truncates any existing file and uses the platform default charset.
         this.out = new BufferedWriter(new FileWriter(file));
    }

    public void newBufferedWriterBig5(File file) throws IOException {
        // Same as newBufferedWriter, but encodes the text as Big5. An unsupported charset throws
        // UnsupportedEncodingException, which is an IOException.
        this.out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "Big5"));
    }

    public void write(String msg) throws IOException {
        // Throws NullPointerException if no writer has been opened yet.
        this.out.write(msg);
    }

    public void outKMLhead(String title, String kmlDescription) throws IOException {
        this.out.write(MyConstant.KML_DOCUMENT_TAG[0]);
        this.out.write(MyConstant.KML_DOCUMENT_TAG[1]);
        // Entries 2, 4 and 5 are format templates, and the title fills both 4 and 5.
        this.out.write(String.format(MyConstant.KML_DOCUMENT_TAG[2], kmlDescription));
        this.out.write(MyConstant.KML_DOCUMENT_TAG[3]);
        this.out.write(String.format(MyConstant.KML_DOCUMENT_TAG[4], title));
        this.out.write(String.format(MyConstant.KML_DOCUMENT_TAG[5], title));
        this.out.write(MyConstant.KML_DOCUMENT_TAG[6]);
        this.out.write(MyConstant.KML_STYLE_TAG[0]);
        this.out.write(MyConstant.KML_STYLE_TAG[1]);
        this.out.write(MyConstant.KML_STYLE_TAG[2]);
    }

    public void outKMLFolderHead(String folderName) throws IOException {
        this.out.write(MyConstant.KML_DOCUMENT_TAG[7]);
        // Reuses template 4 from the document head to write the folder name.
        this.out.write(String.format(MyConstant.KML_DOCUMENT_TAG[4], folderName));
    }

    public void outKMLFolderTail() throws IOException {
        this.out.write(MyConstant.KML_DOCUMENT_TAG[8]);
    }

    public void outKMLtail() throws IOException {
        this.out.write(MyConstant.KML_DOCUMENT_TAG[9]);
        this.out.write(MyConstant.KML_DOCUMENT_TAG[10]);
    }

    public void outGPXhead(String title) throws IOException {
        this.out.write(MyConstant.GPX_HEADER_TAG[0]);
        // The version name read at construction is inserted into the header template.
        this.out.write(String.format(MyConstant.GPX_HEADER_TAG[1], WADI_VERSION));
        this.out.write(MyConstant.GPX_HEADER_TAG[2]);

        // The title is written with waypoint template 3, the same template outGPXwpt uses for cmt.
        this.out.write(String.format(MyConstant.GPX_WPT_TAG[3], title));
        this.out.write(MyConstant.GPX_HEADER_TAG[3]);
    }

    /**
     * Coordinates and altitude are formatted with Locale.US, so the decimal separator is always a
     * dot. Empty name, cmt or sym is left out; null throws.
     */
    public void outGPXwpt(double lat, double lon, double alt, String name, String cmt, String sym) throws IOException {
        this.out.write(String.format(Locale.US, MyConstant.GPX_WPT_TAG[0], lat, lon));
        this.out.write(String.format(Locale.US, MyConstant.GPX_WPT_TAG[1], alt));
        if (name.length() > 0) {
            // Unlike the coordinates, name, cmt and sym are formatted with the default locale.
            this.out.write(String.format(MyConstant.GPX_WPT_TAG[2], name));
        }
        if (cmt.length() > 0) {
            this.out.write(String.format(MyConstant.GPX_WPT_TAG[3], cmt));
        }
        if (sym.length() > 0) {
            this.out.write(String.format(MyConstant.GPX_WPT_TAG[4], sym));
        }
        this.out.write(MyConstant.GPX_WPT_TAG[6]);
    }

    public void outGPXTail() throws IOException {
        this.out.write(MyConstant.GPX_HEADER_TAG[4]);
    }

    public void close() throws IOException {
        // Closing flushes the buffer, so output written after the last flush reaches the file only
        // through this call. It throws if no writer was opened.
        this.out.close();
    }
}
