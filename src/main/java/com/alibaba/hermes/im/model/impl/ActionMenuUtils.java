/*
 * Builds and shows an action menu. Builder.addAction collects name and callback pairs in order,
 * build wraps the builder, and showActionMenu lists the names in a ContextMenuDialog and runs the
 * callback of the tapped entry. The menu keeps a reference to the builder's list rather than a
 * copy, so actions added after build still appear.
 */
package com.alibaba.hermes.im.model.impl;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import unnamed.ContextMenuDialog;

public class ActionMenuUtils {

    private Builder mBuilder;

    public static Builder start() {
        return new Builder();
    }

    public ActionMenuUtils(Builder builder) {
        this.mBuilder = builder;
    }

    public void showActionMenu(Context context) {
        // No dialog is shown when no action has been added.
        if (mBuilder.mActionMenus.size() == 0) {
            return;
        }
        final ArrayList<String> menus = new ArrayList<>();
        for (ActionMenu actionMenu : mBuilder.mActionMenus) {
            menus.add(actionMenu.mName);
        }
        final ContextMenuDialog dialog = new ContextMenuDialog(context);
        dialog.setMenuArray(menus);
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Actions are matched by name rather than by position, so every action whose name
                // equals the tapped title runs; duplicate names fire all of them.
                final String title = menus.get(position);
                for (ActionMenu actionMenu : mBuilder.mActionMenus) {
                    if (title != null && title.equals(actionMenu.mName)) {
                        actionMenu.mOnActionLongClick.onLongClick();
                    }
                }
            }
        });
        dialog.show();
    }

    public static class Builder {

        private List<ActionMenu> mActionMenus = new ArrayList<>();

        /**
         * Returns the builder for chaining. A null name is still listed, but it can never match a
         * tap.
         */
        public Builder addAction(String name, OnActionLongClick onActionLongClick) {
            final ActionMenu actionMenu = new ActionMenu(name, onActionLongClick);
            mActionMenus.add(actionMenu);
            return this;
        }

        public ActionMenuUtils build() {
            return new ActionMenuUtils(this);
        }
    }

    public static class ActionMenu {
        public String mName;
        public OnActionLongClick mOnActionLongClick;

        public ActionMenu(String name, OnActionLongClick onActionLongClick) {
            this.mName = name;
            this.mOnActionLongClick = onActionLongClick;
        }
    }

    public interface OnActionLongClick {
        void onLongClick();
    }
}
