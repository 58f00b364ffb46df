/*
 * Holds global static monitoring state: an on/off switch, the labels in first-seen order, and the
 * metrics for each label. Callers get monitors through start or createMonitor, and while
 * monitoring is disabled they receive one shared no-op monitor, so timing costs nothing.
 * Measurements come back through add, which creates a MonitorMetrics for a label on first use.
 * getMonitorMetrics returns the metrics in label insertion order.
 */
package com.g1.dcg.server.perfmon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MonitorFactory {
    private static final Monitor NULL_MONITOR = new NullMonitor();
    private static boolean enabled = false;
    /**
     * Insertion-ordered so that reports list labels in the order they were first seen, and
     * synchronized because any thread may add to it.
     */
    private static Set<String> monitorNames = Collections.synchronizedSet(new LinkedHashSet<>());
    private static ConcurrentMap<String, MonitorMetrics> monitorMetrics = new ConcurrentHashMap<String, MonitorMetrics>();

    public static Monitor start(String label) {
        Monitor monitor = createMonitor(label);
        monitor.start();
        return monitor;
    }

    public static Monitor createMonitor(String label) {
        if (enabled) {
            return createNonNullMonitor(label);
        } else {
            return NULL_MONITOR;
        }
    }

    /**
     * Registers the label even when monitoring is disabled, so the label keeps its place in the
     * name order once values arrive.
     */
    public static Monitor createNonNullMonitor(String label) {
        monitorNames.add(label);
        return new HiResMonitor(label);
    }

    public static void add(String label, double value) {
        if (enabled) {
            monitorNames.add(label);
            MonitorMetrics metrics = monitorMetrics.get(label);
            if (metrics == null) {
                metrics = new MonitorMetrics(label);
                // putIfAbsent settles races: if another thread inserted a metrics object first,
                // that instance is used, so no values are split across two objects.
                MonitorMetrics prior = monitorMetrics.putIfAbsent(label, metrics);
                if (prior != null) {
                    metrics = prior;
                }
            }
            metrics.addValue(value);
        }
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
        // Disabling also discards all collected names and metrics.
        reset();
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void reset() {
        monitorNames.clear();
        monitorMetrics.clear();
    }

    public static List<MonitorMetrics> getMonitorMetrics() {
        List<MonitorMetrics> list = new ArrayList<MonitorMetrics>();
        Iterator<String> iter = new ArrayList<String>(monitorNames).iterator();
        while (iter.hasNext()) {
            MonitorMetrics metrics = monitorMetrics.get(iter.next());
            if (metrics != null) {
                list.add(metrics);
            }
        }
        return list;
    }
}
