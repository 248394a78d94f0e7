/*
 * Stands in for an "SS" Bluetooth ID-card reader, in the frames com.brilavex.BtReaderClient speaks:
 * request 53 44 73 45 73 | LEN (2, big-endian, = 2 + data) | CMD (2) | data | parity,
 * reply   53 44 73 45 73 | LEN (2, = 2 + payload) | SW1 SW2 | payload | parity,
 * the parity being the XOR of everything from LEN on. 00 23 (device version) gets 90 00 and the version text;
 * 00 0E (read the card; 00 03 on older readers) gets 90 00 and the card's text and photo blocks as Base64
 * text, or 6A 82 and nothing when no card lies on the reader; other commands get 6D 00.
 */
package devices;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class SsReader extends BtReader {
    static final byte[] HEAD = {0x53, 0x44, 0x73, 0x45, 0x73};
    static final String VERSION = "SS-BT-ID V3.2";

    public SsReader(String name, String address, Card card) {
        super(name, address, card);
    }

    @Override
    protected int request(byte[] buf, int n) {
        for (int i = 0; i < Math.min(n, HEAD.length); i++) {
            if (buf[i] != HEAD[i]) return 1; // not a frame start: skip a byte
        }
        if (n < 7) return 0;
        int total = u16(buf, 5) + 8;
        if (n < total) return 0;
        if (xor(buf, 5, total - 6) != buf[total - 1]) return total;
        int cmd = u16(buf, 7);
        Card c = card;
        if (cmd == 0x23) {
            reply(frame(0x90, 0x00, VERSION.getBytes(StandardCharsets.US_ASCII)));
        } else if (cmd == 0x0E || cmd == 0x03) {
            if (c == null) {
                reply(frame(0x6A, 0x82, new byte[0]));
            } else {
                reply(frame(0x90, 0x00, Base64.getEncoder().encode(c.textAndPhoto())));
            }
        } else {
            reply(frame(0x6D, 0x00, new byte[0]));
        }
        return total;
    }

    static byte[] frame(int sw1, int sw2, byte[] payload) {
        int len = 2 + payload.length;
        byte[] r = new byte[len + 8];
        System.arraycopy(HEAD, 0, r, 0, HEAD.length);
        r[5] = (byte) (len >> 8);
        r[6] = (byte) len;
        r[7] = (byte) sw1;
        r[8] = (byte) sw2;
        System.arraycopy(payload, 0, r, 9, payload.length);
        r[r.length - 1] = xor(r, 5, r.length - 6);
        return r;
    }
}
