package kf.epf;

import static kf.epf.EpfTestSupport.*;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kf.epf.connector.EpfConnector;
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
		waitReceiverIn(relay, "fw", "ap");

		final String conn = writeProps("Epf.Relay.Addr", "127.0.0.1:" + relay, "Epf.Ui", "none",
				"Epf.User.Id", "fw", "Epf.Access.Password", "ap",
				"Epf.Local.Host", "127.0.0.2", "Epf.Local.PortList", port1 + " " + port2);
		startMain("connector", () -> EpfConnector.main(new String[]{"-c", conn}));

		assertEquals("one:ping", roundTripWhenReady("127.0.0.2", port1, "ping"));

		// several sockets at once on both ports, each longer than one message
		StringBuilder sb = new StringBuilder();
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
}
