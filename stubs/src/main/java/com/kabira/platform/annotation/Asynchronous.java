/* Stand-in for the node runtime's @Asynchronous annotation (the host program is not here). */
package com.kabira.platform.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Asynchronous {
}
