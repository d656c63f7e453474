/*
 * Pairs each sourcing scenario with its wire string; fromWireValue matches case-insensitively, so
 * "Supplier" and "SUPPLIER" both give SUPPLIER.
 */
package com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel

/**
 * 寻源页面所属场景，用于按场景区分渲染（选品/供应商）；未上报或无法识别时按选品展示。
 */
enum class SourcingScenario(val wireValue: String) {
    /** 选品场景，默认取值 */
    PRODUCT("product"),

    /** 供应商场景 */
    SUPPLIER("supplier");

    companion object {
        fun fromWireValue(raw: String?): SourcingScenario =
            if (raw.equals(SUPPLIER.wireValue, ignoreCase = true)) SUPPLIER else PRODUCT
    }
}
