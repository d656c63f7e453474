/*
 * Shows a list of shipping addresses. Each row shows the contact name, mobile number, compact
 * address, tags and a radio button. Invalid addresses are dimmed, show their invalid reason, and
 * get a delete icon instead of an edit icon. The edit button carries its row's item as a tag. One
 * shared click listener sends valid items to selectListener and invalid ones to
 * invalidItemListener. The checked row is first picked by matching selectedSnapshotId. Once
 * selectPosition is called or a radio button is tapped, the stored position decides instead.
 */
package unnamed;

import android.alibaba.member.sdk.pojo.ShippingAddressInfo;
import android.alibaba.support.func.AFunc1;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.DPLAppCompatRadioButton;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.material.recyclerview.adapter.RecyclerViewBaseAdapter;
import com.google.android.flexbox.FlexboxLayout;

/**
 * Adapter for shipping address list
 */
public class ShippingAddressAdapter extends RecyclerViewBaseAdapter<ShippingAddressInfo> {
    public AFunc1<ShippingAddressInfo> selectListener;
    public AFunc1<ShippingAddressInfo> invalidItemListener;
    /**
     * Shared by every row's edit button; the view tag must be the ShippingAddressInfo set during
     * binding.
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ShippingAddressInfo address = (ShippingAddressInfo)v.getTag();
            // Valid items go to selectListener and invalid ones to invalidItemListener; a null
            // listener means the click does nothing.
            if (!address.getInvalid()){
                if (selectListener != null)
                selectListener.call(address);
            }else {
                if (invalidItemListener != null)
                    invalidItemListener.call(address);
            }
        }
    };

    /**
     * When this is null or empty, every row's radio button is hidden.
     */
    public String selectedSnapshotId;
    /**
     * Once set to true, nothing in this adapter sets it back to false, so positional selection
     * then replaces snapshot matching for good.
     */
    public boolean hasSelection;
    /**
     * Read only while hasSelection is true.
     */
    public int selectedPosition;

    public ShippingAddressAdapter(Context context) {
        super(context);
        hasSelection = false;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so a holder is reused only for the same position.
        return position;
    }

    public void setInvalidItemListener(AFunc1<ShippingAddressInfo> invalidItemListener) {
        this.invalidItemListener = invalidItemListener;
    }

    public void setSelectListener(AFunc1<ShippingAddressInfo> selectListener) {
        this.selectListener = selectListener;
    }

    public void setSelectedSnapshotId(String selectedSnapshotId) {
        this.selectedSnapshotId = selectedSnapshotId;
    }

    public void selectPosition(int position) {
        // Marks an explicit choice and rebinds every row so that only this position shows as
        // checked.
        hasSelection = true;
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, because the RecyclerView adds the row itself.
        return new AddressViewHolder(getLayoutInflater().inflate(R.layout.item_shipping_address, parent, false));
    }

    public class AddressViewHolder extends ViewHolder {
        public LinearLayout contentLayout;
        public LinearLayout errorLayout;
        public DPLAppCompatRadioButton selectedCheckBox;
        public TextView nameView;
        public TextView telView;
        public TextView addressView;
        public ImageView editButton;
        public FlexboxLayout tagGroup;
        public TextView errorText;

        public AddressViewHolder(View view) {
            super(view);
        }

        @Override
        public void createViewHolderAction(View root) {
            contentLayout = root.findViewById(R.id.shipping_address_item_content_ll);
            errorLayout = root.findViewById(R.id.activity_shipping_address_item_error_ll);
            selectedCheckBox = root.findViewById(R.id.item_shipping_address_selected_cb);
            nameView = (TextView)(root.findViewById(R.id.item_shipping_address_name_tv));
            telView = (TextView)(root.findViewById(R.id.item_shipping_address_tel_tv));
            addressView = (TextView)(root.findViewById(R.id.item_shipping_address_tv));
            editButton = root.findViewById(R.id.item_shipping_address_edit);
            tagGroup = root.findViewById(R.id.id_shipping_address_tag_group);
            errorText = root.findViewById(R.id.activity_shipping_address_error_tv);

            editButton.setOnClickListener(onClickListener);
        }

        public final String formatMobile(@androidx.annotation.NonNull ShippingAddressInfo item) {
            // Returns the mobile number followed by a space, or "" when there is none; for example
            // "12345" gives "12345 ".
            final StringBuilder callTel = new StringBuilder();
            callTel.append(emptyIfNull(item.getMyMobileNumber()));
            if (!TextUtils.isEmpty(callTel)) {
                callTel.append(" ");
            }
            return callTel.toString();
        }

        @Override
        public void bindViewHolderAction(final int position) {
            ShippingAddressInfo item = getItem(position);
            if (item != null) {
                if (item.getInvalid()) {
                    nameView.setAlpha(0.5f);
                    telView.setAlpha(0.5f);
                    addressView.setAlpha(0.5f);
                    errorLayout.setVisibility(View.VISIBLE);
                    errorText.setText(item.getInvalidReason());
                    editButton.setImageResource(R.drawable.ic_shipping_address_item_delete);
                }else {
                    nameView.setAlpha(1f);
                    telView.setAlpha(1f);
                    addressView.setAlpha(1f);
                    errorLayout.setVisibility(View.GONE);
                    errorText.setText("");
                    editButton.setImageResource(R.drawable.ic_shipping_address_item_edit);
                }
                // Invalid addresses cannot be selected through the radio button.
                selectedCheckBox.setEnabled(!item.getInvalid());
                if (TextUtils.isEmpty(selectedSnapshotId)) {
                    selectedCheckBox.setVisibility(View.GONE);
                }else{
                    selectedCheckBox.setVisibility(View.VISIBLE);
                    boolean selected = false;
                    // Example: with snapshot id "A" and no explicit choice, a valid row whose
                    // snapshot is "A" is checked. After a tap on position 2, only position 2 is
                    // checked, whatever its snapshot id.
                    if (hasSelection) {
                        selected = (selectedPosition == position);
                    } else {
                        selected = TextUtils.equals(selectedSnapshotId, item.getMyAddressSnapshotId()) && !item.getInvalid();
                    }
                    selectedCheckBox.setChecked(selected);
                }

                // Captures this bind's position, records it as the selection, rebinds all rows and
                // then reports the click to the inherited item click listener.
                selectedCheckBox.setOnClickListener((v) -> {
                    hasSelection = true;
                    selectedPosition = position;
                    notifyDataSetChanged();
                    mOnItemClickListener.onItemClick(selectedCheckBox, getRealPosition());
                });
                setContactText(emptyIfNull(item.getMyContractPersion()), formatMobile(item));
                addressView.setText(item.getCompactShippingAddress());

                // Lets the shared click listener find this row's item.
                editButton.setTag(item);

                // tags
                tagGroup.removeAllViews();
                if (item.getMyIsDefault()) {
                    TextView textView = (TextView) LayoutInflater.from(mContext)
                            .inflate(R.layout.item_shipping_address_small_tag, tagGroup, false);
                    textView.setTextColor(mContext.getResources().getColor(R.color.color_standard_B1_6));
                    textView.setBackgroundResource(R.drawable.bg_textview_shipping_address_tag_orange_with_corner);
                    textView.setText(R.string.address_list_tag_default);
                    tagGroup.addView(textView);
                }

                if (!TextUtils.isEmpty(item.getMyTagName())) {
                    TextView textView = (TextView) LayoutInflater.from(mContext)
                            .inflate(R.layout.item_shipping_address_small_tag, tagGroup, false);
                    textView.setTextColor(mContext.getResources().getColor(R.color.color_standard_B2_6));
                    textView.setBackgroundResource(R.drawable.bg_textview_shipping_address_tag_blue_with_corner);
                    textView.setText(item.getMyTagName());
                    tagGroup.addView(textView);
                }
            }
        }

        public final String emptyIfNull(String str) {
            // Null and "" both give "", so callers never pass null text on.
            if (TextUtils.isEmpty(str)) {
                return "";
            }
            return str;
        }

        public final void setContactText(String name, String tel) {
            // Name and phone go into separate TextViews; the phone text already ends with its
            // space from formatMobile.
            nameView.setText(name);
            telView.setText(tel);
        }
    }

}
