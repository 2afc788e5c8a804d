package app.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.dialog.DialogPresenter;

import com.jalvelor.android.emdad.operator.AniapOperator;
import com.jalvelor.android.emdad.operator.activityes.Activity_Main;
import com.jalvelor.android.emdad.operator.activityes.BaseActivity;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Client of the map service: place search, reverse geocoding and help requests. The credentials
 * and values go as query parameters; every request goes through one OkHttpClient.
 */
public class ApiProvider {
    /**
     * Static, so every ApiProvider and ImageLoader shares one client, and with it one connection
     * pool and one dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private final String username;
    private final String password;
    private final Api api = new Api();

    public ApiProvider(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public Api getApi() {
        return api;
    }

    /**
     * Asynchronous. The callback runs on an OkHttp thread, never on the caller's thread, so
     * callers must post any UI work themselves.
     */
    private static void enqueue(String url, ArrayList<AniapOperator.QueryParam> params, Callback callback) {
        client.newCall(AniapOperator.buildRequest(url, params)).enqueue(callback);
    }

    /**
     * Returns a new mutable list on each call so callers can append their own parameters. Username
     * always comes before password.
     */
    private static ArrayList<AniapOperator.QueryParam> credentials(String username, String password) {
        ArrayList<AniapOperator.QueryParam> params = new ArrayList<>();
        params.add(new AniapOperator.QueryParam("username", username));
        params.add(new AniapOperator.QueryParam("password", password));
        return params;
    }

    /**
     * Credentials first, then lat and lng as the decimal text of the doubles. For example, a
     * latitude of 35.7219 is sent as "35.7219".
     */
    private ArrayList<AniapOperator.QueryParam> at(Location location) {
        ArrayList<AniapOperator.QueryParam> params = credentials(username, password);
        params.add(new AniapOperator.QueryParam("lat", String.valueOf(location.getLatitude())));
        params.add(new AniapOperator.QueryParam("lng", String.valueOf(location.getLongitude())));
        return params;
    }

    /**
     * Not static: it reads the outer username and password, so each Api belongs to exactly one
     * provider.
     */
    public class Api {
        /** Reply: {"count", "items": [{"category", "location": {"x", "y"}, "title", "region"}]}. */
        public void search(Location near, String text, Callback callback) {
            ArrayList<AniapOperator.QueryParam> params = at(near);
            params.add(new AniapOperator.QueryParam("text", text));
            enqueue("https://service.example/map/search", params, callback);
        }

        /** Reply: {"formatted_address"}. */
        public void reverseGeocode(Location location, Callback callback) {
            enqueue("https://service.example/map/reverse", at(location), callback);
        }

        /** Sends a help request for another driver: where, and whose car. */
        public void send(JSONObject location, JSONObject car, Callback callback) {
            // Only credentials here, with no position. Both JSON objects go as their compact text
            // inside query parameters.
            ArrayList<AniapOperator.QueryParam> params = credentials(username, password);
            params.add(new AniapOperator.QueryParam("location", location.toString()));
            params.add(new AniapOperator.QueryParam("car", car.toString()));
            enqueue("https://service.example/map/request", params, callback);
        }
    }

    /**
     * Offers a retry after a failed request; retry sends a clone of the call to the same callback.
     */
    public static class FailureHandler {
        private final Call call;
        private final Callback callback;
        private final Activity_Main activity;
        private final Handler handler;

        public FailureHandler(Call call, ApiProvider provider, Callback callback, Activity_Main activity, Handler handler) {
            this.call = call;
            this.callback = callback;
            this.activity = activity;
            this.handler = handler;
        }

        public void handle() {
            new DialogPresenter(handler).showRetryDialog(activity, new DialogPresenter.DialogCallback() {
                @Override
                public void onContextReady(android.content.Context context) {
                }

                @Override
                public void onActivityReady(BaseActivity activity) {
                    // clone() is required because an OkHttp Call can be executed only once. The
                    // failed call itself cannot be enqueued again.
                    call.clone().enqueue(callback);
                }
            });
        }
    }

    /**
     * Fetches and decodes an image, sending its credential pair like the provider does, and hands
     * the bitmap to the listener on the looper's thread with the URL as key.
     */
    public static class ImageLoader {
        private final Handler handler;
        private final String username;
        private final String password;

        /**
         * Listeners are always called on this looper's thread, whatever thread the request
         * finishes on.
         */
        public ImageLoader(Looper looper, String username, String password) {
            this.handler = new Handler(looper);
            this.username = username;
            this.password = password;
        }

        public void load(String url, Listener listener) {
            enqueue(url, credentials(username, password), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // On failure the listener is never called; only the log records it.
                    Log.e("ImageLoader", "failed: " + url, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Runs on OkHttp's thread, so the decoding happens off the looper and only the
                    // finished bitmap is posted. A body that does not decode gives a null bitmap,
                    // and that null is still posted.
                    byte[] bytes = response.body().bytes();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    handler.post(() -> listener.onLoaded(bitmap, url));
                }
            });
        }

        public interface Listener {
            void onLoaded(Bitmap bitmap, String key);
        }
    }
}
