/*
 * Opens a classpath resource through the current thread's context class loader and turns a missing
 * resource into an IOException instead of a null URL.
 */
package kf.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * リソースを読み込む
 */
public class ResourceLoader {

	/**
	 * リソース名に対応するInputStreamを返す
	 * @param resouceName リソース名
	 * @return InputStream
	 * @throws IOException IOエラー
	 */
	public static InputStream openStream(String resouceName)
			throws IOException {

		URL url = Thread.currentThread().getContextClassLoader().
					getResource(resouceName);

		if (url == null) {
			throw new IOException("resource not found : " + resouceName);
		}

		return url.openStream();
	}
}
