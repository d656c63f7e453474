package com.galnetra.work.couponscan

import unnamed.CouponSrcResolution

/**
 * 解析结果：
 * 1. **Hit**：
 *    - 仅“当前命中 `srcValue`”或“命中 alias 后回查到主 `srcValue`”才会算 Hit；
 *    - `Hit.unwrap()` 统一返回主 `src` 的优惠券解析结果，便于外层直接消费。
 * 2. **Unknown**：当前 `src` / alias 都查不到，视为未知扫码来源。
 * 3. **NotCoupon**：命中配置后 `biz` 不是 `subscription_coupon`，视为非优惠券码。
 * 4. **MissingFields**：命中正确 biz，但 `productId` 或 `coupon` 缺失/为空，配置不完整无法参加优惠。
 * 5. **Invalid**：入参非法（如 `src` 为空）或配置解析失败（JSON 格式错误等）。
 */
internal sealed interface CouponSrcResolveResult {
    /**
     * Hit keeps the resolution private, so callers read it through unwrap(). Its resolvedSrc is
     * the scanned value and srcValue is the matched main key.
     */
    data class Hit(
        private val resolution: CouponSrcResolution,
    ) : CouponSrcResolveResult {
        fun unwrap(): CouponSrcResolution = resolution
    }

    data object Unknown : CouponSrcResolveResult
    data object NotCoupon : CouponSrcResolveResult
    data object MissingFields : CouponSrcResolveResult
    data object Invalid : CouponSrcResolveResult
}
