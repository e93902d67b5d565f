/*
 * Reinitializes logging in a named engine after administration is reset, when invoked as the
 * directed target "logging-reinitLoggingAfterAdminReset". It rejects a null parameter or a null
 * engine name, then hands the work to the LoggingManager and returns no reply data.
 */
package com.tibco.ep.dtm.administration.logging;

import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;
import com.tibco.ep.dtm.logging.LoggingManager;

import java.text.MessageFormat;

/**
 * Directed target implementation to reinit Logging when Administration is reset.
 */
class ReinitLoggingAfterAdminResetDirectedTarget extends LoggingDirectedTarget {
    //
    // Directed target operation name
    //
    final static String REINIT_LOGGING_OPERATION_NAME = "reinitLoggingAfterAdminReset";

    public ReinitLoggingAfterAdminResetDirectedTarget() {
        super(REINIT_LOGGING_OPERATION_NAME);
    }

    @Override
    public DirectedTargetParameter directedMethod(DirectedTargetParameter parameters)
            throws Exception {
        //
        // Check parameters
        //
        if (parameters == null) {
            throw new IllegalArgumentException(
                    MessageFormat.format(LoggingMessageBundle.LOGGING_INVALID_NULL_PARAM,
                            "parameters"));
        }
        // The plain LoggingParameter base type is expected, so any subclass also passes. When
        // assertions are disabled, a wrong type fails at the cast instead.
        assert parameters instanceof LoggingParameter : MessageFormat
                .format(LoggingMessageBundle.LOGGING_DIRECTED_TARGET_BAD_PARAM_TYPE,
                        LoggingParameter.class.getName(), parameters.getClass()
                                .getName());
        LoggingParameter reinitParameters =
                (LoggingParameter) parameters;
        if (reinitParameters.engineName == null) {
            throw new IllegalArgumentException(MessageFormat.format(
                    LoggingMessageBundle.LOGGING_INVALID_NULL_PARAM,
                    "reinitParameters.engineName"));
        }

        // The engine name is passed on unchanged, and anything the manager throws propagates out
        // of this method to the caller.
        LoggingManager.getManager().reinitLoggingAfterAdminReset(reinitParameters.engineName);
        return null;
    }

}
