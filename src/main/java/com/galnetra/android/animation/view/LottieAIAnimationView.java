/*
 * Shows a Lottie animation whose in, main and out resources come from XML attributes or the fluent
 * setters, and whose play, quit and cancel calls go to an inner LottieManager. That manager plays
 * a resource list one item at a time. It takes the head, loads a composition asynchronously by
 * resource type, shows the view and plays it, and on the animation's end moves on to the rest of
 * the list. Unavailable, unloadable or failing resources are skipped, and an empty list calls the
 * completion callback, which ends the sequence.
 */
package com.galnetra.android.animation.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnetra.android.animation.res.interfaces.LottieAIResource;
import com.galnetra.android.app.R;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieListener;

import java.util.ArrayList;
import java.util.List;

import unnamed.AIResource;
import unnamed.FileResource;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieTask;
import unnamed.RawResource;
import unnamed.StringAIResource;

public class LottieAIAnimationView extends LottieAnimationView implements AIAnimation {
    @NonNull
    final LottieManager mManager;
    /**
     * Kept for loadComposition, which the inner manager calls when loading assets, raw resources
     * and URLs.
     */
    private final Context mContext;

    /**
     * Unlike the attribute constructors, this one skips initAttrs, so no resources are set and
     * visibility is left unchanged.
     */
    public LottieAIAnimationView(Context context) {
        super(context);
        mManager = new LottieManager();
        mContext = context;
    }


    public LottieAIAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mManager = new LottieManager();
        mContext = context;
        initAttrs(context, attrs);
    }

    public LottieAIAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mManager = new LottieManager();
        mContext = context;
        initAttrs(context, attrs);
    }



    @Override
    public void cancel() {
        mManager.cancel();
    }

    @Override
    public void play() {
        mManager.play();
    }

    @Override
    public void quit() {
        mManager.quit();
    }

    public LottieAIAnimationView setAnimationListener(@NonNull AbsAIAnimationManager.AnimationListener l) {
        mManager.setListener(l);
        return this;
    }

    /**
     * Because of the cast, any LottieAIResource passed here must also be an AIResource, or a
     * ClassCastException is thrown.
     */
    public LottieAIAnimationView setInRes(@NonNull LottieAIResource r) {
        mManager.setInRes((AIResource) r);
        return this;
    }

    public LottieAIAnimationView setMainRes(@NonNull LottieAIResource r) {
        mManager.setMainRes((AIResource) r);
        return this;
    }

    public LottieAIAnimationView setOutRes(@NonNull LottieAIResource r) {
        mManager.setOutRes((AIResource) r);
        return this;
    }

    /**
     * Each element is cast into a new list, which then replaces any earlier main resources in the
     * manager.
     */
    public LottieAIAnimationView setMainRes(@NonNull List<LottieAIResource> lr) {
        List<AIResource> list = new ArrayList<>();
        for (LottieAIResource r : lr) {
            list.add((AIResource) r);
        }
        mManager.setMainResList(list);
        return this;
    }



    /**
     * For each of main, in and out, the first attribute present wins, in the order url, file name,
     * raw resource; a raw resource that cannot be resolved gets id 0. The finally block recycles
     * both typed arrays even if a read throws.
     */
    private void initAttrs(Context context, AttributeSet attrs){
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LottieAIAnimationView);
        TypedArray lottieArray = context.obtainStyledAttributes(attrs, R.styleable.LottieAnimationView);
        try{
            // Without autoplay, the view starts invisible and is shown only when the first
            // resource of a list starts playing.
            if(!typedArray.getBoolean(R.styleable.LottieAIAnimationView_lottie_autoPlay, false)){
                setVisibility(View.INVISIBLE);
            }
            // lottie main res
            if (lottieArray.hasValue(R.styleable.LottieAnimationView_lottie_url)) {
                StringAIResource res = new StringAIResource(
                        lottieArray.getString(R.styleable.LottieAnimationView_lottie_url)
                );
                mManager.setMainRes(res);
            } else if (lottieArray.hasValue(R.styleable.LottieAnimationView_lottie_fileName)) {
                FileResource res = new FileResource(
                        lottieArray.getString(R.styleable.LottieAnimationView_lottie_fileName)
                );
                mManager.setMainRes(res);
            } else if (lottieArray.hasValue(R.styleable.LottieAnimationView_lottie_rawRes)) {
                RawResource res = new RawResource(
                        lottieArray.getResourceId(R.styleable.LottieAnimationView_lottie_rawRes, 0)
                );
                mManager.setMainRes(res);
            }
            // lottie in res
            if (typedArray.hasValue(R.styleable.LottieAIAnimationView_icbu_lottie_in_url)) {
                StringAIResource res = new StringAIResource(
                        typedArray.getString(R.styleable.LottieAIAnimationView_icbu_lottie_in_url)
                );
                mManager.setInRes(res);
            } else if (typedArray.hasValue(R.styleable.LottieAIAnimationView_icbu_lottie_in_fileName)) {
                FileResource res = new FileResource(
                        typedArray.getString(R.styleable.LottieAIAnimationView_icbu_lottie_in_fileName)
                );
                mManager.setInRes(res);
            } else if (typedArray.hasValue(R.styleable.LottieAIAnimationView_icbu_lottie_in_rawRes)) {
                RawResource res = new RawResource(
                        typedArray.getResourceId(R.styleable.LottieAIAnimationView_icbu_lottie_in_rawRes, 0)
                );
                mManager.setInRes(res);
            }
            // lottie out res
            if (typedArray.hasValue(R.styleable.LottieAIAnimationView_icbu_lottie_out_url)) {
                StringAIResource res = new StringAIResource(
                        typedArray.getString(R.styleable.LottieAIAnimationView_icbu_lottie_out_url)
                );
                mManager.setOutRes(res);
            } else if (typedArray.hasValue(R.styleable.LottieAIAnimationView_icbu_lottie_out_fileName)) {
                FileResource res = new FileResource(
                        typedArray.getString(R.styleable.LottieAIAnimationView_icbu_lottie_out_fileName)
                );
                mManager.setOutRes(res);
            } else if (typedArray.hasValue(R.styleable.LottieAIAnimationView_icbu_lottie_out_rawRes)) {
                RawResource res = new RawResource(
                        typedArray.getResourceId(R.styleable.LottieAIAnimationView_icbu_lottie_out_rawRes, 0)
                );
                mManager.setOutRes(res);
            }

        } finally {
            typedArray.recycle();
            lottieArray.recycle();
        }
    }

    /**
     * As an inner class it controls the enclosing view directly; its state decides whether
     * asynchronous callbacks may still act.
     */
    public class LottieManager extends AbsAIAnimationManager {
        @Override
        public void hideView() {
            setVisibility(INVISIBLE);
        }

        @Override
        public boolean isHidden() {
            // True for both INVISIBLE and GONE.
            return getVisibility() != VISIBLE;
        }

        /**
         * Recursive and destructive: each call removes the head of the list and either plays it or
         * skips to the rest. Example: [in, main] plays in, whose end event reports in's key and
         * recurses with [main]; the final call with [] invokes l, which play passes as
         * finishAnimation.
         */
        @Override
        public void playResources(@NonNull List<AIResource> list, PlayResListListener l) {
            // Clears the end listener of the previous resource, so one end event cannot advance
            // the list twice.
            removeAllAnimatorListeners();
            if (list.isEmpty()){
                if(l != null){
                    l.onCompleteAll();
                }
                return;
            }
            // The remaining list is shared with the callbacks below, which pass it on once this
            // resource ends.
            AIResource resource = list.remove(0);
            if (!AIResource.isAvailable(resource)) {
                playResources(list, l);
                return;
            }
            // A null task means an unsupported resource type, so that resource is skipped.
            final LottieTask<LottieComposition> task = loadComposition(resource);
            if (task == null){
                playResources(list, l);
                return;
            }
            task.addListener(new LottieListener<LottieComposition>() {
                @Override
                public void onResult(LottieComposition lottieComposition) {
                    // A null result is treated like a failed load, and the resource is skipped.
                    if(lottieComposition == null){
                        playResources(list, l);
                        return;
                    }
                    setComposition(lottieComposition);
                    setRepeatCount(resource.getRepeatCount());
                    addAnimatorListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // After cancel or finishAnimation the state is none, so a late end
                            // event must not start the next resource.
                            if (mManager.getState() == State.none) {
                                return;
                            }
                            mManager.getListener().onCertainAnimationEnd(resource.getResourceKey());
                            playResources(list, l);
                        }
                    });
                    // The composition may arrive after cancel or finishAnimation; in that case it
                    // is set but never played.
                    if (mManager.getState() == State.none) {
                        return;
                    }
                    if (isHidden()) {
                        // if the animation view is invisible, show it.
                        setVisibility(View.VISIBLE);
                    }
                    // The start of each resource is reported just before playback, once the view
                    // is visible.
                    mManager.getListener().onCertainAnimationStart(resource.getResourceKey());
                    playAnimation();
                }
            }).addFailureListener(e -> {
                playResources(list, l);
                String msg = e.getMessage();
            });

        }

        @Override
        public void stopPlayback() {
            // Stops the current animation; cancel calls it between hiding the view and ending the
            // sequence.
            cancelAnimation();
        }


        /**
         * Chooses the Lottie loader by the resource's runtime type: asset file name, raw resource
         * id or URL. Unavailable resources and any other type give null, which playResources
         * treats as a skip.
         */
        @Nullable
        public final LottieTask<LottieComposition> loadComposition(@NonNull AIResource resource) {
            if (!AIResource.isAvailable(resource)) {
                return null;
            }
            if (resource instanceof FileResource) {
                String fileName = ((FileResource) resource).getFileName();
                return LottieCompositionFactory.fromAsset(mContext, fileName);
            } else if (resource instanceof RawResource) {
                int resId = ((RawResource) resource).getResourceId();
                return LottieCompositionFactory.fromRawRes(mContext, resId);
            } else if (resource instanceof StringAIResource) {
                String url = ((StringAIResource) resource).getUrl();
                return LottieCompositionFactory.fromUrl(mContext, url);
            }
            return null;
        }
    }

}
