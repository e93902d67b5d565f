/*
 * Stand-in for the node runtime's directed targets (the host program is not here). In one JVM
 * every engine's targets are the same objects, so a call directed at any engine runs here.
 */
package com.tibco.ep.dtm.dispatch;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class DirectedTarget {
    private static final Map<String, DirectedTarget> TARGETS = new ConcurrentHashMap<>();

    protected DirectedTarget(String name) {
        TARGETS.put(name, this);
    }

    public abstract DirectedTargetParameter directedMethod(DirectedTargetParameter parameters) throws Exception;

    /** Runs the named target's directed method; what it throws comes back as the cause. */
    public static DirectedTargetParameter invoke(String name, String engineName, DirectedTargetParameter parameters)
            throws ReflectiveOperationException {
        DirectedTarget target = TARGETS.get(name);
        if (target == null) {
            throw new ClassNotFoundException("No directed target " + name + " in engine " + engineName);
        }
        try {
            return target.directedMethod(parameters);
        } catch (Exception e) {
            throw new InvocationTargetException(e);
        }
    }
}
