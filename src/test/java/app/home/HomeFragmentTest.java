package app.home;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvelor.android.emdad.operator.Host;
import com.jalvelor.android.emdad.operator.R;
import com.jalvelor.android.emdad.operator.activityes.Activity_Main;
import com.jalvelor.android.emdad.operator.activityes.Activity_Seting;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sun.net.httpserver.HttpServer;

import backend.Backend;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The home panel in the sliding panel of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private Backend backend;
    private Activity_Main main;
    private HomeFragment home;

    @Before
    public void setUp() throws Exception {
        // The backend, permissions and login must all be in place before the screen opens, because
        // the screen loads from them on start.
        backend = Host.startBackend();
        Host.grantAllPermissions();
        Host.logIn("ali", "ali123");
        main = Host.open(Activity_Main.class);
        home = main.getSlideUpFragment();
    }

    @After
    public void tearDown() {
        Host.stopBackend(backend);
    }

    @Test
    public void slidesLoadFromTheServerAndATapOpensTheLink() {
        RecyclerView slides = home.rootView.findViewById(R.id.SLIDE_LIST);
        // Waits for a bound row with a decoded image, since the slides and their images arrive on
        // OkHttp threads.
        Host.waitFor(main, () -> slides.getChildCount() > 0 && slides.getChildAdapterPosition(slides.getChildAt(0)) >= 0
                && ((ImageView) slides.getChildAt(0).findViewById(R.id.list_image)).getDrawable() instanceof BitmapDrawable);
        assertEquals(3, slides.getAdapter().getItemCount());
        String[] links = {"https://example.com/offers/winter-service", "https://example.com/offers/battery-check",
                "https://example.com/news/new-operators"};
        slides.getChildAt(0).findViewById(R.id.list_image).performClick();
        Intent link = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The first visible child need not be at adapter position 0, so the expected link is
        // looked up by its actual position.
        assertEquals(links[slides.getChildAdapterPosition(slides.getChildAt(0))], link.getDataString());
    }

    @Test
    public void settingsAndWebsiteOpenTheirScreens() {
        home.rootView.findViewById(R.id.SETTINGS_LAYOUT).performClick();
        assertEquals(Activity_Seting.class.getName(), Host.nextStarted().getComponent().getClassName());
        home.rootView.findViewById(R.id.WEBSITE_LAYOUT).performClick();
        assertEquals("https://service.example", Host.nextStarted().getDataString());
    }

    private boolean shows(OperatorFragment fragment) {
        // Shown means held in main_fragment and resumed, not merely added.
        return fragment != null && fragment == main.getSupportFragmentManager().findFragmentById(R.id.main_fragment)
                && fragment.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED;
    }

    @Test
    public void switchMovesBetweenTheMapAndTheHelpScreenAndBack() {
        MapFragment map = main.getMainFragment();
        TextView status = home.rootView.findViewById(R.id.STATUS_TEXT);
        home.rootView.findViewById(R.id.TOGGLE_LAYOUT).performClick();
        Host.waitFor(main, () -> shows(main.getHelpFragment()));
        assertEquals(main.getString(R.string.STOP), status.getText().toString());

        home.rootView.findViewById(R.id.TOGGLE_LAYOUT).performClick();
        // Switching back must create a new MapFragment rather than reuse the earlier one.
        Host.waitFor(main, () -> main.getMainFragment() != map && shows(main.getMainFragment()));
        assertEquals(main.getString(R.string.START), status.getText().toString());
    }

    @Test
    public void everyComingSoonTileSaysSo() {
        int[] tiles = {R.id.SERVICE_ONE, R.id.SERVICE_TWO, R.id.SERVICE_THREE, R.id.SERVICE_FOUR, R.id.SERVICE_FIVE, R.id.SERVICE_SIX};
        for (int tile : tiles) {
            ShadowToast.reset();
            home.rootView.findViewById(tile).performClick();
            assertEquals(main.getString(R.string.COMING_SOON), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aSwitchFromTheExpandedPanelCommitsOnceHoweverOftenTheScreenResumed() throws Exception {
        // Two extra resumes must leave exactly one slide listener registered. The check reads the
        // library's private field by name.
        Host.comeBack(main);
        Host.comeBack(main);
        Field listeners = SlidingUpPanelLayout.class.getDeclaredField("mPanelSlideListeners");
        listeners.setAccessible(true);
        assertEquals(1, ((List<?>) listeners.get(main.slidingPanel)).size());

        List<Runnable> commits = new ArrayList<>();
        // Commits are captured instead of run, so the test decides when they happen and can count
        // them.
        ShadowPausedAsyncTask.overrideExecutor(commits::add);
        main.slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        Host.waitFor(main, () -> main.slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED);
        home.rootView.findViewById(R.id.TOGGLE_LAYOUT).performClick();
        Host.waitFor(main, () -> !commits.isEmpty());
        // Collapsed again while it still settles (as the help screen's search field does): the panel reports 0 once more.
        main.slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        // Iterates over a copy in case running a commit queues another. The count below then
        // proves that none was queued.
        for (Runnable commit : new ArrayList<>(commits)) commit.run();
        Host.waitFor(main, () -> shows(main.getHelpFragment()));
        assertEquals(1, commits.size());
    }

    @Test
    public void theHelpScreenOpensWithoutANewInstanceToo() {
        main.showScreen((byte) 20, null, false, false);
        // RideFragment must still end up in main_fragment.
        Host.waitFor(main, () -> main.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof RideFragment);
    }

    /** Lets OkHttp's threads answer for a while, or until the condition holds. */
    private void settle(BooleanSupplier early) {
        // The cap is 1.5 s. The condition only ends the wait early; reaching the deadline is not a
        // failure.
        long end = System.currentTimeMillis() + 1500;
        Host.waitFor(main, () -> early.getAsBoolean() || System.currentTimeMillis() > end);
    }

    @Test
    public void comingBackLoadsTheSlidesAgainWithoutDoublingThem() {
        RecyclerView slides = home.rootView.findViewById(R.id.SLIDE_LIST);
        Host.waitFor(main, () -> slides.getAdapter().getItemCount() == 3);
        Host.comeBack(main);
        // Waits up to 1.5 s for the count to move away from 3, so a second load that appends rows
        // would be seen.
        settle(() -> slides.getAdapter().getItemCount() != 3);
        assertEquals(3, slides.getAdapter().getItemCount());
    }

    @Test
    public void noServerOrAReplyThatIsNoListCrashesNothing() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on OkHttp threads reach the default handler, not the test thread, so
        // they are collected there.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // Loopback, on port 0, lets the system pick a free port.
        HttpServer notAList = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        notAList.createContext("/", exchange -> {
            // The length 2 matches the two bytes of "{}".
            exchange.sendResponseHeaders(200, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("{}".getBytes());
            }
        });
        notAList.start();
        try {
            // Port 1 refuses the connection. The second server answers with an object where a list
            // is expected.
            for (String server : new String[] {"http://127.0.0.1:1", "http://127.0.0.1:" + notAList.getAddress().getPort()}) {
                System.setProperty("emdad.server", server);
                Host.comeBack(main);
                settle(() -> !crashes.isEmpty());
            }
        } finally {
            notAList.stop(0);
            // Restored in finally so a failure here cannot leak the handler into other tests.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(List.of(), crashes);
    }
}
