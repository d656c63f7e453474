package android.alibaba.support.util.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

public class ShareLauncher {
    public static final String TAG = "Share2";

    public Activity activity;
    public String mimeType;
    public String chooserTitle;
    public Uri streamUri;
    public String text;
    public String targetPackage;
    public String targetClassName;
    /**
     * -1 selects startActivity; any other value is passed to startActivityForResult.
     */
    public int requestCode;
    public boolean showChooser;

    /**
     * Plain text needs non-empty text, and every other MIME type needs a stream URI. Passing here
     * does not mean buildIntent supports the type: "image/png" is valid here, but buildIntent
     * returns null for it.
     */
    public final boolean isValid() {
        if (activity == null) {
            return false;
        }
        if (TextUtils.isEmpty(mimeType)) {
            return false;
        }
        if ("text/plain".equals(mimeType)) {
            if (TextUtils.isEmpty(text)) {
                return false;
            }
        } else {
            if (streamUri == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null for any MIME type outside the five listed cases, which share treats as nothing
     * to do.
     */
    public final Intent buildIntent() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        if (requestCode == -1) {
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // An explicit component is set only when both package and class are non-empty; otherwise
        // the system resolves the target.
        if (!TextUtils.isEmpty(targetPackage) && !TextUtils.isEmpty(targetClassName)) {
            shareIntent.setComponent(new ComponentName(targetPackage, targetClassName));
        }
        switch (mimeType) {
            case "text/plain":
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                shareIntent.setType("text/plain");
                break;
            case "image/*":
            case "video/*":
            case "audio/*":
            case "*/*":
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
                shareIntent.setType(mimeType);
                shareIntent.putExtra(Intent.EXTRA_STREAM, streamUri);
                if (requestCode == -1) {
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // Lets the receiving app read the content URI passed in EXTRA_STREAM.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                streamUri.toString();
                break;
            default:
                return null;
        }

        return shareIntent;
    }

    public void share() {
        if (!isValid()) {
            return;
        }
        Intent intent = buildIntent();
        if (intent == null) {
            return;
        }
        // ShareActivity may pass a null title, so it is replaced and createChooser receives an
        // empty string instead.
        if (chooserTitle == null) {
            chooserTitle = "";
        }
        if (showChooser) {
            intent = Intent.createChooser(intent, chooserTitle);
        }
        Intent finalIntent = intent;
        // If no activity handles the intent, share returns without any feedback to the caller.
        if (finalIntent.resolveActivity(activity.getPackageManager()) != null) {
            try {
                if (requestCode != -1) {
                    activity.startActivityForResult(finalIntent, requestCode);
                } else {
                    activity.startActivity(finalIntent);
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        }
    }

    /**
     * Reads the builder's values once at construction, so later builder changes do not reach this
     * launcher.
     */
    public ShareLauncher(@NonNull ShareBuilder builder) {
        this.activity = ShareBuilder.getActivity(builder);
        this.mimeType = ShareBuilder.getMimeType(builder);
        this.chooserTitle = ShareBuilder.getTitle(builder);
        this.streamUri = ShareBuilder.getStreamUri(builder);
        this.text = ShareBuilder.getText(builder);
        this.targetPackage = ShareBuilder.getPackageName(builder);
        this.targetClassName = ShareBuilder.getClassName(builder);
        this.requestCode = ShareBuilder.getRequestCode(builder);
        this.showChooser = ShareBuilder.getChooser(builder);
    }

    public static class ShareBuilder {
        public String title;
        public String mimeType;
        public Uri streamUri;
        public int requestCode;
        public String text;
        public String packageName;
        public String className;
        public Activity activity;
        public boolean chooser;

        public ShareBuilder(Activity activity) {
            this.mimeType = "*/*";
            this.requestCode = -1;
            this.chooser = true;
            this.activity = activity;
        }

        /**
         * These static getters are how the ShareLauncher constructor reads the builder.
         */
        public static Activity getActivity(ShareBuilder builder) {
            return builder.activity;
        }

        public static String getMimeType(ShareBuilder builder) {
            return builder.mimeType;
        }

        public static String getTitle(ShareBuilder builder) {
            return builder.title;
        }

        public static Uri getStreamUri(ShareBuilder builder) {
            return builder.streamUri;
        }

        public static String getText(ShareBuilder builder) {
            return builder.text;
        }

        public static String getPackageName(ShareBuilder builder) {
            return builder.packageName;
        }

        public static String getClassName(ShareBuilder builder) {
            return builder.className;
        }

        public static int getRequestCode(ShareBuilder builder) {
            return builder.requestCode;
        }

        public static boolean getChooser(ShareBuilder builder) {
            return builder.chooser;
        }

        public ShareLauncher build() {
            return new ShareLauncher(this);
        }

        public ShareBuilder setChooser(boolean chooser) {
            this.chooser = chooser;
            return this;
        }

        public ShareBuilder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public ShareBuilder setRequestCode(int code) {
            this.requestCode = code;
            return this;
        }

        public ShareBuilder setStreamUri(Uri uri) {
            this.streamUri = uri;
            return this;
        }

        /**
         * Both values are needed; buildIntent ignores the pair if either is empty.
         */
        public ShareBuilder setComponent(String packageName, String className) {
            this.packageName = packageName;
            this.className = className;
            return this;
        }

        public ShareBuilder setText(String text) {
            this.text = text;
            return this;
        }

        /**
         * Sets the title that share gives the chooser when showChooser is true.
         */
        public ShareBuilder setTitle(@NonNull String chooserTitle) {
            this.title = chooserTitle;
            return this;
        }
    }
}
