/*
 * Lists the device's photo folders or video folders as a two-column grid, built by grouping
 * MediaStore rows into BucketEntry items and counting each folder's files. onCreate picks photos
 * or videos from the "is_photos" extra, sets up the grid, and calls loadFolders. loadFolders
 * starts a LoadFoldersTask that queries in the background and then swaps its list into
 * bucketEntries before refreshing the adapter through showFolders. The sort dialog stores
 * "Sorting_By" and "Sorting_Order" through AppUtils, and both the dialog and the task read those
 * two keys. A folder tap opens FolderMediaActivity with request code 102, and its result decides
 * whether to reload or leave.
 */
package com.jalvirio.galleryvault;

import android.annotation.SuppressLint;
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

import com.android.objects.BucketEntry;

import jalvirio.galleryvault.adconfig.AppUtils;
import jalvirio.galleryvault.adconfig.Logger;
import jalvirio.galleryvault.adapter.FolderAdapter;
import jalvirio.galleryvault.drawable.ProgressDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import privatepic.galleryvaultapp.safegallery.R;

/**
 * Owns the folder list shown by the adapter; every load replaces that list with the one built by a
 * fresh background task.
 */
public class FolderListActivity extends LocalBaseActivity {

    private static String LOG_TAG = "FolderListActivity";

    /**
     * Column order matters: queryFolders reads index 0 as the bucket id, 1 as the display name and
     * 2 as the file path.
     */
    private final String[] videoProjection = {MediaStore.Video.VideoColumns.BUCKET_ID,
            MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Video.VideoColumns.DATA};
    private final String[] imageProjection = {MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Images.ImageColumns.DATA};
    /**
     * Cleared by loadFolders and then reassigned, not refilled, by finishLoad, so the adapter and
     * click handler see the new list only after a load ends.
     */
    private ArrayList<BucketEntry> bucketEntries = new ArrayList<>();
    private RecyclerView folderList;
    private Dialog progressDialog;
    private FolderAdapter adapter;

    /**
     * Chooses the image or video MediaStore table and is passed on to FolderMediaActivity; it is
     * fixed once onCreate has read the intent.
     */
    private boolean isPhotos = true;
    private TextView noMediaView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_list);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        // Defaults to photos: only an intent that carries "is_photos" set to false switches to
        // videos, while a missing intent, missing extras or a missing key all keep true.
        if (getIntent() == null || getIntent().getExtras() == null || !getIntent().getExtras().containsKey("is_photos") || getIntent().getExtras().getBoolean("is_photos", false))
            isPhotos = true;
        else
            isPhotos = false;

        TextView tvTitle = findViewById(R.id.txt_title_folder);
        if (isPhotos)
            tvTitle.setText(getString(R.string.lbl_gallery_photos));
        else
            tvTitle.setText(getString(R.string.lbl_gallery_videos));

        noMediaView = findViewById(R.id.imgNoMedia);
        noMediaView.setVisibility(View.GONE);

        folderList = findViewById(R.id.list_folder);
        folderList.setLayoutManager(new GridLayoutManager(getActivityContext(), 2));
        adapter = new FolderAdapter(getActivityContext());
        folderList.setAdapter(adapter);
        folderList.setHasFixedSize(true);
        // The view tag only guards against an unbound cell; the entry actually used is looked up
        // again by position in bucketEntries.
        adapter.setOnFolderClickListener(new FolderAdapter.ItemClickListener() {
            @Override
            public void onFolderClick(int position, View view) {
                BucketEntry entry = (BucketEntry) view.getTag();
                if (entry != null) {
                    Logger.logDebug(LOG_TAG, "bucketName:" + bucketEntries.get(position).bucketName);
                    Intent intent;
                    if (bucketEntries.get(position).isImage)
                        intent = new Intent(getApplicationContext(), FolderMediaActivity.class);
                    else
                        intent = new Intent(getApplicationContext(), FolderMediaActivity.class);

                    intent.putExtra("is_photos", isPhotos);
                    intent.putExtra("bucket_name", bucketEntries.get(position).bucketName);
                    // Request code 102 is the one onActivityResult checks before reloading or
                    // closing this screen.
                    startActivityWithAd(getActivityContext(), intent, 102);
                }
            }
        });

        ImageView ivSort = findViewById(R.id.img_menu_sorting);
        ivSort.setOnClickListener(sortClickListener);

        // Runs after the adapter is attached, so showFolders has an adapter to fill when the task
        // finishes.
        loadFolders();

        // The banner and the other ad call are made only when AppUtils reports a network
        // connection.
        if (AppUtils.isNetworkAvailable(getActivityContext())) {
            loadBannerAd();
            checkProcessAd();
        }
    }

    /**
     * Each call starts a new task, which shows the progress dialog before it queries and hides it
     * again in finishLoad.
     */
    public void loadFolders() {
        bucketEntries.clear();
        new LoadFoldersTask().execute();
    }

    View.OnClickListener sortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showSortDialog();
        }
    };

    /**
     * Builds the sorting dialog, preselects the stored choices, and on Apply saves them and
     * reloads only if one of them changed; any exception while building the dialog is printed and
     * no dialog appears.
     */
    private void showSortDialog() {
        try {
            final Dialog dialog = new Dialog(getActivityContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_alert_shorting_folder);
            final TextView btnOk = dialog.findViewById(R.id.ok);
            final TextView btnCancel = dialog.findViewById(R.id.cancel);
			btnOk.setText(getString(R.string.btn_apply));
            final RadioGroup rgSorting = dialog.findViewById(R.id.radioGroupSorting);
            final RadioButton rbNumberOfFile = dialog.findViewById(R.id.radioBtnNumberOfFile);
            final RadioButton rbLastModifyDate = dialog.findViewById(R.id.radioBtnLastModifyDate);
            final RadioButton rbAlphabeticalOrder = dialog.findViewById(R.id.radioBtnAlphabeticalOrder);
            final RadioGroup rgOrder = dialog.findViewById(R.id.radioGroupOrder);
            final RadioButton rbAscending = dialog.findViewById(R.id.radioBtnAscending);
            final RadioButton rbDescending = dialog.findViewById(R.id.radioBtnDescending);

            final String sortingBy = AppUtils.getString(getActivityContext(), "Sorting_By", "LAST_MODIFY_DATE");
            // A stored value that matches no case leaves that radio group unchecked, and Apply
            // then keeps the old value.
            switch (sortingBy) {
                case "NUMBER_OF_FILES":
                    rgSorting.check(rbNumberOfFile.getId());
                    break;
                case "LAST_MODIFY_DATE":
                    rgSorting.check(rbLastModifyDate.getId());
                    break;
                case "ALPHABETICAL_ORDER":
                    rgSorting.check(rbAlphabeticalOrder.getId());
                    break;
            }
            final String sortingOrder = AppUtils.getString(getActivityContext(), "Sorting_Order", "DESCENDING");
            switch (sortingOrder) {
                case "ASCENDING":
                    rgOrder.check(rbAscending.getId());
                    break;
                case "DESCENDING":
                    rgOrder.check(rbDescending.getId());
                    break;
            }
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    String sortingOrderNew, sortingByNew;
                    // getCheckedRadioButtonId returns -1 when nothing is checked, which falls
                    // through to the previously stored order.
                    int checkedId = rgOrder.getCheckedRadioButtonId();
                    if (checkedId == rbAscending.getId())
                        sortingOrderNew = "ASCENDING";
                    else if (checkedId == rbDescending.getId())
                        sortingOrderNew = "DESCENDING";
                    else
                        sortingOrderNew = sortingOrder;

                    checkedId = rgSorting.getCheckedRadioButtonId();
                    if (checkedId == rbNumberOfFile.getId())
                        sortingByNew = "NUMBER_OF_FILES";
                    else if (checkedId == rbLastModifyDate.getId())
                        sortingByNew = "LAST_MODIFY_DATE";
                    else if (checkedId == rbAlphabeticalOrder.getId())
                        sortingByNew = "ALPHABETICAL_ORDER";
                    else
                        sortingByNew = sortingBy;
                    // Both keys are written together whichever one changed, e.g. switching only
                    // from DESCENDING to ASCENDING also rewrites "Sorting_By" with its current
                    // value before reloading.
                    if (!sortingOrderNew.equals(sortingOrder)) {
                        AppUtils.putString(getActivityContext(), "Sorting_Order", sortingOrderNew);
                        AppUtils.putString(getActivityContext(), "Sorting_By", sortingByNew);
                        loadFolders();
                    } else if (!sortingByNew.equals(sortingBy)) {
                        AppUtils.putString(getActivityContext(), "Sorting_Order", sortingOrderNew);
                        AppUtils.putString(getActivityContext(), "Sorting_By", sortingByNew);
                        loadFolders();
                    }
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
            // Only the buttons close the dialog; a touch outside it is ignored.
            dialog.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * AsyncTask flow: onPreExecute shows the progress dialog on the UI thread, doInBackground runs
     * queryFolders, and onPostExecute hands off to finishLoad back on the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadFoldersTask extends AsyncTask<Void, Void, Void> {
        // The task's own list: filled off the UI thread, then handed to the activity in finishLoad.
        private final ArrayList<BucketEntry> bucketEntries = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return queryFolders(params);
        }

        protected void onPostExecute(Void result) {
            finishLoad(result);
        }

        /**
         * Runs on the background thread and fills the task's bucketEntries; the UI reads none of
         * it until onPostExecute hands it to the activity and the adapter.
         */
        protected Void queryFolders(Void... params) {
            String orderByColumn;
            String sortOrder;

            // Sorting By
            String sorting = AppUtils.getString(getActivityContext(), "Sorting_By", "LAST_MODIFY_DATE");
            // The stored key maps to a SQL sort column; NUMBER_OF_FILES has no column, so the
            // query orders by date taken and the list is sorted by count in memory further down.
            switch (sorting) {
                case "LAST_MODIFY_DATE":
                    orderByColumn = MediaStore.Images.Media.DATE_MODIFIED;
                    break;
                case "NUMBER_OF_FILES":
                    orderByColumn = MediaStore.Images.Media.DATE_TAKEN;
                    break;
                case "ALPHABETICAL_ORDER":
                    orderByColumn = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
                    break;
                default:
                    orderByColumn = MediaStore.Images.Media.DATE_MODIFIED;
            }
            // Sorting Order
            String order = AppUtils.getString(getActivityContext(), "Sorting_Order", "DESCENDING");
            switch (order) {
                case "DESCENDING":
                    // The leading space matters because the text is appended straight to the
                    // column name, e.g. "date_modified" + " DESC".
                    sortOrder = " DESC";
                    break;
                case "ASCENDING":
                    sortOrder = " ASC";
                    break;
                default:
                    sortOrder = " DESC";
            }

            Cursor cursor;
            // The sort columns are Images constants but are passed to both queries; the full
            // string becomes the query's ORDER BY.
            if (isPhotos)
                cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProjection, null, null, orderByColumn + sortOrder);
            else
                cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection, null, null, orderByColumn + sortOrder);

            if (cursor != null) {
                try {
                    // Each row is one media file, so a folder shows up once per file; the contains
                    // check relies on BucketEntry.equals to keep one entry per folder, and the
                    // first row seen, under the chosen sort, is the one kept.
                    while (cursor.moveToNext()) {
                        BucketEntry entry = new BucketEntry(cursor.getInt(0), cursor.getString(1), cursor.getString(2), isPhotos);
                        if (!bucketEntries.contains(entry)) {
                            bucketEntries.add(entry);
                        }
                    }
                } finally {
                    // Closed in finally so the cursor is released even if building an entry
                    // throws.
                    cursor.close();
                }

                if (bucketEntries != null && bucketEntries.size() > 0) {
                    // One extra count query per folder, matched by display name rather than bucket
                    // id; isImage follows isPhotos, so one counter serves the whole list.
                    for (int i = 0; i < bucketEntries.size(); i++) {
                        if (bucketEntries.get(i).isImage)
                            bucketEntries.get(i).setMediaCount(countImages(bucketEntries.get(i).bucketName));
                        else
                            bucketEntries.get(i).setMediaCount(countVideos(bucketEntries.get(i).bucketName));
                    }
                }
            }
            if (sorting.equals("NUMBER_OF_FILES")) {
                Logger.logDebug(LOG_TAG, "Require Sort By Number Of Files");
                // The query cannot order by file count, so this list is re-sorted in memory after
                // the counts are set, larger counts first unless the stored order is ascending.
                Collections.sort(bucketEntries, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        int compare = compareMediaCount((BucketEntry) o1, (BucketEntry) o2);
                        return order.equals("ASCENDING") ? -compare : compare;
                    }

                    // Larger counts come first: counts 7 and 3 give -1 for (7, 3), so 7 leads; for
                    // ASCENDING the negation puts 3 first, and Collections.sort keeps equal counts
                    // in query order.
                    public int compareMediaCount(BucketEntry entry1, BucketEntry entry2) {
                        return entry1.getMediaCount() > entry2.getMediaCount() ? -1 : (entry1.getMediaCount() < entry2.getMediaCount() ? 1 : 0);
                    }
                });
            }
            return null;
        }

        /**
         * Runs on the UI thread: the activity takes over the task's list, then the progress dialog
         * is hidden and the grid or the empty view is shown.
         */
        protected void finishLoad(Void result) {
            super.onPostExecute(result);
            FolderListActivity.this.bucketEntries = bucketEntries;
            showProgress(false);
            showFolders();
        }

    }

    /**
     * The dialog is built once, on the first show, and reused by later loads; hiding cancels it
     * and hides it but keeps the instance, and any exception is only logged.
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
                        TextView txtMessage = window.findViewById(R.id.txt_message);
                        txtMessage.setText(getString(R.string.loading));
                        ProgressBar pbCustom = window.findViewById(R.id.custom_progress);
                        pbCustom.setIndeterminateDrawable(new ProgressDrawable());
                    }
                }
                // Skips show when a dialog from an earlier load is still visible.
                if (!progressDialog.isShowing())
                    progressDialog.show();
            } else {
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Counts the rows in the images table whose display name equals strBucketName; the ordering
     * and the two requested columns do not change the count, and a null cursor or an exception
     * yields 0.
     */
    private int countImages(String strBucketName) {
        String strOrderBy_AllImages = MediaStore.Images.Media.DATE_TAKEN + " DESC";
        String where = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
        String[] whereArgs = {String.valueOf(strBucketName)};
        String[] strRequestColumns_AllImages = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
        try {
            Cursor imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, strRequestColumns_AllImages, where, whereArgs, strOrderBy_AllImages);
            if (imageCursor != null) {
                int mediaCount = imageCursor.getCount();
                imageCursor.close();
                return mediaCount;
            } else return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Same count as countImages but against the videos table, also returning 0 when the query
     * returns null or throws.
     */
    private int countVideos(String strBucketName) {
        String strOrderBy_AllVideos = MediaStore.Video.Media.DATE_TAKEN + " DESC";
        String where = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?";
        String[] whereArgs = {String.valueOf(strBucketName)};
        String[] strRequestColumns_AllVideos = {MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID};
        try {
            Cursor videoCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, strRequestColumns_AllVideos, where, whereArgs, strOrderBy_AllVideos);
            if (videoCursor != null) {
                int mediaCount = videoCursor.getCount();
                videoCursor.close();
                return mediaCount;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Shows the empty-state view when the list is null or empty and hides it otherwise, then
     * passes the current list to the adapter.
     */
    private void showFolders() {
        if (bucketEntries != null && bucketEntries.size() > 0) {
            if (noMediaView.getVisibility() == View.VISIBLE)
                noMediaView.setVisibility(View.GONE);
        } else {
            if (noMediaView.getVisibility() == View.GONE)
                noMediaView.setVisibility(View.VISIBLE);

        }
        // The adapter copies the list, so it keeps showing the last loaded folders while a reload
        // refills bucketEntries.
        adapter.replaceItems(bucketEntries);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the folder screen opened with request code 102, and only RESULT_OK,
        // lead to a reload here.
        if (requestCode == 102 && resultCode == RESULT_OK) {
            // Stays -1 when the extra is absent, which counts as nonzero below and triggers a
            // reload; an explicit 0 (the folder was emptied) also reloads while other folders
            // remain, and leaves the list when it was the only one.
            int param_array_count = -1;
            if (data != null && data.getExtras() != null && data.getExtras().containsKey("param_array_count"))
                param_array_count = data.getIntExtra("param_array_count", 0);
            Logger.logDebug(LOG_TAG, "Update Call param_array_count>>" + param_array_count);
            // Passes RESULT_OK up to the activity that opened this screen so it can also react to
            // the change.
            setResult(RESULT_OK);
            if (param_array_count != 0 || bucketEntries.size() > 1) {
                Logger.logDebug(LOG_TAG, "Update Call GetFolderListData");
                loadFolders();
            } else {
                // When the only folder came back with zero files this screen is left; with no
                // folders at all nothing happens.
                if (bucketEntries.size() == 1)
                    onBackPressed();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishes on the toolbar home action, then still lets the superclass handle the item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        try {
            // Closes the progress dialog, clears the list and detaches the adapter before
            // super.onDestroy; any failure is only printed so that destruction still completes.
            if (progressDialog != null)
                progressDialog.dismiss();
            bucketEntries.clear();
            adapter.clear();
            folderList.removeAllViewsInLayout();
            folderList.setAdapter(null);

        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }
}
