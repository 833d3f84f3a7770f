/*
 * Stand-in for the outside JSON library's array class (obfuscated name org.a.a_2): only the members
 * this project calls, handing the work on to org.json.
 */
package org.a;

import org.json.JSONArray;

public class a_2 {
    final JSONArray array;

    public a_2() {
        this(new JSONArray());
    }

    a_2(JSONArray array) {
        this.array = array;
    }

    /** The element at index. */
    public Object a(int index) {
        return b.wrap(array.opt(index));
    }

    /** The length. */
    public int b() {
        return array.length();
    }

    /** Appends value. */
    public void a(Object value) {
        array.put(b.unwrap(value));
    }

    public String toString() {
        return array.toString();
    }
}
