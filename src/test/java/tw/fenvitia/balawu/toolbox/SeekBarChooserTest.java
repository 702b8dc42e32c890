package tw.fenvitia.balawu.toolbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;

import tw.fenvitia.balawu.TestKit;
import tw.fenvitia.balawu.wadi.GoogleEarthTour;
import tw.fenvitia.balawu.wadi.R;
import tw.fenvitia.balawu.wadi.SetupActivity;

/** Titles, hints and the best value (a tap on the value) of settings dialogs, from their rows. */
public class SeekBarChooserTest extends TestKit {
    private static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The best play rate is the one the hint and SetupActivity's default name: 60. */
    @Test
    public void travelPlayRateBestMatchesHint() {
        SetupActivity s = start(SetupActivity.class);
        s.findViewById(R.id.recTravelPlayRate).performClick();
        AlertDialog d = (AlertDialog) latestDialog();
        assertEquals("建議:60", text(d, R.id.txtDesc));
        d.findViewById(R.id.txtValue).performClick();
        assertEquals("60", text(d, R.id.txtValue));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(60, prefs().getInt("TRAVEL_PLAY_RATE", 0));
    }

    /** 1.3 is step 13 of 0.1 (the float quotient is 12.99...), so one step up gives 1.4. */
    @Test
    public void floatValueStepsFromItsOwnStep() {
        prefs().edit().putFloat("DEFAULT_MAP_TEXT_SIZE", 1.3f).commit();
        SetupActivity s = start(SetupActivity.class);
        s.findViewById(R.id.recMapTextSize).performClick();
        AlertDialog d = (AlertDialog) latestDialog();
        d.findViewById(R.id.btnAdd).performClick();
        assertEquals("1.4", text(d, R.id.txtValue));
    }

    /** The closing ring's dialog is named for the end, and its hint is its best value. */
    @Test
    public void ringEndTimesNamedForTheEnd() {
        GoogleEarthTour g = start(GoogleEarthTour.class);
        g.findViewById(R.id.recRingStartTimes).performClick();
        assertEquals("片頭環繞飛行播放秒數", shadowOf((AlertDialog) latestDialog()).getTitle().toString());
        g.findViewById(R.id.recRingEndTimes).performClick();
        AlertDialog d = (AlertDialog) latestDialog();
        assertEquals("片尾環繞飛行播放秒數", shadowOf(d).getTitle().toString());
        assertEquals("建議:10秒 (0秒:不播放)", text(d, R.id.txtDesc));
        d.findViewById(R.id.txtValue).performClick();
        assertEquals("10", text(d, R.id.txtValue));
    }
}
