/*
 * A base fragment that gathers shared screen behaviour: a loading dialog, a network-unavailable
 * panel and an empty-data panel, snackbars and toasts, runtime-permission requests, and page-load
 * timing. Each panel is built on the first display call, cached in a field, and later calls only
 * show or hide it. Permission requests and trips to the app settings screen share one request
 * code, and their results come back through onRequestPermissionsResult and onActivityResult to the
 * listener stored in mPermissionListener. Page-load timing starts in onAttach and ends in
 * onDestroy, but only for subclasses whose isGatheringPageResponseData returns true.
 */
package android.alibaba.support.base.fragment;

import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.base.activity.ParentBaseActivity;
import android.alibaba.support.base.activity.ParentSecondaryActivity;
import android.alibaba.support.base.dialog.ConfirmDialog;
import android.alibaba.support.base.listener.OnPermissionResultListener;
import android.alibaba.support.crash.LeakHelper;
import android.alibaba.support.performance.pageload.PageResponse;
import android.alibaba.support.permission.RequestPermissionTip;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nirvana.core.bus.route.ObservableBefore;
import android.nirvana.core.bus.route.RouteConfig;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galnetra.android.app.R;
import com.alibaba.android.intl.device.NirvanaDevice;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import unnamed.InjectionRegistry;
import unnamed.MediaPermissionUtil;
import unnamed.NetworkUtil;
import unnamed.PermissionTextHelper;
import unnamed.ParallelDataResult;
import unnamed.ToastHelper;
import unnamed.ViewLoadStateHelper;

public class ParentBaseFragment extends UTBaseFragment implements AppBarLayout.OnOffsetChangedListener {

    /**
     * Set false at the start of every displayNetworkUnavailable call and true only when the panel
     * is actually shown, so any early return leaves it false.
     */
    protected boolean isNetworkDisplayed = false;
    protected View mViewNetworkUnavailable;
    protected View mButtonNetworkRefresh;
    private View mViewDataEmpty;

    /**
     * Loading dialog, built lazily by showLoadingControl and set back to null by dismissDialog, so
     * the next show builds a new one.
     */
    protected Dialog mDialog;
    ConfirmDialog mDialogPermission;

    protected AppBarLayout mAppBarLayout = null;

    /**
     * Page-load record for this fragment. It stays null unless the subclass gathers page-response
     * data, and it is cleared in onDestroy.
     */
    private PageResponse mPageResponse = null;
    private boolean includeHostLoadReadyTime = true;

    private RequestPermissionTip mRequestPermissionTip = null;
    private OnPermissionResultListener mPermissionListener;
    /**
     * Shared by requestPermissions and by the settings-screen startActivityForResult calls. The
     * two paths are told apart by whether mPermissionActivityResult is set.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 124;
    /**
     * Permissions to recheck on return from the app settings screen. Only the settings-opening
     * actions set it, and onActivityResult clears it.
     */
    private String[] mPermissionActivityResult;

    private boolean mIsReadMorePhoto = false;
    /**
     * True when the denied permissions passed to the last request are all media permissions that
     * include the visual-user-selected one. In that case onRequestPermissionsResult may accept a
     * partial grant.
     */
    private boolean mIsAllMediaPermissionWithVisualUserSelected = false;

    @Nullable
    public final String getRouterScheme() {
        // Returns the hosting activity's intent data URI as a string, or null when there is no
        // activity, no intent or no data.
        if (getActivity() == null || getActivity().getIntent() == null) return null;
        return getActivity().getIntent().getDataString();
    }

    /**
     * Returns true only when the router scheme is non-empty and RouteConfig holds an
     * ObservableBefore for that scheme and paramName.
     */
    public final <T> boolean observeParallelData(String paramName, Observer<ParallelDataResult<T>> observer) {
        String routerScheme = getRouterScheme();
        if (TextUtils.isEmpty(routerScheme)) return false;
        ObservableBefore routerBefore = RouteConfig.getInstance().getObservableBefore(routerScheme, paramName);
        if (routerBefore != null) {
            // The observer is bound to the view lifecycle. getViewLifecycleOwner throws if the
            // fragment's view does not exist, so call this only while the view is alive.
            routerBefore.observer(getViewLifecycleOwner(), observer);
            return true;
        }
        return false;
    }

    @Deprecated
    /** The fragment has come into view (e.g. its tab was selected); subclasses resume what they show. */
    public void performAppear() {
    }

    /** The fragment has gone out of view; subclasses pause what they show. */
    public void performDisappear() {
    }

    public boolean onBackPressed() {
        return false;
    }

    public void dismisLoadingControl() {
        // Besides the loading dialog, dismissDialog also closes the permission confirm dialog and
        // clears both fields.
        if (!isActivityAvaiable()) return;

        dismissDialog();
    }

    public void showLoadingControl() {
        showLoadingControl(null, true);
    }

    public void showLoadingControl(final String message, boolean isCancelAble) {
        if (!isActivityAvaiable()) {
            return;
        }

        // isCancelAble and the cancel listener are applied only when the dialog is built, so a
        // call made while a cached dialog exists keeps the flag chosen at creation.
        if (mDialog == null) {
            mDialog = new Dialog(getActivity(), R.style.LoadingCustomDialog);
            mDialog.setContentView(R.layout.layout_dialog_loading);
            ProgressBar pb = mDialog.findViewById(R.id.id_progress_dialog_loading);
            pb.getIndeterminateDrawable().setColorFilter(
                    getResources().getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN);
            mDialog.setCanceledOnTouchOutside(isCancelAble);
            mDialog.setOnCancelListener(dialog -> onDialogLoadingCancel());
        } else if (mDialog.isShowing()) {
            return;
        }

        // Availability is checked again just before show, and any failure from show is swallowed
        // so a dying window cannot crash the caller.
        if (isActivityAvaiable()) {
            try {
                mDialog.show();
            } catch (Throwable throwable) {
            }
        }
    }

    public void onDialogLoadingCancel() {
    }

    private void dismissDialog() {
        try {
            if (mDialog != null) {
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
            if (mDialogPermission != null && mDialogPermission.isShowing()) {
                mDialogPermission.dismiss();
            }
        } catch (Exception e) {
            // error:true,use activity is despory
        } finally {
            this.mDialog = null;
            this.mDialogPermission = null;
        }
    }

    public AppBarLayout getAppBarLayout() {
        return mAppBarLayout;
    }

    public void setAppBarLayout(AppBarLayout appBarLayout) {
        this.mAppBarLayout = appBarLayout;
    }

    /**
     * The base returns null, which makes onOffsetChanged do nothing. Subclasses return their
     * refresh layout to get pull-to-refresh gating.
     */
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return null;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if (getSwipeRefreshLayout() != null) {
            // Pull-to-refresh is enabled only when the app bar is fully expanded. An offset of 0
            // enables it, and an offset such as -120 disables it so that dragging collapses the
            // bar instead.
            getSwipeRefreshLayout().setEnabled(verticalOffset == 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is added here and removed in onPause, so it stays registered only while the
        // fragment is resumed. Both calls use whatever getAppBarLayout returns at that moment.
        if (getAppBarLayout() != null) {
            getAppBarLayout().addOnOffsetChangedListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getAppBarLayout() != null) {
            getAppBarLayout().removeOnOffsetChangedListener(this);
        }
    }

    public void finishActivity() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().finish();
        }
    }

    /**
     * display network unavailable view in activtiy
     *
     * @param containerView ：parent view instance.
     * @default top margin is 1,means contianer view is display full content(ContrainerView).
     */
    public boolean displayNetworkUnavailable(View containerView) {
        return displayNetworkUnavailable(containerView, 1);
    }

    /**
     * The base returns false, so displayNetworkUnavailable never shows the panel unless a subclass
     * overrides this to return true.
     */
    public boolean isNeedDisplayNetworkUnavailable() {
        return false;
    }

    /**
     * recall current action when refresh to call
     * -------------------------------------------------
     * override method and call super to hide network unavailable view
     */
    public void onCallRefreshAction() {
        dismissNetworkUnavailable();
        isNetworkDisplayed = false;
    }


    public boolean isNetworkConnected() {
        // Returns false whenever the activity is unavailable, whatever the real connection state.
        if (!isActivityAvaiable()) return false;
        return NetworkUtil.isConnected();
    }

    public boolean displayNetworkUnavailable(View containerView, int topFragment) {
        return displayNetworkUnavailable(containerView, topFragment, LinearLayout.class);
    }

    /**
     * Shows the panel only when the subclass opts in, the network is down, the activity is
     * available and the container holds the ViewStub. Otherwise it returns false.
     */
    public boolean displayNetworkUnavailable(View containerView, int topFragment, Class extContainerViewClass) {

        isNetworkDisplayed = false;

        if (!isNeedDisplayNetworkUnavailable()) return false;

        if (isNetworkConnected()) return false;

        if (!isActivityAvaiable() || containerView == null) {
            return false;
        }

        // A ViewStub can be inflated only once, so the inflated panel is cached. Later calls skip
        // setup and only make it visible, which means the height and layout-params type are fixed
        // by the first call.
        if (mViewNetworkUnavailable == null) {

            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

            // topFragment is the number of title bars to subtract. For example, a 1920 px screen
            // with a 144 px title height and topFragment 1 gives a panel 1776 px tall, and
            // topFragment 2 gives 1632 px.
            int imageHeight = dm.heightPixels - (getResources().getDimensionPixelSize(R.dimen
                    .dimen_title_height) * topFragment);

            ViewStub viewStub = containerView.findViewById(R.id.id_view_stub_network_unavailable_display);
            if (viewStub == null) return false;
            mViewNetworkUnavailable = viewStub.inflate();
            mButtonNetworkRefresh = mViewNetworkUnavailable.findViewById(R.id.id_refresh_network_unavailable_tips);
            mButtonNetworkRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping refresh while still offline only shows a toast and keeps the panel.
                    if (!isNetworkConnected()) {
                        showToastMessage(R.string.common_error, Toast.LENGTH_SHORT);
                        return;
                    }
                    // The button is disabled before the refresh runs. The base onCallRefreshAction
                    // calls dismissNetworkUnavailable, which enables it again, so an override that
                    // skips super leaves the button disabled.
                    mButtonNetworkRefresh.setEnabled(false);
                    onCallRefreshAction();
                }
            });
            ImageView img = mViewNetworkUnavailable.findViewById(R.id.id_img_network_unavailable_tips);
            if (img != null) {
                // On low-level devices the illustration is not loaded at all. If loading the
                // drawable fails, the image is hidden instead of crashing.
                if (NirvanaDevice.isLowLevelDevice()) {
                    img.setVisibility(View.GONE);
                    img.setImageDrawable(null);
                } else {
                    img.setVisibility(View.VISIBLE);
                    try {
                        img.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable
                                .ic_network_unavailable));
                    } catch (Throwable throwable) {
                        img.setVisibility(View.GONE);
                    }
                }
            }
            if (extContainerViewClass == null) {
                //default view container is LinearLayout
                LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        imageHeight);
                mViewNetworkUnavailable.setLayoutParams(ll);
            } else if (extContainerViewClass.isAssignableFrom(RelativeLayout.class)) {
                //view container is RelativeLayout
                RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        imageHeight);
                mViewNetworkUnavailable.setLayoutParams(ll);
            } else if (extContainerViewClass.isAssignableFrom(LinearLayout.class)) {
                //view container is LinearLayout
                LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        imageHeight);
                mViewNetworkUnavailable.setLayoutParams(ll);
            } else if (extContainerViewClass.isAssignableFrom(CoordinatorLayout.class)) {
                //view container is CoordinatorLayout
                CoordinatorLayout.LayoutParams ll = new CoordinatorLayout.LayoutParams(
                        CoordinatorLayout.LayoutParams.MATCH_PARENT,
                        imageHeight);
                mViewNetworkUnavailable.setLayoutParams(ll);
            } else {
                //default view container is LinearLayout
                LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        imageHeight);
                mViewNetworkUnavailable.setLayoutParams(ll);
            }
        }
        // Reached both on first inflation and on later calls with the cached panel.
        // ViewLoadStateHelper is told each time the panel becomes visible.
        if (mViewNetworkUnavailable != null) {
            mViewNetworkUnavailable.setVisibility(View.VISIBLE);
            ViewLoadStateHelper.onStateViewShown(mViewNetworkUnavailable);
        }
        isNetworkDisplayed = true;
        return true;
    }

    public void dismissNetworkUnavailable() {
        // Acts only while the panel is visible, and re-enables the refresh button disabled by its
        // click handler.
        if (mViewNetworkUnavailable != null &&
                mViewNetworkUnavailable.getVisibility() == View.VISIBLE) {
            mButtonNetworkRefresh.setEnabled(true);
            mViewNetworkUnavailable.setVisibility(View.GONE);
        }
    }

    public void showSnackBar(@NonNull String message,
                             int duration) {
        // Does nothing without an available activity, a fragment view or a non-empty message.
        if (!isActivityAvaiable() || getView() == null) return;
        if (TextUtils.isEmpty(message)) return;

        Snackbar snackbar = Snackbar.make(getView(), message, duration);
        ViewGroup group = (ViewGroup) snackbar.getView();
        TextView textView = null;
        // Looks for a direct child of the snackbar view that is a TextView but not a Button. The
        // last such child wins, and its text is limited to three lines.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) {
                if (!(group.getChildAt(i) instanceof Button)) {
                    textView = (TextView) group.getChildAt(i);
                }
            }
        }
        if (textView != null) {
            textView.setMaxLines(3);
        }

        snackbar.show();
    }


    public void showToastMessage(final int resourceID, final int duration) {
        ToastHelper.showToastByResId(getContext(), resourceID, duration);
    }

    public void showToastMessage(final String msg, final int duration) {
        if (!isActivityAvaiable()) return;
        FragmentActivity activity = getActivity();
        // The call returns early only when both the activity is null and the message is empty.
        if (activity == null && TextUtils.isEmpty(msg)) return;
        ToastHelper.showToastText(activity, msg, duration);
    }


    public boolean checkPermission(OnPermissionResultListener permissionListener, String... permission) {
        // Same as checkPermissionForWindow with no window, so the request tip is built for the
        // activity alone.
        return checkPermissionForWindow(null, permissionListener, permission);
    }

    public boolean checkPermissionForWindow(Window window,
                                            OnPermissionResultListener permissionListener,
                                            String... permission) {
        return checkPermissionForWindow(window, permissionListener, false, permission);
    }

    /**
     * {{@link RequestPermissionTip}}
     *
     * @param window             :
     * @param permissionListener :
     * @param permission         :
     * @return : true: the permissions are already obtained or have been requested; false: the activity is
     * unavailable or no permission was given
     */
    public boolean checkPermissionForWindow(Window window,
                                            OnPermissionResultListener permissionListener,
                                            boolean isReadMorePhoto,
                                            String... permission) {

        if (!isActivityAvaiable()) return false;

        // The listener is stored before any check, so results from an earlier request that arrive
        // later go to this newer listener.
        this.mPermissionListener = permissionListener;
        this.mIsReadMorePhoto = isReadMorePhoto;

        // An empty permission list reports onFailed with the empty array and returns false.
        if (permission.length == 0) {
            permissionListener.onFailed(permission);
            return false;
        }

        ArrayList<String> deniedPermissionList = new ArrayList<>();
        for (String p : permission) {
            int hasPermission = ContextCompat.checkSelfPermission(getActivity(), p);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                deniedPermissionList.add(p);
            }
        }

        // 1.No permissions  is shield
        // 2.If already get permissions
        if (permission.length != 0 && deniedPermissionList.isEmpty()) {
            // When every permission is already granted, onSucceed gets the original array on the
            // unwrapped listener and no system request is made.
            permissionListener.onSucceed(permission);
            return true;
        }
        // Only the still-denied permissions are requested. For example, asking for camera and
        // microphone with camera already granted requests only the microphone.
        permission = deniedPermissionList.toArray(new String[deniedPermissionList.size()]);

        mIsAllMediaPermissionWithVisualUserSelected = MediaPermissionUtil.isMediaPermissionArray(
                permission
        ) && MediaPermissionUtil.containsVisualUserSelected(
                permission
        );

        // Any tip left from an earlier request is hidden before a new one replaces it.
        if (mRequestPermissionTip != null) {
            mRequestPermissionTip.hide();
        }
        mRequestPermissionTip = new RequestPermissionTip(getContext());
        // From here on, results reach the caller's listener through the wrapper returned by the
        // tip.
        mPermissionListener = mRequestPermissionTip.wrapPermissionResultListener(permissionListener);
        if (window == null) {
            mRequestPermissionTip.build(getActivity(), permission);
        } else {
            mRequestPermissionTip.build(getActivity(), window, permission);
        }
        mRequestPermissionTip.start();
        requestPermissions(permission, REQUEST_CODE_ASK_PERMISSIONS);
        // true here means a request is pending, and the outcome arrives later in
        // onRequestPermissionsResult.
        return true;
    }

    /**
     * open application details settings screen, need to override onActivityResult
     *
     * @param permissions
     * @return true ：tip to user allow
     */
    public boolean showPermissionRationaleDialog(final String... permissions) {
        if (!isActivityAvaiable()) return false;

        // Only permissions that are still denied and no longer show a rationale are listed. With
        // none, no dialog is shown and false is returned.
        StringBuilder permissionNames = new StringBuilder();
        for (String p : permissions) {
            if ((!shouldShowRequestPermissionRationale(p)) &&
                    (ContextCompat.checkSelfPermission(getActivity(), p) !=
                            PackageManager.PERMISSION_GRANTED)) {
                if (!TextUtils.isEmpty(permissionNames.toString())) {
                    permissionNames.append(", ");
                }
                // Names are joined with ", ", so two blocked permissions read as "A, B".
                permissionNames.append(PermissionTextHelper.getPermissionName(getActivity(), p));
            }
        }

        if (TextUtils.isEmpty(permissionNames.toString())) {
            return false;
        }

        // The same joined names fill the {{permission}} placeholder in the shared tip and the {1}
        // placeholder in the string resource. The two parts are joined with ". ".
        String allowPermissionTip = PermissionTextHelper.getAllowPermissionTip().replace("{{permission}}", permissionNames);
        String allowContent = getString(R.string.permission_allow_content).replace("{1}", permissionNames);

        StringBuilder permissionExplanation = new StringBuilder(allowPermissionTip).append(". ").append(allowContent);

        // Any permission dialog already showing is closed before it is replaced, so only one is on
        // screen.
        if (mDialogPermission != null) {
            if (mDialogPermission.isShowing()) {
                mDialogPermission.dismiss();
            }
        }
        final ParentBaseFragment instance = this;
        mDialogPermission = new ConfirmDialog(getContext());
        mDialogPermission.setTitleText(getString(R.string.permissions_dialog_title));
        mDialogPermission.setContentText(permissionExplanation);
        mDialogPermission.setConfirmText(getString(R.string.ma_home_setting));
        mDialogPermission.setCancelText(getString(R.string.common_ok));
        mDialogPermission.setOnDialogClickListener(which -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Close current dialog,jump to setting views
                    instance.mPermissionActivityResult = permissions;
                    Intent intent = new Intent(android.provider.Settings
                            .ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", instance.getActivity().getPackageName(), null);
                    intent.setData(uri);
                    try {
                        // If no activity can handle the settings intent, a server-error toast is
                        // shown and no result will follow.
                        instance.startActivityForResult(intent, REQUEST_CODE_ASK_PERMISSIONS);
                    } catch (Exception e) {
                        ToastHelper.showToastByResId(instance.getContext(), R.string.severerror, Toast.LENGTH_SHORT);
                    }

                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // return permission denied result.
                    if (mPermissionListener != null) {
                        // Both the negative button and cancelling the dialog report the
                        // permissions as failed.
                        mPermissionListener.onFailed(permissions);
                    }
                    break;
                default:
                    break;
            }
        });
        mDialogPermission.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mPermissionListener != null) {
                    mPermissionListener.onFailed(permissions);
                }
            }
        });
        // The method returns true once the dialog is built, even if the activity became
        // unavailable and show was skipped.
        if (isActivityAvaiable()) {
            mDialogPermission.show();
        }
        return true;
    }

    public void showPermissionDeniedSnackBar(final String... permissions) {
        if (!isActivityAvaiable() || getView() == null || getActivity() == null) {
            return;
        }

        StringBuilder permissionNames = new StringBuilder();
        // The snackbar is shown only if at least one of the given permissions is still not
        // granted.
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(getActivity(), p) !=
                    PackageManager.PERMISSION_GRANTED) {
                permissionNames.append(p).append("\n");
            }
        }

        if (!TextUtils.isEmpty(permissionNames.toString())) {

            final ParentBaseFragment instance = this;
            final Snackbar snackbar = Snackbar.make(getView(),
                    getString(R.string.permission_denied_content),
                    Snackbar.LENGTH_LONG);
            snackbar.setActionTextColor(getResources().getColor(R.color.orange));
            snackbar.show();
            snackbar.setAction(getString(R.string.permission_enable_now), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The settings action saves the permissions for onActivityResult, just like
                    // the rationale dialog's positive button.
                    instance.mPermissionActivityResult = permissions;
                    Intent intent = new Intent(android.provider.Settings
                            .ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", instance.getActivity().getPackageName(), null);
                    intent.setData(uri);
                    instance.startActivityForResult(intent, REQUEST_CODE_ASK_PERMISSIONS);
                    snackbar.dismiss();
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (!isActivityAvaiable()) return;

        // Results for other request codes, or results that arrive with no listener set, are
        // ignored.
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS &&
                mPermissionListener != null) {

            boolean isGranted = true;
            boolean isNeverAsked = true;

            // isGranted becomes false on any denial. isNeverAsked stays true unless a denied
            // permission can still show a rationale, and the loop stops at the first such one. For
            // example, a grant plus a denial with rationale gives onFailed, and a denial without
            // rationale gives the settings dialog. An empty result array leaves isGranted true, so
            // onSucceed gets an empty array.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    isGranted = false;
                    if (shouldShowRequestPermissionRationale(permissions[i])) {
                        isNeverAsked = false;
                        break;
                    }
                }
            }

            boolean hasPermission = isGranted;

            // For media requests that include the visual-user-selected permission, and when more
            // photos were not requested, MediaPermissionUtil.hasAnyPermission decides the outcome
            // instead of requiring every grant.
            if (!mIsReadMorePhoto && mIsAllMediaPermissionWithVisualUserSelected) {
                hasPermission = MediaPermissionUtil.hasAnyPermission(getContext(), permissions);
            }

            if (hasPermission) {
                mPermissionListener.onSucceed(permissions);
                return;
            }

            if (isNeverAsked) {
                // The settings dialog is shown before onNotAskAgain, so the listener runs while
                // the dialog is on screen.
                showPermissionRationaleDialog(permissions);
                mPermissionListener.onNotAskAgain(permissions);
            } else {
                mPermissionListener.onFailed(permissions);
            }
        }
    }

    /**
     * Result of returning from the application details settings screen
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The settings path is recognised by mPermissionActivityResult being set. resultCode is
        // ignored because the grant state is read directly.
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS &&
                mPermissionListener != null &&
                mPermissionActivityResult != null) {

            int hasPermission = PackageManager.PERMISSION_GRANTED;
            // Every saved permission must now be granted for onSucceed. The first one still denied
            // gives onFailed.
            for (String p : mPermissionActivityResult) {
                if (ContextCompat.checkSelfPermission(getActivity(), p)
                        != PackageManager.PERMISSION_GRANTED) {
                    hasPermission = PackageManager.PERMISSION_DENIED;
                    break;
                }
            }

            if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                mPermissionListener.onSucceed(mPermissionActivityResult);
            } else {
                mPermissionListener.onFailed(mPermissionActivityResult);
            }

            // The saved list is cleared so a later result with the same request code is not
            // reported twice.
            mPermissionActivityResult = null;
        }
    }

    public boolean displayDataEmpty(@NonNull ViewGroup contianerView,
                                    String prompt,
                                    String subPrompt) {
        return displayDataEmpty(contianerView, R.drawable.ic_no_item, prompt, subPrompt);
    }

    public boolean displayDataEmpty(@NonNull ViewGroup contianerView,
                                    @DrawableRes int drawableID,
                                    String prompt,
                                    String subPrompt) {

        // Returns false for a null container, despite the annotation. Every other path returns
        // true.
        if (contianerView == null) return false;

        // The panel is inflated and added to the container only once. The drawable and texts from
        // the first call stay, and later calls only make the cached view visible again in that
        // first container.
        if (mViewDataEmpty == null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View dataEmptyView = inflater.inflate(R.layout.view_response_empty,
                    null);

            mViewDataEmpty = dataEmptyView;
            TextView labeImageTV = mViewDataEmpty.findViewById(R.id.id_image_data_empty);
            TextView labelData = mViewDataEmpty.findViewById(R.id.id_label_data_empty);
            labeImageTV.setCompoundDrawablesWithIntrinsicBounds(0, drawableID, 0, 0);
            labeImageTV.setText(prompt);
            labelData.setText(subPrompt);
            LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            contianerView.addView(mViewDataEmpty, rl);

        }
        if (mViewDataEmpty != null) {
            mViewDataEmpty.setVisibility(View.VISIBLE);
        }
        return true;
    }

    public void dismissDataEmpty() {
        if (mViewDataEmpty != null &&
                mViewDataEmpty.getVisibility() != View.GONE) {
            mViewDataEmpty.setVisibility(View.GONE);
        }
    }

    public boolean includeHostLoadReadyTime() {
        return includeHostLoadReadyTime;
    }

    public void setIncludeHostLoadReadyTimeFlag(boolean includeHostLoadReadyTime) {
        this.includeHostLoadReadyTime = includeHostLoadReadyTime;
    }

    public boolean isGatheringPageResponseData() {
        return false;
    }

    public String getPageResponseLoadName() {
        PageTrackInfo pageTrackInfo = getPageInfo();
        String loadName = pageTrackInfo != null ? pageTrackInfo.getPageName() : null;
        // A null, empty or whitespace-only page name falls back to the class's simple name.
        if (loadName == null || loadName.trim().length() == 0) {
            loadName = getClass().getSimpleName();
        }
        return loadName;
    }

    public String getPageResponseLoadDisplayLabel() {
        return null;
    }

    public Toolbar getSupportToolbar() {
        FragmentActivity activity = getActivity();
        if (activity instanceof ParentSecondaryActivity) {
            return ((ParentSecondaryActivity) activity).getToolbar();
        }
        return null;
    }

    public final void addPageResponseExtraData(String extraKey, String extraValue) {
        // Extra data is dropped when gathering is off or no page-response record exists yet.
        if (!isGatheringPageResponseData()) return;
        if (mPageResponse == null) return;

        mPageResponse.addExtraPageData(extraKey, extraValue);
    }

    private final void notifyPageResponseLoadStart() {

        if (!isGatheringPageResponseData()) return;
        // Both onAttach overloads call this, and the null check keeps it to one record per
        // attach-to-destroy cycle.
        if (mPageResponse != null) return;

        String pageName = getPageResponseLoadName();
        String labelName = getPageResponseLoadDisplayLabel();
        String simpleName = getClass().getSimpleName();
        if (TextUtils.isEmpty(pageName)) {
            pageName = simpleName;
        }

        PageResponse pageResponse = PageResponse.buildPagResponse(pageName, simpleName, labelName);
        mPageResponse = pageResponse;

        mPageResponse.onPageLoadStart();

        try {
            // Host timing is recorded only when the flag is on and the host is one of the two base
            // types. Any exception from reading it is swallowed, so timing never breaks attaching.
            if (!includeHostLoadReadyTime()) return;
            Object object = getHost();
            if (object instanceof ParentBaseActivity) {
                ParentBaseActivity activity = (ParentBaseActivity) object;
                String activityName = activity.getClass().getSimpleName();
                mPageResponse.setPageHost(activityName, activity.getPageLoadTimeAsContentHost());
            } else if (object instanceof ParentBaseFragment) {
                ParentBaseFragment fragment = (ParentBaseFragment) object;
                String fragmentName = fragment.getClass().getSimpleName();
                mPageResponse.setPageHost(fragmentName, fragment.getPageLoadTimeAsContentHost());
            }
        } catch (Throwable throwable) {
        }
    }

    public final void notifyPageResponseLoadFinished() {
    }

    public final void notifyPageResponseNetworkDataLoadStart() {
        // Does nothing when no page-response record exists, for example when gathering is off.
        if (mPageResponse == null) return;

        mPageResponse.onPageNetworkDataLoadStart();
    }

    public final void notifyPageResponseNetworkDataLoadFinished(boolean isLoadSuccess) {
        if (mPageResponse == null) return;

        mPageResponse.onPageNetworkDataLoadFinished(isLoadSuccess);
    }

    public final void notifyPageLoadNestContentAndStopSelfStat() {
        if (mPageResponse != null) {
            mPageResponse.onPageLoadNestContentAndStopSelfStat();
        }
    }

    private final void notifyPageResponseDestroyed() {
        if (!isGatheringPageResponseData()) return;

        if (mPageResponse != null) {
            mPageResponse.onPageDestroyed();
        }
        mPageResponse = null;
    }

    /**
     * Returns 0 when no page-response record exists. notifyPageResponseLoadStart passes this value
     * as the host's load time.
     */
    public final long getPageLoadTimeAsContentHost() {
        if (mPageResponse != null) {
            return mPageResponse.getHostReadyTime();
        }
        return 0;
    }

    @Override
    public TrackMap getAnalyticsTrackPageEnterParams() {
        // A new empty map is returned on each call.
        return new TrackMap();
    }

    @Deprecated
    public void reportFullyDisplayed() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        notifyPageResponseLoadStart();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        notifyPageResponseLoadStart();
    }

    @Override
    public void onDestroy() {
        // Dialogs are dismissed before the parent's onDestroy. Afterwards the fragment is handed
        // to the leak helper, if one is registered, and the page-response record is closed.
        dismissDialog();
        super.onDestroy();
        LeakHelper leakHelper = InjectionRegistry.getLeakHelper(getActivity());
        if (leakHelper != null) {
            leakHelper.watch(this);
        }
        notifyPageResponseDestroyed();
    }
}
