/*
 * Stands in for the chip of a resident ID card (Card) as a contactless (ISO 14443 type B) field reaches it: laid
 * on the phone's NFC antenna (tag(), and the shadow Tech of android.nfc.tech.NfcB, whose transceive the app
 * calls) or in a POS terminal's field (PosTerminal). The chip answers the card commands the cloud decoding server
 * relays through the phone (the same ones an SR reader passes on, see SrReader), each answer CMD STATUS DATA:
 * 20 01 find (9F), 20 02 select (90), 30 01 read (90, DATA = text length (2) | photo length (2) | text block |
 * photo block); anything else 21. A card taken off the antenna (remove()) answers nothing: transceive throws
 * TagLostException, as a tag out of the field does. Tests install the shadow with
 * @Config(shadows = IdCardChip.Tech.class).
 */
package devices;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcB;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class IdCardChip {
    private IdCardChip() {
    }

    /** Cards on the antenna, by their tag's id. */
    private static final Map<String, Card> onAntenna = new ConcurrentHashMap<>();

    /** The chip's answer to one command. */
    public static byte[] answer(Card card, byte[] command) {
        int code = command.length < 2 ? -1 : (command[0] & 0xff) << 8 | (command[1] & 0xff);
        int cmd = command.length < 1 ? 0 : command[0] & 0xff;
        if (code == 0x2001) return body(cmd, 0x9F, new byte[0]);
        if (code == 0x2002) return body(cmd, 0x90, new byte[0]);
        if (code == 0x3001) return body(cmd, 0x90, card.lengthsTextPhoto());
        return body(cmd, 0x21, new byte[0]);
    }

    static byte[] body(int cmd, int status, byte[] data) {
        byte[] b = new byte[2 + data.length];
        b[0] = (byte) cmd;
        b[1] = (byte) status;
        System.arraycopy(data, 0, b, 2, data.length);
        return b;
    }

    /**
     * The tag the phone's reader mode reports when the card is laid on the antenna: type B, its id the first
     * 8 bytes of the card number's digits (a chip serial of the card's own).
     */
    public static Tag tag(Card card) {
        byte[] id = Arrays.copyOf(card.number.getBytes(StandardCharsets.US_ASCII), 8);
        Bundle nfcB = new Bundle();
        nfcB.putByteArray(NfcB.EXTRA_APPDATA, new byte[]{0, 0, 0, 0});
        nfcB.putByteArray(NfcB.EXTRA_PROTINFO, new byte[]{0, 0x71, 0x71});
        onAntenna.put(key(id), card);
        return Tag.createMockTag(id, new int[]{TagTechnology.NFC_B}, new Bundle[]{nfcB}, 1L);
    }

    /** Takes the card off the antenna. */
    public static void remove(Tag tag) {
        onAntenna.remove(key(tag.getId()));
    }

    static String key(byte[] id) {
        return Arrays.toString(id);
    }

    @Implements(NfcB.class)
    public static class Tech extends ShadowBasicTagTechnology {
        @RealObject
        private NfcB nfcB;

        @Implementation
        protected byte[] transceive(byte[] data) throws IOException {
            Card card = onAntenna.get(key(nfcB.getTag().getId()));
            if (card == null) throw new TagLostException("Tag was lost.");
            return answer(card, data);
        }
    }
}
