/*
 * Message type 41 that names one socket by a 32-bit socketId.
 */
package kf.epf.msg;

import java.io.IOException;
import java.io.OutputStream;

import kf.util.BytesUtil;
import kf.util.TextUtil;

public class MsgSocketClose extends Message {

	public static final int TYPE = 41;
	
	//---------------------------------------------------------------------------------
	
	public MsgSocketClose() {}
	
	public MsgSocketClose(int socketId) { this.socketId = socketId; }
	
	//---------------------------------------------------------------------------------
	
	public int socketId;
	
	//---------------------------------------------------------------------------------
	
	@Override
	public String toString() { return TextUtil.toStringUtil(MsgSocketClose.class, "socketId", socketId); }
	
	@Override
	public int getType() { return TYPE; }
	
	//---------------------------------------------------------------------------------
	
	@Override
	void parse(byte[] bytes, int offset, int length) throws IllegalArgumentException {
		// Any body length other than 4 is rejected before the id is read.
		checkBytesLen(4, length);
		socketId = BytesUtil.bytesToInt32(bytes, offset, length);
	}
	
	@Override
	void writeTo(OutputStream os) throws IOException {
		// Body length 4, then the id as 4 bytes, so the frame after the type is 6 bytes long.
		writeUint16To(4, os);
		writeInt32To(socketId, os);
	}
	
}
