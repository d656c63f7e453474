// Stand-in for the login SDK's BasePresenter: a login page's presenter, started and dropped with it.
package com.ali.user.mobile.icbu.base;

public interface BasePresenter {
    void onStart();

    void onDestory();
}
