/*
 * Runs the read loop for one connector connection once its init handshake has succeeded. Each
 * message refreshes lastRecvTime. Alive queries are answered with the day's relayed size and the
 * band-limit flag. New-socket requests are registered in the shared ConnWorkerModel, and socket
 * data, EOF and close messages are forwarded to the receiver. The loop ends only through an
 * exception, which removes this connector from the model unless the connection was already closed.
 */
package kf.epf.relayserver;

import java.io.IOException;

import kf.epf.msg.Message;
import kf.epf.msg.MessageInputStream;
import kf.epf.msg.MsgAliveQuery;
import kf.epf.msg.MsgAliveReply;
import kf.epf.msg.MsgSocketClose;
import kf.epf.msg.MsgSocketEof;
import kf.epf.msg.MsgSocketNew;
import kf.epf.msg.MsgSocketSenddata;

import org.apache.log4j.Logger;

class ConnConnectorWorker
		implements Runnable {
	
	ConnConnectorWorker(ConnWorkerModel model, ConnModel conn) {
		this.model = model;
		this.conn = conn;
	}
	
	private final ConnWorkerModel model;
	private final ConnModel conn;
	
	
	@Override
	public void run() {
		
		MessageInputStream mis = conn.mis;
		
		try {
			while (true) {
				Message msg = mis.readMessage();
				// Updated before dispatch, so that the model's checkAlive counts any message, even
				// an ignored one, as a sign of life.
				conn.lastRecvTime = System.currentTimeMillis();
				
				switch(msg.getType()) {
				case MsgAliveQuery.TYPE:
					conn.mos.writeMessage(new MsgAliveReply(model.sizeDay, model.bandlimiting));
					break;
				case MsgAliveReply.TYPE:
					// nop
					break;
				case MsgSocketNew.TYPE: {
					model.addSocketAndSendNew((MsgSocketNew)msg, conn.connId);
					break;
				}
				case MsgSocketClose.TYPE: {
					MsgSocketClose msgClose = (MsgSocketClose) msg;
					// The close is forwarded first, and only then is the socket id mapping
					// dropped.
					model.sendSockMsgToReceiver(msgClose, msgClose.socketId);
					model.removeSocket(msgClose.socketId);
					break;
				}
				case MsgSocketSenddata.TYPE: {
					MsgSocketSenddata msgData = (MsgSocketSenddata) msg;
					model.sendSockMsgToReceiver(msgData, msgData.socketId);
					break;
				}
				case MsgSocketEof.TYPE: {
					MsgSocketEof msgEof = (MsgSocketEof) msg;
					model.sendSockMsgToReceiver(msgEof, msgEof.socketId);
					break;
				}
				default: {
					logger.warn("ignored message : " + msg);
					break;
				}
				} // end of switch
			}
		}
		catch (IOException e) {
			// An IOException on an already closed connection follows from a close made elsewhere,
			// so it is neither logged nor removed again.
			if (! conn.isClosed()) {
				logger.warn("io error occurred : " + conn, e);
				this.model.removeConnConnector(this.conn.connId);
			}
		}
		catch (Throwable e) {
			logger.warn("error occurred : " + conn, e);
			this.model.removeConnConnector(this.conn.connId);
		}
	}
	
	
	// ============================================================
	// logger
	// ============================================================
	private static final Logger logger = Logger.getLogger(ConnConnectorWorker.class);
	
}
