/*
 * Drives the checklist-item edit screen through its save and cancel handlers and reads back the
 * result intent it finishes with. Each test starts it through open with the extras of an edit, so
 * the form begins filled in. The sheet-id case changes only the list name, which is enough to
 * switch the screen's layout and how its comment is returned.
 */
package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import tw.fenvitia.balawu.TestKit;

public class EditCLDTest extends TestKit {

    /** Started with the extras CheckListDetail.editCLD passes for an edit. */
    static EditCLD open(String clhName) {
        // Extras go in as name/value pairs. QTY and UV go in as doubles, but every value comes
        // back as a string.
        return start(EditCLD.class, "ACTION", "UPDATE", "SEQ", "1", "NAME", "瓦斯", "QTY", 2.5, "UV", 4.0,
                "CMT", "", "ISOK", "Y", "CLH_NAME", clhName);
    }

    static String field(EditCLD e, int id) {
        return ((TextView) e.findViewById(id)).getText().toString();
    }

    @Test
    public void saveReturnsTheEditedValues() {
        EditCLD e = open("雪山");
        // The double 2.5 is shown with three decimals, "2.500", and that text is what save returns
        // as QTY.
        assertEquals("2.500", field(e, R.id.txtQty));
        ((EditText) e.findViewById(R.id.txtName)).setText("高山瓦斯");
        ((EditText) e.findViewById(R.id.txtUV)).setText("120");
        ((EditText) e.findViewById(R.id.txtCmt)).setText("230g");
        e.doSave(null);
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        Intent r = shadowOf(e).getResultIntent();
        // Joining the fields with "|" lets one comparison cover them all. UV comes back as typed,
        // "120", and ACTION, SEQ and ISOK pass through from the extras unchanged.
        assertEquals("UPDATE|1|高山瓦斯|2.500|120|230g|Y", String.join("|", r.getStringExtra("ACTION"),
                r.getStringExtra("SEQ"), r.getStringExtra("NAME"), r.getStringExtra("QTY"), r.getStringExtra("UV"),
                r.getStringExtra("CMT"), r.getStringExtra("ISOK")));
    }

    @Test
    public void cancelReturnsNothing() {
        EditCLD e = open("雪山");
        e.doCancel(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(e).getResultCode());
        assertEquals(true, e.isFinishing());
    }

    /** A sheet-id setting list hides quantity and unit and returns only the id of a pasted sheet URL. */
    @Test
    public void sheetIdListTrimsTheUrl() {
        EditCLD e = open("GOOGLE_SHEET_ID");
        assertEquals(View.GONE, e.findViewById(R.id.recQuantityAndUnit).getVisibility());
        assertEquals("sheet id: ", field(e, R.id.titleCmt));
        ((EditText) e.findViewById(R.id.txtCmt)).setText("https://docs.google.com/spreadsheets/d/1AbC-x_9/edit#gid=0");
        e.doSave(null);
        assertEquals("1AbC-x_9", shadowOf(e).getResultIntent().getStringExtra("CMT"));
    }
}
