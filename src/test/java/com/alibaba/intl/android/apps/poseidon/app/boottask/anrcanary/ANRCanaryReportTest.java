/*
 * Checks that an ANR saved to disk in one run is reported when the app next starts. The test
 * writes an ANRInfo through ANRCanaryStatisticTask and adds a matching system exit record to the
 * shadow ActivityManager. It then runs ApmInitTask and inspects what BizErrorReporter sent. The
 * reporter and ACUtils are shared through getInstance() and a static init, so tearDown resets both
 * after each test.
 */
package com.alibaba.intl.android.apps.poseidon.app.boottask.anrcanary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;

import com.alibaba.android.dingtalk.anrcanary.base.utils.ACUtils;
import com.alibaba.android.dingtalk.anrcanary.data.ANRInfo;
import com.alibaba.android.dingtalk.anrcanary.data.ReasonInfo;
import com.alibaba.android.dingtalk.anrcanary.data.ReasonType;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.ha.bizerrorreporter.BizErrorReporter;
import com.alibaba.ha.bizerrorreporter.module.BizErrorModule;
import com.alibaba.intl.android.apps.poseidon.app.boottask.ApmInitTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.ByteArrayInputStream;
import java.util.List;

/**
 * J013: an ANR the canary kept on disk in an earlier run is reported at the next start's APM task,
 * once the system's exit records confirm it (foreground ANR of this pid), and its file is removed.
 */
@RunWith(RobolectricTestRunner.class)
public class ANRCanaryReportTest {

    @After
    public void tearDown() {
        // Clearing the sent reports and handing ACUtils a null context keeps this test's state
        // from leaking into later tests.
        BizErrorReporter.getInstance().clear();
        ACUtils.init(null);
    }

    @Test
    public void apmTaskReportsTheAnrOfTheLastRun() {
        // SourcingBase and ACUtils get the application before the save, and the save is confirmed
        // by containsFileBizError before any exit record exists.
        Application app = RuntimeEnvironment.getApplication();
        SourcingBase.getInstance().setApplicationContext(app);
        ACUtils.init(app);
        ANRInfo anr = new ANRInfo();
        anr.setAnrTime("20261216_101500");
        // The exit record below is given the same timestamp of 1_000.
        anr.setAnrTimestamp(1_000L);
        // The type HUGE and the source "Handler(Main)" come back later as the exception code
        // "HUGE_Handler(Main)", joined by an underscore.
        anr.setAnrReasonInfo(new ReasonInfo(ReasonType.HUGE, "Handler(Main)", null));
        ANRCanaryStatisticTask.saveANRCanaryBizError(anr);
        assertTrue(ANRCanaryStatisticTask.containsFileBizError());

        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The record describes an ANR of this process: this pid, the package as process name,
        // REASON_ANR and foreground importance. Its trace text is expected word for word in the
        // report's systemTrace argument.
        shadowOf(am).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setPid(android.os.Process.myPid()).setProcessName(app.getPackageName())
                .setReason(ApplicationExitInfo.REASON_ANR)
                .setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                .setTraceInputStream(new ByteArrayInputStream("\"main\" tid=1 Blocked".getBytes()))
                .setTimestamp(1_000L).build());
        // The reporter is read right after run(), with no looper idling, so the report is expected
        // to be sent within this call.
        new ApmInitTask().run();

        List<BizErrorModule> sent = BizErrorReporter.getInstance().sent();
        // Exactly one report is expected for the one stored ANR.
        assertEquals(1, sent.size());
        assertEquals("HUGE_Handler(Main)", sent.get(0).exceptionCode);
        assertEquals("async", sent.get(0).exceptionArg2);
        assertEquals("\"main\" tid=1 Blocked", sent.get(0).exceptionArgs.get("systemTrace"));
        // Once it has been reported, the stored file is expected to be gone.
        assertFalse(ANRCanaryStatisticTask.containsFileBizError());
    }
}
