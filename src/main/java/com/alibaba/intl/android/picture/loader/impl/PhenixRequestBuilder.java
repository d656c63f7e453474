/*
 * Turns the builder's URL, optional context, placeholder, error resource and request listeners
 * into a Phenix request, then either fetches it or loads it into an ImageView. Both entry points
 * share buildPhenixCreator and wrap the resulting PhenixTicket in a PhenixRequestTicket. When
 * listeners exist, two nested adapters turn Phenix success and failure events into the library's
 * events and pass each one to every listener in list order.
 */
package com.alibaba.intl.android.picture.loader.impl;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.alibaba.intl.android.picture.ImageRequestBuilder;
import com.alibaba.intl.android.picture.ImageRequestTicket;
import com.alibaba.intl.android.picture.event.AnimatedLoopListener;
import com.alibaba.intl.android.picture.event.ImageRequestFailEvent;
import com.alibaba.intl.android.picture.event.ImageRequestListener;
import com.alibaba.intl.android.picture.event.ImageRequestSuccessEvent;
import com.taobao.phenix.intf.Phenix;
import com.taobao.phenix.intf.PhenixCreator;
import com.taobao.phenix.intf.PhenixTicket;
import com.taobao.phenix.intf.event.FailPhenixEvent;
import com.taobao.phenix.intf.event.IPhenixListener;
import com.taobao.phenix.intf.event.SuccPhenixEvent;

import java.util.List;

class PhenixRequestBuilder extends ImageRequestBuilder {

    public PhenixRequestBuilder(String url) {
        super(url);
    }

    /**
     * The shared Phenix instance is used as is unless mContext is set, in which case
     * with(mContext) supplies the context before load.
     */
    private PhenixCreator buildPhenixCreator() {
        Phenix creator = Phenix.instance();

        if (mContext != null) {
            creator = creator.with(mContext);
        }

        PhenixCreator phenixCreator = creator.load(getUrl());
        // A value of 0 means unset here and for the error resource, so only real resource ids are
        // passed to Phenix.
        if (mPlaceholderResId != 0){
            phenixCreator.placeholder(mPlaceholderResId);
        }

        if (mErrorResId != 0) {
            phenixCreator.error(mErrorResId);
        }

        // Both adapters share the builder's list and are registered only when it is non-empty;
        // otherwise Phenix gets no listeners from this builder.
        if (requestListeners != null && requestListeners.size() > 0) {
            phenixCreator.succListener(new PhenixRequestSuccListener(requestListeners));
            phenixCreator.failListener(new PhenixRequestFailListener(requestListeners));
        }

        return phenixCreator;
    }

    @Override
    public ImageRequestTicket fetch() {
        PhenixCreator phenixCreator = buildPhenixCreator();

        // fetch loads without binding a view, so results reach the caller through the listeners
        // registered above.
        PhenixTicket phenixTicket = phenixCreator.fetch();

        return new PhenixRequestTicket(phenixTicket);
    }

    @Override
    public ImageRequestTicket into(ImageView targetView) {
        PhenixCreator phenixCreator = buildPhenixCreator();

        // Unlike fetch, this Phenix load is bound to targetView.
        PhenixTicket phenixTicket = phenixCreator.into(targetView);

        return new PhenixRequestTicket(phenixTicket);
    }

    public static class PhenixRequestFailListener implements IPhenixListener<FailPhenixEvent> {

        List<ImageRequestListener> requestListeners;

        public PhenixRequestFailListener(List<ImageRequestListener> requestListeners) {
            this.requestListeners = requestListeners;
        }

        @Override
        public boolean onHappen(final FailPhenixEvent event) {
            // A null list returns false without building an event; otherwise the method returns
            // true after notifying.
            if (requestListeners == null) {
                return false;
            }

            // A null Phenix event is not wrapped, so each listener then receives null instead of
            // an event object. Each getter reads from the Phenix event at the moment it is called.
            ImageRequestFailEvent imageRequestFailEvent = event == null ? null : new ImageRequestFailEvent() {

                @Override
                public String getUrl() {
                    return event.getUrl();
                }

                @Override
                public String getHttpMessage() {
                    return event.getHttpMessage();
                }

                @Override
                public int getHttpCode() {
                    return event.getHttpCode();
                }

                @Override
                public int getResultCode() {
                    return event.getResultCode();
                }

            };

            for (ImageRequestListener requestListener : requestListeners) {
                requestListener.onImageRequestFail(imageRequestFailEvent);
            }

            return true;
        }
    }

    public static class PhenixRequestSuccListener implements IPhenixListener<SuccPhenixEvent> {

        List<ImageRequestListener> requestListeners;

        public PhenixRequestSuccListener(List<ImageRequestListener> requestListeners) {
            this.requestListeners = requestListeners;
        }

        @Override
        public boolean onHappen(final SuccPhenixEvent event) {
            if (requestListeners == null) {
                return false;
            }

            // As in the fail adapter, a null Phenix event reaches every listener as a null success
            // event.
            ImageRequestSuccessEvent successEvent = event == null ? null : new ImageRequestSuccessEvent() {
                // Cached on the first getDrawable call, so later calls return the same drawable
                // without asking the event again.
                private Drawable mDrawable;

                @Override
                public String getUrl() {
                    return event.getUrl();
                }

                @Override
                public Drawable getDrawable() {
                    if (mDrawable == null) {
                        mDrawable = event.getDrawable();
                    }
                    return mDrawable;
                }

                @Override
                public boolean isAnimatedImageDrawable() {
                    getDrawable();
                    return false;
                }

                @Override
                public void setAnimatedLoopListener(AnimatedLoopListener loopListener) {
                    if (loopListener != null) {
                        getDrawable();
                    }
                }

                @Override
                public void setMaxLoopCount(int max) {
                    getDrawable();
                }

                @Override
                public void startAnimated() {
                    getDrawable();
                }

                @Override
                public void stopAnimated() {
                    getDrawable();
                }
            };

            for (ImageRequestListener requestListener : requestListeners) {
                requestListener.onImageRequestSuccess(successEvent);
            }

            return true;
        }
    }
}
