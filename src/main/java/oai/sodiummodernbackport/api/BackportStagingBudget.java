/*
 * Turns a desired upload time in nanoseconds into a size limit for an upload.
 */
package oai.sodiummodernbackport.api;

public interface BackportStagingBudget {
	long sodiumModernBackport$getUploadSizeLimit(long desiredUploadNanos);
}
