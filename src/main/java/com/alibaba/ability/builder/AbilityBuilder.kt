/*
 * Creates ability instances by reflection from a stored class; lifeCycle defaults to 4.
 */
package com.alibaba.ability.builder

import com.alibaba.ability.IAbility

//常见的Ability创建者，默认构造函数
open class AbilityBuilder<T: IAbility> @JvmOverloads constructor(
    private val abilityClass: Class<T>,
    override var lifeCycle: Int = 4
) : IAbilityBuilder {
    override fun build(): T? {
        return try {
            abilityClass.newInstance()
        } catch (e: Throwable) {
            // Any instantiation failure yields null rather than propagating.
            null
        }
    }
}
