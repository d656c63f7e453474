/*
 * Wraps a platform Fragment so that route code written against ICompat can start an activity for a
 * result through that fragment.
 */
package unnamed;

import android.app.Fragment;
import android.content.Intent;
import android.nirvana.core.bus.route.compat.ICompat;
import android.os.Bundle;

public class FragmentCompat implements ICompat {

    public final Fragment fragment;

    public FragmentCompat(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        fragment.startActivityForResult(intent, requestCode, options);
    }
}
