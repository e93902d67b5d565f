/*
 * Carries the sorted logger-to-level map that the get-log-level directed target fills and returns.
 */
package com.tibco.ep.dtm.administration.logging;

import com.kabira.platform.annotation.ByValue;
import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;

import java.util.TreeMap;

class GetLogLevelReturn extends DirectedTargetParameter {
    @ByValue
    TreeMap<String, String> levelMap;
}
