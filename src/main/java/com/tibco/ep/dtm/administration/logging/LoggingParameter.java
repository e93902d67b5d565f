package com.tibco.ep.dtm.administration.logging;

import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;

/**
 * Base for all logging parameters. Every target shown rejects a null engineName, except the
 * removeLogTailAppender target, which does not read it.
 */
class LoggingParameter
        extends DirectedTargetParameter {

    //
    // This is the name of the engine on which to operate.
    //
    String engineName;
}
