package com.tibco.ep.dtm.administration.logging;

/**
 * loggerName must be non-null here, unlike in GetLogLevelParameter.
 */
class ResetLogLevelParameter extends LoggingParameter {
    //
    // This is the name of the logger for which the log level is being reset.
    //
    String loggerName;
}
