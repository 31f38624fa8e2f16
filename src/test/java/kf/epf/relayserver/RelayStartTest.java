/*
 * Runs the relay's main with three bad starts and checks the message each one prints: a config
 * file that doesn't exist, an address with no port, and an address whose port is already taken.
 */
package kf.epf.relayserver;

import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import kf.epf.EpfTestSupport;

import org.junit.Test;

public class RelayStartTest {

	/** Runs the relay's main, which returns when it can't start, and gives what it printed. */
	private static String mainPrints(String... args) throws Exception {
		return EpfTestSupport.printedBy(() -> EpfRelayServer.main(args));
	}

	@Test
	public void missingConfigIllegalKeyAndFailedBindAreReported() throws Exception {
		assertTrue(mainPrints("-c", "no/such/epf.properties").contains("設定ファイルがありません。終了します。: path=no/such/epf.properties"));
		assertTrue(mainPrints("-c", EpfTestSupport.writeProps("Epf.Relay.Addr", "nohost")).contains("設定が不正です。終了します。: key=Epf.Relay.Addr"));
		// Holding this socket open keeps the port bound, so the relay's own bind fails.
		try (ServerSocket busy = new ServerSocket(0)) {
			String printed = mainPrints("-c", EpfTestSupport.writeProps("Epf.Relay.Addr", "127.0.0.1:" + busy.getLocalPort()));
			assertTrue(printed, printed.contains("サーバの起動に失敗しました。終了します。: サーバアドレス=127.0.0.1:" + busy.getLocalPort()));
		}
	}
}
