package kf.epf.relayserver;

import java.io.IOException;

import kf.epf.msg.Message;
import kf.epf.msg.MessageInputStream;
import kf.epf.msg.MsgAliveReply;
import kf.epf.msg.MsgSocketClose;
import kf.epf.msg.MsgSocketEof;
import kf.epf.msg.MsgSocketSenddata;

import org.apache.log4j.Logger;

class ConnReceiverWorker
		implements Runnable {
	
	ConnReceiverWorker(ConnWorkerModel model, ConnModel conn) {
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
				conn.lastRecvTime = System.currentTimeMillis();
				
				int type = msg.getType();
				switch(type) {
				case 11: // alive query
					conn.mos.writeMessage(new MsgAliveReply());
					break;
				case 12: // alive reply
					model.notifyAliveReplyConnRecver();
					break;
				case 41: { // socket close
					MsgSocketClose msgClose = (MsgSocketClose) msg;
					model.sendSockMsgToConnector(msgClose, msgClose.socketId);
					model.removeSocket(msgClose.socketId);
					break;
				}
				case 45: { // socket data
					MsgSocketSenddata msgData = (MsgSocketSenddata) msg;
					model.sendSockDataMsgToConnector(msgData);
					break;
				}
				case 43: { // socket eof
					MsgSocketEof msgEof = (MsgSocketEof) msg;
					model.sendSockMsgToConnector(msgEof, msgEof.socketId);
					break;
				}
				default: {
					logger.warn("ignored message : " + msg);
				}
				} // end of switch
			}
		}
		catch (IOException e) {
			if (! conn.isClosed()) {
				logger.warn("io error occurred : " + conn, e);
				this.model.removeConnReceiver();
			}
		}
		catch (Throwable e) {
			logger.warn("error occurred : " + conn, e);
			this.model.removeConnReceiver();
		}
	}
	
	
	// ============================================================
	// logger
	// ============================================================
	private static final Logger logger = Logger.getLogger(ConnReceiverWorker.class);
	
}
