package android.alibaba.member.util;

import android.alibaba.member.sdk.biz.BizMember;
import android.alibaba.member.sdk.pojo.BenefitPointResult;
import android.nirvana.core.async.TaskFactory;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The member benefits shown as the sign-in page's subtitle, per scene, in the app's language:
 * fetched once and kept; refresh() (the language changed) fetches again the scenes already shown.
 */
public class SignBenefitPointHelper {

    private static final SignBenefitPointHelper INSTANCE = new SignBenefitPointHelper();

    private final Map<String, String> mTips = new ConcurrentHashMap<>();

    public static SignBenefitPointHelper getInstance() {
        return INSTANCE;
    }

    /** Shows the scene's benefits at once when known, else when fetched; the view keeps its text without them. */
    public void bindBenefitTips(TextView textView, String scene) {
        if (textView == null) {
            return;
        }
        String key = scene == null ? "" : scene;
        String tips = mTips.get(key);
        if (!TextUtils.isEmpty(tips)) {
            textView.setText(tips);
            return;
        }
        TaskFactory.forJob(() -> load(key)).success(result -> {
            if (!TextUtils.isEmpty(result)) {
                textView.setText(result);
            }
        }).fireNetworkAsync();
    }

    public void refresh() {
        for (String scene : mTips.keySet()) {
            TaskFactory.forJob(() -> load(scene)).fireNetworkAsync();
        }
    }

    private String load(String scene) throws Exception {
        BenefitPointResult result = BizMember.getInstance().queryBenefitPoints(scene);
        if (result == null || TextUtils.isEmpty(result.content)) {
            return null;
        }
        mTips.put(scene, result.content);
        return result.content;
    }
}
