package kf.util;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

/**
 * バイト列の加工を行う
 */
public class BytesUtil {

	private static final Logger logger = Logger.getLogger(BytesUtil.class);

	/**
	 * バイト値をブーリアンに変換する
	 * @param b バイト値
	 * @return ブーリアン値
	 * @throws IllegalArgumentException 不正な引数
	 */
	public static boolean byteToBoolean(byte b) throws IllegalArgumentException {

		return b != 0;
	}

	/**
	 * ブーリアン値をバイト値に変換する
	 * @param b ブーリアン値
	 * @return バイト値
	 * @throws IllegalArgumentException 不正な引数
	 */
	public static byte booleanToByte(boolean b)
			throws IllegalArgumentException {

		if (b) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * バイト列をUINT16値として読み込む
	 * @param bytes バイト列
	 * @param offset オフセット
	 * @param length 長さ
	 * @return UINT16値
	 * @throws IllegalArgumentException 不正な引数
	 */
	public static int bytesToUint16(byte[] bytes, int offset, int length)
			throws IllegalArgumentException {

		checkLength(2, bytes, offset, length);

		return bytesToInt(2, bytes, offset);
	}

	/**
	 * バイト列をUINT16値として読み込む
	 * @param bytes バイト列
	 * @return UINT16値
	 * @throws IllegalArgumentException 不正な引数
	 */
	public static int bytesToUint16(byte[] bytes)
			throws IllegalArgumentException {

		return bytesToUint16(bytes, 0, bytes.length);
	}

	/**
	 * UINT16値としてバイト列に書き込む
	 * @param uint16 UINT16値
	 * @param bytes バイト列
	 * @param offset オフセット
	 * @param length 長さ
	 * @throws IllegalArgumentException 不正な引数
	 */
	public static void uint16ToBytes(int uint16, byte[] bytes, int offset,
							int length) throws IllegalArgumentException {

		checkLength(2, bytes, offset, length);

		if (0 > uint16 || 65535 < uint16) {
			throw new
				IllegalArgumentException("illegal : " + uint16);
		}

		intToBytes(2, uint16, bytes, offset, length);
	}

	/**
	 * UINT16値としてバイト列に書き込む
	 * @param uint16 UINT16値
	 * @return バイト列
	 * @throws IllegalArgumentException 不正な引数
	 */
	public static byte[] uint16ToBytes(int uint16)
			throws IllegalArgumentException {

		byte[] buf = new byte[2];
		uint16ToBytes(uint16, buf);

		return buf;
	}

	/**
	 * UINT16値としてバイト列に書き込む
	 * @param uint16 UINT16値
	 * @param bytes バイト列
	 * @throws IllegalArgumentException 不正な引数
	 */
	public static void uint16ToBytes(int uint16, byte[] bytes)
			throws IllegalArgumentException {

		uint16ToBytes(uint16, bytes, 0, bytes.length);
	}

	/**
	 * バイト列をINT32値として読み込む
	 * @param bytes バイト列
	 * @param offset オフセット
	 * @param length 長さ
	 * @return INT32値
	 * @throws IllegalArgumentException 不正な引数
	 */
	public static int bytesToInt32(byte[] bytes, int offset, int length) {

		checkLength(4, bytes, offset, length);

		return bytesToInt(4, bytes, offset);
	}

	/**
	 * バイト列をINT32値として読み込む
	 * @param bytes バイト列
	 * @return INT32値
	 * @throws IllegalArgumentException 不正な引数
	 */
	public static int bytesToInt32(byte[] bytes) {

		return bytesToInt32(bytes, 0, bytes.length);
	}

	/**
	 * INT32値としてバイト列に書き込む
	 * @param int32 INT32値
	 * @param bytes バイト列
	 * @param offset オフセット
	 * @param length 長さ
	 * @throws IllegalArgumentException 不正な引数
	 */
	public static void int32ToBytes(int int32, byte[] bytes, int offset,
							int length) {

		checkLength(4, bytes, offset, length);

		intToBytes(4, int32, bytes, offset, length);
	}

	/**
	 * INT32値としてバイト列に書き込む
	 * @param int32 INT32値
	 * @return バイト列
	 * @throws IllegalArgumentException 不正な引数
	 */
	public static byte[] int32ToBytes(int int32) {

		byte[] buf = new byte[4];
		int32ToBytes(int32, buf);

		return buf;
	}

	/**
	 * INT32値としてバイト列に書き込む
	 * @param int32 INT32値
	 * @param bytes バイト列
	 * @throws IllegalArgumentException 不正な引数
	 */
	public static void int32ToBytes(int int32, byte[] bytes) {

		int32ToBytes(int32, bytes, 0, bytes.length);
	}

	/**
	 * バイト列をLONG値として読み込む
	 * @param bytes バイト列
	 * @param offset オフセット
	 * @param length 長さ
	 * @return LONG値
	 * @throws IllegalArgumentException 不正な引数
	 */
	public static long bytesToLong(byte[] bytes, int offset, int length) {

		checkLength(8, bytes, offset, length);

		long result = byteToUint(bytes[0 + offset]);

		for (int i = 1; i < 8; ++i) {

			result <<= 8;
			result |= byteToUint(bytes[i + offset]);
		}

		return result;
	}

	/**
	 * バイト列をLONG値として読み込む
	 * @param bytes バイト列
	 * @return LONG値
	 * @throws IllegalArgumentException 不正な引数
	 */
	public static long bytesToLong(byte[] bytes) {

		return bytesToLong(bytes, 0, bytes.length);
	}

	/**
	 * LONG値としてバイト列に書き込む
	 * @param longValue LONG値
	 * @param bytes バイト列
	 * @param offset オフセット
	 * @param length 長さ
	 * @throws IllegalArgumentException 不正な引数
	 */
	public static void longToBytes(long longValue, byte[] bytes, int offset,
							int length) {

		checkLength(8, bytes, offset, length);

		for (int i = 0; i < 8; ++i) {

			bytes[offset + length - 1 - i] =
							(byte)((longValue >> (i * 8)) & 0xFF);
		}
	}

	/**
	 * LONG値としてバイト列に書き込む
	 * @param longValue LONG値
	 * @return バイト列
	 * @throws IllegalArgumentException 不正な引数
	 */
	public static byte[] longToBytes(long longValue) {

		byte[] buf = new byte[8];
		longToBytes(longValue, buf);

		return buf;
	}

	/**
	 * LONG値としてバイト列に書き込む
	 * @param longValue LONG値
	 * @param bytes バイト列
	 * @throws IllegalArgumentException 不正な引数
	 */
	public static void longToBytes(long longValue, byte[] bytes) {

		longToBytes(longValue, bytes, 0, bytes.length);
	}

	/**
	 * バイト列の長さを検査する
	 * @param len 期待長さ
	 * @param bytes バイト列
	 * @param offset オフセット
	 * @param length 長さ
	 * @throws IllegalArgumentException 不正な引数
	 */
	public static void checkLength(int len, byte[] bytes, int offset,
			int length) throws IllegalArgumentException {

		if (length < len || bytes.length - offset < len) {
			throw new IllegalArgumentException("illegal length : " + length +
							", " + (bytes.length - offset));
		}
	}

	/**
	 * バイト列を文字列に変換する
	 * @param value バイト列
	 * @return 文字列
	 */
	public static String bytes2Str(byte[] value) {

		return bytes2Str(value, 0, value.length);
	}

	/**
	 * バイト列を文字列に変換する
	 * @param value バイト列
	 * @param offset オフセット
	 * @param length 長さ
	 * @return 文字列
	 */
	public static String bytes2Str(byte[] value, int offset, int length) {

		try {

			return new String(value, offset, length, "UTF-8");

		} catch (UnsupportedEncodingException e) {

			logger.warn("utf-8 must be suppored", e);

			throw new RuntimeException(e);
		}
	}

	/**
	 * 文字列をバイト列に変換する
	 * @param value 文字列
	 * @return バイト列
	 */
	public static byte[] str2bytes(String value) {

		try {

			return value.getBytes("UTF-8");

		} catch (UnsupportedEncodingException e) {

			logger.warn("utf-8 must be suppored", e);

			throw new RuntimeException(e);
		}
	}

	/**
	 * バイト列からbase64文字列を生成する
	 * @param value バイト列
	 * @return base64文字列(CRLFなし)
	 */
	public static String bytes2Base64Str(byte[] value) {

		byte[] base64Bytes = Base64.encodeBase64(value);

		return bytes2Str(base64Bytes);
	}

	/**
	 * base64文字列からバイト列を生成する
	 * @param str64 base64文字列(CRLFなし)
	 * @return バイト列
	 */
	public static byte[] base64Str2bytes(String str64) {

		byte[] base64Bytes = str2bytes(str64);

		return Base64.decodeBase64(base64Bytes);
	}

	/**
	 * バイト列から16進数文字列を生成する
	 * @param value バイト列
	 * @return 16進数文字列
	 */
	public static String bytes2HexStr(byte[] value) {

		char[] hexChars = Hex.encodeHex(value);

		return new String(hexChars);
	}

	/**
	 * 16進数文字列からバイト列を生成する
	 * @param strHex 16進数文字列
	 * @return バイト列
	 */
	public static byte[] hexStr2bytes(String strHex) {

		try {

			return Hex.decodeHex(strHex.toCharArray());

		} catch (DecoderException e) {

			logger.warn("it is not a hex string : " + strHex, e);

			throw new IllegalArgumentException(
							"it is not a hex string : " + strHex);
		}
	}

	/**
	 * バイト列から数値を生成する
	 * @param n バイト長さ(バイト列が長くてもよい)
	 * @param bytes バイト列
	 * @param offset オフセット
	 * @return 数値
	 */
	private static int bytesToInt(int n, byte[] bytes, int offset) {

		int result = byteToUint(bytes[0 + offset]);

		for (int i = 1; i < n; ++i) {

			result <<= 8;
			result |= byteToUint(bytes[i + offset]);
		}

		return result;
	}

	/**
	 * UINT値としてバイト列に書き込む
	 * @param n バイト数
	 * @param data 数値
	 * @param bytes バイト列
	 * @param offset オフセット
	 * @param length バイト長さ(バイト列が長くてもよい)
	 */
	private static void intToBytes(int n, int data, byte[] bytes, int offset,
								int length) {

		for (int i = 0; i < n; ++i) {

			bytes[offset + length - 1 - i] =
				(byte)((data >> (i * 8)) & 0xFF);
		}
	}

	/**
	 * バイト値を符号なし値に変換する
	 * @param b バイト値
	 * @return 符号なし値
	 */
	private static int byteToUint(byte b) {

		if (b < 0) {

			return (b & 0x7F) + 0x80;

		} else {
			return b;
		}
	}
}
