package app.rpc;

/** Turns JSON values into Java parameters and Java results into JSON. */
public interface Handler {
    /** How well json fits type, or null when this handler does not turn json into type. */
    ConversionScore score(ConversionContext context, Class type, Object json);

    Object toJava(ConversionContext context, Class type, Object json) throws ConversionException;

    /** Whether this handler turns value into JSON. */
    boolean takesJava(Object value);

    Object toJSON(ConversionContext context, Object value) throws InvocationException;
}
