// Stand-in for the betting web site (https://sports.betting.example/start?from=mobile, or
// https://www.betting.example/... on the internal network), the site the app's WebView screen shows.
// The app reaches it through its BANKING_SITE setting. A small HTTP server on 127.0.0.1 serving
// plain pages: /start, the page the app opens (it names the features the app announced in "feat"
// and has links that open inside the app (?target=internal), in another app (?target=external,
// mailto:, tel:) or in the same view), and /info. It answers the app's reachability check (a GET of
// the start URL), records the path and query of every request, and can be told to answer an error.
package com.ib.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class BettingSite implements HttpHandler {

    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile int status = 200;

    /** Starts on 127.0.0.1 (port 0: any free port). */
    public BettingSite(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The value for BANKING_SITE. */
    public String getUrl() {
        return url("/start?from=mobile");
    }

    public String url(String pathAndQuery) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + pathAndQuery;
    }

    /** Path and query of each request so far, in order. */
    public List<String> requests() {
        return requests;
    }

    /** The status later requests are answered with (200 unless told otherwise). */
    public void setStatus(int status) {
        this.status = status;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);
        String page = "/start".equals(path) ? startPage(query) : "/info".equals(path) ? infoPage() : null;
        int code = page == null ? 404 : status;
        if (code != 200) {
            page = "<html><body><h1>Error " + code + "</h1></body></html>";
        }
        byte[] body = page.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String startPage(String query) {
        String features = "none";
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("feat=")) features = pair.substring(5).replace("%2C", ",");
        }
        return "<html><head><title>Simulated Sports Betting</title></head><body>"
                + "<h1>Simulated Sports Betting</h1>"
                + "<p>Features announced by the app: " + features + "</p>"
                + "<table><tr><td>Lions - Tigers</td><td>1.80</td><td>3.40</td><td>4.10</td></tr>"
                + "<tr><td>Bears - Wolves</td><td>2.25</td><td>3.10</td><td>2.90</td></tr></table>"
                + "<p><a href=\"/info?target=internal\">Rules</a> | <a href=\"/info?target=external\">Rules in the browser</a>"
                + " | <a href=\"/info\">About</a> | <a href=\"mailto:help@betting.example\">Mail us</a>"
                + " | <a href=\"tel:+15550100\">Call us</a></p>"
                + "<pre id=\"app\"></pre><script>"
                + "window.Adaptor = { fromNativeApp: function (id, type, text) {"
                + " document.getElementById('app').textContent += type + ': ' + text + '\\n'; },"
                + " fromNativeAppError: function (id, type, level, code) {"
                + " document.getElementById('app').textContent += type + ': error ' + code + '\\n'; } };"
                + "if (window.native) native.sendToNativeApp(JSON.stringify({ id: '1', method: 'privatedata.support' }));"
                + "</script></body></html>";
    }

    private static String infoPage() {
        return "<html><head><title>Rules</title></head><body><h1>Rules</h1>"
                + "<p>Bets are settled on the result after regular time.</p></body></html>";
    }
}
