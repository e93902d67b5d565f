/*
 * Checks that starting the logging notifier registers LoggingDTMCommandTarget as target logging,
 * that stopping the node removes it so the shell refuses logging commands, and that starting again
 * makes them work.
 */
package com.tibco.ep.dtm.administration.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.kabira.platform.management.NodeShell;
import com.kabira.platform.management.Target;

import org.junit.jupiter.api.Test;

class LoggingNotifierTest {

    @Test
    void startRegistersTheTargetAndStopUnregistersIt() throws Exception {
        Node.start();
        assertEquals(LoggingDTMCommandTarget.class, Target.registered("logging"));
        assertNull(Node.run("display logging enginename=A loggername=ROOT").failure());

        NodeShell.stop();
        assertNull(Target.registered("logging"));
        assertNull(NodeShell.execute("display logging"));

        Node.start();
        assertNull(Node.run("display logging enginename=A loggername=ROOT").failure());
    }
}
