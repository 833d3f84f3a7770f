package app.rpc;

import org.a.b;

/** The answer to one call: code 0 with its result, or an error code with its message or exception. */
public class Response {
    private int code;
    private Object id;
    private Object value;

    public Response(int code, Object id, Object value) {
        this.code = code;
        this.id = id;
        this.value = value;
    }

    /** The answer as JSON-RPC text. */
    public String toString() {
        b out = new b();
        out.put("id", id);
        if (code == 0) {
            out.put("result", value);
        } else {
            b error = new b();
            error.put("code", code);
            error.put("msg", value instanceof Throwable ? value.toString() : value);
            out.put("error", error);
        }
        return out.toString();
    }
}
