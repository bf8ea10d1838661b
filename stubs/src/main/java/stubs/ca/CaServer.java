/*
 * Stand-in for the certification authority's HTTP service that kz.prilano.core.network.RequestSender
 * posts CMP (and OCSP) requests to: a com.sun.net.httpserver server on 127.0.0.1 that hands each
 * request body to Ca and replies with the answer and its Content-Length. The port is the system
 * property stubs.ca.port (0, the default, takes a free port).
 *
 *   java -cp stubs.jar:bcprov:bcpkix:bcutil:jna stubs.ca.CaServer [uid:password:CN=Name;C=KZ; ...]
 *
 * registers each argument as a user for initial registration and prints the URL to post to.
 */
package stubs.ca;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class CaServer {

    public static final String PORT_PROPERTY = "stubs.ca.port";

    private final HttpServer http;

    public CaServer(final Ca ca, int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                byte[] answer;
                try {
                    answer = ca.handle(x.getRequestBody().readAllBytes());
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    answer = null;
                }
                if (answer == null) {
                    x.sendResponseHeaders(400, -1);
                } else {
                    x.getResponseHeaders().set("Content-Type", "application/pkixcmp");
                    x.sendResponseHeaders(200, answer.length);
                    OutputStream out = x.getResponseBody();
                    out.write(answer);
                    out.close();
                }
                x.close();
            }
        });
        http.start();
    }

    /** Starts a CA on the port of the setting stubs.ca.port (0: a free one). */
    public static CaServer start(Ca ca) throws IOException {
        return new CaServer(ca, Integer.getInteger(PORT_PROPERTY, 0));
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Ca ca = new Ca();
        for (String a : args) {
            String[] p = a.split(":", 3);
            ca.register(p[0], p[1], p[2]);
        }
        System.out.println(start(ca).url());
    }
}
