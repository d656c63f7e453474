/*
 * Runs a ping command as a child process and parses its standard output, line by line, into a
 * PingResult. The blocking execute reads until end of stream. It takes host, address and packet
 * size from the header line, the loss percent from the loss-summary line, and min/avg/max/mdev
 * from the rtt line. The callback variant runs that same method as a background job. Raw output
 * and elapsed milliseconds are stored once reading ends, and the process is destroyed whether or
 * not reading fails.
 */
package com.alibaba.im.common.utils.ping;

import android.nirvana.core.async.TaskFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PingUtil {

    private static final String PING = "PING";
    private static final String BYTES_OF_DATA = "bytes of data";
    private static final String PACKET_LOSS = "% packet loss";
    private static final String RTT = "rtt";
    private static final String PARENTHESE_OPEN_PING = "(";
    private static final String PARENTHESE_CLOSE_PING = ")";


    /**
     * Only a success handler is attached: the callback gets the parsed result, and a null callback
     * simply drops it.
     */
    public static void execute(PingParams pingParams, final PingResultCallback callback) {
        TaskFactory.forJob(() -> execute(pingParams))
                .success(r -> {
                    if (callback != null) {
                        callback.onResult(r);
                    }
                }).fire();
    }

    public static PingResult execute(PingParams pp) throws IOException {
        long startTime = System.nanoTime();

        Process process = Runtime.getRuntime().exec(pp.getCmd());
        InputStreamReader r = new InputStreamReader(process.getInputStream());
        final BufferedReader br = new BufferedReader(r);
        PingResult pr = new PingResult();
        StringBuilder sb = new StringBuilder();
        String currentLine;
        try {
            while ((currentLine = br.readLine()) != null) {
                sb.append(currentLine);
                sb.append("\n");
                // A header line like "PING host (a.b.c.d) 56(84) bytes of data." splits into
                // tokens. The host is at index 1, the parenthesised address at 2 and "56(84)" at
                // 3, which gives packetSize 56 + 8 = 64.
                if (currentLine.contains(PING)) {
                    String[] array = currentLine.split(BYTES_OF_DATA);
                    if (array.length <= 0) {
                        continue;
                    }
                    String[] nameIpPacketsize = array[0].split(" ");
                    if (nameIpPacketsize.length <= 3) {
                        continue;
                    }
                    pr.cname = nameIpPacketsize[1];
                    try {
                        pr.ip = nameIpPacketsize[2].replace(PARENTHESE_OPEN_PING, "").replace(PARENTHESE_CLOSE_PING, "");
                    } catch (Exception e) {
                    }

                    try {
                        String s = nameIpPacketsize[3];
                        pr.packetSize = Integer.parseInt(s.substring(0, s.indexOf(PARENTHESE_OPEN_PING))) + 8;
                    } catch (Exception e) {

                    }

                } else if (currentLine.contains(PACKET_LOSS)) {
                    try {
                        // For "4 packets transmitted, 3 received, 25% packet loss", the last
                        // space-separated token before the marker is "25".
                        String[] s = currentLine.split(PACKET_LOSS)[0].split(" ");
                        pr.packetLossRate = Integer.parseInt(s[s.length - 1]);
                    } catch (Exception e) {
                    }

                } else if (currentLine.contains(RTT)) {
                    try {
                        // For "rtt min/avg/max/mdev = 0.1/0.2/0.3/0.04 ms", the right side splits
                        // into four values, and the last one loses its " ms" suffix.
                        String[] minAvgMaxMdev = currentLine.split(" = ")[1].split("/");
                        pr.minRtt = Double.parseDouble(minAvgMaxMdev[0]);
                        pr.avgRtt = Double.parseDouble(minAvgMaxMdev[1]);
                        pr.maxRtt = Double.parseDouble(minAvgMaxMdev[2]);
                        pr.mdevRtt = Double.parseDouble(minAvgMaxMdev[3].replace(" ms", ""));
                    } catch (Exception e) {
                    }

                }
            }
        } finally {
            process.destroy();
            br.close();
        }
        pr.response = sb.toString();
        // Nanoseconds to milliseconds, e.g. 3,004,000,000 ns becomes 3004.
        pr.elapsedTime = (System.nanoTime() - startTime) / 1000000L;
        return pr;
    }
}
