package com.jalvelor.android.emdad.operator.activityes;

import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatDelegate;

import com.jalvelor.android.emdad.operator.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Font size and dark mode are saved and applied to the next screen. */
@RunWith(RobolectricTestRunner.class)
public class Activity_SetingTest {
    @After
    public void tearDown() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private static float themeTextSize(BaseActivity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.textSize, value, true);
        return TypedValue.complexToFloat(value.data);
    }

    @Test
    public void pickedFontSizeAndDarkModeAreSavedAndApplied() {
        ActivityController<Activity_Seting> settings = Robolectric.buildActivity(Activity_Seting.class).setup();
        settings.get().findViewById(R.id.font_big).performClick();
        settings.get().findViewById(R.id.mode_dark).performClick();
        assertEquals("big", settings.get().preferences.getString("FONT_SIZE", null));
        assertEquals("0", settings.get().preferences.getString("DARK_MOOD", null));

        Activity_Login next = Robolectric.buildActivity(Activity_Login.class).setup().get();
        assertEquals(20f, themeTextSize(next), 0f);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                next.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }
}
