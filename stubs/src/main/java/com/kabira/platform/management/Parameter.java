/* Stand-in for the node runtime's command parameter annotation (the host program is not here). */
package com.kabira.platform.management;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Parameter {
    String name();

    String description();

    boolean required();
}
