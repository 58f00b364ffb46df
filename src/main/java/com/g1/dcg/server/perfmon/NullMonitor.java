/*
 * No-op monitor handed out while monitoring is disabled; every call does nothing.
 */
package com.g1.dcg.server.perfmon;

class NullMonitor implements Monitor {
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void adjust(long nanos) {
    }
}
