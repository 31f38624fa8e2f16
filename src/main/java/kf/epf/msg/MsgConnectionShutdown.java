/*
 * Message type 21 carrying one 2-byte cause value; the body must be exactly 2 bytes, and writeTo
 * writes length 2 before the cause.
 */
package kf.epf.msg;

import java.io.IOException;
import java.io.OutputStream;

import kf.util.BytesUtil;

public class MsgConnectionShutdown extends Message {

	public static final int TYPE = 21;
	
	//---------------------------------------------------------------------------------
	
	public int cause;
	
	//---------------------------------------------------------------------------------
	
	@Override
	public int getType() { return TYPE; }
	
	//---------------------------------------------------------------------------------
	
	@Override
	void parse(byte[] bytes, int offset, int length) throws IllegalArgumentException {
		checkBytesLen(2, length);
		// Read as an unsigned 16-bit value, so parse only yields causes from 0 to 65535.
		cause = BytesUtil.bytesToUint16(bytes, offset, length);
	}
	
	@Override
	void writeTo(OutputStream os) throws IOException {
		writeUint16To(2, os);
		writeUint16To(cause, os);
	}
	
}
