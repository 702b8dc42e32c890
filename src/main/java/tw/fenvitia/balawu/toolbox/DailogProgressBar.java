/*
 * Shows a modal progress dialog with a bar, a percentage and a value/maximum line. Values given
 * through the constructor or setBase are applied when the dialog is created. The views exist only
 * after onCreate, so setValue, setDesc and setMaxValue must wait until the dialog has been shown.
 * To save redraws, setValue updates the views only when the value reaches nextFactor, which
 * advances in steps of one percent of the maximum, or when it passes 95 such steps.
 */
package tw.fenvitia.balawu.toolbox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.TextView;

import tw.fenvitia.balawu.wadi.R;

/**
 *
 * 顯示進度條的dialog
 */
public class DailogProgressBar extends AlertDialog {
    TextView txtDesc;
    TextView txtValue;
    TextView txtRate;
    ProgressBar bar;
    String mTitle = "";
    String mDesc = "";
    double mVal = 1;
    double mMax = 100;
    double mRate = 0;
    /**
     * Size of one percent of the maximum, truncated to an int; a maximum of 1000 gives 10.
     */
    private int pctFactor = 1;
    /**
     * Value at which setValue next redraws the views.
     */
    private int nextFactor = 1;

    BalaTool tool = new BalaTool();

    private final Context mContext;

    public DailogProgressBar(Context context) {
        super(context);
        mContext = context;
        tool = new BalaTool(context);

        initialize();
    }
    public DailogProgressBar(Context context, String _title, String _desc, double _MaxValue) {
        super(context);
        mContext = context;
        tool = new BalaTool(context);
        initialize();
        setBase(_title, _desc, _MaxValue);
    }

    public void initialize() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        setView(inflater.inflate(R.layout.dialog_progressbar, null));
        // Back presses and outside touches do not close the dialog.
        setCancelable(false);
    }

    public void setBase(String _Title, String _Desc, double _MaxValue){

        mTitle = _Title;
        mDesc = _Desc;
        mMax = _MaxValue;
        calFactor();

        init();
    }

    public void calFactor(){
        if (mMax>0) {
            pctFactor = (int)(mMax / 100);
            nextFactor = pctFactor;
            if (mVal > pctFactor){
                // With mVal 25 and pctFactor 10 this gives (2.5 + 1) * 10 = 35, the next redraw
                // threshold above the current value.
                nextFactor = (int)((mVal/pctFactor + 1) * pctFactor);
            }
        }
    }
    public void setMaxValue(double _MaxValue){
        if (_MaxValue>0){
            mMax = _MaxValue;
            calFactor();
            bar.setMax((int) mMax);
            setValue(mVal);
        }

    }

    public void setMaxValue(double _MaxValue, String _desc){
        mVal = 0;
        txtDesc.setText(_desc);
        if (_MaxValue>0){
            mMax = _MaxValue;
            calFactor();
            // mVal and nextFactor are now both zero, so the setValue(0) below passes its threshold
            // and the views show the reset.
            nextFactor = 0;
            bar.setMax((int) mMax);
            setValue(mVal);
        }
    }

    public void setDesc(String _desc){
        txtDesc.setText(_desc);
    }
    public void setValueAndDesc(double _val, String _desc){
        txtDesc.setText(_desc);
        setValue(_val);
    }
    public void setValue(double _val){
        mVal = _val;
        if (mMax!=0)
            mRate = 100 * (mVal / mMax);
        else
            mRate = 0;
        // With pctFactor 10, a value of 23 passes and sets nextFactor to (3 + 1) * 10 = 40, so 30
        // is skipped and 40 redraws; above 95 steps every call redraws, so the end of the run is
        // shown.
        if (_val >= nextFactor || _val > pctFactor * 95) {
            nextFactor = (((int)Math.ceil(_val / pctFactor)) + 1 ) * pctFactor;
            bar.setProgress((int) mVal);
            txtRate.setText(String.format("%.1f%s", mRate, "%"));
            txtValue.setText(String.format("%.1f / %.1f", mVal, mMax));

        }
    }

    public boolean isOverNextFactor(double _val){
        // Lets a caller throttle its own work the same way: it returns true once the value passes
        // the threshold, which then moves one step ahead of that value.
        if (_val>nextFactor) {
            nextFactor = (int)(_val + pctFactor);
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        txtDesc = (TextView)findViewById(R.id.txtDesc) ;
        txtValue = (TextView)findViewById(R.id.txtValue) ;
        txtRate = (TextView)findViewById(R.id.txtRate) ;
        bar = (ProgressBar) findViewById(R.id.progressBar);
        txtDesc.setText(mDesc);

        // The stored maximum is applied before the first value is shown.
        bar.setMax((int) mMax);
        calFactor();
        setValue((int)mVal);
    }
    public void init(){

        setTitle(mTitle);
        setIcon(R.drawable.ic_runner);
        // The listener is empty, so pressing this button only does what AlertDialog buttons do by
        // default, which is to close the dialog.
        setButton(DialogInterface.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }
}
