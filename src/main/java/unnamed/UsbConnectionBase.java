package unnamed;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import java.io.Closeable;

/**
 * Base of the USB key connections: claims the key's interface on the opened device and gives it
 * back, closing the device, on close().
 */
public class UsbConnectionBase implements Closeable {
    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;

    public UsbConnectionBase(UsbDeviceConnection connection, UsbInterface usbInterface) {
        this.connection = connection;
        this.usbInterface = usbInterface;
        connection.claimInterface(usbInterface, true);
    }

    @Override
    public void close() {
        connection.releaseInterface(usbInterface);
        connection.close();
    }
}
