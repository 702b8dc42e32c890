/*
 * Writes tiny elevation tiles of big-endian 16-bit samples into a temporary folder. It checks how
 * HgtFile picks the tile by its name and the sample by its position within the tile. The folder
 * rule gives each test a fresh directory and deletes it afterwards.
 */
package tw.fenvitia.balawu.toolbox;

import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HgtFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A 3x3 tile: row 0 is the northern edge; a void sample falls back to the default. */
    @Test
    public void elevationFromTileRowsNorthFirst() throws Exception {
        File hgt = new File(folder.getRoot(), "N24E121.hgt");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(hgt))) {
            // Nine samples form a 3x3 grid stored row by row; Short.MIN_VALUE marks a void sample.
            short[] samples = {900, 901, 902, 500, 501, Short.MIN_VALUE, 100, 101, 102};
            for (short s : samples) {
                out.writeShort(s);
            }
        }
        HgtFile tool = new HgtFile(RuntimeEnvironment.getApplication());
        String dir = folder.getRoot().getPath();
        // 24.99, 121.0 is the north-west corner, row 0 column 0, giving 900; 24.0, 121.99 is the
        // south-east corner, row 2 column 2, giving 102.
        assertEquals(900, tool.getElevation(dir, 24.99, 121.0, -1), 0);
        assertEquals(102, tool.getElevation(dir, 24.0, 121.99, -1), 0);
        assertEquals(501, tool.getElevation(dir, 24.5, 121.5, -1), 0);
        // Row 1 column 2 holds the void sample, so the default -1 comes back.
        assertEquals(-1, tool.getElevation(dir, 24.5, 121.99, -1), 0);
        // Latitude 23.5 needs tile N23E121.hgt, which is absent, so the given default -7 is
        // returned.
        assertEquals(-7, tool.getElevation(dir, 23.5, 121.5, -7), 0);
    }

    /** Tile names pad the latitude to two digits and the longitude to three: N05E009.hgt; a
     *  southern, western point lies in the tile of its south-west corner, S01W001.hgt. */
    @Test
    public void tileNamesArePaddedAndFloored() throws Exception {
        for (String name : new String[]{"N05E009.hgt", "S01W001.hgt"}) {
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(folder.getRoot(), name)))) {
                for (int s = 0; s < 9; s++) {
                    // The northern tile holds 100 to 108 and the southern tile 200 to 208, in file
                    // order.
                    out.writeShort(name.startsWith("N") ? 100 + s : 200 + s);
                }
            }
        }
        HgtFile tool = new HgtFile(RuntimeEnvironment.getApplication());
        String dir = folder.getRoot().getPath();
        assertEquals(104, tool.getElevation(dir, 5.5, 9.5, -1), 0);
        // -0.9 floors to -1 on both axes, which names S01W001.hgt. There the point lies 0.1 above
        // the south edge and 0.1 east of the west edge: row 2, column 0, sample 6, giving 206.
        assertEquals(206, tool.getElevation(dir, -0.9, -0.9, -1), 0);
    }
}
