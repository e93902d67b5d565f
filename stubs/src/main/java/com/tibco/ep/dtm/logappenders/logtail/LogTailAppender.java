/*
 * Replacement for the node's log tail appender: a Logback appender that connects to a loopback
 * port and writes one line per event of its engine (engine, level, logger, message).
 */
package com.tibco.ep.dtm.logappenders.logtail;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import com.tibco.ep.dtm.logging.LoggingException;
import com.tibco.ep.dtm.logging.LoggingManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LogTailAppender extends AppenderBase<ILoggingEvent> {
    private static final Map<String, LogTailAppender> INSTALLED = new ConcurrentHashMap<>();

    private final String engineName;
    private final int port;
    private final LoggerContext engineContext;
    private Socket socket;
    private Writer writer;

    public LogTailAppender(String name, String engineName, int port) throws LoggingException {
        this.engineName = engineName;
        this.port = port;
        this.engineContext = LoggingManager.getManager().getLoggerContext(engineName);
        setName(name);
        setContext(engineContext);
    }

    /** Connects to the listener; a failed connection is thrown. */
    @Override
    public void start() {
        try {
            socket = new Socket(InetAddress.getLoopbackAddress(), port);
            writer = new OutputStreamWriter(socket.getOutputStream(), Charset.defaultCharset());
        } catch (IOException e) {
            throw new UncheckedIOException("Log tail appender " + getName() + " cannot connect to port " + port, e);
        }
        super.start();
    }

    /** Attaches this appender to its engine's root logger. */
    public void install() {
        INSTALLED.put(getName(), this);
        engineContext.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(this);
    }

    /** Detaches and stops the named appender and closes its connection. */
    public static void uninstall(String name) {
        LogTailAppender appender = INSTALLED.remove(name);
        if (appender == null) {
            return;
        }
        appender.engineContext.getLogger(Logger.ROOT_LOGGER_NAME).detachAppender(appender);
        appender.stop();
        try {
            appender.socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    @Override
    protected void append(ILoggingEvent event) {
        try {
            writer.write(engineName + " " + event.getLevel() + " " + event.getLoggerName() + " - "
                    + event.getFormattedMessage() + System.lineSeparator());
            writer.flush();
        } catch (IOException e) {
            addError("Log tail appender " + getName() + " lost its connection", e);
            stop();
        }
    }
}
