/*
 * Starts a JSON-RPC service on the JDK's HTTP server: Calc's static methods are registered under
 * "calc" and one Greeter object under "greeter" on the shared root RpcServer, and an HttpEndpoint
 * at / hands each request body to that server.
 */
package app.rpc.example;

import app.rpc.HttpEndpoint;
import app.rpc.RpcServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

/** Serves RpcServer.getRoot() at / on the port given as the first argument (default 8080). */
public class ExampleServer {
    public static class Calc {
        /**
         * With [2,3] this int overload is picked; [2.5,1] fits no integral parameter, so the
         * double overload answers.
         */
        public static int add(int a, int b) {
            return a + b;
        }

        public static double add(double a, double b) {
            return a + b;
        }

        public static int divide(int a, int b) {
            return a / b;
        }
    }

    public static class Greeter {
        public String hello(HttpExchange exchange, String name) {
            return "Hello, " + name + ", from " + exchange.getRequestURI();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        RpcServer rpc = RpcServer.getRoot();
        rpc.registerService("calc", Calc.class);
        rpc.registerInstance("greeter", new Greeter());
        HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", new HttpEndpoint(rpc));
        http.start();
        System.out.println("JSON-RPC example listening on http://localhost:" + port + "/");
    }
}
