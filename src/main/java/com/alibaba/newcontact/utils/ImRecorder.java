package com.alibaba.newcontact.utils;

import android.alibaba.track.base.model.TrackMap;
import android.content.Context;
import android.os.SystemClock;

import com.alibaba.openatm.util.ImUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records one run of a named piece of work: its arguments and the timed steps it starts; record()
 * reports them all as one monitor event named after the run.
 */
public class ImRecorder {

    private final String mName;
    private final Map<String, String> mArgs = new ConcurrentHashMap<>();
    private final List<ImRecorderData> mSteps = new CopyOnWriteArrayList<>();

    private ImRecorder(String name) {
        mName = name;
    }

    public static ImRecorder newInstance(Context context, String name) {
        return new ImRecorder(name);
    }

    public void addArgs(String key, String value) {
        if (key != null && value != null) {
            mArgs.put(key, value);
        }
    }

    /** A new timed step of this run. */
    public ImRecorderData start(String stepName) {
        ImRecorderData data = new ImRecorderData(stepName);
        mSteps.add(data);
        return data;
    }

    public void record() {
        TrackMap trackMap = new TrackMap();
        trackMap.putAll(mArgs);
        for (ImRecorderData step : mSteps) {
            trackMap.addMap(step.mName + "_cost", String.valueOf(step.getCost()));
            for (Map.Entry<String, String> e : step.mArgs.entrySet()) {
                trackMap.addMap(step.mName + "_" + e.getKey(), e.getValue());
            }
        }
        ImUtils.monitorUT(mName, trackMap);
    }

    /** One timed step: from start() to end() (ms), with its own arguments. */
    public static class ImRecorderData {
        private final String mName;
        private final Map<String, String> mArgs = new ConcurrentHashMap<>();
        private long mStart;
        private long mEnd;

        ImRecorderData(String name) {
            mName = name;
        }

        public void start() {
            mStart = SystemClock.elapsedRealtime();
        }

        public void end() {
            mEnd = SystemClock.elapsedRealtime();
        }

        public void addArgs(String key, String value) {
            if (key != null && value != null) {
                mArgs.put(key, value);
            }
        }

        long getCost() {
            return mEnd >= mStart ? mEnd - mStart : -1;
        }
    }
}
