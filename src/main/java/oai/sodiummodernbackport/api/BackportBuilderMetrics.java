/*
 * Reports a builder's remaining duration, measured from a current time the caller supplies.
 */
package oai.sodiummodernbackport.api;

public interface BackportBuilderMetrics {
	long sodiumModernBackport$getRemainingDuration(long now);
}
