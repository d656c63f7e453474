/*
 * Derives chat activity parameters that are not read directly by key. Each converter takes the
 * activity and returns a value that registerParams applies only when it is non-null and non-empty.
 */
package com.alibaba.hermes.im;

import android.net.Uri;
import android.nirvana.core.bus.route.annotation.ParamConverter;
import android.text.TextUtils;

import com.alibaba.hermes.im.util.HermesBizUtil;

import java.util.HashMap;
import java.util.Map;

public class ChattingConverter {

    public static class ProductIdConverter implements
            ParamConverter<ChattingActivityV2, String> {
        @Override
        public String convert(ChattingActivityV2 source) {
            return HermesBizUtil.getChatProductId(source.getIntent()
                    .getData());
        }
    }

    public static class ContentIdConverter implements
            ParamConverter<ChattingActivityV2, String> {
        @Override
        public String convert(ChattingActivityV2 source) {
            // 短视频/showroom 来源时取 feedsId，为空则取 videoId
            if ("shortVideo".equals(source.mFromPage) ||
                    "showroom".equals(source.mFromPage)) {
                Uri uri = source.getIntent().getData();
                // With ?feedsId=&videoId=42 the empty feedsId falls through and "42" is returned;
                // a missing uri gives null.
                String feedsId = uri != null ? uri.getQueryParameter(
                        "feedsId") : null;
                if (TextUtils.isEmpty(feedsId)) {
                    return uri != null ? uri.getQueryParameter("videoId") :
                            null;
                }
                return feedsId;
            }
            //商品详情来的对话，contentId传productId（商品id）
            if ("product_detail".equals(source.mFromPage)) {
                return source.mProductId;
            }
            // The empty string makes registerParams keep the contentId already read by key.
            return "";
        }
    }

    public static class FromPageMapConverter implements
            ParamConverter<ChattingActivityV2, Map<String, String>> {
        @Override
        public Map<String, String> convert(ChattingActivityV2 source) {
            // A new map with initial capacity 8 is created on each call and passed to
            // HermesBizUtil.
            return HermesBizUtil.buildFromPageMap(new HashMap<String,
                    String
                            >(8));
        }
    }
}
