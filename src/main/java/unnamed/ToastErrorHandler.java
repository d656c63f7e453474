/*
 * Error callback that shows an exception's localized message as a toast in the given context.
 */
package unnamed;

import android.content.Context;

import com.alibaba.intl.android.toastcompat.ToastCompat;

public class ToastErrorHandler implements android.nirvana.core.async.contracts.Error {
    public Context context;

    public ToastErrorHandler(Context context) {
        this.context = context;
    }

    @Override
    public void error(Exception exc) {
        // A null exception is ignored; duration 0 matches Android's short toast length.
        if (exc != null) {
            ToastCompat.makeText(this.context, exc.getLocalizedMessage(), 0).show();
        }
    }
}
