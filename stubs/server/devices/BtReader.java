/*
 * Stands in for a Bluetooth (SPP) ID-card reader: a device with a name and an address that the phone finds,
 * connects to over RFCOMM and talks to in its family's frames. Each family's stand-in (Idr230Reader,
 * SsReader, InvsReader, YadrReader, SrReader) parses the requests the app writes and answers them with
 * frames computed from the card lying on it (Card), or with its family's error when no card lies on it.
 * Replies are ready as soon as the request is written (the readers' clients poll with sleeps that take no
 * time under Robolectric). BtLink joins a reader to the socket the app opens.
 */
package devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public abstract class BtReader {
    public final String name;
    public final String address;
    /** The card lying on the reader; null when none does. */
    public volatile Card card;

    protected BtReader(String name, String address, Card card) {
        this.name = name;
        this.address = address;
        this.card = card;
    }

    /**
     * Takes one request from the start of buf[0..n): queues its reply with reply() and returns the request's
     * length, or returns 0 while the request is not whole yet.
     */
    protected abstract int request(byte[] buf, int n);

    /** The BluetoothDevice the phone sees for this reader (name and address), as discovery reports it. */
    public BluetoothDevice device() {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        Shadows.shadowOf(d).setName(name);
        return d;
    }

    /** A new connection (one per socket). */
    Link open() {
        return new Link();
    }

    /** The link whose request is being answered. */
    private Link answering;

    /** Queues a reply frame for the app to read. */
    protected void reply(byte[] frame) {
        answering.in.add(frame);
    }

    static int u16(byte[] b, int off) {
        return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
    }

    static byte xor(byte[] b, int off, int len) {
        byte x = 0;
        for (int i = 0; i < len; i++) x ^= b[off + i];
        return x;
    }

    /** One RFCOMM connection: what the app writes goes to request(), replies wait in the input stream. */
    final class Link {
        final In in = new In();
        final Out out = new Out();
        private byte[] pending = new byte[0];

        void fromApp(byte[] b, int off, int len) {
            synchronized (BtReader.this) {
                pending = Arrays.copyOf(pending, pending.length + len);
                System.arraycopy(b, off, pending, pending.length - len, len);
                answering = this;
                int used;
                while (pending.length > 0 && (used = request(pending, pending.length)) > 0) {
                    pending = Arrays.copyOfRange(pending, used, pending.length);
                }
            }
        }

        void close() {
            in.close();
            out.closed = true;
        }

        /** The socket's input stream: blocking reads, available() as a socket reports it, closed with the socket. */
        final class In extends InputStream {
            private final ByteArrayOutputStream q = new ByteArrayOutputStream();
            private int head;
            private boolean closed;

            synchronized void add(byte[] frame) {
                q.write(frame, 0, frame.length);
                notifyAll();
            }

            @Override
            public synchronized int available() throws IOException {
                if (closed) throw new IOException("socket closed");
                return q.size() - head;
            }

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public synchronized int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) return 0;
                while (!closed && q.size() == head) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IOException("read interrupted");
                    }
                }
                if (closed) throw new IOException("socket closed");
                int n = Math.min(len, q.size() - head);
                System.arraycopy(q.toByteArray(), head, b, off, n);
                head += n;
                return n;
            }

            @Override
            public synchronized void close() {
                closed = true;
                notifyAll();
            }
        }

        final class Out extends OutputStream {
            volatile boolean closed;

            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (closed) throw new IOException("socket closed");
                fromApp(b, off, len);
            }

            @Override
            public void close() {
                closed = true;
            }
        }
    }
}
