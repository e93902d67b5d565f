package com.tibco.ep.dtm.administration.logging;

/**
 * Parameter
 */
@SuppressWarnings("nls")
class ValidateAdminLogbackConfigParameter extends LoggingParameter {

	/*================================================================================
		constants
		--------------------------------------------------------------------------------*/
    /**
     * Groovy format string
     */
    static final String FORMAT_GROOVY = "groovy";

    /**
     * XML format string
     */
    static final String FORMAT_XML = "xml";

	/*================================================================================
		data
		--------------------------------------------------------------------------------*/

    String config;

    /**
     * Logback configuration format.  "xml" or "groovy"
     */
    String format;
    
}
