/*
 * Checks login refusals against a relay started through EpfTestSupport. A receiver with a wrong
 * password gets state 11 and the right one gets 0. The receiver program closes its socket after a
 * refusal. Connectors are refused when the user or access password does not match a logged-in
 * receiver. loginState also asserts that the relay closes the connection after any nonzero state.
 */
package kf.epf;

import static kf.epf.EpfTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;

import kf.epf.msg.MessageInputStream;
import kf.epf.msg.MessageOutputStream;
import kf.epf.msg.MsgInitReceiver;
import kf.epf.msg.MsgInitResult;
import kf.epf.receiver.EpfReceiver;
import kf.util.HashUtil;

import org.junit.Test;

public class AccountLoginTest {

	/**
	 * Both the password and the fixed access password "ap" are sent as HashUtil.hashStr16 hashes,
	 * not as plain text.
	 */
	private static int receiverLogin(int relay, String user, String pass) throws Exception {
		return loginState(relay, new MsgInitReceiver(user, HashUtil.hashStr16(pass), HashUtil.hashStr16("ap")));
	}

	@Test
	public void receiverWithWrongPasswordGetsState11() throws Exception {
		File accounts = File.createTempFile("accounts", ".txt");
		accounts.deleteOnExit();
		try (FileWriter w = new FileWriter(accounts)) {
			w.write("alice:secret\n");
		}
		// The account file holds one user:password line, and the "file" method makes the relay
		// judge receiver logins against it.
		int relay = startRelay("Epf.Account.Method", "file", "Epf.Account.File", accounts.getPath());

		assertEquals(11, receiverLogin(relay, "alice", "wrong"));
		assertEquals(0, receiverLogin(relay, "alice", "secret"));

		// the receiver program reports the refusal and ends (its main returns)
		String conf = writeProps("Epf.Relay.Addr", "127.0.0.1:" + relay, "Epf.User.Id", "alice", "Epf.User.Password", "wrong");
		assertTrue(printedBy(() -> EpfReceiver.main(new String[]{"-c", conf}))
				.contains("ログインできませんでした。終了します。: 理由=失敗"));
	}

	@Test
	public void receiverClosesItsSocketAfterARefusedLogin() throws Exception {
		// A plain ServerSocket plays the relay. It reads the receiver's init message and answers
		// state 11; read() returning -1 then shows the receiver closed its end.
		try (ServerSocket relay = new ServerSocket(0)) {
			final String conf = writeProps("Epf.Relay.Addr", "127.0.0.1:" + relay.getLocalPort(), "Epf.Ui", "none",
					"Epf.User.Id", "alice");
			startMain("receiver", () -> EpfReceiver.main(new String[]{"-c", conf}));
			try (Socket sock = relay.accept()) {
				sock.setSoTimeout(5000);
				new MessageInputStream(sock.getInputStream()).readMessage();
				new MessageOutputStream(sock.getOutputStream()).writeMessage(new MsgInitResult(11, 1));
				assertEquals(-1, sock.getInputStream().read());
			}
		}
	}

	@Test
	public void connectorWithAnotherAccessPasswordIsRefused() throws Exception {
		int relay = startRelay("Epf.Account.Method", "none");
		final String recv = writeProps("Epf.Relay.Addr", "127.0.0.1:" + relay, "Epf.Ui", "none",
				"Epf.User.Id", "pair", "Epf.Access.Password", "ap");
		startMain("receiver", () -> EpfReceiver.main(new String[]{"-c", recv}));
		// The connector logins need a receiver of "pair" already logged in. A wrong access
		// password and an unknown user then each give 11.
		waitReceiverIn(relay, "pair", "ap");

		assertEquals(11, connectorLogin(relay, "pair", "other"));
		assertEquals(11, connectorLogin(relay, "nobody", "ap"));
	}
}
