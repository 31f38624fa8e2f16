/*
 * Base class for protocol messages. Each subclass decodes a body from a byte range in parse, and
 * in writeTo writes its own 2-byte body length followed by the body; the stream classes handle the
 * type field. The package-private helpers give subclasses a length check, length-prefixed strings
 * and fixed-width integer writes.
 */
package kf.epf.msg;

import java.io.IOException;
import java.io.OutputStream;

import kf.util.BytesUtil;
import kf.util.Pair;
import kf.util.TextUtil;

public abstract class Message {

	@Override
	public String toString() { return TextUtil.toStringUtil(getClass()); }  // default
	
	//---------------------------------------------------------------------------------
	
	public abstract int getType();
	
	abstract void parse(byte[] bytes, int offset, int length) throws IllegalArgumentException;
	
	abstract void writeTo(OutputStream os) throws IOException;
	
	//---------------------------------------------------------------------------------
	
	void checkBytesLen(int len, int lenBytes) {
		if(len != lenBytes) throw new IllegalArgumentException("parse failed : " + lenBytes);
	}
	
	Pair<String,Integer> parseString(byte[] bytes, int offset, int length) throws IllegalArgumentException {
		
		// A 2-byte length precedes the text; for a prefix of 3 followed by three bytes the result
		// is the string and 5, the total bytes consumed, which callers add to their offset.
		final int strLen = BytesUtil.bytesToUint16(bytes, offset, length);
		BytesUtil.checkLength(strLen+2, bytes, offset, length);
		final String str = BytesUtil.bytes2Str(bytes, offset+2, strLen);
		return new Pair<String,Integer>(str, strLen+2);
		
	}
	
	void writeUint16To(int uint16, OutputStream os) throws IOException {
		final byte[] buf = BytesUtil.uint16ToBytes(uint16);
		os.write(buf);
	}
	
	void writeInt32To(int int32, OutputStream os) throws IOException {
		final byte[] buf = BytesUtil.int32ToBytes(int32);
		os.write(buf);
	}
	
	void writeLongTo(long value, OutputStream os) throws IOException {
		final byte[] buf = BytesUtil.longToBytes(value);
		os.write(buf);
	}
	
	
}
