/*
 * Shows a grid of media files by path and lets the user pick several of them. Selection is stored
 * by position in a SparseBooleanArray, so it only holds while the list stays the same, and
 * replaceItems therefore resets it. A long press turns on selection mode. After that, taps flip
 * the tapped item's selection instead of reporting an item click, and the mode ends when nothing
 * is left selected unless keepSelectionMode holds it on. getSelectedItems and toggleSelectAll read
 * and write the same position map, and bindMediaViewHolder redraws each cell's checkbox and
 * overlay from it.
 */
package jalvirio.galleryvault.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import privatepic.galleryvaultapp.safegallery.R;

public class MediaGridAdapter extends RecyclerView.Adapter<MediaGridAdapter.MediaViewHolder> {
    private AdapterListener listener;
    private Context context;
    /**
     * Maps position to selected; positions never written read as false.
     */
    private SparseBooleanArray selectedItems;
    /**
     * While true, taps toggle selection; while false, they go to AdapterListener.onItemClick.
     */
    private boolean selectionMode = false;
    private ArrayList<String> items = new ArrayList<>();
    /**
     * Decides what the next toggleSelectAll does: true selects every item, and false clears them
     * all.
     */
    private boolean selectAllNext = true;
    /**
     * When true, selection mode is forced on and does not end when the selection becomes empty.
     */
    private boolean keepSelectionMode = false;

    public static interface AdapterListener {
        public void onSelectionModeChanged();

        public void onItemClick(int position, View v);
    }

    public MediaGridAdapter(Context context) {
        this.context = context;
        selectedItems = new SparseBooleanArray();
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMediaViewHolder(parent, viewType);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
        bindMediaViewHolder(holder, position);
    }

    /**
     * Walks positions in order, so the returned paths keep list order; with nothing selected the
     * result is empty.
     */
    public ArrayList<String> getSelectedItems() {
        ArrayList<String> selectedPaths = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            if (selectedItems.get(i)) {
                selectedPaths.add(items.get(i));
            }
        }

        return selectedPaths;
    }

    /**
     * Does not change selectionMode; it only marks positions 0 to size-1 and redraws. Calling it
     * twice on a list of 3 first selects all 3 and then clears all 3.
     */
    public void toggleSelectAll() {
        if (selectAllNext) {
            for (int i = 0; i < items.size(); i++) {
                selectedItems.put(i, true);
            }
            notifyDataSetChanged();
            selectAllNext = false;
        } else {
            for (int i = 0; i < items.size(); i++) {
                selectedItems.put(i, false);
            }
            notifyDataSetChanged();
            selectAllNext = true;
        }
    }

    /**
     * Scans only positions in the current list, so entries beyond the list size are not counted.
     */
    private int countSelected() {
        int count = 0;

        for (int i = 0; i < items.size(); i++) {
            if (selectedItems.get(i)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Only the items are emptied; the selection, the toggle and selection mode are left as they
     * were.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Positions in the old selection would point at different files, so selection and the
     * select-all toggle are reset along with the items; selection mode stays on only when it is kept.
     */
    public void replaceItems(final ArrayList<String> items) {
        this.items.clear();
        this.items.addAll(items);
        this.selectedItems = new SparseBooleanArray();
        this.selectionMode = keepSelectionMode;
        this.selectAllNext = true;
        notifyDataSetChanged();
    }

    public MediaViewHolder createMediaViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.item_private_media_grid, parent, false);
        return new MediaViewHolder(v);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @SuppressLint("SetTextI18n")
    public void bindMediaViewHolder(final MediaViewHolder holder, final int position) {
        String path = items.get(position);
        try {
            // Takes the text after the last dot. With no dot, lastIndexOf gives -1, so the whole
            // path is compared and matches none of the image types.
            String extension = path.substring(path.lastIndexOf('.') + 1);
            // Case is ignored, so photo.JPG and photo.jpg both hide the indicator, while any other
            // extension, such as mp4, shows it.
            if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("png")
                  || extension.equalsIgnoreCase("bmp") || extension.equalsIgnoreCase("gif")
                  || extension.equalsIgnoreCase("webp") || extension.equalsIgnoreCase("jpeg")) {
                holder.videoIndicator.setVisibility(View.GONE);
            } else {
                holder.videoIndicator.setVisibility(View.VISIBLE);
            }
            Glide.with(context)
                  .load("file://" + path)
                  .placeholder(R.drawable.img_placeholder)
                  .crossFade()
                  .into(holder.thumbnail);
        } catch (Exception e) {
            // A failure while preparing the thumbnail is printed and skipped, so the selection
            // state below is still drawn.
            e.printStackTrace();
        }

        // Checkbox and overlay are set both ways on each bind because holders are recycled between
        // positions.
        if (selectedItems.get(position)) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.selectedOverlay.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.selectedOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Turning it on also enters selection mode at once. Turning it off leaves the current mode in
     * place until the selection empties or replaceItems runs.
     */
    public void setKeepSelectionMode(boolean keepSelectionMode) {
        this.keepSelectionMode = keepSelectionMode;
        if (this.keepSelectionMode) {
            this.selectionMode = true;
        }
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionListener(AdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class MediaViewHolder extends RecyclerView.ViewHolder {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                if (selectionMode) {
                    boolean isSelected = selectedItems.get(position);
                    // Looked up inside the tapped layout by the same ids as the holder's checkBox
                    // and selectedOverlay, so the cell changes at once without a rebind; the
                    // stored state below keeps later binds in agreement.
                    ImageButton checkbox = (ImageButton) v.findViewById(R.id.rememberMeCheckBox);
                    ImageView overlay = (ImageView) v.findViewById(R.id.rl_selected_image);
                    if (isSelected) {
                        checkbox.setVisibility(View.GONE);
                        overlay.setVisibility(View.GONE);
                    }
                    if (!isSelected) {
                        checkbox.setVisibility(View.VISIBLE);
                        overlay.setVisibility(View.VISIBLE);
                    }
                    selectedItems.put(position, !isSelected);
                    // Selection mode ends only on a deselect that empties the selection, and the
                    // listener is told so its UI can follow.
                    if (countSelected() == 0 && !keepSelectionMode) {
                        selectionMode = false;
                        if (listener != null) {
                            listener.onSelectionModeChanged();
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onItemClick(position, v);
                    }
                }
            }
        };
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!selectionMode) {
                    selectionMode = true;
                    if (listener != null) {
                        listener.onSelectionModeChanged();
                    }
                }
                // Returning false leaves the press unconsumed, so the framework also delivers the
                // click on release. That click now runs in selection mode and selects the pressed
                // item.
                return false;
            }
        };
        private LinearLayout layout;
        private ImageView videoIndicator;
        private ImageView thumbnail;
        private ImageView selectedOverlay;
        private ImageButton checkBox;

        private MediaViewHolder(final View itemView) {
            super(itemView);

            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnailImageView);
            checkBox = (ImageButton) itemView.findViewById(R.id.rememberMeCheckBox);
            videoIndicator = (ImageView) itemView.findViewById(R.id.videoIndicator);
            selectedOverlay = (ImageView) itemView.findViewById(R.id.rl_selected_image);
            layout = (LinearLayout) itemView.findViewById(R.id.lay_private_media);

            layout.setOnClickListener(clickListener);
            layout.setOnLongClickListener(longClickListener);
        }
    }
}
