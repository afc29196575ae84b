package com.torrotro.xlrelease.metrics;

import com.codahale.metrics.MetricRegistry;

/**
 * The one metric registry of the server, shared by everything that records metrics.
 */
public final class XlrMetricRegistry {

    private static final MetricRegistry REGISTRY = new MetricRegistry();

    private XlrMetricRegistry() {
    }

    public static MetricRegistry metricRegistry() {
        return REGISTRY;
    }
}
