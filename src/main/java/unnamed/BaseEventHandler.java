/*
 * Lets subclasses override only the two-argument handleEvent. The six-argument form drops the
 * list, the five-argument form passes on just the view and the first object, and all defaults do
 * nothing.
 */
package unnamed;

import android.view.View;

import com.taobao.android.dinamic.dinamic.DinamicEventHandler;

import java.util.ArrayList;

public abstract class BaseEventHandler implements DinamicEventHandler {
    @Override
    public void handleEvent(View view, String arg, Object obj, Object obj2, Object obj3, ArrayList arrayList) {
        handleEvent(view, arg, obj, obj2, obj3);
    }

    @Override
    public void handleEvent(View view, String arg, Object obj, Object obj2, Object obj3) {
        handleEvent(view, obj);
    }

    @Override
    public void prepareBindEvent(View view, Object obj, Object obj2) {}

    @Override
    public void handleEvent(View view, Object data) {}
}
