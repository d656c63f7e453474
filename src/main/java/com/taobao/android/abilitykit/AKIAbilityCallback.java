// Stand-in for the ability kit's ability callback: an ability reports results under a key (e.g. "onReceive").
// It sits in src/main/java because its signature takes the app's own unnamed.AbilityResult.
package com.taobao.android.abilitykit;

import unnamed.AbilityResult;

public interface AKIAbilityCallback {
    void callback(String key, AbilityResult result);
}
