/*
 * Base fragment that, on view creation, makes a Handler and keeps the host activity as a
 * BaseActivity. It then returns whatever rootView a subclass has set before calling up.
 */
package app.home;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.jalvelor.android.emdad.operator.activityes.BaseActivity;

public class OperatorFragment extends Fragment {

    protected BaseActivity activity;
    public Handler handler;
    public View rootView;
    public BaseActivity getOperatorActivity() {
        return this.activity;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-argument Handler binds to the looper of the thread running onCreateView, which
        // for fragment callbacks is the main thread, so runnables posted to it may touch views.
        this.handler = new Handler();
        // The cast throws ClassCastException if the result of getActivity() is not a BaseActivity.
        this.activity =(BaseActivity) getActivity();
        return rootView;
    }
}
