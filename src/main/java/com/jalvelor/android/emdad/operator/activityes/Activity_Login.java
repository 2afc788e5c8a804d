/*
 * Logs an operator in by sending the typed username and password, plus a fixed userstate value, as
 * query parameters in an OkHttp request, then acts on the JSON reply. One shared callback, built
 * in onCreate, handles every reply: a successful login stores session fields in the default
 * SharedPreferences and opens the main, full-info or permission screen, while other outcomes show
 * a dialog. Click and focus listeners are attached in onResume, so onCreate must already have
 * built the callback and the handler before any request is sent. The progress bar and submit
 * button are shown while a request runs and hidden again on failure or on an unparseable reply.
 */
package com.jalvelor.android.emdad.operator.activityes;

import com.jalvelor.android.emdad.operator.R;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.dialog.DialogPresenter;

import com.jalvelor.android.emdad.operator.AniapOperator;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class Activity_Login extends BaseActivity {
    private TextView statusText;
    private ProgressBar progressBar;
    private Button loginButton;
    private EditText usernameField;
    private EditText passwordField;
    private OkHttpClient client;
    private String loginUsername;
    private String loginPassword;
    private Callback responseCallback;
    private Button helpButton;
    private Button submitButton;

    /**
     * Walks the reply as element 0, then its first "userInfo" entry, then that entry's first
     * "carId" entry, and throws JSONException if any of these is missing; because apply comes
     * last, a throw writes nothing. The car entry is stored as its whole JSON text. The username
     * and password are the values captured when the request was sent, not the current field
     * contents.
     */
    public void saveSession(SharedPreferences.Editor editor, JSONArray jsonArray) throws JSONException {
        JSONObject jsonObject = jsonArray.getJSONObject(0);
        JSONArray jsonArrayInfo = jsonObject.getJSONArray("userInfo");
        JSONObject jsonObjectInfo = jsonArrayInfo.getJSONObject(0);
        JSONArray jsonCarArray = jsonObjectInfo.getJSONArray("carId");
        JSONObject jsonObjectCar = jsonCarArray.getJSONObject(0);

        // All seven keys go into one editor and are written together by apply, so readers see
        // either the old session or the complete new one.
        editor.putString("PERSONAL_ID", jsonObject.getString("userId"))
                .putString("PERSONAL_PHONENUMBER", jsonObject.getString("phoneNumber"))
                .putString("PERSONAL_NAME", jsonObjectInfo.getString("name"))
                .putString("PERSONAL_LAST_NAME", jsonObjectInfo.getString("lastName"))
                .putString("PERSONAL_CAR_ID", jsonObjectCar.toString())
                .putString("PERSONAL_USERNAME", loginUsername)
                .putString("PERSONAL_PASSWORD", loginPassword)
                .apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The response callback edits these preferences, so they must be set before any request
        // can be sent.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        statusText = findViewById(R.id.status_text);
        loginButton = findViewById(R.id.login_local);
        helpButton = findViewById(R.id.help_btn);
        submitButton = findViewById(R.id.login_sib_button);
        usernameField = findViewById(R.id.username_to_check);
        passwordField = findViewById(R.id.password_to_check);
        progressBar = findViewById(R.id.progressBarLogin);
        // Both views stay hidden until a click starts a request.
        progressBar.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);

        helpButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example"));
                        startActivity(intent);
                    }
                }
        );
        // A single callback is reused for every click. OkHttp calls it off the main thread, so
        // view changes are posted through the handler.
        responseCallback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        submitButton.setVisibility(View.GONE);
                    }
                });

                // A connection failure or an unknown server code shows this dialog; once the
                // activity is ready, onRestart is called on this activity.
                new DialogPresenter(handler).showMessageWithCallback(Activity_Login.this, getString(R.string.could_not_connect_to_server), new DialogPresenter.DialogCallback() {
                    @Override
                    public void onContextReady(Context context) {

                    }

                    @Override
                    public void onActivityReady(BaseActivity activity) {
                        Activity_Login.this.onRestart();
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is kept as a string and reused for the
                // array parse, the fallback object parse and the message of the failure raised by
                // the default case.
                final String responseBody = response.body().string();

                Log.i("tata", "onRs");
                try {
                    JSONArray jsonArray = new JSONArray(responseBody);
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    SharedPreferences.Editor editor = preferences.edit();

                    // A missing "login" key throws JSONException and is handled by the catch
                    // below, like a malformed body.
                    if (jsonObject.getBoolean("login")) {

                        Log.i("tata", "onRs true");

                        // servercode arrives as a string and is parsed to an int. In both handled
                        // branches the permission screen is opened instead of the target screen
                        // whenever Permission_Activity reports a missing permission.
                        switch (Integer.parseInt(jsonObject.getString("servercode"))) {
                            case 100:
                                saveSession(editor, jsonArray);
                                Log.i("tata", "onRs 100");
                                if (Permission_Activity.hasAllPermissions(Activity_Login.this)) {
                                    Intent intent = new Intent(Activity_Login.this, Activity_Main.class);
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(Activity_Login.this, Permission_Activity.class);
                                    startActivity(intent);
                                }
                                finish();
                                break;
                            // Code 130 has no break, so it logs and then runs the same steps as
                            // 131, opening the full-info screen.
                            case 130:
                                Log.i("tata", "onRs 130");
                            case 131:

                                Log.i("tata", "onRs 131");
                                saveSession(editor, jsonArray);
                                if (Permission_Activity.hasAllPermissions(Activity_Login.this)) {
                                    Intent intent = new Intent(Activity_Login.this, Activity_FullInfo.class);
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(Activity_Login.this, Permission_Activity.class);
                                    startActivity(intent);
                                }
                                finish();
                                break;
                            // Any other code, for example 200, is passed to onFailure with the
                            // body as the message, which hides the progress views and shows the
                            // connection dialog.
                            default:
                                onFailure(call, new IOException(responseBody));
                                break;
                        }

                    } else {
                        Log.i("tata", "onRs False");

                        // The warning dialog is given an intent for this same activity, so it
                        // opens a fresh login screen.
                        new DialogPresenter(handler).showMessageAndOpen(Activity_Login.this, getString(R.string.warn_password_or_username), new Intent(Activity_Login.this, Activity_Login.class));

                    }
                } catch (JSONException e) {
                    Log.i("tata", "onRs Catch");

                    // Reached when the body is not a JSON array or lacks an expected key; the
                    // progress views are hidden first so the screen is usable again.
                    handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    submitButton.setVisibility(View.GONE);
                                }
                            }
                    );

                    try {
                        // Retries the body as a single object, so a reply such as {"login":false}
                        // still shows the wrong-credentials warning.
                        JSONObject jsonObject2 = new JSONObject(responseBody);
                        if (!jsonObject2.getBoolean("login")) {
                            new DialogPresenter(handler).showMessageAndOpen(Activity_Login.this, getString(R.string.warn_password_or_username), new Intent(Activity_Login.this, Activity_Login.class));
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        Log.i("tata", "onRs catc2");
                    }

                    e.printStackTrace();
                }
            }
        };
        // Created at the end of onCreate; the callback only runs after a click in onResume, so the
        // handler exists by then.
        handler = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the status text is showing, focusing either field clears both fields and hides it,
        // so a new attempt starts from empty input.
        View.OnFocusChangeListener changeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (statusText.getVisibility() == View.VISIBLE) {
                    passwordField.setText("");
                    usernameField.setText("");
                    statusText.setVisibility(View.GONE);
                }
            }
        };

        passwordField.setOnFocusChangeListener(changeListener);
        usernameField.setOnFocusChangeListener(changeListener);

        View.OnClickListener clickListener = new View.OnClickListener() {
            //each onClick makes an HTTP request
            @Override
            public void onClick(View view) {
                // Both fields must be non-empty. Otherwise a toast is shown and no request is
                // made.
                if (!usernameField.getText().toString().equals("") && !passwordField.getText().toString().equals("")) {

                    progressBar.setVisibility(View.VISIBLE);
                    submitButton.setVisibility(View.VISIBLE);

                    //add the key-value pairs to a list
                    ArrayList<AniapOperator.QueryParam> nameValuePairs = new ArrayList<>();
                    nameValuePairs.add(new AniapOperator.QueryParam("password", passwordField.getText().toString()));
                    nameValuePairs.add(new AniapOperator.QueryParam("username", usernameField.getText().toString()));
                    // Every login request carries userstate 201 along with the credentials.
                    nameValuePairs.add(new AniapOperator.QueryParam("userstate", "201"));

                    // Captured at send time so that saveSession stores exactly the credentials
                    // that produced the reply.
                    loginUsername = usernameField.getText().toString();
                    loginPassword = passwordField.getText().toString();

                    // A new client is built on each click.
                    client = new OkHttpClient();

                    client.newCall(AniapOperator.buildRequest("https://api.example/android/toserver/", nameValuePairs)).enqueue(responseCallback);
                } else {
                    Toast.makeText(Activity_Login.this, getString(R.string.warn_necessary_fields), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Both buttons share one listener. Because onResume runs on every return to the activity,
        // the listeners are set again each time, replacing the earlier ones.
        loginButton.setOnClickListener(clickListener);
        submitButton.setOnClickListener(clickListener);
    }

}
