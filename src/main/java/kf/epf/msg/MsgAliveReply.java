/*
 * Message type 12 whose body is either empty or 10 bytes: an 8-byte dataSize followed by a 2-byte
 * flag where 1 means bandlimiting. A dataSize of -1 selects the empty form both when parsing and
 * when writing.
 */
package kf.epf.msg;

import java.io.IOException;
import java.io.OutputStream;

import kf.util.BytesUtil;

public class MsgAliveReply extends Message {
	
	public static final int TYPE = 12;
	
	//---------------------------------------------------------------------------------
	
	public MsgAliveReply() {}
	
	public MsgAliveReply(long dataSize, boolean bandlimiting) {
		this.dataSize = dataSize;
		this.bandlimiting = bandlimiting;
	}

	//---------------------------------------------------------------------------------
	
	public long dataSize = -1;  // data size (-1 : not set, empty body)
	public boolean bandlimiting = false;
	
	//---------------------------------------------------------------------------------
	
	@Override
	public int getType() { return TYPE; }
	
	//---------------------------------------------------------------------------------
	
	@Override
	void parse(byte[] bytes, int offset, int length) throws IllegalArgumentException {
		
		// An empty body leaves dataSize at -1 and bandlimiting false; any length other than 0 or
		// 10 fails.
		if(length == 0) return;  // empty body
		else if(length == 10) {
			dataSize = BytesUtil.bytesToLong(bytes, offset, length);
			// Any flag value other than 1 reads as false.
			bandlimiting = BytesUtil.bytesToUint16(bytes, offset+8, length-8) == 1;
		}
		else throw new IllegalArgumentException("parse failed : " + length);
		
	}
	
	@Override
	void writeTo(OutputStream os) throws IOException {
		
		if(dataSize == -1) { writeUint16To(0, os); return; }  // empty body
		
		// Example: new MsgAliveReply(500, true) writes length 10, then 500 in 8 bytes, then 1.
		writeUint16To(10, os);
		
		writeLongTo(dataSize, os);
		
		if(bandlimiting) writeUint16To(1, os);
		else writeUint16To(0, os);
		
	}
	
}
