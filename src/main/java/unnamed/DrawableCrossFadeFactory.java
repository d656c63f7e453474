/*
 * Glide transition factory that skips animation for images served from the memory cache and
 * otherwise cross-fades them, reusing one lazily built transition; the nested Builder collects the
 * duration and cross-fade flag and passes them to the constructor.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.transition.DrawableCrossFadeTransition;
import com.bumptech.glide.request.transition.NoTransition;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.request.transition.TransitionFactory;

public class DrawableCrossFadeFactory implements TransitionFactory<Drawable> {
    public final int duration;
    public final boolean crossFadeEnabled;

    /**
     * Built on first use by getTransition, then returned to every later build call that needs
     * animation.
     */
    public DrawableCrossFadeTransition cachedTransition;

    public DrawableCrossFadeFactory(int duration, boolean crossFadeEnabled) {
        this.duration = duration;
        this.crossFadeEnabled = crossFadeEnabled;
    }

    public final Transition<Drawable> getTransition() {
        if (this.cachedTransition == null) {
            this.cachedTransition = new DrawableCrossFadeTransition(this.duration, this.crossFadeEnabled);
        }

        return this.cachedTransition;
    }

    @Override
    public Transition<Drawable> build(DataSource dataSource, boolean isFirstResource) {
        // isFirstResource is ignored; only a MEMORY_CACHE source gets NoTransition, so disk or
        // network loads fade in.
        return dataSource == DataSource.MEMORY_CACHE ? NoTransition.<Drawable>get() : this.getTransition();
    }

    public static class Builder {
        public static final int DEFAULT_DURATION_MS = 300;
        public final int duration;
        public boolean crossFadeEnabled;

        public Builder() {
            // Default duration of 300 ms, equal to DEFAULT_DURATION_MS; crossFadeEnabled stays
            // false unless setCrossFadeEnabled is called.
            this(300);
        }

        public Builder(int durationMillis) {
            this.duration = durationMillis;
        }

        public DrawableCrossFadeFactory.Builder setCrossFadeEnabled(boolean isCrossFadeEnabled) {
            this.crossFadeEnabled = isCrossFadeEnabled;
            return this;
        }

        public DrawableCrossFadeFactory build() {
            return new DrawableCrossFadeFactory(this.duration, this.crossFadeEnabled);
        }
    }
}
