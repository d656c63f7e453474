package unnamed;

import android.widget.Toast;

import com.alibaba.android.sourcingbase.SourcingBase;

/**
 * Short messages shown without a screen at hand, through the application context.
 */
public class ToastMessages {

    public static void show(String message) {
        ToastHelper.showToastWithDuration(SourcingBase.getInstance().getApplicationContext(), message, Toast.LENGTH_SHORT);
    }
}
