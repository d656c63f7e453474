/*
 * Declares four recording tasks with @StartupTask, two in the BASE flow and two in the BUSINESS
 * flow. It registers them in a scrambled order through AliSourcingStartup.addTask and runs a
 * TaskManager until all are finished. The expected order base1, base2, biz2, biz1 shows that flow
 * order and preTasks win over registration order. The last assertion checks that finishing marks
 * the boot finished in the runtime context.
 */
package com.alibaba.intl.android.apps.poseidon.app.boottask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.nirvana.core.task.annotation.StartupTask;
import android.nirvana.core.task.annotation.StartupTaskFlowEnum;

import org.robolectric.RuntimeEnvironment;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.android.sourcingbase.framework.loader.Task;
import com.alibaba.android.sourcingbase.framework.loader.TaskManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartupTaskFlowTest {
    /**
     * The list is synchronized because tasks may record from worker threads.
     */
    static final List<String> ORDER = Collections.synchronizedList(new ArrayList<>());

    /**
     * Each task records getName(), and the assertion expects the annotations' name values there.
     */
    abstract static class Recording extends Task {
        @Override
        public void run() {
            ORDER.add(getName());
        }
    }

    @StartupTask(name = "base1", taskFlow = StartupTaskFlowEnum.BASE)
    public static class Base1 extends Recording {
    }

    @StartupTask(name = "base2", taskFlow = StartupTaskFlowEnum.BASE, preTasks = "base1")
    public static class Base2 extends Recording {
    }

    /**
     * biz2 is named as biz1's predecessor, so biz1 must run after it even though it is registered
     * first.
     */
    @StartupTask(name = "biz1", taskFlow = StartupTaskFlowEnum.BUSINESS, preTasks = "biz2")
    public static class Biz1 extends Recording {
    }

    @StartupTask(name = "biz2", taskFlow = StartupTaskFlowEnum.BUSINESS)
    public static class Biz2 extends Recording {
    }

    @Test
    public void tasksRunAfterTheirPredecessorsAndFlowsInOrder() throws Exception {
        // Registration order is Biz1, Base2, Biz2, Base1, so any match with the expected order
        // comes from flows and predecessors, not from this loop.
        for (Class<?> cls : new Class<?>[]{Biz1.class, Base2.class, Biz2.class, Base1.class}) {
            AliSourcingStartup.addTask(cls.getName());
        }
        CountDownLatch done = new CountDownLatch(1);
        TaskManager manager = new TaskManager(RuntimeEnvironment.getApplication(), "ROOT");
        // startWithoutBlock returns at once, so the latch, counted down by the all-finished
        // listener, is what the test waits on, for up to 5 s.
        manager.setOnAllTaskFinishListener(info -> done.countDown());
        manager.startWithoutBlock();

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("base1", "base2", "biz2", "biz1"), ORDER);
        assertTrue(SourcingBase.getInstance().getRuntimeContext().isBootFinish());
    }
}
