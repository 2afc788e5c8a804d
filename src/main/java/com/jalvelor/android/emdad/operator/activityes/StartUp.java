/*
 * Splash screen that decides where the app opens. onResume first asks a server for the latest
 * version; if it is no newer than the built-in 13, a background thread either routes a first run
 * to the permission screen or sends the saved credentials. A reply with login true triggers a
 * second request, whose answer chooses the main, full-info or permission screen. Each route writes
 * its target into the intent field and then runs the MotionLayout transition, whose completion
 * listener starts that intent and finishes the splash. Network callbacks run off the main thread,
 * so UI changes are posted through mainHandler.
 */
package com.jalvelor.android.emdad.operator.activityes;

import app.dialog.DialogPresenter;
import com.jalvelor.android.emdad.operator.R;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import androidx.constraintlayout.motion.widget.MotionLayout;

import com.airbnb.lottie.LottieAnimationView;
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

public class StartUp extends BaseActivity
{

    /**
     * Static so the network callbacks and dialogs can post UI work to the main thread; created in
     * onCreate, where a no-argument Handler binds to the main looper.
     */
    public static Handler mainHandler;
    /**
     * Next screen to open; each route writes it before posting the transition, and
     * onTransitionCompleted reads it, so it must be set first.
     */
    private Intent intent;
    private SharedPreferences startPreferences;
    private Callback serverCallback, loginCallback;
    private String savedUsername, savedPassword, personalId;
    private boolean firstLogin;
    private ProgressBar progressBar;
    private OkHttpClient httpClient;
    MotionLayout motionLayout;
    /**
     * Chosen in onResume: 1 for a first run, 0 for a returning user.
     */
    private int startStep;
    private Thread loadThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        httpClient = new OkHttpClient();
        mainHandler = new Handler();
        setContentView(R.layout.activity_start_up);
        motionLayout = findViewById(R.id.motion_layout);
        motionLayout.setTransitionListener(new MotionLayout.TransitionListener() {
            @Override
            public void onTransitionStarted(MotionLayout motionLayout, int startId, int endId) {


            }

            @Override
            public void onTransitionChange(MotionLayout motionLayout, int startId, int endId, float progress) {

            }

            @Override
            public void onTransitionCompleted(MotionLayout motionLayout, int currentId) {

                // Opens whatever screen was last written to intent, and closes the splash so Back
                // doesn't return to it.
                startActivity(intent);
                finish();
            }

            @Override
            public void onTransitionTrigger(MotionLayout motionLayout, int triggerId, boolean positive, float progress) {

            }
        });

        // Alpha Animation
        final LottieAnimationView lottieView = findViewById(R.id.lottie_view);
        lottieView.loop(false);
        // The fade-in lasts one second on a decelerating curve.
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(1000);
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(1000);
        fadeOut.setDuration(1000);
        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        animation.addAnimation(fadeOut);
        lottieView.setAnimation(fadeIn);
        lottieView.playAnimation();





    startPreferences= PreferenceManager.getDefaultSharedPreferences(this);
        // Handles the second request (userstate 202). A JSON object with servercode "100" leads to
        // the main screen, any other code goes to loginCallback.onFailure with the body as
        // message, and a body that parses only as a JSON array leads to the full-info screen. When
        // permissions are missing, either success case goes to Permission_Activity instead.
        serverCallback=new Callback(){

            @Override
            public void onFailure(Call httpCall, IOException e) {
                // Reuses loginCallback's connection-error dialog.
                loginCallback.onFailure(httpCall, e);
            }

            @Override
            public void onResponse(Call httpCall, Response httpResponse) throws IOException {
                // The body can be read only once, so it is kept as a string for both parse
                // attempts below.
                String responseBody=httpResponse.body().string();
                JSONObject json;
                try {
                    json = new JSONObject(responseBody);
                    if(json.getString("servercode").equals("100"))
                    {
                        if(Permission_Activity.hasAllPermissions(StartUp.this))
                        {
                            intent=new Intent(StartUp.this,Activity_Main.class);
                            mainHandler.post(() -> motionLayout.transitionToState(R.id.end_state));
                        }
                        else
                        {
                            intent=new Intent(StartUp.this,Permission_Activity.class);
                            mainHandler.post(() -> motionLayout.transitionToState(R.id.end_state));
                        }
                    }
                    else loginCallback.onFailure(httpCall, new IOException(responseBody));
                }
                catch(JSONException err){
                    // A reply that isn't a JSON object is retried as an array; if that fails too,
                    // it is reported as a connection failure.
                    try {
                        JSONArray jsonArray=new JSONArray(responseBody);
                        if(Permission_Activity.hasAllPermissions(StartUp.this))
                        {
                            intent=new Intent(StartUp.this,Activity_FullInfo.class);
                            mainHandler.post(() -> motionLayout.transitionToState(R.id.end_state));
                        }
                        else
                        {
                            intent=new Intent(StartUp.this,Permission_Activity.class);
                            mainHandler.post(() -> motionLayout.transitionToState(R.id.end_state));
                        }
                    }
                    catch (JSONException err1)
                    {loginCallback.onFailure(httpCall, new IOException(err1));}}
            }

        };

        // Handles the first login request (userstate 201), and also any failure passed on by
        // serverCallback.
        loginCallback= new Callback() {
            @Override
            public void onFailure(Call httpCall, IOException e) {
                // The dialog's callback recreates the activity it is handed, which reruns onCreate
                // and onResume and so the whole start sequence.
                new DialogPresenter(mainHandler).showMessageWithCallback(StartUp.this, getString(R.string.connection_error), new DialogPresenter.DialogCallback() {
                    @Override public void onContextReady(Context context) {}
                    @Override public void onActivityReady(BaseActivity activity) { activity.recreate(); }
                });
            }

            @Override
            public void onResponse(Call httpCall, Response httpResponse) throws IOException {
                String responseBody=httpResponse.body().string();
                try {

                    // Expects an array whose first object carries a boolean login; an empty array
                    // or non-array body throws and falls into the object parse below.
                    JSONArray jsonArray = new JSONArray(responseBody);
                    JSONObject json = jsonArray.getJSONObject(0);

                        SharedPreferences.Editor loginPreferences = startPreferences.edit();
                    if(json.getBoolean("login"))
                    {
                        ArrayList<AniapOperator.QueryParam> loginParams= new ArrayList<>();
                        loginParams.add(new AniapOperator.QueryParam("username",savedUsername));
                        loginParams.add(new AniapOperator.QueryParam("password",savedPassword));
                        loginParams.add(new AniapOperator.QueryParam("userstate","202"));
                        // buildRequest is called once to check for null and again to build the
                        // call; the reply goes to serverCallback.
                        if (AniapOperator.buildRequest("https://app.backend.example/android/toserver/", loginParams)!= null )
                        {

                            httpClient.newCall(AniapOperator.buildRequest("https://app.backend.example/android/toserver/", loginParams)).enqueue(serverCallback);
                        }
                    }
                    else{
                        // Rejected credentials: show a message and open the login screen.
                        new DialogPresenter(mainHandler).showMessageAndOpen(StartUp.this, getString(R.string.login_required), new Intent(StartUp.this, Activity_Login.class));

                    }
                }catch (JSONException err){
                    // A plain object reply is used only to detect login false; if it says true,
                    // nothing further happens.
                    try{JSONObject json;
                        json=new JSONObject(responseBody);
                        if(!json.getBoolean("login"))
                        {
                            new DialogPresenter(mainHandler).showMessageAndOpen(StartUp.this, getString(R.string.login_required), new Intent(StartUp.this, Activity_Login.class));

                        } }
                    catch (JSONException err1){
                        err1.printStackTrace();
                    }
                    err.printStackTrace();

                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        progressBar=findViewById(R.id.progress_bar);
        // "SomeKey" is the default for each missing credential; case 0 below treats that value in
        // the password as no saved login.
        personalId = startPreferences.getString("PERSONAL_ID", "SomeKey");
        savedUsername = startPreferences.getString("PERSONAL_USERNAME", "SomeKey");
        savedPassword = startPreferences.getString("PERSONAL_PASSWORD", "SomeKey");
        // An absent FIRST_LOGIN counts as a first run.
        firstLogin = startPreferences.getBoolean("FIRST_LOGIN", true);


        // 1: first run, ask for permissions; 0: log in with the saved credentials
        if (firstLogin) {
            startStep = 1;
        } else {
            startStep = 0;
        }

        // Built here but started only from the version check's success path, so no login or
        // routing happens until the server reports a version no newer than 13.
        loadThread = new Thread() {
            @Override
            public void run() {

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Views may only be touched on the main thread, hence the post.
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });
                switch (startStep) {
                    case 0:

                        // A password equal to the default means nothing was saved, so the user is
                        // sent to log in instead.
                        if (!savedPassword.equals("SomeKey")) {
                            ArrayList<AniapOperator.QueryParam> loginParams= new ArrayList<>();
                            loginParams.add(new AniapOperator.QueryParam("username",savedUsername));
                            loginParams.add(new AniapOperator.QueryParam("password",savedPassword));
                            loginParams.add(new AniapOperator.QueryParam("userstate","201"));
                            if (AniapOperator.buildRequest("https://app.backend.example/android/toserver/", loginParams)!= null )
                            {
                                httpClient.newCall(AniapOperator.buildRequest("https://app.backend.example/android/toserver/", loginParams)).enqueue(loginCallback);
                            }
                            loadThread.interrupt();


                        }
                        else{
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    new DialogPresenter(mainHandler).showMessageAndOpen(StartUp.this, getString(R.string.login_required), new Intent(StartUp.this, Activity_Login.class));
                                }
                            });
                          }

                                break;
                    case 1:

                        // First run: skip login and open the permission screen once the transition
                        // ends.
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                intent=new Intent(StartUp.this,Permission_Activity.class);
                                motionLayout.transitionToState(R.id.end_state);
                            }
                        });
                        break;
                }
            }
        };


            // A final copy lets the anonymous callback below start the thread.
            final Thread startThread = loadThread;
            // The version check sends no parameters.
            ArrayList<AniapOperator.QueryParam> versionCheckParams= new ArrayList<>();
            if (AniapOperator.buildRequest("https://app.backend.example/android/toserver/", versionCheckParams)!= null )
            {
                // OkHttp runs these callbacks on its own background thread.
                httpClient.newCall(AniapOperator.buildRequest("https://updates.backend.example/app/operator/version.php", versionCheckParams)).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call httpCall, IOException e) {
                        new DialogPresenter(mainHandler).showMessageWithCallback(StartUp.this, getString(R.string.connection_error), new DialogPresenter.DialogCallback() {
                            @Override public void onContextReady(Context context) {}
                            @Override public void onActivityReady(BaseActivity activity) { activity.recreate(); }
                        });
                    }

                    @Override
                    public void onResponse(Call httpCall, Response httpResponse) throws IOException {
                       try{
                           JSONObject jsonObject=new JSONObject(httpResponse.body().string());
                           // E.g. a server Version of 14 shows the download dialog and never
                           // starts the thread; 13 or lower starts it.
                           int currentVersion=13;
                           if(jsonObject.getInt("Version")>currentVersion)
                           {
                               new DialogPresenter(mainHandler).showDownloadDialog(StartUp.this,jsonObject);
                           }
                           else{
                               startThread.start();
                           }

                       }
                       catch (JSONException err)
                       {

                           // A reply that isn't a JSON object or lacks an int Version is treated
                           // like a connection error, offering a restart.
                           new DialogPresenter(mainHandler).showMessageWithCallback(StartUp.this, getString(R.string.connection_error), new DialogPresenter.DialogCallback() {
                               @Override public void onContextReady(Context context) {}
                               @Override public void onActivityReady(BaseActivity activity) { activity.recreate(); }
                           });
                       }
                    }
                });
            }

    }






}
