/*
 * Supplies full-screen pages for a pager, one per file path, each showing either a zoomable image
 * or a video thumbnail with an indicator. instantiateItem inflates the page, picks which view to
 * show, loads the file into it with Glide and adds the page to the container; destroyItem removes
 * it again. Taps on the video view are passed to OnMediaClickListener with the page position.
 */
package jalvirio.galleryvault.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.views.TouchImageView;
import com.bumptech.glide.Glide;

import jalvirio.galleryvault.adconfig.AppConstants;
import jalvirio.galleryvault.adconfig.AppUtils;

import java.util.ArrayList;

import privatepic.galleryvaultapp.safegallery.R;

public class MediaPagerAdapter extends PagerAdapter {
    private OnMediaClickListener listener;
    private Context context;
    /**
     * Kept as given, not copied; getCount reads its size on each call.
     */
    private ArrayList<String> paths;
    private LayoutInflater inflater;
    /**
     * Fixed at construction: true shows every page as the zoomable image; false lets each page's
     * file name choose between the zoomable image and the video thumbnail.
     */
    private boolean showImage;

    public MediaPagerAdapter(Context context, ArrayList<String> paths, boolean showImage) {
        this.context = context;
        inflater = (LayoutInflater) this.context
              .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.paths = paths;
        this.showImage = showImage;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are the inflated layouts returned by instantiateItem, so the layout's root must be
        // a FrameLayout for this cast and for the one in destroyItem.
        return view == ((FrameLayout) object);
    }

    public void setOnMediaClickListener(OnMediaClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        View viewLayout = inflater.inflate(R.layout.item_folder_media_pager, container, false);

        TouchImageView imgView = (TouchImageView) viewLayout
              .findViewById(R.id.full_screen_image_view);

        ImageView videoView = (ImageView) viewLayout.findViewById(R.id.full_screen_video_view);
        ImageView videoViewIndicator = (ImageView) viewLayout
              .findViewById(R.id.video_view_indicator);

        // showImage skips the classification. Otherwise only files AppUtils classifies as
        // AppConstants.typeImage go to the zoomable view, and every other type is shown as video.
        if (showImage || AppUtils.classifyMediaFile(paths.get(position)) == AppConstants.typeImage) {
            imgView.setVisibility(View.VISIBLE);
            videoViewIndicator.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
            Glide.with(context)
                  .load("file://" + paths.get(position))
                  .placeholder(R.drawable.img_placeholder)
                  .crossFade()
                  .into(imgView);
        } else {
            imgView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            videoViewIndicator.setVisibility(View.VISIBLE);
            Glide.with(context)
                  .load("file://" + paths.get(position))
                  .placeholder(R.drawable.img_placeholder)
                  .crossFade()
                  .into(videoView);
        }

        // Only the video view gets a click listener, so taps on the zoomable image are not
        // reported.
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMediaClick(position, v);
                }
            }
        });

        // The page is added to the container here, and destroyItem removes the same view when the
        // pager releases it.
        container.addView(viewLayout);

        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((FrameLayout) object);
    }

    public interface OnMediaClickListener {
        public void onMediaClick(int position, View v);
    }
}
