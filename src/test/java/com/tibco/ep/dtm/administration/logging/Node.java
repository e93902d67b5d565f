package com.tibco.ep.dtm.administration.logging;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.kabira.platform.management.NodeShell;
import com.kabira.platform.management.Target;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The node stand-in shared by the tests: engines A (started), B (stopped) and the system engine
 * swcoordadmin, with the logging component started through LoggingNotifier.
 */
final class Node {
    private static Path installDirectory;

    private Node() {
    }

    static synchronized void start() throws Exception {
        if (installDirectory == null) {
            installDirectory = Files.createTempDirectory("node");
            System.setProperty(NodeShell.INSTALL_DIRECTORY_PROPERTY, installDirectory.toString());
            NodeShell.boot("application::A", "application::B=Stopped", "System::swcoordadmin");
        }
        if (Target.registered("logging") == null) {
            NodeShell.start(new LoggingNotifier());
        }
    }

    static Path installDirectory() {
        return installDirectory;
    }

    /** Runs a command line through the registered target, as the node shell does. */
    static Target run(String line) {
        Target target = NodeShell.execute(line);
        assertNotNull(target, line);
        return target;
    }

    static Path file(String name, String text) throws Exception {
        return Files.writeString(Files.createTempDirectory("client").resolve(name), text);
    }

    static Path clientFile(String name) throws Exception {
        return Paths.get(Files.createTempDirectory("client").toString(), name);
    }
}
