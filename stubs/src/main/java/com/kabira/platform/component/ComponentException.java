/* Stand-in for the node runtime's component start failure (the host program is not here). */
package com.kabira.platform.component;

public class ComponentException extends Exception {
    private static final long serialVersionUID = 1L;

    public ComponentException(String message, Throwable cause) {
        super(message, cause);
    }
}
