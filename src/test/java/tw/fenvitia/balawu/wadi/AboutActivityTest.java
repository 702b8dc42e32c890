/*
 * Starts the about screen and checks the application name and version text it displays.
 */
package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;

import tw.fenvitia.balawu.TestKit;

public class AboutActivityTest extends TestKit {
    @Test
    public void showsNameAndVersion() {
        AboutActivity about = start(AboutActivity.class);
        assertEquals("Wadi", ((TextView) about.findViewById(R.id.txtAppName)).getText().toString());
        assertEquals("版本：1.0", ((TextView) about.findViewById(R.id.txtAppVersion)).getText().toString());
    }
}
