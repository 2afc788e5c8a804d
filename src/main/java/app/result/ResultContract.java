/*
 * Base for a request-and-result pair: a subclass builds the Intent from its input and parses the
 * returned code and Intent. getSynchronousResult returns null by default, which signals that no
 * immediate result exists.
 */
package app.result;

import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public abstract class ResultContract {
    public abstract Intent createIntent(Context context, Object params);

    public abstract Object parseResult(int resultCode, Intent intent);

    public Result getSynchronousResult(Context context, Object params) {
        Intrinsics.checkNotNullParameter(context, "context");
        return null;
    }

    /**
     * Wraps one value, so a null Result can be told apart from a Result that holds null.
     */
    public static final class Result {
        private final Object value;

        public Result(Object value) {
            this.value = value;
        }

        public final Object getValue() {
            return this.value;
        }
    }
}
