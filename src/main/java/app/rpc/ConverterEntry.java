/*
 * Keeps one Converter with two classes: accepts tests a call's owner against toClass, and equals
 * and hashCode use all three fields, with the classes compared by identity, so an entry built
 * again from the same arguments is equal to the stored one.
 */
package app.rpc;

/** A Converter, the parameter type it fills and the owner type it reads. */
class ConverterEntry {
    private Converter converter;
    private Class fromClass;
    private Class toClass;

    ConverterEntry(Converter converter, Class fromClass, Class toClass) {
        this.converter = converter;
        this.fromClass = fromClass;
        this.toClass = toClass;
    }

    static Converter converter(ConverterEntry entry) {
        return entry.converter;
    }

    boolean accepts(Object owner) {
        return toClass.isInstance(owner);
    }

    public boolean equals(Object o) {
        if (!(o instanceof ConverterEntry))
            return false;
        ConverterEntry e = (ConverterEntry) o;
        return e.converter.equals(converter) && e.fromClass == fromClass && e.toClass == toClass;
    }

    public int hashCode() {
        return converter.hashCode() ^ fromClass.hashCode() ^ toClass.hashCode();
    }
}
