/*
 * Moves raw byte packets over USB bulk endpoints for a FIDO connection. receive reads from one
 * endpoint into the caller's buffer, and send writes the caller's buffer to the other, each with a
 * one-second timeout. Either call throws unless the transfer reports exactly 64 bytes.
 */
package unnamed;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.yubico.yubikit.core.fido.FidoConnection;

import java.io.IOException;

public class UsbFidoConnection extends UsbConnectionBase implements FidoConnection {

  private static final int TIMEOUT_MS = 1000;
  private final UsbDeviceConnection connection;
  private final UsbEndpoint receiveEndpoint;
  private final UsbEndpoint sendEndpoint;

  public UsbFidoConnection(
      UsbDeviceConnection connection,
      UsbInterface usbInterface,
      UsbEndpoint receiveEndpoint,
      UsbEndpoint sendEndpoint) {
    super(connection, usbInterface);
    this.connection = connection;
    this.receiveEndpoint = receiveEndpoint;
    this.sendEndpoint = sendEndpoint;
  }

  @Override
  public void receive(byte[] data) throws IOException {
    int ret = connection.bulkTransfer(receiveEndpoint, data, data.length, TIMEOUT_MS);
    // bulkTransfer returns the byte count, or a negative value on error or timeout, so errors,
    // timeouts and short transfers all surface as IOException. The buffer's own length sets how
    // many bytes are requested.
    if (ret != 64) {
      throw new IOException("Failed to read full packed");
    }
  }

  @Override
  public void send(byte[] data) throws IOException {
    int ret = connection.bulkTransfer(sendEndpoint, data, data.length, TIMEOUT_MS);
    if (ret != 64) {
      throw new IOException("Failed to send full packed");
    }
  }
}
