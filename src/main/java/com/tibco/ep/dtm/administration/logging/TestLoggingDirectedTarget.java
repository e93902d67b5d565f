/*
 * Carries out the "test" logging operation. The constructor registers that operation name with the
 * LoggingDirectedTarget base. directedMethod takes a TestLoggingParameter and rejects any null
 * field. It then asks the LoggingManager singleton to write the given message through the named
 * engine's logger at the given level. Nothing is sent back to the caller.
 */
package com.tibco.ep.dtm.administration.logging;

import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;
import com.tibco.ep.dtm.logging.LoggingManager;

import java.text.MessageFormat;

/**
 * Test Logging
 */
class TestLoggingDirectedTarget extends LoggingDirectedTarget {

    /**
     * Operation Name
     */
    static final String TEST_LOGGING_OPERATION_NAME = "test";


    /**
     * Default constructor
     */
    public TestLoggingDirectedTarget() {
        super(TEST_LOGGING_OPERATION_NAME);
    }

    
    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.dispatch.DirectedTarget#directedMethod(com.tibco.ep.dtm.dispatch.DirectedTargetParameter)
     */
    @Override
    public DirectedTargetParameter directedMethod(DirectedTargetParameter parameters) throws Exception {

        if ( parameters == null ) { 
            throw new IllegalArgumentException( MessageFormat.format( LoggingMessageBundle.LOGGING_INVALID_NULL_PARAM, "parameters" ) );
        }

        // The type check runs only when assertions are enabled; otherwise a wrong parameter type
        // fails at the cast below with ClassCastException instead of this message.
        assert parameters instanceof TestLoggingParameter :
            MessageFormat.format( LoggingMessageBundle.LOGGING_DIRECTED_TARGET_BAD_PARAM_TYPE, 
                                  TestLoggingParameter.class.getName(),
                                  parameters.getClass().getName() );
        TestLoggingParameter testParameters = (TestLoggingParameter)parameters;
        
        // The fields are checked in this order, so the error names the first null one; engineName
        // is inherited rather than declared on TestLoggingParameter.
        if ( testParameters.engineName == null ) {
            throw new IllegalArgumentException( MessageFormat.format( LoggingMessageBundle.LOGGING_INVALID_NULL_PARAM, "testParameters.engineName" ) );
        }
        if ( testParameters.loggerName == null ) {
            throw new IllegalArgumentException( MessageFormat.format( LoggingMessageBundle.LOGGING_INVALID_NULL_PARAM, "testParameters.loggerName" ) );
        }
        if ( testParameters.message == null ) {
            throw new IllegalArgumentException( MessageFormat.format( LoggingMessageBundle.LOGGING_INVALID_NULL_PARAM, "testParameters.message" ) );
        }
        if ( testParameters.level == null ) {
            throw new IllegalArgumentException( MessageFormat.format( LoggingMessageBundle.LOGGING_INVALID_NULL_PARAM, "testParameters.level" ) );
        }
        
        LoggingManager.getManager().testLogging(testParameters.engineName, testParameters.loggerName, testParameters.message, testParameters.level);
        
        // The test operation has no result, so null is returned once the log call completes.
        return null;
    }
    
}
