/*
 * Starts the connector: main builds the config, and the constructor gives the UI a wrapped model,
 * opens local listening ports and connects to the relay. A successful login creates a Forwarder
 * that owns the socket, and each acceptor is then pointed at it and at the connection id. When the
 * forwarder reports closure, connectionClosed clears that state so a later connect can attach a
 * new one. The synchronized methods guard forwarder, connId and the port map.
 */
package kf.epf.connector;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kf.epf.IConstants;
import kf.epf.IllegalConfigException;
import kf.epf.Version;
import kf.epf.clientutil.Forwarder;
import kf.epf.clientutil.IFowarderListener;
import kf.epf.msg.Message;
import kf.epf.msg.MessageInputStream;
import kf.epf.msg.MessageOutputStream;
import kf.epf.msg.MsgInitConnector;
import kf.epf.msg.MsgInitResult;
import kf.util.HashUtil;
import kf.util.KfProperties;
import kf.util.MapUtil;
import kf.util.TextUtil;
import kf.util.WaitUtil;
import kf.util.net.Address;
import kf.util.net.SocketUtil;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class EpfConnector implements IConnectorModel, IFowarderListener {

	private final EpfConnectorConfig conf;
	private final EpfConnectorUI ui;
	private Forwarder forwarder;
	private int connId;
	/**
	 * Maps each open local port to its acceptor, so the key set is the current port list.
	 */
	private Map<Integer, EpfConnectorAcceptor> port2Acceptor = new HashMap<Integer, EpfConnectorAcceptor>();
	private static final Logger logger = Logger.getLogger(EpfConnector.class);

	public static void main(String args[]) {
		Map<String, String> options = TextUtil.parseOptions(args);

		String logConfFile = options.get("-l");
		if (logConfFile != null) {
			DOMConfigurator.configure(logConfFile);
		}

		String versionFilePath = MapUtil.getStrValue(options, "-v", null);
		Version.loadVersionFile(versionFilePath);

		String confFilePath = MapUtil.getStrValue(options, "-c",
				"epf.properties");
		EpfConnectorUI ui = new EpfConnectorUI();

		KfProperties props;
		try {
			props = KfProperties.loadConfig(confFilePath);
		} catch (IOException e1) {
			logger.warn("config file cannot read : " + confFilePath, e1);
			ui.configNotFound(confFilePath);
			// When the config is missing or invalid, the message is shown, the process waits five
			// seconds, and main returns without opening ports or connecting.
			WaitUtil.sleep(5000);
			return;
		}

		EpfConnectorConfig conf;
		try {
			conf = new EpfConnectorConfig(props);
		} catch (IllegalConfigException e) {
			logger.warn("illegal config : " + e.key, e);
			ui.configErrorOccurred(e.key);
			WaitUtil.sleep(5000);
			return;
		}
		logger.info("config : " + conf);

		new EpfConnector(ui, conf);
	}

	private EpfConnector(EpfConnectorUI ui, EpfConnectorConfig conf) {
		this.ui = ui;
		this.conf = conf;
		// The UI gets the wrapper, so connects and port changes it starts go through the wrapper's
		// queue, while the two calls below run directly on this thread.
		ui.setModel(new ConnectorModelWrapper(this));
		// Ports are opened before connecting, so the acceptors start with a null forwarder and
		// receive one when connect succeeds.
		setPortList(conf.portList);
		connect();
	}

	@Override
	public EpfConnectorConfig getConfig() {
		return conf;
	}

	@Override
	public synchronized List<Integer> getPortList() {
		List<Integer> result = new ArrayList<Integer>();
		for (int port : port2Acceptor.keySet()) {
			result.add(port);
		}
		Collections.sort(result);
		return result;
	}

	@Override
	public synchronized void connect() {
		// A non-null forwarder means a live connection, so extra connect calls, such as queued
		// reconnects, return without doing anything.
		if (forwarder != null) {
			return;
		}

		Socket sock = null;
		try {
			sock = SocketUtil.connectTo(conf.addrRelay, conf.addrProxy,
					null);
			InputStream is = new BufferedInputStream(sock.getInputStream());
			MessageInputStream mis = new MessageInputStream(is);

			MessageOutputStream mos = new MessageOutputStream(
					new BufferedOutputStream(sock.getOutputStream()));
			Message msg = sendInit(mis, mos);

			// Any reply that is not an init result fails the login, and the finally block then
			// closes the socket.
			if (msg.getType() != MsgInitResult.TYPE) {
				logger.warn("illegal msg : " + msg);
				ui.loginFailed(IConstants.STATUS_ERROR_ILLEGALDETECTED);
				return;
			}

			MsgInitResult initResult = (MsgInitResult) msg;

			if (initResult.state != IConstants.STATUS_SUCCESS) {
				logger.warn("init failed : " + initResult.state);
				ui.loginFailed(initResult.state);
				return;
			}

			// From here the forwarder owns the socket, so the finally block leaves it open.
			forwarder = new Forwarder(sock, is, this, getCipherKey(initResult),
					null, true);

			connId = initResult.connId;
			// Existing acceptors are rebound, so clients accepted from now on are relayed under
			// the new connId.
			for (EpfConnectorAcceptor acceptor : port2Acceptor.values()) {
				acceptor.setForwarder(forwarder, connId);
			}
			ui.connected();
		} catch (IOException e) {
			logger.warn("io error occurred ", e);
			ui.connectFailed();
		} finally {
			// Without a forwarder the socket has no owner, so it is closed here.
			if (forwarder == null && sock != null) {
				try {
					sock.close();
				} catch (IOException e) {
					logger.warn("close failed : " + sock, e);
				}
			}
		}
	}

	private Message sendInit(MessageInputStream mis, MessageOutputStream mos)
			throws IOException {
		String accessPass = HashUtil.hashStr16(conf.accessPass);

		Message msg = new MsgInitConnector(conf.userId, accessPass);
		logger.info("write init msg : " + msg);
		mos.writeMessage(msg);

		Message msgRead = mis.readMessage();
		logger.info("read init msg : " + msgRead);

		return msgRead;
	}

	private String getCipherKey(MsgInitResult loginResult) {
		// An empty seed gives a null key. Otherwise the key is the plain password followed by the
		// seed, so password "pw" and seed "x1" give "pwx1".
		if ("".equals(loginResult.seed)) {
			return null;
		}
		return conf.accessPass + loginResult.seed;
	}

	@Override
	public synchronized void setPortList(List<Integer> portList) {
		List<Integer> newPortList = new ArrayList<Integer>();// 新規にポートオープン
		List<Integer> closePortList = new ArrayList<Integer>();
		List<Integer> failedPortList = new ArrayList<Integer>();

		// This is a live view of the map's keys, and ports are removed only after both difference
		// lists have been built.
		Collection<Integer> portListCurrent = port2Acceptor.keySet();

		// Example: current ports {80, 8080} and a request of [8080, 9000, 9000] give newPortList
		// [9000] and closePortList [80]. The contains checks keep each duplicate only once.
		for (int port : portList) {
			if (!portListCurrent.contains(port)) {
				if (!newPortList.contains(port)) {
					newPortList.add(port);
				}
			}
		}

		for (int port : portListCurrent) {
			if (!portList.contains(port)) {
				if (!closePortList.contains(port)) {
					closePortList.add(port);
				}
			}
		}

		for (int port : closePortList) {
			EpfConnectorAcceptor acceptor = port2Acceptor.get(port);
			if (acceptor != null) {
				acceptor.terminate();
				port2Acceptor.remove(port);
			}
		}

		String hostLocal = conf.hostLocal;
		for (int port : newPortList) {
			Address addr = new Address(hostLocal, port);
			try {
				EpfConnectorAcceptor acceptor = new EpfConnectorAcceptor(addr);
				acceptor.setForwarder(forwarder, connId);
				port2Acceptor.put(port, acceptor);
			} catch (IOException e) {
				failedPortList.add(port);
			}
		}

		if (!failedPortList.isEmpty()) {
			ui.portOpenFailed(failedPortList);
		}

		ui.portListChanged(getPortList());
	}

	@Override
	public synchronized void connectionClosed(int cause) {
		// Clearing the forwarder lets the next connect pass its guard; until then, acceptors close
		// any incoming clients.
		forwarder = null;
		connId = 0;
		for (EpfConnectorAcceptor acceptor : port2Acceptor.values()) {
			acceptor.setForwarder(forwarder, connId);
		}
		ui.connectionClosed(cause);
	}

	@Override
	public void dataSizeChanged(long dataSize, boolean bandlimiting) {
		ui.dataSizeChanged(dataSize, bandlimiting);
	}
}
