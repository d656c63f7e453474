package com.alibaba.im.common.model.cloud;

/**
 * Where cloud files are sent or listed: the chat between from and to (sceneType 1, a one-to-one
 * chat), the kind of the two ids (idType 2: ali ids) and, for a known conversation, its id.
 */
public class Scene {
    public int sceneType;
    public int idType;
    public String from;
    public String to;
    public String cid;

    @Override
    public String toString() {
        return "Scene{sceneType=" + sceneType + ", idType=" + idType + ", from=" + from + ", to=" + to + ", cid=" + cid + "}";
    }
}
