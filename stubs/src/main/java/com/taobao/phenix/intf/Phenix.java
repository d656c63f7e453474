// Stand-in for the Phenix image SDK's entry point; requests go through PhenixCreator, which hands them to Glide.
package com.taobao.phenix.intf;

import android.content.Context;

import com.taobao.phenix.cache.MemCacheBuilder;
import com.taobao.phenix.intf.event.IPhenixListener;
import com.taobao.phenix.intf.event.PrefetchEvent;

import java.util.List;

public class Phenix {

    private static final Phenix sInstance = new Phenix(null);

    private final Context context;

    private Phenix(Context context) {
        this.context = context;
    }

    public static Phenix instance() {
        return sInstance;
    }

    public Phenix with(Context context) {
        return new Phenix(context);
    }

    public PhenixCreator load(String url) {
        return new PhenixCreator(context(), url);
    }

    /**
     * The module is ignored in this stub, so a load under any module behaves like load(url),
     * unlike the Phenix SDK, which applies that module's own settings.
     */
    public PhenixCreator load(String module, String url) {
        return load(url);
    }

    /**
     * The module is ignored here as well: every url is fetched through Glide with the same
     * settings.
     */
    public PrefetchCreator preload(String module, List<String> urls) {
        return new PrefetchCreator(context(), urls);
    }

    public MemCacheBuilder memCacheBuilder() {
        return new MemCacheBuilder(context());
    }

    private Context context() {
        if (context != null) {
            return context;
        }
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no application context", e);
        }
    }

    /** Downloads urls into Glide's disk cache, telling listeners after each and at the end. */
    public static class PrefetchCreator {

        private final Context context;
        private final List<String> urls;
        private IPhenixListener<PrefetchEvent> progressListener;
        private IPhenixListener<PrefetchEvent> completeListener;

        PrefetchCreator(Context context, List<String> urls) {
            this.context = context;
            this.urls = urls;
        }

        public PrefetchCreator progressListener(IPhenixListener<PrefetchEvent> listener) {
            progressListener = listener;
            return this;
        }

        public PrefetchCreator completeListener(IPhenixListener<PrefetchEvent> listener) {
            completeListener = listener;
            return this;
        }

        public void fetch() {
            PrefetchEvent event = new PrefetchEvent();
            event.totalCount = urls == null ? 0 : urls.size();
            if (event.totalCount == 0) {
                event.allSucceeded = true;
                if (completeListener != null) {
                    completeListener.onHappen(event);
                }
                return;
            }
            for (String url : urls) {
                new PhenixCreator(context, url)
                    .succListener(e -> record(event, url, true))
                    .failListener(e -> record(event, url, false))
                    .fetch();
            }
        }

        private synchronized boolean record(PrefetchEvent event, String url, boolean ok) {
            (ok ? event.listOfSucceeded : event.listOfFailed).add(url);
            if (progressListener != null) {
                progressListener.onHappen(event);
            }
            if (event.listOfSucceeded.size() + event.listOfFailed.size() == event.totalCount) {
                event.allSucceeded = event.listOfFailed.isEmpty();
                if (completeListener != null) {
                    completeListener.onHappen(event);
                }
            }
            return true;
        }
    }
}
