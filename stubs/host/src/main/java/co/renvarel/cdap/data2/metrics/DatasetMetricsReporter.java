package co.renvarel.cdap.data2.metrics;

/**
 * Stand-in for the host platform's dataset metrics reporter type.
 */
public interface DatasetMetricsReporter {
}
