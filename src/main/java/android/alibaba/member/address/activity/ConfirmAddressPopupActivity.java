package android.alibaba.member.address.activity;

import android.alibaba.member.address.fragment.ConfirmAddressFragment;
import android.alibaba.support.base.activity.modalpopup.BaseModalPopupActivity;

import androidx.fragment.app.Fragment;

/** The corrected-address confirmation, as a bottom popup over the address form. */
public class ConfirmAddressPopupActivity extends BaseModalPopupActivity {
    @Override
    public Fragment createFragment() {
        return new ConfirmAddressFragment();
    }
}
