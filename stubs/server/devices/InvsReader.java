/*
 * Stands in for an "INVS300" Bluetooth ID-card reader (com.telvetor.BtReaderClient over Blt2/BltBase), in the
 * GA/T 467 frames of Gat467Reader, with the two commands of its own that BltBase.readCert sends:
 * E0 15 (give the key) answers SW3 90 and the reader's 16-byte 3DES key, with which the app encrypts the card
 * XML it sends to the decode server; the decode server holds the same key (backend/data.json, "readers",
 * firm INVS300), from where this stand-in takes it, as a reader comes provisioned with it.
 * E0 01 (find, select and read at once) answers like 30 01, or SW3 80 when no card lies on the reader.
 */
package devices;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class InvsReader extends Gat467Reader {
    final byte[] key;

    public InvsReader(String name, String address, Card card) {
        super(name, address, card);
        key = provisionedKey("INVS300");
    }

    static byte[] provisionedKey(String firm) {
        try (InputStream in = InvsReader.class.getResourceAsStream("/backend/data.json")) {
            JsonObject data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : data.getAsJsonArray("readers")) {
                if (firm.equals(e.getAsJsonObject().get("firm").getAsString())) {
                    String hex = e.getAsJsonObject().get("key").getAsString();
                    byte[] k = new byte[hex.length() / 2];
                    for (int i = 0; i < k.length; i++) k[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                    return k;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("no key for " + firm, e);
        }
        throw new IllegalStateException("no key for " + firm);
    }

    @Override
    protected void command(int cmd, int para, byte[] data) {
        Card c = card;
        int code = cmd << 8 | para;
        if (code == 0xE015) {
            answer(0x90, key);
        } else if (code == 0xE001) {
            answer(c == null ? 0x80 : 0x90, c == null ? new byte[0] : c.lengthsTextPhoto());
        } else {
            super.command(cmd, para, data);
        }
    }
}
