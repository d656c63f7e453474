// Stand-in for the UTDID SDK's device record: the IMEI and IMSI it could read (null when unreadable).
package com.ta.utdid2.device;

public class Device {

    private final String imei;
    private final String imsi;

    public Device(String imei, String imsi) {
        this.imei = imei;
        this.imsi = imsi;
    }

    public String getImei() {
        return imei;
    }

    public String getImsi() {
        return imsi;
    }
}
