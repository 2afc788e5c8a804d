package app.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The permission-request and start-activity contracts, through their public calls. */
@RunWith(RobolectricTestRunner.class)
public class ResultContractsTest {
    /**
     * The same permission pair is used for the request, the synchronous check and the parsed
     * answer.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA};

    @Test
    public void permissionRequestAsksOnlyWhenSomethingIsMissingAndReadsTheAnswer() {
        PermissionRequestContract contract = new PermissionRequestContract();
        Intent request = contract.createIntent(context, permissions);
        assertEquals("androidx.activity.result.contract.action.REQUEST_PERMISSIONS", request.getAction());
        // While either permission is missing there is no synchronous result, so the request goes
        // to the system.
        assertNull(contract.getSynchronousResult(context, permissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        assertEquals(Map.of(permissions[0], true, permissions[1], true), contract.getSynchronousResult(context, permissions).getValue());
        // An empty permission list needs no asking: it yields an empty map, not null.
        assertEquals(Collections.emptyMap(), contract.getSynchronousResult(context, new String[0]).getValue());

        Intent answer = new Intent().putExtra("androidx.activity.result.contract.extra.PERMISSIONS", permissions)
                .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", new int[]{0, -1});
        assertEquals(Map.of(permissions[0], true, permissions[1], false), contract.parseResult(Activity.RESULT_OK, answer));
        // A cancelled answer gives an empty map whatever extras it carries.
        assertEquals(Collections.emptyMap(), contract.parseResult(Activity.RESULT_CANCELED, answer));
    }

    @Test
    public void startActivityLaunchesTheGivenIntentAndReportsTheRawResult() {
        StartActivityContract contract = new StartActivityContract();
        Intent intent = new Intent("open");
        // The caller's intent is launched as is, the same object.
        assertSame(intent, contract.createIntent(context, intent));
        assertNull(contract.getSynchronousResult(context, intent));
        // Code and data come back as given, even on cancel.
        ActivityResult result = contract.parseResult(Activity.RESULT_CANCELED, intent);
        assertEquals(Activity.RESULT_CANCELED, result.getResultCode());
        assertSame(intent, result.getData());
    }
}
