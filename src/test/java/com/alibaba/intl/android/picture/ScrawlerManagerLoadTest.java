/*
 * Loads a bundled drawable through ScrawlerManager and GlideImageLoader under Robolectric. The
 * asynchronous test polls the main looper until the listener reports success or failure or ten
 * seconds pass. The blocking test runs a synchronous bitmap load on the main thread, guarded by a
 * watchdog that interrupts it after five seconds.
 */
package com.alibaba.intl.android.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.alibaba.intl.android.picture.loader.IImageLoader;
import com.alibaba.intl.android.picture.loader.impl.GlideImageLoader;
import com.alibaba.intl.android.picture.param.BasicImageLoaderParams;
import com.galnetra.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** A drawable resource loaded through the library's own pipeline (url wrapping, CDN step, Glide). */
@RunWith(RobolectricTestRunner.class)
public class ScrawlerManagerLoadTest {

    @Test
    public void loadsAWrappedResourceIntoADrawableListener() throws Exception {
        // The references hand callback results to the polling loop below.
        AtomicReference<Drawable> loaded = new AtomicReference<>();
        AtomicReference<String> failure = new AtomicReference<>();
        ScrawlerManager.requestRes(R.drawable.ic_pic_nophoto).into(new IImageLoader.DrawableFetchedListener() {
            @Override
            public void onSuccess(BasicImageLoaderParams params, Drawable drawable) {
                loaded.set(drawable);
            }

            @Override
            public void onFailed(BasicImageLoaderParams params, String reason, Throwable exception) {
                failure.set(reason + ": " + exception);
            }
        });
        // Callbacks posted to the main looper run only when it is idled by hand. The 20 ms sleep
        // between idles gives background work time, and the deadline stops a load that never
        // reports.
        long deadline = System.currentTimeMillis() + 10_000;
        while (loaded.get() == null && failure.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Failure is checked first, so a failed load shows its reason.
        assertEquals(null, failure.get());
        assertNotNull(loaded.get());
        // A positive intrinsic width shows that an image with dimensions came back.
        assertTrue(loaded.get().getIntrinsicWidth() > 0);
    }

    @Test
    public void blockingLoadOnTheMainThreadDoesNotWaitForTheMainThread() {
        Thread main = Thread.currentThread();
        // The watchdog interrupts the test thread after 5 s. If loadBitmap returns before then,
        // the watchdog is still alive at the assertion.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(5_000);
                main.interrupt();
            } catch (InterruptedException stopped) {
            }
        });
        watchdog.start();
        // Nothing idles the main looper here, so a load that waited for a main-thread callback
        // would block until the watchdog fires.
        GlideImageLoader.getInstance().loadBitmap(ScrawlerManager.wrapRes(R.drawable.ic_pic_nophoto), 0);
        assertTrue("the call waited until interrupted", watchdog.isAlive());
        // Stops the watchdog so it cannot interrupt the test thread later.
        watchdog.interrupt();
    }
}
