/* Stand-in for the node runtime's key field values (the host program is not here). */
package com.kabira.platform;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyFieldValueList {
    final Map<String, Object> values = new LinkedHashMap<>();

    public void add(String fieldName, Object value) {
        values.put(fieldName, value);
    }
}
