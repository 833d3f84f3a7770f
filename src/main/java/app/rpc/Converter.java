package app.rpc;

/** Derives a context argument from one of the call's owners. */
public interface Converter {
    Object convert(Object owner) throws ResolveException;
}
