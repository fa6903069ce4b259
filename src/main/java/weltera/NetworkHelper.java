/*
 * Two static network helpers: a blocking HTTP GET that returns the response body as text, and a
 * check of the device's active connection.
 */
package weltera;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class NetworkHelper {


    public static String getContents(String targetURL) {

        // Stays null when execution or body reading throws one of the caught exceptions, so
        // callers must treat null as a failed fetch.
        String result = null;
        HttpClient httpClient = new DefaultHttpClient();
        HttpUriRequest httpRequest = new HttpGet(targetURL);
        Log.d("URL", targetURL);
        try {
            HttpResponse response = httpClient.execute(httpRequest);

            try {
                result = EntityUtils.toString(response.getEntity());
            } catch (IllegalStateException e) {

            }

        } catch (ClientProtocolException e) {
        } catch (IOException e) {

        }
        // Each call builds its own client, so its connection manager is shut down before
        // returning, on success and failure alike.
        httpClient.getConnectionManager().shutdown();
        return result;
    }

    public static boolean checkOnlineState(Context c) {

        ConnectivityManager CManager =
                (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo NInfo = CManager.getActiveNetworkInfo();
        // No active network gives null here, and a network that is still connecting counts as
        // online.
        if (NInfo != null && NInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
}
