/*
 * A full-screen pager over a list of media file paths passed in by the caller, with actions to
 * hide (lock) or restore (unlock) the current file, delete it, share it and hand it to a set-as
 * chooser. Every action reads the same shared list and the pager's current item, and acts only
 * when that index is still inside the list. Lock state is whether ImageStore or VideoStore holds a
 * record under the file's name. Locking and unlocking move the file on a background task and write
 * the new path back into the list. Deleting rebuilds the pager, and sharing waits for a media scan
 * that supplies the content Uri.
 */
package com.jalvirio.galleryvault;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import jalvirio.galleryvault.adconfig.AppConstants;
import jalvirio.galleryvault.adconfig.AppUtils;
import jalvirio.galleryvault.adconfig.Logger;
import jalvirio.galleryvault.adconfig.StoragePaths;
import jalvirio.galleryvault.adapter.MediaPagerAdapter;
import jalvirio.galleryvault.drawable.ProgressDrawable;
import jalvirio.galleryvault.database.ImageStore;
import jalvirio.galleryvault.database.VideoStore;

import java.io.File;
import java.util.ArrayList;

import privatepic.galleryvaultapp.safegallery.R;

/**
 * Only one media list is held per activity instance, and every listener and task below reads it
 * through the pager's current item.
 */
public class SelectionFolderFullViewActivity extends LocalBaseActivity {
    /**
     * Log tag passed to Logger in every debug and step message in this class.
     */
    private String tag = "SelectionFolderFullViewActivity";

    private ViewPager viewPager;

    /**
     * Its drawable is swapped by updateLockIcon to match whether the current file has a vault
     * record, so the icon always has to be refreshed after a lock, unlock or page change.
     */
    private ImageView lockIcon;

    /**
     * Shared list of file paths, one per pager page, indexed the same way as the adapter. Delete
     * removes entries and the lock and unlock tasks replace them in place, so every reader
     * bounds-checks against its size first.
     */
    private ArrayList<String> mediaPaths;

    /**
     * Page to open first, taken from the intent extras; it stays 0 when the caller supplies none.
     */
    private int mediaPosition = 0;

    /**
     * Reads the path list and start page from the intent, wires every toolbar icon to its
     * listener, builds the pager and loads ads when the network is up. The listener fields are
     * instance initializers, so they already exist when onCreate hands them to the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_view);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // The path list is required: without a "Media_Objects" extra the activity finishes at once
        // and no view is wired.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("Media_Objects")) {
            // Unchecked cast: the extra must have been put as a serializable ArrayList of String,
            // or the cast fails here.
            mediaPaths = (ArrayList<String>) getIntent().getExtras().getSerializable("Media_Objects");
            // The start position is optional; when absent, mediaPosition keeps its field default
            // of 0 and the pager opens on the first item.
            if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("Media_Position")) {
                mediaPosition = getIntent().getExtras().getInt("Media_Position");
            }
            TextView txt_title_media= (TextView) findViewById(R.id.txt_title_media);
            txt_title_media.setText(getString(R.string.title_dashboard));
            viewPager = findViewById(R.id.media_list_pager);
            lockIcon = findViewById(R.id.ic_menu_unlock);
            lockIcon.setOnClickListener(lockListener);
           ImageView deleteOption= (ImageView) findViewById(R.id.ic_menu_delete);
            deleteOption.setOnClickListener(deleteListener);
            ImageView whatsapp= (ImageView) findViewById(R.id.ic_menu_whatsapp);
            whatsapp.setOnClickListener(whatsappListener);
            ImageView instagram= (ImageView) findViewById(R.id.ic_menu_instagram);
            instagram.setOnClickListener(instagramListener);
            ImageView share= (ImageView) findViewById(R.id.ic_menu_share);
            share.setOnClickListener(shareListener);
            ImageView setAs= (ImageView) findViewById(R.id.ic_menu_set_as);
            setAs.setOnClickListener(setAsListener);
            // Must run after the views are bound, since setupPager uses viewPager and
            // updateLockIcon uses lockIcon.
            setupPager(mediaPosition);
            // Ad loading is skipped entirely when there is no network; the viewer itself works the
            // same either way.
            if(AppUtils.isNetworkAvailable(getActivityContext())){
                loadBannerAd();
                checkProcessAd();
            }
        } else {
            // Leaving without a path list avoids every later null dereference of mediaPaths.
            finish();
        }
    }

    /**
     * Builds a fresh adapter over mediaPaths and jumps to the given page. It is called on start
     * and again after each delete, so the adapter always reflects the list's current contents.
     */
    public void setupPager(final int position) {
        try {
            // The third argument is passed as false; its meaning lies inside MediaPagerAdapter.
            MediaPagerAdapter adapter = new MediaPagerAdapter(getActivityContext(), mediaPaths, false);
            viewPager.setAdapter(adapter);
            adapter.setOnMediaClickListener(pagerClickListener);
            // Each page change re-reads the vault stores so the lock icon matches the item now
            // shown.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    updateLockIcon();
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            // A loading dialog covers the gap until the posted jump below has run.
            toggleProgress(true, getString(R.string.loading));
            // Posting defers the jump until the pager's queued work runs, after the new adapter is
            // set; the progress dialog is hidden and the lock icon refreshed in the same step, so
            // they never lag the page shown.
            viewPager.post(new Runnable() {

                @Override
                public void run() {
                    // False skips the scroll animation, so the pager lands on the page directly.
                    viewPager.setCurrentItem(position, false);
                    toggleProgress(false, getString(R.string.loading));
                    updateLockIcon();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the current file's name in ImageStore or VideoStore and shows the unlock drawable
     * when a record exists (the file is hidden) or the lock drawable when it does not.
     */
    public void updateLockIcon() {
        if (mediaPaths.size() > viewPager.getCurrentItem()) {
            if (mediaPaths.size() > viewPager.getCurrentItem()) {
                Logger.logDebug(tag, "position:" + viewPager.getCurrentItem());
                String path = mediaPaths.get(viewPager.getCurrentItem());
                File file = new File(path);
                // The file name alone decides which store is checked, so an image and a video
                // never share a lookup.
                if (AppUtils.classifyMediaFile(file.getName()) == AppConstants.typeImage) {
                    ImageStore store = new ImageStore(getActivityContext());
                    // Records are keyed by file name only, not full path, so two files with the
                    // same name in different folders share one lock state.
                    if (store.imageExists(file.getName())) {
                        lockIcon.setImageResource(R.drawable.img_menu_unlock);
                    } else {
                        lockIcon.setImageResource(R.drawable.img_menu_lock);
                    }
                    // Each lookup opens and closes its own store instance rather than keeping one
                    // open for the activity.
                    store.close();
                } else {
                    VideoStore store = new VideoStore(getActivityContext());
                    if (store.videoExists(file.getName())) {
                        lockIcon.setImageResource(R.drawable.img_menu_unlock);
                    } else {
                        lockIcon.setImageResource(R.drawable.img_menu_lock);
                    }
                    store.close();
                }
            }
        }
    }
    /**
     * handle the delete action flow
     */
    private void showDeleteDialog() {
        // The whole dialog setup is wrapped so a missing view or a failed show only prints a trace
        // and leaves the screen unchanged.
        try {
            final Dialog dialog = new Dialog(getActivityContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_alert_delete_photo_video);
            TextView ok = dialog.findViewById(R.id.ok);
            TextView cancel = dialog.findViewById(R.id.cancel);
            TextView message = dialog.findViewById(R.id.message);
            message.setText(getString(R.string.msg_delete_image_permanent));
            ok.setText(getString(R.string.btn_delete));
            // On confirm, the steps run in order: drop the vault record, delete the file, remove
            // its MediaStore image row, rescan the path, then shrink the list and rebuild or close
            // the pager.
            ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    // The size check guards against the list having shrunk since the dialog
                    // opened.
                    if (mediaPaths.size() > viewPager.getCurrentItem()) {
                        String path = mediaPaths.get(viewPager.getCurrentItem());
                        File file = new File(path);
                        // The vault record is removed by file name before the file itself, so the
                        // record goes even if the file deletion later fails.
                        if (AppUtils.classifyMediaFile(new File(path).getName()) == AppConstants.typeImage) {
                            ImageStore store = new ImageStore(getActivityContext());
                            store.deleteImage(file.getName());
                            store.close();
                        } else {
                            VideoStore store = new VideoStore(getActivityContext());
                            store.deleteVideo(file.getName());
                            store.close();
                        }
                        try {
                            // Up to three attempts are made: the plain path, then the canonical
                            // path with links resolved, then Context.deleteFile, which works by
                            // name inside the app's private files directory. Each later attempt
                            // only runs while the file still exists.
                            boolean deleted = file.delete();
                            Logger.logDebug(tag, "deleted:" + deleted);
                            if (file.exists()) {
                                deleted = file.getCanonicalFile().delete();
                                Logger.logDebug(tag, "deleted2:" + deleted);
                                if (file.exists()) {
                                    boolean deletedByName = getApplicationContext().deleteFile(file.getName());
                                    Logger.logDebug(tag, "deleted3:" + deletedByName);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // Finds the MediaStore image row whose DATA column equals the absolute
                            // path, so the gallery index drops the deleted file.
                            String where = MediaStore.Images.Media.DATA + " = ?";
                            String[] selectionArgs = new String[]{file.getAbsolutePath()};
                            // query for the file
                            String[] projection = {MediaStore.Images.Media._ID};
                            ContentResolver contentResolver = getActivityContext().getContentResolver();
                            // Only the images table is queried; a null cursor means the provider
                            // returned nothing and the step is skipped.
                            Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, where, selectionArgs, null);
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    // the file exists according to MediaStore so delete it
                                    int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                                    long id = cursor.getLong(idIndex);
                                    Logger.logDebug(tag, "deleted id:" + id);
                                    Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                                    // The row is deleted by its id appended to the images content
                                    // Uri; only the first matching row is removed.
                                    contentResolver.delete(deleteUri, null, null);
                                } else {
                                    Logger.logDebug(tag, "deleted:File not found in media store DB");
                                }
                                cursor.close();
                            }
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }

                        try {
                            Logger.logDebug(tag, "file_path:" + file.getAbsolutePath());
                            // Rescanning the path lets the media index notice the file is gone.
                            AppUtils.scanMediaFile(getActivityContext(), file);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // next_pos is one before the deleted index, clamped to 0 below:
                            // deleting item 3 reopens the pager on item 2, and deleting item 0
                            // gives -1, which is clamped to 0.
                            int del_pos = viewPager.getCurrentItem();
                            int next_pos = del_pos - 1;
                            // The list shrinks before the result is set, so the count passed back
                            // is the number of items left.
                            mediaPaths.remove(del_pos);
                            Intent data = new Intent();
                            // The caller receives the remaining count under "param_array_count"
                            // with RESULT_OK.
                            data.putExtra("param_array_count", mediaPaths.size());
                            setResult(RESULT_OK, data);
                            // When the last item is deleted there is nothing to page through, so
                            // the screen closes through the back path instead of rebuilding an
                            // empty pager.
                            if (mediaPaths.size() == 0) {
                                onBackPressed();
                            } else {
                                setupPager(next_pos >= 0 ? next_pos : 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            // Set after show; taps outside the dialog do not dismiss it, so the user must press a
            // button.
            dialog.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * this functions control the lock/un_lock action flow
     */
    public void toggleLock() {
        // Picks the unlock or lock dialog from whether the current file's name has a record in the
        // matching store. Nothing happens when the current item is past the end of the list.
        if (mediaPaths.size() > viewPager.getCurrentItem()) {
            boolean isExist = false;
            String path = mediaPaths.get(viewPager.getCurrentItem());
            File file = new File(path);
            // Images are checked in ImageStore and everything else in VideoStore, matching the
            // split used when records are written.
            if (AppUtils.classifyMediaFile(file.getName()) == AppConstants.typeImage) {
                ImageStore store = new ImageStore(getActivityContext());
                isExist = store.imageExists(file.getName());
                store.close();
            } else {
                VideoStore store = new VideoStore(getActivityContext());
                isExist = store.videoExists(file.getName());
                store.close();
            }
            // A record means the file is already hidden, so the offered action is to restore it.
            if (isExist) {
                showUnlockDialog();
            } else {
                showLockDialog();
            }
        }
    }

    /**
     * Confirms hiding the current file and, on OK, starts LockMediaTask for it. Reuses the delete
     * dialog layout with lock wording.
     */
    public void showLockDialog() {
        try {
            final Dialog dialog = new Dialog(getActivityContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_alert_delete_photo_video);
            TextView ok = dialog.findViewById(R.id.ok);
            TextView cancel = dialog.findViewById(R.id.cancel);
            TextView message = dialog.findViewById(R.id.message);
            message.setText(getString(R.string.msg_lock_photo_video));
            ok.setText(getString(R.string.btn_ok));
            ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    if (mediaPaths.size() > viewPager.getCurrentItem()) {
                        String path = mediaPaths.get(viewPager.getCurrentItem());
                        // Without storage permission the confirm does nothing beyond dismissing;
                        // the permission helper is inherited from LocalBaseActivity.
                        if (hasStoragePermission()) {
                            // The vault directories must exist before the task renames the file
                            // into one of them, or the rename fails.
                            createMediaDirectories();
                            // The task captures the path and index now; it writes the moved path
                            // back to that same index when it finishes.
                            new LockMediaTask(path, viewPager.getCurrentItem()).execute();
                        }

                    }
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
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
     * Confirms restoring the current hidden file and, on OK, starts UnlockMediaTask for it. No
     * vault directories are created here, since the task creates the destination folder itself.
     */
    public void showUnlockDialog() {
        try {
            final Dialog dialog = new Dialog(getActivityContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_alert_delete_photo_video);
            TextView ok = dialog.findViewById(R.id.ok);
            TextView cancel = dialog.findViewById(R.id.cancel);
            TextView message = dialog.findViewById(R.id.message);
            message.setText(getString(R.string.msg_unlock_photo_video));
            ok.setText(getString(R.string.btn_ok));
            ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    if (mediaPaths.size() > viewPager.getCurrentItem()) {
                        String path = mediaPaths.get(viewPager.getCurrentItem());
                        // As with locking, the confirm is a no-op without storage permission.
                        if (hasStoragePermission()) {
                            new UnlockMediaTask(path, viewPager.getCurrentItem()).execute();
                        }
                    }
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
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
     * Ensures both vault folders, the one for images and the one for videos, exist. mkdirs also
     * creates missing parents; a false result is only logged, so a later rename into the folder is
     * where a failure shows.
     */
    public void createMediaDirectories() {
        // Creating an object of file for image directory
        File file = new File(StoragePaths.imageDirectory);
        // create the storage directory if it does not exist
        if (file.exists() && file.isDirectory()) {
            // File Already exists
            Logger.logDebug(tag, "create_dir ===>Directory already exists");
        } else {
            // Creating Directory:
            try {
                // mkdirs returns false both when creation fails and when some other file already
                // sits at the path, and either way the method only logs.
                if (file.mkdirs()) {
                    Logger.logDebug(tag, "create_dir ===>Directory created");
                } else {
                    Logger.logDebug(tag, "create_dir ===>Directory is not created");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Creating an object of file for video directory
        file = new File(StoragePaths.videoDirectory);

        // create the storage directory if it does not exist
        if (file.exists() && file.isDirectory()) {
            // File Already exists
            Logger.logDebug(tag, "create_dir ===>Directory already exists");
        } else {
            // Creating Directory:
            try {
                if (file.mkdirs()) {
                    Logger.logDebug(tag, "create_dir ===>Directory created");
                } else {
                    Logger.logDebug(tag, "create_dir ===>Directory is not created");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same check-then-mkdirs steps as above for one arbitrary folder; UnlockMediaTask uses it to
     * recreate a file's original parent before moving it back.
     */
    public void createDirectory(String path) {
        // Creating an object of file for directory
        File file = new File(path);
        // create the storage directory if it does not exist
        if (file.exists() && file.isDirectory()) {
            Logger.logDebug(tag, "create_dir ===>Directory already exists");
        } else {
            // Creating Directory:
            try {
                if (file.mkdirs()) {
                    Logger.logDebug(tag, "create_dir ===>Directory created");
                } else {
                    Logger.logDebug(tag, "create_dir ===>Directory is not created");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Created on first use by toggleProgress and then reused for every later message, so at most
     * one progress dialog exists per activity.
     */
    private Dialog progressDialog;

    /**
     * A single progress dialog is created lazily and reused; each call to show it sets its
     * message. Hiding calls both cancel and hide.
     */
    private void toggleProgress(boolean toggle, String message) {
        try {
            if (toggle) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivityContext());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    // Not cancelable, so back presses cannot dismiss it while a move, scan or
                    // pager jump is still running.
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        ProgressBar custom_progress = window.findViewById(R.id.custom_progress);
                        // The custom drawable is set once, when the dialog is first built, and is
                        // kept for every later show.
                        custom_progress.setIndeterminateDrawable(new ProgressDrawable());
                    }
                }
                ((TextView) progressDialog.findViewById(R.id.txt_message)).setText(message);
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else {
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
     * Shares an image file through ACTION_SEND. The file is scanned first so the send intent
     * carries a media content Uri, then on the UI thread an optional caption goes to the clipboard
     * and the intent is started. An empty package opens a chooser; a non-empty one targets that
     * app directly.
     */
    public void shareImage(final Activity activity, String path, final String packageName) {
        try {
            final File file = new File(path);
            // Paths that are not regular files do nothing at all, with no progress dialog and no
            // message.
            if (file.isFile()) {
                toggleProgress(true, getString(R.string.preparing_for_share));
                // The scan callback runs on a binder thread, so all UI work is posted back with
                // runOnUiThread. If the path is not a regular file, no scan starts and no
                // progress dialog shows.
                MediaScannerConnection.scanFile(activity, new String[]{file.toString()}, new String[]{AppUtils.getMimeType(path)}, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, final Uri uri) {
                        try {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.logDebug(tag, "image_uri : " + String.valueOf(uri));
                                    toggleProgress(false, getString(R.string.preparing_for_share));
                                    try {
                                        // The caption goes to the clipboard for every package
                                        // except the one named here, and also for the empty string
                                        // the plain share button passes, since "" is not null and
                                        // does not match. Only that named package gets no
                                        // clipboard copy or toast.
                                        if (packageName != null && !packageName.equalsIgnoreCase("com.whatsapp")) {
                                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                            ClipData clip = ClipData.newPlainText(getString(R.string.message), StoragePaths.buildShareText(activity, getString(R.string.default_share_text)));
                                            assert clipboard != null;
                                            clipboard.setPrimaryClip(clip);
                                            Toast.makeText(getApplicationContext(), "Caption copied to clipboard.\nPlease use Long Press to paste it when you share.", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        Logger.logException(e);
                                    }
                                    try {
                                        Intent sendIntent = new Intent("android.intent.action.SEND");
                                        sendIntent.putExtra("android.intent.extra.STREAM", uri);
                                        sendIntent.putExtra("android.intent.extra.TEXT", StoragePaths.buildShareText(activity, "" + getString(R.string.default_share_text)));
                                        sendIntent.putExtra("android.intent.extra.SUBJECT", getString(R.string.app_name));
                                        sendIntent.setType("image/*");
                                        // Grants the receiving app read access to the scanned
                                        // content Uri for this send.
                                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        // The plain share button passes "", which takes the
                                        // chooser branch; the two app-specific buttons pass a
                                        // package name and go straight to that app.
                                        if (packageName == null || packageName.length() == 0) {
                                            startActivityWithAd(activity, Intent.createChooser(sendIntent, "Share Image by..."), AppConstants.codeGallery);
                                        } else {
                                            sendIntent.setPackage(packageName);
                                            startActivityWithAd(activity, sendIntent, AppConstants.codeGallery);
                                        }
                                    } catch (Exception e) {
                                        Logger.logException(e);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Logger.logException(e);
                            toggleProgress(false, getString(R.string.preparing_for_share));
                            permissionHelper.showToast(activity, getString(R.string.error_no_folder_media_found));
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger.logException(e);
            toggleProgress(false, getString(R.string.preparing_for_share));
            permissionHelper.showToast(activity, getString(R.string.error_no_folder_media_found));
        }
    }

    /**
     * Same flow as shareImage but for video: scan for a content Uri, then on the UI thread copy
     * the caption when needed and send with a video MIME type to a chooser or to the given
     * package.
     */
    public void shareVideo(final Activity activity, String path, final String packageName) {
        try {
            final File file = new File(path);
            if (file.isFile()) {
                toggleProgress(true, getString(R.string.preparing_for_share));
                // The MIME type handed to the scanner is derived from the path by
                // AppUtils.getMimeType.
                MediaScannerConnection.scanFile(activity, new String[]{file.toString()}, new String[]{AppUtils.getMimeType(path)}, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, final Uri uri) {
                        try {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.logDebug(tag, "video_uri : " + String.valueOf(uri));
                                    toggleProgress(false, getString(R.string.preparing_for_share));
                                    try {
                                        // As in shareImage, the caption copy is skipped only for
                                        // the one named package; the empty string from the share
                                        // button still copies.
                                        if (packageName != null && !packageName.equalsIgnoreCase("com.whatsapp")) {
                                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                            ClipData clip = ClipData.newPlainText(getString(R.string.message), StoragePaths.buildShareText(activity, getString(R.string.default_share_text)));
                                            assert clipboard != null;
                                            clipboard.setPrimaryClip(clip);
                                            Toast.makeText(getApplicationContext(), "Caption copied to clipboard.\nPlease use Long Press to paste it when you share.", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        Logger.logException(e);
                                    }
                                    try {
                                        Intent sendIntent = new Intent("android.intent.action.SEND");
                                        sendIntent.putExtra("android.intent.extra.STREAM", uri);
                                        sendIntent.putExtra("android.intent.extra.TEXT", "" + StoragePaths.buildShareText(activity, getString(R.string.default_share_text)));
                                        sendIntent.putExtra("android.intent.extra.SUBJECT", "" + getString(R.string.app_name));
                                        // The wildcard video type lets any video-capable target
                                        // receive the stream.
                                        sendIntent.setType("video/*");
                                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        if (packageName == null || packageName.length() == 0) {
                                            startActivityWithAd(activity, Intent.createChooser(sendIntent, "Share video by..."), AppConstants.codeGallery);
                                        } else {
                                            sendIntent.setPackage(packageName);
                                            startActivityWithAd(activity, sendIntent, AppConstants.codeGallery);
                                        }
                                    } catch (Exception e) {
                                        Logger.logException(e);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Logger.logException(e);
                            toggleProgress(false, getString(R.string.preparing_for_share));
                            permissionHelper.showToast(activity, getString(R.string.error_no_folder_media_found));
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger.logException(e);
            toggleProgress(false, getString(R.string.preparing_for_share));
            permissionHelper.showToast(activity, getString(R.string.error_no_folder_media_found));
        }
    }

    /**
     * Offers the file to apps through ACTION_ATTACH_DATA, falling back to ACTION_VIEW when the
     * chooser cannot be started. The file is scanned first so both intents get a content Uri.
     */
    public void setMediaAs(final Activity activity, String path, final boolean is_image) {
        try {
            final File file = new File(path);
            if (file.isFile()) {
                toggleProgress(true, getString(R.string.preparing_for_share));
                // No MIME types are given, so the scanner works the type out itself.
                MediaScannerConnection.scanFile(activity, new String[]{file.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, final Uri uri) {
                        try {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    toggleProgress(false, getString(R.string.preparing_for_share));
                                    Logger.logDebug(tag, "picUri : " + String.valueOf(uri));
                                    // The MIME subtype is the text after the last dot, as written:
                                    // "photo.JPG" yields "image/JPG". With no dot, lastIndexOf
                                    // gives -1 and the whole name becomes the subtype.
                                    String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1);
                                    Logger.logDebug(tag, "extension:" + extension);
                                    try {
                                        // The type is set both as intent data and as a "mimeType"
                                        // extra, so receivers reading either one get it.
                                        Intent attachIntent = new Intent("android.intent.action.ATTACH_DATA");
                                        attachIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        if (is_image) {
                                            attachIntent.setDataAndType(uri, "image/" + extension);
                                            attachIntent.putExtra("mimeType", "image/" + extension);
                                        } else {
                                            attachIntent.setDataAndType(uri, "video/" + extension);
                                            attachIntent.putExtra("mimeType", "video/" + extension);
                                        }
                                        startActivityWithAd(activity, Intent.createChooser(attachIntent, "Set as:"), AppConstants.codeGallery);
                                    } catch (Exception e) {
                                        Logger.logException(e);
                                        // Fallback: if starting the attach chooser throws, the
                                        // same Uri and type are opened with a plain view intent
                                        // instead.
                                        try {
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);
                                            if (is_image) {
                                                intent.setDataAndType(uri, "image/" + extension);
                                            } else {
                                                intent.setDataAndType(uri, "video/" + extension);
                                            }
                                            startActivityWithAd(activity, intent, AppConstants.codeGallery);
                                        } catch (Exception ex) {
                                            Logger.logException(ex);
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Logger.logException(e);
                            toggleProgress(false, getString(R.string.preparing_for_share));
                            permissionHelper.showToast(activity, getString(R.string.msg_fail_to_load_media));
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger.logException(e);
            toggleProgress(false, getString(R.string.preparing_for_share));
            permissionHelper.showToast(activity, getString(R.string.msg_fail_to_load_media));
        }
    }

    /**
     * The home (up) item closes the screen; every other item falls through to the base handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Routes the current item to setMediaAs, passing whether its name classifies as an image;
     * every other kind is treated as video.
     */
    View.OnClickListener setAsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mediaPaths.size() > viewPager.getCurrentItem()) {
                Logger.logDebug(tag, "position:" + viewPager.getCurrentItem());
                String path = mediaPaths.get(viewPager.getCurrentItem());
                File file = new File(path);
                if (AppUtils.classifyMediaFile(file.getName()) == AppConstants.typeImage) {
                    setMediaAs(getActivityContext(), mediaPaths.get(viewPager.getCurrentItem()), true);
                } else {
                    setMediaAs(getActivityContext(), mediaPaths.get(viewPager.getCurrentItem()), false);
                }
            }
        }
    };

    /**
     * Shares the current item only when the named package is installed; otherwise the user is told
     * to install it first. Images go through shareImage and everything else through shareVideo.
     */
    View.OnClickListener whatsappListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The install check runs before the bounds check, so the install message shows even
            // when the list is empty.
            if (AppUtils.isPackageInstalled(getActivityContext(), "com.whatsapp")) {
                try {
                    if (mediaPaths.size() > viewPager.getCurrentItem()) {
                        Logger.logDebug(tag, "position:" + viewPager.getCurrentItem());
                        String path = mediaPaths.get(viewPager.getCurrentItem());
                        File file = new File(path);
                        if (AppUtils.classifyMediaFile(file.getName()) == AppConstants.typeImage) {
                            shareImage(getActivityContext(), mediaPaths.get(viewPager.getCurrentItem()), "com.whatsapp");
                        } else {
                            shareVideo(getActivityContext(), mediaPaths.get(viewPager.getCurrentItem()), "com.whatsapp");
                        }
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            } else {
                permissionHelper.showToast(getActivityContext(), getString(R.string.msg_install_application_first));
            }
        }
    };

    /**
     * Same as the previous listener, but targets the other package name given here, so its shares
     * also receive the clipboard caption.
     */
    View.OnClickListener instagramListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (AppUtils.isPackageInstalled(getActivityContext(), "com.instagram.android")) {
                try {
                    if (mediaPaths.size() > viewPager.getCurrentItem()) {
                        Logger.logDebug(tag, "position:" + viewPager.getCurrentItem());
                        String path = mediaPaths.get(viewPager.getCurrentItem());
                        File file = new File(path);
                        if (AppUtils.classifyMediaFile(file.getName()) == AppConstants.typeImage) {
                            shareImage(getActivityContext(), mediaPaths.get(viewPager.getCurrentItem()), "com.instagram.android");
                        } else {
                            shareVideo(getActivityContext(), mediaPaths.get(viewPager.getCurrentItem()), "com.instagram.android");
                        }
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            } else {
                permissionHelper.showToast(getActivityContext(), getString(R.string.msg_install_application_first));
            }
        }
    };

    /**
     * Generic share: passes an empty package, which opens a chooser in shareImage or shareVideo.
     */
    View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mediaPaths.size() > viewPager.getCurrentItem()) {
                Logger.logDebug(tag, "position:" + viewPager.getCurrentItem());
                String path = mediaPaths.get(viewPager.getCurrentItem());
                File file = new File(path);
                if (AppUtils.classifyMediaFile(file.getName()) == AppConstants.typeImage) {
                    shareImage(getActivityContext(), mediaPaths.get(viewPager.getCurrentItem()), "");
                } else {
                    shareVideo(getActivityContext(), mediaPaths.get(viewPager.getCurrentItem()), "");
                }
            }
        }
    };

    /**
     * Only opens the confirmation dialog; nothing is removed until the user confirms.
     */
    View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDeleteDialog();
        }
    };

    /**
     * Delegates to toggleLock, which reads the store to choose between the lock and unlock
     * dialogs.
     */
    View.OnClickListener lockListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleLock();
        }
    };

    /**
     * Moves a file into the vault folder off the UI thread, records its name and original path in
     * ImageStore or VideoStore, and removes it from the MediaStore index. The inner class keeps a
     * reference to the activity, which the lint suppression covers.
     */
    @SuppressLint("StaticFieldLeak")
    private class LockMediaTask extends AsyncTask<Void, Void, Void> {

        /**
         * The path and position are captured when the task is created. If the list changes before
         * doInBackground runs, the position may point at a different entry. doInBackground sets
         * path to the file's new place once it has moved.
         */
        private String path;

        /**
         * Index in mediaPaths that onPostExecute overwrites with the file's new path.
         */
        private int position;

        LockMediaTask(String path, int position) {
            this.path = path;
            this.position = position;
        }

        /**
         * Runs on the UI thread before doInBackground, so the hiding dialog is up before any file
         * moves.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            toggleProgress(true, getString(R.string.hiding_photos));
        }

        /**
         * Renames the file into the matching vault folder; only after a successful rename does it
         * drop the MediaStore row and write the vault record. A missing source file skips straight
         * to closing the stores and refreshing storage.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            ImageStore imageStore = new ImageStore(getActivityContext());
            VideoStore videoStore = new VideoStore(getActivityContext());
            File file = new File(path);
            if (file.exists()) {
                Logger.logDebug(tag, "LockMediaTask Media Path ===>" + file.getAbsolutePath());
                File dest;
                // The vault path is the folder string joined directly with the file name, with no
                // separator added, so the folder string must end with one for the file to land
                // inside it.
                if (AppUtils.classifyMediaFile(file.getName()) == AppConstants.typeImage) {
                    dest = new File(StoragePaths.imageDirectory + file.getName());
                } else {
                    dest = new File(StoragePaths.videoDirectory + file.getName());
                }
                // renameTo reports failure by returning false rather than throwing, and on false
                // no index or record changes are made.
                boolean isRenamed = file.renameTo(dest);
                Logger.logDebug(tag, "LockMediaTask After Rename Media Path===>" + dest.getPath());
                Logger.logDebug(tag, "LockMediaTask is Renamed?===>" + isRenamed);
                if (isRenamed) {
                    // The list entry changes in onPostExecute, on the UI thread that the pager
                    // reads it on.
                    path = dest.getAbsolutePath();
                    if (AppUtils.classifyMediaFile(file.getName()) == AppConstants.typeImage) {
                        try {
                            // Removes the index row by the file's old path so the gallery no
                            // longer lists it; a provider error is only printed.
                            getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getPath()});
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The record stores the name together with the old path, which
                        // UnlockMediaTask later reads back to choose where to restore the file.
                        imageStore.insertImage(file.getName(), file.getPath());
                    } else {
                        try {
                            getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getPath()});
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        videoStore.insertVideo(file.getName(), file.getPath());
                    }
                }
            }
            // Both stores are closed on every path through the method, including when the file did
            // not exist.
            imageStore.close();
            videoStore.close();
            // Runs after the move so the storage index reflects the file leaving its old folder.
            AppUtils.refreshExternalStorage(getActivityContext());
            return null;
        }

        /**
         * Runs on the UI thread, so updating the shared list and the icon here cannot race the
         * pager.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            toggleProgress(false, getString(R.string.hiding_photos));
            // Replaces the list entry in place, so the pager position keeps pointing at the same
            // item, now under its vault path (unchanged when the move failed).
            mediaPaths.set(position, path);
            // RESULT_OK without data tells the caller something changed; unlike delete, no count
            // is sent.
            setResult(RESULT_OK);
            updateLockIcon();
        }
    }

    /**
     * Moves a hidden file back out of the vault off the UI thread, choosing the destination folder
     * from the path stored in its vault record, then registers it with MediaStore and removes the
     * record.
     */
    @SuppressLint("StaticFieldLeak")
    private class UnlockMediaTask extends AsyncTask<Void, Void, Void> {

        /**
         * Starts as the vault path; set to the restored path once the file moves, and written back
         * into the list in onPostExecute.
         */
        private String path;

        /**
         * Index in mediaPaths to overwrite when the task finishes.
         */
        private int position;

        UnlockMediaTask(String path, int position) {
            this.path = path;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            toggleProgress(true, getString(R.string.un_hiding_photos));
        }

        /**
         * Destination choice: no stored path, or a stored path inside either vault folder, sends
         * the file to the root of external storage; a stored path equal to the current path means
         * no move; any other stored path restores into that path's parent. Example: /vault/a.jpg
         * with stored /sdcard/DCIM/a.jpg moves to /sdcard/DCIM/a.jpg.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            ImageStore imageStore = new ImageStore(getActivityContext());
            VideoStore videoStore = new VideoStore(getActivityContext());
            File file = new File(path);
            if (file.exists()) {
                Logger.logDebug(tag, "UnlockMediaTask Media Path ===>" + file.getAbsolutePath());
                String parentDir = "";
                String orgPath = "";
                // The same name-based split as locking picks which store holds the original path.
                if (AppUtils.classifyMediaFile(file.getName()) == AppConstants.typeImage) {
                    orgPath = imageStore.getImagePath(file.getName());
                } else {
                    orgPath = videoStore.getVideoPath(file.getName());
                }
                if (!TextUtils.isEmpty(orgPath)) {
                    Logger.logDebug(tag, "UnlockMediaTask Media orgPath ===>" + orgPath);
                    // A stored path already inside a vault folder cannot serve as a restore
                    // target, so the storage root is used instead.
                    if (orgPath.startsWith(StoragePaths.imageDirectory) || orgPath.startsWith(StoragePaths.videoDirectory)) {
                        //Unable to restore old path instead use default new path
                        parentDir = Environment.getExternalStorageDirectory().getPath();
                    } else {
                        // An empty parentDir here is the signal to skip the move and only clear
                        // the record in the final else branch.
                        if (orgPath.equals(file.getPath())) {
                            parentDir = "";
                        } else {
                            File f = new File(orgPath);
                            parentDir = f.getParent();
                        }
                    }
                } else {
                    parentDir = Environment.getExternalStorageDirectory().getPath();
                }
                // The destination folder is recreated first, since the original folder may have
                // been removed while the file was hidden.
                if (!TextUtils.isEmpty(parentDir)) {
                    Logger.logDebug(tag, "UnlockMediaTask parentDir ===>" + parentDir);
                    createDirectory(parentDir);
                    // The file keeps its name; only the folder changes.
                    File dest = new File(parentDir + File.separator + file.getName());
                    boolean isRenamed = file.renameTo(dest);
                    Logger.logDebug(tag, "UnlockMediaTask After Rename Media Path===>" + dest.getPath());
                    Logger.logDebug(tag, "UnlockMediaTask is Renamed?===>" + isRenamed);
                    // The file has moved out, so its vault record goes whether or not MediaStore
                    // accepts the new row.
                    if (isRenamed) {
                        path = dest.getAbsolutePath();
                        if (AppUtils.classifyMediaFile(file.getName()) == AppConstants.typeImage) {
                            ContentValues image = new ContentValues();
                            image.put(MediaStore.MediaColumns.DATA, dest.getPath());
                            // The file's last-modified time, in milliseconds, is used as the taken
                            // date for the new index row.
                            image.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dest.lastModified());
                            // The returned Uri is only used to decide whether to scan; a null
                            // insert still lets the record be deleted on the next line.
                            Uri insertedUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
                            imageStore.deleteImage(file.getName());
                            if (insertedUri != null) {
                                Logger.logDebug(tag, "UnlockMediaTask mImageCaptureUri::" + insertedUri.toString());
                                AppUtils.scanMediaFileLogged(getActivityContext(), dest);
                            }
                        } else {
                            ContentValues video = new ContentValues();
                            video.put(MediaStore.MediaColumns.DATA, dest.getPath());
                            video.put(MediaStore.Video.VideoColumns.DATE_TAKEN, dest.lastModified());
                            Uri insertedUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
                            videoStore.deleteVideo(file.getName());
                            if (insertedUri != null) {
                                Logger.logDebug(tag, "UnlockMediaTask mImageCaptureUri::" + insertedUri.toString());
                                AppUtils.scanMediaFileLogged(getActivityContext(), dest);
                            }
                        }
                    }
                } else {
                    // Reached when parentDir is empty, which happens only when the stored path
                    // equals the current one; the record is then dropped without moving the file.
                    if (orgPath.equals(file.getPath())) {
                        if (AppUtils.classifyMediaFile(file.getName()) == AppConstants.typeImage) {
                            imageStore.deleteImage(file.getName());
                        } else {
                            videoStore.deleteVideo(file.getName());
                        }
                    }
                }
            }
            // Both stores close whether or not anything moved.
            imageStore.close();
            videoStore.close();
            AppUtils.refreshExternalStorage(getActivityContext());
            return null;
        }

        /**
         * Same UI-thread write-back as LockMediaTask: the list entry at the captured index takes
         * the restored path (or keeps the old one if nothing moved) and the icon is refreshed.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            toggleProgress(false, getString(R.string.un_hiding_photos));
            mediaPaths.set(position, path);
            setResult(RESULT_OK);
            updateLockIcon();
        }
    }

    /**
     * Opens the tapped page's file in an external viewer with ACTION_VIEW, using the page index
     * the adapter reports rather than the pager's current item.
     */
    MediaPagerAdapter.OnMediaClickListener pagerClickListener = new MediaPagerAdapter.OnMediaClickListener() {
        @Override
        public void onMediaClick(final int position, View view) {
            try {
                // The bounds check uses the pager's current item, while the lookup below uses the
                // tapped position.
                if (mediaPaths.size() > viewPager.getCurrentItem()) {
                    String path = mediaPaths.get(position);
                    File file = new File(path);
                    // The Uri is parsed straight from the file path string, so it has no scheme
                    // such as file or content.
                    Uri intentUriData = Uri.parse(file.getPath());
                    String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1);
                    Logger.logDebug(tag, "extension:" + extension);
                    Intent mediaIntent = new Intent(Intent.ACTION_VIEW, intentUriData);
                    // The type is built as "video/" plus the extension for every item, whatever
                    // its classification.
                    mediaIntent.setDataAndType(intentUriData, "video/" + extension);
                    startActivityForResult(mediaIntent, AppConstants.codeGallery);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
