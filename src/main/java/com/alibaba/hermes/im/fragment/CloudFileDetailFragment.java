/*
 * Shows the details of one cloud file and lets the user preview it or open it in another app.
 * newInstance stores the CloudFileDetail in the arguments; initBodyControl reads it back, fills
 * the title and icon, chooses the subtitle and preview button state, then asks the host to run its
 * virus check. The preview, open and existence operations are delegated to the hosting
 * CloudFileDetailActivity and do nothing, or report false, under any other host.
 * updatePreviewButton lets the host toggle the button afterwards.
 */
package com.alibaba.hermes.im.fragment;

import android.alibaba.support.base.fragment.MaterialParentBaseFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnetra.android.app.R;
import com.alibaba.hermes.im.CloudFileDetailActivity;
import com.alibaba.im.common.model.cloud.CloudFile;
import com.alibaba.im.common.model.cloud.CloudFileDetail;
import com.alibaba.intl.android.attach.base.AttachManagerInterface;
import com.alibaba.intl.android.picture.widget.LoadableImageView;

public class CloudFileDetailFragment extends MaterialParentBaseFragment implements View.OnClickListener {

    private static final String EXTRA_DOCUMENT = "extra_document";
    private Button previewButton;
    /**
     * 预览数据
     */
    private CloudFileDetail mCloudFileDetail;

    /**
     * The detail travels as a Parcelable argument, so the fragment can read it again after the
     * system re-creates it.
     */
    public static CloudFileDetailFragment newInstance(CloudFileDetail cloudFileDetail) {
        CloudFileDetailFragment fragment = new CloudFileDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_DOCUMENT, cloudFileDetail);
        fragment.setArguments(args);
        return fragment;
    }

    public void checkVirusBeforePreview(String AViCockId) {
        if (getActivity() instanceof CloudFileDetailActivity) {
            ((CloudFileDetailActivity) getActivity()).checkVirusBeforePreview(AViCockId);
        }
    }

    /**
     * Reports false when the host is not a CloudFileDetailActivity, which makes initBodyControl
     * hide the open-in-other-app button.
     */
    public boolean fileExists() {
        if (getActivity() instanceof CloudFileDetailActivity) {
            return ((CloudFileDetailActivity) getActivity()).fileExists();
        }
        return false;
    }

    public void forcePreview(String AViCockId) {
        if (getActivity() instanceof CloudFileDetailActivity) {
            ((CloudFileDetailActivity) getActivity()).forcePreview(AViCockId);
        }
    }

    @Override
    public int getLayoutContent() {
        return R.layout.fragment_cloud_file_detail;
    }

    @Override
    public void initBodyControl(View bodyView) {
        super.initBodyControl(bodyView);

        TextView txtTitle = (TextView) bodyView.findViewById(R.id.id_tv_title_cloud_file_detail);

        TextView txtSubTitle = (TextView) bodyView.findViewById(R.id.id_tv_subtitle_cloud_file_detail);
        LoadableImageView icon = (LoadableImageView)bodyView.findViewById(R.id.id_iv_icon_cloud_file_detail);
        previewButton = (Button) bodyView.findViewById(R.id.id_bt_preview_cloud_file_detail);
        previewButton.setOnClickListener(this);

        // Without arguments mCloudFileDetail stays null, the views keep their layout defaults and
        // no virus check is requested.
        if (getArguments() != null) {
            mCloudFileDetail = getArguments().getParcelable(EXTRA_DOCUMENT);
        }

        if(mCloudFileDetail != null){
            String previewUrl = null;
            if(mCloudFileDetail.fileInfo != null) {
                txtTitle.setText(mCloudFileDetail.fileInfo.nodeName);
                icon.load(mCloudFileDetail.fileInfo.thumbnailUrl);
                previewUrl = mCloudFileDetail.fileInfo.previewUrl;
            }
            // Three outcomes: no preview URL, including a missing fileInfo, hides the button; a
            // type the attachment manager can preview shows it with its layout text; any other
            // type shows it relabelled as open-in-other-app, but only when the host reports the
            // file already exists.
            if (TextUtils.isEmpty(previewUrl)) {
                txtSubTitle.setText(R.string.alicloud_driver_preview_online_preview_no_tip);
                previewButton.setVisibility(View.GONE);
            } else if (AttachManagerInterface.getInstance().isSupportPreview(mCloudFileDetail.fileInfo.materialType)){
                txtSubTitle.setText(R.string.alicloud_driver_preview_online_preview_tip);
                previewButton.setVisibility(View.VISIBLE);
            } else {    // 不能预览的类型
                txtSubTitle.setText(R.string.alicloud_driver_preview_online_preview_no_tip);
                if (fileExists()) {
                    previewButton.setVisibility(View.VISIBLE);
                    previewButton.setText(R.string.alicloud_driver_preview_open_in_other_app);
                } else {
                    previewButton.setVisibility(View.GONE);
                }
            }
            // The scan result is passed on as the host's id argument whenever a detail is present,
            // whichever preview state was chosen above.
            checkVirusBeforePreview(mCloudFileDetail.scanResult);
        }
    }

    @Override
    public void onClick(View v) {
        int resId = v.getId();
        if (resId == R.id.id_bt_preview_cloud_file_detail && mCloudFileDetail != null) {
            // Uses the same support test as initBodyControl, so the action matches the button's
            // label: preview for supported types, open in another app otherwise.
            if (AttachManagerInterface.getInstance().isSupportPreview(mCloudFileDetail.fileInfo.materialType)) {
                forcePreview(mCloudFileDetail.scanResult);
            } else {    // 不能预览的类型，用其他应用打开文件
                openInOtherApp(mCloudFileDetail.scanResult);
            }
        }
    }

    public void openInOtherApp(String AViCockId) {
        if (getActivity() instanceof CloudFileDetailActivity) {
            ((CloudFileDetailActivity) getActivity()).openInOtherApp(AViCockId);
        }
    }

    public void updatePreviewButton(boolean enable) {
        // Calls made before initBodyControl has found the button are ignored.
        if (previewButton == null) {
            return;
        }
        if (enable) {
            previewButton.setVisibility(View.VISIBLE);
        } else {
            previewButton.setVisibility(View.GONE);
        }
    }
}
