package com.jalvelor.android.emdad.operator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvelor.android.emdad.operator.activityes.StartUp;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): starts the backend stand-in, launches StartUp with emdad.server
 * pointing at it and lets the app run on its own, following each screen it opens. Each screen
 * and dialog is printed with its visible texts and saved as a picture under target/app-run/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    private final File out = new File("target/app-run");
    private int shots;

    @Test
    public void run() throws Exception {
        // Pictures from earlier runs are not removed; same-named files are overwritten.
        out.mkdirs();
        Backend backend = Host.startBackend();
        System.out.println("Backend stand-in at http://127.0.0.1:" + backend.port() + "/");
        try {
            Activity current = Robolectric.buildActivity(StartUp.class).setup().get();
            show(current.getLocalClassName(), current.getWindow().getDecorView());
            Dialog lastDialog = null;
            long quietSince = System.currentTimeMillis();
            // The run ends after 8 seconds of wall time in which no screen, intent or new dialog
            // appeared.
            while (System.currentTimeMillis() - quietSince < 8000) {
                // Each pass moves the main looper 100 ms of its clock and draws one frame.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Host.frame(current);
                // Real time for OkHttp's threads to answer the backend.
                Thread.sleep(20);
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                // A start made from the screen's own context is queued on the screen, not on the
                // application, so both are checked.
                if (next == null) next = shadowOf(current).getNextStartedActivity();
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Only an intent naming a component can be built as a screen; any other is printed
                // and the run goes on with the current screen.
                if (next != null && next.getComponent() != null) {
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    current = Robolectric.buildActivity(type, next).setup().get();
                    // Half a second for the new screen to settle before its picture.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                    show(current.getLocalClassName(), current.getWindow().getDecorView());
                    quietSince = System.currentTimeMillis();
                } else if (next != null) {
                    System.out.println("== intent " + next);
                    quietSince = System.currentTimeMillis();
                } else if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
                    lastDialog = dialog;
                    show("dialog on " + current.getLocalClassName(), dialog.getWindow().getDecorView());
                    quietSince = System.currentTimeMillis();
                }
            }
        } finally {
            backend.stop();
        }
    }

    private void show(String name, View root) throws Exception {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("== " + name + ": " + String.join(" | ", texts));
        // A view not yet laid out has size 0, which createBitmap rejects; 1 by 1 is the least.
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The counter keeps files in the order shown; "dialog on activityes.StartUp" as the second
        // shot gives "02-dialog_on_activityes_StartUp.png".
        File file = new File(out, String.format("%02d-%s.png", ++shots, name.replaceAll("[^A-Za-z_]+", "_")));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("   picture: " + file);
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not visible is skipped with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty field shows its hint in brackets, as a user sees it.
            if (text.length() == 0 && view instanceof EditText && ((EditText) view).getHint() != null) {
                text = "[" + ((EditText) view).getHint() + "]";
            }
            if (text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
