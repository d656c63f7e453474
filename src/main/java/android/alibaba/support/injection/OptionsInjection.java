/*
 * Declares how the support module's options are read and how they are rebuilt on demand.
 */
package android.alibaba.support.injection;

import unnamed.SupportModuleOptions;

/**
 * 进行模块option的的动态初始化和获取
 * @see unnamed.SupportModuleOptions
 */
public interface OptionsInjection {
    SupportModuleOptions getSupportModuleOptions();
    void rebuildSupportModuleOptions();
}
