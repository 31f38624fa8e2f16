/*
 * Message type 11 with an empty body: parse accepts only a zero length, and writeTo writes just
 * the length 0.
 */
package kf.epf.msg;

import java.io.IOException;
import java.io.OutputStream;

public class MsgAliveQuery extends Message {
	
	public static final int TYPE = 11;

	//---------------------------------------------------------------------------------
	
	@Override
	public int getType() { return TYPE; }
	
	//---------------------------------------------------------------------------------
	
	@Override
	void parse(byte[] bytes, int offset, int length) throws IllegalArgumentException {
		checkBytesLen(0, length);
	}
	
	@Override
	void writeTo(OutputStream os) throws IOException {
		// This is the body-length field; no body bytes follow.
		writeUint16To(0, os);
	}
	
}
