// Stand-in for the ability SDK's hub type (com.alibaba.ability.hub.IAbilityHub): the app only stores
// the hub it is given, so the type carries no members here.
package com.alibaba.ability.hub;

public interface IAbilityHub {
}
