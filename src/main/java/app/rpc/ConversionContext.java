package app.rpc;

/** The state of one conversion, handed through the Pipeline to its handlers. */
public class ConversionContext {
}
