// Stand-in for DinamicX's rendering engine: only the type, which view-holder managers keep a reference to.
package com.taobao.android.dinamicx;

public class DinamicXEngine {
}
