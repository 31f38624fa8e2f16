/*
 * Message type 43 with the same layout as the close message: a body of exactly one 4-byte
 * socketId.
 */
package kf.epf.msg;

import java.io.IOException;
import java.io.OutputStream;

import kf.util.BytesUtil;
import kf.util.TextUtil;

public class MsgSocketEof extends Message {
	
	public static final int TYPE = 43;

	//---------------------------------------------------------------------------------
	
	public MsgSocketEof() {}
	
	/**
	 * The no-argument form is filled by parse when reading; this one is for sending.
	 */
	public MsgSocketEof(int socketId) { this.socketId = socketId; }

	//---------------------------------------------------------------------------------
	
	public int socketId;
	
	//---------------------------------------------------------------------------------
	
	@Override
	public String toString() { return TextUtil.toStringUtil(MsgSocketEof.class, "socketId", socketId); }
	
	@Override
	public int getType() { return TYPE; }
	
	//---------------------------------------------------------------------------------
	
	@Override
	void parse(byte[] bytes, int offset, int length) throws IllegalArgumentException {
		// Any other body length fails before the id is read.
		checkBytesLen(4, length);
		socketId = BytesUtil.bytesToInt32(bytes, offset, length);
	}
	
	@Override
	void writeTo(OutputStream os) throws IOException {
		// Length 4, then the id's 4 bytes.
		writeUint16To(4, os);
		writeInt32To(socketId, os);
	}
	
}
