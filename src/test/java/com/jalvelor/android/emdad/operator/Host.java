package com.jalvelor.android.emdad.operator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.Backend;

import org.robolectric.RuntimeEnvironment;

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

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
