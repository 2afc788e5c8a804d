package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvelor.android.emdad.operator.Host;
import com.jalvelor.android.emdad.operator.R;
import com.jalvelor.android.emdad.operator.activityes.Activity_FullInfo;
import com.jalvelor.android.emdad.operator.activityes.Activity_Main;
import com.jalvelor.android.emdad.operator.services.GETServiceFindTask;

import app.adapters.ActionAdapter;
import app.order.Task;
import backend.Backend;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The main screen and its task offers, with the task service the switch starts. */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
    private Backend backend;
    private Activity_Main main;
    private MapFragment map;
    private ServiceController<GETServiceFindTask> service;

    @Before
    public void setUp() throws Exception {
        backend = Host.startBackend();
        Host.grantAllPermissions();
        Host.logIn("ali", "ali123");
        // searchResults is static and outlives each test, so it is reset before the screen opens.
        MapFragment.searchResults = null;
        main = Host.open(Activity_Main.class);
        map = main.getMainFragment();
        Host.waitFor(main, () -> true);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        Host.stopBackend(backend);
    }

    private static Location at(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Turns the switch on and creates the service it starts, as the Android host would. */
    private void goOnline() {
        // Robolectric records a started service without creating it, so the service is built from
        // the recorded intent.
        map.serviceButton.performClick();
        Host.waitFor(main, () -> true);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GETServiceFindTask.class.getName(), started.getComponent().getClassName());
        // create() runs only onCreate: login, the callbacks and the location requests.
        service = Robolectric.buildService(GETServiceFindTask.class, started).create();
    }

    /** Reports a fix next to the seeded tasks and waits for the four offers to be shown. */
    private void receiveOffers() {
        LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // This position lies near the seeded tasks, so the backend answers with four offers.
        shadowOf(locationManager).simulateLocation(at(35.7219, 51.3347));
        // row(0) stays null until the list has laid out, so both conditions must hold.
        Host.waitFor(main, () -> map.resultAdapter.getItemCount() == 4 && row(0) != null);
    }

    private View row(int position) {
        RecyclerView.ViewHolder holder = MapFragment.resultsList.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String taskId(int position) {
        return ((ActionAdapter.ActionItem) MapFragment.searchResults.get(position)).getItem().getTaskId();
    }

    @Test
    public void mapAndOperatorCardShowAndTheSwitchGoesOnline() {
        assertEquals(View.VISIBLE, map.mapView.getVisibility());
        assertEquals("Ali", text(map.rootView, R.id.region_view));
        assertEquals("Rahimi", text(map.rootView, R.id.province_view));
        assertEquals("501", text(map.rootView, R.id.city_view));
        assertEquals("12", text(map.rootView, R.id.count_view));
        assertEquals("B", text(map.rootView, R.id.address_view));
        assertEquals("345", text(map.rootView, R.id.score_view));
        assertEquals("67", text(map.rootView, R.id.level_view));
        goOnline();
        assertEquals(main.getString(R.string.service_on), map.serviceLabel.getText().toString());
    }

    @Test
    public void switchAsksForWhatIsMissing() {
        // The switch checks in this order: overlay, then location permission, then an enabled
        // provider. Each missing item stops it before the next check.
        ShadowSettings.setCanDrawOverlays(false);
        map.serviceButton.performClick();
        assertEquals(main.getString(R.string.overlay_permission_required), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Host.nextStarted().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        // The overlay is allowed again, so the switch goes on to the location permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        map.serviceButton.performClick();
        assertTrue(java.util.Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));

        Host.grantAllPermissions();
        LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off the service stays off, and a dialog with btn_info_ok is shown
        // instead.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        map.serviceButton.performClick();
        Host.waitFor(main, () -> ShadowDialog.getLatestDialog() != null);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_info_ok));
        assertEquals(main.getString(R.string.service_off), map.serviceLabel.getText().toString());
    }

    @Test
    public void myLocationButtonCentresTheMapOnTheFix() {
        LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(at(35.7450, 51.3600));
        Host.waitFor(main, () -> true);
        map.rootView.findViewById(R.id.my_location_button).performClick();
        // 1e-3 degrees of latitude is about 111 m.
        Host.waitFor(main, () -> Math.abs(map.mapView.getMapCenter().getLatitude() - 35.7450) < 1e-3);
    }

    @Test
    public void placeSearchShowsSuggestionsAndAPickBecomesAMarker() throws Exception {
        map.rootView.findViewById(R.id.locate_button).performClick();
        EditText search = map.rootView.findViewById(R.id.search_input);
        Host.waitFor(main, () -> search.getVisibility() == View.VISIBLE);
        search.requestFocus();
        search.setText("tower");
        // The reply is read on OkHttp's thread; the shared list changes only on the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
        Thread.sleep(1500);
        assertEquals(0, MapFragment.mapItems.size());
        RecyclerView suggestions = map.rootView.findViewById(R.id.suggestion_list);
        Host.waitFor(main, () -> suggestions.getChildCount() == 2);
        assertEquals("Azadi Tower", text(suggestions.getChildAt(0), R.id.result_primary_text));

        suggestions.getChildAt(0).findViewById(R.id.result_layout).performClick();
        Host.waitFor(main, () -> map.resultCard.getVisibility() == View.VISIBLE);
        assertEquals("Azadi Tower", text(map.rootView, R.id.selected_title));
        boolean marked = false;
        for (Overlay overlay : map.mapView.getOverlays()) {
            // Search markers are named "search" followed by the title, as in "searchAzadi Tower".
            marked |= overlay instanceof Marker && "searchAzadi Tower".equals(((Marker) overlay).getId());
        }
        assertTrue(marked);
    }

    @Test
    public void offersArriveWithTheirCountdownAndAcceptOpensTheCurrentTask() {
        goOnline();
        receiveOffers();
        assertEquals("Battery dead", text(row(0), R.id.task_title));
        assertEquals("The car will not start; the lights were left on.", text(row(0), R.id.task_detail));
        // Waits until the countdown of the first row reads 19.
        Host.waitFor(main, () -> text(row(0), R.id.task_timer).startsWith("19 "));

        row(0).findViewById(R.id.task_accept_button).performClick();
        Intent[] next = new Intent[1];
        // A lambda can assign only into an effectively final holder, so the one-element array
        // keeps the intent it read.
        Host.waitFor(main, () -> (next[0] = Host.nextStarted()) != null);
        assertEquals(Activity_FullInfo.class.getName(), next[0].getComponent().getClassName());
        // The first row is task 1002, which is now ali's active task.
        assertEquals("1002", backend.activeTaskOf("ali"));
    }

    @Test
    public void aTaskAnotherOperatorAcceptedFirstIsRefused() throws Exception {
        goOnline();
        receiveOffers();
        // Another operator claims task 1002 straight from the backend before ali taps accept.
        URL accept = new URL("http://127.0.0.1:" + backend.port() + "/android/toserver/?userstate=220&username=reza&password=reza123&taskid=1002");
        try (InputStream reply = accept.openStream()) {
            // A reply containing "100" means the other operator's claim succeeded.
            assertTrue(new String(reply.readAllBytes()).contains("100"));
        }
        row(0).findViewById(R.id.task_accept_button).performClick();
        Host.waitFor(main, () -> ShadowDialog.getLatestDialog() != null);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_return_main));
        assertEquals("1002", backend.activeTaskOf("reza"));
        assertEquals(null, backend.activeTaskOf("ali"));
    }

    @Test
    public void rejectAndTimeoutPassTheTaskAndRemoveTheRow() {
        goOnline();
        receiveOffers();
        row(0).findViewById(R.id.task_reject_button).performClick();
        // Rejecting removes the row at once, and task 1001 moves to the top.
        Host.waitFor(main, () -> MapFragment.resultsList.getChildCount() == 3);
        assertEquals("1001", taskId(0));

        // Without any tap, the count drops to 2 when the next offer's time runs out.
        Host.waitFor(main, () -> MapFragment.searchResults.size() == 2);

        LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(at(35.7220, 51.3348));
        // A position reported after the removals must not bring the passed tasks back.
        Host.waitFor(main, () -> backend.positionOf("ali")[0] == 35.7220);
        Host.waitFor(main, () -> true);
        assertEquals(2, MapFragment.searchResults.size());
    }

    @Test
    public void anEmptyListRestartsTheService() {
        goOnline();
        receiveOffers();
        // Cleared so only a start that follows the emptied list is counted.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Four rejections empty the four-row list.
        for (int i = 0; i < 4; i++) {
            Host.waitFor(main, () -> row(0) != null);
            row(0).findViewById(R.id.task_reject_button).performClick();
        }
        Host.waitFor(main, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        assertEquals(GETServiceFindTask.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void showOnMapAddsTheTaskMarker() {
        goOnline();
        receiveOffers();
        int before = map.mapView.getOverlays().size();
        row(1).findViewById(R.id.task_map_button).performClick();
        Host.waitFor(main, () -> map.mapView.getOverlays().size() == before + 1);
        Marker marker = (Marker) map.mapView.getOverlays().get(before);
        // The second offer lies at latitude 35.7301.
        assertEquals(35.7301, marker.getPosition().getLatitude(), 1e-6);
    }

    @Test
    public void serviceBroadcastsDoWhatTheReceiverSays() {
        goOnline();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(main);

        // 8012 turns the switch off.
        broadcasts.sendBroadcast(new Intent("8012"));
        Host.waitFor(main, () -> true);
        assertEquals(main.getString(R.string.service_off), map.serviceLabel.getText().toString());

        // 9231 turns the switch back on.
        broadcasts.sendBroadcast(new Intent("9231"));
        Host.waitFor(main, () -> true);
        assertEquals(main.getString(R.string.service_on), map.serviceLabel.getText().toString());

        // 8003 shows the dialog with btn_return_main.
        broadcasts.sendBroadcast(new Intent("8003"));
        Host.waitFor(main, () -> ShadowDialog.getLatestDialog() != null);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_return_main));

        // 9099 opens Activity_FullInfo.
        broadcasts.sendBroadcast(new Intent("9099"));
        Host.waitFor(main, () -> true);
        assertEquals(Activity_FullInfo.class.getName(), Host.nextStarted().getComponent().getClassName());

        // A row is present so the clearing done by 80032 can be checked.
        MapFragment.searchResults.add(new ActionAdapter.ActionItem(new app.order.Task(), 0));
        broadcasts.sendBroadcast(new Intent("80032"));
        Host.waitFor(main, () -> true);
        assertEquals(Activity_FullInfo.class.getName(), Host.nextStarted().getComponent().getClassName());
        assertTrue(MapFragment.searchResults.isEmpty());
    }

    @Test
    public void aMainScreenTheSystemDestroyedNoLongerAnswersTheService() {
        // Only the newly opened screen may react to the broadcast.
        Host.close(main);
        Activity_Main next = Host.open(Activity_Main.class);
        LocalBroadcastManager.getInstance(next).sendBroadcast(new Intent("8003"));
        Host.waitFor(next, () -> ShadowDialog.getLatestDialog() != null);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_return_main));
    }

    @Test
    public void action8001RestartsTheService() {
        // Opening the main screen with action "8001" must start the task service.
        Activity_Main again = Host.open(Activity_Main.class, new Intent().setAction("8001"));
        Host.waitFor(again, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        assertEquals(GETServiceFindTask.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aRowRecycledFromAStateItemShowsNoStateLayout() {
        // One holder is bound first to a state-1 item, then to a state-0 item. The second binding
        // must hide task_state_one again.
        MapFragment.searchResults.add(new ActionAdapter.ActionItem(new Task(), 1));
        MapFragment.searchResults.add(new ActionAdapter.ActionItem(new Task(), 0));
        RecyclerView.ViewHolder holder = map.resultAdapter.onCreateViewHolder(MapFragment.resultsList, 0);
        map.resultAdapter.onBindViewHolder(holder, 0);
        map.resultAdapter.onBindViewHolder(holder, 1);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.task_state_one).getVisibility());
    }

    @Test
    public void aCountdownLeftFromAnEarlierMapRemovesOnlyItsOwnTask() {
        goOnline();
        receiveOffers();
        String second = taskId(1);
        View toggle = main.getSlideUpFragment().rootView.findViewById(R.id.TOGGLE_LAYOUT);
        toggle.performClick();
        Host.waitFor(main, () -> main.getHelpFragment() != null && main.getHelpFragment().isResumed());
        toggle.performClick();
        Host.waitFor(main, () -> main.getMainFragment() != map && main.getMainFragment().isResumed() && row(0) != null);
        // 21 s lets the first countdowns run out. The countdown left from the earlier map must
        // remove only its own task: one row goes, and the second task moves up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(3, MapFragment.searchResults.size());
        assertEquals(second, taskId(0));
    }

    @Test
    public void switchAsksForBackgroundLocationAloneOnceForegroundIsGrantedThenStarts() {
        Application app = RuntimeEnvironment.getApplication();
        // All three location permissions are denied.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        map.serviceButton.performClick();
        List<String> asked = Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Background location is never asked together with foreground location; it is asked alone
        // only once foreground is granted.
        assertFalse(asked.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        map.serviceButton.performClick();
        assertEquals(List.of(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        goOnline();
    }

    @Test
    public void scrollingTheStripToAnOfferMarksItWhereTheTaskIs() {
        goOnline();
        receiveOffers();
        // Both indices are set to 0 so the scroll to 1 counts as a move.
        MapFragment.setCurrentIndex(0);
        MapFragment.setPreviousIndex(0);
        MapFragment.resultsList.smoothScrollToPosition(1);
        ActionAdapter.ActionItem second = (ActionAdapter.ActionItem) MapFragment.searchResults.get(1);
        Host.waitFor(main, () -> second.getOverlay() != null);
        // The marker sits at the task's own latitude and has been added to the map.
        assertEquals(second.getItem().getLocation().getLatitude(), second.getOverlay().getPosition().getLatitude(), 1e-6);
        assertTrue(map.mapView.getOverlays().contains(second.getOverlay()));
    }

    @Test
    public void pausingAndResumingKeepsOneLocationOverlay() {
        // Resuming twice must leave exactly one location overlay.
        assertEquals(1, Host.locationOverlaysAfterResumingTwice(map, map.mapView));
    }
}
