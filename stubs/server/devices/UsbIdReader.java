/*
 * Stands in for a Sunrise OTG ID-card reader plugged into the phone's USB port (com.renletro.reader.OtgReaderDriver
 * over ReaderConnection2): a USB device made by "SUNRISE" with one interface of two bulk endpoints, which
 * plugIn() lists in Robolectric's UsbManager shadow with the app's permission granted; and, as a shadow of
 * android.hardware.usb.UsbDeviceConnection, the bulk transfers to it. Behind the port it is the same reader as the
 * Bluetooth SR (SrReader, on a link of its own per claimed interface): AA 55 | LEN (2) | BODY | XOR of BODY both ways,
 * an empty BODY answered with its 4-character serial, 28 00 with its number, 26 00 with its firmware text, and the
 * card commands the cloud decoding server relays (20 01, 20 02, 30 01) answered from the card lying on it. A bulk
 * read returns what the reader has answered so far, up to the buffer's size, or -1 when it has nothing within the
 * timeout. Tests install the shadow with @Config(shadows = UsbIdReader.Port.class).
 */
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.IOException;

public final class UsbIdReader {
    /** The reader behind the port. */
    public final SrReader reader;
    public final UsbDevice device;
    /** The reader in the phone's port, or null. */
    private static volatile UsbIdReader plugged;

    public UsbIdReader(final String serialNumber, Card card) {
        reader = new SrReader("SR-OTG", serialNumber, card);
        UsbInterface intf = new UsbInterface(0, 0, "ID card", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        intf.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "default", 0x80, 50);
        config.setInterfaces(new UsbInterface[]{intf});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1D2C, 0x0417, 0, 0, 0, "SUNRISE", "SR-OTG ID Reader",
                "1.00", new UsbConfiguration[]{config}, serialNumber, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serialNumber;
                    }
                });
    }

    /** Plugs the reader into the phone; the app may use it. */
    public void plugIn(Context context) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        plugged = this;
    }

    public void unplug(Context context) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        plugged = null;
    }

    @Implements(UsbDeviceConnection.class)
    public static class Port extends ShadowUsbDeviceConnection {
        private BtReader.Link link;

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            UsbIdReader r = plugged;
            if (r == null) return false;
            link = r.reader.open();
            return true;
        }

        @Implementation
        @Override
        protected boolean releaseInterface(UsbInterface intf) {
            if (link != null) link.close();
            link = null;
            return true;
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            BtReader.Link l = link;
            if (l == null) return -1;
            try {
                // Only the endpoint's direction counts, not its address, and an OUT transfer
                // ignores the timeout and reports the whole length as sent unless the write
                // throws.
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    l.out.write(buffer, offset, length);
                    return length;
                }
                // A timeout of 0 returns -1 at once when nothing is waiting, unlike Android, where
                // 0 means wait without limit.
                long deadline = System.currentTimeMillis() + timeout;
                while (l.in.available() == 0) {
                    if (System.currentTimeMillis() >= deadline) return -1;
                    Thread.sleep(1);
                }
                return l.in.read(buffer, offset, Math.min(length, l.in.available()));
            } catch (IOException e) {
                return -1;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
    }
}
