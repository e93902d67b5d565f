package com.tibco.ep.dtm.administration.logging;

import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;

/**
 * Both fields are filled from the array that resetLogLevel returns.
 */
class ResetLogLevelReturn extends DirectedTargetParameter {
    //
    // Log level in target engine before the reset
    //
    String oldLevel;
    //
    // Configured log level in target engine
    //
    String newLevel;
}
