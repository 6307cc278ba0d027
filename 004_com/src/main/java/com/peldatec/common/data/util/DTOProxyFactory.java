package com.peldatec.common.data.util;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

/**
 *  This class will create a generic dto implenting the bean pattern
 *
 */
public class DTOProxyFactory implements InvocationHandler, Serializable {

    /**
     * Keys are setter names minus the "set" prefix, so setFoo registers "Foo"; a value stays null
     * until its setter is called.
     */
    protected HashMap<String, Object> fieldMap;
    protected Class DTOClass;

    /**
     * Hidden constructor, only factory method will have access
     *
     * @param objectParent a Class instance of the bean it refers too for introspection.
     * @throws IllegalArgumentException
     */
    protected DTOProxyFactory(Class objectParent) {
        DTOClass = objectParent;
        fieldMap = new HashMap<String, Object>();

        Method[] methods;
        String methodName;
        String fieldName;

        try {
            // getMethods returns public methods, inherited ones included, so setters declared on
            // super-interfaces also become fields.
            methods = objectParent.getMethods();
            for (Method method : methods) {
                methodName = method.getName();
                if (methodName.startsWith("set")) {
                    // Only setters define fields; a getter with no matching setter throws on every
                    // call.
                    fieldName = methodName.substring(3);
                    fieldMap.put(fieldName, null);
                }
            }
        } catch (SecurityException e) {
            throw new IllegalArgumentException(
                    "Unable to gain acces to the methods of the class. " + e.getMessage(), e);
        }
    }

    /**
     * Primary factory method to create a new proxy for a specific bean interface.
     *
     * @param objectParent the bean interface to implement
     * @return the proxy instance
     */
    public static Object createValueObject(Class objectParent) {

        // The handler is created per proxy, so each value object keeps its own field map.
        return Proxy.newProxyInstance(
                objectParent.getClassLoader(),
                new Class[]{objectParent},
                new DTOProxyFactory(objectParent));
    }

    /**
     * Intercepts all calls to active providers of the bean and provides a
     * corresponding implementation of that getter or setter method.
     *
     * @param proxy  the proxy instance
     * @param method the invoked method
     * @param args   the call arguments
     * @return the field value, or the result of toString, hashCode or equals
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        String methodName = method.getName();
        String fieldName;

        // Prefix checks run in this order, so any method whose name begins with "get", "set" or
        // "is" is treated as an accessor whatever its signature.
        if (methodName.startsWith("get")) {
            fieldName = methodName.substring(3);
            if (!fieldMap.containsKey(fieldName)) {
                throw new UnsupportedOperationException("ValueObjectException: Field " + fieldName + " does not exist");
            }

            return valueFor(method, fieldMap.get(fieldName));
        } else if (methodName.startsWith("set")) {
            fieldName = methodName.substring(3);
            // Setters store under any suffix without checking the map, so a set can add a key the
            // constructor never registered; args[0] assumes exactly one argument.
            fieldMap.put(fieldName, args[0]);

            return null;
        } else if (methodName.startsWith("is")) {
            // An "is" getter reads the same key as the setter, so isActive and setActive share
            // "Active".
            fieldName = methodName.substring(2);
            if (!fieldMap.containsKey(fieldName)) {
                throw new UnsupportedOperationException("ValueObjectException: Field " + fieldName + " does not exist");
            }

            return valueFor(method, fieldMap.get(fieldName));
        } else if (methodName.equals("toString")) {
            return "DTOProxy for interface " + DTOClass.getName();
        } else if (methodName.equals("hashCode")) {
            // Hash and equality come from the field map, so two proxies with the same values share
            // a hash code.
            return fieldMap.hashCode();
        } else if (methodName.equals("equals")) {
            // Another proxy of the same interface is equal when its field map is equal.
            Object other = args[0];
            if (other == null || !Proxy.isProxyClass(other.getClass())
                    || !(Proxy.getInvocationHandler(other) instanceof DTOProxyFactory)) {
                return false;
            }
            DTOProxyFactory otherHandler = (DTOProxyFactory) Proxy.getInvocationHandler(other);
            return DTOClass.equals(otherHandler.DTOClass) && fieldMap.equals(otherHandler.fieldMap);
        } else {
            throw new UnsupportedOperationException("ValueObjectException: Invalid method: " + methodName);
        }
    }

    private static Object valueFor(Method method, Object value) {
        Class<?> type = method.getReturnType();
        if (value == null && type.isPrimitive() && type != void.class) {
            return Array.get(Array.newInstance(type, 1), 0);
        }
        return value;
    }
}
