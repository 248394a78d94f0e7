/*
 * Stands in for a resident ID card (二代身份证) lying on a reader: the card's record, and the two blocks
 * a reader takes off the card's chip, computed from the record — the 256-byte text block (UCS-2LE,
 * space-padded: name 30, sex 2, nation 4, birth 16, address 70, number 36, issuer 30, valid from 16,
 * valid to 16, reserved 36) and the 1024-byte photo block (WLT, which only the licensed decoder opens;
 * here bytes derived from the record). The reader stand-ins frame these blocks as each family sends them.
 */
package devices;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public final class Card {
    public static final int TEXT_LEN = 256;
    public static final int PHOTO_LEN = 1024;

    public final String name;
    /** "1" male, "2" female */
    public final String sex;
    /** two-digit nation code (01 汉 ...) and its name, as a decoder writes it */
    public final String nationCode, nationName;
    public final String birth;
    public final String address;
    /** 18 characters, the last one the GB 11643 check digit */
    public final String number;
    public final String issuer;
    public final String validFrom, validTo;

    /** The number is given without its check digit, which the card carries computed. */
    public Card(String name, String sex, String nationCode, String nationName, String birth, String address,
                String number17, String issuer, String validFrom, String validTo) {
        this.name = name;
        this.sex = sex;
        this.nationCode = nationCode;
        this.nationName = nationName;
        this.birth = birth;
        this.address = address;
        this.number = number17 + checkDigit(number17);
        this.issuer = issuer;
        this.validFrom = validFrom;
        this.validTo = validTo;
    }

    public static final Card ZHANG = new Card("张伟明", "1", "01", "汉族", "19850312", "江苏省南京市玄武区中山路18号",
            "32010219850312041", "南京市公安局玄武分局", "20150601", "20350601");
    public static final Card LI = new Card("李秀兰", "2", "03", "回族", "19921107", "江苏省苏州市姑苏区人民路256号",
            "32050819921107352", "苏州市公安局姑苏分局", "20120320", "20320320");

    static char checkDigit(String n17) {
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (n17.charAt(i) - '0') * w[i];
        return "10X98765432".charAt(sum % 11);
    }

    /** The text block. */
    public byte[] text() {
        byte[] t = new byte[TEXT_LEN];
        for (int i = 0; i < TEXT_LEN; i += 2) t[i] = ' ';
        put(t, 0, 30, name);
        put(t, 30, 2, sex);
        put(t, 32, 4, nationCode);
        put(t, 36, 16, birth);
        put(t, 52, 70, address);
        put(t, 122, 36, number);
        put(t, 158, 30, issuer);
        put(t, 188, 16, validFrom);
        put(t, 204, 16, validTo);
        return t;
    }

    private static void put(byte[] t, int off, int len, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_16LE);
        System.arraycopy(b, 0, t, off, Math.min(len, b.length));
    }

    /** The photo block: a digest chain over the record, so each card has its own photo bytes. */
    public byte[] photo() {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] out = new byte[PHOTO_LEN];
            byte[] seed = (number + name).getBytes(StandardCharsets.UTF_8);
            for (int off = 0; off < PHOTO_LEN; off += 32) {
                seed = md.digest(seed);
                System.arraycopy(seed, 0, out, off, 32);
            }
            return out;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Text block then photo block. */
    public byte[] textAndPhoto() {
        byte[] t = text();
        byte[] out = Arrays.copyOf(t, TEXT_LEN + PHOTO_LEN);
        System.arraycopy(photo(), 0, out, TEXT_LEN, PHOTO_LEN);
        return out;
    }

    /** textLen(2, big-endian) photoLen(2) text photo: the data part of a GA/T 467 read reply. */
    public byte[] lengthsTextPhoto() {
        byte[] out = new byte[4 + TEXT_LEN + PHOTO_LEN];
        out[0] = (byte) (TEXT_LEN >> 8);
        out[1] = (byte) TEXT_LEN;
        out[2] = (byte) (PHOTO_LEN >> 8);
        out[3] = (byte) PHOTO_LEN;
        System.arraycopy(textAndPhoto(), 0, out, 4, TEXT_LEN + PHOTO_LEN);
        return out;
    }
}
