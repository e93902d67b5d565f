/*
 * Stand-in for the node runtime's key query (the host program is not here): it finds, by the
 * key's field values, the objects that this stand-in records.
 */
package com.kabira.platform;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class KeyQuery<T> {
    private final Class<T> type;
    private KeyFieldValueList fields = new KeyFieldValueList();

    KeyQuery(Class<T> type) {
        this.type = type;
    }

    public void defineQuery(KeyFieldValueList fields) {
        this.fields = fields;
    }

    /**
     * This stub ignores lockMode and takes no lock, unlike the node runtime, which locks the
     * result in the given mode.
     */
    public T getSingleResult(LockMode lockMode) {
        List<T> results = getResults(lockMode);
        return results.isEmpty() ? null : results.get(0);
    }

    public List<T> getResults(LockMode lockMode) {
        List<T> results = new ArrayList<>();
        for (T candidate : ManagedObject.extent(type)) {
            if (matches(candidate)) {
                results.add(candidate);
            }
        }
        return results;
    }

    private boolean matches(T candidate) {
        try {
            for (Map.Entry<String, Object> value : fields.values.entrySet()) {
                Field field = type.getDeclaredField(value.getKey());
                field.setAccessible(true);
                if (!Objects.equals(field.get(candidate), value.getValue())) {
                    return false;
                }
            }
            return true;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
