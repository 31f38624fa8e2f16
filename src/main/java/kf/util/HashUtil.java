/*
 * Computes MD5 digests of strings or byte arrays, returning either the 16 raw bytes or a
 * 32-character lowercase hex string built by BytesUtil.bytes2HexStr. A null input gives 16 zero
 * bytes without hashing.
 */
package kf.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

/**
 * ダイジェストを計算する<br>
 * 暗号のような機密性は無く、等しいデータは等しいダイジェストになる
 */
public class HashUtil {

	private static final Logger logger = Logger.getLogger(HashUtil.class);

	/**
	 * 16進数文字列のダイジェストを計算する
	 * @param str 文字列(null許可)
	 * @return 16進数文字列のダイジェスト
	 */
	public static String hashStr16(String str) {

		byte[] hash16 = hash16(str);

		return BytesUtil.bytes2HexStr(hash16);
	}

	/**
	 * 16進数文字列のダイジェストを計算する
	 * @param bytes バイト列(null許可)
	 * @return 16進数文字列のダイジェスト
	 */
	public static String hashStr16(byte[] bytes) {

		byte[] hash16 = hash16(bytes);

		return BytesUtil.bytes2HexStr(hash16);
	}

	/**
	 * 16バイトのダイジェストを計算する
	 * @param str 文字列(null許可)
	 * @return 16バイトのダイジェスト
	 */
	public static byte[] hash16(String str) {

		if (str == null) {
			return new byte[16];
		}

		try {

			// Each call takes a new MessageDigest instance, so concurrent callers share no digest
			// state.
			MessageDigest md = MessageDigest.getInstance("MD5");

			md.reset();

			// Strings are encoded as UTF-8 first, so the digest of a text does not depend on the
			// platform charset.
			return md.digest(BytesUtil.str2bytes(str));

		} catch (NoSuchAlgorithmException e) {

			logger.warn("MD5 encode failed : " + str, e);

			throw new RuntimeException(e);
		}
	}

	/**
	 * 16バイトのダイジェストを計算する
	 * @param bytes バイト列(null許可)
	 * @return 16バイトのダイジェスト
	 */
	public static byte[] hash16(byte[] bytes) {

		if (bytes == null) {
			return new byte[16];
		}

		try {

			MessageDigest md = MessageDigest.getInstance("MD5");

			md.reset();

			return md.digest(bytes);

		} catch (NoSuchAlgorithmException e) {

			logger.warn("MD5 encode failed : " + bytes.length, e);

			throw new RuntimeException(e);
		}
	}

	/**
	 * テストルーチン
	 * @param args コマンド行引数
	 */
	public static void main(String[] args) {

		// As a self-check, the digest of a fixed mixed-script string is compared with a stored hex
		// value, and only a mismatch is printed.
		String result = "26ba02f13662a05ac637325fbb3cf210";

		String hashStr = hashStr16("test1あいうえお");
		if (!result.equals(hashStr)) {
			System.out.println("illegal : " + hashStr);
		}

		System.out.println(hashStr16((String)null));
		System.out.println(hashStr16("test"));
	}
}
