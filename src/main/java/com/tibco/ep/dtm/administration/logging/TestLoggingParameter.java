/*
 * Holds the logger name, message text and level for a test log entry, alongside inherited fields
 * such as engineName.
 */
package com.tibco.ep.dtm.administration.logging;

/**
 * Parameters for logger to test
 */
@SuppressWarnings("nls")
class TestLoggingParameter extends LoggingParameter {

    /*================================================================================
        data
        --------------------------------------------------------------------------------*/

    String loggerName; 
    
    String message;
    
    String level;    
    
}
