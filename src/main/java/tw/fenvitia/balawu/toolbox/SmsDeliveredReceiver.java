/*
 * Shows a short toast saying whether a sent text message reached the recipient, based on the
 * result code on the delivery broadcast.
 */
package tw.fenvitia.balawu.toolbox;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/*
接收簡訊是否送達收訊手機
 */
public class SmsDeliveredReceiver extends BroadcastReceiver {

    //  其中 int resultCode, RESULT_OK = -1, RESULT_CANCELED = 0
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any result code other than these two shows no toast.
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                Toast.makeText(context, "收訊人已完成接收",
                        Toast.LENGTH_SHORT).show();
                break;
            case Activity.RESULT_CANCELED:
                Toast.makeText(context, "簡訊取消傳送",
                        Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
