/*
 * Writes a small PNG into the app cache directory and loads it through the ImageCacheManager
 * singleton by its file URL, then waits on the main looper until the callback delivers a bitmap.
 * It then drops the test's own reference, forces a garbage collection and asks for the same URL
 * again. The second callback must already have run when loadImage returns, so the bitmap has to
 * come from a memory cache that still holds it after the collection.
 */
package com.zalrolix.common;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

/**
 * The pictures the MyDeals screens load through ImageCacheManager stay in its memory cache.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheManagerTest {

    @Test
    public void aLoadedPictureIsServedFromMemoryAgain() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "banner.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        String url = "file://" + file.getAbsolutePath();
        final AtomicReference<Bitmap> loaded = new AtomicReference<>();
        ImageCacheManager.getInstance().loadImage(url, new ImageSize(40, 30), (uri, view, bitmap) -> loaded.set(bitmap));
        // Polls for up to 15 real seconds, advancing Robolectric's paused main looper by 100 ms
        // each round so deliveries posted to it can run.
        long end = System.currentTimeMillis() + 15000;
        while (loaded.get() == null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (System.currentTimeMillis() > end) {
                fail("the picture did not load");
            }
            Thread.sleep(10);
        }
        loaded.set(null);
        // a garbage collection, which clears what is held only weakly
        WeakReference<Object> probe = new WeakReference<>(new Object());
        // A fresh object with no strong reference is cleared only by a collection, so this loop
        // ends once at least one has run.
        while (probe.get() != null) {
            System.gc();
        }
        // from memory the answer comes at once, before the main thread runs anything
        ImageCacheManager.getInstance().loadImage(url, new ImageSize(40, 30), (uri, view, bitmap) -> loaded.set(bitmap));
        // The looper is not idled between the call and this check, so only a synchronous delivery
        // lets it pass.
        assertNotNull(loaded.get());
    }
}
