package selmero;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * Returned when no network is connected; otherwise the ConnectivityManager type of the active
     * network is returned, which is never negative.
     */
    public static final int TYPE_NOT_CONNECTED = -1;

    /**
     * Gives the active network's type, or TYPE_NOT_CONNECTED when there is none or it is still
     * connecting. NetworkHelper.checkOnlineState counts connecting as online.
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return activeNetwork.getType();
        }
        return TYPE_NOT_CONNECTED;
    }
}
