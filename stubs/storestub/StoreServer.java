package storestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app store's server, which can't be had here. It serves every path the app calls
 * (update check, the home lists, categories, category and search pages, app details, screenshot
 * page, file downloads with Range) from catalog.tsv and the files/ folder beside this source. The
 * app reaches it through the JVM's http.proxyHost / http.proxyPort, so its URLs stay as they are.
 */
public class StoreServer {

	public static final int PAGE_SIZE = 3;
	public static final String FILE_URL = "http://www.softhub.example/productdown/";

	/** Pause before a file's answer and each 4 KB of it, as a slow network has, so that a download can be stopped midway. */
	public volatile int m_iSendDelayMs = 0;

	/** Pause before a list page's answer, as a slow server has, so that the user can choose again while a page is on its way. */
	public volatile int m_iListDelayMs = 0;

	/** Answers a file whole with 200 whatever Range asks, as a server without resume does. */
	public volatile boolean m_isRangeIgnored = false;

	private final File m_Dir;
	private final List<String[]> m_Types = new ArrayList<String[]>();
	private final List<String[]> m_Apps = new ArrayList<String[]>();
	private String[] m_Update = null;
	private HttpServer m_Server = null;

	// catalog.tsv lines: type kind id name | app id file name typeid downloads version lists description | update version file name
	public StoreServer(File dir) throws IOException {
		m_Dir = dir;
		for (String line : Files.readAllLines(new File(dir, "catalog.tsv").toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() == 0 || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\t");
			if (f[0].equals("type")) {
				m_Types.add(f);
			} else if (f[0].equals("app")) {
				m_Apps.add(f);
			} else if (f[0].equals("update")) {
				m_Update = f;
			}
		}
	}

	public int start(int port) throws IOException {
		m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		m_Server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		m_Server.setExecutor(Executors.newCachedThreadPool());
		m_Server.start();
		return m_Server.getAddress().getPort();
	}

	public void stop() {
		m_Server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		if (path.startsWith("/productdown/")) {
			sendFile(exchange, new File(new File(m_Dir, "files"), path.substring("/productdown/".length())));
		} else if (path.equals("/update/version.php")) {
			String[] u = m_Update;
			sendText(exchange, 200, "{\"state\":\"ok\",\"version\":" + q(u[1]) + ",\"url\":" + q(FILE_URL + u[2] + ".apk")
					+ ",\"apkname\":" + q(u[3]) + ",\"filesize\":" + q(fileSize(u[2])) + ",\"imgurl\":"
					+ q(FILE_URL + u[2] + ".png") + "}", "application/json");
		} else if (path.equals("/evrovik/recommendsoft.php")) {
			sendList(exchange, inList("recommend"), 1, 0);
		} else if (path.equals("/evrovik/musthavesoft.php")) {
			sendList(exchange, inList("musthave"), 1, 0);
		} else if (path.equals("/evrovik/newsoft.php")) {
			sendList(exchange, inList("new"), 1, 0);
		} else if (path.equals("/evrovik/softtype.php") || path.equals("/evrovik/gametype.php")) {
			String kind = path.contains("soft") ? "soft" : "game";
			StringBuilder sb = new StringBuilder("{\"state\":\"ok\",\"result\":[");
			for (String[] t : m_Types) {
				if (t[1].equals(kind)) {
					sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",");
					sb.append("{\"colSubTypeId\":" + q(t[2]) + ",\"colSubTypeName\":" + q(t[3]) + "}");
				}
			}
			sendText(exchange, 200, sb.append("]}").toString(), "application/json");
		} else if (path.equals("/evrovik/soft.php") || path.equals("/evrovik/game.php")) {
			String kind = path.contains("soft") ? "soft" : "game";
			String typeId = query.getOrDefault("typeid", "-1");
			List<String[]> apps = new ArrayList<String[]>();
			for (String[] a : m_Apps) {
				if (kindOf(a[4]).equals(kind) && (typeId.equals("-1") || a[4].equals(typeId))) {
					apps.add(a);
				}
			}
			sendList(exchange, apps, pageOf(query), PAGE_SIZE);
		} else if (path.equals("/search/search.php")) {
			String key = query.getOrDefault("key", "").trim();
			if (key.length() == 0) {
				sendText(exchange, 200, "{\"state\":\"error\",\"errrinfo\":\"请输入搜索关键词!\"}", "application/json");
				return;
			}
			List<String[]> apps = new ArrayList<String[]>();
			for (String[] a : m_Apps) {
				boolean isMatch = true;
				for (String word : key.toLowerCase(Locale.ROOT).split("\\s+")) {
					isMatch &= a[3].toLowerCase(Locale.ROOT).contains(word);
				}
				if (isMatch) {
					apps.add(a);
				}
			}
			if (apps.isEmpty()) {
				sendText(exchange, 200, "{\"state\":\"ok\",\"totalpage\":\"0\",\"result\":[],\"errrinfo\":"
						+ q("没有找到与[" + key + "]相关的应用!") + "}", "application/json");
				return;
			}
			sendList(exchange, apps, pageOf(query), PAGE_SIZE);
		} else if (path.equals("/evrovik/apkinfo.php")) {
			String[] a = findApp(query.get("id"));
			if (a == null) {
				sendText(exchange, 200, "{\"result\":\"error\"}", "application/json");
				return;
			}
			sendText(exchange, 200, "{\"result\":\"ok\",\"apkinfo\":{\"apkid\":" + q(a[1]) + ",\"apkname\":" + q(a[3])
					+ ",\"apkFileSize\":" + q(fileSize(a[2])) + ",\"downloadcount\":" + q(a[5]) + ",\"apkversion\":"
					+ q(a[6]) + ",\"apkdownurl\":" + q(FILE_URL + a[2] + ".apk") + ",\"iconurl\":"
					+ q(FILE_URL + a[2] + ".png") + ",\"description\":" + q(a[8]) + "}}", "application/json");
		} else if (path.equals("/evrovik/imglist.php")) {
			String[] a = findApp(query.get("id"));
			if (a == null) {
				sendText(exchange, 404, "", "text/html");
				return;
			}
			sendText(exchange, 200, "<html><body><img src=\"" + FILE_URL + a[2] + ".png\" alt=\"" + a[3]
					+ "\"/></body></html>", "text/html; charset=utf-8");
		} else {
			sendText(exchange, 404, "", "text/plain");
		}
	}

	private List<String[]> inList(String list) {
		List<String[]> apps = new ArrayList<String[]>();
		for (String[] a : m_Apps) {
			if (("," + a[7] + ",").contains("," + list + ",")) {
				apps.add(a);
			}
		}
		return apps;
	}

	private String kindOf(String typeId) {
		for (String[] t : m_Types) {
			if (t[2].equals(typeId)) {
				return t[1];
			}
		}
		return "";
	}

	private String[] findApp(String id) {
		for (String[] a : m_Apps) {
			if (a[1].equals(id)) {
				return a;
			}
		}
		return null;
	}

	private static int pageOf(Map<String, String> query) {
		try {
			return Math.max(1, Integer.parseInt(query.getOrDefault("pageid", "1")));
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	// One page of apps; a page size of 0 puts them all on one page, as the home lists have them.
	private void sendList(HttpExchange exchange, List<String[]> apps, int page, int pageSize) throws IOException {
		pause(m_iListDelayMs);
		pageSize = pageSize > 0 ? pageSize : Math.max(1, apps.size());
		int totalPage = (apps.size() + pageSize - 1) / pageSize;
		StringBuilder sb = new StringBuilder("{\"state\":\"ok\",\"totalpage\":\"" + totalPage + "\",\"result\":[");
		for (int i = (page - 1) * pageSize; i < Math.min(apps.size(), page * pageSize); i++) {
			String[] a = apps.get(i);
			sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",");
			sb.append("{\"colapkid\":" + q(a[1]) + ",\"colapkname\":" + q(a[3]) + ",\"colapksize\":" + q(fileSize(a[2]))
					+ ",\"apkdownurl\":" + q(FILE_URL + a[2] + ".apk") + ",\"apkdowncount\":" + q(a[5])
					+ ",\"imgurl\":" + q(FILE_URL + a[2] + ".png") + "}");
		}
		sendText(exchange, 200, sb.append("]}").toString(), "application/json");
	}

	private String fileSize(String file) {
		long bytes = new File(new File(m_Dir, "files"), file + ".apk").length();
		return String.format(Locale.US, "%.2fKB", bytes / 1024.0);
	}

	// The file from the offset a "Range: bytes=N-" header asks for, with 206 then.
	private void sendFile(HttpExchange exchange, File file) throws IOException {
		if (!file.isFile()) {
			sendText(exchange, 404, "", "text/plain");
			return;
		}
		long length = file.length();
		long from = 0;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && !m_isRangeIgnored && range.trim().matches("bytes=\\d+-")) {
			from = Math.min(length, Long.parseLong(range.trim().substring(6, range.trim().length() - 1)));
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		if (from > 0) {
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
		}
		long count = length - from;
		pause(m_iSendDelayMs);
		exchange.sendResponseHeaders(from > 0 ? 206 : 200, count == 0 ? -1 : count);
		RandomAccessFile input = new RandomAccessFile(file, "r");
		OutputStream output = exchange.getResponseBody();
		try {
			input.seek(from);
			byte[] buffer = new byte[4096];
			int read;
			while ((read = input.read(buffer)) > 0) {
				output.write(buffer, 0, read);
				output.flush();
				pause(m_iSendDelayMs);
			}
		} finally {
			input.close();
		}
	}

	private static void pause(int iMillis) {
		try {
			Thread.sleep(iMillis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void sendText(HttpExchange exchange, int status, String text, String type) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery == null) {
			return query;
		}
		for (String pair : rawQuery.split("&")) {
			int pos = pair.indexOf('=');
			if (pos > 0) {
				query.put(pair.substring(0, pos), URLDecoder.decode(pair.substring(pos + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private static String q(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}
}
