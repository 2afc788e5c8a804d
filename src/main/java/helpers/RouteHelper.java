package helpers;

import android.app.Activity;

/**
 * Made by MapFragment with its activity; nothing calls it further.
 */
public class RouteHelper {
    /**
     * Stores and uses nothing; the activity is ignored.
     */
    public RouteHelper(Activity activity) {
    }
}
