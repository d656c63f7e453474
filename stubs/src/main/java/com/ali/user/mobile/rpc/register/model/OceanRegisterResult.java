// Stand-in for the login SDK's OceanRegisterResult: a register answer (the step it ended on, its
// message, and the token that continues the flow).
package com.ali.user.mobile.rpc.register.model;

public class OceanRegisterResult {
    public int code;
    public String message;
    public String token;
}
