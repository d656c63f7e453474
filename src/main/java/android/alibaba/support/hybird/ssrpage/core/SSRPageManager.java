/*
 * Starts the SSR page subsystem once and routes page opens and early prefetches into it. init
 * registers URL interceptors and starts the page index manager, snapshot cache and initializer. It
 * also subscribes to language, country and currency changes; each change clears the download queue
 * and snapshot cache and refreshes the page index on the default executor queue. openPage runs the
 * index loader directly once init has finished, and otherwise queues a job that runs init first.
 * The remaining methods post delayed work to the main looper.
 */
package android.alibaba.support.hybird.ssrpage.core;

import android.alibaba.support.hybird.ssrpage.base.SSRPageIndexType;
import android.alibaba.support.hybird.ssrpage.base.util.SSRPageLogUtil;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nirvana.core.async.TaskFactory;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.android.intl.hybrid.mtop.MTopRunTimeEnv;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.i18n.base.LanguageChangedListener;
import com.alibaba.intl.android.i18n.base.LanguageInterface;

import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.PageIndexManager;
import unnamed.SSRPageDownloadManager;
import unnamed.SSRPageInterceptor;
import unnamed.HostInterceptor;
import unnamed.SSRPageSnapshotCache;
import unnamed.SSRPageEarlyManager;
import unnamed.UcWebViewConfig;
import unnamed.InternalBuildSSRPageListConfig;
import unnamed.InterceptorRegistry;
import unnamed.SSRPageInitializer;
import unnamed.ExecutorRegistry;
import unnamed.Logger5;
import unnamed.SSRPageIndexLoader;
import unnamed.TimeUtils;

public class SSRPageManager {

    public static SSRPageManager instance = null;
    public static final String logTag = "SSRPageManager";
    /**
     * Guards the body of init so it runs at most once per process, across all threads.
     */
    public static AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Becomes true only after init has finished every registration; openPage reads it to decide
     * whether it can skip initialisation.
     */
    private static volatile boolean ready = false;

    /**
     * Static trampoline that the runnable in scheduleTick calls to post the next tick.
     */
    public static void reschedule(SSRPageManager manager) {
        manager.scheduleTick();
    }

    public static SSRPageManager getInstance() {
        if (instance == null) {
            synchronized (SSRPageManager.class) {
                if (instance == null) {
                    instance = new SSRPageManager();
                }
            }
        }
        return instance;
    }

    public final void reserved() {
    }

    /**
     * Because the method is synchronized and also uses compareAndSet, a second caller blocks until
     * the first finishes and then does nothing. A queued openPage job that calls init therefore
     * waits for an init already in progress.
     */
    public synchronized void init() {
        if (initialized.compareAndSet(false, true)) {
            // Both interceptors, the host one built from the MTop host and then the SSR page one,
            // are registered before any index or cache work starts.
            InterceptorRegistry.register(new HostInterceptor(MTopRunTimeEnv.getHost()));
            InterceptorRegistry.register(new SSRPageInterceptor());
            PageIndexManager.getInstance().init();
            SSRPageSnapshotCache.getInstance().ensureInit();
            // The internally built SSR page list config is loaded only in the Accio app.
            if (SourcingBase.getInstance().getRuntimeContext().isAccioApp()) {
                InternalBuildSSRPageListConfig.getInstance().init();
            }
            SSRPageInitializer.getInstance().init();

            LanguageInterface languageInterface = LanguageInterface.getInstance();
            // With no language interface, a language change triggers no snapshot reset.
            if (languageInterface != null) {
                languageInterface.registerListener(new LanguageChangedListener() {

                    @Override
                    public void onLanguageChanged(String s) {
                        SSRPageLogUtil.d(logTag, "onLanguageChanged");
                        SSRPageLogUtil.d(logTag, "clear snapshot and restart to download new snapshot");

                        // The queue clear, cache clear and orange index refresh run in that order
                        // inside one job on the default queue, not on the listener's thread.
                        TaskFactory.forJob(() -> {
                            SSRPageDownloadManager.getInstance().clearQueue();
                            SSRPageSnapshotCache.getInstance().clearAll();
                            PageIndexManager.getInstance().refresh(null, SSRPageIndexType.orange, false, "onLanguageChanged");
                            return null;
                        }).execute(ExecutorRegistry.getDefaultQueue());

                    }
                });
            }

            // change currency or locale, clear prefetch snapshot and restart prefetch
            LocalBroadcastManager instance = LocalBroadcastManager.getInstance(SourcingBase.getInstance().getApplicationContext());
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("country_code_changed");
            intentFilter.addAction("rate_code_changed");
            // Registered through LocalBroadcastManager, so only broadcasts sent in-process through
            // it reach this receiver.
            instance.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context arg0, Intent intent) {
                    String action = intent.getAction();
                    // The action name is also passed to refresh as its reason string.
                    if ("country_code_changed".equals(action)
                        || "rate_code_changed".equals(action)) {
                        Logger5.debug(logTag, action);
                        Logger5.debug(logTag, "clear snapshot and restart to download new snapshot");

                        TaskFactory.forJob(() -> {
                            SSRPageDownloadManager.getInstance().clearQueue();
                            SSRPageSnapshotCache.getInstance().clearAll();
                            PageIndexManager.getInstance().refresh(null, SSRPageIndexType.orange, false, action);
                            return null;
                        }).execute(ExecutorRegistry.getDefaultQueue());
                    }
                }
            }, intentFilter);
            // Set last, so openPage never sees ready before the interceptors, listeners and
            // receiver are in place.
            ready = true;
        }
    }

    /**
     * Delegates straight to SSRPageEarlyManager with delay and title unchanged; it does not
     * trigger init.
     */
    public void fetchSnapshot(String url, long delay, String title) {
        SSRPageEarlyManager.getInstance().handleEarlyPrefetch(url, delay, title);
    }

    public void openPage(String s, String s1) {
        Runnable runnable = new Runnable() {
            public void run() {
                // The disable flag is checked when the runnable executes, which can be after a
                // pending init has completed.
                if (UcWebViewConfig.getInstance().isDisableSsrPageSnapshot()) {
                    SSRPageLogUtil.d(logTag, "SSRPage Snapshot is disabled");
                    return;
                }
                SSRPageIndexLoader.create(s, s1).init();
            }
        };
        // When ready, the loader runs synchronously on the caller's thread; otherwise it runs
        // later on the default executor queue. The same call can therefore take either path,
        // depending on timing.
        if (ready) {
            runnable.run();
        } else {
            TaskFactory.forJob(() -> {
                SSRPageManager.getInstance().init();
                runnable.run();
                return null;
            }).execute(ExecutorRegistry.getDefaultQueue());
        }
    }

    /**
     * After 5000 ms on the main looper, passes a fixed JSON configuration and the tag "test" to a
     * new index loader.
     */
    public final void prefetchRankPage() {
        (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
            public void run() {
                SSRPageIndexLoader.create(
                    "[{\"urlMatch\":{\"components\":{\"host\":[\"sale-com.shop.example\"],\"path\":[\"/p/rank/detail.html\"],\"query\":[\"path=/p/rank/detail.html\"]}},\"targetUrl\":\"https://sale-com.shop.example/p/rank/detail.html?wx_navbar_transparent=true&path=/p/rank/detail.html&prefetchKey=marchexpo&cardType=101002669&cardId=10001411492&topOfferIds=1600789868707&templateBusinessCode=&splitCardType=&rankMaterialType=&filterId=f\"},{\"urlMatch\":{\"components\":{\"host\":[\"sale-co.shop.example\"],\"path\":[\"/p/rank/detail.html\"],\"query\":[\"path=/p/rank/detail.html\"]}},\"targetUrl\":\"https://sale-co.shop.example/p/rank/detail.html?wx_navbar_transparent=true&path=/p/rank/detail.html&prefetchKey=marchexpo&cardType=101002669&cardId=10001411492&topOfferIds=1600789868707&templateBusinessCode=&splitCardType=&rankMaterialType=&filterId=f\"},{\"urlMatch\":{\"components\":{\"host\":[\"sale-c.shop.example\"],\"path\":[\"/p/rank/detail.html\"],\"query\":[\"path=/p/rank/detail.html\"]}},\"targetUrl\":\"https://sale-c.shop.example/p/rank/detail.html?wx_navbar_transparent=true&path=/p/rank/detail.html&prefetchKey=marchexpo&cardType=101002669&cardId=10001411492&topOfferIds=1600789868707&templateBusinessCode=&splitCardType=&rankMaterialType=&filterId=f\"},{\"urlMatch\":{\"components\":{\"host\":[\"sale.shop.example\"],\"path\":[\"/p/rank/detail.html\"],\"query\":[\"path=/p/rank/detail.html\"]}},\"targetUrl\":\"https://sale.shop.example/p/rank/detail.html?wx_navbar_transparent=true&path=/p/rank/detail.html&prefetchKey=marchexpo&cardType=101002669&cardId=10001411492&topOfferIds=1600789868707&templateBusinessCode=&splitCardType=&rankMaterialType=&filterId=f\"}]",
                    "test").init();
            }
        }, 5000L);
    }

    // logs the current time every second, rescheduling itself each run
    public final void scheduleTick() {
        (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
            // Each run posts a new 1000 ms delay through reschedule. One call to scheduleTick
            // starts an endless chain, and every further call starts another chain. Ticks appear
            // only in debug builds.
            public void run() {
                SSRPageLogUtil.d(logTag, String.valueOf(TimeUtils.getCurrentTime()));
                SSRPageManager manager = SSRPageManager.this;
                SSRPageManager.reschedule(manager);
            }

        }, 1000L);
    }

}
