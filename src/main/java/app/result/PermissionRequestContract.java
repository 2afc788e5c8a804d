/*
 * Implements a ResultContract for a runtime permission request. createIntent wraps the permission
 * names in a request Intent through the shared builder. getSynchronousResult returns a ready map
 * only when every permission is already granted, and null otherwise. parseResult turns the names
 * and grant codes in the returned Intent into a permission-to-Boolean map. The Object parameters
 * are cast to String[], so any other type throws ClassCastException.
 */
package app.result;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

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

public final class PermissionRequestContract extends ResultContract {
    /**
     * One shared, stateless builder; its marker-taking constructor only delegates to the private
     * one.
     */
    public static final PermissionBuilder builder = new PermissionBuilder(null);

    public static final class PermissionBuilder {
        private PermissionBuilder() {
        }

        public final Intent buildIntent(String[] input) {
            Intrinsics.checkNotNullParameter(input, "input");
            // These are the androidx activity-result action and extra keys, and parseResult reads
            // the same PERMISSIONS key back.
            Intent putExtra = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS").putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
            Intrinsics.checkNotNullExpressionValue(putExtra, "Intent(ACTION_REQUEST_PE…EXTRA_PERMISSIONS, input)");
            return putExtra;
        }

        public PermissionBuilder(DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override
    public Intent createIntent(Context context, Object params) {
        return createRequestIntent(context, (String[]) params);
    }

    @Override
    public Result getSynchronousResult(Context context, Object params) {
        return checkSelfPermissions(context, (String[]) params);
    }

    public Intent createRequestIntent(Context context, String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        return builder.buildIntent(input);
    }

    public Result checkSelfPermissions(Context context, String[] input) {
        int capacity;
        LinkedHashMap linkedHashMap;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        // An empty request returns an empty map at once, without any permission check.
        if (input.length == 0) {
            return new Result(MapsKt.emptyMap());
        }
        int length = input.length;
        int i = 0;
        // Checks permissions in input order and stops at the first one that is not granted, so
        // permissions after it are never checked.
        while (true) {
            if (i >= length) {
                // every permission is already granted: report each one as granted
                capacity = MapsKt.mapCapacity(input.length);
                // mapCapacity sizes the map for input.length entries, but never below 16. Entries
                // keep input order, and a repeated name keeps a single entry.
                linkedHashMap = new LinkedHashMap(RangesKt.coerceAtLeast(capacity, 16));
                for (String permission : input) {
                    Pair pair = TuplesKt.to(permission, Boolean.TRUE);
                    linkedHashMap.put(pair.getFirst(), pair.getSecond());
                }
                return new Result(linkedHashMap);
            } else if (androidx.core.content.ContextCompat.checkSelfPermission(context, input[i]) != PackageManager.PERMISSION_GRANTED) {
                // A single missing permission makes the whole synchronous result null, even if the
                // others are granted.
                return null;
            } else {
                i++;
            }
        }
    }

    @Override
    public Map parseResult(int resultCode, Intent intent) {
        // Any result code other than Activity.RESULT_OK gets the same result as a missing intent.
        if (resultCode != Activity.RESULT_OK) {
            return MapsKt.emptyMap();
        }
        if (intent == null) {
            return MapsKt.emptyMap();
        }
        String[] stringArrayExtra = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] intArrayExtra = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        // If either array is missing from the Intent, the result is an empty map.
        if (intArrayExtra != null && stringArrayExtra != null) {
            Collection arrayList = new ArrayList(intArrayExtra.length);
            for (int grantResult : intArrayExtra) {
                // Any grant result other than PackageManager.PERMISSION_GRANTED counts as denied.
                arrayList.add(Boolean.valueOf(grantResult == PackageManager.PERMISSION_GRANTED));
            }
            // zip pairs names with results by position and stops at the shorter list, and toMap
            // keeps the last value for a repeated name. Example: names [A, B] with codes [0, -1]
            // give {A=true, B=false}.
            return MapsKt.toMap(CollectionsKt.zip(ArraysKt.filterNotNull(stringArrayExtra), arrayList));
        }
        return MapsKt.emptyMap();
    }
}
