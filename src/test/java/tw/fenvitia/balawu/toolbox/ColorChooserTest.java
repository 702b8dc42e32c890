/*
 * Drives ColorChooser the way a user would: dragging on the hue ring, pressing swatch buttons
 * found by their label, using the per-channel slider dialogs, restoring the opening colour, and
 * choosing OK or Cancel. Most tests open with 0xFF336699, that is R 0x33 = 51, G 0x66 = 102 and B
 * 0x99 = 153. Each then reads the current colour back as the eight-digit ARGB text in
 * lblNewColorValue, and the channels as decimals in valRed, valGreen and valBlue.
 */
package tw.fenvitia.balawu.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;

import tw.fenvitia.balawu.TestKit;
import tw.fenvitia.balawu.wadi.R;

/** ColorChooser as Poster, SetupActivity and FileLayer start it: the colour as the "Color" extra. */
public class ColorChooserTest extends TestKit {
    /**
     * setup() runs the lifecycle through resume, so the views exist before a test touches them.
     */
    private static ColorChooser open(int color) {
        return start(ColorChooser.class, "Color", color);
    }

    /**
     * The new colour as upper-case ARGB hex, such as FF336699.
     */
    private static String hex(ColorChooser c) {
        return ((TextView) c.findViewById(R.id.lblNewColorValue)).getText().toString();
    }

    private static String text(ColorChooser c, int id) {
        return ((TextView) c.findViewById(id)).getText().toString();
    }

    /** Clicks the button labelled text. */
    private static void press(ColorChooser c, String text) {
        // The first view whose text matches is clicked; with no match, get(0) throws and the test
        // fails.
        ArrayList<View> found = new ArrayList<>();
        c.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static void touch(View v, int action, float x, float y) {
        // One timestamp serves as both the down time and the event time, and the event goes
        // straight to the view.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Left of the ring's centre is cyan, right of it red (the hue ring starts at red, 0°). */
    @Test
    public void dragOnThePicker() {
        ColorChooser c = open(0xFF336699);
        ViewColorPicker picker = c.findViewById(R.id.imgPicker);
        // The picker is drawn once onto a bitmap of its minimum size before any touch, so the
        // centre computed below uses the same dimensions it drew with.
        picker.draw(new Canvas(Bitmap.createBitmap(picker.getMinimumWidth(), picker.getMinimumHeight(),
                Bitmap.Config.ARGB_8888)));
        float cx = picker.getMinimumWidth() / 2f, cy = picker.getMinimumHeight() / 2f;
        // 50 px left of centre is 180° round the ring from red, so the down touch alone selects
        // pure cyan, FF00FFFF.
        touch(picker, MotionEvent.ACTION_DOWN, cx - 50, cy);
        assertEquals("FF00FFFF", hex(c));
        // Moving to 50 px right of centre ends at 0°, pure red, which the channel labels show as
        // 255 and 0.
        touch(picker, MotionEvent.ACTION_MOVE, cx + 50, cy);
        touch(picker, MotionEvent.ACTION_UP, cx + 50, cy);
        assertEquals("FFFF0000", hex(c));
        assertEquals("255", text(c, R.id.valRed));
        assertEquals("0", text(c, R.id.valBlue));
    }

    @Test
    public void swatches() {
        ColorChooser c = open(0xFF336699);
        // The 綠 swatch sets FF00AA00, and 0xAA shows in valGreen as 170.
        press(c, "綠");
        assertEquals("FF00AA00", hex(c));
        assertEquals("170", text(c, R.id.valGreen));
    }

    /** Tap a channel value: a 0..255 slider that changes that channel as it moves. */
    @Test
    public void redGreenBlueSliders() {
        ColorChooser c = open(0xFF336699);
        // Tapping a channel value opens a dialog whose slider starts at that channel, 0x33 = 51
        // for red.
        c.findViewById(R.id.valRed).performClick();
        Dialog d = latestDialog();
        SeekBar bar = d.findViewById(R.id.sbBar);
        assertEquals(0x33, bar.getProgress());
        assertEquals(255, bar.getMax());
        // Progress 200 (0xC8) changes red while the dialog is still open, so FF336699 becomes
        // FFC86699.
        bar.setProgress(200);
        assertEquals("FFC86699", hex(c));
        // btnSub steps red down by one, from 200 to 199 (0xC7).
        d.findViewById(R.id.btnSub).performClick();
        assertEquals("199", text(c, R.id.valRed));
        c.findViewById(R.id.valBlue).performClick();
        ((SeekBar) latestDialog().findViewById(R.id.sbBar)).setProgress(0);
        assertEquals("FFC76600", hex(c));
    }

    @Test
    public void restoreTheOldColour() {
        ColorChooser c = open(0xFF336699);
        press(c, "紅");
        assertEquals("FFFF0000", hex(c));
        // The selectOldColor menu item and a tap on txtOldColor both bring back the colour the
        // chooser opened with.
        shadowOf(c).clickMenuItem(R.id.selectOldColor);
        assertEquals("FF336699", hex(c));
        press(c, "黃");
        c.findViewById(R.id.txtOldColor).performClick();
        assertEquals("FF336699", hex(c));
    }

    /** After a pause the picker holds the colour shown, not the one the chooser opened with. */
    @Test
    public void resumeKeepsTheNewColour() {
        org.robolectric.android.controller.ActivityController<ColorChooser> ctl =
                controller(ColorChooser.class, "Color", 0xFF336699).setup();
        press(ctl.get(), "紅");
        // After the pause and resume, newColor still holds the swatch's red, not the 0xFF336699 of
        // the extra.
        ctl.pause().resume();
        assertEquals(0xFFFF0000, ((ViewColorPicker) ctl.get().findViewById(R.id.imgPicker)).newColor);
    }

    /** OK returns the colour with full alpha; Cancel returns nothing. */
    @Test
    public void okAndCancel() {
        // Alpha 0x80 goes in and the result carries 0xFF, so OK forces full opacity.
        ColorChooser c = open(0x80336699);
        shadowOf(c).clickMenuItem(R.id.selectOK);
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        assertEquals(0xFF336699, shadowOf(c).getResultIntent().getIntExtra("Color", 0));

        ColorChooser x = open(0xFF336699);
        // Cancel leaves RESULT_CANCELED and finishes the activity.
        press(x, "取消");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(x).getResultCode());
        assertTrue(x.isFinishing());
    }
}
