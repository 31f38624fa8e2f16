/*
 * Exercises the kf.util helpers each in isolation, with inputs picked to hit edges. These include
 * the ends of integer ranges, malformed text, missing files and resources, failing tasks, and
 * request bodies that are short or badly framed. Servlet requests are faked with a dynamic proxy,
 * so no servlet container is needed.
 */
package kf.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import kf.epf.EpfTestSupport;

import org.junit.Test;

public class KfUtilTest {

	@Test
	public void bytesUtilRoundTripsRangesBase64AndHex() {
		assertEquals(65535, BytesUtil.bytesToUint16(BytesUtil.uint16ToBytes(65535)));
		assertEquals(-5, BytesUtil.bytesToInt32(BytesUtil.int32ToBytes(-5)));
		assertEquals(Long.MIN_VALUE + 7, BytesUtil.bytesToLong(BytesUtil.longToBytes(Long.MIN_VALUE + 7)));
		// 258 = 1 * 256 + 2, so the two bytes come out high byte first.
		assertArrayEquals(new byte[]{1, 2}, BytesUtil.uint16ToBytes(258));
		// Each call must throw IllegalArgumentException. 65536 and -1 lie outside 0..65535, three
		// bytes are too few for an int32, the (3, 1) arguments on a four-byte array are refused,
		// and 'zz' is not hex.
		for (Runnable bad : Arrays.<Runnable>asList(
				() -> BytesUtil.uint16ToBytes(65536),
				() -> BytesUtil.uint16ToBytes(-1),
				() -> BytesUtil.bytesToInt32(new byte[3]),
				() -> BytesUtil.bytesToUint16(new byte[4], 3, 1),
				() -> BytesUtil.hexStr2bytes("zz"))) {
			try {
				bad.run();
				// fail throws AssertionError, which the catch below doesn't take, so a call that
				// is accepted fails the test.
				fail("accepted");
			} catch (IllegalArgumentException e) {
				// expected
			}
		}
		assertEquals("aGVsbG8=", BytesUtil.bytes2Base64Str("hello".getBytes()));
		assertArrayEquals("hello".getBytes(), BytesUtil.base64Str2bytes("aGVsbG8="));
		// Hex comes out in lower case, and upper case is accepted on the way back.
		assertEquals("00ff10", BytesUtil.bytes2HexStr(new byte[]{0, -1, 16}));
		assertArrayEquals(new byte[]{0, -1, 16}, BytesUtil.hexStr2bytes("00FF10"));
	}

	@Test
	public void hashUtilMd5AndItsTestRoutine() throws Exception {
		assertEquals("0926371f36d8eabe110923081e59a34f", HashUtil.hashStr16("test"));
		assertEquals("0926371f36d8eabe110923081e59a34f", HashUtil.hashStr16("test".getBytes("UTF-8")));
		// A null string hashes to 32 zeros instead of throwing.
		assertEquals("00000000000000000000000000000000", HashUtil.hashStr16((String)null));

		// main prints two lines, the hash of null and then that of 'test'; the \R pattern splits
		// on any kind of line break.
		String printed = EpfTestSupport.printedBy(() -> HashUtil.main(new String[0]));
		assertEquals(Arrays.asList("00000000000000000000000000000000", "0926371f36d8eabe110923081e59a34f"),
				Arrays.asList(printed.split("\\R")));
	}

	@Test
	public void fileUtilWritesReadsAndDeletesATree() throws IOException {
		File root = Files.createTempDirectory("fileutil").toFile();
		File file = new File(root, "a/b/c.txt");
		// The folders a/b don't exist yet, so this first write must create them. The second write,
		// with its flags reversed, appends, as the combined read shows.
		FileUtil.writeFile(file, "one\n".getBytes(), true, false);
		FileUtil.writeFile(file, "two\n".getBytes(), false, true);
		assertArrayEquals("one\ntwo\n".getBytes(), FileUtil.readFile(file, true));
		assertEquals(Arrays.asList("one", "two"), FileUtil.readLines(file));
		// Doubled and trailing slashes collapse, and a leading slash is kept as the platform
		// separator.
		assertEquals("a" + File.separator + "b", FileUtil.platformPath("a//b/"));
		assertEquals(File.separator + "a", FileUtil.platformPath("/a"));

		// Deletes the whole tree, folders included.
		FileUtil.deleteFile(root);
		assertFalse(root.exists());
		FileUtil.deleteFile(root);  // a missing file is ignored
		try {
			FileUtil.readLines(file);
			fail("read a deleted file");
		} catch (IOException e) {
			// expected
		}
	}

	@Test
	public void listUtilSetsSortedInsertIntersectionAndText() {
		List<Integer> list = ListUtil.createList(1, 3, 5);
		// Only 6 is added, because 3 is already there; adding 6 a second time changes nothing.
		ListUtil.appendAsSet(Arrays.asList(3, 6), list);
		ListUtil.addAsSet(6, list);
		assertEquals(Arrays.asList(1, 3, 5, 6), list);
		// 4 goes between 3 and 5 and 9 goes at the end, keeping the list in order.
		ListUtil.addToSortedList(list, 4, Comparator.<Integer>naturalOrder());
		ListUtil.addToSortedList(list, 9, Comparator.<Integer>naturalOrder());
		assertEquals(Arrays.asList(1, 3, 4, 5, 6, 9), list);
		// The result keeps the order of the first list, 4 then 9, not the order of the second.
		assertEquals(Arrays.asList(4, 9), ListUtil.intersects(list, Arrays.asList(9, 4, 2)));
		assertEquals(Integer.valueOf(9), ListUtil.getLastOf(list));
		assertNull(ListUtil.getFirstOf(Collections.<Integer>emptyList()));
		// A list longer than ten elements prints its size and its first ten elements, then '...'.
		assertEquals("[size=11,0,1,2,3,4,5,6,7,8,9,...]",
				ListUtil.toString(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10)));
	}

	@Test
	public void executerUtilGivesNullForAFailingTask() throws Throwable {
		ExecutorService executor = Executors.newFixedThreadPool(2);
		Callable<String> ok = () -> "ok";
		Callable<String> failing = () -> { throw new IllegalStateException("task failed"); };
		// The failing task's slot holds null, while the other task's result is kept.
		assertEquals(Arrays.asList("ok", null), ExecuterUtil.invokeAllIgnoreException(executor, Arrays.asList(ok, failing)));
		try {
			// invokeAll rethrows the task's own IllegalStateException with its message, not a
			// wrapper.
			ExecuterUtil.invokeAll(executor, Arrays.asList(ok, failing));
			fail("no exception");
		} catch (IllegalStateException e) {
			assertEquals("task failed", e.getMessage());
		}
		executor.shutdown();
	}

	@Test
	public void resourceLoaderOpensResourcesAndRefusesMissingOnes() throws IOException {
		// log4j.properties has to be on the test class path for this to pass.
		ResourceLoader.openStream("log4j.properties").close();
		try {
			ResourceLoader.openStream("no/such/resource.txt");
			fail("opened a missing resource");
		} catch (IOException e) {
			// expected
		}
	}

	/**
	 * Answers only the five request methods listed below; any other call throws
	 * UnsupportedOperationException, which shows up as a test error.
	 */
	private static HttpServletRequest request(final String body, final Map<String, Object> params) {
		// A null body becomes an empty stream, but the content length reported for it is -1.
		final ByteArrayInputStream is = new ByteArrayInputStream(body == null ? new byte[0] : body.getBytes());
		return (HttpServletRequest)Proxy.newProxyInstance(KfUtilTest.class.getClassLoader(),
				new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getContentLength": return body == null ? -1 : body.getBytes().length;
			case "getInputStream": return new ServletInputStream() {
					public int read() { return is.read(); }
				};
			case "getParameterMap": return params;
			case "getHeaderNames": return Collections.enumeration(Arrays.asList("p-head", "other"));
			case "getHeader": return "h:" + args[0];
			default: throw new UnsupportedOperationException(method.getName());
			}
		});
	}

	@Test
	public void servletUtilReadsTheBodyFormatAndParameters() throws IOException {
		// The body is framed as a decimal length, a newline, then that many characters, for key
		// and value in turn. So 3 gives 'key', 5 gives 'value', 4 gives 'name', and the missing
		// value after 'name' reads as an empty string.
		Map<String, String> map = ServletUtil.readRequestBodyAsMap(request("3\nkey5\nvalue4\nname", null));
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("key", "value");
		expected.put("name", "");
		assertEquals(expected, map);

		// Refused: a null body (length -1), a length that isn't a number, and a length of 9 with
		// only 3 characters left.
		for (String bad : new String[]{null, "x\nabc", "9\nabc"}) {
			try {
				ServletUtil.readRequestBodyAsMap(request(bad, null));
				fail("accepted " + bad);
			} catch (IllegalArgumentException e) {
				// expected
			}
		}

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("p-one", new String[]{"1", "ignored"});
		params.put("other", "x");
		// With the prefix, only parameters and headers whose names start with 'p-' are kept. An
		// array parameter gives its first value, 'other' drops out, and 'p-head' comes from the
		// header.
		Map<String, String> withPrefix = ServletUtil.getRequestMap(request(null, params), "p-");
		expected.clear();
		expected.put("p-one", "1");
		expected.put("p-head", "h:p-head");
		assertEquals(expected, withPrefix);
		// Without a prefix every parameter is kept, and a plain string value passes through as it
		// is.
		assertEquals("x", ServletUtil.getRequestMap(request(null, params)).get("other"));
	}
}
