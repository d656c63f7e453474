package com.alibaba.intl.android.freeblock.engine.dinamic.impl;

/**
 * The monitor FreeBlockInitAsyncTask hands to DinamicX's configuration. The plain engine of this
 * build reports nothing to it, so it has no members.
 */
public class DxMonitorImpl {
}
