/*
 * Exercises the logging configuration commands on the node that Node.start() boots once for the
 * class, with engines A (running), B (stopped), System::swcoordadmin and the administration
 * engine. set stores a user configuration file in each engine's directory and reloads the running
 * engines, export copies a stored file out, and reset deletes it. After every test,
 * resetConfiguration runs reset logging, so each test starts with no user configuration. The tests
 * check results both through display logging output and by reading the stored files directly.
 */
package com.tibco.ep.dtm.administration.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.management.Target;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigurationCommandsTest {
    /**
     * Sets logger config.test to DEBUG; the tests compare stored and exported files with this
     * exact text, so set must store its input unchanged.
     */
    private static final String XML =
            "<configuration><logger name=\"config.test\" level=\"DEBUG\"/></configuration>";

    @BeforeAll
    static void startNode() throws Exception {
        Node.start();
    }

    @AfterEach
    void resetConfiguration() {
        // Clears the user configuration on all engines, so the next test starts with config.test
        // back at INFO; if the reset fails, the test that just ran fails too.
        assertNull(Node.run("reset logging").failure());
    }

    private static String level(String engine, String logger) {
        // Returns the Level column (index 2) of the first row; with both engine and logger named,
        // display is expected to give a single Engine, Logger, Level row.
        return Node.run("display logging enginename=" + engine + " loggername=" + logger).rows().get(0)[2];
    }

    private static Path stored(String folder, String engine) {
        // The file set is expected to write is
        // <install>/<folder>/engines/<engine>/user-logback.xml, where folder is application or
        // system and :: in an engine name is written as __; for example, System::administration
        // maps to system/engines/System__administration.
        return Node.installDirectory().resolve(folder).resolve("engines").resolve(engine).resolve("user-logback.xml");
    }

    @Test
    void setStoresTheConfigurationInEveryEngineAndReloadsTheRunningOnes() throws Exception {
        Target set = Node.run("set logging configuration=" + Node.file("user.xml", XML));
        assertNull(set.failure());
        // With no enginename, the file must reach every engine: stopped B, and also swcoordadmin,
        // which refuses a configuration only when it is named.
        for (Path stored : new Path[] { stored("application", "A"), stored("application", "B"),
                stored("system", "System__administration"), stored("system", "System__swcoordadmin") }) {
            assertEquals(XML, Files.readString(stored), stored.toString());
        }
        // Levels are checked only on the running engines A and System::administration, since
        // display refuses B as not running.
        assertEquals("DEBUG", level("A", "config.test"));
        assertEquals("DEBUG", level("System::administration", "config.test"));

        Path exported = Node.clientFile("exported.xml");
        // Export is expected to succeed on stopped engine B and to give back exactly the stored
        // text.
        assertNull(Node.run("export logging enginename=B file=" + exported).failure());
        assertEquals(XML, Files.readString(exported));

        // Resetting A alone deletes only A's file and brings A back to INFO, while the
        // administration engine keeps DEBUG.
        assertNull(Node.run("reset logging enginename=A").failure());
        assertFalse(Files.exists(stored("application", "A")));
        assertEquals("INFO", level("A", "config.test"));
        assertEquals("DEBUG", level("System::administration", "config.test"));
        // Once A's file is gone, exporting from A fails with LOGM-0005.
        assertEquals("Command failed: Engine A failed: [LOGM-0005] Engine A has no user logging configuration",
                Node.run("export logging enginename=A file=" + Node.clientFile("none.xml")).failure());
    }

    @Test
    void setReadsAGroovyConfiguration() throws Exception {
        String groovy = "logger(\"config.groovy\", TRACE)\n";
        // With format=groovy the file is stored as user-logback.groovy instead of .xml; TRACE on A
        // shows the Groovy text was applied.
        assertNull(Node.run("set logging enginename=A format=groovy configuration="
                + Node.file("user.groovy", groovy)).failure());
        assertEquals("TRACE", level("A", "config.groovy"));
        assertEquals(groovy, Files.readString(
                Node.installDirectory().resolve("application/engines/A/user-logback.groovy")));
    }

    @Test
    void aConfigurationThatFailsValidationChangesNothing() throws Exception {
        // Starts from a valid stored configuration, so the last checks can show it survived both
        // rejected sets.
        assertNull(Node.run("set logging configuration=" + Node.file("user.xml", XML)).failure());
        // The logger element is left unclosed, so the XML cannot be parsed; only the prefix and
        // the XML_PARSING code are checked, not which engine is named.
        String malformed = "<configuration><logger name=\"config.test\" level=\"WARN\"></configuration>";
        String failure = Node.run("set logging configuration=" + Node.file("bad.xml", malformed)).failure();
        assertTrue(failure.startsWith("Command failed: Engine "), failure);
        assertTrue(failure.contains("XML_PARSING"), failure);
        // Well-formed XML that still fails on A, because the appender class does not exist.
        String unknownAppender = "<configuration><appender name=\"X\" class=\"no.such.Appender\"/></configuration>";
        failure = Node.run("set logging enginename=A configuration=" + Node.file("bad.xml", unknownAppender))
                .failure();
        assertTrue(failure.startsWith("Command failed: Engine A failed: Could not create an Appender"), failure);

        // Both rejections must leave A's stored file and A's running level as they were.
        assertEquals(XML, Files.readString(stored("application", "A")));
        assertEquals("DEBUG", level("A", "config.test"));
    }

    @Test
    void anEngineWithoutLogManagementIsReportedOnlyWhenNamed() throws Exception {
        Path configuration = Node.file("user.xml", XML);
        // Naming swcoordadmin makes the administration engine report LOGM-0001, and no file is
        // stored for it.
        assertEquals("Command failed: Engine System::swcoordadmin failed in engine System::administration: "
                + "[LOGM-0001] Engine System::swcoordadmin does not support log management",
                Node.run("set logging enginename=System::swcoordadmin configuration=" + configuration).failure());
        assertFalse(Files.exists(stored("system", "System__swcoordadmin")));
    }
}
