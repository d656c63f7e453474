// Stand-in for the login SDK's SNSListRequest: what the launch-info request sends (site, the
// device's social platforms, the last login entrance and source).
package com.ali.user.mobile.rpc.login.model;

import java.util.List;

public class SNSListRequest {
    public int site;
    public List<SNSAppModel> snsAppList;
    public String clientLastLoginEntrance;
    public String snsSource;
}
