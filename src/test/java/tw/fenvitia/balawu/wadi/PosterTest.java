/*
 * Tests for the Poster activity, a full-screen sign whose name, second line, remark and time come
 * from the starting intent or, with no CALL_FROM, from prefs. Every test first opens it as a
 * marker call through open(), then drives the btnLayout dialog, whose list entries are picked by
 * index, so the expected effects follow that menu order. The checks cover colours returned from
 * ColorChooser, visibility and default-sign prefs, line editing once edit mode is on, and the
 * blink-speed bar that writes prefs as it moves.
 */
package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import tw.fenvitia.balawu.TestKit;
import tw.fenvitia.balawu.toolbox.ColorChooser;

/** Poster as BalaTool.callPoster starts it (MarkerDialog, DBMarker, PoiSearch...), or with no CALL_FROM. */
public class PosterTest extends TestKit {
    private static Poster open() {
        // POSTER_TIME carries seconds but is shown as 2024.05.01 10:00, with dots and minutes
        // only.
        return start(Poster.class, "CALL_FROM", "MARKER", "POSTER_NAME", "玉山主峰", "POSTER_LINE2", "海拔 3952公尺",
                "POSTER_REMARK", "", "POSTER_TIME", "2024-05-01 10:00:00");
    }

    private static TextView view(Poster p, int id) {
        return p.findViewById(id);
    }

    private static void menu(Poster p, int item) {
        p.findViewById(R.id.btnLayout).performClick();
        clickItem(item);
    }

    @Test
    public void fullScreenSign() {
        Poster p = open();
        assertEquals("玉山主峰", view(p, R.id.txtName).getText().toString());
        assertEquals("海拔 3952公尺", view(p, R.id.txtLine2).getText().toString());
        assertEquals("2024.05.01 10:00", view(p, R.id.txtTime).getText().toString());
        int flags = p.getWindow().getAttributes().flags;
        // Checked by mask, since other window flags may be set too.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(p.getSupportActionBar().isShowing());
        // With no saved colour the text starts white.
        assertEquals(Color.WHITE, view(p, R.id.txtName).getCurrentTextColor());

        // Started without extras, the sign reads its name and remark from these keys.
        prefs().edit().putString("POSTER_NAME", "我的舉牌").putString("POSTER_REMARK", "加油").commit();
        SimpleDateFormat minute = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        // The time defaults to now, so both the minute before the start and the minute after are
        // accepted in case the clock crosses a minute.
        String before = minute.format(new Date());
        Poster d = start(Poster.class);
        assertEquals("我的舉牌", view(d, R.id.txtName).getText().toString());
        assertEquals("加油", view(d, R.id.txtRemark).getText().toString());
        String shown = view(d, R.id.txtTime).getText().toString();
        assertTrue(shown, shown.equals(before) || shown.equals(minute.format(new Date())));
    }

    /** Text and background through ColorChooser (770, 772), swap, and a preset pair. */
    @Test
    public void coloursThroughColorChooserSwapAndPresets() {
        Poster p = open();
        menu(p, 0);
        ShadowActivity.IntentForResult c = shadowOf(p).getNextStartedActivityForResult();
        // Request 770 is the text colour, and it carries the current colour, white, as Color.
        assertEquals(770, c.requestCode);
        assertEquals(ColorChooser.class.getName(), c.intent.getComponent().getClassName());
        assertEquals(Color.WHITE, c.intent.getIntExtra("Color", 0));
        shadowOf(p).receiveResult(c.intent, Activity.RESULT_OK, new Intent().putExtra("Color", Color.RED));
        menu(p, 1);
        c = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(772, c.requestCode);
        shadowOf(p).receiveResult(c.intent, Activity.RESULT_OK, new Intent().putExtra("Color", Color.BLUE));
        // Both returned colours are saved as well as applied.
        assertEquals(Color.RED, prefs().getInt("POSTER_WORD_COLOR", 0));
        assertEquals(Color.BLUE, prefs().getInt("POSTER_BACKGROUND_COLOR", 0));
        assertEquals(Color.RED, view(p, R.id.txtName).getCurrentTextColor());
        assertEquals(Color.BLUE, ((ColorDrawable) p.findViewById(R.id.recCard).getBackground()).getColor());

        // Swap exchanges the two saved colours.
        menu(p, 2);
        assertEquals(Color.BLUE, prefs().getInt("POSTER_WORD_COLOR", 0));
        assertEquals(Color.RED, prefs().getInt("POSTER_BACKGROUND_COLOR", 0));
        menu(p, 3);
        // Preset 5 gives yellow text on a blue background, checked here on the time line.
        clickItem(5); // yellow on blue
        assertEquals(Color.YELLOW, view(p, R.id.txtTime).getCurrentTextColor());
        assertEquals(Color.BLUE, ((ColorDrawable) view(p, R.id.txtTime).getBackground()).getColor());
    }

    /** Show or hide lines, clear, save and load the default sign, and leave full screen. */
    @Test
    public void showHideDefaultsAndActionBar() {
        Poster p = open();
        menu(p, 4);
        assertEquals(View.GONE, view(p, R.id.txtLine2).getVisibility());
        assertFalse(prefs().getBoolean("POSTER_SHOW_LINE2", true));
        // Entry 9 saves the current sign as the default, 7 clears the screen, and 8 reloads the
        // text from those prefs.
        menu(p, 9);
        assertEquals("玉山主峰", prefs().getString("POSTER_NAME", ""));
        menu(p, 7);
        assertEquals("", view(p, R.id.txtName).getText().toString());
        menu(p, 8);
        assertEquals("玉山主峰", view(p, R.id.txtName).getText().toString());
        menu(p, 4);
        assertEquals(View.VISIBLE, view(p, R.id.txtLine2).getVisibility());
        p.findViewById(R.id.btnLayout).performClick();
        // The positive button leaves full screen, showing the action bar and saving that choice.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(p.getSupportActionBar().isShowing());
        assertTrue(prefs().getBoolean("POSTER_SHOW_ACTION_BAR", false));
    }

    /** In edit mode a tap edits a line through DialogEditText (clear, undo, restore); the time is not saved. */
    @Test
    public void editLinesInEditMode() {
        Poster p = open();
        p.findViewById(R.id.txtName).performClick();
        // Before edit mode a tap opens no dialog.
        assertNull(latestDialog()); // not in edit mode yet
        p.findViewById(R.id.btnLayout).performClick();
        // The negative button turns edit mode on and saves it.
        clickButton(DialogInterface.BUTTON_NEGATIVE); // 編輯
        assertTrue(prefs().getBoolean("POSTER_CAN_EDIT", false));

        p.findViewById(R.id.txtName).performClick();
        Dialog d = latestDialog();
        TextView input = d.findViewById(R.id.txtEditName);
        assertEquals("玉山主峰", input.getText().toString());
        input.setText("雪山");
        // Clear empties the field, undo restores the text typed before clear, and btnInitial
        // restores the value the dialog opened with.
        d.findViewById(R.id.btnClear).performClick();
        assertEquals("", input.getText().toString());
        d.findViewById(R.id.btnUndo).performClick();
        assertEquals("雪山", input.getText().toString());
        d.findViewById(R.id.btnInitial).performClick();
        assertEquals("玉山主峰", input.getText().toString());
        input.setText("雪山主峰");
        // Confirming sets the view and saves POSTER_NAME.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("雪山主峰", view(p, R.id.txtName).getText().toString());
        assertEquals("雪山主峰", prefs().getString("POSTER_NAME", ""));

        p.findViewById(R.id.txtTime).performClick();
        type("2024.06.01 08:00");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2024.06.01 08:00", view(p, R.id.txtTime).getText().toString());
        // A time edit changes only the view; no POSTER_TIME key is written.
        assertFalse(prefs().contains("POSTER_TIME"));
    }

    /** Long-press the name: SeekBarEasyChooser from 0 to 1000 ms in steps of 10, saved as it moves. */
    @Test
    public void blinkSpeed() {
        // A saved 200 ms must show as progress 20 on a bar of max 100, since each step is 10 ms.
        prefs().edit().putInt("POSTER_NAME_BLINK_TIMES", 200).commit();
        Poster p = open();
        p.findViewById(R.id.txtName).performLongClick();
        Dialog d = latestDialog();
        SeekBar bar = d.findViewById(R.id.sbBar);
        assertEquals(20, bar.getProgress());
        assertEquals(100, bar.getMax());
        // Moving to 35 saves 350 ms at once, with no confirm.
        bar.setProgress(35);
        assertEquals(350, prefs().getInt("POSTER_NAME_BLINK_TIMES", 0));
        assertEquals("350", ((TextView) d.findViewById(R.id.txtValue)).getText().toString());
        // btnAdd adds one 10 ms step: 350 becomes 360.
        d.findViewById(R.id.btnAdd).performClick();
        assertEquals(360, prefs().getInt("POSTER_NAME_BLINK_TIMES", 0));
        // Close dismisses the dialog.
        d.findViewById(R.id.btnClose).performClick();
        assertFalse(d.isShowing());
    }
}
