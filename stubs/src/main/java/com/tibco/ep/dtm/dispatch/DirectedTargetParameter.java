/* Stand-in for the node runtime's directed call parameter (the host program is not here). */
package com.tibco.ep.dtm.dispatch;

public class DirectedTargetParameter {
}
