package com.alibaba.im.common.utils.ping;

/**
 * What to ping: a host, a number of echo requests.
 */
public class PingParams {

    private final String host;
    private final int count;

    public PingParams(String host, int count) {
        this.host = host;
        this.count = count;
    }

    /**
     * @return the system ping command line
     */
    public String[] getCmd() {
        return new String[]{"ping", "-c", String.valueOf(count), host};
    }
}
