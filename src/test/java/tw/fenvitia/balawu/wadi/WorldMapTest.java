/*
 * Drives WorldMap under Robolectric, started on the Asia area with the OAM source, and checks the
 * region list, its text filter, switching areas from the menu, and the five actions offered for a
 * row. Each test starts its own activity through open(), and list() looks up the ListView again on
 * every call.
 */
package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;

import tw.fenvitia.balawu.TestKit;

/** WorldMap: the region list from raw/downloadmapurlwadi, and what a row gives back. */
public class WorldMapTest extends TestKit {
    static final String OAM = "https://ftp.gwdg.de/pub/misc/openstreetmap/openandromaps";

    static WorldMap open() {
        return start(WorldMap.class, "AREA", "亞洲", "WEB", "OAM"); // as DownloadActivity.whichWorldRegion
    }

    static ListView list(WorldMap w) {
        return w.findViewById(R.id.listView);
    }

    @Test
    public void browsesAndFiltersTheRegions() throws Exception {
        WorldMap w = open();
        assertEquals(5, list(w).getAdapter().getCount());
        assertEquals("台灣, Taiwan", list(w).getAdapter().getItem(0));
        ((SearchView) w.findViewById(R.id.searchView)).setQuery("JAP", false);
        // The filter result is not there right after setQuery, so the test polls; "JAP" finding
        // "日本, Japan" shows the match ignores case.
        await(() -> list(w).getAdapter().getCount() == 1);
        assertEquals("日本, Japan", list(w).getAdapter().getItem(0));
        ((SearchView) w.findViewById(R.id.searchView)).setQuery("", false);
        shadowOf(w).clickMenuItem(R.id.chooseArea);
        clickItem(4); // 歐洲
        await(() -> list(w).getAdapter().getCount() == 3);
        assertEquals("歐洲", ((TextView) w.findViewById(R.id.lblCurrentArea)).getText().toString());
        // The preference keeps an English key for the area, not the label that is shown.
        assertEquals("europe", prefs().getString("SELECT_AREA", ""));
    }

    /** A row's actions: the map or POI URL back to the caller, copied, or the region's page in the browser. */
    @Test
    public void givesTheMapAndPoiUrls() throws Exception {
        WorldMap w = open();
        await(() -> list(w).getAdapter().getCount() == 5);
        String[] got = new String[4];
        for (int action = 0; action < 4; action++) {
            // Row 1 is Japan; each pass opens the row's action list again before picking action 0
            // to 3.
            list(w).performItemClick(null, 1, 1);
            clickItem(action);
            // Actions 0 and 1 hand the map and POI URL back as the activity result, and 2 and 3
            // copy the same two URLs to the clipboard, as got[2] and got[3] are checked against
            // them.
            got[action] = action < 2 ? shadowOf(w).getResultIntent().getStringExtra("URL")
                    : ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        }
        assertEquals(OAM + "/mapsV5/asia/Japan.zip", got[0]);
        assertEquals(OAM + "/pois/mapsforge/asia/Japan.Poi.zip", got[1]);
        assertEquals(got[0], got[2]);
        assertEquals(got[1], got[3]);
        list(w).performItemClick(null, 1, 1);
        // Action 4 opens the region's folder on the mirror, which is the map URL without its file
        // name.
        clickItem(4);
        Intent page = next(w);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(OAM + "/mapsV5/asia", page.getDataString());
    }
}
