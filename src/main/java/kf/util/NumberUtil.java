package kf.util;

/**
 * 数値計算に関する機能を提供する
 */
public class NumberUtil {

	/**
	 * 2つのUINT16同士を連結したUINT32を作成する
	 * @param uint16_1 UINT16・上位(0〜65535) 1→65536
	 * @param uint16_2 UINT16・下位(0〜65535) 1→1
	 * @return 連結によるUINT32(0〜4294967295) 1→65536+1
	 */
	public static int concat(int uint16_1, int uint16_2) {

		return (uint16_1 << 16) + uint16_2;
	}
}
