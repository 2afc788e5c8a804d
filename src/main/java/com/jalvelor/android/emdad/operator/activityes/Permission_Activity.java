package com.jalvelor.android.emdad.operator.activityes;

import com.jalvelor.android.emdad.operator.R;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.PermissionAdapter;

import java.util.ArrayList;

/**
 * Lists the permission groups not granted yet; PermissionAdapter asks for each and opens StartUp
 * once none is left.
 */
public class Permission_Activity extends BaseActivity {
    /**
     * Raw list of PermissionItem. It is replaced, not cleared, in each onCreate, and it outlives
     * the activity because it is static.
     */
    public static ArrayList pendingPermissions = new ArrayList();
    private PermissionAdapter adapter;

    private static String[] locationPermissions() {
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    /**
     * Returns true for an empty array. The overlay row therefore goes through isSpecial instead of
     * this check.
     */
    private static boolean granted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The list order is the row order: location, then background location (Q and up), storage and
     * overlay. The list is built fresh on each call with strings from the given context.
     */
    private static ArrayList<PermissionItem> allGroups(Context context) {
        ArrayList<PermissionItem> groups = new ArrayList<>();
        groups.add(new PermissionItem(locationPermissions(), R.drawable.permission_location,
                context.getString(R.string.permission_location_text), false));
        // Background location is a separate permission only from Q onward. Below Q the row is left
        // out, so it never blocks hasAllPermissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            groups.add(new PermissionItem(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    R.drawable.permission_location, context.getString(R.string.permission_background_location_text), false));
        }
        groups.add(new PermissionItem(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, R.drawable.permission_storage,
                context.getString(R.string.permission_storage_text), false));
        groups.add(new PermissionItem(new String[0], R.drawable.permission_overlay,
                context.getString(R.string.permission_overlay_text), true));
        return groups;
    }

    private static boolean granted(Context context, PermissionItem item) {
        // The overlay permission is granted in the system settings, so only
        // Settings.canDrawOverlays can tell whether it is granted.
        return item.isSpecial() ? Settings.canDrawOverlays(context) : granted(context, item.getPermissions());
    }

    /**
     * True only when every row passes, including the overlay row.
     */
    public static boolean hasAllPermissions(Context context) {
        for (PermissionItem item : allGroups(context)) {
            if (!granted(context, item)) return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        // Cleared as soon as this screen opens, whether or not any permission is still pending.
        getEditor().putBoolean("FIRST_LOGIN", false).apply();

        pendingPermissions = new ArrayList();
        for (PermissionItem item : allGroups(this)) {
            if (!granted(this, item)) pendingPermissions.add(item);
        }
        // Nothing is left to ask, so this goes straight on to StartUp and finishes this screen.
        if (pendingPermissions.isEmpty()) {
            startActivity(new Intent(this, StartUp.class));
            finish();
            return;
        }
        RecyclerView list = findViewById(R.id.permission_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PermissionAdapter(this, handler, pendingPermissions);
        list.setAdapter(adapter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Rechecks every pending row, not just those in this result. One request can cover several
        // permissions, and the overlay row changes outside this callback.
        for (Object item : pendingPermissions) {
            ((PermissionItem) item).setState(granted(this, (PermissionItem) item) ? 1 : 0);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * One row: the permissions asked together, their icon and text; special is the overlay row,
     * granted in the system settings. State 1 is granted, 0 refused.
     */
    public static class PermissionItem {
        private final String[] permissions;
        private final int iconRes;
        private final String description;
        private final boolean special;
        /**
         * Starts at 0 (refused) until setState is called.
         */
        private int state;

        public PermissionItem(String[] permissions, int iconRes, String description, boolean special) {
            this.permissions = permissions;
            this.iconRes = iconRes;
            this.description = description;
            this.special = special;
        }

        public String[] getPermissions() {
            return permissions;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getDescription() {
            return description;
        }

        public boolean isSpecial() {
            return special;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }
    }
}
