/*
 * Drives one ConnWorkerModel through real worker threads over loopback sockets, with a day size of
 * 1000 bytes and a per-second size of 400. The test acts as both the receiver's and the
 * connector's far end, and data flows from receiver to connector. Alive replies report the day's
 * running total and whether limiting is on, which lets the test trace the totals: 600, then 1200
 * with limiting on, 2200 after a throttled 1000, and 900 after the day is reset.
 */
package kf.epf.relayserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import kf.epf.msg.MessageInputStream;
import kf.epf.msg.MessageOutputStream;
import kf.epf.msg.MsgAliveQuery;
import kf.epf.msg.MsgAliveReply;
import kf.epf.msg.MsgSocketNew;
import kf.epf.msg.MsgSocketSenddata;
import kf.util.KfProperties;

import org.junit.Test;

public class DataLimitTest {

	/** One end of a loopback connection as the relay's ConnModel; the other end is returned. */
	static Socket relayConn(ServerSocket server, ConnModel[] out) throws Exception {
		// The client connects first and the connection waits in the backlog, so the accept that
		// follows returns at once on the same thread.
		Socket peer = new Socket("127.0.0.1", server.getLocalPort());
		peer.setSoTimeout(10000);
		out[0] = new ConnModel(server.accept());
		return peer;
	}

	private static void sendData(MessageOutputStream receiver, int length) throws Exception {
		// Data for socket id 5, the id opened with MsgSocketNew in the test; the contents are
		// zeros.
		receiver.writeMessage(new MsgSocketSenddata(5, new byte[length], 0, length));
	}

	/** Reads data messages until total bytes arrived; returns the largest single message. */
	private static int readData(MessageInputStream connector, int total) throws Exception {
		int max = 0;
		for (int got = 0; got < total; ) {
			// The cast assumes that nothing but data messages arrives until the total is reached.
			MsgSocketSenddata msg = (MsgSocketSenddata)connector.readMessage();
			got += msg.length;
			max = Math.max(max, msg.length);
		}
		return max;
	}

	/**
	 * Sends the query from the connector side and takes the very next message as the reply, so it
	 * is only used once all pending data has been read.
	 */
	private static MsgAliveReply alive(MessageOutputStream connectorOut, MessageInputStream connector) throws Exception {
		connectorOut.writeMessage(new MsgAliveQuery());
		return (MsgAliveReply)connector.readMessage();
	}

	@Test
	public void throttlesToThePerSecondSizeOnceTheDaysSizeIsPast() throws Exception {
		KfProperties props = new KfProperties();
		props.setProperty("Epf.Relay.Addr", "127.0.0.1:1");
		props.setProperty("Epf.Datasize.Day", "1000");
		props.setProperty("Epf.Datasize.Sec", "400");
		ConnWorkerModelHolder holder = new ConnWorkerModelHolder(new EpfRelayServerConfig(props));

		try (ServerSocket server = new ServerSocket(0)) {
			ConnModel[] recv = new ConnModel[1], conn = new ConnModel[1];
			Socket recvPeer = relayConn(server, recv), connPeer = relayConn(server, conn);
			ConnWorkerModel model = holder.getModelAndSetReceiver("u", recv[0], "h");
			assertEquals(model, holder.getModelAndSetConnector("u", conn[0], "h"));
			// Each side gets its own worker thread; from here the test talks only to the far ends
			// of the sockets.
			new Thread(new ConnReceiverWorker(model, recv[0])).start();
			new Thread(new ConnConnectorWorker(model, conn[0])).start();

			MessageOutputStream receiverOut = new MessageOutputStream(recvPeer.getOutputStream());
			MessageInputStream receiverIn = new MessageInputStream(recvPeer.getInputStream());
			MessageOutputStream connectorOut = new MessageOutputStream(connPeer.getOutputStream());
			MessageInputStream connector = new MessageInputStream(connPeer.getInputStream());

			connectorOut.writeMessage(new MsgSocketNew(5, 80));
			assertEquals(5, ((MsgSocketNew)receiverIn.readMessage()).socketId);

			// under the day's size: unthrottled, whole messages
			sendData(receiverOut, 600);
			assertEquals(600, readData(connector, 600));
			MsgAliveReply reply = alive(connectorOut, connector);
			assertEquals(600, reply.dataSize);
			assertEquals(false, reply.bandlimiting);

			// this one passes the day's size: still whole, then limiting
			sendData(receiverOut, 600);
			// The running total goes from 600 to 1200 here; the message that crosses 1000 still
			// arrives in one piece.
			assertEquals(600, readData(connector, 600));
			reply = alive(connectorOut, connector);
			assertEquals(1200, reply.dataSize);
			assertEquals(true, reply.bandlimiting);

			// limiting: 1000 bytes come in portions of at most 400 a second
			long start = System.currentTimeMillis();
			sendData(receiverOut, 1000);
			// At 400 per portion, 1000 bytes need at least three portions (such as 400, 400, 200).
			// At 400 a second, the last one can't arrive before a second has passed, which the
			// time check below asserts.
			assertEquals(400, readData(connector, 1000));
			assertTrue(System.currentTimeMillis() - start >= 1000);
			// 2200 = 1200 + 1000: throttled data still counts toward the day's total.
			assertEquals(2200, alive(connectorOut, connector).dataSize);

			// a new day clears the size and the limit
			model.nextTimeDay = 0;
			// With nextTimeDay at 0 the day counts as over, so the total restarts from this 900
			// and limiting is off again.
			sendData(receiverOut, 900);
			assertEquals(900, readData(connector, 900));
			reply = alive(connectorOut, connector);
			assertEquals(900, reply.dataSize);
			assertEquals(false, reply.bandlimiting);

			recvPeer.close();
			connPeer.close();
		}
	}
}
