package com.jalvelor.android.emdad.operator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.Backend;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** What the tests share: the backend stand-in the app is pointed at, and waiting on the app. */
public final class Host {
    private Host() {}

    /** Starts a fresh stand-in and points the app at it through emdad.server. */
    public static Backend startBackend() throws Exception {
        Backend backend = Backend.start(0);
        System.setProperty("emdad.server", "http://127.0.0.1:" + backend.port());
        return backend;
    }

    /**
     * Draws one frame of the screen, as a display would; MotionLayout moves its transitions on
     * when it is drawn.
     */
    public static void frame(Activity screen) {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
    }

    /**
     * Runs the main looper, draws the screen's frames and lets OkHttp's threads answer, until the
     * condition holds.
     */
    public static void waitFor(Activity screen, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            frame(screen);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves an operator's credentials as a past login did, so StartUp logs in with them. */
    public static void saveCredentials(String username, String password) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("FIRST_LOGIN", false)
                .putString("PERSONAL_USERNAME", username)
                .putString("PERSONAL_PASSWORD", password)
                .commit();
    }

    /** Grants every permission Permission_Activity lists, the overlay one included. */
    public static void grantAllPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
