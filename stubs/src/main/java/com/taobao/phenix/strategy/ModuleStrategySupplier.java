// Stand-in for the Phenix image SDK's hook that answers the strategy of a named image module (null = default).
package com.taobao.phenix.strategy;

public interface ModuleStrategySupplier {
    ModuleStrategy get(String module);
}
