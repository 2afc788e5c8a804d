/*
 * Runs the home screen: it inflates its layout, binds the buttons and keeps a horizontal image
 * slider moving. onCreateView builds the views and starts a 3-second CountDownTimer before any
 * slide exists. onStart then fetches a JSON slide list with OkHttp, parses it on the network
 * thread and hands the finished list to the UI through the inherited handler. The timer and a
 * scroll listener share firstVisiblePosition and lastVisiblePosition to advance, wrap and snap the
 * slider. A play/pause toggle flips the static toggleState between 0 and 1 and asks the activity
 * for a different screen.
 */
package app.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvelor.android.emdad.operator.AniapOperator;
import com.jalvelor.android.emdad.operator.activityes.Activity_Main;
import com.jalvelor.android.emdad.operator.activityes.Activity_Seting;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.jalvelor.android.emdad.operator.R;
import app.adapters.ImageListAdapter;
import app.service.ApiProvider;
import app.order.Photo;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HomeFragment extends OperatorFragment {

    /**
     * Shared by the settings row and its icon, so a tap on either opens the settings activity.
     */
    private final View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            getMainActivity().startActivity(new Intent(getMainActivity(), Activity_Seting.class));
        }
    };
    private final View.OnClickListener toggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // State 0 asks the activity for screen 20, shows pause and STOP, then becomes 1; state
            // 1 asks for screen 10, shows play and START, then becomes 0; any other value does
            // nothing.
            if (toggleState != 0) {
                if (toggleState == 1) {
                    getMainActivity().showScreen((byte) 10, null, true, true);
                    toggleIcon.setImageDrawable(getMainActivity().getDrawable(R.drawable.play));
                    statusText.setText(R.string.START);
                    toggleState = 0;
                }
            } else {
                getMainActivity().showScreen((byte) 20, null, true, true);
                toggleState = 1;
                toggleIcon.setImageDrawable(getMainActivity().getDrawable(R.drawable.pause));
                statusText.setText(R.string.STOP);
            }
        }
    };


    /**
     * Static, so its value outlives this fragment instance and is shared by all instances;
     * initViews does not reset it.
     */
    public static byte toggleState;
    private Activity_Main mainActivity;
    private MotionLayout motionLayout;
    private RecyclerView slideList;
    private ImageListAdapter slideAdapter;
    /**
     * Static list of Photo objects handed to the adapter; initViews replaces it with an empty list
     * each time the view is built, and parseSlides refills it in place so the adapter sees the
     * change.
     */
    private static ArrayList slides;
    private LinearLayout settingsLayout;
    private LinearLayout websiteLayout;
    private LinearLayout toggleLayout;
    private ImageView toggleIcon;
    private ImageView settingsIcon;
    private TextView titleText;
    private TextView statusText;
    private LinearLayoutManager layoutManager;
    private LinearLayout serviceOne;
    private LinearLayout serviceTwo;
    private LinearLayout serviceThree ;
    private LinearLayout serviceFour ;
    private LinearLayout serviceFive ;
    private LinearLayout serviceSix ;
    /**
     * One listener for all six service tiles; each tap only shows the coming-soon toast.
     */
    private View.OnClickListener comingSoonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Toast.makeText(getMainActivity(), getString(R.string.COMING_SOON), Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Adapter indices that the scroll listener keeps in step; lastVisiblePosition is also the
     * index the timer advances from, and both start at the first slide.
     */
    private int firstVisiblePosition = 0;
    private int lastVisiblePosition = 0;

    /**
     * Gives outside code the motion layout and title text without exposing the private fields.
     */
    public interface ViewVisitor {
        void visitMotionLayout(MotionLayout motionLayout);

        void visitTextView(TextView textView);
    }

    /**
     * Must run after rootView is inflated and mainActivity is set, since it looks up every view in
     * rootView and passes the activity to the adapter.
     */
    private void initViews() {
        slides = new ArrayList();
        slideList = rootView.findViewById(R.id.SLIDE_LIST);

        // Created before setupSlider, which installs it on slideList and reads its visible
        // positions.
        layoutManager = new LinearLayoutManager(getOperatorActivity(), LinearLayoutManager.HORIZONTAL, false);
        setupSlider();
        slideAdapter = new ImageListAdapter(getMainActivity(), slides);
        slideList.setAdapter(slideAdapter);
        motionLayout = rootView.findViewById(R.id.MOTION_LAYOUT);
        settingsLayout = rootView.findViewById(R.id.SETTINGS_LAYOUT);
        websiteLayout = rootView.findViewById(R.id.WEBSITE_LAYOUT);
        toggleLayout = rootView.findViewById(R.id.TOGGLE_LAYOUT);
        toggleIcon = rootView.findViewById(R.id.TOGGLE_ICON);
        settingsIcon = rootView.findViewById(R.id.SETTINGS_ICON);
        titleText = rootView.findViewById(R.id.TITLE_TEXT);
        statusText = rootView.findViewById(R.id.STATUS_TEXT);

        serviceOne = rootView.findViewById(R.id.SERVICE_ONE);
        serviceTwo = rootView.findViewById(R.id.SERVICE_TWO);
        serviceThree = rootView.findViewById(R.id.SERVICE_THREE);
        serviceFour = rootView.findViewById(R.id.SERVICE_FOUR);
        serviceFive = rootView.findViewById(R.id.SERVICE_FIVE);
        serviceSix = rootView.findViewById(R.id.SERVICE_SIX);

        serviceOne.setOnClickListener(comingSoonListener);
        serviceTwo.setOnClickListener(comingSoonListener);
        serviceThree.setOnClickListener(comingSoonListener);
        serviceFour.setOnClickListener(comingSoonListener);
        serviceFive.setOnClickListener(comingSoonListener);
        serviceSix.setOnClickListener(comingSoonListener);
    }


    /**
     * Runs on OkHttp's callback thread, so it only builds a separate list here and leaves slides
     * to the posted runnable.
     */
    private void parseSlides(String data) throws JSONException {
        JSONArray jsonArray = new JSONArray(data);
        // One loader for the whole batch, built with the main Looper; each callback stores its
        // bitmap in its own Photo and refreshes the whole adapter.
        ApiProvider.ImageLoader imageLoader = new ApiProvider.ImageLoader(Looper.getMainLooper(), "sef", "Sef");
        Log.i("tata", " Slide is " + jsonArray.length());
        ArrayList parsed = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            Log.i("tata", " Slide run " + i);
            // A non-object element throws ClassCastException, and a missing "img" or "link" key
            // throws JSONException, which drops the whole batch before anything is posted.
            JSONObject currentSlide = (JSONObject) jsonArray.get(i);
            Photo slide = new Photo();
            slide.setImageUrl(currentSlide.getString("img"));
            slide.setLinkUrl(currentSlide.getString("link"));
            imageLoader.load(slide.getImageUrl(), new ApiProvider.ImageLoader.Listener() {
                @Override
                public void onLoaded(Bitmap bitmap, String key) {
                    slide.setBitmap(bitmap);
                    slideAdapter.notifyDataSetChanged();
                }
            });
            parsed.add(slide);
        }
        // The list is replaced on the main thread, so a fetch on each start shows each slide once.
        handler.post(new Runnable() {
            @Override
            public void run() {
                slides.clear();
                slides.addAll(parsed);
                slideAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Sends the slide request asynchronously; nothing is returned here, and all results arrive
     * through the callback.
     */
    private void fetchSlides() throws JSONException {
        OkHttpClient httpClient = new OkHttpClient();
        String validUrl = "https://service.example/app/operator/emadad/slide.php";
        // HttpUrl.parse returns null for a string it cannot read, so the URL is only parsed after
        // the validity check passes.
        if (URLUtil.isValidUrl(validUrl)) {
            String slideUrl = HttpUrl.parse(validUrl).newBuilder().build().toString();
            Request httpRequest = AniapOperator.buildRequest(slideUrl, new ArrayList<>());
            // enqueue returns at once and calls back on an OkHttp worker thread, not the UI
            // thread.
            httpClient.newCall(httpRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Without a reply the slider keeps what it shows.
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // Reads the whole body as a string; an IOException here goes to OkHttp
                        // through the callback's declared exception.
                        parseSlides(response.body().string());
                    } catch (JSONException e) {
                        // A reply that is not the slide list leaves the slider as it is.
                    }
                }
            });
        }
    }

    /**
     * Needs layoutManager set and is called from initViews before the adapter exists; the timer's
     * first finish comes 3 s later, after the adapter is attached.
     */
    private void setupSlider() {
        slideList.setLayoutManager(layoutManager);
        // After a manual scroll, snap to the new item, restart the timer and keep both positions equal
        this.slideList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Example: with both positions at 2, a swipe that leaves item 3 fully visible
                // takes the first branch, snaps to 3 and sets both to 3; a swipe back that leaves
                // item 2 first fully visible then takes the second branch and sets both to 2.
                if (firstVisiblePosition < layoutManager.findLastCompletelyVisibleItemPosition()) {
                    // Restarting here gives the chosen slide a full 3 s before the timer moves on.
                    autoScrollTimer.cancel();
                    autoScrollTimer.start();
                    firstVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();
                    recyclerView.smoothScrollToPosition(firstVisiblePosition);
                    lastVisiblePosition = firstVisiblePosition;
                } else if (lastVisiblePosition > layoutManager.findFirstCompletelyVisibleItemPosition()) {
                    autoScrollTimer.cancel();
                    autoScrollTimer.start();
                    lastVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                    recyclerView.smoothScrollToPosition(lastVisiblePosition);
                    firstVisiblePosition = lastVisiblePosition;
                }
            }
        });
        // Started before any slide is loaded; with no items onFinish matches neither branch and
        // just restarts.
        autoScrollTimer.start();
    }

    /**
     * Runs on every start, so each return to the screen refetches the slides; the click listeners
     * are set here and need the views built in onCreateView.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            fetchSlides();
        } catch (JSONException e) {
            // fetchSlides declares JSONException, so it is rethrown unchecked to fit onStart's
            // signature.
            throw new RuntimeException(e);
        }
        settingsLayout.setOnClickListener(settingsClickListener);
        settingsIcon.setOnClickListener(settingsClickListener);
        toggleIcon.setOnClickListener(toggleClickListener);
        toggleLayout.setOnClickListener(toggleClickListener);
        websiteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example"));
                getMainActivity().startActivity(intent);
            }
        });
    }

    // Moves the slider one item forward when the timer runs out; from the last, back to the first
    public CountDownTimer autoScrollTimer = new CountDownTimer(3000, 1000) {
        // Only the 3000 ms finish matters; the 1000 ms ticks do nothing.
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Example with 4 slides: at index 3 it wraps to 0, at index 1 it moves to 2;
            // lastVisiblePosition itself is updated by the scroll listener as the smooth scroll
            // changes state.
            if (lastVisiblePosition == slideList.getAdapter().getItemCount() - 1) {
                slideList.smoothScrollToPosition(0);
            } else if (lastVisiblePosition < slideList.getAdapter().getItemCount()) {
                slideList.smoothScrollToPosition(lastVisiblePosition + 1);
            }
            // Restarting from onFinish makes the timer repeat every 3 s until cancelled.
            restartAutoScroll();
        }
    };

    public void restartAutoScroll() {
        autoScrollTimer.cancel();
        autoScrollTimer.start();
    }

    /**
     * Calls the visitor twice, motion layout first, then the title.
     */
    public void visitViews(ViewVisitor visitor) {
        visitor.visitMotionLayout(motionLayout);
        visitor.visitTextView(titleText);
    }

    public void visitTitle(ViewVisitor visitor) {
        visitor.visitTextView(titleText);
    }

    /**
     * Does nothing when no view has that id; a view of another type throws ClassCastException on
     * the cast.
     */
    public void setImageResourceById(int viewId, int imageResId) {
        View view = this.rootView.findViewById(viewId);
        if (view != null) {
            ((ImageView) view).setImageResource(imageResId);
        }
    }

    /**
     * Null until onCreateView runs.
     */
    public Activity_Main getMainActivity() {
        return mainActivity;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // rootView and mainActivity are set before initViews, which depends on both.
        rootView = layoutInflater.inflate(R.layout.fragment_home, viewGroup, false);
        mainActivity = (Activity_Main) getActivity();
        initViews();
        // Hands this fragment to the activity once its views exist.
        mainActivity.setSlideUpFragment(this);
        return super.onCreateView(layoutInflater, viewGroup, bundle);
    }
}
