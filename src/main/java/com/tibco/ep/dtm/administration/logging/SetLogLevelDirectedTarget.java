/*
 * Changes one logger's level in a named engine when the directed target "logging-setLogLevel" is
 * invoked, and reports the level it replaced. The engine name, logger name and level in the
 * SetLogLevelParameter are each required. The first one found null is reported by name in an
 * IllegalArgumentException. The LoggingManager makes the change and returns the old level, which
 * is wrapped in a SetLogLevelReturn.
 */
package com.tibco.ep.dtm.administration.logging;

import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;
import com.tibco.ep.dtm.logging.LoggingManager;

import java.text.MessageFormat;

/**
 * Set the log level for a give logger in a give engine, and return the
 * old level.
 */
class SetLogLevelDirectedTarget extends LoggingDirectedTarget {
    //
    // Directed target operation name
    //
    final static String SET_LOG_LEVEL_OPERATION_NAME = "setLogLevel";

    public SetLogLevelDirectedTarget() {
        super(SET_LOG_LEVEL_OPERATION_NAME);
    }

    @Override
    public DirectedTargetParameter directedMethod(DirectedTargetParameter parameters) throws Exception {
        //
        // Check parameters
        //
        if (parameters == null) {
            throw new IllegalArgumentException(
                    MessageFormat.format(LoggingMessageBundle.LOGGING_INVALID_NULL_PARAM, "parameters"));
        }
        // This is only checked when assertions are enabled; without them, a wrong type fails at
        // the cast.
        assert parameters instanceof SetLogLevelParameter :
                MessageFormat.format(LoggingMessageBundle.LOGGING_DIRECTED_TARGET_BAD_PARAM_TYPE, SetLogLevelParameter.class.getName(),
                        parameters.getClass().getName());
        SetLogLevelParameter setLogLevelParameters = (SetLogLevelParameter) parameters;
        if (setLogLevelParameters.engineName == null) {
            throw new IllegalArgumentException(MessageFormat.format(LoggingMessageBundle.LOGGING_INVALID_NULL_PARAM,
                    "setLogLevelParameters.engineName"));
        }
        if (setLogLevelParameters.loggerName == null) {
            throw new IllegalArgumentException(MessageFormat.format(LoggingMessageBundle.LOGGING_INVALID_NULL_PARAM,
                    "setLogLevelParameters.loggerName"));
        }
        // This rejects only null; the level text itself is passed on unvalidated here.
        if (setLogLevelParameters.level == null) {
            throw new IllegalArgumentException(MessageFormat.format(LoggingMessageBundle.LOGGING_INVALID_NULL_PARAM,
                    "setLogLevelParameters.level"));
        }
        // 
        // Set the log level in the engine
        //
        String oldLevel = LoggingManager.getManager().setLogLevel(setLogLevelParameters.engineName, setLogLevelParameters.loggerName, setLogLevelParameters.level);
        SetLogLevelReturn returnValue = new SetLogLevelReturn();
        // The reply carries only the previous level, not the new one, which the caller already
        // supplied.
        returnValue.oldLevel = oldLevel;
        return returnValue;
    }

}
