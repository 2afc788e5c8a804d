/*
 * A ResultContract whose input is already an Intent. createIntent returns that same Intent object
 * unchanged, and parseResult wraps the result code and returned Intent in an ActivityResult. It
 * keeps the base getSynchronousResult, so it never has an immediate result.
 */
package app.result;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class StartActivityContract extends ResultContract {
    /**
     * The builder holds no state and has no methods; its marker constructor only calls the private
     * one.
     */
    public static final ResultBuilder builder = new ResultBuilder(null);

    public static final class ResultBuilder {
        private ResultBuilder() {
        }

        public ResultBuilder(DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override
    public Intent createIntent(Context context, Object params) {
        // params must be an Intent, or the cast throws ClassCastException.
        return createIntentFromInput(context, (Intent) params);
    }

    public Intent createIntentFromInput(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "input");
        return intent;
    }

    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        // resultCode is not checked, and a null intent is passed straight into the ActivityResult.
        return new ActivityResult(resultCode, intent);
    }
}
