package com.jalvelor.android.emdad.operator.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.adapters.ActionAdapter;
import app.home.MapFragment;
import app.json.TaskJsonReader;
import app.order.Task;
import app.service.FindTaskThread;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * The task service: logs the operator in, reports every location fix, turns the offers in each
 * reply into rows of MapFragment.searchResults and tells Activity_Main through local broadcasts
 * whose action is the decimal text of a code. FindTaskThread sends through the statics below.
 */
public class GETServiceFindTask extends Service {
    /**
     * Assigned in onCreate and replaced on every create, so it stays null until the service has
     * been created once.
     */
    public static OkHttpClient apiClient;
    public static Callback taskListCallback, taskStatusCallback, idleCallback, refreshCallback, stopServiceCallback,
            claimTaskCallback, factorTypeCallback, factorDataCallback, heartbeatCallback;
    public static MediaPlayer alertPlayer;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FindTaskThread findTaskThread;
    private LocationManager locationManager;
    private String username, password;

    /**
     * Argument order is password, then username, the same order as login below. Each reading is
     * sent as it arrives.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            findTaskThread.sendLocation(location, password, username);
        }
    };

    // Activity_FullInfo hands the current task over with what 55132; its heartbeat starts then.
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages of any other kind, or without a Task, are dropped.
            if (msg.what == 55132 && msg.obj instanceof Task) {
                JSONObject data = new JSONObject();
                try {
                    data.put("taskid", ((Task) msg.obj).getTaskId());
                    data.put("username", username);
                    data.put("password", password);
                    findTaskThread.handler.dispatch(7, data);
                } catch (JSONException e) {
                    Log.e("GETServiceFindTask", "heartbeat", e);
                }
            }
        }
    });

    /**
     * The action is the code's decimal text; for example, 8092 is sent as "8092". Receivers match
     * on that exact string.
     */
    private void sendBroadcast(int code) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(String.valueOf(code)));
    }

    /**
     * The body is read on OkHttp's thread, then onReply runs on the main thread. Handlers can
     * therefore change MapFragment.searchResults and broadcast safely. On failure onReply never
     * runs.
     */
    private abstract class ReplyCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.e("GETServiceFindTask", "request failed: " + call.request().url(), e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String body = response.body().string();
            mainHandler.post(() -> onReply(body));
        }

        abstract void onReply(String body);
    }

    private class NoopCallback extends ReplyCallback {
        @Override
        void onReply(String body) {
        }
    }

    /**
     * Appends each offer whose task id is not listed yet; an offer with a null id is always added.
     * The sound and broadcast 8092 happen at most once per reply, and only if a row was added. A
     * body that is not a JSON array is logged and changes nothing. An error partway through keeps
     * earlier rows but sends no broadcast.
     */
    private void addOffers(String body) {
        try {
            JSONArray offers = new JSONArray(body);
            // Created here if no list exists yet.
            if (MapFragment.searchResults == null) MapFragment.searchResults = new ArrayList();
            boolean added = false;
            for (int i = 0; i < offers.length(); i++) {
                Task task = new TaskJsonReader(offers.getJSONObject(i).toString()).toTask();
                boolean listed = false;
                for (Object item : MapFragment.searchResults) {
                    // Every item in the list must be an ActionAdapter.ActionItem, or this cast
                    // throws.
                    if (task.getTaskId() != null && task.getTaskId().equals(((ActionAdapter.ActionItem) item).getItem().getTaskId())) {
                        listed = true;
                    }
                }
                if (!listed) {
                    // New rows always start in state 0.
                    MapFragment.searchResults.add(new ActionAdapter.ActionItem(task, 0));
                    added = true;
                }
            }
            if (added) {
                if (alertPlayer != null) alertPlayer.start();
                sendBroadcast(8092);
            }
        } catch (JSONException e) {
            Log.e("GETServiceFindTask", "offers: " + body, e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        apiClient = new OkHttpClient();
        taskListCallback = new ReplyCallback() {
            @Override
            void onReply(String body) {
                addOffers(body);
            }
        };
        taskStatusCallback = new ReplyCallback() {
            @Override
            void onReply(String body) {
                try {
                    // A servercode of "100" gives 9099. Any other code, a missing code, or a body
                    // that is not an object gives 8003.
                    sendBroadcast("100".equals(new JSONObject(body).optString("servercode")) ? 9099 : 8003);
                } catch (JSONException e) {
                    sendBroadcast(8003);
                }
            }
        };
        refreshCallback = new ReplyCallback() {
            @Override
            void onReply(String body) {
                sendBroadcast(9231);
            }
        };
        stopServiceCallback = new ReplyCallback() {
            @Override
            void onReply(String body) {
                try {
                    // 8012 is sent only when "login" is present and false; a missing key counts as
                    // still logged in.
                    if (!new JSONObject(body).optBoolean("login", true)) sendBroadcast(8012);
                } catch (JSONException e) {
                    Log.e("GETServiceFindTask", "login: " + body, e);
                }
            }
        };
        claimTaskCallback = new ReplyCallback() {
            @Override
            void onReply(String body) {
                try {
                    // Only the shape is checked. Any JSON array, even an empty one, sends 80032.
                    new JSONArray(body);
                    sendBroadcast(80032);
                } catch (JSONException e) {
                    // not an array: no active task
                }
            }
        };
        idleCallback = new NoopCallback();
        factorTypeCallback = new NoopCallback();
        factorDataCallback = new NoopCallback();
        heartbeatCallback = new NoopCallback();
        // MediaPlayer.create returns null if the sound cannot be prepared, which is why every use
        // checks for null.
        alertPlayer = MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // "KEY" is used when nothing is saved under the key.
        username = preferences.getString("PERSONAL_USERNAME", "KEY");
        password = preferences.getString("PERSONAL_PASSWORD", "KEY");
        findTaskThread = new FindTaskThread(this);
        // Login is queued before location updates are requested.
        findTaskThread.login(password, username);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.getAllProviders().contains(provider)) {
                    // A minimum time of 0 and distance of 0 means every reading is delivered, on
                    // the main looper. Providers missing from the device are skipped.
                    locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            // Without permission the service keeps running but never reports a position.
            Log.e("GETServiceFindTask", "no location permission", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // Updates are removed first so no reading reaches findTaskThread after polling stops.
        locationManager.removeUpdates(locationListener);
        FindTaskThread.polling = false;
        if (alertPlayer != null) {
            alertPlayer.release();
            // Cleared so the static null checks skip the released player.
            alertPlayer = null;
        }
        super.onDestroy();
    }
}
