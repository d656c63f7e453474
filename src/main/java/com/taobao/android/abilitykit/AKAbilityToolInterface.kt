/*
 * Declares one method that maps an optional AbilityEngine to a non-null String.
 */
package com.taobao.android.abilitykit

import unnamed.AbilityEngine

interface AKAbilityToolInterface {
    fun adjustedBizID(engine: AbilityEngine?): String
}
