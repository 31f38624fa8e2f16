/*
 * Holds the shared state for one user's relay: at most one receiver connection, any number of
 * connector connections, and a map from each relayed socket id to the connector that opened it.
 * Every non-private method locks the model, and the model is also the monitor for waiting.
 * checkAliveConnReceiver and waitConnReceiverSet wait on it, while setConnReceiver and alive
 * replies call notifyAll. Removing either side closes its connection and sends the other side a
 * MsgSocketCloseMulti listing the lost socket ids. Data relayed to connectors is counted per day
 * and, once the daily size is exceeded, throttled to sizePerSec bytes per second.
 */
package kf.epf.relayserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kf.epf.msg.Message;
import kf.epf.msg.MsgAliveQuery;
import kf.epf.msg.MsgSocketClose;
import kf.epf.msg.MsgSocketCloseMulti;
import kf.epf.msg.MsgSocketNew;
import kf.epf.msg.MsgSocketSenddata;
import kf.util.TextUtil;
import kf.util.WaitUtil;

import org.apache.log4j.Logger;

class ConnWorkerModel {
	
	ConnWorkerModel(EpfRelayServerConfig conf) {
		// A sizePerSec of -1 turns limiting off, and sizePerDay is forced to -1 with it; that is
		// the value sendSockDataMsgToConnector tests.
		this.sizePerDay = (conf.sizePerSec == -1 ? -1 : conf.sizePerDay);
		this.sizePerSec = conf.sizePerSec;
		this.remainSizeSec = sizePerSec;
	}
	
	private final Map<Integer, ConnConnectorModel> cid2ConnConnector
			= new HashMap<Integer, ConnConnectorModel>();
	/**
	 * Kept in step with each connector's sidList: every id in a sidList maps back to that
	 * connector here.
	 */
	private final Map<Integer, ConnConnectorModel> sid2Conn
			= new HashMap<Integer, ConnConnectorModel>();
	private ConnModel connReceiver = null;
	private String passReceiver = null;
	/**
	 * Stays 0 until a receiver is removed, so checkAlive treats a model that never had a receiver
	 * as idle for over a day.
	 */
	private long closeTimeReceiver = 0;
	private final Waiting waitingAlive = new Waiting();
	private final long sizePerDay;
	private final int sizePerSec;
	private int remainSizeSec;
	
	/**
	 * Random value of length 32, sent to both sides in their MsgInitResult.
	 */
	final String seed = TextUtil.randomStr(32);
	
	/**
	 * Bytes relayed to connectors in the current day window; it is reported in alive replies
	 * together with bandlimiting.
	 */
	long sizeDay = 0;
	
	boolean bandlimiting = false;
	private long startTimeSec = 0;
	long nextTimeDay = 0;
	
	private static class ConnConnectorModel {
		
		ConnConnectorModel(ConnModel conn, String accessPass) {
			this.conn = conn;
			this.accessPass = accessPass;
		}
		
		final ConnModel conn;
		final String accessPass;
		
		final List<Integer> sidList = new ArrayList<Integer>();
	}
	
	private static class Waiting {
		boolean notified = false;
	}
	
	
	synchronized boolean addConnConnector(ConnModel conn, String accessPass) {
		
		int connId = conn.connId;
		// A reused connId replaces the old entry: the old connection is closed and its sockets are
		// released first.
		if (cid2ConnConnector.containsKey(connId)) {
			removeConnConnector(connId);
		}
		
		// connReceiverが接続済みの場合
		if (this.connReceiver != null) {
			// passReceiverと一致しなければ拒否する.
			if (! accessPass.equals(this.passReceiver)) {
				return false;
			}
		}
		
		ConnConnectorModel connConnector = new ConnConnectorModel(conn, accessPass);
		cid2ConnConnector.put(connId, connConnector);
		
		return true;
	}
	
	synchronized void removeConnConnector(int connId) {
		ConnConnectorModel connConnector = cid2ConnConnector.remove(connId);
		if (connConnector == null) {
			return;
		}
		
		connConnector.conn.close();
		// No MsgSocketCloseMulti is sent when no receiver is attached, because writeMessage
		// returns false for a null connection.
		sid2Conn.keySet().removeAll(connConnector.sidList);
		
		if (! connConnector.sidList.isEmpty()) {
			Message msg = new MsgSocketCloseMulti(connConnector.sidList);
			writeMessage(connReceiver, msg);
		}
	}
	
	synchronized boolean setConnReceiver(ConnModel conn, String accessPass) {
		
		// connReceiverが既に生存していれば拒否する.
		if (checkAliveConnReceiver()) {
			return false;
		}
		
		removeConnReceiver();
		
		connReceiver = conn;
		// Wakes any connector thread blocked in waitConnReceiverSet.
		notifyAll();
		
		if (accessPass.equals(this.passReceiver)) {
			// 一致.
			return true;
		}
		
		// accessPassを更新.
		passReceiver = accessPass;
		
		// cid2ConnConnectorのうち.
		// accessPassが一致しないコネクタを削除する
		ConnConnectorModel[] connConnectors = getConnConnectors();
		for (ConnConnectorModel connConnector : connConnectors) {
			if (! connConnector.accessPass.equals(accessPass)) {
				removeConnConnector(connConnector.conn.connId);
			}
		}
		
		return true;
	}
	
	private boolean checkAliveConnReceiver() {
		
		if (connReceiver == null) {
			return false;
		}

		Message msgAlive = new MsgAliveQuery();
		
		boolean sendAlive = writeMessage(connReceiver, msgAlive);
		if (! sendAlive) {
			return false;
		}
		
		// Reset before waiting, so that an earlier reply is not taken as the answer to this query.
		this.waitingAlive.notified = false;
		try {
			// 20 sec. Waiting on this model frees its lock, so the receiver's thread can go on
			// relaying and read the reply.
			long endTime = System.currentTimeMillis() + 20 * 1000L;
			long rest = 20 * 1000L;
			while (! this.waitingAlive.notified && 0 < rest) {
				this.wait(rest);
				// The remaining time is recomputed after each wake, because notifyAll also fires
				// for other reasons; the total wait stays within 20 seconds.
				rest = endTime - System.currentTimeMillis();
			}
		} catch (InterruptedException e) {
			logger.warn("interrupted", e);
		}
		
		return this.waitingAlive.notified;
	}
	
	synchronized void removeConnReceiver() {
		
		if (this.connReceiver == null) {
			return;
		}
		
		this.connReceiver.close();
		this.connReceiver = null;
		passReceiver = null;
		// Starts the grace periods that checkAlive measures: after one minute without a receiver
		// every connector is removed, and after one day checkAlive reports the model as dead.
		closeTimeReceiver = System.currentTimeMillis();
		
		for (ConnConnectorModel connConnector : getConnConnectors()) {
			
			if (! connConnector.sidList.isEmpty()) {
				Message msg = new MsgSocketCloseMulti(connConnector.sidList);
				this.writeMessage(connConnector.conn, msg);
				// Unlike removeConnConnector, this keeps the connector connected and clears only
				// its socket ids.
				sid2Conn.keySet().removeAll(connConnector.sidList);
				connConnector.sidList.clear();
			}
		}
	}
	
	synchronized boolean checkAlive() {
		// Returns false only when no receiver has been attached for over a day. Otherwise it
		// closes any receiver or connector that has been silent for over a minute and returns
		// true.
		long aliveTime1day = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
		long aliveTime1min = System.currentTimeMillis() - 60 * 1000L;
		
		// connRecv
		if (connReceiver == null) {
			if (closeTimeReceiver < aliveTime1day) {
				// Reccver停止後1日以上経過しているので削除対象.
				removeAllConn();
				return false;
			}
			
			if (closeTimeReceiver < aliveTime1min) {
				// closeAll.
				removeAllConn();
			}
		}
		else {
			if (connReceiver.lastRecvTime < aliveTime1min) {
				removeConnReceiver();
			}
		}
		
		// connConnector
		ConnConnectorModel[] connConnectors = getConnConnectors();
		for (ConnConnectorModel connConnector : connConnectors) {
			if (connConnector.conn.lastRecvTime < aliveTime1min) {
				removeConnConnector(connConnector.conn.connId);
			}
		}
		return true;
	}
	
	void notifyAliveReplyConnReceiver() {
		synchronized (this) {
			this.waitingAlive.notified = true;
			this.notifyAll();
		}
	}
	
	synchronized void addSocketAndSendNew(MsgSocketNew msg, int connId) {
		
		ConnConnectorModel connConnector = cid2ConnConnector.get(connId);
		if (connConnector == null) {
			return;
		}
		
		int sockId = msg.socketId;
		
		// A repeated socket id is unregistered first so that it is not listed twice.
		if (connConnector.sidList.contains(sockId)) {
			removeSocket(sockId);
		}
		
		connConnector.sidList.add(sockId);
		sid2Conn.put(sockId, connConnector);
		
		// May block up to 20 seconds while waiting for a receiver; if none appears, the whole
		// connector is removed, not just this socket.
		if (waitConnReceiverSet()) {
			writeMessage(connReceiver, msg);
		}
		else {
			removeConnConnector(connId);
		}
	}
	
	/**
	 * @return boolean return 'true' if connRecever acquired.  
	 */
	private boolean waitConnReceiverSet() {
		
		if (connReceiver != null) {
			return true;
		}
		
		try {
			// A single timed wait: any notifyAll on the model, such as an alive reply, can end it
			// early, after which connReceiver is checked only once.
			this.wait(20000L);
		} catch (InterruptedException e) {
			logger.warn("interrupted", e);
		}
		
		if (connReceiver != null) {
			notifyAll();
			return true;
		}
		return false;
	}
	
	synchronized void removeSocket(int sockId) {
		
		ConnConnectorModel connConnector = sid2Conn.remove(sockId);
		if (connConnector == null) {
			return;
		}
		
		// Boxed so that List.remove(Object) removes the value instead of the element at index
		// sockId.
		connConnector.sidList.remove(new Integer(sockId));
	}
	
	/**
	 * @return boolean return 'false' if disconnected.  
	 */
	synchronized boolean sendSockMsgToReceiver(Message msg, int sockId) {
		
		// With no receiver, the message is dropped and the owning connector is told that the
		// socket is closed.
		if (this.connReceiver == null) {
			ConnConnectorModel connConnector = sid2Conn.get(sockId);
			
			if (connConnector != null) {
				Message msgClose = new MsgSocketClose(sockId);
				writeMessage(connConnector.conn, msgClose);
			}
			return false;
		}
		
		writeMessage(this.connReceiver, msg);
		return true;
	}
	
	/**
	 * @return boolean return 'false' if disconnected.  
	 */
	synchronized boolean sendSockMsgToConnector(Message msg, int sockId) {
		
		ConnConnectorModel connConnector = sid2Conn.get(sockId);
		
		// For an unknown socket id, the receiver is told to close that socket instead.
		if (connConnector == null) {
			Message msgClose = new MsgSocketClose(sockId);
			writeMessage(this.connReceiver, msgClose);
			return false;
		}
		
		writeMessage(connConnector.conn, msg);
		return true;
	}
	
	synchronized void sendSockDataMsgToConnector(MsgSocketSenddata msgData) {
		
		if (sizePerDay == -1) {
			sendSockDataMsgToConnectorInternal(msgData);
			return;
		}
		
		long time = System.currentTimeMillis();
		
		// -- check day --
		if (nextTimeDay <= time) {
			// clear daily size
			sizeDay = 0;
			bandlimiting = false;
			
			// next day
			nextTimeDay = new Date().getTime() + 24 * 60 * 60 * 1000L;
		}
		
		if (! bandlimiting) {
			sendSockDataMsgToConnectorInternal(msgData);
			// Limiting starts only after a send pushes sizeDay past sizePerDay, so the message
			// that crosses the limit is still sent whole.
			bandlimiting = (this.sizePerDay < this.sizeDay);
			return;
		}
		
		while (true) {
			// Truncates to the start of the current second; when a new second begins,
			// remainSizeSec is refilled.
			long startTime = time / 1000 * 1000;
			if (this.startTimeSec != startTime) {
				// sec changed
				this.startTimeSec = startTime;
				this.remainSizeSec = this.sizePerSec;
			}
			
			if (msgData.length <= remainSizeSec) {
				sendSockDataMsgToConnectorInternal(msgData);
				return;
			}
			
			// The message object itself is split: with remainSizeSec 300 and length 1000, 300
			// bytes go now, then after the wait the offset advances by 300 and the next pass
			// handles the remaining 700.
			int sizeThisSec = remainSizeSec;
			int sizeRest = msgData.length - remainSizeSec;
			msgData.length = sizeThisSec;
			
			boolean result = sendSockDataMsgToConnectorInternal(msgData);
			if (! result) return;
			
			// Waits until one second after startTimeSec, measured from the time of this pass.
			WaitUtil.wait(this, (this.startTimeSec + 1000L - time));
			
			msgData.offset += sizeThisSec;
			msgData.length = sizeRest;
			
			time = System.currentTimeMillis();
		}
	}
	
	/**
	 * @return boolean return 'false' if disconnected.  
	 */
	private boolean sendSockDataMsgToConnectorInternal(MsgSocketSenddata msgData) {
		
		int sockId = msgData.socketId;
		
		boolean result = sendSockMsgToConnector(msgData, sockId);
		if (result) {
			// Counted only when the data reached a connector.
			this.sizeDay += msgData.length;
			this.remainSizeSec -= msgData.length;
		}
		return result;
	}
	
	private void removeConn(int connId) {
		if (this.connReceiver != null && this.connReceiver.connId == connId) {
			removeConnReceiver();
		}
		else {
			removeConnConnector(connId);
		}
	}
	
	private void removeAllConn() {
		removeConnReceiver();
		
		ConnConnectorModel[] connConnectors = getConnConnectors();
		for (ConnConnectorModel connConnector : connConnectors) {
			removeConnConnector(connConnector.conn.connId);
		}
	}
	
	/**
	 * @return boolean return 'false' if disconnected.  
	 */
	private boolean writeMessage(ConnModel conn, Message msg) {
		
		if (conn == null) {
			return false;
		}
		
		try {
			conn.mos.writeMessage(msg);
			return true;
		} catch (IOException e) {
			conn.close();
			// A failed write closes the connection and removes it, either as the receiver or as a
			// connector depending on its connId.
			removeConn(conn.connId);
		}
		
		return false;
	}
	
	private ConnConnectorModel[] getConnConnectors() {
		// Returns a copy, so callers can remove connectors while looping over it.
		return cid2ConnConnector.values().toArray(
				new ConnConnectorModel[cid2ConnConnector.size()]);
	}
	
	
	// ============================================================
	// logger
	// ============================================================
	private static final Logger logger = Logger.getLogger(ConnWorkerModel.class);
	
}
