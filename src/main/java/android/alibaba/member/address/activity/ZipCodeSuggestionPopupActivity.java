package android.alibaba.member.address.activity;

import android.alibaba.member.address.fragment.ZipCodeSuggestionFragment;
import android.alibaba.support.base.activity.modalpopup.BaseModalPopupActivity;

import androidx.fragment.app.Fragment;

/** The zip code suggestions of the chosen city, as a bottom popup over the address form. */
public class ZipCodeSuggestionPopupActivity extends BaseModalPopupActivity {
    @Override
    public Fragment createFragment() {
        return new ZipCodeSuggestionFragment();
    }
}
