/*
 * Wraps an exposure event's item index, payload and duration. It keeps them in fields for the
 * getters and also publishes them through setArgs as expression values under the keys "index",
 * "data" and "duration".
 */
package com.taobao.android.dinamicx.widget.recycler.event;

import com.alibaba.fastjson.JSONObject;
import com.taobao.android.dinamicx.expression.event.DXEvent;

import java.util.HashMap;
import java.util.Map;

import unnamed.DXExprValue;

public class DXRecyclerLayoutExposeEventBase extends DXEvent {
    protected int index;
    protected Object data;
    protected long duration;

    public DXRecyclerLayoutExposeEventBase(long eventId, int index, Object data, long duration) {
        super(eventId);
        this.index = index;
        this.data = data;
        this.duration = duration;
        Map<String, DXExprValue> args = new HashMap<>();
        args.put("index", DXExprValue.ofLong(index));
        // A JSONObject payload keeps its JSON form, and any other non-null payload is wrapped as a
        // plain object. A null payload adds no "data" key at all, so expressions reading it find
        // it absent rather than null.
        if (data instanceof JSONObject) {
            args.put("data", DXExprValue.ofJSONObject((JSONObject) data));
        } else if (data != null){
            args.put("data", DXExprValue.ofObject(data));
        }
        args.put("duration", DXExprValue.ofLong(duration));
        setArgs(args);
    }

    public Object getData() {
        return data;
    }

    public long getDuration() {
        return duration;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Leaves out the payload and prints only the two numbers, for example
     * DXRecyclerLayoutExposeEventBase{index=3, duration=500}.
     */
    public String toStr() {
        return "DXRecyclerLayoutExposeEventBase{" +
                "index=" + index +
                ", duration=" + duration +
                '}';
    }
}
