/*
 * Stand-in for the node runtime's component notifier (the host program is not here). The node
 * runs start() when it loads the component in an engine and stop() when it unloads it.
 */
package com.kabira.platform.component;

import com.kabira.platform.Transaction;

public abstract class Notifier {
    protected void postConfigurationInitialize() throws ComponentException {
    }

    protected void preConfigurationTerminate() {
    }

    /** Host side: runs postConfigurationInitialize in a transaction. */
    public final void start() throws ComponentException {
        ComponentException[] failure = new ComponentException[1];
        new Transaction("component start") {
            @Override
            protected void run() {
                try {
                    postConfigurationInitialize();
                } catch (ComponentException e) {
                    failure[0] = e;
                }
            }
        }.execute();
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /** Host side: runs preConfigurationTerminate in a transaction. */
    public final void stop() {
        new Transaction("component stop") {
            @Override
            protected void run() {
                preConfigurationTerminate();
            }
        }.execute();
    }
}
