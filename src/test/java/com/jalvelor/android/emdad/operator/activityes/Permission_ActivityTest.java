package com.jalvelor.android.emdad.operator.activityes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvelor.android.emdad.operator.Host;
import com.jalvelor.android.emdad.operator.R;

import backend.Backend;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The permission screen. */
@RunWith(RobolectricTestRunner.class)
public class Permission_ActivityTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.startBackend();
    }

    @After
    public void tearDown() {
        Host.stopBackend(backend);
    }

    private static String rowText(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.permission_description)).getText().toString();
    }

    @Test
    public void onlyGroupsNotGrantedAreListed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Permission_Activity activity = Host.open(Permission_Activity.class);
        RecyclerView list = activity.findViewById(R.id.permission_list);
        Host.waitFor(activity, () -> list.getChildCount() == 2);
        assertEquals(activity.getString(R.string.permission_background_location_text), rowText(list, 0));
        assertEquals(activity.getString(R.string.permission_overlay_text), rowText(list, 1));
    }

    @Test
    public void grantingAllReturnsToStartUpWhichThenLogsIn() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PERSONAL_USERNAME", "ali").putString("PERSONAL_PASSWORD", "ali123").commit();
        Permission_Activity activity = Host.open(Permission_Activity.class);
        RecyclerView list = activity.findViewById(R.id.permission_list);
        Host.grantAllPermissions();
        while (!Permission_Activity.pendingPermissions.isEmpty()) {
            Host.waitFor(activity, () -> list.findViewHolderForAdapterPosition(0) != null);
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.permission_button).performClick();
            Host.waitFor(activity, () -> true);
        }
        Intent startUp = Host.nextStarted();
        assertEquals(StartUp.class.getName(), startUp.getComponent().getClassName());

        StartUp next = Host.open(StartUp.class, startUp);
        Intent[] route = new Intent[1];
        Host.waitFor(next, () -> (route[0] = Host.nextStarted()) != null);
        assertEquals(Activity_Main.class.getName(), route[0].getComponent().getClassName());
    }

    @Test
    public void aGroupWithOnePermissionStillMissingStaysAndIsAskedFor() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Permission_Activity activity = Host.open(Permission_Activity.class);
        RecyclerView list = activity.findViewById(R.id.permission_list);
        Host.waitFor(activity, () -> list.findViewHolderForAdapterPosition(0) != null);
        int pending = Permission_Activity.pendingPermissions.size();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.permission_button).performClick();
        assertEquals(pending, Permission_Activity.pendingPermissions.size());
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }
}
