package app.rpc;

/** A JSON value that does not fit a Java parameter; the call answers 592. */
public class ConversionException extends Exception {
    /** Always 0: RpcServer's loops read it. */
    static int flag;

    public ConversionException(String message) {
        super(message);
    }
}
