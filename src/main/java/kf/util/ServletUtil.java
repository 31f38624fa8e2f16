/*
 * Reads servlet request data into String maps. The body reader enforces the declared
 * Content-Length and decodes the body as UTF-8. The body-as-map parser then consumes that text as
 * alternating key and value fields, each written as a decimal length, a newline and that many
 * characters. The getRequestMap variants copy parameters, and optionally headers, filtered by a
 * name prefix.
 */
package kf.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * サーブレットにおいて、リクエストの内容を操作する機能を提供する<br>
 */
public class ServletUtil {

	private static final Logger logger = Logger.getLogger(ServletUtil.class);

	/**
	 * Rpc形式のボディをkey/valueに変換する<br>
	 * 各文字列は「長さ\n文字列」の形式で並ぶ
	 * @param request リクエスト
	 * @return key/value
	 * @throws IOException IO例外
	 * @throws IllegalArgumentException 引数不正
	 */
	public static Map<String, String> readRequestBodyAsMap(
			HttpServletRequest request)
			throws IOException, IllegalArgumentException {

		Map<String, String> result = new HashMap<String, String>();

		String body = readRequestBody(request);

		StringBuilder sb = new StringBuilder(body);
		// ctx is only put into exception messages.
		String ctx = TextUtil.cutDown(body, 100);

		for (;;) {

			// For example, the body "3\nabc2\nxy" yields key "abc" and value "xy". The loop ends
			// once no newline remains, and a repeated key keeps its last value.
			String key = readFirstString(sb, ctx);

			if (key == null) {
				break;
			}

			String value = readFirstString(sb, ctx);

			if (value == null) {
				// 不正だが、ここでは空文字として扱う
				value = "";
			}

			result.put(key, value);
		}

		return result;
	}

	/**
	 * 1文字列を読み込んで返す<br>
	 * sbに文字列が無い場合、nullを返す
	 * @param sb 文字列群
	 * @param ctx コンテキスト
	 * @return 1文字列
	 * @throws IllegalArgumentException 引数不正
	 */
	private static String readFirstString(StringBuilder sb, String ctx)
			throws IllegalArgumentException {

		// When no newline is left, any trailing characters are ignored rather than rejected.
		int index = sb.indexOf("\n");

		if (index == -1) {
			return null;
		}

		String lengthStr = sb.substring(0, index);
		sb.delete(0, index + 1);

		int length = 0;

		try {

			length = Integer.parseInt(lengthStr);

		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("illegal : " + ctx);
		}

		// The length counts Java chars of the decoded body, not bytes, so multi-byte UTF-8 text
		// must be measured after decoding; a length of 0 yields an empty string.
		if (length < 0 || sb.length() < length) {
			throw new IllegalArgumentException("illegal : " + ctx);
		}

		String result = sb.substring(0, length);
		sb.delete(0, length);

		return result;
	}

	/**
	 * リクエストボディを読み込んで返す
	 * @param request リクエスト
	 * @return リクエストボディ
	 * @throws IOException IO例外
	 * @throws IllegalArgumentException 引数不正
	 */
	public static String readRequestBody(HttpServletRequest request)
			throws IOException, IllegalArgumentException {

		return readRequestBody(request, Integer.MAX_VALUE);
	}

	/**
	 * リクエストボディを読み込んで返す
	 * @param request リクエスト
	 * @param max リクエストボディの最大長さ
	 * @return リクエストボディ
	 * @throws IOException IO例外
	 * @throws IllegalArgumentException 引数不正
	 */
	public static String readRequestBody(HttpServletRequest request, int max)
			throws IOException, IllegalArgumentException {

		int length = request.getContentLength();

		// A value of -1 means the client sent no Content-Length, so bodies of unknown length are
		// rejected, as are bodies longer than max.
		if (length == -1 || max < length) {
			throw new IllegalArgumentException("length : " + length);
		}

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		InputStream is = new BufferedInputStream(request.getInputStream());
		int readDone = 0;

		while (readDone < length) {

			// Each read asks for no more than the remaining declared length, so bytes past
			// Content-Length are left unread.
			int read = is.read(buf, 0, Math.min(buf.length, length - readDone));

			// A stream that ends before the declared length is a truncated body.
			if (read < 0) {
				throw new IOException("datasize is illegal : readDone=" +
						readDone + ", length=" + length);
			}

			data.write(buf, 0, read);
			readDone += read;

			if (readDone == length) {
				break;
			}
		}

		return new String(data.toByteArray(), "UTF-8");
	}

	/**
	 * リクエストのパラメータを取得する
	 * @param request リクエスト
	 * @return リクエストMap文字列群
	 */
	public static Map<String, String> getRequestMap(HttpServletRequest request) {

		Map<String, String> result = new HashMap<String, String>();

		// Without a prefix, only parameters are collected and headers are not.
		getRequestMapFromParameter(request, null, result);

		return result;
	}

	/**
	 * リクエストのヘッダ、パラメータを取得する<br>
	 * パラメータが優先される
	 * @param request リクエスト
	 * @param keyPrefix KEY接頭辞(null許可)
	 * @return リクエストMap文字列群
	 */
	public static Map<String, String> getRequestMap(HttpServletRequest request,
										String keyPrefix) {

		Map<String, String> result = new HashMap<String, String>();

		getRequestMapFromHeader(request, keyPrefix, result);
		// Parameters are copied after headers, so a parameter overwrites a header of the same
		// name.
		getRequestMapFromParameter(request, keyPrefix, result);

		return result;
	}

	/**
	 * リクエストのヘッダを取得する
	 * @param request リクエスト
	 * @param keyPrefix KEY接頭辞(null許可)
	 * @param map Map文字列群
	 */
	private static void getRequestMapFromHeader(HttpServletRequest request,
								String keyPrefix, Map<String, String> map) {

		Enumeration headerNames = request.getHeaderNames();

		while (headerNames.hasMoreElements()) {

			String headerName = (String)headerNames.nextElement();

			if (keyPrefix != null && !headerName.startsWith(keyPrefix)) {
				continue;
			}

			// getHeader returns only the first value of a header sent more than once.
			map.put(headerName, request.getHeader(headerName));
		}
	}

	/**
	 * リクエストのパラメータを取得する<br>
	 * value配列のパラメータの場合、value[0]のみ取得したことになる
	 * @param request リクエスト
	 * @param keyPrefix KEY接頭辞(null許可)
	 * @param map Map文字列群
	 */
	@SuppressWarnings("unchecked")
	private static void getRequestMapFromParameter(HttpServletRequest request,
								String keyPrefix, Map<String, String> map) {

		Map reqMap = request.getParameterMap();

		for (Object entry : reqMap.entrySet()) {

			String key_i = (String)((Map.Entry)entry).getKey();

			if (keyPrefix != null && !key_i.startsWith(keyPrefix)) {
				continue;
			}

			Object value_i = ((Map.Entry)entry).getValue();

			// getParameterMap normally holds String[] values; the String branch accepts maps that
			// hold plain strings.
			if (value_i instanceof String) {

				map.put(key_i, (String)value_i);

			} else if (value_i instanceof String[]) {

				String[] strs_i = (String[])value_i;

				// An empty array adds no entry; with several values, only the first is kept and
				// the whole array is logged.
				if (1 <= strs_i.length) {
					map.put(key_i, strs_i[0]);
				}

				if (2 <= strs_i.length) {
					logger.warn("some params ignored : " + Arrays.asList(strs_i));
				}

			} else {

				logger.warn("invalid param ignored : " + value_i);
			}
		}
	}
}
