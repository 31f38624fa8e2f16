/*
 * Reads a UTF-8 properties file into a Properties subclass and gives typed getters over it. Every
 * getter goes through getTrimmed, so a missing or blank value counts as absent and returns the
 * caller's default. Values that are present but unusable also return the default after a warning
 * built with TextUtil.logFormat: no matching candidate, not a number, or outside int range. An
 * unrecognised boolean returns the default without a warning.
 */
package kf.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 設定ファイルの値を型に合わせて読み出すProperties
 */
public class KfProperties extends Properties {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(KfProperties.class);

	/**
	 * 設定ファイル(UTF-8)を読み込む
	 * @param path パス
	 * @return 設定
	 * @throws IOException ファイルが読めない場合
	 */
	public static KfProperties loadConfig(String path) throws IOException {

		KfProperties result = new KfProperties();
		// Properties.load(InputStream) would read ISO 8859-1, so the file is read through a UTF-8
		// Reader instead.
		Reader reader = new InputStreamReader(new FileInputStream(path), "UTF-8");

		try {
			result.load(reader);
		} finally {
			// Closing in finally releases the file even when load throws on a malformed escape.
			reader.close();
		}

		return result;
	}

	/**
	 * 値が候補のどれかと一致すればその候補を返す<br>
	 * 一致しなければdefaultValueを返す
	 * @param key キー
	 * @param values 候補
	 * @param defaultValue デフォルト値
	 * @param ignoreCase 大文字小文字を区別しない
	 * @return 一致した候補
	 */
	public String selectValues(String key, String[] values,
							String defaultValue, boolean ignoreCase) {

		String value = getTrimmed(key);

		if (value == null) {
			return defaultValue;
		}

		for (String candidate : values) {

			// The candidate itself is returned, not the raw value, so " GUI " with candidates
			// {"console", "gui"} and ignoreCase gives "gui".
			if (ignoreCase ? candidate.equalsIgnoreCase(value)
							: candidate.equals(value)) {
				return candidate;
			}
		}

		logger.warn("unknown value ignored : " + TextUtil.logFormat(key, value));

		return defaultValue;
	}

	public long getLongValue(String key, long defaultValue) {

		String value = getTrimmed(key);

		if (value == null) {
			return defaultValue;
		}

		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			logger.warn("not a number : " + TextUtil.logFormat(key, value));
			return defaultValue;
		}
	}

	public int getIntValue(String key, int defaultValue) {

		// Parsing as long lets out-of-range values be told apart from non-numbers: "3000000000"
		// parses, fails the range check, and the default is returned.
		long value = getLongValue(key, defaultValue);

		if (value < Integer.MIN_VALUE || Integer.MAX_VALUE < value) {
			logger.warn("out of range : " + TextUtil.logFormat(key, value));
			return defaultValue;
		}

		return (int)value;
	}

	public boolean getBoolValue(String key, boolean defaultValue) {

		String value = getTrimmed(key);

		if ("true".equalsIgnoreCase(value)) {
			return true;
		} else if ("false".equalsIgnoreCase(value)) {
			return false;
		}

		return defaultValue;
	}

	/**
	 * 前後の空白を除いた値を返す<br>
	 * 無いか空ならnull
	 */
	private String getTrimmed(String key) {

		String value = getProperty(key);

		if (value == null || "".equals(value.trim())) {
			return null;
		}

		return value.trim();
	}
}
