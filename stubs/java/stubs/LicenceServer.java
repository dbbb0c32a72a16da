package stubs;

/*
 * Stands in for the licence (activation) server http://activation.app.example/ that activation.java asks
 * with GET /?a=<app id>&v=<version>&i=<device id>. It refuses every request, whatever it asks: the body is
 * the status line -3 (STATUS_ERROR_NO_USERID, not accepted) and an empty licence line. It never answers 0.
 * Listens on 127.0.0.1 port 80; the host name reaches it through the JVM hosts file stubs/hosts
 * (-Djdk.net.hosts.file=stubs/hosts).
 */

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class LicenceServer {
	private static final String REFUSAL = "-3\n\n";
	private static HttpServer server = null;

	// starts once per JVM
	public static synchronized void start() throws Exception {
		if (server != null) return;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = REFUSAL.getBytes("US-ASCII");
				exchange.getResponseHeaders().set("Content-Type", "text/plain");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		// the server's dispatcher thread takes its daemon flag from the thread that starts it
		Thread starter = new Thread() {
			public void run() {
				server.start();
			}
		};
		starter.setDaemon(true);
		starter.start();
		starter.join();
	}
}
