/*
 * Replacement for the node's logging runtime manager: the work is handed on to Logback. It keeps
 * one LoggerContext per engine that supports log management, the local engine (Logback's own
 * context) and each application engine, configured from the base configuration and the user
 * configuration stored in the engine's data area.
 */
package com.tibco.ep.dtm.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.gaffer.GafferConfigurator;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.status.Status;
import com.tibco.ep.dtm.tunable.EngineAPI;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

public class LoggingManager {
    private static final LoggingManager MANAGER = new LoggingManager();
    private static final String XML = "xml";
    private static final String GROOVY = "groovy";
    private static final String USER_CONFIGURATION = "user-logback.";

    private final Map<String, LoggerContext> contexts = new HashMap<>();
    private final Map<String, Map<String, Level>> configuredLevels = new HashMap<>();

    public static LoggingManager getManager() {
        return MANAGER;
    }

    /** Makes an engine name safe as a folder name. */
    public static String sanitizeEngineName(String engineName) {
        return engineName.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** The engine's logging context, configured on first use. */
    public synchronized LoggerContext getLoggerContext(String engineName) throws LoggingException {
        LoggerContext context = contexts.get(engineName);
        if (context == null) {
            boolean local = isLocal(engineName);
            if (!local && !EngineAPI.getEngines().contains("application::" + engineName)) {
                throw new LoggingException(
                        MessageFormat.format(LoggingMessageBundle.LOGGING_MANAGER_NO_SUCH_ENGINE, engineName));
            }
            context = local ? (LoggerContext) LoggerFactory.getILoggerFactory() : new LoggerContext();
            context.setName(engineName);
            contexts.put(engineName, context);
            reload(engineName);
        }
        return context;
    }

    /** Effective levels of one logger, or of every logger of the engine when loggerName is null. */
    public Map<String, String> getLogLevel(String engineName, String loggerName) throws LoggingException {
        LoggerContext context = getLoggerContext(engineName);
        Map<String, String> levels = new HashMap<>();
        if (loggerName == null) {
            for (Logger logger : context.getLoggerList()) {
                levels.put(logger.getName(), logger.getEffectiveLevel().toString());
            }
        } else {
            levels.put(loggerName, existingLogger(engineName, loggerName).getEffectiveLevel().toString());
        }
        return levels;
    }

    /** Sets the logger's level and returns its effective level before. */
    public String setLogLevel(String engineName, String loggerName, String level) throws LoggingException {
        Level newLevel = toLevel(level);
        Logger logger = getLoggerContext(engineName).getLogger(loggerName);
        String oldLevel = logger.getEffectiveLevel().toString();
        logger.setLevel(newLevel);
        return oldLevel;
    }

    /** Puts the logger back on the level its configuration gives; returns {before, now}. */
    public synchronized String[] resetLogLevel(String engineName, String loggerName) throws LoggingException {
        Logger logger = existingLogger(engineName, loggerName);
        String before = logger.getEffectiveLevel().toString();
        logger.setLevel(configuredLevels.get(engineName).get(logger.getName()));
        return new String[] { before, logger.getEffectiveLevel().toString() };
    }

    public void testLogging(String engineName, String loggerName, String message, String level)
            throws LoggingException {
        Level logLevel = toLevel(level);
        getLoggerContext(engineName).getLogger(loggerName).log(null, LoggingManager.class.getName(),
                Level.toLocationAwareLoggerInteger(logLevel), message, null, null);
    }

    /** Runs the configuration on a scratch context; returns its errors, or null when there are none. */
    public String validateAdminLogbackConfig(String engineName, String config, String format)
            throws LoggingException {
        getLoggerContext(engineName);
        LoggerContext scratch = new LoggerContext();
        scratch.setName(engineName);
        String failure = null;
        try {
            configure(scratch, config, format);
        } catch (LoggingException e) {
            throw e;
        } catch (Exception e) {
            failure = LoggingHelpers.throwableToString(e, true, null);
        } finally {
            scratch.stop();
        }
        // the configurators report what went wrong as error statuses, which say more than an exception
        List<String> errors = new ArrayList<>();
        for (Status status : scratch.getStatusManager().getCopyOfStatusList()) {
            if (status.getLevel() == Status.ERROR) {
                errors.add(status.getThrowable() == null ? status.getMessage()
                        : status.getMessage() + ": " + status.getThrowable().getMessage());
            }
        }
        if (errors.isEmpty() && failure != null) {
            errors.add(failure);
        }
        return errors.isEmpty() ? null : String.join("; ", errors).replaceAll("\\s*\\R\\s*", " ");
    }

    /** Stores the user configuration in the engine's data area, replacing any stored before. */
    public void setAdminLogbackConfig(Path dataArea, String engineName, String config, String format)
            throws LoggingException {
        String suffix = format == null ? XML : format;
        checkFormat(suffix);
        try {
            resetAdminLogbackConfig(dataArea, engineName);
            Files.createDirectories(dataArea);
            Files.write(dataArea.resolve(USER_CONFIGURATION + suffix), config.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw configurationError(engineName, e);
        }
    }

    public void resetAdminLogbackConfig(Path dataArea, String engineName) throws LoggingException {
        try {
            Files.deleteIfExists(dataArea.resolve(USER_CONFIGURATION + XML));
            Files.deleteIfExists(dataArea.resolve(USER_CONFIGURATION + GROOVY));
        } catch (IOException e) {
            throw configurationError(engineName, e);
        }
    }

    public String getCurrentLogbackConfig(Path dataArea, String engineName) throws LoggingException {
        Path stored = storedConfiguration(dataArea);
        if (stored == null) {
            throw new LoggingException(
                    MessageFormat.format(LoggingMessageBundle.LOGGING_MANAGER_NO_CONFIGURATION, engineName));
        }
        try {
            return Files.readString(stored, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw configurationError(engineName, e);
        }
    }

    public void reinitLoggingAfterAdminSet(String engineName) throws LoggingException {
        reinit(engineName);
    }

    public void reinitLoggingAfterAdminReset(String engineName) throws LoggingException {
        reinit(engineName);
    }

    private synchronized void reinit(String engineName) throws LoggingException {
        if (contexts.containsKey(engineName)) {
            reload(engineName);
        } else {
            getLoggerContext(engineName); // configures it on first use
        }
    }

    /** Configures the engine's context anew: base configuration, then the stored user configuration. */
    private void reload(String engineName) throws LoggingException {
        LoggerContext context = contexts.get(engineName);
        context.reset();
        JoranConfigurator base = new JoranConfigurator();
        base.setContext(context);
        try {
            base.doConfigure(LoggingManager.class.getResource("base-logback.xml"));
            Path stored = storedConfiguration(dataArea(engineName));
            if (stored != null) {
                String name = stored.getFileName().toString();
                configure(context, Files.readString(stored, StandardCharsets.UTF_8),
                        name.substring(name.lastIndexOf('.') + 1));
            }
        } catch (Exception e) {
            throw configurationError(engineName, e);
        }
        Map<String, Level> levels = new HashMap<>();
        for (Logger logger : context.getLoggerList()) {
            levels.put(logger.getName(), logger.getLevel());
        }
        configuredLevels.put(engineName, levels);
    }

    private static void configure(LoggerContext context, String config, String format) throws Exception {
        String configFormat = format == null ? XML : format;
        checkFormat(configFormat);
        if (configFormat.equals(GROOVY)) {
            new GafferConfigurator(context).run(config);
        } else {
            JoranConfigurator configurator = new JoranConfigurator();
            configurator.setContext(context);
            configurator.doConfigure(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));
        }
    }

    private static void checkFormat(String format) throws LoggingException {
        if (!format.equals(XML) && !format.equals(GROOVY)) {
            throw new LoggingException(MessageFormat.format(LoggingMessageBundle.LOGGING_MANAGER_INVALID_FORMAT, format));
        }
    }

    private static Path storedConfiguration(Path dataArea) {
        for (String format : new String[] { XML, GROOVY }) {
            Path stored = dataArea.resolve(USER_CONFIGURATION + format);
            if (Files.isRegularFile(stored)) {
                return stored;
            }
        }
        return null;
    }

    /** The data area of an engine that supports log management, laid out as the node lays it out. */
    private static Path dataArea(String engineName) {
        return Paths.get(System.getProperty("com.tibco.ep.dtm.nodeInstallDirectory"),
                isLocal(engineName) ? "system" : "application",
                "engines", sanitizeEngineName(engineName)).toAbsolutePath().normalize();
    }

    /** True for the engine this JVM is. */
    private static boolean isLocal(String engineName) {
        return engineName.equals(System.getProperty("com.kabira.platform.engine.name"));
    }

    private Logger existingLogger(String engineName, String loggerName) throws LoggingException {
        Logger logger = getLoggerContext(engineName).exists(loggerName);
        if (logger == null) {
            throw new LoggingException(
                    MessageFormat.format(LoggingMessageBundle.LOGGING_MANAGER_NO_SUCH_LOGGER, engineName, loggerName));
        }
        return logger;
    }

    private static Level toLevel(String level) throws LoggingException {
        Level logLevel = Level.toLevel(level, null);
        if (logLevel == null) {
            throw new LoggingException(MessageFormat.format(LoggingMessageBundle.LOGGING_MANAGER_INVALID_LEVEL, level));
        }
        return logLevel;
    }

    private static LoggingException configurationError(String engineName, Exception e) {
        return new LoggingException(MessageFormat.format(LoggingMessageBundle.LOGGING_MANAGER_CONFIGURATION_ERROR,
                engineName, LoggingHelpers.throwableToString(e, true, null)), e);
    }
}
