package android.alibaba.member.address.activity;

import android.nirvana.core.bus.route.annotation.RouteScheme;
import android.view.View;

import com.galnetra.android.app.R;

import unnamed.SignInRequiredInterceptor;

/**
 * The new-address page the address list opens ("addShippingAddress"): the address form with no
 * address given, whose submit button the form can re-enable after its country rules fail to load.
 */
@RouteScheme(scheme_host = "addShippingAddress", before = SignInRequiredInterceptor.class)
public class AddShippingAddressActivity extends EditShippingAddressActivity {

    public void setSubmitBtnEnable(boolean enable) {
        View button = findViewById(R.id.activity_add_shipping_address_submit_btn);
        if (button != null) {
            button.setEnabled(enable);
        }
    }
}
