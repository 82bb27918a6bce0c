/*
 * Shows a two-column grid of the image or video files from one MediaStore bucket, chosen by the
 * "bucket_name" and "is_photos" intent extras. onCreate wires up the grid, the adapter and the
 * sort button. loadMedia then starts a MediaLoadTask, which clears mediaPaths, refills it from a
 * MediaStore query ordered by the saved "Sorting_By" and "Sorting_Order" preferences, and passes
 * the list to the adapter through showMedia. The sort dialog saves new preferences and reloads.
 * Tapping an item opens a full view with request code 103, whose result either reloads the grid or
 * closes this screen.
 */
package com.jalvirio.galleryvault;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import jalvirio.galleryvault.adconfig.AppUtils;
import jalvirio.galleryvault.adconfig.Logger;
import jalvirio.galleryvault.adapter.FolderMediaAdapter;
import jalvirio.galleryvault.drawable.ProgressDrawable;

import java.util.ArrayList;

import privatepic.galleryvaultapp.safegallery.R;

public class FolderMediaActivity extends LocalBaseActivity {
    private String logTag = "FolderMediaActivity";
    /**
     * Ordered, duplicate-free file paths of the bucket; each MediaLoadTask clears and refills it,
     * and the whole list is sent to the full-view screen when an item is tapped.
     */
    private ArrayList<String> mediaPaths = new ArrayList<String>();

    private RecyclerView mediaGrid;
    private FolderMediaAdapter mediaAdapter;

    private Dialog progressDialog;
    private TextView noMediaText;
    /**
     * True for images and false for videos; it decides the title, the adapter mode and which
     * MediaStore table is queried.
     */
    private boolean isPhotos = true;
    /**
     * Bucket display name matched exactly by the MediaStore selection; it stays empty when the
     * extra is absent.
     */
    private String bucketName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_media);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Defaults to photos: only an extras bundle holding "is_photos" set to false selects
        // videos, while a missing intent, bundle or key all give true.
        this.isPhotos = getIntent() == null || getIntent().getExtras() == null
                || !getIntent().getExtras().containsKey("is_photos") || getIntent().getExtras().getBoolean("is_photos", false);

        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("bucket_name")) {
            this.bucketName = getIntent().getStringExtra("bucket_name");
        }

        TextView txtTitle = (TextView) findViewById(R.id.txt_title_media);
        if (isPhotos) {
            txtTitle.setText(getString(R.string.lbl_gallery_photos));
        } else {
            txtTitle.setText(getString(R.string.lbl_gallery_videos));
        }

        this.noMediaText = (TextView) findViewById(R.id.imgNoMedia);
        this.noMediaText.setVisibility(View.GONE);

        mediaGrid = (RecyclerView) findViewById(R.id.list_folder_media);
        mediaGrid.setLayoutManager(new GridLayoutManager(getActivityContext(), 2));

        this.mediaAdapter = new FolderMediaAdapter(getActivityContext(), isPhotos);
        mediaGrid.setAdapter(this.mediaAdapter);
        mediaGrid.setHasFixedSize(true);

        mediaAdapter.setOnItemClickListener(new FolderMediaAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos, View view) {
                // The path is read from the tapped cell's tag; a cell with no tag is ignored.
                String mediaPath = (String) view.getTag();
                if (mediaPath == null)
                    return;
                Logger.logDebug(logTag, "media_path::" + mediaPath);
                Intent intent = new Intent(getActivityContext(), SelectionFolderFullViewActivity.class);
                intent.putExtra("Media_Objects", mediaPaths);// all media paths of the folder
                // The tapped position travels with the full list, so both refer to the same
                // ordering that the last load produced.
                intent.putExtra("Media_Position", pos);
                intent.putExtra("is_photos", isPhotos);
                // 103 is the request code that onActivityResult handles.
                startActivityWithAd(getActivityContext(), intent, 103);
            }
        });

        ImageView imgSorting = (ImageView) findViewById(R.id.img_menu_sorting);
        imgSorting.setOnClickListener(sortClickListener);

        // load mediaGrid data from database
        loadMedia();
        // Ads load only when the network check passes; the media grid is loaded before this check
        // either way.
        if (AppUtils.isNetworkAvailable(getActivityContext())) {
            loadBannerAd();
            checkProcessAd();
        }
    }

    View.OnClickListener sortClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showSortDialog();
        }
    };

    public void loadMedia() {
        // Starts a fresh MediaLoadTask; it is the single entry point for (re)loading the grid.
        new MediaLoadTask().execute();
    }

    /**
     * Builds the sort dialog pre-checked from the saved preferences; on Apply it stores the choice
     * and reloads only when the sort field or the order changed.
     */
    private void showSortDialog() {
        try {
            final Dialog alert = new Dialog(getActivityContext());
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alert.setContentView(R.layout.dialog_alert_shorting_media);

            final TextView btnApply = (TextView) alert.findViewById(R.id.ok);
            final TextView btnCancel = (TextView) alert.findViewById(R.id.cancel);
            btnApply.setText(getString(R.string.btn_apply));

            final RadioGroup sortingGroup = (RadioGroup) alert.findViewById(R.id.radioGroupSorting);
            final RadioButton radioBtnLastModifyDate = (RadioButton) alert.findViewById(R.id.radioBtnLastModifyDate);
            final RadioButton radioBtnAlphabetical = (RadioButton) alert.findViewById(R.id.radioBtnAlphabeticalOrder);

            final RadioGroup orderGroup = (RadioGroup) alert.findViewById(R.id.radioGroupOrder);
            final RadioButton radioBtnAscending = (RadioButton) alert.findViewById(R.id.radioBtnAscending);
            final RadioButton radioBtnDescending = (RadioButton) alert.findViewById(R.id.radioBtnDescending);

            // This is the same preference that MediaLoadTask reads; a stored value matching no
            // case leaves the group unchecked.
            final String sortBy = AppUtils.getString(getActivityContext(), "Sorting_By", "LAST_MODIFY_DATE");
            switch (sortBy) {
                case "NUMBER_OF_FILES":
                    sortingGroup.check(radioBtnLastModifyDate.getId());
                    break;
                case "LAST_MODIFY_DATE":
                    sortingGroup.check(radioBtnLastModifyDate.getId());
                    break;
                case "ALPHABETICAL_ORDER":
                    sortingGroup.check(radioBtnAlphabetical.getId());
                    break;
            }

            final String sortOrder = AppUtils.getString(getActivityContext(), "Sorting_Order", "DESCENDING");
            switch (sortOrder) {
                case "ASCENDING":
                    orderGroup.check(radioBtnAscending.getId());
                    break;
                case "DESCENDING":
                    orderGroup.check(radioBtnDescending.getId());
                    break;
            }

            btnApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alert.dismiss();
                    // Starts from the saved values, so a group with nothing checked keeps its old
                    // setting.
                    String currentSortOrder = sortOrder;
                    int orderId = orderGroup.getCheckedRadioButtonId();
                    if (orderId == radioBtnAscending.getId()) {
                        currentSortOrder = "ASCENDING";
                    } else if (orderId == radioBtnDescending.getId()) {
                        currentSortOrder = "DESCENDING";
                    }
                    String currentSortBy = sortBy;
                    int radioId = sortingGroup.getCheckedRadioButtonId();
                    if (radioId == radioBtnLastModifyDate.getId()) {
                        currentSortBy = "LAST_MODIFY_DATE";
                    } else if (radioId == radioBtnAlphabetical.getId()) {
                        currentSortBy = "ALPHABETICAL_ORDER";
                    }
                    // Both keys are written together in either branch. For example, saved
                    // DESCENDING/LAST_MODIFY_DATE with DESCENDING/ALPHABETICAL_ORDER picked
                    // reaches the inner branch, which stores both and reloads. When neither value
                    // changed, nothing is written or reloaded.
                    if (!currentSortOrder.equals(sortOrder)) {
                        AppUtils.putString(getActivityContext(), "Sorting_Order", currentSortOrder);
                        AppUtils.putString(getActivityContext(), "Sorting_By", currentSortBy);
                        // Tells the caller the sort preferences changed.
                        setResult(Activity.RESULT_OK);
                        loadMedia();
                    } else {
                        if (!currentSortBy.equals(sortBy)) {
                            AppUtils.putString(getActivityContext(), "Sorting_Order", currentSortOrder);
                            AppUtils.putString(getActivityContext(), "Sorting_By", currentSortBy);
                            setResult(Activity.RESULT_OK);
                            loadMedia();
                        }
                    }
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alert.dismiss();
                }
            });
            alert.show();
            // Outside taps do not close the dialog; only Apply or Cancel dismiss it.
            alert.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class MediaLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set when the query or the cursor reading throws; it decides which empty-state message is
         * shown.
         */
        private boolean loadFailed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Logger.logDebug(logTag, "Update Call folder_media_data first>>" + mediaPaths.size());
            // Clearing before the query keeps paths from the previous load out of the new list.
            mediaPaths.clear();
            Logger.logDebug(logTag, "Update Call folder_media_data clear>>" + mediaPaths.size());
            showProgress(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Query the file path from MediaStore.
                String sort = MediaStore.Images.Media.DATE_MODIFIED;
                String sortOrderBy = " DESC";
                // Preferences are read again on every load, so a value just saved by the sort
                // dialog takes effect on the reload it triggers.
                final String sortBy = AppUtils.getString(getActivityContext(), "Sorting_By", "LAST_MODIFY_DATE");
                // NUMBER_OF_FILES sorts by DATE_TAKEN and ALPHABETICAL_ORDER by the file's name.
                switch (sortBy) {
                    case "NUMBER_OF_FILES":
                        sort = MediaStore.Images.Media.DATE_TAKEN;
                        break;
                    case "LAST_MODIFY_DATE":
                        sort = MediaStore.Images.Media.DATE_MODIFIED;
                        break;
                    case "ALPHABETICAL_ORDER":
                        sort = MediaStore.Images.Media.DISPLAY_NAME;
                        break;
                }
                // Example: "ALPHABETICAL_ORDER" with "ASCENDING" gives the clause DISPLAY_NAME + "
                // ASC"; any unmatched stored order keeps " DESC".
                final String sortOrder = AppUtils.getString(getActivityContext(), "Sorting_Order", "DESCENDING");
                switch (sortOrder) {
                    case "ASCENDING":
                        sortOrderBy = " ASC";
                        break;
                    case "DESCENDING":
                        sortOrderBy = " DESC";
                        break;
                }

                Cursor cursor;
                if (isPhotos) {
                    final String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
                    // The bucket name is passed as a bound argument to the "= ?" selection instead
                    // of being placed in the selection text.
                    final String[] selectionArgs = {String.valueOf(bucketName)};
                    final String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
                    cursor = getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sort + sortOrderBy);
                } else {
                    final String selection = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?";
                    final String[] selectionArgs = {String.valueOf(bucketName)};
                    // Only DATA is read below; _ID is requested but not used.
                    final String[] projection = {MediaStore.Video.Media.DATA, MediaStore.Images.Media._ID};
                    cursor = getContentResolver().query(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sort + sortOrderBy);
                }
                // A null cursor leaves the list empty and loadFailed false, so the "no media" text
                // is shown.
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            // Get the media file path.
                            String mediaPath = "";
                            if (isPhotos) {
                                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                mediaPath = cursor.getString(columnIndex);
                            } else {
                                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                                mediaPath = cursor.getString(columnIndex);
                            }
                            // Skips paths already in the list, so each file appears once at its
                            // first position in the sort order.
                            if (!mediaPaths.contains(mediaPath))
                                mediaPaths.add(mediaPath);
                        }
                    } finally {
                        // Closes the cursor even when getColumnIndexOrThrow throws mid-loop; the
                        // outer catch then marks the load failed, while rows already added stay in
                        // the list.
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                loadFailed = true;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // Hides the progress dialog, then updates the empty-state text and the adapter; a
            // failed query says so in place of the "no media" text.
            noMediaText.setText(loadFailed ? R.string.msg_fail_to_load_media : R.string.error_no_folder_media_found);
            showProgress(false);
            showMedia();
        }
    }

    /**
     * Builds one non-cancelable progress dialog with a transparent background on first use and
     * reuses it for every load; show(false) cancels and hides it but keeps the instance.
     */
    private void showProgress(boolean show) {
        try {
            if (show) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivityContext());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView textLoading = (TextView) window.findViewById(R.id.txt_message);
                        textLoading.setText(getString(R.string.loading));
                        ProgressBar dialogProgress = (ProgressBar) window.findViewById(R.id.custom_progress);
                        dialogProgress.setIndeterminateDrawable(new ProgressDrawable());
                    }
                }
                // Skips show when the dialog is already visible, for example when a reload starts
                // before the previous load finished.
                if (!progressDialog.isShowing())
                    progressDialog.show();
            } else {
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
                }
            }
        } catch (Exception e) {
            try {
                Logger.logException(e);
            } catch (Exception e2) {
                Logger.logException(e2);
            }
        }
    }

    /**
     * Sets the empty-state text's visibility from the list size, then hands the list to the
     * adapter even when it is empty.
     */
    private void showMedia() {
        if (mediaPaths != null && mediaPaths.size() > 0) {
            if (noMediaText.getVisibility() == View.VISIBLE)
                noMediaText.setVisibility(View.GONE);
        } else {
            if (noMediaText.getVisibility() == View.GONE) {
                noMediaText.setVisibility(View.VISIBLE);
            }
        }
        Logger.logDebug(logTag, "Update Call folder_media_data display>>" + mediaPaths.size());
        mediaAdapter.replaceItems(mediaPaths);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 103: {
                if (resultCode == Activity.RESULT_OK) {
                    // -1 marks a missing extra; any value the full view sent replaces it.
                    int param_array_count = -1;
                    if (data != null && data.getExtras() != null && data.getExtras().containsKey("param_array_count")) {
                        param_array_count = data.getIntExtra("param_array_count", 0);
                    }
                    Logger.logDebug(logTag, "Update Call param_array_count>>" + param_array_count);
                    // Passes the count on to this screen's own caller along with RESULT_OK.
                    Intent intent = new Intent();
                    intent.putExtra("param_array_count", param_array_count);
                    setResult(Activity.RESULT_OK, intent);
                    // Example: a count of 5, or -1 for a missing extra, reloads the grid; a count
                    // of 0 leaves through onBackPressed with the result already set.
                    if (param_array_count != 0) {
                        Logger.logDebug(logTag, "Update Call GetFolderMediaData");
                        loadMedia();
                    } else {
                        onBackPressed();
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            // Home finishes the screen, and the call still falls through to super.
            case android.R.id.home: {
                finish();
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        try{
            // Wrapped in try so a failure releasing the dialog, adapter or grid cannot stop
            // super.onDestroy from running.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            this.mediaPaths.clear();
            this.mediaAdapter.clear();
            mediaGrid.removeAllViewsInLayout();
            mediaGrid.setAdapter(null);
        } catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
