/*
 * Handles a routed "shareMore" link: it reads the title, url and imagePath query parameters from
 * the launching intent's data URI, turns them into a text or image share through ShareLauncher,
 * and then closes itself. It also fills the global launcher type in StartupRecord when none is set
 * yet, and reports its own type through getLauncherSysType with a fixed fallback. Any failure
 * while reading the URI or sharing is logged, and finish runs in every case.
 */
package android.alibaba.support.util.share;

import android.alibaba.support.playback.StartupPointHost;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.nirvana.core.bus.route.annotation.RouteScheme;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.alibaba.android.sourcingbase.framework.startup.StartupRecord;

import java.io.File;

import unnamed.FileUriUtil;
import unnamed.Logger;

/**
 * 通过分享更多进入的app,分享更多场景
 */
@RouteScheme(scheme_host = "shareMore")
public class ShareActivity extends Activity implements StartupPointHost {
    /**
     * Set in onCreate only when the activity was started by ACTION_SEND and no global launcher
     * type existed yet; otherwise it stays null.
     */
    private String mLauncherSysType = null;

    @Override
    public String getLauncherSysType() {
        // Lookup order is this instance's value, then the global StartupRecord value, then the
        // default. While the global value is null, both other paths give "launchSysTypeShare".
        if(null!=mLauncherSysType) return mLauncherSysType;
        String type = StartupRecord.getLauncherSysType();
        if(null!=type) return type;
        return "launchSysTypeShare";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        //如果是通过分享进入的setLauncherSysType()=="launchSysTypeShare"，如果是通过页面按钮内部进入的StartupRecord.getLauncherSysType()!="launchSysTypeShare"
        if(null!=intent && null==StartupRecord.getLauncherSysType() && Intent.ACTION_SEND.equals(intent.getAction())){
            mLauncherSysType = "launchSysTypeShare";
        }
        // Runs after the ACTION_SEND check so that the getLauncherSysType call sees the field.
        // When nothing was recorded globally, this stores "launchSysTypeShare" whichever path was
        // taken.
        if (StartupRecord.getLauncherSysType() == null) {
            StartupRecord.setLauncherSysType(getLauncherSysType());
        }

        try {
            // A null intent or a null data URI throws here or on the next line. The catch below
            // logs it, and finish still runs.
            Uri routerUri = intent.getData();
            String title = routerUri .getQueryParameter("title");  //文案
            String url= routerUri.getQueryParameter("url");        //链接,有些链接为空
            StringBuilder text=null;  //文案
            if (title != null || url != null) {
                text = new StringBuilder();
                if (title == null) {
                    text.append(url);
                } else if (url == null) {
                    text.append(title);
                } else {
                    text.append(title).append(" ").append(url);
                }
            }
            String sharePath= routerUri.getQueryParameter("imagePath");  //图片

            // Text without an image path is shared as plain text. The chooser title is the raw
            // title parameter, which may be null.
            if(!isEmpty(text) && isEmpty(sharePath)){
                ShareLauncher shareLauncher = new ShareLauncher.ShareBuilder(this)
                        .setMimeType("text/plain")
                        .setText(text.toString())
                        .setTitle(title)
                        .build();
                shareLauncher.share();
            }
            // 分享图片
            if(isEmpty(text)&&!isEmpty(sharePath)) {
                ShareLauncher shareLauncher = new ShareLauncher.ShareBuilder(this)
                        .setMimeType("image/*")
                        .setStreamUri(FileUriUtil.getUri(this, "image/*",new File(sharePath)))
                        .setTitle(title)
                        .build();
                shareLauncher.share();
            }
            // With both text and an image path, only the text is shared; sharePath is not passed
            // on in this branch.
            if(!isEmpty(text)&&!isEmpty(sharePath)) {
                ShareLauncher shareLauncher = new ShareLauncher.ShareBuilder(this)
                        .setMimeType("text/plain")
                        .setText(text.toString())
                        .setTitle(title)
                        .build();
                shareLauncher.share();
            }
        } catch (Throwable e) {
            Logger.error("SystemShare", e.toString());
        }
        // Finishes whether the share started, nothing matched, or an exception was caught.
        finish();
    }

    /**
     * Accepts the StringBuilder above as well as Strings; null counts as empty.
     */
    public static boolean isEmpty(CharSequence string) {
        return string == null || string.length() == 0;
    }

}
