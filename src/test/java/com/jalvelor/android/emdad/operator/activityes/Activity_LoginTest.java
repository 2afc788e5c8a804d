package com.jalvelor.android.emdad.operator.activityes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvelor.android.emdad.operator.Host;
import com.jalvelor.android.emdad.operator.R;

import app.order.SearchRepository;
import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The login screen against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Activity_LoginTest {
    private Backend backend;
    private Activity_Login activity;

    @Before
    public void setUp() throws Exception {
        backend = Host.startBackend();
        activity = Host.open(Activity_Login.class);
    }

    @After
    public void tearDown() {
        Host.stopBackend(backend);
    }

    private void logIn(String username, String password) {
        ((EditText) activity.findViewById(R.id.username_to_check)).setText(username);
        ((EditText) activity.findViewById(R.id.password_to_check)).setText(password);
        activity.findViewById(R.id.login_local).performClick();
    }

    private Intent next() {
        Intent[] next = new Intent[1];
        Host.waitFor(activity, () -> (next[0] = Host.nextStarted()) != null);
        return next[0];
    }

    @Test
    public void seededOperatorReachesTheMainScreenWithTheSessionSaved() {
        Host.grantAllPermissions();
        logIn("ali", "ali123");
        assertEquals(Activity_Main.class.getName(), next().getComponent().getClassName());
        SearchRepository session = activity.readPersonalInfo(activity.getPreferences(activity));
        assertEquals("ali", session.getUsername());
        assertEquals("ali123", session.getPassword());
        assertEquals("Ali", session.getName());
        assertEquals("501", session.getId());
        assertEquals(12, session.getCarId().getFirst2());
        assertEquals("B", session.getCarId().getLetter());
    }

    @Test
    public void emptyFieldsGiveTheToastAndSendNothing() {
        logIn("ali", "");
        assertEquals("Please enter username and password.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarLogin).getVisibility());
        assertNull(Host.nextStarted());
    }

    @Test
    public void activeTaskCodeOpensTheCurrentTask() {
        Host.grantAllPermissions();
        logIn("sara", "sara123");
        assertEquals(Activity_FullInfo.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordGivesTheWarningDialog() {
        logIn("ali", "wrong");
        Host.waitFor(activity, () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Wrong username or password.", ((TextView) dialog.findViewById(R.id.txt_message_open)).getText().toString());
    }

    @Test
    public void helpButtonOpensTheHelpPage() {
        activity.findViewById(R.id.help_btn).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://help.example", intent.getDataString());
    }

    @Test
    public void bothLoginCodesGoToThePermissionScreenFirst() {
        logIn("ali", "ali123");
        assertEquals(Permission_Activity.class.getName(), next().getComponent().getClassName());
        logIn("sara", "sara123");
        assertEquals(Permission_Activity.class.getName(), next().getComponent().getClassName());
    }
}
