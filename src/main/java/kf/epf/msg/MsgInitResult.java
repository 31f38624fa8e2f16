/*
 * Message type 33 whose body is a 2-byte state, a 2-byte connId and a length-prefixed seed string.
 * The two-argument constructor sends an empty seed.
 */
package kf.epf.msg;

import java.io.IOException;
import java.io.OutputStream;

import kf.util.BytesUtil;
import kf.util.Pair;
import kf.util.TextUtil;

public class MsgInitResult extends Message {
	
	public static final int TYPE = 33;

	//---------------------------------------------------------------------------------
	
	public MsgInitResult() {}
	
	public MsgInitResult(int state, int connId) { this(state, connId, ""); }
	
	public MsgInitResult(int state, int connId, String seed) {
		this.state = state;
		this.connId = connId;
		this.seed = seed;
	}
	
	//---------------------------------------------------------------------------------

	public int state;
	public int connId;
	public String seed;
	
	//---------------------------------------------------------------------------------
	
	@Override
	public String toString() { return TextUtil.toStringUtil(MsgInitResult.class, 
			"state", state, "connId", connId, "seed", seed); }
	
	@Override
	public int getType() { return TYPE; }
	
	//---------------------------------------------------------------------------------
	
	@Override
	void parse(byte[] bytes, int offset, int length) throws IllegalArgumentException {
		
		final int totalLength = length;
		
		state = BytesUtil.bytesToUint16(bytes, offset, length);
		// Both fields are read as unsigned 16-bit values, so they come back in the range 0 to
		// 65535.
		connId = BytesUtil.bytesToUint16(bytes, offset+2, length-2);
		// Skips the 4 fixed bytes so that the seed's prefix is read next.
		offset += 4;
		length -= 4;
		
		final Pair<String,Integer> strAndLen = parseString(bytes, offset, length);
		seed = strAndLen.arg1;
		
		// The seed must fill the rest of the body exactly.
		if(strAndLen.arg2 != length) throw new IllegalArgumentException("parse failed : " + TextUtil.logFormat(totalLength, strAndLen.arg2));
		
	}
	
	@Override
	void writeTo(OutputStream os) throws IOException {
		
		final byte[] bytes = BytesUtil.str2bytes(seed);
		final int len = bytes.length;
		
		// Three 2-byte fields plus the seed bytes; a seed of "abcd" gives a body length of 10, and
		// an empty seed gives 6.
		writeUint16To(2+2+2+len, os);
		writeUint16To(state, os);
		writeUint16To(connId, os);
		writeUint16To(len, os);
		os.write(bytes);
		
	}
	
}
