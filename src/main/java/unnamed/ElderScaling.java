/*
 * Scales numeric values for elder (care) mode. adjustForElder uses the shared static converter,
 * and adjustForElderContext uses the scaler taken from the render context's engine config. Both
 * return the input unchanged unless isElder reports true. The static fields are global state that
 * callers must assign first. While elderInterface is null, elder mode reads as off, and a missing
 * converter, config or scaler also leaves the value unscaled.
 */
package unnamed;

import com.taobao.android.dinamicx.DXEngineConfig;
import com.taobao.android.dinamicx.DXRuntimeContext;
import com.taobao.android.dinamicx.IDXElderInterface;

import java.util.ArrayList;

/**
 * 处理关怀版适配相关的代码
 */
public class ElderScaling {

    public static IDXElderInterface elderInterface;
    public static ElderScaler elderConverter;
    public static ArrayList<String> keyNames;

    /**
     * 关怀版下通过全局转换器调整数值
     */
    public static float adjustForElder(float pre) {
        // isElder is checked on every call, so a later change to elderInterface takes effect at
        // once.
        if (isElder()) {
            return adjustWithConverter(pre);
        }
        return pre;
    }

    /**
     * 根据全局关怀版开关设置适配关怀版
     */
    public static float adjustForElderContext(DXRuntimeContext context, float pre) {
        if (isElder()) {
            return adjustWithConfig(context, pre);
        }
        return pre;
    }

    public static float adjustWithConverter(float pre) {
        if (elderConverter == null) {
            return pre;
        }
        return elderConverter.scale(pre);
    }

    public static float adjustWithConfig(DXRuntimeContext context, float pre) {
        ElderScaler elderScaler = getConverter(context.e());
        if (elderScaler == null) {
            return pre;
        }
        return elderScaler.scale(pre);
    }

    public static ElderScaler getConverter(DXEngineConfig config) {
        if (config == null) {
            return null;
        }
        return config.e();
    }


    /**
     * 判断是否关怀版
     */
    public static boolean isElder() {
        if (elderInterface == null) {
            return false;
        }
        return elderInterface.isElder();
    }

    public static boolean isBlankText(String pre) {
        return DisplayUtil.isBlank(pre);
    }

}
