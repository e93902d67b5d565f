package com.tibco.ep.dtm.administration.logging;

/**
 * appenderName must equal the name the add parameter built from engine and port.
 */
class RemoveLogTailAppenderParameter extends LoggingParameter {
    //
    // appenderName provided when the LogTailer was added
    //
    String appenderName;
}
