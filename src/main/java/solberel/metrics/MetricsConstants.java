package solberel.metrics;

/**
 * Marks a class that keeps metrics in a Metrics table.
 */
public interface MetricsConstants {
}
