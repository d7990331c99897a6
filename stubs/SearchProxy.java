/*
 * Stand-in, not the real thing: the HTTP proxy on localhost:8888 that ShowRating sets, and plain
 * stand-ins for the servers behind it (Yandex XML, Google search, Google Scholar and the
 * hidemyass.com anonymizer). It counts the documents of a small index file that match each query.
 * Start: java stubs/SearchProxy.java [index file], by default stubs/index.txt.
 */
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SearchProxy {

	/** Each document's URL and the URLs that it links to. */
	static final Map<String, List<String>> index = new LinkedHashMap<>();
	/** When each Google host last answered a direct request. */
	static final Map<String, Long> lastAnswer = new HashMap<>();

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? args[0] : "stubs/index.txt");
		System.out.println("Listening on localhost:8888");
	}

	public static void start(String indexFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(indexFile))) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			List<String> urls = Arrays.asList(line.trim().split("\\s+"));
			index.put(urls.get(0), urls.subList(1, urls.size()));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8888), 0);
		server.createContext("/", SearchProxy::handle);
		server.start();
	}

	// A request through a proxy carries the absolute URI, so its host says which server is meant.
	static void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		System.out.println(ex.getRequestMethod() + " " + uri);
		if ("hidemyass.com".equals(uri.getHost()))
			anonymize(ex, uri);
		else if (uri.getHost() != null && uri.getHost().endsWith("google.ru") && refused(uri.getHost()))
			send(ex, 503, "text/html", "");
		else
			answer(ex, uri.getHost(), uri.getPath(), uri.getRawQuery());
	}

	/** Google refuses a direct request that comes within 5 s of the last one it answered. */
	static synchronized boolean refused(String host) {
		long now = System.currentTimeMillis();
		Long last = lastAnswer.get(host);
		if (last != null && now - last < 5000)
			return true;
		lastAnswer.put(host, now);
		return false;
	}

	/** process.php redirects twice on its own host; the second hop answers with the page for u. */
	static void anonymize(HttpExchange ex, URI uri) throws IOException {
		if ("/process.php".equals(uri.getPath()) && "POST".equals(ex.getRequestMethod())) {
			String u = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("u");
			redirect(ex, "http://hidemyass.com/hop1?u=" + URLEncoder.encode(u, StandardCharsets.UTF_8));
		} else if ("/hop1".equals(uri.getPath())) {
			redirect(ex, "http://hidemyass.com/hop2?" + uri.getRawQuery());
		} else if ("/hop2".equals(uri.getPath())) {
			URL url = new URL(params(uri.getRawQuery()).get("u"));
			answer(ex, url.getHost(), url.getPath(), url.getQuery());
		} else {
			send(ex, 404, "text/html", "");
		}
	}

	static void answer(HttpExchange ex, String host, String path, String rawQuery) throws IOException {
		Map<String, String> p = params(rawQuery);
		if ("xmlsearch.yandex.ru".equals(host) && "/xmlsearch".equals(path))
			send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><yandexsearch><response>"
					+ "<found priority=\"phrase\">" + count(p, false) + "</found></response></yandexsearch>");
		else if ("www.google.ru".equals(host) && "/search".equals(path))
			send(ex, 200, "text/html; charset=utf-8", "<html><body><div id=\"resultStats\">Результатов: примерно "
					+ count(p, false) + " (0,21 сек.)</div></body></html>");
		else if ("scholar.google.ru".equals(host) && "/scholar".equals(path))
			send(ex, 200, "text/html; charset=utf-8", "<html><body><div id=\"gs_ab_md\">Результатов: примерно "
					+ count(p, true) + " (0,03 сек.)</div></body></html>");
		else
			send(ex, 404, "text/html", "");
	}

	/**
	 * The documents that match the query: site:D (its host is D or ends in .D), mime:X or filetype:X
	 * (its path ends in .X; several are alternatives), link:D or "http://D/*" (it links to a URL on
	 * D). Yandex names the site in its own parameter; papers are a site's .pdf documents.
	 */
	static int count(Map<String, String> p, boolean papers) {
		String query = p.containsKey("site") ? "site:" + p.get("site") : p.getOrDefault("text", p.getOrDefault("q", ""));
		String site = null, linked = null;
		List<String> types = new ArrayList<>();
		if (papers)
			types.add("pdf");
		for (String term : query.replaceAll("[()&|\"]", " ").trim().split("\\s+")) {
			if (term.startsWith("site:"))
				site = term.substring(5);
			else if (term.startsWith("link:"))
				linked = term.substring(5);
			else if (term.startsWith("http://"))
				linked = term.substring(7).split("/")[0];
			else if (term.startsWith("mime:") || term.startsWith("filetype:"))
				types.add(term.substring(term.indexOf(':') + 1));
		}
		String linkedSite = linked;
		int n = 0;
		for (Map.Entry<String, List<String>> doc : index.entrySet()) {
			String docPath = URI.create(doc.getKey()).getPath();
			if ((site == null || on(doc.getKey(), site))
					&& (types.isEmpty() || types.stream().anyMatch(t -> docPath.endsWith("." + t)))
					&& (linked == null || doc.getValue().stream().anyMatch(l -> on(l, linkedSite))))
				n++;
		}
		return n;
	}

	static boolean on(String url, String site) {
		String host = URI.create(url).getHost();
		return host.equals(site) || host.endsWith("." + site);
	}

	static Map<String, String> params(String raw) {
		Map<String, String> p = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return p;
	}

	static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		send(ex, 302, "text/html", "");
	}

	static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
