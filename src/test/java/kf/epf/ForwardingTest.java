package kf.epf;

import static kf.epf.EpfTestSupport.*;
import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kf.epf.clientutil.Forwarder;
import kf.epf.connector.EpfConnector;
import kf.epf.msg.MessageInputStream;
import kf.epf.msg.MessageOutputStream;
import kf.epf.msg.MsgSocketClose;
import kf.epf.msg.MsgSocketEof;
import kf.epf.msg.MsgSocketNew;
import kf.epf.receiver.EpfReceiver;

import org.junit.Test;

public class ForwardingTest {

	@Test
	public void bytesAndEofPassBothWaysOnTwoPorts() throws Exception {
		int relay = startRelay("Epf.Account.Method", "none");
		int port1 = newPort(), port2 = newPort();
		startEchoServer("127.0.0.3", port1, "one:");
		startEchoServer("127.0.0.3", port2, "two:");

		final String recv = writeProps("Epf.Relay.Addr", "127.0.0.1:" + relay, "Epf.Ui", "none",
				"Epf.User.Id", "fw", "Epf.User.Password", "pw", "Epf.Access.Password", "ap",
				"Epf.Forward.Host", "127.0.0.3");
		startMain("receiver", () -> EpfReceiver.main(new String[]{"-c", recv}));
		// The connector is started only after the receiver's login is seen, since connector logins
		// are refused while no receiver of that user is in.
		waitReceiverIn(relay, "fw", "ap");

		final String conn = writeProps("Epf.Relay.Addr", "127.0.0.1:" + relay, "Epf.Ui", "none",
				"Epf.User.Id", "fw", "Epf.Access.Password", "ap",
				"Epf.Local.Host", "127.0.0.2", "Epf.Local.PortList", port1 + " " + port2);
		startMain("connector", () -> EpfConnector.main(new String[]{"-c", conn}));

		// The first round trip retries until the connector listens and forwards; once it has
		// passed, the later ones call roundTrip directly.
		assertEquals("one:ping", roundTripWhenReady("127.0.0.2", port1, "ping"));

		// several sockets at once on both ports, each longer than one message
		StringBuilder sb = new StringBuilder();
		// 3000 bytes of repeating 0 to 9 digits. Four concurrent sockets, two per port, show that
		// streams on one connection are kept apart and land on the right echo server.
		for (int i = 0; i < 3000; ++i) sb.append(i % 10);
		final String big = sb.toString();
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<String>> answers = new ArrayList<Future<String>>();
		for (final int port : new int[]{port1, port2, port1, port2}) {
			answers.add(pool.submit(() -> roundTrip("127.0.0.2", port, big)));
		}
		assertEquals("one:" + big, answers.get(0).get());
		assertEquals("two:" + big, answers.get(1).get());
		assertEquals("one:" + big, answers.get(2).get());
		assertEquals("two:" + big, answers.get(3).get());
		pool.shutdown();
	}

	@Test
	public void aCloseThatFollowsThePeersEofIsStillCarriedOut() throws Exception {
		try (ServerSocket local = new ServerSocket(0); ServerSocket relay = new ServerSocket(0);
				Socket conn = new Socket("127.0.0.1", relay.getLocalPort()); Socket relaySide = relay.accept();
				Socket client = new Socket("127.0.0.1", local.getLocalPort()); Socket accepted = local.accept()) {
			Forwarder forwarder = forwarderOver(conn);
			// Adding socket id 9 must announce it to the relay side as MsgSocketNew; nextNotAlive
			// skips the alive queries the forwarder sends on its own.
			forwarder.addSocket(9, accepted);
			relaySide.setSoTimeout(5000);
			client.setSoTimeout(5000);
			MessageInputStream mis = new MessageInputStream(relaySide.getInputStream());
			MessageOutputStream mos = new MessageOutputStream(relaySide.getOutputStream());
			assertEquals(9, ((MsgSocketNew)nextNotAlive(mis)).socketId);

			// the peer's EOF reaches the client, and the peer's close that follows is carried out
			mos.writeMessage(new MsgSocketEof(9));
			// Reading -1 on the client shows the peer's EOF was turned into a half-close of the
			// local socket.
			assertEquals(-1, client.getInputStream().read());
			mos.writeMessage(new MsgSocketClose(9));
			// The forwarder answers the peer's close with its own MsgSocketClose for the same id,
			// even though that socket already saw EOF.
			assertEquals(9, ((MsgSocketClose)nextNotAlive(mis)).socketId);
			forwarder.errorDetected(3);
		}
	}
}
