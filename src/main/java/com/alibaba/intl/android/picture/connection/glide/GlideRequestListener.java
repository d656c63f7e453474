/*
 * Each Glide outcome is copied into the shared TrackInfo: the failure's exception, or null on
 * success, plus the first model seen. Both callbacks return false, which under Glide's
 * RequestListener contract lets Glide go on to call the target. The targets in GlideTargetFactory
 * read that TrackInfo afterwards. The handlers are static, so they can be applied to any TrackInfo
 * without a listener.
 */
package com.alibaba.intl.android.picture.connection.glide;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.intl.android.picture.track.TrackInfo;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Records a Glide request's outcome in its TrackInfo; never consumes the event, so the target still
 * gets it.
 */
public class GlideRequestListener implements RequestListener<Object> {

    private final TrackInfo mTrackInfo;

    public GlideRequestListener(TrackInfo trackInfo) {
        mTrackInfo = trackInfo;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model, @NonNull Target<Object> target,
        boolean isFirstResource) {
        handleLoadFailedTrackInfo(mTrackInfo, e, model, target, isFirstResource);
        // Returning true here would stop the target's onLoadFailed, and BitmapCustomTarget's
        // listener would then never hear of the failure.
        return false;
    }

    @Override
    public boolean onResourceReady(@NonNull Object resource, @NonNull Object model, Target<Object> target,
        @NonNull DataSource dataSource, boolean isFirstResource) {
        handleResourceReadyTrackInfo(mTrackInfo, resource, model, target, dataSource, isFirstResource);
        return false;
    }

    public static void handleLoadFailedTrackInfo(TrackInfo trackInfo, GlideException e, Object model, Target<?> target,
        boolean isFirstResource) {
        if (trackInfo != null) {
            // The field is overwritten on every failure. BitmapCustomTarget.onLoadFailed reads it,
            // which works only because this listener runs before the target.
            trackInfo.throwable = e;
            // Only the first model is kept; later events on the same TrackInfo leave it as it is.
            if (trackInfo.targetObject == null) {
                trackInfo.targetObject = model;
            }
        }
    }

    public static void handleResourceReadyTrackInfo(TrackInfo trackInfo, Object resource, Object model,
        Target<?> target, DataSource dataSource, boolean isFirstResource) {
        if (trackInfo != null) {
            // The field is cleared so that a failure recorded earlier on the same TrackInfo does
            // not remain after a success.
            trackInfo.throwable = null;
            if (trackInfo.targetObject == null) {
                trackInfo.targetObject = model;
            }
        }
    }
}
