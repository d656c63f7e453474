/*
 * Shows a profile QR code for a login id taken from the intent or, failing that, from the current
 * account, and lets the user share it. initRuntimeEnv resolves the login id and a base URL.
 * initBodyControl fills in the header views, builds the profile URL and starts a token fetch. The
 * returned token is appended to the URL, which also names a cache file under "app_temp".
 * asyncDisplayQr then reads that file, or generates and stores a new code, and displays it.
 * mQrFile and mProfileQrCodeUrl are shared with the share action, which only works once a file has
 * been set.
 */
package android.alibaba.member.activity;

import android.alibaba.member.sdk.biz.BizMember;
import android.alibaba.member.sdk.pojo.AccountInfo;
import android.alibaba.member.sdk.pojo.ContactInfo;
import android.alibaba.member.util.GetAccountInfoByRelationParallel;
import android.alibaba.share.SocialShareChooser;
import android.alibaba.share.model.SocialShareContent;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.bus.route.annotation.RouteScheme;
import android.nirvana.core.cache.DiskManager;
import android.nirvana.core.cache.utils.IOUtils;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnetra.android.activities.BaseParentSecondaryActivity;
import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.picture.widget.CircleImageView;
import com.alibaba.intl.android.picture.widget.LoadableImageView;
import com.taobao.orange.OrangeConfig;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.ColorHelper;
import unnamed.CountryFlagUtils;
import unnamed.DefaultFileNameGenerator;
import unnamed.DomainWhiteListManager;
import unnamed.ExecutorRegistry;
import unnamed.QrCodeGenerator;
import unnamed.SignInRequiredInterceptor;
import unnamed.ToastHelper;

/**
 * Before the page opens, the route runs a sign-in interceptor and a parallel account lookup.
 * initBodyControl reads the lookup's result under the key "GetAccountInfoByRelationParallel".
 */
@RouteScheme(scheme_host = "qr_profile", before = {SignInRequiredInterceptor.class, GetAccountInfoByRelationParallel.class})
public class ActivityMyQRCode extends BaseParentSecondaryActivity {

    private static final String SHARE_TYPE = "QRCode_Share";

    private String mLoginId;
    private AccountInfo mAccountInfo;

    // Holds the URL encoded in the code, including a token once one has been fetched.
    private String mProfileQrCodeUrl;
    // The URL without any token. Each refresh appends a token to this copy, so tokens never pile
    // up.
    private String mProfileOriginQrCodeUrl;
    private ImageView mQrImageView;
    private Bitmap mQrBitmap;
    // Named from the current URL, so every new token points at a new cache file. An unchanged URL
    // reuses its existing file.
    private File mQrFile;
    private CircleImageView mImageAvatar;
    private TextView mTextName;
    private TextView mTextJobTitle;
    private LoadableImageView mCountryFlag;
    private TextView mRefreshTips;
    // Blocks overlapping token requests from repeated taps. Both the success and error callbacks
    // clear it.
    private boolean isQRCodeRefreshing;
    private PageTrackInfo mPageTrackInfo;
    private SocialShareChooser mShareChooser;

    @Override
    public boolean enableFacebookLifecycleCallback() {
        return false;
    }

    @Override
    public String getActivityNavTitle() {
        return getString(R.string.scan_my_profile_qrcode);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void initBodyControl() {
        super.initBodyControl();
        mQrImageView = (ImageView) findViewById(R.id.qr_image);
        mImageAvatar = (CircleImageView) findViewById(R.id.avatar);
        mTextName = (TextView) findViewById(R.id.name);
        mTextJobTitle = (TextView) findViewById(R.id.company);
        mCountryFlag = (LoadableImageView) findViewById(R.id.country_flag);
        mRefreshTips = (TextView) findViewById(R.id.refresh_tips);

        // The avatar falls back in order: portrait, then a letter from the first name, then from
        // the last name, then a default drawable. For example, an empty first name with last name
        // "Lee" draws from "Lee".
        if (mAccountInfo != null) {
            mTextName.setText(mAccountInfo.firstName + " " + mAccountInfo.lastName);
            mTextJobTitle.setText(mAccountInfo.companyName);

            if (!TextUtils.isEmpty(mAccountInfo.portraitPath)) {
                mImageAvatar.load(mAccountInfo.portraitPath);
            } else if (!TextUtils.isEmpty(mAccountInfo.firstName)) {
                mImageAvatar.setDrawLetter(mAccountInfo.firstName);
                mImageAvatar.load(null);
            } else if (!TextUtils.isEmpty(mAccountInfo.lastName)) {
                mImageAvatar.setDrawLetter(mAccountInfo.lastName);
                mImageAvatar.load(null);
            } else {
                mImageAvatar.setImageResource(R.drawable.ic_avatar_defaulta_icon);
            }
        }

        // With a base ending in "goto=" and loginId "abc", the URL becomes
        // "...goto=profile?loginId=abc&fromPage=qr_profile". Nothing is built or displayed when
        // the id is empty.
        if (!TextUtils.isEmpty(mLoginId)) {
            mProfileQrCodeUrl =
                DomainWhiteListManager.getInstance().normalizeUrl(mProfileQrCodeUrl);
            mProfileQrCodeUrl = mProfileQrCodeUrl + "profile?loginId=" + mLoginId
                                + "&fromPage=qr_profile";
            // Saved before any token is added, so later refreshes can rebuild the URL from it.
            mProfileOriginQrCodeUrl = mProfileQrCodeUrl;

            fetchSingleTokenByScene();

            // The contact info is fetched directly in two cases: observeParallelData returns
            // false, or the observed result is null, unsuccessful or has no data. Otherwise
            // bindData uses the parallel result.
            if (!observeParallelData("GetAccountInfoByRelationParallel",
                (data -> {
                    if (data != null && data.success && data.data != null) {
                        bindData((ContactInfo) data.data);
                    } else {
                        loadAccountInfoByRelation();
                    }
                }))) {
                loadAccountInfoByRelation();
            }

        }

        TextView mResetCode = (TextView) findViewById(R.id.reset_qr_code);
        // OR-ing the flag adds the underline while keeping the view's other paint flags.
        mResetCode.setPaintFlags(mResetCode.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Reset requests a fresh token. With tokens disabled, it just redisplays the code for the
        // same URL.
        mResetCode.setOnClickListener(v -> {
            fetchSingleTokenByScene();
        });
    }

    private void fetchSingleTokenByScene() {
        // Only the exact string "false" disables token fetching. A missing key, the default or any
        // other value keeps it on. When disabled, no token is appended and the cache file is
        // derived from the current URL.
        boolean enableFetchSingleToken = !"false".equals(OrangeConfig.getInstance().getConfig("chatConfig", "enableFetchSingleToken", "true"));
        // The disabled path skips the refreshing guard and leaves the refresh tips text untouched.
        if (!enableFetchSingleToken) {
            String fileName = new DefaultFileNameGenerator().generate(mProfileQrCodeUrl);
            mQrFile = DiskManager.getInstance().getFile("app_temp", fileName);
            asyncDisplayQr();
            return;
        }

        if (isQRCodeRefreshing) {
            return;
        }

        isQRCodeRefreshing = true;
        // The token is fetched on the network queue. The callbacks are tied to this activity
        // through forFragmentActivityJob.
        TaskFactory.forFragmentActivityJob(this,
            () -> BizMember.getInstance().fetchSingleToken("qr-code-scan"))
                   .onSuccess(singleTokenResult -> {
                       MonitorTrackInterface.getInstance().sendCustomEvent("fetch_single_token_success", new TrackMap("chatToken", singleTokenResult.chatToken)
                                                                                              .addMap("validTime", singleTokenResult.validTime));
                       isQRCodeRefreshing = false;
                       // Restoring the original first matters. With origin U, token t1 gives
                       // U&singleToken=t1. A later token t2 then gives U&singleToken=t2, not
                       // U&singleToken=t1&singleToken=t2.
                       mProfileQrCodeUrl = mProfileOriginQrCodeUrl;
                       mProfileQrCodeUrl = mProfileQrCodeUrl + "&singleToken=" + singleTokenResult.chatToken;
                       // validTime is read as milliseconds.
                       final RemainingTime remainingTime = convertMilliseconds(singleTokenResult.validTime);
                       mRefreshTips.setText(generateRefreshTips(remainingTime));
                       String fileName = new DefaultFileNameGenerator().generate(
                           mProfileQrCodeUrl);
                       mQrFile = DiskManager.getInstance().getFile(
                           "app_temp", fileName);
                       asyncDisplayQr();
                   })
                   .onError(error -> {
                       // On error the URL and mQrFile stay as they were, so the code already on
                       // screen remains.
                       isQRCodeRefreshing = false;
                       ToastHelper.showToast(SourcingBase.getInstance().getApplicationContext(), R.string.severerror);
                       MonitorTrackInterface.getInstance().sendCustomEvent("fetch_single_token_error", new TrackMap("error", error.toString()));
                   })
                   .execute(ExecutorRegistry.getNetworkQueue());
    }

    // Picks the largest unit whose whole count is at least 1, with integer division truncating.
    // For example, 90,000,000 ms is 90,000 s, 1,500 min, 25 h and 1 day, so the result is 1 day.
    // 3,599,999 ms gives 59 minutes. Anything under 1000 ms gives 0 seconds.
    private RemainingTime convertMilliseconds(long time) {
        final RemainingTime remainingTime = new RemainingTime();
        long seconds = time / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        if (days >= 1) {
            remainingTime.amount = Math.round(days);
            remainingTime.unit = getString(R.string.minisite_profile_qr_code_expire_tips_day);
        } else if (hours >= 1) {
            remainingTime.amount = Math.round(hours);
            remainingTime.unit = getString(R.string.minisite_profile_qr_code_expire_tips_hour);
        } else if (minutes >= 1) {
            remainingTime.amount = Math.round(minutes);
            remainingTime.unit = getString(R.string.minisite_profile_qr_code_expire_tips_min);
        } else {
            remainingTime.amount = Math.round(seconds);
            remainingTime.unit = getString(R.string.minisite_profile_qr_code_expire_tips_sec);
        }
        return remainingTime;
    }

    // Replaces "{0}" with the amount and "{1}" with the unit in the template string. A placeholder
    // missing from the template is skipped. For example, a template "Expires in {0} {1}" with
    // amount 2 and unit U yields "Expires in 2 U".
    private String generateRefreshTips(final ActivityMyQRCode.RemainingTime remainingTime) {
        String remainingValue = getString(R.string.minisite_profile_qr_code_expire_tips);

        if (remainingValue.contains("{0}")) {
            remainingValue = remainingValue.replace("{0}", String.valueOf(remainingTime.amount));
        }

        if (remainingValue.contains("{1}")) {
            remainingValue = remainingValue.replace("{1}", remainingTime.unit);
        }

        return remainingValue;
    }

    // A loading dialog is shown first and dismissed in onComplete, which runs after either result.
    // The bitmap work runs on the default queue.
    private void asyncDisplayQr() {
        showDialogLoading();
        TaskFactory.forFragmentActivityJob(this,
            () -> {
                // Stays null until the cache file is set, so no code is drawn before then.
                if (mQrFile == null) {
                    return null;
                }

                // A cached file for the same URL is decoded rather than regenerated.
                if (mQrFile.exists()) {
                    return BitmapFactory.decodeFile(mQrFile.getAbsolutePath());
                }

                Bitmap bmp = null;
                FileOutputStream out = null;
                Bitmap logoPic = null;
                try {
                    logoPic = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                    // The code is drawn from an adjusted black on the surface color, with the
                    // launcher icon as the logo. If generation throws, bmp stays null and nothing
                    // is displayed.
                    bmp = QrCodeGenerator.createQrCode(mProfileQrCodeUrl,
                        ColorHelper.adjustColor(Color.BLACK),
                        getResources().getColor(R.color.accio_surface_1), logoPic);
                    out = new FileOutputStream(mQrFile);
                    // The image is stored as JPEG at quality 100, and the same file is later
                    // passed to sharing.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } catch (Exception e) {
                    // the generated code is still shown when caching it to disk fails
                } finally {
                    IOUtils.closeQuietly(out);
                    // The logo is only an input to generation, so it is recycled once the code has
                    // been built.
                    if (null != logoPic && !logoPic.isRecycled()) {
                        logoPic.recycle();
                    }
                }
                return bmp;
            })
            .onSuccess(bitmap -> {
                // decodeFile can yield null for an unreadable file, and the page may already be
                // gone. Either case leaves the image view as it was.
                if (isDestroyed() || bitmap == null || bitmap.isRecycled()) {
                    return;
                }

                // Kept so onDestroy can recycle it.
                mQrBitmap = bitmap;
                mQrImageView.setImageBitmap(bitmap);
            }).onComplete(() -> {
            if (isDestroyed()) {
                return;
            }
            dismissDialogLoading();
        }).execute(ExecutorRegistry.getDefaultQueue());
    }

    @Override
    public void initHeadControl() {
        super.initHeadControl();
    }

    // Login id precedence: the "loginId" extra if present, otherwise a non-empty "loginId" query
    // parameter. If the result is empty or the literal "null", the account's own loginId is used.
    @Override
    public void initRuntimeEnv() {
        super.initRuntimeEnv();
        Intent data = getIntent();
        // An extra that is present but empty still wins over the query parameter, and then falls
        // through to the account fallback.
        if (data.hasExtra("loginId")) {
            mLoginId = data.getStringExtra("loginId");
        } else if (data.getData() != null) {
            final String field = data.getData().getQueryParameter("loginId");
            if (!TextUtils.isEmpty(field)) {
                mLoginId = field;
            }
        }
        mAccountInfo = BizMember.getInstance().getAccountInfoWithSid();
        if (mAccountInfo != null
            && (TextUtils.isEmpty(mLoginId) || TextUtils.equals("null",
            mLoginId))) {
            mLoginId = mAccountInfo.loginId;
        }

        if (TextUtils.isEmpty(mLoginId)) {
            // Returning here also skips setting the base URL.
            finishActivity();
            return;
        }

        mProfileQrCodeUrl = "http://activities.app.example/portal/app-open-or-download.php?goto=";
        // The http base is upgraded to https when its host is on the white list.
        if (DomainWhiteListManager.getInstance().isInWhiteList(
            Uri.parse(mProfileQrCodeUrl).getHost())) {
            mProfileQrCodeUrl = "https://activities.app.example/portal/app-open-or-download.php?goto=";
        }
    }

    // There is no error callback, so on failure the flag and job title keep whatever was already
    // shown.
    private void loadAccountInfoByRelation() {
        TaskFactory.forFragmentActivityJob(this, () -> BizMember.getInstance().fetchContactInfo(mLoginId))
            .onSuccess(contactInfo -> {
                bindData(contactInfo);
            })
            .execute(ExecutorRegistry.getNetworkQueue());
    }

    // The isDestroyed check covers callbacks that arrive after the page has closed. The job title
    // here overwrites the company name set in initBodyControl.
    private void bindData(ContactInfo contactInfo) {
        if (!isDestroyed() && contactInfo != null) {
            if (!TextUtils.isEmpty(contactInfo.countryAbbr)) {
                mCountryFlag.load(CountryFlagUtils.getFlagUrl(contactInfo.countryAbbr));
            }

            mTextJobTitle.setText(contactInfo.jobTitle);
        }
    }

    @Override
    public boolean isNeedNavIconRight() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_my_qr, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public int getLayoutContent() {
        return R.layout.activity_my_qr_code;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The displayed code bitmap is released when the page is destroyed.
        if (null != mQrBitmap && !mQrBitmap.isRecycled()) {
            mQrBitmap.recycle();
            mQrBitmap = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The share menu item goes through the same path as the right nav icon.
        if (R.id.menu_share == item.getItemId()) {
            onNavIconRightClickAction();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNavIconRightClickAction() {
        super.onNavIconRightClickAction();

        // Sharing does nothing until the cache file has been set.
        if (mQrFile == null) {
            return;
        }

        BusinessTrackInterface.getInstance().onClickEvent(getPageInfo().getPageName(), SHARE_TYPE, null);

        // Shares the current URL, including any token, together with the cached image file.
        final SocialShareContent shareContent = new SocialShareContent.Builder()
            .setContentUrl(mProfileQrCodeUrl)
            .setImagePath(mQrFile.getAbsolutePath())
            .build();
        // The chooser is created once and reused. It is kept in a field so onActivityResult can
        // forward results to it.
        SocialShareChooser shareChooser = mShareChooser;
        if (shareChooser == null) {
            mShareChooser = shareChooser = SocialShareChooser.newInstance(getPageInfo());
        }
        shareChooser.setShareContent(shareContent);
        shareChooser.show(getSupportFragmentManager(), "qrSearch");
    }

    @Override
    public boolean isNeedToolbarCustomView() {
        return !isMaterialDesign();
    }

    // A whole-number amount plus a localized unit label, filled by convertMilliseconds for the
    // refresh tips.
    public static class RemainingTime {
        public long amount;
        public String unit;
    }

    @Override
    public PageTrackInfo getPageInfo() {
        // Created on first use, so every tracking call shares one page name.
        if (mPageTrackInfo == null) {
            mPageTrackInfo = new PageTrackInfo("My_QRCode");
        }
        return mPageTrackInfo;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Share results are forwarded to the chooser's social manager before the base class
        // handles them. Before the first share, the chooser is null and nothing is forwarded.
        if (mShareChooser != null) {
            mShareChooser.getSocialManager().onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
