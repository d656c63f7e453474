/*
 * Uses reflection to null out InputMethodManager's private view fields when they hold a view from
 * the given context, so the manager stops referencing those views. Fields are read in a fixed
 * order, and the loop stops at the first view that belongs to a different context. Every failure
 * is ignored, including a missing service or a missing field.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

public class InputMethodViewCleaner {
    public static void clearInputMethodViews(Context context) {
        if(context==null)
            return;
        try {
            final InputMethodManager manager=(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

            if(manager!=null) {
                // The order matters, because a view from another context in an earlier field stops
                // the loop before later fields are checked.
                String[] viewFields = new String[]{"mCurRootView", "mServedView", "mNextServedView"};

                final Class<InputMethodManager> managerClass=(Class<InputMethodManager>) manager.getClass();

                // Clear the IMM's view references that still point at this context
                for (String fieldName : viewFields) {
                    try {
                        // A field missing from this platform's InputMethodManager throws here, and
                        // the catch below skips just that field.
                        Field declaredField = managerClass.getDeclaredField(fieldName);
                        if (!declaredField.isAccessible()) {
                            declaredField.setAccessible(true);
                        }
                        final Object view = declaredField.get(manager);
                        if(view !=null && view instanceof View) {
                            // Views are compared by Context identity; a null or non-View value
                            // moves on to the next field without ending the loop.
                            if(((View) view).getContext()==context) {
                                declaredField.set(manager, null);
                            }
                            else
                                break;
                        }
                    } catch (Exception ignored) {

                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
