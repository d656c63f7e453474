// Stand-in for the ANR canary SDK's kinds of ANR found for an earlier run: none, a dialog ANR the user waited
// out or that killed the app, or an ANR kill in the foreground or background.
package com.alibaba.android.dingtalk.anrcanary.data;

public enum ANRType {
    NO_ANR, DIALOG_WAIT, DIALOG_KILL, FOREGROUND_KILL, BACKGROUND_KILL
}
