package com.alibaba.hermes.im.control.translate.newtips.model;

import java.io.Serializable;

/**
 * The state a translation settings sheet opens with: whether translation is on.
 */
public class SettingsStatus implements Serializable {
    public final boolean on;

    public SettingsStatus(boolean on) {
        this.on = on;
    }
}
