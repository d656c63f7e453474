/*
 * Plays video resources on a TextureView through a single MediaPlayer, using the same in, main and
 * out sequence as the Lottie view. The manager is paused from construction, so a play call made
 * before the surface exists waits. onSurfaceTextureAvailable attaches a Surface and resumes, which
 * starts that waiting play. For each resource the player is reset, given a data source, prepared
 * asynchronously and started once prepared; on completion it either restarts for another repeat or
 * moves on to the rest of the list.
 */
package com.galnetra.android.animation.view;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.TypedArray;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnetra.android.animation.res.interfaces.MediaAIResource;
import com.galnetra.android.app.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.AIResource;
import unnamed.RawResource;
import unnamed.StringAIResource;
import unnamed.UriResource;

public class MediaAIAnimationView extends TextureView implements AIAnimation, TextureView.SurfaceTextureListener {

    @NonNull
    private final MediaManager mManager;
    /**
     * One player is reused for every resource; playResources resets it before each one.
     */
    @NonNull
    private final MediaPlayer mMediaPlayer;
    private final Context mContext;
    @Nullable
    private Surface mSurface;

    public MediaAIAnimationView(@NonNull Context context) {
        super(context);
        mMediaPlayer = new MediaPlayer();
        mManager = new MediaManager();
        mContext = context;
        initConv();
    }

    public MediaAIAnimationView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mMediaPlayer = new MediaPlayer();
        mManager = new MediaManager();
        mContext = context;
        initConv();
        initAttrs(context, attrs);
    }

    public MediaAIAnimationView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMediaPlayer = new MediaPlayer();
        mManager = new MediaManager();
        mContext = context;
        initConv();
        initAttrs(context, attrs);
    }


    private void initConv(){
        // The surface callbacks below drive the manager's resume and pause.
        setSurfaceTextureListener(this);
        // playback waits until the surface is available
        mManager.pause();
    }

    @Override
    public void cancel() {
        mManager.cancel();
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
        // The player needs a Surface, so the SurfaceTexture is wrapped in one.
        mSurface = new Surface(surface);
        mMediaPlayer.setSurface(mSurface);
        // If play was called while paused, state is waiting, and resume starts playback now.
        mManager.resume();
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
        // Pausing first makes later play calls wait in waiting instead of using the player.
        mManager.pause();
        // The player is detached before the surface is released, so it no longer draws into it.
        // Returning true lets the TextureView release the SurfaceTexture itself.
        mMediaPlayer.setSurface(null);
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {

    }

    @Override
    public void play() {
        mManager.play();
    }

    @Override
    public void quit() {
        mManager.quit();
    }

    public MediaAIAnimationView setAnimationListener(@NonNull AbsAIAnimationManager.AnimationListener l) {
        mManager.setListener(l);
        return this;
    }

    /**
     * The argument must also be an AIResource, or the cast throws a ClassCastException.
     */
    public MediaAIAnimationView setInRes(@NonNull MediaAIResource r) {
        mManager.setInRes((AIResource) r);
        return this;
    }

    public MediaAIAnimationView setMainRes(@NonNull MediaAIResource r) {
        mManager.setMainRes((AIResource) r);
        return this;
    }

    public MediaAIAnimationView setOutRes(@NonNull MediaAIResource r) {
        mManager.setOutRes((AIResource) r);
        return this;
    }

    public MediaAIAnimationView setMainRes(@NonNull List<MediaAIResource> lr) {
        List<AIResource> list = new ArrayList<>();
        for (MediaAIResource r : lr) {
            list.add((AIResource) r);
        }
        mManager.setMainResList(list);
        return this;
    }

    /**
     * For each of main, in and out, raw resource ids take precedence over URLs; a raw resource
     * that cannot be resolved gets id 0. Unlike the Lottie view there is no autoplay attribute, so
     * visibility is left as declared.
     */
    private void initAttrs(Context context, AttributeSet attrs){
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MediaAIAnimationView);
        try{
            // media main res
            if (typedArray.hasValue(R.styleable.MediaAIAnimationView_icbu_media_rawRes)) {
                RawResource res = new RawResource(
                        typedArray.getResourceId(R.styleable.MediaAIAnimationView_icbu_media_rawRes, 0)
                );
                mManager.setMainRes(res);
            } else if (typedArray.hasValue(R.styleable.MediaAIAnimationView_icbu_media_url)) {
                StringAIResource res = new StringAIResource(
                        typedArray.getString(R.styleable.MediaAIAnimationView_icbu_media_url)
                );
                mManager.setMainRes(res);
            }
            // media in res
            if (typedArray.hasValue(R.styleable.MediaAIAnimationView_icbu_media_in_rawRes)) {
                RawResource res = new RawResource(
                        typedArray.getResourceId(R.styleable.MediaAIAnimationView_icbu_media_in_rawRes, 0)
                );
                mManager.setInRes(res);
            } else if (typedArray.hasValue(R.styleable.MediaAIAnimationView_icbu_media_in_url)) {
                StringAIResource res = new StringAIResource(
                        typedArray.getString(R.styleable.MediaAIAnimationView_icbu_media_in_url)
                );
                mManager.setInRes(res);
            }
            // media out res
            if (typedArray.hasValue(R.styleable.MediaAIAnimationView_icbu_media_out_rawRes)) {
                RawResource res = new RawResource(
                        typedArray.getResourceId(R.styleable.MediaAIAnimationView_icbu_media_out_rawRes, 0)
                );
                mManager.setOutRes(res);
            } else if (typedArray.hasValue(R.styleable.MediaAIAnimationView_icbu_media_out_url)) {
                StringAIResource res = new StringAIResource(
                        typedArray.getString(R.styleable.MediaAIAnimationView_icbu_media_out_url)
                );
                mManager.setOutRes(res);
            }

        }finally {
            typedArray.recycle();
        }

    }

    /**
     * Like the Lottie manager, an inner class that acts on the enclosing view and the shared
     * player.
     */
    public class MediaManager extends AbsAIAnimationManager {

        /**
         * Repeats left for the current resource. It is overwritten each time a new resource starts
         * and decremented by the completion listener.
         */
        public int repeatCount = 0;
        @Override
        public void hideView() {
            setVisibility(INVISIBLE);
        }

        @Override
        public boolean isHidden() {
            return getVisibility() != VISIBLE;
        }

        @Override
        public void playResources(@NonNull List<AIResource> list, PlayResListListener l) {
            // Reset returns the player to the idle state, where a new data source may be set. This
            // runs on every call, including the final one with an empty list.
            mMediaPlayer.reset();
            if (list.isEmpty()){
                if(l != null){
                    l.onCompleteAll();
                }
                return;
            }
            // Removes the head from the caller's list; the completion listener passes the rest on.
            AIResource resource = list.remove(0);
            if(!AIResource.isAvailable(resource)){
                playResources(list, l);
                return;
            }
            if (!setDataSource(resource)){
                playResources(list, l);
                return;
            }

            repeatCount = resource.getRepeatCount();
            // -1 is taken to mean endless looping.
            if(repeatCount == -1){
                mMediaPlayer.setLooping(true);
            }
            //if repeatCount = 3, media will play 4 times.
            mMediaPlayer.setOnCompletionListener(mediaPlayer -> {
                // A completion after cancel or finishAnimation is ignored, since state is none.
                if(mManager.getState() == State.none){
                    return;
                }
                // With repeatCount 2, the first two completions seek to the start and replay,
                // leaving 1 and then 0; the third reports the resource's end and recurses.
                if (repeatCount > 0){
                    repeatCount -= 1;
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                }else{
                    mManager.getListener().onCertainAnimationEnd(resource.getResourceKey());
                    playResources(list, l);
                }
            });
            // Preparation runs in the background; playback starts only from the prepared callback
            // below.
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnPreparedListener(mp -> {
                // A resource prepared after cancel is left unstarted.
                if (mManager.getState() == State.none){
                    return;
                }
                if(isHidden()){
                    setVisibility(View.VISIBLE);
                }
                mManager.getListener().onCertainAnimationStart(resource.getResourceKey());
                mMediaPlayer.start();
            });
        }

        /**
         * Stops the player; the next playResources call resets it before reuse.
         */
        @Override
        public void stopPlayback(){
            mMediaPlayer.stop();
        }


        /**
         * Returns false for an unavailable resource or when setting the source throws;
         * playResources then skips to the next resource.
         */
        public final boolean setDataSource(@NonNull AIResource resource){
            if (!AIResource.isAvailable(resource)){
                return false;
            }
            try {
                if (resource instanceof RawResource) {
                    int resId = ((RawResource) resource).getResourceId();
                    // Raw resources are read through a file descriptor with an offset and length.
                    // The descriptor is closed once setDataSource returns, which the player
                    // allows.
                    try (AssetFileDescriptor descriptor = getResources().openRawResourceFd(resId)) {
                        mMediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                    }
                } else if (resource instanceof StringAIResource) {
                    String url = ((StringAIResource) resource).getUrl();
                    mMediaPlayer.setDataSource(url);
                } else if (resource instanceof UriResource) {
                    Uri uri = ((UriResource) resource).getUri();
                    mMediaPlayer.setDataSource(mContext, uri);
                }
                return true;
            }catch (Exception e){
                String msg = e.getMessage();
                return false;
            }
        }
    }
}
