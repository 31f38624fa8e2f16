/*
 * Reads the receiver's settings on top of the shared EpfConfig fields: the user id, the two
 * passwords, the host to forward to and the encrypt flag.
 */
package kf.epf.receiver;

import kf.epf.EpfConfig;
import kf.epf.IllegalConfigException;
import kf.util.KfProperties;

class EpfReceiverConfig extends EpfConfig {

    private static final String KEY_USER_ID = "Epf.User.Id";
    private static final String KEY_USER_PASSWORD = "Epf.User.Password";
    private static final String KEY_ACCESS_PASSWORD = "Epf.Access.Password";
    private static final String KEY_FORWARD_HOST = "Epf.Forward.Host";
    private static final String KEY_ENCRYPT = "Epf.Encrypt";

    final String userId;
    final String userPass;
    final String accessPass;
    final String hostForward;
    final boolean encrypt;

    EpfReceiverConfig(KfProperties props) throws IllegalConfigException {
        super(props);
        hostForward = props.getProperty(KEY_FORWARD_HOST, "localhost");
        // The user id goes through checkDefined before it is read. The passwords default to empty
        // strings and the forward host to localhost. Each password key is passed to mask right
        // after it is read.
        checkDefined(KEY_USER_ID);
        userId = props.getProperty(KEY_USER_ID);
        userPass = props.getProperty(KEY_USER_PASSWORD, "");
        mask(KEY_USER_PASSWORD);
        accessPass = props.getProperty(KEY_ACCESS_PASSWORD, "");
        mask(KEY_ACCESS_PASSWORD);
        encrypt = props.getBoolValue(KEY_ENCRYPT, false);
    }
}
