/*
 * Exposes performance monitoring as a JMX managed resource through Spring annotations. Enable,
 * disable and reset act on the local MonitorFactory first and then on each registered
 * RemoteMonitor, logging and skipping any that fail. The report is semicolon-separated text: a
 * header, then local metrics sorted by descending average, then each remote monitor's metrics as
 * its own block after a blank line. All times in the report are converted from nanoseconds to
 * milliseconds.
 */
package com.g1.dcg.server.perfmon.mbean;

import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.server.perfmon.MonitorMetrics;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "com.pb.spectrum.platform.performance:service=PerformanceMonitorManager", description = "Performance Monitor Services")
public class PerformanceMonitorManager {

    private static final char SEP = ';';
    /**
     * Metrics hold nanoseconds, and dividing by this gives milliseconds; for example, 2,500,000 ns
     * becomes 2.5000.
     */
    private static final double NANOS_PER_MILLI = 1000000.0;
    /**
     * Registry of remote monitors shared by all instances; it is synchronized because registration
     * can come from any thread.
     */
    private static List remoteMonitors = Collections.synchronizedList(new ArrayList());

    @ManagedAttribute(description = "Is Performance Monitoring enabled")
    public boolean isEnabled() {
        return MonitorFactory.isEnabled();
    }

    @ManagedOperation(description = "Enable Performance Monitoring")
    public void enable() {
        MonitorFactory.enable();
        enableRemoteMonitors();
    }

    @ManagedOperation(description = "Disable Performance Monitoring")
    public void disable() {
        // The local disable also clears local metrics, through MonitorFactory.disable.
        MonitorFactory.disable();
        disableRemoteMonitors();
    }

    @ManagedOperation(description = "Reset Performance Monitor")
    public void reset() {
        MonitorFactory.reset();
        resetRemoteMonitors();
    }

    public static void addRemoteMonitor(RemoteMonitor remoteMonitor) {
        remoteMonitors.add(remoteMonitor);
    }

    public static void removeRemoteMonitor(RemoteMonitor remoteMonitor) {
        remoteMonitors.remove(remoteMonitor);
    }

    @ManagedAttribute(description = "Get the Performance Monitoring Report")
    public String getReport() {
        StringWriter sw = new StringWriter();
        List metrics = MonitorFactory.getMonitorMetrics();
        // With no local metrics the report is empty, even when remote monitors hold data.
        if (metrics.size() > 0) {
            PrintWriter pw = new PrintWriter(sw);
            pw.print("Monitor");
            pw.print(SEP);
            pw.print("Hits");
            pw.print(SEP);
            pw.print("Avg");
            pw.print(SEP);
            pw.print("Min");
            pw.print(SEP);
            pw.print("Max");
            pw.print(SEP);
            pw.print("Total");
            pw.println();

            // Sorting changes the list in place, which is fine because getMonitorMetrics builds a
            // new list on each call.
            Collections.sort(metrics, new MetricComparator());
            for (int i = 0; i < metrics.size(); i++) {
                MonitorMetrics m = (MonitorMetrics) metrics.get(i);
                writeMonitorMetrics(m, pw);
            }

            // Iterating over a copy lets monitors register or deregister during the report without
            // a concurrent modification error.
            Iterator iter = new ArrayList(remoteMonitors).iterator();
            while (iter.hasNext()) {
                RemoteMonitor remoteMonitor = (RemoteMonitor) iter.next();
                try {
                    List remoteMetrics = remoteMonitor.getMonitorMetrics();
                    // Remote metrics are written in the order they are returned, without sorting,
                    // after a blank separator line.
                    if (remoteMetrics.size() > 0) {
                        pw.println();
                        for (int i = 0; i < remoteMetrics.size(); i++) {
                            MonitorMetrics m = (MonitorMetrics) remoteMetrics.get(i);
                            writeMonitorMetrics(m, pw);
                        }
                    }
                }
                catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        return sw.toString();
    }

    private void writeMonitorMetrics(MonitorMetrics metric, PrintWriter pw) {
        // These formats follow the default locale and are built on each call; average, min, max
        // and total always show exactly four decimals.
        NumberFormat decFormat = NumberFormat.getNumberInstance();
        decFormat.setMaximumFractionDigits(4);
        decFormat.setMinimumFractionDigits(4);
        NumberFormat intFormat = NumberFormat.getIntegerInstance();

        pw.print(metric.getLabel());
        pw.print(SEP);
        // hits is a double, so the integer format prints it without a fraction.
        pw.print(intFormat.format(metric.getHits()));
        pw.print(SEP);
        pw.print(decFormat.format(metric.getAverage() / NANOS_PER_MILLI));
        pw.print(SEP);
        pw.print(decFormat.format(metric.getMin() / NANOS_PER_MILLI));
        pw.print(SEP);
        pw.print(decFormat.format(metric.getMax() / NANOS_PER_MILLI));
        pw.print(SEP);
        pw.print(decFormat.format(metric.getTotal() / NANOS_PER_MILLI));
        pw.println();
    }

    /**
     * Each remote call has its own try, so one failure does not stop the other monitors.
     */
    private void enableRemoteMonitors() {
        Iterator iter = new ArrayList(remoteMonitors).iterator();
        while (iter.hasNext()) {
            RemoteMonitor remoteMonitor = (RemoteMonitor) iter.next();
            try {
                remoteMonitor.enable();
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void disableRemoteMonitors() {
        Iterator iter = new ArrayList(remoteMonitors).iterator();
        while (iter.hasNext()) {
            RemoteMonitor remoteMonitor = (RemoteMonitor) iter.next();
            try {
                remoteMonitor.disable();
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This uses the same per-monitor handling as enable, calling reset on each monitor.
     */
    private void resetRemoteMonitors() {
        Iterator iter = new ArrayList(remoteMonitors).iterator();
        while (iter.hasNext()) {
            RemoteMonitor remoteMonitor = (RemoteMonitor) iter.next();
            try {
                remoteMonitor.reset();
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings("unchecked")
	private static class MetricComparator implements Comparator {
        /**
         * Orders metrics by descending average with nulls last; for example, averages 5 and 3 put
         * the 5 first.
         */
        public int compare(Object o1, Object o2) {
            int returnValue = 0;
            if (o1 == null && o2 == null) {
                returnValue = 0;
            } else if (o1 == null) {
                returnValue = 1;
            } else if (o2 == null) {
                returnValue = -1;
            } else {
                MonitorMetrics metric1 = (MonitorMetrics) o1;
                MonitorMetrics metric2 = (MonitorMetrics) o2;

                double avg = metric1.getAverage();
                double otherAvg = metric2.getAverage();
                // Equal averages compare as 0, and Collections.sort is stable, so such metrics
                // keep their label order.
                returnValue = (avg > otherAvg) ? -1 : ((avg < otherAvg) ? 1 : 0);
            }
            return returnValue;
        }
    }
}
