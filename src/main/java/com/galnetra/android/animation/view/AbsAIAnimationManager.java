/*
 * Drives a sequenced animation: play gathers the available in resource and main resources into a
 * new list and hands it to the subclass's playResources, which calls finishAnimation once the list
 * is drained. quit plays the out resource if it is available, and then cancel hides the view,
 * stops playback and ends the sequence. The state field is shared with subclasses, whose callbacks
 * return early when it is none. The enabled flag lets pause and resume defer a play call.
 */
package com.galnetra.android.animation.view;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import unnamed.AIResource;
import unnamed.NoOpAnimationListener;

public abstract class AbsAIAnimationManager {
    @NonNull
    public AnimationListener listener = new NoOpAnimationListener();
    @NonNull
    public final List<AIResource> mainResList = new ArrayList<>();
    public AIResource inRes;
    public AIResource outRes;

    public boolean enabled = true;
    @NonNull
    public State state = State.none;

    /**
     * Order matters: finishAnimation runs last, after the view is hidden and playback stopped, and
     * it sets state to none before notifying the listener.
     */
    public void cancel() {
        hideView();
        stopPlayback();
        finishAnimation();
    }


    public final void finishAnimation() {
        state = State.none;
        listener.onAnimationEnd();
    }

    @NonNull
    public AnimationListener getListener() {
        return listener;
    }

    @NonNull
    public State getState() {
        return state;
    }

    public abstract void hideView();

    public abstract boolean isHidden();

    public abstract void playResources(@NonNull List<AIResource> resources, PlayResListListener l);

    /**
     * don't call it directly, it will be called by abstract class itself
     */
    public abstract void stopPlayback();


    public void resume() {
        enabled = true;
        if (state == State.waiting) {
            play();
        }
    }

    /**
     * Only blocks later play calls; current playback continues.
     */
    public void pause() {
        enabled = false;
    }

    /**
     * Repeated calls while playing are ignored. Example: inRes available and a main list [a, b]
     * with b unavailable gives [inRes, a]. If nothing is available, state drops back to none with
     * no listener events.
     */
    public void play() {
        if (state == State.playing) {
            return;
        }
        state = State.playing;
        if (!enabled) {
            // started again by resume()
            state = State.waiting;
            return;
        }
        // A fresh list is built because playResources removes from it, which leaves mainResList
        // intact for the next play.
        List<AIResource> resources = new ArrayList<>();
        if (AIResource.isAvailable(inRes)) {
            resources.add(inRes);
        }
        if (!mainResList.isEmpty()) {
            for (AIResource r : mainResList) {
                if (AIResource.isAvailable(r)) {
                    resources.add(r);
                }
            }
        }
        if (resources.isEmpty()) {
            state = State.none;
            return;
        }
        listener.onAnimationStart();
        playResources(resources, this::finishAnimation);
    }

    /**
     * A hidden view ends at once with state none, without calling onAnimationEnd.
     */
    public void quit() {
        if (state == State.quiting) {
            return;
        }
        state = State.quiting;
        if (isHidden()) {
            state = State.none;
            return;
        }
        if (AIResource.isAvailable(outRes)) {
            // Must be a mutable list, since playResources removes from it; after outRes finishes,
            // cancel hides, stops and ends.
            playResources(new ArrayList<AIResource>() {
                {
                    add(outRes);
                }
            }, this::cancel);
            return;
        }
        cancel();
    }

    public void setListener(@NonNull AnimationListener listener) {
        this.listener = listener;
    }

    public void setInRes(@NonNull AIResource res) {
        inRes = res;
    }

    /**
     * Replaces the whole main list with this one resource.
     */
    public void setMainRes(@NonNull AIResource res) {
        mainResList.clear();
        mainResList.add(res);
    }

    public void setMainResList(@NonNull List<AIResource> list) {
        mainResList.clear();
        mainResList.addAll(list);
    }

    public void setOutRes(@NonNull AIResource res) {
        outRes = res;
    }

    /**
     * Start and end cover the whole sequence; the certain variants fire for each resource, with
     * its key.
     */
    public interface AnimationListener {
        void onAnimationStart();
        void onAnimationEnd();
        void onCertainAnimationStart(@NonNull String animationKey);
        void onCertainAnimationEnd(@NonNull String animationKey);
    }

    public interface PlayResListListener {
        void onCompleteAll();
    }

    public enum State {
        none, waiting, playing, quiting
    }
}
