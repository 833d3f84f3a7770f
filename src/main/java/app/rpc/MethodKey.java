/*
 * Keys methods by name and JSON parameter count, so overloads with the same count share one key;
 * the hash is the name's hash times 31 plus the count.
 */
package app.rpc;

/** A method's name and the number of its JSON parameters. */
class MethodKey {
    private String name;
    private int numParams;

    MethodKey(String name, int numParams) {
        this.name = name;
        this.numParams = numParams;
    }

    static String name(MethodKey key) {
        return key.name;
    }

    public boolean equals(Object o) {
        return o instanceof MethodKey && ((MethodKey) o).name.equals(name) && ((MethodKey) o).numParams == numParams;
    }

    public int hashCode() {
        return name.hashCode() * 31 + numParams;
    }
}
