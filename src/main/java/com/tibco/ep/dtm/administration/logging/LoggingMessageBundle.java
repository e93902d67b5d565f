/*
 * Holds the logging module's message texts as static strings, which the directed targets use as
 * MessageFormat patterns.
 */
package com.tibco.ep.dtm.administration.logging;

import com.tibco.ep.dtm.logging.MessageBundle;

/**
 * Bundle of messages for the logging module
 */
public class LoggingMessageBundle
        extends MessageBundle {
    /**
     * Formatted with one argument, the name of the value that was null.
     */
    public static String LOGGING_INVALID_NULL_PARAM;
    public static String LOGGING_COMMAND_CONFIGURATION_HEADING;
    public static String LOGGING_COMMAND_DIRECTED_TARGET_ERROR;
    public static String LOGGING_COMMAND_DIRECTED_TARGET_ERROR_PROXY;
    public static String LOGGING_COMMAND_ENGINE_NAME_HEADING;
    public static String LOGGING_COMMAND_ENGINE_NOT_RUNNING;
    public static String LOGGING_COMMAND_ERROR;
    public static String LOGGING_COMMAND_EXCLUSIVE_VIOLATION;
    public static String LOGGING_COMMAND_LOG_LEVEL_HEADING;
    public static String LOGGING_COMMAND_LOGGER_NAME_HEADING;
    public static String LOGGING_COMMAND_MISSING_REQUIRED;
    public static String LOGGING_COMMAND_NEW_LOG_LEVEL_HEADING;
    public static String LOGGING_COMMAND_NO_SUCH_ENGINE;
    public static String LOGGING_COMMAND_OLD_LOG_LEVEL_HEADING;
    public static String LOGGING_COMMAND_ONE_OF_REQUIRED;
    /**
     * Formatted with two arguments: the expected parameter class name, then the actual one.
     */
    public static String LOGGING_DIRECTED_TARGET_BAD_PARAM_TYPE;
    public static String LOGGING_NOTIFIER_INIT_ERROR;
    public static String LOGGING_COMMAND_INVALID_VALUE;
    static {
        initializeMessages(LoggingMessageBundle.class);
    }
}
