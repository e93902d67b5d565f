package com.tibco.ep.dtm.administration.logging;

import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;

/**
 * Holds the value setLogLevel returned before the change was applied.
 */
class SetLogLevelReturn extends DirectedTargetParameter {
    //
    // Previous log level in target engine
    //
    String oldLevel;
}
