/*
 * Wraps java.io file work: it turns slash-separated paths into platform File objects, deletes
 * trees depth first, creates directories and files along with their parents, and reads or writes
 * whole files as byte arrays, optionally under a FileChannel lock. Reads of files and URLs gather
 * data in a ByteArrayOutputStream in 1024-byte chunks. Every read or write closes its stream, and
 * any lock, in a finally block through releaseResouces or releaseStream, so a failure surfaces as
 * an exception only after cleanup.
 */
package kf.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * プログラムでのファイルの取り扱いを行う
 */
public class FileUtil {

	private static final Logger logger = Logger.getLogger(FileUtil.class);

	/**
	 * パスからファイルを返す
	 * @param path パス(/区切り)
	 * @return ファイル
	 */
	public static File getFile(String path) {

		String pathPlatform = platformPath(path);

		return new File(pathPlatform);
	}

	/**
	 * ルートパスと相対パスからファイルを返す
	 * @param rootPath ルートパス
	 * @param relativePath 相対パス
	 * @return ファイル
	 */
	public static File getFile(String rootPath, String relativePath) {

		String rootPathPlatform = platformPath(rootPath);
		String relativePathPlatform = platformPath(relativePath);

		// Both parts are normalized first, so getFile("data", "a/b") gives data, a and b joined by
		// File.separator.
		return new File(rootPathPlatform + File.separator + relativePathPlatform);
	}

	/**
	 * パスの区切りをプラットフォーム依存にする<br>
	 * 空の要素は読み飛ばす
	 * @param path パス(/区切り)
	 * @return プラットフォーム依存パス
	 */
	public static String platformPath(String path) {

		// split drops trailing empty strings, and the loop skips empty elements from doubled
		// slashes. A separator goes before every element except index 0, so "a//b/" becomes a,
		// separator, b, while "/a/b" keeps a leading separator because "a" sits at index 1.
		String[] pathArray = path.split("/");

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pathArray.length; ++i) {

			if ("".equals(pathArray[i])) {
				continue;
			}

			if (i != 0) {
				sb.append(File.separatorChar);
			}
			sb.append(pathArray[i]);
		}

		return sb.toString();
	}

	/**
	 * ファイルを削除する<br>
	 * ファイルが無ければ無視する
	 * @param file ファイル
	 * @throws IOException IOエラー
	 */
	public static void deleteFile(File file) throws IOException {

		if (!file.exists()) {
			return;
		}

		// list() returns null for a plain file, which ends the recursion there. A directory's
		// children are deleted first because delete() fails on a non-empty directory.
		String[] childNames = file.list();

		if (childNames != null) {

			for (String childName : childNames) {

				File child = new File(file, childName);
				deleteFile(child);
			}
		}

		boolean result = file.delete();

		// A failure anywhere in the tree throws at once, leaving the remaining entries in place.
		if (!result) {
			throw new IOException("delete failed : " + file.getAbsolutePath());
		}
	}

	/**
	 * ファイルを削除する<br>
	 * 例外は無視する
	 * @param file ファイル
	 */
	public static void deleteFileIgnoreException(File file) {

		if (!file.exists()) {
			return;
		}

		String[] childNames = file.list();

		if (childNames != null) {

			for (String childName : childNames) {

				File child = new File(file, childName);
				deleteFileIgnoreException(child);
			}
		}

		// The boolean from delete() is dropped, so entries that cannot be removed are left without
		// any report.
		file.delete();
	}

	/**
	 * ディレクトリを作成する<br>
	 * 親ディレクトリが無ければ作成する
	 * @param dir ディレクトリ
	 * @throws IOException IOエラー
	 */
	public static void mkdir(File dir) throws IOException {

		boolean result = dir.mkdirs();

		// mkdirs() also returns false when the directory already exists, so this throws for an
		// existing directory as well as for a real failure.
		if (!result) {
			throw new IOException("make directory failed : " +
					dir.getAbsolutePath());
		}
	}

	/**
	 * ファイル名を変更する<br>
	 * 転送先の親ディレクトリが無ければ作成する
	 * @param from 変更前ファイル名
	 * @param to 変更後ファイル名
	 * @throws IOException IOエラー
	 */
	public static void rename(File from, File to) throws IOException {

		File parentOfTo = to.getParentFile();

		if (parentOfTo != null && !parentOfTo.exists()) {

			// Parent creation is best effort; if it fails, renameTo fails and the IOException
			// below reports it.
			parentOfTo.mkdirs();
		}

		boolean result = from.renameTo(to);

		if (!result) {
			throw new IOException("rename file failed : " +
					from.getAbsolutePath() + ", " + to.getAbsolutePath());
		}
	}

	/**
	 * ファイルを作成する<br>
	 * 親ディレクトリが無ければ作成する<br>
	 * ファイルが無ければ作成する<br>
	 * @param file ファイル
	 * @throws IOException IOエラー
	 */
	public static void createFile(File file) throws IOException {

		if (!file.exists()) {

			File parent = file.getParentFile();

			if (parent != null && !parent.exists()) {

				parent.mkdirs();
			}

			file.createNewFile();
		}
	}

	/**
	 * ファイルデータを書き込む<br>
	 * 親ディレクトリが無ければ作成する<br>
	 * ファイルが無ければ作成する<br>
	 * @param file ファイル
	 * @param data データ
	 * @param lock ファイルロック
	 * @param append 追記
	 * @throws IOException IOエラー
	 */
	public static void writeFile(File file, byte[] data, boolean lock,
							boolean append) throws IOException {

		if (!file.exists()) {

			File parent = file.getParentFile();

			if (parent != null && !parent.exists()) {

				parent.mkdirs();
			}

			try {
				file.createNewFile();

			} catch (IOException e) {

				logger.warn("create failed : " + file.getAbsolutePath(), e);

				throw e;
			}
		}

		OutputStream os = null;
		FileLock fileLock = null;

		try {

			FileOutputStream fos = new FileOutputStream(file, append);
			// os holds the raw FileOutputStream until the buffered wrapper exists, so the finally
			// block still closes the file if locking fails.
			os = fos;

			if (lock) {

				try {
					// Takes an exclusive lock over the whole file; lock() blocks while another
					// process holds a lock. RuntimeExceptions such as an overlapping lock held in
					// this JVM are rethrown as IOException.
					fileLock = fos.getChannel().lock(0, Long.MAX_VALUE, false);

				} catch (RuntimeException e) {

					logger.warn("lock failed : " + file.getAbsolutePath(), e);

					throw new IOException(e.toString());
				}
			}

			os = new BufferedOutputStream(fos);
			os.write(data);
			os.flush();

		} finally {

			releaseResouces(fileLock, os);
		}
	}

	/**
	 * ファイルデータを読み込む<br>
	 * ファイルが無い場合IOエラーが発生する
	 * @param file ファイル
	 * @param lock ファイルロック
	 * @return データ
	 * @throws IOException IOエラー
	 */
	public static byte[] readFile(File file, boolean lock) throws IOException {

		ByteArrayOutputStream result = new ByteArrayOutputStream();
		InputStream is = null;
		FileLock fileLock = null;

		try {

			FileInputStream fis = new FileInputStream(file);
			is = fis;

			if (lock) {

				try {
					// A shared lock lets several readers hold it together, while a writer's
					// exclusive lock excludes them.
					fileLock = fis.getChannel().lock(0, Long.MAX_VALUE, true);

				} catch (RuntimeException e) {

					logger.warn("lock failed : " + file.getAbsolutePath(), e);

					throw new IOException(e.toString());
				}
			}

			is = new BufferedInputStream(fis);
			byte[] buf = new byte[1024];

			for (;;) {

				// Reads until end of stream without checking the size in advance, so the whole
				// content is held in memory.
				int length = is.read(buf, 0, buf.length);

				if (length < 0) {
					break;
				}

				result.write(buf, 0, length);
			}

			return result.toByteArray();

		} finally {

			releaseResouces(fileLock, is);
		}
	}

	/**
	 * テキストファイルの行データを読み込む<br>
	 * ファイルが無い場合IOエラーが発生する
	 * @param file ファイル
	 * @return 行データ
	 * @throws IOException IOエラー
	 */
	public static List<String> readLines(File file) throws IOException {

		BufferedReader reader = null;

		try {

			List<String> result = new ArrayList<String>();

			// FileReader decodes with the platform default charset, and readLine strips the line
			// terminators.
			reader = new BufferedReader(new FileReader(file));

			for (;;) {

				String line = reader.readLine();

				if (line == null) {
					break;
				}

				result.add(line);
			}

			return result;

		} finally {

			releaseStream(reader);
		}
	}

	/**
	 * URLからデータを読み込む<br>
	 * 読み込みがタイムアウトになった場合IOエラーが発生する<br>
	 * URLが無い場合IOエラーが発生する
	 * @param url URL
	 * @param timeout タイムアウト(ミリ秒)
	 * @return データ
	 * @throws IOException IOエラー
	 */
	public static byte[] readUrl(URL url, int timeout) throws IOException {

		InputStream is = null;

		try {

			URLConnection conn = url.openConnection();

			// The same timeout in milliseconds applies to connecting and to each read; for
			// URLConnection, 0 means no timeout.
			conn.setReadTimeout(timeout);
			conn.setConnectTimeout(timeout);

			conn.connect();

			ByteArrayOutputStream result = new ByteArrayOutputStream();

			is = new BufferedInputStream(conn.getInputStream());
			byte[] buf = new byte[1024];

			for (;;) {

				int length = is.read(buf, 0, buf.length);

				if (length < 0) {
					break;
				}

				result.write(buf, 0, length);
			}

			return result.toByteArray();

		} finally {

			releaseStream(is);
		}
	}

	/**
	 * リソースを解放する
	 * @param lock ファイルロック
	 * @param stream InputStream, OutputStream, Reader, Writer
	 * @throws IOException IOエラー
	 */
	private static void releaseResouces(FileLock lock, Object stream)
			throws IOException {

		// The lock is released before the stream is closed, because a FileLock must be released
		// while its channel is open. The finally block still closes the stream if release throws.
		try {

			if (lock != null) {

				lock.release();
			}

		} finally {

			releaseStream(stream);
		}
	}

	/**
	 * IOストリームを解放する<br>
	 * 解放に失敗した場合はIOエラーが発生する
	 * @param stream InputStream, OutputStream, Reader, Writer
	 * @throws IOException IOエラー
	 */
	private static void releaseStream(Object stream) throws IOException {

		// Only the four stream kinds are closed; any other object passed in is ignored without
		// error.
		if (stream == null) {

			return;

		} else if (stream instanceof InputStream) {

			((InputStream)stream).close();

		} else if (stream instanceof OutputStream) {

			((OutputStream)stream).close();

		} else if (stream instanceof Reader) {

			((Reader)stream).close();

		} else if (stream instanceof Writer) {

			((Writer)stream).close();
		}
	}
}
