/*
 * Stands in for a "YADR" Bluetooth ID-card reader (com.yast.yadrly001.BtReaderClient), in the GA/T 467
 * frames and commands of Gat467Reader: the client checks the reader with 11 FF when it connects, and reads
 * a card with 20 01, 20 02 and 30 01.
 */
package devices;

public class YadrReader extends Gat467Reader {
    public YadrReader(String name, String address, Card card) {
        super(name, address, card);
    }
}
