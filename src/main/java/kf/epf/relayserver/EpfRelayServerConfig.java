/*
 * Adds the relay server's own settings to the shared EpfConfig ones: how accounts are checked, the
 * URL or file used for that check, and data size limits per day and per second. The constructor
 * reads every value once, and main treats an IllegalConfigException thrown here as fatal.
 */
package kf.epf.relayserver;

import kf.epf.EpfConfig;
import kf.epf.IllegalConfigException;
import kf.util.KfProperties;

/** 設定情報保持クラス */
class EpfRelayServerConfig extends EpfConfig {
	
	/**
	 * These are the property keys read by the constructor; a key that is not set takes the default
	 * given there.
	 */
	private static final String KEY_ACCOUNT_METHOD = "Epf.Account.Method";
	static final String VALUE_CHECK_KFACCOUNT = "kfaccount";
	static final String VALUE_CHECK_FILE = "file";
	static final String VALUE_CHECK_FILEMD5 = "file_md5";
	static final String VALUE_CHECK_NONE = "none";
	
	private static final String KEY_ACCOUNT_URL = "Epf.Account.Url";
	private static final String KEY_ACCOUNT_FILE = "Epf.Account.File";
	private static final String KEY_DATASIZE_DAY = "Epf.Datasize.Day";
	private static final String KEY_DATASIZE_SEC = "Epf.Datasize.Sec";
	
	/**
	 * Holds one of the four VALUE_CHECK_* strings, which are passed to selectValues as the allowed
	 * choices, with none as the default.
	 */
	final String accountMethod;
	/** アカウント確認用URL */
	final String accountUrl;
	/** アカウントリストファイルパス */
	final String accountFile;
	
	/**
	 * Both limits default to -1 when unset; the daily limit is a long, so it can go beyond the int
	 * range used for the per-second limit.
	 */
	final long sizePerDay;
	final int sizePerSec;
	
	EpfRelayServerConfig(KfProperties props) throws IllegalConfigException {
		// EpfConfig
		super(props);	// addrRelay,ui
		
		// Epf.Account.Method アカウント確認方式 kfaccount|file|file_md5|none Default:none
		accountMethod = props.selectValues(KEY_ACCOUNT_METHOD, new String[]{VALUE_CHECK_FILE, VALUE_CHECK_FILEMD5, VALUE_CHECK_KFACCOUNT, VALUE_CHECK_NONE}, VALUE_CHECK_NONE, true);
		// Epf.Account.Url KF.ACCOUNTにアクセスするURL
		accountUrl = props.getProperty(KEY_ACCOUNT_URL, null);
		// Epf.Account.File アカウントリストファイルパス
		accountFile = props.getProperty(KEY_ACCOUNT_FILE, null);
		// Epf.Datasize.Day Dayごとの最大容量 Default:-1
		sizePerDay = props.getLongValue(KEY_DATASIZE_DAY, -1);
		// Epf.Datasize.Sec Secごとの最大容量 Default:-1
		sizePerSec = props.getIntValue(KEY_DATASIZE_SEC, -1);
	}
	
}
