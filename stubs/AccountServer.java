// Stand-in for the account server that Epf.Account.Method=kfaccount asks (an outside sign-in
// service that can't be had here). JDK only: java stubs/AccountServer.java <port> <accounts file>
// It binds 127.0.0.1 and answers GET ?method=check_account&mail=..&password_hash=.. from the
// accounts file ("mail:password" lines, as conf/accounts.txt), read again on every request.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class AccountServer {

	public static void main(String[] args) throws Exception {
		final Path accounts = Paths.get(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> answer(exchange, accounts));
		server.start();
		System.out.println("account server on 127.0.0.1:" + args[0] + ", accounts " + accounts);
	}

	private static void answer(HttpExchange exchange, Path accounts) throws IOException {
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String body;
		int code = 200;
		if (!"check_account".equals(query.get("method"))) {
			code = 400;
			body = "{\"status\":\"failure_arg_illegal\"}";
		} else {
			String password = readAccounts(accounts).get(query.get("mail"));
			boolean check = password != null && md5Hex(password).equalsIgnoreCase(query.get("password_hash"));
			body = "{\"status\":\"success\",\"check\":" + check + "}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> result = new HashMap<>();
		if (rawQuery == null) return result;
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) continue;
			result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return result;
	}

	private static Map<String, String> readAccounts(Path accounts) throws IOException {
		Map<String, String> result = new HashMap<>();
		for (String line : Files.readAllLines(accounts, StandardCharsets.UTF_8)) {
			int colon = line.indexOf(':');
			if (colon > 0) result.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
		}
		return result;
	}

	private static String md5Hex(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
