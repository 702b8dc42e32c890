/*
 * Lets the user pick a color and returns it to the calling activity. The starting color arrives in
 * the "Color" extra and is kept as the old color. Every later change ends in changeColor, which
 * rebuilds curColor from curRed, curGreen and curBlue with full alpha and then refreshes the
 * labels, the new-color swatch and the picker; a change can come from the ViewColorPicker, a color
 * button, the old-color action or a per-channel seek dialog. isChangeRect records which kind of
 * source made the change and is handed to the picker with each update. OK returns curColor under
 * the same "Color" key, while cancel returns no data.
 */
package tw.fenvitia.balawu.toolbox;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import tw.fenvitia.balawu.wadi.R;

/**
 *
 * 選取色彩
 */
public class ColorChooser extends AppCompatActivity {

    int oldColor;
    int curRed;
    int curGreen;
    int curBlue;
    int curColor;
    String curColorHex;
    TextView txtOldColor;
    TextView txtNewColor;
    ViewColorPicker picker;
    TextView lblnewColorValue;
    TextView valRed ;
    TextView valGreen ;
    TextView valBlue ;
    /**
     * False when the change came from the picker's own callback, and true for buttons, the old
     * color, the seek dialog and touches; it is passed as the second argument of picker.setColor.
     */
    boolean isChangeRect = false;

    BalaTool tool = new BalaTool(this);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tool.setTranslucentMode(R.layout.activity_color_chooser, R.id.toolbarColorChooser,false);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarColorChooser);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.actionBarBlack));

        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent; the setColor call at the end of onCreate turns
        // it into an opaque color through changeColor.
        curColor = intent.getIntExtra("Color",0);

        picker  = (ViewColorPicker)findViewById(R.id.imgPicker);
        picker.setmListener(new ViewColorPicker.OnColorChangedListener() {
            @Override
            public void colorChanged(int color) {
                // 挑選顏色
                isChangeRect = false;
                setColor(color);
            }
        });

        lblnewColorValue = (TextView)findViewById(R.id.lblNewColorValue);
        valRed = (TextView) findViewById(R.id.valRed);
        valGreen = (TextView) findViewById(R.id.valGreen);
        valBlue = (TextView) findViewById(R.id.valBlue);
        txtOldColor = (TextView)findViewById(R.id.txtOldColor) ;
        txtNewColor = (TextView)findViewById(R.id.txtNewColor) ;

        // The old color is fixed here and is only read back by selectOldColor, while curColor
        // changes with every edit.
        oldColor = curColor;
        txtOldColor.setBackgroundColor(oldColor);
        txtNewColor.setBackgroundColor(curColor);
        setColor(curColor);
    }
    @Override
    public void onStart(){
        super.onStart();

    }
    @Override
    protected void onResume() {
        super.onResume();
        // On every resume the picker gets the current color again.
        picker.initView(curColor,true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_color_chooser, menu);
        MenuItem mI_option = menu.findItem(R.id.selectOldColor);
        if(mI_option != null) {
            Drawable icon_option = mI_option.getIcon();
            if (icon_option != null) {
                // mutate gives this icon its own drawable state, so the white filter does not tint
                // other places that share the same drawable.
                icon_option.mutate();
                icon_option.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id){
            case R.id.selectOK:
                selectOK();
                break;
            case R.id.selectCancel:
                selectCancel();
                break;
            case R.id.selectOldColor:
                selectOldColor();
                break;
            case android.R.id.home:
                finish();
                break;
        }
        // Each handled item still falls through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    public void btnSelectCancel(View view){
        selectCancel();
    }
    public void btnSelectOK(View view){
        selectOK();
    }

    public void btnColorClicked(View view){
        isChangeRect = true;
        Button btn = (Button)view;
        // The button's text color carries the swatch color that the button stands for.
        setColor(btn.getCurrentTextColor());
    }

    public void selectOldColor(View view){
        selectOldColor();
    }


    public void selectOK(){
        Intent intent = new Intent();
        // After changeColor has run, curColor always has alpha 255, so the caller always gets an
        // opaque color.
        intent.putExtra("Color",curColor);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    public void selectCancel(){
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    public void selectOldColor(){
        curRed = Color.red(oldColor);
        curGreen = Color.green(oldColor);
        curBlue = Color.blue(oldColor);
        isChangeRect = true;
        changeColor();
    }

    /**
     * Splits a hex string into curRed, curGreen and curBlue, keeping only the last six digits so a
     * leading alpha byte is dropped; for "FF3366CC" it uses "3366CC", giving 0x33=51, 0x66=102 and
     * 0xCC=204.
     */
    public void Hex2RGB(String colorStr){
        String color = colorStr.replace("#","");
        int max = color.length();
        if (max>6)
            color = color.substring(max-6,max);
        if (color.length() < 6)
            Toast.makeText(this, "色彩=["+ color +"], 長度不可小於6", Toast.LENGTH_LONG).show();
        int hexColor = Integer.parseInt(color, 16);
        curRed = (0xff0000 & hexColor) >> 16;
        curGreen = (0xff00 & hexColor) >> 8;
        curBlue = (0xff & hexColor);
    }

    public void setColor(int color){
        curColor = color;
        // %x prints an int as unsigned hex, so an ARGB value with alpha gives eight digits:
        // 0xFF00FF00 becomes "FF00FF00", which Hex2RGB cuts to "00FF00".
        curColorHex = String.format("%06x", color).toUpperCase();

        Hex2RGB(curColorHex);
        changeColor();
    }
    public void changeColor(){
        // Alpha is forced to 255, so any alpha that came from the intent or the picker is dropped
        // here.
        curColor = Color.argb(255, curRed, curGreen, curBlue);
        valRed.setText(String.format("%d", curRed));
        valGreen.setText(String.format("%d", curGreen));
        valBlue.setText(String.format("%d", curBlue));

        setMessageColor();
    }

    public void setMessageColor(){
        // For an opaque color, %x gives eight digits starting with FF, so the label shows the full
        // ARGB value.
        curColorHex = String.format("%x", curColor).toUpperCase();
        lblnewColorValue.setText(curColorHex);
        txtNewColor.setBackgroundColor(curColor);
        // The picker is updated last, after the labels and the swatch, together with the flag that
        // says where the change came from.
        picker.setColor(curColor, isChangeRect);
    }

    public void chooseEasySeeker(View view){
        // viewId is final because the listener below uses it to decide which channel a new value
        // belongs to.
        final int viewId = view.getId();
        SeekBarEasyChooser chooser= new SeekBarEasyChooser(this);
        switch (viewId){
            case R.id.valRed:
                // The key string and the channel's current value seed the seek dialog.
                chooser.setBase("COLOR_CHOOSER_RED", curRed);
                break;
            case R.id.valGreen:
                chooser.setBase("COLOR_CHOOSER_GREEN", curGreen);
                break;
            case R.id.valBlue:
                chooser.setBase("COLOR_CHOOSER_BLUE", curBlue);
                break;
            default:
                return;
        }
        chooser.show();
        // These window changes come after show(): they remove the dim behind the dialog, dock it
        // at the bottom of the screen and make its background transparent.
        Window window = chooser.getWindow();
        final WindowManager.LayoutParams wlp = chooser.getWindow().getAttributes();
        wlp.dimAmount = 0f;
        window.setAttributes(wlp);
        window.setGravity(Gravity.BOTTOM);
        window.setBackgroundDrawable(new ColorDrawable(0));

        chooser.setmListener(new SeekBarEasyChooser.OnValueChangedListener() {
            @Override
            public void valueChanged(int value) {
                // Only one channel changes here; the other two keep their values, and changeColor
                // recombines all three into curColor.
                switch (viewId){
                    case R.id.valRed:
                        curRed = value;
                        break;
                    case R.id.valGreen:
                        curGreen = value;
                        break;
                    case R.id.valBlue:
                        curBlue = value;
                        break;
                    default:
                        return;
                }
                isChangeRect = true;
                changeColor();
            }
            @Override
            public void valueChanged(float value) {

            }
            @Override
            public void dialogStop() {
            }
        });

    }

    /**
     * Marks the next change as coming from a touch, and returns false so the view still handles
     * the event itself.
     */
    class seekerBarOnTouchListener implements View.OnTouchListener{
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            isChangeRect = true;
            return false;
        }
    }

    public void showMessage(String mText){
        Toast.makeText(this, mText, Toast.LENGTH_SHORT).show();
    }
}
