package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the game's web portal, which can't be had: a desktop HTTP server on 127.0.0.1
 * serving plain pages for the forum and quiz addresses GameCanvas.openWebPage asks for, and the
 * more-games page. Portal-URL and More-Games-URL in /Tradition.jad point at it.
 * Run: java -cp target/classes unnamed.PortalStub [port]   (default 8765)
 */
public class PortalStub implements HttpHandler {

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new PortalStub());
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String page = null;
        if (path.equals("/index.php") && "action=forum".equals(query)) {
            page = "<p>玩家论坛</p>这里是论坛的替身页面。<br>真正的论坛不在本机。";
        } else if (path.equals("/netqs/answer_game.php") && query != null && query.indexOf("set_game=") >= 0) {
            String set = query.substring(query.indexOf("set_game=") + 9);
            page = "<p>答题游戏 第" + set + "组</p>这里是答题页面的替身。<br>真正的题目不在本机。";
        } else if (path.equals("/")) {
            page = "<p>更多游戏</p>这里是更多游戏页面的替身。";
        }
        byte[] body = (page == null ? "not found" : page).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
