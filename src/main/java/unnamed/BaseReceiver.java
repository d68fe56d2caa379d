/*
 * Gives receivers a log helper that tags each line with the concrete receiver's class name.
 */
package unnamed;

import android.content.BroadcastReceiver;

/**
 * A broadcast receiver with the app's log helper.
 */
public abstract class BaseReceiver extends BroadcastReceiver {

    protected void log(String message) {
        AppUtils.logValues(getClass().getSimpleName(), message);
    }
}
