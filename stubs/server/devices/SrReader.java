/*
 * Stands in for an "SR" Bluetooth ID-card reader, the cloud-reading kind (com.vallalor.idcertification
 * .BtReaderClient over com.renletro.reader.ReaderConnection): it decodes nothing itself, it carries the
 * commands of the cloud decoding server to the card. Frames both ways: AA 55 | LEN (2, big-endian) | BODY |
 * XOR of BODY, BODY = CMD STATE DATA.
 * - an empty BODY resets the reader, which answers its 4-character serial (ASCII);
 * - 28 00 answers 28 00 and 10 ASCII characters: a letter, the production year in 3 hex digits, a letter,
 *   the month in 1 hex digit, the unit number in 4 hex digits; 26 00 answers 26 00 and the firmware text;
 * - the card commands the server relays: 20 01 find the card (state 9F, or 80 when no card lies on the
 *   reader), 20 02 select it (90 / 81), 30 01 read text and photo (90, DATA = text length (2) |
 *   photo length (2) | text block | photo block; 41 without a card); anything else 21.
 */
package devices;

import java.nio.charset.StandardCharsets;

public class SrReader extends BtReader {
    static final String FIRMWARE = "SR-BT IDR V2.1";
    /** the serial a reset reports, and the reader's number for 28 00 */
    final String serial, unit;

    public SrReader(String name, String address, Card card) {
        super(name, address, card);
        int n = Math.abs(address.hashCode()) % 0x10000;
        serial = String.format("S%03X", n % 0x1000);
        unit = String.format("S7E3A9%04X", n);
    }

    @Override
    protected int request(byte[] buf, int n) {
        if ((buf[0] & 0xff) != 0xAA || n > 1 && buf[1] != 0x55) return 1; // not a frame start: skip a byte
        if (n < 4) return 0;
        int len = u16(buf, 2);
        int total = 4 + len + 1;
        if (n < total) return 0;
        if (xor(buf, 4, len) != buf[total - 1]) return total;
        if (len == 0) {
            answer(serial.getBytes(StandardCharsets.US_ASCII));
            return total;
        }
        int cmd = buf[4] & 0xff, para = len > 1 ? buf[5] & 0xff : 0;
        Card c = card;
        switch (cmd << 8 | para) {
            case 0x2800:
                answer(cmd, 0, unit.getBytes(StandardCharsets.US_ASCII));
                break;
            case 0x2600:
                answer(cmd, 0, FIRMWARE.getBytes(StandardCharsets.US_ASCII));
                break;
            case 0x2001:
                answer(cmd, c == null ? 0x80 : 0x9F, new byte[0]);
                break;
            case 0x2002:
                answer(cmd, c == null ? 0x81 : 0x90, new byte[0]);
                break;
            case 0x3001:
                answer(cmd, c == null ? 0x41 : 0x90, c == null ? new byte[0] : c.lengthsTextPhoto());
                break;
            default:
                answer(cmd, 0x21, new byte[0]);
        }
        return total;
    }

    void answer(int cmd, int state, byte[] data) {
        byte[] body = new byte[2 + data.length];
        body[0] = (byte) cmd;
        body[1] = (byte) state;
        System.arraycopy(data, 0, body, 2, data.length);
        answer(body);
    }

    void answer(byte[] body) {
        byte[] r = new byte[4 + body.length + 1];
        r[0] = (byte) 0xAA;
        r[1] = 0x55;
        r[2] = (byte) (body.length >> 8);
        r[3] = (byte) body.length;
        System.arraycopy(body, 0, r, 4, body.length);
        r[r.length - 1] = xor(body, 0, body.length);
        reply(r);
    }
}
