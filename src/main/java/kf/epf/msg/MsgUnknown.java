/*
 * Keeps a raw type code only for toString, while getType always reports TYPE; parse reads nothing,
 * and writeTo emits just a zero body length.
 */
package kf.epf.msg;

import java.io.IOException;
import java.io.OutputStream;

import kf.util.TextUtil;

@SuppressWarnings("unused")
public class MsgUnknown
		extends Message {
	
	public static final int TYPE = 1;
	
	
	/* package */ MsgUnknown(int msgType) {
		this.msgType = msgType;
	}
	
	private final int msgType;
	
	
	@Override
	public String toString() {
		return TextUtil.toStringUtil(MsgUnknown.class, "msgType", msgType);
	}
	
	
	@Override
	public int getType() { return TYPE; }
	
	@Override
	void parse(byte[] bytes, int offset, int length)
			throws IllegalArgumentException { }
	
	@Override
	void writeTo(OutputStream os) throws IOException {
		writeUint16To(0, os);
	}
	
}
