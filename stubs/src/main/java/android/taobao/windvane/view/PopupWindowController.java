// Stand-in for WindVane's bottom pop-up menu. f() and i() are the names the project's code calls:
// i() shows the menu of the given labels over the anchor, f() hides it. Each label is a button
// tagged with its text; clicks go to the caller's listener.
package android.taobao.windvane.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class PopupWindowController {
    private final View anchor;
    private final PopupWindow window;
    public LinearLayout popupLayout;

    public PopupWindowController(Context context, View anchor, String[] labels, View.OnClickListener listener) {
        this.anchor = anchor;
        popupLayout = new LinearLayout(context);
        popupLayout.setOrientation(LinearLayout.VERTICAL);
        if (labels != null) {
            for (String label : labels) {
                Button button = new Button(context);
                button.setText(label);
                button.setTag(label);
                button.setOnClickListener(listener);
                popupLayout.addView(button);
            }
        }
        window = new PopupWindow(popupLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    }

    public void i() {
        if (anchor != null && anchor.getWindowToken() != null) {
            window.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        }
    }

    public void f() {
        window.dismiss();
    }
}
