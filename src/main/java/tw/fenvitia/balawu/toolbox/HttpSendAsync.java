/*
 * Opens a connection to a URL on the AsyncTask background thread and reads the response to its
 * end, dropping every line. Nothing is returned or passed on to the caller. An IOException from
 * opening, reading or closing is logged and swallowed, so a failure is visible only in the log.
 */
package tw.fenvitia.balawu.toolbox;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class HttpSendAsync extends AsyncTask<Void, Void, Void> {
    String strUrl;
    String station;

    HttpSendAsync(String strUrl, String station) {
        this.strUrl = strUrl;
        this.station = station;
    }

    @Override
    protected Void doInBackground(Void... v) {
        try {
            URL mURL = new URL(strUrl);
            URLConnection data = mURL.openConnection();

            InputStream input = new BufferedInputStream(data.getInputStream());
            BufferedReader bfrReader = new BufferedReader(
                    new InputStreamReader(input));
            try {
                // The body is consumed line by line and discarded, so the full response is read
                // before the streams close.
                while (bfrReader.readLine() != null) {
                }
            } finally {
                input.close();
                bfrReader.close();
            }

        } catch (IOException e) {
            Log.e("HttpSendAsync", "catch IOException");
            e.printStackTrace();
        }
        return null;
    }
}
