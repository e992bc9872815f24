/*
 * Opens ReviewPhotoActivity for one album, then hands its fragment three small PNG photos through
 * gotPhoto, as the album's provider would. It waits until each grid cell shows a thumbnail and
 * checks that layout passes stop. Tapping the middle cell must launch the full-screen browser at
 * that position with all three URLs. Choreographer frames are paused, so the UI advances only when
 * the test moves looper time.
 */
package com.alnoro.freeprints.workflow.pages.reviewphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalrolix.fplib.LoginState;
import com.zalrolix.fplib.workflow.selectphoto.FullScreenPhotoBrowserActivity;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.GridView.TwoWayGridView;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrendait.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import stubs.server.StandInSetup;

/**
 * A signed-in user's FreePrints album: the grid shows one cell per photo the album's provider
 * delivers and then stops laying out, and a tap opens the full-screen browser on that photo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PurpleRainApp.class)
public class ReviewPhotoActivityTest {

    @After
    public void signOut() {
        // LoginState is static, so the sign-in is undone for the tests that follow.
        LoginState.setHasLogin(false);
    }

    @Test
    public void theGridShowsEachPhotoOfTheAlbumAndATapOpensItFullScreen() throws Exception {
        // The pause is set before the activity is built, so every frame waits for looper time to
        // be advanced.
        ShadowChoreographer.setPaused(true);
        StandInSetup.startAndPointApp();
        // The user is signed in before the activity is created, since the screen reads this state
        // as it starts.
        LoginState.setHasLogin(true);
        String albumId = "42";
        ReviewPhotoActivity activity = Robolectric.buildActivity(ReviewPhotoActivity.class,
                new Intent().putExtra("album_id", albumId)).setup().get();
        ReviewPhotoFragment fragment = (ReviewPhotoFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_layout);
        Album album = new Album();
        album.id = albumId;
        for (int i = 0; i < 3; i++) {
            // Real 8x8 PNG files in the cache folder give the image loader something it can decode
            // into a drawable.
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Photo photo = new Photo();
            photo.id = "p" + i;
            photo.thumbPath = photo.lowResPath = photo.path = "file://" + file.getPath();
            fragment.gotPhoto(album, photo);
        }
        // Frames come every 15 ms of looper time, so a grid that never stops laying out cannot
        // hang the looper. The cells' thumbnails load on the image loader's threads.
        TwoWayGridView grid = activity.findViewById(R.id.grid);
        // The bound is wall-clock time, because thumbnails load on real threads that looper time
        // does not advance.
        long end = System.currentTimeMillis() + 15000;
        while (!thumbsShown(grid, 3)) {
            assertTrue("thumbnails not shown", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A late answer (the album fetch, a thumbnail) may lay the grid out once more; a grid that
        // lays itself out again in every pass never gives a quiet second.
        int[] layouts = {1};
        grid.getViewTreeObserver().addOnGlobalLayoutListener(() -> layouts[0]++);
        for (int i = 0; i < 5 && layouts[0] > 0; i++) {
            layouts[0] = 0;
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("layout passes once the grid has settled", 0, layouts[0]);
        assertEquals(3, grid.getChildCount());
        // Tapping the cell at index 1 must give CurrentPosition 1 and a list of all three photo
        // URLs.
        grid.getChildAt(1).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenPhotoBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(1, browser.getIntExtra("CurrentPosition", -1));
        assertEquals(3, browser.getStringArrayListExtra("ImageUrlList").size());
    }

    /**
     * True only when the grid has exactly the given number of cells and every cell's thumbnail
     * holds a drawable; an empty grid fails the count check.
     */
    private static boolean thumbsShown(ViewGroup grid, int count) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((ImageView) grid.getChildAt(i).findViewById(R.id.photoThumb)).getDrawable() == null) {
                return false;
            }
        }
        return grid.getChildCount() == count;
    }
}
