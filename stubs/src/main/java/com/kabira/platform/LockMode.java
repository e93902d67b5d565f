/* Stand-in for the node runtime's lock modes (the host program is not here). */
package com.kabira.platform;

public enum LockMode {
    NOLOCK,
    READLOCK
}
