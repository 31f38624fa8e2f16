/*
 * Exercises the relay's per-user ConnWorkerModel in two ways. One test goes through a running
 * relay: a second receiver login for the same user makes the relay send an alive query to the
 * first receiver. The other goes directly through ConnWorkerModelHolder: the receiver is removed
 * after its connectors' connections have closed. That second test asserts nothing and passes if
 * removeConnReceiver returns.
 */
package kf.epf.relayserver;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.net.Socket;

import kf.epf.EpfTestSupport;
import kf.epf.msg.Message;
import kf.epf.msg.MessageInputStream;
import kf.epf.msg.MessageOutputStream;
import kf.epf.msg.MsgAliveQuery;
import kf.epf.msg.MsgAliveReply;
import kf.epf.msg.MsgInitReceiver;
import kf.epf.msg.MsgSocketNew;
import kf.epf.msg.MsgSocketSenddata;
import kf.util.HashUtil;
import kf.util.KfProperties;

import org.junit.Test;

public class ConnWorkerModelTest {

	/**
	 * Opens a connection to the relay with a 10-second read timeout and logs in as receiver for
	 * user busy, sending hashed passwords.
	 */
	private static Socket receiverLogin(int relay) throws Exception {
		Socket sock = new Socket("127.0.0.1", relay);
		sock.setSoTimeout(10000);
		new MessageOutputStream(sock.getOutputStream()).writeMessage(
				new MsgInitReceiver("busy", HashUtil.hashStr16("pw"), HashUtil.hashStr16("ap")));
		return sock;
	}

	@Test
	public void aReceiverRelayingDataStillAnswersTheAliveCheckOfASecondOne() throws Exception {
		int relay = EpfTestSupport.startRelay("Epf.Account.Method", "none");
		try (Socket first = receiverLogin(relay)) {
			assertEquals(0, EpfTestSupport.stateThenClosed(first));
			try (Socket second = receiverLogin(relay)) {
				// the relay asks the first receiver; it sends data, then its reply
				MessageInputStream mis = new MessageInputStream(first.getInputStream());
				Message msg = mis.readMessage();
				while (!(msg instanceof MsgAliveQuery)) msg = mis.readMessage();
				MessageOutputStream mos = new MessageOutputStream(first.getOutputStream());
				// A data message goes out ahead of the reply, so the relay has to handle it and
				// still pick up the MsgAliveReply behind it.
				mos.writeMessage(new MsgSocketSenddata(5, new byte[10], 0, 10));
				mos.writeMessage(new MsgAliveReply());

				// the first is seen alive well within the check's 20 seconds
				assertEquals(14, EpfTestSupport.stateThenClosed(second));
			}
		}
	}

	@Test
	public void removingTheReceiverGetsPastConnectorsWhoseConnectionBroke() throws Exception {
		KfProperties props = new KfProperties();
		props.setProperty("Epf.Relay.Addr", "127.0.0.1:1");
		ConnWorkerModelHolder holder = new ConnWorkerModelHolder(new EpfRelayServerConfig(props));
		try (ServerSocket server = new ServerSocket(0)) {
			// One-element arrays serve as out parameters: relayConn stores the relay-side
			// ConnModel in slot 0.
			ConnModel[] recv = new ConnModel[1], conn1 = new ConnModel[1], conn2 = new ConnModel[1];
			Socket recvPeer = DataLimitTest.relayConn(server, recv);
			Socket peer1 = DataLimitTest.relayConn(server, conn1), peer2 = DataLimitTest.relayConn(server, conn2);
			ConnWorkerModel model = holder.getModelAndSetReceiver("u", recv[0], "h");
			// Connectors for the same user and hash get the very model the receiver created.
			assertEquals(model, holder.getModelAndSetConnector("u", conn1[0], "h"));
			assertEquals(model, holder.getModelAndSetConnector("u", conn2[0], "h"));
			model.addSocketAndSendNew(new MsgSocketNew(1, 80), conn1[0].connId);
			model.addSocketAndSendNew(new MsgSocketNew(2, 80), conn2[0].connId);

			// Both connectors are closed before the receiver is removed, so removeConnReceiver
			// meets connections that are already broken.
			conn1[0].close();
			conn2[0].close();
			model.removeConnReceiver();

			recvPeer.close();
			peer1.close();
			peer2.close();
		}
	}
}
