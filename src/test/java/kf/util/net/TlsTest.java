/*
 * Makes a throwaway RSA key pair and certificate with the JDK's keytool and starts a TLS server
 * socket from that key store. A client whose trust comes from the exported certificate then
 * connects. It sends one byte and gets back that value plus one, which shows that the handshake
 * and the encrypted stream work.
 */
package kf.util.net;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

public class TlsTest {

	private static void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = System.getProperty("java.home") + "/bin/keytool";
		System.arraycopy(args, 0, command, 1, args.length);
		// A non-zero exit code from keytool fails the test at once.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	@Test
	public void clientTrustingTheServersCertificateTalksOverTls() throws Exception {
		File dir = Files.createTempDirectory("tls").toFile();
		String store = new File(dir, "server.jks").getPath(), cert = new File(dir, "server.crt").getPath();
		keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
				"-validity", "2", "-storetype", "JKS", "-keystore", store, "-storepass", "secret", "-keypass", "secret");
		// -rfc writes the certificate as PEM text.
		keytool("-exportcert", "-rfc", "-alias", "server", "-keystore", store, "-storepass", "secret", "-file", cert);

		final ServerSocket server = SocketUtil.createServerSocket(new Address("127.0.0.1", 0),
				KeyStoreUtil.load(store, "secret"), "secret");
		// Serves a single client: it reads one byte and writes back that value plus one.
		Thread echo = new Thread(() -> {
			try (Socket client = server.accept()) {
				int b = client.getInputStream().read();
				client.getOutputStream().write(b + 1);
			} catch (Exception e) {
				// the client sees no answer
			}
		});
		echo.start();

		try (Socket sock = SocketUtil.connectTo(new Address("127.0.0.1", server.getLocalPort()), null,
				KeyStoreUtil.loadFromCert(cert, "server"))) {
			sock.getOutputStream().write(41);
			assertEquals(42, sock.getInputStream().read());
		}
		server.close();
	}
}
