/*
 * Lists the image or video files of one media-store bucket in a two-column selectable grid and
 * moves the chosen files into the hidden image and video folders. onCreate reads the intent
 * extras, wires the toolbar icons and calls loadMedia. loadMedia clears the shared mediaPaths list
 * and runs LoadMediaTask, which queries the media store in the saved sort order off the main
 * thread and then hands the list to showMedia. The sort dialog saves a new order to preferences
 * and reloads through the same path. Hiding runs from a confirm dialog to createHiddenDirectories
 * and then HideMediaTask, which renames each file, drops its media-store row, records it in the
 * image or video store and finishes with RESULT_OK.
 */
package com.jalvirio.galleryvault;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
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

import jalvirio.galleryvault.adconfig.AppConstants;
import jalvirio.galleryvault.adconfig.AppUtils;
import jalvirio.galleryvault.adconfig.Logger;
import jalvirio.galleryvault.adconfig.StoragePaths;
import jalvirio.galleryvault.adapter.MediaGridAdapter;
import jalvirio.galleryvault.drawable.ProgressDrawable;
import jalvirio.galleryvault.database.ImageStore;
import jalvirio.galleryvault.database.VideoStore;

import java.io.File;
import java.util.ArrayList;

import privatepic.galleryvaultapp.safegallery.R;

public class SelectionFolderMediaActivity extends LocalBaseActivity {
    private String logTag = SelectionFolderMediaActivity.class.getSimpleName();
    /**
     * Paths from the latest query, filled by LoadMediaTask on its worker thread and read by
     * showMedia afterwards; loadMedia clears it before each run and the load skips duplicates, so
     * each path appears once.
     */
    private ArrayList<String> mediaPaths = new ArrayList<>();
    /**
     * True lists images, false lists videos; set once in onCreate and used by both the title and
     * the query.
     */
    private boolean isPhotos = true;
    private RecyclerView mediaGrid;
    private MediaGridAdapter mediaAdapter;
    private TextView noMediaText;
    /**
     * Built on the first show by showProgress and reused for every later show and hide, by both
     * tasks.
     */
    private Dialog progressDialog;
    /**
     * Bucket display name that the media-store query must match exactly; it stays empty when the
     * intent has no bucket_name extra.
     */
    private String bucketName = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selection_folder_media);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // Defaults to photos: a missing intent, missing extras or missing is_photos key all give
        // true, and only an explicit is_photos=false switches to videos.
        isPhotos = getIntent() == null || (getIntent().getExtras() == null) ||
                (!getIntent().getExtras().containsKey("is_photos")) ||
                (getIntent().getExtras().getBoolean("is_photos", false));

        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("bucket_name")) {
            bucketName = getIntent().getStringExtra("bucket_name");

        }
        Logger.logDebug(logTag, "bucketName===>" + bucketName);
        TextView txtTitle=(TextView) findViewById(R.id.txt_title_media);
        if(isPhotos){
            txtTitle.setText(getString(R.string.title_select_photo));
        }else {
            txtTitle.setText(getString(R.string.title_select_video));
        }
        ImageView ic_menu_unlock=(ImageView)findViewById(R.id.ic_menu_unlock);
        ic_menu_unlock.setOnClickListener(unlockListener);
        ImageView imgSelectAll=(ImageView)findViewById(R.id.ic_menu_select_all);
        imgSelectAll.setOnClickListener(selectAllListener);
        ImageView imgSorting=(ImageView)findViewById(R.id.img_menu_sorting);
        imgSorting.setOnClickListener(sortListener);
        noMediaText = (TextView) findViewById(R.id.imgNoMedia);
        noMediaText.setVisibility(View.GONE);
        mediaGrid = (RecyclerView) findViewById(R.id.private_media_grid_view);
        // Two columns per row.
        mediaGrid.setLayoutManager(new GridLayoutManager(getActivityContext(), 2));
        mediaAdapter = new MediaGridAdapter(getActivityContext());
        mediaGrid.setAdapter(mediaAdapter);
        mediaAdapter.setKeepSelectionMode(true);
        mediaGrid.setHasFixedSize(true);
        // Starts the first asynchronous load; the grid stays empty until LoadMediaTask finishes.
        loadMedia();

        // Banner and process ads are requested only when a network is available.
        if (AppUtils.isNetworkAvailable(getActivityContext())) {
            loadBannerAd();
            checkProcessAd();
        }

    }

    View.OnClickListener selectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mediaAdapter != null) {
                mediaAdapter.toggleSelectAll();
            }
        }
    };

    /**
     * The unlock icon starts the confirm-and-hide flow for the current selection.
     */
    View.OnClickListener unlockListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideSelectedMedia();

        }
    };
    View.OnClickListener sortListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSortDialog();
        }
    };

    // Shows the sorting dialog and reloads the media list when the choice changes.
    private void showSortDialog() {
        try {
            final Dialog dialog = new Dialog(getActivityContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_alert_shorting_media);
            TextView okButton = (TextView) dialog.findViewById(R.id.ok);
            TextView cancelButton = (TextView) dialog.findViewById(R.id.cancel);
            okButton.setText(getString(R.string.btn_apply));
            final RadioGroup sortingGroup = (RadioGroup) dialog.findViewById(R.id.radioGroupSorting);
            final RadioButton radioBtnLastModifyDate = (RadioButton) dialog.findViewById(R.id.radioBtnLastModifyDate);
            final RadioButton radioBtnAlphabetical = (RadioButton) dialog.findViewById(R.id.radioBtnAlphabeticalOrder);
            final RadioGroup orderGroup = (RadioGroup) dialog.findViewById(R.id.radioGroupOrder);
            final RadioButton radioBtnAscending = (RadioButton) dialog.findViewById(R.id.radioBtnAscending);
            final RadioButton radioBtnDescending = (RadioButton) dialog.findViewById(R.id.radioBtnDescending);
            // Saved choices preselect the radio buttons, with LAST_MODIFY_DATE and DESCENDING when
            // nothing is saved; NUMBER_OF_FILES has no button of its own and preselects the
            // last-modified one, and any other saved value leaves the group unchecked.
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
            okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Starts from the saved value, so a group with no checked button keeps the
                    // saved setting.
                    String currentSortOrder = sortOrder;

                    int checkedRadioId = orderGroup.getCheckedRadioButtonId();

                    if (checkedRadioId == radioBtnAscending.getId()) {
                        currentSortOrder = "ASCENDING";
                    } else if (checkedRadioId == radioBtnDescending.getId()) {
                        currentSortOrder = "DESCENDING";
                    }


                    String currentSortBy = sortBy;
                    int checkedSortingby = sortingGroup.getCheckedRadioButtonId();
                    if (checkedSortingby == radioBtnLastModifyDate.getId()) {
                        currentSortBy = "LAST_MODIFY_DATE";
                    } else if (checkedSortingby == radioBtnAlphabetical.getId()) {
                        currentSortBy = "ALPHABETICAL_ORDER";

                    }

                    // Both keys are written together when either one changed; e.g. saved
                    // DESCENDING with LAST_MODIFY_DATE and the user picks Ascending saves
                    // ASCENDING and LAST_MODIFY_DATE, sets RESULT_OK and reloads. If neither
                    // changed, Apply only closes the dialog.
                    if (!currentSortOrder.equals(sortOrder)) {
                        AppUtils.putString(getActivityContext(), "Sorting_Order", currentSortOrder);
                        AppUtils.putString(getActivityContext(), "Sorting_By", currentSortBy);
                        setResult(Activity.RESULT_OK);
                        loadMedia();
                    } else if (!currentSortBy.equals(sortBy)) {
                        AppUtils.putString(getActivityContext(), "Sorting_Order", currentSortOrder);
                        AppUtils.putString(getActivityContext(), "Sorting_By", currentSortBy);
                        setResult(Activity.RESULT_OK);
                        loadMedia();
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            // Touches outside the dialog do not close it; Apply and Cancel do.
            dialog.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows or hides the single progress dialog with the given message; the dialog is built on the
     * first show and kept for reuse, and failures are logged instead of thrown.
     */
    private void showProgress(final boolean show, String message) {
        try {
            if (show) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivityContext());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        ProgressBar customProgress = (ProgressBar) window.findViewById(R.id.custom_progress);
                        customProgress.setIndeterminateDrawable(new ProgressDrawable());
                    }
                }
                // Set on each show, so hiding does not keep the loading message.
                ((TextView) progressDialog.findViewById(R.id.txt_message)).setText(message);
                // Keeps a repeated show call from showing an already visible dialog again.
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    // The dialog object stays in progressDialog after being cancelled and hidden,
                    // so the next show reuses it.
                    progressDialog.cancel();
                    progressDialog.hide();
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    // Queries the media store for the files of the selected bucket.
    @SuppressLint("StaticFieldLeak")
    private class LoadMediaTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the query, so the spinner is up while doInBackground
            // works.
            showProgress(true, getString(R.string.loading));
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Starting values match the preference defaults: last-modified date, newest first.
                String sortBy = MediaStore.Images.Media.DATE_MODIFIED;
                String currentSortOrder = " DESC";
                final String savedSortBy = AppUtils.getString(getActivityContext(), "Sorting_By", "LAST_MODIFY_DATE");
                // Maps the saved key to a column; e.g. ALPHABETICAL_ORDER with ASCENDING gives
                // DISPLAY_NAME + " ASC" as the sort order passed to the query.
                switch (savedSortBy) {
                    case "NUMBER_OF_FILES":
                        sortBy = MediaStore.Images.Media.DATE_TAKEN;
                        break;
                    case "LAST_MODIFY_DATE":
                        sortBy = MediaStore.Images.Media.DATE_MODIFIED;
                        break;
                    case "ALPHABETICAL_ORDER":
                        sortBy = MediaStore.Images.Media.DISPLAY_NAME;
                        break;
                }

                final String order = AppUtils.getString(getActivityContext(), "Sorting_Order", "DESCENDING");
                switch (order) {
                    case "ASCENDING":
                        currentSortOrder = " ASC";
                        break;
                    case "DESCENDING":
                        currentSortOrder = " DESC";
                        break;

                }
                Cursor cursor;
                if (isPhotos) {
                    // Exact match on the bucket display name, passed as a bound argument instead
                    // of being joined into the selection text.
                    String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
                    final String[] selectionArgs = {String.valueOf(bucketName)};
                    final String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
                    cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            projection, selection, selectionArgs, sortBy + currentSortOrder);

                } else {
                    String selection = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?";
                    final String[] selectionArgs = {String.valueOf(bucketName)};
                    final String[] projection = {MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID};
                    cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            projection, selection, selectionArgs, sortBy + currentSortOrder);

                }
                // A null cursor leaves the list empty, and showMedia then shows the no-media text.
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            String mediaPath;
                            if (isPhotos) {
                                mediaPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                            } else {
                                mediaPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));

                            }

                            // Skips a path already added, so repeated rows give one entry; the
                            // check scans the whole list for each row.
                            if (!mediaPaths.contains(mediaPath)) {
                                mediaPaths.add(mediaPath);
                            }
                        }
                    } finally {
                        // Closed in finally so a failing column lookup still releases the cursor.
                        cursor.close();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Hides the spinner, then on the main thread either shows the empty text or fills the
            // grid from mediaPaths.
            showProgress(false, getString(R.string.loading));
            showMedia();
        }
    }

    /**
     * Clears the list before starting the task so a reload replaces the previous results instead
     * of adding to them.
     */
    public void loadMedia() {
        mediaPaths.clear();
        new LoadMediaTask().execute();
    }

    private void showMedia() {
        // The empty-state text is visible exactly when the list is empty; the adapter receives the
        // list in both cases.
        if (mediaPaths == null || mediaPaths.size() <= 0) {
            if (noMediaText.getVisibility() == View.GONE) {
                noMediaText.setVisibility(View.VISIBLE);
            }
        } else {
            if (noMediaText.getVisibility() == View.VISIBLE) {
                noMediaText.setVisibility(View.GONE);
            }
        }
        mediaAdapter.replaceItems(mediaPaths);
    }

    // Asks for confirmation, then hides the selected media.
    public void hideSelectedMedia() {
        try {
            if (mediaAdapter != null) {
                // Selection is taken from the adapter at the time of the tap and handed to the
                // task as it is.
                final ArrayList<String> selectedItems = mediaAdapter.getSelectedItems();
                // With nothing selected, only a toast is shown and no dialog opens.
                if (selectedItems.size() > 0) {
                    final Dialog dialog = new Dialog(getActivityContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_alert_delete_photo_video);
                    TextView btn_yes = (TextView) dialog.findViewById(R.id.ok);
                    TextView btn_no = (TextView) dialog.findViewById(R.id.cancel);
                    TextView txtMessage = (TextView) dialog.findViewById(R.id.message);
                    txtMessage.setText(getString(R.string.msg_lock_photo_video));
                    btn_yes.setText(getString(R.string.btn_ok));
                    btn_yes.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Folders are created before the task starts, since renameTo into a
                            // folder that does not exist fails.
                            createHiddenDirectories();
                            new HideMediaTask(selectedItems).execute();
                        }
                    });

                    btn_no.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            dialog.dismiss();

                        }
                    });
                    dialog.show();
                    dialog.setCanceledOnTouchOutside(false);
                } else {
                    permissionHelper.showToast(getActivityContext(), getString(R.string.msg_select_at_least_one_photo));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Moves the files into the hidden folders, removes them from the media store and records them.
    @SuppressLint("StaticFieldLeak")
    private class HideMediaTask extends AsyncTask<Void, Void, Void> {
        /**
         * Paths chosen in the grid, read only on the worker thread.
         */
        ArrayList<String> hideMediaFiles;

        HideMediaTask(ArrayList<String> hideMediaFiles) {
            this.hideMediaFiles = hideMediaFiles;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true, getString(R.string.hiding_photos));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Both stores are opened up front because each file's type is only known inside the
            // loop; both are closed after it.
            ImageStore imageDb = new ImageStore(getActivityContext());
            VideoStore videoDb = new VideoStore(getActivityContext());
            for (int i = 0; i < hideMediaFiles.size(); i++) {
                File in = new File(hideMediaFiles.get(i));
                // Paths that no longer exist are skipped and get no record.
                if (in.exists()) {
                    Logger.logDebug(logTag, "LockMediaTask Media Path ===>" + in.getAbsolutePath());
                    File out;
                    // The target folder follows the type worked out from the file name; anything
                    // not classed as an image goes to the video folder.
                    if (AppUtils.classifyMediaFile(in.getName()) == AppConstants.typeImage) {
                        out = new File(StoragePaths.imageDirectory + in.getName());
                    } else {
                        out = new File(StoragePaths.videoDirectory + in.getName());
                    }
                    // A name already in the vault gets a number in front, so the file hidden
                    // before is kept; the record holds the vault name and the old path.
                    for (int n = 1; out.exists(); n++) {
                        out = new File(out.getParent(), n + "_" + in.getName());
                    }
                    // A failed rename leaves the file where it was, with no media-store change and
                    // no record.
                    boolean isRenamed = in.renameTo(out);
                    Logger.logDebug(logTag, "LockMediaTask After Rename Media Path===>" + out.getPath());
                    Logger.logDebug(logTag, "LockMediaTask is Renamed?===>" + isRenamed);
                    if (isRenamed) {
                        if (AppUtils.classifyMediaFile(in.getName()) == AppConstants.typeImage) {
                            try {
                                // The media-store row is deleted by the old path; a failure here
                                // is printed and the record is still written.
                                getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{in.getPath()});
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The record keeps the name inside the vault, e.g. 1_a.jpg, together
                            // with the original full path.
                            imageDb.insertImage(out.getName(), in.getPath());
                        } else {
                            try {
                                getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{in.getPath()});
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            videoDb.insertVideo(out.getName(), in.getPath());
                        }
                    }
                }
            }
            imageDb.close();
            videoDb.close();
            AppUtils.refreshExternalStorage(getActivityContext());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            showProgress(false, getString(R.string.hiding_photos));
            // RESULT_OK and finish happen whether or not every file was moved; files that failed
            // stay in their bucket.
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    // Makes sure the hidden image and video folders exist.
    public void createHiddenDirectories() {
        // Both folders get the same check: left alone when present, otherwise created with mkdirs,
        // whose result is only logged.
        File dirImage = new File(StoragePaths.imageDirectory);
        if (dirImage.exists() && dirImage.isDirectory()) {
            Logger.logDebug(logTag, "create_dir ===>Directory already exists");
        } else {
            try {
                if (dirImage.mkdirs()) {
                    Logger.logDebug(logTag, "create_dir ===>Directory created");
                } else {
                    Logger.logDebug(logTag, "create_dir ===>Directory is not created");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        File dirVideo = new File(StoragePaths.videoDirectory);
        if (dirVideo.exists() && dirVideo.isDirectory()) {
            Logger.logDebug(logTag, "create_dir ===>Directory already exists");
        } else {
            try {
                if (dirVideo.mkdirs()) {
                    Logger.logDebug(logTag, "create_dir ===>Directory created");
                } else {
                    Logger.logDebug(logTag, "create_dir ===>Directory is not created");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home/up finishes the activity; every item is still passed to the superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // The first block hides the progress dialog and the helper's dialog; its own try keeps a
        // failure there from skipping the list, adapter and grid cleanup below.
        try {
            showProgress(false, getString(R.string.loading));
            permissionHelper.dismissDialog();
        } catch (Exception e) {
            Logger.logException(e);
        }
        try {
            mediaPaths.clear();
            mediaAdapter.clear();
            mediaGrid.removeAllViewsInLayout();
            // Detaching the adapter drops the grid's reference to it.
            mediaGrid.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

}
