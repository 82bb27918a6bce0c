/*
 * Shows the media kept in the app's private image and video folders as a two-column grid, and runs
 * each action on them: adding through a folder picker, capturing with the camera, deleting and
 * unhiding. Each action that changes files runs as an AsyncTask whose completion calls loadMedia.
 * loadMedia rescans both folders in the background, records each file in ImageStore or VideoStore,
 * and puts the new path list into mediaPaths and the adapter. Entering or leaving selection mode
 * in the adapter swaps the top icons between add/camera and unhide/select-all/delete. A missing
 * storage permission is requested with a code that decides which action onRequestPermissionsResult
 * resumes, and picker (101), full view (104) and camera (222) results return through
 * onActivityResult.
 */
package com.jalvirio.galleryvault;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import jalvirio.galleryvault.adapter.MediaGridAdapter;
import jalvirio.galleryvault.adconfig.AppConstants;
import jalvirio.galleryvault.adconfig.AppUtils;
import jalvirio.galleryvault.adconfig.Logger;
import jalvirio.galleryvault.adconfig.StoragePaths;
import jalvirio.galleryvault.adconfig.UriPathUtils;
import jalvirio.galleryvault.database.ImageStore;
import jalvirio.galleryvault.database.VideoStore;
import jalvirio.galleryvault.drawable.ProgressDrawable;

import java.io.File;
import java.util.ArrayList;

import privatepic.galleryvaultapp.safegallery.R;

/**
 * Activity holding the grid of hidden media, its top-bar icons and the background tasks that load,
 * delete and unhide files.
 */
public class DashBoardActivity extends LocalBaseActivity {
    /**
     * Paths in the order the last load found them: image folder entries first, then video folder
     * entries. The list is replaced, not edited, when a load finishes, and is handed whole to the
     * full view along with a position.
     */
    private ArrayList<String> mediaPaths = new ArrayList<>();
    private RecyclerView mediaGrid;
    private MediaGridAdapter adapter;
    private TextView noMediaText;
    /**
     * Only one group of these icons is visible at a time: add and camera outside selection mode,
     * unlock, select-all and delete inside it.
     */
    private ImageView unlockIcon, selectAllIcon, deleteIcon, addIcon, cameraIcon;
    /**
     * Created on first use by showProgress and shared by the load, delete and unhide tasks.
     */
    private Dialog progressDialog;

    /**
     * Target of the current camera capture, set in launchCameraIntent and read back in
     * onActivityResult and saveCapturedFile. It can be replaced by a path resolved from the
     * returned Uri.
     */
    private File capturedFile;

    private String logTag = "DashboardActivity";

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dash_board);

        // The screen draws its own icons in the layout, so the action bar is hidden when one
        // exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Without permission, the folders are created later from the codeEdit branch of
        // onRequestPermissionsResult, which also reloads the grid.
        if (!hasStoragePermission()) {
            requestStoragePermission(AppConstants.codeEdit);
        } else {
            createMediaDirectories();
        }

        // Every icon starts in the non-selection state; adapterListener and onLoadFinished switch
        // them later.
        unlockIcon = (ImageView) findViewById(R.id.ic_menu_unlock);
        unlockIcon.setVisibility(View.GONE);
        unlockIcon.setOnClickListener(unlockClickListener);
        selectAllIcon = (ImageView) findViewById(R.id.ic_menu_select_all);
        selectAllIcon.setVisibility(View.GONE);
        selectAllIcon.setOnClickListener(selectAllClickListener);
        deleteIcon = (ImageView) findViewById(R.id.ic_menu_delete);
        deleteIcon.setVisibility(View.GONE);
        deleteIcon.setOnClickListener(deleteClickListener);
        addIcon = (ImageView) findViewById(R.id.ic_menu_pluse);
        addIcon.setVisibility(View.VISIBLE);
        addIcon.setOnClickListener(addClickListener);
        cameraIcon = (ImageView) findViewById(R.id.ic_menu_camera);
        cameraIcon.setVisibility(View.VISIBLE);
        cameraIcon.setOnClickListener(cameraClickListener);

        // The empty-state text also opens the folder picker, so tapping it works like the add
        // icon.
        noMediaText = (TextView) findViewById(R.id.imgNoMedia);
        noMediaText.setVisibility(View.GONE);
        noMediaText.setOnClickListener(addClickListener);

        mediaGrid = (RecyclerView) findViewById(R.id.private_media_grid_view);
        // Two columns per row; setHasFixedSize below tells the RecyclerView that item changes do
        // not resize the grid itself.
        mediaGrid.setLayoutManager(new GridLayoutManager(getActivityContext(), 2));
        adapter = new MediaGridAdapter(getActivityContext());
        mediaGrid.setAdapter(adapter);
        // The listener is set before the first load so selection changes and taps reach this
        // activity from the start.
        adapter.setSelectionListener(adapterListener);
        mediaGrid.setHasFixedSize(true);
        // Runs even when permission is still pending; the codeEdit branch loads again once
        // permission is granted.
        loadMedia();

        // Ads are requested only when a network is reported available.
        if (AppUtils.isNetworkAvailable(getActivityContext())) {
            loadBannerAd();
            checkProcessAd();
        }
    }

    /**
     * Shared by the add icon and the empty-state text.
     */
    View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openFolderPicker();
        }
    };

    /**
     * Opens the folder picker (request code 101) once storage permission is held. Otherwise it
     * asks with codeMove and is re-entered from onRequestPermissionsResult.
     */
    public void openFolderPicker() {
        // The codeMove request brings control back here through onRequestPermissionsResult once
        // the user answers.
        if (!hasStoragePermission()) {
            requestStoragePermission(AppConstants.codeMove);
        } else {
            try {
                Intent i = new Intent(getActivityContext(), SelectionFolderListActivity.class);
                // Request code 101 is matched in onActivityResult, which reloads the grid when the
                // picker returns RESULT_OK.
                startActivityWithAd(getActivityContext(), i, 101);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * Keeps the top icons in step with the adapter's selection mode and opens the full view for
     * taps outside that mode.
     */
    MediaGridAdapter.AdapterListener adapterListener = new MediaGridAdapter.AdapterListener() {
        @Override
        public void onSelectionModeChanged() {
            // The adapter's current mode is read at each change instead of being tracked here, so
            // the icons follow whatever state the adapter reports.
            if (adapter.isSelectionMode()) {
                unlockIcon.setVisibility(View.VISIBLE);
                selectAllIcon.setVisibility(View.VISIBLE);
                deleteIcon.setVisibility(View.VISIBLE);
                addIcon.setVisibility(View.GONE);
                cameraIcon.setVisibility(View.GONE);
            } else {
                unlockIcon.setVisibility(View.GONE);
                selectAllIcon.setVisibility(View.GONE);
                deleteIcon.setVisibility(View.GONE);
                addIcon.setVisibility(View.VISIBLE);
                cameraIcon.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onItemClick(int position, View v) {
            // In selection mode a tap is left to the adapter, so no full view opens.
            if (!adapter.isSelectionMode()) {
                Intent i = new Intent(getActivityContext(), SelectionFolderFullViewActivity.class);
                // The position indexes into the full mediaPaths list, which is the same list last
                // given to the adapter in refreshViews.
                i.putExtra("Media_Objects", mediaPaths);
                i.putExtra("Media_Position", position);
                // Request code 104 triggers a reload in onActivityResult when the full view ends
                // with RESULT_OK.
                startActivityWithAd(getActivityContext(), i, 104);
            }
        }
    };

    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showDeleteDialog();
        }
    };

    View.OnClickListener selectAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // toggleSelectAll is left to the adapter; the icons change only if it reports a mode
            // change through adapterListener.
            if (adapter != null)
                adapter.toggleSelectAll();
        }
    };

    /**
     * Opens the unhide confirmation for the selected items.
     */
    View.OnClickListener unlockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showUnlockDialog();
        }
    };

    /**
     * Launches the camera after the permission check.
     */
    View.OnClickListener cameraClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openCamera();
        }
    };

    /**
     * Each branch checks hasStoragePermission again instead of reading grantResults, then resumes
     * the action that asked: codeMove the picker, codeRename the camera, codeEdit the first-time
     * folder setup.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == AppConstants.codeMove) {
            if (hasStoragePermission()) {
                openFolderPicker();
            }
        } else if (requestCode == AppConstants.codeRename) {
            if (hasStoragePermission()) {
                openCamera();
            }
        } else if (requestCode == AppConstants.codeEdit) {
            // The grid is loaded again here because the load in onCreate ran before the folders
            // could be read.
            if (hasStoragePermission()) {
                createMediaDirectories();
                loadMedia();
            } else {
                // Only the codeEdit path tells the user about a refusal; the picker and camera
                // requests end silently.
                permissionHelper.showToast(getActivityContext(), getString(R.string.error_not_allow_read_write_permission));
            }
        }
    }

    /**
     * A single dialog is reused for every task, showing the message of the latest call. Any
     * failure (for example, the window being gone) is only logged.
     */
    private void showProgress(boolean flag, String message) {
        try {
            if (flag) {
                // The dialog and its drawable are built once, and later calls only change the
                // message text.
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivityContext());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        ProgressBar progressBar = (ProgressBar) window.findViewById(R.id.custom_progress);
                        progressBar.setIndeterminateDrawable(new ProgressDrawable());
                    }
                }
                ((TextView) progressDialog.findViewById(R.id.txt_message)).setText(message);
                // The check avoids calling show on a dialog that is already visible when a second
                // task starts.
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else {
                // Hiding does nothing if the dialog was never built or is already hidden, so it
                // can be called from onDestroy without a running task.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                    progressDialog.hide();
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }


    /**
     * Raw AsyncTask: the Object[] parameters are cast to Void[], which works only because
     * loadMedia passes a Void[] to execute.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadMediaTask extends AsyncTask {

        // Filled in the background and put in place of mediaPaths when the load finishes, so a
        // pending load never touches the list that is shown.
        private final ArrayList<String> foundPaths = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true, getString(R.string.loading));
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the main thread; the null result goes on to onPostExecute unchanged.
            return loadFiles((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread, where the views are touched.
            onLoadFinished((Void) result);
        }

        /**
         * Reads the image folder and then the video folder, records each entry in its store, and
         * adds its path to foundPaths. The stores are opened and closed within this one call.
         */
        protected Void loadFiles(Void... args) {
            final ImageStore imageObj = new ImageStore(getActivityContext());
            final VideoStore videoObj = new VideoStore(getActivityContext());
            File imgDir = new File(StoragePaths.imageDirectory);
            // listFiles returns null when the path is not a readable directory, and that folder
            // then adds nothing.
            File[] imgFileList = imgDir.listFiles();

            if (imgFileList != null)
                for (File f : imgFileList) {
                    foundPaths.add(f.getPath());
                    Logger.logError(logTag, "PhotoPath:" + f.getPath());
                    // Each load records every file found again under its name and current private
                    // path. UnlockMediaTask later compares this stored path with the file's own
                    // path.
                    imageObj.insertImage(f.getName(), f.getPath());
                }

            // Video paths are appended after all image paths, which fixes the grid order and the
            // positions passed to the full view.
            File videoDir = new File(StoragePaths.videoDirectory);
            File[] videoFileList = videoDir.listFiles();

            if (videoFileList != null)
                for (File f : videoFileList) {
                    foundPaths.add(f.getPath());
                    Logger.logError(logTag, "VideoPath:" + f.getPath());
                    videoObj.insertVideo(f.getName(), f.getPath());
                }
            // Both stores are closed after the two loops, so they stay open for the whole scan.
            imageObj.close();
            videoObj.close();
            return null;
        }

        protected void onLoadFinished(Void args) {
            // Calls the base onPostExecute directly because the overridden onPostExecute only
            // forwards here.
            super.onPostExecute(args);
            showProgress(false, getString(R.string.loading));
            // The list is swapped in whole, so the grid sees the finished scan at once. If two
            // loads overlap, the one that ends last decides the list.
            mediaPaths = foundPaths;
            // A reload leaves the icons in the non-selection state, matching an adapter that gets
            // fresh items.
            unlockIcon.setVisibility(View.GONE);
            selectAllIcon.setVisibility(View.GONE);
            deleteIcon.setVisibility(View.GONE);
            addIcon.setVisibility(View.VISIBLE);
            cameraIcon.setVisibility(View.VISIBLE);
            // Updates the empty-state text and passes the new list to the adapter.
            refreshViews();
        }
    }

    /**
     * Every operation ends here to refresh the grid.
     */
    public void loadMedia() {
        new LoadMediaTask().execute(new Void[0]);
    }

    /**
     * Removes the given files from disk, from ImageStore or VideoStore, and from the media
     * provider. It then reloads the grid through onDeleteFinished.
     */
    @SuppressLint("StaticFieldLeak")
    private class DeleteMediaTask extends AsyncTask {

        /**
         * Selected paths taken from the adapter when the delete is confirmed.
         */
        ArrayList<String> paths;

        DeleteMediaTask(ArrayList<String> paths) {
            this.paths = paths;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true, getString(R.string.deleting_photos));
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return deleteFiles((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onDeleteFinished((Void) result);
        }

        /**
         * For each path it removes the store record, deletes the file, removes the provider row
         * and rescans the path. Errors in one step are logged, and the later steps and files still
         * run.
         */
        protected Void deleteFiles(Void... args) {
            final ImageStore imageObj = new ImageStore(getActivityContext());
            final VideoStore videoObj = new VideoStore(getActivityContext());

            for (int i = 0; i < paths.size(); i++) {
                File file = new File(paths.get(i));

                // The file name decides the store. Anything classifyMediaFile does not report as
                // typeImage is handled as a video.
                if (AppUtils.classifyMediaFile(file.getName()) == AppConstants.typeImage) {
                    ImageStore obj = new ImageStore(getActivityContext());
                    obj.deleteImage(file.getName());
                    obj.close();
                } else {
                    VideoStore obj = new VideoStore(getActivityContext());
                    obj.deleteVideo(file.getName());
                    obj.close();
                }
                try {
                    // Up to three deletions are tried in turn, each only if the file still exists:
                    // the path itself, its canonical form, and a file of the same name in the
                    // app's private files area, which is what Context.deleteFile removes.
                    boolean deleted = file.delete();
                    Logger.logDebug(logTag, "deleted:" + deleted);
                    if (file.exists()) {
                        boolean deleted2 = file.getCanonicalFile().delete();
                        Logger.logDebug(logTag, "deleted2:" + deleted2);

                        if (file.exists()) {
                            boolean deleted3 = getApplicationContext().deleteFile(file.getName());
                            Logger.logDebug(logTag, "deleted3:" + deleted3);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Only the _ID column is needed, to build the content Uri of the row to
                    // delete.
                    String[] projection = new String[]{MediaStore.Images.Media._ID};

                    // Match on the file path
                    String[] selectionArgs = new String[]{file.getAbsolutePath()};
                    String selection = MediaStore.Images.Media.DATA + " = ?";
                    ContentResolver resolver = getActivityContext().getContentResolver();

                    // Query for the ID of the media matching the file path
                    Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    // The lookup matches the DATA column against the absolute path in the external
                    // image table.
                    Cursor cursor = resolver.query(queryUri, projection, selection, selectionArgs, null);
                    if (cursor != null) {
                        try {
                            // Only the first matching row is deleted; with no match nothing is
                            // removed and a debug line is logged.
                            if (cursor.moveToFirst()) {
                                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                                Logger.logDebug(logTag, "deleted id:" + id);
                                Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                                resolver.delete(deleteUri, null, null);
                            } else {
                                // File not found in media store DB
                                Logger.logDebug(logTag, "deleted:File not found in media store DB");
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                } catch (IllegalArgumentException | SecurityException e) {
                    e.printStackTrace();
                }
                try {
                    Logger.logDebug(logTag, "file_path:" + file.getAbsolutePath());
                    // Scans the now missing path so the media index can drop any remaining entry.
                    AppUtils.scanMediaFile(getActivityContext(), file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            imageObj.close();
            videoObj.close();
            return null;
        }

        /**
         * The grid reloads after the delete, which also leaves selection mode through
         * onLoadFinished.
         */
        protected void onDeleteFinished(Void args) {
            super.onPostExecute(args);
            showProgress(false, getString(R.string.deleting_photos));
            loadMedia();
        }
    }

    /**
     * Shows the empty-state text exactly when mediaPaths is null or empty, then hands the list to
     * the adapter.
     */
    private void refreshViews() {
        if (mediaPaths != null && mediaPaths.size() > 0) {
            if (noMediaText.getVisibility() == View.VISIBLE) {
                noMediaText.setVisibility(View.GONE);
            }
        } else {
            if (noMediaText.getVisibility() == View.GONE) {
                noMediaText.setVisibility(View.VISIBLE);
            }
        }
        // Called with the current list even when it is empty, so the adapter drops stale items.
        adapter.replaceItems(mediaPaths);
    }

    /**
     * Ensures a directory exists before a file is moved into it. mkdirs also creates any missing
     * parents, and the outcome is only printed, so a failure shows up later as a failed rename.
     */
    public void createDirectory(String dir) {
        File file = new File(dir);
        boolean isSuccess;
        // A regular file at this path is not counted as existing, so mkdirs is tried and returns
        // false.
        if (file.exists() && file.isDirectory()) {
            System.out.println("Directory already exists");
        } else {
            try {
                isSuccess = file.mkdirs();
                if (isSuccess) {
                    System.out.println("Directory created");
                } else {
                    System.out.println("Directory is not created");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks for confirmation before unhiding, and only when at least one item is selected.
     * Otherwise a toast asks the user to select one.
     */
    public void showUnlockDialog() {
        try {
            if (adapter != null) {
                // The selection is captured when the dialog opens, so the unhide works on the
                // items chosen at that moment.
                final ArrayList<String> selectedPaths = adapter.getSelectedItems();
                if (selectedPaths.size() > 0) {
                    final Dialog dialog = new Dialog(getActivityContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_alert_delete_photo_video);
                    TextView yesButton = (TextView) dialog.findViewById(R.id.ok);
                    TextView cancelButton = (TextView) dialog.findViewById(R.id.cancel);
                    TextView messageText = (TextView) dialog.findViewById(R.id.message);
                    messageText.setText(getString(R.string.msg_unlock_photo_video));
                    yesButton.setText(getString(R.string.btn_ok));
                    yesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            dialog.dismiss();
                            // Without permission at confirm time, the dialog closes and nothing
                            // happens.
                            if (hasStoragePermission()) {
                                new UnlockMediaTask(selectedPaths).execute(new Void[0]);
                            }
                        }
                    });
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    // The dialog can still be closed with the back key; only outside touches are
                    // ignored.
                    dialog.setCanceledOnTouchOutside(false);
                } else {
                    permissionHelper.showToast(getActivityContext(), getString(R.string.msg_select_at_least_one_photo));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike showUnlockDialog, this opens even with nothing selected and reads the selection only
     * when Delete is tapped.
     */
    private void showDeleteDialog() {
        try {
            final Dialog dialog = new Dialog(getActivityContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_alert_delete_photo_video);
            TextView yesButton = (TextView) dialog.findViewById(R.id.ok);
            TextView cancelButton = (TextView) dialog.findViewById(R.id.cancel);
            TextView messageText = (TextView) dialog.findViewById(R.id.message);
            messageText.setText(getString(R.string.msg_delete_image_permanent));
            yesButton.setText(getString(R.string.btn_delete));
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();
                    if (adapter != null) {
                        // Read after dismissing, so the toast for an empty selection appears
                        // without the dialog.
                        ArrayList<String> selectedPaths = adapter.getSelectedItems();
                        if (selectedPaths.size() > 0) {
                            if (hasStoragePermission()) {
                                // The permission check guards the file deletions; with permission
                                // lost, the confirmation ends silently.
                                new DeleteMediaTask(selectedPaths).execute(new Void[0]);
                            }
                        } else {
                            permissionHelper.showToast(getActivityContext(), getString(R.string.msg_select_at_least_one_photo));
                        }
                    }
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves each selected file out of the private folders, registers it with the media provider
     * and removes its store record. It then reloads the grid through onUnlockFinished.
     */
    @SuppressLint("StaticFieldLeak")
    private class UnlockMediaTask extends AsyncTask {

        ArrayList<String> paths;

        UnlockMediaTask(ArrayList<String> paths) {
            this.paths = paths;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true, getString(R.string.un_hiding_photos));
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return unlockFiles((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onUnlockFinished((Void) result);
        }

        /**
         * For each existing file, the target folder comes from the stored original path. A stored
         * path in a private folder, or no stored path, targets the external storage root. A stored
         * path equal to the file's own path gives an empty target, so only the record is dropped.
         * Any other path targets its parent folder.
         */
        protected Void unlockFiles(Void... args) {
            final ImageStore imageObj = new ImageStore(getActivityContext());
            final VideoStore videoObj = new VideoStore(getActivityContext());

            for (int i = 0; i < paths.size(); i++) {
                File file = new File(paths.get(i));
                // Paths whose file no longer exists are skipped completely, including their store
                // records.
                if (file.exists()) {
                    String parentDir = "";

                    Logger.logDebug(logTag, "UnlockMediaTask Media Path ===>" + file.getAbsolutePath());

                    String orgPath = "";
                    // The same name-based rule as in deleteFiles picks ImageStore or VideoStore
                    // for the lookup.
                    if (AppUtils.classifyMediaFile(file.getName()) == AppConstants.typeImage) {
                        orgPath = imageObj.getImagePath(file.getName());
                    } else {
                        orgPath = videoObj.getVideoPath(file.getName());
                    }

                    if (!TextUtils.isEmpty(orgPath)) {

                        Logger.logDebug(logTag, "UnlockMediaTask Media orgPath ===>" + orgPath);

                        // A prefix test, so any path under either private folder counts, not only
                        // the folder itself.
                        if (orgPath.startsWith(StoragePaths.imageDirectory) || orgPath.startsWith(StoragePaths.videoDirectory)) {
                            parentDir = Environment.getExternalStorageDirectory().getPath();
                        } else {
                            // Matches files recorded by LoadMediaTask, which stores the private
                            // path as the path. Such a file has no other place to return to.
                            if (orgPath.equals(file.getPath())) {
                                parentDir = "";
                            } else {
                                parentDir = new File(orgPath).getParent();
                            }
                        }

                    } else {
                        // With no recorded path, the file is moved to the external storage root.
                        parentDir = Environment.getExternalStorageDirectory().getPath();
                    }

                    // Reached with a non-empty folder for every case except the stored path equal
                    // to the file's own path.
                    if (!TextUtils.isEmpty(parentDir)) {
                        Logger.logDebug(logTag, "UnlockMediaTask parentDir ===>" + parentDir);

                        // The folder is created first because renameTo does not create missing
                        // parents.
                        createDirectory(parentDir);
                        // For example, parentDir "/sdcard/DCIM" and name "a.jpg" give
                        // "/sdcard/DCIM/a.jpg".
                        File unlockedFile = new File(parentDir + File.separator + file.getName());
                        // renameTo returns false instead of throwing when the move fails, and that
                        // file then keeps its store record and stays hidden.
                        boolean isRenamed = file.renameTo(unlockedFile);
                        Logger.logDebug(logTag, "UnlockMediaTask After Rename Media Path===>" + unlockedFile.getPath());
                        Logger.logDebug(logTag, "UnlockMediaTask is Renamed?===>" + isRenamed);
                        // The stored record is removed only after both the move and the provider
                        // insert succeed.
                        if (isRenamed) {

                            if (AppUtils.classifyMediaFile(file.getName()) == AppConstants.typeImage) {

                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.DATA, unlockedFile.getPath());
                                values.put(MediaStore.Images.Media.DATE_TAKEN, unlockedFile.lastModified());

                                // DATA holds the new public path and DATE_TAKEN the file's
                                // modification time in milliseconds.
                                Uri insertedUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                                if (insertedUri != null) {


                                    Logger.logDebug(logTag, "UnlockMediaTask mImageCaptureUri::" + insertedUri.toString());

                                    // The record is looked up by the old name, which the moved
                                    // file keeps.
                                    imageObj.deleteImage(file.getName());
                                    AppUtils.scanMediaFileLogged(getActivityContext(), unlockedFile);
                                }

                            } else {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Video.Media.DATA, unlockedFile.getPath());
                                values.put(MediaStore.Video.Media.DATE_TAKEN, unlockedFile.lastModified());
                                // Same steps as the image branch, using the video table and
                                // VideoStore.
                                Uri insertedUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

                                if (insertedUri != null) {
                                    Logger.logDebug(logTag, "UnlockMediaTask mImageCaptureUri::" + insertedUri.toString());

                                    videoObj.deleteVideo(file.getName());
                                    AppUtils.scanMediaFileLogged(getActivityContext(), unlockedFile);
                                }
                            }

                        }
                    } else {
                        // Only a stored path equal to the file's own path gets here. The file
                        // stays where it is, but its record is removed.
                        if (orgPath.equals(file.getPath())) {
                            if (AppUtils.classifyMediaFile(file.getName()) == AppConstants.typeImage) {
                                imageObj.deleteImage(file.getName());
                            } else {
                                videoObj.deleteVideo(file.getName());
                            }
                        }
                    }
                }
            }
            imageObj.close();
            videoObj.close();

            // Runs once after the loop, so the whole batch is announced to the media index
            // together.
            AppUtils.refreshExternalStorage(getActivityContext());
            return null;
        }

        /**
         * The reload that follows leaves selection mode and drops the moved files from the grid.
         */
        protected void onUnlockFinished(Void args) {
            super.onPostExecute(args);
            showProgress(false, getString(R.string.un_hiding_photos));
            loadMedia();
        }
    }

    /**
     * Makes sure the private image and video folders exist. It is called once storage
     * permission is available.
     */
    public void createMediaDirectories() {
        // Each folder is checked and created on its own, so a failure for the image folder does
        // not stop the video folder.
        File imageDir = new File(StoragePaths.imageDirectory);
        boolean imageDirCreated;
        if (imageDir.exists() && imageDir.isDirectory()) {
            Logger.logDebug(logTag, "create_dir ===>Directory already exists");
        } else {
            try {
                imageDirCreated = imageDir.mkdirs();
                if (imageDirCreated) {
                    Logger.logDebug(logTag, "create_dir ===>Directory created");
                } else {
                    Logger.logDebug(logTag, "create_dir ===>Directory is not created");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        File videoDir = new File(StoragePaths.videoDirectory);
        boolean videoDirCreated;
        if (videoDir.exists() && videoDir.isDirectory()) {
            Logger.logDebug(logTag, "create_dir ===>Directory already exists");
        } else {
            try {
                videoDirCreated = videoDir.mkdirs();
                if (videoDirCreated) {
                    Logger.logDebug(logTag, "create_dir ===>Directory created");
                } else {
                    Logger.logDebug(logTag, "create_dir ===>Directory is not created");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses codeRename as its permission request code, which onRequestPermissionsResult maps back
     * to this method.
     */
    public void openCamera() {
        if (!hasStoragePermission()) {
            requestStoragePermission(AppConstants.codeRename);
        } else {
            try {
                launchCameraIntent();
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * Creates the output file, shares it with the camera app and waits for request code 222. Any
     * failure, including in creating the file, is only logged.
     */
    public void launchCameraIntent() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera screen is kept out of the recents list, and FINISH_ON_COMPLETION asks the
            // camera app to close once a picture is taken.
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
            // Stored in the field because the result arrives later in onActivityResult.
            capturedFile = AppUtils.createImageFile();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Logger.logDebug(logTag, "SDK: " + Build.VERSION.SDK_INT);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(capturedFile));
            } else {
                Logger.logDebug(logTag, "SDK >= N " + Build.VERSION_CODES.N);
                // The authority is the package name plus ".provider" and has to match a
                // FileProvider declared for the app.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext()
                        , getApplicationContext().getPackageName() + ".provider", capturedFile));
            }

            startActivityForResult(intent, 222);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Moves the captured picture into the private image folder, removes its media provider row,
     * records it in ImageStore and reloads the grid. A missing capture only shows a toast.
     */
    public void saveCapturedFile() {
        if (capturedFile != null && capturedFile.exists()) {
            Logger.logDebug(logTag, "Original File Path===>" + capturedFile.getPath());
            Logger.logDebug(logTag, "Original File Name===>" + capturedFile.getName());
            ImageStore imageObj = new ImageStore(getActivityContext());
            // No separator is added here, so this relies on imageDirectory ending with one.
            File privateFile = new File(StoragePaths.imageDirectory + capturedFile.getName());
            // renameTo does not change capturedFile, so after this line capturedFile still names
            // the location before the move.
            boolean isRenamed = capturedFile.renameTo(privateFile);
            if (isRenamed) {
                try {
                    // The provider row is matched by the path before the move, the one the camera
                    // app wrote to.
                    getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.ImageColumns.DATA + "=?", new String[]{capturedFile.getPath()});
                    // The name and the path stored here are capturedFile's, that is, the location
                    // before the move.
                    imageObj.insertImage(capturedFile.getName(), capturedFile.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            imageObj.close();
            // Runs whether or not the move worked, so the grid always reflects the folders
            // afterwards.
            loadMedia();
        } else {
            permissionHelper.showToast(getActivityContext(), getString(R.string.msg_picture_not_exist_in_memory_card));
        }
    }

    /**
     * Routes results by request code: 222 saves a camera capture, while 101 (folder picker) and
     * 104 (full view) reload the grid on RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        if (requestCode == 222) {
            if (resultCode == RESULT_OK) {
                Uri fileUri;
                // Falls back to the returned Uri only when the planned file is missing, for
                // example when the camera app saved its picture elsewhere.
                if (capturedFile == null || !capturedFile.exists()) {
                    if (imageReturnedIntent != null && imageReturnedIntent.getData() != null) {
                        fileUri = imageReturnedIntent.getData();
                        Logger.logDebug(logTag, "fileUri Temp : " + fileUri.getPath());
                        // A null or empty path leaves capturedFile as it was, and saveCapturedFile
                        // then shows its not-found toast.
                        String path = UriPathUtils.getPathFromUri(getActivityContext(), fileUri);
                        if (path != null && path.length() != 0) {
                            capturedFile = new File(path);
                            Logger.logDebug(logTag, "fileUri : " + capturedFile.getAbsolutePath());
                        }
                    }
                }
                // Called on every RESULT_OK, even if no file could be found; saveCapturedFile
                // handles the missing case.
                saveCapturedFile();
            }
        } else if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                loadMedia();
            }
        } else if (requestCode == 104) {
            if (resultCode == RESULT_OK) {
                loadMedia();
            }
        }
    }


    @Override
    public void onDestroy() {
        // Hides the progress dialog and the permission dialog, so neither is left attached to a
        // window that is going away.
        try {
            showProgress(false, getString(R.string.loading));
            permissionHelper.dismissDialog();
        } catch (Exception e) {
            Logger.logException(e);
        }
        // Clearing is in its own try block so an error while closing dialogs does not stop the
        // grid from releasing its adapter.
        try {
            mediaPaths.clear();
            adapter.clear();
            mediaGrid.removeAllViewsInLayout();
            mediaGrid.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
