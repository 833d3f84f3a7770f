/*
 * Reads a request body as UTF-8 JSON, runs it through the RpcServer with the exchange as the
 * single owner, and writes the Response's JSON text back.
 */
package app.rpc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

/** Serves an RpcServer over the JDK's HTTP server: a JSON-RPC call in the body, the Response back. */
public class HttpEndpoint implements HttpHandler {
    private RpcServer server;

    public HttpEndpoint(RpcServer server) {
        this.server = server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        JSONObject call;
        try {
            call = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        // The converter for RpcServer parameters reads this attribute, and a call whose exchange
        // lacks it fails.
        exchange.setAttribute(RpcServer.class.getName(), server);
        byte[] out = server.handleRequest(new Object[] { exchange }, call).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // Call errors go out inside the JSON with status 200; the length is the UTF-8 byte count,
        // not the character count.
        exchange.sendResponseHeaders(200, out.length);
        OutputStream body = exchange.getResponseBody();
        body.write(out);
        body.close();
    }
}
