package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvelor.android.emdad.operator.Host;
import com.jalvelor.android.emdad.operator.R;
import com.jalvelor.android.emdad.operator.activityes.Activity_Main;

import app.dialog.DialogPresenter;
import app.service.ApiProvider;
import backend.Backend;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Helping another driver, from the home panel's switch. */
@RunWith(RobolectricTestRunner.class)
public class RideFragmentTest {
    private Backend backend;
    private Activity_Main main;
    private RideFragment ride;

    @Before
    public void setUp() throws Exception {
        // A backend is started for each test and stopped in tearDown, so a backend stopped or a
        // request opened in one test does not carry into the next.
        backend = Host.startBackend();
        Host.grantAllPermissions();
        Host.logIn("ali", "ali123");
        main = Host.open(Activity_Main.class);
        // The switch on the slide-up panel opens the help fragment. The tests use its rootView and
        // mapView, so setUp waits until it is resumed.
        main.getSlideUpFragment().rootView.findViewById(R.id.TOGGLE_LAYOUT).performClick();
        Host.waitFor(main, () -> main.getHelpFragment() != null
                && main.getHelpFragment().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED);
        ride = main.getHelpFragment();
    }

    @After
    public void tearDown() {
        Host.stopBackend(backend);
    }

    private String text(int id) {
        return ((TextView) ride.rootView.findViewById(id)).getText().toString();
    }

    private EditText field(int id) {
        return ride.rootView.findViewById(id);
    }

    /** Scrolls the map and waits for its centre's address; returns the address. */
    private String scrollMap() {
        // Moving the map is what fills the address field. Waiting for non-empty text means later
        // steps never read a blank address.
        ride.mapView.scrollBy(20, 20);
        Host.waitFor(main, () -> text(R.id.address_tv).length() > 0);
        return text(R.id.address_tv);
    }

    @Test
    public void mapCentreBecomesTheAddressAndASearchPickShowsThePlace() throws Exception {
        String shown = scrollMap();
        IGeoPoint centre = ride.mapView.getMapCenter();
        // The same centre is sent straight to the backend's reverse endpoint, so the field must
        // show exactly the backend's formatted_address.
        URL reverse = new URL("http://127.0.0.1:" + backend.port() + "/map/reverse?username=ali&password=ali123&lat="
                + centre.getLatitude() + "&lng=" + centre.getLongitude());
        try (InputStream reply = reverse.openStream()) {
            assertEquals(new JSONObject(new String(reply.readAllBytes())).getString("formatted_address"), shown);
        }

        EditText search = field(R.id.address_input);
        search.requestFocus();
        search.setText("tower");
        // The reply is read on OkHttp's thread; the shared list changes only on the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
        // The real-time sleep lets the search reply arrive off the main thread. The main looper
        // has not run since, so the shared list must still be empty.
        Thread.sleep(1500);
        assertEquals(0, RideFragment.results.size());
        RecyclerView results = ride.rootView.findViewById(R.id.result_list);
        // "tower" is expected to give two rows. Picking the first must put its marker at the head
        // of the map's overlays.
        Host.waitFor(main, () -> results.getChildCount() == 2);
        assertEquals("Azadi Tower", ((TextView) results.getChildAt(0).findViewById(R.id.result_primary_text)).getText().toString());
        results.getChildAt(0).findViewById(R.id.result_layout).performClick();
        Host.waitFor(main, () -> !ride.mapView.getOverlays().isEmpty());
        Overlay marker = ride.mapView.getOverlays().get(0);
        assertTrue(marker instanceof Marker);
        assertEquals(35.6997, ((Marker) marker).getPosition().getLatitude(), 1e-6);
    }

    @Test
    public void formRefusesEmptyFieldsThenConfirmSendsTheRequest() {
        scrollMap();
        TextView action = ride.rootView.findViewById(R.id.register_button);
        // The first press only moves the form to its details step, and the button then shows the
        // details label.
        action.performClick();
        assertEquals(main.getString(R.string.details), action.getText().toString());

        // With every field empty, the toast names First name. Once the six text fields are filled,
        // it names the plate, so the four plate parts are checked together after them.
        action.performClick();
        assertEquals("Field First name must be filled in.", ShadowToast.getTextOfLatestToast());
        Host.type(field(R.id.name_input), "Omid");
        Host.type(field(R.id.last_name_input), "Tehrani");
        Host.type(field(R.id.phone_number_input), "09120000000");
        Host.type(field(R.id.car_name_input), "Pride");
        Host.type(field(R.id.car_model_input), "131");
        Host.type(field(R.id.car_color_input), "white");
        action.performClick();
        assertEquals("Field plate must be filled in.", ShadowToast.getTextOfLatestToast());
        Host.type(field(R.id.plate_first_input), "11");
        Host.type(field(R.id.plate_letter_input), "B");
        Host.type(field(R.id.plate_last_3_input), "222");
        Host.type(field(R.id.plate_ir_input), "33");
        // With all fields filled, the button turns to confirm and the summary repeats what was
        // typed.
        action.performClick();
        assertEquals(main.getString(R.string.confirm), action.getText().toString());
        assertEquals("Omid", text(R.id.showName));
        assertEquals("222", text(R.id.showAplScn3));
        assertEquals("white", text(R.id.showCarColor));
        assertEquals("Pride", text(R.id.showCarName));
        assertEquals("131", text(R.id.showCarModel));
        assertEquals("09120000000", text(R.id.showPhoneNumber));

        // Confirming sends the request. The test waits for the result dialog's OK button before
        // checking that the backend holds 1006 open.
        action.performClick();
        Host.waitFor(main, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_result_ok).getVisibility() == View.VISIBLE);
        assertTrue(backend.isOpen("1006"));
        Dialog result = ShadowDialog.getLatestDialog();
        // Dismissing the result must return the activity to the main fragment placed in
        // main_fragment, with its map built.
        result.findViewById(R.id.btn_result_ok).performClick();
        Host.waitFor(main, () -> main.getMainFragment() != null
                && main.getMainFragment() == main.getSupportFragmentManager().findFragmentById(R.id.main_fragment));
        assertNotNull(main.getMainFragment().mapView);
    }

    @Test
    public void aRequestThatCannotBeSentShowsTheErrorAndTheDialogCloses() throws Exception {
        // With the backend stopped, the request cannot be sent. The presenter is driven directly
        // with empty JSON objects.
        backend.stop();
        new DialogPresenter(main.handler).showLoadingDialog(main, new JSONObject(), new JSONObject(), new ApiProvider("ali", "ali123"));
        // A one-slot array lets the lambda record the dialog. Every shown dialog is searched,
        // since the latest one need not be the result dialog.
        Dialog[] shown = new Dialog[1];
        Host.waitFor(main, () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                View ok = dialog.findViewById(R.id.btn_result_ok);
                if (ok != null && ok.getVisibility() == View.VISIBLE) shown[0] = dialog;
            }
            return shown[0] != null;
        });
        Dialog result = shown[0];
        assertEquals(main.getString(R.string.error), ((TextView) result.findViewById(R.id.txt_result)).getText().toString());
        result.findViewById(R.id.btn_result_ok).performClick();
        assertFalse(result.isShowing());
    }

    @Test
    public void confirmWithoutMovingTheMapSendsTheRequest() {
        // Nothing scrolls the map here, so the address field may be empty, and the request must
        // still go out.
        TextView action = ride.rootView.findViewById(R.id.register_button);
        action.performClick();
        int[] ids = {R.id.name_input, R.id.last_name_input, R.id.phone_number_input, R.id.car_name_input, R.id.car_model_input,
                R.id.car_color_input, R.id.plate_first_input, R.id.plate_letter_input, R.id.plate_last_3_input, R.id.plate_ir_input};
        String[] values = {"Omid", "Tehrani", "09120000000", "Pride", "131", "white", "11", "B", "222", "33"};
        for (int i = 0; i < ids.length; i++) Host.type(field(ids[i]), values[i]);
        // Of these two presses, the first leaves the details step for confirm and the second
        // sends.
        action.performClick();
        action.performClick();
        Host.waitFor(main, () -> backend.isOpen("1006"));
    }

    @Test
    public void resumingAgainKeepsOneLocationOverlay() {
        // Resuming a second time must not add a second location overlay.
        assertEquals(1, Host.locationOverlaysAfterResumingTwice(ride, ride.mapView));
    }
}
