package com.galnetra.android.home.settings.appupdate.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.galnetra.android.app.R;
import com.galnetra.android.home.settings.appupdate.sdk.pojo.AppUpdateInfo;

import unnamed.AppUpdateTracker;

/**
 * The "new version" dialog: title, what is new, and a button that opens the app's store page. A
 * forced update (type 0) cannot be dismissed; a normal one (type 1) has "later".
 */
public class AppUpdateCommonDialog extends DialogFragment {

    public static final int TYPE_FORCE = 0;
    public static final int TYPE_NORMAL = 1;

    public static AppUpdateCommonDialog newInstance(AppUpdateInfo info, String scene, int type) {
        AppUpdateCommonDialog dialog = new AppUpdateCommonDialog();
        Bundle args = new Bundle();
        args.putSerializable("info", info);
        args.putString("scene", scene);
        args.putInt("type", type);
        dialog.setArguments(args);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_app_update, container, false);
        final AppUpdateInfo info = (AppUpdateInfo) requireArguments().getSerializable("info");
        final String scene = requireArguments().getString("scene");
        final boolean force = requireArguments().getInt("type") == TYPE_FORCE;
        setCancelable(!force);

        TextView title = view.findViewById(R.id.app_update_title);
        TextView features = view.findViewById(R.id.app_update_features);
        TextView confirm = view.findViewById(R.id.app_update_confirm);
        TextView later = view.findViewById(R.id.app_update_later);
        if (info != null && !TextUtils.isEmpty(info.upgradeTitle)) {
            title.setText(info.upgradeTitle);
        }
        if (info != null && info.featureList != null) {
            features.setText(TextUtils.join("\n", info.featureList));
        }
        if (info != null && !TextUtils.isEmpty(info.upgradeButtonText)) {
            confirm.setText(info.upgradeButtonText);
        }
        later.setVisibility(force ? View.GONE : View.VISIBLE);
        confirm.setOnClickListener(v -> {
            AppUpdateTracker.trackEvent(force, scene, "cnConfirm");
            openStore(info);
            if (!force) {
                dismissAllowingStateLoss();
            }
        });
        later.setOnClickListener(v -> {
            AppUpdateTracker.trackEvent(false, scene, "cnCancel");
            dismissAllowingStateLoss();
        });
        return view;
    }

    private void openStore(AppUpdateInfo info) {
        String target = info != null && !TextUtils.isEmpty(info.url)
                ? info.url : "market://details?id=" + requireContext().getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no store on this device
        }
    }
}
