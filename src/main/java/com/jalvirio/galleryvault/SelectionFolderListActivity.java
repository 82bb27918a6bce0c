/*
 * Lists the media folders on external storage in a two-column grid, built from the MediaStore's
 * image and video rows, so the user can pick one to open in SelectionFolderMediaActivity. onCreate
 * wires up the grid and starts loadFolders. Its background task queries images and then videos,
 * skips entries the list already contains, and counts each bucket's files. It may also re-sort the
 * list by count before onPostExecute hands it to the activity and the adapter. The sort key and
 * direction live in the "Sorting_By" and "Sorting_Order" preferences, which the sort dialog writes
 * before reloading. A pick that returns RESULT_OK for request 101 closes this screen with the same
 * result.
 */
package com.jalvirio.galleryvault;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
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

public class SelectionFolderListActivity extends LocalBaseActivity {
    private static String TAG = "SelectionFolderListActivity";
    private RecyclerView folderList;
    private TextView emptyView;
    /**
     * These are the entries shown on screen, read by position in the click listener. onPostExecute
     * replaces the whole list with the task's list rather than filling it in place.
     */
    private ArrayList<BucketEntry> bucketEntries = new ArrayList<>();
    private FolderAdapter folderAdapter;
    private Dialog progressDialog;
    /**
     * Column order matters: the task reads index 0 as the bucket id, 1 as the display name and 2
     * as the file path when it builds each BucketEntry.
     */
    private final String[] videoProjection = new String[]{MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.DATA};
    /**
     * Same column layout as the video projection, so both reading loops use the same indexes.
     */
    private final String[] imageProjection = new String[]{MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATA};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selection_folder_list);

        // The action bar is hidden, and the layout's own title view carries the screen title.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        ((TextView) findViewById(R.id.txt_title_folder)).setText(getString(R.string.title_dashboard));
        // Stays hidden until showFolders finds no entries.
        emptyView = findViewById(R.id.imgNoMedia);
        emptyView.setVisibility(View.GONE);
        folderList = findViewById(R.id.list_folder);
        // Load folder
        folderList.setLayoutManager(new GridLayoutManager(getActivityContext(), 2));
        folderAdapter = new FolderAdapter(getActivityContext());
        folderList.setAdapter(folderAdapter);
        folderList.setHasFixedSize(true);

        // The tag on the clicked view is only checked for null. The bucket name and type sent on
        // come from bucketEntries at the given position, so the adapter's order must match this
        // list's order.
        folderAdapter.setOnFolderClickListener(new FolderAdapter.ItemClickListener() {
            @Override
            public void onFolderClick(int position, View view) {
                Intent intent;
                BucketEntry entry = (BucketEntry) view.getTag();
                if (entry != null) {
                    Logger.logDebug(TAG, "bucketName:" + bucketEntries.get(position).bucketName);
                    // Image buckets open the media screen with "is_photos" true and video buckets
                    // with false; the bucket name is the only other extra.
                    if (bucketEntries.get(position).isImage) {
                        intent = new Intent(getApplicationContext(), SelectionFolderMediaActivity.class);
                        intent.putExtra("is_photos", true);
                    } else {
                        intent = new Intent(getApplicationContext(), SelectionFolderMediaActivity.class);
                        intent.putExtra("is_photos", false);
                    }
                    intent.putExtra("bucket_name", bucketEntries.get(position).bucketName);
                    // onActivityResult checks request code 101 to close this screen after a
                    // successful pick.
                    startActivityWithAd(getActivityContext(), intent, 101);
                }
            }
        });
        ((ImageView) findViewById(R.id.img_menu_sorting)).setOnClickListener(sortClickListener);
        loadFolders();

        // Ads are only requested when a network is available; the folder load above runs either
        // way.
        if (AppUtils.isNetworkAvailable(getActivityContext())) {
            loadBannerAd();
            checkProcessAd();
        }
    }

    /**
     * Listener for the sorting icon; it only opens the sort dialog.
     */
    View.OnClickListener sortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showSortDialog();
        }
    };

    /**
     * Clears the entries; the task fills its own list in the background, and onPostExecute hands
     * it to the activity and the adapter.
     */
    public void loadFolders() {
        bucketEntries.clear();
        new LoadFoldersTask().execute();
    }

    /**
     * Inner, non-static task, so it reaches the activity's content resolver, projections and
     * progress dialog directly.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadFoldersTask extends AsyncTask<Void, Void, Void> {
        // The task's own list, filled off the UI thread, so the screen never reads it half-filled.
        private final ArrayList<BucketEntry> bucketEntries = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the blocking progress dialog is up
            // while the queries run.
            showProgress(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Images
            String sortBy = MediaStore.Images.Media.DATE_MODIFIED;
            String orderBy_IMGS;
            // When no preference is saved, the defaults are last modified date, descending.
            String sortByText = AppUtils.getString(getActivityContext(), "Sorting_By", "LAST_MODIFY_DATE");
            // Maps the saved key to a MediaStore column; an unknown key leaves the initial
            // DATE_MODIFIED. NUMBER_OF_FILES queries by DATE_TAKEN here, and the count sort
            // further down reorders the result.
            switch (sortByText) {
                case "LAST_MODIFY_DATE":
                    sortBy = MediaStore.Images.Media.DATE_MODIFIED;
                    break;
                case "NUMBER_OF_FILES":
                    sortBy = MediaStore.Images.Media.DATE_TAKEN;
                    break;
                case "ALPHABETICAL_ORDER":
                    sortBy = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
                    break;
            }
            String order = AppUtils.getString(getActivityContext(), "Sorting_Order", "DESCENDING");
            // Any value other than the two known ones falls back to descending; for example,
            // "ASCENDING" with ALPHABETICAL_ORDER gives "bucket_display_name ASC".
            switch (order) {
                case "DESCENDING":
                    orderBy_IMGS = sortBy + " DESC";
                    break;
                case "ASCENDING":
                    orderBy_IMGS = sortBy + " ASC";
                    break;
                default:
                    orderBy_IMGS = sortBy + " DESC";
                    break;
            }
            // With no selection, every image row comes back, and many rows share one bucket.
            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    imageProjection, null, null, orderBy_IMGS);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        BucketEntry entry = new BucketEntry(cursor.getInt(0),
                                cursor.getString(1), cursor.getString(2), true);
                        // contains relies on BucketEntry's equality, so a row is added only if no
                        // equal entry is already listed, and the first row in query order wins.
                        if (!bucketEntries.contains(entry)) {
                            bucketEntries.add(entry);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            // Videos
            String orderBy_VIDEOS = sortBy + " DESC";
            switch (order) {
                case "DESCENDING":
                    orderBy_VIDEOS = sortBy + " DESC";
                    break;
                case "ASCENDING":
                    orderBy_VIDEOS = sortBy + " ASC";
                    break;
            }
            cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    videoProjection, null, null, orderBy_VIDEOS);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        // Video entries are appended after all image entries, so without a count
                        // sort images come first and videos after.
                        BucketEntry entry = new BucketEntry(cursor.getInt(0),
                                cursor.getString(1), cursor.getString(2), false);
                        if (!bucketEntries.contains(entry)) {
                            bucketEntries.add(entry);
                        }
                    }
                } finally {
                    cursor.close();
                }
                // Each entry costs one more count query, chosen by its type and matched on bucket
                // name. With N entries that is N extra queries on this background thread.
                if (bucketEntries != null && bucketEntries.size() > 0) {
                    for (int i = 0; i < bucketEntries.size(); i++) {
                        if (bucketEntries.get(i).isImage) {
                            bucketEntries.get(i).setMediaCount(countImages(bucketEntries.get(i).bucketName));
                        } else {
                            bucketEntries.get(i).setMediaCount(countVideos(bucketEntries.get(i).bucketName));
                        }
                    }
                }
            }
            // Only the count key needs an in-memory sort; the other keys keep the order from the
            // two queries, images first.
            if (sortByText.equals("NUMBER_OF_FILES")) {
                Logger.logDebug(TAG, "Require Sort By Number Of Files");
                // The count sort runs after both queries, so image and video entries are
                // interleaved by count, in the order that "Sorting_Order" says.
                // Collections.sort is stable, so entries with equal counts keep the order the
                // queries produced.
                Collections.sort(bucketEntries, new Comparator() {
                    public int compare(Object object1, Object object2) {
                        // Worked example: with counts 7 and 3, compareByMediaCount(7, 3) is -1, so
                        // 7 comes first when descending. For "ASCENDING" the sign flips to 1 and 3
                        // comes first.
                        int compare = compareByMediaCount((BucketEntry) object1, (BucketEntry) object2);
                        return order.equals("ASCENDING") ? -compare : compare;
                    }

                    public int compareByMediaCount(BucketEntry bucketEntry1, BucketEntry bucketEntry2) {
                        // A larger count sorts first, which gives the descending base order.
                        if (bucketEntry1.getMediaCount() > bucketEntry2.getMediaCount()) {
                            return -1;
                        }
                        if (bucketEntry1.getMediaCount() < bucketEntry2.getMediaCount()) {
                            return 1;
                        }
                        return 0;
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread, so the swap happens there; the old list is dropped, not
            // merged.
            SelectionFolderListActivity.this.bucketEntries = bucketEntries;
            showProgress(false);
            // The progress dialog is hidden before the list is handed to the adapter.
            showFolders();
        }
    }

    /**
     * Builds a new sort dialog on each call, preselects the saved choices, and on apply writes the
     * preferences and reloads. Exceptions while building it are only printed.
     */
    private void showSortDialog() {
        try {
            final Dialog dialog = new Dialog(getActivityContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_alert_shorting_folder);
            TextView txtOK = (TextView) dialog.findViewById(R.id.ok);
            TextView txtCancel = (TextView) dialog.findViewById(R.id.cancel);
            txtOK.setText(getString(R.string.btn_apply));
            final RadioGroup radioGroupSorting = dialog.findViewById(R.id.radioGroupSorting);
            final RadioButton radioBtnNumberOfFile = dialog.findViewById(R.id.radioBtnNumberOfFile);
            final RadioButton radioBtnLastModifyDate = dialog.findViewById(R.id.radioBtnLastModifyDate);
            final RadioButton radioBtnAlphabeticalOrder = dialog.findViewById(R.id.radioBtnAlphabeticalOrder);

            final RadioGroup radioGroupOrder = dialog.findViewById(R.id.radioGroupOrder);
            final RadioButton radioBtnAscending = dialog.findViewById(R.id.radioBtnAscending);
            final RadioButton radioBtnDescending = dialog.findViewById(R.id.radioBtnDescending);

            // Same keys and defaults as the task uses, so the dialog shows what the current list
            // was sorted by.
            final String savedBy = AppUtils.getString(getActivityContext(), "Sorting_By", "LAST_MODIFY_DATE");
            switch (savedBy) {
                case "LAST_MODIFY_DATE":
                    radioGroupSorting.check(radioBtnLastModifyDate.getId());
                    break;
                case "NUMBER_OF_FILES":
                    radioGroupSorting.check(radioBtnNumberOfFile.getId());
                    break;
                case "ALPHABETICAL_ORDER":
                    radioGroupSorting.check(radioBtnAlphabeticalOrder.getId());
                    break;
            }
            final String savedOrder = AppUtils.getString(getActivityContext(), "Sorting_Order", "DESCENDING");
            switch (savedOrder) {
                case "ASCENDING":
                    radioGroupOrder.check(radioBtnAscending.getId());
                    break;
                case "DESCENDING":
                    radioGroupOrder.check(radioBtnDescending.getId());
                    break;
            }

            txtOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    int selectedOrderId = radioGroupOrder.getCheckedRadioButtonId();
                    // Starts from the saved value, so a group with no checked button (id -1)
                    // leaves that setting unchanged.
                    String order = savedOrder;
                    if (selectedOrderId == radioBtnAscending.getId()) {
                        order = "ASCENDING";
                    } else if (selectedOrderId == radioBtnDescending.getId()) {
                        order = "DESCENDING";
                    }
                    int selectedSortingId = radioGroupSorting.getCheckedRadioButtonId();
                    String sortBy = savedBy;
                    if (selectedSortingId == radioBtnNumberOfFile.getId()) {
                        sortBy = "NUMBER_OF_FILES";
                    } else if (selectedSortingId == radioBtnLastModifyDate.getId()) {
                        sortBy = "LAST_MODIFY_DATE";
                    } else if (selectedSortingId == radioBtnAlphabeticalOrder.getId()) {
                        sortBy = "ALPHABETICAL_ORDER";
                    }
                    // Both keys are written together whenever either one changed. For example,
                    // saved LAST_MODIFY_DATE/DESCENDING and a pick of
                    // ALPHABETICAL_ORDER/DESCENDING takes the second branch, saves both and
                    // reloads. Applying with no change only closes the dialog.
                    if (!order.equals(savedOrder)) {
                        AppUtils.putString(getActivityContext(), "Sorting_Order", order);
                        AppUtils.putString(getActivityContext(), "Sorting_By", sortBy);
                        loadFolders();
                    } else if (!sortBy.equals(savedBy)) {
                        AppUtils.putString(getActivityContext(), "Sorting_Order", order);
                        AppUtils.putString(getActivityContext(), "Sorting_By", sortBy);
                        loadFolders();
                    }
                }
            });

            txtCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            // After this, only the two buttons close the dialog; a touch outside does nothing.
            dialog.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is built once, on the first show, and reused by later loads; the user can't
     * cancel it. Exceptions are logged and otherwise ignored.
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
                        // A transparent background, so only the dialog's layout is visible.
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView txtMsg = window.findViewById(R.id.txt_message);
                        txtMsg.setText(getString(R.string.loading));
                        ((ProgressBar) window.findViewById(R.id.custom_progress)).setIndeterminateDrawable(new ProgressDrawable());
                    }
                }
                // This guard keeps a second load from calling show on a dialog that is already
                // visible.
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else if (progressDialog != null) {
                // The dialog object is kept in the field, so the next show reuses it instead of
                // building a new one.
                progressDialog.cancel();
                progressDialog.hide();
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Counts image rows whose bucket display name equals the argument, using the cursor's row
     * count. A null cursor or any exception gives 0. Matching is by name, so buckets that share a
     * display name are counted together.
     */
    private int countImages(String bucketName) {
        try {
            String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
            // The name is passed as a selection argument, so it is bound as a value and not pasted
            // into the SQL.
            String[] selectionArgs = new String[]{bucketName};
            String[] projection = new String[]{
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media._ID};
            String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
            ContentResolver cr = getContentResolver();
            Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection,
                    selectionArgs, sortOrder);
            int count = 0;
            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
            return count;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Same as countImages, but against the video table, with the same name matching and the same 0
     * on a null cursor or an exception.
     */
    private int countVideos(String bucketName) {
        try {
            String selection = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?";
            String[] selectionArgs = new String[]{bucketName};
            String[] projection = new String[]{
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media._ID};
            String sortOrder = MediaStore.Video.Media.DATE_TAKEN + " DESC";
            ContentResolver cr = getContentResolver();
            Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection,
                    selectionArgs, sortOrder);
            int count = 0;
            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
            return count;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    private void showFolders() {
        // A null or empty list shows the empty view; otherwise the view is hidden. The adapter
        // gets the list in both cases, so an empty result also clears the old items.
        if (bucketEntries == null || bucketEntries.size() <= 0) {
            if (emptyView.getVisibility() == View.GONE) {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else if (emptyView.getVisibility() == View.VISIBLE) {
            emptyView.setVisibility(View.GONE);
        }
        folderAdapter.replaceItems(bucketEntries);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The home button closes the screen, and the call still passes to super.
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result from the media screen started with 101 is passed up and closes this
        // list; any other result leaves it open.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed first, then the list and adapter are emptied and the adapter is
        // detached from the grid. Exceptions are only printed, so super.onDestroy still runs.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            bucketEntries.clear();
            folderAdapter.clear();
            folderList.removeAllViewsInLayout();
            folderList.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
