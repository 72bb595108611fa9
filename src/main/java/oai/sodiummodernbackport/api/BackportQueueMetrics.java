/*
 * Reports how long work has been queued, as one duration value.
 */
package oai.sodiummodernbackport.api;

public interface BackportQueueMetrics {
	long sodiumModernBackport$getQueuedDuration();
}
