package com.tibco.ep.dtm.administration.logging;

import com.tibco.ep.dtm.dispatch.DirectedTarget;

/**
 * The Directed Target base class for the logging module.
 */
abstract class LoggingDirectedTarget extends DirectedTarget {
    /**
     * The root name of the logging directed target
     */
    private static final String LOGGING_TARGET_ROOT = "logging";

    /**
     * Build directed target name for logging directed target. Include operationName
     * as part of completed target name.
     * @param operationName Name of operation for which directed target is being used
     * @return name of directed target
     */
    static String getDirectedTargetName(String operationName) {
        // For operation "setLogLevel" this gives "logging-setLogLevel".
        return String.format("%s-%s", LOGGING_TARGET_ROOT, operationName);
    }

    public LoggingDirectedTarget(String operationName) {
        // Each subclass registers under "logging-" followed by its operation name.
        super(getDirectedTargetName(operationName));
    }
}
