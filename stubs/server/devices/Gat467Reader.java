/*
 * Stands in for the part that the "INVS300" and "YADR" Bluetooth ID-card readers share: the ID-card reader
 * frames of GA/T 467 that com.telvetor.InvsUtil and com.yast.yadrly001.BtReaderClient build and parse —
 * request AA AA AA 96 69 | LEN (2, big-endian) | CMD PARA | data | CHK,
 * reply   AA AA AA 96 69 | LEN (2) | SW1 SW2 SW3 | data | CHK,
 * LEN counting what follows it up to CHK, CHK the XOR of LEN and what follows up to the data's end.
 * Commands: 11 FF self-check (SW3 90); 20 01 find the card (9F, or 80 when no card lies on the reader);
 * 20 02 select it (90 / 81); 30 01 read text and photo (90, data = text length (2) | photo length (2) |
 * text block | photo block; 41 without a card). Anything else gets 21 (unknown command).
 */
package devices;

public abstract class Gat467Reader extends BtReader {
    static final byte[] HEAD = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};

    protected Gat467Reader(String name, String address, Card card) {
        super(name, address, card);
    }

    @Override
    protected int request(byte[] buf, int n) {
        for (int i = 0; i < Math.min(n, HEAD.length); i++) {
            if (buf[i] != HEAD[i]) return 1; // not a frame start: skip a byte
        }
        if (n < 7) return 0;
        int len = u16(buf, 5);
        int total = 7 + len;
        if (n < total) return 0;
        if (len < 3 || xor(buf, 5, len + 1) != buf[total - 1]) return total;
        byte[] data = java.util.Arrays.copyOfRange(buf, 9, total - 1);
        command(buf[7] & 0xff, buf[8] & 0xff, data);
        return total;
    }

    /** Answers one command (CMD, PARA, its data) with answer(). */
    protected void command(int cmd, int para, byte[] data) {
        Card c = card;
        int code = cmd << 8 | para;
        if (code == 0x11FF) {
            answer(0x90, new byte[0]);
        } else if (code == 0x2001) {
            answer(c == null ? 0x80 : 0x9F, new byte[0]);
        } else if (code == 0x2002) {
            answer(c == null ? 0x81 : 0x90, new byte[0]);
        } else if (code == 0x3001) {
            answer(c == null ? 0x41 : 0x90, c == null ? new byte[0] : c.lengthsTextPhoto());
        } else {
            answer(0x21, new byte[0]);
        }
    }

    /** Replies SW1 SW2 = 00 00, SW3 and the data. */
    protected void answer(int sw3, byte[] data) {
        int len = 3 + data.length + 1;
        byte[] r = new byte[7 + len];
        System.arraycopy(HEAD, 0, r, 0, HEAD.length);
        r[5] = (byte) (len >> 8);
        r[6] = (byte) len;
        r[9] = (byte) sw3;
        System.arraycopy(data, 0, r, 10, data.length);
        r[r.length - 1] = xor(r, 5, len + 1);
        reply(r);
    }
}
