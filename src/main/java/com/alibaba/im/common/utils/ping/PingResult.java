/*
 * Plain holder for values that PingUtil.execute parses out of ping output; a field stays at its
 * default (null or 0) when its line is absent or fails to parse.
 */
package com.alibaba.im.common.utils.ping;

/**
 * Values parsed from the output of a ping command.
 */
public class PingResult {
    public String response;
    public String cname;
    public String ip;
    /**
     * Data size from the header line plus 8, e.g. 56 is stored as 64.
     */
    public int packetSize;
    public int packetLossRate;
    public double minRtt;
    public double avgRtt;
    public double maxRtt;
    public double mdevRtt;
    public long  elapsedTime;

    @Override
    public String toString() {
        return "PingResult{" +
                "response='" + response + '\'' +
                ", cname='" + cname + '\'' +
                ", ip='" + ip + '\'' +
                ", packetSize=" + packetSize +
                ", packetLossRate=" + packetLossRate +
                ", minRtt=" + minRtt +
                ", avgRtt=" + avgRtt +
                ", maxRtt=" + maxRtt +
                ", mDevRtt=" + mdevRtt +
                ", elapsedTime=" + elapsedTime +
                '}';
    }
}
