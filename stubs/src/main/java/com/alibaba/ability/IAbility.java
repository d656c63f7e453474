// Stand-in for the ability SDK's ability type (com.alibaba.ability.IAbility): the app's builder
// only creates instances of it, so the type carries no members here.
package com.alibaba.ability;

public interface IAbility {
}
