package com.tibco.ep.dtm.administration.logging;

/**
 * All three fields must be non-null for the setLogLevel target.
 */
class SetLogLevelParameter extends LoggingParameter {
    //
    // This is the name of the logger for which the log level is being set.
    //
    String loggerName;
    //
    // This is the new logging level.
    //
    String level;
}
