package com.tibco.ep.dtm.administration.logging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens and listens on a local server socket and reports any received messages to the
 * provided log message output sink {@code logMessageSink}.
 */
class LogTailer implements Runnable {
    /**
     * Errors are passed to logMessageSink. This logger is used only for debug tracing.
     */
    private final Logger logger = LoggerFactory.getLogger(LogTailer.class);
    //
    // The mechanism that outputs received log messages.
    //
    private final LogMessageSink logMessageSink;
    //
    // The server socket that the log tail client connects to.
    //
    private ServerSocket serverSocket;
    //
    // This flag indicates whether the listener is still running.
    //
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    //
    // The accepted client sockets, closed at shutdown.
    //
    private final List<Socket> clientSockets = new CopyOnWriteArrayList<>();

    /**
     * A mechanism to stream log messages to a log tail client app or custom project log tailing feature.
     */
    interface LogMessageSink {
        /**
         * Process a received log message.
         *
         * @param logMessage the log message to output
         */
        void streamLogMessage(final String logMessage);

        /**
         * Process an exception thrown while attempting to open and stream log messages to a socket.
         *
         * @param errorMessage descriptive message about the exception that was thrown
         */
        void logTailError(String errorMessage);
    }

    /**
     * Creates a log message listener using {@code logMessageSink} for outputting received messages.
     *
     * @param logMessageSink the mechanism used to reported received messages.
     */
    LogTailer(LogMessageSink logMessageSink) {
        // The sink is called from every reader thread, so calls can arrive concurrently.
        this.logMessageSink = logMessageSink;
    }

    /**
     * Starts the listener by creating a server socket on a free loopback port.
     * Once created, this listener accepts client connections on that socket and
     * routes any log messages received while connected to the provided {@code logMessageSink}.
     *
     * @return the port that the server socket is being listened to for connections and log messages.
     * @throws IOException In the event a listening socket could not be created. This would indicate a
     *                     bigger problem with the environment such as unavailable sockets or some other
     *                     reason as to why a socket couldn't be opened.
     */
    int startListener()
            throws IOException {
        //
        // Create a local host server socket to listen
        // for connections from the log tail client for
        // the duration of a log tailing session.
        //
        // Port 0 lets the system pick a free port.
        //
        serverSocket = new ServerSocket(0, 0,
                InetAddress.getLoopbackAddress());
        // period of time the accept will wait before timing out
        serverSocket.setSoTimeout(500);
        // Set before the thread starts, so the accept loop does not exit on its first check.
        isRunning.set(true);

        // fired and forgotten
        new Thread(this).start();
        //
        // Once started, we will return the port
        // that the listener is listening on to
        // anyone wanting to connect to stream us
        // log messages.
        //
        return serverSocket.getLocalPort();
    }

    /**
     * Notifies this listener to shutdown.
     */
    void shutdown() {
        // Takes effect within about the 500 ms accept timeout for the listener. Closing the
        // accepted sockets ends their readers, even those of idle clients.
        isRunning.set(false);
        for (Socket clientSocket : clientSockets) {
            try {
                clientSocket.close();
            } catch (IOException ex) {
                // already closed
            }
        }
    }

    @Override
    public void run() {
        // serverSocket is assigned before Thread.start in startListener, so this thread sees the
        // assigned socket.
        logger.debug("LogTailer listener thread running on port {}", serverSocket.getLocalPort());
        //
        // Accept connections until shutdown, handing each connection to a
        // reader thread that streams its messages to the sink. The server
        // socket is closed when the loop ends.
        //
        try (ServerSocket listenSocket = serverSocket) {
            // Each pass blocks in accept for at most 500 ms, then rechecks the flag.
            while (isRunning.get()) {
                try {
                    final Socket clientSocket = listenSocket.accept();
                    logger.debug("LogTailer server thread accepted a connection");
                    // Closing the server socket does not close sockets that were already accepted,
                    // so shutdown closes them.
                    clientSockets.add(clientSocket);
                    new Thread(new SocketReader(clientSocket)).start();
                    // fired and forgotten
                } catch (SocketTimeoutException ex) {
                    // We ignore this since we are polling
                    // accept so we can see if we are done.
                }
            }
        } catch (IOException ex) {
            // getMessage may be null. An IOException from accept ends the loop and closes the
            // server socket.
            logMessageSink.logTailError(ex.getMessage());
        }
    }

    /**
     * Simple runnable that reads lines from the provided socket until
     * the flag {@code isRunning} is false or the client disconnects.
     */
    class SocketReader implements Runnable {

        /**
         * Owned by this reader, and closed when run ends.
         */
        private final Socket messagesInSocket;

        SocketReader(Socket socket) {
            messagesInSocket = socket;
        }

        public void run() {
            // Bytes are decoded with the platform default charset because no charset is given.
            try (Socket clientSocket = messagesInSocket) {
                // single threaded, so using buffered reader should be fine
                final BufferedReader in = new BufferedReader(
                        new InputStreamReader(clientSocket.getInputStream()));
                // A reader blocked in readLine ends when a line arrives, the client disconnects or
                // shutdown closes the socket.
                while (isRunning.get()) {
                    // while connected to the client, read lines, and log those lines.
                    final String line = in.readLine();
                    if (line == null) {
                        // client closed the connection
                        break;
                    }
                    logMessageSink.streamLogMessage(line);
                }
            } catch (IOException ex) {
                // ignore the exception when shutdown closed the socket; report any other
                if (isRunning.get()) {
                    logMessageSink.logTailError(ex.getMessage());
                }
            }
        }
    }

}
