/*
 * Builds a CCID connection for a USB smart-card reader. It claims the device interface through the
 * base handler, finds one bulk-in and one bulk-out endpoint on it, and passes the connection,
 * interface and both endpoints to CcidConnection.
 */
package unnamed;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Pair;

import java.io.IOException;

/**
 * Factory for creating CCID connections to smart card readers.
 */
public class CcidConnectionFactory extends UsbTransportHandler<CcidConnection> {

    public CcidConnectionFactory() {
        super(UsbConstants.USB_CLASS_CSCID, 0);
    }

    @Override
    public CcidConnection createConnection(UsbDevice device, UsbDeviceConnection usbConnection)
            throws IOException {
        // Claiming is done by the base class and precedes the endpoint scan, which needs the
        // claimed interface.
        UsbInterface iface = claimInterface(device, usbConnection);
        Pair<UsbEndpoint, UsbEndpoint> endpoints = findCcidEndpoints(iface);

        return new CcidConnection(usbConnection, iface, endpoints.first, endpoints.second);
    }

    /**
     * Interrupt and control endpoints are ignored; if several bulk endpoints share a direction,
     * the last one found is kept.
     */
    private Pair<UsbEndpoint, UsbEndpoint> findCcidEndpoints(UsbInterface iface) {
        UsbEndpoint bulkIn = null;
        UsbEndpoint bulkOut = null;

        for (int i = 0; i < iface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = iface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    bulkIn = endpoint;
                } else {
                    bulkOut = endpoint;
                }
            }
        }

        // The IllegalStateException is unchecked, so it reaches callers outside the declared
        // IOException.
        if (bulkIn == null || bulkOut == null) {
            throw new IllegalStateException("Missing CCID bulk endpoints");
        }

        return new Pair<>(bulkIn, bulkOut);
    }
}
