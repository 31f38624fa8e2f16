package kf.epf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import kf.epf.clientutil.Forwarder;
import kf.epf.clientutil.IFowarderListener;
import kf.epf.msg.Message;
import kf.epf.msg.MessageInputStream;
import kf.epf.msg.MessageOutputStream;
import kf.epf.msg.MsgAliveQuery;
import kf.epf.msg.MsgInitConnector;
import kf.epf.msg.MsgInitResult;
import kf.epf.relayserver.EpfRelayServer;
import kf.util.HashUtil;

/** Starts the programs through their mains and offers small socket helpers for the tests. */
public class EpfTestSupport {

	private static int nextPort = 20000 + (int)(ProcessHandle.current().pid() % 1000) * 10;

	/** A port not used before in this JVM. */
	public static synchronized int newPort() {
		return nextPort++;
	}

	/** Writes key/value pairs to a temporary properties file and returns its path. */
	public static String writeProps(String... keyValues) throws IOException {
		Properties props = new Properties();
		for (int i = 0; i < keyValues.length; i += 2) props.setProperty(keyValues[i], keyValues[i + 1]);
		File file = File.createTempFile("epf", ".properties");
		file.deleteOnExit();
		try (OutputStream os = new FileOutputStream(file)) {
			props.store(os, null);
		}
		return file.getPath();
	}

	/** Runs a main on a daemon thread, as the relay's never returns. */
	public static void startMain(final String name, final Runnable main) {
		Thread thread = new Thread(main, name);
		thread.setDaemon(true);
		thread.start();
	}

	/** Starts the relay with the given extra settings and waits until it accepts. */
	public static int startRelay(String... keyValues) throws Exception {
		int port = newPort();
		String[] all = new String[keyValues.length + 4];
		all[0] = "Epf.Relay.Addr"; all[1] = "127.0.0.1:" + port;
		all[2] = "Epf.Ui"; all[3] = "none";
		System.arraycopy(keyValues, 0, all, 4, keyValues.length);
		final String path = writeProps(all);
		startMain("relay", () -> EpfRelayServer.main(new String[]{"-c", path}));
		waitConnectable("127.0.0.1", port);
		return port;
	}

	public static void waitConnectable(String host, int port) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			try (Socket s = new Socket(host, port)) {
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) throw e;
				Thread.sleep(100);
			}
		}
	}

	/**
	 * Sends one init message to the relay and returns the state of its answer; after a refusal the
	 * relay must close the connection.
	 */
	public static int loginState(int relayPort, Message init) throws IOException {
		try (Socket sock = new Socket("127.0.0.1", relayPort)) {
			sock.setSoTimeout(30000);
			new MessageOutputStream(sock.getOutputStream()).writeMessage(init);
			return stateThenClosed(sock);
		}
	}

	/** Reads an init result from sock; a refusal must be followed by EOF within 5 seconds. */
	public static int stateThenClosed(Socket sock) throws IOException {
		int state = ((MsgInitResult)new MessageInputStream(sock.getInputStream()).readMessage()).state;
		if (state != 0) {
			sock.setSoTimeout(5000);
			if (sock.getInputStream().read() != -1) throw new AssertionError("more after refusal " + state);
		}
		return state;
	}

	/** A connector-side forwarder over conn, with no cipher and a listener that ignores all. */
	public static Forwarder forwarderOver(Socket conn) throws IOException {
		return new Forwarder(conn, conn.getInputStream(), new IFowarderListener() {
			public void dataSizeChanged(long dataSize, boolean bandlimiting) {}
			public void connectionClosed(int cause) {}
		}, null, null, true);
	}

	/** The next message that is not an alive query, which forwarders send on their own. */
	public static Message nextNotAlive(MessageInputStream mis) throws IOException {
		Message msg = mis.readMessage();
		while (msg instanceof MsgAliveQuery) msg = mis.readMessage();
		return msg;
	}

	/** Logs in as a connector with the plain access password and returns the relay's answer. */
	public static int connectorLogin(int relayPort, String userId, String accessPass) throws IOException {
		return loginState(relayPort, new MsgInitConnector(userId, HashUtil.hashStr16(accessPass)));
	}

	/** Runs a main on this thread and returns what it printed to System.out. */
	public static String printedBy(Runnable main) throws IOException {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}

	/** Waits until a receiver of this user is logged in, seen as a connector login that passes. */
	public static void waitReceiverIn(int relayPort, String userId, String accessPass) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (connectorLogin(relayPort, userId, accessPass) != 0) {
			if (System.currentTimeMillis() > end) throw new AssertionError("receiver did not log in");
			Thread.sleep(200);
		}
	}

	/**
	 * A server on host:port that answers each client with prefix + all it read, after the client's
	 * EOF, then closes.
	 */
	public static ServerSocket startEchoServer(String host, int port, final String prefix) throws IOException {
		final ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(host, port));
		startMain("echo#" + port, () -> {
			while (true) {
				try (Socket client = server.accept()) {
					byte[] read = readAll(client.getInputStream());
					client.getOutputStream().write((prefix + new String(read, "UTF-8")).getBytes("UTF-8"));
				} catch (IOException e) {
					return;
				}
			}
		});
		return server;
	}

	/** Sends data, half-closes and returns all that comes back, or null when closed at once. */
	public static String roundTrip(String host, int port, String data) throws IOException {
		try (Socket sock = new Socket(host, port)) {
			sock.setSoTimeout(10000);
			sock.getOutputStream().write(data.getBytes("UTF-8"));
			sock.shutdownOutput();
			return new String(readAll(sock.getInputStream()), "UTF-8");
		}
	}

	/** Retries roundTrip until an answer comes, while the connector is still connecting. */
	public static String roundTripWhenReady(String host, int port, String data) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			try {
				String answer = roundTrip(host, port, data);
				if (!answer.isEmpty()) return answer;
			} catch (IOException e) {
				// not yet
			}
			if (System.currentTimeMillis() > end) throw new AssertionError("no forward on port " + port);
			Thread.sleep(200);
		}
	}

	public static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = is.read(buf)) >= 0; ) bos.write(buf, 0, n);
		return bos.toByteArray();
	}
}
