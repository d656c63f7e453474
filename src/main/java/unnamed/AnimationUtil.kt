/*
 * Decides whether animators should run on this device and builds height animators that resize a
 * view by rewriting its layout params on every frame. isAnimatorEnabled stands alone, while
 * createHeightAnimator attaches updateLayoutHeight as the update listener, so the caller only has
 * to start the returned animator.
 */
package unnamed

import android.animation.ValueAnimator
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

object AnimationUtil {
    /**
     * 是否可以进行动画处理
     * - API 26 及以上由系统判断动画是否开启
     * - 系统版本小于 API 26 时，检查动画级别设置（值>0时可以进行动画处理，读取失败时视为可以）
     */
    fun isAnimatorEnabled(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ValueAnimator.areAnimatorsEnabled()
        } else {
            // Below API 26 the global animator duration scale is read with a default of 1. A scale
            // of 0 means animations are off, and any exception while reading falls back to true.
            runCatching {
                 Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0
            }.getOrDefault(true)
        }
    }

    /**
     * 创建高度动画 Animator
     * @param view 目标视图
     * @param from 起始高度
     * @param to 结束高度
     * @param durationMs 持续时间
     */
    fun createHeightAnimator(view: View, from: Int, to: Int, durationMs: Long): ValueAnimator {
        return ValueAnimator.ofInt(from, to).apply {
            duration = durationMs
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { updateLayoutHeight(view, it) }
        }
    }

    // 高度动画的 对象更新回调
    private fun updateLayoutHeight(target: View, animator: ValueAnimator) {
        val params = target.layoutParams
        // The cast holds because ofInt yields Int animated values. Assigning layoutParams back to
        // the view makes it lay out again, so the new height takes effect.
        params.height = animator.animatedValue as Int
        target.layoutParams = params
    }
}
