/*
 * Shows the media files of one folder as thumbnails, with each item being a file path string. The
 * list is filled with replaceItems or emptied with clear, and either call redraws every item.
 * createFolderMediaViewHolder builds a holder and bindFolderMediaViewHolder loads its thumbnail.
 * The hideIndicator flag is fixed at construction and decides for all items at once whether the
 * video indicator is shown. A tap on an item reaches the OnItemClickListener with its adapter
 * position.
 */
package jalvirio.galleryvault.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import privatepic.galleryvaultapp.safegallery.R;

public class FolderMediaAdapter extends RecyclerView.Adapter<FolderMediaAdapter.FolderMediaViewHolder> {
    private OnItemClickListener listener;
    private Context context;
    private ArrayList<String> items = new ArrayList<>();
    /**
     * Applies to the whole list, not per file: true hides the indicator on every item, and false
     * shows it on every item.
     */
    private boolean hideIndicator;

    public static interface OnItemClickListener {
        public void onItemClick(int position, View v);

    }

    public FolderMediaAdapter(Context context, boolean hideIndicator) {
        this.context = context;
        this.hideIndicator = hideIndicator;
    }

    @Override
    public FolderMediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFolderMediaViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(FolderMediaViewHolder holder, int position) {
        bindFolderMediaViewHolder(holder, position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public FolderMediaViewHolder createFolderMediaViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.item_folder_media, parent, false);
        return new FolderMediaViewHolder(v);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * The paths are copied into the adapter's own list, so the caller may reuse or change its list
     * afterwards.
     */
    public void replaceItems(final ArrayList<String> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void bindFolderMediaViewHolder(final FolderMediaViewHolder holder, final int position) {

        // The tag carries the file path, and the click listener sits on this same layout, so the
        // View passed to onItemClick returns the path from getTag().
        holder.layout.setTag(items.get(position));
        holder.videoIndicator.setVisibility(View.GONE);

        // Visibility is set on every bind because holders are recycled; the final state depends
        // only on hideIndicator.
        if (hideIndicator) {
            holder.videoIndicator.setVisibility(View.GONE);
        } else {
            holder.videoIndicator.setVisibility(View.VISIBLE);
        }


        Glide.with(context)
              .load("file://" + items.get(position))
              .placeholder(R.drawable.img_placeholder)
              .crossFade()
              .into(holder.thumbnail);

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class FolderMediaViewHolder extends RecyclerView.ViewHolder {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called without a null check, so setOnItemClickListener must run
                // before items can be tapped.
                int position = getAdapterPosition();
                listener.onItemClick(position, v);
            }
        };
        private LinearLayout layout;
        private ImageView videoIndicator;
        private ImageView thumbnail;

        private FolderMediaViewHolder(View itemView) {
            super(itemView);

            layout = (LinearLayout) itemView.findViewById(R.id.lay_folder_media);
            thumbnail = (ImageView) itemView.findViewById(R.id.img_folder_media);
            videoIndicator = (ImageView) itemView.findViewById(R.id.img_folder_media_video_indicator);

            layout.setOnClickListener(clickListener);
        }
    }
}
