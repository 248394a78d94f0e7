/*
 * Stands in for the ID-card module wired to a POS or kiosk's serial port, and for the vendor's JNI library
 * libserialPortReader that com.renletro.reader.serialport.SerialPortReader calls through its native methods.
 * - The module speaks the GA/T 467 frames and commands of Gat467Reader (20 01 find, 20 02 select, 30 01 read text
 *   and photo) about the card lying on it; attach() puts it on the serial line at a device node (the
 *   android_serialport_api.SerialPort stand-in then opens its line instead of the file).
 * - The shadow Jni implements the library's calls on the opened SerialPort: openId finds the card (20 01), authId
 *   selects it (20 02, the card and the module authenticate each other), readInfo reads it (30 01), each sending
 *   the request frame with the call's parameter bytes as data and returning the module's whole reply frame
 *   (AA AA AA 96 69 | LEN | SW1 SW2 SW3 | data | CHK), or null when the line fails; getFailCode gives the last
 *   reply's SW3 when it was an error (0 after success, -1 after a line failure). Robolectric makes the library's
 *   System.loadLibrary a no-op for a shadowed class. Tests install it with @Config(shadows = SerialIdModule.Jni.class).
 */
package devices;

import android_serialport_api.SerialPort;

import com.renletro.reader.serialport.SerialPortReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class SerialIdModule extends Gat467Reader {

    public SerialIdModule(Card card) {
        super("ID module", "serial", card);
    }

    /** Wires the module to the serial line at the node. */
    public void attach(String node) {
        Link line = open();
        SerialPort.attach(new File(node), line.in, line.out);
    }

    @Implements(SerialPortReader.class)
    public static class Jni {
        private int failCode;

        @Implementation
        protected byte[] openId(SerialPort port) {
            return exchange(port, 0x20, 0x01, new byte[0]);
        }

        @Implementation
        protected byte[] authId(SerialPort port, byte[] param) {
            return exchange(port, 0x20, 0x02, param);
        }

        @Implementation
        protected byte[] readInfo(SerialPort port, byte[] param) {
            return exchange(port, 0x30, 0x01, param);
        }

        @Implementation
        protected int getFailCode() {
            return failCode;
        }

        private byte[] exchange(SerialPort port, int cmd, int para, byte[] param) {
            try {
                int len = 2 + param.length + 1;
                byte[] f = new byte[7 + len];
                System.arraycopy(HEAD, 0, f, 0, HEAD.length);
                f[5] = (byte) (len >> 8);
                f[6] = (byte) len;
                f[7] = (byte) cmd;
                f[8] = (byte) para;
                System.arraycopy(param, 0, f, 9, param.length);
                f[f.length - 1] = xor(f, 5, len + 1);
                OutputStream out = port.getOutputStream();
                out.write(f);
                out.flush();

                DataInputStream in = new DataInputStream(port.getInputStream());
                byte[] r = new byte[7];
                in.readFully(r);
                int rlen = u16(r, 5);
                r = java.util.Arrays.copyOf(r, 7 + rlen);
                in.readFully(r, 7, rlen);
                int sw3 = rlen >= 3 ? r[9] & 0xff : -1;
                failCode = sw3 == 0x90 || sw3 == 0x9F ? 0 : sw3;
                return r;
            } catch (IOException e) {
                failCode = -1;
                return null;
            }
        }
    }
}
