/*
 * These tests check the static MonitorFactory registry. They enable it, time labelled sections
 * with start, adjust and stop, add raw values, and read back MonitorMetrics rows in first-seen
 * order, including while other threads insert. The registry is global state shared by every test,
 * so each recording test calls enable first and tearDown disables it afterwards.
 */
package com.g1.dcg.server.perfmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class MonitorFactoryTest {

    @After
    public void tearDown() {
        // The last test shows that disable also empties the recorded metrics, so the next test
        // starts with an empty registry whatever order the tests run in.
        MonitorFactory.disable();
    }

    /**
     * The helper fails unless exactly one row with this label was recorded, which also catches
     * rows left behind by another test.
     */
    private static MonitorMetrics only(String label) {
        List<MonitorMetrics> metrics = MonitorFactory.getMonitorMetrics();
        assertEquals(1, metrics.size());
        assertEquals(label, metrics.get(0).getLabel());
        return metrics.get(0);
    }

    @Test
    public void startAndStopRecordsElapsedNanos() throws Exception {
        MonitorFactory.enable();
        Monitor monitor = MonitorFactory.start("work");
        Thread.sleep(20);
        monitor.stop();

        MonitorMetrics metrics = only("work");
        assertEquals(1, metrics.getHits(), 0);
        // Totals are in nanoseconds, so a 20 ms sleep must give at least 20,000,000.
        assertTrue(metrics.getTotal() >= 20000000);
    }

    @Test
    public void adjustSubtractsAndSecondStopRecordsNothing() throws Exception {
        MonitorFactory.enable();
        long before = System.nanoTime();
        Monitor monitor = MonitorFactory.start("adjusted");
        Thread.sleep(20);
        // The two adjustments add up: 3,000,000 + 2,000,000 means 5 ms is taken off the elapsed
        // time.
        monitor.adjust(3000000);
        monitor.adjust(2000000);
        monitor.stop();
        // `measured` spans more than start to stop, so the recorded total can be at most measured
        // minus 5,000,000.
        long measured = System.nanoTime() - before;
        // A second stop must not add a hit, so hits stays at 1.
        monitor.stop();

        MonitorMetrics metrics = only("adjusted");
        assertEquals(1, metrics.getHits(), 0);
        assertTrue(metrics.getTotal() >= 20000000 - 5000000);
        assertTrue(metrics.getTotal() <= measured - 5000000);
    }

    @Test
    public void addKeepsPerLabelStatistics() {
        // A row with no hits reports an average of 0.
        assertEquals(0, new MonitorMetrics("none").getAverage(), 0);

        MonitorFactory.enable();
        // Min and max work for negative values: min is -5, max is -1, the total is -9 and the
        // average is -9 / 3 = -3.
        MonitorFactory.add("negative", -3);
        MonitorFactory.add("negative", -1);
        MonitorFactory.add("negative", -5);
        MonitorMetrics metrics = only("negative");
        assertEquals(3, metrics.getHits(), 0);
        assertEquals(-5, metrics.getMin(), 0);
        assertEquals(-1, metrics.getMax(), 0);
        assertEquals(-3, metrics.getAverage(), 0);
        assertEquals(-9, metrics.getTotal(), 0);
    }

    @Test
    public void metricsAreListedInOrderFirstSeenWithoutUnstoppedLabels() {
        MonitorFactory.enable();
        MonitorFactory.add("b", 1);
        // A monitor that is created but never started or stopped leaves no row.
        MonitorFactory.createNonNullMonitor("never stopped");
        MonitorFactory.add("a", 1);
        // Adding to "b" again keeps its first position, so the order stays b, a.
        MonitorFactory.add("b", 2);

        List<String> labels = new ArrayList<String>();
        for (MonitorMetrics metrics : MonitorFactory.getMonitorMetrics()) {
            labels.add(metrics.getLabel());
        }
        assertEquals(Arrays.asList("b", "a"), labels);
    }

    @Test
    public void metricsCanBeListedWhileOtherThreadsAddLabels() throws Exception {
        MonitorFactory.enable();
        List<Thread> adders = new ArrayList<Thread>();
        for (int t = 0; t < 2; t++) {
            String prefix = "thread " + t + " label ";
            Thread adder = new Thread(() -> {
                for (int i = 0; i < 50000; i++) {
                    MonitorFactory.add(prefix + i, i);
                }
            });
            adders.add(adder);
            adder.start();
        }
        try {
            // Listing runs for as long as either thread is still inserting, so any exception from
            // a concurrent read fails the test.
            while (adders.get(0).isAlive() || adders.get(1).isAlive()) {
                MonitorFactory.getMonitorMetrics();
            }
        } finally {
            // The threads are joined in finally so they cannot outlive a failed test and leak
            // labels into the next one.
            for (Thread adder : adders) {
                adder.join();
            }
        }
        // There are 2 × 50,000 distinct labels, and none may be lost.
        assertEquals(100000, MonitorFactory.getMonitorMetrics().size());
    }

    @Test
    public void nothingIsRecordedWhileDisabled() {
        // While disabled, createMonitor returns one shared instance, even for different labels.
        assertSame(MonitorFactory.createMonitor("x"), MonitorFactory.createMonitor("y"));
        MonitorFactory.start("x").stop();
        MonitorFactory.add("x", 1);
        Monitor startedWhileDisabled = MonitorFactory.createNonNullMonitor("late");
        startedWhileDisabled.start();

        MonitorFactory.enable();
        // A monitor started while disabled records nothing, even when it is stopped after
        // enabling.
        startedWhileDisabled.stop();
        assertTrue(MonitorFactory.getMonitorMetrics().isEmpty());
    }

    @Test
    public void resetEmptiesAndStaysEnabledWhileDisableEmptiesToo() {
        MonitorFactory.enable();
        MonitorFactory.add("x", 1);
        // Reset empties the registry but leaves it enabled.
        MonitorFactory.reset();
        assertTrue(MonitorFactory.getMonitorMetrics().isEmpty());
        assertTrue(MonitorFactory.isEnabled());

        MonitorFactory.add("x", 1);
        MonitorFactory.disable();
        assertFalse(MonitorFactory.isEnabled());
        assertTrue(MonitorFactory.getMonitorMetrics().isEmpty());
    }
}
