package app.context;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ContextHolder {
    private volatile Context context;
    private final Set<OnContextAvailableListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Stores the context before notifying, so a listener added during notification sees it at once
     * instead of missing it. It holds the same lock as addListener, so a listener added from
     * another thread is either notified here or sees the context there.
     */
    public synchronized void attachContext(Context context) {
        this.context = context;

        for (OnContextAvailableListener listener : listeners) {
            listener.onContextAvailable(context);
        }
    }

    /**
     * A listener is called synchronously on the calling thread, before it joins the set.
     */
    public synchronized void addListener(OnContextAvailableListener listener) {
        // A listener added after a context is attached gets it right away
        Context now = context;
        if (now != null) {
            listener.onContextAvailable(now);
        }
        listeners.add(listener);
    }

    /**
     * Listeners are not told when the context is cleared.
     */
    public void clearContext() {
        context = null;
    }
}
