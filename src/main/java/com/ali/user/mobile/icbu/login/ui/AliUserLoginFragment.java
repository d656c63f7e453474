/*
 * Runs the password login screen. It wires the account and password fields, enables the sign-in
 * button only while both hold text, and hands login, password reset and history work to a
 * UserLoginPresenter, which reports back through the UserLoginView callbacks such as onSuccess,
 * onError and showFindPasswordAlert. Calls must come in lifecycle order: onCreate parses the
 * arguments and creates the presenter, initViews wires the views, starts the presenter and loads
 * the saved login history in the background, and onActivityCreated sets up the smart lock
 * presenter when the Play services auth class is present. The flags isDropdownAccount and
 * mCurrentSelectedAccount are shared by the history loader, the account watcher and
 * getAccountName, so a masked history account is submitted under its stored name until the user
 * edits the field. Empty hooks such as initPageViewsWithSecurity, onLoginHistoryGet, pwdCanOther
 * and beforeLoginSuccess let subclasses extend the flow.
 */
package com.ali.user.mobile.icbu.login.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.galnetra.android.app.R;
import com.ali.user.mobile.app.LoginContext;
import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.coordinator.CoordinatorWrapper;
import com.ali.user.mobile.icbu.base.ui.BaseFragmentMaterial;
import com.ali.user.mobile.icbu.base.ui.IcbuBaseActivity;
import com.ali.user.mobile.icbu.login.policy.LoginRegionPolicy;
import com.ali.user.mobile.icbu.login.presenter.BaseLoginPresenter;
import com.ali.user.mobile.icbu.login.presenter.GoogleSmartLockPresenter;
import com.ali.user.mobile.icbu.login.presenter.SmartLockService;
import com.ali.user.mobile.icbu.login.presenter.TemporarySession;
import com.ali.user.mobile.icbu.login.presenter.UserLoginPresenter;
import com.ali.user.mobile.icbu.navigation.NavigatorManager;
import com.ali.user.mobile.icbu.utils.AccountUtil;
import com.ali.user.mobile.log.ApiReferer;
import com.ali.user.mobile.log.TLogAdapter;
import com.ali.user.mobile.log.UserTrackAdapter;
import com.ali.user.mobile.model.LoginParam;
import com.ali.user.mobile.rpc.HistoryAccount;
import com.ali.user.mobile.rpc.LoginHistory;
import com.ali.user.mobile.rpc.RpcResponse;
import com.ali.user.mobile.rpc.login.model.LoginReturnData;
import com.ali.user.mobile.security.SecurityGuardManagerWraper;
import com.alibaba.fastjson.JSON;
import com.taobao.login4android.constants.LoginStatus;
import com.taobao.login4android.session.SessionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * The fragment is its own click listener for the login, reset, show-password and join views, and
 * its own focus listener for the password field. It also receives smart lock results and presenter
 * callbacks through the interfaces it implements.
 */
public class AliUserLoginFragment extends BaseFragmentMaterial implements View.OnClickListener, View.OnFocusChangeListener, SmartLockService.OnSmartLockListener, UserLoginView {

    protected static final String TAG = "AliUserLoginFragment";
    public static String UserFragmentTAG = "aliuser_login";
    protected EditText mAccountET;
    protected EditText mPasswordET;
    protected ImageView mShowPasswordIV;
    protected Button mLoginBtn;
    protected TextView mForgetPasswordTV;
    protected TextView mToastTV;
    protected ScrollView mResizeScrollLayout;
    /**
     * Holds the password field's focus listener as it was before initViews replaced it with this
     * fragment, so onFocusChange can still pass events on to it.
     */
    protected View.OnFocusChangeListener mOnOldFocusChangeListener;
    protected TextView joinForFreeTipTv;
    protected UserLoginPresenter mUserLoginPresenter;
    protected boolean isInBindMode;
    /**
     * Set only from LoginParam.isFromSNS in initParams. When it is true, initViews locks the
     * account field and hides the reset and join links.
     */
    protected boolean isFromSNS;
    /**
     * The watchers are kept in fields so that onDestroyView can remove the same instances that
     * initViews added.
     */
    protected TextWatcher mTextWatcherAccount = null;
    protected TextWatcher mTextWatcherPassword = null;

    /**
     * google一键登录使用的类
     */
    public SmartLockService mGoogleSmartLockPresenter;

    /**
     * Filled asynchronously by readAccountFromHistory and null until then. deleteAccount removes
     * entries from its list in the background.
     */
    protected LoginHistory loginHistory;
    /**
     * True while the account field shows the masked name of a history entry. During that time
     * getAccountName returns mCurrentSelectedAccount instead of the field text, and any edit
     * clears the flag.
     */
    protected boolean isDropdownAccount;
    /**
     * Starts as the PARAM_ACCOUNT argument and is overwritten by onLoginAction with the account
     * just submitted. When it is non-empty, it wins over the history entry in
     * readAccountFromHistory.
     */
    protected String mCurrentAccount;
    protected String mCurrentPassword;
    /**
     * Set from the _name_sign_in_need_smartlock_record intent extra in onActivityCreated, and only
     * when that extra is present.
     */
    protected boolean isRecordSmartLock = false;
    protected boolean mIsFromSmartLock = false;
    protected boolean mActiveLogin = false;
    /**
     * onActivityCreated passes this value to the smart lock presenter, except that a login param
     * carrying a token forces false for that call without changing this field.
     */
    protected boolean mSmartLockEnabled = true;//true就是支持，false就是不支持
    /**
     * The unmasked userInputName of the chosen history entry. The account watcher resets it to an
     * empty string when the user edits the field.
     */
    protected String mCurrentSelectedAccount;

    protected AliUserLoginActivity mAliUserLoginActivity;

    @Override
    public int getLayoutContent() {
        return R.layout.aliuser_fragment_user_login;
    }

    /**
     * Runs on the inflated layout after onCreate, so mUserLoginPresenter already exists when
     * onStart is called below.
     */
    @Override
    public void initViews(View v) {

        super.initViews(v);

        mAttachedActivity.setContainerBackground(R.color.accio_surface_1);
        isDropdownAccount = false;
        // The watcher fields are null until this runs, so it must come before the
        // addTextChangedListener calls.
        initTextWatcher();
        mResizeScrollLayout = (ScrollView) v.findViewById(R.id.aliuser_id_container_frag_member_signin);
        mToastTV = (TextView) v.findViewById(R.id.aliuser_id_toast_frag_member_signin);
        mAccountET = (EditText) v.findViewById(R.id.aliuser_id_account_frag_member_signin_et);
        mAccountET.setSingleLine();
        mAccountET.addTextChangedListener(mTextWatcherAccount);

        mPasswordET = (EditText) v.findViewById(R.id.aliuser_id_password_frag_member_signin_et);
        mPasswordET.setTransformationMethod(PasswordTransformationMethod.getInstance());//设置密码不可见
        mPasswordET.addTextChangedListener(mTextWatcherPassword);
        // The old listener is saved before this fragment replaces it, so onFocusChange can forward
        // to it.
        mOnOldFocusChangeListener = mPasswordET.getOnFocusChangeListener();
        mPasswordET.setOnFocusChangeListener(this);

        Typeface mTypeface = Typeface.SANS_SERIF;
        mAccountET.setTypeface(mTypeface);
        mPasswordET.setTypeface(mTypeface);

        // onCreateActionMode returns false, which stops the text-selection action mode. As a
        // result no copy, cut or paste menu appears for the password.
        mPasswordET.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
        });
        mLoginBtn = (Button) v.findViewById(R.id.aliuser_id_sign_frag_member_signin_btn);
        // The button starts disabled. checkSignInable enables it once both fields are non-empty.
        mLoginBtn.setEnabled(false);
        mForgetPasswordTV = (TextView) v.findViewById(R.id.aliuser_id_forgot_password_frag_member_signin_tv);
        mForgetPasswordTV.setPaintFlags(mForgetPasswordTV.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mShowPasswordIV = (ImageView) v.findViewById(R.id.aliuser_id_show_password_frag_member_signin_btn);

        joinForFreeTipTv = v.findViewById(R.id.aliuser_fragment_member_signin_join_for_free_tip_tv);
        // The join-for-free tip may be missing from the layout, so it is underlined and wired only
        // when found.
        if (joinForFreeTipTv != null) {
            joinForFreeTipTv.setPaintFlags(joinForFreeTipTv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            joinForFreeTipTv.setOnClickListener(this);
        }

        mShowPasswordIV.setOnClickListener(this);
        mLoginBtn.setOnClickListener(this);
        mForgetPasswordTV.setOnClickListener(this);
        // The cast assumes the host is an AliUserLoginActivity. Any other host throws
        // ClassCastException here.
        mAliUserLoginActivity = (AliUserLoginActivity) getActivity();

        // This hook is empty here and runs before the presenter starts.
        initPageViewsWithSecurity();
        mUserLoginPresenter.onStart();
        // The history loads asynchronously, so the account field may be filled some time after
        // initViews returns.
        readAccountFromHistory();

        // isFromSNS was already set by initParams during onCreate, before the views existed, so
        // hiding happens only now.
        if (isFromSNS) {
            hideForSNS();
        }

    }

    public void initTextWatcher() {
        // When the user edits a prefilled masked account, the stored unmasked name is dropped so
        // that the typed text is used. The button state is then rechecked.
        mTextWatcherAccount = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isDropdownAccount) {
                    isDropdownAccount = false;
                    mCurrentSelectedAccount = "";
                }
                checkSignInable();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        mTextWatcherPassword = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // If the watcher fires before the password field is bound, it returns without
                // touching the button.
                if (mPasswordET == null) {
                    return;
                }

                checkSignInable();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initParams();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        boolean smartLockEnabled = mSmartLockEnabled;
        LoginParam loginParam = mUserLoginPresenter.getLoginParam();
        if (loginParam != null && !TextUtils.isEmpty(loginParam.token)) {
            smartLockEnabled = false;
        }

        // Any Throwable during smart lock setup is swallowed, and the screen carries on without
        // smart lock.
        try {
            // On the first pass the presenter is created and registered, and the credential
            // request is posted to the decor view. The request is made only if there is no valid
            // session. If a presenter already exists, only its enabled flag is updated and the
            // onSmartLockShowFail hook runs.
            if (mGoogleSmartLockPresenter == null && hasGoogleDep()) {
                mGoogleSmartLockPresenter = new GoogleSmartLockPresenter(getActivity(), smartLockEnabled);

                mGoogleSmartLockPresenter.setOnSmartLockListener(this);
                getActivity().getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!SessionManager.getInstance().checkSessionValid()) {
                            mGoogleSmartLockPresenter.requestCredentials(true, false);
                        }
                    }
                });
            } else if (mGoogleSmartLockPresenter != null) {
                mGoogleSmartLockPresenter.setSmartLockEnabled(smartLockEnabled);
                onSmartLockShowFail();
            }
        } catch (Throwable e) {
        }

        // The flag changes only when the extra is present, so without it the default of false
        // stays.
        if (getActivity().getIntent().hasExtra("_name_sign_in_need_smartlock_record")) {
            isRecordSmartLock = getActivity().getIntent().getBooleanExtra("_name_sign_in_need_smartlock_record", false);
        }

    }

    @Override
    public boolean isBindMode() {
        return isInBindMode;
    }

    /**
     * Reads PARAM_LOGIN_PARAM as a JSON string and parses it with fastjson into a LoginParam, and
     * reads PARAM_ACCOUNT as a prefill. A presenter is always created, with a null param when
     * there is none.
     */
    public void initParams() {
        LoginParam loginParam = null;
        Bundle args = getArguments();
        if (args != null) {
            // The cast throws ClassCastException if the argument was stored as something other
            // than a String.
            String loginParamStr = (String)args.get("PARAM_LOGIN_PARAM");
            if (!TextUtils.isEmpty(loginParamStr)) {
                loginParam = JSON.parseObject(loginParamStr, LoginParam.class);
            }
            String accountFromArgs = args.getString("PARAM_ACCOUNT");
            if (!TextUtils.isEmpty(accountFromArgs)) {
                mCurrentAccount = accountFromArgs;
            }
        }
        mUserLoginPresenter = new UserLoginPresenter(this, loginParam);
        // Both flags are reset before the login param is applied, so a missing param means normal,
        // non-bind mode.
        isInBindMode = false;
        isFromSNS = false;
        if (loginParam != null) {
            isInBindMode = loginParam.isInBindMode;
            if (isInBindMode) {
                // This call must come after the presenter is created, so that the presenter gets
                // the token.
                setSnsToken(loginParam.snsToken, loginParam.snsType);
            }
            if (loginParam.isFromSNS) {
                isFromSNS = true;
                // During onCreate the smart lock presenter does not exist yet, so this only sets
                // mSmartLockEnabled, which onActivityCreated reads later.
                setSmartLockEnabled(false);
            }
        }
    }

    /**
     * Reads separate PARAM_SNS_TOKEN and PARAM_SNS_TYPE arguments. Only when the token is
     * non-empty does it switch to bind mode, hide the account controls and disable smart lock.
     */
    public void initSNSState() {
        if (getArguments() != null) {
            String snsToken = getArguments().getString("PARAM_SNS_TOKEN");
            String snsType = getArguments().getString("PARAM_SNS_TYPE");
            if (!TextUtils.isEmpty(snsToken)) {
                setSnsToken(snsToken, snsType);
                hideForSNS();
                setSmartLockEnabled(false);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mGoogleSmartLockPresenter != null) {
            mGoogleSmartLockPresenter.onActivityResult(requestCode, resultCode, data);
        }
        mUserLoginPresenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.aliuser_id_sign_frag_member_signin_btn) {
            // Marks this login as started by a button press, as opposed to other ways fields may
            // be filled.
            mActiveLogin = true;
            onLoginAction();
        } else if (id == R.id.aliuser_id_forgot_password_frag_member_signin_tv) {
            UserTrackAdapter.sendControlUT("Page_Login1", "Button-ResetPwd");
            onForgetPasswordAction();
        } else if (id == R.id.aliuser_id_account_clear_frag_member_signin_iv) {
            mAccountET.getEditableText().clear();
        } else if (id == R.id.aliuser_id_pswd_clear_frag_member_signin_iv) {
            mPasswordET.getEditableText().clear();
        } else if (id == R.id.aliuser_id_show_password_frag_member_signin_btn) {
            // The toggle state is kept in the view tag. A tag of null or FALSE means the password
            // is hidden, so the first tap shows it and turns the icon orange.
            int selection = mPasswordET.getSelectionEnd();
            if (v.getTag() == null || !((Boolean)v.getTag()).booleanValue()) {
                mPasswordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                mShowPasswordIV.setColorFilter(ContextCompat.getColor(getContext(), R.color.aliuser_color_orange));
                v.setTag(Boolean.TRUE);
                UserTrackAdapter.sendControlUT("Page_Login1", "Button-ShowPwd");
            } else {
                mPasswordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
                mShowPasswordIV.setColorFilter(ContextCompat.getColor(getContext(), R.color.aliuser_color_666666));
                v.setTag(Boolean.FALSE);
            }
            // The cursor position read before swapping the transformation method is put back, but
            // only when it is above zero. For example, a cursor at 5 returns to 5, while a cursor
            // at 0 is left alone.
            if (selection > 0) {
                mPasswordET.setSelection(selection);
            }
            mPasswordET.postInvalidate();
        } else if (id == R.id.aliuser_fragment_member_signin_join_for_free_tip_tv) {
            UserTrackAdapter.sendControlUT("Page_Login1", "Button-Reg");
            // The join link opens the registration page through NavigatorManager with no extra
            // data.
            NavigatorManager.getInstance().navToRegisterPage(getActivity(), null);
        }
    }

    public void setSnsToken(String snsToken, String type) {
        // Bind mode is set even when the presenter does not exist yet. In that case the token
        // itself is not stored anywhere.
        isInBindMode = true;
        if (mUserLoginPresenter != null) {
            mUserLoginPresenter.setSnsToken(snsToken, type);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mUserLoginPresenter != null) {
            mUserLoginPresenter.onDestory();
        }

        if (mGoogleSmartLockPresenter != null) {
            mGoogleSmartLockPresenter.onDestory();
        }


    }

    public void initPageViewsWithSecurity() {
    }

    /**
     * Loads the saved history in the background through SecurityGuardManagerWraper, then applies
     * it in onPostExecute. A history entry is only considered when the login param has no
     * loginAccount.
     */
    public void readAccountFromHistory() {
        new CoordinatorWrapper<>().execute(new AsyncTask<Object, Void, LoginHistory>() {

            @Override
            protected LoginHistory doInBackground(Object... params) {
                return SecurityGuardManagerWraper.getLoginHistory();
            }

            @Override
            protected void onPostExecute(final LoginHistory loginHistory) {
                AliUserLoginFragment.this.loginHistory = loginHistory;
                if (loginHistory != null && loginHistory.accountHistory != null && loginHistory.accountHistory.size() > 0) {
                    if (mUserLoginPresenter.getLoginParam() == null || (mUserLoginPresenter.getLoginParam() != null && TextUtils.isEmpty(mUserLoginPresenter.getLoginParam().loginAccount))) {
                        int lastPosition = loginHistory.index;
                        // An out-of-range saved index falls back to the last entry. For example,
                        // with 3 entries an index of -1 or 5 becomes 2.
                        if (lastPosition < 0 || lastPosition >= AliUserLoginFragment.this.loginHistory.accountHistory.size()) {
                            lastPosition = AliUserLoginFragment.this.loginHistory.accountHistory.size() - 1;
                        }
                        mCurrentSelectedAccount = AliUserLoginFragment.this.loginHistory.accountHistory.get(lastPosition).userInputName;
                        String hideAccountName = AccountUtil.hideAccount(mCurrentSelectedAccount);
                        // The masked name is shown only outside bind mode and when no explicit
                        // account is set.
                        if (!TextUtils.isEmpty(hideAccountName) && !isBindMode() && TextUtils.isEmpty(mCurrentAccount)) {
                            mAccountET.setText(hideAccountName);
                            // setText has already fired the account watcher while this flag was
                            // still false. The flag is therefore set afterwards, so it survives
                            // and getAccountName returns the unmasked name.
                            isDropdownAccount = true;
                        }
                    }
                }
                // An explicit account from the arguments or from the last attempt always replaces
                // any history prefill, even when there is no history.
                if (!TextUtils.isEmpty(mCurrentAccount)) {
                    mAccountET.setText(mCurrentAccount);
                }
                // The hook is called even when the history is null or empty.
                onLoginHistoryGet(loginHistory);
            }
        });

    }

    public void onLoginHistoryGet(LoginHistory loginHistory) {
    }

    /**
     * The field is cleared only when the removed name equals getAccountName. In dropdown mode that
     * is the stored unmasked name, not the masked text.
     */
    public void onAccountHistoryItemRemove(String item) {
        if (TextUtils.equals(getAccountName(), item)) {
            mAccountET.setText("");
            isDropdownAccount = false;
        }
    }

    /**
     * Asks the user to confirm removing a history entry, and does nothing if the activity is
     * unavailable. Confirming clears a matching account field, records the click and starts
     * deleteAccount. Cancel is given no listener.
     */
    public void onDisplayDialogErrorInfo(String resultText, final HistoryAccount item) {

        if (!isActivityAvaiable()) {
            return;
        }

        DialogInterface.OnClickListener positiveButton = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                onAccountHistoryItemRemove(item.userInputName);
                // 记录点击删除按钮动作
                UserTrackAdapter.sendControlUT("Page_Login1", "Button-DeleteUser");
                deleteAccount(item);
                TLogAdapter.e("delete", "loginAccountSelectView", null);
            }
        };

        alert(
            "",
            resultText,
            getActivity().getString(R.string.aliuser_common_ok),
            positiveButton,
            getActivity().getString(R.string.aliuser_confirm_cancel),
            null
        );

    }

    /**
     * Removes the entry from the in-memory list and from secure storage in the background, and
     * swallows any exception. Afterwards the history hook is refreshed only if the activity is
     * still active.
     */
    public void deleteAccount(final HistoryAccount historyAccount) {
        new CoordinatorWrapper<>().execute(new AsyncTask<Object, Void, Void>() {

            @Override
            protected Void doInBackground(Object... params) {
                try {
                    if (loginHistory != null) {
                        List<HistoryAccount> list = loginHistory.accountHistory;
                        if (list != null && list.size() > 0) {
                            loginHistory.accountHistory.remove(historyAccount);
                        }
                    }
                    SecurityGuardManagerWraper.removeHistoryAccount(historyAccount);
                } catch (Exception e) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (isActive()) {
                    onLoginHistoryGet(loginHistory);
                }
            }
        });

    }

    public void checkSignInable() {
        // Runs on every change to either field.
        mLoginBtn.setEnabled(getLoginEnable());
    }

    /**
     * The raw text is checked without trimming. An account of three spaces therefore enables the
     * button, but onLoginAction trims it to empty and returns without logging in.
     */
    public boolean getLoginEnable() {
        String account = mAccountET.getText().toString();
        String pwd = mPasswordET.getText().toString();
        return !TextUtils.isEmpty(account) && !TextUtils.isEmpty(pwd);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The saved listener is forwarded only after both fields are bound.
        if (mAccountET != null && mPasswordET != null) {
            if (mOnOldFocusChangeListener != null) {
                mOnOldFocusChangeListener.onFocusChange(v, hasFocus);
            }
        }
    }

    @Override
    public void onError(RpcResponse rpcResponse) {//处理失败
        // Failure handling is left entirely to the presenter.
        mUserLoginPresenter.onLoginFail(rpcResponse);
    }

    @Override
    public void onSuccess(String type, RpcResponse response) {//处理成功
        // The region policy runs first. A blocked result resets the login flag, hides the loading
        // indicator, shows the mismatch alert and stops before the presenter sees success.
        LoginReturnData returnData = response == null ? null : (LoginReturnData) response.returnValue;
        if (LoginRegionPolicy.shouldBlock(type, returnData)) {
            LoginStatus.resetLoginFlag();
            dismissLoading();
            LoginRegionMismatchAlert.show(getBaseActivity());
            return;
        }

        // On success the presenter finishes the login, and smart lock is asked to save the account
        // name and the current password text. On failure only the loading indicator is hidden.
        LoginResultCallback callback = new LoginResultCallback() {
            @Override
            public void onSuccess() {
                dismissLoading();
                mUserLoginPresenter.onLoginSuccess(type, response);
                if (mGoogleSmartLockPresenter != null) {
                    mGoogleSmartLockPresenter.saveCredentialIfConnected(getAccountName(),
                            mPasswordET.getText().toString());
                }
            }

            @Override
            public void onFail() {
                dismissLoading();
            }
        };

        TemporarySession temporarySession = BaseLoginPresenter.createTemporarySession(response);
        // beforeLoginSuccess decides when, and whether, the callback fires.
        beforeLoginSuccess(temporarySession, callback);
    }

    /**
     * 登录成功前做的操作
     */
    public void beforeLoginSuccess(TemporarySession temporarySession, LoginResultCallback callback) {
        // By default success goes through at once. An override must call onSuccess or onFail on
        // the callback, because only those calls hide the loading indicator.
        callback.onSuccess();
    }

    /**
     * Completion contract that beforeLoginSuccess uses to resume or abort the success path.
     */
    public interface LoginResultCallback {

        void onSuccess();

        void onFail();
    }

    /**
     * Returns the stored history name while the masked prefill is untouched. Otherwise it returns
     * the trimmed field text.
     */
    public String getAccountName() {
        if (isDropdownAccount) {
            return mCurrentSelectedAccount;
        }
        return mAccountET.getText().toString().trim();
    }

    /**
     * This hook is passed to fetchUrlAndToWebView to mark phone accounts, and is always false
     * here.
     */
    public boolean isPhoneAccount(String accountName) {
        return false;
    }

    public void onForgetPasswordAction() {
        String accountName = getAccountName();
        mUserLoginPresenter.fetchUrlAndToWebView(mAttachedActivity, accountName, this.isPhoneAccount(accountName));
    }

    /**
     * Reads the trimmed account and password and returns silently if either is empty. It then
     * hides the keyboard, builds the login param, and tags it with a pwdLogin trace ID before
     * calling login.
     */
    public void onLoginAction() {
        mCurrentAccount = getAccountName();
        mCurrentPassword = mPasswordET.getText().toString().trim();
        if (TextUtils.isEmpty(mCurrentAccount) || TextUtils.isEmpty(mCurrentPassword)) {
            return;
        }
        if (mActivityHelper != null) {
            mActivityHelper.hideInputMethod();
        }
        mUserLoginPresenter.buildLoginParam(mCurrentAccount, mCurrentPassword, getAgreements());
        // Tracing runs only when buildLoginParam produced a param, but login is called either way.
        // The trace ID is sent in both tracking events, and the start time goes to LoginContext.
        if (mUserLoginPresenter.getLoginParam() != null) {
            mUserLoginPresenter.getLoginParam().traceId = ApiReferer.generateTraceId("pwdLogin", getPageName());
            mUserLoginPresenter.getLoginParam().loginSourceType = "pwdLogin";
            mUserLoginPresenter.getLoginParam().loginSourcePage = getPageName();
            Map<String, String> traceIdMap = new HashMap<String, String>();
            traceIdMap.put("sdkTraceId", mUserLoginPresenter.getLoginParam().traceId + "");
            UserTrackAdapter.sendControlUT(getPageName(), "loginAction", "", "pwdLogin", traceIdMap);
            LoginContext.sSingleLoginStartTime = System.currentTimeMillis();
            Properties properties = new Properties();
            properties.setProperty("sdkTraceId", mUserLoginPresenter.getLoginParam().traceId + "");
            properties.setProperty("monitor", "T");
            properties.setProperty("site", DataProviderFactory.getDataProvider().getSite() + "");
            properties.setProperty("loginId", mCurrentAccount + "");
            UserTrackAdapter.sendUT("Page_Account_Extend", "single_login_commit", "", "pwdLogin", properties);
        }

        mUserLoginPresenter.login();
    }

    /**
     * This hook supplies agreement data to buildLoginParam, and is null here.
     */
    public List<String> getAgreements() {
        return null;
    }

    /**
     * This layout hook is used for history account rows.
     */
    public int getHistoryAccountView() {
        return R.layout.aliuser_item_account_name_auto_image;
    }

    public int getHistoryAccountDropDownView() {
        return R.layout.aliuser_item_account_name_auto;
    }

    /**
     * This hook receives the server extMap when the code group is pwdCanOther, and is empty here.
     */
    public void pwdCanOther(Map<String, String> returns) {

    }

    @Override
    public void showFindPasswordAlert(LoginParam loginParam, RpcResponse<LoginReturnData> rpcResponse) {
        if (rpcResponse == null) {
            return;
        }

        if ("pwdCanOther".equals(rpcResponse.codeGroup)) {
            LoginReturnData loginReturnData = rpcResponse.returnValue;
            if (loginReturnData != null && loginReturnData.extMap != null) {
                pwdCanOther(loginReturnData.extMap);
                return;
            }
        }

        final LoginParam tempLoginParam = loginParam;
        String title = "";
        String msg = rpcResponse.message;
        String posBtnLabel = null;
        // Without a matching case, posBtnLabel and callbackFindPwd stay null, so the alert has
        // only the OK button.
        String negBtnLabel = getResources().getString(R.string.aliuser_common_ok);
        DialogInterface.OnClickListener callbackFindPwd = null;

        if (!TextUtils.isEmpty(rpcResponse.codeGroup) && tempLoginParam != null && TextUtils.equals("pwdCanEmail", rpcResponse.codeGroup)) {
            String emailInfo = "";
            LoginReturnData loginReturnData = rpcResponse.returnValue;
            // If the extMap is missing, the title stays empty, the server message is used and the
            // email stays an empty string.
            if (loginReturnData != null && loginReturnData.extMap != null) {
                title = loginReturnData.extMap.get("dialogTitle");
                msg = rpcResponse.returnValue.extMap.get("dialogContent");
                emailInfo = rpcResponse.returnValue.extMap.get("maskEmail");
                // When the server sends no masked email, the current account name is passed
                // instead.
                if (TextUtils.isEmpty(emailInfo)) {
                    emailInfo = getAccountName();
                }
            }
            posBtnLabel = getResources().getString(R.string.aliuser_verify_code_login);
            negBtnLabel = getResources().getString(R.string.aliuser_try_again);
            final String tempEmail = emailInfo;

            callbackFindPwd = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UserTrackAdapter.sendControlUT("Page_Login1", "Button-Alert-Email");
                    // The presenter's current login param is serialized, not the tempLoginParam
                    // copy.
                    String loginParamJson = JSON.toJSONString(mUserLoginPresenter.getLoginParam());
                    NavigatorManager.getInstance().navToEmailLoginPage(getActivity(), loginParamJson, tempEmail);
                    dismissAlertDialog();
                }
            };
        } else if (!TextUtils.isEmpty(rpcResponse.codeGroup) && tempLoginParam != null && !TextUtils.isEmpty(tempLoginParam.loginType)
                && (TextUtils.equals("pwdError", rpcResponse.codeGroup)
                || TextUtils.equals("noRecord", rpcResponse.codeGroup))) {
            posBtnLabel = getResources().getString(R.string.aliuser_alert_findpwd);
            callbackFindPwd = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UserTrackAdapter.sendControlUT("Page_Login1", "Button-Alert-ResetPwd");
                    // The reset URL is fetched for the account that was submitted, not for the
                    // field text as it is now.
                    String accountName = tempLoginParam.loginAccount;
                    mUserLoginPresenter.fetchUrlAndToWebView(mAttachedActivity, accountName, isPhoneAccount(accountName));
                    dismissAlertDialog();
                }
            };
        }

        // The negative button always closes the dialog and clears the password. Clearing the
        // password also disables the sign-in button through the watcher.
        DialogInterface.OnClickListener callbackTryAgain = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissAlertDialog();
                onPwdError();
            }
        };

        alert(title, msg,
            posBtnLabel, callbackFindPwd,
            negBtnLabel, callbackTryAgain);
    }

    @Override
    public void onPwdError() {
        mPasswordET.setText("");
    }

    /**
     * This page name is used for tracing and tracking events.
     */
    public String getPageName() {
        return "Page_Login1";
    }

    @Override
    public void onResume() {
        super.onResume();
        updatePageName();
    }

    public void updatePageName() {
        // The app_language value is Locale.toString(), for example en_US. When no locale is
        // available, the argument map stays null.
        Locale locale = DataProviderFactory.getDataProvider().getCurrentLanguage();
        Map<String, String> arg = null;
        if (locale != null) {
            arg = new HashMap<String, String>();
            arg.put("app_language", locale.toString());
        }
        UserTrackAdapter.updatePageName(getActivity(), "Page_Login1", arg);
    }

    @Override
    public void onSmartLockShowSuccess() {
    }

    @Override
    public void onSmartLockShowFail() {
    }

    @Override
    public void onSmartLockFailed(int requestCode) {
        UserTrackAdapter.sendControlUT("ICBU_Page_SmartLock", "Btn_Cancel");
    }

    @Override
    public void onSmartLockSuccess(String account, String pwd) {
        mIsFromSmartLock = true;
        mAccountET.setText(account);
        mPasswordET.setText(pwd);
        UserTrackAdapter.sendControlUT("ICBU_Page_SmartLock", "Btn_Sure");
    }

    /**
     * Probes for the Play services auth class by reflection. Any Throwable, such as
     * ClassNotFoundException, yields false.
     */
    public boolean hasGoogleDep() {
        try {
            Class.forName("com.google.android.gms.auth.api.Auth");
            return true;
        } catch (Throwable e) {
        }
        return false;

    }

    /**
     * Each view is null-checked, so this can run before initViews as well as after it.
     */
    public void hideForSNS() {
        if (mAccountET != null) {
            mAccountET.setEnabled(false);
        }
        if (mForgetPasswordTV != null) {
            mForgetPasswordTV.setVisibility(View.GONE);
        }
        if (joinForFreeTipTv != null) {
            joinForFreeTipTv.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        // Removes exactly the watcher instances that initViews added, before the base class tears
        // the view down.
        mAccountET.removeTextChangedListener(mTextWatcherAccount);
        mPasswordET.removeTextChangedListener(mTextWatcherPassword);
        super.onDestroyView();
    }

    @Override
    public void clearPasswordInput() {
        mPasswordET.setText("");
    }

    public void setAccountContent(String pwdConfigValue) {
        if (mAccountET != null) {
            mAccountET.setText(pwdConfigValue);
        }
    }

    @Override
    public void setLoginAccountInfo(String account, String password) {
        if (!TextUtils.isEmpty(account)) {
            mAccountET.setText(account);
            mAccountET.setFocusable(false);
        }
        if (!TextUtils.isEmpty(password)) {
            mPasswordET.setText(password);
            mPasswordET.setFocusable(false);
        }
    }

    public void setSmartLockEnabled(boolean smartLockEnabled) {
        // The field is always updated, and the presenter is updated only once it exists.
        mSmartLockEnabled = smartLockEnabled;
        if (mGoogleSmartLockPresenter != null) {
            mGoogleSmartLockPresenter.setSmartLockEnabled(smartLockEnabled);
        }
    }

    public ActionBar getActionBar() {
        return getSupportActionBar();
    }

    @Override
    public IcbuBaseActivity getBaseActivity() {
        return mAttachedActivity;
    }

    @Override
    public void showLoading() {
        showProgress("");
    }

    @Override
    public void dismissLoading() {
        // Skips the dismissal when the activity is gone or finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        dismissProgress();
    }

    @Override
    public void alert(String title, String message, String posLabel, DialogInterface.OnClickListener onPoTive, String negLabel, DialogInterface.OnClickListener onNegtive) {
        super.alert(title, message, posLabel, onPoTive, negLabel, onNegtive);
    }

    @Override
    public void toast(String content, int duration){
        super.toast(content, duration);
    }

    @Override
    public void dismissAlertDialog() {
        super.dismissAlertDialog();
    }

    @Override
    public boolean isActive() {
        // deleteAccount checks this before refreshing the history hook.
        return mAttachedActivity != null && !mAttachedActivity.isFinishing();
    }
    }
