/*
 * Holds one selectable forward target: identity ids, display fields and a check flag, created
 * unchecked and typed as a P2P conversation by default. Two items are equal when their
 * conversation types match and aliId, toCId or loginId, tried in that order, is non-empty and the
 * same in both. Only one id needs to match, so lookups in hashed collections depend on the hash
 * using convType alone.
 */
package com.alibaba.hermes.im.control.forward;

import android.text.TextUtils;

import com.alibaba.openatm.model.ImConversation;

public class ForwardCheckedItem {

    @Deprecated
    public String loginId;

    public String aliId;

    public String toCId;

    public String avatar;

    public String name;

    public String company;

    public String chatToken;

    public String tag;

    public boolean check;

    /**
     * Defaults to P2P, so items built by the constructor compare as P2P until this is set.
     */
    public int convType = ImConversation.ImConversationType.P2P.getValue();

    public ForwardCheckedItem(String loginId, String aliId, String avatar, String name,String company) {
        this.loginId = loginId;
        this.aliId = aliId;
        this.avatar = avatar;
        this.name = name;
        this.company = company;
        this.check = false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ForwardCheckedItem that = (ForwardCheckedItem) o;

        // A differing conversation type rules out equality even when an id matches.
        if (that.convType != this.convType) {
            return false;
        }

        if (!TextUtils.isEmpty(aliId) && aliId.equals(that.aliId)) {
            return true;
        }
        if (!TextUtils.isEmpty(toCId) && toCId.equals(that.toCId)) {
            return true;
        }
        if (!TextUtils.isEmpty(loginId) && loginId.equals(that.loginId)) {
            return true;
        }
        // Items whose ids are all empty or all different are unequal unless they are the same
        // instance.
        return false;
    }

    /**
     * Built from convType alone: items equal through any one of their ids must share a hash code.
     */
    @Override
    public int hashCode() {
        return convType;
    }

}
