/*
 * Checks the acceptor in two phases on one listening port. While no forwarder is set, a connecting
 * client is closed straight away. Once setForwarder is called, each new client is announced
 * through that forwarder as a socket-new message carrying the listening port and an id built from
 * the forwarder's number and the client's port.
 */
package kf.epf.connector;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.net.Socket;

import kf.epf.EpfTestSupport;
import kf.epf.clientutil.Forwarder;
import kf.epf.msg.MessageInputStream;
import kf.epf.msg.MsgSocketNew;
import kf.util.NumberUtil;
import kf.util.net.Address;

import org.junit.Test;

public class EpfConnectorAcceptorTest {

	@Test
	public void acceptorWithoutForwarderClosesClientAndKeepsAccepting() throws Exception {
		int port = EpfTestSupport.newPort();
		EpfConnectorAcceptor acceptor = new EpfConnectorAcceptor(new Address("127.0.0.2", port));

		// no forwarder yet: the client is closed at once
		try (Socket first = new Socket("127.0.0.2", port)) {
			first.setSoTimeout(5000);
			// A read of -1 is end of stream: the acceptor closed the connection without sending
			// anything.
			assertEquals(-1, first.getInputStream().read());
		}

		// a forwarder over a loopback pair; the relay's side reads what it sends
		try (ServerSocket relay = new ServerSocket(0); Socket conn = new Socket("127.0.0.1", relay.getLocalPort());
				Socket relaySide = relay.accept()) {
			Forwarder forwarder = EpfTestSupport.forwarderOver(conn);
			acceptor.setForwarder(forwarder, 7);

			try (Socket second = new Socket("127.0.0.2", port)) {
				relaySide.setSoTimeout(5000);
				MessageInputStream mis = new MessageInputStream(relaySide.getInputStream());
				MsgSocketNew msgNew = (MsgSocketNew)EpfTestSupport.nextNotAlive(mis);
				assertEquals(port, msgNew.port);
				// The expected id is NumberUtil.concat of 7, the number given to setForwarder, and
				// the client's own local port.
				assertEquals(NumberUtil.concat(7, second.getLocalPort()), msgNew.socketId);
			}
			forwarder.errorDetected(3);
		}
		acceptor.terminate();
	}
}
