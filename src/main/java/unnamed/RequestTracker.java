package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.bumptech.glide.request.Request;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

public class RequestTracker {

    public static final String TAG = "RequestTracker";

    // Requests are held weakly so that targets which are no longer referenced do not leak.
    public final Set<Request> allRequests = Collections.newSetFromMap(new WeakHashMap<Request, Boolean>());
    /**
     * Holds queued requests strongly, so they survive until resume or clear even though
     * allRequests only holds them weakly.
     */
    public final Set<Request> pendingRequests = new HashSet<Request>();
    public boolean paused;

    /**
     * Starts tracking the given request.
     */
    @VisibleForTesting
    public void addRequest(Request request) {
        allRequests.add(request);
    }

    /**
     * Stops tracking the given request, clears it, and returns {@code true} if the
     * request was removed or is null or {@code false} if the request was not found.
     */
    public boolean removeRequest(@Nullable Request request) {
        if (request == null) {
            return true;
        }

        // Avoid short circuiting.
        boolean isOwnedByUs = allRequests.remove(request);
        boolean isPending = pendingRequests.remove(request);
        // A request found in either set counts as tracked and is cleared; the result is false only
        // when neither set held it.
        boolean willBeGarbageCollected = isOwnedByUs || isPending;

        if (willBeGarbageCollected) {
            request.clear();
        }

        return willBeGarbageCollected;
    }

    /** Clears remaining requests and prevents anything from starting new requests. */
    public void clearRequests() {
        // removeRequest removes from allRequests inside this loop, so the loop walks getSnapshot's
        // result instead of the live set.
        for (Request request : BitmapUtils.snapshot(allRequests)) {
            removeRequest(request);
        }
        pendingRequests.clear();
    }

    /** Returns {@code true} if requests are currently paused, and {@code false} otherwise. */
    public boolean isPaused() {
        return paused;
    }

    /**
     * Pauses tracking, clears any running or completed requests, and moves them to a pending list to be
     * restarted later.
     */
    public void pauseAndQueue() {
        paused = true;
        for (Request request : BitmapUtils.snapshot(allRequests)) {
            // Unlike pauseRunning, this also catches completed requests and clears them instead of
            // pausing them.
            if (request.isRunning() || request.isComplete()) {
                request.clear();
                pendingRequests.add(request);
            }
        }
    }

    /**
     * Pauses any running requests and moves them to a pending list to be restarted later.
     */
    public void pauseRunning() {
        paused = true;
        for (Request request : BitmapUtils.snapshot(allRequests)) {
            if (request.isRunning()) {
                request.pause();
                pendingRequests.add(request);
            }
        }
    }

    /**
     * Clears all requests that are neither complete nor cleared and restarts them, or queues them if paused.
     */
    public void restartRequests() {
        for (Request request : BitmapUtils.snapshot(allRequests)) {
            // Complete and already-cleared requests are left alone.
            if (!request.isComplete() && !request.isCleared()) {
                request.clear();
                if (!paused) {
                    request.begin();
                } else {
                    // Queue the request to be restarted on resume.
                    pendingRequests.add(request);
                }
            }
        }
    }

    /** Starts any paused requests. */
    public void resumeRequests() {
        paused = false;
        for (Request request : BitmapUtils.snapshot(allRequests)) {
            // Every request that is neither complete nor running is begun, whether queued or not,
            // so the pending queue is only emptied afterwards.
            if (!request.isComplete() && !request.isRunning()) {
                request.begin();
            }
        }
        pendingRequests.clear();
    }

    /**
     * Starts tracking the given request and either begins running the request immediately or, if paused,
     * clears it and adds it to a pending queue to be run later.
     */
    // 直接开启加载请求或排队等待
    public void runRequest(@NonNull Request request) {
        allRequests.add(request);
        if (!paused) {
            request.begin();
        } else {
            // A request added while paused is cleared before queueing, so it starts from scratch
            // on resume.
            request.clear();

            pendingRequests.add(request);
        }
    }

    @Override
    public String toString() {
        return super.toString() + "{numRequests=" + allRequests.size() + ", isPaused=" + paused + "}";
    }

}
