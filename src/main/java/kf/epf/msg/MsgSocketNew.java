/*
 * Message type 44 announcing a socket: a body of exactly 6 bytes, a 4-byte socketId followed by a
 * 2-byte port.
 */
package kf.epf.msg;

import java.io.IOException;
import java.io.OutputStream;

import kf.util.BytesUtil;
import kf.util.TextUtil;

public class MsgSocketNew extends Message {

	public static final int TYPE = 44;
	
	//---------------------------------------------------------------------------------
	
	public MsgSocketNew() {}
	
	public MsgSocketNew(int socketId, int port) { this.socketId = socketId; this.port = port; }

	//---------------------------------------------------------------------------------
	
	public int socketId;
	public int port;
	
	//---------------------------------------------------------------------------------
	
	@Override
	public String toString() { return TextUtil.toStringUtil(MsgSocketNew.class, "socketId", socketId, "port", port); }
	
	@Override
	public int getType() { return TYPE; }
	
	//---------------------------------------------------------------------------------
	
	@Override
	void parse(byte[] bytes, int offset, int length) throws IllegalArgumentException {
		
		// The fixed 6-byte size is checked before any field is read.
		checkBytesLen(6, length);
		socketId = BytesUtil.bytesToInt32(bytes, offset, length);
		// The port follows the 4-byte id and is read as unsigned, giving 0 to 65535.
		port = BytesUtil.bytesToUint16(bytes, offset+4, length-4);
		
	}
	
	@Override
	void writeTo(OutputStream os) throws IOException {
		
		// Body length 6 is written first, then the id and the port in the order parse expects.
		writeUint16To(6, os);
		writeInt32To(socketId, os);
		writeUint16To(port, os);
		
	}
	
}
