/*
 * Removes a log tail appender by name when the directed target "logging-removeLogTailAppender" is
 * invoked. Only the appender name in the RemoveLogTailAppenderParameter is checked, and the engine
 * name is not read. The name is passed to the static LogTailAppender.uninstall, so it must equal
 * the name built when the appender was added, such as "logtail-engineA:4000".
 */
package com.tibco.ep.dtm.administration.logging;

import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;
import com.tibco.ep.dtm.logappenders.logtail.LogTailAppender;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Directed target implementation for external log tail removal.
 */
class RemoveLogTailAppenderDirectedTarget extends LoggingDirectedTarget {
    //
    // Directed target operation name
    //
    final static String REMOVE_LOG_TAIL_APPENDER_OPERATION_NAME = "removeLogTailAppender";
    //
    // Logger
    //
    private static final Logger logger = LoggerFactory.getLogger(RemoveLogTailAppenderDirectedTarget.class);

    public RemoveLogTailAppenderDirectedTarget() {
        super(REMOVE_LOG_TAIL_APPENDER_OPERATION_NAME);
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
        // This is only enforced with assertions enabled; otherwise a different parameter type
        // fails at the cast with a ClassCastException.
        assert parameters instanceof RemoveLogTailAppenderParameter : MessageFormat
                .format(LoggingMessageBundle.LOGGING_DIRECTED_TARGET_BAD_PARAM_TYPE,
                        RemoveLogTailAppenderParameter.class.getName(), parameters
                                .getClass().getName());

        RemoveLogTailAppenderParameter removeLogTailAppenderParameter =
                (RemoveLogTailAppenderParameter) parameters;
        if (removeLogTailAppenderParameter.appenderName == null) {
            throw new IllegalArgumentException(
                    MessageFormat.format(LoggingMessageBundle.LOGGING_INVALID_NULL_PARAM,
                            "RemoveLogTailAppenderParameter.appenderName"));
        }

        logger.debug("Removing LogTailAppender {}", removeLogTailAppenderParameter.appenderName);
        // Uninstall works from the name alone; this target holds no appender instance.
        LogTailAppender.uninstall(removeLogTailAppenderParameter.appenderName);

        // There is no reply data to return.
        return  null;
    }

}
