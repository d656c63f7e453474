/*
 * Lets the user choose between the address they entered and a corrected suggestion, then returns
 * the choice to the calling activity. onCreate reads the correction data from the activity's
 * intent and prepares both texts, highlighting the fields the suggestion changed. onCreateView
 * shows the two texts with two radio buttons, the suggestion checked. Every exit except closing
 * sets RESULT_OK with the selected identity, and the save button also adds a submit flag.
 */
package android.alibaba.member.address.fragment;

import android.alibaba.member.sdk.pojo.ShippingAddressInfo;
import android.alibaba.member.util.LocalDataUtils;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.base.activity.ParentBaseActivity;
import android.alibaba.support.base.fragment.ParentBaseFragment;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.DPLAppCompatRadioButton;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.button.BaseParentButton;

public class ConfirmAddressFragment extends ParentBaseFragment implements View.OnClickListener {

    private DPLAppCompatRadioButton mSuggestRB;
    private DPLAppCompatRadioButton mOriginalRB;
    private ImageView mOriginalEt;
    private ImageView mSuggestEt;
    private TextView mOriginalTv;
    private TextView mSuggestTv;
    private ImageView mCloseIV;
    private BaseParentButton mSaveBtn;
    private String originalAddress;
    private SpannableString suggestAddress;

    /**
     * Holds ORIGINAL_ADDRESS or SUGGEST_ADDRESS. It starts as SUGGEST_ADDRESS in onCreate.
     */
    private String mSelectedIdentity;

    /**
     * These values are sent back under the verifySuggestSelect extra.
     */
    public static final String ORIGINAL_ADDRESS = "original_address";
    public static final String SUGGEST_ADDRESS = "suggest_address";

    /**
     * Both edit icons use this. It sets RESULT_OK with only the selected identity, leaving out
     * submitAddress, and finishes. If there is no activity, nothing is returned.
     */
    private void editReturn(){
        Intent intent = new Intent();
        intent.putExtra("verifySuggestSelect", mSelectedIdentity);
        if(getActivity() != null){
            getActivity().setResult(Activity.RESULT_OK, intent);
            finishActivity();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fragment_zip_code_suggestion_close_iv) {
            // Closing finishes without setting a result here.
            finishActivity();
        }else if (view.getId() == R.id.item_confirm_address_original_selected_cb) {
            // Each radio click unchecks the other button in code and records the matching
            // identity.
            mSuggestRB.setChecked(false);
            mSelectedIdentity = ORIGINAL_ADDRESS;
        }else if (view.getId() == R.id.item_confirm_address_suggest_selected_cb){
            mOriginalRB.setChecked(false);
            mSelectedIdentity = SUGGEST_ADDRESS;
        }else if (view.getId() == R.id.iv_confirm_address_original_edit) {
            mSelectedIdentity = ORIGINAL_ADDRESS;
            editReturn();
        }else if(view.getId() == R.id.iv_confirm_address_suggest_edit){
            mSelectedIdentity = SUGGEST_ADDRESS;
            editReturn();
        }else if (view.getId() == R.id.activity_add_shipping_address_submit_btn) {
            Intent intent = new Intent();
            intent.putExtra("verifySuggestSelect", mSelectedIdentity);
            intent.putExtra("submitAddress", "true");
            if(getActivity() != null){
                getActivity().setResult(Activity.RESULT_OK, intent);
                finishActivity();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Input comes from the host activity's intent, so the fragment must be attached when it is
        // created.
        Intent intent = getActivity().getIntent();
        if (intent == null){
            return;
        }
        // The intent is expected to carry addressCorrectedInfo. Its source address is formatted as
        // plain text, and its corrected address is highlighted using the list of changed fields.
        ShippingAddressInfo.AddressCorrectedInfo addressCorrectedInfo = (ShippingAddressInfo.AddressCorrectedInfo) intent.getSerializableExtra("addressCorrectedInfo");
        originalAddress = LocalDataUtils.formatAddress(addressCorrectedInfo.srcAddress);
        suggestAddress = LocalDataUtils.highlightAddress(getActivity(),addressCorrectedInfo.correctedAddress, addressCorrectedInfo.changedFields);
        mSelectedIdentity = SUGGEST_ADDRESS;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_confirm_address_layout, container, false);
        mCloseIV = view.findViewById(R.id.fragment_zip_code_suggestion_close_iv);
        mCloseIV.setOnClickListener(this);
        mOriginalRB = view.findViewById(R.id.item_confirm_address_original_selected_cb);
        mOriginalRB.setOnClickListener(this);
        mSuggestRB = view.findViewById(R.id.item_confirm_address_suggest_selected_cb);
        mSuggestRB.setOnClickListener(this);
        // Checked at start so the screen matches the SUGGEST_ADDRESS default set in onCreate.
        mSuggestRB.setChecked(true);
        mOriginalEt = view.findViewById(R.id.iv_confirm_address_original_edit);
        mOriginalEt.setOnClickListener(this);
        mSuggestEt = view.findViewById(R.id.iv_confirm_address_suggest_edit);
        mSuggestEt.setOnClickListener(this);
        mSaveBtn = view.findViewById(R.id.activity_add_shipping_address_submit_btn);
        mSaveBtn.setOnClickListener(this);
        mOriginalTv = view.findViewById(R.id.tv_confirm_address_original);
        // The texts were prepared in onCreate, which runs before onCreateView, so they are ready
        // here.
        mOriginalTv.setText(originalAddress);
        mSuggestTv = view.findViewById(R.id.tv_confirm_address_suggest);
        mSuggestTv.setText(suggestAddress);
        return view;
    }

    @Override
    public PageTrackInfo getPageInfo() {
        // Uses the host activity's page info when it has one. Otherwise it creates one lazily and
        // names the page AddressForm on each call.
        if (getActivity() != null && getActivity() instanceof ParentBaseActivity){
            return ((ParentBaseActivity)getActivity()).getPageInfo();
        }
        if (mPageTrackInfo == null) {
            mPageTrackInfo = new PageTrackInfo("");
        }
        mPageTrackInfo.setPageName("AddressForm");
        return mPageTrackInfo;
    }
}
