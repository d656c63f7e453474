/*
 * Only holds string constants, so every life-cycle entry written to the real-time log spells its
 * stage the same way wherever it is logged.
 */
package com.alibaba.android.intl.hybrid.hybridreallog;

/**
 * Names of the web view life-cycle events written to the real-time log.
 */
public class WindVaneLogModel {

    public static final String EVENT_INIT_START = "initStart";
    public static final String EVENT_INIT_END = "initEnd";
    public static final String EVENT_LOAD_REQUEST = "loadRequest";
    public static final String EVENT_START_LOAD = "startLoad";
    public static final String EVENT_FINISH_LOAD = "finishLoad";
    public static final String EVENT_PAGE_EMPTY = "pageEmpty";
    public static final String EVENT_APPEAR = "appear";
    public static final String EVENT_DISAPPEAR = "disappear";
    public static final String EVENT_DEALLOC = "dealloc";
}
