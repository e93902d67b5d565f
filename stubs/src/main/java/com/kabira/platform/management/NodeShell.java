/*
 * Stand-in for the node (the host program is not here): one JVM plays the whole node and is its
 * administration engine. It starts the component named by the property
 * com.kabira.platform.component.notifier in that engine, then reads management commands from
 * standard input, one a line: COMMAND TARGET [name=value ...] (a value with blanks in double
 * quotes). At end of input it disconnects the commands still running and stops the component.
 */
package com.kabira.platform.management;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.Transaction;
import com.kabira.platform.component.Notifier;
import com.kabira.platform.ktvmadmin.engine.EngineRecord;
import com.kabira.platform.ktvmadmin.engine.State;
import com.tibco.ep.dtm.logging.LoggingManager;
import com.tibco.ep.dtm.tunable.EngineAPI;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NodeShell {
    public static final String ENGINE_NAME_PROPERTY = "com.kabira.platform.engine.name";
    public static final String INSTALL_DIRECTORY_PROPERTY = "com.tibco.ep.dtm.nodeInstallDirectory";
    private static final String ADMINISTRATION_ENGINE = "System::administration";
    private static final Pattern PARAMETER = Pattern.compile("(\\w+)=(\"[^\"]*\"|\\S+)");
    private static final List<Target> RUNNING = new ArrayList<>();
    private static Notifier component;

    private NodeShell() {
    }

    public static void main(String[] args) throws Exception {
        String notifier = System.getProperty("com.kabira.platform.component.notifier");
        if (notifier == null) {
            System.err.println("Set -Dcom.kabira.platform.component.notifier to the component's notifier class");
            System.exit(2);
        }
        boot(args);
        start((Notifier) Class.forName(notifier).getDeclaredConstructor().newInstance());
        System.out.println("Node started with engines " + EngineAPI.getEngines() + "; type commands, end with Ctrl-D");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                execute(line.trim());
            }
        }
        stop();
        System.exit(0);
    }

    /**
     * Sets up the node: this engine is the administration engine, and each other engine is given
     * as NAME or NAME=STATE, application engines with their "application::" prefix.
     */
    public static void boot(String... engines) {
        System.setProperty(ENGINE_NAME_PROPERTY, ADMINISTRATION_ENGINE);
        if (System.getProperty(INSTALL_DIRECTORY_PROPERTY) == null) {
            System.setProperty(INSTALL_DIRECTORY_PROPERTY, Paths.get("node").toAbsolutePath().toString());
        }
        EngineAPI.addEngine(ADMINISTRATION_ENGINE);
        for (String engine : engines) {
            String[] nameAndState = engine.split("=", 2);
            String name = nameAndState[0];
            if (name.startsWith("application::")) {
                State state = nameAndState.length > 1 ? State.valueOf(nameAndState[1]) : State.Started;
                new EngineRecord(name.substring("application::".length()), state);
            }
            EngineAPI.addEngine(name);
        }
        // the engine's own logging starts with the engine
        try {
            LoggingManager.getManager().getLoggerContext(ADMINISTRATION_ENGINE);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void start(Notifier notifier) throws Exception {
        notifier.start();
        component = notifier;
    }

    /** Disconnects the commands still running, then stops the component. */
    public static void stop() {
        synchronized (RUNNING) {
            for (Target target : RUNNING) {
                if (!target.isFinished()) {
                    new Transaction("disconnect") {
                        @Override
                        protected void run() {
                            target.disconnected();
                            ManagedObject.delete(target);
                        }
                    }.execute();
                }
            }
            RUNNING.clear();
        }
        if (component != null) {
            component.stop();
            component = null;
        }
    }

    /**
     * Runs one command line. Returns the target instance that served it, or null when the line
     * was refused before a command ran.
     */
    public static Target execute(String line) {
        String[] words = line.split("\\s+", 3);
        if (words.length < 2) {
            System.out.println("Usage: COMMAND TARGET [name=value ...]");
            return null;
        }
        Class<? extends Target> targetClass = Target.registered(words[1]);
        if (targetClass == null) {
            System.out.println("Unknown target: " + words[1]);
            return null;
        }
        Method command = findCommand(targetClass, words[0]);
        if (command == null) {
            System.out.println("Unknown command: " + words[0] + " " + words[1]);
            return null;
        }
        Map<String, String> values = new LinkedHashMap<>();
        Matcher matcher = PARAMETER.matcher(words.length > 2 ? words[2] : "");
        while (matcher.find()) {
            values.put(matcher.group(1), matcher.group(2).replace("\"", ""));
        }
        List<Closeable> opened = new ArrayList<>();
        List<OutputData> outputs = new ArrayList<>();
        try {
            Object[] arguments = arguments(command, values, opened, outputs);
            if (!values.isEmpty()) {
                System.out.println("Unknown parameter: " + values.keySet());
                return null;
            }
            Target target = targetClass.getDeclaredConstructor().newInstance();
            new Transaction(line) {
                @Override
                protected void run() {
                    try {
                        command.invoke(target, arguments);
                    } catch (InvocationTargetException e) {
                        target.commandFailed(String.valueOf(e.getCause().getMessage()));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }.execute();
            if (target.isFinished()) {
                if (target.failure() == null) {
                    for (OutputData output : outputs) {
                        output.save();
                    }
                }
            } else {
                synchronized (RUNNING) {
                    RUNNING.add(target);
                }
            }
            return target;
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return null;
        } finally {
            for (Closeable closeable : opened) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    // nothing more to do with it
                }
            }
        }
    }

    private static Method findCommand(Class<? extends Target> targetClass, String name) {
        for (Method method : targetClass.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(Command.class)) {
                return method;
            }
        }
        return null;
    }

    private static Object[] arguments(Method command, Map<String, String> values, List<Closeable> opened,
            List<OutputData> outputs) throws Exception {
        java.lang.reflect.Parameter[] parameters = command.getParameters();
        Object[] arguments = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            Parameter annotation = parameters[i].getAnnotation(Parameter.class);
            String value = values.remove(annotation.name());
            if (value == null) {
                if (annotation.required()) {
                    throw new IllegalArgumentException("Missing required parameter: " + annotation.name());
                }
                continue;
            }
            Class<?> type = parameters[i].getType();
            if (type == String.class) {
                arguments[i] = value;
            } else if (type == Integer.class) {
                arguments[i] = Integer.valueOf(value);
            } else if (type.isEnum()) {
                arguments[i] = enumConstant(type, annotation.name(), value);
            } else if (type == InputStream.class) {
                InputStream stream = new FileInputStream(value);
                opened.add(stream);
                arguments[i] = stream;
            } else if (type == OutputData.class) {
                OutputData output = new OutputData(Paths.get(value));
                outputs.add(output);
                arguments[i] = output;
            } else {
                throw new IllegalArgumentException("Unsupported parameter type " + type.getName());
            }
        }
        return arguments;
    }

    private static Object enumConstant(Class<?> type, String name, String value) {
        for (Object constant : type.getEnumConstants()) {
            if (constant.toString().equals(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException("Parameter " + name + " must be one of "
                + Arrays.toString(type.getEnumConstants()));
    }
}
