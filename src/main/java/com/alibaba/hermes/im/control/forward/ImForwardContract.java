package com.alibaba.hermes.im.control.forward;

import android.content.Context;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * One tab of the forward page: its title, the page it shows for the signed-in account, a refresh
 * of its data and the checked targets handed to it.
 */
public interface ImForwardContract {

    String getTitle(Context context);

    Fragment newFragment(String selfAliId);

    void refreshData();

    void update(ArrayList<ForwardCheckedItem> checkedItems);
}
