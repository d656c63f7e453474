/*
 * Chooses which of three page-visibility calculators to build. In createCalculator, per-page
 * calculatorInfo is tried first in a fixed priority, and the global visibleAlgorithm is used as a
 * fallback. createSpecifiedCalculator uses an explicit mode instead. Each choice is gated by its
 * MonitorConfig flag, and null is returned when nothing applies.
 */
package unnamed;

import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.taobao.monitor.impl.common.PageVisibleAlgorithm;
import com.taobao.monitor.impl.data.calculator.ICalculator;
import com.taobao.monitor.impl.data.calculator.ICalculatorFactory;

public class DefaultCalculatorFactory implements ICalculatorFactory {

    /**
     * Maps a calculator instance to a short label; any other type, or null, gives an empty string.
     */
    public static String getCalculatorName(ICalculator calculator) {
        if(calculator instanceof ViewAreaCalculator) {
            return "ViewArea";
        }
        if(calculator instanceof DrawCalculator) {
            return "Shadow";
        }
        if(calculator instanceof CanvasCalculator) {
            return "Canvas";
        }
        return "";
    }

    @Override
    public ICalculator createCalculator(PageInfo pageStage, String calculatorInfo, View decorView, View realPageRoot) {
        ICalculator calculator = null;
        // Priority is view area, then shadow, then canvas; the first option that calculatorInfo
        // requests and config enables wins.
        if(!TextUtils.isEmpty(calculatorInfo)) {
            if(MonitorConfig.viewAreaEnabled && CalculatorUtils.isViewAreaEnabled(calculatorInfo)) {
                calculator = new ViewAreaCalculator(pageStage, decorView, realPageRoot);
            } else if(MonitorConfig.shadowEnabled && CalculatorUtils.isShadowEnabled(calculatorInfo)) {
                calculator = new DrawCalculator(pageStage, decorView, realPageRoot, CalculatorUtils.isInverted(calculatorInfo));
            } else if(MonitorConfig.canvasEnabled && CalculatorUtils.isCanvasEnabled(calculatorInfo)) {
                calculator = new CanvasCalculator(pageStage, decorView, realPageRoot);
            }
        }
        // The fallback runs when calculatorInfo is empty or none of its requests is enabled. For
        // example, info asking only for view area while view area is disabled falls through to
        // here.
        if(null == calculator) {
            if(MonitorConfig.viewAreaEnabled && MonitorConfig.visibleAlgorithm == PageVisibleAlgorithm.SPECIFIC_VIEW_AREA) {
                calculator = new ViewAreaCalculator(pageStage, decorView, realPageRoot);
            } else if(MonitorConfig.shadowEnabled && MonitorConfig.visibleAlgorithm == PageVisibleAlgorithm.SHADOW) {
                // Inverted is true whenever the info does not request shadow; otherwise it follows
                // the info's inverted flag.
                boolean isInverted = !CalculatorUtils.isShadowEnabled(calculatorInfo) || CalculatorUtils.isInverted(calculatorInfo);
                calculator = new DrawCalculator(pageStage, decorView, realPageRoot, isInverted);
            } else if (MonitorConfig.canvasEnabled && MonitorConfig.visibleAlgorithm == PageVisibleAlgorithm.CANVAS) {
                calculator = new CanvasCalculator(pageStage, decorView, realPageRoot);
            }
        }
        // May be null when no enabled flag matches the info or the global algorithm.
        return calculator;
    }

    @Override
    public ICalculator createSpecifiedCalculator(PageInfo pageStage, @NonNull PageVisibleAlgorithm calculatorMode, @NonNull String calculatorInfo, View decorView, View realPageRoot) {
        // Only the explicit mode decides here; calculatorInfo affects just the shadow inversion,
        // and a disabled or unmatched mode yields null.
        if(MonitorConfig.viewAreaEnabled && calculatorMode == PageVisibleAlgorithm.SPECIFIC_VIEW_AREA) {
            return new ViewAreaCalculator(pageStage, decorView, realPageRoot);
        } else if(MonitorConfig.shadowEnabled && calculatorMode == PageVisibleAlgorithm.SHADOW) {
            boolean isInverted = !CalculatorUtils.isShadowEnabled(calculatorInfo) || CalculatorUtils.isInverted(calculatorInfo);
            return new DrawCalculator(pageStage, decorView, realPageRoot, isInverted);
        } else if (MonitorConfig.canvasEnabled && calculatorMode == PageVisibleAlgorithm.CANVAS) {
            return new CanvasCalculator(pageStage, decorView, realPageRoot);
        }
        return null;
    }
}
