/*
 * Reads an identity card through a Bluetooth reader and remote decoding servers, then hands the
 * decoded fields to an IdInfoListener. connectDevice must run first, because every read path uses
 * the shared connection. runTimed starts a worker thread that may first fetch a key with a version
 * request, then calls connectWithRetry. connectWithRetry checks the reader, optionally configures
 * PacketCodec, and walks a server list calling runSession, which blocks on sessionLock while a
 * SessionThread runs. parseIdCard turns a returned Apdu into an IdentityCardZ. Threads share
 * connection, aborted, ready, cachedFrame and netDelay.
 */
package com.renletro.reader;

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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 读卡流程
 *
 */
public class ReaderDriver {

    /**
     * Reply to an empty reader command, stored by probeReader once it is longer than 2 bytes;
     * probeReader and buildVersionRequest reuse it instead of sending the command again.
     */
    public byte[] cachedFrame;
    public int readyStateCode = 3;
    public String statusText = "";
    static final UUID serviceUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    ManagerInfo managerInfo;
    // 蓝牙连接
    private ReaderConnection connection = null;
    /**
     * runSession waits on this after starting a SessionThread, so it returns only after another
     * thread notifies this monitor or the wait is interrupted.
     */
    Object sessionLock = new Object();
    /**
     * connectWithRetry waits on this while managerService is null; the null check repeated after
     * the wait turns a still missing service into -10.
     */
    private Object managerLock = new Object();
    /**
     * Copied from the session thread after each runSession; runTimed sets it to -1 before a read
     * and reports it through onNetDelayChange.
     */
    long netDelay = 0l;

    ReaderManagerService managerService;
    /**
     * 用户PIN
     */
    private String pin = "";
    /**
     * Set by probeReader; disconnect sends its empty command before closing only while this is
     * true and aborted is false.
     */
    boolean ready = false;
    Reader reader = new Reader();

    String version = "";
    /**
     * Decoded from the hex key in managerInfo at construction; PacketCipher uses it to decrypt
     * card replies in parseIdCard.
     */
    private byte[] sessionKey;
    /**
     * 设备基本信息
     */
    private String[] commandCodes = {"", "",
            "", "", ""};
    /**
     * Set by setServers; each connectWithRetry copies it to the front of that call's server list.
     */
    private List extraServers;
    /**
     * Starts at -7 and holds the result of the latest runSession; connectWithRetry returns it when
     * the retry and fallback passes end.
     */
    private int lastResult = -7;
    IdInfoListener readerCallback;
    StateListener stateListener;
    private RetryPolicy retryPolicy;
    NetDelayListener netListener;
    /**
     * Set to true by disconnect and reset to false by runTimed and connectWithRetry; the retry
     * loop stops once it is true, and disconnect skips its empty command when it is already true.
     */
    boolean aborted;


    /**
     * initManager runs before sessionKey is set, so managerInfo.key() is read only after the
     * listener has seen states 0 and 4; the key must be a hex string for hexToBytes.
     */
    public ReaderDriver(String pin, IdInfoListener callback, StateListener listener, RetryPolicy policy, ManagerInfo managerInfo) {
        this.pin = pin;
        this.readerCallback = callback;
        this.stateListener = listener;
        this.retryPolicy = policy;
        this.managerInfo = managerInfo;
        initManager();
        sessionKey = HexUtil.hexToBytes(managerInfo.key());
    }

    /**
     * Returns -1 without a connection. Starting the runner while holding sessionLock means a
     * notify issued by code synchronized on sessionLock cannot land before wait() begins. The
     * finally block interrupts the runner and reads its delay and result even when the wait is
     * interrupted.
     */
    private int runSession(ServerAttempt server) {
        int result;
        if (connection == null) {
            return -1;
        }
        SessionThread runner = new SessionThread(this, connection, server);
        try {
            //启动读卡阻塞进程
            synchronized (sessionLock) {
                runner.start();
                sessionLock.wait();
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        } finally {
            runner.interrupt();
            netDelay = runner.getNetDelay();
            result = runner.getResult();
        }
        return result;
    }

    /**
     * A status of -12 forces decryption with sessionKey; any other status decrypts only when
     * authorisation is on and a non-empty key is configured, and otherwise uses the data as
     * received.
     */
    void parseIdCard(Apdu ret) {
        byte[] body;
        if (ret.getStatus() == -12) {
            PacketCipher cipher = new PacketCipher();
            body = cipher.decrypt(ret.getData(), sessionKey);
        } else {
            if (managerInfo.authorise() && managerInfo.key() != null && !managerInfo.key().equals("")) {
                PacketCipher cipher = new PacketCipher();
                body = cipher.decrypt(ret.getData(), sessionKey);
            } else {
                body = ret.getData();
            }
        }
        IdentityCardZ info = new IdentityCardZ();
        // Without a configured key the data stays undecoded: it is stored as text and bytes in the
        // NotDecode fields, and only idInfo is called.
        if (managerInfo.key() != null && !managerInfo.key().equals("")) {
            // For this access account the decrypted body is read as UTF-8 JSON, while its 256
            // bytes from offset 3 are still kept as originalBytes.
            if (managerInfo.accessAccount().equals("china_mobile")) {

                byte[] idiopic = new byte[256];
                System.arraycopy(body, 3, idiopic, 0, 256);
                String str = null;
                try {
                    str = new String(body, "UTF-8");
                    System.out.println(str);
                    JSONObject jsonObject = new JSONObject(str);
                    info.originalString = RawDataEncoder.encode(body);
                    info.originalBytes = idiopic;
                    info.name = jsonObject.getString("name");
                    info.address = jsonObject.getString("address");
                    info.authority = jsonObject.getString("authority");
                    info.birth = jsonObject.getString("birth");
                    info.birthPrim = info.formatBirth(jsonObject.getString("birth"));
                    info.cardNo = jsonObject.getString("cardNo");
                    info.ethnicity = jsonObject.getString("ethnicity");
                    info.period = jsonObject.getString("period");
                    // The period is split on '-', so "X-Y" gives periodStart X and periodEnd Y; a
                    // period without '-' throws an index exception here, which the catch clauses
                    // below do not handle.
                    String[] time = info.period.split("-");
                    info.periodStart = time[0];
                    info.periodEnd = time[1];
                    info.periodPrim = info.formatPeriod(info.periodStart, info.periodEnd);
                    info.sex = jsonObject.getString("");
                    //在最终数据格式中先完成转换
                    info.period = info.periodPrim;
                    info.birth = info.birthPrim;
                    if (info.sex.equals("1")) {
                        info.sex = "";
                    } else {
                        info.sex = "";
                    }
                    //把读取到的base64转换成流
                    byte[] b = Base64.decode(jsonObject.getString("picture"), Base64.DEFAULT);
                    //把picture的数组付给头像
                    info.avatar = b;
                    info.dn = jsonObject.getString("");
                    info.UUID = jsonObject.getString("UUID");
                    info.nfcSignature = jsonObject.getString("nfcSignature");
                    info.timeTag = jsonObject.getString("timeTag");
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                // Binary layout: 256 bytes of card text from offset 3 parsed by IdCardParser, a
                // photo length at 260 to 261, the photo from 262, then after three more bytes a
                // 16-byte dn.
                byte[] idiopic = new byte[256];
                System.arraycopy(body, 3, idiopic, 0, 256);
                Map inputItems = IdCardParser.parse(idiopic, null);
                info.originalString = RawDataEncoder.encode(body);
                info.originalBytes = idiopic;
                info.name = (String) inputItems.get("ID_NAME");
                info.address = (String) inputItems.get("ID_ADDRESS");
                info.authority = (String) inputItems.get("ID_ASSIGN_ORG");
                info.birth = (String) inputItems.get("ID_BIRTHDAY");
                info.birthPrim = info.formatBirth((String) inputItems.get("ID_BIRTHDAY"));
                info.cardNo = (String) inputItems.get("ID_NUMBER");
                info.ethnicity = (String) inputItems.get("ID_NATION_NAME");
                // Stored as from + "-" + to, the same shape the JSON branch splits on '-'.
                info.period = (String) inputItems.get("ID_VALID_FROM") + "-" + (String) inputItems.get("ID_VALID_TO");
                AppLog.log(info.period);
                info.periodPrim = info.formatPeriod((String) inputItems.get("ID_VALID_FROM"), (String) inputItems.get("ID_VALID_TO"));
                info.sex = (String) inputItems.get("ID_GENDER_NAME");
                info.periodStart = (String) inputItems.get("ID_VALID_FROM");
                info.periodEnd = (String) inputItems.get("ID_VALID_TO");
                // Little-endian length: body[260]=0x00 and body[261]=0x04 give 0 + (4 << 8) = 1024
                // photo bytes, copied from offset 262.
                int idiosyncraticMessageLen = (body[260] & 0xFF) + ((body[261] & 0xFF) << 8);
                Log.d("BTReaderDriver", "len: " + idiosyncraticMessageLen);
                byte[] idiopicTmp = new byte[idiosyncraticMessageLen];
                System.arraycopy(body, 262, idiopicTmp, 0, idiopicTmp.length);
                info.avatar = idiopicTmp;
                // The dn is read only when the body reaches past 262 + length + 3; for a 1024-byte
                // photo the dn starts at offset 1289.
                if (body.length > 262 + idiosyncraticMessageLen + 3) {
                    byte[] dn = new byte[16];
                    System.arraycopy(body, 262 + idiosyncraticMessageLen + 3, dn, 0, dn.length);
                    info.dn = BytesDecoder.decode(dn, 0, 0x0, dn.length);
                    System.out.println(info.dn);
                }
            }
            // Callbacks run in a fixed order: raw text bytes, then the photo, then the whole
            // record.
            if (readerCallback != null) {
                readerCallback.idInfoText(info.originalBytes);
                readerCallback.idImage(info.avatar);
                AppLog.log("idImageLen:" + info.avatar.length);
                readerCallback.idInfo(info);
            }
        } else {
            //即返回 authen:0 或 未初始化SDK的返回格式
            info.originalStringNotDecode = new String(ret.getData());
            info.originalBytesNotDecode = ret.getData();
            if (readerCallback != null) {
                readerCallback.idInfo(info);
            }
        }
    }

    /**
     * Opens a new TCP socket for each call, writes the whole request, then reads one framed reply:
     * 2 head bytes, 2 length bytes, command, state, length minus 2 data bytes, and a CRC byte.
     * Only the data part is returned, and any socket or IO failure gives null.
     */
    final byte[] sendOverSocket(byte[] data, String host, int port) {
        DataOutputStream out = null;
        DataInputStream outputStreamin = null;
        Socket socket = null;
        byte[] dataOut = null;
        byte flag[] = data;
        Log.e("", "flag:" + HexUtil.toHex(flag, 0, 0x0, flag.length) + "");
        try {
            socket = new Socket();
            socket.setTrafficClass(0x12);
            socket.setReceiveBufferSize(0x40);
            socket.setSendBufferSize(0x40);
            socket.setTcpNoDelay(true);
            // Connecting waits at most 4000 ms and each read at most 7000 ms; a timeout surfaces
            // as an IOException and leads to a null result.
            socket.setSoTimeout(7000);
            socket.bind(null);
            socket.connect(new InetSocketAddress(host, port), 4000);
            Log.e("", host + ":" + port);
            out = new DataOutputStream(socket.getOutputStream());
            out.write(data, 0, data.length);
            out.flush();
            outputStreamin = new DataInputStream(socket.getInputStream());
            if (outputStreamin != null) {
                byte[] head = new byte[2];
                outputStreamin.readFully(head);
                byte[] len = new byte[2];
                outputStreamin.readFully(len);
                // The length counts the command and state bytes, so a value of 18 means 16 payload
                // bytes.
                int cmd_len = ByteReader.toInt(false, 0, 2, len);
                // A length below 2 would make the payload size negative, so it is rejected before
                // any array is allocated.
                if (cmd_len < 2) {
                    throw new IOException("返回数据长度无效: " + cmd_len);
                }
                byte cmd_cmd = outputStreamin.readByte();
                byte cmd_state = outputStreamin.readByte();
                byte[] bytesBase = new byte[cmd_len - 2];
                outputStreamin.readFully(bytesBase);
                byte cmd_crc = outputStreamin.readByte();
                Apdu apdu = new Apdu().setCommand(cmd_cmd).setState(cmd_state).setHead(head).setCrc(cmd_crc).setData(bytesBase);
                Log.d("BTReaderDriver", "return key length:" + apdu.toBytes().length);
                dataOut = apdu.getData();
            } else {
                throw new IOException("无法获取输入流");
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (out != null)
                    out.close();
                if (outputStreamin != null)
                    outputStreamin.close();
                if (socket != null)
                    socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return dataOut;
    }

    /**
     * Formats the current time; configureReader appends the result to the device id when building
     * auth data.
     */
    public static String currentTimestamp() {
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("", Locale.getDefault());
        return formatter.format(date);
    }

    /**
     * Binds the shared ReaderManagerService to this managerInfo, then reports states 0 and 4 to
     * the listener in that order.
     */
    private void initManager() {
        managerService = ReaderManagerService.getManager().setManagerInfo(managerInfo);
        if (stateListener != null) {
            stateListener.stateChanged(0);
            stateListener.stateChanged(4);
        }
    }

    /**
     * Return codes: -1 when the reader is not ready or configuration throws an IOException, -10
     * when no service or server is available, -5 when a wait is interrupted, otherwise the session
     * result. The finally block always disconnects, which sets aborted, and releases the server
     * attempt.
     */
    final int connectWithRetry() {
        //随机数
        GuidUtils.getInstance().newRandom();
        String getID = GuidUtils.getInstance().getCurrentId();
        AppLog.log("" + getID);
        managerInfo.setSignRandom(getID);
        try {
            checkReaderReady();
            // Only this access account gets the PacketCodec setup before sessions start.
            if (managerInfo.accessAccount().equals("unicom_china")) {
                configureReader();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            Log.e("BTReaderDriver", "", ex);
            AppLog.log(ex.getMessage());
            return -1;
        }
        ServerAttempt server = new ServerAttempt(stateListener);
        try {
            List<ReaderServerInfo> servers;
            synchronized (managerLock) {
                if (managerService == null) {
                    managerLock.wait();
                }
            }
            if (managerService == null) {
                return -10;
            }
            // The list is rebuilt on every call: extra servers first, then the service's servers
            // when a custom host is set.
            if (extraServers == null) {
                servers = new ArrayList<>();
            } else {
                servers = new ArrayList<ReaderServerInfo>(extraServers);
            }
            //看是否有自定义服务器
            if (managerService.getManagerInfo().host() != null && !managerService.getManagerInfo().host().equals("")) {
                if (managerService.servers() != null && managerService.servers().size() != 0) {
                    servers.addAll(new ArrayList<ReaderServerInfo>(managerService.servers()));
                }
                if (servers == null || servers.size() == 0) {
                    return -10;
                }
            }
            // Rotation starts at the saved index and ends at the server before it, wrapping
            // around. With 3 servers and a saved index of 1, endServer is 0 and the order is 1, 2,
            // 0; with a saved index of 0, endServer is 2.
            int i = managerService.getServerIndex();
            int endServer = i > 0 ? i - 1 : servers.size() - 1;
            aborted = false;
            boolean isFirstTry = true;
            int tryCount = 0;
            int tryCountPServ = 0;
            while (true) {
                // The first pass selects the starting server; later passes move to the next server
                // only after two consecutive attempts on the current one.
                if (tryCount == 0) {
                    //设置server
                    server.setServer(servers.get(i % servers.size()));
                } else if (tryCountPServ >= 2) {
                    // Once the last server in the rotation has had its two attempts, the loop ends
                    // and falls through to the fallback pass.
                    if (i == endServer) {
                        break;
                    }
                    if (++i >= servers.size()) {
                        i = 0;
                    }
                    AppLog.log(""
                            + server.currentServer()
                            + "] 已经连续 2 次失败，切换到下一个服务器");
                    Log.d("BTReaderDriver", ""
                            + server.currentServer()
                            + "] 已经连续 2 次失败，切换到下一个服务器");
                    server.setServer(servers.get(i % servers.size()));
                    //tryCountPServ从新计数
                    tryCountPServ = 0;
                }
                try {
                    // 50 ms pause before each session; an interrupt here is ignored.
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                }
                AppLog.log(""
                        + server.currentServer()
                        + "");
                AppLog.log(""
                        + (tryCount + 1)
                        + "");
                //开始运行session
                lastResult = runSession(server);
                tryCount++;
                tryCountPServ++;
                Log.d("BTReaderDriver", "tryCountPServ:" + tryCountPServ);
                // A -8 on the very first attempt is returned at once, with no retry and no server
                // switch.
                if (isFirstTry && lastResult == -8) {
                    return lastResult;
                }
                //结果为 -10、-11 或正数时退出
                if (lastResult == -10 || lastResult == -11 || lastResult > 0) {
                    return lastResult;
                }
                //返回0表示成功，保存服务器索引并退出
                if (lastResult == 0) {
                    managerService.saveServerIndex(i);
                    return lastResult;
                }
                // 决定是否重试
                if (retryPolicy == null || !retryPolicy.tryAgain(tryCount + 1) || aborted) {
                    break;
                }
                isFirstTry = false;
            }
            //挨个连接之后，选择服务器连接
            if (!managerInfo.accessAccount().equals("china_telecom") && managerService.getManagerInfo().host() != null && !managerService.getManagerInfo().host().equals("")) {
                List<ReaderServerInfo> setServer = new ArrayList<>(managerService.getManagerInfo().preferServers());
                for (int j = 0; j < setServer.size(); j++) {
                    ReaderServerInfo bean = setServer.get(j);
                    server.setServer(bean);
                    lastResult = runSession(server);
                    if (lastResult == 0) {
                        break;
                    }
                }
            }
            return lastResult;
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            Log.e("BTReaderDriver", "", ex);
            AppLog.log(ex.getMessage());
            return -5;
        } finally {
            disconnect();
            server.release();
        }
    }

    /**
     * Only connection state 3 counts as ready; anything else, including no connection, is logged
     * and raised as an IOException, which connectWithRetry turns into -1.
     */
    private void checkReaderReady() throws IOException {
        if (connection != null && connection.getState() == 3) {

        } else {
            if (connection != null) {
                AppLog.log("reader state: " + connection.getState());
            } else {
                AppLog.log("reader null");
            }
            throw new IOException("");
        }
    }

    /**
     * Sets static PacketCodec fields, which every other user of PacketCodec shares. The PIN is
     * padded to an even length so it decodes as hex: "123" becomes "1230", then bytes 0x12 0x30.
     * Any failure, including a null device id, is only printed, and the fields already set stay
     * set.
     */
    private void configureReader() {
        try {
            PacketCodec.setFileIdHigh((byte) 0x01);
            PacketCodec.setFileIdLow((byte) 0x01);
            PacketCodec.setAppIdHigh((byte) 0x00);
            PacketCodec.setAppIdLow((byte) 0x01);
            PacketCodec.setMode((byte) 6);
            String usn = readDeviceId();
            PacketCodec.setDeviceId(HexUtil.hexToBytes(usn));
            String pin = this.pin;
            if (pin.length() % 2 != 0) {
                pin += "0";
            }
            PacketCodec.setPin(HexUtil.hexToBytes(pin));
            PacketCodec.setAuthData(HexUtil.hexToBytes("06" + usn + currentTimestamp()));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }


    /*
       建立连接，读取卡资料
     */
    public int runTimed(long ms) throws IOException {
        // Marks the shared manager busy for the whole read and clears the flag before returning.
        statusText = "";
        aborted = false;
        ReaderManagerService.getManager().setIsBusy(true);

        Object lock = new Object();
        // The array lets the worker thread hand back its result; index 0 stays -7 if the wait ends
        // before the worker writes it.
        final int[] returnValue = {-7, 0};
        synchronized (lock) {
            netDelay = -1;
            new Thread() {
                @Override
                public void run() {
                    try {

                        // For this access account a key is fetched first: a version request goes
                        // to the first configured server, and the reply data, null if the socket
                        // failed, becomes the Reader key.
                        if (managerInfo.accessAccount() != null && managerInfo.accessAccount().equals("china_telecom")) {
                            byte[] send = buildVersionRequest();
                            if (send != null && send.length > 0) {
                                ReaderServerInfo info = (ReaderServerInfo) managerInfo.theSetServer().get(0);
                                byte[] back = sendOverSocket(send, info.host(), info.port());
                                setKey(back);
                            }
                        }
                        //开始账户服务器本身的网络连接并完成从信息交换
                        returnValue[0] = connectWithRetry();
                        readerCallback.onNetDelayChange(netDelay);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        // The caller holds lock until wait() releases it, so this notify cannot
                        // fire before the caller starts waiting. Exceptions above are only
                        // printed, and the worker still reaches this block.
                        synchronized (lock) {
                            disconnect();
                            //通知还回结果
                            lock.notify();

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }.start();
            try {
                // 等待还回结果
                lock.wait(ms);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            } finally {
                // Runs on the caller's side even after a timeout; disconnect sets aborted, which
                // stops the worker's retry loop after its current attempt.
                disconnect();
            }
        }
        ReaderManagerService.getManager().setIsBusy(false);
        return returnValue[0];
    }

    /**
     * 开始连接蓝牙设备
     * */
    public int connectDevice(String address) {
        // Any existing connection is closed first, and a new ReaderConnection is always created;
        // the result of its connect call is returned.
        if (connection == null) {
            connection = new ReaderConnection(stateListener);
        } else {
            try {
                this.connection.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            connection = new ReaderConnection(stateListener);
        }
        return connection.connect(address);
    }

    /**
     * aborted becomes true only after close returns; an exception thrown earlier in this block
     * skips that assignment.
     */
    public void disconnect() {
        try {
            if (connection != null) {
                //中止传输
                if (!aborted) {
                    if (ready) {
                        connection.send_cmd_to_reader(new byte[]{});
                    }
                    Log.d("BTReaderDriver", "");
                }
                connection.close();
            }
            aborted = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The list is stored as given; connectWithRetry copies it on each call.
     */
    public void setServers(List servers) {
        this.extraServers = servers;
    }

    //可以把key存储起来
    public void setKey(byte[] keys) {
        // Forwards the key to the Reader; runTimed passes the socket reply here, which is null
        // when that exchange failed.
        reader.setKey(keys);
    }

    /*
        读取设备号
     */
    public String readDeviceId() throws IOException {
        // Sends command 0x28 with CRC 0x28. The first 10 reply data bytes fill positions 6 to 15
        // of a 16-byte array, so the 32-character hex result always starts with 12 zeros; a reply
        // shorter than 10 bytes throws.
        checkReaderReady();
        Apdu hex = new Apdu();
        Apdu frame = hex.setCommand((byte) 0x28).setState((byte) 0x00)
                .setCrc((byte) 0x28);
        //将返回的卡状态与卡返回数据写入到Apdu
        hex = connection.transmit(frame);
        if (hex == null) {
            return null;
        } else {
            byte[] buffer = hex.getData();
            byte[] bytes = new byte[16];
            System.arraycopy(buffer, 0, bytes, 6, 10);
            return HexUtil.toHex(bytes, 0, 0x00, bytes.length);
        }
    }

    /*
        读取CardNo
     */
    public String readCardNo() throws IOException {
        // Sends the same 0x28 command but reads the reply as text: "A00AB3001F4" gives 'A', 0x00A
        // = 10, 'B', 0x3 = 3, then 0x001F4 = 500 padded to "00500", for "A10B300500". Any parse
        // failure returns "".
        checkReaderReady();
        Apdu hex = new Apdu();
        Apdu frame = hex.setCommand((byte) 0x28).setState((byte) 0x00)
                .setCrc((byte) 0x28);
        String cardNo = "";
        hex = connection.transmit(frame);
        if (hex == null) {
            return null;
        } else {
            byte[] bytes = hex.getData();
            String s = new String(bytes);
            StringBuffer temp = new StringBuffer("");
            try {
                temp = temp.append(s.charAt(0))
                        .append(String.valueOf(Integer.parseInt(s.substring(1, 4), 16)))
                        .append(String.valueOf(s.charAt(4)))
                        .append(String.valueOf(Integer.parseInt(String.valueOf(s.charAt(5)), 16)));
                String str = String.valueOf(Integer.parseInt(s.substring(6, s.length()), 16));
                while (str.length() < 5) {
                    str = "0" + str;
                }
                temp = temp.append(str);
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
            cardNo += temp.toString();
        }
        return cardNo;
    }

    /*
        发送 0x26 命令并返回应答文本
     */
    public String readFirmwareInfo() throws IOException {
        // A failed transmission gives null, while a reply with no data gives ""; the text uses the
        // platform default charset.
        checkReaderReady();
        Apdu hex = new Apdu();
        Apdu frame = hex.setCommand((byte) 0x26).setState((byte) 0x00)
                .setCrc((byte) 0x26);
        hex = connection.transmit(frame);
        if (hex == null) {
            return null;
        } else {
            byte[] bytes = hex.getData();
            String str = "";
            if (bytes != null) {
                str = new String(bytes);
            }
            return str;
        }
    }

    /*
       探测读卡器是否有有效应答
    */
    public boolean probeReader() {
        // With no cached frame this needs a live connection. Success caches the frame and sets
        // ready; failure clears ready and leaves cachedFrame unchanged.
        byte[] data = null;
        if (cachedFrame != null) {
            data = cachedFrame;
        } else {
            data = connection.send_cmd_to_reader(new byte[]{});
        }
        if (data != null && data.length > 2) {
            AppLog.log("");
            ready = true;
            cachedFrame = data;
        } else {
            AppLog.log("");
            ready = false;
            return false;
        }
        return true;
    }

    /**
     * The four bytes at offset 4 of the frame become the version text and the data of a 0x0B
     * request; unlike probeReader, this changes neither cachedFrame nor ready.
     */
    public byte[] buildVersionRequest() {
        byte[] data = null;
        byte[] send = null;
        if (cachedFrame != null) {
            data = cachedFrame;
        } else {
            data = connection.send_cmd_to_reader(new byte[]{});
        }
        if (data != null && data.length > 2) {
            byte[] key = new byte[4];
            System.arraycopy(data, 0x04, key, 0, key.length);
            version = new String(key);
            Log.d("BTReaderDriver", version);
            send = new Apdu().setCommand((byte) 0x0B).setData(key)
                    .setCrc((byte) 0x00).toBytes();
        } else {
            send = null;
        }
        return send;
    }

    /*
       读取设备信息
    */
    public Map readDeviceInfo() {
        // Every key gets an empty default first, and all real values are written only at the end,
        // so an exception in any command leaves the defaults. Each reply is copied from offset 4
        // into buffers of 4, 7, 6, 24 and 8 bytes; a reply of 4 bytes or fewer leaves its buffer
        // as zero bytes.
        Map device = new HashMap();
        device.put("", "");
        device.put("factoryName", "");
        device.put("type", "");
        device.put("", "");
        device.put("creatTime", "");
        try {
            byte[] factoryName = new byte[4];
            byte[] temp = connection.send_cmd_to_reader(HexUtil.hexToBytes(commandCodes[0]));
            if (temp != null && temp.length > 0x04) {
                System.arraycopy(temp, 0x04, factoryName, 0, factoryName.length);
            }
            byte[] number = new byte[7];
            temp = connection.send_cmd_to_reader(HexUtil.hexToBytes(commandCodes[1]));
            if (temp != null && temp.length > 0x04) {
                System.arraycopy(temp, 0x04, number, 0, number.length);
            }
            byte[] deviceType = new byte[6];
            temp = connection.send_cmd_to_reader(HexUtil.hexToBytes(commandCodes[2]));
            if (temp != null && temp.length > 0x04) {
                System.arraycopy(temp, 0x04, deviceType, 0, deviceType.length);
            }
            byte[] usn = new byte[24];
            temp = connection.send_cmd_to_reader(HexUtil.hexToBytes(commandCodes[3]));
            if (temp != null && temp.length > 0x04) {
                System.arraycopy(temp, 0x04, usn, 0, usn.length);
            }
            byte[] creatTime = new byte[8];
            temp = connection.send_cmd_to_reader(HexUtil.hexToBytes(commandCodes[4]));
            if (temp != null && temp.length > 0x04) {
                System.arraycopy(temp, 0x04, creatTime, 0, creatTime.length);
            }
            device.put("", new String(usn));
            device.put("factoryName", new String(factoryName));
            device.put("type", new String(deviceType));
            device.put("", new String(number));
            device.put("creatTime", new String(creatTime));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return device;
    }
}
