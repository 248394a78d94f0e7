/*
 * Drives an identity-card reader attached over USB OTG and the remote servers that turn its reads
 * into card data. runWithTimeout starts a worker thread and waits on it with a time limit. For one
 * access account, the worker first asks the reader for its SAM serial, sends it to the first
 * configured server and passes the reply to setKey. The worker then calls readCardWithRetry, which
 * rotates through a server list and calls executeRequest once per attempt. executeRequest runs a
 * ReadTask and blocks on waitLock until notified. parseIdCard turns a returned Apdu into an
 * IdentityCardZ for the IdInfoListener.
 */
package com.renletro.reader;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Base64;
import android.util.Log;

import com.renletro.bluetooth.Reader;
import com.renletro.bytes.ByteReader;
import com.renletro.bytes.BytesDecoder;
import com.renletro.encoding.RawDataEncoder;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.protocol.Apdu;
import com.renletro.protocol.PacketCodec;
import com.renletro.util.HexUtil;
import com.renletro.util.IdCardParser;
import com.renletro.util.PacketCipher;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OtgReaderDriver {
    /**
     * Only receives the key passed to setKey; parseIdCard decrypts with the separate key field
     * instead.
     */
    Reader bluetoothReader;
    String readerSerial;
    /**
     * Bytes parsed from managerInfo.key() at construction; parseIdCard uses them to decrypt card
     * payloads.
     */
    private byte[] key;

    private RetryPolicy retryPolicy;
    private ReaderConnection2 connection;
    /**
     * executeRequest waits on this monitor; ReadTask receives this driver, so it can reach the
     * lock.
     */
    Object waitLock;
    /**
     * Pairs wait and notify between readCardWithRetry, which blocks while managerService is null,
     * and executeRequest, which refreshes managerService and then notifies.
     */
    private Object managerLock;
    ReaderManagerService managerService;
    private Context context;
    public String message;
    IdInfoListener idCallback;
    ManagerInfo managerInfo;
    /**
     * Extra servers from setServers; each read copies them into the front of the server list,
     * ahead of the manager's servers.
     */
    private List servers;
    StateListener stateCallback;
    /**
     * Result code of the latest executeRequest call; it starts at -7 and readCardWithRetry decides
     * on retries from it.
     */
    int lastResult;
    /**
     * Set to -1 at the start of runWithTimeout, then copied from each ReadTask and reported
     * through onNetDelayChange.
     */
    long netDelay;
    /**
     * Written by the worker thread from isSupportedDevice. In executeRequest's finally block,
     * false cancels the connection and true sends an empty command instead.
     */
    boolean channelReady;
    /**
     * Five hex command strings that readDeviceInfo sends in index order; all start empty.
     */
    private String[] commandHexes;

    /**
     * The connection is built before initManager runs. The key is parsed last, from
     * managerInfo.key(), so managerInfo must be non-null and hold a hex string.
     */
    public OtgReaderDriver(Context context, IdInfoListener idCallback, StateListener stateCallback, RetryPolicy retryPolicy, ManagerInfo managerInfo) {
        this.channelReady = false;
        this.bluetoothReader = new Reader();
        this.readerSerial = "";
        this.commandHexes = new String[]{"", "", "", "", ""};
        this.connection = null;
        this.waitLock = new Object();
        this.managerLock = new Object();
        this.message = "";
        this.lastResult = -7;
        this.idCallback = idCallback;
        this.stateCallback = stateCallback;
        this.retryPolicy = retryPolicy;
        this.managerInfo = managerInfo;
        this.context = context;
        this.connection = new ReaderConnection2(context);
        initManager();
        this.key = HexUtil.hexToBytes(managerInfo.key());
    }

    /**
     * Returns -1 without a connection. Otherwise it returns the ReadTask's result code and stores
     * its network delay. The manager update in the first block is best effort: exceptions are only
     * logged and the read still runs.
     */
    private int executeRequest(ServerAttempt serverAttempt) {
        if (this.connection == null)
            return -1;
        ReadTask readTask = new ReadTask(this, this.connection, serverAttempt);
        try {
            String str = null;
            if ((str == null) || (str.length() == 0))
                str = "FFFFFFFFFF";
            if (this.managerInfo != null) {
                this.managerService = ReaderManagerService.getManager().setManagerInfo(this.managerInfo.deviceSn(str));
                AppLog.info(this.managerInfo.deviceSn());
            }
            // Wakes any thread blocked in readCardWithRetry that is waiting for managerService to
            // be set.
            synchronized (managerLock) {
                managerLock.notifyAll();
            }
        } catch (Exception e) {
            Log.d("OTGReaderDrvier", "", e);
            AppLog.debug(e.getMessage());
        }

        try {
            // The task is started while this thread holds waitLock. A notify from the task must
            // first take the lock, which wait releases, so the signal cannot arrive before this
            // thread is waiting.
            synchronized (this.waitLock) {
                readTask.start();
                this.waitLock.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // The task is interrupted whether the wait ended by notify or by interruption, so no
            // ReadTask outlives its call.
            readTask.interrupt();
            if (!channelReady) {
                this.connection.cancel();
            } else {
                this.connection.send_cmd_to_reader(new byte[]{});
            }
        }

        // Both values are read after the interrupt, so they reflect whatever the task recorded
        // before it stopped.
        this.netDelay = readTask.getNetDelay();
        return readTask.getResult();
    }

    /**
     * Chooses whether to decrypt, then picks one of two payload layouts. Status -12 always
     * decrypts with key. Any other status decrypts only when managerInfo authorises it and has a
     * non-empty key; otherwise the data is used as is. Without a key, the card carries only the
     * undecoded bytes.
     */
    void parseIdCard(Apdu apdu) {
        byte[] cardData;
        if (apdu.getStatus() == -12) {
            cardData = new PacketCipher().decrypt(apdu.getData(), this.key);
        } else {
            if ((this.managerInfo.authorise()) && (this.managerInfo.key() != null) && (!this.managerInfo.key().equals(""))) {
                cardData = new PacketCipher().decrypt(apdu.getData(), this.key);
            } else {
                cardData = apdu.getData();
            }
        }
        IdentityCardZ identityCardZ = new IdentityCardZ();
        Map map;
        byte[] strBytes = new byte[256];
        if ((this.managerInfo.key() != null) && (!this.managerInfo.key().equals(""))) {

            if (this.managerInfo.accessAccount().equals("china_mobile")) {

                // The 256 bytes after the first three are kept as originalBytes. The whole
                // decrypted buffer is then parsed as UTF-8 JSON.
                System.arraycopy(cardData, 3, strBytes, 0, strBytes.length);

                try {
                    String str = new String(cardData, "UTF-8");
                    System.out.println(str);
                    JSONObject obj = new JSONObject(str);

                    identityCardZ.originalString = RawDataEncoder.encode(cardData);
                    identityCardZ.originalBytes = strBytes;
                    identityCardZ.name = obj.getString("name");
                    identityCardZ.address = obj.getString("address");
                    identityCardZ.authority = obj.getString("authority");
                    identityCardZ.birth = obj.getString("birth");
                    identityCardZ.birthPrim = identityCardZ.formatBirth(obj.getString("birth"));
                    identityCardZ.cardNo = obj.getString("cardNo");
                    identityCardZ.ethnicity = obj.getString("ethnicity");
                    identityCardZ.period = obj.getString("period");
                    // A period such as "A-B" splits into start "A" and end "B". A value without a
                    // hyphen makes index 1 throw ArrayIndexOutOfBoundsException, which neither
                    // catch block handles.
                    identityCardZ.periodStart = identityCardZ.period.split("-")[0];
                    identityCardZ.periodEnd = identityCardZ.period.split("-")[1];
                    identityCardZ.periodPrim = identityCardZ.formatPeriod(identityCardZ.periodStart, identityCardZ.periodEnd);
                    identityCardZ.sex = obj.getString("");
                    // The formatted period and birth replace the raw JSON strings; the raw forms
                    // remain only inside the formatted fields' inputs.
                    identityCardZ.period = identityCardZ.periodPrim;
                    identityCardZ.birth = identityCardZ.birthPrim;
                    if (identityCardZ.sex.equals("1")) {
                        identityCardZ.sex = "";
                    } else {
                        identityCardZ.sex = "";
                    }

                    identityCardZ.avatar = Base64.decode(obj.getString("picture"), Base64.DEFAULT);
                    identityCardZ.dn = obj.getString("");
                    identityCardZ.UUID = obj.getString("UUID");
                    identityCardZ.nfcSignature = obj.getString("nfcSignature");
                    identityCardZ.timeTag = obj.getString("timeTag");

                } catch (JSONException e1) {
                    e1.printStackTrace();
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

            } else {

                // Fixed binary layout: three leading bytes, a 256-byte text block parsed by
                // IdCardParser, a two-byte avatar length at 260 and 261, then the avatar from
                // offset 262.
                System.arraycopy(cardData, 3, strBytes, 0, strBytes.length);

                map = IdCardParser.parse(strBytes, null);

                identityCardZ.originalString = RawDataEncoder.encode(cardData);
                identityCardZ.originalBytes = strBytes;
                identityCardZ.name = ((String) map.get("ID_NAME"));
                identityCardZ.address = ((String) map.get("ID_ADDRESS"));
                identityCardZ.authority = ((String) map.get("ID_ASSIGN_ORG"));
                identityCardZ.birth = ((String) map.get("ID_BIRTHDAY"));
                identityCardZ.birthPrim = identityCardZ.formatBirth((String) map.get("ID_BIRTHDAY"));
                identityCardZ.cardNo = ((String) map.get("ID_NUMBER"));

                identityCardZ.ethnicity = ((String) map.get("ID_NATION_NAME"));
                identityCardZ.period = ((String) map.get("ID_VALID_FROM") + "-" + (String)map.get("ID_VALID_TO"));
                AppLog.debug(identityCardZ.period);
                identityCardZ.periodPrim = identityCardZ.formatPeriod((String) map.get("ID_VALID_FROM"), (String) map.get("ID_VALID_TO"));

                identityCardZ.sex = ((String) map.get("ID_GENDER_NAME"));
                identityCardZ.periodStart = ((String) map.get("ID_VALID_FROM"));
                identityCardZ.periodEnd = ((String) map.get("ID_VALID_TO"));

                //头像信息
                int high1 = cardData[260] & 0xFF;
                // The length is little-endian. For example, bytes 0x00 at 260 and 0x04 at 261 give
                // 0 + 1024 = 1024.
                int high2 = (cardData[261] & 0xFF) << 8;
                int i = high1 + high2;
                // The length is clamped to the bytes left after offset 262. A 1000-byte buffer
                // declaring 1024 yields 738 avatar bytes, so the copy cannot overrun.
                if (i > cardData.length - 262) {
                    i = cardData.length - 262;
                }

                Log.d("OTGReaderDrvier", "len: " + i);

                byte[] avatarBytes = new byte[i];
                System.arraycopy(cardData, 262, avatarBytes, 0, avatarBytes.length);
                identityCardZ.avatar = avatarBytes;

                //头像之后的 16 字节
                if (cardData.length >= 262 + i + 3 + 16) {
                    // The 16-byte dn starts three bytes past the avatar's end. With a 1024-byte
                    // avatar it starts at 1289, and it is read only when at least 1305 bytes
                    // exist.
                    int nonce = 262 + i + 3;
                    byte[] sign = new byte[16];
                    System.arraycopy(cardData, nonce, sign, 0, sign.length);
                    identityCardZ.dn = BytesDecoder.decode(sign, 0, 0, 16);

                    System.out.println(identityCardZ.dn);

                }
            }

            // The listener gets the text bytes, then the avatar, then the full card object, in
            // that order.
            if (this.idCallback != null) {
                this.idCallback.idInfoText(identityCardZ.originalBytes);
                this.idCallback.idImage(identityCardZ.avatar);
                AppLog.debug("idImageLen:" + identityCardZ.avatar.length);
                this.idCallback.idInfo(identityCardZ);
            }
        } else {
            // No key is configured, so the listener receives only the raw payload, as a string and
            // as bytes.
            identityCardZ.originalStringNotDecode = new String(apdu.getData());
            identityCardZ.originalBytesNotDecode = apdu.getData();
            if (this.idCallback != null) {
                this.idCallback.idInfo(identityCardZ);
            }
        }
    }

    /**
     * Sends one request over a new TCP socket and returns the reply's payload, or null on any
     * socket or I/O failure. Connecting is limited to 4000 ms and each read to 7000 ms. The socket
     * and streams are closed in every case.
     */
    final byte[] sendToServer(byte[] request, String host, int port) {
        byte[] result = null;
        Socket socket = null;
        DataOutputStream dataOutputStream = null;
        DataInputStream dataInputStream = null;

        try {
            socket = new Socket();
            socket.setTrafficClass(18);
            socket.setReceiveBufferSize(64);
            socket.setSendBufferSize(64);
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(7000);
            socket.bind(null);
            socket.connect(new InetSocketAddress(host, port), 4000);
            Log.e("", host + ":" + port);

            dataOutputStream = new DataOutputStream(socket.getOutputStream());
            dataOutputStream.write(request, 0, request.length);
            dataOutputStream.flush();
            dataInputStream = new DataInputStream(socket.getInputStream());
            if (dataInputStream != null) {
                // The reply frame is a 2-byte header, a 2-byte length, two status bytes counted in
                // that length, the payload and one trailing byte. A length of 10 reads 2 status
                // bytes, 8 payload bytes, then the trailer.
                byte[] header = new byte[2];
                dataInputStream.readFully(header);
                byte[] payloadLenBytes = new byte[2];
                dataInputStream.readFully(payloadLenBytes);
                int payloadLen = ByteReader.toInt(false, 0, 2, payloadLenBytes);
                // A length below 2 cannot cover the status bytes, so it raises an IOException,
                // which becomes a null return.
                if (payloadLen < 2) {
                    throw new IOException("payload length " + payloadLen);
                }
                byte sw1 = dataInputStream.readByte();
                byte sw2 = dataInputStream.readByte();
                byte[] realPayload = new byte[payloadLen - 2];
                dataInputStream.readFully(realPayload);
                byte end = dataInputStream.readByte();
                result = new Apdu().setCommand(sw1).setParameter(sw2).setHeader(header).setChecksum(end).setData(realPayload).getData();
            } else {
                throw new IOException("无法获取输入流");
            }
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (dataOutputStream != null)
                    dataOutputStream.close();
                if (dataInputStream != null)
                    dataInputStream.close();
                if (socket != null)
                    socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Formats the current time in the default locale. initKeys appends the result to a hex string
     * and parses it as hex.
     */
    public static String getTimestamp() {
        String dateFormat = "";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat,
                Locale.getDefault());
        return simpleDateFormat.format(new Date());
    }

    /**
     * Registers managerInfo with the shared ReaderManagerService and reports state 0, then state
     * 4, to the state listener if one is set.
     */
    private void initManager() {
        managerService = ReaderManagerService.getManager().setManagerInfo(this.managerInfo);
        if (stateCallback != null) {
            this.stateCallback.stateChanged(0);
            this.stateCallback.stateChanged(4);
        }
    }

    /**
     * State 3 is what resetReader sets after a successful reconnect. Any other state, or a missing
     * connection, is logged and raised as an IOException before a reader command is sent.
     */
    private void checkReaderReady() throws IOException {
        if ((this.connection != null) && (this.connection.getState() == 3))
            return;
        if (this.connection != null)
            AppLog.debug("reader state: " + this.connection.getState());
        else
            AppLog.debug("reader null");
        throw new IOException("");
    }

    /**
     * Each call creates a fresh random serial and stores it on managerInfo as the sign random.
     * Protocol keys are set up first for one specific access account.
     */
    final int readCardWithRetry() {
        GuidUtils.getInstance().newRandom();
        String str = GuidUtils.getInstance().getCurrentId();
        AppLog.debug("OTG正在读取,流水号:" + str);
        this.managerInfo.setSignRandom(str);

        if (managerInfo.accessAccount().equals("unicom_china")) {
            initKeys();
        }

        ServerAttempt serverAttempt = new ServerAttempt(this.stateCallback);

        try {
            // Blocks until executeRequest signals, but only while the manager is missing. If it is
            // still null afterwards, the method falls through to -10.
            synchronized (managerLock) {
                if (this.managerService == null)
                    this.managerLock.wait();
            }
            if (this.managerService != null) {

                List serverList;
                List managerServers;
                int serverIndex;
                int lastIndex;
                int firstAttempt;
                int attempts;
                if (this.servers == null) {
                    serverList = new ArrayList();
                } else {
                    serverList = new ArrayList(this.servers);
                }
                // When a manager host is configured, the manager's servers are appended after the
                // setServers entries. An empty combined list returns -10 before any attempt.
                if (this.managerService.getManagerInfo().host() != null && !this.managerService.getManagerInfo().host().equals("")) {
                    if (this.managerService.servers() != null && this.managerService.servers().size() != 0) {
                        managerServers = new ArrayList(this.managerService.servers());
                        serverList.addAll(managerServers);
                    }
                    if (serverList == null || serverList.size() == 0) {
                        return -10;
                    }
                }

                // The rotation starts at the manager's current index and ends at the server just
                // before it, wrapping around. With 3 servers, starting at 0 ends at 2, and
                // starting at 2 ends at 1.
                serverIndex = this.managerService.getServerIndex();
                if (serverIndex > 0) {
                    lastIndex = serverIndex - 1;
                } else {
                    lastIndex = serverList.size() - 1;
                }
                firstAttempt = 1;
                attempts = 0;
                int failTimes = 0;
                // Each server gets two attempts before the index advances. From index 0 with three
                // servers, the order is 0, 0, 1, 1, 2, 2, then the loop breaks, unless retryPolicy
                // stops it sooner.
                while (true) {
                    //首次使用当前服务器，连续失败 2 次后切换到下一个服务器
                    if (attempts == 0) {
                        serverAttempt.setServer((ReaderServerInfo) serverList.get(serverIndex));
                    } else if (failTimes >= 2) {
                        if (serverIndex == lastIndex)
                            break;
                        serverIndex++;
                        if (serverIndex >= serverList.size())
                            serverIndex = 0;
                        AppLog.debug("" + serverAttempt.getServer() + "] 已经连续 2 次失败，切换到下一个服务器");
                        Log.d("OTGReaderDrvier", "" + serverAttempt.getServer() + "] 已经连续 2 次失败，切换到下一个服务器");
                        serverAttempt.setServer((ReaderServerInfo) serverList.get(serverIndex % serverList.size()));
                        failTimes = 0;
                    }
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                    }
                    AppLog.debug("" + serverAttempt.getServer() + "");
                    AppLog.debug("" + (1 + attempts) + "");
                    this.lastResult = executeRequest(serverAttempt);
                    serverAttempt.reset();
                    attempts++;
                    failTimes++;
                    // A -8 ends the loop only on the very first attempt. Later -8 results go on to
                    // retryPolicy.
                    if ((firstAttempt != 0) && (this.lastResult == -8))
                        return this.lastResult;
                    // -10, -11, 0 and any positive code are final and returned at once. Other
                    // codes reach retryPolicy, which is asked with the next attempt number; a null
                    // policy stops after one try.
                    if ((this.lastResult == -10) || (this.lastResult == -11) || (this.lastResult > 0))
                        return this.lastResult;
                    if (this.lastResult == 0)
                        return this.lastResult;
                    if ((this.retryPolicy == null) || (!this.retryPolicy.tryAgain(1 + attempts)))
                        break;
                    firstAttempt = 0;
                }
                // Except for one access account, and only when a manager host is set, each
                // preferred server is tried once in order. This stops at the first result of 0,
                // and the last result is returned either way.
                if (!this.managerInfo.accessAccount().equals("china_telecom"))
                    if ((this.managerService.getManagerInfo().host() != null) && (!this.managerService.getManagerInfo().host().equals(""))) {
                        ArrayList preferServers = new ArrayList(this.managerService.getManagerInfo().preferServers());
                        for (int n = 0; n < preferServers.size(); n++) {
                            serverAttempt.setServer((ReaderServerInfo) preferServers.get(n));
                            this.lastResult = executeRequest(serverAttempt);
                            if (this.lastResult == 0)
                                break;
                        }
                    } else {
                        return this.lastResult;
                    }
                return this.lastResult;
            }
        } catch (InterruptedException e) {
            Log.e("OTGReaderDrvier", "", e);
            AppLog.debug(e.getMessage());
            // An interrupted wait for the manager counts as -10.
            return -10;
        } finally {
            serverAttempt.reset();
        }

        return -10;
    }

    /**
     * Sets the static PacketCodec header fields, then the reader ID from the UID, the terminal ID
     * from the device identity, and the boot data. Exceptions are printed and swallowed, so any
     * fields set before a failure stay set.
     */
    private void initKeys() {
        try {
            PacketCodec.setProtocolVersion((byte) 1);
            PacketCodec.setDeviceType((byte) 1);
            PacketCodec.setEncryptMode((byte) 0);
            PacketCodec.setReaderType((byte) 3);
            PacketCodec.setCommandType((byte) 6);

            String uid = readUid();
            String imsi = DeviceIdentity.getId(context);
            PacketCodec.setReaderId(HexUtil.hexToBytes(uid));
            // hexToBytes needs pairs of digits, so an odd-length ID gets a trailing "0". For
            // example, "12345" becomes "123450", which is three bytes.
            if (imsi.length() % 2 != 0) {
                imsi = imsi + "0";
            }
            PacketCodec.setTerminalId(HexUtil.hexToBytes(imsi));

            String time = getTimestamp();
            String boot = "06";
            // The boot data is "06", then the 32-digit UID hex, then the timestamp, all decoded
            // together as one hex string.
            String bootTime = boot + uid + time;
            byte[] bootTimeByte = HexUtil.hexToBytes(bootTime);
            PacketCodec.setBootData(bootTimeByte);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the worker's result code. It returns -5 if the timeout passes first, and the worker
     * keeps running. It returns -7 if the calling thread is interrupted. A timeout of 0 waits
     * without limit, as Object.wait defines. The one-element array lets the anonymous thread write
     * the result back.
     */
    public int runWithTimeout(long timeout) throws IOException {
        this.message = "";
        Object lock = new Object();
        int[] result = new int[2];
        result[0] = -5;

        // The lock is held while the worker starts, and wait releases it. The worker's notify
        // needs the same lock, so it cannot fire before this thread waits.
        synchronized (lock) {
            this.netDelay = -1L;
            new Thread() {
                public void run() {
                    if ((managerInfo.accessAccount() != null) &&
                            (managerInfo.accessAccount().equals("china_telecom"))) {
                        // channelReady is set here before readCardWithRetry runs, so
                        // executeRequest sees it when it cleans up after each attempt.
                        channelReady = isSupportedDevice();
                        if (channelReady) {
                            AppLog.debug("");
                            byte[] res1 = readSamId();
                            if ((res1 != null) && (res1.length > 0)) {
                                // The SAM request goes to the first entry of theSetServer, and its
                                // reply becomes the reader key.
                                ReaderServerInfo serverInfo = (ReaderServerInfo) managerInfo.theSetServer().get(0);
                                byte[] res2 = sendToServer(res1, serverInfo.host(), serverInfo.port());
                                setKey(res2);

                            }
                        } else {
                            AppLog.debug("");
                        }
                    }

                    result[0] = OtgReaderDriver.this.readCardWithRetry();
                    idCallback.onNetDelayChange(netDelay);
                    try {
                        synchronized (lock) {
                            lock.notify();
                        }
                        return;
                    } catch (Exception e) {
                    }
                }
            }.start();
            try {
                lock.wait(timeout);
            } catch (InterruptedException e) {
                result[0] = -7;
                e.printStackTrace();
            }
        }

        return result[0];
    }

    /**
     * managerService is set by the constructor, so release assumes construction completed.
     */
    public void release() {
        this.managerService.unRegisterReceiver();
        this.connection.close();
    }

    public void setServers(List servers) {
        this.servers = servers;
    }

    /**
     * The key goes to bluetoothReader; the key field that parseIdCard decrypts with is left
     * unchanged.
     */
    public void setKey(byte[] key) {
        this.bluetoothReader.setKey(key);
    }

    /**
     * Sends command 40 and copies the first 10 reply bytes to offset 6 of a 16-byte buffer. The
     * result is 32 hex digits, starting with twelve zeros, which isSupportedDevice strips. A null
     * response returns null.
     */
    public String readUid() throws IOException {
        checkReaderReady();
        Apdu response = this.connection.transceive(new Apdu().setCommand((byte) 40).setParameter((byte) 0).setChecksum((byte) 40));
        if (response == null)
            return null;
        byte[] data = response.getData();
        byte[] buf_UID = new byte[16];
        System.arraycopy(data, 0, buf_UID, 6, 10);
        return HexUtil.bytesToHex(buf_UID, 0, 0, 16);
    }

    /**
     * Sends command 38. It returns null for no response, an empty string for a response without
     * data, and otherwise the data as text in the platform charset.
     */
    public String readCardText() throws IOException {
        checkReaderReady();
        Apdu response = this.connection.transceive(new Apdu().setCommand((byte) 38).setParameter((byte) 0).setChecksum((byte) 38));
        if (response == null)
            return null;
        byte[] data = response.getData();
        return data != null ? new String(data) : "";
    }

    /**
     * Returns 0 and marks the connection ready (state 3) when reconnect succeeds; otherwise it
     * marks state 0 and returns -1.
     */
    public int resetReader() {
        int i = 0;
        if (this.connection.reconnect())
            this.connection.setState(3);
        else {
            this.connection.setState(0);
            i = -1;
        }
        return i;
    }

    /**
     * Sends the same command as readUid but reads the reply as text. For "A7E1B90FF": 'A' is kept,
     * "7E1" becomes 2017, 'B' is kept, '9' stays 9, and "0FF" becomes 255, padded to "00255". The
     * result is "A2017B900255".
     */
    public String readDeviceNumber() throws IOException {
        checkReaderReady();
        Apdu response = this.connection.transceive(new Apdu().setCommand((byte) 40).setParameter((byte) 0).setChecksum((byte) 40));
        if (response == null)
            return null;
        byte[] data = response.getData();
        String text = new String(data);
        StringBuffer buffer = new StringBuffer("");
        char prefix = text.charAt(0);
        buffer.append(prefix);
        String year = String.valueOf(Integer.parseInt(text.substring(1, 4), 16));
        buffer.append(year);
        String marker = String.valueOf(text.charAt(4));
        buffer.append(marker);
        String month = String.valueOf(Integer.parseInt(String.valueOf(text.charAt(5)), 16));
        buffer.append(month);
        String serial = String.valueOf(Integer.parseInt(text.substring(6, text.length()), 16));
        while (serial.length() < 5)
            serial = "0" + serial;
        buffer.append(serial);
        return buffer.toString();
    }

    /**
     * Returns false only when the manufacturer string matches one specific name and the year
     * decoded from the UID is below 2017. A failed UID read leaves the year at 0 and also returns
     * false. Any Throwable from the outer block returns true.
     */
    public boolean isSupportedDevice() {
        boolean bool = true;
        try {
            String s = getUsbManufacturer();
            if ((s != null) && (s.equals("SUNRISE"))) {
                int year = 0;
                try {
                    // After the zero runs are removed, the UID bytes are read as text, and
                    // characters 1 to 3 are parsed as a hexadecimal year.
                    byte[] uidBytes = HexUtil.hexToBytes(readUid().replace("000000000000", ""));
                    String uidText = new String(uidBytes);
                    String yearHex = uidText.substring(1, 4);
                    year = Integer.parseInt(yearHex, 16);
                    Log.d("OTGReaderDrvier", uidText + "\n" + year);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (year < 2017)
                    bool = false;
            }
        } catch (Throwable e) {
            bool = true;
            Log.e("OTGReaderDrvier", "unsupport downer than api 21");
        }
        return bool;
    }

    /**
     * Returns the manufacturer name of the first USB device the manager lists. It returns an empty
     * string when there are no devices or a failure occurs, and may return null, since the
     * platform call can.
     */
    @TargetApi(21)
    public String getUsbManufacturer() {
        String str = "";
        try {
            UsbManager usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
            Iterator iterator = usbManager.getDeviceList().values().iterator();
            while (iterator.hasNext()) {
                UsbDevice usbDevice = (UsbDevice) iterator.next();
                str = usbDevice.getManufacturerName();
                return str;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Sends an empty command. When the reply is longer than 2 bytes, it takes 4 bytes from offset
     * 4 as the reader serial, stores them in readerSerial, and returns a command-11 packet
     * carrying them. Otherwise it returns null.
     */
    public byte[] readSamId() {
        byte[] response = this.connection.send_cmd_to_reader(new byte[]{});
        byte[] request = null;

        if ((response != null) && (response.length > 2)) {
            byte[] serialBytes = new byte[4];
            System.arraycopy(response, 4, serialBytes, 0, serialBytes.length);

            this.readerSerial = new String(serialBytes);
            Log.d("OTGReaderDrvier", this.readerSerial);

            Apdu apdu = new Apdu().setCommand((byte) 11).setData(serialBytes).setChecksum((byte) 0);
            request = apdu.toBytes();
        }

        return request;
    }

    /**
     * Pre-fills the map so its keys exist even if a command throws. Each of the five commands
     * copies a fixed-size slice from offset 4 (4, 7, 6, 24 and 8 bytes) when its reply is longer
     * than 4 bytes. Otherwise the slice stays zero-filled and is still stored as text.
     */
    public Map readDeviceInfo() {
        HashMap<String, String> deviceInfo = new HashMap<String, String>();
        deviceInfo.put("", "");
        deviceInfo.put("factoryName", "");
        deviceInfo.put("type", "");
        deviceInfo.put("", "");
        deviceInfo.put("creatTime", "");
        try {
            byte[] buf1 = new byte[4];
            byte[] outbb = this.connection.send_cmd_to_reader(HexUtil.hexToBytes(this.commandHexes[0]));
            if (outbb != null && outbb.length > 4) {
                System.arraycopy(outbb, 4, buf1, 0, buf1.length);
            }
            byte[] buf2 = new byte[7];
            byte[] outka = this.connection.send_cmd_to_reader(HexUtil.hexToBytes(this.commandHexes[1]));
            if (outka != null && outka.length > 4) {
                System.arraycopy(outka, 4, buf2, 0, buf2.length);
            }
            byte[] buf3 = new byte[6];
            byte[] outt = this.connection.send_cmd_to_reader(HexUtil.hexToBytes(this.commandHexes[2]));
            if (outt != null && outt.length > 4) {
                System.arraycopy(outt, 4, buf3, 0, buf3.length);
            }
            byte[] buf4 = new byte[24];
            byte[] outm = this.connection.send_cmd_to_reader(HexUtil.hexToBytes(this.commandHexes[3]));
            if (outm != null && outm.length > 4) {
                System.arraycopy(outm, 4, buf4, 0, buf4.length);
            }
            byte[] buf5 = new byte[8];
            byte[] outta = this.connection.send_cmd_to_reader(HexUtil.hexToBytes(this.commandHexes[4]));
            if (outta != null && outta.length > 4) {
                System.arraycopy(outta, 4, buf5, 0, buf5.length);
            }

            deviceInfo.put("", new String(buf4));
            deviceInfo.put("factoryName", new String(buf1));
            deviceInfo.put("type", new String(buf3));
            deviceInfo.put("", new String(buf2));
            deviceInfo.put("creatTime", new String(buf5));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return deviceInfo;
    }
}
