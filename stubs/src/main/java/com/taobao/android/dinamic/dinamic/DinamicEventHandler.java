// Stand-in for the Dinamic SDK's event handler contract (com.taobao.android.dinamic.dinamic.DinamicEventHandler):
// a view event with its name argument and up to three values (and the extra argument list), a plain
// view event with its data, and the chance to prepare before events are bound to a view.
package com.taobao.android.dinamic.dinamic;

import android.view.View;

import java.util.ArrayList;

public interface DinamicEventHandler {
    void handleEvent(View view, String arg, Object obj, Object obj2, Object obj3, ArrayList arrayList);

    void handleEvent(View view, String arg, Object obj, Object obj2, Object obj3);

    void prepareBindEvent(View view, Object obj, Object obj2);

    void handleEvent(View view, Object data);
}
