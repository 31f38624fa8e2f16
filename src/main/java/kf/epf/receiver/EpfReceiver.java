/*
 * Runs the receiver side. main reads command-line options and the properties file, builds the
 * configuration and hands control to the constructor, which connects to the relay and logs in.
 * After a successful login the socket passes to a Forwarder with this object as its listener. When
 * the forwarder reports a closed connection, the same connect-and-login sequence starts again.
 * Progress and failures are reported through EpfReceiverUI.
 */
package kf.epf.receiver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Map;

import kf.epf.IConstants;
import kf.epf.IllegalConfigException;
import kf.epf.Version;
import kf.epf.clientutil.Forwarder;
import kf.epf.clientutil.IFowarderListener;
import kf.epf.msg.Message;
import kf.epf.msg.MessageInputStream;
import kf.epf.msg.MessageOutputStream;
import kf.epf.msg.MsgInitReceiver;
import kf.epf.msg.MsgInitResult;
import kf.util.HashUtil;
import kf.util.KfProperties;
import kf.util.MapUtil;
import kf.util.TextUtil;
import kf.util.net.SocketUtil;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class EpfReceiver implements IFowarderListener {

    private final EpfReceiverConfig conf;
    private final EpfReceiverUI ui;

    public static void main(String[] args) {
        // Recognised options are -l for a log4j XML config, -v for a version file and -c for the
        // properties file, which defaults to epf.properties.
        Map<String, String> options = TextUtil.parseOptions(args);
        String logConfFile = options.get("-l");
        if (logConfFile != null) {
            DOMConfigurator.configure(logConfFile);
        }
        String versionFilePath = MapUtil.getStrValue(options, "-v", null);
        Version.loadVersionFile(versionFilePath);
        String confFilePath = MapUtil.getStrValue(options, "-c", "epf.properties");
        // The UI object is created before the config is loaded so that a missing or invalid file
        // can still be reported; it prints to the console until setConfig says otherwise.
        EpfReceiverUI ui = new EpfReceiverUI();
        KfProperties props;
        try {
            props = KfProperties.loadConfig(confFilePath);
        } catch (IOException e) {
            logger.warn("config file cannot read : " + confFilePath, e);
            ui.configNotFound(confFilePath);
            return;
        }
        EpfReceiverConfig conf;
        try {
            conf = new EpfReceiverConfig(props);
        } catch (IllegalConfigException e) {
            logger.warn("illegal config : " + e.key, e);
            ui.configErrorOccurred(e.key);
            return;
        }
        logger.info("config : " + conf);
        ui.setConfig(conf);
        // The constructor does not return until start has finished, so the main thread carries the
        // whole connect loop.
        new EpfReceiver(conf, ui);
    }

    private EpfReceiver(EpfReceiverConfig conf, EpfReceiverUI ui) {
        logger.info("INIT : " + conf);
        this.conf = conf;
        this.ui = ui;
        start();
    }

    private void start() {
        // Retries go round this loop rather than calling start again, so the stack does not grow.
        while (true) {
            Socket sock = null;
            try {
                sock = SocketUtil.connectTo(conf.addrRelay, conf.addrProxy, null);
                InputStream is = new BufferedInputStream(sock.getInputStream());
                MessageInputStream mis = new MessageInputStream(is);
                MessageOutputStream mos = new MessageOutputStream(new BufferedOutputStream(sock.getOutputStream()));
                Message msg = login(mis, mos);
                // A reply of the wrong type or a non-success status ends the receiver without
                // retrying; only I/O errors lead to another attempt.
                if (msg.getType() != MsgInitResult.TYPE) {
                    logger.info("illegal msg : " + msg);
                    ui.loginFailed(IConstants.STATUS_ERROR_ILLEGALDETECTED);
                    return;
                }
                MsgInitResult loginResult = (MsgInitResult) msg;
                if (loginResult.state != IConstants.STATUS_SUCCESS) {
                    logger.info("login failed : " + loginResult.state);
                    ui.loginFailed(loginResult.state);
                    return;
                }
                ui.connectCompleted();
                new Forwarder(sock, is, this, getCipherKey(loginResult), conf.hostForward, true);
                // The forwarder owns the socket from here on.
                sock = null;
                return;
            } catch (IOException e) {
                logger.warn("io error occurred ", e);
                ui.connectFailed();
                try {
                    // Waits five seconds between failed attempts, as the connectFailed message
                    // announces; an interrupt only shortens the wait.
                    Thread.sleep(5000);
                } catch (InterruptedException e1) {
                    logger.warn("interrupted", e1);
                }
            } finally {
                // A refused login or an I/O error leaves the socket to no one, so it is closed here.
                if (sock != null) {
                    try {
                        sock.close();
                    } catch (IOException e) {
                        logger.warn("close failed : " + sock, e);
                    }
                }
            }
        }
    }

    private String getCipherKey(MsgInitResult loginResult) {
        // An empty seed from the server means no cipher key, and the forwarder gets null.
        // Otherwise the key is the access password followed by the seed, so password "abc" and
        // seed "123" give "abc123".
        if ("".equals(loginResult.seed)) {
            return null;
        }
        return conf.accessPass + loginResult.seed;
    }

    private Message login(MessageInputStream mis, MessageOutputStream mos) throws IOException {
        // Both passwords go to the server only after HashUtil.hashStr16; the plain access password
        // is kept locally for the cipher key.
        String userPass = HashUtil.hashStr16(conf.userPass);
        String accessPass = HashUtil.hashStr16(conf.accessPass);
        Message msg = new MsgInitReceiver(
                conf.userId,
                userPass,
                accessPass);
        logger.info("write init msg : " + msg);
        mos.writeMessage(msg);
        Message msgRead = mis.readMessage();
        logger.info("read init msg : " + msgRead);
        return msgRead;
    }
    
    /**
     * The receiver ignores transfer sizes reported by the forwarder.
     */
    public void dataSizeChanged(long dataSize, boolean over) {
    }

    public void connectionClosed(int cause) {
        logger.info("ENTER : " + cause);
        ui.connectionClosed(cause);
        // Reconnects on the thread that reported the close, which stays inside start until a new
        // forwarder takes over or the receiver gives up.
        start();
        logger.info("EXIT : ");
    }
    
    private static final Logger logger = Logger.getLogger(EpfReceiver.class);
}
