/*
 * Covers tail logging, a streaming command. It is expected to add a logtail- appender ending in
 * :port to the root logger of each running engine, to keep a PendingLogTail for stopped B, to
 * return logged lines as status lines, and to remove all of this when the count is reached or the
 * client goes away. The tests look at appenders through LoggingManager and at pending tails
 * through reflection, and they poll because lines arrive after run returns. The last test swaps
 * the add-appender directed target to make the second engine fail, then checks the first engine's
 * appender was removed.
 */
package com.tibco.ep.dtm.administration.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.management.NodeShell;
import com.kabira.platform.management.Target;
import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;
import com.tibco.ep.dtm.logging.LoggingManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TailCommandTest {

    @BeforeAll
    static void startNode() throws Exception {
        Node.start();
    }

    /** The log tail appenders attached to the engine's root logger. */
    private static List<String> tailAppenders(String engine) throws Exception {
        List<String> names = new ArrayList<>();
        LoggingManager.getManager().getLoggerContext(engine).getLogger(Logger.ROOT_LOGGER_NAME)
                .iteratorForAppenders().forEachRemaining(appender -> names.add(appender.getName()));
        // Drops the root logger's other appenders; tail appenders are recognised by the logtail-
        // prefix.
        names.removeIf(name -> !name.startsWith("logtail-"));
        return names;
    }

    private static void awaitFinished(Target target) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart (about 5 seconds), then fails if the command still
        // has not finished.
        for (int i = 0; i < 100 && !target.isFinished(); i++) {
            Thread.sleep(50);
        }
        assertTrue(target.isFinished());
    }

    private static void awaitClosed(int port) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            // Tries to connect every 50 ms, up to 40 tries (about 2 seconds), and returns as soon
            // as a connection is refused. If the port is still open after that, the final
            // assertThrows fails the test.
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                Thread.sleep(50);
            } catch (IOException closed) {
                return;
            }
        }
        assertThrows(IOException.class, () -> new Socket(InetAddress.getLoopbackAddress(), port).close());
    }

    @Test
    void tailStreamsTheEnginesLinesUntilTheCountIsReached() throws Exception {
        Target tail = Node.run("tail logging count=2");
        assertNull(tail.failure());
        List<String> appenders = tailAppenders("A");
        assertEquals(1, appenders.size());
        assertEquals(1, tailAppenders("System::administration").size());
        // pendingLogTails is private, so it is read by reflection; copying the list keeps the
        // entries for the later checks whatever happens to the field's own list.
        Field pending = LoggingDTMCommandTarget.class.getDeclaredField("pendingLogTails");
        pending.setAccessible(true);
        List<?> pendingTails = new ArrayList<>((List<?>) pending.get(tail));
        assertEquals(1, pendingTails.size());
        // Stopped engine B cannot take an appender, so it gets a pending tail instead.
        assertEquals("B", ((PendingLogTail) pendingTails.get(0)).engineName);

        // Two lines fill count=2, after which the tail must finish on its own.
        Node.run("test logging enginename=A logger=tail.logger message=\"first line\" level=INFO");
        Node.run("test logging enginename=A logger=tail.logger message=\"second line\" level=WARN");
        awaitFinished(tail);

        assertNull(tail.failure());
        assertEquals(List.of("A INFO tail.logger - first line", "A WARN tail.logger - second line"),
                tail.statusLines());
        // Finishing must remove the appenders from both engines and delete B's pending tail.
        assertTrue(tailAppenders("A").isEmpty());
        assertTrue(tailAppenders("System::administration").isEmpty());
        assertTrue(ManagedObject.isEmpty(pendingTails.get(0)));
        // A line logged after the end must not reach the finished tail.
        Node.run("test logging enginename=A logger=tail.logger message=\"third line\" level=INFO");
        assertEquals(2, tail.statusLines().size());
        String appender = appenders.get(0);
        // The port is the text after the last colon of the appender name; for example, a name
        // ending in :40123 gives port 40123, which must stop accepting connections.
        awaitClosed(Integer.parseInt(appender.substring(appender.lastIndexOf(':') + 1)));
    }

    @Test
    void aTailWithoutCountEndsWhenTheClientGoesAway() throws Exception {
        // Without count, the tail stays open after its line and ends only when the node
        // disconnects it.
        Target tail = Node.run("tail logging enginename=A");
        Node.run("test logging enginename=A logger=tail.logger message=\"only line\" level=INFO");
        // The line arrives after run returns, so this polls for up to about 5 seconds.
        for (int i = 0; i < 100 && tail.statusLines().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(List.of("A INFO tail.logger - only line"), tail.statusLines());
        assertFalse(tail.isFinished());

        // NodeShell.stop disconnects and deletes unfinished commands, and restarting the node
        // brings the logging target back for later tests.
        NodeShell.stop();
        Node.start();
        assertTrue(tailAppenders("A").isEmpty());
        assertTrue(ManagedObject.isEmpty(tail));
    }

    @Test
    void badTailsAreRefusedAndANewTailStartsAfterThem() throws Exception {
        // count must be positive, so 0 and -1 are both refused.
        assertEquals("Command failed: Value 0 is not valid for parameter count",
                Node.run("tail logging count=0").failure());
        assertEquals("Command failed: Value -1 is not valid for parameter count",
                Node.run("tail logging count=-1").failure());
        assertEquals("Command failed: Engine Z does not exist", Node.run("tail logging enginename=Z").failure());

        // the engine after the first one that took its appender fails: the appenders added are removed
        AddLogTailAppenderDirectedTarget add = new AddLogTailAppenderDirectedTarget();
        // This subclass is created under the add-appender operation name so that it handles the
        // tail's appender requests. It adds the appender for the first engine it is called for and
        // throws for the next.
        new LoggingDirectedTarget(AddLogTailAppenderDirectedTarget.ADD_LOG_TAIL_APPENDER_OPERATION_NAME) {
            private boolean added;

            @Override
            public DirectedTargetParameter directedMethod(DirectedTargetParameter parameters) throws Exception {
                if (added) {
                    throw new IllegalStateException("engine went down");
                }
                DirectedTargetParameter result = add.directedMethod(parameters);
                added = true;
                return result;
            }
        };
        try {
            // The whole tail fails with the second engine's message, and the appender already
            // added on the first engine must then be removed.
            String failure = Node.run("tail logging").failure();
            assertTrue(failure.endsWith(": engine went down"), failure);
        } finally {
            // Creating a normal directed target again in finally lets later tests add appenders as
            // usual.
            new AddLogTailAppenderDirectedTarget();
        }
        assertTrue(tailAppenders("A").isEmpty());
        assertTrue(tailAppenders("System::administration").isEmpty());

        // A tail started after the failed one must still work: one ERROR line fills count=1.
        Target tail = Node.run("tail logging enginename=A count=1");
        Node.run("test logging enginename=A logger=tail.logger message=again level=ERROR");
        awaitFinished(tail);
        assertEquals(List.of("A ERROR tail.logger - again"), tail.statusLines());
    }
}
