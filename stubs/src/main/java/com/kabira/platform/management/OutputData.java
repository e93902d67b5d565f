/*
 * Stand-in for the node runtime's command output data (the host program is not here): what a
 * command writes to it goes to a client-side file once the command has completed.
 */
package com.kabira.platform.management;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class OutputData {
    private final Path clientFile;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    OutputData(Path clientFile) {
        this.clientFile = clientFile;
    }

    public OutputStream outputStream() {
        return data;
    }

    void save() throws IOException {
        Files.write(clientFile, data.toByteArray());
    }
}
