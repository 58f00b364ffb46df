package com.g1.dcg.server.perfmon.mbean;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jmx.export.annotation.AnnotationMBeanExporter;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Does a host's part: exports the manager through Spring, switches it on over JMX, times a few
 * sections and prints the report.
 */
public class PerformanceMonitorExample {
    static ObjectName objectName() throws MalformedObjectNameException {
        return new ObjectName(
                PerformanceMonitorManager.class.getAnnotation(ManagedResource.class).objectName());
    }

    /**
     * A started context whose exporter registers the manager with the platform MBeanServer.
     */
    static GenericApplicationContext exportManager() {
        GenericApplicationContext context = new GenericApplicationContext();
        context.registerBean(PerformanceMonitorManager.class);
        context.registerBean(AnnotationMBeanExporter.class);
        context.refresh();
        return context;
    }

    public static void main(String[] args) throws Exception {
        ObjectName name = objectName();
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        try (GenericApplicationContext context = exportManager()) {
            server.invoke(name, "enable", null, null);

            for (int i = 1; i <= 3; i++) {
                Monitor monitor = MonitorFactory.start("load");
                Thread.sleep(10 * i);
                monitor.stop();
            }
            Monitor monitor = MonitorFactory.start("save");
            long waited = System.nanoTime();
            Thread.sleep(30);
            // The first sleep stands for waiting on a lock, which "save" leaves out.
            monitor.adjust(System.nanoTime() - waited);
            Thread.sleep(5);
            monitor.stop();
            // A duration measured elsewhere, in nanoseconds like every recorded value.
            MonitorFactory.add("cache.lookup", 1500000);

            System.out.print(server.getAttribute(name, "Report"));
            server.invoke(name, "reset", null, null);
            server.invoke(name, "disable", null, null);
        }
    }
}
