/*
 * Lets a script running in the native engine create Java objects, read their properties and call
 * their methods by name, then hands each result or error back through the native return functions.
 * create, getProp and invoke gather candidates by reflection. findMethod scores overloaded
 * candidates against the script's arguments, and buildArgs converts those arguments to the chosen
 * parameter types before the call. returnResult sends nulls, strings, numbers and booleans back as
 * script values and anything else as an object reference. When a class has no public constructor,
 * create returns the Class object itself, and getProp and invoke then search that class's static
 * members on a second pass.
 */
package com.valvivan.javaeng;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Vector;

/**
 * All members are static and the class keeps no state, so each call works only from its arguments
 * and the eng handle.
 */
public class SambarCScript {

    /**
     * FAIL and SUCCEED are the int results of getProp and invoke, while create reports through its
     * Object result instead.
     */
    public static final int FAIL = 0;
    public static final int SUCCEED = 1;

    // Log levels for use with logmsg
    public static final int LOG_FATAL = 10;
    public static final int LOG_ERROR = 20;
    public static final int LOG_WARN  = 30;
    public static final int LOG_INFO  = 40;
    public static final int LOG_TRACE = 50;

    // Native functions implemented in the engine library

    private native static void logmsg(long eng, int level, String message);
    /**
     * Each of these delivers one value of its type to the native side under the eng handle, and
     * returnResult chooses among them.
     */
    private native static void returnNULL(long eng);
    private native static void returnString(long eng, String s);
    private native static void returnLong(long eng, long n);
    private native static void returnNumber(long eng, double n);
    private native static void returnBoolean(long eng, boolean b);
    private native static void returnObject(long eng, Object o);
    private native static void returnException(long eng, String s);

    // Helpers to box primitive values for the native side

    public static Object makeLong(long n) {
        // new Long bypasses the Long.valueOf cache, so each call yields a distinct object.
        return new Long(n);
    }

    public static Object makeDouble(double n) {
        return new Double(n);
    }

     /**
     * Return the result of a function
     * @param eng CJavaEngine pointer
     * @param returnValue Object to be returned
     */
    public static void returnResult(long eng, Object returnValue) {
        // The checks run in the order null, String, Number, Boolean, then anything else, so a
        // Character or an array falls to the last branch and goes back as an object.
        if (returnValue == null) {
            // null reference
            returnNULL(eng);
        } else if (returnValue instanceof String) {
            // String
            returnString(eng, (String) returnValue);
        } else if (returnValue instanceof Number) {
            // Only Integer, Short and Byte are sent as longs. Long, Float, Double and any other
            // Number take the else branch and are sent as doubles, so a Long 7 arrives as 7.0.
            if (returnValue instanceof Integer
                    || returnValue instanceof Short
                    || returnValue instanceof Byte) {
                // java.lang.Number
                returnLong(eng, ((Number) returnValue).longValue());
            } else {
                returnNumber(eng, ((Number) returnValue).doubleValue());
            }
        } else if (returnValue instanceof Boolean) {
            // Boolean
            returnBoolean(eng, (Boolean) returnValue);
        } else {
            // other Java object
            returnObject(eng, returnValue);
        }
    }

    /**
     * Picks the candidate whose parameter types accept the most arguments. Every entry in v has
     * exactly as many parameters as params has elements, which create and invoke ensure. A single
     * candidate is returned without scoring, and an empty v skips the loop and gives null.
     */
    private static Object findMethod(Vector v, Object[] params) {
        Object best = null;
        int bestCount = 0;

        if (v.size() == 1)
            return v.firstElement();

        for (Enumeration<Object> e = v.elements(); e.hasMoreElements();) {
            Object o = e.nextElement();
            Class[] types = o instanceof Method ? ((Method) o).getParameterTypes() : ((Constructor) o).getParameterTypes();
            int matchCount = 0;
            for (int i = 0; i < types.length; i++) {
                Class t = types[i];
                // isInstance accepts a boxed value of the exact class or a subclass for a
                // reference type. It is false for every primitive class, so primitives are scored
                // in the branch further down.
                if (t.isInstance(params[i])) {
                    ++matchCount;
                } else if (t.isAssignableFrom(String.class)) {
                    // A parameter type that can hold a String, such as String, Object or
                    // CharSequence, accepts a String or raw bytes, and buildArgs later turns raw
                    // bytes into a String.
                    if (params[i] instanceof byte[] || params[i] instanceof String)
                        ++matchCount;
                } else if (t.isPrimitive()) {
                    // For a primitive type, a Number counts toward boolean, char, byte, short, int
                    // and float. For example, an Integer argument scores 1 for foo(int) and 0 for
                    // foo(String), so foo(int) is chosen in either order.
                    if (params[i] instanceof Number) {
                        if (t == boolean.class)
                            ++matchCount;
                        if (t == char.class)
                            ++matchCount;
                        if (t == byte.class)
                            ++matchCount;
                        if (t == short.class)
                            ++matchCount;
                        if (t == int.class)
                            ++matchCount;
                        if (t == float.class)
                            ++matchCount;
                    } else if (params[i] instanceof Boolean) {
                        if (t == boolean.class)
                            ++matchCount;
                    } else if (params[i] instanceof String) {
                        // A String counts only toward char, while an argument of any other class,
                        // such as byte[] or null, counts toward every primitive type.
                        if (t == char.class) //String
                            ++matchCount;
                    } else
                        ++matchCount;
                } else
                    ++matchCount; // any other reference type counts as a match
            }

            // Starting from zero with a >= test means the first candidate is taken even when it
            // scores zero, and a later candidate wins any tie.
            if (matchCount >= bestCount) {
                bestCount = matchCount;
                best = o;
            }
        }
        return best;
    }

    /**
     * Converts each argument to fit the parameter type at its position and returns the array to
     * pass to newInstance or invoke. types must be at least as long as params. A null params is
     * returned as it is, and reflection treats that as no arguments.
     */
    private static Object[] buildArgs(Class[] types, Object[] params) {
        Object[] ps = params;
        if (params == null)
            return ps;

        for (int i = 0; i < params.length; i++) {
            Class t = types[i];
            if (params[i] instanceof byte[]) {
                // Raw bytes are decoded with the platform default charset into a String first, so
                // the String stays in place when no primitive parse applies or the parse fails.
                String s = new String((byte[]) params[i]);
                ps[i] = s;
                try {
                    // Bytes "42" with an int parameter become Integer 42, while for "abc" the int
                    // parse throws and the String "abc" remains. new Boolean never throws: any
                    // text other than "true", in any case, gives false.
                    if (t == boolean.class)
                        ps[i] = new Boolean(s);
                    if (t == byte.class)
                        ps[i] = new Byte(s);
                    if (t == short.class)
                        ps[i] = new Short(s);
                    if (t == int.class)
                        ps[i] = new Integer(s);
                    if (t == float.class)
                        ps[i] = new Float(s);
                    if (t == long.class)
                        ps[i] = new Long(s);
                    if (t == double.class)
                        ps[i] = new Double(s);
                    // An empty text stays the empty String for a char parameter, since it has no
                    // first character.
                    if (t == char.class && s.length() > 0)
                        ps[i] = new Character(s.charAt(0));
                } catch (NumberFormatException e) {
                }
            } else if (params[i] instanceof Number && types[i].isPrimitive()) {
                // params is copied once, on the first numeric conversion, so this write and every
                // later one go to the copy.
                if (ps == params)
                    ps = ps.clone();
                Number num = (Number) params[i];
                // Nonzero means true, so 0.5 gives true. Narrowing wraps, so 300 as a byte gives
                // 44, and a char takes the number as its code. For double the original object is
                // kept.
                if (t == boolean.class)
                    ps[i] = new Boolean(0.0 != num.floatValue());
                if (t == char.class)
                    ps[i] = new Character((char) num.intValue());
                if (t == byte.class)
                    ps[i] = new Byte(num.byteValue());
                if (t == short.class)
                    ps[i] = new Short(num.shortValue());
                if (t == int.class)
                    ps[i] = new Integer(num.intValue());
                if (t == float.class)
                    ps[i] = new Float(num.floatValue());
                // A Long is kept as it is, while any other Number for a long parameter, such as
                // Integer 5, becomes a new Long 5.
                if (t == long.class && !(num instanceof Long))
                    ps[i] = new Long(num.longValue());
            }
        }

        return ps;
    }

    /**
     * Instantiates the named class with the public constructor that best fits params, or returns
     * the Class object itself when the class has no public constructor. On any failure it logs,
     * sends the exception text through returnException and returns null.
     */
    public static Object create(String name, Object[] params, long eng) {
        try {
            int paramCount = 0;
            if (params != null)
                paramCount = params.length;
            Vector v = new Vector();

            // Class.forName throws ClassNotFoundException for an unknown name, and the catch below
            // turns that into a logged error and a null result.
            Constructor[] constructors = Class.forName(name).getConstructors();
            if (constructors.length == 0) {
                Class cref = Class.forName(name);
                if (cref == null) {
                    logmsg(eng, LOG_ERROR, "No Java class found for " + name);
                    return null;
                } else {
                    return cref;
                }
            }

            // Only constructors with exactly paramCount parameters become candidates, which lets
            // findMethod and buildArgs index types and params together.
            for (int j = 0; j < constructors.length; j++) {
                if (constructors[j].getParameterTypes().length == paramCount)
                    v.addElement(constructors[j]);
            }

            Constructor cons = (Constructor) findMethod(v, params);
            if (cons == null) {
                // This is reached only when no constructor has the right parameter count, and the
                // catch below reports it like any other failure.
                throw new InstantiationException("No Java class constructor found for " + name);
            }
            // An exception thrown inside the constructor arrives wrapped in
            // InvocationTargetException, so the reported text names the wrapper.
            return cons.newInstance(buildArgs(cons.getParameterTypes(), params));
        } catch (Exception e) {
            logmsg(eng, LOG_ERROR, name + ": Java class instantiation failed -- " + e.toString());
            returnException(eng, e.toString());
        }
        return null;
    }

    /**
     * Looks up name case-insensitively, first among bean properties read through their getters,
     * then among public fields, and delivers the value with returnResult. For a Class object the
     * first pass searches java.lang.Class itself, so "name" finds getName. A second pass then
     * searches the represented class, where static fields can be read.
     */
    public static int getProp(Object obj, String name, long eng) {
        try {
            Class cls = obj.getClass();
            Class[] interfaces;
            Field[] fields;
            int j, length;
            boolean statics = false;
            search:
            while (true)
                if (Modifier.isPublic(cls.getModifiers())) {
                    // Introspector includes the property backed by getClass, so the name "class"
                    // matches in any public class.
                    BeanInfo beanInfo = Introspector.getBeanInfo(cls);
                    PropertyDescriptor[] props = beanInfo.getPropertyDescriptors();
                    for (j = 0; j < props.length; j++) {
                        if (props[j].getName().equalsIgnoreCase(name)) {
                            // The read method is called with a null argument list. A property with
                            // only a setter has no read method, and the exception that follows is
                            // reported by the catch below.
                            returnResult(eng, props[j].getReadMethod().invoke(obj, null));
                            return SUCCEED;
                        }
                    }

                    fields = cls.getFields();
                    for (j = 0; j < fields.length; j++)
                        if (fields[j].getName().equalsIgnoreCase(name)) {
                            returnResult(eng, fields[j].get(obj));
                            return SUCCEED;
                        }
                    // For an ordinary object, or once the static pass is done, a miss ends the
                    // search with FAIL.
                    if (!(obj instanceof Class) || statics) {
                        returnException(eng, name + ": Java class property not found.");
                        return FAIL;
                    }
                    statics = true;
                    cls = (Class) obj;
                } else {
                    // fall back to the superclass or a public interface
                    interfaces = cls.getInterfaces();
                    // The search moves up from a non-public class. The superclass is taken first
                    // and is then replaced by any public interface. Interfaces are scanned from
                    // last to first, so the lowest-indexed public one wins.
                    cls = cls.getSuperclass();
                    length = interfaces.length;
                    while (true) {
                        // continue search restarts the outer loop with the new cls once every
                        // interface has been checked.
                        if (length-- > 0) {
                            if (Modifier.isPublic(interfaces[length].getModifiers()))
                                cls = interfaces[length];
                        } else
                            continue search;
                    }
                }
        } catch (Exception e) {
            logmsg(eng, LOG_ERROR, name + ": Java class property not found -- " + e.toString());
            returnException(eng, e.toString());
        }
        return FAIL;
    }

    // Function to invoke a method within an instance of a class
    public static int invoke(Object obj, String name, Object[] params, long eng) {
        // Collects every public method named name, ignoring case, that has paramCount parameters.
        // findMethod chooses one, buildArgs converts the arguments, and the result goes through
        // returnResult with SUCCEED. Any failure is logged, reported with returnException and
        // gives FAIL.
        try {
            int paramCount = 0;
            if (params != null)
                paramCount = params.length;
            Class cls = obj.getClass();
            Method[] methods;
            Vector v = new Vector();
            boolean statics = false;
            search:
            while (true)
                if (Modifier.isPublic(cls.getModifiers())) {
                    // getMethods includes inherited and static public methods. For a Class object
                    // the first pass adds those of java.lang.Class and the second those of the
                    // represented class, all into the same v, so findMethod chooses among both
                    // sets.
                    methods = cls.getMethods();
                    for (int j = 0; j < methods.length; j++)
                        if (methods[j].getName().equalsIgnoreCase(name))
                            if (methods[j].getParameterTypes().length == paramCount)
                                v.addElement(methods[j]);
                    // break leaves the search loop and moves on to picking the method.
                    if (!(obj instanceof Class) || statics)
                        break;
                    statics = true;
                    cls = (Class) obj;
                } else {
                    // fall back to the superclass or a public interface
                    Class[] interfaces = cls.getInterfaces();
                    cls = cls.getSuperclass();
                    int length = interfaces.length;
                    while (true) {
                        if (length-- > 0) {
                            if (Modifier.isPublic(interfaces[length].getModifiers()))
                                cls = interfaces[length];
                        } else
                            continue search;
                    }
                }

            // findMethod returns null only when v is empty, meaning no method had this name and
            // parameter count.
            Method method = (Method) findMethod(v, params);
            if (method == null) {
                logmsg(eng, LOG_ERROR, "No Java method found for " + name);
                throw new NoSuchMethodException(name);
            }

            // Method.invoke ignores obj when the chosen method is static, which is how static
            // methods found on the second pass are called.
            returnResult(eng, method.invoke(obj, buildArgs(method.getParameterTypes(), params)));
            return SUCCEED;
        } catch (Exception e) {
            logmsg(eng, LOG_ERROR, name + ": Java method execution failed -- " + e.toString());
            returnException(eng, e.toString());
        }
        return FAIL;
    }
}
