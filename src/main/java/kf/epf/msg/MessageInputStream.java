/*
 * Reads framed messages from a byte stream: a 4-byte header holding the type and the body length,
 * then the body. readMessage picks the message class by type, fills it through its parse method
 * and turns parse errors into IOException. The header and body buffers are reused on every call,
 * so calls must not overlap.
 */
package kf.epf.msg;

import java.io.IOException;
import java.io.InputStream;

import kf.util.BytesUtil;
import kf.util.TextUtil;

import org.apache.log4j.Logger;

public class MessageInputStream {

	private final InputStream is;
	
	public MessageInputStream(InputStream is) { this.is = is; }
	
	//---------------------------------------------------------------------------------
	
	// header : type(2byte) length(2byte)
	// body : body (length bytes)
	
	private static final int MAX_BODYSIZE = 2048;
	
	private final byte[] bufHeader = new byte[4];
	private final byte[] bufBody = new byte[MAX_BODYSIZE]; 
	
	public Message readMessage() throws IOException {
		
		readBytes(bufHeader, 4);
		final int type = BytesUtil.bytesToUint16(bufHeader, 0, 2);
		final int length = BytesUtil.bytesToUint16(bufHeader, 2, 4);
		// Bodies over 2048 bytes are rejected before any body bytes are read.
		if(MAX_BODYSIZE < length) {
			logger.warn("illegal header : " + TextUtil.logFormat(type, length));
			throw new IOException("illegal header : " + TextUtil.logFormat(type, length));
		}
		
		// Unknown types still get an object, and the body is read below in either case, so the
		// stream stays aligned at the next header.
		final Message msg = newMessage(type);
		
		// read body
		readBytes(bufBody, length);
		
		// parse body
		try {
			msg.parse(bufBody, 0, length);
		}
		catch(IllegalArgumentException e) {
			logger.warn("msg parse failed : " + TextUtil.logFormat(type, length), e);
			throw new IOException(e.toString());
		}
		
		logger.debug("read message : " + msg);
		
		return msg;
		
	}
	
	private Message newMessage(int type) {
		
		switch (type) {
		case MsgAliveQuery.TYPE: return new MsgAliveQuery();
		case MsgAliveReply.TYPE: return new MsgAliveReply();
		
		case MsgConnectionShutdown.TYPE: return new MsgConnectionShutdown();
		
		case MsgInitConnector.TYPE: return new MsgInitConnector();
		case MsgInitReceiver.TYPE: return new MsgInitReceiver();
		case MsgInitResult.TYPE: return new MsgInitResult();
		
		case MsgSocketClose.TYPE: return new MsgSocketClose();
		case MsgSocketCloseMulti.TYPE: return new MsgSocketCloseMulti();
		case MsgSocketEof.TYPE: return new MsgSocketEof();
		case MsgSocketNew.TYPE: return new MsgSocketNew();
		case MsgSocketSenddata.TYPE: return new MsgSocketSenddata();
			
		default: 
			return new MsgUnknown(type);
		}
		
	}
	
	/**
	 * Loops because a single read may return fewer bytes than asked for; a negative result means
	 * the stream ended before len bytes arrived, and the exception reports how far reading got. A
	 * len of 0 reads nothing.
	 */
	private void readBytes(byte[] buf, int len) throws IOException {
		
		int current = 0;
		while(current < len) {
			
			final int read = is.read(buf, current, len - current);
			if(read < 0) throw new IOException("eof detected : len=" + len + ", current=" + current);
			
			current += read;
			
		}
		
	}
	
	//---------------------------------------------------------------------------------
	
	private static final Logger logger = Logger.getLogger(MessageInputStream.class);
	
}
