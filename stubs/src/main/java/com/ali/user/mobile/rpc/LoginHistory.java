// Stand-in for the login SDK's LoginHistory: the accounts signed in on this device, the last one
// used at "index".
package com.ali.user.mobile.rpc;

import java.util.ArrayList;
import java.util.List;

public class LoginHistory {
    public List<HistoryAccount> accountHistory = new ArrayList<>();
    public int index = -1;
}
