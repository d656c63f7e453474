/*
 * Builds an info dialog config with a title and three title/content points, all read from string
 * resources, and shows it through AccioInquiryInfoDialog. Each call reads the strings again from
 * the given context, so the text follows that context's resources.
 */
package com.alibaba.hermes.im.accioinquiry;

import android.content.Context;

import androidx.annotation.NonNull;

import com.galnetra.android.app.R;
import com.galnetra.android.dialog.AccioInquiryInfoDialog;

import java.util.Arrays;
import java.util.List;

import unnamed.AccioInquiryInfoDialogConfig;
import unnamed.InfoItem;

public class AccioInquiryDialog {
    public static void show(@NonNull Context context) {
        List<InfoItem> points = Arrays.asList(
                new InfoItem(context.getString(R.string.accio_auto_follow_alert_point_title_1), context.getString(R.string.accio_auto_follow_alert_point_content_1)),
                new InfoItem(context.getString(R.string.accio_auto_follow_alert_point_title_2), context.getString(R.string.accio_auto_follow_alert_point_content_2)),
                new InfoItem(context.getString(R.string.accio_auto_follow_alert_point_title_3), context.getString(R.string.accio_auto_follow_alert_point_content_3))
        );
        // Only the title and the point list are filled; the other four slots are passed as null.
        AccioInquiryInfoDialogConfig config = new AccioInquiryInfoDialogConfig(
                context.getString(R.string.accio_auto_follow_alert_agree_title),
                null,
                points,
                null,
                null,
                null
        );
        AccioInquiryInfoDialog.show(context, config);
    }
}
