/*
 * Returns null unless the text starts with WIFI: and has a non-empty S: field. Every field is read
 * from the text after the prefix, up to the next semicolon, and packed into a ZXing
 * WifiParsedResult.
 */
package unnamed;

import com.google.zxing.client.result.WifiParsedResult;

/**
 * Parses a WIFI: network configuration barcode into its connection fields.
 */
public final class WifiQrParser extends BarcodeParser {
    @Override
    public WifiParsedResult parse(BarcodeResult result) {
        String rawText = BarcodeParser.extractText(result);
        // Wifi network config URI is like:
        // WIFI:T:WPA;S:mynetwork;P:mypass;;
        if (!rawText.startsWith("WIFI:")) {
            return null;
        }
        // Drops the five characters of the WIFI: prefix.
        String fields = rawText.substring(5);
        String ssid = BarcodeParser.extractField("S:", fields, ';', false);
        if (ssid == null || ssid.isEmpty()) {
            return null;
        }
        String password = BarcodeParser.extractField("P:", fields, ';', false);
        String type = BarcodeParser.extractField("T:", fields, ';', false);
        // A missing T: field makes the security type nopass.
        if (type == null) {
            type = "nopass";
        }
        String phase2Method = BarcodeParser.extractField("PH2:", fields, ';', false);
        String hidden = BarcodeParser.extractField("H:", fields, ';', false);
        boolean hiddenSsid = false;
        if (hidden != null) {
            // H: is read as a boolean when PH2 is present, or when it is literally true or false
            // in any case. For example, H:TRUE gives a hidden SSID, and H:yes gives false when PH2
            // is present.
            if (phase2Method != null || "true".equalsIgnoreCase(hidden) || "false".equalsIgnoreCase(hidden)) {
                hiddenSsid = Boolean.parseBoolean(hidden);
            } else {
                // without PH2, an H: value other than true/false is taken as the phase 2 method
                phase2Method = hidden;
            }
        }
        String identity = BarcodeParser.extractField("I:", fields, ';', false);
        String anonymousIdentity = BarcodeParser.extractField("A:", fields, ';', false);
        String eapMethod = BarcodeParser.extractField("E:", fields, ';', false);
        return new WifiParsedResult(type, ssid, password, hiddenSsid, identity, anonymousIdentity, eapMethod, phase2Method);
    }
}
