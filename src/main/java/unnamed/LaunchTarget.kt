/*
 * Carries the page an app launch should open and an optional Bundle of extra parameters, built
 * through the companion's factories and read through public fields.
 */
package unnamed

import android.os.Bundle

/**
 * 打开app时携带的跳转目标参数
 */
class LaunchTarget {

    companion object {
        //商品页
        const val TARGET_PRODUCTS = "products"

        //我的清单
        const val TARGET_MY_LIST = "my_list"

        //我的询价单
        const val TARGET_INQUIRIES = "inquiries"

        //消息页（messenger）
        const val TARGET_MESSENGER = "messenger"

        //设置页
        const val TARGET_SETTINGS = "settings"

        /**
         * The instance returned here has targeted false and no target or extras.
         */
        @JvmStatic
        fun create(): LaunchTarget {
            return LaunchTarget()
        }

        /**
         * 创建带目标和额外参数的LaunchTarget
         *
         * @param target 目标页面标识，如 TARGET_MESSENGER
         * @param extraParams 额外参数Bundle，将设置到extras中
         * @return LaunchTarget实例
         */
        @JvmStatic
        fun createWithTarget(target: String?, extraParams: Bundle?): LaunchTarget {
            // targeted becomes true even when target is null, so callers still need to check
            // target.
            val launchTarget = LaunchTarget()
            launchTarget.target = target
            launchTarget.targeted = true

            //设置额外参数
            launchTarget.extras = extraParams

            return launchTarget
        }
    }

    @JvmField
    var target: String? = null

    @JvmField
    var targeted: Boolean = false

    @JvmField
    var extras: Bundle? = null

}
