// Stand-in for the login SDK's RegisterCountryListFragment: the register form's region list. It
// lists the regions the device knows (ISO codes with their names in the page's language, sorted
// and grouped by first letter; China left out when PARAM_EXCLUDE_CHINA is set) through the
// AliUserRegisterCountryListAdapter, and hands the picked one back to the form as the result's
// "PARAM_COUNTRY_DATA". Here (not in stubs/) because it uses the adapter of this tree.
package com.ali.user.mobile.icbu.register.ui.countrylist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ali.user.mobile.icbu.base.ui.BaseFragmentMaterial;
import com.ali.user.mobile.icbu.register.util.CountryUtils;
import com.ali.user.mobile.rpc.register.model.RegisterCountryModel;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;

public class RegisterCountryListFragment extends BaseFragmentMaterial {

    public static Fragment newInstance() {
        return new RegisterCountryListFragment();
    }

    static ArrayList<RegisterCountryModel> regions(Locale language) {
        ArrayList<RegisterCountryModel> list = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            RegisterCountryModel model = new RegisterCountryModel();
            model.countryCode = code;
            model.countryName = new Locale("", code).getDisplayCountry(language);
            model.sortLetters = model.countryName.isEmpty() ? "#" : model.countryName.substring(0, 1).toUpperCase(language);
            list.add(model);
        }
        Collator collator = Collator.getInstance(language);
        list.sort((a, b) -> collator.compare(a.countryName, b.countryName));
        return list;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        boolean excludeChina = getArguments() != null && getArguments().getBoolean("PARAM_EXCLUDE_CHINA", false);
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        AliUserRegisterCountryListAdapter adapter = new AliUserRegisterCountryListAdapter(inflater.getContext(),
                regions(getResources().getConfiguration().getLocales().get(0)), excludeChina);
        adapter.setCountryFlagBaseUrl(CountryUtils.DEFAULT_COUNTRY_FLAG_URL);
        adapter.setOnItemClickListener((view, item) -> {
            Activity activity = getActivity();
            if (activity != null && item != null) {
                activity.setResult(Activity.RESULT_OK, new Intent().putExtra("PARAM_COUNTRY_DATA", item));
                activity.finish();
            }
        });
        list.setAdapter(adapter);
        return list;
    }
}
