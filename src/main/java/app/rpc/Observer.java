package app.rpc;

import java.lang.reflect.Method;

/** Told of each call whose owner is of the class it was added for. */
public interface Observer {
    void beforeCall(Object owner, Object target, Method method, Object[] args) throws Exception;

    void afterCall(Object owner, Object target, Method method, Object result) throws Exception;
}
