// Stand-in for DinamicX's elder-mode (larger text) switch the app can install.
package com.taobao.android.dinamicx;

public interface IDXElderInterface {

    boolean isElder();
}
