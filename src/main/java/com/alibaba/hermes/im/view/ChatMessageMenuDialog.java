package com.alibaba.hermes.im.view;

import android.content.Context;

import com.alibaba.hermes.im.control.translate.model.ChatMessageMenuItem;

import java.util.ArrayList;
import java.util.List;

import unnamed.ContextMenuDialog;

/**
 * The long-press menu of a chat message: one row per item, labelled by the item, in the order given.
 */
public class ChatMessageMenuDialog extends ContextMenuDialog {

    public ChatMessageMenuDialog(Context context, List<ChatMessageMenuItem> items) {
        super(context);
        List<String> labels = new ArrayList<>();
        for (ChatMessageMenuItem item : items) {
            labels.add(context.getString(item.titleRes));
        }
        setMenuArray(labels);
    }
}
