package oai.sodiummodernbackport.scheduling;

/**
 * Scheduler state carried by a job or task; the api/ contracts only pass it along.
 */
public class SchedulerState {
}
