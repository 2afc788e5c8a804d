/*
 * Drives a map screen where the operator picks a point, fills a driver and car form, and sends
 * both as a request. Scrolling the map restarts a 1.8 s timer; when it expires, the map centre is
 * reverse-geocoded into the address label and the Task. Typing in the address box restarts a 1.6 s
 * timer; when it expires, a text search runs and the shared results list behind the RecyclerView
 * is filled. A byte state moves a MotionLayout sheet through three steps, and the last step builds
 * two JSON objects for a loading dialog. onCreateView must run bindViews before the map setup, and
 * onResume attaches the button and map listeners.
 */
package app.home;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.EditAdapter;
import app.dialog.DialogPresenter;
import app.service.ApiProvider;
import app.order.SearchRepository;
import app.order.SearchResult;
import app.order.Task;
import app.session.SessionManager;

import com.jalvelor.android.emdad.operator.R;
import com.jalvelor.android.emdad.operator.activityes.Activity_Main;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class RideFragment extends OperatorFragment {


    /**
     * Sheet step shared by both button listeners: 0 is collapsed (endSide), 1 shows the form
     * (middle), 2 shows the summary (midUpSide); only these three values are ever assigned.
     */
    private byte state = 0;
    private final int requestCode = 44;

    private Button toggleButton;
    private TextView addressView;

    /**
     * Form inputs read by isFormValid and saveForm; the licence plate is split over the four plate
     * fields.
     */
    private EditText nameInput, lastNameInput, phoneInput, carNameInput, carModelInput, carColorInput, plateFirstInput,
            plateLast3Input, plateLetterInput, plateIrInput;
    /**
     * Summary labels, written only by fillSummary once the form has been saved.
     */
    private TextView nameView, lastNameView, carModelView, carNameView, phoneView, carColorView, plateFirstView,
            plateLast3View, plateLetterView, plateIrView;

    /**
     * Holds the stored username and password; read in bindViews and read again just before
     * sending.
     */
    private SearchRepository rideStore;
    private Button actionButton;
    private ImageButton locateButton;
    public MapView mapView=  null;
    /**
     * The address timer reads its last fix from whichever instance is current, so it switches to
     * the overlay that onResume installs.
     */
    private MyLocationNewOverlay myLocationOverlay;

    private SessionManager sessionManager;


    private MotionLayout sheetLayout;
    private EditText addressInput;
    /**
     * Static, so it is shared across instances; bindViews assigns a new list each time, and the
     * adapter and focus listener built there hold that list.
     */
    public static ArrayList results;
    public static RecyclerView resultsView;
    private LinearLayoutManager resultLayoutManager;
    private EditAdapter resultAdapter;
    private ApiProvider apiProvider;

    /**
     * The Task being built for the request: location and street come from map scrolls, everything
     * else from saveForm.
     */
    private Task rideSession;

    /**
     * One-shot 1600 ms debounce. Each edit cancels and restarts it, so the search runs 1.6 s after
     * the last change; the 1000 ms ticks do nothing.
     */
    private CountDownTimer addressSearchTimer = new CountDownTimer(1600, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            Log.i("tatata", "S Finished");
            // Empty text skips the search, so clearing the box only clears the list.
            if (!addressInput.getText().toString().equals("")) {
                Log.i("tata", "Searched");

                Location location;
                // Biases the search with the last fix, or with the fixed point the map is first
                // centred on when no fix exists yet.
                if (myLocationOverlay.getLastFix() != null) {
                    location = myLocationOverlay.getLastFix();
                } else {
                    location = new Location("Tehtan");
                    location.setLatitude(35.7219);
                    location.setLongitude(51.3347);
                }

                search(location);
                // This refresh runs at once, before any reply. Because onTextChanged already
                // cleared the list, it shows an empty list until the reply's own posted refresh
                // adds items.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        resultAdapter.notifyDataSetChanged();
                    }
                });
            }

        }

        // Sends the query text and bias location. The reply is parsed on the callback thread, and
        // the items reach the list only through a runnable posted to the handler.
        private void search(Location location) {
            apiProvider.getApi().search(location, addressInput.getText().toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Passes the failed call, the provider, this callback, the activity and the
                    // handler to ApiProvider.FailureHandler, which decides what happens next.
                    new ApiProvider.FailureHandler(call, apiProvider, this, getMainActivity(), handler).handle();
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body = response.body().string();
                    Log.i("tata", body);
                    try {
                        JSONObject object = new JSONObject(body);
                        // The loop runs to the reply's count, not items.length(). A count larger
                        // than the array makes getJSONObject throw JSONException, which lands in
                        // the catch below.
                        int count = object.getInt("count");
                        JSONArray items = object.getJSONArray("items");
                        ArrayList found = new ArrayList();
                        for (int i = 0; i < count; i++) {
                            JSONObject item = items.getJSONObject(i);
                            SearchResult newItem = new SearchResult();
                            Location loc = new Location("adapter");
                            // Category codes: place gives 1, municipal 2, region 3; any other
                            // string leaves the category unset.
                            String category = item.getString("category");
                            if (category.equals("place")) newItem.setCategory(1);
                            if (category.equals("municipal")) newItem.setCategory(2);
                            if (category.equals("region")) newItem.setCategory(3);
                            //get location
                            double lat = item.getJSONObject("location").getDouble("y");
                            // The reply's x is longitude and y is latitude, so
                            // {"x":51.33,"y":35.72} becomes lat 35.72, lng 51.33.
                            double lng = item.getJSONObject("location").getDouble("x");
                            loc.setLatitude(lat);
                            loc.setLongitude(lng);

                            newItem.setLocation(loc);
                            newItem.setTitle(item.getString("title"));
                            newItem.setRegion(item.getString("region"));
                            // Gathered on the callback thread; the shared list is only changed in
                            // the posted refresh below, on the UI thread that reads and clears it.
                            found.add(newItem);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                results.addAll(found);
                                resultAdapter.notifyDataSetChanged();
                            }
                        });

                    } catch (JSONException e) {
                        // A malformed reply is handled like a network failure, starting a retry.
                        onFailure(call, null);
                    }
                }
            });
        }
    };

    /**
     * The pending map-scroll debounce; it is replaced on each scroll, so only the newest one can
     * fire.
     */
    private CountDownTimer mapSearchTimer = null;
    /**
     * Static, so the midSide hint transition is shown once per process rather than once per
     * fragment instance.
     */
    public static boolean hintShown = false;

    public Activity_Main getMainActivity() {
        return this.mainActivity;
    }

    private Activity_Main mainActivity;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * True if either the GPS or the network provider is on. The locate button and the overlay
     * setup in onResume both depend on it.
     */
    public boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getMainActivity().
                getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            return true;
        } else
            return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be set here, before bindViews looks up views in it and before
        // super.onCreateView returns it.
        rootView = inflater.inflate(R.layout.fragment_ride, container, false);
        // Throws ClassCastException if the host is not an Activity_Main; every getMainActivity
        // call below relies on this field.
        this.mainActivity = (Activity_Main) getActivity();

        bindViews();
        // A fresh Task on each view creation, so earlier form data is not carried into a recreated
        // view.
        rideSession = new Task();

        // Registers this fragment with the activity; onDetach clears the help reference only if it
        // still points here.
        this.getMainActivity().setHelpFragment(this);
        this.getMainActivity().setBaseFragment(this);

        if (this.getMainActivity().getSlideUpFragment() != null) {
            this.getMainActivity().refreshSlideHint();
        }
        //Set a place to cache map images
        File file = new File(getMainActivity().getApplicationInfo().dataDir, "MapCash");
        // mkdir returns false when the directory already exists; the result is ignored and the
        // path is used as the tile cache either way.
        file.mkdir();
        Configuration.getInstance().setOsmdroidTileCache(file);
        Configuration.getInstance().setTileDownloadThreads((short) 2);
        Configuration.getInstance().setTileFileSystemThreads((short) 8);
        Configuration.getInstance().setExpirationOverrideDuration(0L);
        Configuration.getInstance().setUserAgentValue("maps");

        Context ctx = getMainActivity().getApplicationContext();

        new SimpleRegisterReceiver(ctx);


        // Touch-only control: built-in zoom buttons are turned off here and hidden again below,
        // and zoom is clamped between 4 and 18.
        mapView.setBuiltInZoomControls(false);
        mapView.setMultiTouchControls(true);
        mapView.setMaxZoomLevel(18.);
        mapView.setMinZoomLevel(4.);
        mapView.setTilesScaledToDpi(true);


        mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);

        mapView.getZoomController().setVisibility(org.osmdroid.views.CustomZoomButtonsController.Visibility.NEVER);

        mapView.setMultiTouchControls(true);
        mapView.getController().setZoom(12.);


        GeoPoint center = new GeoPoint(55.328, 52.328);

        mapView.getController().setZoom(15.5);
        mapView.getController().setCenter(center);
        mapView.getController().setCenter(center);

        // The last setCenter wins, so the map opens on this start point at zoom 15.5.
        GeoPoint startPoint = new GeoPoint( 35.7219, 51.3347);
        IMapController mapController = mapView.getController();
        mapController.setZoom(15.5);
        mapController.setCenter(startPoint);
        // First overlay; the address timer uses it for its last fix until onResume replaces it. It
        // is not yet added to the map.
        myLocationOverlay =new MyLocationNewOverlay(mapView);

        // Replaces the "maps" user agent set above with the app's package name.
        Configuration.getInstance().setUserAgentValue(this.getActivity().getPackageName());

                                    //Configure the map
        ctx =   this.getMainActivity().getApplicationContext();
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));

        this.getMainActivity().setHelpFragment(this);
        // The superclass creates the handler and sets activity, then returns the rootView inflated
        // above.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs mapView.onPause() when the fragment's onPause callback fires.
        mapView.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the reference set in onCreateView so the activity stops pointing at this
        // fragment; a fragment that already replaced this one keeps its place.
        if (this.getMainActivity().getHelpFragment() == this) this.getMainActivity().setHelpFragment(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Coming back resets the sheet to the collapsed step unless it is already there, so a
        // half-finished form returns to state 0.
        if (sheetLayout.getCurrentState() != R.id.endSide) {
            sheetLayout.transitionToState(R.id.endSide);
            Log.i("tata", "onResume: " + sheetLayout.getCurrentState());
            actionButton.setText(getString(R.string.register));
            state = 0;
        }

        // Map listener
        mapView.addMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {

                // Cancelling the pending timer before creating a new one means only the last
                // scroll in a burst triggers a reverse geocode, 1.8 s after it.
                if(mapSearchTimer != null)
                    mapSearchTimer.cancel();
                mapSearchTimer = new CountDownTimer(1800, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        Location location = new Location(
                                "mapSearchStreets"
                        );
                        location.setLongitude(mapView.getMapCenter().getLongitude());
                        location.setLatitude(mapView.getMapCenter().getLatitude());
                        // The centre is stored before the request, so the sent Task keeps this
                        // location even if geocoding fails.
                        rideSession.setLocation(location);

                        apiProvider.getApi().reverseGeocode(location, new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                new ApiProvider.FailureHandler(call, apiProvider, this,
                                        getMainActivity(),
                                        handler).handle();
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                String body = response.body().string();
                                // Parsing and view updates run on the UI thread through the
                                // handler, since OkHttp delivers the response on a background
                                // thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            String address =
                                                    new JSONObject(body).getString("formatted_address");
                                            addressView.setText(address);
                                            rideSession.setStreet(address);
                                        } catch (JSONException e) {
                                            // A reply without formatted_address goes down the same
                                            // failure path as a network error.
                                            onFailure(call, null);
                                        }
                                    }
                                });
                            }
                        });


                    }
                };
                mapSearchTimer.start();

                // Returning false leaves the scroll event unconsumed.
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                return false;
            }
        });

        locateButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
                // When location is off, an info dialog is shown instead of centring the map.
                if (isLocationEnabled()) {

                    myLocationOverlay.enableMyLocation();
                    // Zooms to 16, then animates to the overlay's current position.
                    mapView.getController().setZoom(16);
                    mapView.getController().animateTo(myLocationOverlay.getMyLocation());
                } else {
                    DialogPresenter dialog = new DialogPresenter(getMainActivity().handler);
                    dialog.showInfoDialog(getMainActivity());
                }
            }
        });
        // Replaces the overlay made in onCreateView once; only this one is added to the map, and
        // mapView.onResume() enables it again on later resumes.
        if (isLocationEnabled() && !mapView.getOverlays().contains(myLocationOverlay)) {
            myLocationOverlay = new MyLocationNewOverlay(mapView);
            myLocationOverlay.enableMyLocation();
            mapView.getOverlays().add(myLocationOverlay);
        }
        // Pairs with mapView.onPause in onPause, so the map resumes whenever the fragment does.
        mapView.onResume();
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle steps back one: 1 goes to 0 and 2 goes to 1; state 0 has no case and
                // stays unchanged.
                switch (state) {
                    case 1: {
                        state = 0;
                        sheetLayout.transitionToState(R.id.endSide);
                        actionButton.setText(getString(R.string.register));
                        break;
                    }
                    case 2: {
                        state = 1;
                        sheetLayout.transitionToState(R.id.middle);
                        actionButton.setText(getString(R.string.details));
                        break;
                    }
                }
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action steps forward: 0 opens the form, 1 validates and saves then shows the
                // summary, 2 sends and collapses.
                switch (state) {
                    case 0: {
                        sheetLayout.transitionToState(R.id.middle);
                        actionButton.setText(getString(R.string.details));
                        state = 1;
                        break;
                    }
                    case 1: {
                        // An invalid form keeps state 1; isFormValid has already shown a toast
                        // naming the field.
                        if (isFormValid()) {
                            state = 2;
                            // saveForm parses the plate numbers with Integer.parseInt, so
                            // non-numeric text such as "1a" throws NumberFormatException at this
                            // point.
                            saveForm();
                            sheetLayout.transitionToState(R.id.midUpSide);
                            actionButton.setText(getString(R.string.confirm));
                            // fillSummary reads from rideSession, so it has to come after
                            // saveForm.
                            fillSummary();

                        }
                        break;
                    }
                    case 2: {
                        state = 0;
                        sheetLayout.transitionToState(R.id.endSide);
                        // Sets HomeFragment's static toggleState back to 0 as the request is sent.
                        HomeFragment.toggleState = 0;
                        // The car payload becomes {Name, LastName, PhoneNumber, CarName, CarModle,
                        // CarId:{First2, Letter, Last3, IR}} and the location payload {Lat, Lng,
                        // Type}.
                        JSONObject toSendCar = new JSONObject();
                        JSONObject toSendLoc = new JSONObject();
                        try {
                            toSendCar.put("Name", rideSession.getName());
                            toSendCar.put("LastName", rideSession.getLastName());
                            toSendCar.put("PhoneNumber", rideSession.getPhoneNumber());
                            toSendCar.put("CarName", carNameInput.getText().toString());
                            toSendCar.put("CarModle", rideSession.getCarModel());
                            JSONObject carID = new JSONObject()
                                    .put("First2", rideSession.getCarId().getFirst2())
                                    .put("Letter", rideSession.getCarId().getLetter())
                                    .put("Last3", rideSession.getCarId().getLast3())
                                    .put("IR", rideSession.getCarId().getIr());
                            toSendCar.put("CarId", carID);

                            // getLocation is null until a map scroll has been geocoded; before then
                            // the map centre is sent.
                            if (rideSession.getLocation() == null) {
                                Location centre = new Location("mapSearchStreets");
                                centre.setLatitude(mapView.getMapCenter().getLatitude());
                                centre.setLongitude(mapView.getMapCenter().getLongitude());
                                rideSession.setLocation(centre);
                            }
                            toSendLoc.put("Lat", rideSession.getLocation().getLatitude());
                            toSendLoc.put("Lng", rideSession.getLocation().getLongitude());
                            toSendLoc.put("Type", "SOME");

                        } catch (JSONException e) {
                            // put with a double throws only for NaN or infinite values; any
                            // JSONException is rethrown unchecked.
                            throw new RuntimeException(e);
                        }
                        // Re-reads stored info so the request uses the current username and password.
                        rideStore = getMainActivity().
                                readPersonalInfo(getMainActivity().preferences);
                        DialogPresenter presenter = new DialogPresenter(handler);
                        // The loading dialog gets both payloads and a new ApiProvider built from
                        // the credentials just re-read.
                        presenter.showLoadingDialog(getMainActivity(), toSendLoc, toSendCar, new ApiProvider(
                                rideStore.getUsername(),
                                rideStore.getPassword()
                        ));
                    }
                }
            }
        });
    }

    /**
     * Must run before the map setup in onCreateView, which uses the mapView found here. It also
     * builds the API provider from stored credentials and connects the results list to its adapter
     * and focus listener.
     */
    private void bindViews() {
        nameInput = rootView.findViewById(R.id.name_input);
        lastNameInput = rootView.findViewById(R.id.last_name_input);
        phoneInput = rootView.findViewById(R.id.phone_number_input);
        carNameInput = rootView.findViewById(R.id.car_name_input);
        carModelInput = rootView.findViewById(R.id.car_model_input);
        carColorInput = rootView.findViewById(R.id.car_color_input);


        plateFirstInput = rootView.findViewById(R.id.plate_first_input);
        plateLast3Input = rootView.findViewById(R.id.plate_last_3_input);
        plateLetterInput = rootView.findViewById(R.id.plate_letter_input);
        plateIrInput = rootView.findViewById(R.id.plate_ir_input);

        // The preferences are stored on the activity so this read and the re-read before sending
        // use the same object.
        getMainActivity().preferences = getMainActivity().
                getPreferences(getMainActivity());


        rideStore = getMainActivity().
                readPersonalInfo(getMainActivity().preferences);


        locateButton = rootView.findViewById(R.id.location_button);
        toggleButton = rootView.findViewById(R.id.info_button);
        actionButton = rootView.findViewById(R.id.register_button);
        addressView = rootView.findViewById(R.id.address_tv);

        sheetLayout = rootView.findViewById(R.id.data_frame);
        mapView = rootView.findViewById(R.id.map_view);
        addressInput = rootView.findViewById(R.id.address_input);
        results = new ArrayList();

        apiProvider = new ApiProvider(
                rideStore.getUsername(),
                rideStore.getPassword());
        resultsView = rootView.findViewById(R.id.result_list);
        resultLayoutManager = new LinearLayoutManager(getMainActivity(),
                LinearLayoutManager.VERTICAL, false);

        // The adapter gets the fragment and address input, so picking a result can call back into
        // showResultOnMap and change the text.
        resultAdapter = new EditAdapter(results, getMainActivity(),
                handler, this, addressInput);
        resultsView.setAdapter(resultAdapter);
        resultsView.setLayoutManager(resultLayoutManager);

        // The focus listener is what attaches the text watcher that drives addressSearchTimer.
        addressInput.setOnFocusChangeListener(createFocusListener(addressInput,
                resultAdapter, results));
        sessionManager = new SessionManager(getMainActivity());

        nameView = rootView.findViewById(R.id.showName);
        lastNameView = rootView.findViewById(R.id.showLastName);
        carModelView = rootView.findViewById(R.id.showCarModel);
        carNameView = rootView.findViewById(R.id.showCarName);
        phoneView = rootView.findViewById(R.id.showPhoneNumber);
        carColorView = rootView.findViewById(R.id.showCarColor);
        plateFirstView = rootView.findViewById(R.id.showApl);
        plateLetterView = rootView.findViewById(R.id.showAplCh);
        plateLast3View = rootView.findViewById(R.id.showAplScn3);
        plateIrView = rootView.findViewById(R.id.showApl2);
    }

    /**
     * Checks fields in order and stops at the first empty one. The five text fields are named in
     * the toast by their hint, and the four plate fields share one plate message; the car name
     * field is not checked.
     */
    private boolean isFormValid() {
        ArrayList<EditText> toCheck = new ArrayList<>();

        toCheck.add(nameInput);
        toCheck.add(lastNameInput);
        toCheck.add(phoneInput);
        toCheck.add(carModelInput);
        toCheck.add(carColorInput);

        for (EditText field : toCheck)
            if (field.getText().toString().equals("")) {
                Toast.makeText(getMainActivity(),
                        getString(R.string.field) + " " + field.getHint().toString() + " " +
                                getString(R.string.should_fill), Toast.LENGTH_LONG).show();
                return false;
            }
        // Reuses the same list for the plate fields.
        toCheck.clear();
        toCheck.add(plateLast3Input);
        toCheck.add(plateLetterInput);
        toCheck.add(plateIrInput);
        toCheck.add(plateFirstInput);
        for (EditText field : toCheck)
            if (field.getText().toString().equals("")) {
                Toast.makeText(getMainActivity(),
                        getString(R.string.field) + " " + getString(R.string.plate) + " " +
                                getString(R.string.should_fill), Toast.LENGTH_LONG).show();
                return false;
            }

        return true;
    }

    /**
     * Copies the form into rideSession, with the car colour going into the description. It runs
     * only after isFormValid, so the plate fields are non-empty.
     */
    private void saveForm() {
        rideSession.setName(nameInput.getText().toString());
        rideSession.setLastName(lastNameInput.getText().toString());
        rideSession.setPhoneNumber(phoneInput.getText().toString());
        rideSession.setCarModel(carModelInput.getText().toString());
        Task.CarId car = new Task.CarId();
        // Integer.parseInt drops leading zeros, so "05" is stored as 5 and shown as 5 in the
        // summary.
        car.setFirst2(Integer.parseInt(plateFirstInput.getText().toString()));
        car.setLetter(plateLetterInput.getText().toString());
        car.setLast3(Integer.parseInt(plateLast3Input.getText().toString()));
        car.setIr(Integer.parseInt(plateIrInput.getText().toString()));
        rideSession.setCarId(car);
        rideSession.setDescription(carColorInput.getText().toString());
    }

    /**
     * Each focus change, gained or lost, collapses the panel; the TextWatcher is added to the input
     * on the first one only.
     */
    private View.OnFocusChangeListener createFocusListener
            (EditText input, EditAdapter adapter, ArrayList results) {
        return new View.OnFocusChangeListener() {
            // Per-listener flag that makes sure the watcher is attached to the input once, not on
            // every focus change.
            private boolean watching;

            @Override
            public void onFocusChange(View view, boolean hasFocus) {


                // Collapses the sliding panel on every focus change, whether focus is gained or
                // lost.
                getMainActivity().slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

                // A new watcher is built on every call, but only the first one is ever attached.
                TextWatcher watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // Each edit cancels the pending search, so a burst of typing ends in one
                        // search.
                        addressSearchTimer.cancel();
                        getMainActivity().slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

                        if (!hintShown) {

                            sheetLayout.transitionToState(R.id.midSide);
                            hintShown = true;
                        }

                        Log.i("tatata", "start s Cancel");

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Clearing on every change removes stale results until the new search
                        // reply adds items.
                        results.clear();
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        Log.i("tatata", "start s timwe");
                        // Restarts the 1.6 s countdown after each edit.
                        addressSearchTimer.start();
                    }
                };

                if (!watching) {
                    input.addTextChangedListener(watcher);
                    watching = true;
                }
            }
        };
    }

    /**
     * Fills the summary from the saved form; the car name, which saveForm does not store, is read
     * from its field as the request does.
     */
    private void fillSummary() {

        nameView.setText(rideSession.getName());
        lastNameView.setText(rideSession.getLastName());
        carNameView.setText(carNameInput.getText().toString());
        carModelView.setText(rideSession.getCarModel());
        phoneView.setText(rideSession.getPhoneNumber());
        carColorView.setText(rideSession.getDescription());
        // String.valueOf is needed because setText(int) would treat the plate number as a resource
        // id.
        plateFirstView.setText(String.valueOf(rideSession.getCarId().getFirst2()));
        plateLetterView.setText(rideSession.getCarId().getLetter());
        plateLast3View.setText(String.valueOf(rideSession.getCarId().getLast3()));
        plateIrView.setText(String.valueOf(rideSession.getCarId().getIr()));
    }

    /**
     * Hands the sheet layout and address input to a caller; both stay null until bindViews has run
     * in onCreateView.
     */
    public void attachListener(LayoutBinder listener) {
        listener.bindLayout(sheetLayout, addressInput);
    }

    public void showResultOnMap(final SearchResult result, int iconId) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                // The marker is placed at the result's stored latitude and longitude.
                GeoPoint point = new GeoPoint(result.getLocation().getLatitude(), result.getLocation().getLongitude());
                Marker startMarker = new Marker(mapView);
                startMarker.setPosition(point);
                Log.i("tata", result.getLocation().getLatitude() + result.getLocation().getLongitude() + " ");
                // An anchor of (0.5, 1.0) puts the bottom centre of the icon on the point, so the
                // pin's tip marks the spot.
                startMarker.setAnchor(0.5f, 1.0f);
                startMarker.setInfoWindow(new MarkerInfoWindow(R.layout.my_pointer,
                        mapView));
                startMarker.setTitle("title");
                // A tap re-zooms to 16 and animates to the marker through the activity's handler;
                // returning false leaves the tap unconsumed.
                startMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker, MapView mapView) {
                        getMainActivity().handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        mapView.getController().setZoom(16);
                                        RideFragment.this.mapView.getController().animateTo(point);
                                    }
                                }
                        );
                        return false;
                    }
                });
                // Adding the overlay and moving the camera are posted to the handler; invalidate
                // redraws the map with the new marker.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mapView.getOverlays().add(startMarker);
                        mapView.getController().setZoom(16);
                        mapView.getController().animateTo(point);
                        mapView.invalidate();
                    }
                });

            }
        };
        // Calling run rather than start executes the body on the calling thread; no separate
        // thread is started.
        thread.run();
        thread.interrupt();
    }

    /**
     * Callback through which attachListener passes the sheet layout and the address input.
     */
    public interface LayoutBinder {
        void bindLayout(MotionLayout layout, EditText addressInput);
    }
}
