package com.jalvelor.android.emdad.operator.activityes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.jalvelor.android.emdad.operator.Host;
import com.jalvelor.android.emdad.operator.R;
import com.jalvelor.android.emdad.operator.services.GETServiceFindTask;

import app.json.TaskJsonReader;
import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The current task of an operator who has one (sara, task 1005). */
@RunWith(RobolectricTestRunner.class)
public class Activity_FullInfoTest {
    private Backend backend;
    private Activity_FullInfo screen;

    @Before
    public void setUp() throws Exception {
        backend = Host.startBackend();
        Host.grantAllPermissions();
        screen = Host.openCurrentTask();
    }

    @After
    public void tearDown() {
        Host.stopBackend(backend);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void activeTaskShowsWithItsMarkerAndTextsAndHandsItToTheService() {
        assertEquals("Shirin Hosseini", text(R.id.nameView));
        assertEquals("Navab Highway, District 10, Tehran", text(R.id.homeAddressView));
        boolean marked = false;
        for (Overlay overlay : ((MapView) screen.findViewById(R.id.map)).getOverlays()) {
            marked |= overlay instanceof Marker && ((Marker) overlay).getPosition().getLatitude() == 35.699;
        }
        assertTrue(marked);
        assertEquals(GETServiceFindTask.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void callAndNavigateStartTheirIntents() {
        screen.findViewById(R.id.callButton).performClick();
        Intent call = Host.nextStarted();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:09351230005", call.getDataString());
        screen.findViewById(R.id.navigateParent).performClick();
        assertEquals("geo:35.699000,51.390000", Host.nextStarted().getDataString());
    }

    @Test
    public void finishClosesTheTaskAndReturnsToTheMainScreen() {
        screen.findViewById(R.id.getHomeParent).performClick();
        Intent main = Host.nextStarted();
        assertEquals(Activity_Main.class.getName(), main.getComponent().getClassName());
        assertEquals("8001", main.getAction());
        Host.waitFor(screen, () -> backend.isClosed("1005"));
    }

    @Test
    public void actionButtonOffersTheInvoicesAndEachOpensItsFormWithTheTask() {
        Class<?>[] forms = {Activity_Facctor_Fix.class, Activity_Factor_Move.class, Activity_Factor_Cancel.class};
        int[] choices = {R.id.btn_factor_fix, R.id.btn_factor_move, R.id.btn_factor_cancel};
        for (int i = 0; i < forms.length; i++) {
            screen.findViewById(R.id.actionButton).performClick();
            Host.waitFor(screen, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(choices[i]).performClick();
            Intent form = Host.nextStarted();
            assertEquals(forms[i].getName(), form.getComponent().getClassName());
            assertEquals("1005", new TaskJsonReader(form.getStringExtra("fullinfo")).toTask().getTaskId());
        }
    }

    @Test
    public void closingTheScreenReleasesTheServiceBinding() {
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        Host.close(screen);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void anOperatorWithoutATaskIsSentBackToTheMainScreen() {
        Host.logIn("ali", "ali123");
        Activity_FullInfo none = Host.open(Activity_FullInfo.class);
        Host.waitFor(none, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_return_main).performClick();
        assertEquals(Activity_Main.class.getName(), Host.nextStarted().getComponent().getClassName());
    }
}
