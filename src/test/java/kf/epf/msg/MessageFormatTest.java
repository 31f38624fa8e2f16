/*
 * Round-trips each message type through MessageOutputStream and MessageInputStream in memory, and
 * feeds the reader hand-built frames to see which it refuses. The hand-built bytes follow the
 * frame these tests use: two bytes of type, two bytes of body length, then the body. An unknown
 * type is skipped by that length, so the next frame still reads. An oversized, overlong,
 * wrong-sized or truncated body makes readMessage throw IOException.
 */
package kf.epf.msg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class MessageFormatTest {

	/**
	 * Serializes one message into a byte array, reads exactly one back and checks that the class
	 * matches, so each caller only has to compare fields.
	 */
	private static Message roundTrip(Message msg) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		new MessageOutputStream(bos).writeMessage(msg);
		MessageInputStream mis = new MessageInputStream(new ByteArrayInputStream(bos.toByteArray()));
		Message read = mis.readMessage();
		assertEquals(msg.getClass(), read.getClass());
		return read;
	}

	/**
	 * Passes only when readMessage throws IOException; fail raises an AssertionError, which is not
	 * caught here and so fails the test.
	 */
	private static void assertRefused(byte[] bytes) {
		try {
			new MessageInputStream(new ByteArrayInputStream(bytes)).readMessage();
			fail("accepted");
		} catch (IOException e) {
			// expected
		}
	}

	@Test
	public void everyTypeReadsBackEqual() throws IOException {
		roundTrip(new MsgAliveQuery());

		// 5000000000 is above the int range, so this checks that dataSize keeps the whole long
		// value.
		MsgAliveReply reply = (MsgAliveReply)roundTrip(new MsgAliveReply(5000000000L, true));
		assertEquals(5000000000L, reply.dataSize);
		assertEquals(true, reply.bandlimiting);
		reply = (MsgAliveReply)roundTrip(new MsgAliveReply(-1, true));
		assertEquals(-1, reply.dataSize);
		assertEquals(false, reply.bandlimiting);  // an empty body carries no flag

		MsgConnectionShutdown shutdown = new MsgConnectionShutdown();
		shutdown.cause = 13;
		assertEquals(13, ((MsgConnectionShutdown)roundTrip(shutdown)).cause);

		// The Japanese user id checks that non-ASCII text survives; version sits on both sides of
		// the comparison, so only the two strings are really compared.
		MsgInitConnector ic = (MsgInitConnector)roundTrip(new MsgInitConnector("ユーザ", "hash"));
		assertEquals(Arrays.asList(ic.version, "ユーザ", "hash"), Arrays.asList(ic.version, ic.userId, ic.accessPass));

		MsgInitReceiver ir = (MsgInitReceiver)roundTrip(new MsgInitReceiver("u", "p", "a"));
		assertEquals(Arrays.asList("u", "p", "a"), Arrays.asList(ir.userId, ir.userPassHash, ir.accessPassHash));

		MsgInitResult res = (MsgInitResult)roundTrip(new MsgInitResult(11, 65535, "seed"));
		assertEquals(Arrays.asList(11, 65535, "seed"), Arrays.asList(res.state, res.connId, res.seed));

		// Negative socket ids come back unchanged, both alone and inside a list of ids.
		assertEquals(-7, ((MsgSocketClose)roundTrip(new MsgSocketClose(-7))).socketId);
		assertEquals(Arrays.asList(1, -2, 3), ((MsgSocketCloseMulti)roundTrip(new MsgSocketCloseMulti(1, -2, 3))).sidList);
		assertEquals(9, ((MsgSocketEof)roundTrip(new MsgSocketEof(9))).socketId);

		MsgSocketNew sn = (MsgSocketNew)roundTrip(new MsgSocketNew(123456, 65000));
		assertEquals(123456, sn.socketId);
		assertEquals(65000, sn.port);

		byte[] data = {9, 1, 2, 3, 9};
		// Only bytes 1 to 3 of the array (offset 1, length 3) are sent; the result is checked
		// through the read message's own offset and length rather than from index 0.
		MsgSocketSenddata sd = (MsgSocketSenddata)roundTrip(new MsgSocketSenddata(77, data, 1, 3));
		assertEquals(77, sd.socketId);
		assertArrayEquals(new byte[]{1, 2, 3}, Arrays.copyOfRange(sd.bytes, sd.offset, sd.offset + sd.length));
	}

	@Test
	public void unknownTypeKeepsTheStreamAligned() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Type 99 with the two-byte body {5, 5}; the reader must consume both body bytes so that
		// the MsgSocketEof written after it is read as the next message.
		bos.write(new byte[]{0, 99, 0, 2, 5, 5});
		new MessageOutputStream(bos).writeMessage(new MsgSocketEof(4));
		MessageInputStream mis = new MessageInputStream(new ByteArrayInputStream(bos.toByteArray()));
		assertEquals(MsgUnknown.TYPE, mis.readMessage().getType());
		assertEquals(4, ((MsgSocketEof)mis.readMessage()).socketId);
	}

	@Test
	public void oversizedBodyTrailingBytesAndShortStreamAreRefused() {
		// type 45 with a body of 2049 bytes
		byte[] big = new byte[4 + 2049];
		// big[2] = 0x08 and big[3] = 0x01 give a body length of 0x0801 = 2049 under type 45; the
		// body bytes are all zero.
		big[1] = 45; big[2] = 0x08; big[3] = 0x01;
		assertRefused(big);

		// MsgInitResult whose seed string is followed by one stray byte
		assertRefused(new byte[]{0, 33, 0, 8, 0, 0, 0, 1, 0, 1, 'x', 'y'});
		// MsgInitConnector with a trailing byte after its third string
		assertRefused(new byte[]{0, 31, 0, 7, 0, 0, 0, 0, 0, 0, 1});
		// fixed-size body of the wrong length
		assertRefused(new byte[]{0, 41, 0, 3, 0, 0, 1});
		// stream ends inside the body
		assertRefused(new byte[]{0, 41, 0, 4, 0, 0});
	}
}
