package com.tibco.ep.dtm.administration.logging;

import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;
import com.tibco.ep.dtm.logging.LoggingManager;

import java.text.MessageFormat;

/**
 * Reset the log level for a give logger in a give engine back to the
 * configured value, and return both the old active level and the
 * configured level.
 */
class ResetLogLevelDirectedTarget extends LoggingDirectedTarget {
    //
    // Directed target operation name
    //
    final static String RESET_LOG_LEVEL_OPERATION_NAME = "resetLogLevel";

    /**
     * Registers this target as "logging-resetLogLevel".
     */
    public ResetLogLevelDirectedTarget() {
        super(RESET_LOG_LEVEL_OPERATION_NAME);
    }

    /**
     * engineName and loggerName must both be non-null.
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
        assert parameters instanceof ResetLogLevelParameter :
                MessageFormat.format(LoggingMessageBundle.LOGGING_DIRECTED_TARGET_BAD_PARAM_TYPE, ResetLogLevelParameter.class.getName(),
                        parameters.getClass().getName());
        ResetLogLevelParameter resetLogLevelParameters = (ResetLogLevelParameter) parameters;
        if (resetLogLevelParameters.engineName == null) {
            throw new IllegalArgumentException(MessageFormat.format(LoggingMessageBundle.LOGGING_INVALID_NULL_PARAM,
                    "resetLogLevelParameters.engineName"));
        }
        if (resetLogLevelParameters.loggerName == null) {
            throw new IllegalArgumentException(MessageFormat.format(LoggingMessageBundle.LOGGING_INVALID_NULL_PARAM,
                    "resetLogLevelParameters.loggerName"));
        }
        // 
        // Reset the log level in the engine
        //
        String[] result = LoggingManager.getManager().resetLogLevel(resetLogLevelParameters.engineName, resetLogLevelParameters.loggerName);
        ResetLogLevelReturn returnValue = new ResetLogLevelReturn();
        // Element 0 holds the level before the reset and element 1 the configured level. An array
        // shorter than two throws ArrayIndexOutOfBoundsException.
        returnValue.oldLevel = result[0];
        returnValue.newLevel = result[1];
        return returnValue;
    }

}
