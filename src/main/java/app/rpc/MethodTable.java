package app.rpc;

import java.util.HashMap;

/** The exported methods of one class: MethodKey to a Method, or to a Method[] of overloads. */
class MethodTable {
    private Class targetClass;
    private HashMap methods;
    private HashMap staticMethods;

    static Class targetClass(MethodTable table) {
        return table.targetClass;
    }

    static void setTargetClass(MethodTable table, Class cls) {
        table.targetClass = cls;
    }

    static HashMap methods(MethodTable table) {
        return table.methods;
    }

    static void setMethods(MethodTable table, HashMap methods) {
        table.methods = methods;
    }

    static HashMap staticMethods(MethodTable table) {
        return table.staticMethods;
    }

    static void setStaticMethods(MethodTable table, HashMap methods) {
        table.staticMethods = methods;
    }
}
