/* Stand-in for the node runtime's engine state (the host program is not here). */
package com.kabira.platform.ktvmadmin.engine;

public enum State {
    Started,
    Stopped
}
