package app.rpc;

/** Fills an HttpExchange parameter with the owner exchange itself. */
class PrimitiveConverter implements Converter {
    public Object convert(Object owner) {
        return owner;
    }
}
