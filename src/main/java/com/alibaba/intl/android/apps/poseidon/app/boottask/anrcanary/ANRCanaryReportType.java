package com.alibaba.intl.android.apps.poseidon.app.boottask.anrcanary;

/**
 * Kinds of ANR report outcome; MISTAKE_REPORT marks an ANR the system records show never happened.
 */
public enum ANRCanaryReportType {
    MISTAKE_REPORT
}
