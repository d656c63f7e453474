// Stand-in for DinamicX's template notification listener: told which templates finished or failed
// downloading. It sits in src/main/java because it takes the app's own unnamed.TemplateBundle.
package com.taobao.android.dinamicx.notification;

import unnamed.TemplateBundle;

public interface IDXNotificationListener {

    void onNotificationListener(TemplateBundle templates);
}
