/*
 * Stands in for the radio between the phone and the Bluetooth ID-card readers: which readers are in range,
 * and the RFCOMM socket the app opens to one of them. Robolectric's own socket joins its streams with
 * java.io pipes, which break when the thread that last read from them ends (the readers' clients connect
 * on one thread and read the card on another) and block a thread that writes a reply of more than 1 KB
 * for itself to read; so these two shadows give the socket that createInsecureRfcommSocketToServiceRecord
 * returns the streams of the reader at that address (BtReader.Link). A connect takes 100 ms, as on the
 * radio; a socket to an address where no reader is in range fails to connect. Tests install them with @Config(shadows = {BtLink.ReaderDevice.class,
 * BtLink.ReaderSocket.class}).
 */
package devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class BtLink {
    private BtLink() {
    }

    private static final Map<String, BtReader> inRange = new ConcurrentHashMap<>();

    /** Puts a reader in range of the phone. */
    public static void add(BtReader reader) {
        inRange.put(reader.address, reader);
    }

    /** No reader in range. */
    public static void clear() {
        inRange.clear();
    }

    static BluetoothSocket socketTo(String address) {
        BluetoothSocket s = Shadow.newInstanceOf(BluetoothSocket.class);
        ReaderSocket shadow = Shadow.extract(s);
        BtReader reader = inRange.get(address);
        if (reader == null) {
            shadow.setConnectException(new IOException("无法连接设备 " + address));
            try {
                shadow.close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        } else {
            shadow.link = reader.open();
        }
        return s;
    }

    @Implements(BluetoothDevice.class)
    public static class ReaderDevice extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice device;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return socketTo(device.getAddress());
        }
    }

    @Implements(BluetoothSocket.class)
    public static class ReaderSocket extends ShadowBluetoothSocket {
        /** how long an RFCOMM connect takes on the radio */
        static final long CONNECT_MS = 100;
        BtReader.Link link;

        @Implementation
        @Override
        protected void connect() throws IOException {
            try {
                Thread.sleep(CONNECT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            super.connect();
        }

        @Implementation
        @Override
        protected InputStream getInputStream() {
            return link == null ? super.getInputStream() : link.in;
        }

        @Implementation
        @Override
        protected OutputStream getOutputStream() {
            return link == null ? super.getOutputStream() : link.out;
        }

        @Implementation
        @Override
        protected void close() throws IOException {
            super.close();
            if (link != null) link.close();
        }
    }
}
