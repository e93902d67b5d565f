package com.tibco.ep.dtm.administration.logging;

/**
 * engineName comes from LoggingParameter and must be non-null. loggerName may be null.
 */
class GetLogLevelParameter extends LoggingParameter {
    //
    // This is the name of the logger for which the log level is being sought.
    // If this field is null, then a map of all loggers to effective levels
    // will be returned.
    //
    String loggerName;
}
