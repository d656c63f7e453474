// Stand-in for the login SDK's LoginReturnData: what a login API answers. "data" is the session
// as JSON ({"sid","userId","nick","email"}), read by the session keeper (com.taobao.login4android.Login).
package com.ali.user.mobile.rpc.login.model;

import java.io.Serializable;
import java.util.Map;

public class LoginReturnData implements Serializable {
    public String data;
    public String token;
    public String scene;
    public String h5Url;
    public String showLoginId;
    public String authProcessType;
    public String registerCountry;
    public int site;
    public Map<String, String> extMap;
}
