/*
 * Shows an osmdroid map for the operator with place search, markers for search and task results,
 * and a switch for the GETServiceFindTask background service. onCreateView inflates the layout,
 * stores the activity, runs initViews to bind views and build adapters from stored personal info,
 * then configures osmdroid. onResume wires the buttons, adds the location overlay and restores the
 * service look if the service already runs. Typing restarts a debounce timer whose finish sends a
 * place search; replies are posted through the handler into the static mapItems list behind the
 * suggestion adapter. searchResults, mapItems, both list views and the scroll indices are static,
 * so every instance of this fragment shares them.
 */
package app.home;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvelor.android.emdad.operator.activityes.Activity_Main;
import com.jalvelor.android.emdad.operator.services.GETServiceFindTask;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapAdapter;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import app.adapters.ActionAdapter;
import app.adapters.EditAdapter;
import app.dialog.DialogPresenter;
import helpers.RouteHelper;
import app.order.SearchRepository;
import app.order.SearchResult;
import com.jalvelor.android.emdad.operator.R;
import app.service.ApiProvider;

public class MapFragment extends OperatorFragment {
	/**
	 * Passed as the request code to ActivityCompat.requestPermissions so the permission result can
	 * be matched to this request.
	 */
	private final int requestCode = 44;
    // View References
	public MapView mapView = null;
	public LinearLayout serviceButton;
	public TextView serviceLabel;
	TextView selectedTitle;
	public LinearLayout resultCard;

	// Layout Components
	private ImageView backButton;
	private ImageView locateButton;
	private ImageView closeButton;
	private EditText searchInput;

	// Adapters & Providers
	public static ArrayList searchResults;
	/**
	 * Adapter for the horizontal results list; the scroll listener calls it to cancel and restart
	 * per-item countdowns.
	 */
	public ActionAdapter resultAdapter;
	private EditAdapter suggestionAdapter;
	private ApiProvider placeProvider;
	private SearchRepository repository;



	// Map Items & Markers
	public static ArrayList mapItems;
	/**
	 * Created lazily by updateLocationMarker on the first fix and then only moved.
	 */
	private Marker userMarker;
	/**
	 * Holds the markers added by MarkerAddRunnable so clearSearchMarkers can remove them from the
	 * map later.
	 */
	private List searchMarkers = new ArrayList();

	// Overlays
	private MyLocationNewOverlay locationOverlay;

	// Scroll positions & service state
	private static int previousIndex;
	/**
	 * Static, so the position of the centred result survives fragment recreation and is shared by
	 * every instance; the scroll listener compares it with the visible positions to tell the
	 * scroll direction.
	 */
	private static int currentIndex;
	/**
	 * Set and cleared by serviceConnection; toggleService mode 1 unbinds only while it is true.
	 */
	public boolean serviceBound;
	public static boolean followLocation;
	public Messenger serviceMessenger = null;

	// Layouts
	private LinearLayout bottomPanel;
	private MotionLayout motionLayout;

	// Helpers
	private LinearLayoutManager horizontalLayoutManager;
	private LinearLayoutManager verticalLayoutManager;

	private ImageButton myLocationButton;
	// Other Fields
	private boolean hasLocationPermission = false;
	public static RecyclerView suggestionList;
	public static RecyclerView resultsList;
	private ImageView serviceIcon;
	private RouteHelper routeHelper;
	private TextView regionView, provinceView, cityView, levelView, scoreView, countView, addressView;
	/**
	 * Builds a marker for one search result and hands it to the main thread through
	 * MarkerAddRunnable. showMarker calls run() directly, so the body runs on the caller's thread
	 * and only the map changes are deferred through the handler.
	 */
	private static class MarkerThread extends Thread {
		final MapFragment mapFragment;
		final SearchResult result;
		final int iconId;

		MarkerThread(MapFragment fragment, SearchResult result, int iconId) {
			this.mapFragment = fragment;
			this.result = result;
			this.iconId = iconId;
		}

		@Override
		public void run() {
			GeoPoint point = new GeoPoint(result.getLocation().getLatitude(), result.getLocation().getLongitude());
			Marker marker = new Marker(mapFragment.mapView);

			// Set marker properties
			marker.setPosition(point);
			// The drawable is turned into a 150 by 150 bitmap before it becomes the icon; the
			// anchor below puts the bottom centre of the icon on the point.
			marker.setIcon(mapFragment.getMainActivity().drawableToBitmap(
					mapFragment.getMainActivity().getDrawable(iconId), 150, 150));
			marker.setAnchor(0.5f, 1.0f);
			marker.setInfoWindow(new MarkerInfoWindow(R.layout.marker_bubble, mapFragment.mapView));
			marker.setTitle("title");
			// clearSearchMarkers removes only markers whose id contains "search", so this prefix
			// is what marks the marker for removal.
			marker.setId("search" + result.getTitle());
			marker.setOnMarkerClickListener(new MarkerTapListener(this, point));

			// Post update to main thread
			mapFragment.handler.post(new MarkerAddRunnable(this, marker, point));
		}
	}
	/**
	 * On a tap, posts a runnable that zooms and centres the map on the marker's point; it returns
	 * false, so the tap is not reported as consumed.
	 */
	private static class MarkerTapListener implements Marker.OnMarkerClickListener {
		final MarkerThread markerThread;
		final GeoPoint point;

		MarkerTapListener(MarkerThread thread, GeoPoint point) {
			this.markerThread = thread;
			this.point = point;
		}

		@Override
		public boolean onMarkerClick(Marker marker, MapView mapView) {
			markerThread.mapFragment.getMainActivity().handler.post(
					new MapCenterRunnable(this, mapView));
			return false;
		}
	}

	/**
	 * Zooms to level 16 first and then animates to the stored point, so the camera ends on the
	 * marker at that zoom.
	 */
	private static class MapCenterRunnable implements Runnable {
		final MarkerTapListener tapListener;
		final MapView view;

		MapCenterRunnable(MarkerTapListener tapListener, MapView view) {
			this.tapListener = tapListener;
			this.view = view;
		}

		@Override
		public void run() {
			view.getController().setZoom(16);
			tapListener.markerThread.mapFragment.mapView.getController()
					.animateTo(tapListener.point);
		}
	}

	/**
	 * Runs on the handler's thread and applies a built search marker: switches to the result
	 * state, adds the marker to the map and to searchMarkers, moves the camera and fills and shows
	 * the result card.
	 */
	private static class MarkerAddRunnable implements Runnable {
		final MarkerThread markerThread;
		final Marker marker;
		final GeoPoint point;

		MarkerAddRunnable(MarkerThread thread, Marker marker, GeoPoint point) {
			this.markerThread = thread;
			this.marker = marker;
			this.point = point;
		}

		@Override
		public void run() {
			// Switch to the search result state
			getMotionLayout(markerThread.mapFragment).transitionToState(R.id.state_result);

			// Add marker to the map
			markerThread.mapFragment.mapView.getOverlays().add(marker);
			// Recording the marker here is what lets a later clearSearch remove it from the
			// overlays.
			getSearchMarkers(markerThread.mapFragment).add(marker);

			// Update map camera and UI components
			markerThread.mapFragment.mapView.getController().setZoom(16);
			markerThread.mapFragment.mapView.getController().animateTo(point);
			markerThread.mapFragment.resultCard.setVisibility(View.VISIBLE);
			markerThread.mapFragment.mapView.invalidate();

			// Set title on card
			markerThread.mapFragment.selectedTitle.setText(markerThread.result.getTitle());
			markerThread.mapFragment.resultCard.setVisibility(View.VISIBLE);

			// Set directions click listener
			markerThread.mapFragment.resultCard.setOnClickListener(
					new DirectionsClickListener(this));
		}
	}

	/**
	 * Opens an external map app at the result's location through a geo: URI with ACTION_VIEW.
	 */
	private static class DirectionsClickListener implements View.OnClickListener {

		final MarkerAddRunnable markerAdd;

		DirectionsClickListener(MarkerAddRunnable runnable) {
			this.markerAdd = runnable;
		}

		@Override
		public void onClick(View v) {
			// Prepare geo URI from the result location
			String uri = String.format(
					Locale.ENGLISH,
					"geo:%f,%f",
					markerAdd.markerThread.result.getLocation().getLatitude(),
					markerAdd.markerThread.result.getLocation().getLongitude()
			);

			// Open map intent with direction to the point
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			markerAdd.markerThread.mapFragment.getMainActivity().startActivity(intent);
		}
	}



	/**
	 * Lets other code receive the motion layout, search input, title and result card without
	 * access to the private fields.
	 */
	public interface ViewBinder {
		void bindViews(MotionLayout motionLayout, EditText searchInput,
					   TextView selectedTitle, LinearLayout resultCard);
	}
	/**
	 * From API 29 background location is also required; below that only coarse and fine location
	 * are checked, and all listed permissions must be granted for true.
	 */
	private boolean hasPermissions() {
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return (ContextCompat.checkSelfPermission(getMainActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)
					== PackageManager.PERMISSION_GRANTED)
					&& (ContextCompat.checkSelfPermission(getMainActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
					== PackageManager.PERMISSION_GRANTED)
					&& (ContextCompat.checkSelfPermission(getMainActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED);

		} else {
			return (ContextCompat.checkSelfPermission(getMainActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
					== PackageManager.PERMISSION_GRANTED)
					&& (ContextCompat.checkSelfPermission(getMainActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED);
		}
	}

	/**
	 * Binds views and builds the adapters; mainActivity must already be set because
	 * setupResultsScroll and the adapters use it.
	 */
	private void initViews() {
		// searchResults is static, so a list that already exists is kept across fragment
		// recreation, while mapItems below is replaced on each call.
		if(searchResults==null)
			searchResults = new ArrayList();
		getMainActivity().preferences=getMainActivity().getPreferences(getMainActivity());
		// The repository supplies the credentials used by placeProvider and resultAdapter, so it
		// must be read before either is built.
		this.repository=getMainActivity().readPersonalInfo(getMainActivity().preferences);
		myLocationButton=rootView.findViewById(R.id.my_location_button);
		this.selectedTitle = rootView.findViewById(R.id.selected_title);
		this.resultCard = rootView.findViewById(R.id.result_card);
		this.backButton = rootView.findViewById(R.id.back_button);
		this.motionLayout = rootView.findViewById(R.id.motion_layout);
		this.mapView = rootView.findViewById(R.id.map_view);
		this.serviceButton = rootView.findViewById(R.id.service_button);
		this.serviceLabel = rootView.findViewById(R.id.service_label);
		this.locateButton = rootView.findViewById(R.id.locate_button);
		this.closeButton = rootView.findViewById(R.id.close_button);
		this.searchInput = rootView.findViewById(R.id.search_input);

		mapItems = new ArrayList();
		this.placeProvider = new ApiProvider(repository.getUsername(), repository.getPassword());
		// Initialize RecyclerView for results
		resultsList = rootView.findViewById(R.id.results_list);

		// Setup horizontal scrolling for search results
		setupResultsScroll(searchResults, mainActivity);

		// Set up adapter for results list
		resultAdapter = new ActionAdapter(
				searchResults,
				getMainActivity(),
				this.repository.getUsername(),
				this.repository.getPassword()
		);
		resultsList.setLayoutManager(horizontalLayoutManager);
		resultsList.setAdapter(resultAdapter);

		// Setup suggestion RecyclerView
		suggestionList = rootView.findViewById(R.id.suggestion_list);
		verticalLayoutManager = new LinearLayoutManager(getMainActivity(),
				LinearLayoutManager.VERTICAL, false);

		// The suggestion adapter shares the mapItems list that the search callback fills and the
		// text watcher clears.
		suggestionAdapter = new EditAdapter(
				mapItems,
				getMainActivity(),
				handler,
				this,
				searchInput
		);
		suggestionList.setAdapter(suggestionAdapter);
		suggestionList.setLayoutManager(verticalLayoutManager);

		// Focus listener for search input
		searchInput.setOnFocusChangeListener(
				createFocusListener(searchInput, suggestionAdapter, mapItems));
		routeHelper= new RouteHelper(getMainActivity());
		this.bottomPanel = rootView.findViewById(R.id.bottom_panel);
		this.serviceIcon=rootView.findViewById(R.id.service_icon);
		this.regionView = rootView.findViewById(R.id.region_view);
		this.cityView = rootView.findViewById(R.id.city_view);
		this.provinceView = rootView.findViewById(R.id.province_view);
		this.scoreView = rootView.findViewById(R.id.score_view);
		this.countView = rootView.findViewById(R.id.count_view);
		this.addressView = rootView.findViewById(R.id.address_view);
		this.levelView = rootView.findViewById(R.id.level_view);

		// The cards are filled from the stored personal info and the parts of its car id; getCarId
		// must not return null here.
		regionView.setText(repository.getName());
		cityView.setText(repository.getId());
		provinceView.setText(repository.getLastName());
		scoreView.setText(String.valueOf(repository.getCarId().getLast3()));
		countView.setText(String.valueOf(repository.getCarId().getFirst2()));

		addressView.setText(repository.getCarId().getLetter());
		levelView.setText(String.valueOf(repository.getCarId().getIr()));
	}

	/**
	 * Sets the map background and the colours osmdroid draws behind and across tiles that are
	 * still loading.
	 */
	private void styleMap(MapView mapView){

		mapView.setBackgroundColor(getResources().getColor(R.color.white));
		mapView.getOverlayManager().getTilesOverlay().setLoadingBackgroundColor(getResources().getColor(R.color.colorPrimary));
		mapView.getOverlayManager().getTilesOverlay().setLoadingLineColor(getResources().getColor(R.color.loading_line));
	}

	/**
	 * Builds the horizontal layout manager and a listener that keeps one result centred: each time
	 * the scroll state changes it snaps to a fully visible item, shows that item's marker and
	 * restarts the countdown for its task.
	 */
	private void setupResultsScroll(ArrayList searchResults, Context context) {
		LinearLayoutManager finalHorizontalLayoutManager = new LinearLayoutManager(context,
				LinearLayoutManager.HORIZONTAL,false);
		horizontalLayoutManager=finalHorizontalLayoutManager;
		resultsList.setLayoutManager(finalHorizontalLayoutManager);
		resultsList.addOnScrollListener( new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);

				// Scrolled forward: say currentIndex is 0 and item 2 becomes the last fully
				// visible one; currentIndex and previousIndex both become 2, the list snaps to 2
				// and item 2's marker and countdown take over.
				if(getCurrentIndex() < finalHorizontalLayoutManager.findLastCompletelyVisibleItemPosition()){
					setCurrentIndex(finalHorizontalLayoutManager.findLastCompletelyVisibleItemPosition());
					recyclerView.smoothScrollToPosition(getCurrentIndex());
					setPreviousIndex(getCurrentIndex());
					// Items get their marker lazily; previousIndex was just set to currentIndex,
					// so the new marker is placed at the item's own location.
					if(((ActionAdapter.ActionItem)(searchResults.get(getCurrentIndex()))).getOverlay() == null){
						((ActionAdapter.ActionItem)(searchResults.get(getCurrentIndex()))).
								setOverlay(new Marker(mapView));

						((ActionAdapter.ActionItem)(searchResults.get(getCurrentIndex()))).
								getOverlay().setPosition(new GeoPoint(((ActionAdapter.ActionItem)(searchResults.
										get(getPreviousIndex()))).getItem().getLocation()));
					}
					showResultMarker(((ActionAdapter.ActionItem)(searchResults.get(getCurrentIndex()))).getOverlay(),getCurrentIndex());
					// Only one countdown runs: all timers are cancelled before the newly selected
					// item's timer starts with its task id and view.
					resultAdapter.cancelTimers();
					resultAdapter.startCountdown(finalHorizontalLayoutManager.findLastCompletelyVisibleItemPosition(),((ActionAdapter.ActionItem)(MapFragment.searchResults.get(finalHorizontalLayoutManager.findLastCompletelyVisibleItemPosition()))).getItem().getTaskId(),finalHorizontalLayoutManager.findViewByPosition(finalHorizontalLayoutManager.findLastCompletelyVisibleItemPosition()));
				}
				else if(getPreviousIndex() > finalHorizontalLayoutManager.findFirstCompletelyVisibleItemPosition()){
					setPreviousIndex(finalHorizontalLayoutManager.findFirstCompletelyVisibleItemPosition());
					recyclerView.smoothScrollToPosition(getPreviousIndex());
					setCurrentIndex(getPreviousIndex());
					if(((ActionAdapter.ActionItem)(searchResults.get(getPreviousIndex()))).getOverlay() == null){
						((ActionAdapter.ActionItem)(searchResults.get(getPreviousIndex()))).
								setOverlay(new Marker(mapView));

						((ActionAdapter.ActionItem)(searchResults.get(getPreviousIndex()))).
								getOverlay().setPosition(new GeoPoint(((ActionAdapter.ActionItem)(searchResults.
										get(getPreviousIndex()))).getItem().getLocation()));
					}
					showResultMarker(((ActionAdapter.ActionItem)(searchResults.get(getPreviousIndex()))).getOverlay(),getPreviousIndex());
					resultAdapter.cancelTimers();
					resultAdapter.startCountdown(getPreviousIndex(),((ActionAdapter.ActionItem)(MapFragment.searchResults.get(getPreviousIndex()))).getItem().getTaskId(),finalHorizontalLayoutManager.findViewByPosition(getPreviousIndex()));
					finalHorizontalLayoutManager.findViewByPosition(getPreviousIndex());
				}

			}
		});

		// Stored again so the field matches the manager attached to resultsList.
		this.horizontalLayoutManager = finalHorizontalLayoutManager;
	}

	static int getPreviousIndex() {
		return previousIndex;
	}

	static int getCurrentIndex() {
		return currentIndex;
	}

	static void setPreviousIndex(int previousIndex) {
		MapFragment.previousIndex = previousIndex;
	}

	static void setCurrentIndex(int currentIndex) {
		MapFragment.currentIndex = currentIndex;
	}

	/**
	 * Removes from the map only those listed markers whose id contains "search", then empties the
	 * whole list either way.
	 */
	private void clearSearchMarkers() {
		// Remove search markers from the map
		for (Object item : searchMarkers) {
			Marker marker = (Marker) item;
			boolean isSearchMarker = marker.getId().contains("search");
			if (isSearchMarker) {
				mapView.getOverlays().remove(marker);
			}
		}

		// Clear stored marker list and refresh map
		searchMarkers.clear();
		// Used here to refresh the map after the overlays change.
		mapView.onResume();
	}

	/**
	 * Asks only for the permissions not yet granted; if all are granted, no request is made.
	 */
	private void requestPermissions(ArrayList permissions) {
		ArrayList notGrantedPermissions = new ArrayList();

		for (String permission : (ArrayList<String>) permissions) {
			boolean isGranted = ContextCompat.checkSelfPermission(getMainActivity(), permission)
					== PackageManager.PERMISSION_GRANTED;

			if (!isGranted) {
				notGrantedPermissions.add(permission);
			}
		}

		if (notGrantedPermissions.size() > 0) {
			// An empty array lets toArray allocate a String array of the right size.
			String[] notGrantedArray = new String[0];
			ActivityCompat.requestPermissions(getMainActivity(),
					(String[]) notGrantedPermissions.toArray(notGrantedArray)
					, requestCode);
		}
	}

	/**
	 * Returns a focus listener that, on first focus, attaches a text watcher making the search
	 * wait for a pause in typing.
	 */
	private View.OnFocusChangeListener createFocusListener(
			EditText searchInput,
			EditAdapter suggestionAdapter,
			ArrayList mapItems) {

		// Return a focus change listener that watches for text changes
		return new View.OnFocusChangeListener() {
			private boolean watching;

			@Override
			public void onFocusChange(View view, boolean hasFocus) {

				// Create a text change watcher for live suggestion updates
				TextWatcher textWatcher = new TextWatcher() {

					// Each finished edit restarts the 1600 ms timer, so a search fires only 1600
					// ms after the last keystroke.
					@Override
					public void afterTextChanged(Editable editable) {
						getSearchTimer(MapFragment.this).start();
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						// Cancelling before every change keeps a timer started by an earlier
						// keystroke from firing mid-typing.
						getSearchTimer(MapFragment.this).cancel();
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Each change drops the old suggestions, the search markers and the result
						// card before the new search.
						mapItems.clear();
						clearSearch(MapFragment.this);
						resultCard.setVisibility(View.GONE);
						suggestionAdapter.notifyDataSetChanged();
					}
				};

				// Only the first focus change adds the watcher, so each keystroke runs it once.
				if (!watching) {
					searchInput.addTextChangedListener(textWatcher);
					watching = true;
				}
			}
		};
	}

	/**
	 * Debounce timer for the search box: 1600 ms total with ticks every 1000 ms that do nothing;
	 * all the work is in onFinish.
	 */
	private CountDownTimer searchTimer = new CountDownTimer(1600, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			// Not used in current implementation
		}

		@Override
		public void onFinish() {
			String query = searchInput.getText().toString();

			// An empty box sends no request.
			if (!query.equals("")) {
				Location location;

				// The search is centred on the overlay's last fix, or on fixed fallback
				// coordinates when there is no fix yet.
				if (locationOverlay.getLastFix() != null) {
					location = locationOverlay.getLastFix();
				} else {
					location = new Location("Tehtan");
					location.setLatitude(35.7219);
					location.setLongitude(51.3347);
				}

				searchPlaces(location);

				suggestionAdapter.notifyDataSetChanged();
			}
		}

		private void searchPlaces(Location location) {
			placeProvider.getApi().search(location, searchInput.getText().toString(), new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					// The failure handler gets the call, provider, this callback, the activity and
					// handler; its behaviour is defined in ApiProvider.
					new ApiProvider.FailureHandler(call, getPlaceProvider(MapFragment.this), this,
							getMainActivity(), handler).handle();
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					String jsonString = response.body().string();

					try {
						JSONObject jsonResponse = new JSONObject(jsonString);
						int itemCount = jsonResponse.getInt("count");
						JSONArray items = jsonResponse.getJSONArray("items");
						ArrayList found = new ArrayList();

						// The loop runs to "count", not to items.length(); if count is larger than
						// the array, getJSONObject throws and the reply is handled like a network
						// failure below.
						for (int i = 0; i < itemCount; i++) {
							JSONObject item = items.getJSONObject(i);
							SearchResult result = new SearchResult();
							Location searchLocation = new Location("adapter");

							// "place" maps to category 1, "municipal" to 2 and "region" to 3; any
							// other string leaves the category as SearchResult sets it by default.
							String category = item.getString("category");

							if (category.equals("place")) {
								result.setCategory(1);
							}
							if (category.equals("municipal")) {
								result.setCategory(2);
							}
							if (category.equals("region")) {
								result.setCategory(3);
							}

							// The reply gives coordinates as x and y; y is read as latitude and x
							// as longitude.
							double latitude = item.getJSONObject("location").getDouble("y");
							double longitude = item.getJSONObject("location").getDouble("x");

							searchLocation.setLatitude(latitude);
							searchLocation.setLongitude(longitude);

							result.setLocation(searchLocation);
							result.setTitle(item.getString("title"));
							result.setRegion(item.getString("region"));
							// Results are gathered on the callback thread and handed to the shared
							// mapItems list through the handler, because the main thread reads and
							// clears it.
							found.add(result);
						}

						handler.post(new Runnable() {
							@Override
							public void run() {
								mapItems.addAll(found);
								suggestionAdapter.notifyDataSetChanged();
							}
						});

					} catch (JSONException exception) {
						// A malformed reply goes to the same failure path as a network error, with
						// a null exception.
						onFailure(call, null);
					}
				}

			});
		}

	};




	/**
	 * Static bridge so the anonymous locationListener can move the user marker.
	 */
	static void updateLocation(MapFragment mapFragment, Location currentBestLocation) {
		mapFragment.updateLocationMarker(currentBestLocation);
	}

	/**
	 * Places the user marker at the given location, creating it on first use, and jumps the map
	 * centre there without animation.
	 */
	private void updateLocationMarker(Location location) {
		GeoPoint currentPosition = new GeoPoint(
				location.getLatitude(),
				location.getLongitude()
		);

		// Create marker if it doesn't exist
		if (userMarker == null) {
			Drawable icon = getResources()
					.getDrawable(R.drawable.white_location_overlay);

			userMarker = new Marker(mapView);
			// Anchoring at the bottom centre puts the tip of the pin on the location.
			userMarker.setAnchor(0.5f, 1.0f);
			userMarker.setIcon(icon);

			mapView.getOverlays().add(userMarker);
		}

		// Move marker and center the map on it
		userMarker.setPosition(currentPosition);
		mapView.getController().setCenter(currentPosition);
	}

	/**
	 * Forwards each location change to updateLocation, which moves the user marker and recentres
	 * the map.
	 */
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			updateLocation(MapFragment.this, location);
		}
	};
	/**
	 * Has no overrides, so every map event it receives is ignored.
	 */
	private MapAdapter emptyCallback = new MapAdapter() {
	};
	private Activity_Main mainActivity;

	public MapFragment() {
		super();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with mapView.onResume in onResume so the map pauses its work with the fragment.
		mapView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Views are looked up again only when serviceButton is still unset.
		if (serviceButton == null) {
			initViews();
		}

		// Animate motion layout to initial state
		this.motionLayout.transitionToState(R.id.state_idle);

		// Check if the service is already running
		if (mainActivity.isServiceRunning(GETServiceFindTask.class)) {
			// When the service is already running the active look is set and toggleService(0)
			// binds to it again so serviceBound and serviceMessenger are set.
			bottomPanel.setBackgroundResource(R.drawable.panel_active);
			serviceButton.setBackgroundResource(R.drawable.button_active);
			serviceIcon.setBackgroundResource(R.drawable.button_active);
			serviceLabel.setText(R.string.service_on);
			toggleService(0);
		}

		locateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Sets the static followLocation flag, opens the search state, collapses the
				// sliding panel and puts focus in the search box.
				followLocation = true;

				getMotionLayout(MapFragment.this).transitionToState(R.id.state_search);
				getMainActivity().slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
				getSearchInput(MapFragment.this).requestFocus(View.FOCUS_BACKWARD);

			}
		});

		serviceIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMotionLayout(MapFragment.this).transitionToState(R.id.state_idle);
			}
		});

		myLocationButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With GPS or network location on, the overlay starts tracking, zooms in over 1000
				// ms and animates to the current location; otherwise an info dialog opens.
				if(isLocationEnabled()){
					getLocationOverlay(MapFragment.this).enableMyLocation();
					mapView.getController().zoomIn(1000L);
					mapView.getController().animateTo(getLocationOverlay(MapFragment.this).getMyLocation());
				}
				else {
					DialogPresenter dialogPresenter = new DialogPresenter(
							getMainActivity().handler);
					dialogPresenter.showInfoDialog(getMainActivity());
				}

			}
		});
		// Refreshes the results list when shared results survived from an earlier instance.
		if(searchResults.size()>0)resultAdapter.notifyDataSetChanged();
		// The location overlay is created and added once while location is on; on later resumes
		// mapView.onResume() enables it again.
		if (isLocationEnabled() && !mapView.getOverlays().contains(locationOverlay)) {
			locationOverlay = new MyLocationNewOverlay(this.mapView);
			locationOverlay.enableMyLocation();
			mapView.getOverlays().add(locationOverlay);
		}

		serviceButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A running service asks for confirmation before stopping; a stopped one
						// is started with mode 0.
						if (getMainActivity().isServiceRunning(GETServiceFindTask.class)) {
							DialogPresenter dialogPresenter = new DialogPresenter(handler);
							dialogPresenter.showCancelDialog(MapFragment.this);
						} else {
							if (!getMainActivity().isServiceRunning(GETServiceFindTask.class)) {
								toggleService(0);
							}
						}
					}
				});

		mapView.onResume();

		// Back returns to the idle state and removes the search markers.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMotionLayout(MapFragment.this).transitionToState(R.id.state_idle);
				clearSearch(MapFragment.this);
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close moves to the closed state and collapses the activity's sliding panel.
				getMotionLayout(MapFragment.this).transitionToState(R.id.state_closed);
				getMainActivity().slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
			}
		});
	}


	/**
	 * Static helpers below let the nested and anonymous classes reach this instance's private
	 * state.
	 */
	static void clearSearch(MapFragment mapFragment) {
		mapFragment.clearSearchMarkers();
	}

	static LinearLayout getBottomPanel(MapFragment mapFragment) {
		return mapFragment.bottomPanel;
	}

	static EditText getSearchInput(MapFragment mapFragment) {
		return mapFragment.searchInput;
	}

	static ImageView getServiceIcon(MapFragment mapFragment) {
		return mapFragment.serviceIcon;
	}

	static EditAdapter getSuggestionAdapter(MapFragment mapFragment) {
		return mapFragment.suggestionAdapter;
	}

	static MyLocationNewOverlay getLocationOverlay(MapFragment mapFragment) {
		return mapFragment.locationOverlay;
	}

	static ApiProvider getPlaceProvider(MapFragment mapFragment) {
		return mapFragment.placeProvider;
	}

	static MotionLayout getMotionLayout(MapFragment mapFragment) {
		return mapFragment.motionLayout;
	}

	static CountDownTimer getSearchTimer(MapFragment mapFragment) {
		return mapFragment.searchTimer;
	}

	static List getSearchMarkers(MapFragment mapFragment) {
		return mapFragment.searchMarkers;
	}


	public void bindViews(ViewBinder binder) {
		binder.bindViews(this.motionLayout, this.searchInput, this.selectedTitle, this.resultCard);
	}

	/**
	 * Runs MarkerThread's body directly on the calling thread, then interrupts the thread object.
	 */
	public void showMarker(SearchResult result, int iconId) {
		Thread thread = new MarkerThread(this, result, iconId);
		thread.run();
		thread.interrupt();
	}

	/**
	 * Styles a result item's marker and a tap handler that scrolls the results list to that item,
	 * posts the map changes to the handler and stores the marker on searchResults at index; run()
	 * is called directly, so this happens on the calling thread.
	 */
	public void showResultMarker(Marker result, int index) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				result.setIcon(MapFragment.this.getMainActivity().drawableToBitmap(
						MapFragment.this.getMainActivity().getDrawable(
								R.drawable.result_marker),
						150,
						150));
				result.setAnchor(0.5f, 1.0f);
				result.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker, MapView view) {
						MapFragment.this.getMainActivity().handler.post(new Runnable() {
							@Override
							public void run() {
								view.getController().setZoom(16);
								// A tap on the marker scrolls the results list to its item, which
								// in turn lets the scroll listener select it.
								MapFragment.resultsList.smoothScrollToPosition(index);
								MapFragment.this.mapView.getController().animateTo(marker.getPosition());
							}
						});
						return false;
					}
				});

				MapFragment.this.handler.post(new Runnable() {
					@Override
					public void run() {
						MapFragment.this.mapView.getOverlays().add(result);
						MapFragment.this.mapView.getController().setZoom(16);
						MapFragment.this.mapView.getController().animateTo(result.getPosition());
						MapFragment.this.mapView.invalidate();
					}
				});

				((ActionAdapter.ActionItem) (MapFragment.searchResults.get(index))).setOverlay(
						result);
			}
		};
		thread.run();
		thread.interrupt();
	}

	public Activity_Main getMainActivity() {
		return mainActivity;
	}

	/**
	 * True if either the GPS or the network provider is enabled.
	 */
	public boolean isLocationEnabled() {
		LocationManager locationManager = (LocationManager)
				getMainActivity()
						.getSystemService(Context.LOCATION_SERVICE);

		return locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Checks in order: overlay permission, then location permissions, then enabled location; only
	 * when all pass is the mode applied, through the handler. Mode 0 binds, starts and shows the
	 * active look; mode 1 unbinds if bound, stops and shows the inactive look; any other mode does
	 * nothing.
	 */
	public void toggleService(int mode) {
		if (!Settings.canDrawOverlays(getMainActivity())) {
			String message = getString(R.string.overlay_permission_required);
			Toast.makeText(getMainActivity(), message, Toast.LENGTH_SHORT).show();
			// Without overlay permission the user is sent to the system screen for this package
			// and nothing else happens on this call.
			startActivity(new Intent(
					Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.fromParts("package", getMainActivity().getPackageName(), null)));
		} else if (hasPermissions()) {
			if (isLocationEnabled()) {
				Runnable serviceRunnable = new Runnable() {
					@Override
					public void run() {
						switch (mode) {
							case 0: {
								Intent serviceIntent = new Intent(getMainActivity(), GETServiceFindTask.class);
								getMainActivity().bindService(
										serviceIntent,
										serviceConnection,
										Context.BIND_AUTO_CREATE);
								getMainActivity().startService(serviceIntent);

								getBottomPanel(MapFragment.this)
										.setBackgroundResource(R.drawable.panel_active);

								serviceButton
										.setBackgroundResource(R.drawable.button_active);

								getServiceIcon(MapFragment.this)
										.setBackgroundResource(R.drawable.icon_active);

								serviceLabel.setText(R.string.service_on);
								break;
							}
							case 1: {
								Intent serviceIntent = new Intent(getMainActivity(), GETServiceFindTask.class);
								if (serviceBound) {
									getMainActivity().unbindService(serviceConnection);
									serviceBound = false;
								}
								getMainActivity().stopService(serviceIntent);

								getBottomPanel(MapFragment.this)
										.setBackgroundResource(R.drawable.panel_inactive);

								serviceButton
										.setBackgroundResource(R.drawable.button_inactive);

								getServiceIcon(MapFragment.this)
										.setBackgroundResource(R.drawable.icon_inactive);

								serviceLabel.setText(R.string.service_off);
								break;
							}
						}
					}
				};
				this.handler.post(serviceRunnable);
			} else {
				// Permissions are held but location is off, so the user gets the info dialog.
				DialogPresenter dialogPresenter = new DialogPresenter(
						handler);
				dialogPresenter.showInfoDialog(getMainActivity());
			}
		} else {
			ArrayList permissionsToRequest = new ArrayList();
			// From API 30 on the system ignores background location asked for with other
			// permissions, so it is asked for alone once foreground location is granted.
			boolean foregroundGranted = ContextCompat.checkSelfPermission(getMainActivity(),
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
			// Example: on API 31 without fine location this asks for coarse, fine and storage
			// only; after fine is granted the next call asks for background alone. On API 29 all
			// four are asked at once; below 29, three.
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !foregroundGranted) {
				permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);
				permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
				permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}

			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R || foregroundGranted)) {
				permissionsToRequest.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
			}

			this.requestPermissions(permissionsToRequest);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView must be set before initViews, which finds every view through it.
		this.rootView = inflater.inflate(R.layout.main_map_fragment, container, false);

		// mainActivity is assigned before initViews, which reads it.
		this.mainActivity = (Activity_Main) this.getActivity();
		this.initViews();

		// Register fragment with main activity
		this.mainActivity.setMainFragment(this);
		this.mainActivity.setBaseFragment(this);

		// The slide hint is refreshed only when the activity already holds a slide-up fragment.
		if (this.mainActivity.getSlideUpFragment() != null) {
			getMainActivity().refreshSlideHint();
		}

		// Prepare local map cache directory
		File mapCacheDir = new File(
				this.mainActivity.getApplicationInfo().dataDir,
				"MapCash");
		mapCacheDir.mkdir();

		// Configure map settings
		Configuration.getInstance().setOsmdroidTileCache(mapCacheDir);
		// Two threads download tiles and eight read and write the file cache; an expiration
		// override of 0 is passed to osmdroid.
		Configuration.getInstance().setTileDownloadThreads((short) 2);
		Configuration.getInstance().setTileFileSystemThreads((short) 8);
		Configuration.getInstance().setExpirationOverrideDuration(0L);
		Configuration.getInstance().setUserAgentValue("maps");

		new SimpleRegisterReceiver(this.mainActivity.getApplicationContext());

		// Configure MapView
		this.mapView.setBuiltInZoomControls(false);
		this.mapView.setMultiTouchControls(true);
		this.mapView.setMaxZoomLevel(18d);
		this.mapView.setMinZoomLevel(4D);
		this.mapView.setTilesScaledToDpi(true);

		ColorMatrix matrix = new ColorMatrix();

		// Brightness offset of -75 per color channel; the resulting filter is not applied
		matrix.set(new float[]{
				1, 0, 0, 0, -75,
				0, 1, 0, 0, -75,
				0, 0, 1, 0, -75,
				0, 0, 0, 1, 0
		});

		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		this.mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
		this.mapView.getZoomController()
				.setVisibility(CustomZoomButtonsController.Visibility.NEVER);
		this.mapView.setMultiTouchControls(true);
		this.mapView.getController().setZoom(12d);
		// Several zoom and centre calls follow; the last ones win, so the map opens at zoom 15.5
		// on startPoint.
		GeoPoint geoPoint = new GeoPoint(55.328, 52.328);
		this.mapView.getController().setZoom(15.5d);

		this.mapView.getController().setCenter(geoPoint);

		this.mapView.getController().setCenter(geoPoint);
		GeoPoint startPoint = new GeoPoint(35.7219, 51.3347);
		IMapController mapController = this.mapView.getController();
		mapController.setZoom(15.5);
		mapController.setCenter(startPoint);
		this.locationOverlay = new MyLocationNewOverlay(this.mapView);
		// Replaces the user agent set above with the app's package name.
		Configuration.getInstance().setUserAgentValue(this.getActivity().getPackageName());

		// Load map configuration from preferences
		Context consumerContext = this.mainActivity.getApplicationContext();
		Configuration.getInstance().load(
				consumerContext,
				PreferenceManager.getDefaultSharedPreferences(consumerContext));

		// Style the map view
		this.styleMap(this.mapView);

		// The view returned is the one the base class gives back; rootView was set above for it.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Tracks the binding made by toggleService mode 0: connecting keeps a Messenger for the
	 * service and sets serviceBound, disconnecting clears both.
	 */
	public ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Convert binder to messenger and mark as connected
			serviceMessenger = new Messenger(service);
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clear messenger and mark as disconnected
			serviceMessenger = null;
			serviceBound = false;
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Removes this fragment from the activity so the activity does not keep a reference to a
		// detached fragment; a fragment that already replaced this one keeps its place.
		if (this.mainActivity.getMainFragment() == this) this.mainActivity.setMainFragment(null);
	}


}
