package com.galnetra.work.runtime

/**
 * bootstrapAppSpace 第 5 步：预热运行期。
 */
suspend fun bootstrapAppSpaceStep5() {
    // Step 5 of the sequence; the connection itself is restored in step 6.
    AccioWorkRuntime.warmUpRuntime()
}
