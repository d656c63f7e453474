package com.alibaba.intl.android.font;

import androidx.annotation.Nullable;

/**
 * Supplies font configuration to FontCompat and receives its error and debug reports.
 */
public interface FontCompatCallback {
    /**
     * 是否启动FontCompat兼容模式
     * @return true启动，false关闭
     */
    boolean isEnableFontCompat();

    /**
     * 系统指定字体兼容模式
     * @return 字体类型
     */
    FontTypeface getFontTypeface();

    /**
     * 在FontTypeface.Customer 的时候需要该方法提供自定义字体
     *
     * @return 自定义字体
     */
    default CustomerTypeface getCustomerTypeface() {
        // Returning null while the font type is Customer makes FontCompat throw
        // IllegalStateException.
        return null;
    }

    /**
     * 字体相关的错误，会通过此回调传递
     * @param what 哪个环节的错误
     * @param e 错误的异常信息
     */
    void onFontError(String what, @Nullable Throwable e);

    /**
     * 是否开始调试模式，调试模式会输出FontCompat的调试信息，如默认字体信息等
     * @return true 开始字体调试，false 不开始字体调试
     */
    boolean isDebug();


    /**
     * FontCompat calls this only when isDebug() returns true.
     */
    void debug(String message);
}
