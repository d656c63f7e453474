// Stand-in for the login SDK's RPC reply envelope (com.ali.user.mobile.rpc.RpcResponse):
// the status fields the project's login policy reads and normalises, and the reply's value.
package com.ali.user.mobile.rpc;

public class RpcResponse<T> {
    public int code;
    public int responseCode;
    public String message;
    public String responseMsg;
    public String actionType;
    public String codeGroup;
    public T returnValue;
}
