/*
 * Chainable dialog builder whose setCustomView hands the view and the wrapFlatButtons flag to the
 * inherited mBuilder.
 */
package unnamed;

import android.content.Context;
import android.view.View;

public class DialogBuilderView extends BaseDialog<DialogBuilderView> {

    public DialogBuilderView(Context context) {
        super(context);
    }

    public DialogBuilderView setCustomView(View viewer, boolean wrapFlatButtons) {
        mBuilder.customView(viewer, wrapFlatButtons);
        return this;
    }
}
