// Stand-in for the ACCS SDK: tells the client the name of the process it runs in.
package com.taobao.accs;

public interface IProcessName {
    String getCurrProcessName();
}
