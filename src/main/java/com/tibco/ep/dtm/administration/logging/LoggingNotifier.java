package com.tibco.ep.dtm.administration.logging;

import com.kabira.platform.component.ComponentException;
import com.kabira.platform.component.Notifier;
import com.kabira.platform.management.Target;

/**
 * Registers the logging command target and creates all logging directed targets when the component
 * starts.
 */
public class LoggingNotifier extends Notifier {

    @Override
    protected void postConfigurationInitialize() throws ComponentException {
        // If one creation fails partway, the targets created before it stay in place and the
        // failure becomes a ComponentException.
        try {
            // === Create command targets ===
            // Only create command targets if we're in the "administration" engine.
            if (System.getProperty("com.kabira.platform.engine.name").equals("System::administration")) {
                // If the engine-name property is unset, getProperty returns null and equals throws
                // NullPointerException. The catch below wraps that exception.
                Target.register(LoggingDTMCommandTarget.class);
            }

            // === Create directed targets ===
            //
            // Create the relevant directed targets for the various directed methods invoked via the command
            // target. Ignoring assigning the newly created target since we don't use the implied reference
            // for anything here - just their creation...
            //
            new GetLogLevelDirectedTarget();
            new ReinitLoggingAfterAdminResetDirectedTarget();
            new ReinitLoggingAfterAdminSetDirectedTarget();
            new ResetLogLevelDirectedTarget();
            new SetLogLevelDirectedTarget();
            new TestLoggingDirectedTarget();
            new ValidateAdminLogbackConfigDirectedTarget();
            new AddLogTailAppenderDirectedTarget();
            new RemoveLogTailAppenderDirectedTarget();

            // Now that the directed targets are created, check for pending log tail requests.
            LoggingDTMCommandTarget.checkPendingLogTail();
        } catch (Exception e) {
            throw new ComponentException(LoggingMessageBundle.LOGGING_NOTIFIER_INIT_ERROR,
                    e);
        }
    }

    /**
     * Unregisters only in the administration engine, the same condition used when the command
     * target was registered.
     */
    @Override
    protected void preConfigurationTerminate() {
        // Here a null engine-name property throws NullPointerException with nothing to wrap it.
        if (System.getProperty("com.kabira.platform.engine.name").equals("System::administration")) {
            // Unregister the command target
            Target.unregister("logging");
        }
    }
}
