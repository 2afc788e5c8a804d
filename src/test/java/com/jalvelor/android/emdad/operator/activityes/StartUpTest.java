package com.jalvelor.android.emdad.operator.activityes;

import static org.junit.Assert.assertNotNull;

import com.jalvelor.android.emdad.operator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    @Test
    public void opensWithItsLayout() {
        StartUp activity = Robolectric.buildActivity(StartUp.class).setup().get();
        assertNotNull(activity.findViewById(R.id.motion_layout));
    }
}
