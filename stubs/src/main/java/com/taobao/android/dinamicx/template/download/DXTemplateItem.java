// Stand-in for DinamicX's template record (name, version, download URL).
package com.taobao.android.dinamicx.template.download;

public class DXTemplateItem {
    public String name;
    public long version;
    public String templateUrl;
}
