/*
 * Message type 32 carrying four length-prefixed strings in order: version, userId, userPassHash
 * and accessPassHash. Its layout and its parse walk follow the same scheme as the connector's init
 * message with one more field, and toString masks both pass fields.
 */
package kf.epf.msg;

import java.io.IOException;
import java.io.OutputStream;

import kf.epf.Version;
import kf.util.BytesUtil;
import kf.util.Pair;
import kf.util.TextUtil;

public class MsgInitReceiver extends Message {
	
	public static final int TYPE = 32;

	//---------------------------------------------------------------------------------
	
	public MsgInitReceiver() {}
	
	/**
	 * Stores the version current at construction; the pass arguments go into the Hash fields
	 * unchanged.
	 */
	public MsgInitReceiver(String userId, String userPass, String accessPass) {
		this.version = Version.VERSION;
		this.userId = userId;
		this.userPassHash = userPass;
		this.accessPassHash = accessPass;
	}
	
	//---------------------------------------------------------------------------------
	
	public String version;
	public String userId;
	public String userPassHash;
	public String accessPassHash;
	
	//---------------------------------------------------------------------------------
	
	@Override
	public String toString() { return TextUtil.toStringUtil(MsgInitReceiver.class, 
			"version", version, "userId", userId, "userPassHash", userPassHash == null ? null : "****",
			"accessPassHash", accessPassHash == null ? null : "****"); }
	
	@Override
	public int getType() { return TYPE; }
	
	//---------------------------------------------------------------------------------
	
	@Override
	void parse(byte[] bytes, int offset, int length) throws IllegalArgumentException {
		
		final int totalLength = length;
		
		// Each parseString call checks that its own prefix and text fit in what remains, so a
		// truncated body fails at the first string that does not fit.
		final Pair<String,Integer> strAndLen0 = parseString(bytes, offset, length);
		version = strAndLen0.arg1;
		offset += strAndLen0.arg2;
		length -= strAndLen0.arg2;
		
		final Pair<String,Integer> strAndLen1 = parseString(bytes, offset, length);
		userId = strAndLen1.arg1;
		offset += strAndLen1.arg2;
		length -= strAndLen1.arg2;
		
		final Pair<String,Integer> strAndLen2 = parseString(bytes, offset, length);
		userPassHash = strAndLen2.arg1;
		offset += strAndLen2.arg2;
		length -= strAndLen2.arg2;
		
		final Pair<String,Integer> strAndLen3 = parseString(bytes, offset, length);
		accessPassHash = strAndLen3.arg1;
		
		// After three strings are consumed, the fourth must fill the remaining bytes exactly.
		if(strAndLen3.arg2 != length) throw new IllegalArgumentException("parse failed : " + TextUtil.logFormat(totalLength, strAndLen0.arg2, strAndLen1.arg2, strAndLen2.arg2, strAndLen3.arg2));
		
	}
	
	@Override
	void writeTo(OutputStream os) throws IOException {
		
		final byte[] bytes0 = BytesUtil.str2bytes(version);
		final int len0 = bytes0.length;
		
		final byte[] bytes1 = BytesUtil.str2bytes(userId);
		final int len1 = bytes1.length;
		
		final byte[] bytes2 = BytesUtil.str2bytes(userPassHash);
		final int len2 = bytes2.length;
		
		final byte[] bytes3 = BytesUtil.str2bytes(accessPassHash);
		final int len3 = bytes3.length;
		
		// The body length is the four encoded string lengths plus 2 bytes per prefix; with strings
		// of 3, 2, 4 and 4 bytes it is 13+8 = 21.
		writeUint16To(len0+len1+len2+len3+(2*4), os);
		writeUint16To(len0, os);
		os.write(bytes0);
		writeUint16To(len1, os);
		os.write(bytes1);
		writeUint16To(len2, os);
		os.write(bytes2);
		writeUint16To(len3, os);
		os.write(bytes3);
		
	}
	
}
