/* Stand-in for the node runtime's management command error (the host program is not here). */
package com.kabira.platform.management;

public class TargetError extends Exception {
    private static final long serialVersionUID = 1L;
}
