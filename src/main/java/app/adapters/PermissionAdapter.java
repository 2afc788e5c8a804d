/*
 * Shows one row per permission group and lets the user grant the groups one at a time before the
 * app goes on. Each row's button checks its group: ordinary permissions with
 * ContextCompat.checkSelfPermission, the special group with Settings.canDrawOverlays. A granted
 * group gets state 1 and is removed from Permission_Activity.pendingPermissions; once that list is
 * empty, StartUp is launched and this activity finishes. A group still missing gets state 0, and
 * the system request dialog or the overlay settings screen is opened before the list is rebound.
 */
package app.adapters;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvelor.android.emdad.operator.R;

import com.jalvelor.android.emdad.operator.activityes.Permission_Activity;
import com.jalvelor.android.emdad.operator.activityes.StartUp;

import java.util.ArrayList;

public class PermissionAdapter extends RecyclerView.Adapter
{
    /**
     * Set by the ordinary-permission click handler and read right after it; it only holds the
     * result of the latest check.
     */
    private boolean granted;

    private Permission_Activity activity;
    private Handler handler;
    /**
     * getItemCount and bindItem read this list; removeItem removes from
     * Permission_Activity.pendingPermissions.
     */
    private ArrayList permissions;



    public PermissionAdapter(Permission_Activity activity,Handler handler, ArrayList permissions)
    {
        this.activity = activity;
        this.permissions = permissions;
        this.handler = handler;
    }



    @Override
    public PermissionHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_permission,parent,false);

        return new PermissionHolder(view);
    }



    /**
     * Removes the pending entry at index, then tells the view which rows changed and that the row
     * at index was removed.
     */
    public void removeItem(int index)
    {
        Permission_Activity.pendingPermissions.remove(index);
        notifyItemRangeChanged(index,Permission_Activity.pendingPermissions.size());
        notifyItemRemoved(index);
    }



    @Override
    public int getItemCount()
    {
        return permissions.size();
    }




    class PermissionHolder extends RecyclerView.ViewHolder
    {
        ImageView icon;
        Button button;
        TextView descriptionText;
        TextView statusText;

        public PermissionHolder(View view)
        {
            super(view);

            icon = view.findViewById(R.id.permission_icon);

            button = view.findViewById(R.id.permission_button);

            statusText = view.findViewById(R.id.permission_status);

            descriptionText = view.findViewById(R.id.permission_description);
        }
    }



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindItem(((PermissionHolder)holder),position);
    }


    /**
     * The status text follows the item's state. A granted row's button reads start when no
     * permission is left pending, and next otherwise.
     */
    public void bindItem(PermissionHolder holder, int position)
    {
        Permission_Activity.PermissionItem item = ((Permission_Activity.PermissionItem)permissions.get(position));


        // state 1 = granted, 0 = refused
        if (item.getState() == 1)
        {
            holder.statusText.setText(activity.getString(R.string.permission_granted));

            holder.button.setBackgroundResource(R.drawable.permission_granted_button);

            if (Permission_Activity.pendingPermissions.size()<=0)
            {
                holder.button.setText(activity.getString(R.string.permission_start));
            }
            else
            {
                holder.button.setText(activity.getString(R.string.permission_next));
            }
        }
        else
        {
            holder.statusText.setText(activity.getString(R.string.permission_denied));
        }

        holder.icon.setImageResource(item.getIconRes());

        holder.descriptionText.setText(item.getDescription());





        // Ordinary groups go through the runtime permission check; the special branch checks only
        // the draw-over-other-apps setting.
        if (!item.isSpecial())
        {
            holder.button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    // The group counts as granted only when every permission in it is. The flag is
                    // a field, shared by every row.
                    granted = true;

                    for (String permission : item.getPermissions())
                    {
                        if (androidx.core.content.ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                        {
                            granted = false;
                        }
                    }

                    if (granted)
                    {
                        item.setState(1);

                        // getAdapterPosition gives the row's current place, which can differ from
                        // the position bound earlier once other rows have been removed.
                        removeItem(holder.getAdapterPosition());

                        // Once no group is pending, StartUp is launched and this activity is
                        // finished, so the list is not shown again.
                        if (Permission_Activity.pendingPermissions.size()<= 0)
                        {
                            Intent launchStartUp = new Intent(activity, StartUp.class);

                            activity.startActivity(launchStartUp);

                            activity.finish();
                        }
                    }
                    else
                    {
                        item.setState(0);

                        // Request code 1 tags the result the activity receives in
                        // onRequestPermissionsResult. notifyDataSetChanged rebinds every row so
                        // this one shows as denied.
                        activity.requestPermissions(item.getPermissions(), 1);
                        notifyDataSetChanged();
                    }

                }
            });
        }
        else
        {
            holder.button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (Settings.canDrawOverlays(activity))
                    {
                        Toast.makeText(activity,activity.getString(R.string.permission_granted),Toast.LENGTH_LONG).show();

                        item.setState(1);

                        removeItem(holder.getAdapterPosition());

                        if (Permission_Activity.pendingPermissions.size()<= 0)
                        {
                            Intent launchStartUp = new Intent(activity, StartUp.class);

                            activity.startActivity(launchStartUp);

                            activity.finish();
                        }
                    }
                    else
                    {
                        item.setState(0);

                         Toast.makeText(activity,activity.getString(R.string.permission_denied),Toast.LENGTH_LONG).show();

                         // The package Uri opens the overlay settings page for this app. The state
                         // is checked only on click, so the user must come back and tap again.
                         activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.fromParts("package", activity.getPackageName(), null)));

                        notifyDataSetChanged();
                    }
                }
            });
        }
    }
}
