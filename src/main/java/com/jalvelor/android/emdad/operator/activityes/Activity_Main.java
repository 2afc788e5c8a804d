/*
 * Hosts two fragment areas: a map or ride fragment in the main container and a home fragment
 * inside a sliding-up panel. Modes 10 and 20 in the static currentMode choose which main fragment
 * is shown, the slider title and how the back key behaves. showScreen builds a fragment
 * transaction; when a collapse is requested and the panel is open, it stores the transaction and
 * sets pendingCollapse. The panel slide listener later commits it through CommitTask once the
 * offset reaches 0. One local broadcast receiver, registered in onCreate for several numeric
 * action strings, toggles the map fragment's service, refreshes it, or finishes this activity in
 * favour of the full-info screen.
 */
package com.jalvelor.android.emdad.operator.activityes;

import com.jalvelor.android.emdad.operator.R;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dialog.DialogPresenter;
import app.home.HomeFragment;
import app.home.MapFragment;
import app.home.OperatorFragment;
import app.home.RideFragment;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class Activity_Main extends BaseActivity {
    /**
     * onCreate adds its fragments by class, so these fields are filled only when showScreen builds
     * a new instance or when a setter is called.
     */
    private MapFragment mainFragment;
    private HomeFragment slideUpFragment;
    private RideFragment helpFragment;
    private OperatorFragment baseFragment;
    private String title = " ";

    public RideFragment getHelpFragment() {
        return helpFragment;
    }

    public MapFragment getMainFragment() {
        return mainFragment;
    }

    public HomeFragment getSlideUpFragment() {
        return slideUpFragment;
    }

    public void setBaseFragment(OperatorFragment baseFragment) {
        this.baseFragment = baseFragment;
    }

    public void setHelpFragment(RideFragment helpFragment) {
        this.helpFragment = helpFragment;
    }

    public void setMainFragment(MapFragment mainFragment) {
        this.mainFragment = mainFragment;
    }

    public void setSlideUpFragment(HomeFragment slideUpFragment) {
        this.slideUpFragment = slideUpFragment;
    }

    /**
     * Static, so the value outlives this instance. It is set to 10 in onCreate and by showScreen
     * for modes 10 and 20, and read by the back key, onPause, onDestroy and the title logic.
     */
    public static byte currentMode;
    private FragmentTransaction transaction;
    private SlidingUpPanelLayout.PanelSlideListener panelSlideListener;
    public SlidingUpPanelLayout slidingPanel;

    /**
     * Mode 10 puts the map fragment in the main container and mode 20 the ride fragment. With
     * newInstance the created fragment is also kept in its field; otherwise it is added by class
     * with args and a tag. Example: mode 20 with collapse true while the panel is expanded sets
     * currentMode to 20, sets pendingCollapse and collapses the panel, leaving the transaction
     * uncommitted. Any other mode builds a transaction with no replace and leaves currentMode
     * unchanged.
     */
    public void showScreen( byte mode, Bundle args, boolean newInstance, boolean collapse) {
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.disallowAddToBackStack();
        // Cleared first because the field now holds the new transaction, so an earlier pending
        // collapse must not commit it early.
        pendingCollapse = false;

        // Without args, a bundle holding "some_int" = 0 is supplied. Only the by-class replace
        // uses it.
        if (args == null) {
            args = new Bundle();
            args.putInt("some_int", 0);
        }

        transaction.setCustomAnimations(R.anim.popup_show, R.anim.tween);

        switch (mode) {
            case 10:
                if (!newInstance)
                    transaction.replace(R.id.main_fragment, MapFragment.class, args, "Main");
                else {
                    mainFragment = new MapFragment();
                    transaction.replace(R.id.main_fragment, mainFragment);
                }

                currentMode = mode;
                break;
            case 20:
                if (!newInstance)
                    transaction.replace(R.id.main_fragment, RideFragment.class, args, "HelpOthers");
                else {
                    helpFragment = new RideFragment();
                    transaction.replace(R.id.main_fragment, helpFragment);
                }
                currentMode = mode;
                break;
        }

        // If the panel is already collapsed, no slide event to offset 0 would follow, so the
        // transaction is committed at once rather than deferred.
        if (collapse && !slidingPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
            pendingCollapse = true;
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            transaction.commit();
        }
    }

    private void bindPanel() {
        slidingPanel = findViewById(R.id.sliding_panel);
    }

    /**
     * Sets the stored title for the current mode and shows it. The slide listener and CommitTask
     * later reuse that stored title when the panel drops back below half open.
     */
    public void refreshSlideHint() {
        switch (currentMode) {
            case 20:
                slideUpFragment.visitTitle(new HomeFragment.ViewVisitor() {
                    @Override
                    public void visitTextView(TextView sliderTitle) {
                        title = getText(R.string.slide_title_0).toString();
                        sliderTitle.setText(title);
                    }

                    @Override
                    public void visitMotionLayout(MotionLayout motionLayoutBase) {
                    }
                });
                break;
            case 10:
                slideUpFragment.visitTitle(new HomeFragment.ViewVisitor() {
                    @Override
                    public void visitTextView(TextView sliderTitle) {
                        title = getText(R.string.slide_title).toString();
                        sliderTitle.setText(title);
                    }

                    @Override
                    public void visitMotionLayout(MotionLayout motionLayoutBase) {
                    }
                });
                break;
        }
    }

    public Context asContext() {
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bindPanel();
        // Both fragments are added by class with the "SlideUp" and "Main" tags and the saved state
        // as arguments.
        replaceFragment(R.id.sliding_layout, HomeFragment.class, savedInstanceState , "SlideUp");
        replaceFragment(R.id.main_fragment, MapFragment.class, savedInstanceState, "Main");
        currentMode = 10;

        // The same receiver is registered for seven action strings, so the one unregister call in
        // onDestroy removes all of them.
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, new IntentFilter(String.valueOf(9231)));
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, new IntentFilter(String.valueOf(8012)));
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, new IntentFilter(String.valueOf(9099)));
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, new IntentFilter(String.valueOf(8092)));
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, new IntentFilter(String.valueOf(8003)));
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, new IntentFilter(String.valueOf(8242)));
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, new IntentFilter(String.valueOf(80032)));
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            Intent fullInfoIntent = null;
            Intent newTaskIntent;
            // The action is parsed as an int. Every registered action is a numeric string, so each
            // one reaches a case below.
            switch (Integer.parseInt(action)) {
                // Refreshes the map fragment's results list and then shows the return-to-main
                // dialog.
                case 8003:
                    mainFragment.resultAdapter.notifyDataSetChanged();
                    Log.i("tata","121 Dude L");
                    new DialogPresenter(handler).showReturnToMainDialog(Activity_Main.this);
                    break;
                case 8012:
                    mainFragment.toggleService(1);
                    break;
                case 8092:
                    // The refresh is posted to the handler and skipped if the activity has been
                    // destroyed by the time it runs.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isDestroyed()) {
                                getMainFragment().onResume();
                            }
                        }
                    });
                    break;
                // Both actions toggle the map fragment's service with 1 and then 0.
                case 8242:
                case 9231:
                    mainFragment.toggleService(1);
                    mainFragment.toggleService(0);
                    break;
                case 80032:
                    // The static search results are cleared before leaving. The full-info screen
                    // is started as a new task and this activity finishes.
                    MapFragment.searchResults.clear();

                    newTaskIntent = new Intent(Activity_Main.this, Activity_FullInfo.class);
                    newTaskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(newTaskIntent);
                    finish();
                    break;
                case 9099:

                    fullInfoIntent = new Intent(Activity_Main.this, Activity_FullInfo.class);
                    startActivity(fullInfoIntent);
                    finish();
                    break;
            }

        }
    };

    @Override
    protected void onDestroy() {

        // Only in mode 10 does the map fragment's service binding get released. It is unbound only
        // when marked bound, and the flag is then reset.
        if (currentMode == 10) {

            if(mainFragment != null){
                if (getMainFragment().serviceBound)
                    unbindService(getMainFragment().serviceConnection);
                getMainFragment().serviceBound = false;
            }
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event of a press is handled here, so repeats from a held key fall
        // through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            switch (currentMode) {
                case 10:
                    // While the map follows the location, back leaves that state by moving the bar
                    // to no_search_can_go_back and clearing search focus, and the key is consumed
                    // instead of closing the screen.
                    if (MapFragment.followLocation) {
                        mainFragment.bindViews(new MapFragment.ViewBinder() {
                            @Override
                            public void bindViews(MotionLayout mainBar, EditText search, TextView debugText, LinearLayout linearLayout) {
                                mainBar.transitionToState(R.id.no_search_can_go_back);
                                search.clearFocus();
                            }
                        });
                        MapFragment.followLocation = false;
                        return true;
                    }
                    break;
                case 20:
                    // In mode 20, a shown hint is closed by moving the layout to lower_scene, and
                    // the key is consumed.
                    if (RideFragment.hintShown) {
                        getHelpFragment().attachListener(new RideFragment.LayoutBinder() {
                            @Override
                            public void bindLayout(MotionLayout helpLayout, EditText search) {
                                helpLayout.transitionToState(R.id.lower_scene);
                                search.clearFocus();
                            }
                        });
                        RideFragment.hintShown = false;
                        return true;
                    }
                    break;
                // In any mode other than 10 or 20 the back key is consumed and nothing happens.
                default:
                    return true;
            }
            super.onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removed here and added again in onResume, so at most one slide listener is attached at a
        // time.
        slidingPanel.removePanelSlideListener(panelSlideListener);
        if (currentMode == 10) {
            if(mainFragment != null){
                getMainFragment().serviceBound = false;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // An intent whose action is "8001" toggles the map fragment's service with 1 and then 0 on
        // each resume. Any other action must be numeric, or parseInt throws.
        if(getIntent().getAction() != null){
            if(Integer.parseInt(getIntent().getAction()) == 8001){
                mainFragment.toggleService(1);
                mainFragment.toggleService(0);
            }
        }

        slidingPanel.addPanelSlideListener(panelSlideListener = new SlidingUpPanelLayout.PanelSlideListener() {

            public void onPanelSlide(View panel, float slideOffset) {

                // At exactly 0.5 both branches run and the second wins, so the panel then shows
                // the stored title and the main slider transition.
                if (slideOffset >= 0.5) {
                    slideUpFragment.visitViews(new HomeFragment.ViewVisitor() {
                        @Override
                        public void visitTextView(TextView sliderTitle) {
                            sliderTitle.setText(getText(R.string.panel_slide_up));
                        }

                        @Override
                        public void visitMotionLayout(MotionLayout motionLayoutBase) {
                            motionLayoutBase.transitionToState(R.id.end_slider_);
                        }
                    });
                }

                if (slideOffset <= 0.5) {
                    slideUpFragment.visitViews(new HomeFragment.ViewVisitor() {
                        @Override
                        public void visitTextView(TextView sliderTitle) {
                            sliderTitle.setText(title);
                        }

                        @Override
                        public void visitMotionLayout(MotionLayout motionLayoutBase) {
                            motionLayoutBase.transitionToState(R.id.transition_main_slider);
                        }
                    });
                }

                // A deferred commit from showScreen runs only once the panel has fully collapsed
                // to offset 0.
                if (slideOffset == 0.0f && pendingCollapse) {
                    // the flag is cleared here, before the task runs, so that a later event at 0 does not commit again
                    pendingCollapse = false;
                    new CommitTask().execute();
                }
            }

            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

            }
        });

        // In mode 20 the title is stored and shown. In mode 10 it is only stored, and the slide
        // listener or CommitTask later writes it to the view.
        switch (currentMode) {
            case 20:
                slideUpFragment.visitTitle(new HomeFragment.ViewVisitor() {
                    @Override
                    public void visitTextView(TextView sliderTitle) {
                        title = getText(R.string.slide_title_0).toString();
                        sliderTitle.setText(title);
                    }

                    @Override
                    public void visitMotionLayout(MotionLayout motionLayoutBase) {

                    }
                });
                break;
            case 10:
                slideUpFragment.visitTitle(new HomeFragment.ViewVisitor() {
                    @Override
                    public void visitTextView(TextView sliderTitle) {
                        title = getText(R.string.slide_title).toString();
                    }

                    @Override
                    public void visitMotionLayout(MotionLayout motionLayoutBase) {

                    }
                });
                break;
        }
    }

    /**
     * doInBackground commits the transaction stored by showScreen. onPostExecute then restores the
     * stored title and the main slider transition on the main thread.
     */
    public class CommitTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            transaction.commit();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            slideUpFragment.visitViews(new HomeFragment.ViewVisitor() {
                @Override
                public void visitTextView(TextView sliderTitle) {
                    sliderTitle.setText(title);
                }

                @Override
                public void visitMotionLayout(MotionLayout motionLayoutBase) {
                    motionLayoutBase.transitionToState(R.id.transition_main_slider);
                }
            });
        }
    }

    /**
     * Static flag that showScreen sets when it defers a commit. Both showScreen and the slide
     * listener clear it.
     */
    public static boolean pendingCollapse;
}
