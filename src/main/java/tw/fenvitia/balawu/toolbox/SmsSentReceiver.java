/*
 * Shows a short toast with the outcome of sending a text message, read from the result code that
 * the send broadcast carries.
 */
package tw.fenvitia.balawu.toolbox;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/*
收到訊息是否已送出
 */
public class SmsSentReceiver extends BroadcastReceiver {
    //  其中 int resultCode, RESULT_OK = -1, RESULT_ERROR_RADIO_OFF = 2, RESULT_ERROR_GENERIC_FAILURE = 1, RESULT_ERROR_NULL_PDU = 3, RESULT_ERROR_NO_SERVICE = 4;
    @Override
    public void onReceive(Context context, Intent intent) {
        // The result codes of successful sends and SmsManager send errors each map to their own
        // message. Any code not listed here shows no toast.
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                Toast.makeText(context, "簡訊已傳送出去", Toast.LENGTH_SHORT)
                        .show();
                break;
            case android.telephony.SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                Toast.makeText(context, "簡訊發送失敗, 原因：一般", Toast.LENGTH_SHORT)
                        .show();
                break;
            case android.telephony.SmsManager.RESULT_ERROR_RADIO_OFF:
                Toast.makeText(context, "飛航模式，無法傳送簡訊",
                        Toast.LENGTH_SHORT).show();
                break;
            case android.telephony.SmsManager.RESULT_ERROR_NULL_PDU:
                // A null PDU means the message data could not be built, and the toast shows the
                // raw reason.
                Toast.makeText(context, "SMS null PDU",
                        Toast.LENGTH_SHORT).show();
                break;
            case android.telephony.SmsManager.RESULT_ERROR_NO_SERVICE:
                Toast.makeText(context, "無簡訊服務",
                        Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
