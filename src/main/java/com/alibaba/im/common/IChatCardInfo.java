package com.alibaba.im.common;

/**
 * A card offered in the chat's card grid: its icon and name, and the text of its badge (0 when it
 * has none), all as resource ids.
 */
public interface IChatCardInfo {

    int getIconID();

    int getNameId();

    int getBadgeTextResId();
}
