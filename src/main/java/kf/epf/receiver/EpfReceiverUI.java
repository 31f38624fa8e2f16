/*
 * Formats the receiver's status messages, adding the current date in front and the configuration
 * once it is known. Each message is logged and also printed to standard output unless the
 * configuration turns console output off.
 */
package kf.epf.receiver;

import java.text.DateFormat;
import java.util.Date;

import kf.epf.EpfConfig;
import kf.epf.clientutil.StatusText;

import org.apache.log4j.Logger;

class EpfReceiverUI {

    private static final Logger logger =
            Logger.getLogger(EpfReceiverUI.class);
    private EpfReceiverConfig conf;
    /**
     * Starts true so that messages raised before a config exists, such as a missing or invalid
     * config file, always reach the console.
     */
    private boolean ui = true;

    void setConfig(EpfReceiverConfig conf) {
        this.conf = conf;
        ui = !conf.ui.equals(EpfConfig.VALUE_UI_NONE);
    }

    void configNotFound(String path) {
        showMessage("設定ファイルがありません。終了します。: path=" + path);
    }

    void configErrorOccurred(String key) {
        showMessage("設定が不正です。終了します。: key=" + key);
    }

    void connectCompleted() {
        showMessage("接続しました。: サーバアドレス=" + conf.addrRelay
                + ",プロキシアドレス=" + conf.addrProxy);
    }

    void connectFailed() {
        showMessage("接続できませんでした。5秒後に再接続します。: サーバアドレス="
                + conf.addrRelay + ",プロキシアドレス="
                + conf.addrProxy);
    }

    void loginFailed(int cause) {
        showMessage("ログインできませんでした。終了します。: "
                + "理由=" + StatusText.toString(cause));
    }

    void connectionClosed(int cause) {
        showMessage("切断されました。再接続します。: "
                + "理由=" + StatusText.toString(cause));
    }

    void connectionShutdonwed(int cause) {
        showMessage("強制終了されました。終了します。: "
                + "理由=" + StatusText.toString(cause));
    }

    private void showMessage(String msg) {
        // The MEDIUM date format gives the date only, without the time of day.
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
        String dateStr = df.format(new Date());
        // Before setConfig the config part is left empty.
        String confStr = conf == null ? "" : String.format("(設定=%s)", conf);
        msg = String.format("[%s] %s %s", dateStr, msg, confStr);
        logger.info("Msg : " + msg);
        if (ui) {
            System.out.println(msg);
        }
    }
}
