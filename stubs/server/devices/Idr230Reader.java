/*
 * Stands in for an "iDR230" Bluetooth ID-card reader, in the frames com.Evtator.iDRCtLib.BtReaderClient speaks:
 * - 64-byte type-A reports 55 AA | L | p[0..L-1] with the XOR of the whole frame 0 (the last byte of p is
 *   the checksum; in a request L counts itself). The version query 55 AA 04 30 FF FF cs gets
 *   55 AA 06 30 FF 18 01 05 cs (version 18 01 05), zero-padded to 64 bytes.
 * - card frames 55x8 | A5 05 00 00 0A <'D' with photo | 04 without> 00 00 06 (read the card), answered
 *   55x8 | 90 | LEN (2, little-endian) | payload[LEN] | XOR of LEN and payload, where the payload is
 *   A5 00 00 | status (0 read, 80 no card) | text block [+ photo block] | sum of those blocks (2, big-endian).
 */
package devices;

public class Idr230Reader extends BtReader {
    static final byte[] VERSION = {0x18, 0x01, 0x05};

    public Idr230Reader(String name, String address, Card card) {
        super(name, address, card);
    }

    @Override
    protected int request(byte[] buf, int n) {
        if ((buf[0] & 0xff) == 0x55 && n > 1 && (buf[1] & 0xff) == 0xAA) {
            if (n < 64) return 0;
            int l = buf[2];
            if (l >= 2 && 3 + l <= 64 && xor(buf, 0, 3 + l) == 0 && buf[3] == '0' && (buf[4] & 0xff) == 0xFF) {
                byte[] r = new byte[64];
                byte[] p = {0x55, (byte) 0xAA, 6, 0x30, (byte) 0xFF, VERSION[0], VERSION[1], VERSION[2]};
                System.arraycopy(p, 0, r, 0, p.length);
                r[p.length] = xor(p, 0, p.length);
                reply(r);
            }
            return 64;
        }
        if (n < 8) return 0;
        for (int i = 0; i < 8; i++) {
            if ((buf[i] & 0xff) != 0x55) return 1; // not a frame start: skip a byte
        }
        if (n < 17) return 0;
        if ((buf[8] & 0xff) == 0xA5 && buf[9] == 0x05) {
            boolean photo = buf[13] == 'D';
            Card c = card;
            byte[] data = c == null ? new byte[0] : photo ? c.textAndPhoto() : c.text();
            int sum = 0;
            for (byte b : data) sum += b & 0xff;
            byte[] payload = new byte[4 + data.length + 2];
            payload[0] = (byte) 0xA5;
            payload[3] = (byte) (c == null ? 0x80 : 0);
            System.arraycopy(data, 0, payload, 4, data.length);
            payload[payload.length - 2] = (byte) (sum >> 8);
            payload[payload.length - 1] = (byte) sum;
            byte[] r = new byte[8 + 3 + payload.length + 1];
            for (int i = 0; i < 8; i++) r[i] = 0x55;
            r[8] = (byte) 0x90;
            r[9] = (byte) payload.length;
            r[10] = (byte) (payload.length >> 8);
            System.arraycopy(payload, 0, r, 11, payload.length);
            r[r.length - 1] = xor(r, 9, 2 + payload.length);
            reply(r);
        }
        return 17;
    }
}
