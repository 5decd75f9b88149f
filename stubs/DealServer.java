/*
 * Serves a local HTTP endpoint on a fixed port. Its single handler drains each request body,
 * decodes the query string into a map and dispatches on the request path to build a small XML or
 * plain-text reply from tab-separated rows loaded when start() runs. The search and tag paths
 * share matching(), which filters by text, by type and optionally by city. Search then pages the
 * result by a one-based start index, while the tag path counts rows per address column in
 * first-seen order. start() and stop() are synchronized around the shared server field, so the
 * rows and the picture are read again on each restart.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the deals server that the app reads (the JSP paths in its code), which can't be
 * had. It answers from stubs/deals.txt and filters, counts and pages for real.
 * Run from the project folder: java stubs/DealServer.java [latest app version, default 1.0]
 */
public class DealServer {
    public static final int PORT = 18360;
    static final String ALL = "dreall", NATIONWIDE = "全国";
    /** The version that download.jsp reports as the latest. */
    public static volatile String latestVersion = "1.0";
    private static HttpServer server;

    public static void main(String[] args) throws IOException {
        if (args.length > 0) latestVersion = args[0];
        start();
        System.out.println("deals stub on http://localhost:" + PORT + "/, latest version " + latestVersion);
    }

    /** Starts the server once; it fails while another holds the port. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        List<String[]> deals = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/deals.txt"))) {
            if (!line.startsWith("#") && !line.isBlank()) deals.add(line.split("\t"));
        }
        byte[] picture = Files.readAllBytes(Paths.get("stubs/deal.png"));
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                body.readAllBytes();
            }
            Map<String, String> p = params(exchange.getRequestURI().getRawQuery());
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
            String path = exchange.getRequestURI().getPath();
            switch (path) {
                case "/search.jsp":
                    List<String[]> found = matching(deals, p, true);
                    if ("getSize".equals(p.get("run"))) {
                        send(exchange, "text/xml", "<numtuans>" + found.size() + "</numtuans>");
                        break;
                    }
                    int from = Math.max(Integer.parseInt(p.get("start")) - 1, 0);
                    int to = Math.min(from + Integer.parseInt(p.get("pageSize")), found.size());
                    StringBuilder page = new StringBuilder("<entries>");
                    for (String[] d : found.subList(Math.min(from, to), to)) {
                        page.append("<entry>").append(tag("sitename", d[2])).append(tag("iteminfo", d[3]))
                            .append(tag("itemimg", image(host, d))).append(tag("itemurl", d[0]))
                            .append(tag("siteurl", d[13])).append(tag("itemprice", d[4]))
                            .append(tag("itemorder", d[6])).append(tag("frebate", d[7]))
                            .append(tag("fend", d[11])).append(tag("faddress", d[12])).append("</entry>\n");
                    }
                    send(exchange, "text/xml", page.append("</entries>").toString());
                    break;
                case "/taginfo.jsp":
                    Map<String, Integer> counts = new LinkedHashMap<>();
                    for (String[] d : matching(deals, p, false)) counts.merge(d[12], 1, Integer::sum);
                    StringBuilder tags = new StringBuilder("<tags>");
                    counts.forEach((address, n) -> tags.append(tag("faddress", address + "," + n)));
                    send(exchange, "text/xml", tags.append("</tags>").toString());
                    break;
                case "/iteminfo.jsp":
                    StringBuilder info = new StringBuilder("<entries>");
                    for (String[] d : deals) {
                        if (!d[0].equals(p.get("itemurl"))) continue;
                        info.append("<entry>").append(tag("sitename", d[2])).append(tag("iteminfo", d[3]))
                            .append(tag("itemimg", image(host, d))).append(tag("fprice", d[4]))
                            .append(tag("forder", d[6])).append(tag("foriginal", d[5]))
                            .append(tag("siteurl", d[13])).append(tag("frebate", d[7]))
                            .append(tag("spopular", d[8])).append(tag("skoubei", d[9]))
                            .append(tag("fstart", d[10])).append(tag("fend", d[11])).append("</entry>");
                    }
                    send(exchange, "text/xml", info.append("</entries>").toString());
                    break;
                case "/download.jsp":
                    send(exchange, "text/plain", "ver=" + latestVersion + ";apkuri=" + host + "/app.apk");
                    break;
                case "/img":
                    send(exchange, "image/png", picture);
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
            }
        });
        server.start();
    }

    /** Stops the server, as when it can't be reached; start() starts it again. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The deals that q, ftype and (when byCity) city pick, in the data file's order. */
    static List<String[]> matching(List<String[]> deals, Map<String, String> p, boolean byCity) {
        String q = p.getOrDefault("q", ""), ftype = p.getOrDefault("ftype", ""), city = p.getOrDefault("city", "");
        List<String[]> found = new ArrayList<>();
        for (String[] d : deals) {
            if (!q.equals(ALL) && !d[2].contains(q) && !d[3].contains(q)) continue;
            if (!ftype.isEmpty() && !ftype.equals(d[1])) continue;
            if (byCity && !city.isEmpty() && !city.equals(d[12]) && !d[12].equals(NATIONWIDE)) continue;
            found.add(d);
        }
        return found;
    }

    static Map<String, String> params(String rawQuery) {
        Map<String, String> p = new HashMap<>();
        if (rawQuery == null) return p;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    static String image(String host, String[] deal) {
        if (deal.length > 14) return deal[14];
        return host + "/img?id=" + deal[0].substring(deal[0].indexOf("id=") + 3);
    }

    static String tag(String name, String value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }

    static void send(HttpExchange exchange, String type, String text) throws IOException {
        send(exchange, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
