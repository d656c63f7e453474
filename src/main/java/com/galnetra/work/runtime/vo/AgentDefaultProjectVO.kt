/*
 * A mutable holder for an agent's default project directory, null until set.
 */
package com.galnetra.work.runtime.vo

import androidx.annotation.Keep

@Keep
class AgentDefaultProjectVO {
    var dir: String? = null
}
