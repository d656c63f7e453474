// Stand-in for the Dinamic SDK's template record (com.taobao.android.dinamic.tempate.DinamicTemplate,
// the package name spelled as the SDK spells it): the app only sorts templates into change lists,
// so the record carries no members here.
package com.taobao.android.dinamic.tempate;

public class DinamicTemplate {
}
