/*
 * Shows task offers in a list and drives their timeout and the operator's answer to each. bindItem
 * fills each row from the items list. While no countdown runs, the first state-0 row bound starts
 * one ItemCountdown and a progress animation; both stay in adapter fields until cancelTimers
 * clears them. When the countdown ends, ItemCountdown has the task paused through ItemFinishTask
 * and removes its row with removeAt. The accept, reject and map buttons stop the alert sound;
 * accept then broadcasts and starts the task, reject removes and pauses it, and map puts a marker
 * for it on the main map.
 */
package app.adapters;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvelor.android.emdad.operator.R;

import app.home.MapFragment;
import app.service.FindTaskThread;

import app.order.Task;

import com.jalvelor.android.emdad.operator.activityes.Activity_Main;
import com.jalvelor.android.emdad.operator.services.GETServiceFindTask;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

/**
 * Task list in three layouts chosen by ActionItem.getState(): 1 and 2 only show a state layout,
 * 0 shows a task with accept, reject and map buttons. Only one countdown and one progress
 * animation run at a time for the whole adapter.
 */
public class ActionAdapter extends RecyclerView.Adapter
{

    /**
     * Gives the context for broadcasts and task requests, the main looper, and the main fragment
     * whose map view holds the task markers.
     */
    private Activity_Main activity;

    /**
     * Progress animation of the row whose countdown is running; null when none runs.
     */
    private ObjectAnimator  objectAnimator;

    private ArrayList items;

    /**
     * Null means no countdown is running: bindItem starts a new one only then, and cancelTimers
     * sets it back to null.
     */
    private CountDownTimer countDownTimer = null;

    /**
     * Passed to FindTaskThread with each start or pause request, both here and through the static
     * getters.
     */
    private String username, password;



    public ActionAdapter(ArrayList items,
                         Activity_Main activity, String username, String password)
    {
        this.activity = activity;

        this.items = items;

        this.username = username;

        this.password = password;
    }


    /**
     * Package-level accessors that let ItemCountdown and ItemFinishTask reach the adapter's
     * activity and credentials.
     */
    static Activity_Main getActivity(ActionAdapter adapter)
    {
        return adapter.activity;
    }


    static String getPassword(ActionAdapter adapter)
    {
        return adapter.password;
    }


    static String getUsername(ActionAdapter adapter)
    {
        return adapter.username;
    }


    /**
     * The integer becomes the action string of a local broadcast, so 2 is sent as action "2";
     * info, when not null, goes in the "fullinfo" extra. LocalBroadcastManager delivers it only to
     * receivers registered in this app process.
     */
    private void sendBroadcast(Integer action, String info)
    {
        Intent actionIntent = new Intent((action.toString()));

        if (info != null)
        {
            actionIntent.putExtra("fullinfo",info);
        }

        LocalBroadcastManager.getInstance(activity.asContext()).sendBroadcast(actionIntent);
    }



    @Override
    public ActionHolder onCreateViewHolder(ViewGroup parent, int type)
    {
        // There is one view type: every row inflates the same layout, which holds the task views
        // and both state layouts, and bindItem shows the part the item's state needs.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_task,parent,false);

        return new ActionHolder(view);
    }


    /**
     * Removes the row at position from the map and from MapFragment.searchResults. The overlay is
     * matched by identity with the marker the map button stored on that item. An item whose map
     * button was never pressed has a null overlay, so nothing matches and the map is left as it
     * is.
     */
    public void removeAt(int position)
    {

        for (int i = 0; i < activity.getMainFragment().mapView.getOverlays().size(); i++) {
            Overlay currentOverlay = activity.getMainFragment().mapView.getOverlays().get(i);

            if (activity.getMainFragment().mapView.getOverlays().get(i) == ((ActionAdapter.ActionItem) MapFragment.searchResults.get(position)).getOverlay())
            {
                activity.getMainFragment().mapView.getOverlays().remove(currentOverlay);

                activity.getMainFragment().mapView.invalidate();
            }
        }




        MapFragment.searchResults.remove(position);


        // notifyItemRangeChanged rebinds the rows that moved up. Removing row 1 of 4 makes the old
        // rows 2 and 3 rebind as 1 and 2, so their even/odd backgrounds alternate again and their
        // click listeners capture the new positions.
        notifyItemRemoved(position);

        notifyItemRangeChanged(position, MapFragment.searchResults.size());

        // no results left: broadcast code 8242
        if (MapFragment.searchResults.isEmpty())
        {
            sendBroadcast(8242,null);
        }
    }


    /**
     * One holder type serves all three states; the views are looked up once here and reused
     * whenever the row is recycled.
     */
    class ActionHolder extends RecyclerView.ViewHolder
    {
        LinearLayout layoutRow, layoutStateOne, layoutStateTwo;

        Button acceptButton;

        TextView titleText,detailText, statusText, rejectButton;

        TextView timerText;

        ProgressBar progress;

        ImageButton mapButton;


        public ActionHolder(View view)
        {
            super(view);

            progress = view.findViewById(R.id.task_progress);

            timerText = view.findViewById(R.id.task_timer);

            layoutRow = view.findViewById(R.id.task_row);

            layoutStateOne = view.findViewById(R.id.task_state_one);

            layoutStateTwo = view.findViewById(R.id.task_state_two);

            rejectButton = view.findViewById(R.id.task_reject_button);

            acceptButton = view.findViewById(R.id.task_accept_button);

            mapButton = view.findViewById(R.id.task_map_button);

            detailText = view.findViewById(R.id.task_detail);

            titleText = view.findViewById(R.id.task_title);

            statusText = view.findViewById(R.id.task_status);
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindItem(((ActionHolder)holder),position);
    }


    /**
     * The timer always runs 20000 ms with ticks every 1000 ms. When it finishes, ItemCountdown
     * removes the row holding taskId.
     */
    public void startCountdown(int position, String taskId, View item)
    {
        // Both run 20000 ms, so the progress bar reaches 100 as the timer finishes. The bar
        // animated is the one found in item at this call.
        countDownTimer = new ItemCountdown(this,20000,1000
                ,item,taskId,position);

        countDownTimer.start();

        objectAnimator = ObjectAnimator.ofInt(item.findViewById(R.id.task_progress), "progress",0, 100).setDuration(20000);

        objectAnimator.start();
    }


    /**
     * Stops the shared animation and countdown and clears both fields, so the next state-0 row to
     * bind starts a fresh countdown. A field that is already null is skipped.
     */
    public void cancelTimers()
    {
        if(objectAnimator != null)
        {
            objectAnimator.cancel();

            objectAnimator = null;
        }


        if(countDownTimer != null)
        {
            countDownTimer.cancel();

            countDownTimer = null;
        }

    }


    /**
     * The row position picks the item and the even/odd row background.
     */
    public void bindItem(ActionHolder holder, int position)
    {
        ActionAdapter.ActionItem actionItem = (ActionAdapter.ActionItem) items.get(position);

        Task item = ((ActionAdapter.ActionItem) items.get(position)).getItem();

        // Position 0 gets row_even, 1 gets row_odd and 2 gets row_even again, so the stripes
        // follow the current position, not the item.
        if (position % 2 == 0)
        {
            holder.layoutRow.setBackgroundResource(R.drawable.row_even);
        }else{
            holder.layoutRow.setBackgroundResource(R.drawable.row_odd);
        }


        // A recycled row may still show the state layout of the item it held before.
        holder.layoutStateOne.setVisibility(View.GONE);

        holder.layoutStateTwo.setVisibility(View.GONE);

        // States other than 0, 1 and 2 match no case; they leave both state layouts hidden and the
        // title and detail untouched.
        switch (actionItem.getState())
        {
            case 1:
                holder.layoutStateOne.setVisibility(View.VISIBLE);
                break;

            case 2:
                holder.layoutStateTwo.setVisibility(View.VISIBLE);

                break;

            case 0:
                holder.titleText.setText(item.getShortDescription());

                holder.detailText.setText(item.getDescription());

                Log.i("tata", "FUCKING BTNS   " + position);

                // Only one countdown exists for the adapter: if another state-0 row has already
                // started it, this row binds without its own timer.
                if (countDownTimer == null)
                {
                    startCountdown(position,item.getTaskId(), holder.itemView);
                }

                // Each listener captures countDownTimer as it is at this moment, which may be the
                // timer started for another row; the accept listener cancels that captured timer.
                holder.acceptButton.setOnClickListener(createClickListener(0, (ActionAdapter.ActionItem) items.get(position), position, countDownTimer));

                holder.rejectButton.setOnClickListener(createClickListener(1, (ActionAdapter.ActionItem) items.get(position), position, countDownTimer));

                holder.mapButton.setOnClickListener(createClickListener(2, (ActionAdapter.ActionItem) items.get(position), position, countDownTimer));
        }
    }


    /**
     * Builds the listener for button code 0 (accept), 1 (reject) or 2 (map). Any other code
     * returns null, and setting that leaves the view with no click listener.
     */
    private View.OnClickListener createClickListener(int state, final ActionAdapter.ActionItem item, final int position, final CountDownTimer countDownTimer)
    {
        switch (state)
        {
            default:
                return null;

            case 0:
                return new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Accept ends the countdown so that onFinish cannot later remove or pause
                        // this task, stops the alert sound, and broadcasts action 2 with the task
                        // id; the row itself stays in the list.
                        cancelTimers();

                        if(GETServiceFindTask.alertPlayer != null && GETServiceFindTask.alertPlayer.isPlaying())
                        {
                            GETServiceFindTask.alertPlayer.stop();
                        }

                        sendBroadcast(2,item.getItem().getTaskId());

                        countDownTimer.cancel();

                        // The start request is posted to the main looper, so it runs after this
                        // click handler returns rather than inside it.
                        final Handler handler = new Handler(activity.getMainLooper());

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                FindTaskThread findTaskThread = new FindTaskThread(activity.asContext());

                                findTaskThread.startTask(item.getItem().getTaskId(),password,username);
                            }
                        });




                    }
                };


            case 1:
                return new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(GETServiceFindTask.alertPlayer != null && GETServiceFindTask.alertPlayer.isPlaying())
                        {
                            GETServiceFindTask.alertPlayer.stop();
                        }

                        // The row is removed before the timers stop; the pause request uses the
                        // same username and password given to the adapter.
                        removeAt(position);

                        cancelTimers();

                        FindTaskThread findTaskThread = new FindTaskThread(activity.asContext());

                        findTaskThread.pauseTask(item.getItem().getTaskId(),password,username);
                    }
                };


            case 2:
                return new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(GETServiceFindTask.alertPlayer != null && GETServiceFindTask.alertPlayer.isPlaying())
                        {
                            GETServiceFindTask.alertPlayer.stop();
                        }
                        // Each tap makes a new marker on the main map at the task's location and
                        // stores it on the item, replacing any earlier one; removeAt later looks
                        // for this stored marker.
                        item.setOverlay(new Marker(activity.getMainFragment().mapView));

                        item.getOverlay().setPosition(new GeoPoint(item.getItem().getLocation()));

                        // The marker passed to showResultMarker is read from
                        // MapFragment.searchResults at the captured position, together with that
                        // position.
                        activity.getMainFragment().showResultMarker(((ActionAdapter.ActionItem) MapFragment.searchResults.get(position)).getOverlay(),position);
                    }
                };
        }
    }


    @Override
    public int getItemCount()
    {
        // Counts the items list given to the constructor, which the adapter holds by reference
        // rather than copying.
        return items.size();
    }




    /**
     * Pairs a task with its display state and its map marker. The state is fixed at construction,
     * and the overlay stays null until the map button is pressed.
     */
    public static class ActionItem
    {
        private Marker overlay;
        private Task item;
        private int state;

        public ActionItem(Task item, int state)
        {
            this.item = item;

            this.state = state;
        }

        public Task getItem()
        {
            return item;
        }

        public Marker getOverlay(){return overlay;}

        public int getState()
        {
            return state;
        }

        public void setOverlay(Marker overlay)
        {
            this.overlay = overlay;
        }
    }

}
