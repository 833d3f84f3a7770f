/*
 * Pairs an Observer with an owner class: matches tests the call's owner against that class, and
 * equals and hashCode use both, so the same observer and class pair compares equal.
 */
package app.rpc;

/** An Observer and the owner class it listens for. */
class Listener {
    private Observer observer;
    private Class cls;

    Listener(Observer observer, Class cls) {
        this.observer = observer;
        this.cls = cls;
    }

    static Observer observer(Listener listener) {
        return listener.observer;
    }

    boolean matches(Object owner) {
        return cls.isInstance(owner);
    }

    public boolean equals(Object o) {
        return o instanceof Listener && ((Listener) o).observer.equals(observer) && ((Listener) o).cls == cls;
    }

    public int hashCode() {
        return observer.hashCode() ^ cls.hashCode();
    }
}
