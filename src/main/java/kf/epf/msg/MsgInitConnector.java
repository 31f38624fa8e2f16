/*
 * Message type 31 carrying three length-prefixed strings in order: version, userId and accessPass.
 * writeTo emits the total body length, then each string as a 2-byte length followed by its bytes.
 * parse walks the same layout, moving offset forward and shrinking length after each string.
 * toString hides accessPass behind asterisks.
 */
package kf.epf.msg;

import java.io.IOException;
import java.io.OutputStream;

import kf.epf.Version;
import kf.util.BytesUtil;
import kf.util.Pair;
import kf.util.TextUtil;

public class MsgInitConnector extends Message {

	public static final int TYPE = 31;
	
	//---------------------------------------------------------------------------------
	
	public MsgInitConnector() {}
	
	/**
	 * Takes the version from Version.VERSION as it stands at construction time.
	 */
	public MsgInitConnector(String userId, String accessPass) {
		this.version = Version.VERSION;
		this.userId = userId;
		this.accessPass = accessPass;
	}
	
	//---------------------------------------------------------------------------------
	
	public String version;
	public String userId;
	public String accessPass;
	
	//---------------------------------------------------------------------------------
	
	@Override
	public String toString() { return TextUtil.toStringUtil(MsgInitConnector.class, 
			"version", version, "userId", userId, "accessPassHash", accessPass == null ? null : "****"); }
	
	@Override
	public int getType() { return TYPE; }
	
	//---------------------------------------------------------------------------------
	
	@Override
	void parse(byte[] bytes, int offset, int length) throws IllegalArgumentException {
		
		final int totalLength = length;
		
		final Pair<String,Integer> strAndLen0 = parseString(bytes, offset, length);
		version = strAndLen0.arg1;
		offset += strAndLen0.arg2;
		length -= strAndLen0.arg2;
		
		final Pair<String,Integer> strAndLen1 = parseString(bytes, offset, length);
		userId = strAndLen1.arg1;
		offset += strAndLen1.arg2;
		length -= strAndLen1.arg2;
		
		final Pair<String,Integer> strAndLen2 = parseString(bytes, offset, length);
		accessPass = strAndLen2.arg1;
		
		// The last string must use exactly the bytes that are left, so trailing bytes fail the
		// parse; shortfalls in earlier strings are caught inside parseString.
		if(strAndLen2.arg2 != length) throw new IllegalArgumentException("parse failed : " + TextUtil.logFormat(totalLength, strAndLen0.arg2, strAndLen1.arg2, strAndLen2.arg2));
		
	}
	
	@Override
	void writeTo(OutputStream os) throws IOException {
		
		final byte[] bytes0 = BytesUtil.str2bytes(version);
		final int len0 = bytes0.length;
		
		final byte[] bytes1 = BytesUtil.str2bytes(userId);
		final int len1 = bytes1.length;
		
		final byte[] bytes2 = BytesUtil.str2bytes(accessPass);
		final int len2 = bytes2.length;
		
		// Sizes come from encoded byte lengths, not character counts; for version "1.0", userId
		// "ab" and accessPass "xyz" the body length is 3+2+3+6 = 14.
		writeUint16To(len0+len1+len2+(2*3), os);
		writeUint16To(len0, os);
		os.write(bytes0);
		writeUint16To(len1, os);
		os.write(bytes1);
		writeUint16To(len2, os);
		os.write(bytes2);
		
	}
	
}
