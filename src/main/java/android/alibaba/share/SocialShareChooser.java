package android.alibaba.share;

import android.alibaba.share.model.SocialShareContent;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.galnetra.android.app.R;

import java.io.File;
import java.util.List;

/**
 * Lets the user pick an installed app to share a link and image with, then starts that app; its
 * result comes back through getSocialManager().
 */
public class SocialShareChooser extends DialogFragment {

    private PageTrackInfo pageInfo;
    private SocialShareContent content;
    private final SocialManager socialManager = new SocialManager();

    public static SocialShareChooser newInstance(PageTrackInfo pageInfo) {
        SocialShareChooser chooser = new SocialShareChooser();
        chooser.pageInfo = pageInfo;
        return chooser;
    }

    public void setShareContent(SocialShareContent content) {
        this.content = content;
    }

    public SocialManager getSocialManager() {
        return socialManager;
    }

    /** The send intent for the content: the link as text, the image as a stream when it can be shared. */
    Intent buildSendIntent(Activity activity) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        if (content == null) {
            return send;
        }
        if (!TextUtils.isEmpty(content.contentUrl)) {
            send.putExtra(Intent.EXTRA_TEXT, content.contentUrl);
        }
        if (!TextUtils.isEmpty(content.imagePath) && new File(content.imagePath).exists()) {
            try {
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".file.provider",
                        new File(content.imagePath));
                send.setType("image/*");
                send.putExtra(Intent.EXTRA_STREAM, uri);
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (IllegalArgumentException e) {
                // the image is outside the shared folders: the link alone is sent
            }
        }
        return send;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = requireActivity();
        final Intent send = buildSendIntent(activity);
        PackageManager pm = activity.getPackageManager();
        final List<ResolveInfo> targets = pm.queryIntentActivities(send, 0);
        CharSequence[] labels = new CharSequence[targets.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = targets.get(i).loadLabel(pm);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.share_chooser_title);
        if (labels.length == 0) {
            builder.setMessage(R.string.share_chooser_no_app);
        } else {
            builder.setItems(labels, (dialog, which) -> {
                ResolveInfo target = targets.get(which);
                if (pageInfo != null) {
                    BusinessTrackInterface.getInstance().onClickEvent(pageInfo.getPageName(),
                            "Share_" + target.activityInfo.packageName, null);
                }
                Intent intent = new Intent(send);
                intent.setComponent(new ComponentName(target.activityInfo.packageName, target.activityInfo.name));
                socialManager.startShare(activity, intent, target.activityInfo.packageName);
            });
        }
        return builder.create();
    }

    /** Starts the chosen app and keeps which one it was until its result comes back. */
    public static class SocialManager {
        public static final int REQUEST_SHARE = 0x5A0;

        private String pendingTarget;
        private String lastSharedTarget;

        void startShare(Activity activity, Intent intent, String target) {
            pendingTarget = target;
            activity.startActivityForResult(intent, REQUEST_SHARE);
        }

        /** Returns true when the result is that of a share started here. */
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_SHARE || pendingTarget == null) {
                return false;
            }
            if (resultCode == Activity.RESULT_OK) {
                lastSharedTarget = pendingTarget;
            }
            pendingTarget = null;
            return true;
        }

        /** The app the last share went through, or null. */
        public String getLastSharedTarget() {
            return lastSharedTarget;
        }
    }
}
