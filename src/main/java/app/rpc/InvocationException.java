package app.rpc;

/** A result that no handler can turn into JSON; the call answers 593. */
public class InvocationException extends Exception {
    public InvocationException(String message) {
        super(message);
    }
}
