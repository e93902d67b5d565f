package com.tibco.ep.dtm.administration.logging;

import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;
import com.tibco.ep.dtm.logging.LoggingManager;

import java.text.MessageFormat;
import java.util.TreeMap;

/**
 * Get the current log level for a given logger in a given engine, or the current effective log
 * level for all loggers in the engine.
 */
class GetLogLevelDirectedTarget extends LoggingDirectedTarget {
    //
    // Directed target operation name
    //
    final static String GET_LOG_LEVEL_OPERATION_NAME = "getLogLevel";

    /**
     * Registers this target as "logging-getLogLevel".
     */
    public GetLogLevelDirectedTarget() {
        super(GET_LOG_LEVEL_OPERATION_NAME);
    }

    /**
     * Returns the levels from LoggingManager for one logger, or for every logger when loggerName
     * is null. Only engineName is required.
     */
    @Override
    public DirectedTargetParameter directedMethod(DirectedTargetParameter parameters) throws Exception {
        //
        // Check parameters
        //
        if (parameters == null) {
            throw new IllegalArgumentException(
                    MessageFormat.format(LoggingMessageBundle.LOGGING_INVALID_NULL_PARAM, "parameters"));
        }
        // Asserts run only with -ea. Without it, a wrong type fails at the cast with
        // ClassCastException.
        assert parameters instanceof GetLogLevelParameter :
                MessageFormat.format(LoggingMessageBundle.LOGGING_DIRECTED_TARGET_BAD_PARAM_TYPE, GetLogLevelParameter.class.getName(),
                        parameters.getClass().getName());
        GetLogLevelParameter getLogLevelParameters = (GetLogLevelParameter) parameters;
        if (getLogLevelParameters.engineName == null) {
            throw new IllegalArgumentException(MessageFormat.format(LoggingMessageBundle.LOGGING_INVALID_NULL_PARAM,
                    "getLogLevelParameters.engineName"));
        }
        //
        // Copy into a TreeMap, so that the list is sorted
        //
        TreeMap<String, String> levelMap = new TreeMap<>(
                LoggingManager.getManager().getLogLevel(getLogLevelParameters.engineName,
                        getLogLevelParameters.loggerName));
        // 
        // Return the log levels found in the engine
        //
        GetLogLevelReturn returnValue = new GetLogLevelReturn();
        // The TreeMap orders entries by logger name in natural String order. If getLogLevel
        // returned null, the TreeMap constructor would throw NullPointerException.
        returnValue.levelMap = levelMap;
        return returnValue;
    }

}
