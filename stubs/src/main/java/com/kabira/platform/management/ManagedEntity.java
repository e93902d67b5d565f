/* Stand-in for the node runtime's managed entity kinds (the host program is not here). */
package com.kabira.platform.management;

public enum ManagedEntity {
    ENGINE
}
