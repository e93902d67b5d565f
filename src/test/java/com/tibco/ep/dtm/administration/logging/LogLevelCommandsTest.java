/*
 * Checks the per-logger level commands of the logging target. display lists the levels of running
 * engines that support log management. set changes one logger's level everywhere and reports the
 * old and new levels, reset restores the configured level on one engine, and test makes an engine
 * log a message. Parameter errors and the refusals for unknown, stopped and unsupported engines
 * are asserted by their exact failure text. Nothing resets levels between these tests, so set and
 * reset use their own logger, level.test.
 */
package com.tibco.ep.dtm.administration.logging;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.management.Target;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LogLevelCommandsTest {

    @BeforeAll
    static void startNode() throws Exception {
        Node.start();
    }

    /**
     * Collects the Engine column (index 0) of every row into a sorted set without duplicates, so a
     * result with many loggers per engine reduces to the engines it covered.
     */
    private static Set<String> engines(Target target) {
        Set<String> engines = new TreeSet<>();
        for (String[] row : target.rows()) {
            engines.add(row[0]);
        }
        return engines;
    }

    @Test
    void displayShowsTheRunningEnginesWhichSupportLogManagement() {
        Target all = Node.run("display logging");
        assertNull(all.failure());
        assertEquals(List.of("Engine", "Logger", "Level"), all.columns());
        // Only A and the administration engine appear, because B is stopped and
        // System::swcoordadmin has no log management.
        assertEquals(Set.of("A", "System::administration"), engines(all));

        Target one = Node.run("display logging enginename=A loggername=ROOT");
        assertNull(one.failure());
        assertEquals(1, one.rows().size());
        // With both engine and logger named there is exactly one row, and ROOT starts at INFO.
        assertArrayEquals(new String[] { "A", "ROOT", "INFO" }, one.rows().get(0));
    }

    @Test
    void displayRefusesUnknownStoppedAndUnsupportedEngines() {
        // Refusals made before any engine is reached (unknown or stopped engine) have no engine
        // prefix. Those raised inside an engine are wrapped as "Engine X failed:", and for
        // swcoordadmin as "failed in engine System::administration".
        assertEquals("Command failed: Engine Z does not exist", Node.run("display logging enginename=Z").failure());
        assertEquals("Command failed: Engine B is not running", Node.run("display logging enginename=B").failure());
        assertEquals("Command failed: Engine System::swcoordadmin failed in engine System::administration: "
                + "[LOGM-0001] Engine System::swcoordadmin does not support log management",
                Node.run("display logging enginename=System::swcoordadmin").failure());
        assertTrue(Node.run("display logging enginename=A loggername=no.such.logger").failure()
                .contains("Engine A failed: [LOGM-0002] Engine A has no logger no.such.logger"));
    }

    @Test
    void setChangesTheLevelAndResetPutsTheConfiguredLevelBack() {
        Target set = Node.run("set logging loggername=level.test level=DEBUG");
        assertNull(set.failure());
        // set reports four columns per engine, with Old Level before New Level.
        assertEquals(List.of("Engine", "Logger", "Old Level", "New Level"), set.columns());
        assertEquals(Set.of("A", "System::administration"), engines(set));
        // Only row 0 is checked, which is enough because level.test starts at INFO in every
        // engine, so any engine's row reads INFO then DEBUG.
        assertArrayEquals(new String[] { "INFO", "DEBUG" },
                new String[] { set.rows().get(0)[2], set.rows().get(0)[3] });
        assertArrayEquals(new String[] { "A", "level.test", "DEBUG" },
                Node.run("display logging enginename=A loggername=level.test").rows().get(0));

        // reset on A alone returns A, level.test, DEBUG, INFO (old then new), and the
        // administration engine keeps DEBUG afterwards.
        Target reset = Node.run("reset logging enginename=A loggername=level.test");
        assertNull(reset.failure());
        assertArrayEquals(new String[] { "A", "level.test", "DEBUG", "INFO" }, reset.rows().get(0));
        assertArrayEquals(new String[] { "A", "level.test", "INFO" },
                Node.run("display logging enginename=A loggername=level.test").rows().get(0));
        assertArrayEquals(new String[] { "System::administration", "level.test", "DEBUG" },
                Node.run("display logging enginename=System::administration loggername=level.test").rows().get(0));
    }

    @Test
    void setRefusesBadParameterCombinations() throws Exception {
        String configuration = Node.file("c.xml", "<configuration/>").toString();
        // Each bad combination has its own message: level and loggername require each other, one
        // of loggername or configuration is required, the two cannot be used together, and format
        // requires configuration.
        assertEquals("Command failed: Parameter loggername is required with parameter level",
                Node.run("set logging level=DEBUG").failure());
        assertEquals("Command failed: Parameter level is required with parameter loggername",
                Node.run("set logging loggername=x").failure());
        assertEquals("Command failed: One of the parameters loggername or configuration is required",
                Node.run("set logging").failure());
        assertEquals("Command failed: Parameters loggername and configuration cannot be used together",
                Node.run("set logging loggername=x level=INFO configuration=" + configuration).failure());
        assertEquals("Command failed: Parameter configuration is required with parameter format",
                Node.run("set logging loggername=x level=INFO format=xml").failure());
    }

    @Test
    void testMakesTheEngineLogTheMessage() {
        PrintStream console = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The logged line is expected on standard output, so output is captured while the command
        // runs, and finally restores the console even if run throws.
        System.setOut(new PrintStream(captured, true));
        Target target;
        try {
            target = Node.run("test logging enginename=A logger=test.logger message=\"hello engine\" level=INFO");
        } finally {
            System.setOut(console);
        }
        assertNull(target.failure());
        // Expected line layout: engine, level padded to five characters ("INFO" followed by two
        // blanks), logger, a dash, then the message.
        assertTrue(captured.toString().contains(" A INFO  test.logger - hello engine"), captured.toString());

        assertEquals("Command failed: Engine B is not running",
                Node.run("test logging enginename=B logger=l message=m level=INFO").failure());
        assertEquals("Command failed: Engine Z does not exist",
                Node.run("test logging enginename=Z logger=l message=m level=INFO").failure());
        // LOUD is not a level; the test requires only a non-null, non-empty failure, not a
        // particular text.
        assertFalse(Node.run("test logging enginename=A logger=l message=m level=LOUD").failure().isEmpty());
    }
}
