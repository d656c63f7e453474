/*
 * Builds one tracking string from a map of video and product fields plus the current page step.
 */
package unnamed;

import android.alibaba.track.base.BusinessTrackInterface;
import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

public class TrackParamsBuilder {
	public static String buildTrackParams(Context context, Map<String, String> input) {
        // The scene value is written under the label type.
        String scene = input.get("scene");
        String videoType = input.get("video_type");
        String contentId = input.get("content_id");
        String product_id = input.get("product_id");
        String extraParams = input.get("extra_params");
        String pageStep = String.valueOf(BusinessTrackInterface.getInstance().getPageStep());
        // 拼接最终的埋点参数
        StringBuilder spmBuilder = new StringBuilder();
        // 添加已知字段
        spmBuilder.append("type").append(":").append(scene);  // 场景
        spmBuilder.append("^").append("step").append(":").append(pageStep);  // 步骤
        spmBuilder.append("^").append("video_type").append(":").append(videoType);  // 视频类型
        spmBuilder.append("^").append("content_id").append(":").append(contentId);  // 内容ID
        spmBuilder.append("^").append("product_id").append(":").append(product_id);  // 商品ID
        if (!TextUtils.isEmpty(extraParams)) {
            // 仅当 extra_params 不为空时才添加
            spmBuilder.append("^").append(extraParams);  // 补充信息
        }
        // Example: scene feed, step 3, video_type short, content_id c1, product_id p9 and extra
        // a:b give type:feed^step:3^video_type:short^content_id:c1^product_id:p9^a:b. A missing
        // key appears as the text null.
        return spmBuilder.toString();
    }
	
}
