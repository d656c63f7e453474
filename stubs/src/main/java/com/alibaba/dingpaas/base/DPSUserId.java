// Stand-in for the IM PaaS SDK's (DingTalk AIM/DPS) user id: a uid within an app domain.
package com.alibaba.dingpaas.base;

import java.util.Objects;

public final class DPSUserId {
    public String uid;
    public String domain;

    public DPSUserId() {
    }

    public DPSUserId(String uid, String domain) {
        this.uid = uid;
        this.domain = domain;
    }

    public String getUid() {
        return uid;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DPSUserId && Objects.equals(uid, ((DPSUserId) o).uid)
                && Objects.equals(domain, ((DPSUserId) o).domain);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uid, domain);
    }

    @Override
    public String toString() {
        return uid + "@" + domain;
    }
}
