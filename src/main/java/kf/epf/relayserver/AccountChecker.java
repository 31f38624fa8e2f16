/*
 * Decides whether a receiver login is accepted, according to the configured account method. The
 * methods are: accept everyone, compare against a local id:password file (plain or already
 * hashed), or ask a remote account service through KfAccountApi. The file is parsed into uid2Pass
 * and re-read unless it is older than the last load. That map and timestamp persist between calls
 * on the same instance.
 */
package kf.epf.relayserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kf.account.api.KfAccountApi;
import kf.epf.IConstants;
import kf.util.HashUtil;
import kf.util.Pair;
import kf.util.TextUtil;

import org.apache.log4j.Logger;

class AccountChecker
		implements IConstants {
	
	AccountChecker(EpfRelayServerConfig conf) {
		this.conf = conf;
	}
	
	private final EpfRelayServerConfig conf;
	
	
	int checkAccount(String userId, String userPassHash) {
		
		String method = conf.accountMethod;
		
		if (method.equals(EpfRelayServerConfig.VALUE_CHECK_NONE)) {
			return STATUS_SUCCESS;
		}
		else if (method.equals(EpfRelayServerConfig.VALUE_CHECK_FILE)) {
			return checkByFile(userId, userPassHash, false);
		}
		else if (method.equals(EpfRelayServerConfig.VALUE_CHECK_FILEMD5)) {
			return checkByFile(userId, userPassHash, true);
		}
		else if (method.equals(EpfRelayServerConfig.VALUE_CHECK_KFACCOUNT)) {
			return checkByKfServer(userId, userPassHash);
		}
		
		// An unrecognized method string yields an internal error, not a login failure.
		return STATUS_ERROR_INTERNAL;
	}
	
	private int checkByFile(String userId, String userPassHash, boolean alreadyHash) {
		try {
			loadAccountFile();
		} catch (IOException e) {
			logger.warn("load account file failed : " + conf.accountFile, e);
			return STATUS_ERROR_INTERNAL;
		}
		
		String pass = uid2Pass.get(userId);
		if (pass == null) {
			return STATUS_FAILURE;
		}
		
		// In the FILE mode the stored password is hashed with hashStr16 before the comparison; in
		// the FILEMD5 mode the file already holds the value the client sends.
		String passHash = alreadyHash ? pass : HashUtil.hashStr16(pass);
		if (passHash.equals(userPassHash)) {
			return STATUS_SUCCESS;
		}
		
		return STATUS_FAILURE;
	}
	
	private int checkByKfServer(String userId, String userPassHash) {
		
		// The user id guest is accepted without contacting the account service.
		if ("guest".equals(userId)) {
			return STATUS_SUCCESS;
		}
		
		try {
			if (! KfAccountApi.checkAccount(conf.accountUrl, userId, null, userPassHash)) {
				return STATUS_FAILURE;
			}
		} catch (IOException e) {
			logger.warn("login io error : " + conf.accountUrl, e);
			return STATUS_ERROR_INTERNAL;
		}
		return STATUS_SUCCESS;
	}
	
	
	private final Map<String, String> uid2Pass = new HashMap<String, String>();
	private long actFileLastModified = 0;
	
	private void loadAccountFile() throws IOException {
		
		File file = new File(conf.accountFile);
		
		if (file.exists()) {
			// 前回読み込み時より古ければ読み込み不要.
			if (file.lastModified() < actFileLastModified) {
				return;
			}
		}
		
		// Cleared before the existence check, so a deleted file leaves no stale accounts behind.
		uid2Pass.clear();
		
		if (! file.exists()) {
			logger.warn("account file not found : " + conf.accountFile);
			throw new IOException("account file not found : " + conf.accountFile);
		}
		
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			while (true) {
				String line = reader.readLine();
				if (line == null) {
					break;
				}
				
				Pair<String, String> uidAndPass = TextUtil.splitWith(line, ':');
				
				if (uidAndPass.arg2 == null) { // ':'無し
					logger.info("ignored line : " + line);
					continue;
				}
				
				uid2Pass.put(uidAndPass.arg1.trim(), uidAndPass.arg2.trim());
			}
			// Recorded only after every line was read, so a read error leaves the old timestamp
			// and forces a reload on the next call.
			actFileLastModified = file.lastModified();
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				}
				catch (IOException e) {
					logger.warn("close failed", e);
				}
			}
		}
	}
	
	
	// ============================================================
	// logger
	// ============================================================
	private static final Logger logger = Logger.getLogger(AccountChecker.class);
	
}
