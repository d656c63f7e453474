// Stand-in for the login SDK's GuideLoginView: the login guide page (channel choice).
package com.ali.user.mobile.icbu.login.ui;

import com.ali.user.mobile.icbu.login.presenter.BaseLoginView;

public interface GuideLoginView extends BaseLoginView {
}
