/*
 * Shows a list of app entries, each drawn as an icon loaded from its app_icon_url with a progress
 * spinner until the load ends. The list is filled with replaceApps or emptied with clear, and each
 * redraws all rows. Binding resets the recycled holder's icon, starts the spinner and hands the
 * load to Glide. Glide's request listener hides the spinner on both success and failure. A tap on
 * a row reaches OnAppClickListener with the adapter position.
 */
package jalvirio.galleryvault.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.objects.MoreAppData;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import jalvirio.galleryvault.adconfig.Logger;

import java.util.ArrayList;

import privatepic.galleryvaultapp.safegallery.R;

public class MoreAppsAdapter extends RecyclerView.Adapter<MoreAppsAdapter.MoreAppsViewHolder> {
    private Activity activity;
    private OnAppClickListener listener;
    /**
     * Log tag set to the class's simple name, used for the icon URL debug line.
     */
    private String tag = this.getClass().getSimpleName();
    private ArrayList<MoreAppData> apps = new ArrayList<>();

    public static interface OnAppClickListener {
        public void onMoreAppClick(int position, View v);

    }

    public MoreAppsAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public MoreAppsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMoreAppsViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(MoreAppsViewHolder holder, int position) {
        bindMoreAppsViewHolder(holder, position);
    }

    public MoreAppsViewHolder createMoreAppsViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.item_more_apps, parent, false);
        return new MoreAppsViewHolder(v);
    }

    public void clear() {
        apps.clear();
        notifyDataSetChanged();
    }

    /**
     * Entries are copied into the adapter's own list; the caller's list is not kept.
     */
    public void replaceApps(final ArrayList<MoreAppData> apps) {
        this.apps.clear();
        this.apps.addAll(apps);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    public void bindMoreAppsViewHolder(final MoreAppsViewHolder holder, final int position) {

        // The tag holds the row's MoreAppData, and the click listener is on this same layout, so
        // the View passed to onMoreAppClick returns it from getTag().
        holder.layout.setTag(apps.get(position));
        // Clearing both resource and bitmap removes the icon a recycled holder still shows from an
        // earlier row before the new load starts.
        holder.icon.setImageResource(0);
        holder.icon.setImageBitmap(null);
        // The spinner is shown on every bind and stays until one of the request listener callbacks
        // below hides it.
        holder.progressBar.setVisibility(View.VISIBLE);

        Logger.logDebug(tag, "app_icon_url:" + apps.get(position).app_icon_url);

        // DiskCacheStrategy.ALL keeps both the downloaded data and the resized result on disk, so
        // rows scrolled back into view load from disk. The default image serves as both
        // placeholder and error image.
        Glide.with(activity)
              .load(apps.get(position).app_icon_url)
              .placeholder(R.drawable.app_install_default)
              .error(R.drawable.app_install_default)
              .crossFade()
              .diskCacheStrategy(DiskCacheStrategy.ALL)
              .listener(new RequestListener<String, GlideDrawable>() {
                  @Override
                  public boolean onException(Exception e, String model, Target<GlideDrawable> target,
                        boolean isFirstResource) {
                      holder.progressBar.setVisibility(View.GONE);
                      // Returning false lets Glide go on to show the error drawable; the listener
                      // only hides the spinner.
                      return false;
                  }

                  @Override
                  public boolean onResourceReady(GlideDrawable resource, String model,
                        Target<GlideDrawable> target, boolean isFirstResource,
                        boolean isFromMemoryCache) {
                      holder.progressBar.setVisibility(View.GONE);
                      // Returning false lets Glide set the loaded drawable into the icon itself.
                      return false;
                  }
              }).into(holder.icon);
    }

    public void setOnMoreAppClickListener(OnAppClickListener listener) {
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class MoreAppsViewHolder extends RecyclerView.ViewHolder {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                // Called without a null check, so setOnMoreAppClickListener must run before rows
                // can be tapped.
                listener.onMoreAppClick(position, v);
            }
        };
        private LinearLayout layout;
        private ImageView icon;
        private ProgressBar progressBar;

        private MoreAppsViewHolder(View itemView) {
            super(itemView);

            layout = (LinearLayout) itemView.findViewById(R.id.lay_more_apps);
            icon = (ImageView) itemView.findViewById(R.id.img_more_apps);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar_more_apps);

            layout.setOnClickListener(clickListener);
        }
    }
}
