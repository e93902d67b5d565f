/* Replacement for the node's logging runtime: helpers for error texts. */
package com.tibco.ep.dtm.logging;

public final class LoggingHelpers {
    private LoggingHelpers() {
    }

    /**
     * The throwable's message (its class name when it has none), followed, when withCauses is
     * set, by the message of each cause, joined by separator (": " when null).
     */
    public static String throwableToString(Throwable throwable, boolean withCauses, String separator) {
        StringBuilder text = new StringBuilder(describe(throwable));
        for (Throwable cause = throwable.getCause(); withCauses && cause != null; cause = cause.getCause()) {
            text.append(separator == null ? ": " : separator).append(describe(cause));
        }
        return text.toString();
    }

    private static String describe(Throwable throwable) {
        return throwable.getMessage() != null ? throwable.getMessage() : throwable.getClass().getName();
    }
}
