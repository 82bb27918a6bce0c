/*
 * Walks the gallery screens under Robolectric: files are created on external storage and
 * registered in MediaStore through AppHost, then opened from SplashActivity through
 * FolderListActivity and FolderMediaActivity to SelectionFolderFullViewActivity. Lists are read
 * back through item text and tags, and the helpers take each next screen from the intent the last
 * one started. Both list screens read and write the "Sorting_By" and "Sorting_Order" preferences,
 * so a choice made on one screen affects the order the next start reads. Lock, unlock and delete
 * are checked on the file system, the MediaStore rows and the ImageStore records. The Scanner
 * shadow, used only by the share test, lets scan callbacks return real MediaStore URIs.
 */
package com.jalvirio.galleryvault;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jalvirio.galleryvault.adconfig.AppUtils;
import jalvirio.galleryvault.adconfig.StoragePaths;
import jalvirio.galleryvault.database.ImageStore;
import privatepic.galleryvaultapp.safegallery.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gallery's folders, a folder's media and the full view.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Before
    public void setUp() {
        AppHost.setUp();
    }

    private static File media(String folder, String name, boolean image, long modified) throws IOException {
        // Creates the file in the named folder under external storage and registers it in
        // MediaStore as an image or video with the given modified time.
        File file = AppHost.file(new File(Environment.getExternalStorageDirectory(), folder), name, name);
        AppHost.addToMediaStore(file, image, modified);
        return file;
    }

    /**
     * Alpha holds 1 photo (newest), Gamma 2, Beta 3 (oldest).
     */
    private static void threeFolders() throws IOException {
        // The modified times 300, 200 and 100 make the default order Alpha, Gamma, Beta, newest
        // first.
        media("Alpha", "a1.jpg", true, 300);
        media("Gamma", "g1.jpg", true, 200);
        media("Gamma", "g2.jpg", true, 200);
        for (int i = 1; i <= 3; i++) {
            media("Beta", "b" + i + ".jpg", true, 100);
        }
    }

    private static List<View> items(Activity activity, int listId) {
        // Takes the view holder at every adapter position, which relies on all items being laid
        // out; with the few items here they are.
        RecyclerView list = activity.findViewById(listId);
        List<View> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            items.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return items;
    }

    private static List<String> folders(Activity folderList) {
        List<String> names = new ArrayList<>();
        for (View item : items(folderList, R.id.list_folder)) {
            // Each label has the form "Name (count)", e.g. "Gamma (2)".
            names.add(((TextView) item.findViewById(R.id.txt_folder_list)).getText().toString());
        }
        return names;
    }

    private static List<Object> mediaTags(Activity folderMedia) {
        List<Object> tags = new ArrayList<>();
        for (View item : items(folderMedia, R.id.list_folder_media)) {
            // Each media item's tag is its file path, which the tests compare against file paths
            // in the expected order.
            tags.add(item.getTag());
        }
        return tags;
    }

    /**
     * Clicks the given options in the latest dialog and then its OK button. With no ids it only
     * confirms, as the lock, unlock and delete prompts need.
     */
    private static void choose(int... ids) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int id : ids) {
            AppHost.click(dialog.findViewById(id));
        }
        AppHost.click(dialog.findViewById(R.id.ok));
    }

    private static SelectionFolderFullViewActivity fullView(int position, File... files) {
        ArrayList<String> paths = new ArrayList<>();
        for (File file : files) {
            paths.add(file.getPath());
        }
        // The full view takes the path list under "Media_Objects" and the starting page under
        // "Media_Position".
        return AppHost.start(SelectionFolderFullViewActivity.class, new Intent(AppHost.app(),
                SelectionFolderFullViewActivity.class).putExtra("Media_Objects", paths).putExtra("Media_Position", position));
    }

    private static int lockIcon(Activity fullView) {
        // Gives the resource the menu icon was created from, so tests can tell img_menu_lock from
        // img_menu_unlock.
        return shadowOf(((ImageView) fullView.findViewById(R.id.ic_menu_unlock)).getDrawable()).getCreatedFromResId();
    }

    private static Intent started(Activity activity) {
        // Removes and returns the next started intent, or null when nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The media scanner: calls back at once with the file's MediaStore row.
     */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                Uri found = null;
                for (Uri table : new Uri[]{MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI}) {
                    Cursor cursor = context.getContentResolver().query(table, new String[]{"_id"}, "_data=?", new String[]{path}, null);
                    // moveToFirst is false when the path has no row, which leaves found unchanged.
                    if (cursor.moveToFirst()) {
                        found = ContentUris.withAppendedId(table, cursor.getLong(0));
                    }
                    cursor.close();
                }
                callback.onScanCompleted(path, found);
            }
        }
    }

    @Test
    public void homePhotosListFoldersWithCountsAndTheSortDialogReorders() throws IOException {
        threeFolders();
        // Opening photos from the home screen lists folders by default, newest media first.
        Activity splash = AppHost.start(SplashActivity.class);
        AppHost.click(splash, R.id.img_gallery_photos);
        Activity list = AppHost.follow(splash);
        assertTrue(list instanceof FolderListActivity);
        assertEquals(Arrays.asList("Alpha (1)", "Gamma (2)", "Beta (3)"), folders(list));
        // The first folder shows a thumbnail, and the empty-media image stays hidden.
        assertNotNull(((ImageView) items(list, R.id.list_folder).get(0).findViewById(R.id.img_folder_list)).getDrawable());
        assertEquals(View.GONE, list.findViewById(R.id.imgNoMedia).getVisibility());

        AppHost.click(list, R.id.img_menu_sorting);
        // The choices are stored as the names ALPHABETICAL_ORDER and ASCENDING, and the list
        // reorders at once.
        choose(R.id.radioBtnAlphabeticalOrder, R.id.radioBtnAscending);
        assertEquals("ALPHABETICAL_ORDER", AppUtils.getString(list, "Sorting_By", ""));
        assertEquals("ASCENDING", AppUtils.getString(list, "Sorting_Order", ""));
        assertEquals(Arrays.asList("Alpha (1)", "Beta (3)", "Gamma (2)"), folders(list));
    }

    @Test
    public void homeVideosWithNoneShowTheEmptyText() throws IOException {
        // Only an image exists, so the videos list is empty and shows the empty-media image.
        media("Camera", "a.jpg", true, 100);
        Activity splash = AppHost.start(SplashActivity.class);
        AppHost.click(splash, R.id.img_gallery_videos);
        Activity list = AppHost.follow(splash);
        assertEquals(0, folders(list).size());
        assertEquals(View.VISIBLE, list.findViewById(R.id.imgNoMedia).getVisibility());
    }

    /** Number of files and alphabetical each follow the stored order. */
    @Test
    public void sortChoicesOrderTheFolders() throws IOException {
        threeFolders();
        List<List<String>> seen = new ArrayList<>();
        // Each of the four combinations is stored before a new start, so every list reflects the
        // stored order.
        for (String by : new String[]{"NUMBER_OF_FILES", "ALPHABETICAL_ORDER"}) {
            for (String order : new String[]{"ASCENDING", "DESCENDING"}) {
                AppUtils.putString(AppHost.app(), "Sorting_By", by);
                AppUtils.putString(AppHost.app(), "Sorting_Order", order);
                seen.add(folders(AppHost.start(FolderListActivity.class)));
            }
        }
        // Number of files ascending gives 1, 2, 3 and descending 3, 2, 1; alphabetical gives
        // Alpha, Beta, Gamma and its reverse.
        assertEquals(Arrays.asList(Arrays.asList("Alpha (1)", "Gamma (2)", "Beta (3)"),
                Arrays.asList("Beta (3)", "Gamma (2)", "Alpha (1)"), Arrays.asList("Alpha (1)", "Beta (3)", "Gamma (2)"),
                Arrays.asList("Gamma (2)", "Beta (3)", "Alpha (1)")), seen);
    }

    @Test
    public void folderShowsItsMediaSortableAndATapOpensTheFullView() throws IOException {
        // Other holds the newest file (300), so it is listed first and Camera sits at index 1.
        File older = media("Camera", "a.jpg", true, 100);
        File newer = media("Camera", "b.jpg", true, 200);
        media("Other", "c.jpg", true, 300);
        Activity list = AppHost.start(FolderListActivity.class,
                new Intent(AppHost.app(), FolderListActivity.class).putExtra("is_photos", true));
        AppHost.click(items(list, R.id.list_folder).get(1));
        Activity folder = AppHost.follow(list);
        assertTrue(folder instanceof FolderMediaActivity);
        assertEquals("Camera", folder.getIntent().getStringExtra("bucket_name"));
        // By default, b.jpg (200) comes before a.jpg (100).
        assertEquals(Arrays.asList(newer.getPath(), older.getPath()), mediaTags(folder));

        AppHost.click(folder, R.id.img_menu_sorting);
        // Last-modified ascending puts the older file first.
        choose(R.id.radioBtnLastModifyDate, R.id.radioBtnAscending);
        assertEquals("ASCENDING", AppUtils.getString(folder, "Sorting_Order", ""));
        assertEquals("LAST_MODIFY_DATE", AppUtils.getString(folder, "Sorting_By", ""));
        assertEquals(Arrays.asList(older.getPath(), newer.getPath()), mediaTags(folder));

        // Tapping the second item passes the paths in their current shown order, with position 1.
        AppHost.click(items(folder, R.id.list_folder_media).get(1));
        Intent full = started(folder);
        assertEquals(SelectionFolderFullViewActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(Arrays.asList(older.getPath(), newer.getPath()), full.getSerializableExtra("Media_Objects"));
        assertEquals(1, full.getIntExtra("Media_Position", -1));

        AppHost.click(folder, R.id.img_menu_sorting);
        // Alphabetical descending puts b.jpg before a.jpg.
        choose(R.id.radioBtnAlphabeticalOrder, R.id.radioBtnDescending);
        assertEquals(Arrays.asList(newer.getPath(), older.getPath()), mediaTags(folder));
    }

    /** Pages show photos zoomable and videos under the play mark; the icon follows the page; a video tap plays it. */
    @Test
    public void fullViewPagesShowHiddenStateAndPlayVideos() throws IOException {
        // Neither file is in MediaStore. Only the photo is recorded in ImageStore, which the icon
        // reads as hidden.
        File photo = AppHost.file(Environment.getExternalStorageDirectory(), "a.jpg", "a");
        File video = AppHost.file(Environment.getExternalStorageDirectory(), "v.mp4", "v");
        ImageStore store = new ImageStore(AppHost.app());
        store.insertImage(photo.getName(), photo.getPath());
        store.close();
        SelectionFolderFullViewActivity full = fullView(1, photo, video);
        ViewPager pager = full.findViewById(R.id.media_list_pager);
        // The view opens on page 1, the video, which is not in ImageStore, so the icon is
        // img_menu_lock.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.drawable.img_menu_lock, lockIcon(full));

        // With two pages and ViewPager's default offscreen limit of one, both pages are attached.
        assertEquals(2, pager.getChildCount());
        View videoPage = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // A visible video view marks the video page; its play mark matches it, and the image
            // view shows only on photo pages.
            boolean isVideo = page.findViewById(R.id.full_screen_video_view).getVisibility() == View.VISIBLE;
            assertEquals(isVideo, page.findViewById(R.id.video_view_indicator).getVisibility() == View.VISIBLE);
            assertEquals(!isVideo, page.findViewById(R.id.full_screen_image_view).getVisibility() == View.VISIBLE);
            if (isVideo) {
                videoPage = page;
            }
        }
        // Tapping the video starts an ACTION_VIEW intent with type video/mp4 on the file's path.
        AppHost.click(videoPage.findViewById(R.id.full_screen_video_view));
        Intent play = started(full);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        assertEquals(video.getPath(), play.getData().getPath());

        // Moving to the photo page, which is recorded in ImageStore, switches the icon to
        // img_menu_unlock.
        pager.setCurrentItem(0);
        AppHost.idle();
        assertEquals(R.drawable.img_menu_unlock, lockIcon(full));
    }

    @Test
    public void lockHidesIntoTheVaultAndUnlockRestores() throws IOException {
        File photo = media("Camera", "a.jpg", true, 100);
        // The hidden copy keeps the same name inside StoragePaths.imageDirectory.
        File hidden = new File(StoragePaths.imageDirectory + "a.jpg");
        SelectionFolderFullViewActivity full = fullView(0, photo);
        // Locking moves the file into the vault and removes its MediaStore row. It also records
        // name to original path in ImageStore, which unlock later reads to put the file back.
        AppHost.click(full, R.id.ic_menu_unlock);
        choose();
        assertTrue(hidden.exists());
        assertFalse(photo.exists());
        assertEquals(0, AppHost.mediaStoreCount(true, photo.getPath()));
        ImageStore store = new ImageStore(AppHost.app());
        assertEquals(photo.getPath(), store.getImagePath("a.jpg"));
        assertEquals(R.drawable.img_menu_unlock, lockIcon(full));

        // Unlocking moves the file back, registers one MediaStore row again, removes the
        // ImageStore record and turns the icon back to lock.
        AppHost.click(full, R.id.ic_menu_unlock);
        choose();
        assertTrue(photo.exists());
        assertFalse(hidden.exists());
        assertEquals(1, AppHost.mediaStoreCount(true, photo.getPath()));
        assertFalse(store.imageExists("a.jpg"));
        store.close();
        assertEquals(R.drawable.img_menu_lock, lockIcon(full));
    }

    /** Deleting a folder's last file closes it and the folder list drops it. */
    @Test
    public void deleteRemovesFileRecordAndRowAndTheFolderReloads() throws IOException {
        // Other (300) comes first, so Camera is item 1, and b.jpg (200) is its first media item.
        // Recording b.jpg in ImageStore checks that delete also removes that record.
        File kept = media("Camera", "a.jpg", true, 100);
        File gone = media("Camera", "b.jpg", true, 200);
        media("Other", "c.jpg", true, 300);
        ImageStore store = new ImageStore(AppHost.app());
        store.insertImage(gone.getName(), gone.getPath());
        Activity list = AppHost.start(FolderListActivity.class,
                new Intent(AppHost.app(), FolderListActivity.class).putExtra("is_photos", true));
        AppHost.click(items(list, R.id.list_folder).get(1));
        Activity folder = AppHost.follow(list);
        AppHost.click(items(folder, R.id.list_folder_media).get(0));
        Activity full = AppHost.follow(folder);
        AppHost.click(full, R.id.ic_menu_delete);
        choose();
        assertFalse(gone.exists());
        assertFalse(store.imageExists(gone.getName()));
        store.close();
        assertEquals(0, AppHost.mediaStoreCount(true, gone.getPath()));
        // The full view reports RESULT_OK with one file left under "param_array_count", and its
        // pager shrinks to one page.
        assertEquals(Activity.RESULT_OK, shadowOf(full).getResultCode());
        assertEquals(1, shadowOf(full).getResultIntent().getIntExtra("param_array_count", -1));
        assertEquals(1, ((ViewPager) full.findViewById(R.id.media_list_pager)).getAdapter().getCount());

        // On return, the folder passes the same count on as its own result and reloads to show
        // only a.jpg.
        AppHost.finishTo(folder, full);
        assertEquals(Activity.RESULT_OK, shadowOf(folder).getResultCode());
        assertEquals(1, shadowOf(folder).getResultIntent().getIntExtra("param_array_count", -1));
        assertEquals(Arrays.asList((Object) kept.getPath()), mediaTags(folder));

        // Deleting the folder's last file finishes the folder, and the list reloads without
        // Camera.
        AppHost.click(items(folder, R.id.list_folder_media).get(0));
        full = AppHost.follow(folder);
        AppHost.click(full, R.id.ic_menu_delete);
        choose();
        AppHost.finishTo(folder, full);
        assertTrue(folder.isFinishing());
        AppHost.finishTo(list, folder);
        assertEquals(Arrays.asList("Other (1)"), folders(list));
    }

    /** Share, WhatsApp / Instagram (installed or not) and set-as hand on the scanned content URI. */
    @Test
    @Config(shadows = Scanner.class)
    public void shareAndSetAsHandOnTheScannedUri() throws IOException {
        File photo = AppHost.file(new File(Environment.getExternalStorageDirectory(), "Camera"), "a.jpg", "a");
        // The returned URI is the photo's MediaStore row, which the Scanner shadow finds again for
        // every hand-off.
        Uri uri = AppHost.addToMediaStore(photo, true, 100);
        SelectionFolderFullViewActivity full = fullView(0, photo);

        // Share wraps an ACTION_SEND intent with the content URI as EXTRA_STREAM in a chooser.
        AppHost.click(full, R.id.ic_menu_share);
        Intent chooser = started(full);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // For each package: while it is not installed, the tap shows the install-first toast and
        // starts nothing. Once installed through the shadow package manager, the send intent
        // targets that package with the same URI.
        for (String app : new String[]{"com.whatsapp", "com.instagram.android"}) {
            int button = app.equals("com.whatsapp") ? R.id.ic_menu_whatsapp : R.id.ic_menu_instagram;
            AppHost.click(full, button);
            assertEquals(full.getString(R.string.msg_install_application_first), ShadowToast.getTextOfLatestToast());
            assertNull(started(full));
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app;
            shadowOf(full.getPackageManager()).installPackage(info);
            AppHost.click(full, button);
            send = started(full);
            assertEquals(app, send.getPackage());
            assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        }

        // Set-as wraps an ACTION_ATTACH_DATA intent on the URI in a chooser, read from
        // EXTRA_INTENT.
        AppHost.click(full, R.id.ic_menu_set_as);
        Intent attach = started(full).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals(uri, attach.getData());
    }
}
