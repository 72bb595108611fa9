/*
 * Stores a task's size, duration and upload-duration estimates together with its scheduler state.
 * One setter writes all four at once, and separate getters read them back.
 */
package oai.sodiummodernbackport.api;

import oai.sodiummodernbackport.scheduling.SchedulerState;

public interface BackportTaskState {
	void sodiumModernBackport$setEstimates(long estimatedSize, long estimatedDuration, long estimatedUploadDuration,
			SchedulerState schedulerState);

	long sodiumModernBackport$getEstimatedSize();

	long sodiumModernBackport$getEstimatedDuration();

	long sodiumModernBackport$getEstimatedUploadDuration();

	SchedulerState sodiumModernBackport$getSchedulerState();
}
