/*
 * Countdown started by ActionAdapter.startCountdown for one task row. Each tick writes the
 * remaining seconds into that row's timer text. On finish it stops the alert sound, posts an
 * ItemFinishTask to the main looper to pause the task, and removes the task's row.
 */
package app.adapters;

import com.jalvelor.android.emdad.operator.R;

import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.jalvelor.android.emdad.operator.services.GETServiceFindTask;

import app.home.MapFragment;

import java.util.Objects;

class ItemCountdown extends CountDownTimer {
    final ActionAdapter adapter;
    final View view;
    final String taskId;
    final int position;

    ItemCountdown(ActionAdapter adapter, long millisInFuture, long countDownInterval, View item, String id, int position) {
        super(millisInFuture, countDownInterval);

        this.adapter = adapter;

        this.view = item;

        taskId = id;

        this.position = position;
    }

    public void onFinish() {
        if (GETServiceFindTask.alertPlayer != null && GETServiceFindTask.alertPlayer.isPlaying()) {
            GETServiceFindTask.alertPlayer.stop();
        }
        (new Handler(ActionAdapter.getActivity(this.adapter).getMainLooper())).post(new ItemFinishTask(this));
        // The row removed is the one that holds this task now; rows removed since the timer
        // started have shifted it from the stored position, or removed it already.
        for (int i = 0; i < MapFragment.searchResults.size(); i++) {
            if (Objects.equals(taskId, ((ActionAdapter.ActionItem) MapFragment.searchResults.get(i)).getItem().getTaskId())) {
                this.adapter.removeAt(i);
                break;
            }
        }
    }


    /**
     * Integer division drops the fraction, so 15400 ms left shows as 15 followed by the seconds
     * string. The text view is looked up in the view given at creation.
     */
    public void onTick(long tick)
    {
        ((TextView)view.findViewById(R.id.task_timer)).setText(tick / 1000L + " " + ActionAdapter.getActivity(this.adapter).getText(R.string.seconds));
    }
}
