package com.alibaba.openatm.openim.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The body of a structured (mention) message: its format version and its parts in order.
 */
public class MsgStructContent {

    public String version;
    public List<IMsgStructElement> elements = new ArrayList<>();

    public MsgStructContent() {
    }

    public MsgStructContent(String version, List<IMsgStructElement> elements) {
        this.version = version;
        this.elements = elements;
    }
}
