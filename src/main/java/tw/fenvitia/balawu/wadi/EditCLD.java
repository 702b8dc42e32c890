/*
 * Shows a form for editing or adding one item and returns the edited values to the calling screen
 * as an activity result. onCreate reads the item from the launching intent's extras, fills the
 * fields, and hides the quantity/unit row for settings whose CLH_NAME holds a chat id, sheet id or
 * download address. doSave packs the field contents into a result intent and finishes. doCancel
 * and the toolbar home button both close without data.
 */
package tw.fenvitia.balawu.wadi;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import tw.fenvitia.balawu.toolbox.BalaTool;

public class EditCLD extends AppCompatActivity {
    EditText    txtSeq;
    EditText    txtName;
    EditText    txtQty;
    EditText    txtUV;
    EditText    txtCmt;
    EditText    txtIsOK;
    TextView    titleCmt;
    LinearLayout recQuantityAndUnit;

    String callFrom;
    String doWhat;
    String inSeq;
    String inName;
    double inQty;
    double inUV;
    String inCmt;
    String inIsOK;
    String inClhName;

    BalaTool tool = new BalaTool(EditCLD.this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar is set up only after this call, and the null check skips the title setup
        // if no bar is present.
        tool.setNormalMode(R.layout.activity_edit_cld, R.id.editCLDToolbar, false);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle("修改項目");
        }

        txtSeq  = findViewById(R.id.txtSeq);
        txtName = findViewById(R.id.txtName);
        txtQty  = findViewById(R.id.txtQty);
        txtUV   = findViewById(R.id.txtUV);
        txtCmt  = findViewById(R.id.txtCmt);
        titleCmt= findViewById(R.id.titleCmt);
        recQuantityAndUnit = findViewById(R.id.recQuantityAndUnit);

        Intent intent = getIntent();
        callFrom    = intent.getStringExtra("CALL_FROM");
        doWhat      = intent.getStringExtra("ACTION");
        inSeq       = intent.getStringExtra("SEQ");
        inName      = intent.getStringExtra("NAME");
        inQty       = intent.getDoubleExtra("QTY", 0);
        inUV        = intent.getDoubleExtra("UV",  0);
        inCmt       = intent.getStringExtra("CMT");
        inIsOK      = intent.getStringExtra("ISOK");
        inClhName   = intent.getStringExtra("CLH_NAME");

        if (doWhat.equals("INSERT")) getSupportActionBar().setTitle("新增項目");

        txtSeq.setText(inSeq);
        txtName.setText(inName);

        // Only these CLH_NAME values change the form: each hides the quantity/unit row and
        // relabels the comment field as the id or address input. Any other name keeps the full
        // form.
        if (inClhName.equals("TELEGRAM_CHAT_ID")) {
            recQuantityAndUnit.setVisibility(View.GONE);
            titleCmt.setText("chat id: ");
        } else if (inClhName.equals("GOOGLE_SHEET_ID") || inClhName.equals("WATCHER_SHEET_ID")) {
            recQuantityAndUnit.setVisibility(View.GONE);
            titleCmt.setText("sheet id: ");
        } else if (inClhName.equals("DOWNLOAD_MAP_URL") || inClhName.equals("DOWNLOAD_STYLE_URL") || inClhName.equals("DOWNLOAD_DEM_URL")) {
            recQuantityAndUnit.setVisibility(View.GONE);
            titleCmt.setText("網址: ");
        }

        if (inQty > 0) txtQty.setText(String.format("%.3f", inQty));
        if (inUV  > 0) txtUV.setText(String.format("%.3f", inUV));
        txtCmt.setText(inCmt);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }
        // finish() is called without setResult, so the caller gets Android's default
        // RESULT_CANCELED.
        return super.onOptionsItemSelected(item);
    }

    public void doCancel(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void doSave(View view) {
        String s = txtCmt.getText().toString();
        // Only the two sheet-id settings pass through trimGoogleSheetId; every other comment is
        // returned as typed.
        if (inClhName.equals("GOOGLE_SHEET_ID") || inClhName.equals("WATCHER_SHEET_ID")) {
            s = tool.trimGoogleSheetId(s);
        }

        Intent intent = new Intent();
        intent.putExtra("ACTION",   doWhat);
        intent.putExtra("SEQ",      txtSeq.getText().toString());
        intent.putExtra("NAME",     txtName.getText().toString());
        // QTY and UV arrive as doubles but go back as the raw field text, so the caller must parse
        // them. An empty field gives "".
        intent.putExtra("QTY",      txtQty.getText().toString());
        intent.putExtra("UV",       txtUV.getText().toString());
        intent.putExtra("CMT",      s);
        // The confirmed flag is not edited here; it goes back as received.
        intent.putExtra("ISOK",     inIsOK);

        setResult(RESULT_OK, intent);
        finish();
    }
}
