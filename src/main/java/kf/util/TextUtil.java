package kf.util;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * 文字列の加工を行う
 */
public class TextUtil {

	private static final String RANDOM_CHARS =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private static final SecureRandom random = new SecureRandom();

	/**
	 * toString用の文字列を作成する<br>
	 * 例: Foo[a=1, b=x]
	 * @param clazz クラス
	 * @param nameValues 名前と値を交互に並べたもの
	 * @return 文字列
	 */
	public static String toStringUtil(Class<?> clazz, Object... nameValues) {

		StringBuilder sb = new StringBuilder(clazz.getSimpleName());
		sb.append("[");

		for (int i = 0; i + 1 < nameValues.length; i += 2) {

			if (i != 0) {
				sb.append(", ");
			}
			sb.append(nameValues[i]).append("=").append(nameValues[i + 1]);
		}

		return sb.append("]").toString();
	}

	/**
	 * ログ用に値を", "区切りで並べる
	 * @param values 値
	 * @return 文字列
	 */
	public static String logFormat(Object... values) {

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < values.length; ++i) {

			if (i != 0) {
				sb.append(", ");
			}
			sb.append(values[i]);
		}

		return sb.toString();
	}

	/**
	 * 英数字からなるランダムな文字列を作成する
	 * @param length 長さ
	 * @return 文字列
	 */
	public static String randomStr(int length) {

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < length; ++i) {

			sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		}

		return sb.toString();
	}

	/**
	 * 最初のcで2つに分割する<br>
	 * cが無ければarg2はnull
	 * @param str 文字列
	 * @param c 区切り文字
	 * @return 前と後
	 */
	public static Pair<String, String> splitWith(String str, char c) {

		int index = str.indexOf(c);

		if (index == -1) {
			return new Pair<String, String>(str, null);
		}

		return new Pair<String, String>(str.substring(0, index),
						str.substring(index + 1));
	}

	/**
	 * コマンド行引数を「-x 値」の組として読み込む
	 * @param args コマンド行引数
	 * @return オプション名(-x)から値へのMap
	 */
	public static Map<String, String> parseOptions(String[] args) {

		Map<String, String> result = new HashMap<String, String>();

		for (int i = 0; i + 1 < args.length; ++i) {

			if (args[i].startsWith("-")) {

				result.put(args[i], args[i + 1]);
				++i;
			}
		}

		return result;
	}

	/**
	 * 文字列を最大max文字に切り詰める
	 * @param str 文字列
	 * @param max 最大長さ
	 * @return 文字列
	 */
	public static String cutDown(String str, int max) {

		if (str.length() <= max) {
			return str;
		}

		return str.substring(0, max);
	}
}
