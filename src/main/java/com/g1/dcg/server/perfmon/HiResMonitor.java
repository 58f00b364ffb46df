/*
 * Times one labelled interval with the nanosecond clock and, on stop, reports the elapsed time
 * minus any adjusted nanoseconds to MonitorFactory.
 */
package com.g1.dcg.server.perfmon;

import java.util.concurrent.atomic.AtomicLong;

public class HiResMonitor implements Monitor {
    private String label;
    /**
     * A value of -1 marks not started, so a stop after a start made while monitoring was disabled
     * records nothing.
     */
    private long start = -1;
    private AtomicLong adjustment = new AtomicLong(0);

    public HiResMonitor(String label) {
        this.label = label;
    }

    @Override
    public void start() {
        if (MonitorFactory.isEnabled()) {
            start = System.nanoTime();
        }
    }

    @Override
    public void stop() {
        if (isStarted()) {
            MonitorFactory.add(label, System.nanoTime() - start - adjustment.longValue());
        }
        start = -1;
        // Clearing both the start time and the adjustment lets the same monitor be started again.
        adjustment.set(0);
    }

    public boolean isStarted() {
        return start >= 0;
    }

    @Override
    public void adjust(long nanos) {
        adjustment.addAndGet(nanos);
    }
}
