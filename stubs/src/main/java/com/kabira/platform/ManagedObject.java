/*
 * Stand-in for the node runtime's shared-memory objects (the host program is not here). A plain
 * Java object has no shared memory: deleting only marks it, and only the objects the stand-in
 * records (the engine records) are found by KeyQuery.
 */
package com.kabira.platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ManagedObject {
    private static final Map<Object, Boolean> DELETED = Collections.synchronizedMap(new WeakHashMap<>());
    private static final List<Object> RECORDED = new CopyOnWriteArrayList<>();

    private ManagedObject() {
    }

    public static void delete(Object object) {
        DELETED.put(object, Boolean.TRUE);
        RECORDED.remove(object);
    }

    public static boolean isEmpty(Object object) {
        return object == null || DELETED.containsKey(object);
    }

    public static boolean equals(Object first, Object second) {
        return first == second;
    }

    /** Host side: keeps an object where KeyQuery finds it. */
    public static void record(Object object) {
        RECORDED.add(object);
    }

    static <T> List<T> extent(Class<T> type) {
        List<T> objects = new ArrayList<>();
        for (Object object : RECORDED) {
            if (type.isInstance(object)) {
                objects.add(type.cast(object));
            }
        }
        return objects;
    }
}
