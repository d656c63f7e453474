// Stand-in for the ability SDK's builder contract (com.alibaba.ability.builder.IAbilityBuilder):
// a builder has a life-cycle kind and builds one ability (null when it cannot). Written in Kotlin
// here (not in stubs/) because the app's builder overrides its life cycle as a Kotlin property.
package com.alibaba.ability.builder

import com.alibaba.ability.IAbility

interface IAbilityBuilder {
    var lifeCycle: Int

    fun build(): IAbility?
}
