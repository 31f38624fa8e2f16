/*
 * Listens on one local address and accepts clients on its own thread. Each client goes to the
 * current forwarder under an id built from the connection id and the client's port, or is closed
 * when no forwarder is set. The connector swaps the forwarder through setForwarder. It stops the
 * acceptor with terminate, which closes the sockets it registered with the forwarder and then the
 * server socket.
 */
package kf.epf.connector;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import kf.epf.clientutil.Forwarder;
import kf.util.NumberUtil;
import kf.util.net.Address;

import org.apache.log4j.Logger;

class EpfConnectorAcceptor implements Runnable {

	private final ServerSocket ssocket;
	private Forwarder forwarder;
	private int connId;

	private boolean terminated;
	/**
	 * Holds the ids of sockets given to the current forwarder. It is cleared whenever the
	 * forwarder changes, so terminate closes only sockets of the current connection.
	 */
	private final List<Integer> sidList = new ArrayList<Integer>();
	private static final Logger logger = Logger
			.getLogger(EpfConnectorAcceptor.class);

	EpfConnectorAcceptor(Address addr) throws IOException {
		ssocket = new ServerSocket();
		SocketAddress sa = new InetSocketAddress(addr.host, addr.port);
		// Binding in the constructor means a port already in use fails here with IOException,
		// before the thread starts.
		ssocket.bind(sa);
		logger.info("server socket : " + ssocket);
		Thread thread = new Thread(this, EpfConnectorAcceptor.class
				.getSimpleName()
				+ "#" + addr.port);
		thread.start();
	}

	synchronized void setForwarder(Forwarder forwarder, int connId) {
		this.forwarder = forwarder;
		this.connId = connId;
		sidList.clear();
	}

	synchronized void terminate() {
		if (terminated) {
			return;
		}
		terminated = true;

		if (forwarder != null) {
			forwarder.closeSockets(sidList);
		}
		forwarder = null;
		connId = 0;

		try {
			// Closing the server socket makes a blocked accept throw; the exception is logged, and
			// the loop then tests terminated again.
			ssocket.close();
		} catch (IOException e) {
			logger.warn("close failed : " + ssocket, e);
		}
	}

	public void run() {
		while (!terminated) {
			try {
				Socket socket = ssocket.accept();
				logger.info("connected : " + socket);

				synchronized (this) {
					if (forwarder != null) {
						int sockId = NumberUtil.concat(connId, socket.getPort());
						sidList.add(sockId);
						forwarder.addSocket(sockId, socket);
					} else {
						// With no forwarder the client is closed and the loop goes on, so the
						// port serves again once connect hands over a new forwarder.
						socket.close();
					}
				}
			} catch (IOException e) {
				logger.warn("error occurred", e);
			}
		}
	}

}
