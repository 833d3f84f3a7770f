package app.rpc;

/** A registered object and the class whose methods it exports. */
class InstanceHolder {
    private Object target;
    private Class cls;

    InstanceHolder(Object target) {
        this(target, target.getClass());
    }

    InstanceHolder(Object target, Class cls) {
        this.target = target;
        this.cls = cls;
    }

    static Object target(InstanceHolder holder) {
        return holder.target;
    }

    MethodTable table() {
        return RpcServer.fetchMethodTable(cls);
    }
}
