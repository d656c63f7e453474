/*
 * Shows the chat settings screen for a one-to-one conversation: the other user's name, avatar and
 * company, pin and mute switches, and a delete action. onCreate first reads the conversation and
 * user ids from the launch URI, then binds views and loads the stored pin and mute state. Profile
 * data comes in two passes: a local contact lookup on a background task, then a remote profile
 * request, and each result goes through updateUI. mLoading is shared between the loader and
 * onResume so a resume does not start a second load while one is running. The switch listeners
 * call the conversation service and report each change to the tracking interface.
 */
package com.alibaba.hermes.im;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.sdk.pojo.AccountInfo;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.bus.route.annotation.RouteScheme;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.galnetra.android.app.R;
import com.galnetra.android.dialog.AccioDplDialog;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.api.pojo.ApiTokenParam;
import com.alibaba.im.common.conversation.ImConversationService;
import com.alibaba.im.common.utils.ImIdHelper;
import com.alibaba.intl.android.graphics.widget.VerticalImageSpan;
import com.alibaba.intl.android.picture.widget.CircleImageView;
import com.alibaba.intl.android.picture.widget.CountryFlagImageView;
import com.alibaba.intl.android.toggle.DPLSwitch;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.model.ImConversation;
import com.alibaba.openatm.model.ImUser;
import com.alibaba.openatm.util.ImUtils;

import java.util.List;

import unnamed.AccioDPLToast;
import unnamed.RetrySwitch;
import unnamed.RouteRequest;

/**
 * 用户profile
 */
@RouteScheme(scheme_host = "chatSingleSetting")
public class ChatUserSettingsActivity extends ActivityAtmBase implements View.OnClickListener {

    private static final String TAG = "chatSetting";

    /**
     * Brand text placed after the leading image span in the company line built by updateUI.
     */
    private static final String ALIBABA_DOT_COM = "Alibaba.com";

    private CircleImageView mHeaderImg;
    private TextView mName;
    private CountryFlagImageView mCountryFlag;
    private TextView mCountryName;
    private TextView mDescription;
    private DPLSwitch mPinToggle;
    private DPLSwitch mNotificationToggle;

    private String mConversationId;
    private String mSelfAliId;
    private String mChatToken;
    private String mTargetLoginId;
    private String mTargetAliId;
    private String mTargetAvatarUrl;

    /**
     * Result code that makes onActivityResult reload the profile, so edits made on the screen
     * opened with it show up here.
     */
    private static final int REQUEST_CODE_NOTES_INFORMATION = 704;

    /**
     * True from the start of getAccountAsyncTask until its success or error callback runs;
     * onResume reads it to skip a duplicate load.
     */
    private boolean mLoading = false;

    //===========================================================
    /**
     * 静态内部类
     */
    public static class ContactWrapper {
        private final ImUser mContactsInfo;

        public ContactWrapper(ImUser item) {
            mContactsInfo = item;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for this request code triggers a reload, whatever resultCode or data is.
        if (requestCode == REQUEST_CODE_NOTES_INFORMATION) {
            requestOnlineAccount(new TrackFrom("NotesInformationUpdate"));
        }
    }

    /**
     * The caller passes the target aliId here, so that is the key used for both the local lookup
     * and the remote profile request. An empty key returns at once and leaves mLoading unchanged.
     */
    private void getAccountAsyncTask(final String loginId, TrackFrom from) {
        if (TextUtils.isEmpty(loginId)) {
            return;
        }
        mLoading = true;
        final ChatUserSettingsActivity activity = this;
        // The lookup runs off the main thread, tied to this activity; success and error come back
        // as callbacks.
        TaskFactory.forFragmentActivityJob(this, () -> {
            ImUser info = ImEngine.withAliId(mSelfAliId).getImContactService().getUser(loginId);
            return new ContactWrapper(info);
        }).success(item -> {
            mLoading = false;
            if (item != null) {
                // The task can finish before onCreate has bound the views. In that case, and only
                // when RetrySwitch allows it, the whole task is started again rather than dropping
                // the result.
                if (hasUiInitOk()) {
                    updateUI(item.mContactsInfo);
                } else {
                    if (RetrySwitch.isEnabled()) {
                        getAccountAsyncTask(loginId, from);
                    }
                }
                // The remote request runs even when the local result was shown, so fresher server
                // data replaces it. The first user in a non-empty list wins; errors are ignored
                // and the local data stays on screen.
                ApiTokenParam param = new ApiTokenParam().chatToken(mChatToken).trackFrom(from);
                ImEngine.withAliId(mSelfAliId).getImContactService().requestUserProfile(loginId, param, new ImCallback<List<ImUser>>() {
                    @Override
                    public void onError(Throwable e, String code) {

                    }

                    @Override
                    public void onSuccess(@Nullable List<ImUser> imUsers) {
                        if (imUsers != null && imUsers.size() > 0) {
                            ImUser imUser = imUsers.get(0);
                            if (imUser != null && hasUiInitOk()) {
                                updateUI(imUser);
                            }
                        }

                    }
                });

            }
        }).error(e -> {
            // On failure only the country views are hidden; name, avatar and description keep
            // whatever they showed before.
            mLoading = false;
            if (hasUiInitOk()) {
                mCountryFlag.setVisibility(View.GONE);
                mCountryName.setVisibility(View.GONE);
            }
        }).fire();
    }

    /**
     * Checks that view binding has run, which onCreate does right after super.onCreate; either
     * field being non-null counts as ready.
     */
    private boolean hasUiInitOk() {
        return mName != null || mCountryName != null;
    }

    /**
     * Marks the conversation read before deleting it, sets result 7011 for the caller, and
     * finishes. It then routes to the messenger tab of the home screen with
     * FLAG_ACTIVITY_CLEAR_TOP, shows a success toast and logs the click.
     */
    private void deleteConversation() {
        ImConversationService conversationService = ImEngine.withAliId(mSelfAliId).getImConversationService();
        conversationService.markConversationRead(mConversationId);
        conversationService.deleteConversation(mConversationId, null, new TrackFrom("UserProfileAct"));
        setResult(7011);
        finish();
        String conversationTab = "enalibaba://sc-home?frag=Messenger";
        RouteRequest routeRequest = new RouteRequest(this, conversationTab, new Bundle(), 0, null);
        routeRequest.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        RouteConfig.getInstance().getNavigator().jumpPage(routeRequest);
        String deleted = getString(R.string.cl_deleted);
        AccioDPLToast.showSuccess(getApplicationContext(), deleted);
        BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "Delete");
    }

    @Override
    public String getActivityNavTitle() {
        return getResources().getString(R.string.atm_chat_setting);
    }

    @Override
    public int getLayoutContent() {
        return R.layout.activity_user_profile;
    }

    @Override
    public PageTrackInfo getPageInfo() {
        // Created lazily on first use and cached in the inherited field, so every tracking call on
        // this screen shares one page name.
        if (mPageTrackInfo == null) {
            mPageTrackInfo = new PageTrackInfo("ChatOption");
        }
        return mPageTrackInfo;
    }

    @Override
    public boolean enableFacebookLifecycleCallback() {
        return false;
    }

    /**
     * Called from onCreate before super.onCreate, so the ids are set before any view exists. If
     * the intent has no data URI, the exception is caught and all ids stay null.
     */
    private void preLoadData() {
        try {
            Intent intent = getIntent();
            Uri uri = intent.getData();
            mConversationId = uri.getQueryParameter("conversationId");
            mTargetLoginId = uri.getQueryParameter("targetLoginId");
            mTargetAliId = uri.getQueryParameter("targetAliId");
            mSelfAliId = uri.getQueryParameter("selfAliId");
            mChatToken = uri.getQueryParameter("chatToken");
        } catch (Exception e) {
        }

        // 目标aliId无效时，通过loginId查询aliId
        if (ImUtils.isAliIdError(mTargetAliId)) {
            // When the target aliId is invalid it is resolved from the loginId first. Loading then
            // starts from the callback, and this method returns so the invalid id is never used
            // for a request.
            ImIdHelper.getInstance().asyncFetchAliIdByLoginId(mTargetLoginId, new TrackFrom("Profile"), aliId -> {
                mTargetAliId = aliId;
                requestOnlineAccount(new TrackFrom("UserProfileCreate"));
            });
            return;
        }
        requestOnlineAccount(new TrackFrom("UserProfileCreate"));
    }

    /**
     * Loads the contact only when a current account with a loginId exists. Otherwise it starts
     * login with request code 701, which onActivityResult does not match against 704.
     */
    private void requestOnlineAccount(TrackFrom from) {
        MemberInterface memberInterface = MemberInterface.getInstance();
        AccountInfo accountInfo = memberInterface.getCurrentAccount();
        if (accountInfo != null && accountInfo.loginId != null) {
            // 加载联系人基础信息
            getAccountAsyncTask(mTargetAliId, from);
        } else {
            memberInterface.startLogin(this, 701);
        }
    }

    /**
     * Confirmation dialog; only the positive button deletes. The listener is set after show(), and
     * the negative button just dismisses.
     */
    private void showDialogSure2Delete() {
        final AccioDplDialog dialog = new AccioDplDialog(this);
        dialog.title(getString(R.string.accio_settings_alert_delete_title))
                .message(getString(R.string.accio_settings_alert_delete_title_content))
                .positiveText(getString(R.string.accio_settings_alert_delete_confirm))
                .negativeText(getString(R.string.accio_settings_alert_delete_cancel));
        dialog.show();
        dialog.setOnButtonClickListener(which -> {
            if (which == AlertDialog.BUTTON_POSITIVE) {
                deleteConversation();
            } else if (which == AlertDialog.BUTTON_NEGATIVE) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 更新联系人的显示信息
     */
    final void updateUI(ImUser contact) {
        // Returns without touching views once the activity is destroyed, because both the local
        // and the remote callbacks can arrive after that.
        if (isDestroyed() || contact == null) {
            return;
        }

        mCountryFlag.setVisibility(View.GONE);
        mCountryName.setVisibility(View.GONE);
        String userName = contact.getDisplayName();
        // Falls back to first and last name when the display name is null or blank. For example, a
        // blank display name with first "Ann" and last "Lee" gives "Ann Lee". A null first name
        // with last "Lee" gives " Lee", and the leading space is trimmed only for the avatar
        // letter.
        if (userName == null || TextUtils.isEmpty(userName.trim())) {
            userName = contact.getUserProfile().getFirstName();
            if (userName == null || TextUtils.isEmpty(userName)) {
                userName = "";
            }
            String lastName = contact.getUserProfile().getLastName();
            if (!TextUtils.isEmpty(lastName)) {
                userName = userName + " " + lastName;
            }
        }
        // A URL is kept and loaded. Without one, the trimmed name's letter is drawn after clearing
        // any image still held from an earlier update. With no name either, the default avatar is
        // used.
        mTargetAvatarUrl = contact.getUserProfile().getAvatar();
        if (!TextUtils.isEmpty(mTargetAvatarUrl)) {
            mHeaderImg.load(mTargetAvatarUrl);
        } else {
            if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(userName.trim())) {
                mHeaderImg.load(null);
                mHeaderImg.setImageDrawable(null);
                mHeaderImg.setDrawLetter(userName.trim());
            } else {
                mHeaderImg.setImageResource(R.drawable.ic_avatar_defaulta_icon);
            }
        }
        mName.setText(userName);
        // An empty company hides the description and ends the method early, after the name and
        // avatar are already set.
        String company = contact.getUserProfile().getCompanyName();
        if (TextUtils.isEmpty(company)) {
            mDescription.setVisibility(View.GONE);
            return;
        } else {
            // The literal "null null" is treated as no company, so the line shows only the brand.
            if (TextUtils.equals("null null", company)) {
                company = "";
            }
            String contactSource = contact.getUserProfile().getContactSource();
            // The description is set only when contactSource is "1"; otherwise it keeps its
            // earlier text and visibility. For company "Acme" the text is "  Alibaba.com - Acme",
            // and the span over the first character swaps that leading space for the logo.
            if (!TextUtils.isEmpty(contactSource) && "1".equals(contactSource)) {
                String description = "  " + ALIBABA_DOT_COM + (TextUtils.isEmpty(company) ? "" : (" - " + company));
                SpannableString spannableString = new SpannableString(description);
                Drawable alibaba = getResources().getDrawable(R.drawable.ic_alibaba);
                // The drawable is given its intrinsic bounds because an image span draws nothing
                // with empty bounds.
                alibaba.setBounds(0, 0, alibaba.getIntrinsicWidth(), alibaba.getIntrinsicHeight());
                VerticalImageSpan verticalImageSpan = new VerticalImageSpan(alibaba, ImageSpan.ALIGN_BOTTOM);
                spannableString.setSpan(verticalImageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mDescription.setText(spannableString);
                mDescription.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The profile row only logs a click. The pin and mute rows flip their switches, so the
        // change goes through the same listeners as tapping the switch itself.
        int id = v.getId();
        if (id == R.id.user_layout_activity_user_profile) {
            // 用户profile
            BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "ContactProfile");

        } else if (id == R.id.pin2top_layout_activity_user_profile) {
            // pin
            mPinToggle.toggle();
        } else if (id == R.id.delete_chat_layout_activity_user_profile) {
            //delete
            showDialogSure2Delete();
        } else if (id == R.id.notification_layout_activity_user_profile) {
            // mute
            mNotificationToggle.toggle();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The ids must be read before the views are set up and before the conversation service is
        // picked by mSelfAliId below.
        preLoadData();
        super.onCreate(savedInstanceState);
        mHeaderImg = findViewById(R.id.header_circle_activity_user_profile);
        mName = findViewById(R.id.name_tv_activity_user_profile);
        mCountryFlag = findViewById(R.id.country_flag_liv_activity_user_profile);
        mCountryName = findViewById(R.id.country_name_iv_activity_user_profile);
        mDescription = findViewById(R.id.user_description_tv_activity_user_profile);
        View userProfileLayout = findViewById(R.id.user_layout_activity_user_profile);
        View pin2TopLayout = findViewById(R.id.pin2top_layout_activity_user_profile);
        View notificationLayout = findViewById(R.id.notification_layout_activity_user_profile);
        View deleteChatLayout = findViewById(R.id.delete_chat_layout_activity_user_profile);
        mPinToggle = findViewById(R.id.pin2top_switch_compat_activity_user_profile);
        mNotificationToggle = findViewById(R.id.notification_switch_compat_activity_user_profile);

        userProfileLayout.setOnClickListener(this);
        pin2TopLayout.setOnClickListener(this);
        notificationLayout.setOnClickListener(this);
        deleteChatLayout.setOnClickListener(this);

        // The same service instance is passed to the mute listener so that it talks to the account
        // chosen by mSelfAliId.
        final ImConversationService conversationService = ImEngine.withAliId(mSelfAliId).getImConversationService();
        conversationService.getConversationById(mConversationId, new ImCallback<ImConversation>() {
            @Override
            public void onSuccess(@Nullable ImConversation imConversation) {
                // A null conversation shows as unpinned. The listener is attached only after this
                // initial state is applied, so setting it cannot send a pin or unpin request.
                mPinToggle.setChecked(null != imConversation && imConversation.isTop());

                setPinOnCheckedChangeListener();
            }

            @Override
            public void onError(Throwable throwable, String errorCode) {
                // On error the listener is still attached, so the switch works from its default
                // unchecked state.
                setPinOnCheckedChangeListener();
            }
        }, new TrackFrom("ProfileGetConversationById"));

        conversationService.isMute(mConversationId, new ImCallback<Boolean>() {
            @Override
            public void onSuccess(@Nullable Boolean isMute) {
                // A null result leaves the switch as it is; in every case the listener is attached
                // after the initial state.
                if (null != isMute) {
                    mNotificationToggle.setChecked(isMute);
                }

                setMuteOnCheckedChangeListener(conversationService);
            }

            @Override
            public void onError(Throwable throwable, String errorCode) {
                setMuteOnCheckedChangeListener(conversationService);
            }
        });

        changeToolbarStyle();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs right after onCreate. While an earlier load is still running it is skipped,
        // but a load waiting on the aliId lookup does not set mLoading yet.
        if (!mLoading) {
            requestOnlineAccount(new TrackFrom("UserProfileResume"));
        }
    }

    @VisibleForTesting
    public void setPinOnCheckedChangeListener() {
        final ChatUserSettingsActivity activity = this;
        mPinToggle.setOnCheckedChangedListener((buttonView, isChecked) -> {
            if (isChecked) {
                pin(mConversationId);
            } else {
                unpin(mConversationId);
            }
            BusinessTrackInterface track = BusinessTrackInterface.getInstance();
            track.onClickEventWithParams(activity.getPageInfo(),
                    "Pin", new TrackMap("result", String.valueOf(isChecked ? 1 : 0)));
        });
    }

    @VisibleForTesting
    public void setMuteOnCheckedChangeListener(final ImConversationService conversationService) {
        // Checked means muted. Each branch sends its request and logs the click at once, without
        // waiting for the result; the callbacks only show a toast.
        mNotificationToggle.setOnCheckedChangedListener((buttonView, isChecked) -> {
            if (isChecked) {
                conversationService.mute(mConversationId, new ImCallback<Boolean>() {
                    @Override
                    public void onSuccess(@Nullable Boolean aBoolean) {
                        AccioDPLToast.showSuccess(getApplicationContext(), getString(R.string.cl_muted));
                    }

                    @Override
                    public void onError(Throwable throwable, @Nullable String code) {
                        AccioDPLToast.showWithIcon(getApplicationContext(), getString(R.string.common_failed),
                                R.drawable.ic_accio_tip_warning);
                    }
                });
                BusinessTrackInterface track = BusinessTrackInterface.getInstance();
                track.onClickEvent(getPageInfo(), "Mute");
            } else {
                conversationService.unmute(mConversationId, new ImCallback<Boolean>() {
                    @Override
                    public void onSuccess(@Nullable Boolean aBoolean) {
                        AccioDPLToast.showSuccess(getApplicationContext(), getString(R.string.cl_unmuted));
                    }

                    @Override
                    public void onError(Throwable throwable, @Nullable String code) {
                        AccioDPLToast.showWithIcon(getApplicationContext(), getString(R.string.common_failed),
                                R.drawable.ic_accio_tip_warning);
                    }
                });
                BusinessTrackInterface track = BusinessTrackInterface.getInstance();
                track.onClickEvent(getPageInfo(), "Unmute");
            }
        });
    }

    @VisibleForTesting
    public void pin(String conversationId) {
        // Without a conversation id no request is made; the failure toast is shown right away.
        if (TextUtils.isEmpty(conversationId)) {
            AccioDPLToast.showWithIcon(this, getString(R.string.accio_chat_setting_fail_to_pin), R.drawable.ic_accio_tip_warning);
            return;
        }

        ImEngine.withAliId(mSelfAliId).getImConversationService().pinConversation(conversationId, new ImCallback() {
            @Override
            public void onSuccess(Object o) {
                AccioDPLToast.showSuccess(getApplicationContext(), getString(R.string.accio_chat_setting_pinned_success));
            }

            @Override
            public void onError(Throwable throwable, String errCode) {
                AccioDPLToast.showWithIcon(getApplicationContext(), getString(R.string.accio_chat_setting_fail_to_pin), R.drawable.ic_accio_tip_warning);
            }
        });
    }

    @VisibleForTesting
    public void unpin(final String conversationId) {
        // Same guard as pin, but with the generic failure text.
        if (TextUtils.isEmpty(conversationId)) {
            AccioDPLToast.showWithIcon(getApplicationContext(), getString(R.string.common_failed),
                    R.drawable.ic_accio_tip_warning);
            return;
        }

        ImEngine.withAliId(mSelfAliId).getImConversationService().unpinConversation(conversationId, new ImCallback() {
            @Override
            public void onSuccess(Object o) {
                AccioDPLToast.showSuccess(getApplicationContext(), getString(R.string.cl_unpinned));
            }

            @Override
            public void onError(Throwable throwable, String errCode) {
                AccioDPLToast.showWithIcon(getApplicationContext(), getString(R.string.common_failed),
                        R.drawable.ic_accio_tip_warning);
            }
        });
    }

}
