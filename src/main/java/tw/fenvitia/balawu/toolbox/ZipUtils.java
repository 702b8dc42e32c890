package tw.fenvitia.balawu.toolbox;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files and folders into a zip archive, for example a KMZ working folder (doc.kml +
 * files/) into its .kmz. Runs on the caller's thread; progress goes to the OnZiping listener.
 */
public class ZipUtils {
    private static final int BUFF_SIZE = 1024 * 1024;

    Context mContext;
    OnZiping zipingListener;
    int zipCount = 0;

    public ZipUtils(Context mContext) {
        this.mContext = mContext;
    }

    public void setZipingListener(OnZiping listener) {
        zipingListener = listener;
    }

    /**
     * Zips each listed file, and each listed folder with everything under it, into zipFile. The
     * entry names start at the listed item ("NS": no source folder in the name), so a KMZ gets
     * doc.kml at its root and the pictures under files/. The listener gets the count of files
     * zipped so far after each one, and a false getJobContinue stops the job; the caller deletes
     * the partial archive.
     */
    public void zipFilesNS(Collection<File> resFileList, File zipFile) throws IOException {
        zipCount = 0;
        ZipOutputStream zipout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), BUFF_SIZE));
        try {
            for (File resFile : resFileList) {
                if (zipingListener != null && !zipingListener.getJobContinue()) break;
                zipFile(resFile, zipout, "");
            }
        } finally {
            zipout.close();
        }
    }

    private void zipFile(File resFile, ZipOutputStream zipout, String rootPath) throws IOException {
        String entryName = rootPath + resFile.getName();
        if (resFile.isDirectory()) {
            File[] fileList = resFile.listFiles();
            if (fileList == null) return;
            for (File file : fileList) {
                if (zipingListener != null && !zipingListener.getJobContinue()) return;
                zipFile(file, zipout, entryName + "/");
            }
            return;
        }
        byte[] buffer = new byte[BUFF_SIZE];
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(resFile), BUFF_SIZE);
        try {
            zipout.putNextEntry(new ZipEntry(entryName));
            int realLength;
            while ((realLength = in.read(buffer)) != -1) {
                zipout.write(buffer, 0, realLength);
            }
            zipout.closeEntry();
        } finally {
            in.close();
        }
        zipCount++;
        if (zipingListener != null) zipingListener.ziping(zipCount, entryName);
    }

    public interface OnZiping {
        void ziping(int progress, String message);

        boolean getJobContinue();
    }
}
