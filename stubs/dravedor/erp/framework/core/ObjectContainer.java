/*
 * Stand-in for the maker's framework (no registry serves it): the process-wide container in which
 * the host and the designer register their services by type.
 */
package dravedor.erp.framework.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ObjectContainer {

    private static final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();

    public static <T> void registerInstance(Class<T> type, T instance) {
        instances.put(type, instance);
    }

    /**
     * Returns null for a type that nothing registered.
     */
    public static <T> T getInstance(Class<T> type) {
        return type.cast(instances.get(type));
    }
}
