package com.tibco.ep.dtm.administration.logging;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.Managed;

/**
 * Defines a pending {@code log tail} request for an engine. The request is handed to the
 * {@link LoggingDTMCommandTarget} through an asynchronous call to {@link #startup()}.
 */
@Managed
@Key(name = PendingLogTail.ENGINE_NAME_KEY, fields = PendingLogTail.ENGINE_NAME_FIELD, ordered = false, unique = false)
class PendingLogTail {
    /**
     * The key is neither unique nor ordered, so one engine can hold several pending requests, and
     * they come back in no set order.
     */
    static final String ENGINE_NAME_KEY = "ByEngineName";
    static final String ENGINE_NAME_FIELD = "engineName";
    // name of engine where log tail has been requested for
    final String engineName;
    // port to connect log tail server to
    final int listenerPort;
    //
    // reference to the log tail command target
    //
    private LoggingDTMCommandTarget commandTarget = null;

    /**
     * The port is stored without a range check.
     */
    public PendingLogTail(String engineName, int port) {
        this.engineName = engineName;
        this.listenerPort = port;
    }

    /**
     * Sets the current command target.
     */
    void setCommandTarget(LoggingDTMCommandTarget commandTarget) {
        // Must be called before startup. Otherwise startup finds an empty target and drops the
        // request.
        this.commandTarget = commandTarget;
    }

    /**
     * Provides access to the internal command target.
     *
     * @return the command target.
     */
    LoggingDTMCommandTarget getCommandTarget() {
        return this.commandTarget;
    }

    /**
     * Notifies the command target to handle the pending log tail request via an asynchronous call.
     */
    @Asynchronous
    void startup() {
        // Because startup is asynchronous, the caller has already returned by now. An empty
        // command target drops the request without notice.
        if (ManagedObject.isEmpty(commandTarget)) {
            //
            // No command target to hand the request to.
            //
            return;
        }
        //
        // Hand this request to the command target.
        //
        this.commandTarget.doPendingLogTail(this);
    }
}
