package app.adapters;

import app.service.FindTaskThread;

/**
 * Runnable posted on finish that sends a pause request for the timed-out task, using the adapter's
 * key name and value.
 */
class ItemFinishTask implements Runnable {
    final ItemCountdown countdown;

    ItemFinishTask(ItemCountdown countdown) {
        this.countdown = countdown;
    }

    public void run() {
        (new FindTaskThread(ActionAdapter.getActivity((ActionAdapter)this.countdown.adapter).asContext())).pauseTask(countdown.taskId, ActionAdapter.getKeyValue((ActionAdapter)this.countdown.adapter), ActionAdapter.getKeyName((ActionAdapter)this.countdown.adapter));
    }
}
