/*
 * Fills two text views, the app label from the package manager and the version from BalaTool, and
 * closes when the toolbar's home button is pressed.
 */
package tw.fenvitia.balawu.wadi;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import tw.fenvitia.balawu.toolbox.BalaTool;

/**
 * The about screen opened from Dashboard: the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {
    TextView txtAppName, txtAppVersion;
    /**
     * Built in the field initializer with this activity as its context, before onCreate runs.
     */
    BalaTool tool = new BalaTool(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tool.setNormalMode(R.layout.activity_about, R.id.toolbarAbout, false);

        txtAppName = (TextView) findViewById(R.id.txtAppName);
        txtAppVersion = (TextView) findViewById(R.id.txtAppVersion);

        txtAppName.setText(getApplicationInfo().loadLabel(getPackageManager()));
        // The version text is shown after the prefix 版本：.
        txtAppVersion.setText("版本：" + tool.getWadiVersion(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home, the toolbar's up arrow, closes the screen; the item still goes on to super
                // afterwards.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
