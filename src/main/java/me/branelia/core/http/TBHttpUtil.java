/*
 * Answers two connectivity questions from the active network reported by the system
 * ConnectivityManager, which is obtained from TBApplicationContext.getInstance() on every call;
 * nothing is cached, so each answer reflects the moment of the call.
 */
package me.branelia.core.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import me.branelia.core.TBApplicationContext;

public class TBHttpUtil {
    public static boolean checkConnection () {
        ConnectivityManager  connectivityManager = (ConnectivityManager) TBApplicationContext.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nwInfo = connectivityManager.getActiveNetworkInfo();
        boolean isOk;
        // When there is no active network the result is false, without touching a null
        // NetworkInfo; otherwise the answer is NetworkInfo.isAvailable().
        if (nwInfo != null) {
            isOk = nwInfo.isAvailable();
        }
        else {
            isOk = false;
        }

        return isOk;
    }

    public static boolean isWifi () {
        ConnectivityManager cm = (ConnectivityManager) TBApplicationContext.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // The type name must equal "WIFI" exactly, case included, and a null active network
        // returns false.
        if(networkInfo != null && networkInfo.getTypeName().equals("WIFI")) {
            return true;
        }
        else {
            return false;
        }
    }
}
