/*
 * Fetches a URL on a background thread and passes the result text to a listener on the UI thread.
 * The URL comes from the constructor, and arguments given to execute are ignored. The listener
 * receives one of three strings: the response body, "ERROR CODE: n" for any status other than 200,
 * or an IOException's message.
 */
package tw.fenvitia.balawu.toolbox;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ReadFromHttp  extends AsyncTask<String, Void, String> {
    String url;
    public ReadFromHttp(String url){
        super();
        this.url=url;
    }


    @Override
    protected String doInBackground(String... strings) {
        // An IOException, including a connection failure, is turned into its message, which may be
        // null.
        try {
            return sendQuery(url);
        } catch (IOException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    public interface OnPostExecute{
        public void afterRespon(String response);
    }

    private OnPostExecute mListener;

    @Override
    protected void onPostExecute(String response) {
        // Without a listener set before the task finishes, the result is discarded.
        if (mListener != null) {
            mListener.afterRespon(response);
        }
    }

    private String sendQuery(String url) throws IOException {
        StringBuilder sb=new StringBuilder();
        URL mUrl = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) mUrl.openConnection();
        try {
            // getResponseCode sends the request. The body is read only for status 200.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK){
                InputStream is = connection.getInputStream();
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader mBReader = new BufferedReader(isr, 8192);
                try {
                    String line = "";
                    // readLine strips line terminators, so the lines are joined with no separator
                    // between them. The reader uses the platform default charset.
                    while ((line = mBReader.readLine()) != null) {
                        sb.append(line);
                    }
                } finally {
                    mBReader.close();
                }
                return sb.toString();
            }else {
                return String.format("ERROR CODE: %d", responseCode);
            }
        } finally {
            // Runs on every path, after the return value has been built.
            connection.disconnect();
        }
    }

    public void setListener(OnPostExecute listener){
        mListener=listener;
    }


}
