/*
 * Shows country entries in a RecyclerView, marks the row whose code matches selectedCode, and
 * hides the divider under the last row. The selected code comes from the language settings unless
 * the caller passes a country explicitly. Each holder looks up its child views in
 * createViewHolderAction. bindViewHolderAction then fills them in without null checks on the tag
 * or divider, so lookup must happen first. A row tap forwards the holder's real position to the
 * adapter's item click listener.
 */
package unnamed;

import android.alibaba.member.sdk.pojo.CountryCodeInfo;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.i18n.base.LanguageInterface;
import com.alibaba.intl.android.material.recyclerview.adapter.RecyclerViewBaseAdapter;
import com.alibaba.intl.android.material.recyclerview.listener.OnItemClickListener;

public class CountryCodeAdapter extends RecyclerViewBaseAdapter<CountryCodeInfo> {

    /**
     * Compared case-insensitively with each item's country code; when null or empty, no row shows
     * the tag.
     */
    public String selectedCode;

    public CountryCodeAdapter(Context context, CountryCodeInfo selectedInfo) {
        super(context);
        // The stored setting is read first so there is a fallback; a non-null selectedInfo then
        // replaces it.
        selectedCode = LanguageInterface.getInstance().getSelectedCountryCode(getContext());
        if (selectedInfo != null) {
            selectedCode = selectedInfo.getCountryCode();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CountryViewHolder(getLayoutInflater().inflate(R.layout.item_country_area_layout, parent, false));
    }

    public class CountryViewHolder extends ViewHolder {

        public TextView countryName;
        public ImageView selectTag;
        public View divider;

        public CountryViewHolder(View contentView) {
            super(contentView);
        }

        @Override
        public void bindViewHolderAction(int position) {
            CountryCodeInfo codeInfo = getItem(position);
            if (codeInfo == null) {
                return;
            }

            if (countryName != null){
                countryName.setText(codeInfo.getCountryName());
            }
            // For example, selectedCode "us" still marks an item whose code is "US".
            if (TextUtils.isEmpty(selectedCode) || !selectedCode.equalsIgnoreCase(codeInfo.getCountryCode())) {
                selectTag.setVisibility(View.GONE);
            } else {
                selectTag.setVisibility(View.VISIBLE);
            }
            // Only the final row drops its divider; with 10 items, only position 9 hides it.
            if (position == getItemCount() - 1) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void createViewHolderAction(View contentView) {
            final CountryViewHolder holder = this;
            if (contentView == null) {
                return;
            }
            countryName = contentView.findViewById(R.id.country_area_name);
            selectTag = contentView.findViewById(R.id.country_area_select_tag);
            divider = contentView.findViewById(R.id.country_area_divide_line);
            contentView.setOnClickListener(v -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(contentView, holder.getRealPosition());
                }
            });
        }

        @Override
        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            super.setOnItemClickListener(onItemClickListener);
        }
    }
}
