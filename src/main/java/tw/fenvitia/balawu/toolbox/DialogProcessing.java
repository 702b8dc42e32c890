/*
 * Shows a non-cancelable progress AlertDialog on an Activity while a ThreadWork callback runs on a
 * background thread, then closes it and runs the follow-up on the UI thread. The dialog is built
 * once on first show and reused; each show call replaces its title and message. If no listener has
 * been set, run just opens and closes the dialog.
 */
package tw.fenvitia.balawu.toolbox;

import android.app.Activity;
import android.content.Context;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;

public class DialogProcessing {

    Context mContext;Activity activity;
    private ThreadWork mListener;

    /**
     * heavyWork runs on a worker thread, so it must not touch views; afterHeavyWork runs on the UI
     * thread.
     */
    public interface ThreadWork {
        void heavyWork();
        void afterHeavyWork();
    }

    private AlertDialog mLoadingDialog;

    public DialogProcessing(Context context) {
        mContext = context;
        // A context that is not an Activity makes this cast throw ClassCastException.
        activity = (Activity) context;
    }

    public void show(final String title, final String message) {
        // When the activity is finishing or destroyed, no dialog appears, though run still starts
        // its thread.
        if(!activity.isFinishing() && !activity.isDestroyed()) {
            if (mLoadingDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setCancelable(false);
                mLoadingDialog = builder.create();
            }
            // Title and message are placed into the HTML without escaping, so any markup they
            // contain is rendered.
            mLoadingDialog.setTitle(Html.fromHtml(String.format("<font color='#202020'>%s</font>", title)));
            mLoadingDialog.setMessage(Html.fromHtml(String.format("<font color='#000000'>%s</font>", message)));
            // Repeated calls while the dialog is open only update its text.
            if (!mLoadingDialog.isShowing()) {
                mLoadingDialog.show();
            }
        }
    }

    public void hide(){
        if(mLoadingDialog != null && mLoadingDialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
            mLoadingDialog.dismiss();
        }
    }

    public void run(String title, String message) {
        show(title, message);
        // heavyWork runs off the UI thread, then hide and afterHeavyWork run on it. If heavyWork
        // throws, the trace is printed and the dialog is closed all the same.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mListener != null) mListener.heavyWork();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hide();
                        if (mListener != null) mListener.afterHeavyWork();
                    }
                });
            }
        }).start();
    }

    /**
     * The field is read each time a callback fires, so replacing it during a run changes which
     * callbacks that run uses.
     */
    public void setmListener(ThreadWork listener) {
        this.mListener = listener;
    }

}
