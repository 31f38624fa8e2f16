/*
 * Writes one message per call: the 2-byte type here, then the message's own writeTo supplies the
 * body length and the body, and the stream is flushed.
 */
package kf.epf.msg;

import java.io.IOException;
import java.io.OutputStream;

import kf.util.BytesUtil;

import org.apache.log4j.Logger;

public class MessageOutputStream {

	private final OutputStream os;
	
	public MessageOutputStream(OutputStream os) { this.os = os; }
	
	//---------------------------------------------------------------------------------
	
	// header : type(2byte) length(2byte)
	// body : body (length bytes)
	
	public synchronized void writeMessage(Message msg) throws IOException {
		
		logger.debug("write message : " + msg);
		
		// header
		BytesUtil.uint16ToBytes(msg.getType(), bufHeader, 0, 2);
		// Synchronization keeps frames from concurrent callers from interleaving and guards the
		// shared header buffer, of which only the first two bytes are used.
		os.write(bufHeader, 0, 2);  // only type
		msg.writeTo(os);
		
		os.flush();
		
	}
	
	//---------------------------------------------------------------------------------
	
	private final byte[] bufHeader = new byte[4];
	
	private static Logger logger = Logger.getLogger(MessageOutputStream.class);
	
}
