/*
 * Lets a background job drive a progress dialog, toasts and alert dialogs, all of which must be
 * created on the thread that built this object. Each worker-side method stores its argument in a
 * public field and then posts an empty message; the message's what code picks the action. The
 * handler reads those fields when it processes the message, not when it was posted, so it uses
 * whatever value is current at that moment. Code 20 opens the dialog, codes 21, 22 and 23 update
 * it, and code 28 closes it. The dialog's button clears isJobContinue, and toasts reuse one static
 * Toast.
 */
package tw.fenvitia.balawu.toolbox;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import tw.fenvitia.balawu.wadi.R;

public class ProgressHandle {
    /**
     * May be null. In that case showMessage and showDialogMessage only write to the log, but the
     * case -1 toast and the progress dialog still receive the null as is.
     */
    Context mContext;

    public ProgressHandle(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Null until code 20 is handled, and null again after code 28. While it is null, codes 21, 22
     * and 23 do nothing.
     */
    public DailogProgressBar dailogPb;
    /**
     * Only the dialog's positive button sets this to false, and nothing here sets it back to true.
     */
    public boolean isJobContinue = true;
    public long maxSize = 0;
    public long okSize = 0;

    long pctFactor = 1;
    long nextFactor = 1;

    public String strHandleTitle = "";
    public String strHandleMessage = "";

    public String strBatchTitle = "";
    public String strBatchDesc = "";

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that runs it.
     * Constructing this object on the UI thread therefore makes the dialogs and toasts run there
     * too.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // A message that arrives while the handler's thread is interrupted is dropped without
            // any action.
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {

                    case 28:
                        closeProgressBar();
                        break;
                    case 20:
                        startDailogProgressBar(strBatchTitle, strBatchDesc, maxSize);
                        // Example: maxSize 250 gives pctFactor 2, and maxSize 0 gives 1. maxSize
                        // 50 gives 0 through integer division, so nextFactor also becomes 0.
                        pctFactor = (maxSize == 0) ? 1 : (maxSize / 100);
                        if (pctFactor <= 0) {
                            nextFactor = 0;
                        } else {
                            nextFactor = pctFactor;
                        }
                        break;
                    case 21:
                        if (dailogPb != null) {
                            dailogPb.setValueAndDesc(okSize, strBatchDesc);
                        }
                        break;

                    case -8:
                        if (isNotEmptyString(strHandleMessage)) {
                            showMessage(strHandleMessage);
                        }
                        break;
                    case -9: {
                        if (isNotEmptyString(strHandleMessage)) {
                            showDialogMessage(strHandleTitle, strHandleMessage);
                        }
                    }
                    break;
                    case 22:
                        // okSize is zeroed on the handler thread, so any value set by
                        // sendmsgSetOKvalue before this message is handled gets replaced.
                        okSize = 0;
                        if (dailogPb != null) {
                            dailogPb.setMaxValue(maxSize, strBatchDesc);
                        }
                        break;
                    case 23:
                        // sendmsgShowDesc accepts an empty description, but this case skips it.
                        if (isNotEmptyString(strBatchDesc) && dailogPb != null) {
                            dailogPb.setDesc(strBatchDesc);
                        }
                        break;
                    case -1: {
                        // Reads its text from the message's data Bundle under the key "error".
                        // sendMessage never attaches data, so this case needs a Message built by
                        // the caller.
                        String err = msg.getData().getString("error");
                        Toast.makeText(mContext, err, Toast.LENGTH_SHORT).show();
                    }
                    break;

                    default:
                        break;
                }
            }
            super.handleMessage(msg);
        }

    };

    private void startDailogProgressBar(String cpTitle, String msgHtml, long maxValue) {
        dailogPb = new DailogProgressBar(mContext, cpTitle, msgHtml, maxValue);
        dailogPb.show();

        // The button is looked up after show() and checked for null. A click clears the flag first
        // and then dismisses the dialog.
        Button btn = dailogPb.getButton(DialogInterface.BUTTON_POSITIVE);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isJobContinue = false;
                    dailogPb.dismiss();
                }
            });
        }

    }

    private void closeProgressBar() {
        try {
            if (dailogPb != null) {
                if (dailogPb.isShowing()) {
                    dailogPb.dismiss();
                }
            }
        } catch (Exception e) {
        } finally {
            // Runs even when dismiss throws, and that exception is swallowed. A later code 20
            // therefore always builds a fresh dialog.
            dailogPb = null;
        }
    }

    public void sendMessage(int handleWhat) {

        // Each call posts a new message with no data, and messages are handled in the order they
        // were posted. The payload travels through the fields set just before.
        Message msg = new Message();
        msg.what = handleWhat;
        handler.sendMessage(msg);
    }

    public void progressBarStart() {
        sendMessage(20);
    }

    public void progressBarClose() {
        sendMessage(28);
    }

    public void progressBarIng() {
        // Shows the current okSize again without changing it.
        sendMessage(21);
    }

    public void sendMsgShowMessage(String msg) {
        // Null or empty text is ignored, and no message is posted.
        if (isEmptyString(msg)) {
            return;
        }
        strHandleMessage = msg;
        sendMessage(-8);
    }

    public void sendmsgShowDailogMessage(String title, String msg) {
        if (isEmptyString(msg)) {
            return;
        }
        strHandleTitle = title;
        strHandleMessage = msg;
        sendMessage(-9);
    }

    public void sendmsgShowDesc(String msg) {
        // Only null is rejected. An empty string is stored and posted, but code 23 skips it.
        if (msg == null) {
            return;
        }
        strBatchDesc = msg;
        sendMessage(23);
    }

    public void sendmsgSetMaxValue(long max, String msg) {
        maxSize = max;
        strBatchDesc = msg;
        sendMessage(22);
    }

    public void sendmsgSetOKvalue(long ok) {
        okSize = ok;
        sendMessage(21);
    }

    public boolean isEmptyString(String text) {
        return (text == null || text.length() < 1);
    }

    public boolean isNotEmptyString(String text) {
        return !isEmptyString(text);
    }

    /**
     * Static, so every instance shares one toast. A new message replaces the text on screen
     * instead of queueing another, and the Context from the first call stays referenced.
     */
    private static Toast toast;

    public void showMessage(String msg) {
        showMessage(msg, Toast.LENGTH_SHORT);
    }

    public void showMessage(String msg, int duration) {
        if (msg == null) {
            msg = "";
        }
        if (mContext == null) {
            showMessageContextNull(msg);
        } else {
            if (toast == null) {
                toast = Toast.makeText(mContext, msg, duration);
            } else {
                toast.setText(msg);
                toast.setDuration(duration);
            }
            toast.show();
        }
    }

    public void showMessageContextNull(String msg) {
        Log.e("ProgressHandle ", "mContext is null");
        Log.e("showMessage", msg);
    }

    public void showDialogMessage(String title, String msg) {
        // A Context whose toString() contains lowercase "service" only gets log output, the same
        // as a null Context.
        if (mContext == null || mContext.toString().contains("service")) {
            showMessageContextNull(msg);
        } else {
            // Html.fromHtml collapses raw newlines, so they are turned into <br /> first. Example:
            // "a\nb" becomes "<font color='#000000'>a<br />b</font>". Text that already contains
            // "<font color=" anywhere is not wrapped.
            msg = msg.replace("\n", "<br />");
            if (!msg.contains("<font color=")) {
                msg = String.format("<font color='#000000'>%s</font>", msg);
            }
            new AlertDialog.Builder(mContext)
                    .setTitle(Html.fromHtml(String.format("<font color='#000000'>%s</font>", title)))
                    .setMessage(Html.fromHtml(msg))
                    .setIcon(R.drawable.ic_wadi_green)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        // Does nothing extra, because the standard button behaviour closes the
                        // dialog.
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    })
                    .show();
        }
    }
}
