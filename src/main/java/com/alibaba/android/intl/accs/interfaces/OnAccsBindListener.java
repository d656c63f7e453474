package com.alibaba.android.intl.accs.interfaces;

/**
 * Listens for ACCS service binding.
 */
public interface OnAccsBindListener {
}
