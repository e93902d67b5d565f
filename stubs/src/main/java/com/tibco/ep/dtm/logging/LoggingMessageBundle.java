/* Replacement for the node's logging runtime: the logging manager's messages. */
package com.tibco.ep.dtm.logging;

public class LoggingMessageBundle extends MessageBundle {
    public static String LOGGING_MANAGER_NO_SUCH_ENGINE;
    public static String LOGGING_MANAGER_NO_SUCH_LOGGER;
    public static String LOGGING_MANAGER_INVALID_LEVEL;
    public static String LOGGING_MANAGER_INVALID_FORMAT;
    public static String LOGGING_MANAGER_NO_CONFIGURATION;
    public static String LOGGING_MANAGER_CONFIGURATION_ERROR;
    static {
        initializeMessages(LoggingMessageBundle.class);
    }
}
