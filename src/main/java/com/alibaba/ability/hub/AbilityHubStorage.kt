/*
 * Process-wide holder for one hub; reading before assignment throws
 * UninitializedPropertyAccessException.
 */
package com.alibaba.ability.hub

object AbilityHubStorage {
    @JvmStatic
    lateinit var abilityHub: IAbilityHub
}
