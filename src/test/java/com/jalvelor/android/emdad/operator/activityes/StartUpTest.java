package com.jalvelor.android.emdad.operator.activityes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.jalvelor.android.emdad.operator.Host;
import com.jalvelor.android.emdad.operator.R;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** StartUp's routing against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.startBackend();
    }

    @After
    public void tearDown() {
        Host.stopBackend(backend);
    }

    private Intent routeFromStart() {
        StartUp activity = Host.open(StartUp.class);
        Intent[] next = new Intent[1];
        Host.waitFor(activity, () -> (next[0] = Host.nextStarted()) != null);
        return next[0];
    }

    private Dialog dialogFromStart() {
        StartUp activity = Host.open(StartUp.class);
        Host.waitFor(activity, () -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstRunOpensThePermissionScreen() {
        assertEquals(Permission_Activity.class.getName(), routeFromStart().getComponent().getClassName());
    }

    @Test
    public void savedCredentialsLogInToTheMainScreen() {
        Host.grantAllPermissions();
        Host.saveCredentials("ali", "ali123");
        assertEquals(Activity_Main.class.getName(), routeFromStart().getComponent().getClassName());
    }

    @Test
    public void anActiveTaskOpensTheCurrentTaskScreen() {
        Host.grantAllPermissions();
        Host.saveCredentials("sara", "sara123");
        assertEquals(Activity_FullInfo.class.getName(), routeFromStart().getComponent().getClassName());
    }

    @Test
    public void loginRequiredDialogOpensTheLoginScreen() {
        Host.saveCredentials("ali", "SomeKey");
        Dialog dialog = dialogFromStart();
        assertEquals("Please log in.", ((TextView) dialog.findViewById(R.id.txt_message_open)).getText().toString());
        dialog.findViewById(R.id.btn_message_open).performClick();
        assertEquals(Activity_Login.class.getName(), Host.nextStarted().getComponent().getClassName());
    }

    @Test
    public void newerVersionShowsTheDownloadDialog() {
        backend.setVersion(14);
        assertNotNull(dialogFromStart().findViewById(R.id.btn_download));
    }

    @Test
    public void serverDownShowsTheConnectionErrorDialog() {
        backend.stop();
        Dialog dialog = dialogFromStart();
        assertEquals("Connection error. Tap OK to retry.", ((TextView) dialog.findViewById(R.id.txt_message)).getText().toString());
    }

    @Test
    public void refusedCredentialsAskForLogin() {
        Host.saveCredentials("ali", "wrong");
        Dialog dialog = dialogFromStart();
        assertEquals("Please log in.", ((TextView) dialog.findViewById(R.id.txt_message_open)).getText().toString());
    }

    @Test
    public void missingPermissionsOpenThePermissionScreenWithOrWithoutATask() {
        Host.saveCredentials("ali", "ali123");
        assertEquals(Permission_Activity.class.getName(), routeFromStart().getComponent().getClassName());
        Host.saveCredentials("sara", "sara123");
        assertEquals(Permission_Activity.class.getName(), routeFromStart().getComponent().getClassName());
    }
}
