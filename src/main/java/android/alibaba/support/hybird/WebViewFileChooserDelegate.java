/*
 * Connects a WebView's file-upload requests to Android activities and routes their results back to
 * the page. showFileChooser starts either the intent built from the page's chooser params or a
 * chooser that offers a content picker plus a camera capture into a new picture file, while
 * openFileChooser starts a plain picker for a page that expects a single Uri. onActivityResult
 * turns the returned intent into the Uri or Uri[] the page is waiting for. The pending callbacks
 * and the capture path are kept in fields between the launch and the result, so the host must pass
 * every activity result through to onActivityResult.
 */
package android.alibaba.support.hybird;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.annotation.NonNull;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.uc.webview.export.WebView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import unnamed.FileUriUtil;

public class WebViewFileChooserDelegate {

    /**
     * Pending single-Uri callback set by openFileChooser. It is answered and cleared only when an
     * image-chooser result arrives while no filePathCallback is pending.
     */
    public ValueCallback<Uri> uriCallback;

    /**
     * Pending multi-Uri callback from showFileChooser. It is cleared after it receives a value,
     * and a new showFileChooser call first answers the old one with null.
     */
    public ValueCallback<Uri[]> filePathCallback;

    public FileChooserContext chooserContext;

    /**
     * "file:"-prefixed path of the latest capture file. It becomes the result when the image
     * chooser returns RESULT_OK with a null data intent.
     */
    public String photoPath;

    /**
     * Both request codes must reach onActivityResult unchanged, because the result branch is
     * chosen by them.
     */
    public static final int FILE_PARAMS_REQUEST_CODE = 8898;

    public static final int IMAGE_CHOOSER_REQUEST_CODE = 8899;

    public WebViewFileChooserDelegate(@NonNull FileChooserContext chooserContext) {
        this.chooserContext = chooserContext;
    }

    /**
     * Builds a name of the form img_<yyyyMMdd_HHmmss>_<random>.jpg, because createTempFile inserts
     * a unique part between the prefix and the suffix. The empty file is created on disk, and an
     * IOException propagates to the caller.
     */
    public final File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir;
        // From API 26 on, the app-specific external Pictures folder is used, so no shared-storage
        // permission is needed. If getExternalFilesDir returns null, createTempFile falls back to
        // the default temp directory.
        if (Build.VERSION.SDK_INT >= 26) {
            //沙盒目录
            storageDir = SourcingBase.getInstance().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        } else {
            storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }
        File imageFile = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return imageFile;
    }


    /**
     * Any exception thrown here is swallowed, which leaves the callbacks in their current state.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Single-Uri flow: data.getData() is delivered only for RESULT_OK with a data intent.
            // Any other outcome delivers null, and the method returns before the Uri[] handling.
            if (requestCode == IMAGE_CHOOSER_REQUEST_CODE && null == filePathCallback && null != uriCallback) {
                uriCallback.onReceiveValue(resultCode == Activity.RESULT_OK && data != null ? data.getData() : null);
                uriCallback = null;
                return;
            }
            // Results stay null for a cancel or an unknown request code. The pending Uri[]
            // callback then receives null, meaning nothing was chosen.
            Uri[] results = null;

            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == FILE_PARAMS_REQUEST_CODE) {
                    // The platform helper reads the data intent itself, including multiple
                    // selections, for intents built from the chooser params.
                    results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                } else if (requestCode == IMAGE_CHOOSER_REQUEST_CODE) {
                    // The single-Uri flow from openFileChooser uses this request code without
                    // setting filePathCallback. That case is answered above through uriCallback.
                    if (null == filePathCallback) {
                        return;
                    }
                    // A null data intent is treated as a camera capture, so the photo file written
                    // through EXTRA_OUTPUT is returned.
                    if (data == null) {
                        if (photoPath != null) {
                            results = new Uri[]{Uri.parse(photoPath)};
                        }
                    } else {
                        // A content-picker result is reported as one Uri, taken from its data
                        // string.
                        String dataString = data.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
            }

            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
            }

        } catch (Exception e) {
        }
    }


    /**
     * Always returns true, so the WebView waits for filePathCallback in every case, even if no
     * activity could be started.
     */
    public boolean showFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, com.uc.webview.export.WebChromeClient.FileChooserParams fileChooserParams) {
        if (null != this.filePathCallback) {
            this.filePathCallback.onReceiveValue(null);
        }
        this.filePathCallback = filePathCallback;
        Intent intent = null;
        // A null intent, either because no params were given or because no activity handles the
        // intent, falls through to the combined chooser below.
        intent = fileChooserParams == null ? null : fileChooserParams.createIntent();
        if (null != intent) {
            try {
                chooserContext.startActivityForResult(intent, FILE_PARAMS_REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                intent = null;
            }
        }

        if (null == intent) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            //Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(chooserContext.getContext().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    // If the capture file can't be created, the camera option is dropped and only
                    // the content picker is offered.
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", "file:" + photoFile.getAbsolutePath());
                } catch (IOException ex) {
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    photoPath = "file:" + photoFile.getAbsolutePath();
                    // The camera app writes through the app's file provider, which grants it the
                    // file for this capture.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            FileUriUtil.getUri(chooserContext.getContext(), "image/*", photoFile));
                    // Grants the camera app write access to the provider Uri, so it can save the
                    // photo into photoFile.
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    takePictureIntent = null;
                }
            }
            // The content picker is the chooser's main intent. The camera intent, when present, is
            // added as an extra initial option.
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("*/*");
            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            try {
                // A launch failure is ignored, so filePathCallback stays pending until the next
                // showFileChooser call replaces it with null.
                chooserContext.startActivityForResult(chooserIntent, IMAGE_CHOOSER_REQUEST_CODE);
            }catch (Exception e){

            }
        }
        return true;
    }

    /**
     * acceptType and capture are not read; the picker always asks for any type. The result comes
     * back under IMAGE_CHOOSER_REQUEST_CODE and is handled by the single-Uri branch of
     * onActivityResult.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        uriCallback = uploadMsg;

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        chooserContext.startActivityForResult(
                Intent.createChooser(i, "File Chooser"),
                IMAGE_CHOOSER_REQUEST_CODE);

    }

    /**
     * Supplied by the host screen, which launches the intents and must forward the results to
     * onActivityResult.
     */
    public interface FileChooserContext {

        void startActivityForResult(Intent intent, int requestCode);

        Context getContext();
    }
}
