/*
 * Feeds the registration country list to a RecyclerView, with letter headers and click delivery.
 * The adapter keeps its own list of the models. getSectionForPosition maps a row to its
 * upper-cased initial, getPositionForSection finds the first row with that initial, and
 * onBindViewHolder shows a header only on that first row. Row clicks go through the adapter
 * itself, which reads the bound model from the row's tag and hands it to the registered listener.
 * Search uses a Filter set from outside, and China can be hidden from view without being removed
 * from the list.
 */
package com.ali.user.mobile.icbu.register.ui.countrylist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galnetra.android.app.R;
import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.icbu.register.util.CountryUtils;
import com.ali.user.mobile.rpc.register.model.RegisterCountryModel;

import java.util.ArrayList;
import java.util.List;

public class AliUserRegisterCountryListAdapter extends RecyclerView.Adapter<AliUserRegisterCountryListAdapter.MyViewHolder>
    implements SectionIndexer, Filterable, View.OnClickListener {

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, RegisterCountryModel item);
    }

    /**
     * Set through setFilter; quickSearch depends on it, so it must be set before any search.
     */
    private Filter mFilter;
    private List<String> mSections = new ArrayList();
    /**
     * Entries are copied into this list, so later changes to the caller's list are not seen.
     */
    private ArrayList<RegisterCountryModel> mRegisterCountryList = new ArrayList();
    private Context mContext;
    private String mCountryFlagBaseUrl;
    private OnRecyclerViewItemClickListener mOnItemClickListener = null;
    private boolean isExcludeChina = false;

    public AliUserRegisterCountryListAdapter(Context context,
        ArrayList<RegisterCountryModel> arrayList, boolean isExcludeChina) {
        this.mContext = context;
        this.isExcludeChina = isExcludeChina;
        // A null or empty list leaves the adapter empty.
        if ((arrayList != null) && (arrayList.size() > 0)) {
            this.mRegisterCountryList.addAll(arrayList);
        }
    }

    public Filter getFilter() {
        return this.mFilter;
    }

    public RegisterCountryModel getItem(int position) {
        // Out-of-range positions give null instead of throwing, and onBindViewHolder skips such
        // rows.
        if ((this.mRegisterCountryList != null) && (position >= 0) && (position < this.mRegisterCountryList.size())) {
            return this.mRegisterCountryList.get(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        if (this.mRegisterCountryList != null) {
            return this.mRegisterCountryList.size();
        }
        return 0;
    }

    @SuppressLint("DefaultLocale")
    public int getPositionForSection(int largeC) {
        int i = 0;
        while (i < getItemCount()) {
            RegisterCountryModel countryModel = (RegisterCountryModel) this.mRegisterCountryList.get(i);
            if ((countryModel != null) && (!TextUtils.isEmpty(countryModel.sortLetters)) &&
                (countryModel.sortLetters.toUpperCase().charAt(0) == largeC)) {
                return i;
            }
            i += 1;
        }
        return -1;
    }

    /**
     * Returns the upper-cased first char of sortLetters as an int, not an index into mSections, or
     * -1 when it is empty. For example, "b" gives 66. List.get throws for an out-of-range index.
     */
    public int getSectionForPosition(int RegisterCountryListIndex) {
        RegisterCountryModel countryModel = (RegisterCountryModel) this.mRegisterCountryList.get(RegisterCountryListIndex);
        if ((countryModel == null) || (TextUtils.isEmpty(countryModel.sortLetters))) {
            return -1;
        }
        return countryModel.sortLetters.toUpperCase().charAt(0);
    }

    public Object[] getSections() {
        return this.mSections.toArray(new String[this.mSections.size()]);
    }

    /**
     * The model comes from the tag that onBindViewHolder put on the row, so the listener gets the
     * item last bound to it.
     */
    public void onClick(View v) {
        if (this.mOnItemClickListener != null) {
            this.mOnItemClickListener.onItemClick(v, (RegisterCountryModel) v.getTag());
        }
    }

    public void quickSearch(String paramString) {
        // Requires setFilter first, since getFilter returns whatever was set, which may be null.
        getFilter().filter(paramString);
    }

    public void setArrayList(ArrayList<RegisterCountryModel> RegisterCountryList) {
        if (this.mRegisterCountryList == null) {
            this.mRegisterCountryList = new ArrayList();
        }
        // A null or empty list is ignored, so the current rows stay and no change is notified.
        if ((RegisterCountryList != null) && (RegisterCountryList.size() > 0)) {
            this.mRegisterCountryList.clear();
            this.mRegisterCountryList.addAll(RegisterCountryList);
            notifyDataSetChanged();
        }
    }

    public void setCountryFlagBaseUrl(String countryFlagBaseUrl) {
        this.mCountryFlagBaseUrl = countryFlagBaseUrl;
    }

    public void setFilter(Filter Filter) {
        this.mFilter = Filter;
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        RegisterCountryModel item = getItem(position);
        if (item == null) {
            return;
        }

        // With the exclude flag, the China row stays in the list and keeps its position, but all
        // its parts are hidden; the code is compared in lower case, so "CN" also matches.
        if (isExcludeChina && TextUtils.equals("cn", item.countryCode.toLowerCase())) {
            holder.countryLine.setVisibility(View.GONE);
            holder.countryLetterLayout.setVisibility(View.GONE);
            holder.countryLayout.setVisibility(View.GONE);
            return;
        }

        // Shows a header only on the first row of each letter. With rows "a","a","b", row 2 gives
        // 66, whose first row is 2, so the header shows; row 1 gives 65, whose first row is 0, so
        // it hides. Empty sortLetters give -1, which never matches a row, so no header appears.
        if (position == getPositionForSection(getSectionForPosition(position))) {
            holder.countryLine.setVisibility(View.VISIBLE);
            holder.countryLetterLayout.setVisibility(View.VISIBLE);
            holder.countryLetter.setText(item.sortLetters);
        } else {
            holder.countryLine.setVisibility(View.GONE);
            holder.countryLetterLayout.setVisibility(View.GONE);
            holder.countryLetter.setText(item.sortLetters);
        }
        // Made visible again because a recycled holder may last have been hidden as the China row.
        holder.countryLayout.setVisibility(View.VISIBLE);
        // The flag URL is built from the base URL and the country code, then loaded by the data
        // provider's image loader.
        DataProviderFactory.getDataProvider().getImageLoader().show(mContext, holder.countryFlag, CountryUtils.getCountryFlagUrl(mCountryFlagBaseUrl, item.countryCode));
        holder.countryFullName.setText(item.countryName);
        // The base URL is stored on the model, so the clicked item carries it to the listener.
        item.countryFlagBaseUrl = mCountryFlagBaseUrl;
        holder.itemView.setTag(item);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.aliuser_layout_activity_country_list_adapter, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        // The adapter is the click listener for every row, and onClick tells rows apart by their
        // tag.
        view.setOnClickListener(this);
        return holder;
    }

    /**
     * Holds the row's child views, looked up once for each inflated row.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout countryLayout;
        View countryLine;
        TextView countryLetter;
        ImageView countryFlag;
        TextView countryFullName;
        View countryLetterLayout;

        public MyViewHolder(View itemView) {
            super(itemView);
            countryLayout = (RelativeLayout) itemView.findViewById(R.id.aliuser_section_item_country);
            countryLine = itemView.findViewById(R.id.aliuser_item_hermes_country_line);
            countryLetter = (TextView) itemView.findViewById(R.id.aliuser_section_item_hermes_country);
            countryFlag = (ImageView) itemView.findViewById(R.id.aliuser_activity_freecall_country_img);
            countryFullName = (TextView) itemView.findViewById(R.id.aliuser_activity_freecall_country_fullname);
            countryLetterLayout = itemView.findViewById(R.id.aliuser_layout_section_item_hermes_country);
        }

    }
}
