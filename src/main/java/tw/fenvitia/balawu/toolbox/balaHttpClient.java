package tw.fenvitia.balawu.toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking GET requests for the weather screen; call it off the UI thread. Failures are logged
 * and give null, never an exception.
 */
public class balaHttpClient {
    private static final int TIMEOUT = 15000;

    public balaHttpClient() {
    }

    /**
     * The body of the answer as UTF-8 text, or null when the request fails or the answer is not
     * HTTP 200.
     */
    public String getHttpsUrlData(String httpsUrl) {
        HttpURLConnection connection = null;
        try {
            connection = openConnection(httpsUrl);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("balaHttpClient", "HTTP " + connection.getResponseCode() + " " + httpsUrl);
                return null;
            }
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            return sb.toString();
        } catch (Exception e) {
            Log.e("balaHttpClient", "getHttpsUrlData " + httpsUrl, e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The picture at the address, or null when it cannot be fetched or decoded.
     */
    public Bitmap getBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            connection = openConnection(url);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("balaHttpClient", "HTTP " + connection.getResponseCode() + " " + url);
                return null;
            }
            InputStream is = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            return bitmap;
        } catch (Exception e) {
            Log.e("balaHttpClient", "getBitmap " + url, e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private HttpURLConnection openConnection(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setRequestMethod("GET");
        return connection;
    }
}
