/*
 * Builds a plain vertical list of zip code suggestions for the popup that hosts it. The rows come
 * from a copy of the shared suggestion list in LocalDataUtils, narrowed by the keyword the
 * launching intent carries. A tap ends the host with RESULT_OK and the chosen text under
 * "zipCodeSelect".
 */
package android.alibaba.member.address.fragment;

import android.alibaba.member.address.adapter.ZipCodeSuggestionAdapter;
import android.alibaba.member.util.LocalDataUtils;
import android.alibaba.support.base.fragment.ParentBaseFragment;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Lists the zip codes suggested for the form's city (LocalDataUtils.zipCodeSuggestionList),
 * filtered by the zip typed so far ("searchKeyword"); the one tapped goes back as "zipCodeSelect".
 */
public class ZipCodeSuggestionFragment extends ParentBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // The list is copied into a new ArrayList, so whatever the adapter does with its list
        // never reaches the shared LocalDataUtils.zipCodeSuggestionList.
        ZipCodeSuggestionAdapter adapter = new ZipCodeSuggestionAdapter(new ArrayList<>(LocalDataUtils.zipCodeSuggestionList));
        // A missing activity, a missing intent and a missing extra all end as an empty keyword.
        Intent intent = getActivity() == null ? null : getActivity().getIntent();
        String keyword = intent == null ? null : intent.getStringExtra("searchKeyword");
        adapter.filter(keyword == null ? "" : keyword);
        adapter.onItemClickListener = (text, index) -> {
            // A tap can arrive after the fragment has been detached; with no activity there is
            // nothing to return the result to, so the tap is dropped.
            if (getActivity() != null) {
                getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("zipCodeSelect", text));
                finishActivity();
            }
        };
        list.setAdapter(adapter);
        return list;
    }
}
