package app.result;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

/**
 * Input is an array of permission names. The result maps each name to whether it was granted.
 */
public final class PermissionRequestContract extends ResultContract {
    public static final PermissionBuilder builder = new PermissionBuilder(null);

    public static final class PermissionBuilder {
        private PermissionBuilder() {
        }

        public final Intent buildIntent(String[] strArr) {
            Intrinsics.checkNotNullParameter(strArr, "input");
            // parseResult reads the PERMISSIONS extra key back from the returned intent, so the
            // two names must stay the same.
            Intent putExtra = new Intent(new String("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")).putExtra(new String("androidx.activity.result.contract.extra.PERMISSIONS"), strArr);
            Intrinsics.checkNotNullExpressionValue(putExtra, "Intent(ACTION_REQUEST_PE…EXTRA_PERMISSIONS, input)");
            return putExtra;
        }

        public PermissionBuilder(DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override // app.result.ResultContract
    public Intent createIntent(Context context, Object params) {
        return createRequestIntent(context, (String[]) params);
    }

    @Override // app.result.ResultContract
    public Result getSynchronousResult(Context context, Object params) {
        return checkSelfPermissions(context, (String[]) params);
    }

    public Intent createRequestIntent(Context context, String[] strArr) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(strArr, "input");
        return builder.buildIntent(strArr);
    }

    /**
     * Answers without launching only when every permission already passes the check. The first
     * nonzero check returns null, so the request intent is launched.
     */
    public Result checkSelfPermissions(Context context, String[] strArr) {
        int capacity;
        LinkedHashMap linkedHashMap;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(strArr, "input");
        // An empty array is answered at once, with no permission check.
        if (strArr.length == 0) {
            return new Result(MapsKt.emptyMap());
        }
        int length = strArr.length;
        int i = 0;
        while (true) {
            if (i >= length) {
                // every permission is already granted: report each one as granted
                capacity = MapsKt.mapCapacity(strArr.length);
                linkedHashMap = new LinkedHashMap(RangesKt.coerceAtLeast(capacity, 16));
                for (String str : strArr) {
                    // Reached only after the loop passed every name, so each one can be marked
                    // TRUE.
                    Pair pair = TuplesKt.to(str, Boolean.TRUE);
                    linkedHashMap.put(pair.getFirst(), pair.getSecond());
                }
                return new Result(linkedHashMap);
            } else if (androidx.core.content.ContextCompat.checkSelfPermission(context, strArr[i]) != 0) {
                return null;
            } else {
                i++;
            }
        }
    }

    @Override // app.result.ResultContract
    public Map parseResult(int i, Intent intent) {
        // Any result code other than -1 (Activity.RESULT_OK) gets the same result as a missing
        // intent.
        if (i != -1) {
            return MapsKt.emptyMap();
        }
        if (intent == null) {
            return MapsKt.emptyMap();
        }
        String[] stringArrayExtra = intent.getStringArrayExtra(new String("androidx.activity.result.contract.extra.PERMISSIONS"));
        int[] intArrayExtra = intent.getIntArrayExtra(new String("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS"));
        // If either extra is absent, the names alone are not reported.
        if (intArrayExtra != null && stringArrayExtra != null) {
            Collection arrayList = new ArrayList(intArrayExtra.length);
            for (int grantResult : intArrayExtra) {
                // A grant result of 0 is PackageManager.PERMISSION_GRANTED; any other value counts
                // as denied.
                arrayList.add(Boolean.valueOf(grantResult == 0));
            }
            return MapsKt.toMap((Iterable) CollectionsKt.zip((Iterable) ArraysKt.filterNotNull(stringArrayExtra), arrayList));
        }
        return MapsKt.emptyMap();
    }
}
