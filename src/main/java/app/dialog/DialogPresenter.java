/*
 * Builds and shows the app's modal dialogs, each on the thread of the shared Handler. Every public
 * method wraps the whole dialog setup in a Runnable and posts it, so callers on any thread get the
 * same UI-thread behaviour. Each dialog has no title and a transparent window background. Its
 * buttons do one of three things: start another activity and finish the current one, hand control
 * back through a DialogCallback, or just dismiss. showLoadingDialog also sends a request through
 * ApiProvider and posts the outcome back to the same Handler so the dialog can be updated.
 */
package app.dialog;

import com.jalvelor.android.emdad.operator.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvelor.android.emdad.operator.activityes.Activity_Facctor_Fix;
import com.jalvelor.android.emdad.operator.activityes.Activity_Factor_Cancel;
import com.jalvelor.android.emdad.operator.activityes.Activity_Factor_Move;
import com.jalvelor.android.emdad.operator.activityes.Activity_FullInfo;
import com.jalvelor.android.emdad.operator.activityes.Activity_Main;
import com.jalvelor.android.emdad.operator.activityes.BaseActivity;

import app.json.TaskJsonWriter;
import app.home.MapFragment;
import app.service.ApiProvider;

import app.order.Task;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Holds no dialog state between calls: each method builds a fresh Dialog inside its posted
 * Runnable, so two calls in a row stack two dialogs.
 */
public class DialogPresenter {
    /**
     * Every dialog build, and every view update from the network callbacks, is posted here, so
     * views are only touched from the thread this Handler runs on.
     */
    private Handler handler;

    public DialogPresenter(Handler handler) {
        this.handler = handler;
    }

    /**
     * Offers fix, move and cancel for a task. Unlike the other dialogs it is cancelable, so back
     * or an outside tap closes it without leaving the activity.
     */
    public void showFactorOptionsDialog(Activity_FullInfo activity, Task task) {
        Runnable showTask = () -> {
            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialog_factor_options);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            LinearLayout fixButton = dialog.findViewById(R.id.btn_factor_fix);
            LinearLayout transferButton = dialog.findViewById(R.id.btn_factor_move);
            LinearLayout cancelButton = dialog.findViewById(R.id.btn_factor_cancel);

            fixButton.setOnClickListener(v -> {
                Intent intent = new Intent(activity, Activity_Facctor_Fix.class);
                // The task is turned into JSON when the button is pressed, not when the dialog is
                // shown, so edits made to the same Task object in between are included in the
                // "fullinfo" extra.
                intent.putExtra("fullinfo", new TaskJsonWriter(task).toJson().toString());
                activity.startActivity(intent);
                // The current activity is finished once the next one is started, so going back
                // from the fix screen skips this one. The dialog is dismissed last.
                activity.finish();
                dialog.dismiss();
            });

            transferButton.setOnClickListener(v -> {
                Intent intent = new Intent(activity, Activity_Factor_Move.class);
                intent.putExtra("fullinfo", new TaskJsonWriter(task).toJson().toString());
                activity.startActivity(intent);
                activity.finish();
                dialog.dismiss();
            });

            cancelButton.setOnClickListener(v -> {
                Intent intent = new Intent(activity, Activity_Factor_Cancel.class);
                intent.putExtra("fullinfo", new TaskJsonWriter(task).toJson().toString());
                activity.startActivity(intent);
                activity.finish();
                dialog.dismiss();
            });

            dialog.show();
        };

        handler.post(showTask);
    }

    /**
     * The dialog is not cancelable, so the OK button is the only way out, and the callback always
     * runs before the dialog closes.
     */
    public void showMessageWithCallback(BaseActivity activity, String message, DialogCallback callback) {
        Runnable task = () -> {
            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_message);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView messageView = dialog.findViewById(R.id.txt_message);
            Button okButton = dialog.findViewById(R.id.btn_message_ok);

            messageView.setText(message);

            okButton.setOnClickListener(v -> {
                // onActivityReady gets the activity passed in here, so the callback can act on it,
                // for example by showing another dialog, while this one is still on screen.
                callback.onActivityReady(activity);
                dialog.dismiss();
            });

            dialog.show();
        };

        handler.post(task);
    }

    /**
     * Plain acknowledgement dialog: no callback, and OK only dismisses it.
     */
    public void showInfoDialog(Activity activity) {
        Runnable task = () -> {
            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_info);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            Button okButton = dialog.findViewById(R.id.btn_info_ok);
            okButton.setOnClickListener(v -> dialog.dismiss());

            dialog.show();
        };

        handler.post(task);
    }

    /**
     * Sends location and car through the API while showing the dialog. The request is started
     * inside the posted Runnable, before show(). Both result handlers post a new Runnable to the
     * same Handler, so they run only after this one has finished and the dialog is already
     * showing.
     */
    public void showLoadingDialog(Activity_Main activity, JSONObject location, JSONObject car, ApiProvider apiProvider) {
        Runnable task = () -> {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_result);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            final ImageView checkMark = dialog.findViewById(R.id.img_result);
            final ProgressBar progressBar = dialog.findViewById(R.id.progress_result);
            final Button okButton = dialog.findViewById(R.id.btn_result_ok);
            final TextView infoText = dialog.findViewById(R.id.txt_result);

            // Both callbacks may run off the handler thread, so both post back before touching
            // views. A failed request shows the error and an OK button that closes the dialog.
            apiProvider.getApi().send(location, car, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // On failure the dialog stays open with the error text. Dismissing is the only
                    // action here, and nothing is retried.
                    handler.post(() -> {
                        progressBar.setVisibility(View.GONE);
                        infoText.setText(R.string.error);
                        infoText.setVisibility(View.VISIBLE);
                        okButton.setVisibility(View.VISIBLE);
                        okButton.setOnClickListener(v -> dialog.dismiss());
                    });
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Any response that reaches onResponse gets the check mark and the result
                    // text. The response object itself is not read here.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            checkMark.setVisibility(View.VISIBLE);
                            okButton.setVisibility(View.VISIBLE);
                            infoText.setVisibility(View.VISIBLE);

                            okButton.setOnClickListener(v -> {
                                // Switches Activity_Main to screen 10 and marks the home item in
                                // the slide-up fragment as selected, then closes the dialog. The
                                // order matters because the dialog belongs to that same activity.
                                activity.showScreen((byte) 10, null, true, true);
                                activity.getSlideUpFragment().setImageResourceById(R.id.home_item, R.drawable.icon_selected);
                                dialog.dismiss();
                            });
                        }
                    });
                }
            });

            dialog.show();
        };

        handler.post(task);
    }

    /**
     * Yes/no confirmation: "yes" hands the activity to the callback, and "no" only dismisses.
     * Neither path finishes the activity.
     */
    public void showRetryDialog(BaseActivity activity, DialogCallback callback) {
        Runnable task = () -> {
            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_confirm);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            Button retryButton = dialog.findViewById(R.id.btn_confirm_yes);
            Button cancelButton = dialog.findViewById(R.id.btn_confirm_no);

            cancelButton.setOnClickListener(v -> dialog.dismiss());

            retryButton.setOnClickListener(v -> {
                callback.onActivityReady(activity);
                dialog.dismiss();
            });

            dialog.show();
        };

        handler.post(task);
    }

    /**
     * The caller builds the Intent, and it is started only when OK is pressed. Then the current
     * activity finishes, so this dialog acts as the exit from the screen.
     */
    public void showMessageAndOpen(Activity activity, String message, Intent intent) {
        Runnable task = () -> {
            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_message_open);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView messageView = dialog.findViewById(R.id.txt_message_open);
            Button okButton = dialog.findViewById(R.id.btn_message_open);

            messageView.setText(message);

            okButton.setOnClickListener(v -> {
                activity.startActivity(intent);
                activity.finish();
                dialog.dismiss();
            });

            dialog.show();
        };

        handler.post(task);
    }

    /**
     * Takes a plain Context rather than an activity and reports back through onContextReady. It is
     * the only method here that uses that half of DialogCallback. The message text is fixed and
     * not read from resources.
     */
    public void showNoNetworkDialog(Context context, DialogCallback callback) {
        Runnable task = () -> {
            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_message);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView messageView = dialog.findViewById(R.id.txt_message);
            Button button = dialog.findViewById(R.id.btn_message_ok);

            messageView.setText("No NET");

            button.setOnClickListener(v -> {
                callback.onContextReady(context);
                dialog.dismiss();
            });

            dialog.show();
        };

        handler.post(task);
    }

    /**
     * Opens a new Activity_Main and finishes the caller. Nothing is passed along, so the main
     * screen starts from its default state.
     */
    public void showReturnToMainDialog(BaseActivity activity) {
        Runnable task = () -> {
            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_return_main);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            Button backButton = dialog.findViewById(R.id.btn_return_main);

            backButton.setOnClickListener(v -> {
                Intent intent = new Intent(activity, Activity_Main.class);
                activity.startActivity(intent);
                activity.finish();
                dialog.dismiss();
            });

            dialog.show();
        };

        handler.post(task);
    }

    /**
     * Prompts the user to download. The link is read from the JSON only when the button is
     * pressed.
     */
    public void showDownloadDialog(BaseActivity activity, JSONObject json) {
        Runnable task = () -> {
            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_download);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            Button okButton = dialog.findViewById(R.id.btn_download);

            okButton.setOnClickListener(v -> {
                try {
                    // An ACTION_VIEW intent on the parsed URI hands the link to whatever app
                    // handles it, usually a browser.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(json.getString("DownloadLink")));
                    activity.startActivity(intent);
                } catch (JSONException ex) {
                    // no download link: the dialog just closes
                }
                // Runs whether or not the link was found, so the button always closes the dialog.
                dialog.dismiss();
            });

            dialog.show();
        };

        handler.post(task);
    }

    /**
     * Confirms a cancel for the map screen. The dialog belongs to the fragment's main activity
     * rather than to the fragment, since a Dialog needs a Context.
     */
    public void showCancelDialog(MapFragment fragment) {
        Runnable task = () -> {
            Dialog dialog = new Dialog(fragment.getMainActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_cancel);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView title = dialog.findViewById(R.id.txt_cancel_title);
            Button cancelButton = dialog.findViewById(R.id.btn_cancel_no);
            Button okButton = dialog.findViewById(R.id.btn_cancel_yes);

            // cancel() rather than dismiss(): it also fires a cancel listener if one is set. None
            // is set here, so the effect is the same as dismissing.
            cancelButton.setOnClickListener(v -> dialog.cancel());

            okButton.setOnClickListener(v -> {
                // Calls toggleService with 1 before closing. What the value selects is decided
                // inside MapFragment.
                fragment.toggleService(1);
                dialog.dismiss();
            });

            dialog.show();
        };

        handler.post(task);
    }

    /**
     * Implementers must supply both methods even though each dialog calls only one.
     * showNoNetworkDialog calls onContextReady, while showMessageWithCallback and showRetryDialog
     * call onActivityReady.
     */
    public interface DialogCallback {
        void onContextReady(Context context);

        void onActivityReady(BaseActivity activity);
    }
}
