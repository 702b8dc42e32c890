/*
 * Builds a small KMZ work folder, zips it with ZipUtils and unpacks it with UnZipUtils. It checks
 * the entry names, the progress callbacks, and that both files come back byte for byte.
 */
package tw.fenvitia.balawu.toolbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;

import tw.fenvitia.balawu.TestKit;

public class ZipUtilsTest extends TestKit {
    /**
     * GpxExporter zips the entries of its KMZ work folder (doc.kml at the root, pictures under
     * files/); UnZipUtils, as GPXdbActivity and GpxFile call it, gives back the same entries.
     */
    @Test
    public void kmzFolderZipsAndUnzipsToSameEntries() throws Exception {
        File dir = wadi("kmz/trip");
        write(new File(dir, "doc.kml"), "<kml><Document><name>trip</name></Document></kml>");
        File pic = new File(dir, "files/wadi-1-20240501.png");
        pic.getParentFile().mkdirs();
        Files.write(pic.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3});

        List<String> progress = new ArrayList<>();
        ZipUtils zip = new ZipUtils(app());
        // The listener records each progress call as count:name; returning true from
        // getJobContinue lets the job run to the end.
        zip.setZipingListener(new ZipUtils.OnZiping() {
            @Override
            public void ziping(int count, String name) {
                progress.add(count + ":" + name);
            }

            @Override
            public boolean getJobContinue() {
                return true;
            }
        });
        List<File> items = new ArrayList<>();
        // Only the folder's top-level items are passed, the files folder among them; the entries
        // still come out as paths relative to the folder.
        Collections.addAll(items, dir.listFiles());
        // The archive is written beside the folder, as trip.kmz.
        File kmz = new File(dir.getPath() + ".kmz");
        zip.zipFilesNS(items, kmz);

        List<String> entries = new ArrayList<>();
        try (ZipFile z = new ZipFile(kmz)) {
            z.stream().forEach(e -> entries.add(e.getName()));
        }
        // Sorted because listFiles order, and so entry order, is unspecified.
        Collections.sort(entries);
        assertEquals(Arrays.asList("doc.kml", "files/wadi-1-20240501.png"), entries);
        // One progress call per file, with the count reaching 2 at the second file.
        assertEquals(2, progress.size());
        assertEquals("2:", progress.get(1).substring(0, 2));

        File out = wadi("temp/trip");
        // The returned 2 is expected to be the number of entries written out.
        assertEquals(2, new UnZipUtils(app()).unZipFile(kmz.getPath(), out.getPath(), false));
        assertArrayEquals(Files.readAllBytes(new File(dir, "doc.kml").toPath()),
                Files.readAllBytes(new File(out, "doc.kml").toPath()));
        assertArrayEquals(Files.readAllBytes(pic.toPath()),
                Files.readAllBytes(new File(out, "files/wadi-1-20240501.png").toPath()));
    }
}
