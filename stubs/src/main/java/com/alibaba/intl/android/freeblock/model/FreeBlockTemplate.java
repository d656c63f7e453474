// Stand-in for the FreeBlock dynamic-card SDK's template model.
package com.alibaba.intl.android.freeblock.model;

import android.text.TextUtils;

/**
 * A FreeBlock (dynamic card) template: its name and version, and where its body comes from, inline
 * (templateBin) or downloaded (templateUrl).
 */
public class FreeBlockTemplate {

    public String name;
    public String version;
    public String templateBin;
    public String templateUrl;

    /** A template is usable when it has a name and a body or a place to fetch one. */
    public boolean checkValid() {
        return !TextUtils.isEmpty(name) && (hasTemplateBin() || !TextUtils.isEmpty(templateUrl));
    }

    public boolean hasTemplateBin() {
        return !TextUtils.isEmpty(templateBin);
    }
}
