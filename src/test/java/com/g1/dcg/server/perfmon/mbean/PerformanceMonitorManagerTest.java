/*
 * These tests drive PerformanceMonitorManager both as a JMX MBean exported through Spring and by
 * direct calls. They cover its static list of RemoteMonitor instances, which enable, disable and
 * reset reach and whose rows getReport appends after the local ones. That list outlives each test,
 * so every monitor added is tracked in `added` and removed in tearDown. tearDown also disables
 * MonitorFactory and restores the default locale, because the expected report numbers assume US
 * formatting.
 */
package com.g1.dcg.server.perfmon.mbean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.server.perfmon.MonitorMetrics;

import java.lang.management.ManagementFactory;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

public class PerformanceMonitorManagerTest {
    /**
     * Report rows end with the platform line separator.
     */
    private static final String NL = System.lineSeparator();

    private final PerformanceMonitorManager manager = new PerformanceMonitorManager();
    private final List<RemoteMonitor> added = new ArrayList<RemoteMonitor>();
    /**
     * This is captured when the instance is built, before any test changes the locale.
     */
    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void tearDown() {
        for (RemoteMonitor remoteMonitor : added) {
            PerformanceMonitorManager.removeRemoteMonitor(remoteMonitor);
        }
        MonitorFactory.disable();
        Locale.setDefault(defaultLocale);
    }

    /**
     * The monitor is recorded before it is registered, so tearDown removes it even if a later step
     * fails.
     */
    private void addRemote(RemoteMonitor remoteMonitor) {
        added.add(remoteMonitor);
        PerformanceMonitorManager.addRemoteMonitor(remoteMonitor);
    }

    @Test
    public void operationsAndAttributesWorkThroughJmx() throws Exception {
        // The US locale fixes the decimal point and the comma used for grouping digits.
        Locale.setDefault(Locale.US);
        ObjectName name = PerformanceMonitorExample.objectName();
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        try (GenericApplicationContext context = PerformanceMonitorExample.exportManager()) {
            server.invoke(name, "enable", null, null);
            assertEquals(true, server.getAttribute(name, "Enabled"));
            // 2,000,000 ns is shown as 2.0000, so the report prints each value divided by
            // 1,000,000 with four decimals.
            MonitorFactory.add("jmx", 2000000);
            assertEquals("Monitor;Hits;Avg;Min;Max;Total" + NL + "jmx;1;2.0000;2.0000;2.0000;2.0000" + NL,
                    server.getAttribute(name, "Report"));

            server.invoke(name, "reset", null, null);
            // Once reset, the report is empty, with no header line.
            assertEquals("", server.getAttribute(name, "Report"));
            assertEquals(true, server.getAttribute(name, "Enabled"));
            server.invoke(name, "disable", null, null);
            assertEquals(false, server.getAttribute(name, "Enabled"));
        }
        // Closing the context unregisters the MBean.
        assertFalse(server.isRegistered(name));
    }

    @Test
    public void reportSortsLocalRowsThenAddsRemoteRowsSkippingFailures() throws Exception {
        Locale.setDefault(Locale.US);
        RecordingRemoteMonitor remote = new RecordingRemoteMonitor();
        MonitorMetrics remoteMetrics = new MonitorMetrics("remote");
        // 1,234,500,000 ns is expected as 1,234.5000, with a grouping comma.
        remoteMetrics.addValue(1234500000);
        remote.metrics.add(remoteMetrics);
        // Exporting on port 0 uses any free port, so the manager calls the monitor through a real
        // RMI stub.
        RemoteMonitor stub = (RemoteMonitor) UnicastRemoteObject.exportObject(remote, 0);
        try {
            // The failing monitor is registered first, so its RemoteException must not stop the
            // rows that follow.
            addRemote(new FailingRemoteMonitor());
            addRemote(stub);
            MonitorFactory.enable();
            // With no local rows the report is empty, even though the remote monitor already holds
            // a row.
            assertEquals("", manager.getReport());

            MonitorFactory.add("fast", 500000);
            MonitorFactory.add("slow", 3000000);
            MonitorFactory.add("slow", 1000000);
            // "slow" comes before "fast" although "fast" was added first, so local rows are not in
            // first-seen order. A blank line then separates them from the remote rows.
            assertEquals("Monitor;Hits;Avg;Min;Max;Total" + NL
                    + "slow;2;2.0000;1.0000;3.0000;4.0000" + NL
                    + "fast;1;0.5000;0.5000;0.5000;0.5000" + NL
                    + NL
                    + "remote;1;1,234.5000;1,234.5000;1,234.5000;1,234.5000" + NL, manager.getReport());
        } finally {
            // Forced unexport ends the RMI export even if calls are still pending.
            UnicastRemoteObject.unexportObject(remote, true);
        }
    }

    @Test
    public void controlReachesEveryRemoteMonitorUntilRemoved() {
        RecordingRemoteMonitor remote = new RecordingRemoteMonitor();
        addRemote(new FailingRemoteMonitor());
        addRemote(remote);

        manager.enable();
        assertTrue(remote.enabled);
        manager.reset();
        assertEquals(1, remote.resets);
        manager.disable();
        assertFalse(remote.enabled);

        // After removal, calls stop reaching the monitor: enabled stays false and resets stays at
        // 1.
        PerformanceMonitorManager.removeRemoteMonitor(remote);
        manager.enable();
        manager.reset();
        assertFalse(remote.enabled);
        assertEquals(1, remote.resets);
    }

    /**
     * This monitor records each control call so the tests can check which calls reached it.
     */
    static class RecordingRemoteMonitor implements RemoteMonitor {
        final List<MonitorMetrics> metrics = new ArrayList<MonitorMetrics>();
        boolean enabled;
        int resets;

        public void enable() {
            enabled = true;
        }

        public void disable() {
            enabled = false;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void reset() {
            resets++;
        }

        public List getMonitorMetrics() {
            return metrics;
        }

        public void close() {
        }
    }

    /**
     * Every method throws RemoteException, so these tests check that one monitor failing does not
     * stop calls to the others.
     */
    static class FailingRemoteMonitor implements RemoteMonitor {
        public void enable() throws RemoteException {
            throw new RemoteException("unreachable");
        }

        public void disable() throws RemoteException {
            throw new RemoteException("unreachable");
        }

        public boolean isEnabled() throws RemoteException {
            throw new RemoteException("unreachable");
        }

        public void reset() throws RemoteException {
            throw new RemoteException("unreachable");
        }

        public List getMonitorMetrics() throws RemoteException {
            throw new RemoteException("unreachable");
        }

        public void close() throws RemoteException {
            throw new RemoteException("unreachable");
        }
    }
}
