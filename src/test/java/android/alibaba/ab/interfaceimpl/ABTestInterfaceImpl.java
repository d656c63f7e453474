package android.alibaba.ab.interfaceimpl;

import android.alibaba.ab.interfaces.ABTestInterface;
import android.content.Context;

/**
 * Test A/B module: the user is in the "show" bucket of the notification-guide experiment.
 */
public class ABTestInterfaceImpl extends ABTestInterface {

    @Override
    public void initialize(Context context) {
    }

    @Override
    public String getBucket(String experimentName) {
        return "buyer_im_push_dialog_open_old".equals(experimentName) ? "show" : null;
    }
}
