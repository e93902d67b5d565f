/*
 * Creates, starts and installs a log tail appender in an engine when the directed target
 * "logging-addLogTailAppender" is invoked. The call carries an AddLogTailAppenderParameter. Its
 * engine name and appender name are checked for null. A LogTailAppender is then built from the
 * appender name, engine name and listener port, started, then installed, and nothing is returned
 * to the caller.
 */
package com.tibco.ep.dtm.administration.logging;

import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;
import com.tibco.ep.dtm.logappenders.logtail.LogTailAppender;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Directed target implementation for external log tail setup.
 */
class AddLogTailAppenderDirectedTarget extends LoggingDirectedTarget {
    //
    // Directed target operation name
    //
    final static String ADD_LOG_TAIL_APPENDER_OPERATION_NAME = "addLogTailAppender";
    //
    // Logger
    //
    private static final Logger logger = LoggerFactory.getLogger(AddLogTailAppenderDirectedTarget.class);

    public AddLogTailAppenderDirectedTarget() {
        // The base class prefixes the operation name, so this target registers as
        // "logging-addLogTailAppender".
        super(ADD_LOG_TAIL_APPENDER_OPERATION_NAME);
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
        // This is only checked when assertions are enabled; otherwise a parameter of another type
        // fails at the cast below with a ClassCastException.
        assert parameters instanceof AddLogTailAppenderParameter : MessageFormat
                .format(LoggingMessageBundle.LOGGING_DIRECTED_TARGET_BAD_PARAM_TYPE,
                        AddLogTailAppenderParameter.class.getName(), parameters
                                .getClass().getName());

        AddLogTailAppenderParameter addLogTailAppenderParameter =
                (AddLogTailAppenderParameter) parameters;
        if (addLogTailAppenderParameter.engineName == null) {
            throw new IllegalArgumentException(
                    MessageFormat.format(LoggingMessageBundle.LOGGING_INVALID_NULL_PARAM,
                            "AddLogTailAppenderParameter.engineName"));
        }

        if (addLogTailAppenderParameter.appenderName == null) {
            throw new IllegalArgumentException(
                    MessageFormat.format(LoggingMessageBundle.LOGGING_INVALID_NULL_PARAM,
                            "AddLogTailAppenderParameter.appenderName"));
        }

        logger.debug("Creating LogTailAppender to port {} from engine {}", addLogTailAppenderParameter.listenerPort,
                addLogTailAppenderParameter.engineName);
        // The listener port is passed through unchecked. The appender name built by the parameter,
        // such as "logtail-engineA:4000", is the name later used to remove this appender.
        LogTailAppender logTailAppender = new LogTailAppender(addLogTailAppenderParameter.appenderName,
                addLogTailAppenderParameter.engineName, addLogTailAppenderParameter.listenerPort);
        logTailAppender.start();
        logTailAppender.install();

        // There is no reply data; the caller gets null rather than a return parameter.
        return null;
    }

}
