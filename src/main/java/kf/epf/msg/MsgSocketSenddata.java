/*
 * Carries one slice of socket payload tagged with a socket id. parse keeps a reference to the
 * received buffer instead of copying it. writeTo emits a 16-bit body length, then the 32-bit id,
 * then the slice.
 */
package kf.epf.msg;

import java.io.IOException;
import java.io.OutputStream;

import kf.util.BytesUtil;
import kf.util.TextUtil;

public class MsgSocketSenddata
		extends Message {
	
	public static final int TYPE = 45;
	
	
	public int socketId;
	public byte[] bytes;
	public int offset;
	public int length;
	
	public MsgSocketSenddata() {
	}
	
	public MsgSocketSenddata(int socketId, byte[] bytes, int offset, int length) {
		this.socketId = socketId;
		this.bytes = bytes;
		this.offset = offset;
		this.length = length;
	}
	
	
	@Override
	public String toString() {
		return TextUtil.toStringUtil(MsgSocketSenddata.class, 
				"socketId", socketId, "bytes.length", bytes.length, "offset", offset, "length", length);
	}
	
	
	@Override
	public int getType() { return TYPE; }
	
	@Override
	void parse(byte[] bytes, int offset, int length) throws IllegalArgumentException {
		this.socketId = BytesUtil.bytesToInt32(bytes, offset, length);
		this.bytes = bytes;
		// The first 4 bytes hold the socket id, so the payload starts after them: for example,
		// offset 10 and length 20 give payload offset 14 and length 16.
		this.offset = offset + 4;
		this.length = length - 4;
	}
	
	@Override
	void writeTo(OutputStream os) throws IOException {
		// The body length counts the 4-byte id plus the payload, so an empty slice still writes a
		// length of 4.
		writeUint16To(4 + length, os);
		writeInt32To(socketId, os);
		if (0 < length) {
			os.write(this.bytes, this.offset, this.length);
		}
	}
	
}
