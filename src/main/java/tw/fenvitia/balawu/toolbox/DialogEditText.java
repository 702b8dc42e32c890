/*
 * Wraps an inflated dialog layout with a title, a text input, a description and four action
 * buttons that edit or copy the input. Two strings track the text: iniText is the value last given
 * to setText, and oldText is a single-step undo snapshot. Clear and Initial save the current input
 * into oldText before replacing it, and Undo puts oldText back when it differs from the current
 * input. setText resets both strings to the new value, so Undo right after it has nothing to
 * restore.
 */
package tw.fenvitia.balawu.toolbox;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import tw.fenvitia.balawu.wadi.R;

public class DialogEditText extends LinearLayout {

    public LinearLayout recButton;
    public TextView lblTitle;
    public ImageButton btnClear;
    public ImageButton btnInitial;
    public ImageButton btnUndo;
    public ImageButton btnClipboard;
    public EditText txtInput;
    public TextView txtDesc;

    /**
     * Holds one earlier value only, so a second Clear overwrites whatever the first one saved.
     */
    private String oldText = "";
    /**
     * Changed only by setText; it is the value the Initial button writes back.
     */
    private String iniText = "";
    private final Context mContext;

    public DialogEditText(Context context) {
        super(context);
        mContext = context;
        initialize();
    }

    /**
     * initialize must run before the setters, since they use the views it looks up; a null
     * argument becomes an empty string.
     */
    public DialogEditText(Context context, String title, String desc, String txt) {
        super(context);
        mContext = context;
        initialize();
        setTitle(title);
        setDesc(desc);
        setText(txt);
    }

    public void initialize() {
        inflate(mContext, R.layout.dialog_edit_text, this);
        recButton = findViewById(R.id.recInfo);
        lblTitle = findViewById(R.id.txtPrompt);
        txtInput = findViewById(R.id.txtEditName);
        txtDesc = findViewById(R.id.txtDesc);
        btnClear = findViewById(R.id.btnClear);
        btnClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saved before clearing so Undo can bring the cleared text back.
                oldText = getInputText();
                txtInput.setText("");
            }
        });
        btnUndo = findViewById(R.id.btnUndo);
        btnUndo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String tmp = getInputText();
                // Example: after setText("abc"), Clear saves "abc" and empties the field; Undo
                // restores "abc". A second Undo finds the input equal to oldText and does nothing,
                // showing no toast.
                if (tmp != null && !tmp.equals(oldText)) {
                    txtInput.setText(oldText);
                    showMessage("已取消上一動作");
                }
            }
        });
        btnInitial = findViewById(R.id.btnInitial);
        btnInitial.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String tmp = getInputText();
                // An empty field is not saved, so pressing Initial after Clear keeps the cleared
                // text available to Undo. The toast shows even when the input already equals
                // iniText.
                if (tmp != null && tmp.length() > 0) oldText = getInputText();
                txtInput.setText(iniText);
                showMessage("已回復為初始值");
            }
        });
        btnClipboard = findViewById(R.id.btnClipboard);
        btnClipboard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                // "Label" is the clip's description, not part of the copied text.
                ClipData clip = ClipData.newPlainText("Label", getInputText());
                clipboard.setPrimaryClip(clip);
                showMessage("已複製到剪貼簿");
            }
        });
    }

    public String getInputText() {
        return txtInput.getText().toString();
    }

    public void setTitle(String txt) {
        lblTitle.setText((txt == null) ? "" : txt);
    }

    public void setText(String txt) {
        // Null is stored as "", and both snapshots start equal to the shown text.
        iniText = txt = (txt == null) ? "" : txt;
        oldText = txt;
        txtInput.setText(txt);
    }

    public void setDesc(String txt) {
        txtDesc.setText((txt == null) ? "" : txt);
        // Hides on null or empty text; a later non-empty call sets the text and shows it again.
        if (txt == null || txt.length() < 1) {
            txtDesc.setVisibility(GONE);
        } else {
            txtDesc.setVisibility(VISIBLE);
        }
    }

    /**
     * Does nothing when the text or context is null.
     */
    public void showMessage(String text) {
        if (text != null && mContext != null) {
            Toast msg = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
            msg.setText(text);
            msg.setDuration(Toast.LENGTH_SHORT);
            msg.show();
        }
    }

}
