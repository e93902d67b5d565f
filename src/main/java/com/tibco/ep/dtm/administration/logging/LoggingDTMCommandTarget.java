/*
 * Lets an administrator export, display, set, reset and tail the logging configuration of one
 * named engine or of every engine that EngineAPI reports. Each command first resolves names into
 * EngineInfo records, which hold a configuration folder, the engine that receives directed calls,
 * and that engine's state. It then edits configuration files through LoggingManager, or sends a
 * DirectedTarget call with a managed parameter object that is deleted afterward. Per-engine
 * failures go into one buffer through addError, become one LoggingException and reach
 * commandFailed; success ends with commandComplete. Tailing keeps state across transactions: a
 * LogTailer listener, the appenders added so far, and PendingLogTail entries for stopped engines,
 * all released by tailCleanup.
 */
package com.tibco.ep.dtm.administration.logging;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.ktvmadmin.engine.EngineRecord;
import com.kabira.platform.ktvmadmin.engine.State;
import com.kabira.platform.management.ColumnInfo;
import com.kabira.platform.management.Command;
import com.kabira.platform.management.ManagedEntity;
import com.kabira.platform.management.ManagementTarget;
import com.kabira.platform.management.OutputData;
import com.kabira.platform.management.Parameter;
import com.kabira.platform.management.Target;
import com.kabira.platform.management.TargetError;
import com.tibco.ep.dtm.dispatch.DirectedTarget;
import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;
import com.tibco.ep.dtm.logging.LoggingException;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.dtm.logging.LoggingManager;
import com.tibco.ep.dtm.logging.MessageBundle;
import com.tibco.ep.dtm.management.ColumnType;
import com.tibco.ep.dtm.tunable.EngineAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DTM management command target for the logging facility. This command target provides commands, <br>
 * targeted at all or individual engines, to manage the engines' Logback configuration.
 */
@ManagementTarget(
        name=LoggingDTMCommandTarget.LOGGING_TARGET_NAME,
        description="Manage engine Logback logging configurations.",
        managedEntities=ManagedEntity.ENGINE)
public class LoggingDTMCommandTarget extends Target implements LogTailer.LogMessageSink {

    /**
     * Levels accepted by the set command's level parameter; set passes the constant's name (for
     * example "DEBUG") to the engine as the level string.
     */
    public enum LogLevel {
        ERROR,
        WARN,
        INFO,
        DEBUG,
        TRACE
    }

    /**
     * Lower-case names that set passes as the format string to validation and to LoggingManager;
     * when the client omits the format, set passes null instead.
     */
    public enum ConfigFormat {
        groovy,
        xml
    }

    static final String LOGGING_TARGET_NAME = "logging";

    /**
     * Text such as "java.lang.RuntimeException: " built from the class name; cleanupException
     * strips it from the front of error messages.
     */
    private static final String RUNTIME_EXCEPTION_PREFIX = RuntimeException.class.getName() + ": ";
    /**
     * Folder names that getEngineInfo joins under the node install directory: application engines
     * use application/engines/<name>, system engines use system/engines/<name>.
     */
    private static final String APPLICATION_FOLDER = "application";
    private static final String ENGINES_FOLDER = "engines";
    private static final String SYSTEM_FOLDER = "system";
    /**
     * Name of the engine this code runs in, read once at class load; checkPendingLogTail uses it
     * to find the pending tails that target this engine.
     */
    private static final String ENGINE_NAME = System.getProperty("com.kabira.platform.engine.name");
    /**
     * Sentinel stored in tailMessageCount when no count is given; streamLogMessage never
     * decrements it, so the tail runs until it is disconnected or fails.
     */
    private static final int TAIL_MESSAGE_COUNT_UNLIMITED = -1;

    /**
     * Listener that receives tailed messages; it is non-null only while a tail is active, and
     * every cleanup path sets it back to null so the assertion in tail holds next time.
     */
    @ByReference
    private LogTailer logTailer = null;
    /**
     * Each entry pairs an appender name with the engine that received the addLogTailAppender call,
     * so that cleanupLogTailAppenders can send the removal to that same engine.
     */
    @ByReference
    private ArrayList<AppenderInfo> logTailAppenders = null; // this refers to appenders active since the tail command
                                                             // was sent
    @ByReference
    private ArrayList<PendingLogTail> pendingLogTails = null; // this keeps track of tails waiting for a stopped engine
                                                              // to start

    private int tailMessageCount;

    /**
     * Used for debug traces and for warnings in cleanup and pending-tail paths, where a failure
     * must not abort the surrounding work.
     */
    private static final Logger logger = LoggerFactory.getLogger(LoggingDTMCommandTarget.class);

    /**
     * Export Logback configuration for the specified set of engines
     * 
     * @param engineName engine name, null means all engines
     * @param outputData output data
     */
    @Command(description="Export current user-defined logging configuration.")
    public void export(
            @Parameter(
                    name="enginename",
                    description="Engine name",
                    required=true)
            String engineName,
            @Parameter(
                    name="file",
                    description="Client-side file for the exported data",
                    required=true)
            OutputData outputData) throws TargetError {
        // The engine map is built with mustBeRunning false because the configuration is read from
        // each engine's data area on disk, not from the engine itself; stopped engines are
        // therefore exported too.
        try {
            StringBuilder errorBuffer = new StringBuilder();
            for (Entry<String, EngineInfo> ent : getEngineMap(engineName, false).entrySet()) {
                String currentEngineName = ent.getKey();
                EngineInfo engineInfo = ent.getValue();
                try {
                    // With several engines, each configuration is written to the same output
                    // stream, one after another, with nothing between them.
                    String currentConfig = LoggingManager.getManager().getCurrentLogbackConfig(engineInfo.getDataArea(),
                            currentEngineName);
                    // getBytes uses the platform default charset.
                    outputData.outputStream().write(currentConfig.getBytes());
                } catch (LoggingException e) {
                    // Both failure kinds are collected rather than thrown, so the remaining
                    // engines are still exported.
                    addError(errorBuffer, (engineName != null), currentEngineName, engineInfo, e);
                } catch (IOException ex) {
                    addError(errorBuffer, (engineName != null), currentEngineName, engineInfo, ex);
                }
            }
            // Errors are raised only after every engine has been tried, so the output of the
            // engines that succeeded has already been written when the command fails.
            if (errorBuffer.length() > 0) {
                throw new LoggingException(errorBuffer.toString());
            }
            commandComplete();
        } catch (Exception e) {
            commandFailed(MessageFormat.format(LoggingMessageBundle.LOGGING_COMMAND_ERROR,
                    LoggingHelpers.throwableToString(e, true, null)));
        }
    }

    /**
     * display all or selected loggers for a set of engines
     * 
     * @param engineName selected engine, null means all the engines
     * @param loggerName selected logger, null means all the loggers
     */
    @Command(description="Display log levels.")
    public void display(
            @Parameter(
                    name="enginename",
                    description="Engine name",
                    required=false)
            String engineName,
            @Parameter(
                    name="loggername",
                    description="Logger name",
                    required=false)
            String loggerName) throws TargetError {
        // Unlike export, this passes mustBeRunning true: a named engine that is stopped fails at
        // once, while in the all-engines case stopped engines are skipped one by one below.
        try {
            // Columns must be defined before addRow is called for the first row.
            setColumns();
            StringBuilder errorBuffer = new StringBuilder();
            for (Entry<String, EngineInfo> ent : getEngineMap(engineName, true).entrySet()) {
                String currentEngineName = ent.getKey();
                EngineInfo engineInfo = ent.getValue();
                if (!engineInfo.isRunning()) {
                    // skip stopped engines
                    continue;
                }
                // A fresh managed parameter is created for each engine and deleted in the finally
                // block, whether or not the call succeeds.
                GetLogLevelParameter getLogLevelParams = new GetLogLevelParameter();
                getLogLevelParams.engineName = currentEngineName;
                getLogLevelParams.loggerName = loggerName;
                DirectedTargetParameter returnValue = null;
                try {
                    // The call goes to the engine's directed target, which for a system engine is
                    // the administration engine; the parameter carries the real engine name so
                    // that the receiver can tell which engine is meant.
                    returnValue = DirectedTarget.invoke(LoggingDirectedTarget.getDirectedTargetName("getLogLevel"),
                            engineInfo.getDirectedTargetEngineName(), getLogLevelParams);
                    // This check runs only when assertions are enabled; without them, a wrong
                    // return type fails at the cast below with a ClassCastException, which the
                    // catch below collects as an error.
                    assert (returnValue instanceof GetLogLevelReturn) : MessageFormat
                            .format(LoggingMessageBundle.LOGGING_DIRECTED_TARGET_BAD_PARAM_TYPE,
                                    GetLogLevelReturn.class.getName(), returnValue.getClass().getName());
                    GetLogLevelReturn getLogLevelReturn = (GetLogLevelReturn) returnValue;
                    // Adds one row for each logger in the returned map, giving its engine, logger
                    // name and level.
                    for (Entry<String, String> levelEnt : getLogLevelReturn.levelMap.entrySet()) {
                        addRow(new String[] { currentEngineName, levelEnt.getKey(), levelEnt.getValue() });
                    }
                } catch (Exception e) {
                    // maybeUnwrap removes a ReflectiveOperationException wrapper, so the reported
                    // error shows the cause raised on the engine side.
                    addError(errorBuffer, (engineName != null), currentEngineName, engineInfo, maybeUnwrap(e));
                } finally {
                    // Both managed objects must be deleted explicitly; returnValue is still null
                    // when invoke threw, hence the null check.
                    ManagedObject.delete(getLogLevelParams);
                    if (returnValue != null) {
                        ManagedObject.delete(returnValue);
                    }
                }
            }
            if (errorBuffer.length() > 0) {
                throw new LoggingException(errorBuffer.toString());
            }
            commandComplete();
        } catch (Exception e) {
            commandFailed(MessageFormat.format(LoggingMessageBundle.LOGGING_COMMAND_ERROR,
                    LoggingHelpers.throwableToString(e, true, null)));
        }
    }

    /**
     * One builder is reused for all three columns; reset() clears the previous column's settings
     * before each new one. The first two columns are tied to the enginename and loggername
     * parameters as the row's unique identifier.
     */
    private void setColumns() {
        ColumnInfo.Builder builder = new ColumnInfo.Builder();
        setColumns(List.of(
            // Engine name and logger name are unique identifiers for each row
            builder.withName(LoggingMessageBundle.LOGGING_COMMAND_ENGINE_NAME_HEADING)
                    .withType(ColumnType.STRING)
                    .withUniqueIdentifierParameter("enginename").build(),
            builder.reset().withName(LoggingMessageBundle.LOGGING_COMMAND_LOGGER_NAME_HEADING)
                    .withType(ColumnType.STRING)
                    .withUniqueIdentifierParameter("loggername").build(),
            builder.reset().withName(LoggingMessageBundle.LOGGING_COMMAND_LOG_LEVEL_HEADING)
                    .withType(ColumnType.STRING).build()
        ));
    }

    /**
     * reset Logback configuration or log levels for a set of engines
     * 
     * @param engineName engine name, null means all engines
     * @param loggerName logger name, null means reset the Logback configuration
     */
    @Command(description="Reset logging configuration.")
    public void reset(
            @Parameter(
                    name="enginename",
                    description="Engine name",
                    required=false)
            String engineName,
            @Parameter(
                    name="loggername",
                    description="Logger name",
                    required=false)
            String loggerName) throws TargetError {
        // The presence of loggerName chooses the mode: a single logger level on running engines,
        // or the whole administrative configuration file on every engine.
        try {
            if (loggerName != null) {
                resetLogLevel(engineName, loggerName);
            } else {
                resetAdminLogbackConfig(engineName);
            }
            commandComplete();
        } catch (Exception e) {
            commandFailed(MessageFormat.format(LoggingMessageBundle.LOGGING_COMMAND_ERROR,
                    LoggingHelpers.throwableToString(e, true, null)));
        }
    }

    /**
     * A streaming command: on success the method returns without calling commandComplete.
     * Completion comes later from streamLogMessage when the count is reached, failure from
     * logTailError, and teardown from disconnected.
     */
    @Command(
            description="Tail log messages.",
            hasStreamingResults=true)
    public void tail(
            @Parameter(
                    name="enginename",
                    description="Engine name",
                    required=false)
            String engineName,
            @Parameter(
                    name="count",
                    description="Log message count. If not specified, run until interrupted",
                    required=false)
            Integer messageCount) throws TargetError {
        // mustBeRunning is false, so stopped engines are kept in the map and become pending tails
        // instead of failing the command.
        try {
            // get engine info
            Map<String, EngineInfo> engineMap = getEngineMap(engineName, false);
            // validate parameter
            if (messageCount == null) {
                tailMessageCount = TAIL_MESSAGE_COUNT_UNLIMITED;
            } else {
                // Zero and negative counts are rejected; this matters because streamLogMessage
                // treats a stored count of 0 as meaning the tail has already finished and drops
                // every message.
                if (messageCount <= 0) {
                    throw new LoggingException(MessageFormat.format(LoggingMessageBundle.LOGGING_COMMAND_INVALID_VALUE,
                            messageCount, "count"));
                }
                tailMessageCount = messageCount.intValue();
            }
            // New lists are made for every tail, and the cleanup paths set them back to null
            // afterward.
            logTailAppenders = new ArrayList<AppenderInfo>();
            pendingLogTails = new ArrayList<PendingLogTail>();
            assert (logTailer == null) : "logTailer already exists: " + logTailer;
            logTailer = new LogTailer(this);
            // The listener port returned here is placed in every AddLogTailAppenderParameter, both
            // for immediate and for pending tails.
            int port = logTailer.startListener();
            // start the log tailing in each appropriate engine
            StringBuilder errorBuffer = new StringBuilder();
            for (Entry<String, EngineInfo> entry : engineMap.entrySet()) {
                // The parameter is created before the running check because both branches need its
                // engine name, and the running branch also reads its appenderName after the call.
                AddLogTailAppenderParameter parameter = new AddLogTailAppenderParameter(entry.getKey(), port);
                EngineInfo engineInfo = entry.getValue();
                if (engineInfo.isRunning()) {
                    try {
                        DirectedTarget.invoke(LoggingDirectedTarget.getDirectedTargetName("addLogTailAppender"),
                                engineInfo.getDirectedTargetEngineName(), parameter);
                        // The appender is recorded only after the call succeeds, so cleanup never
                        // tries to remove an appender that was never added.
                        logTailAppenders
                                .add(new AppenderInfo(parameter.appenderName, engineInfo.getDirectedTargetEngineName()));
                    } catch (Exception e) {
                        // parameter.engineName is used here because the engine loop variable is
                        // the entry itself and no separate name variable exists in this loop.
                        addError(errorBuffer, (engineName != null), parameter.engineName, engineInfo,
                                maybeUnwrap(e));
                    } finally {
                        ManagedObject.delete(parameter);
                    }
                } else {
                    // active tailing is delayed until the engine starts
                    PendingLogTail pendingLogTail = new PendingLogTail(parameter.engineName, port);
                    // Gives the pending entry a reference back to this target, so that
                    // doPendingLogTail can later be run on it when the engine starts.
                    pendingLogTail.setCommandTarget(this);
                    // A write lock on this target is expected here because the shared
                    // pendingLogTails list is changed.
                    assert (Transaction.hasWriteLock(this));
                    pendingLogTails.add(pendingLogTail);
                    // don't need this any more
                    ManagedObject.delete(parameter);
                }
                // This check sits inside the loop, so the first engine that fails stops the loop
                // before later engines are started. The catch below then tears down the listener,
                // the appenders already added and the pending entries.
                if (errorBuffer.length() > 0) {
                    throw new LoggingException(errorBuffer.toString());
                }
            }
        } catch (Exception e) {
            // The listener may not exist yet, for example when getEngineMap or the count check
            // threw first, so it is shut down only if it was created.
            if (logTailer != null) {
                logTailer.shutdown();
                logTailer = null;
            }
            // Appenders already added on earlier engines are removed, and the pending entries are
            // deleted, so a failed tail leaves no state behind.
            cleanupLogTailAppenders();
            logTailAppenders = null;
            cleanupPendingLogTails();
            commandFailed(MessageFormat.format(LoggingMessageBundle.LOGGING_COMMAND_ERROR,
                    LoggingHelpers.throwableToString(e, true, null)));
        }
    }

    /**
     * Runs on command completion or error.
     */
    private void tailCleanup() {
        // The write lock comes first because both helpers assert it. Pending entries are deleted
        // before appenders are removed, so that checkPendingLogTail can no longer find them and
        // start new appenders; the listener is shut down last. Setting logTailer to null lets a
        // later tail pass its assertion.
        Transaction.writeLockObject(this);
        cleanupPendingLogTails();
        cleanupLogTailAppenders();
        logTailAppenders = null;
        if (logTailer != null) {
            logTailer.shutdown();
            logTailer = null;
        }
    }

    /**
     * This does nothing when the list is already null, so it can run after tail's own failure
     * cleanup and again from disconnected. Each entry is a managed object and must be deleted one
     * by one before the list is dropped.
     */
    private void cleanupPendingLogTails() {
        assert (Transaction.hasWriteLock(this));
        if (pendingLogTails != null) {
            for (PendingLogTail pending : pendingLogTails) {
                ManagedObject.delete(pending);
            }
            pendingLogTails.clear();
            pendingLogTails = null;
        }
    }

    /**
     * A failed removal is only logged as a warning, and the loop goes on, so one unreachable
     * engine does not stop removal on the others. The list is cleared but not set to null; callers
     * do that themselves.
     */
    private void cleanupLogTailAppenders() {
        assert (Transaction.hasWriteLock(this));
        if (logTailAppenders == null) {
            return;
        }
        for (AppenderInfo appenderInfo : logTailAppenders) {
            RemoveLogTailAppenderParameter parameter = new RemoveLogTailAppenderParameter();
            parameter.appenderName = appenderInfo.appenderName;
            logger.debug("Remove tail logger {} from engine {}", appenderInfo.appenderName,
                    appenderInfo.directedTargetEngineName);
            try {
                DirectedTarget.invoke(LoggingDirectedTarget.getDirectedTargetName("removeLogTailAppender"),
                        appenderInfo.directedTargetEngineName, parameter);
            } catch (Exception e) {
                logger.warn(MessageFormat.format(LoggingMessageBundle.LOGGING_COMMAND_ERROR,
                        LoggingHelpers.throwableToString(e, true, null)));
            } finally {
                ManagedObject.delete(parameter);
            }
        }
        logTailAppenders.clear();
    }

    /* package */ static void checkPendingLogTail() {
        // Needs an active transaction. It queries the ByEngineName key for PendingLogTail entries
        // whose engineName equals this engine's name and calls startup on each one that matches;
        // with no match, nothing happens.
        assert (Transaction.isActive());
        KeyManager<PendingLogTail> keyManager = new KeyManager<PendingLogTail>();
        KeyQuery<PendingLogTail> keyQuery = keyManager.createKeyQuery(PendingLogTail.class, "ByEngineName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("engineName", ENGINE_NAME);
        keyQuery.defineQuery(keyFieldValueList);
        for (PendingLogTail pendingLogTail : keyQuery.getResults(LockMode.READLOCK)) {
            pendingLogTail.startup();
        }
    }

    /* package */ void doPendingLogTail(PendingLogTail pendingLogTail) {
        // Locks this target before changing its shared lists.
        Transaction.writeLockObject(this);
        String targetEngine = pendingLogTail.engineName;
        AddLogTailAppenderParameter parameter = new AddLogTailAppenderParameter(targetEngine,
                pendingLogTail.listenerPort);
        // Matching uses ManagedObject.equals, which compares managed identity. The break right
        // after remove stops the iteration before the changed list is read again, which would
        // otherwise throw ConcurrentModificationException.
        for (PendingLogTail pending : pendingLogTails) {
            if (ManagedObject.equals(pending, pendingLogTail)) {
                pendingLogTails.remove(pending);
                break;
            }
        }
        try {
            DirectedTarget.invoke(LoggingDirectedTarget.getDirectedTargetName("addLogTailAppender"), targetEngine,
                    parameter);
            // The appender is recorded only on success, so tailCleanup later removes it from this
            // engine.
            logTailAppenders.add(new AppenderInfo(parameter.appenderName, targetEngine));
        } catch (Exception e) {
            // A failure is only logged as a warning and is not reported to the client; the tail
            // goes on for the other engines.
            Exception cleanedEx = cleanupException(e);
            logger.warn(MessageFormat.format(LoggingMessageBundle.LOGGING_COMMAND_DIRECTED_TARGET_ERROR, targetEngine), cleanedEx);
        }
        // Both the parameter and the pending entry are deleted whether or not the call succeeded,
        // so the entry is not processed again.
        ManagedObject.delete(parameter);
        ManagedObject.delete(pendingLogTail);
    }

    /**
     * Called when the client disconnects; it tears down any tail state, and when no tail was
     * active the null checks in the helpers make this a no-op.
     */
    @Override
    protected void disconnected() {
        tailCleanup();
    }

    @Override
    public void streamLogMessage(String message) {
        // Each message is handled in its own transaction so that this managed target can be
        // write-locked and its count updated.
        new Transaction("tail logging logMessage") {

            @Override
            protected void run() {
                try {
                    Transaction.writeLockObject(LoggingDTMCommandTarget.this);
                } catch (NullPointerException ex) {
                    // this can happen when the log tailer fires just after the command target is disconnected
                    assert (ManagedObject.isEmpty(LoggingDTMCommandTarget.this));
                    return;
                }
                // A count of 0 means the limit was already reached; messages that arrive after
                // that are dropped.
                if (tailMessageCount == 0) {
                    return;
                }
                // status streams the message to the client as a partial result of the tail
                // command.
                status(message);
                // Example with count 2: the first message is sent and the count drops to 1, so the
                // method returns; the second is sent, the count drops to 0, and the tail is
                // cleaned up and completed. With the unlimited sentinel, the first test
                // short-circuits, so the count is never decremented.
                if ((tailMessageCount == TAIL_MESSAGE_COUNT_UNLIMITED) || (--tailMessageCount != 0)) {
                    return;
                }
                tailCleanup();
                commandComplete();
            }
        }.execute();
    }

    @Override
    public void logTailError(String message) {
        new Transaction("log tail error") {

            @Override
            protected void run() {
                try {
                    Transaction.writeLockObject(LoggingDTMCommandTarget.this);
                } catch (NullPointerException ex) {
                    // this can happen when the log tailer fires just after the command target is disconnected
                    assert (ManagedObject.isEmpty(LoggingDTMCommandTarget.this));
                    return;
                }
                // Reports the listener's error to the client as a failure of the tail command.
                commandFailed(MessageFormat.format(LoggingMessageBundle.LOGGING_COMMAND_ERROR, message));
            }
        }.execute();
    }

    /**
     * Same per-engine pattern as setLogLevel: the named engine must be running, stopped engines
     * are skipped when all engines are targeted, and each row shows the old and new level that the
     * engine returned.
     */
    private void resetLogLevel(String engineName, String loggerName) throws Exception {
        String[] columnNames = new String[] { 
                LoggingMessageBundle.LOGGING_COMMAND_ENGINE_NAME_HEADING, LoggingMessageBundle.LOGGING_COMMAND_LOGGER_NAME_HEADING,
                LoggingMessageBundle.LOGGING_COMMAND_OLD_LOG_LEVEL_HEADING, LoggingMessageBundle.LOGGING_COMMAND_NEW_LOG_LEVEL_HEADING };
        ColumnType[] columnTypes = new ColumnType[] { 
                ColumnType.STRING, ColumnType.STRING, ColumnType.STRING, ColumnType.STRING };
        // This overload takes parallel lists of names and types; both arrays have four entries in
        // matching order.
        setColumns(Arrays.asList(columnNames), Arrays.asList(columnTypes));
        StringBuilder errorBuffer = new StringBuilder();
        for (Entry<String, EngineInfo> ent : getEngineMap(engineName, true).entrySet()) {
            String currentEngineName = ent.getKey();
            EngineInfo engineInfo = ent.getValue();
            if (!engineInfo.isRunning()) {
                // skip stopped engines
                continue;
            }
            ResetLogLevelParameter resetLogLevelParams = new ResetLogLevelParameter();
            resetLogLevelParams.engineName = currentEngineName;
            resetLogLevelParams.loggerName = loggerName;
            DirectedTargetParameter returnValue = null;
            try {
                returnValue = DirectedTarget.invoke(LoggingDirectedTarget.getDirectedTargetName("resetLogLevel"),
                        engineInfo.getDirectedTargetEngineName(), resetLogLevelParams);
                assert (returnValue instanceof ResetLogLevelReturn) : MessageFormat
                        .format(LoggingMessageBundle.LOGGING_DIRECTED_TARGET_BAD_PARAM_TYPE,
                                ResetLogLevelReturn.class.getName(), returnValue.getClass().getName());
                ResetLogLevelReturn resetLogLevelsReturn = (ResetLogLevelReturn) returnValue;
                // Both levels come from the engine's reply, because a reset level is not known
                // until the engine applies it.
                addRow(new String[] { currentEngineName, loggerName, resetLogLevelsReturn.oldLevel,
                        resetLogLevelsReturn.newLevel });
            } catch (Exception e) {
                addError(errorBuffer, (engineName != null), currentEngineName, engineInfo, maybeUnwrap(e));
            } finally {
                ManagedObject.delete(resetLogLevelParams);
                if (returnValue != null) {
                    ManagedObject.delete(returnValue);
                }
            }
        }
        // Thrown only after every engine has been tried; reset then reports it through
        // commandFailed.
        if (errorBuffer.length() > 0) {
            throw new LoggingException(errorBuffer.toString());
        }
    }

    /**
     * The file is reset for every engine, stopped ones included; only running engines are then
     * told to reload it. When the file reset fails, continue skips that reload, since there is
     * nothing new to load.
     */
    private void resetAdminLogbackConfig(String engineName) throws Exception {
        StringBuilder errorBuffer = new StringBuilder();
        for (Entry<String, EngineInfo> ent : getEngineMap(engineName, false).entrySet()) {
            String currentEngineName = ent.getKey();
            EngineInfo engineInfo = ent.getValue();
            try {
                LoggingManager.getManager().resetAdminLogbackConfig(engineInfo.getDataArea(), currentEngineName);
            } catch (LoggingException e) {
                addError(errorBuffer, (engineName != null), currentEngineName, engineInfo, e);
                continue;
            }
            if (engineInfo.isRunning()) {
                LoggingParameter reinitParams = new LoggingParameter();
                reinitParams.engineName = currentEngineName;
                try {
                    DirectedTarget.invoke(LoggingDirectedTarget.getDirectedTargetName("reinitLoggingAfterAdminReset"),
                            engineInfo.getDirectedTargetEngineName(), reinitParams);
                } catch (Exception e) {
                    addError(errorBuffer, (engineName != null), currentEngineName, engineInfo, maybeUnwrap(e));
                } finally {
                    ManagedObject.delete(reinitParams);
                }
            }
        }
        if (errorBuffer.length() > 0) {
            throw new LoggingException(errorBuffer.toString());
        }
    }

    /**
     * Set log level or logging configuration for a set of engines
     * 
     * @param engineName engine name, null means all engines
     * @param loggerName logger name, exclusive with configStream parameter
     * @param logLevel log level
     * @param configStream logging configuration. It is a client-side file and is exclusive with loggerName parameter
     * @param format configuration format, null means xml
     * @throws TargetError
     */
    @Command(description="Change current logging configuration.")
    public void set(
            @Parameter(
                    name="enginename",
                    description="Engine name",
                    required=false)
            String engineName,
            @Parameter(
                    name="loggername",
                    description="Logger name, exclusive with configuration parameter",
                    required=false)
            String loggerName,
            @Parameter(
                    name="level",
                    description="New logger level, exclusive with configuration parameter",
                    required=false)
            LogLevel logLevel,
            @Parameter(
                    name="configuration",
                    description="New Logback configuration, exclusive with loggername parameter",
                    required=false)
            InputStream configStream,
            @Parameter(
                    name="format",
                    description="Configuration file format (default is xml).",
                    required=false)
            ConfigFormat format) throws TargetError {
        // The checks run in this order, so each bad combination gets a specific message: a level
        // without loggername, a format without configuration, neither loggername nor
        // configuration, both of them, and finally a loggername without a level. After these
        // checks, exactly one mode remains: loggername with level, or configuration with an
        // optional format.
        try {
            if ((logLevel != null) && (loggerName == null)) {
                throw new LoggingException(
                        MessageFormat.format(LoggingMessageBundle.LOGGING_COMMAND_MISSING_REQUIRED, "loggername", "level"));
            }
            if ((format != null) && (configStream == null)) {
                throw new LoggingException(MessageFormat
                        .format(LoggingMessageBundle.LOGGING_COMMAND_MISSING_REQUIRED, "configuration", "format"));
            }
            if ((loggerName == null) && (configStream == null)) {
                throw new LoggingException(
                        MessageFormat.format(LoggingMessageBundle.LOGGING_COMMAND_ONE_OF_REQUIRED, "loggername", "configuration"));
            }
            if ((loggerName != null) && (configStream != null)) {
                throw new LoggingException(MessageFormat.format(LoggingMessageBundle.LOGGING_COMMAND_EXCLUSIVE_VIOLATION,
                        "loggername", "configuration"));
            }
            if ((logLevel == null) && (loggerName != null)) {
                throw new LoggingException(
                        MessageFormat.format(LoggingMessageBundle.LOGGING_COMMAND_MISSING_REQUIRED, "level", "loggername"));
            }
            if (loggerName != null) {
                // logLevel cannot be null here, because the last check above rejects a loggername
                // without a level.
                setLogLevel(engineName, loggerName, logLevel.toString());
            } else {
                // The format is passed on as null when it was omitted, rather than replaced here
                // by a default.
                setAdminLogbackConfig(engineName, configStream, format == null ? null : format.toString());
            }
            commandComplete();
        } catch (Exception e) {
            commandFailed(MessageFormat.format(LoggingMessageBundle.LOGGING_COMMAND_ERROR,
                    LoggingHelpers.throwableToString(e, true, null)));
        }
    }

    /**
     * Unlike resetLogLevel, the new-level column shows the requested level instead of a value
     * returned by the engine.
     */
    private void setLogLevel(String engineName, String loggerName, String level) throws Exception {
        String[] columnNames = new String[] { 
                LoggingMessageBundle.LOGGING_COMMAND_ENGINE_NAME_HEADING, LoggingMessageBundle.LOGGING_COMMAND_LOGGER_NAME_HEADING,
                LoggingMessageBundle.LOGGING_COMMAND_OLD_LOG_LEVEL_HEADING, LoggingMessageBundle.LOGGING_COMMAND_NEW_LOG_LEVEL_HEADING };
        ColumnType[] columnTypes = new ColumnType[] { 
                ColumnType.STRING, ColumnType.STRING, ColumnType.STRING, ColumnType.STRING };
        // Four string columns: engine, logger, old level and new level.
        setColumns(Arrays.asList(columnNames), Arrays.asList(columnTypes));
        StringBuilder errorBuffer = new StringBuilder();
        for (Entry<String, EngineInfo> ent : getEngineMap(engineName, true).entrySet()) {
            String currentEngineName = ent.getKey();
            EngineInfo engineInfo = ent.getValue();
            if (!engineInfo.isRunning()) {
                // skip stopped engines
                continue;
            }
            SetLogLevelParameter setLogLevelParams = new SetLogLevelParameter();
            setLogLevelParams.engineName = currentEngineName;
            setLogLevelParams.loggerName = loggerName;
            setLogLevelParams.level = level;
            DirectedTargetParameter returnValue = null;
            try {
                // The reply's oldLevel is the level that was in force before this change.
                returnValue = DirectedTarget.invoke(LoggingDirectedTarget.getDirectedTargetName("setLogLevel"),
                        engineInfo.getDirectedTargetEngineName(), setLogLevelParams);
                assert (returnValue instanceof SetLogLevelReturn) : MessageFormat
                        .format(LoggingMessageBundle.LOGGING_DIRECTED_TARGET_BAD_PARAM_TYPE,
                                SetLogLevelReturn.class.getName(), returnValue.getClass().getName());
                SetLogLevelReturn setLogLevelsReturn = (SetLogLevelReturn) returnValue;
                addRow(new String[] { currentEngineName, loggerName, setLogLevelsReturn.oldLevel, level });
            } catch (Exception e) {
                addError(errorBuffer, (engineName != null), currentEngineName, engineInfo, maybeUnwrap(e));
            } finally {
                ManagedObject.delete(setLogLevelParams);
                if (returnValue != null) {
                    ManagedObject.delete(returnValue);
                }
            }
        }
        if (errorBuffer.length() > 0) {
            throw new LoggingException(errorBuffer.toString());
        }
    }

    private void setAdminLogbackConfig(String engineName, InputStream configStream, String format) throws Exception {
        // read the Logging configuration from the stream
        String config;
        // Reads the whole client stream into memory in 8192-byte chunks; the loop stops when read
        // returns -1 at end of stream, or 0. The bytes are then decoded with the platform default
        // charset.
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = configStream.read(buf, 0, buf.length)) > 0) {
                bos.write(buf, 0, n);
            }
            bos.flush();
            config = new String(bos.toByteArray());
        }
        // first use validation, then set the new configuration. Configuration change occurs on
        // all/subset of engines or on none of them
        StringBuilder errorBuffer = new StringBuilder();
        // The map is built once and reused by both passes, so the same engines are validated and
        // then written.
        Map<String, EngineInfo> engineMap = getEngineMap(engineName, false);
        for (Entry<String, EngineInfo> ent : engineMap.entrySet()) {
            String currentEngineName = ent.getKey();
            EngineInfo engineInfo = ent.getValue();
            // Only running engines can validate the configuration; a stopped engine receives the
            // file in the second pass without any check.
            if (engineInfo.isRunning()) {
                ValidateAdminLogbackConfigParameter validateParams = new ValidateAdminLogbackConfigParameter();
                validateParams.engineName = currentEngineName;
                validateParams.format = format;
                validateParams.config = config;
                DirectedTargetParameter returnValue = null;
                try {
                    returnValue = DirectedTarget.invoke(
                            LoggingDirectedTarget.getDirectedTargetName("ValidateAdminLogbackConfig"),
                            engineInfo.getDirectedTargetEngineName(), validateParams);
                    assert (returnValue instanceof ValidateAdminLogbackConfigReturn) : MessageFormat
                            .format(LoggingMessageBundle.LOGGING_DIRECTED_TARGET_BAD_PARAM_TYPE,
                                    ValidateAdminLogbackConfigReturn.class.getName(), returnValue.getClass().getName());
                    ValidateAdminLogbackConfigReturn validateReturn = (ValidateAdminLogbackConfigReturn) returnValue;
                    // A non-null errors string from the engine is turned into an exception so that
                    // it is collected like any other failure.
                    if (validateReturn.errors != null) {
                        throw new LoggingException(validateReturn.errors);
                    }
                } catch (Exception e) {
                    addError(errorBuffer, (engineName != null), currentEngineName, engineInfo, maybeUnwrap(e));
                } finally {
                    ManagedObject.delete(validateParams);
                    if (returnValue != null) {
                        ManagedObject.delete(returnValue);
                    }
                }
            }
        }
        // Example: with engines A and B, if A validates but B rejects the text, this throws before
        // the second pass, so neither engine's file is written.
        if (errorBuffer.length() > 0) {
            // one or more engines failed validation
            throw new LoggingException(errorBuffer.toString());
        }
        // The buffer is empty when this pass starts. A failure here can leave some engines with
        // the new file and others without it; all such failures are reported together at the end.
        for (Entry<String, EngineInfo> ent : engineMap.entrySet()) {
            String currentEngineName = ent.getKey();
            EngineInfo engineInfo = ent.getValue();
            try {
                LoggingManager.getManager().setAdminLogbackConfig(engineInfo.getDataArea(), currentEngineName, config,
                        format);
            } catch (LoggingException e) {
                addError(errorBuffer, (engineName != null), currentEngineName, engineInfo, e);
                continue;
            }
            // Only running engines are told to reload; a stopped engine reads the new file itself.
            if (engineInfo.isRunning()) {
                LoggingParameter reinitParams = new LoggingParameter();
                reinitParams.engineName = currentEngineName;
                try {
                    DirectedTarget.invoke(LoggingDirectedTarget.getDirectedTargetName("reinitLoggingAfterAdminSet"),
                            engineInfo.getDirectedTargetEngineName(), reinitParams);
                } catch (Exception e) {
                    addError(errorBuffer, (engineName != null), currentEngineName, engineInfo, maybeUnwrap(e));
                } finally {
                    ManagedObject.delete(reinitParams);
                }
            }
        }
        if (errorBuffer.length() > 0) {
            throw new LoggingException(errorBuffer.toString());
        }
    }

    /**
     * Test method to have an engine emit a log message
     * 
     * @param engineName engine name to deliver the message to
     * @param loggerName logger name to use
     * @param message message content
     * @param level message level
     * @throws TargetError
     */
    @Command(
            description="Test method to have an engine emit a log message",
            visible=false)
    public void test(
            @Parameter(
                    name="enginename",
                    description="Engine name",
                    required=true)
            String engineName,
            @Parameter(
                    name="logger",
                    description="Logger to use",
                    required=true)
            String loggerName,
            @Parameter(
                    name="message",
                    description="Log message",
                    required=true)
            String message,
            @Parameter(
                    name="level",
                    description="Message severity level",
                    required=true)
            String level) throws TargetError {
        // A hidden command for a single engine, which must exist and be running.
        try {
            EngineInfo engineInfo = getEngineInfo(engineName);
            if (engineInfo == null) {
                throw new LoggingException(
                        MessageFormat.format(LoggingMessageBundle.LOGGING_COMMAND_NO_SUCH_ENGINE, engineName));
            }
            if (!engineInfo.isRunning()) {
                throw new LoggingException(
                        MessageFormat.format(LoggingMessageBundle.LOGGING_COMMAND_ENGINE_NOT_RUNNING, engineName));
            }
            TestLoggingParameter testParams = new TestLoggingParameter();
            testParams.engineName = engineName;
            testParams.loggerName = loggerName;
            testParams.message = message;
            testParams.level = level;
            // Only a ReflectiveOperationException is unwrapped and reduced to its first line; any
            // other exception reaches the outer catch unchanged.
            try {
                DirectedTarget.invoke(LoggingDirectedTarget.getDirectedTargetName("test"),
                        engineInfo.getDirectedTargetEngineName(), testParams);
            } catch (ReflectiveOperationException e) {
                throw cleanupException(maybeUnwrap(e));
            } finally {
                ManagedObject.delete(testParams);
            }
            commandComplete();
        } catch (Exception e) {
            commandFailed(MessageFormat.format(LoggingMessageBundle.LOGGING_COMMAND_ERROR,
                    LoggingHelpers.throwableToString(e, true, null)));
        }
    }

    /* -----helpers ----- */

    private Map<String, EngineInfo> getEngineMap(String engineName, boolean mustBeRunning) throws LoggingException {
        // Example: for "A", a one-entry map holding A is returned after the existence check and,
        // if requested, the running check. With null, every engine is returned without any state
        // check, so callers skip stopped engines themselves.
        Map<String, EngineInfo> engineMap;
        if (engineName != null) {
            EngineInfo engineInfo = getEngineInfo(engineName);
            if (engineInfo == null) {
                throw new LoggingException(MessageFormat
                        .format(LoggingMessageBundle.LOGGING_COMMAND_NO_SUCH_ENGINE, engineName));
            }
            if (mustBeRunning && !engineInfo.isRunning()) {
                throw new LoggingException(MessageFormat
                        .format(LoggingMessageBundle.LOGGING_COMMAND_ENGINE_NOT_RUNNING, engineName));
            }
            engineMap = new HashMap<String, EngineInfo>();
            engineMap.put(engineName, engineInfo);
        } else {
            // In the all-engines case, a name that cannot be resolved is not turned into an error
            // here.
            engineMap = getEngineInfo();
        }
        return engineMap;
    }

    private Map<String, EngineInfo> getEngineInfo() {
        Map<String, EngineInfo> engineMap = new HashMap<String, EngineInfo>();
        // A name that starts with "application::" is stored and looked up without that prefix;
        // other names are used as they are.
        for (String engineName : EngineAPI.getEngines()) {
            if (engineName.startsWith("application::")) {
                engineName = engineName.substring("application::".length());
            }
            engineMap.put(engineName, getEngineInfo(engineName));
        }
        return engineMap;
    }

    private EngineInfo getEngineInfo(String engineName) {
        // Checked only by an assertion; every data-area path is built under this directory.
        String nodeInstallPathStr = System.getProperty("com.tibco.ep.dtm.nodeInstallDirectory");
        assert(nodeInstallPathStr != null) : MessageFormat.format(
                LoggingMessageBundle.LOGGING_INVALID_NULL_PARAM, "com.tibco.ep.dtm.nodeInstallDirectory");
        // first see if it is an application engine
        KeyManager<EngineRecord> km = new KeyManager<EngineRecord>();
        KeyQuery<EngineRecord> kq = km.createKeyQuery(EngineRecord.class, "ByName");
        KeyFieldValueList fields = new KeyFieldValueList();
        fields.add("name", engineName);
        kq.defineQuery(fields);
        // A single, unlocked lookup through the ByName key of EngineRecord; a result means the
        // name is an application engine.
        EngineRecord er = kq.getSingleResult(LockMode.NOLOCK);
        // An application engine is its own directed target, its state is the one held in its
        // record, and its folder is <install>/application/engines/<sanitized name>.
        if (er != null) {
            Path adminLogConfigFolder = Paths.get(nodeInstallPathStr, APPLICATION_FOLDER, ENGINES_FOLDER,
                    LoggingManager.sanitizeEngineName(engineName)).toAbsolutePath().normalize();
            return new EngineInfo(adminLogConfigFolder, engineName, er.state);
        }
        // if not found, then find if names match any system engines; these are reached through the
        // administration engine
        for (String anyEngineName : EngineAPI.getEngines()) {
            if (anyEngineName.equals(engineName)) {
                Path adminLogConfigFolder = Paths.get(nodeInstallPathStr, SYSTEM_FOLDER, ENGINES_FOLDER,
                        LoggingManager.sanitizeEngineName(engineName)).toAbsolutePath().normalize();
                return new EngineInfo(adminLogConfigFolder, "System::administration",
                        State.Started);
            }
        }
        // caller handles an error return
        return null;
    }

    /**
     * Unwraps only when the wrapper is a ReflectiveOperationException whose cause is an Exception;
     * a null cause or an Error cause leaves the original exception unchanged.
     */
    private Exception maybeUnwrap(Exception e) {
        if (e instanceof ReflectiveOperationException) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                return (Exception) cause;
            }
        }
        return e;
    }

    private void addError(StringBuilder errorBuffer, boolean specificEngine, String engineName,
            EngineInfo engineInfo, Exception ex) {
        // Only the first line is kept, so the later substring check runs on a short, non-null
        // message.
        Exception cleanedEx = cleanupException(ex);
        // Don't add the error to the buffer if this is an attempt to run the
        // command on all engines and the engine itself does not support log management
        if (!specificEngine && isLogManagementNotSupportedException(cleanedEx)) {
            // Don't add the exception
            return;
        }
        Exception errorEx;
        // When the engine is its own directed target, the message names only that engine;
        // otherwise the proxy message names both the engine and the administration engine that
        // handled the call.
        if (engineName.equals(engineInfo.getDirectedTargetEngineName())) {
            errorEx = new LoggingException(
                    MessageFormat.format(LoggingMessageBundle.LOGGING_COMMAND_DIRECTED_TARGET_ERROR, engineName), cleanedEx);
        } else {
            errorEx = new LoggingException(MessageFormat.format(
                    LoggingMessageBundle.LOGGING_COMMAND_DIRECTED_TARGET_ERROR_PROXY, engineName, engineInfo.getDirectedTargetEngineName()),
                    cleanedEx);
        }
        // Errors are separated by ", ", so the final exception message lists every failing engine
        // on one line.
        if (errorBuffer.length() > 0) {
            errorBuffer.append(", ");
        }
        errorBuffer.append(LoggingHelpers.throwableToString(errorEx, true, null));
    }

    /**
     * Reduces a message to its first line without the RuntimeException class prefix. For example,
     * "java.lang.RuntimeException: bad config\n\tat ..." becomes "bad config". An exception without
     * a message gives its class name.
     */
    private Exception cleanupException(Exception ex) {
        String errorMessage = ex.getMessage() == null ? ex.toString() : ex.getMessage();
        if (errorMessage.startsWith(RUNTIME_EXCEPTION_PREFIX)) {
            errorMessage = errorMessage.substring(RUNTIME_EXCEPTION_PREFIX.length());
        }
        // Cuts the message at its first newline, which drops any text that follows it.
        int idx = errorMessage.indexOf('\n');
        if (idx != -1) {
            errorMessage = errorMessage.substring(0, idx);
        }
        // The new exception carries only the trimmed message, with no cause attached.
        return new LoggingException(errorMessage);
    }
    
    /**
     * Matches by the message code string of LOGGING_MANAGER_NO_SUCH_ENGINE; getMessage is never
     * null here, because addError always passes the output of cleanupException.
     */
    private boolean isLogManagementNotSupportedException(Exception ex) {
        return ex.getMessage().contains(
                MessageBundle.messageCodeStringFor(com.tibco.ep.dtm.logging.LoggingMessageBundle.LOGGING_MANAGER_NO_SUCH_ENGINE));
    }

    /**
     * Resolved by getEngineInfo: dataArea is where the engine's administrative configuration file
     * lives, and the directed-target fields describe the engine that actually receives the calls.
     */
    private class EngineInfo {

        private final Path dataArea;
        private final String directedTargetEngineName;
        private final State directedTargetEngineStatus;

        private EngineInfo(Path dataArea, String directedTargetEngineName, State directedTargetEngineStatus) {
            this.dataArea = dataArea;
            this.directedTargetEngineName = directedTargetEngineName;
            this.directedTargetEngineStatus = directedTargetEngineStatus;
        }

        /**
         * Only the Started state counts as running; every other state is treated as stopped.
         */
        private boolean isRunning() {
            return directedTargetEngineStatus.equals(State.Started);
        }

        private Path getDataArea() {
            return dataArea;
        }

        private String getDirectedTargetEngineName() {
            return directedTargetEngineName;
        }
    }

    /**
     * Filled only after a successful addLogTailAppender call, so every entry names an appender
     * that the listed engine accepted.
     */
    private class AppenderInfo {

        private final String appenderName;
        private final String directedTargetEngineName;

        AppenderInfo(String appenderName, String engineName) {
            this.appenderName = appenderName;
            this.directedTargetEngineName = engineName;
        }
    }
}
