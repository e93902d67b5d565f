/*
 * Stand-in for the node runtime's management target (the host program is not here). Targets are
 * registered by their @ManagementTarget name; an instance serves one command, and records and
 * shows on standard output what that command returns.
 */
package com.kabira.platform.management;

import com.tibco.ep.dtm.management.ColumnType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Target {
    private static final Map<String, Class<? extends Target>> REGISTERED = new ConcurrentHashMap<>();

    private final List<String> columns = new ArrayList<>();
    private final List<String[]> rows = new ArrayList<>();
    private final List<String> statusLines = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean finished;
    private volatile String failure;

    public static void register(Class<? extends Target> targetClass) {
        REGISTERED.put(targetClass.getAnnotation(ManagementTarget.class).name(), targetClass);
    }

    public static void unregister(String name) {
        REGISTERED.remove(name);
    }

    /** Host side: the target class registered under that name, or null. */
    public static Class<? extends Target> registered(String name) {
        return REGISTERED.get(name);
    }

    protected void setColumns(List<ColumnInfo> columnInfos) {
        columns.clear();
        for (ColumnInfo info : columnInfos) {
            columns.add(info.name);
        }
    }

    protected void setColumns(List<String> names, List<ColumnType> types) {
        columns.clear();
        columns.addAll(names);
    }

    protected void addRow(String[] row) {
        rows.add(row.clone());
    }

    protected void status(String message) {
        statusLines.add(message);
        System.out.println(message);
    }

    protected void commandComplete() {
        printTable();
        finished = true;
        System.out.println("Command completed.");
    }

    protected void commandFailed(String message) {
        if (!rows.isEmpty()) {
            printTable();
        }
        failure = message;
        finished = true;
        System.out.println(message);
    }

    /** Called by the host when the client that ran the command goes away. */
    protected void disconnected() {
    }

    public List<String> columns() {
        return columns;
    }

    public List<String[]> rows() {
        return rows;
    }

    public List<String> statusLines() {
        return statusLines;
    }

    /** True once the command has completed or failed. */
    public boolean isFinished() {
        return finished;
    }

    /** The failure message, or null. */
    public String failure() {
        return failure;
    }

    private void printTable() {
        if (columns.isEmpty()) {
            return;
        }
        int[] widths = new int[columns.size()];
        List<String[]> lines = new ArrayList<>();
        lines.add(columns.toArray(new String[0]));
        lines.addAll(rows);
        for (String[] line : lines) {
            for (int i = 0; i < line.length && i < widths.length; i++) {
                widths[i] = Math.max(widths[i], String.valueOf(line[i]).length());
            }
        }
        for (String[] line : lines) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < line.length && i < widths.length; i++) {
                text.append(String.format("%-" + (widths[i] + 2) + "s", line[i]));
            }
            System.out.println(text.toString().stripTrailing());
        }
    }
}
