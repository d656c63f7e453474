package android.nirvana.core.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.ExecutorRegistry;

@RunWith(RobolectricTestRunner.class)
public class TaskFactoryTest {

    private static void waitForMainThreadDelivery(List<?> delivered) throws InterruptedException {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(5);
        while (delivered.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void jobResultAndErrorReachTheirCallbacksOnTheMainThread() throws Exception {
        List<Object> delivered = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        TaskFactory.forJob(() -> 6 * 7)
                .onSuccess(result -> { threads.add(Thread.currentThread()); delivered.add(result); })
                .execute();
        waitForMainThreadDelivery(delivered);
        assertEquals(List.of(42), delivered);
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));

        delivered.clear();
        List<String> completed = new ArrayList<>();
        TaskFactory.<Integer>forJob(() -> { throw new IllegalStateException("boom"); })
                .onSuccess(delivered::add)
                .onError(e -> delivered.add(e.getMessage()))
                .onComplete(() -> completed.add("done"))
                .submit(ExecutorRegistry.getNetworkQueue());
        waitForMainThreadDelivery(delivered);
        assertEquals(List.of("boom"), delivered);
        assertTrue(completed.contains("done"));
    }
}
