package com.jalvelor.android.emdad.operator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvelor.android.emdad.operator.activityes.Activity_FullInfo;
import com.jalvelor.android.emdad.operator.activityes.Activity_Login;
import com.jalvelor.android.emdad.operator.activityes.Activity_Main;
import com.jalvelor.android.emdad.operator.services.GETServiceFindTask;

import app.home.HomeFragment;
import app.home.MapFragment;
import app.home.RideFragment;
import app.service.FindTaskThread;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.Backend;

import org.json.JSONObject;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** What the tests share: the backend stand-in the app is pointed at, and waiting on the app. */
public final class Host {
    /**
     * Teardown steps in the order things were opened; stopBackend runs them last first.
     */
    private static final List<Runnable> opened = new ArrayList<>();
    /**
     * Only screens opened through open have a controller, so only they can be closed or brought
     * back.
     */
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    private Host() {}

    /** Opens a screen as the system would start it, with the intent the app built (or none). */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(() -> {
            // A screen already destroyed, as by close, is not destroyed again.
            if (!controller.get().isDestroyed()) controller.destroy();
        });
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Destroys a screen the test opened, as the system does with a finished one. */
    public static void close(Activity screen) {
        controllers.get(screen).pause().stop().destroy();
    }

    /** Sends a screen the test opened to the background and back, as when another screen came and went. */
    public static void comeBack(Activity screen) {
        controllers.get(screen).pause().stop().restart().start().resume();
    }

    public static <T extends Activity> T open(Class<T> type) {
        return open(type, null);
    }

    /**
     * Starts a fresh stand-in and points the app at it through emdad.server. Frames then follow
     * the clock the tests move, so a running animation doesn't carry the clock past the app's timers.
     */
    public static Backend startBackend() throws Exception {
        // Paused before any screen exists, so no frame runs except those frame draws.
        ShadowChoreographer.setPaused(true);
        // Statics are reset before the backend starts and before any screen reads them.
        freshProcess();
        Backend backend = Backend.start(0);
        // Built from the port the backend reports once it is running.
        System.setProperty("emdad.server", "http://127.0.0.1:" + backend.port());
        return backend;
    }

    /**
     * Lets the frame a paused choreographer still holds run, closes the screens the test opened
     * (their maps stop loading tiles) and stops the stand-in, so that the next test starts clean.
     */
    public static void stopBackend(Backend backend) {
        ShadowChoreographer.setPaused(false);
        // The frame held while paused runs now, before its screen is destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Last opened goes first: in openCurrentTask the task screen is destroyed before the
        // service it bound.
        for (int i = opened.size() - 1; i >= 0; i--) opened.get(i).run();
        opened.clear();
        controllers.clear();
        backend.stop();
    }

    /**
     * Each test is a fresh start of the app: the statics a new process would begin with, and no
     * receivers left registered by the activities of an earlier test.
     */
    private static void freshProcess() throws Exception {
        // The LocalBroadcastManager singleton is dropped by reflection, so the next call builds a
        // new one with no receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        MapFragment.searchResults = null;
        MapFragment.followLocation = false;
        HomeFragment.toggleState = 0;
        RideFragment.hintShown = false;
        FindTaskThread.polling = false;
        Activity_FullInfo.currentTask = null;
    }

    /**
     * Draws one frame of the screen, as a display would; MotionLayout moves its transitions on
     * when it is drawn.
     */
    public static void frame(Activity screen) {
        View root = screen.getWindow().getDecorView();
        // At least 1 by 1, since a screen not laid out has size 0.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
    }

    /**
     * Runs the main looper, draws the screen's frames and lets OkHttp's threads answer, until the
     * condition holds.
     */
    public static void waitFor(Activity screen, BooleanSupplier condition) {
        // Wall-clock deadline, so a condition that never holds fails the test instead of hanging
        // it.
        long end = System.currentTimeMillis() + 15000;
        // The looper runs at least once even when the condition already holds.
        do {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (screen != null) frame(screen);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (!condition.getAsBoolean());
    }

    /** Saves an operator's credentials as a past login did, so StartUp logs in with them. */
    public static void saveCredentials(String username, String password) {
        // commit writes before returning, so StartUp finds the values when it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("FIRST_LOGIN", false)
                .putString("PERSONAL_USERNAME", username)
                .putString("PERSONAL_PASSWORD", password)
                .commit();
    }

    /** Logs the operator in through the login screen, as the app does, and returns where it went. */
    public static Intent logIn(String username, String password) {
        Activity_Login login = open(Activity_Login.class);
        ((EditText) login.findViewById(R.id.username_to_check)).setText(username);
        ((EditText) login.findViewById(R.id.password_to_check)).setText(password);
        login.findViewById(R.id.login_local).performClick();
        Intent[] next = new Intent[1];
        // The lambda cannot assign a local, so the intent goes through a one-slot array;
        // nextStarted consumes it, so it is not seen again.
        waitFor(login, () -> (next[0] = nextStarted()) != null);
        return next[0];
    }

    /**
     * Logs sara in and opens her current task (1005), with the task service the screen starts and
     * binds created as the Android host would create it.
     */
    public static Activity_FullInfo openCurrentTask() {
        logIn("sara", "sara123");
        Context app = RuntimeEnvironment.getApplication();
        // Created only; its binder is handed to whoever binds it, so the screen gets it without a
        // real start.
        ServiceController<GETServiceFindTask> service = Robolectric.buildService(GETServiceFindTask.class).create();
        opened.add(service::destroy);
        shadowOf((Application) app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GETServiceFindTask.class), service.get().onBind(new Intent()));
        Activity_FullInfo screen = open(Activity_FullInfo.class);
        // Ready once the loading layout is gone and the polling thread has begun.
        waitFor(screen, () -> screen.findViewById(R.id.progressLayout).getVisibility() == View.GONE && FindTaskThread.polling);
        return screen;
    }

    /** Picks an invoice in the current task's choice dialog; returns the form's intent. */
    public static Intent pickInvoice(int choice) {
        Activity_FullInfo screen = openCurrentTask();
        screen.findViewById(R.id.actionButton).performClick();
        waitFor(screen, () -> ShadowDialog.getLatestDialog() != null);
        // choice is a view id inside the dialog.
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        // Read right away: the click must start the form at once, or this is null.
        return nextStarted();
    }

    /** Types into a field as an operator does: focus it, then enter the text. */
    public static void type(EditText field, String text) {
        // Taking focus also takes it from the previous field, which some forms format when they
        // lose focus.
        field.requestFocus();
        field.setText(text);
    }

    /**
     * Submits an invoice form of sara's task 1005: the form returns to the main screen with action
     * 8001 and the stand-in keeps the factor type and the invoice; returns the invoice's Data.
     */
    public static JSONObject submitInvoice(Activity form, int submit, Backend backend, String factorType) throws Exception {
        // The next screen is read just after the click, while the invoice reaches the backend
        // later, hence the wait.
        form.findViewById(submit).performClick();
        Intent main = nextStarted();
        assertEquals(Activity_Main.class.getName(), main.getComponent().getClassName());
        assertEquals("8001", main.getAction());
        waitFor(form, () -> backend.invoiceOf("1005") != null);
        assertEquals(factorType, backend.factorTypeOf("1005"));
        // The form's fields are under Factor.Data of what the backend received.
        return new JSONObject(backend.invoiceOf("1005")).getJSONObject("Factor").getJSONObject("Data");
    }

    /** The text a screen shows in one of its views. */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of the latest custom toast (ToastBuilder). */
    public static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** Grants every permission Permission_Activity lists, the overlay one included. */
    public static void grantAllPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The overlay permission is not a runtime one; it is granted through the settings shadow.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Pauses and resumes a fragment twice, as the system does, and counts its map's location overlays. */
    public static int locationOverlaysAfterResumingTwice(Fragment fragment, MapView map) {
        for (int i = 0; i < 2; i++) {
            // A STARTED cap pauses the fragment and a RESUMED cap resumes it; commitNow applies
            // each at once.
            fragment.getParentFragmentManager().beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.STARTED).commitNow();
            fragment.getParentFragmentManager().beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.RESUMED).commitNow();
        }
        int overlays = 0;
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof MyLocationNewOverlay) overlays++;
        }
        return overlays;
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        // Each call removes the intent it returns, so a second call gives the next start or null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
