/*
 * Tests moving media between shared storage and the vault: hiding from the folder pick screens,
 * and unhiding or deleting from DashBoardActivity. Each test checks the files on disk, the
 * ImageStore or VideoStore record of a file's original path, and the MediaStore entries. The
 * helpers find RecyclerView rows by adapter position, fake a long press, and confirm a menu action
 * through its dialog's ok button. hidden seeds a vault file together with its store record. Paths
 * are built under root, the external storage directory.
 */
package com.jalvirio.galleryvault;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jalvirio.galleryvault.adconfig.AppUtils;
import jalvirio.galleryvault.adconfig.StoragePaths;
import jalvirio.galleryvault.database.ImageStore;
import jalvirio.galleryvault.database.VideoStore;
import privatepic.galleryvaultapp.safegallery.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Hiding media into the vault and the vault dashboard, with the vault stores' rules.
 */
@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    private File root;

    @Before
    public void setUp() {
        AppHost.setUp();
        root = Environment.getExternalStorageDirectory();
    }

    private static View row(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        // The row must already be laid out; otherwise findViewHolderForAdapterPosition returns
        // null and this line throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View media(Activity activity, int position) {
        return row(activity, R.id.private_media_grid_view, position);
    }

    private static int listed(Activity activity) {
        return ((RecyclerView) activity.findViewById(R.id.private_media_grid_view)).getAdapter().getItemCount();
    }

    /**
     * Holds a finger on the view past the long-press timeout, then lifts it.
     */
    private static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Waits 100 ms past the long-press timeout, so lifting the finger counts as a long press
        // and not a tap.
        AppHost.idleFor(ViewConfiguration.getLongPressTimeout() + 100);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        AppHost.idle();
    }

    private static void confirm(Activity activity, int menuId) {
        AppHost.click(activity, menuId);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The ok button of the confirmation dialog that the menu click just opened.
        AppHost.click(dialog.findViewById(R.id.ok));
    }

    private static boolean selected(View item) {
        // Selection is judged by whether the check box is visible, not by whether it is checked.
        return item.findViewById(R.id.rememberMeCheckBox).getVisibility() == View.VISIBLE;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * The vault file with the given name, recorded as having come from the given path.
     */
    private File hidden(String name, String from) throws IOException {
        // The file's contents equal its name, which later tests read back to tell files apart.
        File file = AppHost.file(new File(StoragePaths.imageDirectory), name, name);
        ImageStore store = new ImageStore(AppHost.app());
        // Records the vault name against its original path, which is where unhide sends the file
        // back.
        store.insertImage(name, from);
        store.close();
        return file;
    }

    /**
     * Opens the add flow from the dashboard; returns the folder list.
     */
    private static Activity openAddFlow(DashBoardActivity dash) {
        AppHost.click(dash, R.id.ic_menu_pluse);
        Activity folders = AppHost.follow(dash);
        assertTrue(folders instanceof SelectionFolderListActivity);
        return folders;
    }

    private static String folderText(Activity folders, int position) {
        return ((TextView) row(folders, R.id.list_folder, position).findViewById(R.id.txt_folder_list)).getText().toString();
    }

    /**
     * Opens the add flow from the dashboard and taps the first folder; returns the folder list.
     */
    private static Activity tapFirstFolder(DashBoardActivity dash) {
        Activity folders = openAddFlow(dash);
        AppHost.click(row(folders, R.id.list_folder, 0));
        return folders;
    }

    @Test
    public void longPressAndTapsHideChosenPhotosIntoTheVault() throws IOException {
        File camera = new File(root, "DCIM/Camera");
        File[] photos = {AppHost.file(camera, "a.jpg", "A"), AppHost.file(camera, "b.jpg", "B"),
                AppHost.file(camera, "c.jpg", "C")};
        for (int i = 0; i < photos.length; i++) {
            // The boolean marks these as images, matching mediaStoreCount(true, …) below.
            AppHost.addToMediaStore(photos[i], true, 100 - i);
        }
        DashBoardActivity dash = AppHost.start(DashBoardActivity.class);
        Activity folders = tapFirstFolder(dash);
        Activity pick = AppHost.follow(folders);
        assertTrue(pick instanceof SelectionFolderMediaActivity);
        assertEquals(3, listed(pick));

        // Unlock with nothing selected only toasts.
        AppHost.click(pick, R.id.ic_menu_unlock);
        assertEquals(pick.getString(R.string.msg_select_at_least_one_photo), ShadowToast.getTextOfLatestToast());
        // Tapping b twice selects it and then clears it again.
        AppHost.click(media(pick, 1));
        assertTrue(selected(media(pick, 1)));
        AppHost.click(media(pick, 1));
        // A long press on a starts selection, so the tap on c adds it. That leaves a and c
        // selected and b not.
        longPress(media(pick, 0));
        AppHost.click(media(pick, 2));
        assertTrue(selected(media(pick, 0)));
        assertFalse(selected(media(pick, 1)));
        confirm(pick, R.id.ic_menu_unlock);

        assertTrue(pick.isFinishing());
        ImageStore store = new ImageStore(AppHost.app());
        // Each hidden photo has left the camera folder, sits in the image vault, is recorded with
        // its old path and has no MediaStore entry left.
        for (File photo : new File[]{photos[0], photos[2]}) {
            assertFalse(photo.exists());
            assertTrue(new File(StoragePaths.imageDirectory, photo.getName()).exists());
            assertEquals(photo.getPath(), store.getImagePath(photo.getName()));
            assertEquals(0, AppHost.mediaStoreCount(true, photo.getPath()));
        }
        store.close();
        assertTrue(photos[1].exists());
        assertEquals(1, AppHost.mediaStoreCount(true, photos[1].getPath()));

        AppHost.finishTo(folders, pick);
        assertTrue(folders.isFinishing());
        // After the pick screen, the folder list finishes too, and the dashboard then lists the
        // two hidden photos.
        AppHost.finishTo(dash, folders);
        assertEquals(2, listed(dash));
    }

    /** A folder of photos and videos is listed once for each, in the stored count order; select all hides its videos. */
    @Test
    public void selectAllHidesAVideoFolder() throws IOException {
        File holiday = new File(root, "DCIM/Holiday");
        File photo = AppHost.file(holiday, "p.jpg", "P");
        AppHost.addToMediaStore(photo, true, 100);
        File[] videos = {AppHost.file(holiday, "v1.mp4", "V1"), AppHost.file(holiday, "v2.mp4", "V2")};
        for (File video : videos) {
            AppHost.addToMediaStore(video, false, 100);
        }
        // Sorting by number of files, ascending, puts the one-photo entry at row 0 and the
        // two-video entry at row 1.
        AppUtils.putString(AppHost.app(), "Sorting_By", "NUMBER_OF_FILES");
        AppUtils.putString(AppHost.app(), "Sorting_Order", "ASCENDING");
        Activity folders = openAddFlow(AppHost.start(DashBoardActivity.class));
        assertEquals(2, ((RecyclerView) folders.findViewById(R.id.list_folder)).getAdapter().getItemCount());
        for (int i = 0; i < 2; i++) {
            assertEquals("Holiday (" + (i + 1) + ")", folderText(folders, i));
        }
        // Row 1 is the video entry, so select all there hides only the videos.
        AppHost.click(row(folders, R.id.list_folder, 1));
        Activity pick = AppHost.follow(folders);
        AppHost.click(pick, R.id.ic_menu_select_all);
        confirm(pick, R.id.ic_menu_unlock);

        VideoStore store = new VideoStore(AppHost.app());
        for (File video : videos) {
            assertTrue(new File(StoragePaths.videoDirectory, video.getName()).exists());
            assertEquals(video.getPath(), store.getVideoPath(video.getName()));
            assertEquals(0, AppHost.mediaStoreCount(false, video.getPath()));
        }
        store.close();
        assertTrue(photo.exists());
        assertTrue(pick.isFinishing());
    }

    /** Hiding a photo whose name the vault already holds keeps both files, each with its own record. */
    @Test
    public void hidingANameTheVaultHoldsKeepsBoth() throws IOException {
        // The earlier vault file holds "a.jpg"; the new photo of the same name holds "new".
        File earlier = hidden("a.jpg", new File(root, "Pictures/a.jpg").getPath());
        File photo = AppHost.file(new File(root, "DCIM/Camera"), "a.jpg", "new");
        AppHost.addToMediaStore(photo, true, 100);
        Activity pick = AppHost.follow(tapFirstFolder(AppHost.start(DashBoardActivity.class)));
        AppHost.click(pick, R.id.ic_menu_select_all);
        confirm(pick, R.id.ic_menu_unlock);

        assertFalse(photo.exists());
        assertEquals("a.jpg", read(earlier));
        File[] vault = new File(StoragePaths.imageDirectory).listFiles();
        assertEquals(2, vault.length);
        // Whichever vault file is not the earlier one is the one just moved in.
        File moved = vault[0].equals(earlier) ? vault[1] : vault[0];
        assertEquals("new", read(moved));
        ImageStore store = new ImageStore(AppHost.app());
        assertEquals(photo.getPath(), store.getImagePath(moved.getName()));
        store.close();
    }

    @Test
    public void longPressSelectsAndUnhideReturnsToTheRecordedFolder() throws IOException {
        File pictures = new File(root, "Pictures/Trips");
        hidden("x.jpg", new File(pictures, "x.jpg").getPath());
        hidden("y.jpg", new File(pictures, "y.jpg").getPath());
        DashBoardActivity dash = AppHost.start(DashBoardActivity.class);
        assertEquals(2, listed(dash));
        assertEquals(View.GONE, dash.findViewById(R.id.imgNoMedia).getVisibility());

        // The long press on the dashboard selects row 0 and shows the unlock action.
        longPress(media(dash, 0));
        assertEquals(View.VISIBLE, dash.findViewById(R.id.ic_menu_unlock).getVisibility());
        assertTrue(selected(media(dash, 0)));
        confirm(dash, R.id.ic_menu_unlock);

        String[] back = pictures.list();
        assertEquals(1, back.length);
        // Only one of x.jpg and y.jpg comes back. Since its contents equal its name, this check
        // confirms it is the file that was hidden.
        assertEquals(back[0], read(new File(pictures, back[0])));
        assertFalse(new File(StoragePaths.imageDirectory, back[0]).exists());
        assertEquals(1, AppHost.mediaStoreCount(true, new File(pictures, back[0]).getPath()));
        ImageStore store = new ImageStore(AppHost.app());
        assertFalse(store.imageExists(back[0]));
        store.close();
        assertEquals(1, listed(dash));
        // The restored file is listed again in the add flow as folder Trips with one item.
        assertEquals("Trips (1)", folderText(openAddFlow(dash), 0));
    }

    @Test
    public void selectAllAndDeleteEmptyTheVaultWhoseTextOpensTheAddFlow() throws IOException {
        File x = hidden("x.jpg", new File(root, "x.jpg").getPath());
        // The video has a vault file but no store record.
        File v = AppHost.file(new File(StoragePaths.videoDirectory), "v.mp4", "V");
        DashBoardActivity dash = AppHost.start(DashBoardActivity.class);
        assertEquals(2, listed(dash));

        longPress(media(dash, 0));
        AppHost.click(dash, R.id.ic_menu_select_all);
        confirm(dash, R.id.ic_menu_delete);

        assertFalse(x.exists());
        assertFalse(v.exists());
        ImageStore images = new ImageStore(AppHost.app());
        VideoStore videos = new VideoStore(AppHost.app());
        assertFalse(images.imageExists("x.jpg"));
        assertFalse(videos.videoExists("v.mp4"));
        images.close();
        videos.close();
        assertEquals(0, listed(dash));
        assertEquals(View.VISIBLE, dash.findViewById(R.id.imgNoMedia).getVisibility());

        // With the vault empty, tapping the no-media image opens the folder list of the add flow.
        AppHost.click(dash, R.id.imgNoMedia);
        assertEquals(SelectionFolderListActivity.class.getName(),
                shadowOf(dash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cameraPhotoGoesStraightIntoTheVault() throws IOException {
        DashBoardActivity dash = AppHost.start(DashBoardActivity.class);
        AppHost.click(dash, R.id.ic_menu_camera);
        Intent capture = shadowOf(dash).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI comes from the app's own file provider, whose authority is the package
        // name plus ".provider".
        assertEquals(dash.getPackageName() + ".provider", output.getAuthority());
        try (OutputStream out = dash.getContentResolver().openOutputStream(output)) {
            out.write("photo".getBytes("UTF-8"));
        }
        // Delivering RESULT_OK after the stream was written lets the result handler move the photo
        // into the vault.
        shadowOf(dash).receiveResult(capture, Activity.RESULT_OK, null);
        AppHost.idle();

        File[] vault = new File(StoragePaths.imageDirectory).listFiles();
        assertEquals(1, vault.length);
        assertEquals("photo", read(vault[0]));
        assertEquals(1, listed(dash));
    }

    /** A reload asked while another is still in the background lists each file once. */
    @Test
    public void reloadsPendingTogetherListEachFileOnce() throws IOException {
        hidden("x.jpg", new File(root, "x.jpg").getPath());
        DashBoardActivity dash = AppHost.start(DashBoardActivity.class);
        List<Runnable> background = new ArrayList<>();
        // Collects the background work instead of running it, so both loadMedia calls are pending
        // before either one runs.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        dash.loadMedia();
        dash.loadMedia();
        // Running both and then idling must still list x.jpg once rather than twice.
        background.forEach(Runnable::run);
        AppHost.idle();
        assertEquals(1, listed(dash));
    }

    /**
     * A later record for the same name keeps the first path; no record gives the storage root.
     */
    @Test
    public void storesKeepTheFirstPathAndFallBackToTheStorageRoot() {
        ImageStore images = new ImageStore(AppHost.app());
        images.insertImage("p.jpg", "/first/p.jpg");
        // A second insert for p.jpg must not replace the first path.
        images.insertImage("p.jpg", "/second/p.jpg");
        assertEquals("/first/p.jpg", images.getImagePath("p.jpg"));
        // q.jpg has no record, so the path falls back to root/q.jpg.
        assertEquals(new File(root, "q.jpg").getPath(), images.getImagePath("q.jpg"));
        images.close();
        VideoStore videos = new VideoStore(AppHost.app());
        videos.insertVideo("p.mp4", "/first/p.mp4");
        videos.insertVideo("p.mp4", "/second/p.mp4");
        assertEquals("/first/p.mp4", videos.getVideoPath("p.mp4"));
        assertEquals(new File(root, "q.mp4").getPath(), videos.getVideoPath("q.mp4"));
        videos.close();
    }

    /**
     * Unhide sends a file recorded inside the vault, or not recorded at all, to the storage root.
     */
    @Test
    public void unhideWithoutAnOutsideRecordGoesToTheStorageRoot() throws IOException {
        // in.jpg is placed straight into the vault, with no outside path given.
        AppHost.file(new File(StoragePaths.imageDirectory), "in.jpg", "in");
        AppHost.file(new File(StoragePaths.videoDirectory), "none.mp4", "none");
        DashBoardActivity dash = AppHost.start(DashBoardActivity.class);
        VideoStore videos = new VideoStore(AppHost.app());
        // Runs after the dashboard has started, so none.mp4 has no record when unhide runs.
        videos.deleteVideo("none.mp4");
        videos.close();

        longPress(media(dash, 0));
        AppHost.click(dash, R.id.ic_menu_select_all);
        confirm(dash, R.id.ic_menu_unlock);

        // Both files land in the storage root, and the dashboard ends empty.
        assertEquals("in", read(new File(root, "in.jpg")));
        assertEquals("none", read(new File(root, "none.mp4")));
        assertEquals(0, listed(dash));
    }
}
