/*
 * An agent model's code and several alternative name fields, each nullable and null until set.
 */
package com.galnetra.work.runtime.vo

import androidx.annotation.Keep

@Keep
class AgentModelVO {
    var modelCode: String? = null
    var modelName: String? = null
    var name: String? = null
    var modelDisplayName: String? = null
    var displayName: String? = null
}
