/*
 * Answers connectivity questions from the system's active network. isConnected is the one test;
 * isNetworkAvailable and isInternetAvailable return its answer, and getNetworkType maps the same
 * network to a coarse kind.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks. A connected active network counts as available; none of the checks reaches
 * out to a server.
 */
public class NetworkUtils {

    public enum NetworkType {WIFI, MOBILE, OTHER, NONE}

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no active network, so every check reports
        // disconnected instead of throwing.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isConnected(context);
    }

    public static boolean isInternetAvailable(Context context) {
        return isConnected(context);
    }

    /** The kind of the connected active network, or NONE. */
    public static NetworkType getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A network that exists but is still connecting or has dropped counts as NONE, the same as
        // isConnected.
        if (info == null || !info.isConnected()) {
            return NetworkType.NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.MOBILE;
            default:
                // Every other connection type, such as Ethernet or Bluetooth, lands here.
                return NetworkType.OTHER;
        }
    }
}
