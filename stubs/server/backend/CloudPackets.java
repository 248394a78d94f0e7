/*
 * Stand-in for the packet channel of the cloud ID-card decoding server (CloudCert), the one that
 * com.renletro.reader.SocketConnection speaks: each message travels as a packet of com.renletro.protocol.PacketCodec
 * in mode 2, START (02) | LEN (2, big-endian, = BODY + 2) | BODY | END (03), BODY = mode (02) | data | XOR of mode
 * and data, and its data is what a CloudCert frame carries after its length: CMD STATE DATA. A connection whose
 * first byte is 02 is this channel; line() turns its packets into CloudCert frames and CloudCert's frames into
 * packets, so the same exchanges run on it. A packet with less than CMD and STATE in it (SocketConnection's
 * close(true) sends an empty one) ends the connection. Any other connection is passed through as it is.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.util.Arrays;

final class CloudPackets {
    static final int START = 0x02, END = 0x03, MODE = 0x02;

    private CloudPackets() {
    }

    /** The two ends of a connection, in CloudCert frames. */
    static final class Line {
        final InputStream in;
        final OutputStream out;

        Line(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }
    }

    static Line line(Socket sock) throws IOException {
        PushbackInputStream in = new PushbackInputStream(sock.getInputStream(), 1);
        int first = in.read();
        if (first < 0) throw new EOFException();
        in.unread(first);
        if (first != START) return new Line(in, sock.getOutputStream());
        return new Line(new FramesIn(new DataInputStream(in)), new PacketsOut(sock.getOutputStream()));
    }

    static byte xor(byte[] b, int off, int len) {
        byte x = 0;
        for (int i = 0; i < len; i++) x ^= b[off + i];
        return x;
    }

    /** Packets read from the client, given out as frames AA 55 | LEN | CMD STATE DATA | CRC. */
    static final class FramesIn extends InputStream {
        private final DataInputStream packets;
        private byte[] frame = new byte[0];
        private int pos;

        FramesIn(DataInputStream packets) {
            this.packets = packets;
        }

        private boolean fill() throws IOException {
            if (pos < frame.length) return true;
            if (packets.read() != START) throw new IOException("not a packet");
            int len = packets.readUnsignedShort();
            if (len < 4) throw new IOException("bad packet length " + len);
            byte[] body = new byte[len - 2];
            packets.readFully(body);
            if (packets.read() != END) throw new IOException("packet without END");
            if (body[0] != MODE || xor(body, 0, body.length) != 0) throw new IOException("bad packet");
            byte[] data = Arrays.copyOfRange(body, 1, body.length - 1);
            if (data.length < 2) return false; // the client closes
            frame = new byte[4 + data.length + 1];
            frame[0] = (byte) 0xAA;
            frame[1] = 0x55;
            frame[2] = (byte) (data.length >> 8);
            frame[3] = (byte) data.length;
            System.arraycopy(data, 0, frame, 4, data.length);
            frame[frame.length - 1] = xor(data, 0, data.length);
            pos = 0;
            return true;
        }

        @Override
        public int read() throws IOException {
            return fill() ? frame[pos++] & 0xff : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) return 0;
            if (!fill()) return -1;
            int n = Math.min(len, frame.length - pos);
            System.arraycopy(frame, pos, b, off, n);
            pos += n;
            return n;
        }
    }

    /** Frames CloudCert writes, sent on as packets as each one is whole. */
    static final class PacketsOut extends OutputStream {
        private final OutputStream client;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        PacketsOut(OutputStream client) {
            this.client = client;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            pending.write(b, off, len);
            byte[] f = pending.toByteArray();
            while (f.length >= 4 && f.length >= 4 + (((f[2] & 0xff) << 8) | (f[3] & 0xff)) + 1) {
                int n = ((f[2] & 0xff) << 8) | (f[3] & 0xff);
                byte[] p = new byte[1 + 2 + 1 + n + 1 + 1];
                p[0] = START;
                p[1] = (byte) ((n + 4) >> 8);
                p[2] = (byte) (n + 4);
                p[3] = MODE;
                System.arraycopy(f, 4, p, 4, n);
                p[4 + n] = xor(p, 3, 1 + n);
                p[5 + n] = END;
                client.write(p);
                f = Arrays.copyOfRange(f, 4 + n + 1, f.length);
            }
            pending.reset();
            pending.write(f, 0, f.length);
        }

        @Override
        public void flush() throws IOException {
            client.flush();
        }
    }
}
