package com.alibaba.im.common.model.card;

/**
 * Extra facts sent with a scene-card request: the app's version code.
 */
public class SceneCardExtParam {
    public int versionCode;
}
