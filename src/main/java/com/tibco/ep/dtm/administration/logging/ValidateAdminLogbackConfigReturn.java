package com.tibco.ep.dtm.administration.logging;

import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;

/**
 * Return parameters for Validate Admin Configuration
 */
@SuppressWarnings("nls")
class ValidateAdminLogbackConfigReturn extends DirectedTargetParameter {

    /*================================================================================
        data
        --------------------------------------------------------------------------------*/

    String errors;
    
}
