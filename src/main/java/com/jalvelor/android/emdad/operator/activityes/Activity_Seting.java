package com.jalvelor.android.emdad.operator.activityes;

import com.jalvelor.android.emdad.operator.R;

import android.os.Bundle;
import android.widget.RadioGroup;

/**
 * Font size (FONT_SIZE: small, mid, big) and dark mode (DARK_MOOD: "0" dark, "1" light, "2"
 * system), shown as saved; a pick is saved and applied by recreating the screen.
 */
public class Activity_Seting extends BaseActivity {
    /**
     * FONT_IDS and FONT_VALUES pair up by index, and so do MODE_IDS and the DARK_MOOD digit.
     * Reordering one array changes what the saved values mean.
     */
    private static final int[] FONT_IDS = {R.id.font_small, R.id.font_mid, R.id.font_big};
    private static final String[] FONT_VALUES = {"small", "mid", "big"};
    private static final int[] MODE_IDS = {R.id.mode_dark, R.id.mode_light, R.id.mode_system};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        RadioGroup fontGroup = findViewById(R.id.font_size_group);
        RadioGroup modeGroup = findViewById(R.id.dark_mode_group);

        String fontSize = preferences.getString("FONT_SIZE", "mid");
        // A saved size other than the three known values leaves no font button checked.
        for (int i = 0; i < FONT_VALUES.length; i++) {
            if (FONT_VALUES[i].equals(fontSize)) fontGroup.check(FONT_IDS[i]);
        }
        // The saved digit indexes MODE_IDS directly, so the stored value must be "0", "1" or "2".
        // With nothing saved, "2" is used and mode_system is checked.
        modeGroup.check(MODE_IDS[Integer.parseInt(preferences.getString("DARK_MOOD", "2"))]);

        // The listeners are set only after the saved state is checked. Otherwise check() would
        // fire them, save the value again and recreate the screen.
        fontGroup.setOnCheckedChangeListener((group, checkedId) -> {
            for (int i = 0; i < FONT_IDS.length; i++) {
                if (FONT_IDS[i] == checkedId) getEditor().putString("FONT_SIZE", FONT_VALUES[i]).apply();
            }
            recreate();
        });
        modeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            for (int i = 0; i < MODE_IDS.length; i++) {
                if (MODE_IDS[i] == checkedId) getEditor().putString("DARK_MOOD", String.valueOf(i)).apply();
            }
            recreate();
        });
    }
}
