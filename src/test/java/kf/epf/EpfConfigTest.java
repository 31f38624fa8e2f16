/*
 * Builds EpfConfig from in-memory KfProperties. It checks that a missing, empty, colon-less or
 * non-numeric relay address, or a malformed proxy address, throws IllegalConfigException naming
 * the offending key. It also checks defaults and case-insensitive selection.
 */
package kf.epf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import kf.util.KfProperties;

import org.junit.Test;

public class EpfConfigTest {

	private static KfProperties props(String... keyValues) {
		KfProperties props = new KfProperties();
		// Reads keyValues as alternating key and value; an odd count would fail at keyValues[i +
		// 1].
		for (int i = 0; i < keyValues.length; i += 2) props.setProperty(keyValues[i], keyValues[i + 1]);
		return props;
	}

	private static void assertRejected(String key, KfProperties props) {
		try {
			new EpfConfig(props);
			fail("accepted " + props);
		} catch (IllegalConfigException e) {
			assertEquals(key, e.key);
		}
	}

	@Test
	public void missingOrMalformedAddressNamesTheKey() {
		assertRejected("Epf.Relay.Addr", props());
		assertRejected("Epf.Relay.Addr", props("Epf.Relay.Addr", ""));
		assertRejected("Epf.Relay.Addr", props("Epf.Relay.Addr", "localhost"));
		assertRejected("Epf.Relay.Addr", props("Epf.Relay.Addr", "localhost:http"));
		assertRejected("Epf.Proxy.Addr", props("Epf.Relay.Addr", "localhost:80", "Epf.Proxy.Addr", "proxy"));
	}

	@Test
	public void defaultsAndSelectedValues() {
		// An empty proxy address leaves addrProxy null instead of being rejected, unlike the
		// colon-less "proxy" above.
		EpfConfig conf = new EpfConfig(props("Epf.Relay.Addr", "relay.example:8080", "Epf.Proxy.Addr", ""));
		assertEquals("relay.example", conf.addrRelay.host);
		assertEquals(8080, conf.addrRelay.port);
		assertNull(conf.addrProxy);
		assertEquals("console", conf.ui);

		// "GUI" matches the candidate gui ignoring case, and an unknown value such as "web" falls
		// back to console.
		assertEquals("gui", new EpfConfig(props("Epf.Relay.Addr", "h:1", "Epf.Ui", "GUI")).ui);
		assertEquals("console", new EpfConfig(props("Epf.Relay.Addr", "h:1", "Epf.Ui", "web")).ui);
	}
}
