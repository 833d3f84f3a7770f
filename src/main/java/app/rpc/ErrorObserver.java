package app.rpc;

import java.lang.reflect.Method;

/** An Observer that is also told of calls that fail. */
public interface ErrorObserver extends Observer {
    void onError(Object owner, Object target, Method method, Throwable error);
}
