/* Stand-in for the node runtime's management command annotation (the host program is not here). */
package com.kabira.platform.management;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Command {
    String description();

    boolean hasStreamingResults() default false;

    boolean visible() default true;
}
