/*
 * Shows a list of media folders, one row per BucketEntry, each with its name, its media count and
 * a thumbnail. Callers fill the list through replaceItems or empty it with clear, and each change
 * redraws every row. Rows are built in createFolderViewHolder and filled in bindFolderViewHolder.
 * A tap on a row goes through the holder's click listener to the ItemClickListener, along with the
 * row's adapter position.
 */
package jalvirio.galleryvault.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.objects.BucketEntry;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import privatepic.galleryvaultapp.safegallery.R;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {
    private ItemClickListener listener;
    private Context context;
    /**
     * Owned by the adapter: replaceItems copies entries into it, so later changes to the caller's
     * list are not seen here.
     */
    private ArrayList<BucketEntry> items = new ArrayList<>();

    public static interface ItemClickListener {
        public void onFolderClick(int position, View v);

    }

    public FolderAdapter(Context context) {
        this.context = context;
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFolderViewHolder(parent, viewType);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(FolderViewHolder holder, int position) {
        bindFolderViewHolder(holder, position);
    }

    /**
     * Must be set before any row is tapped, since the holder calls the listener without a null
     * check.
     */
    public void setOnFolderClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public FolderViewHolder createFolderViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.item_folder_list, parent, false);
        return new FolderViewHolder(v);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void replaceItems(final ArrayList<BucketEntry> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @SuppressLint("SetTextI18n")
    public void bindFolderViewHolder(final FolderViewHolder holder, final int position) {

        // The tag holds the row's BucketEntry, and the click listener is attached to this same
        // layout, so the View passed to onFolderClick carries the entry in getTag().
        holder.folderLayout.setTag(items.get(position));
        // An entry named Camera holding 12 items reads "Camera (12)".
        holder.nameText.setText(items.get(position).bucketName + " (" + items
              .get(position).getMediaCount() + ")");

        // Glide loads the thumbnail from a local file URL built from bucketUrl and shows the
        // placeholder until the image is ready.
        Glide.with(context)
              .load("file://" + items.get(position).bucketUrl)
              .placeholder(R.drawable.img_placeholder)
              .crossFade()
              .into(holder.thumbnail);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever the list is replaced.
        return position;
    }

    class FolderViewHolder extends RecyclerView.ViewHolder {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than stored at bind time, so it
                // follows the holder after rows move.
                int position = getAdapterPosition();
                listener.onFolderClick(position, v);
            }
        };
        private LinearLayout folderLayout;
        private ImageView thumbnail;
        private TextView nameText;

        private FolderViewHolder(View itemView) {
            super(itemView);

            folderLayout = (LinearLayout) itemView.findViewById(R.id.lay_folder_list);
            thumbnail = (ImageView) itemView.findViewById(R.id.img_folder_list);
            nameText = (TextView) itemView.findViewById(R.id.txt_folder_list);

            folderLayout.setOnClickListener(clickListener);
        }
    }
}
