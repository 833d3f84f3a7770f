/*
 * Dispatches request objects carrying "method", "params" and "id" fields to Java methods by
 * reflection, and wraps each outcome in a Response with a numeric status. Services (a name mapped
 * to a class, exposing static methods), instances (a String name or Integer reference id mapped to
 * an object) and listeners are kept per server, and each lookup falls back to the shared static
 * root server when the local tables miss. Converters and per-class method tables are static and
 * shared by all servers; any converter change discards every cached table, because
 * converter-filled parameters change how methods are keyed. handleRequest drives the call path:
 * parse the name, find the method maps, pick an overload with findMethod, convert arguments with
 * bindParameters, notify observers around Method.invoke, then convert the result through the
 * Pipeline.
 */
package app.rpc;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RpcServer implements Serializable {
    /**
     * Gates the optional log lines in the registration and lookup methods; setDebug also passes
     * the value on to the pipeline.
     */
    private boolean debug = false;
    private static final Logger LOG;
    /**
     * Shared fallback server consulted by the is*Class and find* lookups whenever this server's
     * own tables miss; comparing against it stops the recursion at the root.
     */
    private static RpcServer root;
    /**
     * Maps a Class to its MethodTable; guarded by the converters lock and replaced by a new empty
     * map on every converter add or remove.
     */
    private static HashMap methodTableCache;
    /**
     * Maps a parameter source class to a HashSet of ConverterEntry; a parameter whose type is a
     * key here is filled from the call's owners rather than from the JSON params.
     */
    private static HashMap converters;
    private Pipeline pipeline = new Pipeline();
    /**
     * Holds Listener pairs of an observer and a class; iterated under its own lock by the notify
     * methods.
     */
    private HashSet observers = new HashSet();
    /**
     * Service name to Class; calls on such a name can reach only the class's static methods.
     */
    private HashMap serviceClasses = new HashMap();
    /**
     * Key (a String name or an Integer reference id) to InstanceHolder; only String keys are
     * listed by system.listMethods.
     */
    private HashMap instances = new HashMap();
    protected HashMap typeAliases = new HashMap();
    /**
     * Set once by addDefaultHandler so that repeated calls do not add a second DefaultHandler to
     * the pipeline.
     */
    protected Handler defaultHandler = null;
    protected HashSet localClasses = new HashSet();
    protected HashSet remoteClasses = new HashSet();
    private static PrimitiveConverter primitiveConverter;
    private static ObjectConverter objectConverter;
    private static ArrayConverter arrayConverter;
    static Class rpcServerClass;
    static Class converterTargetClass;
    static Class converterSourceClass;
    static Class excludedClass;
    /**
     * Log and error texts, looked up by index throughout the class; each entry goes through
     * decodeChars and then decodeString when the class is initialised, which happens before the
     * static block because this initializer comes first in the source.
     */
    private static final String[] messages = { decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")) };

    static {
        // The class literal is cached in the static rpcServerClass field on first use, and later
        // expressions reuse that cached value.
        LOG = Logger.getLogger((rpcServerClass == null ? (rpcServerClass = RpcServer.class) : rpcServerClass)
                .getName());
        // The root server is created here, before the converter tables exist; its constructor only
        // starts its pipeline, so the still-null static maps are not touched yet.
        root = new RpcServer();
        methodTableCache = new HashMap();
        converters = new HashMap();
        primitiveConverter = new PrimitiveConverter();
        objectConverter = new ObjectConverter();
        arrayConverter = new ArrayConverter();
        // Add default converters
        addConverter(converterTargetClass == null ? (converterTargetClass = HttpExchange.class) : converterTargetClass,
                converterTargetClass == null ? (converterTargetClass = HttpExchange.class) : converterTargetClass,
                primitiveConverter);
        // HttpContext parameters are filled by objectConverter, so methods that take one do not
        // count that parameter against the JSON params.
        addConverter(converterSourceClass == null ? (converterSourceClass = HttpContext.class) : converterSourceClass,
                converterTargetClass == null ? (converterTargetClass = HttpExchange.class) : converterTargetClass,
                objectConverter);
        // Registers RpcServer itself as a converter-filled parameter type, so exported methods can
        // take the server as an argument without it appearing in the JSON params.
        addConverter(rpcServerClass == null ? (rpcServerClass = RpcServer.class) : rpcServerClass,
                converterTargetClass == null ? (converterTargetClass = HttpExchange.class) : converterTargetClass,
                arrayConverter);
    }

    /**
     * Debug mode also turns on the pipeline's own debug output, so the two stay in step until
     * setPipeline swaps the pipeline.
     */
    public void setDebug(boolean b) {
        debug = b;
        pipeline.setDebug(b);
    }

    protected boolean isDebug() {
        return debug;
    }

    public static RpcServer getRoot() {
        return root;
    }

    public RpcServer() {
        this(true);
    }

    /**
     * When startPipeline is true, a failure to start the pipeline is printed and swallowed, so the
     * server is still built but its pipeline may not be running.
     */
    public RpcServer(boolean startPipeline) {
        if (startPipeline) {
            try {
                pipeline.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Indexes the public methods of cls under a MethodKey of name and count of JSON-supplied
     * parameters; a key with one method maps to a Method and a key with several maps to a
     * Method[], which findMethod tells apart with instanceof. For example, foo(HttpExchange, int)
     * and foo(String) both count one JSON parameter, so key (foo, 1) holds a two-element Method[].
     */
    private static MethodTable buildMethodTable(Class cls) {
        int flag = ConversionException.flag;
        LOG.info(messages[15] + cls.getName());
        // getMethods returns public methods, inherited ones included, so superclass and interface
        // methods are exported too unless Object declares them.
        Method[] methods = cls.getMethods();
        MethodTable table = new MethodTable();
        MethodTable.setTargetClass(table, cls);
        HashMap staticMethodMaps = new HashMap();
        HashMap methodMaps = new HashMap();
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            // methods declared by the excluded class are not exported
            if (method.getDeclaringClass() != (excludedClass == null ? (excludedClass = Object.class) : excludedClass)) {
                int mods = methods[i].getModifiers();
                // do not export non-public methods
                if (Modifier.isPublic(mods)) {
                    Class[] paramTypes = method.getParameterTypes();
                    int numParams = 0;
                    // parameters filled in by a converter are not counted
                    synchronized (converters) {
                        // Parameters whose type has a converter entry are skipped here, since
                        // bindArguments and bindParameters fill them from the owners without
                        // consuming a JSON argument; keying on the remaining count lets findMethod
                        // look up by params.length().
                        for (int j = 0; j < paramTypes.length; ++j) {
                            if (converters.get(paramTypes[j]) == null)
                                numParams++;
                            if (flag != 0)
                                break;
                        }
                    }
                    MethodKey key = new MethodKey(method.getName(), numParams);
                    ArrayList overloadedMethods = (ArrayList) methodMaps.get(key);
                    if (overloadedMethods == null) {
                        methodMaps.put(key, (overloadedMethods = new ArrayList()));
                    }
                    overloadedMethods.add(method);
                    // Static methods go into both maps, so an instance call can reach them as well
                    // as a service call, while the static map alone serves calls on a registered
                    // service name.
                    if (Modifier.isStatic(mods)) {
                        overloadedMethods = (ArrayList) staticMethodMaps.get(key);
                        if (overloadedMethods == null) {
                            staticMethodMaps.put(key, (overloadedMethods = new ArrayList()));
                        }
                        overloadedMethods.add(method);
                    }
                }
            }
            if (flag != 0)
                break;
        }
        // Fresh maps are installed after the scan, so the table holds only the collapsed Method or
        // Method[] values and never the working ArrayLists.
        MethodTable.setMethods(table, new HashMap());
        MethodTable.setStaticMethods(table, new HashMap());
        Set entries = methodMaps.entrySet();
        for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            MethodKey key = (MethodKey) entry.getKey();
            ArrayList methodlist = (ArrayList) entry.getValue();
            if (methodlist.size() == 1) {
                MethodTable.methods(table).put(key, methodlist.get(0));
                if (flag != 0) {
                    MethodTable.methods(table).put(key, methodlist.toArray(new Method[] {}));
                }
            } else {
                MethodTable.methods(table).put(key, methodlist.toArray(new Method[] {}));
            }
            if (flag != 0)
                break;
        }
        entries = staticMethodMaps.entrySet();
        for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            MethodKey key = (MethodKey) entry.getKey();
            ArrayList methodlist = (ArrayList) entry.getValue();
            if (methodlist.size() == 1) {
                MethodTable.staticMethods(table).put(key, methodlist.get(0));
                if (flag != 0) {
                    MethodTable.staticMethods(table).put(key, methodlist.toArray(new Method[] {}));
                }
            } else {
                MethodTable.staticMethods(table).put(key, methodlist.toArray(new Method[] {}));
            }
            if (flag != 0)
                break;
        }
        return table;
    }

    /**
     * Builds and caches under the converters lock, which is the same lock addConverter uses while
     * swapping in a new cache, so a table is never built against a half-changed converter set.
     */
    private static MethodTable getMethodTable(Class cls) {
        synchronized (converters) {
            MethodTable table = (MethodTable) methodTableCache.get(cls);
            if (table == null) {
                table = buildMethodTable(cls);
                methodTableCache.put(cls, table);
            }
            return table;
        }
    }

    public void addHandler(Handler handler) throws Exception {
        pipeline.addHandler(handler);
    }

    /**
     * Adds the DefaultHandler at most once per server; later calls do nothing while defaultHandler
     * is set.
     */
    public void addDefaultHandler() throws Exception {
        if (defaultHandler == null) {
            defaultHandler = new DefaultHandler(this);
            pipeline.addHandler(defaultHandler);
        }
    }

    public void addLocalClass(Class clazz) throws Exception {
        synchronized (localClasses) {
            localClasses.add(clazz);
        }
        if (debug)
            LOG.info(messages[1] + clazz.getName());
    }

    /**
     * A class counts as local if this server or the root registered it; the root answers only from
     * its own set.
     */
    protected boolean isLocalClass(Class clazz) {
        synchronized (localClasses) {
            if (localClasses.contains(clazz))
                return true;
        }
        if (this == root)
            return false;
        return root.isLocalClass(clazz);
    }

    public void addRemoteClass(Class clazz) throws Exception {
        synchronized (remoteClasses) {
            remoteClasses.add(clazz);
        }
        if (debug)
            LOG.info(messages[5] + clazz.getName());
    }

    /**
     * Same two-level lookup as isLocalClass, using the remote set.
     */
    protected boolean isRemoteClass(Class clazz) {
        synchronized (remoteClasses) {
            if (remoteClasses.contains(clazz))
                return true;
        }
        if (this == root)
            return false;
        return root.isRemoteClass(clazz);
    }

    /**
     * Registering the same class under the same name again is accepted and changes nothing; a
     * different class under a taken name throws, and the first registration stays.
     */
    public void registerService(String name, Class cls) throws Exception {
        synchronized (serviceClasses) {
            Class old = (Class) serviceClasses.get(name);
            if (old != null && old != cls)
                throw new Exception(messages[2] + name);
            if (old == null)
                serviceClasses.put(name, cls);
        }
        if (debug)
            LOG.info(messages[3] + cls.getName() + messages[4] + name);
    }

    /**
     * An unknown name is ignored without error.
     */
    public void unregisterService(String name) throws Exception {
        Class old = null;
        synchronized (serviceClasses) {
            old = (Class) serviceClasses.get(name);
            if (old != null) {
                serviceClasses.remove(name);
                if (debug)
                    LOG.info(messages[24] + old.getName() + messages[23] + name);
            }
        }
    }

    public Class getServiceClass(String name) throws Exception {
        synchronized (serviceClasses) {
            return (Class) serviceClasses.get(name);
        }
    }

    /**
     * Resolves a service name to its cached MethodTable, falling back to the root server's
     * services when this server has no class under that name.
     */
    private MethodTable findMethodTableByName(String name) {
        MethodTable table = null;
        Class cls = null;
        synchronized (serviceClasses) {
            cls = (Class) serviceClasses.get(name);
        }
        if (cls != null)
            table = getMethodTable(cls);
        if (table != null) {
            if (debug)
                LOG.fine(messages[22] + MethodTable.targetClass(table).getName() + messages[21] + name);
            return table;
        }
        // Recursively check root indirection tables
        if (this == root)
            return null;
        return root.findMethodTableByName(name);
    }

    /**
     * The instance is wrapped in an InstanceHolder using its runtime class; a later registration
     * under an equal key replaces the earlier one.
     */
    public void registerInstance(Object key, Object instance) {
        Class cls = instance.getClass();
        InstanceHolder oi = new InstanceHolder(instance);
        synchronized (instances) {
            instances.put(key, oi);
        }
        if (debug)
            LOG.info(messages[9] + instance.hashCode() + messages[8] + cls.getName() + messages[4] + key);
    }

    /**
     * Like registerInstance, but the holder is built with an explicit class, which may differ from
     * the instance's runtime class.
     */
    public void registerInstanceAs(Object key, Object instance, Class cls) {
        InstanceHolder oi = new InstanceHolder(instance, cls);
        synchronized (instances) {
            instances.put(key, oi);
        }
        if (debug)
            LOG.info(messages[9] + instance.hashCode() + messages[8] + cls.getName() + messages[4] + key);
    }

    public void unregisterInstance(Object key) {
        InstanceHolder holder = null;
        synchronized (instances) {
            holder = (InstanceHolder) instances.get(key);
            if (holder != null) {
                instances.remove(key);
                // The class in the log line comes from the stored target object, not from the
                // class the holder was registered as.
                Class cls = InstanceHolder.target(holder).getClass();
                if (debug)
                    LOG.info(messages[42] + InstanceHolder.target(holder).hashCode() + messages[8] + cls.getName() + messages[23] + key);
            }
        }
    }

    /**
     * Reads only this server's instances, with no fallback to root, and returns null for an
     * unknown key.
     */
    public Object getInstance(String key) throws Exception {
        synchronized (instances) {
            InstanceHolder holder = (InstanceHolder) instances.get(key);
            if (holder != null) {
                return InstanceHolder.target(holder);
            }
        }
        return null;
    }

    /**
     * Looks up by key in this server and then in the root; handleRequest calls it with a String
     * name or an Integer reference id, and the key must be of the same type it was registered
     * with.
     */
    private InstanceHolder findInstanceHolder(Object key) {
        InstanceHolder holder = null;
        synchronized (instances) {
            holder = (InstanceHolder) instances.get(key);
        }
        if (debug && holder != null) {
            LOG.fine(messages[26] + InstanceHolder.target(holder).hashCode() + messages[8]
                    + MethodTable.targetClass(holder.table()).getName() + messages[25] + key);
        }
        if (holder == null && this != root)
            return root.findInstanceHolder(key);
        return holder;
    }

    /**
     * Listeners are compared through the Listener wrapper, so removeListener must be given the
     * same observer and class pair to remove it.
     */
    public void addListener(Observer observer, Class cls) {
        synchronized (observers) {
            observers.add(new Listener(observer, cls));
        }
        if (debug)
            LOG.info(messages[17] + observer.getClass().getName() + messages[18] + cls.getName());
    }

    public void removeListener(Observer observer, Class cls) {
        synchronized (observers) {
            observers.remove(new Listener(observer, cls));
        }
        if (debug)
            LOG.info(messages[20] + observer.getClass().getName() + messages[19] + cls.getName());
    }

    /**
     * Converters are grouped by fromClass; adding one invalidates every cached MethodTable,
     * because parameter counts and keys depend on which types have converters.
     */
    public static void addConverter(Class fromClass, Class toClass, Converter conv) {
        synchronized (converters) {
            HashSet set = (HashSet) converters.get(fromClass);
            if (set == null) {
                set = new HashSet();
                converters.put(fromClass, set);
            }
            set.add(new ConverterEntry(conv, fromClass, toClass));
            methodTableCache = new HashMap();
        }
        LOG.info(messages[46] + conv.getClass().getName() + messages[41] + fromClass.getName() + messages[19] + toClass.getName());
    }

    /**
     * Removing an unregistered pairing only logs a warning and leaves the cache alone; removing
     * the last entry for a class deletes its key, so that type is again counted as a JSON
     * parameter.
     */
    public static void removeConverter(Class fromClass, Class toClass, Converter conv) {
        synchronized (converters) {
            HashSet set = (HashSet) converters.get(fromClass);
            if (set == null || !set.remove(new ConverterEntry(conv, fromClass, toClass))) {
                LOG.warning(messages[40] + conv.getClass().getName() + messages[39] + fromClass.getName() + messages[19] + toClass.getName());
                return;
            }
            if (set.isEmpty()) {
                converters.remove(fromClass);
            }
            methodTableCache = new HashMap();
        }
        LOG.info(messages[38] + conv.getClass().getName() + messages[41] + fromClass.getName() + messages[19] + toClass.getName());
    }

    /**
     * Looks up by the JSON argument count; a lone Method is returned without checking the
     * arguments, while a Method[] is resolved by trying to bind each overload and keeping the
     * lowest-scoring one, so a lower ConversionScore.score means a better fit. Returns null when
     * the key is absent or no overload binds.
     */
    private Method findMethod(HashMap methodMaps, String name, JSONArray params) {
        int flag = ConversionException.flag;
        Object tableObj = methodMaps.get(new MethodKey(name, params.length()));
        if (tableObj instanceof Method) {
            Method result = (Method) tableObj;
            if (debug)
                LOG.fine(messages[13] + name + "" + describeMethodParams(result) + "");
            return result;
        } else if (tableObj instanceof Method[]) {
            // Perform Binding: find the best match method
            Method[] methods = (Method[]) tableObj;
            ArrayList matches = new ArrayList();
            if (debug)
                LOG.fine(messages[14] + name + "" + describeArgs(params) + "");
            // An overload whose arguments cannot be scored throws during bindArguments and is left
            // out of matches; if all of them throw, findMethod returns null and the caller answers
            // with a 591 response.
            for (int i = 0; i < methods.length; i++) {
                try {
                    MethodMatch match = bindArguments(methods[i], params);
                    matches.add(match);
                    if (debug)
                        LOG.fine(messages[12] + name + "" + describeMethodParams(methods[i]) + "");
                } catch (Exception ex) {
                    if (debug)
                        LOG.fine(messages[11] + ex.getMessage() + messages[10] + name + "" + describeMethodParams(methods[i]) + "");
                }
                if (flag != 0)
                    break;
            }
            MethodMatch bestMatch = null;
            for (int i = 0; i < matches.size(); i++) {
                MethodMatch match = (MethodMatch) matches.get(i);
                if (bestMatch == null) {
                    bestMatch = match;
                    if (flag == 0)
                        continue;
                }
                ConversionScore curScore = bestMatch.overallScore();
                ConversionScore newScore = match.overallScore();
                // Strictly lower scores replace the current best; on an equal score
                // pickBetterMatch compares parameter types, for example scores 3 and 1 keep the
                // second match.
                if (curScore.score > newScore.score) {
                    bestMatch = match;
                    if (flag == 0)
                        continue;
                }
                if (curScore.score == newScore.score) {
                    bestMatch = pickBetterMatch(bestMatch, match);
                }
                if (flag != 0)
                    break;
            }
            if (bestMatch != null) {
                Method result = MethodMatch.method(bestMatch);
                if (debug)
                    LOG.fine(messages[13] + name + "" + describeMethodParams(result) + "");
                return result;
            }
        }
        return null;
    }

    /**
     * Compares parameter types position by position: where they differ and method1's type is a
     * supertype of method2's, that position favours method2, otherwise it favours method1. For
     * example (Object, String) against (String, String) gives one position for method2 and none
     * against it, so method2 wins; a tie keeps method1.
     */
    private MethodMatch pickBetterMatch(MethodMatch method1, MethodMatch method2) {
        int flag = ConversionException.flag;
        Method m1 = MethodMatch.method(method1);
        Method m2 = MethodMatch.method(method2);
        Class[] p1 = m1.getParameterTypes();
        Class[] p2 = m2.getParameterTypes();
        int moreSpecific = 0;
        int lessSpecific = 0;
        for (int i = 0; i < p1.length; ++i) {
            Class c1 = p1[i];
            Class c2 = p2[i];
            if (c1 != c2) {
                if (c1.isAssignableFrom(c2)) {
                    ++moreSpecific;
                    if (flag != 0)
                        ++lessSpecific;
                } else
                    ++lessSpecific;
            }
            if (flag != 0)
                break;
        }
        return moreSpecific > lessSpecific ? method2 : method1;
    }

    /**
     * Builds the parameter-type text used only in debug log lines.
     */
    private static String describeMethodParams(Method method) {
        int flag = ConversionException.flag;
        Class[] params = method.getParameterTypes();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < params.length; i++) {
            if (i > 0)
                sb.append("");
            sb.append(params[i].getName());
            if (flag != 0)
                break;
        }
        return sb.toString();
    }

    /**
     * Produces one label per JSON argument for debug logs: one each for strings, numbers and
     * arrays, with the same label used for null and for every other kind.
     */
    private static String describeArgs(JSONArray args) {
        int flag = ConversionException.flag;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < args.length(); i++) {
            if (i > 0)
                sb.append("");
            Object arg = args.opt(i);
            if (arg == null) {
                sb.append(messages[16]);
                if (flag == 0)
                    continue;
            }
            if (arg instanceof String) {
                sb.append(messages[44]);
                if (flag == 0)
                    continue;
            }
            if (arg instanceof Number) {
                sb.append(messages[43]);
                if (flag == 0)
                    continue;
            }
            if (arg instanceof JSONArray) {
                sb.append(messages[45]);
                if (flag != 0)
                    sb.append(messages[16]);
            } else {
                sb.append(messages[16]);
            }
            if (flag != 0)
                break;
        }
        return sb.toString();
    }

    /**
     * Scores each parameter without converting it; converter-filled parameters get
     * ConversionScore.ANY and do not advance argIdx. For example (HttpExchange, String, int) with
     * params ["a", 3] scores "a" as String and 3 as int, so i and argIdx differ by one after the
     * first parameter.
     */
    private MethodMatch bindArguments(Method method, JSONArray args) throws ConversionException {
        int flag = ConversionException.flag;
        MethodMatch match = new MethodMatch(method);
        Class[] cls = method.getParameterTypes();
        int i = 0;
        int argIdx = 0;
        try {
            for (i = 0; i < cls.length; i++) {
                ConversionContext context = new ConversionContext();
                HashSet set;
                synchronized (converters) {
                    set = (HashSet) converters.get(cls[i]);
                }
                if (set != null) {
                    MethodMatch.scores(match)[i] = ConversionScore.ANY;
                    if (flag != 0)
                        MethodMatch.scores(match)[i] = pipeline.scoreArg(context, cls[i], args.opt(argIdx++));
                } else
                    MethodMatch.scores(match)[i] = pipeline.scoreArg(context, cls[i], args.opt(argIdx++));
                if (flag != 0)
                    return match;
            }
        } catch (ConversionException ex) {
            // The failing parameter is reported by its 1-based position among all parameters,
            // converter-filled ones included.
            throw new ConversionException(messages[0] + (i + 1) + " " + ex.getMessage());
        }

        return match;
    }

    /**
     * Walks the converter entries for one parameter type and converts the first owner that an
     * entry accepts; because HashSet order is not fixed, which entry wins is undefined when
     * several accept. Throws when no entry accepts any owner.
     */
    private Object convertWithConverter(Object[] args, HashSet set) throws ConversionException {
        int flag = ConversionException.flag;
        Iterator iter = set.iterator();
        while (iter.hasNext()) {
            ConverterEntry entry = (ConverterEntry) iter.next();
            for (int argIdx = 0; argIdx < args.length; argIdx++) {
                if (entry.accepts(args[argIdx])) {
                    Object result;
                    try {
                        result = (ConverterEntry.converter(entry)).convert(args[argIdx]);
                    } catch (ResolveException ex) {
                        throw new ConversionException(messages[7] + ex);
                    }
                    return result;
                }
                if (flag != 0)
                    break;
            }
            if (flag != 0)
                break;
        }
        throw new ConversionException(messages[6]);
    }

    /**
     * Mirrors bindArguments step by step, but produces the actual Java values: converter-backed
     * parameters come from the owners, and the rest take the next JSON argument through
     * pipeline.convertArg.
     */
    private Object[] bindParameters(Object[] owners, Method method, JSONArray args) throws ConversionException {
        int flag = ConversionException.flag;
        Class[] cls = method.getParameterTypes();
        Object[] javaArgs = new Object[cls.length];
        int i = 0;
        int argIdx = 0;
        try {
            for (i = 0; i < cls.length; i++) {
                ConversionContext context = new ConversionContext();
                HashSet set;
                synchronized (converters) {
                    set = (HashSet) converters.get(cls[i]);
                }
                if (set != null) {
                    javaArgs[i] = convertWithConverter(owners, set);
                    if (flag != 0)
                        javaArgs[i] = pipeline.convertArg(context, cls[i], args.opt(argIdx++));
                } else
                    javaArgs[i] = pipeline.convertArg(context, cls[i], args.opt(argIdx++));
                if (flag != 0)
                    return javaArgs;
            }
        } catch (ConversionException ex) {
            throw new ConversionException(messages[0] + (i + 1) + " " + ex.getMessage());
        }

        return javaArgs;
    }

    /**
     * Exceptions from beforeCall are not caught here; they end up in handleRequest's Throwable
     * branch, so the method is not invoked and a 490 response is returned.
     */
    private void notifyBeforeCall(Object owner, Object target, Method method, Object[] javaArgs) throws Exception {
        int flag = ConversionException.flag;
        // The observers lock is held while the callbacks run, so addListener and removeListener
        // wait until every callback has returned.
        synchronized (observers) {
            Iterator iter = observers.iterator();
            while (iter.hasNext()) {
                Listener lis = (Listener) iter.next();
                if (lis.matches(owner))
                    Listener.observer(lis).beforeCall(owner, target, method, javaArgs);
                if (flag != 0)
                    break;
            }
        }
    }

    /**
     * Runs only after a successful invoke; an exception from afterCall likewise ends up as a 490
     * response although the method has already run.
     */
    private void notifyAfterCall(Object owner, Object target, Method method, Object result) throws Exception {
        int flag = ConversionException.flag;
        synchronized (observers) {
            Iterator iter = observers.iterator();
            while (iter.hasNext()) {
                Listener lis = (Listener) iter.next();
                if (lis.matches(owner))
                    Listener.observer(lis).afterCall(owner, target, method, result);
                if (flag != 0)
                    break;
            }
        }
    }

    /**
     * Status codes used: 591 for a malformed request or a name or method that cannot be found, 592
     * for argument or result conversion failure, 593 for InvocationException, 490 for any other
     * throwable, and 0 for success.
     */
    public Response handleRequest(Object[] owners, JSONObject call) {
        int flag = ConversionException.flag;
        String fullName;
        JSONArray params;
        Object id;
        try {
            fullName = call.getString("method");
            params = call.getJSONArray("params");
            // JSONObject.get throws when "id" is absent, so a request without an id is rejected
            // along with one missing method or params, and the response carries a null id.
            id = call.get("id");
        } catch (JSONException e) {
            LOG.severe(messages[34]);
            return new Response(591, null, messages[32]);
        }
        if (isDebug())
            LOG.fine(messages[36] + fullName + "" + params + "" + messages[37] + id);
        String name = null;
        String methodName = null;
        int instanceId = 0;
        // Only the first two dot-separated parts are used; for example "svc.run.extra" is treated
        // as name "svc" and method "run".
        StringTokenizer tokens = new StringTokenizer(fullName, ".");
        if (tokens.hasMoreElements())
            name = tokens.nextToken();
        if (tokens.hasMoreElements())
            methodName = tokens.nextToken();
        // A reference call looks like "ref#7.getName": the name "ref#7" splits on '#' into "ref"
        // and "7", giving instanceId 7. A missing or non-numeric id yields 591.
        if (fullName.startsWith("ref#")) {
            StringTokenizer idTokens = new StringTokenizer(name, "#");
            idTokens.nextToken();
            try {
                instanceId = Integer.parseInt(idTokens.nextToken());
            } catch (NumberFormatException | NoSuchElementException e) {
                return new Response(591, id, messages[32]);
            }
        }
        Object instance = null;
        HashMap methodMaps = null;
        MethodTable table = null;
        // instanceId 0 means lookup by name, so "ref#0.x" goes down this path with the name
        // "ref#0".
        if (instanceId == 0) {
            // find method by name
            if (fullName.equals("system.listMethods")) {
                // Names are gathered into a set, so a method listed by both this server and the
                // root, or overloaded under several parameter counts, appears once; the root's
                // instance names are added before and, when this server is not the root, after its
                // service names.
                HashSet checkedClasses = new HashSet();
                root.collectInstanceNames(checkedClasses);
                if (root != this) {
                    root.collectServiceNames(checkedClasses);
                    root.collectInstanceNames(checkedClasses);
                }
                collectServiceNames(checkedClasses);
                collectInstanceNames(checkedClasses);
                // convert to string list
                JSONArray methodList = new JSONArray();
                Iterator checkedIter = checkedClasses.iterator();
                while (checkedIter.hasNext()) {
                    String checkedName = (String) checkedIter.next();
                    methodList.put(checkedName);
                    if (flag != 0)
                        break;
                }
                return new Response(0, id, methodList);
            }
            if (name == null || methodName == null) {
                return new Response(591, id, messages[32]);
            }
            InstanceHolder holder = null;
            // A registered instance name takes precedence over a service of the same name;
            // instances reach every exported method, while services reach only static ones and are
            // invoked with a null target.
            if ((holder = findInstanceHolder(name)) != null) {
                instance = InstanceHolder.target(holder);
                methodMaps = MethodTable.methods(holder.table());
            } else if ((table = findMethodTableByName(name)) != null) {
                instance = null;
                methodMaps = MethodTable.staticMethods(table);
            } else {
                return new Response(591, id, messages[32]);
            }
        } else {
            InstanceHolder holder;
            if (methodName == null || (holder = findInstanceHolder(Integer.valueOf(instanceId))) == null) {
                return new Response(591, id, messages[32]);
            } else {
                instance = InstanceHolder.target(holder);
                methodMaps = MethodTable.methods(holder.table());
            }
            // For a reference id, "listMethods" returns the instance's method names without any
            // prefix, and this check runs only after the id has been resolved.
            if (methodName.equals("listMethods")) {
                HashSet checkedClasses = new HashSet();
                collectNames(checkedClasses, "", MethodTable.staticMethods(holder.table()));
                collectNames(checkedClasses, "", MethodTable.methods(holder.table()));
                // convert to string list
                JSONArray methodList = new JSONArray();
                Iterator checkedIter = checkedClasses.iterator();
                while (checkedIter.hasNext()) {
                    String checkedName = (String) checkedIter.next();
                    methodList.put(checkedName);
                    if (flag != 0)
                        break;
                }
                return new Response(0, id, methodList);
            }
        }
        Method method;
        if ((method = findMethod(methodMaps, methodName, params)) == null) {
            return new Response(591, id, messages[32]);
        }
        try {
            if (debug)
                LOG.fine(messages[30] + method.getReturnType().getName() + " " + method.getName() + "" + describeMethodParams(method) + "");
            // Arguments are converted before any observer is told, so a conversion failure reaches
            // only the error observers and the method is never invoked.
            Object[] javaArgs = bindParameters(owners, method, params);
            Object result;
            int i;
            for (i = 0; i < owners.length; i++) {
                notifyBeforeCall(owners[i], instance, method, javaArgs);
                if (flag != 0)
                    break;
            }
            result = method.invoke(instance, javaArgs);
            for (i = 0; i < owners.length; i++) {
                notifyAfterCall(owners[i], instance, method, result);
                if (flag != 0)
                    break;
            }

            ConversionContext context = new ConversionContext();
            // A ConversionException thrown while converting the result is caught below as a 592,
            // even though the method has run and afterCall observers have already been notified.
            return new Response(0, id, pipeline.convertResult(context, result));
        } catch (ConversionException ex) {
            int i;
            for (i = 0; i < owners.length; i++) {
                notifyError(owners[i], instance, method, ex);
                if (flag != 0)
                    break;
            }
            return new Response(592, id, ex.getMessage());
        } catch (InvocationException ex) {
            int i;
            for (i = 0; i < owners.length; i++) {
                notifyError(owners[i], instance, method, ex);
                if (flag != 0)
                    break;
            }
            return new Response(593, id, ex.getMessage());
        } catch (Throwable ex) {
            Throwable cause = ex;
            // Reflection wraps exceptions thrown by the target method, so the wrapped cause is
            // unwrapped before it reaches the error observers and the 490 response.
            if (ex instanceof InvocationTargetException) {
                InvocationTargetException e = (InvocationTargetException) ex;
                cause = e.getTargetException();
            }
            int i;
            for (i = 0; i < owners.length; i++) {
                notifyError(owners[i], instance, method, cause);
                if (flag != 0)
                    break;
            }
            return new Response(490, id, cause);
        }
    }

    /**
     * Only listeners whose observer is an ErrorObserver are called; anything they throw is
     * discarded, so an error response is still returned whatever the observers do.
     */
    private void notifyError(Object owner, Object instance, Method method, Throwable ex) {
        int flag = ConversionException.flag;
        // trying to notify error observers
        synchronized (observers) {
            Iterator iter = observers.iterator();
            while (iter.hasNext()) {
                Listener lis = (Listener) iter.next();
                if (lis.matches(owner)) {
                    if (Listener.observer(lis) instanceof ErrorObserver) {
                        ErrorObserver observer = (ErrorObserver) Listener.observer(lis);
                        try {
                            observer.onError(owner, instance, method, ex);
                        } catch (Throwable e) {
                            /* do nothing */}
                    }
                }
                if (flag != 0)
                    break;
            }
        }
    }

    /**
     * Adds prefix plus method name for every key; keys that differ only in parameter count produce
     * the same string, which the set stores once.
     */
    private void collectNames(HashSet set, String prefix, HashMap table) {
        int flag = ConversionException.flag;
        Set entries = table.entrySet();
        for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            MethodKey key = (MethodKey) entry.getKey();
            set.add(prefix + MethodKey.name(key));
            if (flag != 0)
                break;
        }
    }

    /**
     * Service names expose only static methods, each listed as "name.method".
     */
    private void collectServiceNames(HashSet set) {
        int flag = ConversionException.flag;
        synchronized (serviceClasses) {
            Set entries = serviceClasses.entrySet();
            for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String k = (String) entry.getKey();
                Class cls = (Class) entry.getValue();
                MethodTable table = getMethodTable(cls);
                collectNames(set, k + ".", MethodTable.staticMethods(table));
                if (flag != 0)
                    break;
            }
        }
    }

    /**
     * Integer reference ids are skipped, so only instances registered under a String name are
     * listed, and both their instance and static method names are added.
     */
    private void collectInstanceNames(HashSet set) {
        int flag = ConversionException.flag;
        synchronized (instances) {
            Set entries = instances.entrySet();
            for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();
                Object key = entry.getKey();
                if (!(key instanceof String))
                    continue;
                String k = (String) key;
                InstanceHolder holder = (InstanceHolder) entry.getValue();
                collectNames(set, k + ".", MethodTable.methods(holder.table()));
                collectNames(set, k + ".", MethodTable.staticMethods(holder.table()));
                if (flag != 0)
                    break;
            }
        }
    }

    public Pipeline getPipeline() {
        return pipeline;
    }

    /**
     * The replacement is not started here and does not receive the current debug setting; the
     * constructor and setDebug acted only on the pipeline present at that time.
     */
    public void setPipeline(Pipeline pipeline) {
        this.pipeline = pipeline;
    }

    /**
     * A ClassNotFoundException becomes an unchecked NoClassDefFoundError with the original
     * exception attached as its cause.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Gives other classes in the package the cached, converter-aware method table for a class.
     */
    static MethodTable fetchMethodTable(Class cls) {
        return getMethodTable(cls);
    }

    // first decoding stage: a string of fewer than two characters gets its only character masked
    private static char[] decodeChars(String encoded) {
        char[] code = encoded.toCharArray();
        int length;
        // The body runs once: it returns for empty or longer input, and the loop condition is true
        // only for length 0, which has already returned.
        do {
            length = code.length;
            if (length >= 2 || length == 0)
                return code;
        } while (length == 0);
        code[0] ^= 0x24;
        return code;
    }

    // second decoding stage: every character is masked with a key chosen by its position
    private static String decodeString(char[] encoded) {
        int k = 0;
        while (k < encoded.length) {
            // The key repeats with period five by position; for example, positions 2 and 7 both
            // use 93.
            int subKey = (k % 5);
            int key = (subKey == 0 ? 69 : subKey == 1 ? 21 : subKey == 2 ? 93 : subKey == 3 ? 48 : 36);
            encoded[k] = (char) (encoded[k] ^ key);
            k++;
        }
        // Interning makes equal decoded texts share a single String instance.
        return new String(encoded).intern();
    }

}
