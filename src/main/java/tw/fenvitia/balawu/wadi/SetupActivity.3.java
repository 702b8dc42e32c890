package tw.fenvitia.balawu.wadi;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import tw.fenvitia.balawu.toolbox.MyConstant;

public class SetupActivity extends AppCompatActivity {
    Menu optionMenu;
    /**
     * Holds only View.GONE or View.VISIBLE; the expand item flips it.
     */
    int expandMode = View.GONE;
    MyConstant wadiConstant = new MyConstant(this);

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_setup, menu);
        optionMenu = menu;
        // Applies the current expandMode, GONE at first, as soon as the menu is inflated, passing
        // its first item.
        expandMenu(menu.getItem(0));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.dbRebuild:
                dbRebuild();
                break;
            case R.id.readIni:
                chooseOneFile("ini", 268);
                break;
            case R.id.saveIni:
                wadiConstant.saveWadiIniXML();
                break;
            case R.id.setupGps:
                GPSSetting();
                break;
            case R.id.setupApp:
                openPermissionSetting();
                break;
            case R.id.webDownload:
                Intent webDownload = new Intent(this, DownloadActivity.class);
                startActivityForResult(webDownload, 870);
                break;
            case R.id.expand:
                // toggle between visible and hidden menu entries
                if (expandMode == View.VISIBLE) {
                    expandMode = View.GONE;
                } else {
                    expandMode = View.VISIBLE;
                }
                expandMenu(item);
                break;
            case android.R.id.home:
                // The caller gets RESULT_OK with an empty Intent when leaving through the home
                // button.
                setResult(RESULT_OK, new Intent());
                finish();
        }

        // Every case falls through to here, so the superclass result is returned even for handled
        // items.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
