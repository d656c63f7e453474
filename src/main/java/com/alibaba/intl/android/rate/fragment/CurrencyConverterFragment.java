/*
 * Runs a two-field currency converter: the user picks a source and a target currency, types an
 * amount in either field, and the other field is recomputed from the two currencies' rates. A
 * presenter created in onCreate loads the supported currencies and the current pair, and reports
 * back through onSyncSupportCurrencyConverter and onSyncCurrencyConverterFinished. That second
 * callback sets mCurrency1 and mCurrency2 and enables editing. Each field's watcher first trims
 * the input in dealText, then rewrites the opposite field while that field's watcher is detached,
 * so the two fields never recompute each other in a loop. A new currency arrives either from the
 * selection page in onActivityResult or from the bottom sheet in onCurrencyChanged, and each asks
 * the presenter to sync again with only the changed side set.
 */
package com.alibaba.intl.android.rate.fragment;

import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.base.fragment.MaterialParentBaseFragment;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.Job;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.picture.widget.LoadableImageView;
import com.alibaba.intl.android.rate.activity.CurrencyDisclaimerActivity;
import com.alibaba.intl.android.rate.cache.CurrencyConverterCache;
import com.alibaba.intl.android.rate.presenter.CurrencyConverterPresenter;
import com.alibaba.intl.android.rate.sdk.biz.BizRate;
import com.alibaba.intl.android.rate.sdk.pojo.SupportedCurrency;

import java.util.List;
import java.util.Locale;

import unnamed.ExecutorRegistry;

/**
 * Also acts as the selection action-mode callback for both amount fields. Because
 * onCreateActionMode returns false, no text-selection menu is shown on them.
 */
public class CurrencyConverterFragment extends MaterialParentBaseFragment
        implements View.OnClickListener, CurrencyBottomSheet.OnCurrencyChangedListener,
        View.OnFocusChangeListener, ActionMode.Callback {
    private static final String TAG = "CurrencyConverterFragment";

    View mViewLeft1;
    View mViewLeft2;
    LoadableImageView mCountryFlagIv1;
    LoadableImageView mCountryFlagIv2;
    TextView mCountryNameIv1;
    TextView mCountryNameIv2;
    /**
     * Fields ending in 1 belong to the source currency (mCurrency1), and fields ending in 2 belong
     * to the target currency (mCurrency2).
     */
    EditText mMoneyEt1;
    EditText mMoneyEt2;
    /**
     * Kept as fields so each can be removed and re-added around programmatic setText calls on its
     * own field.
     */
    TextWatcher mTextWatcher1;
    TextWatcher mTextWatcher2;

    /**
     * Each clear button is shown only while its field has text. onFocusChange also hides it when
     * the field loses focus.
     */
    View mViewClear1;
    View mViewClear2;

    TextView mCurrencyTipsTv;

    TextView mCurrencyDisclaimerTv;// 汇率免责声明

    /**
     * While this is null or empty, tapping either currency selector reloads the data instead of
     * opening the selection page.
     */
    List<SupportedCurrency> mSupportedCurrencyList;// 原始数据：可选币种列表

    /**
     * Both stay null until onSyncCurrencyConverterFinished receives at least two entries. Until
     * then, typing computes nothing.
     */
    SupportedCurrency mCurrency1;
    SupportedCurrency mCurrency2;
    CurrencyConverterPresenter mPresenter;

    /**
     * Tell onActivityResult which side the currency selection page answered for.
     */
    private static final int REQUEST_CURRENCY_POSITION0 = 1990;
    private static final int REQUEST_CURRENCY_POSITION1 = 1991;

    @Override
    public int getLayoutContent() {
        return R.layout.fragment_currency_converter;
    }

    /**
     * Relies on mPresenter, which onCreate has already created. Binds the views, wires the
     * listeners and starts the initial load.
     */
    @Override
    public void initBodyControl(View bodyView) {
        super.initBodyControl(bodyView);

        mViewLeft1 = bodyView.findViewById(R.id.id_layout_rate_tools_left_1);
        mViewLeft2 = bodyView.findViewById(R.id.id_layout_rate_tools_left_2);
        mViewLeft1.setOnClickListener(this);
        mViewLeft2.setOnClickListener(this);

        mCountryFlagIv1 = (LoadableImageView) bodyView.findViewById(R.id.id_image_rate_tools_country_flag_1);
        mCountryFlagIv2 = (LoadableImageView) bodyView.findViewById(R.id.id_image_rate_tools_country_flag_2);

        mCountryNameIv1 = (TextView) bodyView.findViewById(R.id.id_text_rate_tools_country_name_1);
        mCountryNameIv2 = (TextView) bodyView.findViewById(R.id.id_text_rate_tools_country_name_2);

        mTextWatcher1 = new Money1TextChangedListener();
        mTextWatcher2 = new Money2TextChangedListener();

        mMoneyEt1 = (EditText) bodyView.findViewById(R.id.id_text_rate_tools_money_num_1);
        mMoneyEt1.addTextChangedListener(mTextWatcher1);
        mMoneyEt1.setOnFocusChangeListener(this);
        // Together with onCreateActionMode returning false, this blocks the copy and paste
        // selection menu on the amount field.
        mMoneyEt1.setCustomSelectionActionModeCallback(this);

        mMoneyEt2 = (EditText) bodyView.findViewById(R.id.id_text_rate_tools_money_num_2);
        mMoneyEt2.addTextChangedListener(mTextWatcher2);
        mMoneyEt2.setOnFocusChangeListener(this);
        mMoneyEt2.setCustomSelectionActionModeCallback(this);

        mViewClear1 = bodyView.findViewById(R.id.id_image_rate_tools_clear_1);
        mViewClear2 = bodyView.findViewById(R.id.id_image_rate_tools_clear_2);
        mViewClear1.setOnClickListener(this);
        mViewClear2.setOnClickListener(this);

        mCurrencyTipsTv = (TextView) bodyView.findViewById(R.id.id_text_rate_tools_rate_text);

        // 初始化加载数据
        mPresenter.syncSupportCurrencyConverter(false);
        // Passing null for both sides requests the current pair without changing either currency.
        mPresenter.syncCurrencyConverter(null, null);

        mCurrencyDisclaimerTv = (TextView) bodyView.findViewById(R.id.id_text_rate_tools_disclaimer);
        //设置文字下划线
        mCurrencyDisclaimerTv.setPaintFlags(mCurrencyDisclaimerTv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mCurrencyDisclaimerTv.setOnClickListener(this);

        // Runs after a 200 ms delay, so the activity check is repeated before focusing field 1 and
        // asking for the soft keyboard.
        getActivity().getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isActivityAvaiable()) {
                    if (mMoneyEt1.requestFocus()) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mMoneyEt1, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }
        }, 200);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    /**
     * Ignores a null intent and any result other than RESULT_OK. The "code" and "flag_url" extras
     * update only the side named by the request code, and the presenter is asked to sync with the
     * other side passed as null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null == data) {
            return;
        }
        String code = data.getStringExtra("code");
        String url = data.getStringExtra("flag_url");
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CURRENCY_POSITION0) {
                mCountryNameIv1.setText(code);
                mCountryFlagIv1.load(url);
                mPresenter.syncCurrencyConverter(code, null);

                TrackMap trackMap = new TrackMap();
                trackMap.put("ut5", "currency=" + code);
                BusinessTrackInterface.getInstance().trackEvent(getPageInfo(), "convert_source", trackMap);
            } else if (requestCode == REQUEST_CURRENCY_POSITION1) {
                mCountryNameIv2.setText(code);
                mCountryFlagIv2.load(url);
                mPresenter.syncCurrencyConverter(null, code);

                TrackMap trackMap = new TrackMap();
                trackMap.put("ut5", "currency=" + code);
                BusinessTrackInterface.getInstance().trackEvent(getPageInfo(), "convert_target", trackMap);
            }
        }
    }

    /**
     * Each currency selector opens the selection page only once the supported list has loaded.
     * Otherwise it forces a refresh of both the list and the current pair.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.id_layout_rate_tools_left_1) {
            if (mSupportedCurrencyList == null || mSupportedCurrencyList.isEmpty()) {
                // empty 的时候，重新加载
                mPresenter.syncSupportCurrencyConverter(true);
                mPresenter.syncCurrencyConverter(null, null);

            } else {
                RouteConfig.getInstance().getRouteApi()
                        .jumpPageForResult(this, "enalibaba://currencySetting?from=converter_position0", null, REQUEST_CURRENCY_POSITION0);
            }

        } else if (view.getId() == R.id.id_layout_rate_tools_left_2) {
            if (mSupportedCurrencyList == null || mSupportedCurrencyList.isEmpty()) {
                // empty 的时候，重新加载
                mPresenter.syncSupportCurrencyConverter(true);
                mPresenter.syncCurrencyConverter(null, null);
            } else {
                RouteConfig.getInstance().getRouteApi()
                        .jumpPageForResult(this, "enalibaba://currencySetting?from=converter_position1", null, REQUEST_CURRENCY_POSITION1);
            }
        } else if (view.getId() == R.id.id_image_rate_tools_clear_1) {
            // Clearing the text fires the watcher, which also empties the other field and hides
            // both clear buttons.
            mMoneyEt1.setText("");
        } else if (view.getId() == R.id.id_image_rate_tools_clear_2) {
            mMoneyEt2.setText("");
        } else if (view.getId() == R.id.id_text_rate_tools_disclaimer) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), CurrencyDisclaimerActivity.class);
            startActivity(intent);
        }
    }

    /**
     * The presenter must exist before initBodyControl runs. This also starts a background fetch of
     * the supported currencies.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new CurrencyConverterPresenter(this, getPageInfo());
        loadTargetListForCurrentConvert();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the supported-currency cache that loadTargetListForCurrentConvert filled.
        CurrencyConverterCache.clearSupportedCurrencyCache();
    }

    /**
     * Runs on the network queue as a job tied to this fragment. It fetches the supported
     * currencies through BizRate and saves them to CurrencyConverterCache, and skips the fetch if
     * the activity is already unavailable.
     */
    private void loadTargetListForCurrentConvert() {
        TaskFactory.forSupportFragmentJob(this, new Job<List<SupportedCurrency>>() {
            @Override
            public List<SupportedCurrency> doJob() throws Exception {
                if (!isActivityAvaiable()) {
                    return null;
                }
                List<SupportedCurrency> targetList = BizRate.getInstance().getListSupportedCurrencies();
                CurrencyConverterCache.saveSupportedCurrencyCache(targetList);
                return targetList;
            }
        }).fire(ExecutorRegistry.getNetworkQueue());
    }

    /**
     * Disables both fields and blanks the target hint until onSyncCurrencyConverterFinished
     * re-enables them with valid rates. The flag is cleared with load(null) until the sync
     * supplies an icon URL. A position other than 0 or 1 still disables the fields but syncs
     * nothing.
     */
    @Override
    public void onCurrencyChanged(int position, String currencyName) {
        if (!isActivityAvaiable()) {
            return;
        }
        mMoneyEt1.setEnabled(false);
        mMoneyEt2.setEnabled(false);
        mMoneyEt2.setHint("");
        if (position == 0) {
            mCountryNameIv1.setText(currencyName);
            mCountryFlagIv1.load(null);
            mPresenter.syncCurrencyConverter(currencyName, null);

            TrackMap trackMap = new TrackMap();
            trackMap.put("ut5", "currency=" + currencyName);
            BusinessTrackInterface.getInstance().trackEvent(getPageInfo(), "convert_source", trackMap);
        } else if (position == 1) {
            mCountryNameIv2.setText(currencyName);
            mCountryFlagIv2.load(null);
            mPresenter.syncCurrencyConverter(null, currencyName);

            TrackMap trackMap = new TrackMap();
            trackMap.put("ut5", "currency=" + currencyName);
            BusinessTrackInterface.getInstance().trackEvent(getPageInfo(), "convert_target", trackMap);
        }
    }

    /**
     * Ignored when the activity is gone or the list is null. The stored list only decides what the
     * selector clicks do.
     */
    public void onSyncSupportCurrencyConverter(boolean forceRefresh, List<SupportedCurrency> supportedCurrencyList) {
        if (!isActivityAvaiable()) {
            return;
        }

        if (null == supportedCurrencyList) {
            return;
        }
        mSupportedCurrencyList = supportedCurrencyList;
    }

    // 更新右边的值
    public void updateMonkeyFor1Changed() {
        String money1 = mMoneyEt1.getText().toString();
        if (TextUtils.isEmpty(money1)) {
            // Detaching watcher 2 stops this write from triggering updateMonkeyFor2Changed and
            // recomputing field 1.
            mMoneyEt2.removeTextChangedListener(mTextWatcher2);
            mMoneyEt2.setText("");
            mMoneyEt2.addTextChangedListener(mTextWatcher2);
            mViewClear1.setVisibility(View.INVISIBLE);
            mViewClear2.setVisibility(View.INVISIBLE);
        } else {
            mViewClear1.setVisibility(View.VISIBLE);
            if (null != mCurrency1 && null != mCurrency2) {
                if (0.0 == mCurrency1.rate || 0.0 == mCurrency2.rate) {
                    // 除零错误
                    mMoneyEt2.removeTextChangedListener(mTextWatcher2);
                    mMoneyEt2.setText("");
                    mMoneyEt2.addTextChangedListener(mTextWatcher2);
                } else {
                    try {
                        double target = Double.parseDouble(money1) * mCurrency1.rate / mCurrency2.rate;
                        mMoneyEt2.removeTextChangedListener(mTextWatcher2);
                        mMoneyEt2.setText(String.format(Locale.US, "%1$.2f", target));
                        mMoneyEt2.addTextChangedListener(mTextWatcher2);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    // 更新左边的值
    public void updateMonkeyFor2Changed() {
        String money2 = mMoneyEt2.getText().toString();
        if (TextUtils.isEmpty(money2)) {
            mMoneyEt1.removeTextChangedListener(mTextWatcher1);
            mMoneyEt1.setText("");
            mMoneyEt1.addTextChangedListener(mTextWatcher1);
            mViewClear1.setVisibility(View.INVISIBLE);
            mViewClear2.setVisibility(View.INVISIBLE);
        } else {
            mViewClear2.setVisibility(View.VISIBLE);
            if (null != mCurrency1 && null != mCurrency2) {
                if (0.0 == mCurrency1.rate || 0.0 == mCurrency2.rate) {
                    // 除零错误
                    mMoneyEt1.removeTextChangedListener(mTextWatcher1);
                    mMoneyEt1.setText("");
                    mMoneyEt1.addTextChangedListener(mTextWatcher1);
                } else {
                    try {
                        double target = Double.parseDouble(money2) * mCurrency2.rate / mCurrency1.rate;
                        mMoneyEt1.removeTextChangedListener(mTextWatcher1);
                        mMoneyEt1.setText(String.format(Locale.US, "%1$.2f", target));
                        mMoneyEt1.addTextChangedListener(mTextWatcher1);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * dealText may call setText on the same field from inside onTextChanged. That re-enters this
     * watcher with the trimmed text, and afterTextChanged then recomputes from it.
     */
    public class Money1TextChangedListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            dealText(mMoneyEt1, charSequence);
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // 需要刷新mMoneyEt2的值，用mMoneyEt1的值带入公式进行计算
            updateMonkeyFor1Changed();
        }
    }

    public class Money2TextChangedListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            dealText(mMoneyEt2, charSequence);
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // 需要刷新mMoneyEt1的值，用mMoneyEt2的值带入公式进行计算
            updateMonkeyFor2Changed();
        }
    }

    /**
     * Needs at least two entries: the first becomes the source and the second the target.
     * updateMonkeyFor1Changed then recomputes field 2 from field 1 with the new rates. Non-zero
     * rates set the hints and the tip. For example, rate1 2.0 and rate2 0.5 give 4.0, so field 2
     * hints "4.00" and the tip reads "1<code1> ≈ 4.00<code2>". A zero rate leaves both fields
     * disabled and hides the tip.
     */
    public void onSyncCurrencyConverterFinished(List<SupportedCurrency> currentCurrencyList) {
        if (!isActivityAvaiable() || null == currentCurrencyList || currentCurrencyList.size() < 2) {
            return;
        }
        mCurrency1 = currentCurrencyList.get(0);
        mCountryFlagIv1.load(mCurrency1.iconUrl);
        mCountryNameIv1.setText(mCurrency1.code);
        mCurrency2 = currentCurrencyList.get(1);
        mCountryFlagIv2.load(mCurrency2.iconUrl);
        mCountryNameIv2.setText(mCurrency2.code);
        updateMonkeyFor1Changed();

        if (0.0 == mCurrency1.rate
                || 0.0 == mCurrency2.rate) {
            // 异常数据
            mMoneyEt1.setEnabled(false);
            mMoneyEt2.setEnabled(false);
            mCurrencyTipsTv.setVisibility(View.INVISIBLE);
        } else {
            // 正常数据
            double rate = mCurrency1.rate * 1.0 / mCurrency2.rate;
            // These hints use String.format without a locale, so the decimal separator follows the
            // device locale. They are display only and never parsed.
            safetySetHint(mMoneyEt1, String.valueOf(1));
            safetySetHint(mMoneyEt2, String.format("%1$.2f", rate));
            mCurrencyTipsTv.setText(String.format("Tips : 1%1$s ≈ %2$.2f%3$s", mCurrency1.code, rate, mCurrency2.code));
            mCurrencyTipsTv.setVisibility(View.VISIBLE);
            mMoneyEt1.setEnabled(true);
            mMoneyEt2.setEnabled(true);
        }
    }

    /**
     * Limits an amount to at most 9 integer digits and 2 decimal digits by removing the character
     * just typed. selectionStart is the cursor minus one, the index of that character. For
     * example, typing '4' into "1.23" gives text "1.234", pointIndex 1 and selectionStart 4. Since
     * 5 - 1 > 3, the result is "1.23". A lone "." becomes "0.". A leading zero not followed by '.'
     * is dropped one per pass, so "007" becomes "07" and then "7" on re-entry.
     */
    public void dealText(EditText editText, CharSequence s) {
        if (editText == null
                || null == s) {
            return;
        }
        // Both selection values are read before any rewrite, because setText would move them.
        int selectionStart = editText.getSelectionStart() - 1;// editText.getSelectionStart()、getSelectionEnd()发生修改后，前一个值无效
        int selectionEnd = editText.getSelectionEnd();
        try {
            String text3 = s.toString();
            String text2 = text3;
            if (TextUtils.equals(s, ".")) {// 首次的时候，输入0.,返回的结果经常有发生非0.
                text2 = "0.";
            }
            String text = s.toString();
            if (1 < text.length() && text.startsWith("0") && !text.startsWith("0.")) {// 除去001、000这种的情况
                text2 = text.substring(1, s.length());
            }
            int pointIndex = text.indexOf(".");// 检查小数点的位置
            // A point after at least one digit: the typed character is removed only when it lands
            // before the point and more than 9 integer digits already exist.
            if (0 < pointIndex) {
                if (0 <= selectionStart && selectionStart < pointIndex
                        && 9 < pointIndex) {// 插入位置小于pointIndex，若原来文字的长度大于9，则会发生修改
                    // 截掉插入之后的值
                    text2 = text.substring(0, selectionStart) + text2.substring(selectionEnd, text2.length());// 否则会出现比如：123456789
                }
            } else {
                // No point, or a point at index 0: a tenth digit is rejected. For example,
                // "1234567890" with the cursor at 10 gives selectionStart 9 and the result
                // "123456789".
                if (0 <= selectionStart && 9 < text.length()) {
                    text2 = text.substring(0, selectionStart) + text2.substring(selectionEnd, text2.length());// 否则会出现比如：123456789
                }
            }

            // More than two characters after the point means a third decimal digit, which is
            // removed.
            if (0 <= selectionStart &&
                    -1 < pointIndex
                    && 3 < text2.length() - pointIndex) {
                try {
                    text2 = text.substring(0, selectionStart) + text2.substring(selectionEnd, text2.length());
                } catch (Exception e) {
                }
            }
            // Writing only when the text changed ends the re-entry, because the second pass sees
            // valid text. The cursor goes to the end after "0.", to the removed character's
            // position when that is in range, and to the end otherwise. Any exception leaves the
            // text as typed.
            if (!TextUtils.equals(text2, text)) {
                editText.setText(text2);
                if (TextUtils.equals(s, ".")) {
                    editText.setSelection(text2.length());
                } else if (0 <= selectionStart &&
                        selectionStart < text2.length()) {
                    editText.setSelection(selectionStart);
                } else {
                    editText.setSelection(text2.length());
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * Catches only NullPointerException, so a null field just leaves its hint unset.
     */
    private void safetySetHint(EditText editText, CharSequence hint) {
        try {
            editText.setHint(hint);
        } catch (NullPointerException e) {
            // skip
        }
    }

    /**
     * Returning false cancels the selection action mode, so long-press selection on the amount
     * fields shows no menu.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    /**
     * For a field that has text, shows its clear button on focus and hides it on blur. An empty
     * field's button is left alone, because the update methods already hide it when the field is
     * emptied.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.id_text_rate_tools_money_num_1) {
            String textVal = mMoneyEt1.getText().toString();
            if (TextUtils.isEmpty(textVal)) {
            } else {
                mViewClear1.setVisibility(hasFocus ?
                        View.VISIBLE : View.INVISIBLE);
            }
        } else if (v.getId() == R.id.id_text_rate_tools_money_num_2) {
            String textVal = mMoneyEt2.getText().toString();
            if (TextUtils.isEmpty(textVal)) {
            } else {
                mViewClear2.setVisibility(hasFocus ?
                        View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Builds a new page descriptor on each call. It is used for every tracking event here and is
     * passed to the presenter.
     */
    @Override
    public PageTrackInfo getPageInfo() {
        return new PageTrackInfo("CurrencyConverter");
    }

}
