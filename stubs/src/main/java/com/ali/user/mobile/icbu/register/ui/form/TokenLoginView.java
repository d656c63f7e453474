// Stand-in for the login SDK's TokenLoginView (written from TokenLoginPresenter's calls): the page a
// token login reports to.
package com.ali.user.mobile.icbu.register.ui.form;

import com.ali.user.mobile.icbu.base.BaseView;

public interface TokenLoginView extends BaseView {
}
