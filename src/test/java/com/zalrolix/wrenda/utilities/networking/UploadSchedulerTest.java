/*
 * Checks which photos fetchPhotoForUpload passes to the upload controller. The anonymous scheduler
 * replaces the controller hooks: adding records the photo and uses up one free slot, and both
 * capacity checks read freeSlots, so each test controls the room left. As the tests use its flags,
 * the first selects local files (true) or remote photos (false), and the second selects the
 * untried pass (true) or the retry pass (false). The last test uses the real shared controller and
 * scheduler instances.
 */
package com.zalrolix.wrenda.utilities.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.mode.PhotoItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Which photos the upload timer hands to the upload controller: untried photos first, then
 * retries, local files and remote photos in their own passes, only while the controller has room.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadSchedulerTest {

    private final List<PhotoItem> queued = new ArrayList<>();
    /**
     * Starts at Integer.MAX_VALUE so capacity never limits a test unless the test lowers it.
     */
    private int freeSlots = Integer.MAX_VALUE;

    private final UploadScheduler scheduler = new UploadScheduler() {
        @Override
        protected void add_item_to_uploadcontroller(PhotoItem item) {
            queued.add(item);
            freeSlots--;
        }

        @Override
        protected boolean can_add_local_task() {
            return freeSlots > 0;
        }

        @Override
        protected boolean can_add_remote_task() {
            return freeSlots > 0;
        }
    };

    private static PhotoItem photo(String uri, int attempts, boolean uploading) {
        PhotoItem item = new PhotoItem();
        item.setUri(uri, null);
        item.uploadAttempts = attempts;
        item.uploading = uploading;
        item.timestampForUpload = 0;
        return item;
    }

    @Before
    public void mounted() {
        // Local files are picked only while external storage is mounted, so each test starts
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void firstStageTakesOnlyUntriedPhotosOfItsKind() {
        PhotoItem fresh = photo("file:///sdcard/a.jpg", 0, false);
        PhotoItem retried = photo("file:///sdcard/b.jpg", 1, false);
        PhotoItem remote = photo("https://example.com/c.jpg", 0, false);
        PhotoItem pathOnly = photo("/sdcard/d.jpg", 0, false);
        PhotoItem done = photo("file:///sdcard/e.jpg", 0, false);
        done.uploadCompleted = true;
        done.uploadTime = "1";

        // pathOnly is a bare path with no file scheme and is not taken by the local pass; done is
        // skipped because its upload completed with an upload time.
        scheduler.fetchPhotoForUpload(Arrays.asList(fresh, retried, remote, pathOnly, done), true, true);
        assertEquals(Arrays.asList(fresh), queued);

        queued.clear();
        // The remote pass takes only the https photo.
        scheduler.fetchPhotoForUpload(Arrays.asList(fresh, remote), false, true);
        assertEquals(Arrays.asList(remote), queued);
    }

    @Test
    public void secondStageRetriesOnceFailedAndStuckUploads() {
        PhotoItem untried = photo("file:///sdcard/a.jpg", 0, false);
        PhotoItem failedOnce = photo("file:///sdcard/b.jpg", 1, false);
        PhotoItem stuck = photo("file:///sdcard/c.jpg", 2, true);
        PhotoItem failedTwice = photo("file:///sdcard/d.jpg", 2, false);

        scheduler.fetchPhotoForUpload(Arrays.asList(untried, failedOnce, stuck, failedTwice), true, false);
        // failedTwice and stuck both have 2 attempts, but only stuck is taken, because it is still
        // marked as uploading.
        assertEquals(Arrays.asList(failedOnce, stuck), queued);
    }

    @Test
    public void stopsWhenTheControllerIsFullAndSkipsLocalFilesWithoutStorage() {
        freeSlots = 1;
        PhotoItem a = photo("file:///sdcard/a.jpg", 0, false);
        PhotoItem b = photo("file:///sdcard/b.jpg", 0, false);
        // With one free slot, a fills it and b is not added.
        scheduler.fetchPhotoForUpload(Arrays.asList(a, b), true, true);
        assertEquals(Arrays.asList(a), queued);

        queued.clear();
        freeSlots = Integer.MAX_VALUE;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, no local file is added even though capacity is unlimited.
        scheduler.fetchPhotoForUpload(Arrays.asList(a, b), true, true);
        assertEquals(0, queued.size());
    }

    @Test
    public void selfServiceUploadsKeepTheirOwnSlots() {
        UploadController common = UploadController.sharedController();
        // Fills the shared controller with as many local tasks as the preferences allow.
        for (int i = 0; i < DeveloperPreferences.getLocalUploadNumber(); i++) {
            common.tasks.add(common.new UploadTask(photo("file:///sdcard/" + i + ".jpg", 0, false), 0, true));
        }
        try {
            // The common scheduler sees the full controller and refuses, while the photo-book
            // scheduler still reports room.
            assertFalse(UploadScheduler.sharedInstance().can_add_local_task());
            assertTrue(PhotoBookUploadScheduler.sharedInstance().can_add_local_task());
        } finally {
            // Runs in finally, so the shared controller is reset even when an assertion fails.
            common.RestFBYUploadController();
        }
    }
}
