/*
 * Accumulates the count, minimum, maximum and total of the values reported for one label, and
 * derives the average as total divided by hits.
 */
package com.g1.dcg.server.perfmon;

import java.io.Serializable;

public class MonitorMetrics implements Serializable {
    private String label;
    private double hits = 0;
    /**
     * Starting at the opposite extremes lets the first addValue set both min and max; with no hits
     * they stay at these values.
     */
    private double min = Double.MAX_VALUE;
    private double max = -Double.MAX_VALUE;
    private double total = 0;

    public MonitorMetrics(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public double getHits() {
        return hits;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public synchronized double getAverage() {
        // With no hits this returns 0 instead of dividing 0 by 0 into NaN.
        if (hits == 0) {
            return 0;
        } else {
            return total / hits;
        }
    }

    public double getTotal() {
        return total;
    }

    public synchronized void addValue(double value) {
        if (value < min) {
            min = value;
        }

        if (value > max) {
            max = value;
        }

        // For example, values 2 and 4 give hits=2, total=6, min=2, max=4 and an average of 3.
        hits++;
        total += value;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(label);
        buffer.append(" hits=" + getHits());
        buffer.append(" avg=" + getAverage());
        buffer.append(" total=" + getTotal());
        buffer.append(" min=" + getMin());
        buffer.append(" max=" + getMax());
        return buffer.toString();
    }
}
