// Stand-in for DinamicX's template record, under the names the project's code uses: a the name, b
// the version, c the download URL; c() the name the template is known by.
package com.taobao.android.dinamicx.template.download;

public class DXTemplateItem {
    public String a;
    public long b;
    public String c;

    public String c() {
        return a;
    }
}
