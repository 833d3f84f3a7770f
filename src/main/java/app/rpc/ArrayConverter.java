package app.rpc;

import com.sun.net.httpserver.HttpExchange;

/** Fills an RpcServer parameter with the server that the owner exchange carries as an attribute. */
class ArrayConverter implements Converter {
    public Object convert(Object owner) throws ResolveException {
        Object server = ((HttpExchange) owner).getAttribute(RpcServer.class.getName());
        if (server == null)
            throw new ResolveException("no RpcServer attribute on the exchange");
        return server;
    }
}
