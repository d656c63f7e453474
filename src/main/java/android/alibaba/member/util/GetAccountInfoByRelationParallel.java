package android.alibaba.member.util;

import android.alibaba.member.sdk.biz.BizMember;
import android.alibaba.member.sdk.pojo.ContactInfo;
import android.net.Uri;
import android.nirvana.ext.parallels.BaseParallelBefore;
import android.text.TextUtils;

/**
 * Starts loading the contact card of the route's loginId (the signed-in member's own when the
 * route names none) while the QR profile page opens.
 */
public class GetAccountInfoByRelationParallel extends BaseParallelBefore<ContactInfo> {

    @Override
    public String getId() {
        return "GetAccountInfoByRelationParallel";
    }

    @Override
    public ContactInfo getDataSync(String url) throws Exception {
        String loginId = url == null ? null : Uri.parse(url).getQueryParameter("loginId");
        BizMember biz = BizMember.getInstance();
        if ((TextUtils.isEmpty(loginId) || "null".equals(loginId)) && biz.getAccountInfoWithSid() != null) {
            loginId = biz.getAccountInfoWithSid().loginId;
        }
        return TextUtils.isEmpty(loginId) ? null : biz.fetchContactInfo(loginId);
    }
}
