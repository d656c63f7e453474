package com.alibaba.intl.android.badge.enums;

/**
 * What a badge shows: NUMBER shows a count.
 */
public enum BadgeType {
    NUMBER
}
