/*
 * Builds an AccountChecker from properties for each test and checks the code checkAccount returns
 * for each method: 0 accepts, 11 refuses, and 2 comes back when the account file or the account
 * server can't be reached. The password is always handed over as its MD5 hex. So the plain file
 * method must hash the password it stores, while file_md5 compares the stored hash directly.
 */
package kf.epf.relayserver;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;

import kf.epf.EpfTestSupport;
import kf.util.HashUtil;
import kf.util.KfProperties;

import org.junit.Test;

public class AccountCheckerTest {

	/** The checker as the relay builds it: from EpfRelayServerConfig, one per connection. */
	private static AccountChecker checker(String... keyValues) {
		KfProperties props = new KfProperties();
		props.setProperty("Epf.Relay.Addr", "127.0.0.1:1");
		// Arguments are read as key, value pairs; an odd count makes keyValues[i + 1] run past the
		// end of the array and throw.
		for (int i = 0; i < keyValues.length; i += 2) props.setProperty(keyValues[i], keyValues[i + 1]);
		return new AccountChecker(new EpfRelayServerConfig(props));
	}

	private static int check(AccountChecker checker, String user, String pass) {
		return checker.checkAccount(user, HashUtil.hashStr16(pass));
	}

	private static String accountFile(String text) throws IOException {
		File file = File.createTempFile("accounts", ".txt");
		// The file is removed when the JVM exits, not at the end of the test.
		file.deleteOnExit();
		try (FileWriter w = new FileWriter(file)) {
			w.write(text);
		}
		return file.getPath();
	}

	@Test
	public void noneAndUnknownMethodPass() {
		assertEquals(0, check(checker(), "anyone", "anything"));
		// An unrecognized method name such as ldap is treated like no method at all and accepts
		// anyone.
		assertEquals(0, check(checker("Epf.Account.Method", "ldap"), "anyone", "anything"));
	}

	@Test
	public void fileComparesThePasswordsHashAndSkipsLinesWithoutColon() throws IOException {
		// In this file, 'nocolon' has no colon and is skipped, and ' alice : secret ' is trimmed
		// around both parts. 'bob:b:c' splits at its first colon, so bob's password is 'b:c'.
		AccountChecker checker = checker("Epf.Account.Method", "file",
				"Epf.Account.File", accountFile("nocolon\n alice : secret \nbob:b:c\n"));
		assertEquals(0, check(checker, "alice", "secret"));
		assertEquals(11, check(checker, "alice", "wrong"));
		assertEquals(11, check(checker, "carol", "secret"));
		assertEquals(11, check(checker, "nocolon", ""));
		assertEquals(0, check(checker, "bob", "b:c"));
	}

	@Test
	public void fileMd5ComparesTheStoredHash() throws IOException {
		AccountChecker checker = checker("Epf.Account.Method", "file_md5",
				"Epf.Account.File", accountFile("alice:" + HashUtil.hashStr16("secret") + "\n"));
		assertEquals(0, check(checker, "alice", "secret"));
		// Handing in the stored hash as the password fails, because it is hashed again before the
		// comparison.
		assertEquals(11, check(checker, "alice", HashUtil.hashStr16("secret")));
	}

	@Test
	public void missingAccountFileGives2() {
		assertEquals(2, check(checker("Epf.Account.Method", "file", "Epf.Account.File", "no/such/accounts.txt"), "alice", "secret"));
	}

	@Test
	public void kfaccountAsksTheAccountServer() throws Exception {
		int port = EpfTestSupport.newPort();
		String url = "http://127.0.0.1:" + port + "/";
		AccountChecker checker = checker("Epf.Account.Method", "kfaccount", "Epf.Account.Url", url);

		// no server yet: an I/O error, but guest always passes
		assertEquals(2, check(checker, "alice@example.com", "secret"));
		// guest gets 0 even though the server is down, so that name is accepted without asking.
		assertEquals(0, check(checker, "guest", "whatever"));

		// the stand-in account server from stubs/, as the README starts it
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/AccountServer.java", String.valueOf(port),
				accountFile("alice@example.com:secret\n")).inheritIO().start();
		try {
			// Waits until the server's port accepts connections; checking earlier would give 2
			// while the process is still starting.
			EpfTestSupport.waitConnectable("127.0.0.1", port);
			assertEquals(0, check(checker, "alice@example.com", "secret"));
			assertEquals(11, check(checker, "alice@example.com", "wrong"));
			assertEquals(11, check(checker, "bob@example.com", "secret"));
		} finally {
			server.destroy();
		}
	}

	/**
	 * The checker must give up on its own; the JUnit timeout fails the test instead of letting it
	 * hang if it doesn't.
	 */
	@Test(timeout = 60000)
	public void kfaccountGives2WhenTheServerNeverAnswers() throws Exception {
		// the connection is taken into the backlog, and no answer ever comes
		try (ServerSocket silent = new ServerSocket(0)) {
			AccountChecker checker = checker("Epf.Account.Method", "kfaccount",
					"Epf.Account.Url", "http://127.0.0.1:" + silent.getLocalPort() + "/");
			// The listening socket completes the connection from its backlog but never reads or
			// replies, so 2 here means the checker stopped waiting for an answer.
			assertEquals(2, check(checker, "alice@example.com", "secret"));
		}
	}
}
