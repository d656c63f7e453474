// Stand-in for the Umeng verify SDK: the SIM's masked number, its carrier and the carrier's terms.
package com.umeng.umverify.model;

public class UMLoginPhoneInfo {
    private final String phoneNumber;
    private final String vendor;
    private final String protocolName;
    private final String protocolUrl;

    public UMLoginPhoneInfo(String phoneNumber, String vendor, String protocolName, String protocolUrl) {
        this.phoneNumber = phoneNumber;
        this.vendor = vendor;
        this.protocolName = protocolName;
        this.protocolUrl = protocolUrl;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getVendor() {
        return vendor;
    }

    public String getProtocolName() {
        return protocolName;
    }

    public String getProtocolUrl() {
        return protocolUrl;
    }
}
