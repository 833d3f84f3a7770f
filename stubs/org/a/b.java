/*
 * Stand-in for the outside JSON library's object class (obfuscated name org.a.b): only the members
 * this project calls, handing the work on to org.json. Nested objects and arrays come out as b and a_2,
 * JSON null as null.
 */
package org.a;

import java.util.NoSuchElementException;
import org.json.JSONArray;
import org.json.JSONObject;

public class b {
    final JSONObject object;

    public b() {
        this(new JSONObject());
    }

    /** Parses JSON text; throws org.json.JSONException when it is not a JSON object. */
    public b(String text) {
        this(new JSONObject(text));
    }

    b(JSONObject object) {
        this.object = object;
    }

    /** The string under key. */
    public String h(String key) {
        Object value = k(key);
        if (!(value instanceof String))
            throw new NoSuchElementException(key);
        return (String) value;
    }

    /** The array under key. */
    public a_2 f(String key) {
        Object value = k(key);
        if (!(value instanceof a_2))
            throw new NoSuchElementException(key);
        return (a_2) value;
    }

    /** The raw value under key. */
    public Object k(String key) {
        if (!object.has(key))
            throw new NoSuchElementException(key);
        return wrap(object.get(key));
    }

    public void put(String key, Object value) {
        object.put(key, unwrap(value));
    }

    public String toString() {
        return object.toString();
    }

    static Object wrap(Object value) {
        if (value == JSONObject.NULL)
            return null;
        if (value instanceof JSONObject)
            return new b((JSONObject) value);
        if (value instanceof JSONArray)
            return new a_2((JSONArray) value);
        return value;
    }

    static Object unwrap(Object value) {
        if (value == null)
            return JSONObject.NULL;
        if (value instanceof b)
            return ((b) value).object;
        if (value instanceof a_2)
            return ((a_2) value).array;
        return value;
    }
}
