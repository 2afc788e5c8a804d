package app.context;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ContextHolder hands the context to listeners added before and after it arrives. */
@RunWith(RobolectricTestRunner.class)
public class ContextHolderTest {
    /**
     * A listener added before attach is told on attach, and one added while attached is told at
     * once. One added after clearContext is never told. Each listener is told exactly once.
     */
    @Test
    public void listenersGetTheContextOnceItIsThere() {
        Context context = RuntimeEnvironment.getApplication();
        ContextHolder holder = new ContextHolder();
        List<String> told = new ArrayList<>();
        holder.addListener(c -> told.add("early"));
        holder.attachContext(context);
        holder.addListener(c -> told.add("late"));
        holder.clearContext();
        holder.addListener(c -> told.add("after clear"));
        assertEquals(List.of("early", "late"), told);
    }
}
