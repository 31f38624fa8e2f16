/*
 * Reads the connector settings on top of the shared EpfConfig: a required user id, a password, the
 * local host (default "localhost") and a space-separated list of ports. Entries that are not
 * integers are logged and skipped, and duplicates are kept.
 */
package kf.epf.connector;

import java.util.ArrayList;
import java.util.List;

import kf.epf.EpfConfig;
import kf.epf.IllegalConfigException;
import kf.util.KfProperties;

import org.apache.log4j.Logger;

class EpfConnectorConfig extends EpfConfig {

	private static final String KEY_USER_ID = "Epf.User.Id";
	private static final String KEY_ACCESS_PASSWORD = "Epf.Access.Password";
	private static final String KEY_LOCAL_HOST = "Epf.Local.Host";
	private static final String KEY_LOCAL_PORTLIST = "Epf.Local.PortList";

	final String userId;
	final String accessPass;
	final String hostLocal;
	final List<Integer> portList = new ArrayList<Integer>();

	private static final Logger logger = Logger
			.getLogger(EpfConnectorConfig.class);

	EpfConnectorConfig(KfProperties props) throws IllegalConfigException {
		super(props);
		hostLocal = props.getProperty(KEY_LOCAL_HOST, "localhost");
		checkDefined(KEY_USER_ID);
		userId = props.getProperty(KEY_USER_ID);
		accessPass = props.getProperty(KEY_ACCESS_PASSWORD, "");
		mask(KEY_ACCESS_PASSWORD);
		String portListStr = props.getProperty(KEY_LOCAL_PORTLIST, "");
		// Example: "80  8080 x" splits on single spaces into "80", "", "8080" and "x". The empty
		// piece is skipped and "x" is logged, which leaves [80, 8080].
		String portStrs[] = portListStr.split(" ");
		for (String portStr : portStrs) {
			portStr = portStr.trim();
			if (!"".equals(portStr)) {
				try {
					int port = Integer.parseInt(portStr);// 0-65535の確認はしない。
					portList.add(port);
				} catch (NumberFormatException e) {
					logger.warn("ignored : " + portStr, e);
				}
			}
		}
	}
}
