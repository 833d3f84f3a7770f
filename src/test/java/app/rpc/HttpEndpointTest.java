/*
 * Runs a real HTTP server on a free local port and posts JSON-RPC calls to an HttpEndpoint,
 * checking status, content type, a result built from context arguments, a 400 for bad JSON, and a
 * 592 for an exchange lacking the RpcServer attribute.
 */
package app.rpc;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class HttpEndpointTest {
    public static class Where {
        /**
         * Only name comes from the JSON params; the exchange, its context and the server are
         * filled from the call's owner, giving "ann POST /rpc Where".
         */
        public static String where(HttpExchange exchange, String name, HttpContext context, RpcServer server) throws Exception {
            return name + " " + exchange.getRequestMethod() + " " + context.getPath() + " " + server.getServiceClass("where").getSimpleName();
        }
    }

    static HttpResponse<String> post(String url, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void servesCallsWithContextArguments() throws Exception {
        RpcServer rpc = new RpcServer();
        rpc.registerService("where", Where.class);
        // Port 0 lets the system choose a free port, read back through getAddress.
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/rpc", new HttpEndpoint(rpc));
        List exchanges = new ArrayList();
        // This context only records raw exchanges, which never get the RpcServer attribute that
        // HttpEndpoint sets.
        http.createContext("/bare", exchange -> {
            exchanges.add(exchange);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        http.start();
        try {
            String base = "http://localhost:" + http.getAddress().getPort();
            HttpResponse<String> answer = post(base + "/rpc", "{\"method\":\"where.where\",\"params\":[\"ann\"],\"id\":1}");
            assertEquals(200, answer.statusCode());
            assertEquals("application/json", answer.headers().firstValue("Content-Type").get());
            assertEquals("ann POST /rpc Where", new JSONObject(answer.body()).getString("result"));
            // A body that is not JSON never reaches the RpcServer.
            assertEquals(400, post(base + "/rpc", "not json").statusCode());
            // an exchange that carries no RpcServer attribute cannot fill the RpcServer parameter
            post(base + "/bare", "");
            // The recorded exchange is used as the owner directly, without HttpEndpoint.
            Response none = rpc.handleRequest(exchanges.toArray(), new JSONObject("{\"method\":\"where.where\",\"params\":[\"ann\"],\"id\":1}"));
            assertEquals(592, new JSONObject(none.toString()).getJSONObject("error").getInt("code"));
        } finally {
            http.stop(0);
        }
    }
}
