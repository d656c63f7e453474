// Stand-in for the FreeBlock dynamic-card SDK's view callback: the view made for a template, or why
// it could not be made.
package com.alibaba.intl.android.freeblock;

import com.alibaba.intl.android.freeblock.exception.FreeBlockException;
import com.alibaba.intl.android.freeblock.model.FreeBlockView;

public interface FreeBlockCallback {

    void onSuccess(String templateName, FreeBlockView view);

    void onFailed(String templateName, FreeBlockException ex);
}
