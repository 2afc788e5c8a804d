/*
 * Shows the operator's active task on an osmdroid map, with its details and action buttons.
 * onCreate builds the screen and the map, then sends a request carrying the inherited username and
 * password and a userstate of 202, queued through OkHttp. A JSON array reply turns each element
 * into a Task, places a map marker and then fills the labels, wires the buttons and starts and
 * binds GETServiceFindTask. A JSON object reply leads to either a no-active-task dialog or an
 * error dialog that recreates the screen. The static currentTask is shared by the reply handler,
 * the click handlers and the service message, and mainHandler carries all view work to the main
 * thread.
 */
package com.jalvelor.android.emdad.operator.activityes;

import com.jalvelor.android.emdad.operator.R;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialog.DialogPresenter;
import app.home.MapFragment;
import app.order.Task;
import app.service.FindTaskThread;

import com.jalvelor.android.emdad.operator.AniapOperator;
import com.jalvelor.android.emdad.operator.services.GETServiceFindTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Every view change made for a server reply goes through mainHandler, and every button reads the
 * static currentTask when clicked, not when it was wired.
 */
public class Activity_FullInfo extends BaseActivity {
    private MapView mapView = null;
    /**
     * Created in onCreate on the main thread, so every Runnable posted to it runs on the main
     * looper.
     */
    public Handler mainHandler;
    private Thread loadThread;
    /**
     * Static, so it outlives this activity instance and is visible to other classes. It holds the
     * last task parsed from the reply and is read when the service connects and when any button is
     * tapped.
     */
    public static Task currentTask;

    //ui
    private TextView nameView;
    private TextView stateView;
    private TextView addressView;
    private TextView codeView;
    private TextView regionView;
    private LinearLayout callLayout;
    private LinearLayout homeLayout;
    private Button actionButton;
    private LinearLayout navigateLayout;
    private TextView plateLast3View;
    private TextView plateIrView;
    private TextView plateLetterView;
    private TextView plateFirst2View;
    /**
     * Used only by the home button to report the task as finished before leaving.
     */
    private FindTaskThread callHelper;
    private LinearLayout progressLayout;
    private LinearLayout extraLayout;

    /**
     * The order matters: setContentView must come before bindViews, and bindViews before any
     * mapView call, because mapView is null until findViewById fills it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullinfo_layout);
        callHelper = new FindTaskThread(this);
        mainHandler = new Handler();
        bindViews();
        Context ctx = getApplicationContext();
        new SimpleRegisterReceiver(ctx);
        mapView.setBuiltInZoomControls(false);
        mapView.setMultiTouchControls(true);
        // Zoom is clamped to the range 4 to 18, and the initial 15.5 set below falls inside it.
        mapView.setMaxZoomLevel(18.0);
        mapView.setMinZoomLevel(4.0);
        ctx = getApplicationContext();
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
        // A fixed starting center, used until a task's location arrives and the camera animates to
        // it.
        GeoPoint startPoint = new GeoPoint(55.328, 52.328);
        IMapController mapController = mapView.getController();
        mapController.setZoom(15.5);
        mapController.setCenter(startPoint);
        // The body only builds the request and enqueues it. The network work happens on OkHttp's
        // own threads, so the reply arrives later in the callback below.
        loadThread = new Thread() {
            private OkHttpClient client;
            private Callback callback;

            @Override
            public void run() {
                super.run();
                client = new OkHttpClient();
                callback = new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Failures are reported through DialogPresenter with mainHandler, since this
                        // callback is not on the UI thread. The callback below recreates the
                        // activity, which reruns onCreate and the whole request.
                        DialogPresenter dialogPresenter = new DialogPresenter(mainHandler);
                        // If the failure happens after the activity is finished, the callback
                        // still targets this instance through Activity_FullInfo.this.
                        dialogPresenter.showMessageWithCallback(Activity_FullInfo.this, getString(R.string.error), new DialogPresenter.DialogCallback() {
                            @Override
                            public void onContextReady(Context context) {

                            }

                            @Override
                            public void onActivityReady(BaseActivity activity) {
                                activity.recreate();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // OkHttp calls back on one of its worker threads, not the UI thread, so
                        // every view change below is posted through mainHandler.
                        String result = response.body().string();
                        // Stays null when the body is not a JSON array. In that case nothing is
                        // added and the reply is answered below.
                        JSONArray array = null;
                        try {
                            // A body such as "[{...},{...}]" parses here. Anything else throws and
                            // falls into the object branch.
                            array = new JSONArray(result);
                        } catch (JSONException e) {
                            // An object-shaped reply carries a status: code 100 means the operator
                            // has no active task, so the screen offers the way back to the main
                            // screen. Any other reply is shown as an error.
                            try {
                                JSONObject json = new JSONObject(result);
                                // For example, {"servercode":"100"} opens the return dialog,
                                // {"servercode":"7"} reports the raw body as an error, and an
                                // object without servercode throws and is reported through the
                                // inner catch.
                                boolean noActiveTask = json.getString("servercode").equals("100");
                                if (noActiveTask) new DialogPresenter(mainHandler).showReturnToMainDialog(Activity_FullInfo.this);
                                else onFailure(call, new IOException(result));
                            } catch (JSONException e1) {
                                onFailure(call, new IOException(e1));
                            }
                            // Stops here so the array branch below never runs for a status reply.
                            return;
                        }
                        try {
                            if (array != null) {
                                // Makes sure the shared list exists. Nothing is added to it in
                                // this method.
                                if (MapFragment.searchResults == null) MapFragment.searchResults = new ArrayList<>();
                                for (int i = 0; i < array.length(); i++) {
                                    // Each of name, mobile, address, taskId, lat and lng is
                                    // required. A missing key throws JSONException, which reaches
                                    // the outer catch and onFailure, but markers already posted
                                    // for earlier elements stay on the map. With an empty array
                                    // nothing is posted, and the progress layout stays visible.
                                    JSONObject taskJson = array.getJSONObject(i);
                                    final Task task = new Task();
                                    task.setName(taskJson.getString("name"));
                                    task.setPhoneNumber(taskJson.getString("mobile"));
                                    task.setStreet(taskJson.getString("address"));
                                    task.setTaskId(taskJson.getString("taskId"));
                                    Location endLocation = new Location("backservice");
                                    // Coordinates arrive as strings and are parsed, so "51.40"
                                    // becomes 51.4.
                                    endLocation.setLongitude(Double.parseDouble(taskJson.getString("lng")));
                                    endLocation.setLatitude(Double.parseDouble(taskJson.getString("lat")));
                                    task.setLocation(endLocation);
                                    // Reassigned for every element. The Runnables read it only
                                    // when they run, so the labels show whichever task it holds at
                                    // that moment.
                                    currentTask = task;
                                    // mainHandler was created in onCreate on the main thread, so this
                                    // Runnable runs on the main looper, where osmdroid overlays
                                    // may be changed.
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            GeoPoint point = new GeoPoint(task.getLocation().getLatitude(), task.getLocation().getLongitude());
                                            Marker marker = new Marker(mapView);
                                            marker.setPosition(point);
                                            // The drawable is turned into a bitmap with the
                                            // arguments 150 and 150 before it is used as the icon.
                                            marker.setIcon(drawableToBitmap(getDrawable(R.drawable.img_map_start_point), 150, 150));
                                            // Anchoring at horizontal center and bottom edge puts
                                            // the pin's tip, not its middle, on the task's
                                            // coordinates.
                                            marker.setAnchor(0.5f, 1);
                                            // The pan and the zoom to level 12 are posted, so they
                                            // run on a later pass of the main loop, after the tap
                                            // handling returns.
                                            marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                                                @Override
                                                public boolean onMarkerClick(Marker marker1, MapView view) {
                                                    mainHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mapView.getController().animateTo(point);
                                                            view.getController().setZoom(12);
                                                        }
                                                    });
                                                    return false;
                                                }
                                            });
                                            // Each element adds its own marker, so a reply with
                                            // three tasks leaves three markers on the map.
                                            mapView.getOverlays().add(marker);
                                            mapView.getController().animateTo(point);
                                            // Posted again, so the labels and buttons are set up
                                            // after the marker is added and the camera starts
                                            // moving.
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Guards against currentTask being cleared before
                                                    // this Runnable runs.
                                                    if (currentTask!=null) {
                                                        progressLayout.setVisibility(View.GONE);
                                                        if (currentTask.getName()!=null)
                                                            nameView.setText(currentTask.getName());
                                                        else nameView.setVisibility(View.GONE);
                                                        if (currentTask.getStreet()!=null)
                                                            addressView.setText(currentTask.getStreet());
                                                        else addressView.setVisibility(View.GONE);
                                                        if (currentTask.getShortDescription() != null)
                                                            stateView.setText(currentTask.getShortDescription());
                                                        else stateView.setVisibility(View.GONE);
                                                        if (currentTask.getDescription()!=null)
                                                            regionView.setText(currentTask.getDescription());
                                                        else regionView.setVisibility(View.GONE);
                                                        // A missing car model hides the whole extraLayout,
                                                        // not just codeView, and so does a missing car id
                                                        // below. That means the model and the plate are
                                                        // shown only when both are present.
                                                        if (currentTask.getCarModel()!=null)
                                                            codeView.setText(currentTask.getCarModel());
                                                        else extraLayout.setVisibility(View.GONE);
                                                        if (currentTask.getCarId()!=null) {
                                                            // The plate is split across four views. Numeric
                                                            // parts go through String.valueOf, and only the
                                                            // letter is set directly.
                                                            plateFirst2View.setText(String.valueOf(currentTask.getCarId().getFirst2()));
                                                            plateLetterView.setText(currentTask.getCarId().getLetter());
                                                            plateLast3View.setText(String.valueOf(currentTask.getCarId().getLast3()));
                                                            plateIrView.setText(String.valueOf(currentTask.getCarId().getIr()));
                                                        } else {
                                                            extraLayout.setVisibility(View.GONE);
                                                        }

                                                        // startService keeps the service running on its own,
                                                        // and the binding below is added on top of it so
                                                        // this screen can send it the task.
                                                        Intent intent=new Intent(Activity_FullInfo.this,GETServiceFindTask.class);
                                                        startService(intent);
                                                        // bound keeps a second reply or a second Runnable
                                                        // from binding again. It is set from bindService's
                                                        // result and again when the connection arrives.
                                                        if (!bound) bound = bindService(intent,serviceConnection,BIND_AUTO_CREATE);
                                                        navigateLayout.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                // Locale.ENGLISH keeps a dot as the decimal
                                                                // separator whatever the device language is. %f
                                                                // prints six decimals, so 35.7 and 51.4 become
                                                                // "geo:35.700000,51.400000".
                                                                String uri = String.format(Locale.ENGLISH, "geo:%f,%f", currentTask.getLocation().getLatitude(), currentTask.getLocation().getLongitude());
                                                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                                                                startActivity(intent);
                                                            }
                                                        });
                                                        homeLayout.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                // Reports the task as finished using the inherited
                                                                // credentials, then leaves for the main screen.
                                                                callHelper.finishTask(currentTask.getTaskId(),password,username);
                                                                // The action string "8001" is how Activity_Main
                                                                // receives this request.
                                                                Intent intent = new Intent(getApplicationContext(), Activity_Main.class).setAction(String.valueOf(8001));
                                                                // CLEAR_TASK together with NEW_TASK empties the back
                                                                // stack, so Back from the main screen cannot return
                                                                // to this task.
                                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                finish();
                                                                startActivity(intent);
                                                            }
                                                        });
                                                        callLayout.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                // ACTION_DIAL only opens the dialer with the number
                                                                // filled in and places no call. fromParts encodes
                                                                // the number as the scheme-specific part of the tel
                                                                // URI.
                                                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", currentTask.getPhoneNumber(), null));
                                                                startActivity(intent);
                                                            }
                                                        });
                                                        actionButton.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                DialogPresenter presenter=new DialogPresenter(mainHandler);
                                                                // The options dialog gets the task as it is when the
                                                                // button is tapped.
                                                                presenter.showFactorOptionsDialog(Activity_FullInfo.this,currentTask);
                                                            }
                                                        });
                                                        loadThread.interrupt();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        } catch (JSONException e) {
                            // Parse errors inside the array, such as a missing key, go through the
                            // same error dialog and recreate path as network failures.
                            onFailure(call, new IOException(e));
                        }
                    }
                };
                // username and password are inherited from BaseActivity. They are sent with
                // userstate 202 to ask for the operator's task.
                ArrayList<AniapOperator.QueryParam> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new AniapOperator.QueryParam("username", username));
                nameValuePairs.add(new AniapOperator.QueryParam("password", password));
                nameValuePairs.add(new AniapOperator.QueryParam("userstate", "202"));
                // enqueue returns at once, and the reply is handled by the callback above.
                Call call = client.newCall(AniapOperator.buildRequest("https://service.example/android/toserver/", nameValuePairs));
                call.enqueue(callback);
            }
        };
        // run() is called directly, so the body runs on the calling thread inside onCreate, and
        // only the enqueued request runs in the background.
        loadThread.run();
    }

    /**
     * Null until the service connects, and set back to null when it disconnects.
     */
    Messenger serviceMessenger=null;
    /**
     * Read by the task Runnable before binding and by onDestroy before unbinding, so unbindService
     * is only called after a bind was made.
     */
    boolean bound;
    /**
     * Receives the binding to GETServiceFindTask, which is requested once, after a task is shown,
     * and released when this activity is destroyed. On connect, it passes the current task to the
     * service.
     */
    private ServiceConnection serviceConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is wrapped in a Messenger, so the task can be sent as a Message.
            serviceMessenger=new Messenger(service);
            Log.i("tata","binding");
            bound=true;
            // The message tags the payload with what 55132 and carries the task object itself in
            // obj.
            Message message=new Message();
            message.obj=currentTask;
            message.what= 55132;
            if (serviceMessenger != null) {
                try {
                    serviceMessenger.send(message);
                } catch (RemoteException e) {
                    // A failed send is rethrown unchecked, so it ends the process instead of being
                    // dropped silently.
                    throw new RuntimeException(e);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing bound here means onDestroy skips unbindService after the service goes away.
            serviceMessenger=null;
            bound=false;
        }
    };

    /**
     * findViewById searches the layout inflated by setContentView, so this must run after it. The
     * plate fields take layout ids named timeView, detailsDistanceView, speedView and
     * durationView.
     */
    private void bindViews() {
        mapView = findViewById(R.id.map);
        plateFirst2View = findViewById(R.id.timeView);
        plateLast3View = findViewById(R.id.detailsDistanceView);
        plateLetterView = findViewById(R.id.speedView);
        plateIrView = findViewById(R.id.durationView);
        navigateLayout = findViewById(R.id.navigateParent);
        callLayout = findViewById(R.id.callButton);
        homeLayout = findViewById(R.id.getHomeParent);
        actionButton = findViewById(R.id.actionButton);
        nameView = findViewById(R.id.nameView);
        addressView = findViewById(R.id.homeAddressView);
        regionView = findViewById(R.id.regionNameView);
        stateView = findViewById(R.id.homeStateView);
        codeView = findViewById(R.id.addCodeView);
        progressLayout = findViewById(R.id.progressLayout);
        extraLayout = findViewById(R.id.extraLayout);
    }

    @Override
    protected void onDestroy() {
        // Releases the binding made when the task was shown.
        if (bound) unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // osmdroid's MapView has to be told about pause and resume, so its tile loading follows
        // the activity's lifecycle.
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Matches the onPause call, so the map's work resumes whenever the activity comes back to
        // the foreground.
        mapView.onResume();
    }
}
