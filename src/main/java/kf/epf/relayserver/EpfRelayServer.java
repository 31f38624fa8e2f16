/*
 * Starts the relay server from the command line: -l names a log4j XML config, -v a version file
 * and -c the properties file, which defaults to epf.properties. If the config cannot be read or is
 * invalid, the error is logged, shown through EpfRelayServerUI, and main returns without starting.
 * Otherwise the constructor binds the relay address and starts a thread that sweeps dead models
 * every 30 seconds. It then accepts sockets forever and passes each one, with the shared
 * ConnWorkerModelHolder, to a ConnInitWorker.
 */
package kf.epf.relayserver;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import kf.epf.IllegalConfigException;
import kf.epf.Version;
import kf.util.KfProperties;
import kf.util.MapUtil;
import kf.util.TextUtil;
import kf.util.WaitUtil;
import kf.util.net.Address;
import kf.util.net.SocketUtil;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/** 中継サーバ本体 */
public class EpfRelayServer {
	
	private final ConnWorkerModelHolder modelHolder;
	
	private final EpfRelayServerUI ui;
	
	private static final Logger logger = Logger.getLogger(EpfRelayServer.class);

	public static void main(String[] args){
		// オプション読み込み
		Map<String,String> options = TextUtil.parseOptions(args);
		// ロギング設定ファイル読み込み
		String logConfFile = options.get("-l");
		if( logConfFile != null ) DOMConfigurator.configure(logConfFile);
		// バージョンファイル読み込み
		String versionFilePath = MapUtil.getStrValue(options, "-v", null);
		Version.loadVersionFile(versionFilePath);
		// 引数から設定ファイル保存先を読み込み
		String confFilePath = MapUtil.getStrValue( options, "-c", "epf.properties");
		// 設定ファイル読み込み
		EpfRelayServerUI ui = new EpfRelayServerUI();
		KfProperties props;
		try {
			props = KfProperties.loadConfig(confFilePath);
		} catch (IOException e) {
			logger.warn("config file cannot read : "+confFilePath, e);
			ui.configNotFound(confFilePath);
			return;
		}
		EpfRelayServerConfig conf;
		try {
			conf = new EpfRelayServerConfig(props);
		} catch (IllegalConfigException e) {
			logger.warn("illegal config : "+e.key, e);
			ui.configErrorOccurred(e.key);
			return;
		}
		// This must come before the constructor runs, because startFailed and startCompleted read
		// conf.addrRelay from the stored config.
		ui.setConfig(conf);
		// 設定インスタンス生成後、ログ出力し開始
		logger.info("config : "+conf);
		// Once the socket binds, this call never returns because the accept loop has no exit; it
		// returns only when binding fails.
		new EpfRelayServer(conf, ui);
	}
	
	EpfRelayServer(EpfRelayServerConfig conf, EpfRelayServerUI ui){
		this.ui = ui;
		Address addr = conf.addrRelay;
		// ModelHolder初期化
		modelHolder = new ConnWorkerModelHolder(conf);
		// server socket生成
		ServerSocket ssocket;
		try {
			ssocket = SocketUtil.createServerSocket(addr, null, null);
			logger.info("server socket : "+ssocket);
		} catch (Throwable t) {
			logger.warn("bind failed : "+addr, t);
			ui.startFailed(t);
			return;
		}
		// 接続維持監視スレッドを起動
		startCheckAliveThread();
		ui.startCompleted();
		// accept loop
		while (true) {
			Socket socket = null;
			try {
				socket = ssocket.accept();
				logger.info("connected : "+socket);
				new ConnInitWorker(socket, modelHolder, conf);
			} catch (Throwable e) {
				logger.warn("error occurred : "+socket, e);
			}
		}
	}
	
	/** 接続維持監視スレッドを起動 */
	private void startCheckAliveThread(){
		Runnable run = new Runnable() {
			public void run() {
				while (true) {
					try {
						// 30秒間隔で接続維持確認
						WaitUtil.sleep(30000L);
						modelHolder.checkModelAlive();
					} catch (Throwable t) {
						logger.warn("error occurred", t);
						ui.fatalErrorOccurred(t);
						// 接続維持確認が停止するのでサーバ自体を終了する
						System.exit(1);	// EXIT
					}
				}
			}
		};
		// The thread name carries a #CheckAlive suffix, so it can be told apart in thread dumps.
		new Thread(run, EpfRelayServer.class.getSimpleName()+"#CheckAlive").start();
	}
}
