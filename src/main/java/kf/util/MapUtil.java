package kf.util;

import java.util.Map;

/**
 * Mapの各種機能を提供する
 */
public class MapUtil {

	/**
	 * keyの値を返す<br>
	 * 値が無ければdefaultValueを返す
	 * @param map Map
	 * @param key キー
	 * @param defaultValue デフォルト値
	 * @return 値
	 */
	public static String getStrValue(Map<String, String> map, String key,
							String defaultValue) {

		String value = map.get(key);

		return value == null ? defaultValue : value;
	}
}
