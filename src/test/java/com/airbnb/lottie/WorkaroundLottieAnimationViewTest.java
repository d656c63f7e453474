/*
 * Swaps LottieTask.EXECUTOR for direct execution, so animation loads finish on the calling thread.
 * The executor and OSUtils.DEBUG are both static, so both are put back after each test. The test
 * loads the truncated JSON "{" with debug off, where nothing must be thrown, and then with debug
 * on, where IllegalStateException is expected. Still in debug, it loads from a loopback URL whose
 * connection is refused, and that must not throw.
 */
package com.airbnb.lottie;

import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.intl.android.material.bar.OSUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executor;

/** Animation load failures: network ones are dropped, others surface in debug builds only. */
@RunWith(RobolectricTestRunner.class)
public class WorkaroundLottieAnimationViewTest {

    private Executor executor;

    @Before
    public void setUp() {
        executor = LottieTask.EXECUTOR;
        // With Runnable::run, parsing or fetching happens inside the set call itself instead of on
        // a background thread.
        LottieTask.EXECUTOR = Runnable::run;
    }

    @After
    public void tearDown() {
        LottieTask.EXECUTOR = executor;
        // DEBUG is reset here because the test sets it to true partway through.
        OSUtils.DEBUG = false;
    }

    /**
     * A non-null json takes precedence over url; a null cache key is passed either way. Idling the
     * main looper delivers results posted there, which is where a failure surfaces.
     */
    private static void load(String json, String url) {
        WorkaroundLottieAnimationView view = new WorkaroundLottieAnimationView(RuntimeEnvironment.getApplication());
        if (json != null) {
            view.setAnimationFromJson(json, null);
        } else {
            view.setAnimationFromUrl(url, null);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void brokenCompositionFailsOnlyInDebug() {
        load("{", null);
        OSUtils.DEBUG = true;
        // The same broken JSON that was ignored above must now throw, and the only change is
        // DEBUG.
        assertThrows(IllegalStateException.class, () -> load("{", null));
        // A refused loopback connection is a network failure and stays quiet even in debug.
        load(null, "http://127.0.0.1:9/anim.json");
    }
}
