/* Stand-in for the node runtime's engine list (the host program is not here). */
package com.tibco.ep.dtm.tunable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EngineAPI {
    private static final List<String> ENGINES = new CopyOnWriteArrayList<>();

    private EngineAPI() {
    }

    /** Every engine name of the node, application engines with their "application::" prefix. */
    public static List<String> getEngines() {
        return ENGINES;
    }

    /** Host side: the node has this engine. */
    public static void addEngine(String engineName) {
        if (!ENGINES.contains(engineName)) {
            ENGINES.add(engineName);
        }
    }
}
