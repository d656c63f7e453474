/*
 * Shows the list of app languages the user can switch to, applies the chosen one and relaunches
 * the main screen so the app reloads in that language. On create, a network-queue job builds the
 * list from the server's supported languages (or the locally known ones if that list is empty),
 * and the result is narrowed by the VPS policy and then by a remote disable list before it fills
 * the adapter. A tap on an item that differs from the current language stores the new language and
 * flags it as chosen by the user. The app then restarts, either directly or through a confirm
 * dialog that is dismissed at once, and the selected country and i18n format info are refreshed. A
 * main-looper handler can post this activity as a 20-second timeout, and onDestroy clears it.
 */
package com.galnetra.android.app.activity;

import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.dynamicfeature.DynamicFeatureManager;
import android.alibaba.support.dynamicfeature.DynamicFeatureRequest;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.Job;
import android.nirvana.core.bus.route.annotation.RouteScheme;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.galnetra.android.activities.BaseParentSecondaryActivity;
import com.galnetra.android.app.R;
import com.galnetra.android.dialog.AccioConfirmDialog;
import com.alibaba.android.intl.hybrid.hybridreallog.HybridRealTimeLog;
import com.alibaba.android.intl.hybrid.hybridreallog.HybridRealTimeLogLevel;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.apps.poseidon.app.adapter.AdapterSupportLanguage;
import com.alibaba.intl.android.apps.poseidon.app.boottask.languge.VpsLanguagePolicy;
import com.alibaba.intl.android.apps.poseidon.app.sdk.biz.BizAppUtil;
import com.alibaba.intl.android.apps.poseidon.app.sdk.pojo.CountryListModel;
import com.alibaba.intl.android.i18n.LanguageSetModel;
import com.alibaba.intl.android.i18n.LanguageStatus;
import com.alibaba.intl.android.i18n.base.LanguageInterface;
import com.alibaba.intl.android.i18n.language.cache.InternalCountryCache;
import com.alibaba.intl.android.i18n.language.icu.BizI18nUtil;
import com.alibaba.intl.android.i18n.language.sdk.biz.BizLanguage;
import com.alibaba.intl.android.i18n.sdk.pojo.LanguageSupport;
import com.alibaba.intl.android.rate.sdk.biz.BizRate;
import com.taobao.orange.OrangeConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;

import unnamed.PreferenceHelper;
import unnamed.ToastMessages;
import unnamed.ToastHelper;
import unnamed.ExecutorRegistry;

/**
 * 功能：切换语言设置
 * 1. 获取支持的语言列表；<br></br>
 * 2. 选择语言后切换语言；<br></br>
 * 3. 切换后，自动重启APP
 */
@RouteScheme(scheme_host = ActivityChangeLanguage.SCHEMA_HOST)
public class ActivityChangeLanguage extends BaseParentSecondaryActivity implements OnItemClickListener, Runnable {
	private final String TAG = "ActivityChangeLanguage";

	private ListView mListLanguage;

	private AdapterSupportLanguage mAdapterLanguage;

	/**
	 * Built at most once per activity instance, only on the first switch while the BizRate flag is
	 * unset.
	 */
	private AccioConfirmDialog mDialogCurrencyChange;

	/**
	 * Language in effect when the screen opened; onItemClick compares taps against it, and it is
	 * never reassigned after initBodyControl.
	 */
	private LanguageSetModel mCurrentLanguageSetModel = null;
	/**
	 * First locale of the device's system configuration, not the app's, used only as the
	 * systemLang value in tracking events.
	 */
	private Locale mSystemLocale = null;

	private ArrayList<LanguageSetModel> mListData;

	/**
	 * Request code that onActivityResult handles here instead of passing on to the superclass.
	 */
	private final int REQUEST_CODE = 257;
	private DynamicFeatureRequest currentFeatureRequest = null;

	/**
	 * Stays null until startTimer runs; pauseTimer and stopTimer set it back to null, so the next
	 * startTimer makes a new handler.
	 */
	private Handler timerHandler = null;
	public static final String SCHEMA_HOST = "change_language";

	/**
	 * Runs on the network queue and stores the country model returned for the new app language key
	 * and the currently selected country code, so the country shows in the new language.
	 */
	private void OnUpdateCountryInfo() {
		TaskFactory.forFragmentActivityJob(this, new Job<CountryListModel>() {

				@Override
				public CountryListModel doJob() throws Exception {
					// 更新当前语言下展示的国家信息
					String appLangKey = LanguageInterface.getInstance().getAppLanguageSettingKey();
					String currentCountry = InternalCountryCache.getSelectedCountryCode(ActivityChangeLanguage.this);
					CountryListModel tmpCountryList = BizAppUtil.getInstance().getMulLangCountryInfo(SCHEMA_HOST, appLangKey, currentCountry);
					BizAppUtil.getInstance().saveSelectedCountryModel(ActivityChangeLanguage.this, tmpCountryList.code, tmpCountryList.icon,
							tmpCountryList.name, tmpCountryList.phoneCode);
					return tmpCountryList;
				}
		}).execute(ExecutorRegistry.getNetworkQueue());
	}

	/**
	 * 关闭切换语言的提示弹框并直接重启APP
	 */
	private void autoConfirmSwitchDialog(final AccioConfirmDialog dialogConfirmSwitch) {
		// A null dialog is ignored, and then no restart happens through this path.
		if (null == dialogConfirmSwitch) {
			return;
		}

		// A failing dismiss is swallowed so that restart() still runs.
		try {
			dialogConfirmSwitch.dismiss();
		} catch (Throwable e) {
		}
		restart();
	}

	@Override
	public boolean enableFacebookLifecycleCallback() {
		return false;
	}

	/**
	 * ====================================================
	 *
	 * Override Methods
	 *
	 * ====================================================
	 */
	@Override
	public int getLayoutContent() {
		return R.layout.activity_change_language;
	}

	@Override
	public String getActivityNavTitle() {
		return getString(R.string.setting_language_title);
	}

	@Override
	public void initHeadControl() {
		super.initHeadControl();
	}

	@Override
	public void initBodyControl() {
		super.initBodyControl();
		// Must run before the adapter is built so the current language is marked as selected from
		// the start.
		mCurrentLanguageSetModel = LanguageInterface.getInstance().getAppLanguageSetting();
		mListData = new ArrayList<>();

		mAdapterLanguage = new AdapterSupportLanguage(this);
		mAdapterLanguage.setSelectedLanguage(mCurrentLanguageSetModel);

		mListLanguage = findViewById(R.id.id_list_support_language);
		mListLanguage.setDivider(null);
		mListLanguage.setAdapter(mAdapterLanguage);
		mListLanguage.setOnItemClickListener(this);

		// getLocales() needs API 24 or higher.
		mSystemLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		disableAutofill();

		/**请求支持语言列表*/
		requestLanguages();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dismissDialogLoading();
		// Undoes any block on dynamic feature installs once this screen is gone.
		DynamicFeatureManager.getInstance().setBlockInstalling(false);

		// 关闭超时回调
		stopTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * ====================================================
	 *
	 * Private Methods
	 *
	 * ====================================================
	 */
	private void startTimer() {
		// The handler is bound to the main looper, so run() always executes on the UI thread.
		if (null == timerHandler) {
			timerHandler = new Handler(Looper.getMainLooper());
		}
		// Removing any earlier post first means repeated calls restart the 20-second window rather
		// than stacking timeouts.
		timerHandler.removeCallbacks(this);
		timerHandler.postDelayed(this, 20 * 1000);
	}

	/**
	 * Removes only this activity's pending timeout, while stopTimer drops every callback and
	 * message on the handler.
	 */
	private void pauseTimer() {
		if (null != timerHandler) {
			timerHandler.removeCallbacks(this);
			timerHandler = null;
		}
	}

	private void stopTimer() {
		if (null != timerHandler) {
			timerHandler.removeCallbacksAndMessages(null);
			timerHandler = null;
		}
	}

	private void trackLanguageSwitch(String changeStatus, LanguageSetModel curLanguageSetModel) {
		trackLanguageSwitch(changeStatus, curLanguageSetModel, null);
	}

	/**
	 * Each key is added only when its value exists; errorCode is added only when errMsg is
	 * non-empty, so a null or "" message gives an event without it.
	 */
	private void trackLanguageSwitch(String changeStatus, LanguageSetModel curLanguageSetModel, String errMsg) {
		TrackMap trackMap = new TrackMap();
		if (mCurrentLanguageSetModel != null)
			trackMap.put("currentAppLang", mCurrentLanguageSetModel.getLanguage());
		if (mSystemLocale != null)
			trackMap.put("systemLang", mSystemLocale.getLanguage());
		if (curLanguageSetModel != null)
			trackMap.put("targetLang", curLanguageSetModel.getLanguage());
		if (!TextUtils.isEmpty(errMsg)) {
			trackMap.put("errorCode", errMsg);
		}
		BusinessTrackInterface.getInstance().trackEvent(getPageInfo(), changeStatus, trackMap);
	}

	/**
	 * 当前是语言切换页PV
	 */
	@Override
	public PageTrackInfo getPageInfo() {
		// Built lazily and cached in the inherited field, so every tracking call reuses one page
		// object with behavior and exposure tracking turned off.
		if (null == mPageTrackInfo) {
			mPageTrackInfo = new PageTrackInfo("Setting_language");
			mPageTrackInfo.setEnableBehavix(false);
			mPageTrackInfo.setEnableExpoTrack(false);
		}

		return mPageTrackInfo;
	}

	/**
	 * ====================================================
	 *
	 * 网络请求
	 *
	 * ====================================================
	 */
	private void requestLanguages() {
		// getSupportLanguages runs on the network queue; success replaces the list and filters it,
		// while failure only shows a toast and leaves the list empty.
		TaskFactory.
				forFragmentActivityJob(this, () -> getSupportLanguages())
				.success(surportLanguages -> onRequestSuccess(surportLanguages))
				.error(throwable -> onRequestError())
				.execute(ExecutorRegistry.getNetworkQueue());
	}

	private ArrayList<LanguageSetModel> getSupportLanguages() {
		ArrayList<LanguageSupport> listSupportData = new ArrayList<>();
		ArrayList<LanguageSetModel> listData = new ArrayList<>();

		// A failed request is swallowed; the empty list then leads to the local fallback below.
		try {
			listSupportData = BizLanguage.getInstance().getSupportLanguages();
		} catch (Exception e) {
		}

		LanguageInterface languageInterface = LanguageInterface.getInstance();

		// A non-empty server list is kept only where the local language registry knows the entry;
		// if the list is empty, every locally supported language is offered.
		if (null != listSupportData && listSupportData.size() > 0) {
			Iterator<LanguageSupport> items = listSupportData.iterator();

			while (items.hasNext()) {
				LanguageSupport item = items.next();
				if (item != null && !TextUtils.isEmpty(item.getLanguage())) {
					// Converts the server language code before building the locale; a "zh-Hans"
					// result maps to SIMPLIFIED_CHINESE and "zh_tw" (any case) to
					// TRADITIONAL_CHINESE, while any other code becomes a locale with no country.
					String language = LanguageStatus.getInstance().getConvertLanguage(item.getLanguage());
					Locale locale = new Locale(language, "");
					if ("zh-Hans".equals(language)) {
						locale = Locale.SIMPLIFIED_CHINESE;
					} else if ("zh_tw".equalsIgnoreCase(language)) {
						locale = Locale.TRADITIONAL_CHINESE;
					}

					LanguageSetModel model = new LanguageSetModel(language, item.getDisplayName(), locale);
					// Entries the registry cannot resolve by name are dropped, so the server
					// cannot add languages the app has no model for.
					LanguageSetModel advModel = languageInterface.getLangModelByName(model.getLanguage());
					if (null != advModel) {
						model.setReady(true);//支持列表默认全部准备好
						listData.add(model);
					}
				}
			}
		} else {
			// Every model in the fallback is marked ready, the same as entries in the server list.
			ArrayList<LanguageSetModel> allLangs = languageInterface.getSupportLanguage();
			for (LanguageSetModel model : allLangs) {
				model.setReady(true);
				listData.add(model);
			}
		}

		return listData;
	}

	private void onRequestSuccess(ArrayList<LanguageSetModel> listData) {
		mListData = listData;

		// The VPS policy runs first, then the remote disable list; both remove entries from the
		// same list in place.
		mListData = filterLanguagesByVpsPolicy(mListData);
		mListData = filterLanguagesByOrangeConfig(mListData);

		mAdapterLanguage.setArrayList(mListData);
	}

	private void onRequestError() {
		showToastMessage(R.string.common_login_fail_error, Toast.LENGTH_SHORT);
	}

	private ArrayList<LanguageSetModel> filterLanguagesByOrangeConfig(ArrayList<LanguageSetModel> listData) {
		// Null or empty input is returned as is.
		if (listData == null || listData.isEmpty()) return listData;

		// 默认禁用阿拉伯语和希伯来语
		String json = OrangeConfig.getInstance().getConfig("accio_language_config",
				"disableList", "[\"ar\", \"he\"]");

		// With no remote value set, the default disables "ar" and "he"; an empty config string
		// disables nothing.
		if (TextUtils.isEmpty(json)) return listData;

		Set<String> disableLangSet = new HashSet<>();
		try {
			JSONArray jsonArray = new JSONArray(json);
			String language;
			for (int i = 0; i < jsonArray.length(); i++) {
				language = jsonArray.optString(i);
				// 同时加入语言码及其对应的 Android 语言码
				disableLangSet.add(language);
				// Adds each code in both spellings, so the default ["ar","he"] gives {ar, he, iw}
				// and a model stored as either "he" or "iw" is removed.
				disableLangSet.add(mapToAndroidLangCode(language));
			}
		} catch (Exception e) {
			// ignore
			return listData;
		}

		// Malformed JSON also returns the list unfiltered, through the catch above.
		if (disableLangSet.isEmpty()) return listData;

		Iterator<LanguageSetModel> modelIterator = listData.iterator();
		while (modelIterator.hasNext()) {
			LanguageSetModel model = modelIterator.next();
			if (disableLangSet.contains(model.getLanguage())) {
				modelIterator.remove();
			}
		}

		return listData;
	}

	private ArrayList<LanguageSetModel> filterLanguagesByVpsPolicy(ArrayList<LanguageSetModel> listData) {
		if (listData == null || listData.isEmpty()) return listData;

		Iterator<LanguageSetModel> it = listData.iterator();
		while (it.hasNext()) {
			LanguageSetModel model = it.next();
			// Null entries are removed as well, so later code reading getLanguage() never sees
			// one.
			if (model == null || !VpsLanguagePolicy.isSupportedAppLanguage(model.getLanguage())) {
				it.remove();
			}
		}
		return listData;
	}

	/**
	 * ====================================================
	 *
	 * UI 事件
	 *
	 * ====================================================
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A tap on the language already in use is tracked as a repeat and changes nothing.
		LanguageSetModel currentLangSetModel = (LanguageSetModel) parent.getItemAtPosition(position);
		trackLanguageSwitch("select_language", currentLangSetModel);

		if (AdapterSupportLanguage.isLanguageSelected(currentLangSetModel, mCurrentLanguageSetModel)) {
			trackLanguageSwitch("select_language_repeat", currentLangSetModel);
			return;
		}
		// A null item falls back to the default language model.
		if (null != currentLangSetModel) {
			changeLanguage(currentLangSetModel);
		} else {
			//退化方案，选中项为空时切换到默认语言
			changeLanguage(LanguageInterface.getInstance().getLangModelDefault());
		}
	}

	private void changeLanguage(LanguageSetModel languageSetModel) {
		if (null == languageSetModel) {
			return;
		}
		realTimeLogInfo("do changeLanguage");

		realTimeLogInfo("start changeLanguage");
		trackLanguageSwitch("languageSwitchSuccess", languageSetModel);
		doChangeLanguage(languageSetModel);
	}

	private void doChangeLanguage(LanguageSetModel languageSetModel) {
		// Sets the language on the application context so it applies app-wide and not only to this
		// activity.
		LanguageInterface.getInstance().setAppLanguage(SourcingBase.getInstance().getApplicationContext(), languageSetModel);
		// Both the preference flag and BizAppUtil record that the user picked this language.
		PreferenceHelper.putBoolean(getApplicationContext(), "has_changed_language_by_user", true);
		BizAppUtil.saveLangSettedByUser(getApplicationContext());
		final String language = languageSetModel.getLanguageName();
		trackLanguageSwitch("doChangeLanguage", languageSetModel);
		//开始切换语言
		ToastMessages.show(SourcingBase.getInstance().getApplicationContext().getString(R.string.settings_network_acceleration_toast));

		// The confirm dialog path runs only while the BizRate flag is unset; the flag is then set,
		// so later switches restart directly.
		if (!BizRate.haveDisplayed(ActivityChangeLanguage.this)) {

			if (null == mDialogCurrencyChange) {
				mDialogCurrencyChange = new AccioConfirmDialog(this);
				if (!TextUtils.isEmpty(language)) {
					mDialogCurrencyChange.setContent(getString(R.string.currency_setting_tip_for_language_setting).replace("{language}", language));
				}
				mDialogCurrencyChange.setPositiveText(getString(com.galnetra.cn.android.app.R.string.common_yes));
				mDialogCurrencyChange.setOnDialogClickListener(new AccioConfirmDialog.OnDialogClickListener() {
					@Override
					public void onDialogClick(int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							restart();
						}
					}
				});
				mDialogCurrencyChange.show();
				// Shows the dialog and dismisses it right away, then calls restart() without
				// waiting for a tap on the positive button.
				autoConfirmSwitchDialog(mDialogCurrencyChange);
			}

			// Set even when the dialog already existed, so this branch runs at most once until the
			// flag is cleared.
			BizRate.saveHaveDisplayed(ActivityChangeLanguage.this, true);
		} else {
			restart();
		}

		// Both refreshes still start after restart(), because finish() only schedules the close of
		// this activity.
		OnUpdateCountryInfo();//更新国家信息

		BizI18nUtil.getI18nFormatInfo(this, null, null);// 更新i18n配置信息
	}

	/**
	 * 重启APP 启动MainActivity
	 */
	private void restart() {
		// The restart extra plus CLEAR_TOP, CLEAR_TASK and NEW_TASK bring up MainActivity again in
		// a fresh task, and finish() closes this screen.
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("restart", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * In debug builds the raw code is shown; otherwise it is parsed as an int. A non-numeric code
	 * such as "abc" stays 0 and gets the general error text, and only -6 picks the network
	 * message.
	 */
	private String getInstallErrorMsg(String splitInstallErrorCode) {
		if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
			return "install language error:" + splitInstallErrorCode;
		} else {
			int errorCode = 0;
			try {
				errorCode = Integer.parseInt(splitInstallErrorCode);
			} catch (Exception ignore) {
			}
			String dialogMsg = getString(R.string.switch_langauge_general_error);
			try {
				// 按安装错误码选择提示文案
				switch (errorCode) {
					case -14:
						dialogMsg = getString(R.string.switch_langauge_general_error);
						break;
					case -6:
						dialogMsg = getString(com.galnetra.cn.android.app.R.string.messenger_networknot);
						break;
					default:
						dialogMsg = getString(R.string.switch_langauge_general_error);
						break;
				}
			} catch (Exception e) {
			}
			return dialogMsg;
		}
	}

	/**
	 * Tracks the failure with the raw code, cancels the pending timeout and hides the loading
	 * dialog before showing the error toast.
	 */
	private void showLanguageInstallError(String splitInstallErrorCode, LanguageSetModel languageSetModel) {
		trackLanguageSwitch("languageRequestFail", languageSetModel, splitInstallErrorCode);
		pauseTimer();
		dismissDialogLoading();
		ToastHelper.showError(getBaseContext(), getInstallErrorMsg(splitInstallErrorCode));
	}

	/**
	 * 请求超时
	 */
	@Override
	public void run() {
		// Timeout callback posted by startTimer; once the activity is finishing, it hides the
		// loading dialog and shows no toast.
		dismissDialogLoading();
		if (!isFinishing()) {
			onRequestError();
		}
	}

	private void realTimeLogInfo(String log) {
		HybridRealTimeLog.log(HybridRealTimeLogLevel.Info, TAG, log);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result is reported with code "0", which shows the general error text in
		// release builds, and the current dynamic feature request is marked complete; RESULT_OK
		// and other codes do nothing here.
		if (requestCode == REQUEST_CODE) {
			switch (resultCode) {
				case Activity.RESULT_OK:
					break;
				case Activity.RESULT_CANCELED:
					showLanguageInstallError("0", null);
					DynamicFeatureManager.getInstance().completeRequestState(currentFeatureRequest);
					break;
				default:
					break;
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Swaps the two spellings of Hebrew (he/iw) and Indonesian (id/in) in both directions; any
	 * other code comes back unchanged.
	 */
	private static String mapToAndroidLangCode(String language) {
		if ("he".equals(language)) return "iw";
		if ("id".equals(language)) return "in";
		if ("iw".equals(language)) return "he";
		if ("in".equals(language)) return "id";
		return language;
	}
}
