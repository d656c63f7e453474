/*
 * Adds a "save to cloud drive" action to an image preview for a chat target. handleImageAction
 * first checks isActionSupported, then logs a click event and picks one of two saveToCloud calls.
 * If the full image URL parses into a cloud file id pair, it saves by id and space. Otherwise it
 * builds a MediaInfo from the URL. The target supplies the self user id used in both calls.
 */
package com.alibaba.hermes.im.model;

import android.alibaba.image.sdk.pojo.CacheFile;
import android.alibaba.image.sdk.pojo.ImageActionProvider;
import android.alibaba.support.base.activity.ParentBaseActivity;
import android.alibaba.track.base.BusinessTrackInterface;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.galnetra.android.app.R;
import com.alibaba.im.common.cloud.ImCloudFileInterface;
import com.alibaba.im.common.message.utils.MessageOssUtils;
import com.alibaba.im.common.model.cloud.MediaInfo;
import com.alibaba.im.common.utils.AtmFileUtils;
import com.alibaba.openatm.model.ImTarget;

public class NormalImageActionProvider implements ImageActionProvider{
    /**
     * Used only for getSelfAliId, whose value is passed as the user id to each saveToCloud call.
     */
    private final ImTarget mTarget;

    public NormalImageActionProvider(@NonNull ImTarget target){
        this.mTarget = target;
    }

    @Override
    public String getActionName(Context context) {
        return context.getString(R.string.alicloud_driver_preview_save_to_alicloud);
    }

    @Override
    public void handleImageAction(Context context, CacheFile item) {
        // Runs the same check the caller may use to show the action, so an unsupported item does
        // nothing here even if the action is invoked directly.
        if(!isActionSupported(item)){
            return;
        }

        // The click is tracked only when the context is a ParentBaseActivity, because the page
        // info comes from it; other contexts still save.
        if(context instanceof ParentBaseActivity){
            BusinessTrackInterface.getInstance().onClickEvent(((ParentBaseActivity)context).getPageInfo(), "saveToAliDrive_CloudImagePreview");
        }
        String fullImageUrl = item.getFullImageUrl();
        // A non-null pair means the URL points to an existing cloud file: first is the file id and
        // second is the space. Null sends the code to the URL-based branch.
        Pair<Long, Long> info = MessageOssUtils.parseCloudFileId(fullImageUrl);
        String userId = mTarget.getSelfAliId();
        if (info != null) {
            long fileId = ((Long) info.first).longValue();
            long space = ((Long) info.second).longValue();
            ImCloudFileInterface.getInstance().saveToCloud(context, fileId, space, userId);
        } else {
            String fileType = AtmFileUtils.truncateFileType(fullImageUrl);
            // The self id fills both user id arguments of the builder.
            MediaInfo mediaInfo = new MediaInfo.Builder(fullImageUrl, fileType, userId, userId, null).build();
            ImCloudFileInterface.getInstance().saveToCloud(context, mediaInfo, null);
        }
    }

    @Override
    public boolean isActionSupported(CacheFile item) {
        String extra = item.getExtraData();
        // Items whose extra data carries this prefix are rejected, whatever their URL holds.
        if (!TextUtils.isEmpty(extra) && extra.startsWith("CloudDriveFileName:")) {
            return false;
        }

        // An empty or null full URL also rejects the item, so handleImageAction never parses an
        // empty URL.
        return !TextUtils.isEmpty(item.getFullImageUrl());
    }
}
