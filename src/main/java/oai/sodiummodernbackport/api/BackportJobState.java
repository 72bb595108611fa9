/*
 * Read view of a job: estimated size, duration and upload duration, scheduler state and task type.
 * It also has a blocking flag that can be set, and a finished check.
 */
package oai.sodiummodernbackport.api;

import oai.sodiummodernbackport.scheduling.SchedulerState;

public interface BackportJobState {
	long sodiumModernBackport$getEstimatedSize();

	long sodiumModernBackport$getEstimatedDuration();

	long sodiumModernBackport$getEstimatedUploadDuration();

	SchedulerState sodiumModernBackport$getSchedulerState();

	Class<?> sodiumModernBackport$getTaskType();

	boolean sodiumModernBackport$isBlocking();

	void sodiumModernBackport$setBlocking(boolean blocking);

	boolean sodiumModernBackport$isFinished();
}
