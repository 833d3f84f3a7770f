package app.rpc;

import com.sun.net.httpserver.HttpExchange;

/** Fills an HttpContext parameter with the owner exchange's context. */
class ObjectConverter implements Converter {
    public Object convert(Object owner) {
        return ((HttpExchange) owner).getHttpContext();
    }
}
