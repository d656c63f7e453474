// Stand-in for the Motu REST sender (tbrest), which uploads crash and log reports: it keeps the
// report host; nothing is sent from this machine.
package com.alibaba.motu.tbrest;

public class SendService {
    private static final SendService INSTANCE = new SendService();

    private volatile String host;

    public static SendService getInstance() {
        return INSTANCE;
    }

    public void changeHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }
}
