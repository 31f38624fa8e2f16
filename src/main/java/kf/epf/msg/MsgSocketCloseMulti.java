/*
 * Message type 42 that names several sockets at once: a 2-byte count followed by that many 4-byte
 * socket ids. The constructors copy ids from varargs or from a list into the message's own
 * sidList.
 */
package kf.epf.msg;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import kf.util.BytesUtil;
import kf.util.TextUtil;

public class MsgSocketCloseMulti extends Message {
	
	public static final int TYPE = 42;

	//---------------------------------------------------------------------------------
	
	public MsgSocketCloseMulti() {}
	
	public MsgSocketCloseMulti(int... sids) {
		for(int sid : sids) sidList.add(sid);
	}
	
	public MsgSocketCloseMulti(List<Integer> sidList) {
		for(int sid : sidList) this.sidList.add(sid);
	}
	
	//---------------------------------------------------------------------------------
	
	public List<Integer> sidList = new ArrayList<Integer>(); 
	
	//---------------------------------------------------------------------------------
	
	@Override
	public String toString() { return TextUtil.toStringUtil(MsgSocketCloseMulti.class, "sidList", sidList); }
	
	@Override
	public int getType() { return TYPE; }
	
	//---------------------------------------------------------------------------------
	
	@Override
	void parse(byte[] bytes, int offset, int length) throws IllegalArgumentException {
		
		final int listSize = BytesUtil.bytesToUint16(bytes, offset, length);
		// The exact length is checked before any id is read; since the reader caps bodies at 2048
		// bytes, at most 511 ids can be received.
		checkBytesLen(2+listSize*4, length);
		
		for(int i=0; i<listSize; ++i) {
			// Ids start after the 2-byte count, so id i sits at 2+4i; for a count of 2 the body is
			// 10 bytes, with ids at offsets 2 and 6.
			final int diff = i*4 + 2;
			final int sid = BytesUtil.bytesToInt32(bytes, offset+diff, length-diff);
			// Appends to whatever sidList already holds.
			sidList.add(sid);
		}
		
	}
	
	@Override
	void writeTo(OutputStream os) throws IOException {
		
		writeUint16To(2+sidList.size()*4, os);
		writeUint16To(sidList.size(), os);
		for(int sid : sidList) writeInt32To(sid, os);
		
	}
	
}
