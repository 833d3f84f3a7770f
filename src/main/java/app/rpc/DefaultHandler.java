package app.rpc;

import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes objects of the server's local and remote classes by reference: such a result goes out as
 * {"ref":id} and stays on the server, and that JSON coming back as an argument gives the same object.
 * An object of a remote class is also registered as an instance under its Integer id.
 */
public class DefaultHandler implements Handler {
    private RpcServer server;
    private HashMap refs = new HashMap();
    private int lastId = 0;

    public DefaultHandler(RpcServer server) {
        this.server = server;
    }

    private boolean byReference(Class type) {
        return server.isLocalClass(type) || server.isRemoteClass(type);
    }

    public synchronized ConversionScore score(ConversionContext context, Class type, Object json) {
        if (!(json instanceof JSONObject) || !byReference(type))
            return null;
        try {
            return type.isInstance(refs.get(((JSONObject) json).get("ref"))) ? ConversionScore.EXACT : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public synchronized Object toJava(ConversionContext context, Class type, Object json) {
        return refs.get(((JSONObject) json).get("ref"));
    }

    public boolean takesJava(Object value) {
        return value != null && byReference(value.getClass());
    }

    public synchronized Object toJSON(ConversionContext context, Object value) {
        Integer id = Integer.valueOf(++lastId);
        refs.put(id, value);
        if (server.isRemoteClass(value.getClass()))
            server.registerInstance(id, value);
        JSONObject ref = new JSONObject();
        ref.put("ref", id);
        return ref;
    }
}
