package com.alibaba.android.sourcingbase.install;

import android.content.Context;

/**
 * What a page gives the install check: the context whose installation is checked, and which is
 * closed when the installation is found broken.
 */
public interface InstallCheckContext {

    Context getContext();
}
