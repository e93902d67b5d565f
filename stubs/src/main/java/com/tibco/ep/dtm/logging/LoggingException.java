/* Replacement for the node's logging runtime: its checked logging error. */
package com.tibco.ep.dtm.logging;

public class LoggingException extends Exception {
    private static final long serialVersionUID = 1L;

    public LoggingException(String message) {
        super(message);
    }

    public LoggingException(String message, Throwable cause) {
        super(message, cause);
    }
}
