/*
 * Shows a full-screen sign with up to four text lines (a name, a second line, a remark and a time)
 * in a chosen text color and background color, and keeps the screen on while it is open. onCreate
 * loads stored settings from the default SharedPreferences through readCookies and applies bar
 * visibility and colors. It then takes the text either from the stored defaults or from intent
 * extras, and onResume pushes that text into the views through showPoster. A menu opened from
 * btnLayout changes colors, toggles lines, edits or resets text and writes settings back. The
 * working text (name, line2, remark, time) is kept apart from the stored defaults (posterName and
 * the other poster fields), and most actions copy one set into the other.
 */
package tw.fenvitia.balawu.wadi;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.ColorChooser;
import tw.fenvitia.balawu.toolbox.DialogEditText;
import tw.fenvitia.balawu.toolbox.SeekBarEasyChooser;
import tw.fenvitia.balawu.toolbox.ViewBlinkText;

public class Poster extends AppCompatActivity {
    /**
     * Built with the activity itself at field initialisation; its first use is setNormalMode in
     * onCreate.
     */
    BalaTool tool = new BalaTool(this);
    // for POSTER LAYOUT ****************************************
    // flags
    static final int REQUEST_CHOOSE_POSTER_WORD_COLOR = 770;
    /**
     * Both request codes go to startActivityForResult through chooseOneColor and are matched again
     * in onActivityResult to decide which color the result replaces.
     */
    static final int REQUEST_CHOOSE_POSTER_BACKGROUD_COLOR = 772;
    /**
     * These starting values match the defaults in readCookies and the fallbacks in
     * onActivityResult, so all three places agree on white text on black.
     */
    int posterWordColor = Color.WHITE;
    int posterBackgroudColor = Color.BLACK;
    /**
     * A value of zero or below means no blinking; a positive value is passed by changeBlink as the
     * blink delay in milliseconds.
     */
    int postNameBlinkTimes = 0;
    int postLine2BlinkTimes = 0;
    boolean isShowActionBar = false;
    boolean isShowLine2 = true;
    boolean isShowRemark = true;
    boolean isShowTime = true;
    /**
     * Gates tap-to-edit in whichClicked and chooses how changeColor tints the layout button.
     */
    boolean isCanEdit = false;
    // views and data
    RelativeLayout recCard;
    ViewBlinkText txtName, txtLine2;
    TextView txtRemark, txtTime;
    ImageButton btnLayout;
    Toolbar toolbar;
    /**
     * Filled by readCookies from the key I_AM_HERE_MY_NAME and used here only as the first
     * argument of the usage log call.
     */
    String MY_NAME = "";
    /**
     * The text on screen now; it can differ from the stored defaults on the next line until "儲存
     * 預設舉牌" copies it across.
     */
    String name, line2, remark, time;
    /**
     * The saved defaults; posterTime is set by the time editor but is never written to
     * preferences.
     */
    String posterName, posterLine2, posterRemark, posterTime;
    View mDecorView;
    String callFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tool.setNormalMode(R.layout.activity_poster, R.id.toolbarPoster, false);

        mDecorView = getWindow().getDecorView();
        // FLAG_KEEP_SCREEN_ON stops the display from sleeping while the sign is on screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        recCard = findViewById(R.id.recCard);

        btnLayout = findViewById(R.id.btnLayout);
        txtName = findViewById(R.id.txtName);
        txtLine2 = findViewById(R.id.txtLine2);
        txtRemark = findViewById(R.id.txtRemark);
        txtTime = findViewById(R.id.txtTime);

        // Returning true marks the long press as handled, so a normal click does not also fire and
        // open the editor.
        txtName.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                chooseEasySeeker("POSTER_NAME_BLINK_TIMES");
                return true;
            }
        });
        txtLine2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                chooseEasySeeker("POSTER_LINE2_BLINK_TIMES");
                return true;
            }
        });
        // Order matters: readCookies must run first, because showActionBar and changeColor read
        // the flags and colors it loads, and the branch below copies posterName and the other
        // stored texts.
        readCookies();
        showActionBar();
        changeColor();
        Intent intent = getIntent();
        callFrom = intent.getStringExtra("CALL_FROM");
        // With no caller tag the stored defaults and the current time are shown. Otherwise the
        // extras are used, and an empty POSTER_TIME is replaced by the current time inside
        // getDateHHMM.
        if (tool.isEmptyString(callFrom)) {
            name = posterName;
            line2 = posterLine2;
            remark = posterRemark;
            time = getDateHHMM("");
        } else {
            name = intent.getStringExtra("POSTER_NAME");
            line2 = intent.getStringExtra("POSTER_LINE2");
            remark = intent.getStringExtra("POSTER_REMARK");
            time = intent.getStringExtra("POSTER_TIME");
            time = getDateHHMM(time);
        }
        // Only name is guarded against a missing extra, because it is passed on to the usage log.
        if (name == null) name = "";
        tool.upload2UseLog(MY_NAME, "舉牌", 0.0, 0.0, 0.0, name);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The text is set here rather than in onCreate, so it is applied again whenever the
        // activity comes back, for example after ColorChooser returns.
        showPoster();
    }

    /**
     * Dispatches taps by view id. Each text line opens its editor only in edit mode, while the
     * layout button always opens the menu.
     */
    public void whichClicked(View view) {
        switch (view.getId()) {
            case R.id.txtName:
                if (isCanEdit) updateText("名稱", "", name, "POSTER_NAME");
                break;
            case R.id.txtLine2:
                if (isCanEdit) updateText("海拔高度", "", line2, "POSTER_LINE2");
                break;
            case R.id.txtRemark:
                if (isCanEdit) updateText("說明", "", remark, "POSTER_REMARK");
                break;
            case R.id.txtTime:
                if (isCanEdit) updateText("時間", "", time, "POSTER_TIME");
                break;
            case R.id.btnLayout:
                chooseAction();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled color pick leaves the colors unchanged. On success the picked color is saved
        // with all other settings and then repainted.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CHOOSE_POSTER_WORD_COLOR) {
                posterWordColor = data.getIntExtra("Color", Color.WHITE);
                saveCookies();
                changeColor();
            } else if (requestCode == REQUEST_CHOOSE_POSTER_BACKGROUD_COLOR) {
                posterBackgroudColor = data.getIntExtra("Color", Color.BLACK);
                saveCookies();
                changeColor();
            }
        }
    }

    // ************************** POSTER ********************************
    public void chooseAction() {
        String[] items = {"調整 文字顏色",
                "調整 背景顏色",
                "互換 顏色",
                "挑選 預設顏色",
                "顯示 海拔高度",
                "顯示 說明文字",
                "顯示 日期時間",
                "清除 顯示文字",
                "載入 預設舉牌",
                "儲存 預設舉牌",
                "修改 說明文字",
                "更新 日期時間",};

        // Labels 4 to 6 reflect the current state. For example, when isShowLine2 is true, item 4
        // reads "隱藏 海拔高度" and choosing it hides the line.
        items[4] = (isShowLine2) ? "隱藏" : "顯示";
        items[4] = items[4].concat(" 海拔高度");
        items[5] = (isShowRemark) ? "隱藏" : "顯示";
        items[5] = items[5].concat(" 說明文字");
        items[6] = (isShowTime) ? "隱藏" : "顯示";
        items[6] = items[6].concat(" 日期時間");

        new AlertDialog.Builder(this)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case 0:
                                chooseOneColor(posterWordColor, Poster.this.REQUEST_CHOOSE_POSTER_WORD_COLOR);
                                break;
                            case 1:
                                chooseOneColor(posterBackgroudColor, Poster.this.REQUEST_CHOOSE_POSTER_BACKGROUD_COLOR);
                                break;
                            case 2:
                                // Passing the background as the word color and the word color as
                                // the background swaps the two.
                                exchangeColor(posterBackgroudColor, posterWordColor);
                                break;
                            case 3:
                                chooseColorStyle();
                                break;
                            case 4:
                                isShowLine2 = !isShowLine2;
                                tool.saveCookies("POSTER_SHOW_LINE2", isShowLine2);
                                showPoster();
                                break;
                            case 5:
                                isShowRemark = !isShowRemark;
                                tool.saveCookies("POSTER_SHOW_REMARK", isShowRemark);
                                showPoster();
                                break;
                            case 6:
                                isShowTime = !isShowTime;
                                tool.saveCookies("POSTER_SHOW_TIME", isShowTime);
                                showPoster();
                                break;
                            case 7:
                                // Clears only the on-screen text; the stored defaults stay as they
                                // are, so "載入 預設舉牌" can bring them back.
                                Poster.this.name = "";
                                Poster.this.line2 = "";
                                Poster.this.remark = "";
                                Poster.this.time = getDateHHMM("");
                                showPoster();
                                break;
                            case 8:
                                // Re-reads every stored setting, then copies the stored texts into
                                // the working fields and stamps the current time.
                                readCookies();
                                Poster.this.name = posterName;
                                Poster.this.line2 = posterLine2;
                                Poster.this.remark = posterRemark;
                                Poster.this.time = getDateHHMM("");
                                showPoster();
                                break;
                            case 9:
                                // The time is not copied or saved, because only name, line2 and
                                // remark have stored defaults in saveCookies.
                                posterName = Poster.this.name;
                                posterLine2 = Poster.this.line2;
                                posterRemark = Poster.this.remark;
                                saveCookies();
                                break;
                            case 10:
                                // Opens the remark editor even when edit mode is off, unlike a tap
                                // on the remark line.
                                updateText("說明", "", remark, "POSTER_REMARK");
                                break;
                            case 11:
                                time = getDateHHMM("");
                                showPoster();
                                break;
                        }
                    }
                })
                .setPositiveButton("全螢幕", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // Flips between full screen and a visible action bar and remembers the
                        // choice for the next launch.
                        isShowActionBar = !isShowActionBar;
                        tool.saveCookies("POSTER_SHOW_ACTION_BAR", isShowActionBar);
                        showActionBar();
                    }

                })
                .setNegativeButton("編輯", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // changeColor is called because the button tint depends on isCanEdit.
                        isCanEdit = !isCanEdit;
                        tool.saveCookies("POSTER_CAN_EDIT", isCanEdit);
                        changeColor();
                    }
                })
                .setNeutralButton("結束", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .show();
    }

    public void chooseColorStyle() {
        // Each constant equals the index of its label in items, so the switch can match on them
        // directly.
        final int BLACK_WHITE = 0;
        final int WHITE_BLUE = 1;
        final int WHITE_RED = 2;
        final int WHITE_GREEN = 3;
        final int WHITE_VIOLET = 4;
        final int YELLOW_BLUE = 5;
        final int VIOLET_GREEN = 6;
        final int RED_CYAN = 7;

        String[] items = {"黑底白字", "藍底白字", "紅底白字", "綠底白字", "紫底白字", "藍底黃字", "綠底紫紅字", "淺藍底紅字"};
        new AlertDialog.Builder(this)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case BLACK_WHITE:
                                // Arguments are word color then background color, so this gives
                                // white text on black.
                                exchangeColor(Color.WHITE, Color.BLACK);
                                break;
                            case WHITE_BLUE:
                                exchangeColor(Color.WHITE, Color.BLUE);
                                break;
                            case WHITE_RED:
                                exchangeColor(Color.WHITE, 0xFFDD0000);
                                break;
                            case WHITE_GREEN:
                                exchangeColor(Color.WHITE, 0xFF008080);
                                break;
                            case WHITE_VIOLET:
                                exchangeColor(Color.WHITE, 0xFF800080);
                                break;
                            case YELLOW_BLUE:
                                exchangeColor(Color.YELLOW, Color.BLUE);
                                break;
                            case VIOLET_GREEN:
                                exchangeColor(Color.MAGENTA, Color.GREEN);
                                break;
                            case RED_CYAN:
                                exchangeColor(Color.RED, Color.CYAN);
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * Colors every text line and the card, and resets blinking, since the blink cycle includes the
     * background color. Must run only after the views are bound in onCreate.
     */
    public void changeColor() {
        txtName.setTextColor(posterWordColor);
        changeBlink(txtName, postNameBlinkTimes, posterWordColor);

        txtLine2.setTextColor(posterWordColor);
        changeBlink(txtLine2, postLine2BlinkTimes, posterWordColor);

        txtRemark.setTextColor(posterWordColor);
        txtTime.setTextColor(posterWordColor);

        txtName.setBackgroundColor(posterBackgroudColor);
        txtLine2.setBackgroundColor(posterBackgroudColor);
        txtRemark.setBackgroundColor(posterBackgroudColor);
        txtTime.setBackgroundColor(posterBackgroudColor);
        recCard.setBackgroundColor(posterBackgroudColor);

        Bitmap bmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_wadi_blue);
        Bitmap bmp;
        // In edit mode the button uses the text color so it stands out. Otherwise it uses the
        // background shifted by -32 through tool.shiftColor, which keeps it close to the
        // background.
        if (isCanEdit) bmp = tool.changeBitmapColor(bmp1, posterWordColor);
        else {
            int shiftColor = tool.shiftColor(posterBackgroudColor, -32);
            bmp = tool.changeBitmapColor(bmp1, shiftColor);
        }
        btnLayout.setImageBitmap(bmp);
    }

    /**
     * Despite its name, this sets the two colors directly in the order given, saves them and
     * repaints; swapping happens only when the caller passes them reversed.
     */
    public void exchangeColor(int word, int backgroud) {
        posterWordColor = word;
        posterBackgroudColor = backgroud;
        saveCookies();
        changeColor();
    }

    /**
     * Sends the current color as the "Color" extra. flagIn becomes the request code, so
     * onActivityResult knows whether to replace the text or the background color.
     */
    public void chooseOneColor(int colorNow, int flagIn) {
        Intent intent = new Intent(Poster.this, ColorChooser.class);
        intent.putExtra("Color", colorNow);
        startActivityForResult(intent, flagIn);
    }

    public void showActionBar() {
        // The action bar and the system bars are shown or hidden together, following
        // isShowActionBar.
        if (isShowActionBar) {
            getSupportActionBar().show(); // 顯示 action bar
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // 清除全螢幕旗標
            mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE); // 顯示 notification bar
        } else {
            getSupportActionBar().hide();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // 隱藏 navigation bar
            mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    public void showPoster() {
        txtName.setText(name);
        txtLine2.setText(line2);
        txtRemark.setText(remark);
        txtTime.setText(time);

        // The name line is always made visible again, since hidePoster may have hidden it.
        txtName.setVisibility(View.VISIBLE);
        if (tool.isEmptyString(remark)) txtRemark.setVisibility(View.GONE);
        else txtRemark.setVisibility(View.VISIBLE);

        // Visibility of the second line and the time follows only the user's toggles.
        txtLine2.setVisibility((isShowLine2) ? View.VISIBLE : View.GONE);
        txtRemark.setVisibility((isShowRemark) ? View.VISIBLE : View.GONE);
        txtTime.setVisibility(isShowTime ? View.VISIBLE : View.GONE);
    }

    /**
     * Used with showPoster around blink changes, so the lines are hidden and shown again after new
     * blink settings are applied.
     */
    public void hidePoster() {
        txtName.setVisibility(View.GONE);
        txtLine2.setVisibility(View.GONE);
        txtRemark.setVisibility(View.GONE);
        txtTime.setVisibility(View.GONE);
    }

    /**
     * Opens a text dialog seeded with inString. On confirm the result goes into both the stored
     * default and the working field named by inKey, and is saved for every key except POSTER_TIME.
     * Cancel discards the input.
     */
    public void updateText(final String title, final String label, final String inString, final String inKey) {

        final DialogEditText dialogEdit = new DialogEditText(Poster.this, title, label, inString);
        AlertDialog.Builder alert = new AlertDialog.Builder(Poster.this)
                .setView(dialogEdit)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        String output = dialogEdit.getInputText();
                        // Normalises an empty result to "", so the fields and preferences never
                        // receive a null from the dialog.
                        if (tool.isEmptyString(output)) output = "";
                        switch (inKey) {
                            case "POSTER_LINE2":
                                posterLine2 = output;
                                line2 = posterLine2;
                                tool.saveCookies(inKey, posterLine2);
                                showPoster();
                                break;
                            case "POSTER_REMARK":
                                posterRemark = output;
                                remark = posterRemark;
                                tool.saveCookies(inKey, posterRemark);
                                showPoster();
                                break;
                            case "POSTER_TIME":
                                posterTime = output;
                                time = posterTime;
                                showPoster();
                                break;
                            case "POSTER_NAME":
                                posterName = output;
                                name = posterName;
                                tool.saveCookies(inKey, posterName);
                                showPoster();
                                break;
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
        // Centres the typed text to match the centred poster lines.
        dialogEdit.txtInput.setGravity(Gravity.CENTER_HORIZONTAL);

        alert.show();
    }

    /**
     * An empty input is replaced by the system date string. The result is cut to its first 16
     * characters and dashes become dots; for input in the form yyyy-MM-dd HH:mm:ss this gives
     * yyyy.MM.dd HH:mm, and shorter strings are kept whole.
     */
    public String getDateHHMM(String inDate) {
        if (tool.isEmptyString(inDate)) inDate = tool.getSystemStringDate();
        // 只取到分鐘
        String HHMM = (inDate.length() > 16) ? inDate.substring(0, 16) : inDate;
        HHMM = HHMM.replace("-",".");
        return HHMM;
    }

    public void chooseEasySeeker(final String inName) {
        // Names other than the two blink keys return before any dialog is shown.
        if (inName == null) return;
        final SeekBarEasyChooser dialog = new SeekBarEasyChooser(this);
        switch (inName) {
            case "POSTER_NAME_BLINK_TIMES":
                dialog.setBase("POSTER_NAME_BLINK_TIMES", postNameBlinkTimes);
                break;
            case "POSTER_LINE2_BLINK_TIMES":
                dialog.setBase("POSTER_LINE2_BLINK_TIMES", postLine2BlinkTimes);
                break;
            default:
                return;
        }
        // The window attributes are changed only after show. No dimming, a bottom position and a
        // transparent background keep the poster visible while the slider is dragged.
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
        wlp.dimAmount = 0.0f;
        window.setAttributes(wlp);
        window.setGravity(Gravity.BOTTOM);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setmListener(new SeekBarEasyChooser.OnValueChangedListener() {
            @Override
            public void valueChanged(int value) {
                // Reads the value from dialog.getValue() instead of the argument. It stores the
                // new value, reapplies blinking and persists it under the same key that
                // readCookies reads.
                hidePoster();
                if (inName.equals("POSTER_NAME_BLINK_TIMES")) {
                    postNameBlinkTimes = dialog.getValue();
                    changeBlink(txtName, postNameBlinkTimes, posterWordColor);
                    tool.saveCookies(inName, postNameBlinkTimes);
                } else if (inName.equals("POSTER_LINE2_BLINK_TIMES")) {
                    postLine2BlinkTimes = dialog.getValue();
                    changeBlink(txtLine2, postLine2BlinkTimes, posterWordColor);
                    tool.saveCookies(inName, postLine2BlinkTimes);
                }
                showPoster();
            }

            @Override
            public void valueChanged(float value) {
            }

            @Override
            public void dialogStop() {
                // When the slider stops, the lines are hidden and shown again so they are laid out
                // fresh.
                hidePoster();
                showPoster();
            }
        });
    }

    public void changeBlink(ViewBlinkText txt, int blinkTime, int color) {
        // A delay of zero with three equal colors leaves the text steady. A positive delay such as
        // 500 cycles text color, background color, text color every 500 ms, so the text seems to
        // vanish and return.
        if (blinkTime <= 0) {
            txt.setDelayMilliseconds(0L); // 間隔0 ==> 不閃爍
            txt.setColor(new int[]{color, color, color});
        } else {
            txt.setDelayMilliseconds(blinkTime); // 設定閃爍間隔
            txt.setColor(new int[]{color, posterBackgroudColor, color});
        }
        // Forces a redraw so the new blink settings show at once.
        txt.invalidate();
    }

    // cookies
    public void readCookies() {
        // Every field is read with a default, so a first launch gives white on black, all lines
        // shown, edit mode off and no blinking.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        MY_NAME = prefs.getString("I_AM_HERE_MY_NAME", "");
        posterName = prefs.getString("POSTER_NAME", "");
        posterLine2 = prefs.getString("POSTER_LINE2", "");
        posterRemark = prefs.getString("POSTER_REMARK", "");

        posterWordColor = prefs.getInt("POSTER_WORD_COLOR", Color.WHITE);
        posterBackgroudColor = prefs.getInt("POSTER_BACKGROUND_COLOR", Color.BLACK);

        isShowActionBar = prefs.getBoolean("POSTER_SHOW_ACTION_BAR", false);
        isShowLine2 = prefs.getBoolean("POSTER_SHOW_LINE2", true);
        isShowRemark = prefs.getBoolean("POSTER_SHOW_REMARK", true);
        isShowTime = prefs.getBoolean("POSTER_SHOW_TIME", true);
        isCanEdit = prefs.getBoolean("POSTER_CAN_EDIT", false);

        // The blink delays are written through tool.saveCookies in chooseEasySeeker, not by
        // saveCookies below.
        postNameBlinkTimes = prefs.getInt("POSTER_NAME_BLINK_TIMES", 0);//預設0不閃
        postLine2BlinkTimes = prefs.getInt("POSTER_LINE2_BLINK_TIMES", 0);//預設0不閃
    }

    /**
     * Writes colors, stored texts and display flags together. commit() writes synchronously, so
     * the values are on disk before the next readCookies.
     */
    public void saveCookies() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("POSTER_WORD_COLOR", posterWordColor);
        editor.putInt("POSTER_BACKGROUND_COLOR", posterBackgroudColor);

        editor.putString("POSTER_NAME", posterName);
        editor.putString("POSTER_LINE2", posterLine2);
        editor.putString("POSTER_REMARK", posterRemark);

        editor.putBoolean("POSTER_SHOW_ACTION_BAR", isShowActionBar);
        editor.putBoolean("POSTER_SHOW_LINE2", isShowLine2);
        editor.putBoolean("POSTER_SHOW_REMARK", isShowRemark);
        editor.putBoolean("POSTER_SHOW_TIME", isShowTime);

        editor.putBoolean("POSTER_CAN_EDIT", isCanEdit);

        editor.commit();
    }
}
