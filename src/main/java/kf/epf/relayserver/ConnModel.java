/*
 * Wraps one accepted socket with buffered message streams, the time a message was last received,
 * and a close that runs only once. connId is used elsewhere as the key for connectors.
 */
package kf.epf.relayserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

import kf.epf.msg.MessageInputStream;
import kf.epf.msg.MessageOutputStream;
import kf.util.TextUtil;

import org.apache.log4j.Logger;

class ConnModel {
	
	ConnModel(Socket socket) throws IOException {
		this.socket = socket;
		// The id is the peer's port number, not a generated counter.
		this.connId = socket.getPort();
		this.mis = new MessageInputStream(new BufferedInputStream(socket.getInputStream()));
		this.mos = new MessageOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		// Starts at construction time, so a connection that has sent nothing yet is not treated as
		// stale at once.
		this.lastRecvTime = System.currentTimeMillis();
	}
	
	final int connId;
	private final Socket socket;
	final MessageInputStream mis;
	final MessageOutputStream mos;
	long lastRecvTime;
	private boolean closed;
	
	
	boolean isClosed() {
		return this.closed;
	}
	
	void close() {
		// Repeat calls return early; read loops use isClosed to tell a deliberate close from a
		// network failure.
		if (this.closed) {
			return;
		}
		this.closed = true;
		try {
			this.socket.close();
		} catch (IOException e) {
			logger.warn("close failed : " + this.socket, e);
		}
	}
	
	@Override
	public String toString() {
		return TextUtil.toStringUtil(ConnModel.class,
				"connId", connId, "socket", socket, "lastRecvTime", lastRecvTime, "closed", closed);
	}
	
	
	// ============================================================
	// logger
	// ============================================================
	private static final Logger logger = Logger.getLogger(ConnModel.class);
	
}
