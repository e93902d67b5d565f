/*
 * Carries out the "ValidateAdminLogbackConfig" operation. directedMethod checks its
 * ValidateAdminLogbackConfigParameter and passes the engine name, configuration string and format
 * to the LoggingManager singleton for validation. It wraps the error string that comes back in a
 * ValidateAdminLogbackConfigReturn. Validation findings reach the caller as data in that reply,
 * while null input raises IllegalArgumentException.
 */
package com.tibco.ep.dtm.administration.logging;

import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;
import com.tibco.ep.dtm.logging.LoggingManager;

import java.text.MessageFormat;

/**
 * Validate Admin configuration
 */
class ValidateAdminLogbackConfigDirectedTarget extends LoggingDirectedTarget {

    /**
     * Operation Name
     */
    static final String VALIDATE_LOGGING_OPERATION_NAME = "ValidateAdminLogbackConfig"; //$NON-NLS-1$


    /**
     * Default constructor
     */
    public ValidateAdminLogbackConfigDirectedTarget() {
        super(VALIDATE_LOGGING_OPERATION_NAME);
    }

    
    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.dispatch.DirectedTarget#directedMethod(com.tibco.ep.dtm.dispatch.DirectedTargetParameter)
     */
    @Override
    public DirectedTargetParameter directedMethod(DirectedTargetParameter parameters) throws Exception {

        if ( parameters == null ) { 
            throw new IllegalArgumentException( MessageFormat.format( LoggingMessageBundle.LOGGING_INVALID_NULL_PARAM, "parameters" ) );
        }

        // Only enforced with assertions enabled; without them a mismatched type surfaces as
        // ClassCastException at the cast.
        assert parameters instanceof ValidateAdminLogbackConfigParameter :
        	MessageFormat.format( LoggingMessageBundle.LOGGING_DIRECTED_TARGET_BAD_PARAM_TYPE, 
        			ValidateAdminLogbackConfigParameter.class.getName(),
        			parameters.getClass().getName() );
        ValidateAdminLogbackConfigParameter validateParameters = (ValidateAdminLogbackConfigParameter)parameters;
        
        if ( validateParameters.engineName == null ) {
            throw new IllegalArgumentException( MessageFormat.format( LoggingMessageBundle.LOGGING_INVALID_NULL_PARAM, "validateParameters.engineName" ) );
        }
        // format is not checked and may be null; it is handed to the manager unchanged.
        if ( validateParameters.config == null ) {
            throw new IllegalArgumentException( MessageFormat.format( LoggingMessageBundle.LOGGING_INVALID_NULL_PARAM, "validateParameters.config" ) );
        }
        
        String errors = LoggingManager.getManager().validateAdminLogbackConfig(validateParameters.engineName, 
        		validateParameters.config,
        		validateParameters.format);
        
        ValidateAdminLogbackConfigReturn returnValue = new ValidateAdminLogbackConfigReturn();
        // The manager's string, null included, is copied as is into the reply for the caller to
        // inspect.
        returnValue.errors = errors;
        
        return returnValue;
    }
    
}
