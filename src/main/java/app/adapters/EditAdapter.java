/*
 * Lists search results, each with a title, a region and an icon for its category, and shows the
 * tapped result on a map screen. The constructor used decides which screen: one sets hostListener
 * to a RideFragment, the other sets mainScreen to a MapFragment. The click handler uses the
 * RideFragment whenever hostListener is set, and the MapFragment otherwise. Either way the search
 * field loses focus, the map's overlays are cleared and redrawn, and the host gets a binder that
 * moves its MotionLayout to its idle state.
 */
package app.adapters;

import com.jalvelor.android.emdad.operator.R;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.home.MapFragment;
import app.home.RideFragment;

import app.order.SearchResult;

import com.jalvelor.android.emdad.operator.activityes.BaseActivity;

import java.util.ArrayList;

public class EditAdapter extends RecyclerView.Adapter
{

    private ArrayList items;

    private BaseActivity activity;
    private Handler handler;
    /**
     * Only one of mainScreen and hostListener is set, by whichever constructor is used; the other
     * stays null.
     */
    private MapFragment mainScreen = null;
    private EditText editText;
    private RideFragment hostListener = null;

    /**
     * Constructor for the map screen; hostListener stays null, so taps go to mainScreen.
     */
    public EditAdapter(ArrayList items, BaseActivity activity, Handler handler, MapFragment mainScreen, EditText editText)
    {
        this.items = items;
        this.activity = activity;
        this.handler = handler;
        this.mainScreen = mainScreen;
        this.editText = editText;
    }


    /**
     * Constructor for the ride screen; mainScreen stays null and every tap goes to hostListener.
     */
    public EditAdapter(ArrayList items, BaseActivity activity, Handler handler, RideFragment hostListener, EditText editText)
    {
        this.items = items;
        this.activity = activity;
        this.handler = handler;
        this.hostListener = hostListener;
        this.editText = editText;
    }


    @Override
    public EditHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Every row inflates the same search-result layout; there is a single view type.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_result,parent,false);

        return new EditHolder(view);
    }


    @Override
    public int getItemCount()
    {
        return items.size();
    }

    class EditHolder extends RecyclerView.ViewHolder
    {
        LinearLayout actionLayout;
        TextView primaryText;
        TextView secondaryText;
        ImageView icon;

        public EditHolder(View view)
        {
            super(view);

            primaryText = view.findViewById(R.id.result_primary_text);

            secondaryText = view.findViewById(R.id.result_secondary_text);

            icon = view.findViewById(R.id.result_icon);

            actionLayout = view.findViewById(R.id.result_layout);

        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindItem(((EditHolder)holder),position);
    }
    public void bindItem (EditHolder holder, int position)
    {
        // The click listener below captures this result, so a tap acts on the item bound here; a
        // rebind replaces the listener.
        SearchResult result = (SearchResult) items.get(position);

        holder.primaryText.setText(result.getTitle());

        holder.secondaryText.setText(result.getRegion());

        // Types 1, 2 and 3 set their icon; other types set nothing.
        switch (result.getCategory())
        {
            case 1:
                holder.icon.setImageDrawable(activity.getDrawable(R.drawable.result_type_one));
                break;

            case 2:
                holder.icon.setImageDrawable(activity.getDrawable(R.drawable.result_type_two));
                break;

            case 3:
                holder.icon.setImageDrawable(activity.getDrawable(R.drawable.result_type_three));
                break;
        }






        holder.actionLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view)
            {
                // A non-null hostListener selects the ride screen; otherwise mainScreen is used,
                // which only the other constructor sets.
                if (hostListener != null)
                {
                    hostListener.showResultOnMap(result, R.drawable.search_marker);

                    editText.clearFocus();

                    hostListener.mapView.getOverlays().clear();
                    hostListener.mapView.invalidate();

                    // The binder moves the ride layout to its idle state and clears focus on the
                    // EditText it is given, which may differ from this adapter's field.
                    hostListener.attachListener(new RideFragment.LayoutBinder() {

                        public void bindLayout(MotionLayout layout, EditText editText)
                        {
                            layout.transitionToState(R.id.ride_idle_state);

                            editText.clearFocus();
                        }
                    });

                    // Static flag shared across RideFragment instances, set back to false once a
                    // result is chosen.
                    RideFragment.hintShown = false;
                }

                else
                {
                    mainScreen.showMarker(result,R.drawable.search_marker);

                    editText.clearFocus();

                    mainScreen.mapView.getOverlays().clear();
                    mainScreen.mapView.invalidate();

                    mainScreen.bindViews(new MapFragment.ViewBinder() {

                         public void bindViews(MotionLayout layout, EditText editText, TextView primaryText, LinearLayout actionLayout)
                         {
                            layout.transitionToState(R.id.map_idle_state);

                            editText.clearFocus();
                        }
                    });

                    // Static flag on MapFragment, set to false once a result is chosen from the
                    // list.
                    MapFragment.followLocation = false;
                }
            }
        });
    }
}
