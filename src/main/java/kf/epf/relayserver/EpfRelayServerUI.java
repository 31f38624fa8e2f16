/*
 * Formats status messages with the current date and, once it is known, the config. Every message
 * is logged, and it is also printed to standard output unless the config sets the UI mode to none.
 */
package kf.epf.relayserver;

import java.text.DateFormat;
import java.util.Date;

import kf.epf.EpfConfig;

import org.apache.log4j.Logger;

/** ユーザへのメッセージ表示クラス */
class EpfRelayServerUI {
	
	private static final Logger logger = Logger.getLogger(EpfRelayServerUI.class);
	
	private EpfRelayServerConfig conf;
	/**
	 * Stays true until setConfig runs, so messages sent before the config loads, such as a missing
	 * config file, are always printed.
	 */
	private boolean ui = true;
	
	void setConfig(EpfRelayServerConfig conf){
		this.conf = conf;
		this.ui = ! conf.ui.equals(EpfConfig.VALUE_UI_NONE);
	}
	
	void configNotFound(String path){
		showMessage("設定ファイルがありません。終了します。: path="+path);
	}
	
	void configErrorOccurred(String key){
		showMessage("設定が不正です。終了します。: key="+key);
	}
	
	void startFailed(Throwable t){
		showMessage("サーバの起動に失敗しました。終了します。: サーバアドレス="+conf.addrRelay+", エラー="+t.getMessage());
	}
	
	void startCompleted(){
		showMessage("サーバを起動しました。: サーバアドレス="+conf.addrRelay);
	}
	
	void fatalErrorOccurred(Throwable t){
		showMessage("致命的なエラーが発生しました。終了します。: エラー="+t.getMessage());
	}
	
	private void showMessage(String msg){
		// getDateInstance formats only the date, with no time of day.
		DateFormat df = DateFormat.getDateInstance(DateFormat.DEFAULT);
		String str = df.format(new Date());
		// conf is still null before setConfig, so early messages get no config suffix.
		String confStr = conf==null ? "" : String.format("(設定=%s)",conf);
		msg = String.format("[%s] %s %s", str, msg, confStr);
		logger.info("Msg : "+msg);
		if (!ui) return;
		System.out.println(msg);
	}
	
}
