/*
 * Builds the looping selling-points node, sets its list, colour, size and loop-duration
 * attributes, then creates and renders its view. The first test checks the first point, the style,
 * and the rotation as the main looper's clock moves forward. The second test covers onClone.
 * Cloning from another node of this class carries the list over. Cloning from a plain DXWidgetNode
 * leaves the list unset, and rendering then keeps the view's current text.
 */
package com.alibaba.intl.android.freeblock.ext.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.android.dinamicx.widget.DXWidgetNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The looping selling-points node: its attributes reach its view, which shows the points in turn. */
@RunWith(RobolectricTestRunner.class)
public class DXALILoopSellingPointsViewWidgetNodeTest {

    /**
     * Each point is a JSON object with a single "text" key, which is the shape this test passes to
     * the list attribute.
     */
    private static JSONArray points(String... texts) {
        JSONArray list = new JSONArray();
        for (String text : texts) {
            JSONObject point = new JSONObject();
            point.put("text", text);
            list.add(point);
        }
        return list;
    }

    /**
     * Shared setup: red text, size 24 and a 1000 ms loop duration, so the tests can step time in
     * 1000 ms units.
     */
    private static DXALILoopSellingPointsViewWidgetNode node(JSONArray list) {
        DXALILoopSellingPointsViewWidgetNode node = new DXALILoopSellingPointsViewWidgetNode();
        node.onSetListAttribute(DXALILoopSellingPointsViewWidgetNode.DXALILOOPSELLINGPOINTSVIEW_DATALIST, list);
        node.onSetIntAttribute(DXALILoopSellingPointsViewWidgetNode.DXALILOOPSELLINGPOINTSVIEW_DEFAULTTEXTCOLOR, Color.RED);
        node.onSetIntAttribute(DXALILoopSellingPointsViewWidgetNode.DXALILOOPSELLINGPOINTSVIEW_DEFAULTTEXTSIZE, 24);
        node.onSetIntAttribute(DXALILoopSellingPointsViewWidgetNode.DXALILOOPSELLINGPOINTSVIEW_LOOPDURATION, 1000);
        return node;
    }

    @Test
    public void renderedViewShowsEachPointInTurn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DXALILoopSellingPointsViewWidgetNode node = node(points("Free shipping", "Verified supplier"));
        View view = node.onCreateView(activity);
        // The view is put in the activity's content before rendering, as a view on screen would
        // be.
        FrameLayout root = new FrameLayout(activity);
        root.addView(view);
        activity.setContentView(root);

        node.onRenderView(activity, view);
        TextView text = (TextView) view;
        assertEquals("Free shipping", text.getText().toString());
        assertEquals(Color.RED, text.getCurrentTextColor());
        // getTextSize returns pixels, so the test expects the value 24 to be used as given,
        // checked within 0.01.
        assertEquals(24f, text.getTextSize(), 0.01f);

        // After one 1000 ms loop the second point shows. After another the list wraps to the
        // first, so with two points the text alternates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Verified supplier", text.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Free shipping", text.getText().toString());
    }

    @Test
    public void cloneCopiesOnlyFromTheSameKindAndAnUnsetListKeepsTheView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DXALILoopSellingPointsViewWidgetNode source = node(points("Ready to ship"));

        DXALILoopSellingPointsViewWidgetNode copy = new DXALILoopSellingPointsViewWidgetNode();
        // Cloning from a configured node of the same class must carry its list, so rendering the
        // copy shows "Ready to ship".
        copy.onClone(source, false);
        View view = copy.onCreateView(activity);
        copy.onRenderView(activity, view);
        assertEquals("Ready to ship", ((TextView) view).getText().toString());

        // A node of another kind copies nothing: no list, so the view keeps what it shows.
        DXALILoopSellingPointsViewWidgetNode other = new DXALILoopSellingPointsViewWidgetNode();
        other.onClone(new DXWidgetNode(), false);
        other.onRenderView(activity, view);
        assertEquals("Ready to ship", ((TextView) view).getText().toString());
        // The view the copy created, whose text was read as a TextView above, is the native
        // looping view class.
        assertTrue(view instanceof DXNativeLoopSellingPointsView);
    }
}
