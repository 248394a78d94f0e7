/*
 * Wraps a connected socket in data streams and exchanges framed packets with the peer. Incoming
 * frames are read piece by piece into one buffer and passed to PacketCodec.unpack, and the
 * unpacked body becomes the data of the caller's Apdu. Outgoing Apdu data is run through
 * PacketCodec.pack and written as one block. receive and send are the instance entry points and
 * hand the connection's own streams to the static readPacket and writePacket. After close, both
 * streams are null, so send throws until a new connection is built.
 */
package com.renletro.reader;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import com.renletro.p.SessionIdGenerator;
import com.renletro.protocol.Apdu;
import com.renletro.bytes.ByteReader;
import com.renletro.protocol.PacketCodec;
import com.renletro.util.HexUtil;
import com.renletro.v.ErrorLog;

public class SocketConnection {

	protected String sessionId = SessionIdGenerator.generate();
	protected String remoteHost;
	protected int remotePort;
	public DataInputStream input;
	public DataOutputStream output;
	private Map cache = new HashMap();
	private Socket socket;

	/**
	 * With a null socket the streams, host and port stay unset. If opening the streams throws, the
	 * error is only logged and the streams stay null, so later receive or send calls throw
	 * IOException.
	 */
	protected SocketConnection(Socket socket) {
		this.socket = socket;
		if (this.socket != null) {
			try {
				input = new DataInputStream(this.socket.getInputStream());
				output = new DataOutputStream(this.socket.getOutputStream());

			} catch (IOException e) {
				ErrorLog.log("",e);
			}
			remoteHost = this.socket.getInetAddress().getHostAddress();
			remotePort = this.socket.getPort();
		}
	}

	/**
	 * Blocks until a whole frame has arrived, and readFully throws EOFException if the peer closes
	 * mid-frame. Returns the same Apdu it was given, with its data replaced.
	 */
	public static Apdu readPacket(Apdu apdu,DataInputStream input,SocketConnection conn) throws IOException {
		if (input == null)
			throw new IOException("无法获取输入流");

        // packet layout: 1 start byte, 2 length bytes, body (length - 2 bytes), 1 end byte
        ByteArrayOutputStream baoutputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1];
		input.readFully(buffer);
		baoutputStream.write(buffer);

        int len = 0;
		buffer = new byte[2];
		input.readFully(buffer);
        // The length field counts its own two bytes: len 5 means 3 body bytes follow, so the frame
        // is 1 + 2 + 3 + 1 = 7 bytes.
        len = ByteReader.toInt(false,0,2,buffer);
		// A value below 2 would make the body array size negative, so the frame is rejected here.
		if (len < 2)
			throw new IOException("数据长度异常:" + len);
		baoutputStream.write(buffer);

        buffer = new byte[len-2];
        input.readFully(buffer);
		baoutputStream.write(buffer);

		buffer = new byte[1];
        input.readFully(buffer);
		baoutputStream.write(buffer);

        // unpack writes into this fixed 3072-byte buffer, and the code reads the body length back
        // from the one-element packageLen array.
        byte[] packageBuffer = new byte[1024*3];
        short[] packageLen = new short[1];
        baoutputStream.flush();

        System.out.println("接收数据:" +
                baoutputStream.toByteArray().length + "\n" + HexUtil.toHexString(baoutputStream.toByteArray(),1,0,baoutputStream.toByteArray().length));
        int resultCode = PacketCodec.unpack(baoutputStream.toByteArray(),(short)baoutputStream.toByteArray().length,packageBuffer,packageLen,2);

        System.out.println("解包结果:"+resultCode+"\n"+ HexUtil.toHexString(packageBuffer,1,0,packageLen[0]));
        // Any nonzero result code from unpack is a failure and is carried in the exception
        // message.
        if (resultCode != 0)
            throw new IOException("解包失败:" + resultCode);
        // Copying trims the oversized buffer down to exactly the reported body length.
        byte[] lData = new byte[packageLen[0]];
        System.arraycopy(packageBuffer,0,lData,0,packageLen[0]);

        System.out.println("len:"+packageLen[0]);

        apdu.setData(lData);
		return apdu;
	}
	
	public static void writePacket(SocketConnection conn,Apdu data,DataOutputStream output) throws IOException {

        byte[] buffer = data.getData();
        System.out.println("读头数据:" + buffer.length
                + "\n" + HexUtil.toHexString(buffer,1,0,buffer.length));
        byte[] packageBuffer = new byte[1024*4];
        short[] packageLen = new short[1];
        System.out.println("开始封包");
        int resultCode = PacketCodec.pack(buffer,(short)buffer.length,packageBuffer,packageLen,2);
        System.out.println("组包结果:"+resultCode+"len:"+packageLen[0]+"\n"+ HexUtil.toHexString(packageBuffer,1,0,packageLen[0]));
        // Bytes reach the stream only when pack returns 0, so a failed pack writes nothing.
        if(resultCode == 0) {
            output.write(packageBuffer, 0, packageLen[0]);
            output.flush();
        } else {
            throw new IOException("组包失败:" + resultCode);
        }
	}

	public Apdu receive(Apdu apdu) throws IOException {

		return SocketConnection.readPacket(apdu,input,this);
	}

	/**
	 * With z true, a command -1 Apdu is sent first and any IOException from it is ignored. Closing
	 * the socket also closes its streams, so the streams are closed directly only when there is no
	 * socket.
	 */
	public void close(boolean z) {
		if (z) {
			try {
				send(new Apdu().setCommand((byte) -1));
			} catch (IOException ex) {

			}finally{
				try {

					if (socket != null) {
						socket.close();
					} else {
						if (input != null)
							input.close();
						if (output != null)
							output.close();
					}
				} catch (IOException ex) {

				}
				input = null;
				output = null;
				socket = null;
			}
		} else {
			try {
				if (socket != null) {
					socket.close();
				} else {
					if (input != null)
						input.close();
					if (output != null)
						output.close();
				}
			} catch (IOException ex) {

			}
			input = null;
			output = null;
			socket = null;
		}
	}

	public void send(Apdu data) throws IOException {

		if (output == null)
			throw new IOException("无法获取输出流");

		// The output check comes first, so a closed connection reports the missing stream even
		// when data is also null.
		if (data == null)
			throw new IOException("服务端获取输出异常");

		writePacket(this,data, output);

	}

}
