/*
 * Marker type for every block the dashboard loader publishes to the UI.
 */
package tourism.dashboard;

public interface DashboardDataChunk {}
