/*
 * Converts JSON arguments to Java parameters and Java results to JSON through an ordered list of
 * handlers: an argument goes to the first handler with a non-null score, a result to the first
 * whose takesJava is true. ArrayHandler calls back into scoreArg, convertArg and convertResult, so
 * array elements pass through the whole list.
 */
package app.rpc;

import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/** The handlers that convert arguments and results, asked in order: callers' own first, then the built-in ones. */
public class Pipeline {
    private static final Logger LOG = Logger.getLogger(Pipeline.class.getName());
    /**
     * addHandler inserts at index 0 and start appends, so added handlers precede the built-ins in
     * either call order, newest first.
     */
    private ArrayList handlers = new ArrayList();
    private boolean debug = false;

    public void setDebug(boolean b) {
        debug = b;
    }

    /** Installs the handlers for JSON's own values. */
    public void start() throws Exception {
        // ValueHandler comes before NumberHandler so a number already of the parameter's boxed
        // type, such as an Integer for int, scores EXACT rather than CONVERTED.
        handlers.add(new ValueHandler());
        handlers.add(new NumberHandler());
        handlers.add(new ArrayHandler());
    }

    public synchronized void addHandler(Handler handler) throws Exception {
        handlers.add(0, handler);
    }

    /** The first handler that takes json to type, with its score. */
    private synchronized Object[] findHandler(ConversionContext context, Class type, Object json) throws ConversionException {
        for (int i = 0; i < handlers.size(); i++) {
            Handler handler = (Handler) handlers.get(i);
            ConversionScore score = handler.score(context, type, json);
            if (score != null)
                return new Object[] { handler, score };
        }
        throw new ConversionException("cannot convert " + json + " to " + type.getTypeName());
    }

    public ConversionScore scoreArg(ConversionContext context, Class type, Object json) throws ConversionException {
        return (ConversionScore) findHandler(context, type, json)[1];
    }

    public Object convertArg(ConversionContext context, Class type, Object json) throws ConversionException {
        Handler handler = (Handler) findHandler(context, type, json)[0];
        if (debug)
            LOG.fine(handler.getClass().getName() + " converts " + json + " to " + type.getTypeName());
        return handler.toJava(context, type, json);
    }

    public Object convertResult(ConversionContext context, Object value) throws InvocationException {
        Handler handler = null;
        // The lock covers only the choice of handler; toJSON runs after it and may come back here
        // for array elements.
        synchronized (this) {
            for (int i = 0; i < handlers.size() && handler == null; i++) {
                if (((Handler) handlers.get(i)).takesJava(value))
                    handler = (Handler) handlers.get(i);
            }
        }
        if (handler == null)
            throw new InvocationException("cannot convert " + value.getClass().getName() + " to JSON");
        return handler.toJSON(context, value);
    }

    private static Class box(Class type) {
        // Maps a primitive to its wrapper, e.g. int to Integer; other classes come back unchanged.
        return MethodType.methodType(type).wrap().returnType();
    }

    /** null, strings, booleans, numbers of the parameter's own type, JSONObject and JSONArray: passed as they are (JSON null as null). */
    private class ValueHandler implements Handler {
        public ConversionScore score(ConversionContext context, Class type, Object json) {
            // JSON null fits any reference type but no primitive; any other value fits when it is
            // already an instance of the boxed type, so 1 fits Object and Integer but not Long.
            if (JSONObject.NULL.equals(json) ? !type.isPrimitive() : box(type).isInstance(json))
                return ConversionScore.EXACT;
            return null;
        }

        public Object toJava(ConversionContext context, Class type, Object json) {
            return JSONObject.NULL.equals(json) ? null : json;
        }

        public boolean takesJava(Object value) {
            // Results of these kinds pass through unchanged, so every Number result is taken here.
            return value == null || value instanceof String || value instanceof Boolean || value instanceof Number
                    || value instanceof JSONObject || value instanceof JSONArray;
        }

        public Object toJSON(ConversionContext context, Object value) {
            return value;
        }
    }

    /** JSON numbers to every Java number type and its primitive; a fraction fits none of the integral ones (the first five). */
    private class NumberHandler implements Handler {
        /**
         * Position matters: indexes 0 to 4 are the integral types checked in score.
         */
        private final List types = Arrays.asList(new Class[] { Integer.class, Long.class, Short.class, Byte.class, BigInteger.class,
                Double.class, Float.class, BigDecimal.class });

        public ConversionScore score(ConversionContext context, Class type, Object json) {
            int kind = types.indexOf(box(type));
            if (!(json instanceof Number) || kind < 0)
                return null;
            // The value's decimal text with trailing zeros stripped decides: 2.5 has scale 1 and
            // is refused for int, while 2.0 becomes 2 with scale 0 and is accepted.
            if (kind < 5 && new BigDecimal(json.toString()).stripTrailingZeros().scale() > 0)
                return null;
            // Always CONVERTED, so across overloads [2,3] scores 0 for add(int,int) via
            // ValueHandler and 2 for add(double,double) here.
            return ConversionScore.CONVERTED;
        }

        public Object toJava(ConversionContext context, Class type, Object json) {
            Number n = (Number) json;
            Class t = box(type);
            // Narrowing follows Java's primitive conversions, e.g. 300 as a Byte gives 44.
            if (t == Integer.class)
                return Integer.valueOf(n.intValue());
            if (t == Long.class)
                return Long.valueOf(n.longValue());
            if (t == Short.class)
                return Short.valueOf(n.shortValue());
            if (t == Byte.class)
                return Byte.valueOf(n.byteValue());
            if (t == Double.class)
                return Double.valueOf(n.doubleValue());
            if (t == Float.class)
                return Float.valueOf(n.floatValue());
            if (t == BigDecimal.class)
                return new BigDecimal(n.toString());
            return new BigDecimal(n.toString()).toBigInteger();
        }

        public boolean takesJava(Object value) {
            return false;
        }

        public Object toJSON(ConversionContext context, Object value) {
            return value;
        }
    }

    /** JSON arrays to Java arrays and Lists, and Java arrays and Collections back to JSON arrays. */
    private class ArrayHandler implements Handler {
        public ConversionScore score(ConversionContext context, Class type, Object json) {
            if (!(json instanceof JSONArray))
                return null;
            if (!type.isArray())
                return type.isAssignableFrom(ArrayList.class) ? ConversionScore.EXACT : null;
            JSONArray array = (JSONArray) json;
            int total = 0;
            // Sums element scores through the whole chain; one element that nothing fits refuses
            // the array, and an empty array scores 0. E.g. [1,2,3] for int[] gives 0 + 0 + 0.
            for (int i = 0; i < array.length(); i++) {
                try {
                    total += scoreArg(context, type.getComponentType(), array.opt(i)).score;
                } catch (ConversionException e) {
                    return null;
                }
            }
            return new ConversionScore(total);
        }

        public Object toJava(ConversionContext context, Class type, Object json) throws ConversionException {
            JSONArray array = (JSONArray) json;
            if (!type.isArray()) {
                // List elements stay as JSON values with JSON null as null; only array components
                // are converted.
                ArrayList list = new ArrayList();
                for (int i = 0; i < array.length(); i++)
                    list.add(JSONObject.NULL.equals(array.opt(i)) ? null : array.opt(i));
                return list;
            }
            Object result = Array.newInstance(type.getComponentType(), array.length());
            for (int i = 0; i < array.length(); i++)
                Array.set(result, i, convertArg(context, type.getComponentType(), array.opt(i)));
            return result;
        }

        public boolean takesJava(Object value) {
            return value.getClass().isArray() || value instanceof Collection;
        }

        public Object toJSON(ConversionContext context, Object value) throws InvocationException {
            JSONArray array = new JSONArray();
            if (value instanceof Collection) {
                for (Iterator i = ((Collection) value).iterator(); i.hasNext();)
                    array.put(convertResult(context, i.next()));
            } else {
                for (int i = 0; i < Array.getLength(value); i++)
                    array.put(convertResult(context, Array.get(value, i)));
            }
            return array;
        }
    }
}
