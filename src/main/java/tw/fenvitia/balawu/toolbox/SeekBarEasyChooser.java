/*
 * A dialog with a slider and minus and plus buttons that picks either an integer or a float within
 * a preset range chosen by name. Callers pass a name and a start value to setBase before showing
 * it; iniCase then sets the description, range, step factor and best value, and value2progress
 * turns the value into a slider position. onCreate binds the views, writes the range labels and
 * installs listeners. Every position change passes through onProgressChanged, which converts back
 * with progress2Value, updates the value label and notifies the listener. The buttons and labels
 * only move the slider.
 */
package tw.fenvitia.balawu.toolbox;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import tw.fenvitia.balawu.wadi.R;

public class SeekBarEasyChooser extends AlertDialog {
    private final Context mContext;
    public static final String DATA_TYPE_INTEGER = "INTEGER";
    public static final String DATA_TYPE_FLOAT = "FLOAT";
    /**
     * Decides whether the slider edits mVal with mFactor and mBest or fVal with fFactor and fBest;
     * the last setBase or iniScale call sets it.
     */
    public String DATA_TYPE = DATA_TYPE_INTEGER;
    private OnValueChangedListener mListener;
    String mName = "", mDesc = "";
    /**
     * Slider position in steps, not the shown value; mMin and mMax bound it in the same units.
     */
    int seekbarValue;
    int mVal = 1, mMin = 0, mMax = 100, mFactor = 1, mBest = 1;
    float fVal = 1.0f, fFactor = 1.0f, fBest = 1.0f;

    TextView txtDesc;
    BalaTool tool;
    TextView txtValue;
    TextView txtMinValue;
    TextView txtMaxValue;
    SeekBar seekBar;
    ImageButton btnSub;
    ImageButton btnAdd;
    ImageButton btnClose;

    String fmtInt = "%d";
    String fmtFloat = "%.1f";
    /**
     * Milliseconds between repeated steps while a button is held, about 20 steps per second.
     */
    static int REP_DELAY = 50;
    byte defZoomLevel = 18;

    private Handler repeatUpdateHandler = new Handler();
    private boolean mAutoIncrement = false;
    private boolean mAutoDecrement = false;

    public SeekBarEasyChooser(Context context) {
        super(context);
        mContext = context;
        tool = new BalaTool(context);
        initialize();
    }

    public void closeDialog(View v) {
        dismiss();
    }

    /**
     * Must run before the dialog is shown, because onCreate reads the name, description, range and
     * type once when it builds the views.
     */
    public void setBase(String pName, int pVal) {
        DATA_TYPE = DATA_TYPE_INTEGER;
        mName = pName;
        mVal = pVal;
        iniCase();
    }

    public void setBase(String pName, float pVal) {
        DATA_TYPE = DATA_TYPE_FLOAT;
        mName = pName;
        fVal = pVal;
        iniCase();
    }

    /**
     * For a known name, the iniScale overload chosen here resets DATA_TYPE, so
     * ONLINE_MAP_TILE_SCALE_FACTOR becomes a float chooser even when setBase got an int. An
     * unknown name keeps the previous range, factor and best value, 0 to 100 with step 1 by
     * default.
     */
    public void iniCase() {
        switch (mName) {
            case "COLOR_CHOOSER_RED" -> {
                setDescription("紅色(0~255)");
                iniScale(0, 255, 1, 127);
            }
            case "COLOR_CHOOSER_BLUE" -> {
                setDescription("藍色(0~255)");
                iniScale(0, 255, 1, 127);
            }
            case "COLOR_CHOOSER_GREEN" -> {
                setDescription("綠色(0~255)");
                iniScale(0, 255, 1, 127);
            }
            case "ONLINE_MAP_TILE_SCALE_FACTOR" -> {
                setDescription("圖磚倍數");
                // Positions 5 to 25 with factor 0.1 show 0.5 to 2.5, and the best value 1.0 sits
                // at position 10.
                iniScale(5, 25, (float) 0.1,1.0f);
            }
            case "SELECT_ZOOM_LEVEL" -> {
                // Reads DEFAULT_MAP_LEVEL through tool, passing 18 as the fallback, and makes it
                // the value that tapping the value label restores.
                defZoomLevel = (byte) tool.readCookies("DEFAULT_MAP_LEVEL",18);
                setDescription("地圖層級");
                iniScale(1, 21, 1, defZoomLevel);
            }
            case "POSTER_NAME_BLINK_TIMES" -> {
                setDescription("舉牌名稱.閃爍間距(毫秒)");
                iniScale(0, 100, 10,100);
            }
            case "POSTER_LINE2_BLINK_TIMES" -> {
                setDescription("舉牌高度.閃爍間距(毫秒)");
                iniScale(0, 100, 10, 100);
            }
            case "TRAVEL_PLAYER" -> {
                setDescription("軌跡播放");
                iniScale(0, 100, 1, 50);
            }
        }
        value2progress();
    }

    public void setDescription(String pDesc) {
        mDesc = pDesc;
    }

    /**
     * The floor is clamped to zero because slider progress starts at zero.
     */
    public void iniScale(int pMin, int pMax, int pFactor, int pBest) {
        DATA_TYPE = DATA_TYPE_INTEGER;
        mFactor = pFactor;
        mBest = pBest;
        mMin = Math.max(pMin, 0);
        mMax = pMax;
    }

    public void iniScale(int pMin, int pMax, float pFactor, float pBest) {
        DATA_TYPE = DATA_TYPE_FLOAT;
        fFactor = pFactor;
        fBest = pBest;
        mMin = Math.max(pMin, 0);
        mMax = pMax;
    }

    public void value2progress() {
        switch (DATA_TYPE) {
            // Rounded to the nearest step: float error can leave the quotient just under a whole
            // number, and a cast would then land on the step below.
            case DATA_TYPE_FLOAT -> seekbarValue =  Math.round( fVal / fFactor );
            case DATA_TYPE_INTEGER -> {
                // up to mFactor each step is 1, beyond that each step is mFactor
                if(mName.equals("LOCATION_SPEED_RANGE") || mName.equals("AUTO_SEND_INTERVAL_TIME")) {
                    // For these two names the scale is piecewise: positions up to mFactor are
                    // values one apart, and later positions jump by mFactor. With mFactor 5, value
                    // 20 gives 20 / 5 - 1 + 5 = 8.
                    seekbarValue = (mVal > mFactor) ? (mVal / mFactor -1 + mFactor) : mVal;
                } else {
                    // Integer division drops the remainder, so a value that is not on a step snaps
                    // down; 25 with factor 10 gives position 2.
                    seekbarValue = mVal / mFactor;
                }
            }
        }
    }

    public void progress2Value(int progress) {
        switch (DATA_TYPE) {
            case DATA_TYPE_FLOAT -> {
                seekbarValue = progress;
                fVal = progress * fFactor;
            }
            case DATA_TYPE_INTEGER -> {
                seekbarValue = progress;
                if(mName.equals("LOCATION_SPEED_RANGE") || mName.equals("AUTO_SEND_INTERVAL_TIME") ) {
                    // Reverses the piecewise scale: with mFactor 5, position 8 gives (8 - 5 + 1) *
                    // 5 = 20, and a position of 5 or below is the value itself.
                    mVal = (progress > mFactor) ? (progress - mFactor + 1) * mFactor : progress;
                } else {
                    mVal = progress * mFactor;
                }
            }
        }
    }

    public void initialize() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Only the layout is set here; the views inside it can be looked up only in onCreate, once
        // the dialog is built.
        this.setView(inflater.inflate(R.layout.dialog_seekbar_easy_chooser, null));
        this.setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        txtDesc = findViewById(R.id.txtDesc);
        txtValue = findViewById(R.id.txtValue);
        txtMinValue = findViewById(R.id.txtMinValue);
        txtMaxValue = findViewById(R.id.txtMaxValue);
        seekBar = findViewById(R.id.sbBar);
        btnSub = findViewById(R.id.btnSub);
        btnAdd = findViewById(R.id.btnAdd);
        btnClose = findViewById(R.id.btnClose);
        switch (mName) {
            case "COLOR_CHOOSER_RED":
                txtDesc.setTextColor(Color.RED);
                break;
            case "COLOR_CHOOSER_GREEN":
                txtDesc.setTextColor(Color.GREEN);
                break;
            case "COLOR_CHOOSER_BLUE":
                txtDesc.setTextColor(Color.BLUE);
                break;
        }

        txtDesc.setText(mDesc);
        switch (DATA_TYPE) {
            case DATA_TYPE_INTEGER -> {
                txtMinValue.setText(String.format(fmtInt, mMin * mFactor));
                if(mName.equals("LOCATION_SPEED_RANGE") || mName.equals("AUTO_SEND_INTERVAL_TIME")) {
                    // Applies the piecewise formula at the last position, so mMax 20 with mFactor
                    // 5 shows (20 - 5 + 1) * 5 = 80.
                    txtMaxValue.setText(String.format(fmtInt, (mMax - mFactor + 1) * mFactor));
                } else {
                    txtMaxValue.setText(String.format(fmtInt, (mMax * mFactor)));
                }
            }
            case DATA_TYPE_FLOAT -> {
                txtValue.setText(String.format(fmtFloat, fVal));
                txtMinValue.setText(String.format(fmtFloat, mMin * fFactor));
                txtMaxValue.setText(String.format(fmtFloat,mMax * fFactor));
            }
        }
        showValue();

        // The max is set before the progress, so a position above the default max of 100, such as
        // 255 for a colour channel, is not cut down.
        seekBar.setMax(mMax);
        seekBar.setProgress(seekbarValue);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Pushes positions below mMin back up; the setProgress call re-enters this
                // listener with mMin, and this call then carries on with mMin too.
                if(progress < mMin) {
                    progress = mMin;
                    SeekBarEasyChooser.this.seekBar.setProgress(progress);
                }
                progress2Value(progress);
                showValue();
                // Drags, button steps and label taps all reach the listener through here, since
                // those controls only call setProgress.
                fireValueChange();
            }
        });

        txtMinValue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                seekbarValue = mMin;
                seekBar.setProgress(seekbarValue);
            }
        });

        txtMaxValue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                seekbarValue = mMax;
                seekBar.setProgress(seekbarValue);
            }
        });

        txtValue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setBest();
            }
        });

        btnAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                increment();
            }
        });
        btnAdd.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                mAutoIncrement = true;
                // Starts the repeat loop, which runs until the touch listener below clears the
                // flag on finger up or cancel.
                repeatUpdateHandler.post(new RptUpdater());
                return false;
            }
        });
        btnAdd.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && mAutoIncrement) {
                    mAutoIncrement = false;
                }
                return false;
            }
        });

        btnSub.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                decrement();
            }
        });
        btnSub.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                mAutoDecrement = true;
                repeatUpdateHandler.post(new RptUpdater());
                return false;
            }
        });
        btnSub.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && mAutoDecrement) {
                    mAutoDecrement = false;
                }
                return false;
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onStop() {
        // When the dialog stops, for example on dismiss, the listener is told the choice is over.
        if (mListener != null) {
            mListener.dialogStop();
        }
    }

    /**
     * Each run takes one step and posts a new RptUpdater after REP_DELAY while a flag is set; with
     * both flags false it posts nothing and the loop ends.
     */
    class RptUpdater implements Runnable {
        @Override
        public void run() {
            if (mAutoIncrement) {
                increment();
                repeatUpdateHandler.postDelayed(new RptUpdater(), REP_DELAY);
            } else if (mAutoDecrement) {
                decrement();
                repeatUpdateHandler.postDelayed(new RptUpdater(), REP_DELAY);
            }
        }
    }

    public void decrement() {
        // The bounds are checked in positions, so a held button stops at either end.
        if ( seekbarValue > mMin) {
            seekbarValue--;
            seekBar.setProgress(seekbarValue);
        }
    }

    public void increment() {
        if ( seekbarValue < mMax) {
            seekbarValue++;
            seekBar.setProgress(seekbarValue);
        }
    }

    public void setBest() {
        switch (DATA_TYPE) {
            case DATA_TYPE_FLOAT -> fVal = fBest;
            case DATA_TYPE_INTEGER -> mVal = mBest;
        }
        value2progress();
        seekBar.setProgress(seekbarValue);
    }

    public void showValue() {
        // The label exists only after onCreate, so earlier calls skip it.
        if (txtValue != null) {
            switch (DATA_TYPE) {
                case DATA_TYPE_INTEGER -> txtValue.setText(String.format(fmtInt, mVal));
                case DATA_TYPE_FLOAT -> txtValue.setText(String.format(fmtFloat, fVal));
            }
        }
    }

    public int getValue() {
        return mVal;
    }

    public float getFloatvalue() {
        return fVal;
    }

    public String getName() {
        return mName;
    }

    public void setFloatFormat(String pFmt) {
        if (pFmt != null) {
            fmtFloat = pFmt;
        }
    }

    public void init() {}

    public void setmListener(OnValueChangedListener mListener) {
        this.mListener = mListener;
    }

    public interface OnValueChangedListener {
        void valueChanged(float newValue);
        void valueChanged(int newValue);
        void dialogStop();
    }

    /**
     * Both overloads fire on every change in either mode, so the listener must use the one that
     * matches the chooser's type.
     */
    public void fireValueChange() {
        if( mListener != null ) {
            mListener.valueChanged(mVal);
            mListener.valueChanged(fVal);
        }
    }

}
