package app.rpc;

import org.json.JSONObject;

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
        JSONObject out = new JSONObject();
        out.put("id", id == null ? JSONObject.NULL : id);
        if (code == 0) {
            out.put("result", value == null ? JSONObject.NULL : value);
        } else {
            JSONObject error = new JSONObject();
            error.put("code", code);
            error.put("msg", value instanceof Throwable ? value.toString() : value);
            out.put("error", error);
        }
        return out.toString();
    }
}
