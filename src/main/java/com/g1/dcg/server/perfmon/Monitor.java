/*
 * Timing contract: start, optionally adjust by some nanoseconds, then stop to record.
 */
package com.g1.dcg.server.perfmon;

public interface Monitor {
    public void start();

    public void stop();

    public void adjust(long nanos);
}
