/*
 * Checks the HTTP CONNECT path of SocketUtil.connectTo and of the receiver. A small in-process
 * proxy records request lines and either refuses or tunnels by piping bytes both ways. A receiver
 * set with Epf.Proxy.Addr must log in through it. Bytes that arrive in the same read as the
 * proxy's answer must not be lost. A non-200 answer must fail with an IOException carrying the
 * status line.
 */
package kf.epf;

import static kf.epf.EpfTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kf.epf.receiver.EpfReceiver;
import kf.util.net.Address;
import kf.util.net.SocketUtil;

import org.junit.Test;

public class ProxyTest {

	/** A small HTTP CONNECT proxy; it answers with the given status line and records each request line. */
	private static int startProxy(final String status, final List<String> requests) throws IOException {
		final ServerSocket server = new ServerSocket(0);
		startMain("proxy", () -> {
			while (true) {
				try {
					final Socket client = server.accept();
					String head = readHead(client.getInputStream());
					String request = head.substring(0, head.indexOf("\r\n"));
					requests.add(request);
					client.getOutputStream().write((status + "\r\nProxy-agent: test\r\n\r\n").getBytes("US-ASCII"));
					// Any status without " 200 " closes the client right after the answer, so the
					// caller sees the refusal followed by EOF.
					if (!status.contains(" 200 ")) {
						client.close();
						continue;
					}
					Address target = new Address(request.split(" ")[1]);
					final Socket upstream = new Socket(target.host, target.port);
					// One pipe thread copies each direction. When either side ends, pipe closes
					// both sockets, which also ends the other thread's blocked read.
					startMain("pipe", () -> pipe(client, upstream));
					startMain("pipe", () -> pipe(upstream, client));
				} catch (IOException e) {
					return;
				}
			}
		});
		return server.getLocalPort();
	}

	private static String readHead(InputStream is) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		// Reads one byte at a time so nothing past the blank line that ends the head is consumed;
		// any later bytes belong to the tunnel.
		while (!head.toString("US-ASCII").endsWith("\r\n\r\n")) {
			int b = is.read();
			if (b < 0) throw new IOException("eof in request");
			head.write(b);
		}
		return head.toString("US-ASCII");
	}

	private static void pipe(Socket from, Socket to) {
		try {
			InputStream is = from.getInputStream();
			OutputStream os = to.getOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = is.read(buf)) >= 0; ) os.write(buf, 0, n);
		} catch (IOException e) {
			// closed
		}
		try {
			from.close();
			to.close();
		} catch (IOException e) {
			// ignored
		}
	}

	@Test
	public void receiverReachesTheRelayThroughAConnectTunnel() throws Exception {
		int relay = startRelay("Epf.Account.Method", "none");
		List<String> requests = new CopyOnWriteArrayList<String>();
		int proxy = startProxy("HTTP/1.0 200 Connection established", requests);

		final String recv = writeProps("Epf.Relay.Addr", "127.0.0.1:" + relay, "Epf.Ui", "none",
				"Epf.Proxy.Addr", "127.0.0.1:" + proxy, "Epf.User.Id", "px", "Epf.Access.Password", "ap");
		startMain("receiver", () -> EpfReceiver.main(new String[]{"-c", recv}));
		waitReceiverIn(relay, "px", "ap");
		// The first recorded request must name the relay address from Epf.Relay.Addr.
		assertEquals("CONNECT 127.0.0.1:" + relay + " HTTP/1.0", requests.get(0));
	}

	@Test
	public void bytesThatComeWithTheProxysAnswerReachTheCaller() throws Exception {
		try (final ServerSocket proxy = new ServerSocket(0)) {
			startMain("proxy", () -> {
				try (Socket client = proxy.accept()) {
					readHead(client.getInputStream());
					// the tunnelled server's greeting in the same packet as the answer
					client.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\nhello".getBytes("US-ASCII"));
					// Blocks until the client sends or closes, keeping the tunnel open while the
					// caller reads the greeting.
					client.getInputStream().read();
				} catch (IOException e) {
					// closed
				}
			});
			// Port 9 is only the target named in the CONNECT line; this proxy never connects to
			// it.
			try (Socket sock = SocketUtil.connectTo(new Address("127.0.0.1", 9), new Address("127.0.0.1", proxy.getLocalPort()))) {
				sock.setSoTimeout(5000);
				byte[] greeting = new byte[5];
				new DataInputStream(sock.getInputStream()).readFully(greeting);
				assertEquals("hello", new String(greeting, "US-ASCII"));
			}
		}
	}

	@Test
	public void aProxyThatRefusesMakesConnectToFail() throws Exception {
		int proxy = startProxy("HTTP/1.0 403 Forbidden", new CopyOnWriteArrayList<String>());
		try {
			SocketUtil.connectTo(new Address("127.0.0.1", 9), new Address("127.0.0.1", proxy));
			fail("connected through a refusing proxy");
		} catch (IOException e) {
			// The expected message carries the proxy's status line as sent, without the header
			// that follows it.
			assertEquals("error response : HTTP/1.0 403 Forbidden", e.getMessage());
		}
	}
}
