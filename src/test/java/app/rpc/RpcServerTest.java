/*
 * Drives RpcServer directly with JSON-RPC requests and a chosen owner, checking results and error
 * codes: 591 for calls that resolve to no method, 592 for arguments that fit no parameter, 593 for
 * results that cannot become JSON, and 490 for exceptions thrown by the method. Helpers build the
 * request, use the String "owner" as the owner unless one is given, and read the code back from
 * the error object.
 */
package app.rpc;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RpcServerTest {
    public static class Calc {
        public static int add(int a, int b) {
            return a + b;
        }

        public static double add(double a, double b) {
            return a + b;
        }

        /**
         * The test expects "x" to pick the String version, while 1 fits only the Object one.
         */
        public static String kind(Object o) {
            return "object";
        }

        public static String kind(String s) {
            return "string";
        }

        public static int sum(int[] values) {
            int total = 0;
            for (int v : values)
                total += v;
            return total;
        }

        public static List reverse(List list) {
            List out = new ArrayList();
            for (Object o : list)
                out.add(0, o);
            return out;
        }

        public static Object echo(Object o) {
            return o;
        }

        /**
         * [true,7,null] fills the primitive boolean, turns 7 into a Long via NumberHandler and
         * passes null for the String, giving "false -7 null".
         */
        public static String negate(boolean b, Long l, String s) {
            return !b + " " + (-l) + " " + s;
        }

        /**
         * No built-in handler takes a Thread, so this answers 593 unless a caller's handler does.
         */
        public static Object thread() {
            return new Thread();
        }

        public static void fail(String msg) {
            throw new IllegalStateException(msg);
        }

        /**
         * who is not a JSON parameter: a registered converter fills it from the owner, so both
         * greet overloads take one JSON value.
         */
        public static String greet(StringBuilder who, int times) {
            return who + " x" + times;
        }

        public static String greet(long times) {
            return "long";
        }
    }

    public interface Named {
        String name();
    }

    public static class Echo implements Named {
        public String echo(String s) {
            return s;
        }

        public String name() {
            return "echo";
        }
    }

    public static class Item {
        public String label() {
            return "item";
        }
    }

    public static class Shop {
        /**
         * One Item per Shop, so same can check that a reference passed back resolves to this very
         * object.
         */
        private Item item = new Item();

        public Item item() {
            return item;
        }

        public boolean same(Item i) {
            return i == item;
        }

        public static Shop open() {
            return new Shop();
        }
    }

    /**
     * The owner array holds one owner, which converters and listeners see.
     */
    static JSONObject request(RpcServer server, Object owner, String json) {
        return new JSONObject(server.handleRequest(new Object[] { owner }, new JSONObject(json)).toString());
    }

    static JSONObject call(RpcServer server, String method, String params) {
        return request(server, "owner", "{\"method\":\"" + method + "\",\"params\":" + params + ",\"id\":1}");
    }

    static int code(JSONObject response) {
        return response.getJSONObject("error").getInt("code");
    }

    @Test
    void staticServiceCall() throws Exception {
        RpcServer server = new RpcServer();
        server.registerService("calc", Calc.class);
        JSONObject r = request(server, "owner", "{\"method\":\"calc.add\",\"params\":[2,3],\"id\":1}");
        assertEquals(5, r.getInt("result"));
        assertEquals(1, r.getInt("id"));
        assertSame(Calc.class, server.getServiceClass("calc"));
        server.unregisterService("calc");
        // After unregistering, the name resolves to no method.
        assertEquals(591, code(call(server, "calc.add", "[2,3]")));
    }

    @Test
    void instanceCalls() throws Exception {
        RpcServer server = new RpcServer();
        Echo echo = new Echo();
        server.registerInstance("echo", echo);
        // Exported through Named only, so echo is not callable under "named".
        server.registerInstanceAs("named", new Echo(), Named.class);
        assertSame(echo, server.getInstance("echo"));
        assertEquals("hi", call(server, "echo.echo", "[\"hi\"]").getString("result"));
        assertEquals("echo", call(server, "named.name", "[]").getString("result"));
        assertEquals(591, code(call(server, "named.echo", "[\"hi\"]")));
        // Methods inherited from Object are not exported.
        assertEquals(591, code(call(server, "echo.hashCode", "[]")));
        server.unregisterInstance("echo");
        assertNull(server.getInstance("echo"));
        assertEquals(591, code(call(server, "echo.echo", "[\"hi\"]")));
    }

    @Test
    void rootFallbackAndListMethods() throws Exception {
        RpcServer one = new RpcServer();
        RpcServer other = new RpcServer();
        // The root server is shared by every test, so the service is removed in finally.
        RpcServer.getRoot().registerService("shared", Calc.class);
        try {
            one.registerInstance("echo", new Echo());
            // A service on the root answers through any server, while an instance registered on
            // one is not seen by another.
            assertEquals(5, call(other, "shared.add", "[2,3]").getInt("result"));
            assertEquals(591, code(call(other, "echo.echo", "[\"hi\"]")));
            List names = call(one, "system.listMethods", "[]").getJSONArray("result").toList();
            // listMethods on one shows the root's services together with its own instances.
            assertTrue(names.containsAll(List.of("shared.add", "echo.echo", "echo.name")), names.toString());
            assertFalse(call(other, "system.listMethods", "[]").getJSONArray("result").toList().contains("echo.echo"));
        } finally {
            RpcServer.getRoot().unregisterService("shared");
        }
    }

    @Test
    void overloadsPickTheBestFit() throws Exception {
        RpcServer server = new RpcServer();
        server.registerService("calc", Calc.class);
        // [2,3] stays an Integer from the int overload; next, [2.5,1] refuses int and goes to
        // double.
        assertEquals(Integer.valueOf(5), call(server, "calc.add", "[2,3]").get("result"));
        assertEquals(3.5, call(server, "calc.add", "[2.5,1]").getDouble("result"));
        assertEquals("string", call(server, "calc.kind", "[\"x\"]").getString("result"));
        assertEquals("object", call(server, "calc.kind", "[1]").getString("result"));
    }

    @Test
    void conversions() throws Exception {
        RpcServer server = new RpcServer();
        server.registerService("calc", Calc.class);
        assertEquals(6, call(server, "calc.sum", "[[1,2,3]]").getInt("result"));
        // The List receives raw JSON values; the returned list goes out element by element, null
        // included.
        assertEquals("[3,\"b\",null]", call(server, "calc.reverse", "[[null,\"b\",3]]").getJSONArray("result").toString());
        // A JSONObject argument for an Object parameter is passed and returned unchanged.
        assertEquals("{\"a\":[1]}", call(server, "calc.echo", "[{\"a\":[1]}]").getJSONObject("result").toString());
        assertEquals("false -7 null", call(server, "calc.negate", "[true,7,null]").getString("result"));
        JSONObject wrong = call(server, "calc.sum", "[[1,\"x\"]]");
        assertEquals(592, code(wrong));
        // The message comes from Pipeline and names the parameter type.
        assertTrue(wrong.getJSONObject("error").getString("msg").contains("int[]"));
        assertEquals(593, code(call(server, "calc.thread", "[]")));
    }

    @Test
    void callersHandlerIsAskedFirst() throws Exception {
        RpcServer server = new RpcServer();
        server.registerService("calc", Calc.class);
        // Added handlers are asked before the built-ins, so strings are upper-cased and a Thread
        // result becomes "thread" instead of 593.
        server.addHandler(new app.rpc.Handler() {
            public ConversionScore score(ConversionContext context, Class type, Object json) {
                return json instanceof String ? ConversionScore.EXACT : null;
            }

            public Object toJava(ConversionContext context, Class type, Object json) {
                return ((String) json).toUpperCase();
            }

            public boolean takesJava(Object value) {
                return value instanceof Thread;
            }

            public Object toJSON(ConversionContext context, Object value) {
                return "thread";
            }
        });
        assertEquals("A", call(server, "calc.echo", "[\"a\"]").getString("result"));
        assertEquals("thread", call(server, "calc.thread", "[]").getString("result"));
    }

    @Test
    void errors() throws Exception {
        RpcServer server = new RpcServer();
        server.registerService("calc", Calc.class);
        // A request with no id, and next a method name with no dot, both answer 591.
        assertEquals(591, code(request(server, "owner", "{\"method\":\"calc.add\",\"params\":[2,3]}")));
        assertEquals(591, code(call(server, "calc", "[]")));
        JSONObject thrown = call(server, "calc.fail", "[\"boom\"]");
        // An exception from the method answers 490 with the exception's toString as msg, keeping
        // the id.
        assertEquals(490, code(thrown));
        assertEquals("java.lang.IllegalStateException: boom", thrown.getJSONObject("error").getString("msg"));
        assertEquals(1, thrown.getInt("id"));
    }

    @Test
    void contextArgumentsFromOwnConverter() throws Exception {
        RpcServer server = new RpcServer();
        server.registerService("calc", Calc.class);
        // The converter turns the String owner into a StringBuilder for greet's first parameter.
        Converter converter = owner -> new StringBuilder((String) owner);
        // Converters are added statically, for every server, so removal sits in finally.
        RpcServer.addConverter(StringBuilder.class, String.class, converter);
        try {
            // With the converter, greet(StringBuilder,int) totals 0 against greet(long)'s
            // CONVERTED 1, so it wins.
            assertEquals("owner x2", call(server, "calc.greet", "[2]").getString("result"));
            // An Integer owner is not one the converter accepts, and the test expects 592.
            assertEquals(592, code(request(server, Integer.valueOf(7), "{\"method\":\"calc.greet\",\"params\":[2],\"id\":1}")));
        } finally {
            RpcServer.removeConverter(StringBuilder.class, String.class, converter);
        }
        // Without the converter, only greet(long) can be filled.
        assertEquals("long", call(server, "calc.greet", "[2]").getString("result"));
    }

    @Test
    void observers() throws Exception {
        RpcServer server = new RpcServer();
        server.registerService("calc", Calc.class);
        List seen = new ArrayList();
        ErrorObserver observer = new ErrorObserver() {
            public void beforeCall(Object owner, Object target, Method method, Object[] args) {
                seen.add("before " + method.getName());
            }

            public void afterCall(Object owner, Object target, Method method, Object result) {
                seen.add("after " + result);
            }

            public void onError(Object owner, Object target, Method method, Throwable error) {
                seen.add("error " + error.getMessage());
            }
        };
        // Registered for String owners: the call with an Integer owner is not reported, and
        // nothing after removeListener is.
        server.addListener(observer, String.class);
        call(server, "calc.add", "[2,3]");
        request(server, Integer.valueOf(1), "{\"method\":\"calc.add\",\"params\":[1,1],\"id\":1}");
        call(server, "calc.fail", "[\"boom\"]");
        server.removeListener(observer, String.class);
        call(server, "calc.add", "[2,3]");
        // A failing call reports beforeCall and onError but no afterCall.
        assertEquals(List.of("before add", "after 5", "before fail", "error boom"), seen);
    }

    @Test
    void references() throws Exception {
        RpcServer server = new RpcServer();
        // addDefaultHandler gives reference passing; Shop is remote so returned shops are callable
        // as "ref#id", while Item is local on the root so items travel as references but expose no
        // methods.
        server.addDefaultHandler();
        server.addRemoteClass(Shop.class);
        RpcServer.getRoot().addLocalClass(Item.class);
        server.registerService("shops", Shop.class);
        int shop = call(server, "shops.open", "[]").getJSONObject("result").getInt("ref");
        JSONObject item = call(server, "ref#" + shop + ".item", "[]").getJSONObject("result");
        assertTrue(call(server, "ref#" + shop + ".same", "[" + item + "]").getBoolean("result"));
        // An unknown reference id fits no Item parameter, so 592.
        assertEquals(592, code(call(server, "ref#" + shop + ".same", "[{\"ref\":99}]")));
        // An Item reference is not callable, so 591.
        assertEquals(591, code(call(server, "ref#" + item.getInt("ref") + ".label", "[]")));
        // listMethods on a reference lists bare method names with no prefix.
        List names = call(server, "ref#" + shop + ".listMethods", "[]").getJSONArray("result").toList();
        assertTrue(names.containsAll(List.of("item", "same")), names.toString());
    }

    @Test
    void debugLogsThroughJavaLogging() throws Exception {
        List records = new ArrayList();
        Logger log = Logger.getLogger(RpcServer.class.getName());
        Handler collect = new Handler() {
            public void publish(LogRecord record) {
                records.add(record);
            }

            public void flush() {
            }

            public void close() {
            }
        };
        log.addHandler(collect);
        // Level ALL lets the FINE debug records through; finally restores the inherited level with
        // null.
        log.setLevel(Level.ALL);
        try {
            RpcServer server = new RpcServer();
            server.setDebug(true);
            server.registerService("calc", Calc.class);
            assertEquals(3.5, call(server, "calc.add", "[2.5,1]").getDouble("result"));
            // More than two records are expected from one debug call.
            assertTrue(records.size() > 2);
        } finally {
            log.removeHandler(collect);
            log.setLevel(null);
        }
    }
}
