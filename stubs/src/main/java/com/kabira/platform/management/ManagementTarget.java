/* Stand-in for the node runtime's management target annotation (the host program is not here). */
package com.kabira.platform.management;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ManagementTarget {
    String name();

    String description();

    ManagedEntity[] managedEntities();
}
