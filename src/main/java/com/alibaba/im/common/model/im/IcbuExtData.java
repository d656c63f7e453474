package com.alibaba.im.common.model.im;

/**
 * Display pieces carried in a message's extension: the actions a tip offers and a card title.
 */
public class IcbuExtData {

    public static class Action {
        public String type;
        public String actionName;
        /** The app link the action opens. */
        public String scheme;
    }

    public static class Title {
        public String titleMcmsKey;
        public String titleName;
    }
}
