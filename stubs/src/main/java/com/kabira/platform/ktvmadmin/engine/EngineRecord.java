/*
 * Stand-in for the node runtime's record of an application engine (the host program is not
 * here). Each record is kept where KeyQuery finds it by its name.
 */
package com.kabira.platform.ktvmadmin.engine;

import com.kabira.platform.ManagedObject;

public class EngineRecord {
    /** The engine name without its "application::" prefix. */
    public final String name;
    public State state;

    public EngineRecord(String name, State state) {
        this.name = name;
        this.state = state;
        ManagedObject.record(this);
    }
}
