package app.rpc;

/** A Converter that cannot derive its value from the call's owner. */
public class ResolveException extends Exception {
    public ResolveException(String message) {
        super(message);
    }
}
