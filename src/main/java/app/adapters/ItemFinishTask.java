package app.adapters;

import app.service.FindTaskThread;

/**
 * Runnable posted on finish that sends a pause request for the timed-out task, using the adapter's
 * username and password.
 */
class ItemFinishTask implements Runnable {
    final ItemCountdown countdown;

    ItemFinishTask(ItemCountdown countdown) {
        this.countdown = countdown;
    }

    public void run() {
        (new FindTaskThread(ActionAdapter.getActivity(this.countdown.adapter).asContext())).pauseTask(countdown.taskId, ActionAdapter.getPassword(this.countdown.adapter), ActionAdapter.getUsername(this.countdown.adapter));
    }
}
