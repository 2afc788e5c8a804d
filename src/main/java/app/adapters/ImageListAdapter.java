/*
 * Serves a list of photos: onCreateViewHolder inflates one image row, and bindItem fills it with
 * the photo's bitmap and sets a tap handler for the photo's link.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvelor.android.emdad.operator.R;

import app.order.Photo;

import com.jalvelor.android.emdad.operator.activityes.BaseActivity;

import java.util.ArrayList;

/**
 * Adapter showing one bitmap per Photo; tapping an image opens the item's URL with an
 * ACTION_VIEW intent. The list is read directly, not copied, so changes to it need a notify call
 * on this adapter.
 */
public class ImageListAdapter extends RecyclerView.Adapter {
    /**
     * Used both to inflate rows and to start the viewer activity; the constructor takes a
     * BaseActivity for it.
     */
    private Context context;
    private ArrayList items;

    public ImageListAdapter(BaseActivity context, ArrayList items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated from the stored context rather than the parent's, with attachToRoot false as
        // RecyclerView requires.
        View view = LayoutInflater.from(this.context).inflate(R.layout.item_image, viewGroup, false);
        return new ImageHolder(view);
    }

    public class ImageHolder extends RecyclerView.ViewHolder {
        private ImageView image;

        public ImageHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.list_image);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem(((ImageHolder) holder), position);
    }

    /**
     * The listener captures this position's Photo, so its link is read at tap time; a rebind
     * replaces the listener.
     */
    public void bindItem(ImageHolder holder, int position) {
        Photo item = (Photo) items.get(position);
        holder.image.setImageBitmap(item.getBitmap());
        holder.image.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Uri.parse turns the link into the data for ACTION_VIEW; startActivity
                        // throws ActivityNotFoundException if no installed app handles it.
                        Intent intent = new Intent((Intent.ACTION_VIEW), Uri.parse(item.getLinkUrl()));
                        context.startActivity(intent);
                    }
                }
        );
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
