/*
 * Turns a JSON parameter object into tracing calls. An action of "start" with a scene starts a
 * business span on the global tracer, a non-empty "stage" adds a custom stage to that span, and an
 * action of "finish" marks the end. The span returned by startSpan is the one createStage expects,
 * and either method returns null when its conditions fail.
 */
package unnamed;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.taobao.analysis.v3.FalcoBusinessSpan;
import com.taobao.analysis.v3.FalcoGlobalTracer;
import com.taobao.analysis.v3.FalcoSpan;
import com.taobao.analysis.v3.FalcoStage;
import com.taobao.analysis.v3.FalcoTracer;

public class FalcoSpanHelper {

    public static final String SCENE_KEY = "scene";
    public static final String ACTION_KEY = "action";
    public static final String STAGE_KEY = "stage";

    /**
     * 构建一个BusinessSpan对象，并开始计时，
     * 开始标识和结束标识如下：
     * 标签中必须含有"action": "start"
     * 结束标识 "action": "finish"
     */
    @Nullable
    public static FalcoBusinessSpan startSpan(String bizName, JSONObject bizParamForStage) {
        // Returns null unless scene and bizName are non-empty and action is "start", and also when
        // no global tracer is registered. Example: {"action":"start","scene":"home"} with bizName
        // "search" builds a span named search in scene home and starts it.
        String scene = JsonUtils.getString(bizParamForStage, SCENE_KEY, null);
        if (TextUtils.isEmpty(scene) || TextUtils.isEmpty(bizName) || !isStart(bizParamForStage)) {
            return null;
        }

        FalcoTracer globalTracer = FalcoGlobalTracer.get();
        if (globalTracer == null) {
            return null;
        }

        FalcoBusinessSpan businessSpan = globalTracer.buildSpan(bizName, scene).startBusinessSpan();
        return businessSpan;
    }

    /**
     * 创建阶段Stage
     *
     * @param span             用startSpan生成的span对象
     */
    @Nullable
    public static FalcoStage createStage(FalcoSpan span, @Nullable JSONObject bizParamForStage) {
        // A null span or a missing or empty stage name yields null, so callers must check before
        // using the stage.
        if (span == null || !hasStage(bizParamForStage)) {
            return null;
        }

        String stageName = JsonUtils.getString(bizParamForStage, STAGE_KEY, null);
        FalcoStage stage = span.customStage(stageName);
        return stage;
    }

    /**
     * 是否是调用结束
     */
    public static boolean isFinish(JSONObject bizParam) {
        return isFinishAction(bizParam);
    }

    @Deprecated
    public static boolean isFinishAction(JSONObject bizParam) {
        String action = JsonUtils.getString(bizParam, ACTION_KEY, null);
        return "finish".equals(action);
    }

    @Deprecated
    public static boolean isStart(JSONObject bizParam) {
        String action = JsonUtils.getString(bizParam, ACTION_KEY, null);
        return "start".equals(action);
    }

    /**
     * Applies the same action and scene checks as startSpan, without checking bizName or the
     * tracer.
     */
    public static boolean isStartWithScene(JSONObject bizParam) {
        return isStart(bizParam) && !TextUtils.isEmpty(JsonUtils.getString(bizParam, SCENE_KEY, null));
    }

    public static boolean hasStage(@Nullable JSONObject bizParamForStage) {
        String stageName = JsonUtils.getString(bizParamForStage, STAGE_KEY, null);
        return !TextUtils.isEmpty(stageName);
    }
}
