// Stand-in for DinamicX's event (here in src/main/java: its arguments are the app's
// unnamed.DXExprValue): an event id and the named arguments expressions read.
package com.taobao.android.dinamicx.expression.event;

import java.util.Map;

import unnamed.DXExprValue;

public class DXEvent {
    private final long eventId;
    private Map<String, DXExprValue> args;

    public DXEvent(long eventId) {
        this.eventId = eventId;
    }

    public long getEventId() {
        return eventId;
    }

    public Map<String, DXExprValue> getArgs() {
        return args;
    }

    public void setArgs(Map<String, DXExprValue> args) {
        this.args = args;
    }
}
