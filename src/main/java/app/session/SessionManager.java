package app.session;

import android.app.Activity;

/**
 * Made by RideFragment with its activity; nothing calls it further.
 */
public class SessionManager {
    /**
     * Stores and uses nothing; the activity is ignored.
     */
    public SessionManager(Activity activity) {
    }
}
