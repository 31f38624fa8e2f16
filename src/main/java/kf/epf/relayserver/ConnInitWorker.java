/*
 * Handles the first message on a newly accepted socket, on a thread the constructor starts. A
 * connector init is attached to a model by user id and access pass. A receiver init is first
 * checked by AccountChecker and then attached to the user's model. On success the client gets a
 * MsgInitResult carrying the model seed, and the same thread is renamed and runs the connector or
 * receiver read loop. On failure a result status is sent and the connection is closed.
 */
package kf.epf.relayserver;

import java.io.IOException;
import java.net.Socket;

import kf.epf.IConstants;
import kf.epf.msg.Message;
import kf.epf.msg.MsgInitConnector;
import kf.epf.msg.MsgInitReceiver;
import kf.epf.msg.MsgInitResult;

import org.apache.log4j.Logger;

class ConnInitWorker
		implements Runnable, IConstants {
	
	ConnInitWorker(Socket sock, ConnWorkerModelHolder mh, EpfRelayServerConfig conf)
			throws IOException {
		conn = new ConnModel(sock);
		this.mh = mh;
		checker = new AccountChecker(conf);
		
		// All fields are assigned before the thread starts, because run may begin before the
		// constructor returns.
		new Thread(this, (ConnInitWorker.class.getSimpleName() + "#" + conn.connId)).start();
	}
	
	private final ConnModel conn;
	private final ConnWorkerModelHolder mh;
	private final AccountChecker checker;
	
	
	@Override
	public void run() {
		
		Message msg = readMessage();
		if (msg == null) {
			// readMessage has already closed the connection after an IO error.
			return;
		}
		
		int type = msg.getType();
		if (type == MsgInitConnector.TYPE) {
			// connector
			
			MsgInitConnector msgInit = (MsgInitConnector) msg;
			String userId = msgInit.userId;
			String accessPass = msgInit.accessPass;
			
			ConnWorkerModel model = this.mh.getModelAndSetConnector(userId, conn, accessPass);
			if (model == null) {
				Message msgResult = new MsgInitResult(STATUS_FAILURE, conn.connId);
				writeMessage(msgResult);
				conn.close();
				return;
			}
			else {
				Message msgResult = new MsgInitResult(STATUS_SUCCESS, conn.connId, model.seed);
				if (! writeMessage(msgResult)) {
					// When the result cannot be written, writeMessage has closed the connection,
					// so no worker loop is started.
					return;
				}
			}
			
			ConnConnectorWorker worker = new ConnConnectorWorker(model, conn);
			
			// init end.
			Thread.currentThread().setName(ConnConnectorWorker.class.getSimpleName() + "#" + conn.connId);
			// run is called directly, so the read loop continues on this same thread instead of a
			// new one.
			worker.run();
			
		}
		else if (type == MsgInitReceiver.TYPE) {
			// receiver
			
			MsgInitReceiver msgInit = (MsgInitReceiver) msg;
			String userId = msgInit.userId;
			String userPassHash = msgInit.userPassHash;
			
			int loginStatus = checker.checkAccount(userId, userPassHash);
			// Failure and internal-error statuses from the checker are passed to the client
			// unchanged.
			if (loginStatus != STATUS_SUCCESS) {
				Message msgResult = new MsgInitResult(loginStatus, conn.connId);
				writeMessage(msgResult);
				conn.close();
				return;
			}
			
			String accessPassHash = msgInit.accessPassHash;
			
			ConnWorkerModel model = this.mh.getModelAndSetReceiver(userId, conn, accessPassHash);
			if (model == null) {
				Message msgResult = new MsgInitResult(STATUS_FAILURE_ALREADYLOGIN, conn.connId);
				writeMessage(msgResult);
				conn.close();
				return;
			}
			else {
				Message msgResult = new MsgInitResult(STATUS_SUCCESS, conn.connId, model.seed);
				if (! writeMessage(msgResult)) {
					return;
				}
			}
			
			ConnReceiverWorker worker = new ConnReceiverWorker(model, conn);
			
			// init end.
			Thread.currentThread().setName(ConnReceiverWorker.class.getSimpleName() + "#" + conn.connId);
			worker.run();
		}
		else {
			// Any first message other than the two init types is rejected without a reply.
			logger.warn("illegal message : " + msg);
			conn.close();
		}
	}
	
	
	// ============================================================
	// private methods
	// ============================================================
	private Message readMessage() {
		// Returns null after an IO error, with the connection already closed.
		try {
			return conn.mis.readMessage();
		} catch (IOException e) {
			logger.warn("io error occurred", e);
			conn.close();
		}
		return null;
	}
	
	/**
	 * Returns false after closing the connection when the write fails.
	 */
	private boolean writeMessage(Message msg) {
		try {
			conn.mos.writeMessage(msg);
			return true;
		} catch (IOException e) {
			logger.warn("io error occurred", e);
			conn.close();
		}
		return false;
	}
	
	
	// ============================================================
	// logger
	// ============================================================
	private static final Logger logger = Logger.getLogger(ConnInitWorker.class);
	
}
