package kf.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Listの各種機能を提供する
 */
public class ListUtil {

	/**
	 * fromの内容をすべてtoに追加する
	 * @param from 追加元
	 * @param to 追加先
	 */
	public static <V1> void append(List<? extends V1> from, List<V1> to) {

		for (V1 item : from) {

			to.add(item);
		}
	}

	/**
	 * fromの要素を重複させずtoに追加する
	 * @param from 追加元
	 * @param to 追加先
	 */
	public static <V1> void appendAsSet(List<? extends V1> from, List<V1> to) {

		for (V1 item : from) {

			if (!to.contains(item)) {

				to.add(item);
			}
		}
	}

	/**
	 * fromの要素をV1型としてすべてtoに追加する
	 * @param from 追加元
	 * @param to 追加先
	 */
	@SuppressWarnings("unchecked")
	public static <V1> void appendWithType(List from, List<V1> to) {

		for (Object item : from) {

			to.add((V1)item);
		}
	}

	/**
	 * toの要素にvalueが含まれない場合に限りvalueをtoに追加する
	 * @param value 追加値
	 * @param to 追加先
	 */
	public static <V1> void addAsSet(V1 value, List<V1> to) {

		if (!to.contains(value)) {

			to.add(value);
		}
	}

	/**
	 * すでにソートされたリストにアイテムを追加する<br>
	 * compで比較して最初に等しいか大きい要素の前に挿入する
	 * @param list リスト
	 * @param item アイテム
	 * @param comp 比較メソッド
	 */
	public static <V> void addToSortedList(List<V> list, V item,
										Comparator<V> comp) {

		int index = -1;

		for (int i = 0; i < list.size(); ++i) {

			V item_i = list.get(i);

			if (comp.compare(item, item_i) <= 0) {

				index = i;
				break;
			}
		}

		if (index == -1) {

			list.add(item);

		} else {

			list.add(index, item);
		}
	}

	/**
	 * 2つのリストの積を返す<br>
	 * list1内の順番になる<br>
	 * @param list1 リスト1
	 * @param list2 リスト2
	 * @return 積
	 */
	public static <V> List<V> intersects(List<V> list1, List<V> list2) {

		List<V> result = new ArrayList<V>();

		for (V item : list1) {

			if (list2.contains(item)) {

				result.add(item);
			}
		}

		return result;
	}

	/**
	 * リストの先頭のオブジェクトを返す<br>
	 * 要素が無い場合nullを返す<br>
	 * @param list リスト
	 * @return リストの先頭のオブジェクト
	 */
	public static <V> V getFirstOf(List<V> list) {

		if (list == null || list.isEmpty()) {

			return null;

		} else {

			return list.get(0);
		}
	}

	/**
	 * リストの末尾のオブジェクトを返す<br>
	 * 要素が無い場合nullを返す<br>
	 * @param list リスト
	 * @return リストの末尾のオブジェクト
	 */
	public static <V> V getLastOf(List<V> list) {

		if (list == null || list.isEmpty()) {

			return null;

		} else {

			return list.get(list.size() - 1);
		}
	}

	/**
	 * 指定した要素を持つリストを作成する
	 * @param items アイテム
	 * @return リスト
	 */
	public static <V> List<V> createList(V ... items) {

		List<V> result = new ArrayList<V>();

		for (V item : items) {

			result.add(item);
		}

		return result;
	}

	/**
	 * リストが10個以内の要素の場合全要素を出力<br>
	 * 11個以上の要素の場合、サイズと10個までの要素を出力<br>
	 * @param list リスト
	 * @return 文字列
	 */
	public static <V> String toString(List<V> list) {

		if (list.size() <= 10) {

			return list.toString();

		} else {

			StringBuilder sb = new StringBuilder();
			sb.append("[size=");

			sb.append(list.size());

			for (int i = 0; i < 10; ++i) {

				sb.append(",");
				sb.append(list.get(i));
			}

			sb.append(",...]");

			return sb.toString();
		}
	}
}
